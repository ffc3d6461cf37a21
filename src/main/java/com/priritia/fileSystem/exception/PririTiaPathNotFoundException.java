package com.priritia.fileSystem.exception;

/**
 * This exception is thrown when an operation takes place in which a path
 * is not found or does not exist.
 */
public class PririTiaPathNotFoundException extends PririTiaFileIOException {

    public PririTiaPathNotFoundException() {
        // nothing
    }

    public PririTiaPathNotFoundException(String msg) {
        super(msg);
    }

    public PririTiaPathNotFoundException(String msg, Throwable t) {
        super(msg, t);
    }

    public PririTiaPathNotFoundException(Throwable t) {
        super(t);
    }

}
