package com.priritia.util.exception;

/**
 * A channel handshake or secret-key exchange with a participant failed.
 */
public class HandshakeException extends PririTiaException {

    public HandshakeException() {
        super();
    }

    public HandshakeException(String message) {
        super(message);
    }

    public HandshakeException(Throwable cause) {
        super(cause);
    }

    public HandshakeException(String message, Throwable cause) {
        super(message, cause);
    }
}
