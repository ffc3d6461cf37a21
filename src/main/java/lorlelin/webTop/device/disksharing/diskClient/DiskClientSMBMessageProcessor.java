/*
 * Serves a network file-share server's disk requests (open, create, read, write, rename, delete,
 * search, query) from files held by a remote disk client rather than from a local disk. A registry
 * of four index-aligned vectors maps each share name, plus an optional multi-share name, to a root
 * directory and a global folder ID. Each request resolves its share and path through
 * getRootDirectory, strips any multi-share prefix, builds a root-based path and turns it into a
 * file ID with NameIDMapper. Per-folder rights in DiskPermission are checked before work is handed
 * to DiskClient and to AppDiskData handles. A sentinel root string stands for the virtual
 * directory that lists the multi-share names.
 */
package lorlelin.webTop.device.disksharing.diskClient;

import com.drabedor.server.SrvSession;
import com.drabedor.server.core.DeviceContext;
import com.drabedor.server.core.DeviceContextException;
import com.drabedor.server.filesys.AccessDeniedException;
import com.drabedor.server.filesys.DiskDeviceContext;
import com.drabedor.server.filesys.DiskInterface;
import com.drabedor.server.filesys.DiskSizeInterface;
import com.drabedor.server.filesys.FileExistsException;
import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.FileName;
import com.drabedor.server.filesys.FileOpenParams;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.server.filesys.SearchContext;
import com.drabedor.server.filesys.SrvDiskInfo;
import com.drabedor.server.filesys.TreeConnection;
import com.drabedor.util.NameValue;
import com.drabedor.util.NameValueList;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

import lorlelin.communication.client.p;
import lorlelin.service.internal.engine.DeviceManager;
import lorlelin.util.ThreadUtil;
import lorlelin.util.b.LongVector;
import lorlelin.util.Log;
import lorlelin.webTop.device.disksharing.cache.FileOverheadInfo;
import lorlelin.webTop.device.disksharing.cache.NameIDMapper;
import lorlelin.webTop.device.disksharing.diskClient.internal.AppDiskData;
import lorlelin.webTop.device.disksharing.diskClient.smb.LorlelinSearchContext;
import lorlelin.webTop.device.disksharing.diskClient.smb.LorlelinSearchContextMultiShareRoot;
import lorlelin.webTop.device.disksharing.diskClient.smbNotify.ShareNameResult;
import lorlelin.webTop.device.disksharing.util.fileWorker.RenameWorker;

/**
 * Implements the server's disk and disk-size interfaces for one DiskClient. Registry methods and
 * getRootDirectory are synchronized on this object, so lookups see the four vectors change
 * together.
 */
public class DiskClientSMBMessageProcessor implements DiskInterface, DiskSizeInterface {
    /**
     * sharedNames, multiSharedNames, rootDirectories and globalFolderIDs are parallel: index i in
     * each describes the same share entry, so every add or remove must touch all four at the same
     * index. An empty multiSharedNames element marks a plain single-root share.
     */
    private Vector sharedNames = new Vector(8, 8);
    private Vector multiSharedNames = new Vector(8, 8);
    private Vector rootDirectories = new Vector(8, 8);
    /**
     * Holds primitive longs; getLong(i) reads the ID that pairs with index i of the other three
     * vectors.
     */
    private LongVector globalFolderIDs = new LongVector(8, 8);
    private DiskClient diskClient = null;
    private static final String DOS_SEPERATOR = "\\";
    /**
     * Construction time, used as the modification time reported for the share root and for
     * synthesized directory handles.
     */
    private long timeStart = System.currentTimeMillis();
    /**
     * Sentinel compared with equals() to recognise the virtual multi-share root; it is never a
     * real path and goes with the directory ID Long.MIN_VALUE.
     */
    private static final String MULTI_SHARE_ROOT_DIRECTORY = "MULTI^1234^SHARED^drizl^ROOT^abcd^";
    /**
     * Consulted on every access: isAllPermissions guards changes, and isReadOnlyPermission guards
     * reads, lookups and searches.
     */
    private DiskPermission diskPermission = null;


    public DiskClientSMBMessageProcessor(DiskClient diskClient, DiskPermission diskPermission) {
        this.diskClient = diskClient;
        this.diskPermission = diskPermission;
    }

    /**
     * Converts the client's byte counts into allocation units of 4096 bytes with one block per
     * unit. When either count is -2, it returns without touching srvDiskInfo, so the server keeps
     * whatever values it had.
     */
    public void getDiskInformation(DiskDeviceContext diskDeviceContext, SrvDiskInfo srvDiskInfo) throws IOException {
		
		Log.log("DISKMOUNT","DiskClientSMBMessageProcessor:getDiskInformation()"
				         + " providerDeviceID = [" + diskClient.getProviderDeviceID() + "]"
				         + ", subscriberID = [" + diskClient.getSubscriberID() + "]"
				         + ", diskDeviceContext = [" + diskDeviceContext + "]");
		
        long freeSize = diskClient.getDiskClientComm().getFreeDiskBytes();
        long totalSize = diskClient.getDiskClientComm().getTotalDiskBytes();
        // -2 means the sizes are not available
        if ( freeSize == -2L 
        		|| totalSize == -2L) {
        	return;
        }

        // Example: 8,589,934,592 total bytes / 4096 / 1 gives 2,097,152 total units; free units
        // are computed the same way, and integer division drops any partial block.
        int sizePerBlock = 4096;
        int blocksPerUnit = 1;
        srvDiskInfo.setBlockSize(sizePerBlock);
        srvDiskInfo.setBlocksPerAllocationUnit(blocksPerUnit);
        srvDiskInfo.setTotalUnits(totalSize / sizePerBlock / blocksPerUnit);
        srvDiskInfo.setFreeUnits(freeSize / sizePerBlock / blocksPerUnit);
    }

    /**
     * Empties all four registry vectors together, so afterwards no share name or folder ID
     * resolves and lookups return null or false.
     */
    public void terminate() {
        sharedNames.removeAllElements();
        multiSharedNames.removeAllElements();
        rootDirectories.removeAllElements();
        globalFolderIDs.removeAllElements();
    }


    /**
     * Upserts by global folder ID: an existing entry with that ID has its names and root replaced
     * in place, keeping its index; otherwise a new entry is appended to all four vectors at the
     * same index.
     */
    public synchronized void addSharedName(String sharedName, String multiSharedName, String rootDirectory, long globalFolderID) {
        for (int i= 0; i < globalFolderIDs.size(); ++i) {
            if (globalFolderIDs.getLong(i) == globalFolderID) {
                sharedNames.setElementAt(sharedName, i);
                multiSharedNames.setElementAt(multiSharedName, i);
                rootDirectories.setElementAt(rootDirectory, i);
                return;
            }
        }
        
        // The append order does not matter as long as all four vectors grow together;
        // globalFolderIDs is added last with the boxed ID.
        sharedNames.addElement(sharedName);
        multiSharedNames.addElement(multiSharedName);
        rootDirectories.addElement(rootDirectory);
        globalFolderIDs.addElement(new Long(globalFolderID));
    }

    /**
     * Reports whether the folder is registered and its root directory's overhead information can
     * be fetched from the disk client. It returns false when either is missing.
     */
    public boolean readyRemoteDiskDevice(long globalFolderID) {

        // Fetched only to log its connection-mode flags; its value does not affect the result.
        p labClient = DeviceManager.getDeviceManager().getRemoteServiceEngine().getLabClient();
        Log.log("DISKMOUNT"
                ,     "DiskClientSMBMessageProcessor:readyRemoteDiskDevice()"
                    + " labClient:"
                    + " isPeerToPeerMode = [" + labClient.isPeerToPeerMode() + "]"
                    + ", isPeerToPeerModeOverLAN = [" + labClient.isPeerToPeerModeOverLAN() + "]"
                    + ", isOasisConnectionType = [" + labClient.isOasisConnectionType() + "]"
                    + " communicationModeLocal = [" + labClient.getCommunicationModeLocal() + "]"
                 );

        // Null here means no registry entry has this global folder ID.
        String rootDirectory = getRootDirectoryBasedOnGlobalFolderID(globalFolderID);
        if (rootDirectory ==null) {
            return false;
        }

        // Passing null as the second argument asks for the root directory itself; a null answer is
        // taken to mean the remote device is not ready.
        FileOverheadInfo fileOverheadInfo = diskClient.getFileOverheadInfo(rootDirectory, null);
        if (fileOverheadInfo ==null) {
            return false;
        }

        return true;
    }

    /**
     * Linear scan with an exact ID match. It returns the first matching root, or null if none
     * matches.
     */
    private synchronized String getRootDirectoryBasedOnGlobalFolderID(long globalFolderID) {

        for (int i= 0; i < globalFolderIDs.size(); ++i) {
            if (globalFolderIDs.getLong(i) == globalFolderID) {
                return (String)rootDirectories.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Removes only the first entry whose share name and multi-share name both match, ignoring
     * case, taking the same index out of all four vectors. If nothing matches, the registry is
     * left unchanged.
     */
    public synchronized void removeSharedName(String sharedName, String multiSharedName) {
        String sharedNameL =null;
        String multiSharedNameL =null;
        for (int i= 0; i < sharedNames.size(); ++i) {
             sharedNameL = (String)sharedNames.elementAt(i);
             multiSharedNameL = (String)multiSharedNames.elementAt(i);

            if (sharedNameL.equalsIgnoreCase(sharedName) && multiSharedNameL.equalsIgnoreCase(multiSharedName)){
                sharedNames.removeElementAt(i);
                multiSharedNames.removeElementAt(i);
                rootDirectories.removeElementAt(i);
                globalFolderIDs.removeElementAt(i);
                
                return;
            }
        }
    }

    /**
     * Scans from the end and removes just one entry, the highest-index entry whose share name
     * matches ignoring case; any other entries under the same share name stay.
     */
    public synchronized void removeSharedName(String sharedName) {
        String sharedNameL =null;
        for (int i= sharedNames.size()-1; i >= 0 ; --i) {
            sharedNameL = (String)sharedNames.elementAt(i);
            if (sharedNameL.equalsIgnoreCase(sharedName)){
                sharedNames.removeElementAt(i);
                multiSharedNames.removeElementAt(i);
                rootDirectories.removeElementAt(i);
                globalFolderIDs.removeElementAt(i);
                
                return;
            }
        }
    }

    /**
     * Case-insensitive check that at least one registry entry uses this share name.
     */
    public synchronized boolean isSharedDiskSupported(String sharedName) {
        String sharedNameL =null;
        
        for (int i= 0; i < sharedNames.size(); ++i) {
            sharedNameL = (String)sharedNames.elementAt(i);
            if (sharedNameL.equalsIgnoreCase(sharedName)) {
                return true;
            }
        }        
        return false;
    }

    /**
     * Exact-match check that some registry entry carries this global folder ID.
     */
    public synchronized boolean isGlobalFolderIDSupported(long globalFolderID) {

        for (int i= 0; i < globalFolderIDs.size(); ++i) {
            if (globalFolderIDs.getLong(i) == globalFolderID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a share name and share-relative path to the root directory and folder ID to use, or
     * null when nothing matches. Entries are tried in registry order, so several multi-share
     * entries under one share name are told apart by the path's first component.
     */
    private synchronized DirectoryInfo getRootDirectory(String sharedName, String relativeDirPath) {

        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("relativeDirPath relativeDirPath relativeDirPath 10: " + relativeDirPath);
        }

        String sharedNameL =null;
        String multiSharedNameL =null;
        // Every entry with a matching share name is examined; a multi-share entry whose name does
        // not match the path's first component is skipped and the scan continues.
        for (int i= 0; i < sharedNames.size(); ++i) {
             sharedNameL = (String)sharedNames.elementAt(i);
             multiSharedNameL = (String)multiSharedNames.elementAt(i);
            if (sharedNameL.equalsIgnoreCase(sharedName)){

                if (multiSharedNameL.equals("")) {//single ROOT share
                    // A single-root share maps every path to its one root; isRootShare tells
                    // callers not to strip a leading component from the path.
                    DirectoryInfo directoryInfo = new DirectoryInfo((String) rootDirectories.elementAt(i), globalFolderIDs.getLong(i));
                    directoryInfo.isRootShare = true;
                    return directoryInfo;
                }else {//multiple shares
                    if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
                        System.out.println("relativeDirPath relativeDirPath relativeDirPath 20: " + relativeDirPath);
                    }
                    if (relativeDirPath.equals("\\*") || relativeDirPath.equals(DOS_SEPERATOR)) { //started searching for share names here
                        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
                            System.out.println("relativeDirPath relativeDirPath relativeDirPath 30: " + relativeDirPath);
                        }
                        // A bare root or a root wildcard search lands on the virtual listing of
                        // multi-share names, which has no real folder, hence Long.MIN_VALUE as its
                        // ID.
                        return new DirectoryInfo(MULTI_SHARE_ROOT_DIRECTORY, Long.MIN_VALUE);
                    }
                    //the multiple shares cases
                    String relativeDirPathCheck = null;
                    // Normalises to a leading backslash so the component match below works whether
                    // or not the caller sent one.
                    if (relativeDirPath.startsWith(DOS_SEPERATOR)) {
                        relativeDirPathCheck = relativeDirPath;
                    }else {
                        relativeDirPathCheck = DOS_SEPERATOR + relativeDirPath;
                    }
                    // Example: path "Docs\a.txt" becomes "\Docs\a.txt", and the first component
                    // extracted is "\Docs", which matches an entry whose multi-share name is
                    // "docs" because case is ignored.
                    String multiShareName = extractMultiShareName(relativeDirPathCheck);
                    if (multiShareName.equalsIgnoreCase(DOS_SEPERATOR + multiSharedNameL)) {
                        //path is only the multi-share name itself, so display the multi-share root
                        if (relativeDirPathCheck.length() == (DOS_SEPERATOR + multiSharedNameL).length()) {
                            // Example: "\Docs" has the same length as "\" + "Docs", so there is
                            // nothing below the multi-share name and the virtual root is shown
                            // instead of a real folder.
                            return new DirectoryInfo(MULTI_SHARE_ROOT_DIRECTORY, Long.MIN_VALUE);
                        }
                        
                        // A longer path under the matched name resolves to that entry's real root
                        // directory; isRootShare stays false, so callers strip the multi-share
                        // prefix later.
                        return new DirectoryInfo((String) rootDirectories.elementAt(i), globalFolderIDs.getLong(i));
                    }
                }
            }
        }        
        return null;
    }

    /**
     * Returns the leading component including its backslash. The search starts at index 1 so the
     * leading separator itself is skipped: "\Docs\a\b" gives "\Docs", while "\Docs" has no second
     * separator and is returned whole.
     */
    private String extractMultiShareName(String path) {
        int pathIndex = path.indexOf(DOS_SEPERATOR, 1);
        if (pathIndex == -1) {
            return path;
        }

        return path.substring(0, pathIndex);
    }

    /**
     * Collects every entry whose converted root directory is a case-insensitive string prefix of
     * the converted path, one ShareNameResult per entry. An empty vector means no share covers the
     * path.
     */
    public synchronized Vector getShareNamesBasedOnRootDirectory(String path) {

        Vector result = new Vector();
        String rootDir = null;
        for (int i= 0; i < rootDirectories.size(); ++i) {
            rootDir = (String) rootDirectories.elementAt(i);
            // Both strings pass through NameIDMapper.convertFilename before comparison so they are
            // in the same form; the converted root is also what goes into the result.
            rootDir = NameIDMapper.convertFilename(rootDir);
            path = NameIDMapper.convertFilename(path);
            if (path.toLowerCase().startsWith(rootDir.toLowerCase())) {
                result.addElement(new ShareNameResult((String) sharedNames.elementAt(i), (String) multiSharedNames.elementAt(i), rootDir));
            }
        }        
        
        return result;
    }

    /**
     * Builds the virtual directory listing of the multi-share root: one entry per registry row
     * with a non-empty multi-share name, across all share names, so a name registered twice
     * appears twice.
     */
    public synchronized FileOverheadInfo[] getShareRootDirectoryContent() {
        Vector result = null;
        String multiSharedName = null;
        for (int i= 0; i < sharedNames.size(); ++i) {
            multiSharedName = (String) multiSharedNames.elementAt(i);
            if (multiSharedName != null && !multiSharedName.equals("")) {
                if (result == null) {
                    result = new Vector();
                }
                result.addElement(multiSharedName);
            }
        }

        // No multi-share entries gives an empty array rather than null, so callers can iterate
        // without a null check.
        if (result == null) {
            return new FileOverheadInfo[0];
        }

        FileOverheadInfo[] fileOverheadInfos = new FileOverheadInfo[result.size()];
        for (int i = 0; i < fileOverheadInfos.length; i++) {
            fileOverheadInfos[i] = new FileOverheadInfo();
            fileOverheadInfos[i].path = (String)result.elementAt(i);
            fileOverheadInfos[i].fileSize = 0;
            // 16 is the DOS directory attribute; each multi-share name is presented as an empty
            // folder, size 0, modified now, with no content file IDs.
            fileOverheadInfos[i].fileAttribute = 16;
            fileOverheadInfos[i].lastModifiedDate = System.currentTimeMillis();
            fileOverheadInfos[i].contentFileIDs = new long[0];
        }

        return fileOverheadInfos;
    }

    /**
     * Looks up a root-based path first as a file (parent directory plus name) and then as a
     * directory (the whole path). It returns a FileInfo built from the cached overhead data, or
     * null when the entry is unknown, marked for deletion or has no overhead data.
     */
    protected FileInfo buildFileInformation(String path) {
        // The code treats a null second element as a path with no file-name part and takes the
        // directory branch below.
        String[] pathStr = FileName.splitPath(path,java.io.File.separatorChar);

        //try the path as a file first, then as a directory
        if ( pathStr[1] !=null) { //:File case
            // Long.MIN_VALUE from the mapper means the name is unknown.
            long fileID = NameIDMapper.getNameIDMapper().getFileID(diskClient.getProviderDeviceID(), pathStr[0], pathStr[1]);
            // Checked before the not-found test, so an entry pending deletion is reported as
            // absent to the client.
            if (diskClient.isMarkForDeletion(fileID)) {
                return null;
            }
            if (fileID != Long.MIN_VALUE ){
                FileOverheadInfo fileInfo = diskClient.getFileOverheadInfo(fileID);

                if(fileInfo==null)
                    return null;

                // Only the low 32 bits of the stored size are kept, so the size reported is the
                // int value of those bits.
                int flen = (int) (fileInfo.fileSize & 0xFFFFFFFFL);
                // Rounds the length up to a multiple of 131,072 bytes (64 * 2048): the int mask
                // 0xFFFFFFFF - 131071 equals ~131071. Example: a length of 1000 gives (1000 +
                // 131071) & ~131071 = 131072, and a length of 0 stays 0.
                int alloc = (flen + (64 * 2048) - 1) & (0xFFFFFFFF - ((64 * 2048) - 1));
                int fattr = 0;
                // Adds the DOS hidden attribute (2) for these two names so they are reported
                // hidden.
                if (pathStr[1].equalsIgnoreCase("Desktop.ini") || pathStr[1].equalsIgnoreCase("Thumbs.db")) {
                    fattr += 2;
                }

                FileInfo finfo = new FileInfo(pathStr[1], (long)flen, fattr);
                finfo.setModifyDateTime(fileInfo.lastModifiedDate);
                finfo.setAllocationSize((long)alloc);
                // The file ID is the path string's hash code, so the same path always reports the
                // same ID, whatever the mapper's own ID is.
                finfo.setFileId(path.hashCode());

                return finfo;

            }else { //not found as a file, try again assuming the path is a directory
                // A last component that is not known as a file may be a folder, so the whole path
                // is retried as a directory key with a null name.
                fileID = NameIDMapper.getNameIDMapper().getFileID(diskClient.getProviderDeviceID(), path, null);
                if (fileID != Long.MIN_VALUE){
                    FileOverheadInfo fileInfo = diskClient.getFileOverheadInfo(fileID);
                    
                    if(fileInfo==null)
                        return null;
                    
                    int fattr = 16;
                    FileInfo finfo = new FileInfo(pathStr[1], 0L, fattr);
                    finfo.setModifyDateTime(fileInfo.lastModifiedDate);
                    finfo.setFileId(path.hashCode());

                    return finfo;
                } 
            }
        }else { //: Directory case
            // No file-name part means the path can only name a directory, looked up with a null
            // name.
            long fileID = NameIDMapper.getNameIDMapper().getFileID(diskClient.getProviderDeviceID(), path, null);
            if (diskClient.isMarkForDeletion(fileID)) {
                return null;
            }
            if (fileID != Long.MIN_VALUE ){
                FileOverheadInfo fileInfo = diskClient.getFileOverheadInfo(fileID);

                if(fileInfo==null)
                    return null;

                int fattr = 16;
                FileInfo finfo = new FileInfo(pathStr[1], 0L, fattr);
                finfo.setModifyDateTime(fileInfo.lastModifiedDate);
                finfo.setFileId(path.hashCode());

                return finfo;
            }
        }

         return null;
    }

    /**
     * Only AppDiskData handles are acted on. Directory handles are just flagged and left open;
     * file handles are closed and, if requested at creation, deleted afterwards.
     */
    public void closeFile(SrvSession sess, TreeConnection tree, NetworkFile file) throws IOException {
        if (file instanceof AppDiskData) {
            AppDiskData appDiskData = (AppDiskData)file;
            // Directory handles come from openFile and are not closed through
            // AppDiskData.closeFile; the flag records that the server has let go of them.
            if (file.isDirectory()) {
                appDiskData.setCloseNetworkFile(true);
                return;
            }
            appDiskData.closeFile();
            
            // The flag is cleared before deleting so a later close of the same handle does not try
            // to delete again.
            if (appDiskData.hasDeleteOnClose()) {
                appDiskData.setDeleteOnClose(false);

                if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
                    System.out.println("Delete on close 0 *** *** ***: ");
                }

                if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
                    System.out.println("Delete on close 10: " + file.getFullName());
                }

                // getFullName holds the share-relative path set in createFile, so deleteFile can
                // resolve the share and multi-share prefix exactly as it would for a client delete
                // request.
                deleteFile(sess, tree, file.getFullName());

                if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
                    System.out.println("Delete on close 20");
                }
            }
        }
    }

    /**
     * Creates a folder under the resolved root. It returns quietly if the folder already exists
     * and is live, and revives it if it is only marked for deletion. Otherwise it waits out any
     * pending rename of that name and then asks the disk client to create it.
     */
    public void createDirectory(SrvSession sess, TreeConnection tree, FileOpenParams params)
            throws IOException {

        DirectoryInfo rootDirectory = getRootDirectory(tree.getSharedDevice()
                .getName(), params.getPath());
        if (rootDirectory == null) {
            throw new IOException("Cannot find root directory");
        }
        // For the virtual multi-share root the ID checked is Long.MIN_VALUE, so that ID's
        // permission answer decides whether AccessDeniedException or the invalid-name IOException
        // is thrown.
        if(!diskPermission.isAllPermissions(rootDirectory.directoryID)) {
            throw new AccessDeniedException("Request Denied - Insufficient Permission");
        }
        
        // The virtual multi-share root is not a real folder, so nothing can be created directly
        // inside it.
        if (rootDirectory.directory.equals(MULTI_SHARE_ROOT_DIRECTORY)) { //invalid action do nothing
            throw new IOException("Directory name is not valid");
        }
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("createDirectory 10: " + params.getPath());
        }
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("createDirectory 20: " +  tree.getSharedDevice()
                                   .getName());
        }
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("createDirectory 30: " + rootDirectory.directory);
        }

        // append together to build a root directory(share name) based file
        // path;
        String filename = FileName.buildPath(rootDirectory.directory,
                                             eliminateMultiShareName(params.getPath(), rootDirectory.isRootShare), null, java.io.File.separatorChar);

        // The new folder is keyed as a directory: full path with a null name.
        long fileID = NameIDMapper.getNameIDMapper().getFileID(diskClient.getProviderDeviceID(), filename, null);
        if (fileID != Long.MIN_VALUE){
            AppDiskData appDiskData = diskClient.getCurrentAppDiskData(fileID);
            if (appDiskData != null) {
                // An existing live folder counts as success, so repeated create requests for the
                // same folder do not fail.
                if (!appDiskData.getDiskDataGroupUser().isMarkForDeletion()) {
                    return;
                }else {
                    boolean isWaitedForResult = false;
                    // Polls once a second while the delete worker is busy, with no time limit, so
                    // the mark-for-deletion state is settled before deciding to undelete.
                    while( diskClient.getDeleteWorker().isActionPerforming()) {
                        isWaitedForResult = true;
                        //wait until the delete worker has finished deleting
                        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
                            System.out.println("wait createDirectory wait createDirectory wait createDirectory ***** ");
                        }
                        ThreadUtil.snore(1000);
                    }

                    // After a wait the handle is fetched again, because the delete worker may have
                    // finished and removed it; a null then falls through to normal creation.
                    if (isWaitedForResult) {
                        appDiskData= diskClient.getCurrentAppDiskData(fileID);
                    }

                    if (appDiskData != null) {
                        // Undelete success ends the request with the old folder restored; failure
                        // is reported to the client as an IOException.
                        if (diskClient.undeleteFileAppDiskData(appDiskData.getFileID())) {
                            if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
                                System.out.println("createDirectory 35");
                            }
                            return;
                        }else {
                            throw new IOException("Error in creating directory 0: can not undelete");
                        }
                    }
                }
            }
        }

        //wait until no rename is registered for this directory before creating it
        if (forcePerformRenameAnalysis(filename) == false) {
            // Reached when a rename involving this name is still registered after roughly 40
            // seconds of waiting.
            throw new IOException("Error in creating directory 1: ^%^%^% " + params.getPath());
        }

        // A false result from the disk client becomes an IOException that carries the client's
        // path.
        if (diskClient.createDirectoryAppDiskData(filename) == false) {
            throw new IOException("Error in creating directory 2: ^%^%^% " + params.getPath());
        }

        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("createDirectory 40: DONE DONE DONE DONE");
        }
    }

    /**
     * Blocks while the rename worker still has a file ID registered for this directory name,
     * converted as in NameIDMapper. Returns true once none is registered, and false after about 40
     * seconds.
     */
    private boolean forcePerformRenameAnalysis(String directoryName) {
        RenameWorker renameWorker = diskClient.getRenameWorker();
        long startTime = System.currentTimeMillis();
        boolean performNow = false;
        // The lookup key is a two-element array of converted directory path and null name, the
        // same directory form used in NameIDMapper lookups.
        while (Long.MIN_VALUE != renameWorker.getRegisteredFileIDForRename(new String[] {NameIDMapper.convertFilename(directoryName), null})) {
            // When this is the only queued rename, the worker is told once to run immediately
            // instead of waiting for its normal schedule; performNow stops the request from
            // repeating on later passes.
            if (renameWorker.getCount() == 1 && performNow == false) {
                performNow =true;
                renameWorker.performNow();
                if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
                    System.out.println("WAIT WAIT WAIT forcePerformRenameAnalysis .......performNow");
                }
            }

            if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
                System.out.println("WAIT WAIT WAIT forcePerformRenameAnalysis .......20");
            }
            ThreadUtil.snore(800);
            // The timeout is tested after each 800 ms sleep, so the loop returns false on the
            // first check past 40,000 ms, about 50 passes in.
            if (System.currentTimeMillis() - startTime > 40000) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates a new file handle under the resolved root and returns it. A live file of the same
     * name causes FileExistsException, while a file marked for deletion is revived and its handle
     * reused. The returned handle remembers its share-relative name, folder ID and delete-on-close
     * request for later calls.
     */
    public NetworkFile createFile(SrvSession sess, TreeConnection tree, FileOpenParams params)     throws IOException {

        DirectoryInfo rootDirectory = getRootDirectory(tree.getSharedDevice()
                .getName(), params.getPath());
        if (rootDirectory == null) {
            throw new IOException("Cannot find root directory");
        }
        if(!diskPermission.isAllPermissions(rootDirectory.directoryID)) {
            throw new AccessDeniedException("Request Denied - Insufficient Permission");
        }
        
        if (rootDirectory.directory.equals(MULTI_SHARE_ROOT_DIRECTORY)) { //invalid action do nothing
            throw new IOException("File name is not valid");
        }
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("createFile 10: " +  tree.getSharedDevice()
                    .getName());
        }
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("createFile 20: " + params.getPath());
        }
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("createFile 30: " + rootDirectory.directory);
        }

        // append together to build a root directory(share name) based file
        // path;
        String filename = FileName.buildPath(rootDirectory.directory,
                                             eliminateMultiShareName(params.getPath(), rootDirectory.isRootShare), null, java.io.File.separatorChar);
        
        // Creating needs both a parent directory and a file name; a path that splits to a
        // directory alone is rejected.
        String[] splitNames = FileName.splitPath(filename, java.io.File.separatorChar);
        if (splitNames[1] ==null) { //no file name part, only a directory
            throw new IOException("File name may not be valid");
        }
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("createFile 40: " +splitNames[0]);
        }
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("createFile 50: " +splitNames[1]);
        }
        
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("createFile 51: " +params.isDeleteOnClose());
        }
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("createFile 52: " +params.isWriteThrough());
        }
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("createFile 53: " +params.getOpenAction());
        }

        // The existence check is keyed by parent directory plus name, the file form of the mapper
        // lookup.
        long fileID = NameIDMapper.getNameIDMapper().getFileID(diskClient.getProviderDeviceID(), splitNames[0], splitNames[1]);
        if (fileID != Long.MIN_VALUE){
            AppDiskData appDiskData = diskClient.getCurrentAppDiskData(fileID);
            if (appDiskData != null) {
                // A live file of the same name is a conflict; only one marked for deletion may be
                // reused.
                if (!appDiskData.getDiskDataGroupUser().isMarkForDeletion()) {
                    throw new FileExistsException();
                }else {
                    boolean isWaitedForResult = false;
                    // Polls once a second with no time limit until the delete worker is idle, then
                    // refetches the handle if it waited, since the worker may have dropped it.
                    while( diskClient.getDeleteWorker().isActionPerforming()) {
                        isWaitedForResult = true;
                        //wait until the delete worker has finished deleting
                        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
                            System.out.println("wait createFile wait createFile wait createFile ***** ");
                        }
                        ThreadUtil.snore(1000);
                    }

                    if (isWaitedForResult) {
                        appDiskData= diskClient.getCurrentAppDiskData(fileID);
                    }
                    // Any failure while reviving is printed and swallowed, so the request falls
                    // through to creating a brand new file instead of failing.
                    try {
                        //undelete the file that is still marked for deletion
                        if (appDiskData != null && appDiskData.getDiskDataGroupUser().unMarkForDeletion()) {

                            //resume the transmission process paused for the deletion
                            diskClient.unpauseTransmissionProcess(appDiskData.getDeviceID(), appDiskData.getFileID());


                            return appDiskData;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("createFile 60: " +splitNames[1]);
        }

        // splitNames[0] is the parent directory and splitNames[1] the new file's name; a null
        // result becomes an IOException.
        AppDiskData appDiskData = diskClient.createFileAppDiskData(splitNames[0] , splitNames[1]);

        if (appDiskData == null) {
            throw new IOException("Error in creating file ===");
        }

        // Stores the share-relative path, which closeFile later hands to deleteFile for
        // delete-on-close.
        appDiskData.setFullName(params.getPath());
        // readFile, writeFile, flushFile, truncateFile and seekFile check permissions against this
        // folder ID.
        appDiskData.setGlobalFolderID(rootDirectory.directoryID, diskPermission);

        // Only recorded here; closeFile performs the deletion once the handle is closed.
        if (params.isDeleteOnClose()) {
            appDiskData.setDeleteOnClose(true);
        }
        return appDiskData;
    }

    /**
     * Deletes a folder after checking full permission on its root; an unresolved path and a
     * refused delete both surface as IOException.
     */
    public void deleteDirectory(SrvSession sess, TreeConnection tree,
                                String dir) throws IOException {
        DirectoryInfo rootDirectory = getRootDirectory(tree.getSharedDevice().getName(), dir);
        if (rootDirectory == null) {
            throw new IOException("Can not find the file");
        }
        if(!diskPermission.isAllPermissions(rootDirectory.directoryID)) {
            throw new AccessDeniedException("Request Denied - Insufficient Permission");
        }
        
        // getFileID covers the file, directory and reload fallbacks, so this accepts whatever path
        // form the client sent.
        long fileID = getFileID(tree.getSharedDevice().getName(), dir);
        if (fileID == Long.MIN_VALUE) {
            throw new IOException("Can not find the file");
        }

        if (diskClient.deleteFileAppDiskData(fileID) == false) {
            throw new IOException("Can not delete this file at this time.^^^");
        }
    }

    /**
     * Deletes a file after checking full permission. An ID below zero (other than the not-found
     * marker) is first waited on while its handle reports temporal compression, re-resolving the
     * name each second in case it now maps to a positive ID.
     */
    public void deleteFile(SrvSession sess, TreeConnection tree, String name)
            throws IOException {

        DirectoryInfo rootDirectory = getRootDirectory(tree.getSharedDevice().getName(), name);
        if (rootDirectory == null) {
            throw new IOException("Can not find the file");
        }
        if(!diskPermission.isAllPermissions(rootDirectory.directoryID)) {
            throw new AccessDeniedException("Request Denied - Insufficient Permission");
        }
        
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD 10");
        }

        long fileID = getFileID(tree.getSharedDevice().getName(), name);
        if (fileID == Long.MIN_VALUE) {
            throw new IOException("Can not find the file");
        }

        boolean isRecheckFileID = false;
        // Long.MIN_VALUE was already rejected above, so this branch sees only other negative IDs.
        if (fileID < 0) {
            if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
                System.out.println("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD 20");
            }

            // Each pass of the loop re-reads the name's ID; on finding a positive ID with a
            // current handle, it switches to that ID and stops waiting.
            AppDiskData appDiskData = diskClient.internalGetNewActiveAppDiskData(fileID);
            while (appDiskData.isPerformingTemporalCompression()) {
                fileID = getFileID(tree.getSharedDevice().getName(), name);

                // On the break, fileID already holds the positive ID, so isRecheckFileID is reset
                // and no further lookup is needed.
                if (fileID > 0) {
                    AppDiskData currentAppDiskData = diskClient.getCurrentAppDiskData(fileID);
                    if (currentAppDiskData != null) {
                        appDiskData = currentAppDiskData;
                        isRecheckFileID = false;
                        break;
                    }
                }
                if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
                    System.out.println("Wait deleteFile Wait deleteFile Wait deleteFile!!!ee");
                }
                ThreadUtil.snore(1000);
                // Marks that at least one wait happened, so the ID must be resolved again after
                // the loop in case compression changed it.
                isRecheckFileID = true;
            }
        }
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD 30");
        }

        // After waiting, a name that no longer resolves is reported as missing rather than
        // deleting a stale ID.
        if (isRecheckFileID){
            if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
                System.out.println("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD 40");
            }

            fileID = getFileID(tree.getSharedDevice().getName(), name);
            if (fileID == Long.MIN_VALUE) {
                throw new IOException("Can not find the file");
            }
        }

        // The delete is handed to the disk client by ID; a refusal becomes an IOException.
        if (diskClient.deleteFileAppDiskData(fileID) == false) {
            throw new IOException("Can not delete this file at this time.^^^");
        }

        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD 50");
        }
    }

    /**
     * Turns a share name and share-relative path into a mapper file ID, or Long.MIN_VALUE. It
     * tries, in order: file lookup, whole path as a folder, reload of the parent folder's data,
     * then both lookups again.
     */
    private long getFileID(String smbSharedName, String relativeFileName) {

        DirectoryInfo rootDirectory = getRootDirectory(smbSharedName, relativeFileName);
        if (rootDirectory ==null) {
            return Long.MIN_VALUE;
        }
        
        // The virtual multi-share root has no mapper entry, so it never yields an ID.
        if (rootDirectory.directory.equals(MULTI_SHARE_ROOT_DIRECTORY)) { //invalid action do nothing
            return Long.MIN_VALUE;
        }

        // append together to build a root directory(share name) based file
        // path;
        relativeFileName = eliminateMultiShareName(relativeFileName, rootDirectory.isRootShare);
        String filename = FileName.buildPath(rootDirectory.directory, relativeFileName, null, java.io.File.separatorChar);

        // Example: with multi-share "Docs", the name "\Docs\a\b.txt" is reduced to "\a\b.txt" and
        // appended to that entry's root before splitting into parent and name.
        String[] splitNames = FileName.splitPath(filename, java.io.File.separatorChar);

        long fileID = Long.MIN_VALUE;
        //no file name part, look up as a directory
        if (splitNames[1] == null) {
            // A path with no name part is only ever looked up as a folder.
            return NameIDMapper.getNameIDMapper().getFileID(diskClient.getProviderDeviceID(), splitNames[0] , null);
        }

        // First attempt treats the last component as a file in its parent directory.
        fileID = NameIDMapper.getNameIDMapper().getFileID(diskClient.getProviderDeviceID(), splitNames[0] , splitNames[1]);
        if (fileID != Long.MIN_VALUE) {
            return fileID;
        }

        // Second attempt treats the whole path as a folder, for names whose last component is a
        // directory.
        fileID = NameIDMapper.getNameIDMapper().getFileID(diskClient.getProviderDeviceID(), filename , null);
        if (fileID != Long.MIN_VALUE) {
            return fileID;
        }

        // If both lookups miss, the parent's data is loaded from the disk client, which can add
        // entries the mapper did not yet have.
        String parentDir = (new File(filename)).getParent();
        if (parentDir != null) {
            diskClient.getFileOverheadInfo(parentDir, null); //loads the parent folder information so the lookups below can find its contents
        }

        // After the reload, the file form is retried first and then the folder form; if both still
        // miss, the folder lookup's Long.MIN_VALUE is the result.
        fileID = NameIDMapper.getNameIDMapper().getFileID(diskClient.getProviderDeviceID(), splitNames[0] , splitNames[1]); //try again
        if (fileID != Long.MIN_VALUE) {
            return fileID;
        }

        //try again here by assuming filename is a folder without last level file name
        return NameIDMapper.getNameIDMapper().getFileID(diskClient.getProviderDeviceID(), filename , null);
    }

    /**
     * Returns 0, 1 or 2 by the code noted below, after resolving the share and checking read
     * permission. A caller without read rights gets 0, as if the name did not exist.
     */
    public int fileExists(SrvSession sess, TreeConnection tree, String name) {

		Log.log("DISKMOUNT","DiskClientSMBMessageProcessor:fileExists()"
				         + " providerDeviceID = [" + diskClient.getProviderDeviceID() + "]"
				         + ", subscriberID = [" + diskClient.getSubscriberID() + "]"
				         + ", name = [" + name + "]");
		
		// 0 = does not exist, 1 = file exists, 2 = directory exists
		if (name ==null || name.length() ==0) {
            // An empty name is the share root itself, reported as a directory.
            return 2;
        }

        DirectoryInfo rootDirectory = getRootDirectory(tree.getSharedDevice().getName(), name);

        if (rootDirectory == null) {
            return 0;
        }
        // The virtual multi-share root always exists as a directory, and no permission check runs
        // for it.
        if (rootDirectory.directory
                .equals(MULTI_SHARE_ROOT_DIRECTORY)) {
            return 2;
        }
        
        if(!diskPermission.isReadOnlyPermission(rootDirectory.directoryID)) {
            if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
                System.out.println("Request Denied- Insufficient Permission: " + rootDirectory.directoryID);
            }
            
            return 0;
        }
        
        long fileID = getFileID(tree.getSharedDevice().getName(), name);

        if (fileID == Long.MIN_VALUE) {
            return 0;
        }
        
        // The overhead data is fetched before the deletion check, so an entry missing either one
        // reports 0.
        FileOverheadInfo fileOVerheadInfo = diskClient.getFileOverheadInfo(fileID);
        if (fileOVerheadInfo == null) {
            return 0;
        }

        if (diskClient.isMarkForDeletion(fileID)) {
            return 0;
        }

        // A non-null filename in the overhead data marks a file; a null one marks a folder.
        if (fileOVerheadInfo.filename !=null) {
            return 1;
        }

        return 2;
    }

    /**
     * Flushes only AppDiskData handles and requires full permission on the handle's folder,
     * reported as a plain IOException; other NetworkFile types are ignored.
     */
    public void flushFile(SrvSession sess, TreeConnection tree, NetworkFile file)
            throws IOException {
        if (file instanceof AppDiskData) {
            AppDiskData appDiskData = (AppDiskData)file;
            if(!diskPermission.isAllPermissions(appDiskData.getGlobalFolderID())) {
                throw new IOException("Request Denied - Insufficient Permission");
            }
            
            appDiskData.flushFile();
        }
    }

    /**
     * Returns file or directory metadata for a share-relative name. Empty names and the virtual
     * multi-share root get synthesized directory entries; other names are resolved to a root-based
     * path and looked up through buildFileInformation, which may yield null.
     */
    public FileInfo getFileInformation(SrvSession sess, TreeConnection tree, String name) throws IOException {

		Log.log("DISKMOUNT","DiskClientSMBMessageProcessor:getFileInformation()"
				         + " providerDeviceID = [" + diskClient.getProviderDeviceID() + "]"
				         + ", subscriberID = [" + diskClient.getSubscriberID() + "]"
				         + ", name = [" + name + "]");
		
        // no name: information for the share root itself
        if (name ==null || name.length() ==0) {
            // The share root is described as a directory named "", dated at construction, with an
            // ID derived from this FileInfo object's hash.
            FileInfo fileInfo = new FileInfo("", 0L, 16);
            fileInfo.setModifyDateTime(this.timeStart);
            fileInfo.setFileId(fileInfo.hashCode());
            return fileInfo;
        }

        DirectoryInfo rootDirectory = getRootDirectory(tree.getSharedDevice().getName(), name);
        if (rootDirectory == null) {
            throw new IOException("Can not find the file");
        }
        // Multi-share root names are reported as directories dated now with ID name.hashCode, and
        // no permission check runs for them.
        if (rootDirectory.directory.equals(MULTI_SHARE_ROOT_DIRECTORY)) {
            FileInfo finfo = new FileInfo(name,0L, 16);
            finfo.setModifyDateTime(System.currentTimeMillis());
            finfo.setFileId(name.hashCode());
            return finfo;
        }
        // Without read permission the request fails with IOException, unlike fileExists, which
        // returns 0.
        if(!diskPermission.isReadOnlyPermission(rootDirectory.directoryID)) {
            throw new IOException("Request Denied - Insufficient Permission");
        }
        
        // eliminateMultiShareName also returns the name unchanged for root shares, so this guard
        // and that check agree.
        if(!rootDirectory.isRootShare) {
            name = eliminateMultiShareName(name, rootDirectory.isRootShare);
        }
        
        String path = FileName.buildPath(rootDirectory.directory, name, null,
                                    java.io.File.separatorChar);

        // A null from buildFileInformation (unknown or pending deletion) is passed straight back
        // to the caller.
        FileInfo info = buildFileInformation(path);
        if (info != null) {
            return info;
        }
        else {
            return null;
        }
    }

    /**
     * Always reports writable; write access is enforced per operation through diskPermission.
     */
    public boolean isReadOnly(SrvSession sess, DeviceContext ctx)   throws IOException {

        return false;
    }

/**
 * Same mapping with an empty root; as the two-argument form shows, an empty root has no lastDir,
 * so a first-level name that does not exist as typed throws FileNotFoundException.
 */
protected final String mapPath(String path)
  throws FileNotFoundException
{
    return mapPath("", path);
}

  /**
   * Maps a filesystem relative path to an absolute path
   *
   * @param rootPath Root path of the disk being mapped
   * @param path  Filesystem relative path
   * @return Absolute path, else null if the path has no components
   */
  protected final String mapPath(String rootPath, String path)
    throws FileNotFoundException
  {
    // One leading backslash is removed before splitting so it does not make an empty first
    // component; tokens are split on both backslash and slash.
    String pathc = path;
    if (pathc.length() > 0 && pathc.startsWith("\\"))
        pathc = pathc.substring(1);
    StringTokenizer token = new StringTokenizer(pathc, "\\/");
    int tokCnt = token.countTokens();

    String mappedPath = null;
    if (tokCnt > 0) {
      // Build the directory path array
      String[] dirs = new String[token.countTokens()];
      int idx = 0;
      while (token.hasMoreTokens())
        dirs[idx++] = token.nextToken();
      // Determine how many levels need to match exactly
      int maxDir = dirs.length;
      // Without a trailing backslash, the last token is the file name, matched separately after
      // the folder walk, so only the tokens before it are walked as folders.
      if ( !path.endsWith("\\"))
        maxDir--;
      // Scan the filesystem and attempt to match the file path. Build the mapped path string as
      // we go
      StringBuffer pathStr = new StringBuffer(rootPath);
      // Ensures a separator after the root; an empty root therefore produces a path starting with
      // the separator.
      if ( rootPath.endsWith(java.io.File.separator) == false)
        pathStr.append(java.io.File.separator);
      int lastPos = pathStr.length();

      idx = 0;
      File lastDir = null;
      // lastDir is the folder whose listing is searched on a case mismatch; without a root there
      // is none for the first level.
      if ( rootPath != null && rootPath.length() > 0)
        lastDir = new File(rootPath);
      File curDir = null;

      while (idx < maxDir) {
        // Append the current directory name to the mapped path
        pathStr.append(dirs[idx]);
        pathStr.append(java.io.File.separator);
        // Check if the path exists
        curDir = new File(pathStr.toString());
        // A level missing as typed is looked up case-insensitively in the previous folder's
        // listing. Example: with root "/srv", "Docs" is not found, but the listing holds "docs",
        // so the path is rebuilt as "/srv/docs/".
        if (curDir.exists() == false) {
          // Requested path does not exist, check for a name that differs only in case
          if (lastDir == null)
            throw new FileNotFoundException();
          // Get a list of all the files in the current folder
          String[] fileList = lastDir.list();
          if (fileList == null || fileList.length == 0)
            throw new FileNotFoundException();
          // Try matching the folder name ignoring case
          int fidx = 0;
          boolean foundPath = false;
          while (fidx < fileList.length && foundPath == false) {
            // Check if the current file in the list matches, the compare ignoring case of the filename
            if (fileList[fidx].equalsIgnoreCase(dirs[idx])) {
              // Match found, build using the real name
              pathStr.setLength(lastPos);
              pathStr.append(fileList[fidx]);
              pathStr.append(java.io.File.separator);

              // Check if the new path exists
              curDir = new File(pathStr.toString());
              if (curDir.exists() == true) {
                // Found the matching path
                foundPath = true;
                break;
              }
            }
            // Update the list index
            fidx++;
          }
          // If we did not find the path then the search failed
          if (foundPath == false)
            throw new FileNotFoundException();
        }
        // Update the current position in the path string
        lastDir = curDir;
        lastPos = pathStr.length();
        // Update the directory level
        idx++;
      }

      // if the path does not end in '\', check the final file exists
      if ( path.endsWith("\\") == false) {
        // Get the file list for the final folder on the path
        String[] fileList = lastDir.list();
        // fileList may be null if lastDir is not a listable folder; that case throws with the
        // original path.
        String fileName = dirs[dirs.length - 1];
        if (fileList == null)
          throw new FileNotFoundException(path);

        // Search for the required file
        idx = 0;
        boolean foundFile = false;
        // An exact, case-sensitive match is preferred; only if none exists is an ignore-case match
        // taken, and its on-disk spelling replaces the requested name.
        while (idx < fileList.length && foundFile == false) {
          // Check if the file/folder matches the requested file name
          if (fileList[idx].compareTo(fileName) == 0)
            foundFile = true;
          else
            idx++;
        }

        // Check if we found the file
        if (foundFile == false) {
          // Try searching again, this time ignoring case
          idx = 0;
          // If neither search matches, the requested name is still appended as typed, so a missing
          // final file does not throw here.
          while (idx < fileList.length && foundFile == false) {
            // Check if the file/folder matches the requested file name
            if (fileList[idx].equalsIgnoreCase(fileName)) {
              foundFile = true;
              fileName = fileList[idx];
            }
            else
              idx++;
          }
        }

        // Append the real filename, if we found the file
        pathStr.append(fileName);
      }

      // Set the mapped path
      mappedPath = pathStr.toString();
    }
    // Return the mapped path
    return mappedPath;
  }

    /**
     * Returns a handle for a name. The virtual multi-share root and empty paths get an in-memory
     * directory handle. Real directories use the client's current handle marked with the directory
     * attribute, and files use a handle set up for binary access. Each real handle is opened and
     * tagged with its folder ID.
     */
    public NetworkFile openFile(SrvSession sess, TreeConnection tree, FileOpenParams params) throws IOException {

        DirectoryInfo rootDirectory = getRootDirectory(tree.getSharedDevice()
                .getName(), params.getPath());

        if(rootDirectory ==null) {
            throw new IOException("Can not find file");
        }

        boolean ismultiShare = rootDirectory.directory
                .equals(MULTI_SHARE_ROOT_DIRECTORY);

        // Synthesized directory handles skip the permission check and never contact the disk
        // client.
        if (ismultiShare || (params.getPath() == null || params.getPath().length() == 0)) {
            AppDiskData appDiskData = new AppDiskData();
            appDiskData.setName(params.getPath());
            appDiskData.setFullName(params.getPath());
            appDiskData.setAttributes(16);

            // Granted access is 0 for read-only opens and 2 otherwise; the same rule is used for
            // real files below.
            if (params.isReadOnlyAccess()) {
                appDiskData.setGrantedAccess(0);
            }
            else {
                appDiskData.setGrantedAccess(2);
            }

            appDiskData.setFileSize(0);
            appDiskData.setModifyDate(timeStart);
            appDiskData.setCloseNetworkFile(false);
            appDiskData.setGlobalFolderID(rootDirectory.directoryID, diskPermission);

            return appDiskData;
        }
        else {
            // Real paths require read permission, and only read permission, here; writes are
            // checked again in writeFile against the same folder ID.
            if(!diskPermission.isReadOnlyPermission(rootDirectory.directoryID)) {
                throw new IOException("Request Denied - Insufficient Permission *: " + rootDirectory.directoryID);
            }
            
            long fileID = getFileID(tree.getSharedDevice().getName(),
                                    params.getPath());
            if (fileID == Long.MIN_VALUE) {
                throw new IOException("Can not find the file");
            }
            
            FileOverheadInfo filOverheadInfo = diskClient.getFileOverheadInfo(fileID);
            if (filOverheadInfo ==null) {
                throw new IOException("File doed not exitst.");
            }
            
            AppDiskData appDiskData = null;
            // A null filename in the overhead data means the ID is a folder, so the client's
            // current handle is reused and given the directory attribute 16.
            if (filOverheadInfo.filename ==null) {
                appDiskData = diskClient.getCurrentAppDiskData(fileID);
                if (appDiskData ==null) {
                    throw new IOException("File doed not exitst.");
                }
                appDiskData.setAttributes(16);
                appDiskData.setFullName(params.getPath());
                appDiskData.setName(params.getPath());
            }
            else { 
                // Files are fetched through getAppDiskDataForBinaryUsage with the arguments 30000
                // and true; a null result is reported as a missing file.
                appDiskData = diskClient.getAppDiskDataForBinaryUsage(fileID, 30000, true);
                if (appDiskData == null) {
                    throw new IOException("Can not find the file");
                }
        
                if (params.isReadOnlyAccess()) {
                    appDiskData.setGrantedAccess(0);
                }
                else {
                    appDiskData.setGrantedAccess(2);
                }
                appDiskData.setFullName(params.getPath());
            }

            // Both branches open the handle and tag it with the folder ID; readFile and writeFile
            // rely on that tag for their permission checks.
            appDiskData.openFile(true);
            appDiskData.setGlobalFolderID(rootDirectory.directoryID, diskPermission);
            return appDiskData;
        }
    }

    /**
     * Reads into buf at bufPos from file offset filePos. Directories are refused, only AppDiskData
     * handles with read permission are read, and any other handle type returns 0 bytes.
     */
    public int readFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufPos, int length, long filePos)
            throws IOException {

        if (file.isDirectory()) {
            throw new AccessDeniedException();
        }

        int rdlen = 0;

        if (file instanceof AppDiskData) {
            AppDiskData appDiskData = (AppDiskData)file;
            if(!diskPermission.isReadOnlyPermission(appDiskData.getGlobalFolderID())) {
                throw new IOException("Request Denied - Insufficient Permission");
            }
            
            // Seek to the requested position if the file is not already there
            if (appDiskData.currentPosition() != filePos)
                appDiskData.seekFile(filePos, 0);

            // Read the file data
            rdlen = appDiskData.readFile(buf, length, bufPos, filePos);
            // -1 from the handle is reported as 0 bytes read, the form the server expects for end
            // of file.
            if (rdlen == -1)
                rdlen = 0;
        }

        return rdlen;
    }

    /**
     * Renames by file ID. Both old and new names must resolve to real roots with full permission,
     * and the target may be any registered root for that share name. An existing target blocks the
     * rename unless it is marked for deletion.
     */
    public void renameFile(SrvSession session, TreeConnection connection, String oldName, String newName)
            throws IOException {

        // The ID is resolved before any permission check, so an unknown name fails with
        // FileNotFoundException first.
        long fileID = getFileID(connection.getSharedDevice().getName(), oldName);
        if (fileID == Long.MIN_VALUE) {
            throw new FileNotFoundException("Can not find the file1");
        }
        
        // Returns the mapper's directory and name for the ID; a null name part means the source is
        // a folder.
        String[] filename = NameIDMapper.getNameIDMapper().getFilename(diskClient.getProviderDeviceID(), fileID);
        String[] newNames = new String[2];
        DirectoryInfo rootDirectory = getRootDirectory(connection.getSharedDevice().getName(), oldName);
        if (rootDirectory == null) {
            throw new FileNotFoundException("Can not find the file2");
        }
        if(!diskPermission.isAllPermissions(rootDirectory.directoryID)) {
            throw new AccessDeniedException("Request Denied - Insufficient Permission");
        }
        
        if (rootDirectory.directory.equals(MULTI_SHARE_ROOT_DIRECTORY)) { //invalid action do nothing
            throw new FileNotFoundException("Can not find the file3");
        }

        // The target is resolved on its own, so renaming into another multi-share of the same
        // share name uses that entry's root.
        DirectoryInfo newRootDirectory = getRootDirectory(connection.getSharedDevice().getName(), newName);
        if (newRootDirectory == null || newRootDirectory.directory.equals(MULTI_SHARE_ROOT_DIRECTORY)) {
            throw new FileNotFoundException("Can not find the file3");
        }
        if(!diskPermission.isAllPermissions(newRootDirectory.directoryID)) {
            throw new AccessDeniedException("Request Denied - Insufficient Permission");
        }

        String newRelativeName = eliminateMultiShareName(newName, newRootDirectory.isRootShare);
        
        String newPath = FileName.buildPath(newRootDirectory.directory
                                            , newRelativeName, null,java.io.File.separatorChar);
        // A folder keeps the folder key form (whole path, null name); a file is split into new
        // parent and new name.
        if (filename[1] ==null) {
            newNames[0] = newPath;
            newNames[1] = null;
        }
        else {
            String splitNewNames[] =FileName.splitPath(newPath, java.io.File.separatorChar);
            newNames[0] = splitNewNames[0];
            newNames[1] = splitNewNames[1];
        }

        // A target entry pending deletion does not block the rename, so names just deleted can be
        // reused at once.
        long fileID1 = NameIDMapper.getNameIDMapper().getFileID(diskClient.getProviderDeviceID(), newNames[0], newNames[1]);
        if (fileID1 != Long.MIN_VALUE) {
            if (diskClient.isMarkForDeletion(fileID1) == false) {
                throw new FileExistsException("Rename file, path exists " + newPath);
            }
        }

        // The disk client performs the move by ID; a false result becomes an IOException naming
        // the old and new relative names.
        if(diskClient.renameAppDiskData(fileID, newNames) == false)
            throw new IOException("Rename " + oldName + " to " + newRelativeName + " failed");
    }

    /**
     * Moves the position of an AppDiskData handle after a read-permission check and returns the
     * new position from the handle; other handle types give 0.
     */
    public long seekFile(SrvSession session, TreeConnection connection, NetworkFile file, long offset, int seekMode)
            throws IOException {

		Log.log("DISKMOUNT","DiskClientSMBMessageProcessor:seekFile()"
				         + " providerDeviceID = [" + diskClient.getProviderDeviceID() + "]"
				         + ", subscriberID = [" + diskClient.getSubscriberID() + "]"
				         + ", file = [" + file + "]"
				         );
		
        long newPosition = 0;

        if (file instanceof AppDiskData) {
            AppDiskData data = (AppDiskData)file;
            if(!diskPermission.isReadOnlyPermission(data.getGlobalFolderID())) {
                throw new IOException("Request Denied - Insufficient Permission");
            }
            newPosition =  data.seekFile(offset, seekMode);
        }

        return newPosition;
    }

    public void setFileInformation(SrvSession session, TreeConnection connection, String path, FileInfo info)
            throws IOException {

        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("setFileInformation JJJ 10: " + path); }
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("setFileInformation JJJ 20: " + info.getFileName()); }
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("setFileInformation JJJ 30: " + info.getModifyDateTime()); }
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("setFileInformation JJJ 40: " + info.getSize()); }
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("setFileInformation JJJ 50: " + info.getSizeInt()); }
    }

    /**
     * Starts a directory search. Multi-share roots get a context listing the multi-share names,
     * built with this processor; other paths need read permission and get a context over the real
     * folder, built with the disk client.
     */
    public SearchContext startSearch(SrvSession session, TreeConnection connection, String searchPath, int searchAttributes)
            throws FileNotFoundException {

		Log.log("DISKMOUNT","DiskClientSMBMessageProcessor:startSearch()"
				         + " providerDeviceID = [" + diskClient.getProviderDeviceID() + "]"
				         + ", subscriberID = [" + diskClient.getSubscriberID() + "]"
				         + ", searchPath = [" + searchPath + "]");

		System.out.println("startSearch =====> 10 <> * <> * <>");

		DirectoryInfo rootDirectory = getRootDirectory(connection
                .getSharedDevice().getName(), searchPath);

        if (rootDirectory == null) {
            throw new FileNotFoundException("Can not find the file");
        }

        // The virtual multi-share root listing is only served once the disk client's communication
        // reports a subscription.
        if (rootDirectory.directory.equals(MULTI_SHARE_ROOT_DIRECTORY)) {

            long currentTimeMillis = System.currentTimeMillis();
            while (!diskClient.getDiskClientComm().isSubscribed()) {
                System.out.println("startSearch MS wait for subscription =====> 15");
                // Elapsed time is tested before each 5-second sleep, so it throws on the first
                // check after 60,000 ms, around 65 seconds in.
                if (System.currentTimeMillis()-currentTimeMillis > 60000) {
                    throw new FileNotFoundException("Request Denied On MultiShareSearch: can not create subscription ");
                }

                try {Thread.sleep(5000);}catch (Throwable t){}
            }


            System.out.println("startSearch MS =====> 20");

            //this is multi-share root case
            LorlelinSearchContextMultiShareRoot root = new LorlelinSearchContextMultiShareRoot();
            // The search path is passed as the file-name argument of buildPath, after the sentinel
            // directory, with this processor as the data source.
            root.initSearch(FileName.buildPath(rootDirectory.directory, null, searchPath, File.separatorChar), searchAttributes, this);
            System.out.println("startSearch MS =====> 30");
            
            return root;
        }

        // Denied searches are reported as FileNotFoundException, so the folder appears missing to
        // the client.
        if(!diskPermission.isReadOnlyPermission(rootDirectory.directoryID)) {
            if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
                System.out.println("Request Denied - Insufficient Permission: " + rootDirectory.directoryID);
            }
            
            throw new FileNotFoundException("Request Denied - Insufficient Permission");
        }
        
        // Multi-share prefixes are removed before building the search path under the real root.
        searchPath = eliminateMultiShareName(searchPath, rootDirectory.isRootShare);

        LorlelinSearchContext context = new LorlelinSearchContext();
        context.initSearch(FileName.buildPath(rootDirectory.directory, null,
                searchPath, java.io.File.separatorChar), searchAttributes, diskClient);
        
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println("startSearch startSearch startSearch startSearch 111");
        }
        
        return context;
    }

    /**
     * Root shares keep the path as given; other shares have their leading multi-share component
     * removed.
     */
    private String eliminateMultiShareName(String searchPath, boolean isRootShare) {

        if (isRootShare) {
            return searchPath;
        }


        return eliminateMultiShareNameL(searchPath);
        
    }

    /**
     * Removes the path's first component if it matches any registered non-empty multi-share name,
     * under any share name, ignoring case. The result keeps the following backslash, for example
     * "\Docs\a.txt" becomes "\a.txt" and "\Docs" alone becomes "".
     */
    private synchronized String eliminateMultiShareNameL(String searchPath) {

        String searchPathCheck = null;
        if (searchPath.startsWith("\\")) {
            searchPathCheck = searchPath;
        }else {
            searchPathCheck = DOS_SEPERATOR + searchPath;
        }

        // Works on the backslash-normalised copy, so "Docs\a.txt" and "\Docs\a.txt" give the same
        // result.
        String multiSharedNameFromPath = extractMultiShareName(searchPathCheck);

        String multiSharedNameL = null;
        for (int i= 0; i < multiSharedNames.size(); ++i) {
             multiSharedNameL = (String)multiSharedNames.elementAt(i);
            if (!multiSharedNameL.equals("")) {
                if (multiSharedNameFromPath.equalsIgnoreCase(DOS_SEPERATOR + multiSharedNameL)) {

                    //strip the leading separator and multi-share name
                    return searchPathCheck.substring(multiSharedNameL.length()+1);
                }
            }
        }

        // With no match, the original path is returned as given, without the added backslash.
        return searchPath;
    }

    /**
     * Truncates an AppDiskData handle to newSize after a full-permission check; other handle types
     * are ignored.
     */
    public void truncateFile(SrvSession sess, TreeConnection tree, NetworkFile file, long newSize)
            throws IOException {
        
        if (file instanceof AppDiskData) {
            AppDiskData appDiskData = (AppDiskData)file;
            if(!diskPermission.isAllPermissions(appDiskData.getGlobalFolderID())) {
                throw new AccessDeniedException("Request Denied - Insufficient Permission");
            }
            
            appDiskData.truncateFile(newSize);
        }
    }

   /**
   * Write to a file.
   *
   * @param sess Server session
   * @param tree Tree connection
   * @param file NetworkFile
   * @param buf  Byte array containing the data to be written
   * @param bufoff Offset within the buffer that the data starts
   * @param length Length of the data to write
   * @param fileoff Offset within the file to start writing the data
   * @return Actual length of data written
   * @exception IOException Error occurred during write, or EOF.
   */
  public int writeFile(SrvSession sess, TreeConnection tree, NetworkFile file, byte[] buf, int bufoff, int length, long fileoff)
  	throws IOException
  {
    if ( file instanceof AppDiskData) {
        AppDiskData appDiskData = (AppDiskData) file;
        // Check if the file is a directory
        if (file.isDirectory())
            throw new AccessDeniedException();
        if(!diskPermission.isAllPermissions(appDiskData.getGlobalFolderID())) {
            throw new AccessDeniedException("Request Denied - Insufficient Permission");
        }
        
        // Writes length bytes from buf starting at bufoff to file offset fileoff, after the
        // directory and permission checks above.
        appDiskData.writeFile(buf, length, bufoff, fileoff);
    }

    // The requested length is returned as the count written, also for non-AppDiskData handles,
    // where nothing is written.
    return length;
    }

  /**
   * Create a device context object for this disk device. The DiskDeviceContext created is
   * used by the disk drivers to store device specific information. For the DiskDrivee the
   * context details the root path details.
   *
   * @param parms Configuration parameters for the device
   * @exception DeviceContextException Insufficient information provided to configure device
   */
  public DeviceContext createContext(NameValueList parms)
    throws DeviceContextException {

      // Create a disk device context for the new device
      NameValue nameVal = parms.findItem("LocalPath");
      

		// Logs the provider, subscriber and the LocalPath item before the check below; a null
		// nameVal means the parameter was absent.
		System.out.println("---> DiskClientSMBMessageProcessor:createContext()"
				         + " providerDeviceID = [" + diskClient.getProviderDeviceID() + "]"
				         + ", subscriberID = [" + diskClient.getSubscriberID() + "]"
				         + ", path = [" + nameVal + "]");


      // Check if a local path has been specified to be used as the root of the virtual filesystem
      if (nameVal != null) {
        // DEBUG
        if (lorlelin.util.g.LoggingFlags.isLoggingFileSystem()) {
            System.out.println(" createContext: " + nameVal);
        }

        // Return the context for this shared device
        return new DiskDeviceContext(nameVal.getValue());
      }
      else
        throw new DeviceContextException("LocalPath parameter not specified");
    }

  /**
   * Tree connection has been opened to this disk device
   *
   * @param sess Server session
   * @param tree Tree connection
   */
  public void treeOpened(SrvSession sess, TreeConnection tree) {
      Log.log("DISKMOUNT","DiskClientSMBMessageProcessor:treeOpened()"
                  + " providerDeviceID = [" + diskClient.getProviderDeviceID() + "]"
                  + ", subscriberID = [" + diskClient.getSubscriberID() + "]"
                  );
    }

  /**
   * Tree connection has been closed to this disk device
   *
   * @param sess Server session
   * @param tree Tree connection
   */
  public void treeClosed(SrvSession sess, TreeConnection tree) {
      Log.log("DISKMOUNT","DiskClientSMBMessageProcessor:treeClosed()"
                  + " providerDeviceID = [" + diskClient.getProviderDeviceID() + "]"
                  + ", subscriberID = [" + diskClient.getSubscriberID() + "]"
                  );
    }

    /**
     * Prints the result of buildPath on a drive with null directory and file parts using '/', then
     * the two halves that splitPath returns for that result and for the bare drive.
     */
    public static void main(String[] args) {
        String drive = "c:";
        String dir = null;
        String fileName = null;
        int separator = '/';

        System.out.println("startSearch 11: " + drive);
        System.out.println("startSearch 12: " + dir);
        System.out.println("startSearch 12: " + fileName);
        System.out.println("startSearch 13: " + (char) separator);
        
        String builtPath = FileName.buildPath(drive, dir, fileName, (char)separator);
        System.out.println("startSearch 14: " + builtPath);
        String[] builtSplit = FileName.splitPath(builtPath, (char)separator);
        System.out.println("Split0 : " + builtSplit[0]);
        System.out.println("Split1 : " + builtSplit[1]);
        
        String[] driveSplit = FileName.splitPath(drive, (char)separator);
        System.out.println("Split0 : " + driveSplit[0]);
        System.out.println("Split1 : " + driveSplit[1]);
    }
}
