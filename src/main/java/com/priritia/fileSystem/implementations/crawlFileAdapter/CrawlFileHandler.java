/*
 * Answers crawler requests by taking a list of file actions and sending each, by its action type,
 * to a builder for a directory listing, a paged image listing, the crawler status or a copy of the
 * crawler database. Listings and status come from the shared database agent and are written as
 * colon-separated lines through CsvZipper, compressed if the request asks for it. Database
 * requests reuse or create copies named by the latest modification date, using external cp and
 * gzip processes. A per-path lock map and a cache of copy files, guarded by fileListLock, are
 * shared across calls. Paths are translated between virtual and real form through
 * VolumeMappingRegistry, rooted at the configured crawl folder.
 */
package com.priritia.fileSystem.implementations.crawlFileAdapter;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.exception.PririTiaPathNotFoundException;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.VolumeMappingRegistry;
import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.CrawlDatabaseRequest;
import com.priritia.fileSystem.priritiaFileAction.CrawlDatabaseResponse;
import com.priritia.fileSystem.priritiaFileAction.CrawlDirectoryRequest;
import com.priritia.fileSystem.priritiaFileAction.CrawlDirectoryResponse;
import com.priritia.fileSystem.priritiaFileAction.CrawlImageListRequest;
import com.priritia.fileSystem.priritiaFileAction.CrawlImageListResponse;
import com.priritia.fileSystem.priritiaFileAction.CrawlStatusResponse;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.StopWatch;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * One handler instance owns the lock map and copy cache, so concurrent database requests
 * coordinate only when they go through the same instance.
 */
public class CrawlFileHandler {
    private static Logger LOGGER = LoggerFactory.getLogger(CrawlFileHandler.class);
    private static final boolean DEBUG = LOGGER.isDebugEnabled();

    /**
     * Root folder passed to VolumeMappingRegistry when virtual request paths are mapped to real
     * crawl paths or their root is looked up.
     */
    private static final String WDPHOTOS_FOLDER = ResourceUtilities.getResourceString("priritia4",
            "crawlRootFileLocation", "/Shared Pictures");

    private static final String DATABASE = ResourceUtilities.getResourceString("priritia4",
            "crawlDatabaseLocation", "/CacheVolume/transcodingdb/miocrawler.db");

    //Copies of the crawler db are kept in folder .transcodingdb
    private static final String WDPHOTOS_DB_COPY_FOLDER = ".transcodingdb";

    /**
     * Absolute folder where database copies are written; WDPHOTOS_DB_COPY_FOLDER is the same
     * folder as it appears under the requester's path in returned file paths.
     */
    private static final String WDPHOTOS_DB_COPY_FOLDER_PATH = ResourceUtilities.getResourceString(
            "priritia4", "crawlDatabaseCopyFolder", "/shares/Public/.transcodingdb");

    /**
     * The headers name the colon-separated fields of each line the matching builder writes, and
     * each ends with a newline so data lines start on their own line.
     */
    private static final String DIRECTORYHEADER = "path_name:size" + '\n';
    private static final String IMAGELISTINGHEADER = "path_name:creation_date:modified_date" + '\n';
    private static final String STATUSHEADER = "modified_date:error:version:database_size" + '\n';

    private static final String DBCOPYFILEPREFIX = "miocrawlerdb";
    private static final String ZIPFILEEXTENSION = ".gz";

    /**
     * Every copy path is this prefix plus the hex date, e.g. with the default folder and date 255
     * it is /shares/Public/.transcodingdb/miocrawlerdb_ff.
     */
    private static final String DBCOPYPATHPREFIX = (new StringBuffer().append(WDPHOTOS_DB_COPY_FOLDER_PATH)
            .append("/").append(DBCOPYFILEPREFIX).append("_").toString());

    private static final String COPYCMD = "cp";
    private static final String ZIPCMD = "gzip";

    private static final String ENTER = "\n";
    private static final String COLON = ":";

    //cloneDbFileCache is a cache set of the db copy Files
    private Map processLockCache = new HashMap();
    /**
     * Set of File objects for known database copies; it stays null until the first database
     * request fills it from the copy folder, and it is read and changed only while holding
     * fileListLock.
     */
    private Set cloneDbFileCache;
    private Object fileListLock = new Object();

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; it is the default both for deleting stale copies and
     * for dropping old entries from the lock map.
     */
    private static final long TWENTYFOURHRSMILIS = 24 * 60 * 60 * 1000;
    private static final long WDPHOTOS_DB_COPY_AGE_LIMIT = ResourceUtilities.getResourceLong(
            "priritia4", "crawlDatabaseCopyAgeLimit", TWENTYFOURHRSMILIS);

    /**
     * Shared empty array returned by the listing builders on failure; callers test for length 0 to
     * produce an error response.
     */
    private byte[] zero = new byte[0];

    /**
     * One database agent shared by every handler instance for all folder, file and status queries.
     */
    private static DatabaseAgent dbAccessor = SqliteAccessor
            .getDatabaseAgentSingleton();

    // exclude any database copies that have already been zipped.
    private static final FilenameFilter dbFileFilter = new FilenameFilter() {
        // Admits plain copies such as miocrawlerdb_ff and rejects their .gz forms, so the cache
        // only ever holds uncompressed copy files.
        public boolean accept(File dir, String name) {
            return (name.startsWith(DBCOPYFILEPREFIX) && !name.endsWith(ZIPFILEEXTENSION));
        }
    };

    //~ Public Methods ====================================
    public List handleRequest(List fileActions) {
        // Each action yields at most one response, in the same order as the input list.
        return generateResponseList(fileActions);
    }

    //~ Private Methods ===================================

    private List generateResponseList(List fileActions) {
        List responses = new ArrayList();
        Iterator iterator = fileActions.iterator();

        while (iterator.hasNext()) {
            PririTiaFileAction request = (PririTiaFileAction) iterator.next();
            AbstractResponse response = generateResponseList(request);

            // Null responses are dropped, so the returned list may be shorter than the input.
            if (response != null) {
                responses.add(response);
            }
        }

        return responses;
    }

    /**
     * Blocks until the external process ends and returns its exit code; the callers ignore the
     * code and judge success by whether the expected file exists.
     */
    private int executeCmd(String cmdArray[]) throws IOException, InterruptedException {
        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(cmdArray);
        return process.waitFor();
    }

    /**
     * Success is judged only by the .gz file existing afterwards; gzip without options replaces
     * the input file with the .gz file.
     */
    private boolean compressFile(File srcFile) {
        String[] zipCmdArray = new String[] { ZIPCMD, srcFile.getAbsolutePath() };
        boolean result = true;
        File dstFile = new File(new StringBuffer().append(srcFile.getAbsoluteFile()).append(ZIPFILEEXTENSION)
                .toString());

        // Up to three attempts: an IOException is logged and retried, an interrupt stops retrying,
        // and an already present .gz ends the method at once with true.
        for (int retries = 0; retries < 3; retries++) {
            try {
                if (dstFile.exists()) {
                    return true;
                }

                executeCmd(zipCmdArray);
            } catch (IOException e) {
                LOGGER.error("", e);
            } catch (InterruptedException e) {
                break;
            }
        }

        result = dstFile.exists();
        return result;
    }

    /**
     * Returns the copy's name with its leading separator, e.g. date 255 gives /miocrawlerdb_ff, or
     * null when no copy exists after the retries.
     */
    private String initiateDBCopy(boolean doZip, int mdate) {
        String mdateStr = Integer.toHexString(mdate);
        StringBuffer pathBuff = new StringBuffer();
        pathBuff.append(DBCOPYPATHPREFIX).append(mdateStr);

        String copyFilePath = pathBuff.toString();
        // The substring starts at the last separator, so the separator is kept at the front of the
        // returned name.
        String result = copyFilePath.substring(copyFilePath.lastIndexOf(File.separatorChar));
        String[] cpyBgCmdArray = new String[] { COPYCMD, DATABASE, copyFilePath };
        int retries = 3;

        File dbFile = new File(copyFilePath);
        boolean copied = false;

        // Holding the per-path lock keeps two requests for the same date from running cp on the
        // same target at once; a second caller finds the file already there.
        synchronized (getProcessLock(copyFilePath)) {
            for (; retries > 0; retries--) {

                // An existing copy counts as success, whether this call or another one made it.
                // The copy is added to the cache once the lock is released.
                if (dbFile.exists()) {
                    LOGGER.info("Database copy success!");

                    if (doZip) {
                        compressFile(dbFile);
                    }

                    copied = true;
                    break;
                }
                // Each attempt runs cp once; the next pass of the loop checks whether the copy
                // appeared, so the retry message is logged even after a cp that worked.
                try {
                    executeCmd(cpyBgCmdArray);
                    
                } catch (Exception ex) {
                    LOGGER.error("Exception while trying to copy Database file: ", ex);
                }
                LOGGER.error("Failed to create database copy, retrying");
            }
        }
        // The cache is updated outside the per-path lock, so fileListLock is never taken while
        // that lock is held here.
        if (copied) {
            synchronized (fileListLock) {
                cloneDbFileCache.add(dbFile);
            }
            return result;
        }
        // The loop has counted retries down to zero here; a copy that appeared after the last
        // check is still compressed on request and cached, but null is still returned below.
        if (dbFile.exists()) {
            LOGGER.info("Database copy success!");
            if (doZip) {
                compressFile(dbFile);
            }
            synchronized (fileListLock) {
                cloneDbFileCache.add(dbFile);
            }
        }

        if (retries == 0) {
            LOGGER.error("Failed to create database copy, retries exceeded");
            result = null;
        }

        return result;

    }

    //Checks for a file copy of the miocrawler.db. 
    private AbstractResponse generateCrawlDatabaseResponse(PririTiaFileAction request) {
        // The copy to serve is the one whose name carries the largest modification date among the
        // status rows; with no rows the date stays 0 and the name ends in _0.
        CrawlDatabaseRequest cdbRequest = (CrawlDatabaseRequest) request;
        CrawlDatabaseResponse response = null;

        boolean zipped = cdbRequest.zipRequested();
        int lastMdate = 0;
        //First find out last Mdate before proceeding further. 

        try {
            List dbStatus = dbAccessor.findStatus();
            int mdate;
            for (Iterator iter = dbStatus.iterator(); iter.hasNext();) {

                StatusItem statusItem = (StatusItem) iter.next();
                // A status date that is not a decimal integer throws NumberFormatException, which
                // is not caught here.
                mdate = Integer.parseInt(statusItem.getMDate());
                if(mdate > lastMdate){
                    lastMdate = mdate;
                }
            } 

        } catch (SQLException e) {
            String statusErrorMsg = "SQLite exception";
            LOGGER.error(statusErrorMsg, e);

            response = new CrawlDatabaseResponse(cdbRequest.getFile(), cdbRequest.getActionID(), false, zipped, 1, e);

            return response;
        }

        File dbCopyDir = new File(WDPHOTOS_DB_COPY_FOLDER_PATH);

        // A regular file occupying the copy folder's path is removed so that mkdir below can
        // create the folder.
        if (dbCopyDir.exists() && dbCopyDir.isFile()) {
            dbCopyDir.delete();
        }

        if (!dbCopyDir.exists() && !dbCopyDir.mkdir()) {
            String msg = new StringBuffer().append("Failed to create database save directory: ")
                    .append(WDPHOTOS_DB_COPY_FOLDER_PATH).append(" check access permissions").toString();

            Exception ex = new IOException(msg);
            response = new CrawlDatabaseResponse(cdbRequest.getFile(), cdbRequest.getActionID(), false, zipped, 1, ex);
            LOGGER.error(msg);
            return response;
        }

        // The cache is seeded once from the folder listing, so copies left by earlier runs are
        // reused or cleaned up.
        synchronized (fileListLock) {
            if (cloneDbFileCache == null) {
                cloneDbFileCache = new HashSet();
                File[] dbFileCopies = dbCopyDir.listFiles(dbFileFilter);
                for (int i = 0; i < dbFileCopies.length; ++i) {
                    cloneDbFileCache.add(dbFileCopies[i]);
                }
            }
        }
        
        // Old lock entries are pruned before the scan, which may create new ones through
        // getProcessLock.
        checkProcessLock();
        
        synchronized (fileListLock) {
            
            long now = System.currentTimeMillis();
            
            LOGGER.info(new StringBuffer().append("$$$$$$$ ").append(cloneDbFileCache.size()).append(" db clone files in cache." ).toString());
            // The scan stops at the first cached copy whose file is gone, after removing it from
            // the cache and deleting any .gz left behind, so later entries wait for the next
            // request.
            for(Iterator iterator = cloneDbFileCache.iterator();iterator.hasNext();) {
                File dbCopyFile = (File)iterator.next();
                if (!dbCopyFile.exists()) {
                    iterator.remove();
                    File zipFile = new File(new StringBuffer().append(dbCopyFile.getAbsolutePath()).append(ZIPFILEEXTENSION).toString()); 
                    if (zipFile.exists()) {
                        synchronized(getProcessLock(dbCopyFile.getAbsolutePath())) {
                            zipFile.delete();
                        }
                    }
                    break;
                }
                
                // The hex date is read after the first underscore of the absolute path, e.g.
                // .../miocrawlerdb_ff gives 255, which must equal lastMdate for a hit.
                int mdatepos = dbCopyFile.getAbsolutePath().indexOf('_');

                if (mdatepos != -1) {
                    int dbFileMdate = Integer.parseInt(dbCopyFile.getAbsolutePath().substring(mdatepos + 1), 16);

                    if (dbFileMdate == lastMdate) {
                        //we are in luck, the copy is in the cache
                        StringBuffer pathBuff = new StringBuffer(cdbRequest.getFile().getPathName()).append('/').
                            append(WDPHOTOS_DB_COPY_FOLDER).append('/').append(dbCopyFile.getName());
                        File dbFile;
                        
                        String dbFilePath = dbCopyFile.getAbsolutePath();
                        if(zipped) {
                            pathBuff.append(ZIPFILEEXTENSION);
                            dbFilePath = new StringBuffer().append(dbFilePath).append(ZIPFILEEXTENSION).toString();
                            dbFile = new File(dbFilePath);
                            // A missing .gz is produced under the copy's lock; on failure an error
                            // response is set, and on success the loop ends with no response so
                            // the copy step below builds one.
                            if(!dbFile.exists()) {
                                boolean compressed;
                                synchronized(getProcessLock(dbCopyFile.getAbsolutePath())) {
                                    compressed = compressFile(dbCopyFile);
                                }
                                if(!compressed) {
                                    response = new CrawlDatabaseResponse(cdbRequest.getFile(), 
                                        cdbRequest.getActionID(), false, zipped, 1, null);
                                }
                                break;
                            }
                        } else {
                            dbFile = new File(dbFilePath);
                        }
                        
                        LOGGER.info(new StringBuffer().append("$$$$$$$ Returning file path: :").append(pathBuff.toString()).toString());                           
                        
                        LOGGER.info(new StringBuffer().append("DB File  : ").append(dbCopyFile.getAbsolutePath()).
                            append(" , size : ").append(dbFile.length()).toString());
                        FileIdentifier fileId = new FileIdentifier(cdbRequest.getFile().getSession(), pathBuff.toString());
                        
                        // The size reported is the length of the file actually served, so it is
                        // the compressed size for zipped requests.
                        response = new CrawlDatabaseResponse(fileId, cdbRequest.getActionID(), false, zipped, dbFile.length(), 0);
                    } else if (now - dbCopyFile.lastModified() > WDPHOTOS_DB_COPY_AGE_LIMIT) {
                        LOGGER.info(new StringBuffer().append("$$$$$$$ Attempting to delete old file:").append(dbCopyFile.getAbsolutePath()).toString());
                        try {
                            boolean deletedFile;
                            // Both the plain copy and its .gz are removed under the copy's lock,
                            // so a compression running for the same path finishes first.
                            synchronized(getProcessLock(dbCopyFile.getAbsolutePath())) {
                                deletedFile = dbCopyFile.delete();
                                if(!deletedFile) {
                                    LOGGER.error(new StringBuffer().append("Failed to delete old db copy file: ").
                                            append(dbCopyFile.getAbsolutePath()).toString());
                                }
                                File dbCopyZipFile = new File(new StringBuffer().append(dbCopyFile.getAbsolutePath()).append(ZIPFILEEXTENSION).toString());
                                deletedFile = dbCopyZipFile.exists() ? dbCopyZipFile.delete() : true;
                                if(!deletedFile) {
                                    LOGGER.error(new StringBuffer().append("Failed to delete old db copy ZIP file: ").
                                        append(dbCopyZipFile.getAbsolutePath()).toString());
                                }
                            }
                            // After deletion the lock entry and the cache entry are dropped, so a
                            // later copy with the same name starts with a fresh lock.
                            removeProcessLock(dbCopyFile.getAbsolutePath());
                            iterator.remove();
                        } catch (SecurityException ex){
                            LOGGER.error(new StringBuffer().append("Security Exception while trying to delete old db copy file: ").
                                append(dbCopyFile.getAbsolutePath()).toString(), ex);
                        }
                        
                    }
                }
            }            
        }

        // No cached copy matched, or the cached one was just compressed, so a copy for lastMdate
        // is made or found on disk here.
        if (response == null) {
            LOGGER.info("$$$$$$$ Before initiateDBCopy ");
            String dbCopyFile = initiateDBCopy(zipped, lastMdate);
            LOGGER.info(new StringBuffer().append("$$$$$$$ After initiateDBCopy dbCopyFile : ").append(dbCopyFile).toString());
            if (dbCopyFile == null) {
                String msg = "Failed to create copy of database file, dbCopyFile is null!";
                Exception ex = new IOException(msg);
                response = new CrawlDatabaseResponse(cdbRequest.getFile(), cdbRequest.getActionID(), false, zipped, 1, ex);
                LOGGER.error(msg);
                return response;
            }

            // dbCopyFile already begins with a separator, and it is appended after a '/'.
            StringBuffer pathBuff = new StringBuffer(cdbRequest.getFile().getPathName()).append('/').append(
                    WDPHOTOS_DB_COPY_FOLDER).append('/').append(dbCopyFile);

            if (cdbRequest.zipRequested()) {
                pathBuff.append(ZIPFILEEXTENSION);
            }
            FileIdentifier fileId = new FileIdentifier(cdbRequest.getFile().getSession(), pathBuff.toString());
            LOGGER.info(new StringBuffer().append("$$$$$$$ Returning file path: :").append(pathBuff.toString()).toString());

            // The size is read from the real copy path inside the copy folder, not from the
            // virtual path sent back to the client.
            String dbFilePath = new StringBuffer().append(WDPHOTOS_DB_COPY_FOLDER_PATH).
                append("/").append(dbCopyFile).toString();
            
            if(cdbRequest.zipRequested()) {
                dbFilePath = new StringBuffer().append(dbFilePath).append(ZIPFILEEXTENSION).toString(); 
            }
            
            File dbFile = new File(dbFilePath);
            
            
            LOGGER.info(new StringBuffer().append("DB File  : ").append(dbFilePath).
                    append(" , size : ").append(dbFile.length()).toString());
            
            response = new CrawlDatabaseResponse(fileId, cdbRequest.getActionID(), false,
                    cdbRequest.zipRequested(), dbFile.length(), 0);
        }

        return response;
    }

    /**
     * The Long stored per path, holding its creation time, is used as that path's monitor; every
     * caller with the same key gets the same object while the entry remains.
     */
    private Long getProcessLock (String key) {
        synchronized(processLockCache) {
            Long value  = (Long)processLockCache.get(key);
            if(value == null) {
                value= new Long(System.currentTimeMillis());
                processLockCache.put(key, value);
            }
            return value; //possibly the newly created lock
        }
    }
    
    /**
     * Later callers for this key get a new monitor from getProcessLock.
     */
    private void removeProcessLock(String key) {
        synchronized(processLockCache) {
            if(processLockCache.containsKey(key)) { 
                processLockCache.remove(key);
            }
        }    
    }
    
    /**
     * Entries are removed by age since the lock object was created, whether or not it is in use; a
     * caller that then asks again gets a different monitor.
     */
    private void checkProcessLock() {
        synchronized(processLockCache) {
            long now = System.currentTimeMillis();
            for(Iterator iterator = processLockCache.entrySet().iterator();
                iterator.hasNext();) {
                Map.Entry entry = (Map.Entry)iterator.next();
                
                Long value = (Long)entry.getValue();
                if(now - value > WDPHOTOS_DB_COPY_AGE_LIMIT) {
                    iterator.remove();
                }
            }
        }
    }
    
    /**
     * Times each action with a StopWatch ended in finally, so it is closed even when a builder
     * throws; unknown action types get a ConfirmationResponse with status 1.
     */
    private AbstractResponse generateResponseList(PririTiaFileAction request) {
        int actionType = request.getFileActionType();

        StopWatch stopWatch = new StopWatch(new StringBuffer().append("CrawlFileHandller.generateResponseList.").append(
                actionType).toString());
        stopWatch.begin();
        AbstractResponse response;

        try {
            switch (actionType) {
            case FileActionType.CRAWLDIRECTORYREQUEST_TYPE:
                response = generateCrawlDirectoryResponse(request);

                break;

            case FileActionType.CRAWLIMAGELISTREQUEST_TYPE:
                response = generateCrawlImageListResponse(request);

                break;

            case FileActionType.CRAWLSTATUSREQUEST_TYPE:
                response = generateCrawlStatusResponse(request);

                break;

            case FileActionType.CRAWLDATABASEREQUEST_TYPE:
                response = generateCrawlDatabaseResponse(request);

                break;

            default:

                response = new ConfirmationResponse(request.getFile(), request.getActionID(),
                        1);

                break;
            }
        } finally {
            stopWatch.end();
        }

        return response;

    }

    /**
     * Each entry becomes path:size with the real root replaced by the virtual one, e.g.
     * /real/a.jpg with root /real and virtual /v gives /v/a.jpg:1024.
     */
    private byte[] getDirectory(Map directoryMap, String rootvirtualPath, String rootrealPath, boolean zipFile) {
        CsvZipper zipper = new CsvZipper(zipFile);
        try {
            zipper.begin();
            zipper.write(DIRECTORYHEADER);
            StringBuffer csvStrbuff = new StringBuffer(2048);
            Map.Entry entry;
            for (Iterator iter = directoryMap.entrySet().iterator(); iter.hasNext();) {
                entry = (Map.Entry) iter.next();
                String path = (String) entry.getKey();
                // The size is looked up again by key instead of read from the entry, giving the
                // same value.
                Integer pathFileSize = (Integer) directoryMap.get(path);
                String virtualPath = StringUtils.replace(path, rootrealPath, rootvirtualPath);

                csvStrbuff.append(virtualPath).append(COLON).append(pathFileSize.toString()).append(ENTER);
            }
            zipper.write(csvStrbuff.toString());
        } catch (Exception e) {
            LOGGER.error(new StringBuffer().append("getDirectory exception :").append(e.toString()).toString());
            // Any exception while writing returns the empty array; the finally block still closes
            // the zipper.
            return zero;
        } finally {
            zipper.close();
        }
        return zipper.toByteArray();
    }

    private AbstractResponse generateCrawlDirectoryResponse(PririTiaFileAction request) {
        CrawlDirectoryRequest directoryRequest = (CrawlDirectoryRequest) request;
        boolean recurse = directoryRequest.getRecurse();
        boolean zipFile = directoryRequest.getZipFile();
        String virtualPath = directoryRequest.getVirtualPath();
        // Both paths come from the same virtual path name: the real path is queried, and the real
        // root is later swapped back for the virtual path in each output line.
        String realPath = getRealPath(request.getFile().getPathName());
        String rootrealPath = getRootOfPath(request.getFile().getPathName());
        Map directoryMap = null;

        if (DEBUG) {
            LOGGER.debug(new StringBuffer().append("virtualPath=").append(virtualPath).append(" realPath=").append(
                    realPath).append(" rootrealPath=").append(rootrealPath).toString());

        }

        CrawlDirectoryResponse response = null;
        try {

            boolean isFolderExist = dbAccessor.isFolderExist(realPath);

            // A folder unknown to the database gets a path-not-found error before any listing is
            // built.
            if (!isFolderExist) {
                response = new CrawlDirectoryResponse(request.getFile(), request.getActionID(), null, recurse, zipFile,
                        1, new PririTiaPathNotFoundException("folder not found"));
                return response;
            }
            directoryMap = dbAccessor.findFolder(realPath, recurse);

        } catch (SQLException e) {
            String directoryErrorMsg = "Connect SQLite error";
            LOGGER.error(directoryErrorMsg, e);

            // The original SQLException is logged and a new one with only the message goes into
            // the response.
            response = new CrawlDirectoryResponse(request.getFile(), request.getActionID(), null, recurse, zipFile,
                    1, new SQLException(directoryErrorMsg));

            return response;
        }

        byte[] directory = getDirectory(directoryMap, virtualPath, rootrealPath, zipFile);
        // An empty array from getDirectory is reported as an error response, not as an empty
        // listing.
        if (directory.length == 0) {
            response = new CrawlDirectoryResponse(request.getFile(), request.getActionID(), null, recurse, zipFile,
                    1, new PririTiaException("directory is null"));
        } else {
            response = new CrawlDirectoryResponse(request.getFile(), request.getActionID(), directory, recurse, zipFile,
                    0);
        }

        return response;
    }

    private AbstractResponse generateCrawlImageListResponse(PririTiaFileAction request) {
        CrawlImageListRequest imageListRequest = (CrawlImageListRequest) request;
        boolean recurse = imageListRequest.getRecurse();
        boolean zipFile = imageListRequest.getZipFile();
        String virtualPath = imageListRequest.getVirtualPath();
        String realPath = getRealPath(request.getFile().getPathName());
        String rootrealPath = getRootOfPath(request.getFile().getPathName());
        // The page number goes to the database agent, which returns the page's items with a flag
        // saying whether more pages follow.
        int pageNum = imageListRequest.getPageNum();
        if (DEBUG) {
            LOGGER.debug(new StringBuffer().append("virtualPath=").append(virtualPath).append(" realPath=").append(
                    realPath).append(" rootrealPath=").append(rootrealPath).toString());
        }

        CrawlImageListResponse response = null;
        try {

            boolean isFolderExist = dbAccessor.isFolderExist(realPath);

            if (!isFolderExist) {

                response = new CrawlImageListResponse(request.getFile(), request.getActionID(), null, recurse, zipFile,
                        1, new PririTiaPathNotFoundException("folder not found"));

                return response;
            }

            Object[] result = dbAccessor.findFiles(realPath, recurse, pageNum);

            // findFiles returns a two-element array: the item list at index 0 and the Boolean
            // next-page flag at index 1.
            List searchList = (List) result[0];
            boolean hasNext = ((Boolean) result[1]).booleanValue();
            byte[] imageListing = getImageListing(searchList, virtualPath, rootrealPath, zipFile, pageNum);
            if (imageListing.length == 0) {
                response = new CrawlImageListResponse(request.getFile(), request.getActionID(), null, recurse, zipFile,
                        1, new PririTiaException("imageListing is null"));
            } else {
                // hasNext is passed on only in the success case, so the client knows whether to
                // ask for pageNum + 1.
                response = new CrawlImageListResponse(request.getFile(), request.getActionID(), imageListing, recurse,
                        zipFile, 0, hasNext);
            }

        } catch (SQLException e) {
            String imageListingErrorMsg = "Connect SQLite error";
            LOGGER.error(imageListingErrorMsg, e);

            response = new CrawlImageListResponse(request.getFile(), request.getActionID(), null, recurse, zipFile,
                    1, new SQLException(imageListingErrorMsg));

            return response;
        }

        return response;
    }

    private AbstractResponse generateCrawlStatusResponse(PririTiaFileAction request) {
        List searchList = null;

        CrawlStatusResponse response = null;
        try {
            // Every status row is returned; getStatus turns each into one line.
            searchList = dbAccessor.findStatus();

        } catch (SQLException e) {
            String statusErrorMsg = "Connect SQLite error";
            LOGGER.error(statusErrorMsg, e);

            response = new CrawlStatusResponse(request.getFile(), request.getActionID(), null,
                    1, new SQLException(statusErrorMsg));

            return response;
        }

        byte[] status = getStatus(searchList);
        // Both a null and an empty byte array produce an error response.
        if (status == null || status.length == 0) {
            response = new CrawlStatusResponse(request.getFile(), request.getActionID(), null,
                    1, new PririTiaException("status is null"));
        } else {

            response = new CrawlStatusResponse(request.getFile(), request.getActionID(), status,
                    0);
        }

        return response;
    }

    private byte[] getImageListing(List searchList, String rootvirtualPath, String rootrealPath, boolean zipFile,
            int pageNum) {
        CsvZipper zipper = new CsvZipper(zipFile);

        try {
            zipper.begin();
            // Only page 0 carries the header, so pages fetched in order and joined read as one
            // listing with one header.
            if (pageNum == 0) {
                zipper.write(IMAGELISTINGHEADER);
            }
            
            StringBuffer csvStrbuff = new StringBuffer(2048);
            for (int index = 0; index < searchList.size(); index++) {

                FileItem filesItem = (FileItem) searchList
                        .get(index);

                // Lines are path:creation_date:modified_date, with the real root of each file name
                // replaced by the virtual root.
                String virtualPath = StringUtils.replace(filesItem.getFileName(), rootrealPath, rootvirtualPath);

                csvStrbuff.append(virtualPath).append(COLON).append(String.valueOf(filesItem.getCreationDate())).append(
                        COLON).append(String.valueOf(filesItem.getModifyDate())).append(ENTER);

            }
            zipper.write(csvStrbuff.toString());
        } catch (Exception e1) {
            LOGGER.error(e1.toString());
            return zero;
        } finally {
            zipper.close();
        }
        return zipper.toByteArray();
    }

    private byte[] getStatus(List searchList) {
        // Status output is never compressed, whatever the request asks.
        CsvZipper zipper = new CsvZipper(false);
        try {
            zipper.begin();

            zipper.write(STATUSHEADER);
            StringBuffer csvStrbuff = new StringBuffer(2048);
            for (int i = 0; i < searchList.size(); i++) {

                StatusItem statusItem = (StatusItem) searchList.get(i);

                // Each row becomes modified_date:error:version:database_size, matching
                // STATUSHEADER.
                csvStrbuff.append(statusItem.getMDate()).append(COLON).append(String.valueOf(statusItem.getErrorCode()))
                        .append(COLON).append(String.valueOf(statusItem.getVersion())).append(COLON).append(
                                statusItem.getDatabaseSize()).append(ENTER);

            }
            zipper.write(csvStrbuff.toString());
        } catch (Exception e1) {
            LOGGER.error(e1.toString());
            return zero;
        } finally {
            zipper.close();
        }
        return zipper.toByteArray();
    }

    /** converts a virtual path to a real one for the crawl file fetch */
    public static String getRealPath(String pathName) {
        // An empty or null mapping falls back to the original path name; otherwise platform
        // separators are turned into '/' so the path matches the forms the database queries use.
        String realPath = VolumeMappingRegistry.getInstance().toRealPath(pathName,
                WDPHOTOS_FOLDER);

        if (StringUtils.isEmpty(realPath)) {
            return pathName;
        }
        realPath = StringUtils.replace(realPath, File.separator, String.valueOf('/'));
        return realPath;
    }

    public static String getRootOfPath(String pathName) {
        // Gives the real root matched by getDirectory and getImageListing against each result path
        // before it is replaced by the virtual path.
        return VolumeMappingRegistry.getInstance().getRootOfWDphotosPath(pathName,
                WDPHOTOS_FOLDER);
    }
}
