package com.priritia.fileSystem.exception;

/**
 * This exception is thrown when the PririTia framework itself encounters an
 * error with file sharing and/or synchronization with other peers in the
 * case that needs to be distinguished from other types of errors.
 */
public class PririTiaFileSharingException extends PririTiaFileIOException {

    /**
     * Kept separate from other PririTiaFileIOException subclasses so callers can tell sharing and
     * synchronization failures apart.
     */
    public PririTiaFileSharingException() {
        // nothing
    }

    public PririTiaFileSharingException(String msg) {
        super(msg);
    }

    public PririTiaFileSharingException(String msg, Throwable t) {
        super (msg, t);
    }

    public PririTiaFileSharingException(Throwable t) {
        super (t);
    }
}
