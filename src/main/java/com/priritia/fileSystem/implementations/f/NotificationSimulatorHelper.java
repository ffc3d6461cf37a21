/*
 * Simulates file change notifications by doing real operations on a FileSystemInterface. Each
 * get...Notification method first performs the matching file operation under a given directory and
 * then builds a notification describing it. Every request goes through a SynchManager that listens
 * on the file system and waits for the responses. The data, info, move, copy and delete methods
 * act on the test file "/cnsfile.txt" and directory "/cnsdir" that getCreateChangeNotification
 * makes, so they depend on running after it. setRootFiles loads the roots once; the offline and
 * online methods then remove and re-add the last real root in a separate simulated list.
 */
package com.priritia.fileSystem.implementations.f;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.SynchManager;
import com.priritia.fileSystem.priritiaFileAction.AbstractPririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.CloseRequest;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.CopyChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.CreateChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.CreateDirectoryRequest;
import com.priritia.fileSystem.priritiaFileAction.CreateFileRequest;
import com.priritia.fileSystem.priritiaFileAction.DeleteChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.DeleteRequest;
import com.priritia.fileSystem.priritiaFileAction.FileDataChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.FileInfoChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.FlushFileRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.MoveChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.MoveRequest;
import com.priritia.fileSystem.priritiaFileAction.OfflineChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.OnlineChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.SetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.SetFileInfoRequest;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * test file system helper
 * 
 */
public class NotificationSimulatorHelper
{

    private static Logger log = LoggerFactory.getLogger(NotificationSimulatorHelper.class);

    /**
     * The wait limit passed to every sendAndWait call.
     */
    private static final int TIMEOUT = 16;

    /**
     * Its 40 ASCII characters give 40 bytes, more than the ten bytes that writeFile and
     * getFileDataChangeNotification copy from the start.
     */
    private final static String TESTDATA = "aaaaaaaaaaAAAAAAAAAAwwwwwwwwwwWWWWWWWWWW";

    private byte[] testdata = TESTDATA.getBytes();

    /**
     * Appended to the caller's path, so "Volume/dir" becomes "Volume/dir/cnsfile.txt".
     */
    private String testFilePath = "/cnsfile.txt";

    /**
     * Appended to the caller's path, so "Volume/dir" becomes "Volume/dir/cnsdir". The moved test
     * file ends up in this directory.
     */
    private String testDirectoryPath = "/cnsdir";

    private SessionIdentifier sessionId;

    private SynchManager synchManager;

    /**
     * The roots as first listed. This stays null until setRootFiles finds at least one root, and
     * it is not replaced after that.
     */
    private List realRootFiles = null;

    /**
     * The roots callers see. It starts as a copy of realRootFiles and shrinks and grows through
     * removeRootFile and addRootFile. Being a Vector, each of its single calls is synchronized.
     */
    private List simRootFiles = new Vector();

    /**
     * Becomes true at the same moment realRootFiles is stored.
     */
    private boolean setRoots = false;

    public NotificationSimulatorHelper(FileSystemInterface iFileSystem)
    {
        this.sessionId = new SessionIdentifier("test", "testuser");
        this.synchManager = new SynchManager(iFileSystem);
        // The SynchManager is registered as listener so the file system's replies reach it while
        // sendAndWait waits.
        iFileSystem.addFileActionListener(this.synchManager);
    }

    /**
     * Loads the root files once from the children of the root directory
     * 
     * 
     */
    void setRootFiles()
    {
        // The root directory "/" for this session.
        FileIdentifier root = new FileIdentifier(this.sessionId, String
                .valueOf('/'));
        // Lists children of "/" that match "*", starting at index 0. The count is 20, and the last
        // argument is the same short 20 that clearDirectory passes.
        GetChildListRequest getRequest = new GetChildListRequest(root, "*", 0,
                20, (short) 20);
        List result = this.sendRequest(getRequest);
        // Expects a GetChildListResponse first. A null result or any other response type throws
        // here instead of being checked.
        List infoList = ((GetChildListResponse) result.get(0)).getPririTiaFileList();

        //transform infos to file identifiers
        List rootFiles = new ArrayList();
        for (int i = 0; i < infoList.size(); i++)
        {
            // Keeps only each child's identifier and drops the rest of its file info.
            rootFiles.add(((GetFileInfoResponse) infoList.get(i)).getFile());
        }

        // Only the first call that finds at least one root stores it. Later calls, and calls that
        // list no children, leave both lists unchanged.
        if (this.realRootFiles == null && rootFiles != null
                && rootFiles.size() > 0)
        {
            this.setRoots = true;
            this.realRootFiles = rootFiles;
            this.simRootFiles.addAll(this.realRootFiles);
        }
    }

    boolean isSetRoots()
    {
        return this.setRoots;
    }

    /**
     * return the root files
     * 
     * @return
     */
    List getRootFiles()
    {
        // Returns the live list, so callers see later offline and online changes.
        return this.simRootFiles;
    }

    /**
     * Sends a request
     * 
     * @param action
     * @return
     */
    private List sendRequest(final PririTiaFileAction action)
    {
        ArrayList actions = new ArrayList();
        actions.add(action);
        return this.sendRequests(actions);
    }

    /**
     * Sends requests and waits for the responses
     * 
     * @param actions
     * @return
     */
    private List sendRequests(List actions)
    {
        // Blocks in SynchManager until the responses arrive or TIMEOUT is reached. The assert
        // helpers treat a null result as failure.
        return this.synchManager.sendAndWait(actions, TIMEOUT);
    }

    /**
     * delete a file
     * 
     * @param path
     */
    private void clearFile(String path)
    {
        FileIdentifier file = new FileIdentifier(this.sessionId, path);
        // The file is closed before it is deleted. Neither result is checked, so a failed close or
        // delete does not throw. getDeleteChangeNotification also uses this method on a directory
        // once that directory's file is gone.
        CloseRequest reqClose = new CloseRequest(file);
        List result = this.sendRequest(reqClose);

        //close the file resource, then delete it
        DeleteRequest reqDelete = new DeleteRequest(file);
        result = this.sendRequest(reqDelete);
    }

    /**
     * deletes a directory with all its children
     * 
     * @param path
     * @throws Exception
     */
    private void clearDirectory(String path) throws Exception
    {
        String pattern = "*";
        int index = 0;
        // Only the first ten children, counted from index 0, are visited.
        int maxCount = 10;
        short getFileInfo = 20;
        FileIdentifier fileId = new FileIdentifier(this.sessionId, path, null);
        GetChildListRequest reqGet = new GetChildListRequest(fileId, pattern,
                index, maxCount, getFileInfo);
        List result = this.sendRequest(reqGet);
        if (!this.assertGetChildListSuccess(result))
        {
            throw new Exception("get child list fail!");
        }

        List children = ((GetChildListResponse) result.get(0)).getPririTiaFileList();
        if (children != null && children.size() > 0)
        {
            GetFileInfoResponse getFileInfoResponse;

            for (int i = 0; i < children.size(); i++)
            {
                getFileInfoResponse = (GetFileInfoResponse) children.get(i);
                // Recurses depth first, so each subdirectory is emptied before clearFile removes
                // it.
                if (getFileInfoResponse.isDirectory())
                {
                    clearDirectory(getFileInfoResponse.getFile().getPathName());
                }
                else
                {
                    clearFile(getFileInfoResponse.getFile().getPathName());
                }
            }
        }

        // The directory itself is removed last, after its listed children.
        clearFile(path);
    }

    /**
     * creates a directory
     * 
     * @param path
     * @throws PririTiaException
     */
    private void createDirectory(String path) throws PririTiaException
    {
        FileIdentifier file = new FileIdentifier(this.sessionId, path);
        CreateDirectoryRequest request = new CreateDirectoryRequest(file);
        List result = this.sendRequest(request);
        if (!this.assertSuccess(result))
        {
            throw new PririTiaException("prepare directory fail!");
        }
    }

    /**
     * creates a file
     * 
     * @param path
     * @throws PririTiaException
     */
    private void createFile(String path) throws PririTiaException
    {
        FileIdentifier file = new FileIdentifier(this.sessionId, path);
        CreateFileRequest request = new CreateFileRequest(file);
        List result = this.sendRequest(request);
        if (!this.assertSuccess(result))
        {
            throw new PririTiaException("prepare file fail!");
        }
    }

    /**
     * writes the first bytes of the test data to a file
     * 
     * @param path
     * @throws PririTiaException
     */
    private void writeFile(String path) throws PririTiaException
    {
        FileIdentifier fileId = null;
        SetFileDataRequest request = null;
        List result = null;
        long fileOffset = 0;
        int size = 10;
        byte[] dataBuffer = new byte[10];
        for (int i = 0; i < dataBuffer.length; i++)
        {
            dataBuffer[i] = this.testdata[i];
        }
        FileHash currentHash = new FileHash();

        fileId = new FileIdentifier(this.sessionId, path, null);
        request = new SetFileDataRequest(fileId, fileOffset, size, dataBuffer,
                currentHash);
        result = this.sendRequest(request);
        if (!this.assertSuccess(result))
        {
            throw new PririTiaException("write file fail!");
        }
    }

    /**
     * Returns true only for a non-null result whose first element is a ConfirmationResponse with
     * RESULT_OK. Later elements are not inspected. An empty non-null list throws from get(0).
     */
    private boolean assertSuccess(List result)
    {
        if (result == null)
        {
            return false;
        }
        if (!(result.get(0) instanceof ConfirmationResponse))
        {
            return false;
        }
        if (((ConfirmationResponse) result.get(0)).getResult() != AbstractPririTiaFileAction.RESULT_OK)
        {
            return false;
        }
        return true;
    }

    /**
     * Same rule as assertSuccess, but the first element must be a GetChildListResponse with
     * RESULT_OK.
     */
    private boolean assertGetChildListSuccess(List result)
    {
        if (result == null)
        {
            return false;
        }
        if (!(result.get(0) instanceof GetChildListResponse))
        {
            return false;
        }
        if (((GetChildListResponse) result.get(0)).getResult() != AbstractPririTiaFileAction.RESULT_OK)
        {
            return false;
        }
        return true;
    }

    /**
     * Hook for initializing the specified directory; does nothing
     * 
     * @param file the file to be initialized
     */
    public void init(final FileIdentifier file) throws PririTiaException
    {
    	//do nothing
    }

    /**
     * generate a create change notification
     * 
     * @param file
     * @param actionID
     * @return
     * @throws PririTiaException
     */
    public CreateChangeNotification getCreateChangeNotification(
            final FileIdentifier file, final int actionID)
            throws PririTiaException
    {
        CreateChangeNotification notification = null;

        try
        {
            String fileName = this.testFilePath;
            String dirName = this.testDirectoryPath;
            // Creates "/cnsfile.txt" and then "/cnsdir" under the given path. The notification
            // names only the directory, for example "Volume/dir/cnsdir".
            FileIdentifier fileIdentifier = new FileIdentifier(this.sessionId,
                    file.getPathName() + fileName, null);
            //file
            CreateFileRequest reqFile = new CreateFileRequest(fileIdentifier);
            List result = this.sendRequest(reqFile);
            if (!this.assertSuccess(result))
            {
                // Any failure is rethrown by the catch below as a PririTiaException with the
                // method name as a prefix, for example "getCreateChangeNotification: create file
                // fail!".
                throw new Exception("create file fail!");
            }

            //directory
            fileIdentifier = new FileIdentifier(this.sessionId, file
                    .getPathName()
                    + dirName, null);
            CreateDirectoryRequest reqDir = new CreateDirectoryRequest(
                    fileIdentifier);
            result = this.sendRequest(reqDir);
            if (!this.assertSuccess(result))
            {
                throw new Exception("create directory fail!");
            }

            //create notification
            notification = new CreateChangeNotification(fileIdentifier,
                    actionID);
        }
        catch (Exception e)
        {
            throw new PririTiaException("getCreateChangeNotification: "
                    + e.getMessage());
        }
        return notification;
    }

    /**
     * generate a file data change notification
     * 
     * @param file
     * @param actionID
     * @return
     * @throws PririTiaException
     */
    public FileDataChangeNotification getFileDataChangeNotification(
            final FileIdentifier file, final int actionID)
            throws PririTiaException
    {
        FileDataChangeNotification notification = null;

        try
        {
            String fileName = this.testFilePath;
            long fileOffset = 0;
            int size = 10;
            // Writes the first ten test bytes at offset 0, using a new FileHash.
            byte[] dataBuffer = new byte[10];
            for (int i = 0; i < dataBuffer.length; i++)
            {
                dataBuffer[i] = this.testdata[i];
            }

            FileHash currentHash = new FileHash();
            ArrayList requestList = new ArrayList();

            // Targets the file that getCreateChangeNotification made under the same path.
            FileIdentifier fileIdentifier = new FileIdentifier(this.sessionId,
                    file.getPathName() + fileName);
            //set file data
            SetFileDataRequest reqSet = new SetFileDataRequest(fileIdentifier,
                    fileOffset, size, dataBuffer, currentHash);
            requestList.add(reqSet);
            //flush
            FlushFileRequest reqFlush = new FlushFileRequest(fileIdentifier);
            requestList.add(reqFlush);
            //close
            CloseRequest reqClose = new CloseRequest(fileIdentifier);
            requestList.add(reqClose);
            // The set, flush and close requests go as one batch. assertSuccess checks only the
            // first response, so the flush and close outcomes are not checked.
            List result = this.sendRequests(requestList);
            if (!this.assertSuccess(result))
            {
                throw new Exception("set file data fail!");
            }

            //create notification
            notification = new FileDataChangeNotification(fileIdentifier,
                    actionID);
        }
        catch (Exception e)
        {
            throw new PririTiaException("getFileDataChangeNotification: "
                    + e.getMessage());
        }
        return notification;
    }

    /**
     * generate a file Info change notification
     * 
     * @param file
     * @param actionID
     * @return
     * @throws PririTiaException
     */
    public FileInfoChangeNotification getFileInfoChangeNotification(
            final FileIdentifier file, final int actionID)
            throws PririTiaException
    {
        FileInfoChangeNotification notification = null;

        try
        {
            String fileName = file.getPathName() + this.testFilePath;
            // The modified time is the current time in milliseconds, as a decimal string after
            // "modifiedTime=".
            String date = new Long(new Date().getTime()).toString();
            ArrayList fileInfo = new ArrayList();
            fileInfo.add("modifiedTime=" + date);

            FileIdentifier fileIdentifier = new FileIdentifier(this.sessionId,
                    fileName);
            //set file Info
            SetFileInfoRequest reqSet = new SetFileInfoRequest(fileIdentifier,
                    fileInfo);
            List result = this.sendRequest(reqSet);
            if (!this.assertSuccess(result))
            {
                throw new Exception("set file info fail!");
            }

            //create notification
            notification = new FileInfoChangeNotification(fileIdentifier,
                    actionID);
        }
        catch (Exception e)
        {
            throw new PririTiaException("getFileInfoChangeNotification: "
                    + e.getMessage());
        }
        return notification;
    }

    /**
     * generate a move change notification
     * 
     * @param file
     * @param actionID
     * @return
     * @throws PririTiaException
     */
    public MoveChangeNotification getMoveChangeNotification(
            final FileIdentifier file, final int actionID)
            throws PririTiaException
    {
        MoveChangeNotification notification = null;
        FileIdentifier fileIdentifier = null;
        FileIdentifier destinationFileIdentifier = null;
        String fileName = this.testFilePath;
        try
        {
            fileIdentifier = new FileIdentifier(this.sessionId, file
                    .getPathName()
                    + fileName);
            // Moves "<path>/cnsfile.txt" to "<path>/cnsdir/cnsfile.txt". The directory must
            // already exist from getCreateChangeNotification.
            destinationFileIdentifier = new FileIdentifier(this.sessionId, file
                    .getPathName()
                    + this.testDirectoryPath + fileName);

            //rename the file
            MoveRequest reqMove = new MoveRequest(fileIdentifier,
                    destinationFileIdentifier.getPathName());
            List result = this.sendRequest(reqMove);
            if (!this.assertSuccess(result))
            {
                throw new Exception("move fail!");
            }

            //create notification
            notification = new MoveChangeNotification(fileIdentifier,
                    actionID, destinationFileIdentifier);
        }
        catch (Exception e)
        {
        	// Unlike the other methods, this one prints the stack trace before wrapping the
        	// message.
        	e.printStackTrace();
            throw new PririTiaException("getMoveChangeNotification: "
                    + e.getMessage());
        }
        return notification;
    }

    /**
     * generate a copy change notification
     * 
     * @param file
     * @param actionID
     * @return
     * @throws PririTiaException
     */
    public CopyChangeNotification getCopyChangeNotification(
            final FileIdentifier file, final int actionID)
            throws PririTiaException
    {
        CopyChangeNotification notification = null;
        FileIdentifier fileIdentifier = null;
        FileIdentifier destinationFileIdentifier = null;
        try
        {
            //create the file
            String filePath = file.getPathName() + this.testFilePath;
            // Creates the test file again at its original path, which the move emptied, then
            // writes ten bytes into it. Either step throws on a failed response.
            this.createFile(filePath);

            //write some infos to it
            this.writeFile(filePath);

            //create copy file
            fileIdentifier = new FileIdentifier(this.sessionId, file
                    .getPathName()
                    + this.testDirectoryPath + this.testFilePath);
            destinationFileIdentifier = new FileIdentifier(this.sessionId,
                    filePath);

            //create notification
            notification = new CopyChangeNotification(fileIdentifier, actionID,
                    destinationFileIdentifier);
        }
        catch (Exception e)
        {
            throw new PririTiaException("getMoveChangeNotification: "
                    + e.getMessage());
        }
        return notification;
    }

    /**
     * generate a delete change notification
     * 
     * @param file
     * @param actionID
     * @return
     * @throws PririTiaException
     */
    public DeleteChangeNotification getDeleteChangeNotification(
            final FileIdentifier file, final int actionID)
            throws PririTiaException
    {
        DeleteChangeNotification notification = null;
        try
        {
            //remove the file
            String filePath1 = file.getPathName() + this.testDirectoryPath
                    + this.testFilePath;
            this.clearFile(filePath1);

            //remove the directory
            String directoryPath = file.getPathName() + this.testDirectoryPath;
            this.clearFile(directoryPath);

            //remove the test file
            String filePath2 = file.getPathName() + this.testFilePath;
            this.clearFile(filePath2);

            //create notification
            FileIdentifier fileIdentifier = new FileIdentifier(this.sessionId,
                    filePath1);
            notification = new DeleteChangeNotification(fileIdentifier,
                    actionID);
        }
        catch (Exception e)
        {
            throw new PririTiaException("getRemoveChangeNotification: "
                    + e.getMessage());
        }
        return notification;
    }

    /**
     * generate a offline change notification
     * 
     * @param actionID
     * @return
     */
    public OfflineChangeNotification getOfflineChangeNotification(
            final int actionID)
    {
        // Uses the last real root. If setRootFiles has stored no roots, realRootFiles is still
        // null and this call throws.
        FileIdentifier fileIdentifier = (FileIdentifier) this.realRootFiles
                .get(this.realRootFiles.size() - 1);
        // Removes the root from the simulated list only. realRootFiles keeps it, so
        // getOnlineChangeNotification can add the same root back.
        this.removeRootFile(fileIdentifier);

        Vector files = new Vector();
        files.add(fileIdentifier);
        return new OfflineChangeNotification(
                fileIdentifier, actionID);
    }

    /**
     * generate a online change notification
     * 
     * @param actionID
     * @return
     */
    public OnlineChangeNotification getOnlineChangeNotification(
            final int actionID)
    {
        // Uses the same last real root that getOfflineChangeNotification removes.
        FileIdentifier fileIdentifier = (FileIdentifier) this.realRootFiles
                .get(this.realRootFiles.size() - 1);
        this.addRootFile(fileIdentifier);

        Vector files = new Vector();
        files.add(fileIdentifier);
        return new OnlineChangeNotification(
                fileIdentifier, actionID);
    }

    /**
     * add a fileIdentifier to the simulated root Files
     * 
     * @param file
     */
    private void addRootFile(final FileIdentifier file)
    {
        // Does nothing until setRootFiles has stored the roots.
        if (this.simRootFiles == null || this.realRootFiles == null)
        {
            return;
        }

        //all the roots are already contained in the list
        if (this.simRootFiles.size() == this.realRootFiles.size())
        {
            return;
        }

        //new root file
        if (!this.simRootFiles.contains(file)
                && this.realRootFiles.contains(file))
        {
            this.simRootFiles.add(file);
        }
    }

    /**
     * remove a fileIdentifier from the simulated root Files
     * 
     * @param file
     */
    private void removeRootFile(final FileIdentifier file)
    {
        if (this.simRootFiles == null || this.realRootFiles == null)
        {
            return;
        }

        // Matching uses FileIdentifier.equals through contains and remove. A root that is not in
        // the list leaves the list unchanged.
        if (this.simRootFiles.size() > 0 && this.simRootFiles.contains(file))
        {
            this.simRootFiles.remove(file);
        }
    }
}
