package com.priritia.fileSystem.implementations.pririTiaCache.implementations;

import com.priritia.fileSystem.implementations.pririTiaCache.CacheListener;
import com.priritia.fileSystem.implementations.pririTiaCache.PolicyException;
import com.priritia.fileSystem.implementations.pririTiaCache.Cache;
import com.priritia.util.concurrent.SafeIterator;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.whirlycott.cache.CacheDecorator;
import com.whirlycott.cache.CacheException;
import com.whirlycott.cache.CacheMaintenancePolicy;
import com.whirlycott.cache.CacheManager;
import com.whirlycott.cache.ManagedCache;
import com.whirlycott.cache.impl.AbstractMapBackedCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** Generic class supporting read-cache mechanics. <br/>
 * This class covers the basic cache functions such as add, delete, and purge items, while hiding
 * the implementation of the cache from the user.
 *
 * It uses a resource cache from whirlycache and adds a thin layer of control logic, in addition to
 * adding the concept of controllable trusted, watched and locked status.
 * Cache items can be marked trusted[1].
 * Cache items can be marked watched[2], so that they are not evicted when they expire.
 * Cache items can be locked, so that they cannot be deleted and their trusted and watched status
 * cannot be changed.
 *
 * <pre>
 * [1] this is a property persisted in this implementation, and not the underlying whirly cache implementation
 * [2] items that are watched mean the user of the cache wants this item to be available for future access,
 *     in other words, these items will not be removed from the cache, even if they expire.
 * </pre>
 * @version $Id$
 */
public class ReadCacheImpl extends AbstractMapBackedCache implements Cache, ManagedCache
{
    /**
     * Shared logger for this class; failures below are mostly logged and swallowed rather than
     * rethrown.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(com.priritia.fileSystem.implementations.pririTiaCache.implementations.ReadCacheImpl.class);
    //---------------------------------------------------
    // private members
    //---------------------------------------------------
    private CacheDecorator readCacheDecorator = null;
    private String readCacheName = null;
    private CacheManager cacheManager = null;
    
    private CacheMaintenancePolicy policy;
    private boolean trimmingCache = false;
    private Object trimLock = new Object();
    private int maxSizeSoft;
    private int maxSizeHard;
    
    //---------------------------------------------------
    // cache listener infrastructure
    //---------------------------------------------------
    private final List cacheListenerList = Collections.synchronizedList(new ArrayList(10));
    /**
     * Action codes passed to informListeners. ACTION_MIN and ACTION_MAX bound the asserted range.
     * A new code needs ACTION_MAX raised and a case added in the switch, or it reaches the default
     * branch.
     */
    public final static int ACTION_MIN = 1;
    public final static int ACTION_ADDED = 1;
    public final static int ACTION_DELETED = 2;
    public final static int ACTION_TRUSTED = 3;
    public final static int ACTION_UNTRUSTED = 4;
    public final static int ACTION_WATCHED = 5;
    public final static int ACTION_UNWATCHED = 6;
    public final static int ACTION_MAX = 6;
    
    /**
     * A new cache starts in mostly-read mode.
     */
    private boolean isMostlyRead = true;
    
    /** sets up a read cache with the name provided as argument, as configured in the underlying cache manager.
     * Initialization errors are printed, and leave the cache without an underlying cache decorator.
     * @param readCacheName is the name of the cache as expected in the underlying cache handler.
     */
    public ReadCacheImpl(final String readCacheName) 
    {
        // Any CacheException here leaves readCacheDecorator null. Every later method asserts it is
        // non-null, so an instance whose setup failed must not be used.
        try
        {
            // A null or empty name is rejected before any lookup is made.
            if ((readCacheName == null) || (readCacheName.equals("")))
            {
                throw new CacheException("[ReadCacheImpl] exception: invalid read cache name \"" + readCacheName+ "\"");
            }
            
            // The name is stored before the lookups, so getName still returns it when a later step
            // fails.
            this.readCacheName = readCacheName;
            
            cacheManager = CacheManager.getInstance();
            if (cacheManager == null)
            {
                throw new CacheException("[ReadCacheImpl] exception: cache manager instance does not exist");
            }
            
            // A cache that is not a CacheDecorator throws ClassCastException. That is not a
            // CacheException, so it escapes the constructor instead of being caught below.
            readCacheDecorator = (CacheDecorator)cacheManager.getCache(readCacheName);
            if (readCacheDecorator == null)
            {
                throw new CacheException("[ReadCacheImpl] exception: read cache \"" + readCacheName + "\" not defined");
            }
            
            policy = getPolicy(readCacheDecorator);
            if (policy == null)
            {
                throw new CacheException("[ReadCacheImpl] exception: policy not defined");
            }
            
            ((ReadCachePolicy)policy).setReadCacheImpl(this);
            
            maxSizeHard = ((ReadCachePolicy)policy).getMaxSizeHard();
            maxSizeSoft = ((ReadCachePolicy)policy).getMaxSizeSoft();
        }
        catch (CacheException exception)
        {
            // This also clears a decorator that was already found, as when the policy is missing,
            // so a half set-up cache never runs with a null policy.
            readCacheDecorator = null;
            exception.printStackTrace();
        }
    }
    
    /** retrieves the name that was set to this cache at creation time.
     * @return the read cache name in string format.
     */
    public String getName()
    {
        return readCacheName;
    }
    
    /** accepts a new read cache size; currently only the arguments are validated.
     * @param initCacheSizeBytes - the starting suggested size in bytes for the read cache.
     * @param maxCacheSizeBytes - the maximum cache size in bytes for the read cache.
     * @param trimOrGrowCache - whether the cache should comply with the new size immediately.
     */
    public void setSize(long initCacheSizeBytes, long maxCacheSizeBytes, boolean trimOrGrowCache)
    {
        assert initCacheSizeBytes >= 0;
        assert maxCacheSizeBytes >= 0;
    }
    
    /** accepts a maximum number of entries for the read cache; currently only the argument is validated.
     * @param maxCacheEntries is the desired maximum number of entries.
     */
    public void setMaxEntryCount(long maxCacheEntries)
    {
        assert maxCacheEntries >= 0;
    }
    
    /** set a new cache policy for the read cache.
     * @param policy is the name of the new policy desired for this cache.
     * @throws PolicyException if the class specified in the argument is not a valid policy in the context of this cache.
     */
    public void setCachePolicy(final String policy) throws PolicyException
    {
        // The argument is compared to Class.toString(), which is "class " plus the fully qualified
        // name, with case ignored. For example, "class
        // com.priritia.fileSystem.implementations.pririTiaCache.implementations.ReadCachePolicy" is
        // accepted. A plain class name is rejected.
        if (policy.equalsIgnoreCase(ReadCachePolicy.class.toString()) == false)
        {
            throw new PolicyException("[setCachePolicy] exception: unknown policy");
        }
    }
    
    /** get the cache policy's name.
     * @return the name of this cache's policy.
     */
    public String getCachePolicy()
    {
        // This returns the same "class ..." form, so the result can be passed back to
        // setCachePolicy.
        return ReadCachePolicy.class.toString();
    }
    
    /** checks if the cache has grown over its hard size limit; if this is the case, the cache policy's
     * maintenance is scheduled in the background to trim the cache. Only one trim runs at a time.
     */
    private void trimCache()
    {
        try
        {
            // The check and the set happen under trimLock together, so concurrent puts schedule at
            // most one background trim.
            synchronized(trimLock)
            {
                if (trimmingCache == true)
                {
                    return;
                }
                trimmingCache = true;
            }
            
            // A trim is scheduled only when the size is strictly above the hard limit, while
            // putItem calls in at size >= maxSizeHard. With a hard limit of 100, size 100
            // schedules nothing and size 101 schedules a trim.
            if (readCacheDecorator.size() <= maxSizeHard)
            {
                trimmingCache = false;
                return;

            }
            
            // Maintenance runs off the caller's thread. The flag is cleared once
            // performMaintenance returns, which allows the next trim to be scheduled.
            Runnable runnable = new Runnable ()
            {
                public void run()
                {
                    try
                    {
                        policy.performMaintenance();
                    }
                    catch (Exception e)
                    {
                        LOGGER.error("[trimCache] exception:" + e.getMessage(), e);
                    }
                    finally
                    {
                        synchronized(trimLock)
                        {
                            trimmingCache = false;
                        }
                    }                
                }
            };
            WorkDistributor.getWorkDistributorSingleton().doWork(2, runnable);
        }
        catch (Exception exception)
        {
            LOGGER.error("[trimCache] error: \"" + exception.getMessage() + "\"");
            exception.printStackTrace();
        }
    }
    
    /** inserts an unlocked item in the read cache.
     * @param key is the key of the cache item.
     * @param object is the object to be added to cache, which the cache treats as a black box.
     * @param expires is how many milliseconds from time of insertion in the read cache to expire the object.
     * @return true.
     */
    public boolean putItem(Object key, Object object, long expires)
    {
        // The two-argument form always stores the item unlocked.
        return putItem(key, object, expires, false);
    }
    
    /** inserts an item in the read cache, replacing any existing item for the same key.
     * The new item is marked trusted.
     * @param key is the key of the cache item.
     * @param object is the object to be cached, considered a black box.
     * @param expires is the expiry time in milliseconds, measured from the moment this item has been added.
     * @param lock is true if the item must be locked in the cache.
     * @return true.
     */
    public boolean putItem(Object key, Object object, long expires, boolean lock)
    {
        assert key != null;
        assert object != null;
        assert expires >= 0;
        assert readCacheDecorator != null;
        
        ManagedItem readCacheItem = (ManagedItem)readCacheDecorator.retrieve(key);
        boolean isLocked = lock;
        // The size is read before the new item is stored. The trim runs asynchronously, so this
        // store always goes ahead and the cache can briefly exceed maxSizeHard.
        int currentSize = readCacheDecorator.size();
        if (currentSize >= maxSizeHard)
        {
            trimCache();
        }

            // Wall-clock milliseconds. The eviction predicate treats the item as expired once
            // added + expires is earlier than its reference time. With added 1000 and expires 500,
            // that is any time after 1500.
            long addedTimeMs = (Calendar.getInstance()).getTimeInMillis();
            readCacheItem = new ManagedItem(object, addedTimeMs, expires);
        
        // A fresh item replaces any previous one for this key. It is trusted, has count 1 and the
        // requested lock state. Flags set on the earlier item are not copied over.
        readCacheItem.setIsTrusted(true);
        readCacheItem.setCount(1);
        readCacheItem.setIsLocked(isLocked);
            // The expiry goes to whirlycache and is also kept inside the item, where the eviction
            // predicate reads it.
            readCacheDecorator.store(key, readCacheItem, expires);
        
        // Listeners receive the unwrapped object, not the ReadCacheItem wrapper.
        informListeners(ACTION_ADDED, key, readCacheItem.getItem());
        
        return true;
    }
    
    /** attempts to retrieve an object for a certain key from the read cache.
     * @param key is the key of the object we're trying to retrieve.
     * @return is the object associated to the key if the key was found in the read cache or null if the key did not exist.
     */
    public Object getItem(Object key)
    {
        assert key != null;
        assert readCacheDecorator != null;

        ManagedItem readCacheItem = null;
        
        try
        {
            readCacheItem = (ManagedItem)readCacheDecorator.retrieve(key);
            
            if (readCacheItem != null)
            {
                // A hit counter: putItem sets it to 1 and each successful getItem adds one.
                readCacheItem.setCount(readCacheItem.getCount()+1);
            }            
        }
        catch (Exception exception)
        {
            LOGGER.error("[getItem] error: " + exception.getMessage());
            exception.printStackTrace();
        }
        // null means either a miss or a retrieval error; callers cannot tell the two apart.
        return (readCacheItem == null) ? null : readCacheItem.getItem();
    }
    
    /** deletes an object from the cache.
     * @param key is the key associated with the cache object we want to delete.
     * @return true if the object was found unlocked and removed, or false otherwise.
     */
    @Override
    public boolean deleteItem(Object key)
    {
        assert key != null;
        assert readCacheDecorator != null;
        
        boolean status = false;
        ManagedItem readCacheItem = (ManagedItem)readCacheDecorator.retrieve(key);
        
        // An absent key and a locked item both yield false, and in neither case are listeners
        // told.
        if((readCacheItem != null) &&(!readCacheItem.isLocked()))
        {
            readCacheDecorator.remove(key);
            informListeners(ACTION_DELETED, key, readCacheItem.getItem());
            status = true;
            return status;
        }
        else
        {
            return false;
        }
    }
    
    /** retrieves the actual number of entries in the read cache.
     * @return the number of entries in the read cache.
     */
    public int getSize()
    {
        assert readCacheDecorator != null;
        return readCacheDecorator.size();
    }
    
    //-----------------------------------
    // CacheItem interface implementations
    //-----------------------------------
    /** retrieves the trusted status for a particular cache element.
     * @param key is the key of the cache element whose trusted status we want to know.
     * @return true if the cache element is trusted or false if it was untrusted.
     *         If the item did not exist, false is returned.
     */
    public boolean isTrusted(Object key)
    {
        assert key != null;
        assert readCacheDecorator != null;
        
        try
        {
            ManagedItem readCacheItem = (ManagedItem)readCacheDecorator.retrieve(key);
            
            return ((readCacheItem != null) && (readCacheItem.isTrusted()));            
        }
        catch (Exception exception)
        {
            LOGGER.error("[isTrusted] error: " + exception.getMessage());
            exception.printStackTrace();
            
            return false;
        }
    }
    
    /** sets the trusted status for a particular read cache element.
     * @param key is the cache item whose trusted status we want to set.
     * @param isTrusted is true if the cache element should be marked trusted.
     */
    public void setIsTrusted(Object key, boolean isTrusted)
    {
        assert key != null;
        assert readCacheDecorator != null;
        
        try
        {
            ManagedItem readCacheItem = (ManagedItem)readCacheDecorator.retrieve(key);
            // Absent keys and locked items are ignored silently, with no listener call.
            if (readCacheItem == null)
            {
                return;
            }
            else if (readCacheItem.isLocked())
            {
                // cannot modify trusted status for locked items.
                return;
            }
            
            readCacheItem.setIsTrusted(isTrusted);
            if (isTrusted == true)
            {
                informListeners(ACTION_TRUSTED, key, readCacheItem.getItem());
            }
            else
            {
                informListeners(ACTION_UNTRUSTED, key, readCacheItem.getItem());
            }
        }        
        catch (Exception exception)
        {
            LOGGER.error("[setIsTrusted] error: " + exception.getMessage());
            exception.printStackTrace();
        }
    }
    
    /** sets the watched status for a particular key in the cache.
     * @param key is the cache item we want to mark watched.
     * @param isWatched is true if the cache item should be marked watched, and false otherwise.
     */
    public void setIsWatched(Object key, boolean isWatched)
    {
        assert key != null;
        assert readCacheDecorator != null;
        
        try
        {
            ManagedItem readCacheItem = (ManagedItem)readCacheDecorator.retrieve(key);
            // As with trusted status, absent and locked items are left untouched and no listener
            // is told.
            if (readCacheItem == null)
            {
                return;
            }
            else if (readCacheItem.isLocked())
            {
                // cannot modify watched status for locked items.
                return;
            }
            
            readCacheItem.setIsWatched(isWatched);
            if (isWatched == true)
            {
                informListeners(ACTION_WATCHED, key, readCacheItem.getItem());
            }
            else
            {
                informListeners(ACTION_UNWATCHED, key, readCacheItem.getItem());
            }
        }
        catch (Exception exception)
        {
            LOGGER.error("[setIsWatched] error: " + exception.getMessage());
            exception.printStackTrace();
        }
    }
    
    /** determines if an item is watched or not.
     * @param key the key of the item to investigate.
     * @return true if the item is watched or false otherwise.
     */
    public boolean isWatched(Object key)
    {
        assert key != null;
        assert readCacheDecorator != null;
        
        try
        {
            ManagedItem readCacheItem = (ManagedItem)readCacheDecorator.retrieve(key);
            
            return ((readCacheItem != null) && (readCacheItem.isWatched()));            
        }
        
        catch (Exception exception)
        {
            LOGGER.error("[isWatched] error: " + exception.getMessage());
            exception.printStackTrace();
            
            return false;
        }
    }
    
    /** locks a particular item present in the cache.
     * @param key is the key of the item to be locked in the cache.
     * @return true if the operation succeeded or false otherwise.
     */
    public boolean lock(Object key)
    {
        assert key != null;
        assert readCacheDecorator != null;

        try
        {
            ManagedItem readCacheItem = (ManagedItem)readCacheDecorator.retrieve(key);
            if (readCacheItem == null)
            {
                return false;
            }
            
            // Locking notifies no listener. It only blocks deleteItem, setIsTrusted and
            // setIsWatched; putItem still replaces a locked item.
            readCacheItem.setIsLocked(true);
            return true;
        }
        catch (Exception exception)
        {
            LOGGER.error("[lock] error: " + exception.getMessage());
            exception.printStackTrace();
            
            return false;
        }
    }
    
    public boolean unlock(Object key)
    {
        assert key != null;
        assert readCacheDecorator != null;
        
        try
        {
            ManagedItem readCacheItem = (ManagedItem)readCacheDecorator.retrieve(key);
            if (readCacheItem == null)
            {
                return false;
            }
            
            // This returns true whenever the key exists, whether or not it was locked.
            readCacheItem.setIsLocked(false);
            return true;
        }
        catch (Exception exception)
        {
            LOGGER.error("[unLock] error: " + exception.getMessage());
            exception.printStackTrace();
            
            return false;
        }
    }
    
    public boolean isLocked(Object key)
    {
        assert key != null;
        assert readCacheDecorator != null;
        
        try
        {
            ManagedItem readCacheItem = (ManagedItem)readCacheDecorator.retrieve(key);
            if (readCacheItem == null)
            {
                return false;
            }
            
            return readCacheItem.isLocked();
        }
        catch (Exception exception)
        {
            LOGGER.error("[isWatched] error: " + exception.getMessage());
            exception.printStackTrace();
            
            return false;
        }
    }

    // ----------------------------------------------
    // data accelerator methods
    // ----------------------------------------------
    public boolean isItemCached(Object key)
    {
        assert key != null;
        assert readCacheDecorator != null;
        
        try
        {
            // Existence check only: unlike getItem, it does not add to the item's hit counter.
            return (readCacheDecorator.retrieve(key) != null);
        }
        catch (Exception exception)
        {
            LOGGER.error ("[isItemCached] error: " + exception.getMessage());
            exception.printStackTrace();
            
            return false;
        }
    }
    
    // -----------------------------------------------
    // compound methods
    // -----------------------------------------------
    
    /** purges all items from cache.
     * @return true.
     */
    public boolean purge()
    {
        assert readCacheDecorator != null;
        
        try
        {
            // Clearing ignores locks and sends no ACTION_DELETED, so locked items are also dropped
            // without notice.
            readCacheDecorator.clear();
        }
        catch (Exception exception)
        {
            LOGGER.error("[purge] error: " + exception.getMessage());
            exception.printStackTrace();            
        }
        return true;
    }
    
    /** returns an iterator over the set of keys for this read cache.
     * @param sorted is ignored.
     * @return the iterator over the set of keys, or null on error.
     */
    public Iterator iterator(boolean sorted)
    {
        try
        {
            // The sorted flag is not used; the order is whatever keySet yields.
            return new SafeIterator(this.keySet(), this.keySet().iterator()); 
        }
        catch (Exception exception)
        {
            LOGGER.error ("[iterator] error: " + exception.getMessage());
            exception.printStackTrace();
            return null;
        }
    }
    
    //------------------------------------------------
    // exposed Whirlycache features
    //------------------------------------------------
    public void stop()
    {
        assert cacheManager != null;
        
        try
        {
            // cacheManager is the instance from CacheManager.getInstance(), so this shuts down
            // that shared manager, not only this cache.
            cacheManager.shutdown();
        }
        catch (CacheException exception)
        {
            LOGGER.error ("[stop] error: " + exception.getMessage());
            exception.printStackTrace();
        }
    }
    
    //----------------------------------------------
    // cache listener infrastructure methods
    //----------------------------------------------
    public void addCacheListener(CacheListener cacheListener)
    {
        assert cacheListener != null;
        assert cacheListenerList != null;
        
        try
        {
            // Adding the same listener twice has no effect.
            if (cacheListenerList.contains(cacheListener) == false)
            {
                cacheListenerList.add(cacheListener);
            }
        }
        catch (Exception exception)
        {
            LOGGER.error ("[addCacheListener] error: " + exception.getMessage());
            exception.printStackTrace();
        }
    }
    
    public void removeCacheListener(CacheListener cacheListener)
    {
        assert cacheListener != null;
        assert cacheListenerList != null;
        
        try
        {
            // Removing a listener that is not registered is a no-op.
            if (cacheListenerList.contains(cacheListener) == true)
            {
                cacheListenerList.remove(cacheListener);
            }
        }
        catch (Exception exception)
        {
            LOGGER.error ("[removeCacheListener] error: " + exception.getMessage());
            exception.printStackTrace();
        }
    }
    
    public void informListeners(int action, Object key, Object object)
    {
        assert key != null;
        assert object != null;
        assert action >= ACTION_MIN;
        assert action <= ACTION_MAX;
        
        // The catch surrounds the whole loop. A listener that throws stops delivery to the
        // listeners after it, and the exception is only logged.
        try
        {
            if (cacheListenerList == null)
            {
                return;
            }
            Iterator iterator = new ArrayList(cacheListenerList).iterator() ;
            CacheListener cacheListener = null;
            while (iterator.hasNext() == true)
            {
                cacheListener = (CacheListener)iterator.next();
                
                switch (action)
                {
                    case ACTION_ADDED:
                    {
                        cacheListener.addedToCache(this, key, object);
                        break;
                    }
                    
                    case ACTION_DELETED:
                    {
                        cacheListener.removedFromCache(this, key, object);
                        break;
                    }
                    
                    case ACTION_TRUSTED:
                    case ACTION_UNTRUSTED:
                    {
                        cacheListener.markedTrustedInCache(this, key, object);
                        break;
                    }
                    
                    case ACTION_WATCHED:
                    {
                        cacheListener.markedTrustedInCache(this, key, object);
                        break;
                    }
                    
                    case ACTION_UNWATCHED:
                    {
                        cacheListener.markedTrustedInCache(this, key, object);
                        break;
                    }
                    
                    // This is reachable only when assertions are disabled. The exception is caught
                    // below and logged, not propagated.
                    default:
                    {
                        throw new CacheException("[informListeners] exception: unknown action");
                    }
                }
            }
        }
        catch (Exception exception)
        {
            LOGGER.error ("[informListeners] error: " + exception.getMessage());
            exception.printStackTrace();
        }
    }
    
    // ---------------------------------------------
    // protected methods
    // ---------------------------------------------
    // retrieves the internal cache item wrapper for a key, or null if absent.
    protected ManagedItem getReadCacheItem(Object key)
    {
        assert key != null;
        assert readCacheDecorator != null;

        try
        {
            return (ManagedItem)readCacheDecorator.retrieve(key);
        }
        catch (Exception exception)
        {
            LOGGER.error ("[getReadCacheItem] error: " + exception.getMessage());
            exception.printStackTrace();
            
            return null;
        }
    }
    
    //------------------------------------------------
    // mostly-read mode
    //------------------------------------------------
    private void setNotMostlyReadMode()
    {
    }
    
    private void setMostlyReadMode()
    {
    }
    
    /** retrieves whether this cache is flagged as operating in mostly-read mode.
     * @return the mostly-read flag.
     */
    public boolean isMostlyRead()
    {
        try
        {
            return isMostlyRead;
        }
        catch (Exception exception)
        {
            LOGGER.error("[isMostlyRead] error: " + exception.getMessage());
            exception.printStackTrace();
            
            return false;
        }
    }
    
    /** sets whether this cache is to operate in mostly-read mode.
     *@param isMostlyRead the new mostly-read flag.
     */
    public void setMostlyRead(final boolean isMostlyRead)
    {
        try
        {
            // The mode hooks run only when the flag actually changes; setting the same value again
            // only reassigns it.
            if (isMostlyRead == true && this.isMostlyRead == false)
            {
                setMostlyReadMode();
            }
            else if (isMostlyRead == false && this.isMostlyRead == true)
            {
                setNotMostlyReadMode();
            }
            
            this.isMostlyRead = isMostlyRead;
        }
        catch (Exception exception)
        {
            LOGGER.error("[setMostlyRead] error: " + exception.getMessage());
            exception.printStackTrace();
        }
    }

    /**
     * The decorator keeps its maintenance policy to itself (getPolicy is protected), so it is read
     * through reflection.
     */
    private static CacheMaintenancePolicy getPolicy(CacheDecorator decorator) throws CacheException
    {
        try
        {
            java.lang.reflect.Method getter = CacheDecorator.class.getDeclaredMethod("getPolicy", new Class[0]);
            getter.setAccessible(true);
            return (CacheMaintenancePolicy) getter.invoke(decorator, new Object[0]);
        }
        catch (Exception e)
        {
            throw new CacheException("[ReadCacheImpl] exception: policy not readable: " + e);
        }
    }
}
