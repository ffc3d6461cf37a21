/*
 * Takes batches of responses from the underlying file system, rewrites their logical file
 * identifiers to virtual paths and hands them to the VirtualDirectoryDecorator. receiveFileActions
 * first splits off change notifications and sends them at once. Device offline and online events
 * are passed up the virtual tree, and device-level changes go to each original watch request. Of
 * the remaining batch, the first item is either summed into a pending disk-info response, or the
 * batch is translated and merged by position with virtual responses stored under the same action
 * id. State is shared through the singletons DiskInfoMappingManager,
 * VirtualDirectoryMappingManager and ChangeNotificationRequestManager.
 */
package com.priritia.fileSystem.implementations.d;

import com.priritia.fileSystem.FileActionListener;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.AddChangeNotificationRequest;
import com.priritia.fileSystem.priritiaFileAction.CopyChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.CreateChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.DeleteChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.FileDataChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.FileInfoChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetDiskInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.MoveChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.OfflineChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.OnlineChangeNotification;
import com.priritia.util.CollectionUtil;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
* Get response from physical file system and process the virtual directory translate 
* and the logical devices.
*/
public class VirtualDirectoryListener implements FileActionListener {
	private final static Logger				log							= LoggerFactory.getLogger(VirtualDirectoryListener.class);
	/**
	 * Read once when the class loads, so a later change of log level does not switch debug output
	 * on or off here.
	 */
	private final static boolean			DEBUG						= log.isDebugEnabled();

	/**
	 * Used both to translate logical identifiers to virtual ones and to deliver the final
	 * responses to the sessions.
	 */
	private final VirtualDirectoryDecorator	virtualDirectoryManager;
	/**
	 * Holds pending disk-info responses keyed by action id, shared through the INSTANCE singleton.
	 */
	private final DiskInfoMappingManager				diskInfoMap					= DiskInfoMappingManager.INSTANCE;
	/**
	 * The underlying file system; this class uses it only to resend a watch request when a device
	 * comes back online.
	 */
	private final FileSystemInterface		supplier;
	private final VirtualDirectoryMappingManager	virtualDirectoryMappingManager;
	private final ChangeNotificationRequestManager	changeNotificationRequestManager;


	/**
	 * All three managers are singletons, so every listener sees the same mapping, offline and
	 * watch-request state.
	 */
	VirtualDirectoryListener(VirtualDirectoryDecorator manager, FileSystemInterface originSupplier) {
		this.virtualDirectoryManager = manager;
		this.supplier = originSupplier;
		this.virtualDirectoryMappingManager = VirtualDirectoryMappingManager.getInstance();
		this.changeNotificationRequestManager = ChangeNotificationRequestManager.getInstance();
	}


	/**
	 * Get response from physical file system and translate logical response to virtual response,
	 * then responsed to sessions listener.
	 * Change notifications and disk info responses are handled separately.
	 */
	public void receiveFileActions(List priritiaFileActionList) {
		// A null or empty batch is only logged, and only when debug is on.
		if (CollectionUtil.isEmpty(priritiaFileActionList)) {
			if (DEBUG)
				log.debug("[VirtualDirectoryListener]-[receiveFileActions] receive response file actions error");
		}
		else {
			try {
				// Change notifications are translated and sent inside this call as a side effect,
				// so in a mixed batch they reach the decorator before the other responses.
				List responseNoChangeNotificationList = filterChangeNotification(priritiaFileActionList);
				if (CollectionUtil.isEmpty(responseNoChangeNotificationList))
					return;

				// When this returns true, only the first item was used and the rest of the batch
				// is not passed on.
				if (isDiskInfoResponse(responseNoChangeNotificationList))
					return;

				// Translation changes the response objects in place; the returned list holds those
				// same objects.
				List logicialResponseList = translateToVirtual(responseNoChangeNotificationList);

				// Merging needs the translated list, because it inserts the stored virtual
				// responses between these logical ones.
				List responseList = assembleResponses(logicialResponseList);

				responseFileActions(responseList);

			} catch (PririTiaException ex) {
				// On failure the whole batch is dropped after logging; nothing is sent.
				log.error(new StringBuffer().append("[receiveFileActions] error:").append(ex.getMessage()).toString(), ex);
			}
		}
	}


	/**
	 * sort the order of existed responses from logical response list and processed virtual response
	 * by actionID
	 * 
	 * @param logicalFileActionList
	 * @return the merged response list
	 */
	private List assembleResponses(List logicalFileActionList) {
		// Only the first response's action id is read, so every response in the list is taken to
		// belong to the same action.
		int actionId = ((PririTiaFileAction) logicalFileActionList.get(0)).getActionID();
		Integer actionIDObject = new Integer(actionId);
		// The map's keys are output positions, not action ids; the positions left free are filled
		// with the logical responses in order.
		Map orderedVirtualResponse = virtualDirectoryMappingManager.getVirtualResponses(actionIDObject);

		// With nothing stored for this action id, a copy of the logical list is returned
		// unchanged.
		if (orderedVirtualResponse == null || orderedVirtualResponse.size() <= 0) {
			List tmpList = new ArrayList();
			tmpList.addAll(logicalFileActionList);
			return tmpList;
		}

		// Every key must lie in 0..size-1, or more slots fall to logical responses than exist and
		// get() throws. Example: map {0:A, 2:B} and logical [x, y] give size 4; i=0 takes A, i=1
		// takes x, i=2 takes B, i=3 takes y, so the result is [A, x, B, y].
		int size = orderedVirtualResponse.size() + logicalFileActionList.size();
		List responseList = new ArrayList(size);
		int logicalCouter = 0;
		Integer keyConverter = null;
		for (int i = 0; i < size; i++) {
			keyConverter = new Integer(i);
			if (orderedVirtualResponse.containsKey(keyConverter))
				responseList.add(orderedVirtualResponse.get(keyConverter));
			else
				responseList.add(logicalFileActionList.get(logicalCouter++));
		}

		// The stored responses are removed after merging, so each action id's virtual responses
		// are used only once.
		virtualDirectoryMappingManager.removeVirtualResponses(actionIDObject);
		return responseList;
	}


	/**
	 * translate the FileIdentifer in response to virtual FileIdentifer
	 * 
	 * @param logicalResponseList
	 *            the list of response to translate
	 * @return the list of translated responses
	 * @throws PririTiaException
	 */
	private List translateToVirtual(List logicalResponseList) throws PririTiaException {
		List responseList = new ArrayList();
		if (logicalResponseList == null || logicalResponseList.size() == 0)
			return responseList;

		int size = logicalResponseList.size();
		PririTiaFileAction response = null;
		for (int i = 0; i < size; i++) {
			response = (PririTiaFileAction) logicalResponseList.get(i);

			// A child-list response has its entries translated first; the response's own file is
			// translated on the next line.
			handleGetChildResponse(response);
			translateToVirtualResponse(response);

			responseList.add(response);
		}

		return responseList;
	}


	/**
	 * If a pending virtual disk info response exists for the action id of the response,
	 * the response is disk info and it is summed into that disk info response.
	 * 
	 * @param responses
	 * @return true if the response belongs to a pending disk info response.
	 *         false if there is no disk info response.
	 */
	private boolean isDiskInfoResponse(List responses) {
		// The caller passes only a non-empty list, so get(0) is safe here; this item must also be
		// a GetFileInfoResponse when a pending entry exists.
		AbstractResponse response = (AbstractResponse) responses.get(0);
		Integer actionID = new Integer(response.getActionID());

		GetDiskInfoResponse getDiskInfoResponse = diskInfoMap.getVirtualResponses(actionID);
		if (getDiskInfoResponse == null)
			return false;

		// The pending entry for this action id is removed before summing, so each action id adds
		// to the disk-info response only once.
		diskInfoMap.removeVirtualResponses(actionID);
		getDiskInfoResponse.sumDiskSize((GetFileInfoResponse) response);

		// virtual disk info is filled, we can send out the disk information
		if (getDiskInfoResponse.isAllFilled()) {
			// The combined response is sent only after every part has been summed; until then,
			// returning true still stops the batch.
			getDiskInfoResponse.prepareForSend();
			List responseList = new ArrayList();
			responseList.add(getDiskInfoResponse);
			responseFileActions(responseList);
		}
		return true;
	}


	/**
	 * 
	 * @param responseList
	 *            the list of response for validation
	 * @return the responses that are not change Notification 
	 */
	private List filterChangeNotification(List responseList) {
		// Splits the list in its original order, using the request manager's test to pick out
		// notifications; everything else is returned for the normal response path.
		List result = new ArrayList();
		if (responseList == null || responseList.size() == 0)
			return result;

		int size = responseList.size();

		PririTiaFileAction response = null;
		List changeNotificationList = new ArrayList();

		for (int i = 0; i < size; i++) {
			response = (PririTiaFileAction) responseList.get(i);
			if (ChangeNotificationRequestManager.isChangeNotification(response)) {
				if (DEBUG)
					log.debug(new StringBuffer().append("[filterChangeNotification]: ").append(response.toString()).toString());
				changeNotificationList.add(response);
			}
			else
				result.add(response);
		}

		// Notifications are handled before this method returns, so they are sent ahead of the
		// non-notification responses of the same batch.
		if (changeNotificationList.size() > 0)
			handleChangeNotification(changeNotificationList);

		return result;
	}


	/**
	 * Translate the FileIdentifer in response to Virtual Identifer
	 */
	private void translateToVirtualResponse(PririTiaFileAction response) {
		// The response is changed in place: its logical identifier is replaced by the virtual one
		// from the decorator.
		FileIdentifier logicalFileIdentifier = response.getFile();
		try {
			FileIdentifier virtualFileIdentifier = virtualDirectoryManager.translateToVirtual(logicalFileIdentifier);
			response.setFile(virtualFileIdentifier);

			// move change notification: translate the destination as well
			if (response.getFileActionType() == FileActionType.MOVECHANGENOTIFICATION_TYPE) {
				// A move carries a second identifier, and the destination needs the same
				// logical-to-virtual rewrite as the source.
				MoveChangeNotification moveChangeNotification = (MoveChangeNotification) response;
				virtualFileIdentifier = virtualDirectoryManager.translateToVirtual(moveChangeNotification.getDestinationFileIdentifier());
				moveChangeNotification.setDestinationFileIdentifier(virtualFileIdentifier);
			}
		} catch (Exception e) {
			// On any failure the file is set to null and the response still goes on to the
			// caller's list with that null file.
			response.setFile(null);
			log.error("translate logical directory of response to virtual directory error:" + response, e);
		}
	}


	/**
	 * handle the all incoming ChangeNotification
	 * 
	 * @param responseList
	 */
	private void handleChangeNotification(List responseList) {
		// Each notification may become zero, one or several outgoing notifications; all of them go
		// out in one call, and nothing is sent when the total is empty.
		List transformedResponseList = new ArrayList();
		int size = responseList.size();
		PririTiaChangeNotification response = null;
		for (int i = 0; i < size; i++) {
			response = (PririTiaChangeNotification) responseList.get(i);
			transformedResponseList.addAll(transformChangeNotification(response));
		}

		if (transformedResponseList.size() > 0)
			responseFileActions(transformedResponseList);
	}


	/**
	 * @param changeNotification
	 * @return the change notifications to send to the virtual side
	 */
	private List transformChangeNotification(PririTiaChangeNotification changeNotification) {
		List result = new ArrayList();

		FileIdentifier fileIdentifier = changeNotification.getFile();
		// For an offline or online event the file is the device. associatedFileNeedNotify maps
		// virtual paths to sets of watch request ids, and the event is dropped when nothing is
		// watched or the device has no virtual directory.
		if (ChangeNotificationRequestManager.isOffOnLineChangeNotification(changeNotification)) {
			String fullPathName = fileIdentifier.getPathName();
			Map associatedFileNeedNotify = changeNotificationRequestManager.findAssociatedFileNeedNotify(changeNotification);

			if (associatedFileNeedNotify == null || associatedFileNeedNotify.size() == 0)
				return result;

			String offlineVirtualPath = virtualDirectoryMappingManager.getVirtualDirectoryPath(fullPathName, fileIdentifier.getSession());
			if (offlineVirtualPath == null) {
				String debugMsg = new StringBuffer().append("[transformChangeNotification] the virtual directory associated with device /")
						.append(fullPathName).append("/ is null when online or off line.").toString();
				log.warn(debugMsg);
				return result;
			}

			if (changeNotification instanceof OfflineChangeNotification) {
				offlineVirtualDirectory(offlineVirtualPath, fullPathName, result, changeNotification, associatedFileNeedNotify);
			}
			else
				if (changeNotification instanceof OnlineChangeNotification) {
					// re-send the watch request on the device that came online
					onlineVirtualDirectory(offlineVirtualPath, result, changeNotification, associatedFileNeedNotify);

					// This runs after the online state has been passed up the tree. The device's
					// watch is registered again on the supplier under its stored request id; when
					// no id is stored, nothing is resent.
					Integer watchRequestID = changeNotificationRequestManager.getChangeNotificationRequestIdOnDevice(fileIdentifier);
					if (watchRequestID != null) {
						AddChangeNotificationRequest resendWatchRequest = new AddChangeNotificationRequest(fileIdentifier, watchRequestID
								.intValue());
						List resendWatchRequestList = new ArrayList();
						resendWatchRequestList.add(resendWatchRequest);
						supplier.sendFileActions(resendWatchRequestList);
					}
				}
		}
		else {
			// For other notifications on a file directly under a device, the notification is
			// copied once for each original request on the device's virtual path. It is copied
			// only when its action id equals the watch id registered on that device; otherwise it
			// is dropped.
			FileIdentifier parentFile = changeNotification.getFile().getParent();
			if (virtualDirectoryMappingManager.isDevice(parentFile)) {
				Integer originalWatchRequestId = changeNotificationRequestManager.getChangeNotificationRequestIdOnDevice(parentFile);
				if (originalWatchRequestId != null && originalWatchRequestId.intValue() == changeNotification.getActionID()) {
					String parentVirtualPath = virtualDirectoryMappingManager.getVirtualDirectoryPath(parentFile.getPathName(),
							changeNotification.getFile().getSession());
					Integer originalChangeNotificationRequestArray[] = changeNotificationRequestManager.findOriginalRequestsOnFile(
							parentFile, parentVirtualPath);
					if (originalChangeNotificationRequestArray != null && originalChangeNotificationRequestArray.length > 0)
						result.addAll(transformChangeNotificationByNewId(changeNotification, originalChangeNotificationRequestArray));
				}
			}
			else {
				// A file not directly under a device keeps its own request id and is only
				// translated to its virtual path.
				translateToVirtualResponse(changeNotification);
				result.add(changeNotification);
			}
		}

		if (result.isEmpty()) {
		}

		return result;
	}


	/**
	 * @param changeNotification
	 * @param originalChangeNotificationRequestArray
	 * @return one translated change notification per request id
	 */
	private List transformChangeNotificationByNewId(PririTiaChangeNotification changeNotification, Integer[] originalChangeNotificationRequestArray) {
		// Each copy is translated on its own because translation changes the object; the original
		// notification keeps its logical identifier.
		int size = originalChangeNotificationRequestArray.length;
		List result = new ArrayList(size);
		PririTiaChangeNotification tmpChangeNotification = null;

		for (int i = 0; i < size; i++) {
			tmpChangeNotification = generateChangeNotificationByNewId(changeNotification, originalChangeNotificationRequestArray[i]);
			translateToVirtualResponse(tmpChangeNotification);
			result.add(tmpChangeNotification);
		}

		return result;
	}


	/**
	 * @param changeNotification
	 * @param expectedRequestId
	 * @return a copy of the change notification with the given request id
	 */
	private PririTiaChangeNotification generateChangeNotificationByNewId(PririTiaChangeNotification changeNotification, int expectedRequestId) {
		// The copy keeps the subtype and identifiers of the original but takes the new request id;
		// move and copy keep both source and destination. Any other subtype gives null.
		PririTiaChangeNotification result = null;
		if (changeNotification instanceof CreateChangeNotification)
			result = new CreateChangeNotification(changeNotification.getFile(), expectedRequestId);
		else
			if (changeNotification instanceof DeleteChangeNotification)
				result = new DeleteChangeNotification(changeNotification.getFile(), expectedRequestId);
			else
				if (changeNotification instanceof FileDataChangeNotification)
					result = new FileDataChangeNotification(changeNotification.getFile(), expectedRequestId);
				else
					if (changeNotification instanceof FileInfoChangeNotification)
						result = new FileInfoChangeNotification(changeNotification.getFile(), expectedRequestId);
					else
						if (changeNotification instanceof MoveChangeNotification) {
							MoveChangeNotification tmpNotification = (MoveChangeNotification) changeNotification;
							result = new MoveChangeNotification(tmpNotification.getSourceFileIdentifier(), expectedRequestId, tmpNotification
									.getDestinationFileIdentifier());
						}
						else
							if (changeNotification instanceof CopyChangeNotification) {
								CopyChangeNotification tmpNotification = (CopyChangeNotification) changeNotification;
								result = new CopyChangeNotification(tmpNotification.getSourceFileIdentifier(), expectedRequestId,
										tmpNotification.getDestinationFileIdentifier());
							}

		return result;
	}


	/**
	 * 
	 * @param offlineVirtualPath
	 *            the virtual path associated with the device
	 * @param offlineFullPath
	 *            fullpath name of the device
	 * @param response
	 *            receive off-line response
	 */
	private void offlineVirtualDirectory(String offlineVirtualPath, String offlineFullPath, List virtualOfflineList, PririTiaFileAction response,
			Map associatedFileNeedNotify) {
		// Marks this virtual path offline before checking the parent, so the check below already
		// counts it as offline. The full path is null on recursive calls for ancestors.
		SessionIdentifier sessionIdentifier = response.getFile().getSession();
		virtualDirectoryMappingManager.addOffline(offlineVirtualPath, offlineFullPath, sessionIdentifier);

		// Notifications are made only for a virtual path that has watchers, one for each request
		// id in its set.
		if (associatedFileNeedNotify != null && offlineVirtualPath != null && associatedFileNeedNotify.containsKey(offlineVirtualPath)) {
			FileIdentifier offlineFile = new FileIdentifier(sessionIdentifier, offlineVirtualPath, response.getFile().getTransCodingString());
			virtualOfflineList.addAll(createOfflineChangeNotification(offlineFile, (Set) associatedFileNeedNotify.get(offlineVirtualPath)));
		}

		// A null parent means the top of the virtual tree has been reached, which ends the
		// recursion.
		String parentDirectory = virtualDirectoryMappingManager.getParentVirtualDirectory(offlineVirtualPath);
		if (null == parentDirectory)
			return;

		// the parent goes offline when it has only this child or all of its children are offline
		Set virtualChildrenSet = virtualDirectoryMappingManager.getChildrenVirtualDirectory(parentDirectory, sessionIdentifier);
		// Example with the default tree: /D1111 goes offline, so /v1/v11 is marked offline. Its
		// parent /v1 has two children and /v1/v12 is still online, so the walk stops. If /D2222
		// then goes offline too, every child of /v1 is offline and /v1 is marked offline as well.
		if (virtualChildrenSet.size() == 1 || doesChildrenOffline(parentDirectory, virtualChildrenSet.iterator(), sessionIdentifier))
			offlineVirtualDirectory(parentDirectory, null, virtualOfflineList, response, associatedFileNeedNotify);
	}


	/**
	 * @param offlineFile
	 * @param requestIdSet
	 * @return one offline change notification per request id
	 */
	private List createOfflineChangeNotification(FileIdentifier offlineFile, Set requestIdSet) {
		// A null set gives an empty list; the set's elements must be Integer request ids.
		List result = new ArrayList();
		if (requestIdSet == null)
			return result;

		OfflineChangeNotification changeNotification = null;
		for (Iterator iterator = requestIdSet.iterator(); iterator.hasNext();) {
			changeNotification = new OfflineChangeNotification(offlineFile, ((Integer) iterator.next()).intValue());
			result.add(changeNotification);
		}

		return result;
	}


	/**
	 * Mirrors offlineVirtualDirectory; the offline mark is removed only when one exists for this
	 * path and session.
	 */
	private void onlineVirtualDirectory(String onlineVirtualPath, List virtualOfflineList, PririTiaFileAction response, Map associatedFileNeedNotify) {
		SessionIdentifier sessionIdentifier = response.getFile().getSession();
		if (virtualDirectoryMappingManager.isOffline(onlineVirtualPath, sessionIdentifier))
			virtualDirectoryMappingManager.removeOffline(onlineVirtualPath, sessionIdentifier);

		if (associatedFileNeedNotify != null && associatedFileNeedNotify.containsKey(onlineVirtualPath)) {
			FileIdentifier onlineFile = new FileIdentifier(sessionIdentifier, onlineVirtualPath, response.getFile().getTransCodingString());
			virtualOfflineList.addAll(createOnlineChangeNotification(onlineFile, (Set) associatedFileNeedNotify.get(onlineVirtualPath)));
		}

		String parentDirectory = virtualDirectoryMappingManager.getParentVirtualDirectory(onlineVirtualPath);
		if (null == parentDirectory)
			return;

		// the parent comes online when it has only this child or not all of its children are offline
		Set virtualChildrenSet = virtualDirectoryMappingManager.getChildrenVirtualDirectory(parentDirectory, sessionIdentifier);
		// Because this child's offline mark was just removed, a parent that lists it among its
		// children sees a child online and comes online too. Example: /D1111 back online clears
		// /v1/v11, then /v1.
		if (virtualChildrenSet.size() == 1 || !doesChildrenOffline(parentDirectory, virtualChildrenSet.iterator(), sessionIdentifier))
			onlineVirtualDirectory(parentDirectory, virtualOfflineList, response, associatedFileNeedNotify);
	}


	/**
	 * @param onlineFile
	 * @param requestIdSet
	 * @return one online change notification per request id
	 */
	private List createOnlineChangeNotification(FileIdentifier onlineFile, Set requestIdSet) {
		// A null set gives an empty list; otherwise one notification is made per request id, in
		// the set's iteration order.
		List result = new ArrayList();
		if (requestIdSet == null)
			return result;

		OnlineChangeNotification changeNotification = null;
		for (Iterator iterator = requestIdSet.iterator(); iterator.hasNext();) {
			changeNotification = new OnlineChangeNotification(onlineFile, ((Integer) iterator.next()).intValue());
			result.add(changeNotification);
		}

		return result;
	}


	/**
	 * @param virtualDirectoryPathName
	 * @param virtualChildrenIterator
	 * @param sessionIdentifier
	 * @return true: all children are offline
	 *         false: not all of them
	 */
	private boolean doesChildrenOffline(String virtualDirectoryPathName, Iterator virtualChildrenIterator, SessionIdentifier sessionIdentifier) {
		// Returns true for an empty iterator and stops at the first child that is not offline for
		// the session.
		String childPathName = null;
		while (virtualChildrenIterator.hasNext()) {
			childPathName = (String) virtualChildrenIterator.next();
			if (!virtualDirectoryMappingManager.isOffline(childPathName, sessionIdentifier))
				return false;
		}

		return true;
	}


	/**
	 * response the fileActions through the virtual directory manager
	 * 
	 * @param responseList
	 */
	private void responseFileActions(List responseList) {
		try {
			// Errors are logged without their cause and not rethrown, so a failed delivery does
			// not stop the rest of receiveFileActions.
			virtualDirectoryManager.responseFileActions(responseList);
		} catch (Exception ex) {
			log.error("Virtual directory listener response file action fail");
		}
	}


	/**
	 * translate the PririTiaFileAction in GetChildList response to virtual files
	 */
	private void handleGetChildResponse(PririTiaFileAction response) {
		// Only GetChildListResponse is handled; any other response passes through untouched.
		if (!(response instanceof GetChildListResponse))
			return;

		GetChildListResponse getChildListResponse = (GetChildListResponse) response;
		List logicalFileList = getChildListResponse.getPririTiaFileList();
		if (logicalFileList == null || logicalFileList.size() == 0)
			return;

		GetFileInfoResponse tmpResponse = null;
		int logicalFileListSize = logicalFileList.size();
		for (int j = 0; j < logicalFileListSize; j++) {
			// Each entry must be a GetFileInfoResponse; its identifier is rewritten in place
			// inside the same list.
			tmpResponse = (GetFileInfoResponse) logicalFileList.get(j);
			translateToVirtualResponse(tmpResponse);
		}
	}
}
