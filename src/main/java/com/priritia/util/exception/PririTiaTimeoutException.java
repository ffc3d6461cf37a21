package com.priritia.util.exception;

/**
 * A wait for an answer or a connection ran out of time.
 */
public class PririTiaTimeoutException extends PririTiaException {

    public PririTiaTimeoutException() {
        super();
    }

    public PririTiaTimeoutException(String message) {
        super(message);
    }

    public PririTiaTimeoutException(Throwable cause) {
        super(cause);
    }

    public PririTiaTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
