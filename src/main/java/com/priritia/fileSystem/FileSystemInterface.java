package com.priritia.fileSystem;

import java.util.List;

/**
 * A file system layer: file actions are sent down through it and the actions that come back are
 * handed to the listeners registered on it. Layers stack by each registering as the listener of
 * the layer below.
 */
public interface FileSystemInterface
{
    public void addFileActionListener(FileActionListener listener);

    public void removeFileActionListener(FileActionListener listener);

    public void sendFileActions(List pririTiaFileActionList);
}
