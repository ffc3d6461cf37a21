package com.priritia.fileSystem.exception;

import com.priritia.util.exception.PririTiaException;

/**
 * An exception that can be thrown by any method in the PririTia framework that
 * involves operations on virtual directories.
 */
public class PririTiaVirtualDirectoryException extends PririTiaException {

    /**
     * Extends PririTiaException directly, not PririTiaFileIOException, so file IO handlers do not
     * catch virtual directory failures.
     */
    public PririTiaVirtualDirectoryException() {
        // nothing.
    }

    public PririTiaVirtualDirectoryException(String message) {
        super(message);
    }

    public PririTiaVirtualDirectoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public PririTiaVirtualDirectoryException(Throwable cause) {
        super(cause);
    }

}
