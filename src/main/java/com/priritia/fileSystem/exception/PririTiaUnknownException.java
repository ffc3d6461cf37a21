package com.priritia.fileSystem.exception;

import com.priritia.util.exception.PririTiaException;

/**
 * An exception that can be thrown by any method in the PririTia framework that does not
 * know how else to handle a particular situation.
 */
public class PririTiaUnknownException extends PririTiaException {

    /**
     * Extends PririTiaException directly, so handlers for PririTiaFileIOException do not catch it; the
     * cause constructors keep the original.
     */
    public PririTiaUnknownException() {
        // nothing.
    }

    public PririTiaUnknownException(String message) {
        super(message);
    }

    public PririTiaUnknownException(String message, Throwable cause) {
        super(message, cause);
    }

    public PririTiaUnknownException(Throwable cause) {
        super(cause);
    }

}
