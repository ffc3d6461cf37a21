package com.priritia.util.exception;

/**
 * A channel was asked for its message backlog but has no reliability processor.
 */
public class NoReliabilityChannelProcesserException extends RuntimeException {

    public NoReliabilityChannelProcesserException() {
        super("the channel has no reliability channel processor");
    }
}
