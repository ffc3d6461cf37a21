package com.priritia.fileSystem.implementations.pririTiaCache;

import java.util.Iterator;

/**
 * 
 * Cache is the interface to all PririTia Cache implementations.
 * An implementation will store/retrieve key/item pairs, delete and set
 * the policy to be used. 
 */
public interface Cache 
{
	/**
	 * 
	 * @return the cache name.
	 */
    public String getName();
	
	/**
	 * Hard and soft size limits, plus a flag saying whether size limiting applies.
	 */
	public void setSize(long softLimit, long hardLimit, boolean isSizeLimited);
	
	public void setMaxEntryCount(long maxEntryCount);
	
    /**
     * Specifies the policy type to use.
     */
    public void setCachePolicy(String policy) throws CacheException;
	
    public boolean putItem(Object key, Object item, long lockTime);
	
    public Object getItem(Object key);
	
	public boolean deleteItem(Object key);
	
	public boolean isTrusted(Object key);
	public void setIsTrusted(Object key, boolean isTrusted);
	
	public void setIsWatched(Object key, boolean isWatched);
	public boolean isWatched(Object key);
	
	public boolean isItemCached(Object key);
	
	public boolean purge();
	
	/**
	 * The flag says whether the caller intends to modify the cache while iterating.
	 */
	public Iterator iterator(boolean modify);
	
	public void stop();
	
	/**
	 * Listeners get add, remove and trusted-mark events. ReadCachePolicy uses the add events to
	 * queue keys for eviction.
	 */
	public void addCacheListener(CacheListener cacheListener);
	public void removeCacheListener(CacheListener cacheListener);
}
