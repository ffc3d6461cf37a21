package com.priritia.fileSystem.exception;

/**
 * This exception is thrown when an operation fails because of a permissions
 * problem.
 * <p>
 * It is typically thrown for OS specific permissions problems such as the file
 * being locked or tried to be updated while in read-only mode.
 * </p>
 */
public class PririTiaAccessDeniedException extends PririTiaFileIOException {

    /**
     * A fixed serialVersionUID keeps serialized instances readable after compatible changes to
     * this class.
     */
    private static final long serialVersionUID = 524325937157440780L;

    /**
     * Leaves message and cause null; the exception is still a PririTiaFileIOException for catch
     * blocks.
     */
    public PririTiaAccessDeniedException() {
        // nothing
    }

    public PririTiaAccessDeniedException(String msg) {
        super(msg);
    }

    public PririTiaAccessDeniedException(String msg, Throwable t) {
        super (msg, t);
    }

    public PririTiaAccessDeniedException(Throwable t) {
        super (t);
    }

}
