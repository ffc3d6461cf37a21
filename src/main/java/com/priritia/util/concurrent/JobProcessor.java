package com.priritia.util.concurrent;

/**
 * Does one job taken from a job queue.
 */
public interface JobProcessor {

    void processJob(Object job);
}
