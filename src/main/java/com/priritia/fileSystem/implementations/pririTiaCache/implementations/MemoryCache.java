package com.priritia.fileSystem.implementations.pririTiaCache.implementations;

import com.priritia.util.concurrent.SafeIterator;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * MemoryCache - MemoryBased cache.
 * NOTE: NOT COMPLETE/TESTED
 *
 * @todo MAYBE make sure we can complete all functions even when in-memory
 *
 */
public class MemoryCache
	implements com.priritia.fileSystem.implementations.pririTiaCache.Cache
{

	private static final int ADDED = 1;
	private static final int DELETED = 2;
	private static final int TRUSTED = 3;
	private static final int UNTRUSTED = 4;


	/**
	 * ConcurrentHashMap rejects null keys and values, so null input ends in an exception rather
	 * than a miss.
	 */
	Map cacheMap = new ConcurrentHashMap();
	List listeners = new ArrayList();
	String myName;
	long size;
	long maxSize;
	long maxEntries;

	/**
	 * Constructor.
	 * @param name cache name (used for some listeners)
	 */
	public MemoryCache(String name)
	{
		myName = name;
	}


	/*
	 * for the javadocs only!
	 * See b for details
	 */
	public String getName()
	{
		return myName;
	}


	/*
	 * for the javadocs only!
	 * See b for details
	 */
	public void setSize(long initialSize, long maxSize, boolean byteMode)
	{
		this.maxSize = maxSize;
		// I don't do grow cache mode ever
	}


	/*
	 * for the javadocs only!
	 * See b for details
	 */
	public void setMaxEntryCount(long maxEntryCount)
	{
		this.maxEntries = maxEntryCount;
	}


	/*
	 * for the javadocs only!
	 * See b for details
	 */
	public void setCachePolicy(String className) throws com.priritia.fileSystem.implementations.pririTiaCache.CacheException
	{
		// IS A NO OP HERE
	}


	/*
	 * for the javadocs only!
	 * See b for details
	 */
	public boolean putItem(Object key, Object o, long holdTime)
	{

		cacheMap.put(key, new SimpleCacheItem(o));
		informListeners(ADDED, key, o);
		return true;
	}


	/*
	 * for the javadocs only!
	 * See b for details
	 */
	public Object getItem(Object key)
	{
		SimpleCacheItem cacheItem = (SimpleCacheItem)cacheMap.get(key);

		if (cacheItem != null)
		{
			return cacheItem.getObject();
		}

		return null;
	}


	/*
	 * for the javadocs only!
	 * See b for details
	 */
	public boolean deleteItem(Object key)
	{
		// The map holds c wrappers, so DELETED listeners receive the wrapper, while ADDED
		// listeners got the raw object.
		Object o = cacheMap.remove(key);

		if (o != null)
		{
			informListeners(DELETED, key, o);
			return true;
		}

		return false;
	}


	/*
	 * for the javadocs only!
	 * See b for details
	 */
	public boolean isTrusted(Object key)
	{
		SimpleCacheItem cacheItem = (SimpleCacheItem)cacheMap.get(key);

		if (cacheItem != null)
		{
			return cacheItem.getIsTrusted();
		}

		return false;
	}


	/**
	 * Set the isTrusted state of the real underlying object.
	 *
	 * @param key key to identify item
	 * @param isTrusted  true if this should be trusted
	 */
	public void setIsTrusted(Object key, boolean isTrusted)
	{
		// An absent key is ignored and no listener is told.
		SimpleCacheItem cacheItem = (SimpleCacheItem)cacheMap.get(key);

		if (cacheItem != null)
		{
			cacheItem.setIsTrusted(isTrusted);

			if (isTrusted)
			{
				informListeners(TRUSTED, key, cacheItem.getObject());
			}
			else
			{
				informListeners(UNTRUSTED, key, cacheItem.getObject());
			}
		}
	}

	/*
	 * for the javadocs only!
	 * See b for details
	 */
	public void setIsWatched(Object key, boolean isWatched)
	{
		// IS A NO OP HERE
	}


	public boolean isWatched(Object key)
	{
		return false; // WE NEVER ALLOW WATCHING!!
	}


	/**
	 * Is this item in the cache ?
	 *
	 * @param key - key to cache item
	 * @return true if item is in the cache
	 */
	public boolean isItemCached(Object key)
	{
		return cacheMap.containsKey(key);
	}


	/**
	 * purge the cache.  Delete all items.
	 *
	 * @return true if cache successfully purged
	 */
	public boolean purge()
	{
		// Listeners are not told about purged entries.
		cacheMap.clear();
		return true;
	}


	/**
	 * The flag has no effect; keys come back in map order.
	 */
	public Iterator iterator(boolean addWatchedItemsToEndOnly)
	{
		return new SafeIterator(cacheMap.keySet(), cacheMap.keySet().iterator());
	}


	/*
	 * for the javadocs only!
	 * See b for details
	 */
	public void stop()
	{
		// NO SPECIAL SHUTDOWN LOGIC HERE
	}


	/*
	 * for the javadocs only!
	 * See b for details
	 */
	public void addCacheListener(com.priritia.fileSystem.implementations.pririTiaCache.CacheListener listener)
	{
		// Adding the same listener twice makes it hear each event twice.
		listeners.add(listener);
	}


	/*
	 * for the javadocs only!
	 * See b for details
	 */
	public void removeCacheListener(com.priritia.fileSystem.implementations.pririTiaCache.CacheListener listener)
	{
		if (listeners.contains(listener))
		{
			listeners.remove(listener);
		}
	} // removeCacheListener()

	/**
	 * Inform all listeners of the action taken
	 *
	 * @param method see static constants in this class
	 * @param key of the data item that got involved in the action
	 * @param item the data item that was updated in some way
	 */
	protected synchronized void informListeners(int method, Object key, Object item)
	{
		Iterator iter = listeners.iterator();

		while(iter.hasNext())
		{
			com.priritia.fileSystem.implementations.pririTiaCache.CacheListener curr = (com.priritia.fileSystem.implementations.pririTiaCache.CacheListener)iter.next();

			switch (method)
			{
				case ADDED:
					curr.addedToCache(this, key, item);
					break;

				case DELETED:
					curr.removedFromCache(this, key, item);
					break;

				case TRUSTED:
					curr.markedTrustedInCache(this, key, item);
					break;
			}
		}
	}

}
