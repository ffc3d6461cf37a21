package com.priritia.fileSystem.implementations.pririTiaCache.implementations;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.whirlycott.cache.Item;

import java.util.Map;

import org.apache.commons.collections.Predicate;

/** determines whether a read cache item is a valid candidate for eviction based on certain properties.
 * This is currently used for read cache items that expired; watched items are never candidates.
 * @version: $Id$
 */
class ReadCachePredicate implements Predicate
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ReadCacheImpl.class);
    
    /**
     * Fixed at construction, so every entry checked by one predicate is judged against the same
     * instant.
     */
    private final long currentTime;

    public ReadCachePredicate(long currentTime)
    {
        this.currentTime = currentTime;
    }

    public boolean evaluate(Object object)
    {
        // Each entry must map to a whirlycache Item that wraps a ReadCacheItem; any other shape
        // throws ClassCastException.
        ManagedItem readCacheItem = (ManagedItem)(((Item)(((Map.Entry)object)).getValue()).getItem());

        assert readCacheItem != null;
        assert readCacheItem.getItem() != null;

        if (LOGGER.isDebugEnabled() == true)
        {
            LOGGER.debug(
                "ReadCacheComparator.evaluate(): " +
                "watched=" +  readCacheItem.isWatched() +
                ", trusted=" +readCacheItem.isTrusted() +
                ", expires=" + readCacheItem.getExpiry() + "ms" +
                ", added=" + readCacheItem.getAdded() +
                ", count=" + readCacheItem.getCount() +
                ", used=" + readCacheItem.getUsed() +
                ", object=\"" + readCacheItem.getItem().toString() + "\"");
        }

        // Watched items are never evicted, however long ago they expired.
        if (readCacheItem.isWatched() == true)
        {
            return false;
        }
        // The comparison is strict. With added 1000 and expiry 500, the item is evictable at a
        // reference time of 1501 but not 1500.
        return (readCacheItem.getExpiry() + readCacheItem.getAdded()) < currentTime;
    }
}
