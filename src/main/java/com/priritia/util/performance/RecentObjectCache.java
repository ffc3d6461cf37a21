/*
 * Maps keys to values stamped with their insertion time, and treats any entry older than maxAge
 * milliseconds as absent. get removes a stale entry when it finds one. put sweeps the whole map at
 * most once per maxAge interval, so entries that are never read again still get dropped.
 */
package com.priritia.util.performance;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class RecentObjectCache 
{
	private long lastPurgeTime = 0L;
	private int maxAge;
	private Map cache;
	
	public RecentObjectCache(int maxAgeInMillis, int initialAllocatedSize)
	{
		this.cache = new Hashtable(initialAllocatedSize);
		this.maxAge = maxAgeInMillis;
	}
	
	public Object get(Object key)
	{
		CacheWrapper cacheWrapper = (CacheWrapper)cache.get(key);
		if (cacheWrapper == null)
		{
			return null;
		}
		else if ((System.currentTimeMillis() - cacheWrapper.getTimestamp()) > maxAge)
		{
			cache.remove(key);
			return null;
		}
		else
		{
			return cacheWrapper.getValue();
		}
	}
	
	public void put(Object key, Object value)
	{
		cache.put(key, new CacheWrapper(value));
		// lastPurgeTime starts at 0, so the first put always sweeps. For example, with maxAge
		// 1000, a put at t=5000 sweeps and records 5000; later puts skip the sweep until after
		// t=6000.
		if ((System.currentTimeMillis() - lastPurgeTime) > maxAge)
		{
			clearOldData();
			lastPurgeTime = System.currentTimeMillis();
		}		
	}
	
	public void clear()
	{
		cache.clear();
	}
	
	private void clearOldData()
	{
		Iterator it;
		Map.Entry entry;
		CacheWrapper cacheWrapper;
		// Hashtable methods lock on the table itself, so holding that lock keeps other calls out
		// while the iterator walks the entries.
		synchronized(cache)
		{
			it = cache.entrySet().iterator();
			while (it.hasNext())
			{
				entry = (Map.Entry) it.next();
				cacheWrapper = (CacheWrapper)entry.getValue();
				if ((System.currentTimeMillis() - cacheWrapper.getTimestamp()) > maxAge)
				{
					it.remove();
				}
			}		
		}
	}
	
	private static class CacheWrapper
	{
		private long timestamp;
		private Object value;
		
		/**
		 * The timestamp is taken when the wrapper is built, so putting an existing key again
		 * restarts that entry's age.
		 */
		public CacheWrapper(Object value)
		{
			this.value = value;
			this.timestamp = System.currentTimeMillis();
		}
		
		public long getTimestamp()
		{
			return this.timestamp;
		}

		public Object getValue()
		{
			return this.value;
		}		
	}
	
}
