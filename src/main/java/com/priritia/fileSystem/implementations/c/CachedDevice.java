/*
 * Holds the cache for one named device. It maps string keys to DirectoryCache entries and keeps a
 * set of watched file identifiers. A key joins the session user name, the kind of data (ChildList,
 * FileData or FileInfo) and the path. getCfsKey turns a request or response action into its single
 * entry key. getCfsKeys turns change notifications and changing requests into every key they
 * affect, so those entries can be dropped or looked up. Creation goes through
 * CachedFileSystemEntityFactory and stores the result only when the key is free.
 */
package com.priritia.fileSystem.implementations.c;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.concurrent.SafeIterator;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CachedDevice {

	String deviceName;

	/**
	 * Values are DirectoryCache objects, and keys always come from makeKey.
	 */
	Map cachedFileSystemEntityMap = new ConcurrentHashMap();
	Set deviceWatches = Collections.synchronizedSet(new HashSet());

	public CachedDevice(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getName() {

		return deviceName;
	}

	public void setName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * If the key is already present, the stored entry stays and the one passed in is dropped. An
	 * action type with no single key gives "", which is then used as the map key.
	 */
	public void addCachedFileSystemEntity(PririTiaFileAction fileAction, DirectoryCache cfsEntity) {
		String cfsKey = getCfsKey(fileAction);
		if (!cachedFileSystemEntityMap.containsKey(cfsKey)) {
			cachedFileSystemEntityMap.put(cfsKey, cfsEntity);
		}
	}

	public void removeCachedFileSystemEntity(PririTiaFileAction fileAction) {

		// includeAdjacent is false here, so for a delete notification the parent's ChildList is
		// left in place. Example: deleting /a/b drops only the ChildList, FileInfo and FileData
		// entries of /a/b.
		List cfsKeysProcessed = getCfsKeys(fileAction, false);
		// An empty list means the type is not a change; request/response types fall back to their
		// single key, and unmapped types add nothing.
		if (cfsKeysProcessed.isEmpty()) {
			String cfsKey = getCfsKey(fileAction);
			if (cfsKey.length() != 0) {
				cfsKeysProcessed.add(cfsKey);
			}
		}
		for (Iterator iter = cfsKeysProcessed.iterator(); iter.hasNext(); ) {
			String cfsKey = (String)iter.next();
			if (cachedFileSystemEntityMap.containsKey(cfsKey)) {
				cachedFileSystemEntityMap.remove(cfsKey);
			}
		}
		// The file loses its watch even when no cache entry was removed.
		markUnWatched(fileAction.getFile());
	}

	public boolean containsCachedFileSystemEntity(PririTiaFileAction fileAction) {

		return cachedFileSystemEntityMap.containsKey(getCfsKey(fileAction));
	}

	/**
	 * Returns null when nothing is cached under the key; a null file or path is treated as a
	 * programming error and throws Error.
	 */
	public DirectoryCache getCachedFileSystemEntity(PririTiaFileAction fileAction) {

		if (fileAction.getFile() != null) {
			if (fileAction.getFile().getPathName() != null)
				return getCachedFileSystemEntity(getCfsKey(fileAction));
		}
		throw new Error("CachedDevice.getCachedFileSystemEntity PririTiaFileAction contains null file info or null file path");
	}

	/**
	 * With includeAdjacent true, a delete notification also returns the parent's ChildList entry.
	 * Keys with no entry are skipped, so the list may be shorter than the keys, or empty.
	 */
	public List getCachedFileSystemEntities(PririTiaFileAction fileAction, Map cfsEntityAttributeMap, boolean includeAdjacent) {

		List cfsEntries = new ArrayList();
		if (fileAction.getFile() != null) {
			if (fileAction.getFile().getPathName() != null) {
				List cfsKeysProcessed = getCfsKeys(fileAction, includeAdjacent);
				if (cfsKeysProcessed.isEmpty()) {
					String cfsKey = getCfsKey(fileAction);
					if (cfsKey.length() != 0) {
						cfsKeysProcessed.add(cfsKey);
					}
				}
				for (Iterator iter = cfsKeysProcessed.iterator(); iter.hasNext(); ) {
					String cfsKey = (String)iter.next();
					DirectoryCache cfsEntity = getCachedFileSystemEntity(cfsKey);
					if (cfsEntity!= null) {
						cfsEntries.add(cfsEntity);
					}
				}
			}
		}
		return cfsEntries;
	}

	/**
	 * Returns the existing entry if there is one. Otherwise it asks the factory and stores a
	 * non-null result. It returns null for a null file or path, or when the factory makes nothing.
	 */
	public DirectoryCache createCachedFileSystemEntity(PririTiaFileAction fileAction, String cacheName) {

		DirectoryCache cfsEntity = null;
		if (fileAction.getFile() != null) {
			if (fileAction.getFile().getPathName() != null) {
				cfsEntity = this.getCachedFileSystemEntity(fileAction);
				if (cfsEntity == null) {
					cfsEntity = CachedFileSystemEntityFactory.getInstance().createEntityForFileAction(fileAction, cacheName); 
					if (cfsEntity != null) {
						this.addCachedFileSystemEntity(fileAction,cfsEntity);
					}
				}
			}
		}
		return cfsEntity;
	}

	public void clear() {

		// Each entry's own contents are cleared before the map drops it, so DirectoryCache objects
		// still held elsewhere are emptied as well.
		for (Iterator iter = cacheKeyIterator(); iter.hasNext(); ) {
			DirectoryCache cfsEntity = (DirectoryCache)cachedFileSystemEntityMap.get((String)iter.next());
			cfsEntity.clear();
		}
		cachedFileSystemEntityMap.clear();
		deviceWatches.clear();
	}
	
	public void markWatched(FileIdentifier filePathName) {

		if (!deviceWatches.contains(filePathName)) {
			deviceWatches.add(filePathName);
		}
	}

	public void markUnWatched(FileIdentifier filePathName) {
		
		if (deviceWatches.contains(filePathName)) {
			deviceWatches.remove(filePathName);
		}
	}

	public Iterator watchedPathIterator() {
		return new SafeIterator(deviceWatches,deviceWatches.iterator());
	}


	//protected

	protected DirectoryCache getCachedFileSystemEntity(String cfsKey) {
		return (DirectoryCache)cachedFileSystemEntityMap.get(cfsKey);
	}

	protected Iterator cacheKeyIterator() {
		return new SafeIterator(cachedFileSystemEntityMap.keySet(),cachedFileSystemEntityMap.keySet().iterator());
	}

	/**
	 * Example: GETFILEDATAREQUEST for user "u" on "/x/y" gives "u_FileData_/x/y". Other types
	 * return "" without touching the file or session.
	 */
	protected String getCfsKey(PririTiaFileAction fileAction) {
		String cfsKey = "";

		// only these action types map directly to a single cache entry
		switch (fileAction.getFileActionType()) {

		case FileActionType.GETCHILDLISTREQUEST_TYPE:
		case FileActionType.GETCHILDLISTRESPONSE_TYPE: 
			cfsKey = "ChildList"; break;

		case FileActionType.GETFILEDATAREQUEST_TYPE:
		case FileActionType.GETFILEDATARESPONSE_TYPE: 
			cfsKey = "FileData"; break;

		case FileActionType.GETFILEINFOREQUEST_TYPE:
		case FileActionType.GETFILEINFORESPONSE_TYPE: 
			cfsKey = "FileInfo"; break;

		}
		return cfsKey.length() > 0 ? makeKey(fileAction.getFile(),cfsKey) : cfsKey;
	}

	/**
	 * The create, delete and move requests and SETFILEINFOREQUEST build a parent key without
	 * checking for null, so those actions need a parent. Types not listed return an empty list.
	 */
	protected List getCfsKeys(PririTiaFileAction fileAction, boolean includeAdjacent) {

		List cfsKeysProcessed = new ArrayList();
		// cache entries affected by each action type
		switch (fileAction.getFileActionType()) {

		case FileActionType.CREATECHANGENOTIFICATION_TYPE:
			if (fileAction.getFile().getParent() != null) {
				cfsKeysProcessed.add(makeKey(fileAction.getFile().getParent(),"ChildList"));
			}
			break;

		case FileActionType.CREATEFILEREQUEST_TYPE:
		case FileActionType.DELETEREQUEST_TYPE:
		case FileActionType.MOVEREQUEST_TYPE:
			cfsKeysProcessed.add(makeKey(fileAction.getFile().getParent(),"ChildList"));
			cfsKeysProcessed.add(makeKey(fileAction.getFile(),"FileInfo"));
			cfsKeysProcessed.add(makeKey(fileAction.getFile(),"FileData"));
			break;

		case FileActionType.DELETECHANGENOTIFICATION_TYPE:
			// The parent's child list is only included on request; removeCachedFileSystemEntity
			// never asks for it.
			if (includeAdjacent && fileAction.getFile().getParent() != null) {
				cfsKeysProcessed.add(makeKey(fileAction.getFile().getParent(),"ChildList"));
			}
			cfsKeysProcessed.add(makeKey(fileAction.getFile(),"ChildList"));
			cfsKeysProcessed.add(makeKey(fileAction.getFile(),"FileInfo"));
			cfsKeysProcessed.add(makeKey(fileAction.getFile(),"FileData"));
			break;

		case FileActionType.FILEDATACHANGENOTIFICATION_TYPE:
			cfsKeysProcessed.add(makeKey(fileAction.getFile(),"FileData")); break;

		case FileActionType.FILEINFOCHANGENOTIFICATION_TYPE:
			if (fileAction.getFile().getParent() != null) {
				cfsKeysProcessed.add(makeKey(fileAction.getFile().getParent(),"ChildList"));
			}
			cfsKeysProcessed.add(makeKey(fileAction.getFile(),"FileInfo"));
			break;

		case FileActionType.MOVECHANGENOTIFICATION_TYPE:
			if (fileAction.getFile().getParent() != null) {
				cfsKeysProcessed.add(makeKey(fileAction.getFile().getParent(),"ChildList"));
			}
			cfsKeysProcessed.add(makeKey(fileAction.getFile(),"FileInfo"));
			cfsKeysProcessed.add(makeKey(fileAction.getFile(),"FileData"));
			break;

		case FileActionType.REMOVECHANGENOTIFICATIONREQUEST_TYPE:
			cfsKeysProcessed.add(makeKey(fileAction.getFile(),"ChildList")); break;

		case FileActionType.SETFILEDATAREQUEST_TYPE:
		case FileActionType.TRUNCATEFILEREQUEST_TYPE:
			cfsKeysProcessed.add(makeKey(fileAction.getFile(),"FileData")); break;

		case FileActionType.SETFILEINFOREQUEST_TYPE:
			cfsKeysProcessed.add(makeKey(fileAction.getFile().getParent(),"ChildList"));
			cfsKeysProcessed.add(makeKey(fileAction.getFile(),"FileInfo"));
			break;

		default:
		}
		return cfsKeysProcessed;
	}

	/**
	 * Both the session and its user name go into the key, so the same path cached under two users
	 * gives two separate entries.
	 */
	protected String makeKey(FileIdentifier fileId, String cfsKey) {

		StringBuffer keyBuf = new StringBuffer();
		keyBuf.append(fileId.getSession().getUserName()).append("_").append(cfsKey).append("_").append(fileId.getPathName());
		return keyBuf.toString();
	}
}
