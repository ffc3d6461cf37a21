package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify;

import java.util.List;

/**
 * 
 * This interface is used for file/directory
 * change notifications. The only method that needs to
 * be implemented is the one that receives notification
 * when a file or directory has changed.
 *
 */
public interface FileChangeListener {
    /**
     * Fire the event when a file of a given directory is changed.
     * 
     * @param parent The directory that has changed or the parent of the directory
     *        that has changed.
     * @param changeEventList List of {@link j}
     */
    public void fileChanged(String parent, List changeEventList);
}
