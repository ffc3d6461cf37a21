package com.priritia.fileSystem.exception;

import com.priritia.util.exception.PririTiaException;

/**
 * Exception thrown as a common ancestor for all PririTia IO implementation specific
 * types.
 *
 */
public class PririTiaFileIOException extends PririTiaException {

    /**
     * Catching this type catches every file exception extending it, but not those extending
     * PririTiaException directly.
     */
    public PririTiaFileIOException() {
        super();
    }

    public PririTiaFileIOException(String message) {
        super (message);
    }

    public PririTiaFileIOException(String message, Throwable cause) {
        super (message,cause);
    }

    public PririTiaFileIOException(Throwable cause) {
        super (cause);
    }
}
