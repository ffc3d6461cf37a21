package com.priritia.fileSystem.exception;

/**
 * This exception is thrown when it is attempted to create a file at a
 * location on the file system where the file already exists.
 */
public class PririTiaFileExistsException extends PririTiaFileIOException {

    /**
     * Subclass of PririTiaFileIOException; the cause variants keep the underlying exception for
     * getCause.
     */
    public PririTiaFileExistsException() {
        // nothing
    }

    public PririTiaFileExistsException(String msg) {
        super(msg);
    }

    public PririTiaFileExistsException(String msg, Throwable t) {
        super(msg, t);
    }

    public PririTiaFileExistsException(Throwable t) {
        super(t);
    }

}
