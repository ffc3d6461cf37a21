/*
 * Evicts entries from a ReadCacheImpl through the whirlycott maintenance hook. The expected setup
 * order is setCache, then setConfiguration, which reads the hard limit and derives the soft one.
 * Then comes setReadCacheImpl, which sizes a priority queue from that limit, orders it with
 * ReadCacheComparator and registers this object as a listener. After that, addedToCache queues
 * each new key, and performMaintenance polls keys from the head of the queue to delete them.
 */
package com.priritia.fileSystem.implementations.pririTiaCache.implementations;

import com.whirlycott.cache.CacheConfiguration;
import com.whirlycott.cache.CacheMaintenancePolicy;
import com.whirlycott.cache.ManagedCache;

import edu.emory.mathcs.backport.java.util.concurrent.PriorityBlockingQueue;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maintenance policy of the read cache: once the cache grows beyond the hard
 * limit, entries are taken from the queue and removed until the size is back
 * at the soft limit.
 */
public class ReadCachePolicy
        implements com.priritia.fileSystem.implementations.pririTiaCache.CacheListener, CacheMaintenancePolicy {

    /**
     * Minimum age in ms, counted from the item's added time, before maintenance may delete it.
     */
    private static int MIN_TTL_MS = 400;

    private static final Log LOGGER = LogFactory.getLog(ReadCachePolicy.class);
    private ReadCacheImpl readCacheImpl = null;
    private ManagedCache managedCache = null;

    private int maxSizeSoft;
    private int maxSizeHard;

    private PriorityBlockingQueue elementQueue = null;

    private String cacheName = null;

    /**
     * True only while the eviction loop runs; the finally block clears it even after an exception.
     */
    private boolean doingMaintenance;

    public synchronized void performMaintenance() {

        try {
            if (this.elementQueue == null || this.elementQueue.isEmpty()) {
                return;
            }

            int currentSize = this.readCacheImpl.getSize();
            // A size equal to the hard limit does nothing; eviction starts at the hard limit plus
            // one.
            if (currentSize <= this.maxSizeHard) {
                return;
            }

            // Example: hard 100, soft 80, size 110 gives 30; the loop runs while the count is 0 or
            // more, so up to 31 keys are deleted in this pass.
            int removeCount = currentSize - this.maxSizeSoft;

            LOGGER.debug("ReadCachePolicy.performing_maintenance: removing: " +
                    removeCount + ", currentSize=" + currentSize +
                    ", maxSizeSoft=" + this.maxSizeSoft +
                    ", maxSizeHard=" + this.maxSizeHard);

            // The queue size is read once, so each key present at the start is polled at most
            // once; young keys are put back only after the loop.
            int queueSize = this.elementQueue.size();
            int testCount = 0;
            ArrayList persistEles = new ArrayList();

            doingMaintenance = true;
            Object key;

            long now = System.currentTimeMillis();
            while ((removeCount >= 0) && (testCount < queueSize)) {
                key = this.elementQueue.poll();

                ManagedItem item = this.readCacheImpl.getReadCacheItem(key);

                // items younger than MIN_TTL_MS are put back into the queue; missing keys are dropped
                if ((item != null) && (now - item.getAdded()) > MIN_TTL_MS) {
                    this.readCacheImpl.deleteItem(key);
                    removeCount--;
                } else if (item != null) {
                    persistEles.add(key);
                }
                testCount++;
            }
            if (!persistEles.isEmpty()) {
                this.elementQueue.addAll(persistEles);
            }
            LOGGER.debug("ReadCachePolicy.performing_maintenance DONE");
        } catch (Exception ex) {
            // Errors are logged and swallowed, so the caller of performMaintenance never sees
            // them.
            LOGGER.error("[performMaintenance] error: \"" + ex.getMessage() + "\"");
            ex.printStackTrace();
        }
        finally {
            doingMaintenance = false;
        }
    }

    /**
     * Empty: this policy expires nothing by time; its eviction is size-based in
     * performMaintenance.
     */
    public synchronized void expireItems() {
    }

    public void setCache(ManagedCache cache) {
        assert cache != null;

        this.managedCache = cache;
    }

    public void setConfiguration(CacheConfiguration config) {
        assert config != null;

        try {
            assert this.managedCache != null;

            this.maxSizeHard = config.getMaxSize();
            // The soft limit is 80% of the hard limit, truncated: 100 gives 80, 7 gives 5.
            this.maxSizeSoft = (int) ((float) this.maxSizeHard * 0.8f);

            this.cacheName = config.getName();

            LOGGER.debug("ReadCachePolicy.setConfiguration(): maxSizeSoft=" +
                    this.maxSizeSoft + ", maxSizeHard=" + this.maxSizeHard);
        } catch (Exception ex) {
            LOGGER.error("[setConfiguration] error: \"" + ex.getMessage() + "\"");
            ex.printStackTrace();
        }
    }

    public int getMaxSizeSoft() {
        return this.maxSizeSoft;
    }

    public int getMaxSizeHard() {
        return this.maxSizeHard;
    }

    public int getCurrentSize() {
        return this.readCacheImpl.getSize();
    }

    public void setReadCacheImpl(ReadCacheImpl impl) {
        this.readCacheImpl = impl;

        // The initial capacity is 130% of the hard limit, e.g. 130 for 100, so setConfiguration
        // must already have run; keys held by an earlier queue are discarded with it.
        this.elementQueue = new PriorityBlockingQueue(
                this.maxSizeHard + (int) ((float) this.maxSizeHard * 0.3f),
                new ReadCacheComparator(impl));

        impl.addCacheListener(this);
    }

    public ManagedCache getManagedCache() {
        return this.managedCache;
    }

    // CacheListener
    public void addedToCache(com.priritia.fileSystem.implementations.pririTiaCache.Cache cache, Object key, Object item) {
        // Keys are ignored until setConfiguration has set the name; the assert ties the cache to
        // the configured name.
        if (this.cacheName != null) {
            if (this.elementQueue == null) {
                return;  // setReadCacheImpl has not been called yet
            }
            assert this.cacheName.equals(cache.getName());

            this.elementQueue.offer(key);
        }
    }

    /**
     * Removed keys stay in the queue; performMaintenance drops them when the lookup returns null.
     */
    public void removedFromCache(com.priritia.fileSystem.implementations.pririTiaCache.Cache cache, Object key, Object item) {
    }

    public void markedTrustedInCache(com.priritia.fileSystem.implementations.pririTiaCache.Cache cache, Object key, Object item) {
    }

    public void markedWatchedInCache(com.priritia.fileSystem.implementations.pririTiaCache.Cache cache, Object key, Object item, boolean watched) {
    }

}
