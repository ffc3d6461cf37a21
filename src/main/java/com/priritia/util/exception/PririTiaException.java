package com.priritia.util.exception;

/**
 * The base of the project's checked exceptions.
 */
public class PririTiaException extends Exception {

    public PririTiaException() {
        super();
    }

    public PririTiaException(String message) {
        super(message);
    }

    public PririTiaException(Throwable cause) {
        super(cause);
    }

    public PririTiaException(String message, Throwable cause) {
        super(message, cause);
    }
}
