package com.priritia.util.exception;

/**
 * The participant has no permission for the requested operation.
 */
public class PririTiaAuthorizationException extends PririTiaException {

    public PririTiaAuthorizationException() {
        super();
    }

    public PririTiaAuthorizationException(String message) {
        super(message);
    }

    public PririTiaAuthorizationException(Throwable cause) {
        super(cause);
    }

    public PririTiaAuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }
}
