package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.a;

import com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.FileEvent;

import java.io.File;
import java.util.EventObject;

/**
 * File event raised by the JNA based file monitor.
 */
public class JnaFileEvent extends EventObject implements FileEvent {

    /**
     * Fixed so that serialized events stay readable after recompiling. EventObject is
     * Serializable, but its source field is transient and is not carried along.
     */
    private static final long serialVersionUID = -5390141230498702025L;

    /**
     * The file on which this event has occurred.
     */
    private File file;

    /**
     * The destination file of this event, if any.
     */
    private File destFile;

    /**
     * The type of event that has occurred.
     */
    private int fileType;

    /**
     * The event mask of the watch that produced the event. It is kept apart from fileType, which
     * holds a FileEvent constant.
     */
    private int fileMask;

    /**
     * Constructor that creates the file event.
     *
     * @param file -
     *            the file on which this event has occurred.
     * @param eventType -
     *            the type of event that has occurred.
     * @param flags -
     *            the event flags that caught this event.
     * @param source the event source.
     */
    public JnaFileEvent(File file, int eventType, int flags, Object source) {
        // EventObject rejects a null source with IllegalArgumentException.
        super(source);
        this.file = file;
        this.fileType = eventType;
        this.fileMask = flags;
        // Single-file events have no destination, so getDestinationFile returns null for them.
        this.destFile = null;
    }

    /**
     * Constructor that creates the file event.
     *
     * @param srcFile -
     *            the file on which this event has occurred.
     * @param destFile -
     *            the destination file of this event.
     * @param eventType -
     *            the type of event that has occurred.
     * @param flags -
     *            the event flags that caught this event.
     * @param source the event source.
     */
    public JnaFileEvent(File srcFile, File destFile, int eventType, int flags, Object source) {
        super(source);
        this.file = srcFile;
        this.fileType = eventType;
        this.fileMask = flags;
        this.destFile = destFile;
    }

    /**
     * Returns the file on which this event has occurred.
     *
     * @return the file on which this event has occurred.
     */
    public File getSourceFile() {
        // getSourceFile and getFile read the same field, so setFile and setSourceFile overwrite
        // each other.
        return this.file;
    }

    /**
     * Sets the file on which this event has occurred.
     *
     * @param file the file on which this event has occurred.
     */
    public void setSourceFile(File file) {
        this.file = file;
    }

    /**
     * Returns the destination file of this event.
     *
     * @return the destination file of this event.
     */
    public File getDestinationFile() {
        return this.destFile;
    }

    /**
     * Sets the destination file of this event.
     *
     * @param file the destination file of this event.
     */
    public void setDestinationFile(File file) {
        this.destFile = file;
    }

    /*
     * (non-Javadoc)
     * @see com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.FileEvent#getFile()
     */
    public File getFile() {
        return this.file;
    }

    /*
     * (non-Javadoc)
     * @see com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.FileEvent#setFile(java.io.File)
     */
    public void setFile(File file) {
        this.file = file;
    }

    /*
     * (non-Javadoc)
     * @see com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.changeNotify.FileEvent#setAbsolutePath(java.lang.String)
     */
    public void setAbsolutePath(String filePath) {
        // A relative path resolves against the process working directory when the file is used.
        this.file = new File(filePath);
    }

    /**
     * Returns the type of event that has occurred.
     *
     * @return the type of event that has occurred.
     */
    public int getType() {
        return this.fileType;
    }

    /**
     * Sets the type of event that has occurred.
     *
     * @param type the type of event that has occurred.
     */
    public void setType(int type) {
        this.fileType = type;
    }

    /**
     * Returns the event flags that caught this event.
     *
     * @return the event flags that caught this event.
     */
    public int getFileMask() {
        return this.fileMask;
    }

    /**
     * Sets the event flags that caught this event.
     *
     * @param flags the event flags that caught this event.
     */
    public void setFileMask(int flags) {
        this.fileMask = flags;
    }

    /**
     * Returns the file and the event type of this event.
     *
     * @return a <code>String</code> value
     */
    public String toString() {
        // The type prints as a raw int; for example, a paired rename shows as 48 (0x30).
        return "JnaFileEvent: " + this.file + ":" + this.fileType;
    }

}
