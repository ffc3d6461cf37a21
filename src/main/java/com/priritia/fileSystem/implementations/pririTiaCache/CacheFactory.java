/*
 * Lazily created factory: getInstance keeps one CacheFactory, and getCacheManager returns the
 * shared CacheManagerImpl instance.
 */
package com.priritia.fileSystem.implementations.pririTiaCache;

import com.priritia.fileSystem.implementations.pririTiaCache.implementations.CacheManagerImpl;

public class CacheFactory 
{
	static CacheFactory myInstance = null;
	
	synchronized CacheFactory getInstance()
	{
		if ( myInstance == null ) {
			myInstance = new CacheFactory();
		}
		return myInstance;
	}
	
    CacheManager getCacheManager() 
    {
    	return CacheManagerImpl.getInstance();
    }
}
