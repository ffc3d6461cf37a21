/*
 * Callbacks a Cache sends on adding, removing or trusting an item, with cache, key and item.
 */
package com.priritia.fileSystem.implementations.pririTiaCache;

public interface CacheListener 
{
	  public void addedToCache(Cache cache, Object key, Object item);
	  public void removedFromCache(Cache cache, Object key, Object item);
	  public void markedTrustedInCache(Cache cache, Object key, Object item);
}
