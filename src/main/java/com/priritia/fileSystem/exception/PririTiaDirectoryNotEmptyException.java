package com.priritia.fileSystem.exception;

/**
 * This Exception is Thrown when trying to delete a directory that contains files.
 */
public class PririTiaDirectoryNotEmptyException extends PririTiaFileIOException {

    /**
     * Subclass of PririTiaFileIOException, so handlers for that type also catch a non-empty
     * directory failure.
     */
    public PririTiaDirectoryNotEmptyException() {
        // nothing
    }

    public PririTiaDirectoryNotEmptyException(String message) {
        super(message);
    }

    public PririTiaDirectoryNotEmptyException(String message, Throwable cause) {
        super(message, cause);
    }

    public PririTiaDirectoryNotEmptyException(Throwable cause) {
        super(cause);
    }

}
