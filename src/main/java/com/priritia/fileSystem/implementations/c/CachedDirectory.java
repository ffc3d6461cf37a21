package com.priritia.fileSystem.implementations.c;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.MoveChangeNotification;
import com.priritia.util.concurrent.SafeIterator;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Tracks the keys this directory has put into the shared named cache, so that clear and the
 * markAll methods touch only those entries. The entries themselves can expire or be deleted
 * elsewhere, so this set can hold keys whose items are gone.
 */
public class CachedDirectory implements DirectoryCache {

    private static Logger log = LoggerFactory.getLogger(CachedDirectory.class);
    String path;
    /**
     * Wrapped as a synchronized set because it is read and changed from several methods without
     * any other locking.
     */
    Set dirCacheKeys = Collections.synchronizedSet(new HashSet());
    String cacheName;

    public CachedDirectory(String dirPath, String nameOfCache) {
        this.path = dirPath;
        this.cacheName = nameOfCache;
    }

    
    public String getCacheName() {
        return this.cacheName;
    }
    
    public String getPath() {
        return this.path;
    }

    public void setpath(String dirPath) {
        this.path = dirPath;
    }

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
            List missingChildItemRequests) {
        PririTiaFileAction cachedAction = null;
        // Request and response types map to the same key, so a request finds the response stored
        // for it.
        Long key = CacheKeys.makeKey(requestFileAction);
        // Only keys recorded by this directory are looked up, even if the named cache holds the
        // item under another directory.
        if (this.dirCacheKeys.contains(key)) {
            com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr =
                    CachedDeviceManager.getInstance().getCacheManager();
            com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(this.cacheName);
            if (cache != null) {
                Object responseAction = cache.getItem(key);
                // An entry marked untrusted keeps its key here, so addChildCachedItem can later
                // refresh it in place.
                if (responseAction != null && cache.isTrusted(key)) {
                    // The copy takes the request's action ID so the reply matches the caller's
                    // request, and the cached item is not handed out.
                    cachedAction = copyResponseAction((PririTiaFileAction)responseAction, requestFileAction);
                    log.debug("Directory Cache hit for path: " + requestFileAction.getFile().getPathName());
                } else if (responseAction == null) {
                    log.debug("Directory Cache miss, no longer in cache, for path: " + requestFileAction.getFile().getPathName());
                    // The item has expired or been deleted from the shared cache, so the local key
                    // set is brought back in line with it.
                    this.dirCacheKeys.remove(key);
                }
            }
        }
        // Null covers a missing cache, a missing item and an untrusted item alike. The caller gets
        // null and the request is added to its list.
        if (cachedAction == null) {
            missingChildItemRequests.add(requestFileAction);
        }
        return cachedAction;
    }

    /**
     * This method is used to add a response item to the cache. If the item is
     * already cached and it is invalidated, then the item is updated.
     *
     * @param fileAction
     */
    public void addChildCachedItem(PririTiaFileAction fileAction) {
        com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr =
                CachedDeviceManager.getInstance().getCacheManager();
        com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(this.cacheName);
        if (cache != null) {
            Long key = CacheKeys.makeKey(fileAction);
            Object cachedItem = cache.getItem(key);
            // A trusted item already in the cache is left as it is, and only new or untrusted
            // entries are written.
            if (cachedItem == null) {
                // A copy is stored so later changes to the caller's object do not alter the cached
                // response.
                cache.putItem(key, copyResponseAction(fileAction), 60000L);
                cache.setIsTrusted(key, true);
                log.debug("Added Directory response to cache for path: " + fileAction.getFile().getPathName() + " FileAction: " + fileAction);
            } else if (cache.isTrusted(key) == false) {
                cache.putItem(key, copyResponseAction(fileAction), 60000L);
                log.debug("Refreshed Directory response in cache for path: " + fileAction.getFile().getPathName() + " FileAction: " + fileAction);
            }
            // Keys are recorded only when the named cache exists, so containsChildItem stays false
            // when there is no cache.
            if (this.dirCacheKeys.contains(key) == false) {
                this.dirCacheKeys.add(key);
            }
        }
    }

    /**
     * This method is used to remove a child item in the cache.
     *
     * @param fileAction
     */
    public void removeChildCachedItem(PririTiaFileAction fileAction) {
        Long key = CacheKeys.makeKey(fileAction);
        com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr =
                CachedDeviceManager.getInstance().getCacheManager();
        com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(this.cacheName);
        if (cache != null) {
            if (cache.isItemCached(key))   {
                cache.deleteItem(key);
                log.debug("Deleted Directory response from cache for path: " + fileAction.getFile().getPathName());
            }
        }
        // The local key is dropped even when the named cache is missing.
        if (this.dirCacheKeys.contains(key)) {
            this.dirCacheKeys.remove(key);
        }
        
    }
    
    /**
     * This method is used to invalidate an existing item in the cache.
     * 
     * @param invalidateAction 
    */
    public void invalidateCachedChildItems(PririTiaFileAction invalidateAction) {
        PririTiaFileAction fileAction = invalidateAction;
        // Any other action type is turned into a child-list request for the same file, so it is
        // the listing (key type 51) that gets invalidated.
        if (fileAction.getFileActionType() != FileActionType.GETCHILDLISTREQUEST_TYPE &&
            fileAction.getFileActionType() != FileActionType.GETCHILDLISTRESPONSE_TYPE) {
            fileAction = new GetChildListRequest(invalidateAction.getFile(), "", 0, 0, (short) 0);
        }
        Long key = CacheKeys.makeKey(fileAction);
        com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr =
                CachedDeviceManager.getInstance().getCacheManager();
        com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(this.cacheName);        
        if (cache != null) {
            if (cache.isItemCached(key))   {
                cache.setIsTrusted(key, false);
            } else {
                // If the file itself has no listing, the parent directory's listing is invalidated
                // instead, because that listing holds this file's info.
                if (fileAction.getFile().getParent() != null) {
                    fileAction = new GetChildListRequest(fileAction.getFile().getParent(), "", 0, 0, (short) 0);
                    key = CacheKeys.makeKey(fileAction);
                    if (cache.isItemCached(key))   {
                        cache.setIsTrusted(key, false);
                    }
                }
            }
        }
    }

    /**
     * This method is used to check if there is item for the given identifier
     * in the cache.
     *
     * @param fileAction
     * @return
     */
    public boolean containsChildItem(PririTiaFileAction fileAction) {
            // Checks only the local key set, not the cache, so this can return true for an item
            // that has expired.
            Long key = CacheKeys.makeKey(fileAction);
            return this.dirCacheKeys.contains(key);
    }

    /**
     * This method is used to get an iterator for all the items in the cache.
     *
     * @return
     */
    public Iterator cacheKeyIterator() {
        return new SafeIterator(this.dirCacheKeys, this.dirCacheKeys.iterator());
    }

    /**
     * This method is used to clear all items from the cache.
     */
    public void clear() {
        com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr =
                CachedDeviceManager.getInstance().getCacheManager();
        com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(this.cacheName);
        if (cache != null) {
            // Walks only this directory's keys, because the named cache may be shared with other
            // directories.
            Iterator iter = cacheKeyIterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                if (cache.isItemCached(key))   {
                    cache.deleteItem(key);
                }
            }
        }
        // Cleared even when the named cache is missing, so the object always ends up empty.
        this.dirCacheKeys.clear();
    }

    /**
     * This method is used to mark all items in the cache are invalid.
     * 
     */
    public void markAllUntrusted() {
        com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr =
                CachedDeviceManager.getInstance().getCacheManager();
        com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(this.cacheName);
        if (cache != null) {
            Iterator iter = cacheKeyIterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                if (cache.isItemCached(key))   {
                    cache.setIsTrusted(key, false);
                }
            }
        }
    }

    /**
     * This method is used to mark all items in the cache are NOT being 
     * watched for changes. 
     * 
     */
    public void markAllUnwatched() {
        com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr =
                CachedDeviceManager.getInstance().getCacheManager();
        com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(this.cacheName);
        if (cache != null) {
            Iterator iter = cacheKeyIterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                if (cache.isItemCached(key))   {
                    cache.setIsWatched(key, false);
                }
            }
        }
    }

    /**
     * This method is used to make a copy of a cacheable response action.
     *
     * @param responseAction
     * @return
     */
    public PririTiaFileAction copyResponseAction(PririTiaFileAction responseAction) {
        PririTiaFileAction actionCopy = null;
        if (responseAction instanceof GetChildListResponse) {
            actionCopy = new GetChildListResponse((GetChildListResponse) responseAction);
        } else if (responseAction instanceof GetFileInfoResponse) {
            actionCopy = new GetFileInfoResponse((GetFileInfoResponse) responseAction);
        }
        return actionCopy;
    }


    /**
     * This method is used to make a copy of a cacheable response action.
     *
     * @param responseAction
     * @param requestAction
     * @return
     */
    public PririTiaFileAction copyResponseAction(PririTiaFileAction responseAction, PririTiaFileAction requestAction) {
        PririTiaFileAction actionCopy = null;
        if (responseAction instanceof GetChildListResponse) {
            actionCopy = new GetChildListResponse((GetChildListResponse) responseAction, requestAction.getActionID());
        } else if (responseAction instanceof GetFileInfoResponse) {
            actionCopy = new GetFileInfoResponse((GetFileInfoResponse) responseAction, requestAction.getActionID());
        }
        return actionCopy;
    }
    
    /**
     * This method is used to manage the contents of the instance child cache
     * when a change notification occurs that affects the parent directory of
     * a child file. Based on the notification action, the cached response for
     * the parent directory is either invalidated or updated.
     *
     * @param changeNotifyAction
     * @return true if valid action, false if invalid action
     */
    public boolean handleChangeNotification(PririTiaFileAction changeNotifyAction) {
        boolean isValid = true;
        // The change is applied to the parent's cached child listing, which is keyed as type 51 on
        // the parent file.
        CachedDeviceManager cdMgr = CachedDeviceManager.getInstance();
        com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cacheMgr =
                cdMgr.getCacheManager();
        com.priritia.fileSystem.implementations.pririTiaCache.Cache cache = cacheMgr.getCache(this.cacheName);
        if (cache != null) {
            if (changeNotifyAction.getFile().getParent() != null) {
                Long key = CacheKeys.makeKey(51, changeNotifyAction.getFile().getParent());
                if (this.dirCacheKeys.contains(key)) {
                    PririTiaFileAction responseAction = (PririTiaFileAction) cache.getItem(key);

                    if (responseAction != null) {
                        // Types 9 and 18 edit the cached listing directly. Types 6, 11 and 12 only
                        // mark it untrusted. Any other type changes nothing and returns true.
                        switch (changeNotifyAction.getFileActionType()) {
                            case FileActionType.DELETECHANGENOTIFICATION_TYPE:
                               case FileActionType.MOVECHANGENOTIFICATION_TYPE:
                                   {
                                // This cast assumes a type 51 key always holds a
                                // GetChildListResponse.
                                GetChildListResponse response = (GetChildListResponse) responseAction;
                                List children = response.getPririTiaFileList();
                                if (children != null && children.isEmpty() == false) {
                                    Iterator iter = children.iterator();
                                    GetFileInfoResponse infoResponse = null;
                                    // idx is the matched child's position, because it is
                                    // incremented only after a non-match. A renamed entry goes
                                    // back into that same slot.
                                    int idx = 0;
                                    while (iter.hasNext()) {
                                        GetFileInfoResponse childResponse = (GetFileInfoResponse) iter.next();
                                        if (childResponse.getFile().getPathName().equals(changeNotifyAction.getFile().getPathName())) {
                                            infoResponse = childResponse;
                                            // Removes the entry from the cached list object
                                            // itself, so the change takes effect even when putItem
                                            // is not called again.
                                            iter.remove();
                                            break;
                                        }
                                        idx++;
                                    }
                                    if (infoResponse != null) {
                                        if (changeNotifyAction.getFileActionType() == FileActionType.MOVECHANGENOTIFICATION_TYPE) {
                                            FileIdentifier newFileId = ((MoveChangeNotification)changeNotifyAction).getDestinationFileIdentifier();
                                            if(newFileId.getPathName() == null) {
                                                log.error("Rename Event: New File Path is NULL!!!");
                                            } else if(cdMgr.getParentDir(newFileId.getPathName()).equals(cdMgr.getParentDir(changeNotifyAction.getFile().getPathName())) &&
                                                      childListContainsFile(children, newFileId) == false) {
                                                // rename ONLY works if the file is being renamed in the same directory.
                                                GetFileInfoResponse newInfoResponse = new GetFileInfoResponse(infoResponse);
                                                newInfoResponse.setFile(newFileId);
                                                children.add(idx, newInfoResponse);
                                                // Storing the listing again gives it a new 60000
                                                // expiry, as addChildCachedItem does.
                                                cache.putItem(key, response, 60000L);
                                            }
                                        } else {
                                            CachedDevice cachedDevice = cdMgr.getCachedDevice(this.cacheName,
                                                                                                     cdMgr.extractDevice(changeNotifyAction));
                                            if (cachedDevice != null) {
                                                cachedDevice.removeCachedFileSystemEntity(changeNotifyAction);
                                                // If a deleted file had cached information, delete it from
                                                // the cache.
                                                key = CacheKeys.makeKey(51, changeNotifyAction.getFile());
                                                responseAction = (PririTiaFileAction) cache.getItem(key);
                                                if (responseAction != null) {
                                                    cache.deleteItem(key); 
                                                }
                                            }
                                        }
                                    }
                                }
                                // Returns false only when a 9 or 18 notice finds a cached listing
                                // with a null child list.
                                isValid = (children != null);
                                break;
                            }
                            case FileActionType.CREATECHANGENOTIFICATION_TYPE:
                               case FileActionType.FILEDATACHANGENOTIFICATION_TYPE :
                               case FileActionType.FILEINFOCHANGENOTIFICATION_TYPE : {
                                // For these types the listing is kept but marked untrusted, so the
                                // next getCachedChildItem treats it as a miss.
                                cache.setIsTrusted(key, false);
                                break;
                            }
                        }
                    }
                }
            }
            
        }
        return isValid;
    }
    
    /**
     * This method is used to check if the DirectoryCache is empty.
     * 
     * @return true if empty, false if not
     */
    public boolean isEmpty() {
        return this.dirCacheKeys.isEmpty();
    }
    
    protected boolean childListContainsFile(List children, FileIdentifier fileId) {
        boolean contains = false;
        Iterator iter = children.iterator();
        GetFileInfoResponse infoResponse = null;
        while (iter.hasNext()) {
            infoResponse = (GetFileInfoResponse) iter.next();
            // Matches on path name only, the same way handleChangeNotification finds the changed
            // child.
            if (infoResponse.getFile().getPathName().equals(fileId.getPathName())) {
                contains = true;
                break;
            }
        }
        return contains;
    }
}
