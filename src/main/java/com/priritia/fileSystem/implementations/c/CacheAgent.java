package com.priritia.fileSystem.implementations.c;

import com.priritia.fileSystem.priritiaFileAction.AbstractPririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.CreateChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.DeleteChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.PririTiaChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.Queue;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentLinkedQueue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Caching layer in front of a downstream supplier. Requests whose types map to a cache are
 * answered from it when possible. Forwarded ones are parked in pendingRequests until their
 * responses fill the cache, and then they are answered from it.
 */
public class CacheAgent extends com.priritia.fileSystem.FileSystemDecorator {
	//class constants
	private static String DIRINFOCACHENAME = "dirinfocache";
	private static String FILEDATACACHENAME = "filedatacache";
	private static final int THREADWAITTIME = 5000;   //5 secs
	private static final Logger log = LoggerFactory.getLogger(CacheAgent.class);

	//instance variables
	private Queue workQueue = new ConcurrentLinkedQueue();     	//thread work queue
	/**
	 * Cleared by shutdown(). The worker checks it once per pass, so stopping can take up to
	 * THREADWAITTIME ms.
	 */
	private boolean runWorkThread = false;
	/**
	 * Key is the action ID of the first forwarded action, or of the first original action. The
	 * value is the whole original request list, which is rechecked against the cache on every
	 * receive.
	 */
	private Map pendingRequests = new ConcurrentHashMap();  	//pending requests waiting on responses
	/**
	 * Holds o.makeKey of each forwarded action with the time it was sent, so the same request is
	 * not forwarded twice within fileActionRequestTimeOut.
	 */
	private Map waitingMap = new ConcurrentHashMap();          	//all current requests waiting on responses

	//read from properties
	private static final long fileActionRequestTimeOut = ResourceUtilities.getResourceLong("priritia4", "fileActionRequestTimeOut", 40000);;

	/** 
	 * Constructor
	 */
	public CacheAgent(com.priritia.fileSystem.FileSystemInterface downStreamSupplier) {
		super(downStreamSupplier);
		com.priritia.fileSystem.implementations.pririTiaCache.CacheManager cm = com.priritia.fileSystem.implementations.pririTiaCache.implementations.CacheManagerImpl.getInstance();
		cm.createCache(DIRINFOCACHENAME);
		cm.createCache(FILEDATACACHENAME);
		CachedDeviceManager.getInstance();
		WatchManager watchManager = WatchManager.getInstance();
		// The watch manager is one shared instance, so each new agent repoints it at its own
		// downstream supplier.
		watchManager.setDownStreamFileSystem(downStreamSupplier);
		// Started last, after both caches exist.
		startFileActionsThread();
	}



	/** 
	* send down an fileActionList queue
	*
	*/
	public void sendFileActions(List fileActionList) {
		List cachedReceiveFileActions = new ArrayList();
		List sendDownFileActions = new ArrayList(); 
		boolean cached = false;

		//check which type of interop should be used
		if (allActionsAreCacheable(fileActionList)) {
			boolean isPendingCacheUpdate = false;    //initial cache contents do not exist
			//check for (and process) cached files
			Iterator iter = fileActionList.iterator();
			while (iter.hasNext()) {
				PririTiaFileAction fileAction = (PririTiaFileAction)iter.next();
				List missingResponseActions = new ArrayList();  //List of missing child item requests
				String cacheName = getCacheNameForAction(fileAction);
				if (fileAction.getFileActionType() == FileActionType.GETFILEDATAREQUEST_TYPE) {
					cached = true;
				}

				// On a miss this may fill missingResponseActions with the sub-requests the cache
				// still lacks.
				PririTiaFileAction fileActionResponse = getCachedResponse(fileAction, missingResponseActions);
				if (fileActionResponse != null)  {  //request to cached do not forward
					cachedReceiveFileActions.add(fileActionResponse);
					continue;
				}

				//otherwise forward
				if (cacheName != null) {
					if (!missingResponseActions.isEmpty()) {
						//delete duplicate requests
						Iterator miter = missingResponseActions.iterator();
						while (miter.hasNext()) {
							PririTiaFileAction mrFileAction = (PririTiaFileAction)miter.next();
							// A request already in flight and not timed out is skipped, so
							// repeated requests for one item produce a single downstream request.
							if (!waitingForResponse(mrFileAction)) {
								addToWaitingForResponse(mrFileAction);
								sendDownFileActions.add(mrFileAction);
							}
						}
					} else {
						if (!waitingForResponse(fileAction)) {
							addToWaitingForResponse(fileAction);  //assume since no missing responses
							sendDownFileActions.add(fileAction);
						}
					}
					// Set even when every forward was skipped as a duplicate, so the list still
					// waits for the earlier request's response.
					isPendingCacheUpdate = true; //have forwarded action -- pending work needed after response
				} 
			}
			if (isPendingCacheUpdate) {//put in pending queue since pending cache updates
				Integer key = null;
				if (sendDownFileActions.size() > 0) {
					key = new Integer(((PririTiaFileAction)sendDownFileActions.get(0)).getActionID());
				} else {
					//in case that nothing to send down - should be a multiple response action
					key = new Integer(((PririTiaFileAction)fileActionList.get(0)).getActionID());
				}
				// A later list with the same key replaces this one.
				pendingRequests.put(key, fileActionList);
			}
		} else {
			//send down all since some are not cacheable 
			sendDownFileActions.addAll(fileActionList);
		}

		//send down fileActions - if needed
		if (sendDownFileActions.size() > 0) {
			supplier.sendFileActions(sendDownFileActions);
		} else { //send up cache response
			sendUpFileActions(cachedReceiveFileActions);
		}
	}

	/** 
	* receive an fileActionList queue
	*
	*/
	public void receiveFileActions(List fileActionList){
		if ((fileActionList == null) || (fileActionList.isEmpty())) {
			log.warn("fileActionList is empty!");
			return;
		}

		String cacheName = null;
		WatchManager watchManager = WatchManager.getInstance();


		//put results in the cache and remove from waiting queue
		Iterator iter = fileActionList.iterator(); 
		while (iter.hasNext()) {
			AbstractPririTiaFileAction fileActionResponse = (AbstractPririTiaFileAction)iter.next();
			// Notifications and type 50 confirmations skip the cache and waiting map. They stay in
			// the list and are sent up at the end unless a pending list completes.
			if ((fileActionResponse instanceof PririTiaChangeNotification) ||
			    (fileActionResponse.getFileActionType() == FileActionType.CONFIRMATIONRESPONSE_TYPE)) {
				if (fileActionResponse.getFileActionType() == FileActionType.CONFIRMATIONRESPONSE_TYPE) {
					//see if its a confirmation for an ADD or REMOVE watch
					ConfirmationResponse confResponse = (ConfirmationResponse)fileActionResponse;
					// Only results of 0 become notifications: request types 7 and 8 give a create,
					// 10 gives a delete, and all others give nothing.
					if (confResponse.getResult() == AbstractPririTiaFileAction.RESULT_OK)  {
						AbstractPririTiaFileAction notifyAction = null;
						switch (confResponse.getRequestActionType()) {
							case FileActionType.CREATEDIRECTORYREQUEST_TYPE:
							case FileActionType.CREATEFILEREQUEST_TYPE:                                 
								notifyAction = new CreateChangeNotification(confResponse.getFile(),
						    		confResponse.getActionID());
								break;
							case FileActionType.DELETEREQUEST_TYPE:
								notifyAction = new DeleteChangeNotification(confResponse.getFile(), 
						    		confResponse.getActionID());
								break;
						}
						if (notifyAction != null) {
							watchManager.notifyChange(notifyAction);  //notify any watch listeners of confirm.
						}
					}
				} else if (watchManager.isCacheAgentWatch(fileActionResponse)) {
					watchManager.notifyChange(fileActionResponse);
				}
				continue;
			}
			//see if its for a cached entity
			cacheName = getCacheNameForAction(fileActionResponse);
			if ((cacheName != null) && isCachedActionType(fileActionResponse)) {
				Exception exception = ((AbstractResponse)fileActionResponse).getException();
				if (exception == null) {
					CachedDeviceManager.getInstance().processFileActionResponse(fileActionResponse, cacheName);	
				} else {  //an error occured - remove from pending requests
					// Drops only the pending list keyed by this response's own action ID.
					pendingRequests.remove(new Integer(fileActionResponse.getActionID()));
				}
			}
			// Done for every non-notification response, cached type or not, so the request may be
			// forwarded again right away.
			deleteFromWaitingForResponse(fileActionResponse);  //remove from waiting queue
		}

		//process pending requests to make sure not all cached
		Collection requests = pendingRequests.values();
		Iterator iter1 = requests.iterator();
		while (iter1.hasNext()) {
			List pendingRequestList = (List)iter1.next();
			List resultActions = processPendingRequests(pendingRequestList);

			if ((resultActions != null) && (!resultActions.isEmpty())) {
				if (!fileActionList.isEmpty()) {
					// Once a pending list completes, the raw responses of this batch are dropped
					// and only the cache-built answers go up.
					fileActionList.clear();
				}
				sendUpFileActions(resultActions);   //return any responses
				// Lists still incomplete stay for a later batch.
				iter1.remove();  //remove from the list now that processed
			}
		}

		if (!fileActionList.isEmpty()) {//in the case they are times to send up non-cache stuff
			sendUpFileActions(fileActionList);
		}
	}


	/**
	* shutdown mechanism
	*
	*/
	public void shutdown() {  
		runWorkThread = false;
	}

	/**
	* check if the request is cached
	*
	*/
	private PririTiaFileAction getCachedResponse(PririTiaFileAction fileAction, List missingChildItemRequests) {
		assert missingChildItemRequests != null;
		PririTiaFileAction fileActionResponse = null;

		String cacheName = getCacheNameForAction(fileAction);
		if (cacheName != null) {
			if (isCachedActionType(fileAction)) {
				CachedDevice ownerCachedDevice = CachedDeviceManager.getInstance().getCachedDeviceFromFileAction(fileAction);
				if (ownerCachedDevice != null) {
					DirectoryCache cfsEntity = ownerCachedDevice.getCachedFileSystemEntity(fileAction);
					if (cfsEntity == null) {
						// Created on first lookup so it can report which child requests are
						// missing.
						cfsEntity = CachedDeviceManager.getInstance().createCachedFileSystemEntity(ownerCachedDevice, fileAction, cacheName);
					}
					if (cfsEntity != null) {
						fileActionResponse = cfsEntity.getCachedChildItem(fileAction, missingChildItemRequests); 
					}
				}
			}
		}
		return fileActionResponse;
	}

	/**
	* process pending requests - checking for all cached
	*
	*/
	private List processPendingRequests(List pendingRequests) {
		List resultActions = new ArrayList();
		Iterator iter = pendingRequests.iterator();
		while (iter.hasNext()) {
			PririTiaFileAction fileAction = (PririTiaFileAction)iter.next();
			List missingActionsList = new ArrayList();
			PririTiaFileAction fileActionResponse = getCachedResponse(fileAction, missingActionsList);
			if (fileActionResponse != null) {
				resultActions.add(fileActionResponse);
			} else {
				if (isCachedActionType(fileAction)) {  
					resultActions = null;  //checking for all received in multi-receive version
					break;
				}
			}
		}
		return resultActions;
	}

	/** 
	* send up an fileActionList queue
	*
	*/
	private void sendUpFileActions(List fileActionList){
		sendUpReceiveFileActions(fileActionList);
	}

	/** 
	* run the work thread
	*
	*/
	private void startFileActionsThread() {
		final CacheAgent thisInstance = this;
		runWorkThread = true;
		final Runnable runnable = new Runnable() {
			public void run() {
				while (runWorkThread) {
					try {
						//process all requests before sleeping
						while (!workQueue.isEmpty()) {
							List fileActionList = (List)workQueue.poll();
							thisInstance.sendUpReceiveFileActions(fileActionList);
						}

						//sleep awhile
						synchronized(workQueue) {
							workQueue.wait(THREADWAITTIME);
						}
	 				} catch (Exception e) {
						log.error("[sendUpFileActions] exception:" + e.getMessage(), e);
					}
				}
			}
		};
		WorkDistributor.getWorkDistributorSingleton().doWork(2, runnable);
	}


	/** 
	* get the cachename for this action based on fileAction
	*
	*/
	private String getCacheNameForAction(PririTiaFileAction fileAction) {
		String cacheName = null;
		//for directory info
		if ((fileAction.getFileActionType() == FileActionType.GETCHILDLISTREQUEST_TYPE) ||
		    (fileAction.getFileActionType() == FileActionType.GETCHILDLISTRESPONSE_TYPE) ||
		    (fileAction.getFileActionType() == FileActionType.GETFILEINFOREQUEST_TYPE) ||
			(fileAction.getFileActionType() == FileActionType.GETFILEINFORESPONSE_TYPE) ||
			(fileAction.getFileActionType() == FileActionType.CREATEFILEREQUEST_TYPE) ||
			(fileAction.getFileActionType() == FileActionType.DELETEREQUEST_TYPE) ||
			(fileAction.getFileActionType() == FileActionType.MOVEREQUEST_TYPE)) {
			cacheName = DIRINFOCACHENAME;
		} else if ((fileAction.getFileActionType() == FileActionType.GETFILEDATARESPONSE_TYPE) ||
			       (fileAction.getFileActionType() == FileActionType.GETFILEDATAREQUEST_TYPE)) { 
			cacheName = FILEDATACACHENAME;
		}
		return cacheName;
	}

	/** 
	* get flag to determine if action is cached
	*
	*/
	private boolean isCachedActionType(PririTiaFileAction fileAction) {
		return (fileAction.getFileActionType() == FileActionType.GETCHILDLISTREQUEST_TYPE) ||
			    (fileAction.getFileActionType() == FileActionType.GETCHILDLISTRESPONSE_TYPE) ||
			    (fileAction.getFileActionType() == FileActionType.GETFILEINFOREQUEST_TYPE) ||
			(fileAction.getFileActionType() == FileActionType.GETFILEINFORESPONSE_TYPE) ||
			(fileAction.getFileActionType() == FileActionType.GETFILEDATARESPONSE_TYPE) ||
			(fileAction.getFileActionType() == FileActionType.GETFILEDATAREQUEST_TYPE);
	}

	//utility since some items cached and some not - have to keep cache infomation up to date
	//if not cache - just delete from cache
	private boolean allActionsAreCacheable(List fileActionList) {
		boolean isCacheable = true;
		Iterator iter = fileActionList.iterator();
		while (iter.hasNext()) {
			PririTiaFileAction fileAction = (PririTiaFileAction)iter.next();
			String cacheName = getCacheNameForAction(fileAction);
			if (!isCachedActionType(fileAction)) {
				CachedDeviceManager.getInstance().processFileActionRequest(fileAction, cacheName); //delete from cache is non-cacheable
				if (isCacheable) {
					isCacheable = false;
				}
			}
		}
		return isCacheable;
	}

	private void addToWaitingForResponse(PririTiaFileAction fileAction) {
		Long key = CacheKeys.makeKey(fileAction);
		Long timestamp = new Long(System.currentTimeMillis());
		waitingMap.put(key, timestamp);
	}

	private void deleteFromWaitingForResponse(PririTiaFileAction fileAction) {
		Long key = CacheKeys.makeKey(fileAction);
		waitingMap.remove(key);
	}

	/**
	 * Entries expire after fileActionRequestTimeOut ms, default 40000. For example, sent at 1000
	 * and checked at 41000 gives 40000, which is not below the limit, so the entry is dropped and
	 * the request is resent.
	 */
	private boolean waitingForResponse(PririTiaFileAction fileAction) {
		boolean result = false;
		Long key = CacheKeys.makeKey(fileAction);
		Long timestampOld = (Long)waitingMap.get(key);

		if (timestampOld != null) {
			if ((System.currentTimeMillis() - timestampOld) < fileActionRequestTimeOut) {
				result = true;
			} else {  //took to long - delete from waiting
				waitingMap.remove(key);
			}
		}
		return result;
	}
}
