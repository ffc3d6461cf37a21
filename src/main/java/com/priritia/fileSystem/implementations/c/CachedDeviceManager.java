package com.priritia.fileSystem.implementations.c;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.implementations.pririTiaCache.Cache;
import com.priritia.fileSystem.implementations.pririTiaCache.CacheManager;
import com.priritia.fileSystem.implementations.pririTiaCache.implementations.CacheManagerImpl;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class manages the cache state. It listens to the caches of the
 * configured pririTiaCacheManager.
 */
public class CachedDeviceManager implements com.priritia.fileSystem.implementations.c.CacheAgentListener, com.priritia.fileSystem.implementations.pririTiaCache.CacheListener {

   /**
    * Two maps kept in step: device name to its CachedDevice, and device name to the list of cache
    * names holding that device. addCachedDevice fills both together. purge clears both. A device
    * in the first map always has a list in the second, though the list can be empty.
    */
   Map cachedDeviceMap = new ConcurrentHashMap();
   Map deviceCacheMap = new ConcurrentHashMap();
   /**
    * Created lazily by getInstance. The constructor is public, so other instances can be built
    * over a different CacheManager.
    */
   static CachedDeviceManager myInstance = null;
   CacheManager priritiaCacheManager;

   // One minute.
   public static final int DEFAULTTIMETOTRUSTMS = 1000 * 60;


   private static Logger log = LoggerFactory.getLogger(CachedDeviceManager.class);


   /**
    * Registers as a listener only on the caches the manager names at construction time. Names that
    * resolve to a null cache are skipped.
    */
   public CachedDeviceManager(CacheManager cacheMgr) {

      this.priritiaCacheManager = cacheMgr;



      String[] cacheNames = cacheMgr.getCacheNames();
      for (int i = 0; i < cacheNames.length; i++) {
         Cache cache = cacheMgr.getCache(cacheNames[i]);
         if (cache == null) {
            continue;
         }
         
         // listen for events from the cache
         cache.addCacheListener(this);


      }
   }


   public static CachedDeviceManager getInstance() {

      if (myInstance == null) {
         myInstance = new CachedDeviceManager(CacheManagerImpl.getInstance());
      }

      return myInstance;

   }


   /**
    * Returns the existing device, or creates one and records it in both maps. Each cache name
    * appears at most once in a device's list.
    */
   public CachedDevice addCachedDevice(String cacheName, String deviceName) {

      CachedDevice cachedDevice = null;
      List cacheList = null;

      if ((cachedDevice = (CachedDevice) cachedDeviceMap.get(deviceName)) == null) {

         //never encountered before
         cachedDevice = new CachedDevice(deviceName);
         cachedDeviceMap.put(deviceName, cachedDevice);

         //make sure the device cache list has not already been created
         assert deviceCacheMap.get(deviceName) == null;
         cacheList = new ArrayList();

         cacheList.add(cacheName);
         deviceCacheMap.put(deviceName, cacheList);
      } else {

         cacheList = (List) deviceCacheMap.get(deviceName);
         assert cacheList != null;

         if (!cacheList.contains(cacheName)) {
            cacheList.add(cacheName);
         }
      }


      return cachedDevice;
   }


   /**
    * Only drops the cache name from the device's list. The CachedDevice stays in cachedDeviceMap
    * even when its list ends up empty, so isDeviceInCache then returns false while lookups still
    * find the device.
    */
   public void removeCachedDevice(String cacheName, String deviceName) {

      List cacheList = null;

      cacheList = (List) deviceCacheMap.get(deviceName);
      if (cacheList != null && cacheList.contains(cacheName)) {
         cacheList.remove(cacheName);
      }

      return;
   }


   /*
    * Get or create a CachedDevice
    */
   public CachedDevice getCachedDevice(String cacheName, String deviceName) {
      // Never returns null. An existing device that is not yet listed under this cache gets the
      // cache name added, and the same device is returned.
      CachedDevice device = null;

      device = (CachedDevice) cachedDeviceMap.get(deviceName);
      if (device == null) {
         //add a new entity to the cache
         log.debug("Creating a new Cached Device for device name: " + deviceName + " CachedDeviceManager.processFileActionResponses()");

         device = addCachedDevice(cacheName, deviceName);
      } else if (!isDeviceInCache(deviceName, cacheName)) {
         addCachedDevice(cacheName, deviceName);
      }


      return device;
   }


   public boolean isDeviceInCache(String deviceName, String cacheName) {
      List cacheList = null;
      cacheList = (List) deviceCacheMap.get(deviceName);
      if (cacheList != null) {
         return cacheList.contains(cacheName);
      }

      return false;
   }



   /**
    * Lookup only. Returns null when the path names no device or the device has never been seen.
    */
   public CachedDevice getCachedDeviceFromFileAction(PririTiaFileAction fileAction) {
      CachedDevice device = null;

      String deviceName = null;

      deviceName = extractDevice(fileAction);
      if (deviceName != null) {
         device = (CachedDevice) cachedDeviceMap.get(deviceName);
      }

      return device;
   }


   /*
    * This method will handle invalidations of cache entries via any fileActionRequests
    * that indicate the data will be changed.
    * 
    * 
    * (non-Javadoc)
    * 
    * @see com.priritia.fileSystem.implementations.c.FileActionProcessor#processFileActionRequest(com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction,
    * java.lang.String)
    */
   public void processFileActionRequest(PririTiaFileAction fileAction, String cacheName) {

      CachedDevice device = null;

      // Only the listed action types invalidate cached data. Every other type leaves the cache
      // untouched.
      int fileActionType = fileAction.getFileActionType();
      switch (fileActionType) {
         case FileActionType.CREATEFILEREQUEST_TYPE:
         case FileActionType.DELETEREQUEST_TYPE:
         case FileActionType.MOVEREQUEST_TYPE:
         case FileActionType.TRUNCATEFILEREQUEST_TYPE:
         case FileActionType.SETFILEDATAREQUEST_TYPE:
         case FileActionType.SETFILEINFOREQUEST_TYPE:

            //
            // these actions will change data in the device
            //
            String deviceName = null;

            deviceName = extractDevice(fileAction);

            if (deviceName != null) {

               FileIdentifier fileId = fileAction.getFile();

               //
               // Find the device in the tree
               //
               device = getCachedDevice(cacheName, deviceName);

               assert (fileId != null && fileId.getPathName() != null);

               // The device is created here if it is unknown, so even a first request registers it
               // under this cache.
               List cfsEntities = device.getCachedFileSystemEntities(fileAction, null, false);

               Iterator iter = cfsEntities.iterator();
               while (iter.hasNext()) {

                  DirectoryCache cfsEntity = (DirectoryCache) iter.next();

                  //
                  // Invalidate cached child items,these all may have changed due to the request
                  //
                  cfsEntity.invalidateCachedChildItems(fileAction);
               }

               WatchManager watchManager = WatchManager.getInstance();

               // a delete drops the watch on the path and all watches below it
               if (fileActionType == FileActionType.DELETEREQUEST_TYPE) {
                  if (watchManager.isWatched(fileId)) {
                     // Each removed watch is also unmarked on the device, so the device's watched
                     // set matches WatchManager.
                     List removedList = watchManager.removeWatchAndAllChildWatches(fileId, this, true);

                     Iterator iter1 = removedList.iterator();
                     while (iter1.hasNext()) {
                        FileIdentifier removedWatchFileId = (FileIdentifier) iter1.next();

                        device.markUnWatched(removedWatchFileId);
                     }
                  }

               }

            } else {

               log.error("File Action path does not contain a device name: " + fileAction);
            }

            break;

         default:
            // not interested in anything else
            break;
      }
   }


   /*
    * (non-Javadoc)
    * 
    * @see
    * com.priritia.fileSystem.implementations.c.FileActionProcessor#processFileActionResponse(
    * com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction, java.lang.String)
    */
   public void processFileActionResponse(PririTiaFileAction fileAction, String cacheName) {
      CachedDevice device = null;
      DirectoryCache cfsEntity = null;

      String deviceName = null;

      deviceName = extractDevice(fileAction);
      if (deviceName != null) {

         device = getCachedDevice(cacheName, deviceName);

         assert (fileAction.getFile() != null && fileAction.getFile().getPathName() != null);
         cfsEntity = device.getCachedFileSystemEntity(fileAction);

         // The factory yields null for action types it does not map. In that case the response is
         // not cached, and the error is logged in createCachedFileSystemEntity.
         if (cfsEntity == null) {
            //add a new entity to the cache
            cfsEntity = createCachedFileSystemEntity(device, fileAction, cacheName);
         }

         if (cfsEntity != null) {
            cfsEntity.addChildCachedItem(fileAction);
         }

      } else {

         log.error("File Action path does not contain a device name: " + fileAction);
      }
   }



   /**
    * @return Returns the priritiaCacheManager.
    */
   public CacheManager getCacheManager() {
      return priritiaCacheManager;
   }


   /*
    * Create the cached entity an trap certain fileActions that result in watches, creating those
    * watches inline here.
    */
   public DirectoryCache createCachedFileSystemEntity(CachedDevice device, PririTiaFileAction fileAction, String cacheName) {

      DirectoryCache cfsEntity = device.createCachedFileSystemEntity(fileAction, cacheName);
      if (cfsEntity == null) {
         log.error("Unexpected File Action, unable to create cached entity for: " + fileAction);

         // print a stack trace of the caller
         Exception ex = new Exception("File Action does not contain a device name");
         ex.printStackTrace();

         return null;
      }


      int fileActionType = fileAction.getFileActionType();

      WatchManager watchManager = WatchManager.getInstance();

      // listed paths get a watch on themselves, file data gets a watch on the parent directory
      if ((fileActionType == FileActionType.GETCHILDLISTRESPONSE_TYPE || fileActionType == FileActionType.GETCHILDLISTREQUEST_TYPE)
              && !watchManager.isWatched(fileAction.getFile())) {

         // The isWatched check above keeps the same path from being watched twice.
         watchManager.addWatch(fileAction.getFile(), this);

         // make sure the device keeps track of the watches
         device.markWatched(fileAction.getFile());
      } else if ((fileActionType == FileActionType.GETFILEDATARESPONSE_TYPE || fileActionType == FileActionType.GETFILEDATAREQUEST_TYPE)) {
         // For "/dev/a/b.txt" this gives "/dev/a". For a top-level path such as "/dev" it gives
         // the path itself.
         String dirPath = getParentDir(fileAction.getFile().getPathName());

         FileIdentifier fileId = new FileIdentifier(fileAction.getFile().getSession(),
                                                    dirPath);

         if (!watchManager.isWatched(fileId)) {

            watchManager.addWatch(fileId, this);

            // make sure the device keeps track of the watches
            device.markWatched(fileId);
         }
      }


      return cfsEntity;
   }


   public void deviceTransition(String deviceName, boolean online) {

      // Coming online changes nothing. Going offline drops the device's watches and clears its
      // contents, but the device stays in both maps.
      if (!online) {
         CachedDevice cachedDevice = (CachedDevice) cachedDeviceMap.get(deviceName);
         if (cachedDevice != null) {

            WatchManager watchManager = WatchManager.getInstance();

            Iterator watchIter = cachedDevice.watchedPathIterator();
            while (watchIter.hasNext()) {
               FileIdentifier fileId = (FileIdentifier) watchIter.next();

               //
               // Device no longer available, drop its watches
               //
               watchManager.removeWatch(fileId, this, true);
            }

            cachedDevice.clear();
         }
      }
   }


   /*
    * This method handles changes to the file system.
    */
   public void fileSystemChange(PririTiaFileAction fileAction) {

      // Determine to which device this change applies

      String deviceName = getDeviceFromFileId(fileAction.getFile());
      if (deviceName != null) {

         CachedDevice cachedDevice = (CachedDevice) cachedDeviceMap.get(deviceName);
         if (cachedDevice != null) {

            List deletions = new ArrayList();
            List cfsEntities = cachedDevice.getCachedFileSystemEntities(fileAction, null, true);

            if (cfsEntities != null && !cfsEntities.isEmpty()) {

               Iterator iter = cfsEntities.iterator();
               while (iter.hasNext()) {

                  DirectoryCache cfsEntity = (DirectoryCache) iter.next();

                  // This returns false if the entity is no longer valid
                  boolean isValid = cfsEntity.handleChangeNotification(fileAction);
                  if (!isValid) {
                     deletions.add(cfsEntity);
                  }
               }
            }

            // Invalid entities are collected first and removed after the loop, so the list is not
            // changed under its iterator.
            if (!deletions.isEmpty()) {
               Iterator iter = deletions.iterator();
               while (iter.hasNext()) {
                  cfsEntities.remove(iter.next());
               }
            }
         }

         // The watch is removed even when no CachedDevice exists for the device name.
         int changeType = fileAction.getFileActionType();
         if (changeType == FileActionType.DELETECHANGENOTIFICATION_TYPE) {
            WatchManager watchManager = WatchManager.getInstance();

            // the path is gone, remove its watch
            watchManager.removeWatch(fileAction.getFile(), this, true);

         }

      }
   }


   public void watchAdded(String cacheEntityName) {

   }


   public void watchRemoved(String cacheEntityName) {


      // The entity name is read as a path. Only a top-level path like "/dev" yields a device, and
      // then every entity of that device is marked unwatched, not just one.
      String deviceName = getDeviceFromPath(cacheEntityName);
      if (deviceName != null) {

         CachedDevice cachedDevice = (CachedDevice) cachedDeviceMap.get(deviceName);
         if (cachedDevice != null) {

            Iterator iter = cachedDevice.cacheKeyIterator();
            while (iter.hasNext()) {
               String key = (String) iter.next();
               DirectoryCache cfsEntity = cachedDevice.getCachedFileSystemEntity(key);
               if (cfsEntity != null) {
                  cfsEntity.markAllUnwatched();
               }
            }
         }
      }



   }


   public void addedToCache(Cache cache, Object key, Object item) {
      // Change the metadata to add device -> cache entry
      PririTiaFileAction fileAction = (PririTiaFileAction) item;
      String deviceName = extractDevice(fileAction);

      if (deviceName != null) {
         addCachedDevice(cache.getName(), deviceName);
      }

   }


   public void removedFromCache(Cache cache, Object key, Object item) {
      // remove the item from the cached entities of its device


      PririTiaFileAction fileAction = (PririTiaFileAction) item;

      String deviceName = getDeviceFromFileId(fileAction.getFile());
      if (deviceName != null) {

         CachedDevice cachedDevice = (CachedDevice) cachedDeviceMap.get(deviceName);
         if (cachedDevice != null) {

            List cfsEntities = new ArrayList();
            // The action is removed from every matching entity. Only the entity seen last in the
            // loop is checked for emptiness.
            cfsEntities = cachedDevice.getCachedFileSystemEntities(fileAction, null, true);
            if (cfsEntities != null && !cfsEntities.isEmpty()) {

               Iterator iter = cfsEntities.iterator();
               DirectoryCache cfsEntity = null;
               while (iter.hasNext()) {

                  cfsEntity = (DirectoryCache) iter.next();
                  cfsEntity.removeChildCachedItem(fileAction);
               }

               //if the cfsEntity contains nothing, we can remove it
               if (cfsEntity != null && cfsEntity.isEmpty()) {
                  cachedDevice.removeCachedFileSystemEntity(fileAction);
               }
            }
         }
      }
   }


   public void markedTrustedInCache(Cache cache, Object key, Object item) {
      //this information does not need to be tracked in the metadata
   }


   /**
    * Normalize the fileid into a device, taken from the top level of its path
    * 
    * @param fileId
    */
   public static String getDeviceFromFileId(FileIdentifier fileId) {

      // Walks up until the parent is the root (path length 1 or less). For "/dev/a/b": "/dev/a",
      // then "/dev", whose parent "/" stops the loop. fileId must not be null.
      while (fileId.getParent().getPathName().length() > 1) {
         fileId = fileId.getParent();
      }

      String path = fileId.getPathName();
      return getDeviceFromPath(path);

   }


   /**
    * Normalize the path into a device, only a single top level path names a device
    * 
    * @param path
    */
   public static String getDeviceFromPath(String path) {

      String device = null;
      // Only a single top-level segment names a device: "/dev" gives "dev". "/" gives null (length
      // 1), "/dev/a" gives null (last slash not at 0), and "dev" gives null (no slash).
      if (path.length() > 1 && path.lastIndexOf('/') == 0) {
         device = path.substring(1);
      }


      return device;

   }


   public void purge() {

      //remove references to all cached devices, they will all now be invalid
      Collection cachedDevices = cachedDeviceMap.values();
      Iterator iter = cachedDevices.iterator();
      while (iter.hasNext()) {
         CachedDevice cachedDevice = (CachedDevice) iter.next();

         cachedDevice.clear();
      }

      deviceCacheMap.clear();
      cachedDeviceMap.clear();
   }


   public String extractDevice(PririTiaFileAction fileAction) {

      String device = null;

      FileIdentifier fileId = fileAction.getFile();
      assert fileId != null;

      device = getDeviceFromFileId(fileId);

      return device;
   }


   /*
    * Get the parent directory of the file
    */
   public String getParentDir(String filePath) {
      // A slash at index 0 or none at all returns the path unchanged. "/dev" stays "/dev", and
      // "/dev/x" gives "/dev".
      int lastSlash = filePath.lastIndexOf('/');
      if (lastSlash > 0) {
         return filePath.substring(0, lastSlash);
      }

      return filePath;
   }
}
