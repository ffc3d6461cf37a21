package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify;

import com.priritia.fileSystem.FileIdentifier;

import java.io.IOException;

/**
 * <p>
 * Interface for file monitor</p>
 */
public interface FileMonitor {
    
    /**
     * Drops the listener from the monitor. The watch methods below identify a watch by path or
     * FileIdentifier together with its listener and isSubTree flag. Removing a watch should repeat
     * the listener and flag that were used when it was added.
     */
    public void removeFileListener(FileChangeListener listener);
    
    /**
     * Add a file or directory to monitor.
     * 
     * @param fileFullName The full file name specified by client. The root
     *        path is a logical device name.
     * @param listener The file listener what the file will be notified to.
     * @param isSubTree Whether is the monitor watch event for a sub tree.
     * 
     * @return Whether add watch successful.
     */
    public boolean addWatch(String fileFullName, FileChangeListener listener, boolean isSubTree)
            throws IOException;
    
    /**
     * Add a file or directory to monitor.
     * 
     * @param fileID The file identifier of the file monitored.
     * @param listener The file listener what the file will be notified to.
     * @param isSubTree Whether is the monitor watch event for a sub tree.
     * 
     * @return Whether add watch successful.
     */
    public boolean addWatch(FileIdentifier fileID, FileChangeListener listener, boolean isSubTree)
            throws IOException;

    /**
     * Remove the monitor on an given file.
     * 
     * @param watchedFileFullName The full file name system specified by client to remove
     *        the monitor. The root path is a logical device name.
     * @param listener The listener of the monitor.
     * @param isSubTree A parameter corresponded to <CODE>watchedFileFullName</CODE> and
     *        <CODE>listener</CODE>. It means whether delete watch sub tree
     *        event corresponded to the original event.
     */
    public void removeWatch(String watchedFileFullName,
            FileChangeListener listener, boolean isSubTree);
    
    /**
     * Remove the monitor on an given file.
     * 
     * @param fileID The file identifier of the file that client wants to 
     *        remove the notification.
     * @param listener The listener of the monitor.
     * @param isSubTree A parameter corresponded to <CODE>fileID</CODE>
     *        and <CODE>listener</CODE>. It means whether delete watch sub
     *        tree event corresponded to the original event.
     */
    public void removeWatch(FileIdentifier fileID, FileChangeListener listener,
            boolean isSubTree);
}
