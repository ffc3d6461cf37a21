package com.priritia.fileSystem.implementations.pririTiaCache;

/**
 * CacheManager is responsible for creating and deleting Caches.
 */
public interface CacheManager
{
    /**
     * CacheManagerImpl returns null if the name already exists.
     */
    public Cache createCache(String cacheName);
	
	public Cache getCache(String cacheName);
	
	public void deleteCache(String cacheName);
	
	/**
	 * CacheManagerImpl throws this for an unknown name.
	 */
	public void purgeCache(String cacheName) throws CacheException;
	
	public void shutDown();
	
	public String[] getCacheNames();
}
