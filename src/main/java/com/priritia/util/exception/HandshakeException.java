package com.priritia.util.exception;

/**
 * A channel handshake or secret-key exchange with a participant failed. Unchecked: it can come out
 * of a channel's sendMessage, which declares no exceptions.
 */
public class HandshakeException extends RuntimeException {

    public HandshakeException(String message) {
        super(message);
    }
}
