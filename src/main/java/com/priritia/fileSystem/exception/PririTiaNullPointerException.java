package com.priritia.fileSystem.exception;

import com.priritia.util.exception.PririTiaException;

/**
 * An exception that can be thrown by any method in the PririTia framework that
 * causes a null pointer failure.
 */
public class PririTiaNullPointerException extends PririTiaException {

    /**
     * Extends PririTiaException, not java.lang.NullPointerException, so catch blocks for the
     * standard exception do not catch it.
     */
    public PririTiaNullPointerException() {
        // nothing.
    }

    public PririTiaNullPointerException(String message) {
        super(message);
    }

    public PririTiaNullPointerException(String message, Throwable cause) {
        super(message, cause);
    }

    public PririTiaNullPointerException(Throwable cause) {
        super(cause);
    }

}
