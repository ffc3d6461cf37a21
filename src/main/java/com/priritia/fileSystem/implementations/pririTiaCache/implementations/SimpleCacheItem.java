/*
 * Wraps a cached object with its time of addition, a hit count with last-hit time, a free-running
 * counter and a trusted flag that starts true; resetBaseTime restarts the age that
 * getTimeSinceBase measures.
 */
package com.priritia.fileSystem.implementations.pririTiaCache.implementations;

import java.util.Calendar;
import java.util.Date;

public class SimpleCacheItem {

    private Object obj;

    private long hits;
    private Date baseTime;
    private Date lastHit;

    private long hitCount;
    private long counter;

    private boolean isTrusted = true;

    SimpleCacheItem(Object anObj) {
        obj = anObj;
        resetBaseTime();
    }

    void resetBaseTime() {
        baseTime = Calendar.getInstance().getTime();
    }

    Date getWhenAddedToCache() {
        return baseTime;
    }

    void addCacheHit() {
        assert baseTime != null;

        hitCount++;
        lastHit = Calendar.getInstance().getTime();
    }

    long getTotalCacheHits() {
        return hitCount;
    }

    void incrementCounter() {
        counter++;
    }

    void decrementCounter() {
        counter--;
    }

    void setCounter(long aVal) {
        counter = aVal;
    }

    long getCounter() {
        return counter;
    }

    Object getObject() {
        return obj;
    }

    long getTimeSinceBase() {
        assert baseTime != null;

        // Age in ms from the base time, which the constructor sets and resetBaseTime moves to now.
        return Calendar.getInstance().getTime().getTime() - baseTime.getTime();
    }

    long getTimeSinceLastHit() {
        // Returns -1 until addCacheHit has run once; after that, the ms since the last hit.
        if (lastHit == null) {
            return -1;
        }

        return Calendar.getInstance().getTime().getTime() - lastHit.getTime();
    }

    boolean getIsTrusted() {
        return isTrusted;
    }

    void setIsTrusted(boolean it) {
        isTrusted = it;
    }
}
