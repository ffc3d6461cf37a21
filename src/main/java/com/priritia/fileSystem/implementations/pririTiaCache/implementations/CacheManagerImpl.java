/*
 * Process-wide CacheManager that keeps caches by name in a static concurrent map. getInstance
 * creates the single instance on its first call, and that constructor creates the map, so the map
 * is null until then. createCache builds a ReadCacheImpl only for an unused name, and shutDown
 * calls stop on each cache.
 */
package com.priritia.fileSystem.implementations.pririTiaCache.implementations;

import com.priritia.fileSystem.implementations.pririTiaCache.Cache;
import com.priritia.fileSystem.implementations.pririTiaCache.CacheException;
import com.priritia.fileSystem.implementations.pririTiaCache.CacheManager;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CacheManagerImpl implements CacheManager 
{
    private static CacheManagerImpl singletonInstance = null;
    private static Map caches = null;
    private static int CACHELOCKRETRIES = 3;
    private static int CACHELOCKWAITTIME = 500;
    
    // singleton
    private CacheManagerImpl() 
    {
        caches = new ConcurrentHashMap();
    }

    private static void stop() 
    {
        if ( singletonInstance != null ) 
        {
        	Set keys = caches.keySet();
        	Iterator iter = keys.iterator();
        	while ( iter.hasNext() ) 
        	{
        		Cache cache = (Cache)caches.get(iter.next());
        		cache.stop();
        	}
        }
    }
  
    public Cache getCache(String cacheName) 
    {
        return (Cache)caches.get(cacheName);
    }
    
    public static CacheManagerImpl getInstance()
    {
    	if ( singletonInstance == null ) 
    	{
    		singletonInstance = new CacheManagerImpl();
    	}
    	return singletonInstance;
    }
    
    public void shutDown()
    {
    	stop();
    }
    
    public String[] getCacheNames()
    {
    	// Names come from a snapshot of the keys, each one a name given to createCache.
    	Object[] keys = caches.keySet().toArray();
    	String[] result = new String[keys.length];
    	
    	for ( int i = 0; i < keys.length; i++ ) {
    		result[i] = (String)keys[i];
    	}
    	return result;
    }
	
    public Cache createCache( String name ) 
    {
    	if ( this.getCache(name) == null ) {
	    	Cache newCache = new ReadCacheImpl(name);
	    	caches.put(name, newCache);
	    	return newCache;
    	} 
    	
    	// A taken name yields null rather than the existing cache; getCache returns that one.
    	return null;
    }

    public void purgeCache( String name ) throws CacheException 
    {
    	Cache cache = getCache(name);
		if (cache != null) {
			cache.purge();
		}
		else {
			// An unknown name is an error here, whereas deleteCache ignores it.
			throw new CacheException("Cache: "+name+" does not exist");
		}
    }
	
    public void deleteCache(String name) 
    {
		Cache cache = getCache(name);
		if (cache != null) {
			// The cache is purged before it is dropped from the map.
			cache.purge();
			caches.remove(name);
		}
    }
}
