package com.priritia.fileSystem.exception;

import com.priritia.util.exception.PririTiaException;

/**
 * An exception that can be thrown by any method in the PririTia framework that
 * causes a class cast failure.
 */
public class PririTiaClassCastException extends PririTiaException {

    /**
     * Extends PririTiaException directly, not PririTiaFileIOException, so handlers for file IO
     * exceptions do not catch it.
     */
    public PririTiaClassCastException() {
        // nothing.
    }

    public PririTiaClassCastException(String message) {
        super(message);
    }

    public PririTiaClassCastException(String message, Throwable cause) {
        super(message, cause);
    }

    public PririTiaClassCastException(Throwable cause) {
        super(cause);
    }

}
