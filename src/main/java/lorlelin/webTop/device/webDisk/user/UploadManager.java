/*
 * Keeps a list of local temporary copies of remote files and, on a repeating timer, uploads any
 * copy whose contents have changed. Callers register a file with addWatchedFile and unregister it
 * with removeWatchedFile. The timer calls run every two seconds; run uses the file's modification
 * time as a cheap first check and a file hash as the real test before it asks the file's
 * WebDiskFrame to upload. Each WatchInfo holds the last time and hash that were saved, and run
 * rolls both back when an upload fails, so the next tick tries again.
 */
package lorlelin.webTop.device.webDisk.user;

import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import lorlelin.util.thread.TimerScheduler;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

/**
 * Class watches a number of files to see if they have been modified.
 * If they have been modified, a save of the modifications is commenced
 * through the webDiskFrame interface.
 */
public class UploadManager implements Runnable {

    ////////////////////////////////////////////////////////////////
    // Singleton Implementation
    ////////////////////////////////////////////////////////////////

    private static final int repeatInterval = 2000;

    /**
     * The single instance is created when the class loads, and its constructor schedules the timer
     * right away. Watching therefore starts as soon as getSingleton is first used.
     */
    private static final UploadManager uploadManager = new UploadManager();

    /**
     * Shared by the timer thread running run and by the callers that add and remove entries. It
     * holds at most one WatchInfo per remote file, as enforced by addWatchedFile.
     */
    private Vector watchedFileInfos = new Vector( 10 );

    public static UploadManager getSingleton()
    {
        return uploadManager;
    }

    private UploadManager()
    {
        // start pulse manager: once every 2 seconds, 2 seconds from now
        TimerScheduler.getSingleton().addTimerJob( this, repeatInterval, repeatInterval );
    }

    /**
     * Returns null when the remote file is not being watched.
     */
    public String findAbsoluteTempFilePath( GetFileInfoResponse getFileInfoResponse )
    {
        WatchInfo watchInfo = findWatchInfo( getFileInfoResponse );

        if ( watchInfo == null )
        {
            return null;
        }

        return watchInfo.absoluteTempFilePath;
    }

    public boolean addWatchedFile(
        lorlelin.webTop.device.webDisk.user.frameUI.WebDiskFrame webDiskFrame,
        GetFileInfoResponse getFileInfoResponse,
        String  absoluteTempFilePath,
        boolean isReadOnly)
    {
        // A remote file that is already watched is not added again and false is returned. The
        // existing entry keeps its original temp path and read-only flag.
        if ( findWatchInfo( getFileInfoResponse ) == null )
        {
            watchedFileInfos.add( new WatchInfo( webDiskFrame, getFileInfoResponse, absoluteTempFilePath, isReadOnly ) );
            return true;
        }

        return false;
    }

    /**
     * Entries are identified by equality of getFile() on the response, not by the response object
     * itself, so a fresh response for the same remote file finds the existing entry.
     */
    private WatchInfo findWatchInfo( GetFileInfoResponse getFileInfoResponse )
    {
        for ( int i = 0; i < watchedFileInfos.size(); i++ )
        {
            WatchInfo watchInfo = (WatchInfo) watchedFileInfos.elementAt( i );
            if ( watchInfo.getFileInfoResponse.getFile().equals( getFileInfoResponse.getFile() ) )
            {
                return watchInfo;
            }
        }

        return null;
    }

    public boolean removeWatchedFile( GetFileInfoResponse getFileInfoResponse ) throws Exception
    {
        Iterator iter = watchedFileInfos.listIterator();
        while ( iter.hasNext() )
        {
            WatchInfo watchInfo = (WatchInfo) iter.next();
            if ( watchInfo.getFileInfoResponse.getFile().equals( getFileInfoResponse.getFile() ) )
            {
                // The entry is removed before the delete is attempted. If the delete fails, the
                // exception reports it, but the file is already no longer watched.
                iter.remove();

                // finally, delete the temp file
                File tempFile = new File( watchInfo.absoluteTempFilePath );
                // A temp file that no longer exists is not treated as an error; the method still
                // returns true.
                if ( tempFile.isFile() )
                {
                    boolean isDeleteSuccessful = tempFile.delete();
                    if ( !isDeleteSuccessful )
                    {
                        throw new Exception( "Could not delete file" );
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Drops every entry at once without deleting any temp files, unlike the single-file overload.
     */
    public boolean removeWatchedFile( )
    {
        watchedFileInfos.clear();
        return true;
    }

    ////////////////////////////////////////////////////////////////
    // File watching implementation
    ////////////////////////////////////////////////////////////////
    public void run()
    {
        try
        {
            for ( int i = 0; i < watchedFileInfos.size(); i++ )
            {
                WatchInfo watchInfo = (WatchInfo) watchedFileInfos.elementAt( i );

                long currentModifiedTime = watchInfo.getCurrentModifiedTime();

                // Read-only entries are skipped before any hashing, so they are never uploaded.
                // File.lastModified returns 0 for a missing file, so deleting a temp copy counts
                // as a time change and leads to a hash check.
                if ( !watchInfo.isReadOnly && ( currentModifiedTime != watchInfo.originalModifiedTime ) )
                {
                    long currentHashCode = watchInfo.getCurrentFileHashCode();
                    if ( currentHashCode != watchInfo.originalHashCode )
                    {
                        long oldModifiedTime = watchInfo.originalModifiedTime;
                        long oldHashCode     = watchInfo.originalHashCode;

                        // The new baseline is stored before the upload so the same change is not
                        // picked up again. The old values are kept so that a failed upload can
                        // restore them.
                        watchInfo.originalModifiedTime = currentModifiedTime;
                        watchInfo.originalHashCode = currentHashCode;

                        boolean success;
                        try
                        {
                            success = watchInfo.webDiskFrame.uploadFiles(
                                    watchInfo.getFileInfoResponse.getFile(),
                                    new File( watchInfo.absoluteTempFilePath ) );
                        }
                        catch ( Exception uploadException )
                        {
                            uploadException.printStackTrace();
                            success = false;
                        }

                        if ( !success )
                        {
                            // Restoring the old baseline makes the next tick see the change again
                            // and retry the upload. While uploads keep failing, the error dialog
                            // is shown again on each tick.
                            watchInfo.originalModifiedTime = oldModifiedTime;
                            watchInfo.originalHashCode     = oldHashCode;

                            SVOptionPane.showMessageDialog(
                                null,
                                new SVNonConstantString(
                                    UIStrings.getStringWithTokenReplace(
                                        UIStrings.STRING_UPLOAD_MANAGER_COULD_NOT_SAVE,
                                        "FILE_NAME",
                                        watchInfo.getFileInfoResponse.getFile().getName() ) ),
                                UIStrings.STRING_ERROR,
                                2);
                        }

                    }
                    else
                    {
                        // if it just happened to have the same hash
                        // then we still need to update with the current modified time
                        // in order to make the hash calculation stop!!!
                        watchInfo.originalModifiedTime = currentModifiedTime;
                    }
                }
            }
        }
        catch ( Exception e )
        {
            // This catch surrounds the whole loop, so an exception from one entry skips every
            // later entry until the next tick.
            e.printStackTrace();
        }
    }

    /**
     * Holds one watched file: where its local copy is, whether changes may be uploaded, and the
     * modification time and hash of the last state known to be saved.
     */
    static class WatchInfo
    {
        GetFileInfoResponse getFileInfoResponse;
        String absoluteTempFilePath;
        long originalModifiedTime;
        long originalHashCode;
        lorlelin.webTop.device.webDisk.user.frameUI.WebDiskFrame webDiskFrame;
        boolean isReadOnly;

        public WatchInfo(
            lorlelin.webTop.device.webDisk.user.frameUI.WebDiskFrame webDiskFrame,
            GetFileInfoResponse getFileInfoResponse,
            String  absoluteTempFilePath,
            boolean isReadOnly)
        {
            this.getFileInfoResponse = getFileInfoResponse;
            this.absoluteTempFilePath = absoluteTempFilePath;
            this.webDiskFrame = webDiskFrame;
            this.isReadOnly = isReadOnly;
            // The baseline is taken from the temp file as it is when the entry is registered.
            // Edits made before registration are therefore never uploaded.
            originalHashCode = getCurrentFileHashCode();
            originalModifiedTime = getCurrentModifiedTime();
        }

        public long getCurrentFileHashCode()
        {
            return lorlelin.webTop.device.webDisk.FileHashUtils.getFileHashCode( new File( absoluteTempFilePath ) );
        }

        public long getCurrentModifiedTime()
        {
            File file = new File( absoluteTempFilePath );
            return file.lastModified();
        }
    }
}
