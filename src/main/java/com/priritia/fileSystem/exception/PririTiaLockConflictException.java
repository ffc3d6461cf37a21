package com.priritia.fileSystem.exception;

/**
 * This exception thrown when a lock conflict occurs that cannot be resolved.
 */
public class PririTiaLockConflictException extends PririTiaFileIOException {

    /**
     * Subclass of PririTiaFileIOException; the cause constructors keep the exception that triggered
     * the conflict.
     */
    public PririTiaLockConflictException() {
        // nothing
    }

    public PririTiaLockConflictException(String msg) {
        super(msg);
    }

    public PririTiaLockConflictException(String msg, Throwable t) {
        super (msg, t);
    }

    public PririTiaLockConflictException(Throwable t) {
        super (t);
    }

}
