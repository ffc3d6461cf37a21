package com.priritia.fileSystem.implementations.c;

import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;

import java.util.Iterator;
import java.util.List;

/**
 * This interface defines methods that are used to determine if the instance 
 * cache can satisfy requests for items, by answering if the item is 
 * contained within the cache.
 *
 */
public interface DirectoryCache {

    /**
     * This method is used to obtain the name of the cache being used to 
     * store the cacheable data.
     * 
     * @return 
     *             The name of the cache for this instance
     */
    public String getCacheName();
    
    /**
     * This method is used to add a response item to the cache. If the item is
     * already cached and it is invalidated, then the item is updated.
     *
     * @param fileAction
     */
    public void addChildCachedItem(PririTiaFileAction fileAction);

    /**
     * This method is used to remove a child item in the cache.
     *
     * @param fileAction
     */
    public void removeChildCachedItem(PririTiaFileAction fileAction);
    
    /**
     * This method is used to check if there is item for the given identifier
     * in the cache.
     *
     * @param fileAction
     * @return
     */
    public boolean containsChildItem(PririTiaFileAction fileAction);
    
    /**
     * This method is used to determine if the cache has information for the
     * particular item that is being requested that is not invalidated. If it
     * does have cached information, then a response is created based on 
     * cached data and is returned to the requester of the item. If the item is
     * not in the cache or it is invalid, then it is added to the list of items
     * that the caller needs to request.
     *
     * @param requestFileAction
     * @param missingChildItemRequests
     * @return
     */
    public PririTiaFileAction getCachedChildItem(PririTiaFileAction requestFileAction,
                                               List missingChildItemRequests);
    
    /**
     * This method is used to invalidate an existing item in the cache.
     * 
     * @param fileAction 
    */
    public void invalidateCachedChildItems(PririTiaFileAction fileAction);

    /**
     * This method is used to get an iterator for all the items in the cache.
     *
     * @return
     */
    public Iterator cacheKeyIterator();

    /**
     * This method is used to clear all items from the cache.
     */
    public void clear();

    /**
     * This method is used to check if the DirectoryCache is empty.
     * 
     * @return true if empty, false if not
     */
    public boolean isEmpty();
    
    /**
     * This method is used to mark all items in the cache are invalid.
     * 
     */
    public void markAllUntrusted();
    
    /**
     * This method is used to mark all items in the cache are NOT being 
     * watched for changes. 
     * 
     */
    public void markAllUnwatched();

    /**
     * This method is used to manage the contents of the instance child cache
     * when a change notification occurs that affects the parent directory of
     * a child file. Based on the notification action, the cached response for
     * the parent directory is either invalidated or updated.
     *
     * @param changeNotifyAction
     * @return true if valid action, false if invalid action
     */
    public boolean handleChangeNotification(PririTiaFileAction changeNotifyAction);
    
}
