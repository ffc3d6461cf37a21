package com.priritia.fileSystem.exception;

/**
 * This exception is thrown when a file must be locked before an operation can be
 * performed on it, and the file is not locked.
 */
public class PririTiaNotLockedException extends PririTiaFileIOException {

    /**
     * Subclass of PririTiaFileIOException; the cause constructors keep the underlying exception
     * available through getCause.
     */
    public PririTiaNotLockedException() {
        // nothing
    }

    public PririTiaNotLockedException(String msg) {
        super(msg);
    }

    public PririTiaNotLockedException(String msg, Throwable t) {
        super (msg, t);
    }

    public PririTiaNotLockedException(Throwable t) {
        super (t);
    }
}
