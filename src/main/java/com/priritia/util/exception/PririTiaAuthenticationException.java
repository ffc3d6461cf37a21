package com.priritia.util.exception;

/**
 * Log-in failed: bad credentials or a missing user or node.
 */
public class PririTiaAuthenticationException extends PririTiaException {

    public PririTiaAuthenticationException() {
        super();
    }

    public PririTiaAuthenticationException(String message) {
        super(message);
    }

    public PririTiaAuthenticationException(Throwable cause) {
        super(cause);
    }

    public PririTiaAuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
