package com.priritia.util.exception;

/**
 * A connection to a server failed or answered with an error.
 */
public class ConnectionException extends PririTiaException {

    public ConnectionException() {
        super();
    }

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
