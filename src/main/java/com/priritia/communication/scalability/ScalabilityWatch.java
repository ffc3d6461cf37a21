package com.priritia.communication.scalability;

import org.apache.commons.lang.time.StopWatch;

/**
 * Wraps the StopWatch for timing of scalability test components.
 */
public class ScalabilityWatch {
    
    /**
     * Null when statistics are disabled. Every method checks for null, so callers can time work
     * without testing the flag themselves.
     */
    private StopWatch watch;
    
    /**
     * Create the watch if scalability statistics are enabled.
     */
    public ScalabilityWatch() {
        if (ScalabilityLogger.ENABLE_STATISTIC) {
            watch = new StopWatch();
        }
    }
    
    /**
     * Starts the StopWatch that was created
     */
    public void start() {
        if (watch != null) {
            watch.start();
        }
    }

    /**
     * Stops the StopWatch that was created
     */
    public void stop() {
        if (watch != null) {
            watch.stop();
        }
    }
    
    /**
     * Get the time expended while being active
     * @return the time in milliseconds, or 0 if no watch was created
     */
    public long getTime() {
        // When disabled, this returns 0 and toString returns null.
        return watch == null ? 0L : watch.getTime();
    }
    
    /**
     * (non-Javadoc)
     * @see org.apache.commons.lang.time.StopWatch#toString()
     */
    public String toString() {
        return watch == null ? null : watch.toString();
    }
}
