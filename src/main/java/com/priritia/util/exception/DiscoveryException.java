package com.priritia.util.exception;

/**
 * Discovery of a central server failed; it carries how many seconds to wait before the next try.
 */
public class DiscoveryException extends PririTiaException {

    private final int waitingTime;

    public DiscoveryException(int waitingTime) {
        super("discovery failed, retry after " + waitingTime + " seconds");
        this.waitingTime = waitingTime;
    }

    public int getWaitingTime() {
        return waitingTime;
    }
}
