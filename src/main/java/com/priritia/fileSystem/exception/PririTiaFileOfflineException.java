package com.priritia.fileSystem.exception;

/**
 * This exception is thrown when an operation attempts to reach an offline
 * file.
 */
public class PririTiaFileOfflineException extends PririTiaFileIOException {

    /**
     * Subclass of PririTiaFileIOException, so catching that type also covers offline files.
     */
    public PririTiaFileOfflineException() {
        // nothing
    }

    public PririTiaFileOfflineException(String msg) {
        super(msg);
    }

    public PririTiaFileOfflineException(String msg, Throwable t) {
        super (msg, t);
    }

    public PririTiaFileOfflineException(Throwable t) {
        super(t);
    }

}
