/*
 * Keeps reference-counted watches per path and sends add and remove change-notification requests
 * to a downstream file system when a path first gains or finally loses its watch. The number of
 * distinct watched paths is capped by evicting the oldest, tracked in insertion order. Action IDs
 * of the add requests it sends are kept, so incoming notifications can be matched to its own
 * watches. Listeners holding watches receive every change and device-transition notification
 * passed to notifyChange. setDownStreamFileSystem must be called before any watch is added or
 * removed, and watch changes are serialized on the watchMap lock.
 */
package com.priritia.fileSystem.implementations.c;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.priritiaFileAction.AddChangeNotificationRequest;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.RemoveChangeNotificationRequest;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.LinkedList;
import edu.emory.mathcs.backport.java.util.Queue;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.CopyOnWriteArrayList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WatchManager implements ChangeWatcher {
	/**
	 * Cap on distinct paths with a live downstream watch; adding a new path at this size evicts
	 * the oldest one first.
	 */
	static final int MAXPHYSICALWATCHES  = 256;

	static WatchManager myInstance = null;

	/**
	 * A path is present only while at least one reference to its watch is held.
	 */
	Map watchMap;                           	//all current watches and their ref_count
	/**
	 * Path to the action ID of its add request, needed to build the matching remove request.
	 */
	Map currentWatches;							//all the current watches
	Map listenerWatches;                    	//listeners to watch for notifications
	/**
	 * Lets isCacheAgentWatch recognise notifications that belong to add requests sent from here.
	 */
	Set watchActionIDs;							//actionIDs for the ADD watches
	/**
	 * Paths in the order their watch was first added; the head is the eviction candidate.
	 */
	Queue physicalWatches;                  	//to keep track of oldest set of physical watches
	int noWatches;                          	//no of watches
	/**
	 * Every notification goes to each listener here, not only to those watching the changed path.
	 */
	List listeners;                         	//listeners having all notifications dumped on them
	com.priritia.fileSystem.FileSystemInterface fileSystem;
	static Logger log = LoggerFactory.getLogger(CachedDeviceManager.class);


	public WatchManager() {
		watchMap = new ConcurrentHashMap();
		currentWatches = new ConcurrentHashMap();
		listenerWatches = new ConcurrentHashMap();
		watchActionIDs = new HashSet();
		physicalWatches = new LinkedList();
		noWatches = 0;
		listeners = new CopyOnWriteArrayList();
		fileSystem = null;
	}

	/**
	 * Creates the shared instance on the first call and returns that same instance on later calls.
	 */
	static public WatchManager getInstance() {
		if (myInstance == null) {
			myInstance = new WatchManager();
		}

		return myInstance;
	}

	public void setDownStreamFileSystem(com.priritia.fileSystem.FileSystemInterface downStreamFileSystem) {
		fileSystem = downStreamFileSystem;
	}

	/**
	 * A new path is sent downstream and starts at count 1, while a path already held just has its
	 * count raised, so a second call on the same path goes from 1 to 2 without sending anything.
	 * Returns false if sendAddWatch refuses, in which case the listener is not recorded.
	 */
	public boolean addWatch(FileIdentifier fileId, CacheAgentListener listener) {
		boolean success = false;
		SessionIdentifier session = fileId.getSession();
		String path = fileId.getPathName();

		synchronized (watchMap) {
			if (!watchMap.containsKey(path)) {
				// At the cap, the oldest path is dropped for every listener holding it before the
				// new add request is sent.
				if (physicalWatches.size() >= MAXPHYSICALWATCHES) {//reached threshold
					String removeWatchPath = (String)physicalWatches.remove();	//remove oldest
					removeWatchForAllListeners(removeWatchPath, session);
				}
				success = sendAddWatch(session, path);
				if (success) {
					watchMap.put(path, new Integer(1));
					physicalWatches.add(path);
					log.info( "CacheAgent: added file system watch for path - " + 
          							 fileId.getPathName());
				} 
			} else {
				Integer count = (Integer)watchMap.get(path);
				count = new Integer(count.intValue() + 1);
				watchMap.put(path, count);
				success = true;
			}

			// The listener is recorded once per successful call, so its path list can hold the
			// same path several times.
			if (success) {  //added watch (or incremented watch_count)
				addWatchListener(listener, path);
				listener.watchAdded(path);  //notify listener that added watch
			}
		}
		return success;
	}


	public boolean removeWatch(FileIdentifier fileId, CacheAgentListener listener, boolean removeAll) {
		SessionIdentifier session = fileId.getSession();
		String path = fileId.getPathName();
		return removeWatch(path, session, listener, removeAll);
	}

	/**
	 * Lowers the path's count; at zero, or when removeAll is set, the path leaves watchMap and the
	 * insertion-order queue, and a remove request goes downstream. With removeAll unset, a count
	 * of 2 becomes 1 and the call returns true with nothing sent. An unknown path returns false
	 * and leaves the listener untouched.
	 */
	public boolean removeWatch(String path, SessionIdentifier session, CacheAgentListener listener, boolean removeAll) {
		boolean success = false;

		synchronized (watchMap) {
			if (watchMap.containsKey(path)) {
				Integer count = (Integer)watchMap.get(path);
				count = new Integer(count.intValue() - 1);
				if ((count.intValue() > 0) && !removeAll) {
					watchMap.put(path, count);
					success = true;
				} else {  //last reference (or remove all) - drop the physical watch
					watchMap.remove(path);
					physicalWatches.remove(path);
					success = sendRemoveWatch(session, path);
					log.info( "CacheAgent: removed file system watch for path - " + path);
				}
			}

			// removeWatchListener checks watchMap, so the count change above must already be in
			// place when it runs.
			if (success) {
				listener.watchRemoved(path);
				removeWatchListener(listener, path);
			}
		}
		return success;
	}

	/**
	 * Returns identifiers only for the paths whose removeWatch succeeded; failures are logged and
	 * left out of the list.
	 */
	public List removeWatchAndAllChildWatches(FileIdentifier fileId, CacheAgentListener listener, boolean removeAll) {
		SessionIdentifier session = fileId.getSession();
		String path = fileId.getPathName();
		List removedWatchFileIds = new ArrayList();
		List removePaths = new ArrayList();

		synchronized (watchMap) {
			Set watchPaths = watchMap.keySet();
			Iterator iter = watchPaths.iterator();
			while (iter.hasNext()) {
				String watchPath = (String)iter.next();
				// The path itself and the paths below it match, a sibling such as path + "x" does not.
				// Paths are gathered under the lock, then each removal takes the lock again.
				if (watchPath.equals(path) || watchPath.startsWith(path + "/")) {
					removePaths.add(watchPath);
				}
			}
		}

		Iterator iter = removePaths.iterator();
		while (iter.hasNext()) {
			String removePath = (String)iter.next();
			if (removeWatch(removePath, session, listener, removeAll)) {
          		log.info( "Removed watch on path: " + removePath);
				FileIdentifier removedFileId = new FileIdentifier(session, removePath);
				removedWatchFileIds.add(removedFileId);
			} else {
          		log.error("Failed to remove watch on path: " + removePath);
			}
		}

		return removedWatchFileIds;
	}

	/**
	 * Only the path name is checked; the session inside the identifier plays no part.
	 */
	public boolean isWatched(FileIdentifier fileId) {
        return watchMap.containsKey(fileId.getPathName());
	}

	/**
	 * Online and offline notifications become a device transition for each listener, skipped when
	 * no device name can be derived from the file; every other type is passed on unchanged. The
	 * result is true in every case.
	 */
	public boolean notifyChange(PririTiaFileAction fileAction) { 
		int changeType = fileAction.getFileActionType();

        Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			CacheAgentListener listener = 
				(CacheAgentListener)iter.next();
			if ((changeType != FileActionType.ONLINECHANGENOTIFICATION_TYPE) && (changeType != FileActionType.OFFLINECHANGENOTIFICATION_TYPE)) {
				listener.fileSystemChange(fileAction);
			} else {  //device transition
				String deviceName = CachedDeviceManager.getDeviceFromFileId(fileAction.getFile());
				if (deviceName != null) {
					listener.deviceTransition(deviceName, (changeType == FileActionType.ONLINECHANGENOTIFICATION_TYPE));
				}
			}
		}
		return true;
	}

	/**
	 * True for an action that shares its ID with an add request sent by sendAddWatch and not yet
	 * cancelled by sendRemoveWatch.
	 */
	protected boolean isCacheAgentWatch(PririTiaFileAction fileAction) {
		return watchActionIDs.contains(new Integer(fileAction.getActionID()));
		
	}

	/**
	 * The first path for a listener registers it with a new list; later paths are appended to that
	 * list.
	 */
	protected void addWatchListener(CacheAgentListener listener, String path) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
			List watchList = new ArrayList();
			watchList.add(path);
			listenerWatches.put(listener, watchList);  
		} else {
			List watchList = (List)listenerWatches.get(listener);
			if (watchList != null ) {
				watchList.add(path);
			}
		}
	}

	/**
	 * Once a listener's path list is empty, it is dropped from both the listeners list and
	 * listenerWatches.
	 */
	protected void removeWatchListener(CacheAgentListener listener, String path) {
		if (listeners.contains(listener)) { 
			List watchList = (List)listenerWatches.get(listener);
			if ((watchList != null ) && (watchList.contains(path))) {
				// One reference goes while the watch is kept; once it is dropped, all of them go.
				if (watchMap.containsKey(path)) {
					watchList.remove(path);
				} else {
					watchList.removeAll(Collections.singleton(path));
				}
				if (watchList.isEmpty()) {
					listeners.remove(listener);
					listenerWatches.remove(listener);
				}
			}
		} 
	}

	/**
	 * Relies on setDownStreamFileSystem having been called. Returns false without sending when the
	 * path already has an add request recorded. A true result means the request was handed down,
	 * not that it was confirmed.
	 */
	protected boolean sendAddWatch(SessionIdentifier session, String path) { 
		assert fileSystem != null;
		boolean success = false;
		if (!currentWatches.containsKey(path)) {
			FileIdentifier fileId = new FileIdentifier(session, path);
			AddChangeNotificationRequest request = new AddChangeNotificationRequest(fileId);
			List fileActions = new ArrayList();
			fileActions.add(request);
			fileSystem.sendFileActions(fileActions);
			currentWatches.put(path, new Integer(request.getActionID()));
			watchActionIDs.add(new Integer(request.getActionID()));  
			success = true;
		}

		return success;
	}

    /**
     * The remove request carries the action ID of the add request it cancels, and both records of
     * that ID are then dropped.
     */
    protected boolean sendRemoveWatch(SessionIdentifier session, String path) {  
		assert fileSystem != null;
		boolean success = false;
		if (currentWatches.containsKey(path)) {
			FileIdentifier fileId = new FileIdentifier(session, path);
			Integer actionId = (Integer)currentWatches.get(path);
			RemoveChangeNotificationRequest request = new RemoveChangeNotificationRequest(fileId, actionId);
			List fileActions = new ArrayList();
			fileActions.add(request);
			fileSystem.sendFileActions(fileActions);
			currentWatches.remove(path);
			watchActionIDs.remove(actionId);   
			success = true;
		}

		return success;
	}

	/**
	 * The local set of listenerWatches keys hides the listeners field here. Each listener holding
	 * the path loses one reference through removeWatch with removeAll unset.
	 */
	protected void removeWatchForAllListeners(String path, SessionIdentifier session) {
		Set listeners = listenerWatches.keySet();
		Iterator iter = listeners.iterator();
		while (iter.hasNext()) {
			CacheAgentListener listener = (CacheAgentListener)iter.next();
			List watches = (List)listenerWatches.get(listener);
			if (watches.contains(path)) {
				removeWatch(path, session, listener, false);
			}
		}
	}
}
