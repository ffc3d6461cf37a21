/*
 * Caches file-info responses for one directory in a named cache looked up through
 * CachedDeviceManager on every call, and records the keys it adds in a synchronized list. Lookups
 * hand back a copy stamped with the caller's action ID, but only when the entry exists and is
 * trusted. Otherwise the request goes into the caller's list of missing items. Change
 * notifications mark entries untrusted or delete them, and a delete also marks the parent's
 * child-list entry untrusted. If the named cache is absent, each method does nothing to the cache.
 */
package com.priritia.fileSystem.implementations.c;

import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.concurrent.SafeIterator;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ChildItemCache
    implements DirectoryCache
{

    public ChildItemCache(String path, String cacheName)
    {
        // The list is synchronized because containsChildItem locks on it and cacheKeyIterator
        // wraps it, so callers on other threads share it. It holds Long keys.
        infoKeyList = Collections.synchronizedList(new ArrayList());
        this.path = path;
        this.cacheName = cacheName;
    }

    public String getCacheName()
    {
        return cacheName;
    }

    public String getPath()
    {
        return path;
    }

    public void setpath(String path)
    {
        this.path = path;
    }

    public PririTiaFileAction getCachedChildItem(PririTiaFileAction fileAction, List missingItemRequests)
    {
        PririTiaFileAction responseAction = null;
        Long key = null;
        com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr;
        com.priritia.fileSystem.implementations.pririTiaCache.Cache cache;
        // The cast runs before any lookup, so an action that is not a GetFileInfoRequest fails
        // here even when the cache is absent.
        GetFileInfoRequest infoRequest = (GetFileInfoRequest)fileAction;
        key = CacheKeys.makeKey(fileAction);
        cacheMgr = CachedDeviceManager.getInstance().getCacheManager();
        cache = cacheMgr.getCache(cacheName);
        Object cachedItem = null;
        if(cache != null)
        {
            cachedItem = cache.getItem(key);
            // An entry that is present but untrusted counts as a miss. The request is then queued
            // in missingItemRequests and null is returned, so the caller has to fetch it fresh.
            if(cachedItem != null && cache.isTrusted(key))
            {
                assert cachedItem instanceof GetFileInfoResponse;
                log.debug((new StringBuffer()).append("Got CachedItem: ").append(cachedItem).toString());
                // The copy carries the caller's action ID, and the stored instance stays inside
                // the cache.
                responseAction = copyAction((GetFileInfoResponse)cachedItem, fileAction.getActionID());
                log.debug((new StringBuffer()).append("File Info Cache hit for path: ").append(fileAction.getFile().getPathName()).toString());
            }
        }
        // A missing cache also lands here, so every request that is not a trusted hit is reported
        // back to the caller.
        if(responseAction == null)
            missingItemRequests.add(fileAction);
        return responseAction;
    }

    public void addChildCachedItem(PririTiaFileAction fileAction)
    {
        GetFileInfoResponse dataResponse = null;
        Long key = null;
        com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr;
        com.priritia.fileSystem.implementations.pririTiaCache.Cache cache;
        // The cast throws for any action that is not a GetFileInfoResponse, so only responses can
        // be stored.
        dataResponse = (GetFileInfoResponse)fileAction;
        key = CacheKeys.makeKey(fileAction);
        cacheMgr = CachedDeviceManager.getInstance().getCacheManager();
        cache = cacheMgr.getCache(cacheName);
        if(cache != null)
        {
            // A key joins infoKeyList only the first time it is cached. Replacing an entry
            // overwrites it in the cache without adding a duplicate key.
            if(cache.isItemCached(key))
                log.debug((new StringBuffer()).append("Replaced File Info response to cache for path: ").append(fileAction.getFile().getPathName()).toString());
            else
                infoKeyList.add(key);
            // A copy is stored, so later changes to the caller's response do not reach the cache.
            // The third argument is passed as 60000.
            cache.putItem(key, copyAction(dataResponse), 60000L);
        }
    }

    public void removeChildCachedItem(PririTiaFileAction fileAction)
    {
        // With an empty key list this returns at once, even if the cache holds an entry for the
        // key.
        if(infoKeyList.isEmpty())
            return;
        long numItems = 0L;
        int ii = 0;
        Long key = null;
        com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr;
        com.priritia.fileSystem.implementations.pririTiaCache.Cache cache;
        assert fileAction instanceof GetFileInfoResponse;
        key = CacheKeys.makeKey(fileAction);
        cacheMgr = CachedDeviceManager.getInstance().getCacheManager();
        cache = cacheMgr.getCache(cacheName);
        if(cache != null && cache.isItemCached(key))
        {
            cache.deleteItem(key);
            // After the delete, the list shrinks by its first entry.
            infoKeyList.remove(0);
            log.debug((new StringBuffer()).append("Deleted File Info response from cache for path: ").append(fileAction.getFile().getPathName()).toString());
        }
    }

    public void invalidateCachedChildItems(PririTiaFileAction fileAction)
    {
        long numItems = 0L;
        int ii = 0;
        Long key = null;
        com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr;
        com.priritia.fileSystem.implementations.pririTiaCache.Cache cache;
        // Any other action type is replaced by a file-info request for the same file, so the key
        // is built from a file-info action.
        if(fileAction.getFileActionType() != FileActionType.GETFILEINFOREQUEST_TYPE && fileAction.getFileActionType() != FileActionType.GETFILEINFORESPONSE_TYPE)
            fileAction = new GetFileInfoRequest(fileAction.getFile());
        key = CacheKeys.makeKey(fileAction);
        cacheMgr = CachedDeviceManager.getInstance().getCacheManager();
        cache = cacheMgr.getCache(cacheName);
        if(cache != null && cache.isItemCached(key))
        {
            // The entry stays in the cache, but getCachedChildItem now treats it as a miss.
            cache.setIsTrusted(key, false);
        }
    }

    public boolean containsChildItem(PririTiaFileAction fileAction)
    {
        synchronized(infoKeyList)
        {
            if(infoKeyList.isEmpty())
                return false;
            // Only the first key in the list is compared. With a list of [k1, k2] and a request
            // whose key is k2, this returns false.
            Long reqKey = CacheKeys.makeKey(fileAction);
            Long key = (Long)infoKeyList.get(0);
            return key.equals(reqKey);
        }
    }

    public List getUncachedChildItemRequests(PririTiaFileAction fileAction)
    {
        List remainingRequests;
        // The result is null when the first tracked key matches the request, and otherwise a
        // one-element list holding that request.
        if(!containsChildItem(fileAction))
        {
            remainingRequests = null;
            remainingRequests = new ArrayList();
            remainingRequests.add(fileAction);
        } else
        {
            remainingRequests = null;
        }
        return remainingRequests;
    }

    public void clear()
    {
        if(infoKeyList.isEmpty())
            return;
        com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr = CachedDeviceManager.getInstance().getCacheManager();
        com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(cacheName);
        if(cache != null)
        {
            // Only the first key's cache entry is deleted, and then the whole list is emptied.
            Long key = (Long)infoKeyList.get(0);
            if(cache.isItemCached(key))
                cache.deleteItem(key);
        }
        infoKeyList.clear();
    }

    public void markAllUntrusted()
    {
        if(!infoKeyList.isEmpty())
        {
            com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr = CachedDeviceManager.getInstance().getCacheManager();
            com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(cacheName);
            if(cache != null)
            {
                // Only the first tracked key is marked untrusted, and it is marked only if the
                // cache still holds it.
                Long key = (Long)infoKeyList.get(0);
                if(cache.isItemCached(key))
                    cache.setIsTrusted(key, false);
            }
        }
    }

    public void markAllUnwatched()
    {
        if(!infoKeyList.isEmpty())
        {
            com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr = CachedDeviceManager.getInstance().getCacheManager();
            com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(cacheName);
            if(cache != null)
            {
                // This is the same first-key rule as markAllUntrusted, but it clears the watched
                // flag instead.
                Long key = (Long)infoKeyList.get(0);
                if(cache.isItemCached(key))
                    cache.setIsWatched(key, false);
            }
        }
    }

    public GetFileInfoResponse copyAction(GetFileInfoResponse requestAction)
    {
        return new GetFileInfoResponse(requestAction);
    }

    public GetFileInfoResponse copyAction(GetFileInfoResponse requestAction, int actionID)
    {
        // The copy takes the given action ID, so the response matches the request it answers.
        return new GetFileInfoResponse(requestAction, actionID);
    }

    public Iterator cacheKeyIterator()
    {
        // SafeIterator receives both the list and its iterator.
        return new SafeIterator(infoKeyList, infoKeyList.iterator());
    }

    // Returns false when the notification reports the file as deleted.
    public boolean handleChangeNotification(PririTiaFileAction changeNotifyAction)
    {
        boolean childChanged = false;
        int changeType = changeNotifyAction.getFileActionType();
        Long key = null;
        com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr;
        com.priritia.fileSystem.implementations.pririTiaCache.Cache cache;
        PririTiaFileAction responseAction = null;
        // The key comes from code 53 and the notified file, with no action object involved.
        key = CacheKeys.makeKey(53, changeNotifyAction.getFile());
        cacheMgr = CachedDeviceManager.getInstance().getCacheManager();
        cache = cacheMgr.getCache(cacheName);
        if(cache != null)
        {
            responseAction = (PririTiaFileAction)cache.getItem(key);
            // Nothing happens unless the cached item is a file-info response.
            if(responseAction != null && responseAction.getFileActionType() == FileActionType.GETFILEINFORESPONSE_TYPE)
                if(changeType == FileActionType.FILEINFOCHANGENOTIFICATION_TYPE)
                {
                    cache.setIsTrusted(key, false);
                } else
                {
                    // Both deletes and moves drop the file's entry. Only deletes go on to the
                    // extra cleanup below.
                    if(changeType == FileActionType.DELETECHANGENOTIFICATION_TYPE || changeType == FileActionType.MOVECHANGENOTIFICATION_TYPE)
                    {
                        cache.deleteItem(key);
                        if(changeType == FileActionType.DELETECHANGENOTIFICATION_TYPE)
                        {
                            childChanged = true;
                            // A second entry for the same file, keyed with code 51, is removed if
                            // present.
                            key = CacheKeys.makeKey(51, changeNotifyAction.getFile());
                            responseAction = (PririTiaFileAction)cache.getItem(key);
                            if(responseAction != null)
                                cache.deleteItem(key);
                            if(changeNotifyAction.getFile().getParent() != null)
                            {
                                // The request uses an empty string and zero values, so the key is
                                // built the way this request would build it for the parent. That
                                // entry is then marked untrusted rather than deleted.
                                PririTiaFileAction childRequest = new GetChildListRequest(changeNotifyAction.getFile().getParent(), "", 0, 0, (short)0);
                                key = CacheKeys.makeKey(childRequest);
                                if(cache.isItemCached(key))
                                    cache.setIsTrusted(key, false);
                            }
                        }
                    }
                }
        }
        // This returns false only for a delete of a cached file-info response. Moves, info changes
        // and uncached files return true.
        return !childChanged;
    }

    public boolean isEmpty()
    {
        return infoKeyList.isEmpty();
    }

    /**
     * These are the keys added through addChildCachedItem. Package-private access lets other
     * classes in the package reach them directly.
     */
    List infoKeyList;
    String path;
    String cacheName;
    private static Logger log = LoggerFactory.getLogger(CachedFile.class);

}
