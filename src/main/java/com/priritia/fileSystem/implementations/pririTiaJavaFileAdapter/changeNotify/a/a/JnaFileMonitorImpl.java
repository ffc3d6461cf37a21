package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.a.a;

import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.FileEvent;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.a.JnaFileEvent;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.FileMonitor;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.PririTiaFileMonitorImpl;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.Kernel32;
import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna.a.WinNativeLibrary;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A file monitor that uses native Win32 calls through JNA for file system
 * notifications and is thus only usable on Windows.
 */
public class JnaFileMonitorImpl extends PririTiaFileMonitorImpl {

    /**
     * Logger for this class
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(JnaFileMonitorImpl.class);

    /**
     * single instance of the watch
     */
    static JnaFileMonitorImpl myInstance = null;

    /**
     * Number of bytes in the notify buffer.
     */
    final static int NOTIFY_BUFFER_SIZE = 4096;

    /**
     * Share mode to use when opening each monitored file
     */
    final static int fileOpenMask = 7;

    /**
     * All flags to use when opening each monitored file (backup semantics and overlapped)
     */
    final static int fileOpenFlags = 1107296256;

    /**
     * Metadata events mask used for specific change events and unknown fallback.
     */
    final static int infoEventMask = 47;

    /**
     * Event mask for file contents.
     */
    final static int dataEventMask = 16;

    /**
     * Known event masks used for all "add watch" calls.
     */
    final static int[] eventMasks = new int[] { JnaFileMonitorImpl.infoEventMask, JnaFileMonitorImpl.dataEventMask };

    /**
     * Native kernel library accessed through JNA.
     */
    static Kernel32 jnaWin32KernalLib = null;

    /**
     * IO Completion port used to monitor notifications.
     */
    WinNativeLibrary.Handle ioCompletionPort;

    /**
     * Listeners of all watches, by path
     */
    private final Map listeners = new ConcurrentHashMap();

    /**
     * Map of all watches
     */
    private final Map watches = new ConcurrentHashMap();

    /**
     * Map of all file/watches
     */
    private final Map fileHandleMap = new ConcurrentHashMap();

    /**
     * A list used to pair the old and new events for a rename.
     */
    private final List renameFileList = new ArrayList();

    /**
     * Flag used to indicate that the monitor thread is still running
     */
    boolean monitorThreadRunning = false;

    /**
     * Returns the singleton instance of {@link JnaFileMonitorImpl}
     *
     * @return the singleton instance of {@link JnaFileMonitorImpl}.
     */
    public static FileMonitor getInstance() {
        // The instance and the kernel library are set up together, on the first call only. Every
        // later call returns the same object.
        if (JnaFileMonitorImpl.myInstance == null) {
            JnaFileMonitorImpl.myInstance = new JnaFileMonitorImpl();
            JnaFileMonitorImpl.jnaWin32KernalLib = Kernel32.INSTANCE;
        }
        return JnaFileMonitorImpl.myInstance;
    }

    /**
     * Adds a watch on the given path; for a file its parent directory is watched.
     */
    public boolean addWatch(String filePath, boolean recursive) throws IOException {
        // The do/while(false) lets each failure break out to the single throw below. When the path
        // names a file, its parent directory is watched, so changes to sibling files are reported
        // too.
        boolean bRC = false;
        File resolvedFile = new File(filePath);
        IOException exToThrow = null;
        do {
            // path does not exist
            if (!resolvedFile.exists()) {
                exToThrow = new FileNotFoundException("file does not exist: " + filePath);
                break;
            }

            // if path is a file handle parent...
            if (!resolvedFile.isDirectory()) {
                resolvedFile = resolvedFile.getAbsoluteFile().getParentFile();
            }
            // if path is directory, verify existence
            else if (!resolvedFile.exists()) {
                while ((resolvedFile != null) && !resolvedFile.exists()) {
                    resolvedFile = resolvedFile.getParentFile();
                }
                // parent does not seem to exist!
                if (resolvedFile == null) {
                    exToThrow = new FileNotFoundException("path is not valid: " + filePath);
                    break;
                }
            }
            // -1 selects every mask in eventMasks. If the directory is already watched, addFSWatch
            // returns true without opening new handles.
            bRC = this.addFSWatch(resolvedFile, recursive, -1);
        } while (false);

        // throw any exceptions
        if (exToThrow != null) {
            throw exToThrow;
        }
        return bRC;
    }

    public void removeWatch(String pathName) {
        // Watches are keyed by the absolute path of the watched directory, so pathName must match
        // that string. For a watch added on a file, that is the parent's path.
        this.deleteWatch(pathName);
    }

    public boolean removeAllWatches() {
        boolean bRC = false;

        return bRC;
    }

    /**
     * Pairs rename events before passing an event on to the listeners.
     */
    public void processFileEvent(FileEvent event) {
        // An old-name event is held back and nothing is sent. A new-name event is sent only as a
        // FILE_RENAMED event paired with a held old name. All other events pass through unchanged.
        // The cast requires a JnaFileEvent.
        JnaFileEvent nullableEvent, newEvent;

        newEvent = (JnaFileEvent) event;
        // move notification is a special case
        if ((event.getType() == FileEvent.FILE_NAME_CHANGED_OLD)
                || (event.getType() == FileEvent.FILE_NAME_CHANGED_NEW)) {
            nullableEvent = this.createRenameEvent((JnaFileEvent) event);
            if (nullableEvent == null) {
                return;
            }
            newEvent = nullableEvent;
        }

        super.fileChanged(newEvent);
    }

    /**
     * Builds a new move event if it is appropriate to do so. If a move event should not be sent yet, null is returned.
     *
     * @param event
     *            The FS event that was received
     * @return The move event that should be sent, or null.
     */
    private JnaFileEvent createRenameEvent(JnaFileEvent event) {
        JnaFileEvent removedEvent;
        JnaFileEvent newEvent = null;

        // The list is locked on its own so pairing stays consistent whatever thread calls this.
        // Pairing is first in, first out: remove(0) takes the oldest held old name. A new name
        // with nothing held yields null and is dropped.
        synchronized (this.renameFileList) {
            // on this event, push on stack
            if (event.getType() == FileEvent.FILE_NAME_CHANGED_OLD) {
                this.renameFileList.add(event);
            }
            // might be old + new
            else if (event.getType() == FileEvent.FILE_NAME_CHANGED_NEW) {
                if (!this.renameFileList.isEmpty()) {
                    removedEvent = (JnaFileEvent) this.renameFileList.remove(0);
                    // The paired event carries the old name as its file and the new name as its
                    // destination. Mask and source come from the new-name event.
                    newEvent = new JnaFileEvent(removedEvent.getFile(), event.getSourceFile(),
                            FileEvent.FILE_RENAMED, event.getFileMask(), event.getSource());
                }
            }
        }

        return newEvent;
    }

    /**
     * Starts the thread to handle notifications.
     */
    private void startMonitorThread() {

        // Set before the task is submitted, so the next addFSWatch does not start a second thread.
        this.monitorThreadRunning = true;

        Runnable handleNotificationTask = new Runnable() {
            public void run() {
                WatchEntry fileInfoList;
                while (JnaFileMonitorImpl.this.monitorThreadRunning) {
                    try {
                        // -1 seen as a DWORD is 0xFFFFFFFF, the Win32 INFINITE timeout, so this
                        // blocks until a completion arrives. An exception is printed and the loop
                        // goes on.
                        fileInfoList = JnaFileMonitorImpl.this.waitAndHandleNotification(-1);
                        // nothing handled and no watches left: stop the thread
                        if (fileInfoList == null && JnaFileMonitorImpl.this.watches.isEmpty()) {
                            JnaFileMonitorImpl.this.monitorThreadRunning = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Start the thread.
        WorkDistributor.getWorkDistributorSingleton().doWork(2,
                handleNotificationTask);
    }

    /**
     * Add folder changed notification watch
     *
     * @param targetFile
     *            to add notification to
     * @param recursive
     *            whether subdirectories are watched as well
     * @param selectedEventMask
     *            notification flag or -1 for all known event flags
     * @return success status, true if success
     */
    synchronized private boolean addFSWatch(File targetFile, boolean recursive, int selectedEventMask) {
        // Synchronized on this, like handleNotification, so re-arming after a notification and
        // adding a watch never interleave.
        int eventMask;
        WinNativeLibrary.Handle fileHandle;
        IOException ex;
        WatchEntry fileInfo;
        boolean bRC = false;
        String filePath = targetFile.getAbsolutePath();

        // don't overwrite existing watches...
        if ((selectedEventMask == -1) && this.watches.containsKey(filePath)) {
            return true;
        }

        ex = null;
        List fileInfoList = (List) this.watches.get(filePath);
        if (fileInfoList == null) {
            fileInfoList = new ArrayList();
        }
        // Create handle and monitor for each event mask
        for (int i = 0; i < JnaFileMonitorImpl.eventMasks.length; i++) {
            eventMask = JnaFileMonitorImpl.eventMasks[i];
            if ((selectedEventMask != -1) && (eventMask != selectedEventMask)) {
                continue;
            }
            // Open the directory handle for listing, existing only
            fileHandle = JnaFileMonitorImpl.jnaWin32KernalLib.CreateFile(filePath, 1,
                    JnaFileMonitorImpl.fileOpenMask, null, 3,
                    JnaFileMonitorImpl.fileOpenFlags, null);
            // A failure on one mask does not stop the other. ex keeps the last error, and any
            // error leaves watches unchanged and makes this return false.
            if (Kernel32.INVALID_HANDLE_VALUE.equals(fileHandle)) {
                ex = new IOException("Unable to open " + targetFile + " (" + JnaFileMonitorImpl.jnaWin32KernalLib.GetLastError() + ")");
                continue;
            }
            // Associate a new FileInfo
            fileInfo = new WatchEntry(fileHandle, targetFile, eventMask, recursive);

            // new File Handle may associate with an already existing watch entry
            this.ioCompletionPort = JnaFileMonitorImpl.jnaWin32KernalLib.CreateIoCompletionPort(fileHandle, this.ioCompletionPort, fileHandle
                    .getPointer(), 0);

            // The first call passes a null port and creates one. Later calls attach further
            // handles to that same port, with the handle pointer as the completion key.
            if (Kernel32.INVALID_HANDLE_VALUE.equals(this.ioCompletionPort)) {
                ex = new IOException("Failed to create IO Completion Port, path: " + filePath + " (" + JnaFileMonitorImpl.jnaWin32KernalLib.GetLastError()
                        + ")");
                continue;
            }
            // Start listening for events
            else if (!JnaFileMonitorImpl.jnaWin32KernalLib.ReadDirectoryChangesW(fileHandle, fileInfo.info, fileInfo.info.size(), fileInfo.recursive,
                    fileInfo.eventMask, fileInfo.fileInfoLength, fileInfo.overlapped, null)) {
                int err = JnaFileMonitorImpl.jnaWin32KernalLib.GetLastError();
                ex = new IOException("ReadDirectoryChangesW failed, path: " + filePath + " error: " + err);
                continue;
            }
            // Reached only once the overlapped read is pending. Each request reports one batch
            // through the port, so handleNotification issues a fresh one afterwards.
            this.updateFileInfoList(fileInfoList, fileInfo);
            // The map key is the same handle given as the completion key, which is how
            // handleNotification finds this entry.
            this.fileHandleMap.put(fileHandle, fileInfo);
        }
        // if no exceptions, add to watches list
        if (ex == null) {
            // The list is stored under the absolute path. deleteWatch and removeWatch look it up
            // by that exact string.
            this.watches.put(targetFile.getAbsolutePath(), fileInfoList);
            bRC = true;

            // Monitor thread not running, start it.
            if (!this.monitorThreadRunning) {
                // A thread that stopped because no watches were left is restarted here by the next
                // successful watch.
                this.startMonitorThread();
            }
        }
        // else oops something went wrong
        else {
            ex.printStackTrace();
        }
        return bRC;
    }

    /**
     * Waits and handles notifications of changes.
     *
     * @param maxWaitTime
     *            time to wait for a completion notice
     * @return the handled watch entry, or null if there was nothing to handle
     */
    private WatchEntry waitAndHandleNotification(int maxWaitTime) throws Exception {
        IntByReference rcount;
        WinNativeLibrary.HandleByReference lpCompletionKey;
        PointerByReference roverlap;
        WatchEntry handled;

        // Go into a blocking I/O call
        rcount = new IntByReference();
        lpCompletionKey = new WinNativeLibrary.HandleByReference();
        roverlap = new PointerByReference();
        // The wait blocks the monitor thread without holding this object's lock, since only
        // handleNotification is synchronized.
        JnaFileMonitorImpl.jnaWin32KernalLib.GetQueuedCompletionStatus(this.ioCompletionPort, rcount, lpCompletionKey, roverlap, maxWaitTime);

        handled = this.handleNotification(lpCompletionKey);

        return handled;
    }

    /**
     * Handles notifications of events.
     *
     * @return the handled watch entry, or null if there was nothing to handle
     */
    synchronized private WatchEntry handleNotification(WinNativeLibrary.HandleByReference lpCompletionKey) throws IOException {
        WinNativeLibrary.Handle fileHandle;
        WatchEntry fileInfo;
        Kernel32.FileNotifyInformation fileNotifyInfo;
        int eventType;
        boolean processEvent;
        File file;
        JnaFileEvent event;

        // Unpack the ReadDirectoryChangesW event into something usable
        fileHandle = lpCompletionKey.getValue();

        // no file handle: nothing to handle
        if (fileHandle == null) {
            return null;
        }

        // A missing entry means the handle was already removed, for example by deleteWatch, so the
        // completion is ignored.
        fileInfo = (WatchEntry) this.fileHandleMap.get(fileHandle);

        if (fileInfo == null) {
            // probably deleted
            return null;
        }

        // Get IO Completion info
        fileNotifyInfo = fileInfo.info;
        fileNotifyInfo.read();

        // Map the native action id to ours
        processEvent = false;
        // Walks the whole batch: each entry is handled in turn, and next() returns null after the
        // last one.
        do {
            // File mod/create/delete events etc
            event = null;
            eventType = 0;
            switch (fileNotifyInfo.Action) {
                case 1: // added
                    eventType = FileEvent.FILE_CREATED;
                    processEvent = true;
                    break;

                case 2: // removed
                    eventType = FileEvent.FILE_DELETED;
                    processEvent = true;
                    break;

                case 3: // modified

                    // on the data watch a "Modify" is a content change
                    if ((fileInfo.eventMask & JnaFileMonitorImpl.dataEventMask) > 0) {
                        eventType = FileEvent.FILE_MODIFIED;
                    } else {
                        eventType = FileEvent.FILE_INFO_CHANGED;
                    }
                    processEvent = true;
                    break;

                case 4: // renamed, old name
                    eventType = FileEvent.FILE_NAME_CHANGED_OLD;
                    processEvent = true;
                    break;

                case 5: // renamed, new name
                    eventType = FileEvent.FILE_NAME_CHANGED_NEW;
                    processEvent = true;
                    break;

                // An unknown action is logged and skipped. Later entries in the batch are still
                // handled.
                default:
                    this.LOGGER.error("Unexpected action: " + fileNotifyInfo.Action);
                    processEvent = false;
                    break;
            }

            // Send event via observer
            if (processEvent) {
                // Build file info, if relative change no abs path set.
                file = new File(fileInfo.file, fileNotifyInfo.getFilename());

                // Build event
                event = new JnaFileEvent(file, eventType, fileInfo.eventMask, this);
                // Runs while this object's lock is held, so listeners run on the monitor thread
                // and hold up addFSWatch until they return.
                this.processFileEvent(event);
            }

            // Move to the next notification entry
            fileNotifyInfo = fileNotifyInfo.next();

        } while (fileNotifyInfo != null);

        // reissue the watch request
        if (!fileInfo.file.exists()) {
            // The watched directory is gone, so every handle, every listener list and the watch
            // entry for it are dropped.
            this.deleteWatch(fileInfo.file.getAbsolutePath());

        }
        // else add new watch
        else {
            // Otherwise the completed request is re-armed with a new handle for the same mask.
            // updateFileInfoList closes the old handle and replaces the entry.
            this.fileHandleMap.remove(fileHandle);
            this.addFSWatch(fileInfo.file, fileInfo.recursive, fileInfo.eventMask);
        }

        return fileInfo;
    }

    /**
     * Deletes the given file watch.
     *
     * @param path
     *            path of the watch to delete
     * @return success state status
     */
    private boolean deleteWatch(String path) {
        List fileInfoList;
        Iterator iter;
        WatchEntry fileInfo;
        List watchListeners;

        fileInfoList = (List) this.watches.get(path);
        if (fileInfoList == null) {
            return false;
        }

        // Delete every handle for the given file and its corresponding info entry
        iter = fileInfoList.iterator();
        while (iter.hasNext()) {
            fileInfo = (WatchEntry) iter.next();
            // Only handles still in fileHandleMap are closed, so a handle already removed and
            // closed elsewhere is not closed twice.
            if (fileInfo != null && this.fileHandleMap.containsKey(fileInfo.handle)) {
                this.fileHandleMap.remove(fileInfo.handle);
                JnaFileMonitorImpl.jnaWin32KernalLib.CloseHandle(fileInfo.handle);
            }
        }

        // Remove all listeners for the given file
        watchListeners = (List) this.listeners.get(path);
        if (watchListeners != null) {
            watchListeners.clear();
            this.listeners.remove(path);
        }

        // Get rid of the overall watch
        this.watches.remove(path);

        return true;
    }

    /**
     * Similar to a "replace" but the method will close the file handle and fix the handle map if two events of the same type (detected by event mask) are found in the list.
     *
     * @param fileInfoList
     *            List of file info changes to examine.
     * @param newFileInfo
     *            The watch entry to add
     */
    private void updateFileInfoList(List fileInfoList, WatchEntry newFileInfo) {
        boolean matchFound = false;
        WatchEntry oldFileInfo;
        Iterator oldIter;

        oldIter = fileInfoList.iterator();
        // At most one entry is replaced, which keeps one entry per mask in the list. The old
        // handle is closed and its map entry dropped before the new entry is added.
        while (oldIter.hasNext() && !matchFound) {
            oldFileInfo = (WatchEntry) oldIter.next();
            if (newFileInfo.eventMask == oldFileInfo.eventMask) {
                JnaFileMonitorImpl.jnaWin32KernalLib.CloseHandle(oldFileInfo.handle);
                this.fileHandleMap.remove(oldFileInfo.handle);
                oldIter.remove();
                matchFound = true;
            }
        }
        fileInfoList.add(newFileInfo);
    }

    /**
     * Simple data object to track the recursive bit with the directory
     *
     */
    private class WatchEntry {
        /**
         * Watched directory
         */
        public final File file;

        public final WinNativeLibrary.Handle handle;

        public final Kernel32.FileNotifyInformation info;

        public final int eventMask;

        public final boolean recursive;

        public final IntByReference fileInfoLength;

        public final Kernel32.Overlapped overlapped;

        /**
         * Constructor
         *
         * @param handle
         * @param file
         * @param eventFlags
         * @param recursive
         */
        public WatchEntry(WinNativeLibrary.Handle handle, File file, int eventFlags, boolean recursive) {
            // Each entry owns its 4096-byte notify buffer, length and overlapped structure,
            // because the pending native read writes into them. The entry stays referenced from
            // fileHandleMap while its request is pending.
            this.info = new Kernel32.FileNotifyInformation(NOTIFY_BUFFER_SIZE);
            this.fileInfoLength = new IntByReference();
            this.overlapped = new Kernel32.Overlapped();
            this.file = file;
            this.handle = handle;
            this.eventMask = eventFlags;
            this.recursive = recursive;
        }
    }
}
