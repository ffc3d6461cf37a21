package com.priritia.fileSystem.exception;

/**
 * This exception is thrown when an operation takes place in which a file
 * is not found or does not exist.
 */
public class PririTiaFileNotFoundException extends PririTiaFileIOException {

    /**
     * Only no-argument and message constructors exist, so no cause is passed at construction.
     */
    public PririTiaFileNotFoundException() {
        // nothing
    }

    public PririTiaFileNotFoundException(String message) {
        super(message);
    }
}
