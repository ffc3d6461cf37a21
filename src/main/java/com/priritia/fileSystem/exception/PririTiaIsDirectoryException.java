package com.priritia.fileSystem.exception;

/**
 * Thrown as a PririTiaFileIOException subtype; only no-argument and message constructors exist.
 */
public class PririTiaIsDirectoryException extends PririTiaFileIOException {

    private static final long serialVersionUID = -5937867410366224492L;

    public PririTiaIsDirectoryException() {
        // nothing
    }

    public PririTiaIsDirectoryException(String msg) {
        super(msg);
    }

}
