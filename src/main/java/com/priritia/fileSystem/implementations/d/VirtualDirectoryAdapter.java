/*
 * Bridges a virtual directory tree shown to the upper layer and the device-based logical paths of
 * an underlying FileSystemInterface. Incoming actions go through analyzeRequest, which answers
 * requests on root, pure virtual, offline or unresolvable paths locally and translates the rest to
 * device paths before forwarding them to the supplier. Change-notification requests are expanded
 * into per-device watch requests. Adding or removing virtual directories updates the mappings and
 * pushes create or delete notifications up through the decorator. Mappings, watch records and
 * pending disk-info aggregates live in shared singleton managers, so every adapter instance sees
 * the same state.
 */
package com.priritia.fileSystem.implementations.d;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.priritiaFileAction.AbstractResponse;
import com.priritia.fileSystem.priritiaFileAction.AddChangeNotificationRequest;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.CreateChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.DeleteChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.GetChildListRequest;
import com.priritia.fileSystem.priritiaFileAction.GetChildListResponse;
import com.priritia.fileSystem.priritiaFileAction.GetDiskInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.GetDiskInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileDataResponse;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoRequest;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.priritia.fileSystem.priritiaFileAction.PririTiaChangeNotification;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.MoveRequest;
import com.priritia.fileSystem.priritiaFileAction.OpenRequest;
import com.priritia.fileSystem.priritiaFileAction.RemoveChangeNotificationRequest;
import com.priritia.util.CollectionUtil;
import com.priritia.util.StringUtil;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.exception.PririTiaException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * <code>VirtualDirectoryAdapter</code>	这并不是那个适配器模式的适配器
 *												 	虚拟目录系统和物理目录系统的适配器。
 */

public class VirtualDirectoryAdapter {

	private static final Logger log = LoggerFactory
			.getLogger(VirtualDirectoryAdapter.class);

	/**
	 * Read once when the class loads, so a later change of the log level does not switch the debug
	 * output here on or off.
	 */
	private final static boolean DEBUG = log.isDebugEnabled();

	/**
	 * Lower file system that receives translated logical requests and device-level watch requests.
	 */
	private final FileSystemInterface supplier;

	/**
	 * Shared singleton holding the virtual-to-device mappings, offline marks and cached virtual
	 * responses.
	 */
	private final VirtualDirectoryMappingManager virtualDirectoryMappingManager;

	/**
	 * Shared singleton in which aggregated disk-info responses are cached under the action id of
	 * each per-device request.
	 */
	private final DiskInfoMappingManager diskInfoMap;

	/**
	 * Shared singleton recording which watch requests exist on virtual files and on devices.
	 */
	private final ChangeNotificationRequestManager changeNotificationRequestManager;

	/**
	 * Upper layer to which change notifications are pushed through responseFileActions.
	 */
	private final VirtualDirectoryDecorator virtualDirectoryDecorator;

	// =============================================================================
	// Constructor
	// =============================================================================
	VirtualDirectoryAdapter(VirtualDirectoryDecorator virtualDirectoryDecorator, FileSystemInterface fileSystemInterface) {

		this.diskInfoMap = DiskInfoMappingManager.INSTANCE;

		this.virtualDirectoryDecorator = virtualDirectoryDecorator;
		supplier = fileSystemInterface;

		virtualDirectoryMappingManager = VirtualDirectoryMappingManager.getInstance();

		changeNotificationRequestManager = ChangeNotificationRequestManager.getInstance();
	}


	// =============================================================================
	// Virtual Directory Management
	// =============================================================================
	public void addVirtualDirectory(FileIdentifier virtualParentDirectory, FileIdentifier virtualChildDirectory,
			FileIdentifier logicalDirectory) throws PririTiaException {
		// The mapping is registered first, so the follow-up step can find the new child's
		// associated devices when it re-sends watch requests.
		virtualDirectoryMappingManager.addVirtualDirectory(virtualParentDirectory, virtualChildDirectory,
				logicalDirectory);
		doWhenAddVirtualDirectory(virtualParentDirectory, virtualChildDirectory);
	}


	/**
	 * For a non-root add, clears any offline mark on the child. It then builds one create
	 * notification per watch request on the parent and sends them, plus the re-issued device
	 * watches, on a worker thread.
	 */
	private void doWhenAddVirtualDirectory(FileIdentifier virtualParentDirectory,
			final FileIdentifier virtualChildDirectory) {
		if (virtualParentDirectory == null)
			return;

		// An offline child is skipped in child listings and treats requests below it as offline,
		// so the mark has to go before anyone is told about the directory.
		if (virtualDirectoryMappingManager.isOffline(virtualChildDirectory.getPathName(), virtualChildDirectory
				.getSession())) {
			if (DEBUG)
				log.debug("removeOffline " + virtualChildDirectory.getPathName());
			virtualDirectoryMappingManager.removeOffline(virtualChildDirectory.getPathName(), virtualChildDirectory
					.getSession());
		}

		Integer[] originalRequestIdArray = changeNotificationRequestManager
				.findOriginalRequestsOnFile(virtualParentDirectory);

		// Type 0 produces CreateChangeNotification objects; with no watch requests on the parent
		// the list is null.
		final List notificationList = createChangeNotificationById(virtualChildDirectory, 0,
				originalRequestIdArray);
		// Runs on the work distributor rather than the caller's thread, so adding a directory does
		// not wait for the upper layer or the supplier.
		Runnable work = new Runnable() {
			// 发消息给上层, 通知其增加目录, 然后重新发送设备上的文件监视请求.
			public void run() {
				try {
					virtualDirectoryDecorator.responseFileActions(notificationList);
					resendWatchRequests(virtualChildDirectory);
				} catch (PririTiaException e) {
					log.error("Send change notification failed when add virtual directory:"
							+ virtualChildDirectory.getPathName());
				} catch (Exception e) {
					log.error("Send change notification failed when add virtual directory.", e);
					e.printStackTrace();
				}
			}
		};
		WorkDistributor.getWorkDistributorSingleton().doWork(2, work);

	}


	/**
	 * For each device linked to the virtual directory that already has a device-level watch id,
	 * sends a fresh AddChangeNotificationRequest carrying that same id, one request per
	 * sendFileActions call.
	 */
	private void resendWatchRequests(FileIdentifier virtualDirectory) {

		// prepare
		String pathName = virtualDirectory.getPathName();
		List associatedDevices = virtualDirectoryMappingManager.getAssociatedDevices(virtualDirectory);
		if (DEBUG)
			log.debug("[resendWatchRequests] Devices associated with file /" + pathName + "/" + "  :"
					+ associatedDevices);

		if (CollectionUtil.isEmpty(associatedDevices))
			return;

		int deviceNum = associatedDevices.size();
		SessionIdentifier session = virtualDirectory.getSession();
		String transCodingString = virtualDirectory.getTransCodingString();

		FileIdentifier device = null;
		for (int i = 0; i < deviceNum; i++) {
			// Device path strings from the mapping manager become identifiers in the directory's
			// own session and transcoding.
			device = new FileIdentifier(session, (String) associatedDevices.get(i), transCodingString);
			Integer requestId = changeNotificationRequestManager.getChangeNotificationRequestIdOnDevice(device);
			// Devices without an existing watch id are skipped, so this step never creates a new
			// watch.
			if (requestId != null) {
				AddChangeNotificationRequest addChangeNotificationRequest = new AddChangeNotificationRequest(device,
						requestId.intValue());
				List resendWatchRequestList = new ArrayList();
				resendWatchRequestList.add(addChangeNotificationRequest);
				supplier.sendFileActions(resendWatchRequestList);
				if (DEBUG)
					log.debug("[resendWatchRequests] resend addChangeNotificationRequest: " + addChangeNotificationRequest);
			}
		}

	}


	// =============================================================================
	// Remove Virtual Directory Management
	// =============================================================================
	public void removeVirtualDirectory(FileIdentifier virtualDirectoryFileId) throws PririTiaException {
		if (DEBUG)
			log.debug("[removeVirtualDirectory]: virtualDirectory-" + virtualDirectoryFileId.toString());

		// The mapping goes first; the notifications below depend only on the parent's watch
		// requests, not on the removed mapping.
		virtualDirectoryMappingManager.removeVirtualDirectory(virtualDirectoryFileId);
		doWhenRemoveVirtualDirectory(virtualDirectoryFileId);

	}


	/**
	 * Tells every watcher of the parent that the directory is gone. Unlike the add path, this runs
	 * synchronously on the caller's thread.
	 */
	private void doWhenRemoveVirtualDirectory(FileIdentifier virtualDirectoryFileId) {
		FileIdentifier parent = virtualDirectoryFileId.getParent();

		// Without a parent there is no watcher to notify.
		if (parent == null)
			return;

		Integer[] originalRequestIdArray = changeNotificationRequestManager
				.findOriginalRequestsOnFile(parent);

		// Type 1 yields one DeleteChangeNotification per watch id on the parent.
		List notificationList = createChangeNotificationById(virtualDirectoryFileId, 1,
				originalRequestIdArray);

		try {
			virtualDirectoryDecorator.responseFileActions(notificationList);
		} catch (PririTiaException e) {
			log.error("Send change notification failed when remove virtual directory:"
					+ virtualDirectoryFileId.getPathName());
		}
	}


	/**
	 * Builds one notification per id: type 0 creates, type 1 deletes. For example, ids {5, 9} with
	 * type 0 give two CreateChangeNotification objects for the same file, carrying ids 5 and 9. A
	 * null or empty id array yields null rather than an empty list.
	 */
	private List createChangeNotificationById(FileIdentifier file, int type, Integer[] idArray) {
		if (idArray == null || idArray.length == 0)
			return null;

		int idNum = idArray.length;
		List result = new ArrayList();
		PririTiaChangeNotification notification = null;
		for (int i = 0; i < idNum; i++) {
			if (type == 0)
				notification = new CreateChangeNotification(file, idArray[i].intValue());
			else if (type == 1)
				notification = new DeleteChangeNotification(file, idArray[i].intValue());
			result.add(notification);
		}
		return result;
	}


	public void removeVirtualDirectoryList(SessionIdentifier sessionId) throws PririTiaException {
		// Must run before the session's mappings are dropped, because building the delete
		// notifications looks up the session's child virtual directories.
		doBeforeRemoveVirtualDirectoriesOfSession(sessionId);

		virtualDirectoryMappingManager.removeVirtualDirectoryList(sessionId);
	}


	/**
	 * Send failures are logged and do not stop the mapping removal that follows.
	 */
	private void doBeforeRemoveVirtualDirectoriesOfSession(SessionIdentifier session) {
		List deleteNotificationList = createDeleteChangeNotificationForSession(session);
		if (deleteNotificationList != null && deleteNotificationList.size() > 0) {
			try {
				virtualDirectoryDecorator.responseFileActions(deleteNotificationList);
			} catch (PririTiaException e) {
				log.error("Send change notification failed when remove virtual directories of session:"
						+ session.toString(), e);
			}
		}
	}


	/**
	 * For every watched file of the session that has watch ids, emits a delete notification for
	 * each child virtual directory under it, once per id. For example, watched "/a" with ids {3}
	 * and children "/a/x" and "/a/y" gives two DeleteChangeNotification objects with id 3.
	 */
	private List createDeleteChangeNotificationForSession(SessionIdentifier session) {
		Set watchedFileSet = changeNotificationRequestManager.findFilesBeingWatched(session);
		if (watchedFileSet == null || watchedFileSet.size() == 0)
			return null;

		List result = new ArrayList();
		Iterator iterator = watchedFileSet.iterator();
		FileIdentifier watchedFile = null;
		while (iterator.hasNext()) {
			watchedFile = (FileIdentifier) iterator.next();

			Integer[] originalRequestIdArray = changeNotificationRequestManager
					.findOriginalRequestsOnFile(watchedFile);
			// Files with no recorded watch ids have nobody to notify.
			if (originalRequestIdArray == null || originalRequestIdArray.length == 0)
				continue;

			Set childrenSet = virtualDirectoryMappingManager.getChildrenVirtualDirectory(
					watchedFile.getPathName(), session);
			if (childrenSet == null || childrenSet.size() == 0)
				continue;

			Iterator childrenIterator = childrenSet.iterator();
			while (childrenIterator.hasNext()) {
				// Child paths are strings, so they are rebuilt as identifiers using the watched
				// file's transcoding.
				FileIdentifier child = new FileIdentifier(session, (String) childrenIterator.next(),
						watchedFile.getTransCodingString());
				List notificationList = createChangeNotificationById(child, 1,
						originalRequestIdArray);

				if (notificationList != null && notificationList.size() > 0)
					result.addAll(notificationList);
			}
		}
		// Returns an empty list when watched files exist but none of them yields a notification;
		// the caller checks for both null and empty.
		return result;
	}


	// =============================================================================
	// translate to logical
	// =============================================================================
	public FileIdentifier translateToVirtual(FileIdentifier fileIdentifier) {
		// Treats the first path segment as the device id and replaces it with the virtual
		// directory mapped to it. For example, "/dev1/docs/a.txt" splits into "/dev1" and
		// "/docs/a.txt"; if "/dev1" maps to "/V/share", the result is "/V/share/docs/a.txt".
		try {
			if (null == fileIdentifier)
				return null;
			/*
			 * 1. 获得设备名称(注意大小写). 2. 从对应的cacheManager中获取虚拟目录
			 */
			// 1.虚拟目录 2.设备名 3.设备上的目录
			String virtualDirectory = null;
			String deviceID = null;
			String relativeDeviceIdPath = null;
			String pathName = fileIdentifier.getPathName();
			// With the leading slash stripped, the first remaining '/' marks the end of the device
			// segment.
			pathName = StringUtil.deleteStartWith(pathName, '/');
			int indexOfFileSeparator = pathName.indexOf('/');
			// A single segment such as "dev1" is the device itself, so nothing is appended after
			// the virtual directory.
			if (indexOfFileSeparator == -1) {
				deviceID = new StringBuffer().append('/').append(pathName).toString();
				relativeDeviceIdPath = "";
			} else {
				deviceID = new StringBuffer().append('/')
						.append(pathName.substring(0, indexOfFileSeparator)).toString();
				relativeDeviceIdPath = new StringBuffer().append('/').append(
						pathName.substring(indexOfFileSeparator + 1, pathName.length())).toString();
			}
			virtualDirectory = virtualDirectoryMappingManager.getVirtualDirectoryPath(deviceID, fileIdentifier
					.getSession());
			// A device that is not mapped in this session has no virtual form.
			if (virtualDirectory == null)
				return null;
			fileIdentifier = new FileIdentifier(fileIdentifier.getSession(), new StringBuffer().append(
					virtualDirectory).append(relativeDeviceIdPath).toString(), fileIdentifier
					.getTransCodingString());
			return fileIdentifier;

		} catch (Exception e) {
			// Any failure during translation is logged and reported as null, just like an unmapped
			// device.
			log.error("[mappingLogicalToVirtual] error:" + e.getMessage(), e);
			return null;
		}

	}


	public FileIdentifier translateToLogical(FileIdentifier virtualFileIdentifier) {
		// Null or empty paths have no logical form.
		if (virtualFileIdentifier == null || StringUtil.isEmpty(virtualFileIdentifier.getPathName()))
			return null;

		String virtualDirectoryPathName = virtualFileIdentifier.getPathName();
		// The root "/" is purely virtual, so it is passed back unchanged instead of being looked
		// up.
		if (String.valueOf('/').equals(virtualDirectoryPathName))
			return virtualFileIdentifier;

		return getLogicalFileIdentifier(virtualFileIdentifier);
	}


	public List getVirtualDirectoryList(SessionIdentifier sessionId) {
		return virtualDirectoryMappingManager.getVirtualDirectoryList(sessionId);
	}


	// =============================================================================
	// 请求
	// =============================================================================
	protected List analyzeRequest(List fileActionList) {
		/* 1. 过滤出创建和删除监视器的请求,并且扩展新的创建监视器的请求 */
		int size = fileActionList.size();
		// Sorts each action into one of three groups. Requests answered locally are keyed by their
		// index in the input, so responses keep the input order. Device watch requests are
		// expanded from change-notification requests. Everything else is forwarded after
		// translation. Sending order is watch requests, then the logical batch, then local
		// answers. Null is returned when the responses arrive later.
		Map virtualRequestMap = new LinkedHashMap(10);
		List logicalRequestList = new ArrayList();
		List changeNotificationRequestList = new ArrayList();
		for (int i = 0; i < size; i++) {
			Object object = fileActionList.get(i);
			// Entries that are not file actions are skipped and get no response.
			if (!(object instanceof PririTiaFileAction))
				continue;

			PririTiaFileAction fileAction = (PririTiaFileAction) object;
			FileIdentifier fileIdentifier = fileAction.getFile();
			boolean isValidVirtualFile = isValidVirtualFile(fileIdentifier);

			if (!isValidVirtualFile || virtualDirectoryMappingManager.isPureVirtualDirectory(fileIdentifier)
					|| isOfflineRequest(fileIdentifier) || isRootVirtualDirectory(fileIdentifier)) {
				// Invalid, pure virtual, offline and root targets are all answered locally;
				// invalid ones get an error response.
				virtualRequestMap.put(new Integer(i), fileAction);
				// Only valid targets are expanded, because an invalid file has no devices to
				// watch.
				if (isValidVirtualFile && ChangeNotificationRequestManager.isChangeNotificationRequest(fileAction)) {
					List transformedRequests = transformChangeNotificationRequest(fileAction);
					if (!CollectionUtil.isEmptyList(transformedRequests)) {
						changeNotificationRequestList.addAll(transformedRequests);
					}
				}
			} else {
				// 当是逻辑层改变通知请求(创建和销毁)，需要做映射到设备的WatchRequest时， 不加入到logicalRequestList中。
				if (ChangeNotificationRequestManager.isChangeNotificationRequest(fileAction)
						&& virtualDirectoryMappingManager.getAssociatedDevice(fileIdentifier) != null) {
					// A change-notification request on a device-backed file is confirmed locally
					// and replaced by device watches, so the original is not forwarded.
					virtualRequestMap.put(new Integer(i), fileAction);
					changeNotificationRequestList.addAll(transformChangeNotificationRequest(fileAction));
				} else {
					logicalRequestList.add(fileAction);
				}
			}

		}

		if (changeNotificationRequestList.size() > 0) {
			// Device watches are sent before the logical batch, each in its own call.
			sendLogicalFileActionOneByOne(changeNotificationRequestList);
		}

		if (logicalRequestList.size() != 0)
			sendFileActionToLogical(logicalRequestList);

		if (virtualRequestMap.size() != 0) {
			// The logical list is passed along so that mixed batches can park the local answers
			// under a logical action id.
			return sendFileActionToVirtual(virtualRequestMap, logicalRequestList);
		}

		return null;
	}


	/**
	 * A file is valid if it is the root, a pure virtual directory, or resolvable to a device path.
	 */
	private boolean isValidVirtualFile(FileIdentifier fileIdentifier) {
		return isRootVirtualDirectory(fileIdentifier)
				|| virtualDirectoryMappingManager.isPureVirtualDirectory(fileIdentifier)
				|| getLogicalFileIdentifier(fileIdentifier) != null;
	}


	private boolean isRootVirtualDirectory(FileIdentifier fileIdentifier) {
		// Only the exact path "/" counts as root.
		return fileIdentifier != null && !StringUtil.isEmpty(fileIdentifier.getPathName())
				&& fileIdentifier.getPathName().equals("/");
	}


	/**
	 * Changes the actions in place: each file is replaced by its logical identifier, which is null
	 * when it cannot be resolved.
	 */
	private List translateToLogical(List fileActionList) {
		List logicalFileActionList = new ArrayList();
		for (int i = 0; i < fileActionList.size(); i++) {
			PririTiaFileAction fileAction = (PririTiaFileAction) fileActionList.get(i);
			FileIdentifier oldFileIdentifier = fileAction.getFile();
			FileIdentifier newFileIdentifier = translateToLogical(oldFileIdentifier);
			fileAction.setFile(newFileIdentifier);
			// A move also carries a target path, which is translated in the same session; an
			// unresolvable target becomes null.
			if (fileAction instanceof MoveRequest) {
				MoveRequest moveRequest = (MoveRequest) fileAction;
				FileIdentifier virtualFileIdentifier = new FileIdentifier(oldFileIdentifier.getSession(),
						moveRequest.getNewPathName(), oldFileIdentifier.getTransCodingString());
				FileIdentifier logicalFileIdentifier = translateToLogical(virtualFileIdentifier);
				if (logicalFileIdentifier == null)
					moveRequest.setNewPathName(null);
				else
					moveRequest.setNewPathName(logicalFileIdentifier.getPathName());
				logicalFileActionList.add(moveRequest);
			} else {
				logicalFileActionList.add(fileAction);
			}
		}

		return logicalFileActionList;

	}


	/**
	 * Builds a local answer for a virtual target. Child lists come from the mapping manager.
	 * Disk-info requests fan out to the devices. Other file-info requests get info filled in by
	 * the manager. File data is always an error. Change-notification and open requests are
	 * confirmed with status 0. Any other type gets status 1 with an exception.
	 */
	private AbstractResponse handleVirtualRequest(PririTiaFileAction virtualFileAction) {
		AbstractResponse response = null;
		FileIdentifier fileIdentifier = virtualFileAction.getFile();
		int actionId = virtualFileAction.getActionID();
		try {			
			/* 此时不需要提供子目录的监视器 */
			if (!isValidVirtualFile(fileIdentifier))
				return generateResponseForInvalidVirtualFile(virtualFileAction);

			if (virtualFileAction instanceof GetChildListRequest) {
				GetChildListRequest virtualChildListRequest = (GetChildListRequest)virtualFileAction;
				response = handleVirtualGetChildListRequest(virtualChildListRequest);
			} else if (virtualFileAction instanceof GetFileInfoRequest) {
				// The request class is shared with plain file-info requests, so the action type
				// tells the disk-info variant apart.
				if (((GetFileInfoRequest) virtualFileAction).getFileActionType() == FileActionType.GETDISKINFOREQUEST_TYPE) {
					response = handleNeedDiskInfoGetFileInfoRequest((GetFileInfoRequest) virtualFileAction);
				} else {
					GetFileInfoResponse getFileInfoResponse = new GetFileInfoResponse(fileIdentifier, actionId,
							null, 0);
					this.virtualDirectoryMappingManager.setVirtualDirectoryInfo(getFileInfoResponse);
					response = getFileInfoResponse;
				}

			} else if (virtualFileAction instanceof GetFileDataRequest) {
				response = new GetFileDataResponse(fileIdentifier, actionId, null, 0L, 0, 1, new PririTiaException(
						"Get file data for a virtual directory."));
			} else if (ChangeNotificationRequestManager.isChangeNotificationRequest(virtualFileAction)) {
				response = new ConfirmationResponse(fileIdentifier, actionId, 0);
			} else if (virtualFileAction instanceof OpenRequest) {
				response = new ConfirmationResponse(fileIdentifier, actionId, 0);
			} else {
				response = new ConfirmationResponse(fileIdentifier, actionId, 1, new PririTiaException(
						"Request [" + virtualFileAction.getClass().getName()
								+ "] is not supported by VDM."));
			}
		} catch (Exception e) {
			log.error("[analyseVirtualRequest] error:" + e.getMessage(), e);
			// A failure in any branch becomes a status-1 confirmation carrying the exception.
			response = new ConfirmationResponse(fileIdentifier, actionId, 1, e);
		}

		return response;
	}


	/**
	 * Fans a disk-info query out as one GetDiskInfoRequest per associated device. A single
	 * aggregate GetDiskInfoResponse is cached under each request's action id and returned to the
	 * caller.
	 */
	private GetFileInfoResponse handleNeedDiskInfoGetFileInfoRequest(GetFileInfoRequest getFileInfoRequest) {
		GetDiskInfoResponse response = new GetDiskInfoResponse(getFileInfoRequest.getFile(),
				getFileInfoRequest.getActionID(), new Hashtable(), 0);

		SessionIdentifier sessionID = getFileInfoRequest.getFile().getSession();
		List associatedDevices = virtualDirectoryMappingManager.getAssociatedDevices(getFileInfoRequest
				.getFile());

		List requestList = new ArrayList();
		int size = associatedDevices.size();
		String deviceName = null;
		// With no devices there is nothing to query, so a read-only directory info is returned at
		// once.
		if (size == 0) {
			GetFileInfoResponse getFileInfoResponse = new GetFileInfoResponse(getFileInfoRequest.getFile(),
					getFileInfoRequest.getActionID(), new Hashtable(), 0);
			getFileInfoResponse.setDirectory(true);
			getFileInfoResponse.setReadOnly(true);
			return getFileInfoResponse;
		}

		for (int i = 0; i < size; i++) {
			deviceName = associatedDevices.get(i).toString();
			// Device identifiers here are built with a null transcoding string.
			FileIdentifier deviceID = new FileIdentifier(sessionID, deviceName, null);
			GetDiskInfoRequest request = new GetDiskInfoRequest(deviceID);
			int actionID = request.getActionID();
			// The aggregate is cached and the action id recorded before any request is sent, so it
			// already exists when the device replies come back.
			this.diskInfoMap.cacheVirtualResponse(new Integer(actionID), response);
			response.addActionID(actionID);
			requestList.add(request);
		}
		sendLogicalFileActionOneByOne(requestList); // 只有这里有了才能进行，触发响应动作
		return response;
	}


	/**
	 * Picks a response class that matches the request type, so the caller gets the class it
	 * expects. Each one carries status 1 and an exception naming the problem.
	 */
	private AbstractResponse generateResponseForInvalidVirtualFile(PririTiaFileAction virtualFileAction) {
		AbstractResponse response;
		FileIdentifier fileIdentifier = virtualFileAction.getFile();
		int actionId = virtualFileAction.getActionID();
		if (virtualFileAction instanceof GetChildListRequest)
			response = new GetChildListResponse(fileIdentifier, actionId, null, 1, new PririTiaException(
					"Get children for a invalid virtual file."));
		else if (virtualFileAction instanceof GetFileInfoRequest)
			response = new GetFileInfoResponse(fileIdentifier, actionId, null, 1, new PririTiaException(
					"Get file info for a invalid virtual file."));
		else if (virtualFileAction instanceof GetFileDataRequest)
			response = new GetFileDataResponse(fileIdentifier, actionId, null, 0L, 0, 1, new PririTiaException(
					"Get file data for a invalid virtual file."));
		else
			response = new ConfirmationResponse(fileIdentifier, actionId, 1, new PririTiaException(
					"Send request [" + virtualFileAction.getClass().getName()
							+ "] for a invalid virtual file."));
		return response;
	}


	/**
	 * Lists the child virtual directories that are not offline, each as a GetFileInfoResponse
	 * filled in by the mapping manager and carrying the request's action id.
	 */
	private AbstractResponse handleVirtualGetChildListRequest(GetChildListRequest virtualChildListRequest) {
		AbstractResponse response;
		FileIdentifier fileIdentifier = virtualChildListRequest.getFile();
		int actionId = virtualChildListRequest.getActionID();
		try {
			List childrenList = new ArrayList();
			String virtualDirectoryPathName = fileIdentifier.getPathName();
			SessionIdentifier session = fileIdentifier.getSession();
			// Trailing slash removed so "/a/" and "/a" look up the same children.
			virtualDirectoryPathName = StringUtil.deleteEndWith(virtualDirectoryPathName, '/');

			Set childrenNameSet = virtualDirectoryMappingManager.getChildrenVirtualDirectory(
					virtualDirectoryPathName, fileIdentifier.getSession());
			Iterator iterator = childrenNameSet.iterator();
			while (iterator.hasNext()) {
				String childPath = (String) iterator.next();
				if (virtualDirectoryMappingManager.isOffline(childPath, session))
					continue;

				FileIdentifier childFileIdentifier = new FileIdentifier(fileIdentifier.getSession(),
						childPath);
				GetFileInfoResponse fileInfoResponse = new GetFileInfoResponse(childFileIdentifier, actionId,
						null, 0);
				this.virtualDirectoryMappingManager.setVirtualDirectoryInfo(fileInfoResponse);
				childrenList.add(fileInfoResponse);
			}

			response = new GetChildListResponse(fileIdentifier, actionId, childrenList, 0);
		} catch (Exception e) {
			log.error("[getVirtualChildListRequest] error:" + e.getMessage(), e);
			// Any failure yields a status-1 child-list response with no entries.
			response = new GetChildListResponse(fileIdentifier, actionId, null, 1, e);
		}
		return response;

	}


	/**
	 * True if the full path or any ancestor prefix is marked offline in the session. For example,
	 * "/a/b/c" checks "/a/b/c" first, then "/a", then "/a/b".
	 */
	private boolean isOfflineRequest(FileIdentifier virtualFileIdentifier) {
		if (virtualFileIdentifier == null || StringUtil.isEmpty(virtualFileIdentifier.getPathName()))
			return false;
		String pathName = virtualFileIdentifier.getPathName();

		SessionIdentifier session = virtualFileIdentifier.getSession();

		// 判断全路径是否是Offline
		if (virtualDirectoryMappingManager.isOffline(pathName, session))
			return true;

		pathName = StringUtil.deleteStartWith(pathName, '/');

		int indexOfFileSeparator = pathName.indexOf('/');
		// A single segment has no ancestor prefixes, and its full path was already checked above.
		if (indexOfFileSeparator == -1) { // 说明是根目录，这种情况上面已经判断过了。
			return false;
		}
		int lastIndexOfFileSeparator = pathName.lastIndexOf('/');

		// Each pass takes the prefix up to the next '/'. For "a/b/c" the indexes are 1 and 3, then
		// -1 ends the loop.
		while (indexOfFileSeparator != -1 && indexOfFileSeparator <= lastIndexOfFileSeparator) {
			String subVirtualDirectoryPathName = new StringBuffer().append('/')
					.append(pathName.substring(0, indexOfFileSeparator)).toString();

			if (virtualDirectoryMappingManager.isOffline(subVirtualDirectoryPathName, session))
				return true;

			indexOfFileSeparator = pathName.indexOf('/',
					(indexOfFileSeparator + 1));
		}
		return false;
	}


	/**
	 * Answers the local requests. If any answer is a disk-info response, null is returned and the
	 * per-device replies complete it. With no logical requests, the answers are returned in input
	 * order. Otherwise they are cached under the first logical request's action id, a timeout task
	 * is started for that key, and null is returned.
	 */
	private List sendFileActionToVirtual(Map virtualRequest, List logicalRequestList) {
		List responseList = null;
		Map orderedVirtualResponse = handleVirtualResponse(virtualRequest);

		if (isNeedDiskInformation(orderedVirtualResponse)) {
			return null;
		}

		if (logicalRequestList.size() == 0) {
			// The size only sets the initial capacity; the list is filled from the ordered map.
			responseList = new ArrayList(virtualRequest.size());
			Iterator itr = orderedVirtualResponse.keySet().iterator();
			while (itr.hasNext()) {
				Integer index = (Integer) itr.next();
				responseList.add(orderedVirtualResponse.get(index));
			}
		} else {
			int actionId = ((PririTiaFileAction) logicalRequestList.get(0)).getActionID();
			Integer actionIDObject = new Integer(actionId);
			virtualDirectoryMappingManager.cacheVirtualResponse(actionIDObject, orderedVirtualResponse);
			virtualDirectoryMappingManager.startVirtualResponseTimeoutTask(actionIDObject);
		}

		return responseList;
	}


	private boolean isNeedDiskInformation(Map orderedVirtualResponse) {
		Collection responses = orderedVirtualResponse.values();
		Iterator iterator = responses.iterator();
		while (iterator.hasNext()) {
			PririTiaFileAction fileAction = (PririTiaFileAction) iterator.next();
			if (fileAction.getFileActionType() == FileActionType.GETDISKINFORESPONSE_TYPE)
				return true;
		}

		return false;
	}


	/**
	 * A LinkedHashMap keeps the same ascending index order in which analyzeRequest built the
	 * request map.
	 */
	private Map handleVirtualResponse(Map virtualRequestMap) {
		Map orderedVirtualResponse = new LinkedHashMap(10);
		Iterator iterator = virtualRequestMap.keySet().iterator();
		Integer key = null;
		AbstractResponse response = null;
		PririTiaFileAction virtualFileAction;
		while (iterator.hasNext()) {
			key = (Integer) iterator.next();
			virtualFileAction = (PririTiaFileAction) virtualRequestMap.get(key);
			response = handleVirtualRequest(virtualFileAction);
			orderedVirtualResponse.put(key, response);
		}

		return orderedVirtualResponse;
	}


	/**
	 * Exceptions are logged and not rethrown, so a failed forward produces no error response here.
	 */
	private void sendFileActionToLogical(List requestList) {
		try {
			if (requestList.size() == 0)
				return;
			List logicalFileActionList = translateToLogical(requestList);
			supplier.sendFileActions(logicalFileActionList);
		} catch (Exception e) {
			log.error("[sendFileActionToLogical] error:" + e.getMessage(), e);
		}
	}


	/**
	 * Tries a direct device mapping for the whole path first, then walks path prefixes from the
	 * shortest up; the first mapped prefix wins. For example, "/V/a/b.txt" with "/V" mapped to
	 * "/dev1" gives "/dev1/a/b.txt".
	 */
	private FileIdentifier getLogicalFileIdentifier(FileIdentifier fileIdentifier) {
		String device = virtualDirectoryMappingManager.getAssociatedDevice(fileIdentifier);
		if (device != null)
			return new FileIdentifier(fileIdentifier.getSession(), device, fileIdentifier
					.getTransCodingString());

		String pathName = fileIdentifier.getPathName();
		SessionIdentifier session = fileIdentifier.getSession();

		pathName = StringUtil.deleteStartWith(pathName, '/');
		pathName = StringUtil.deleteEndWith(pathName, '/');
		// Paths such as "/" or "//" are empty after trimming and have no device.
		if (StringUtil.isEmpty(pathName))
			return null;

		int indexOfFileSeparator = pathName.indexOf('/');
		if (indexOfFileSeparator == -1) // 说明是根目录，这种情况上面已经判断过了。
			return null;
		int lastIndexOfFileSeparator = pathName.lastIndexOf('/');

		while (indexOfFileSeparator != -1 && indexOfFileSeparator <= lastIndexOfFileSeparator) {
			String subVirtualDirectoryPathName = new StringBuffer().append('/')
					.append(pathName.substring(0, indexOfFileSeparator)).toString();

			device = virtualDirectoryMappingManager.getAssociatedDevice(subVirtualDirectoryPathName, session);
			if (device != null) {
				// The part after the matched prefix is appended to the device path, with its
				// leading slash restored.
				String subLogicalDirectoryPathName = new StringBuffer().append('/')
						.append(pathName.substring(indexOfFileSeparator + 1)).toString();
				return new FileIdentifier(fileIdentifier.getSession(), new StringBuffer().append(device)
						.append(subLogicalDirectoryPathName).toString(), fileIdentifier
						.getTransCodingString());
			}

			indexOfFileSeparator = pathName.indexOf('/',
					(indexOfFileSeparator + 1));
		}
		return null;
	}


	/*
	 * 新的提供文件监视的方法.
	 */
	private List transformChangeNotificationRequest(PririTiaFileAction fileAction) {
		// Expands a change-notification request into device-level watch requests. If no device is
		// linked yet, an add is only recorded as an original request and a remove unregisters it;
		// null is returned and nothing is sent.
		FileIdentifier file = fileAction.getFile();
		List associatedDevices = virtualDirectoryMappingManager.getAssociatedDevices(fileAction.getFile());

		if (DEBUG)
			log.debug("[transformChangeNotificationRequest] Devices associated with file /"
					+ file.getPathName() + "/" + "  :" + associatedDevices);

		// 如果没有匹配的设备,则缓冲请求对应的信息.
		if (associatedDevices == null || associatedDevices.size() == 0) {
			// Recorded originals are what later add and remove calls use to find watchers of a
			// parent directory.
			if (fileAction instanceof AddChangeNotificationRequest)
				changeNotificationRequestManager
						.registerFileOriginalRequest((AddChangeNotificationRequest) fileAction);
			else if (fileAction instanceof RemoveChangeNotificationRequest)
				changeNotificationRequestManager.removeFileOriginalRequest(fileAction.getFile(), new Integer(
						fileAction.getActionID()));
			return null;
		}
		
		List result = new ArrayList();
		int deviceNum = associatedDevices.size();
		String device = null;
		PririTiaFileAction changeNotificationRequest = null;

		// 索引所有需要增加或删除的监视器
		for (int i = 0; i < deviceNum; i++) {
			// Reset on every pass so a remove, which produces no request, never adds the previous
			// device's add request.
			changeNotificationRequest = null;
			device = (String) associatedDevices.get(i);
			if (fileAction instanceof AddChangeNotificationRequest) {
				changeNotificationRequest = changeNotificationRequestManager
						.generateAddChangeNotificationRequestOnDevice(device,
								(AddChangeNotificationRequest) fileAction);
			} else if (fileAction instanceof RemoveChangeNotificationRequest) {
				// A remove only drops the device association in the manager, so a remove yields an
				// empty list.
				changeNotificationRequestManager.removeAssociatedFileChangeNotification(device, file,
						new Integer(fileAction.getActionID()));
			}

			if (changeNotificationRequest != null)
				result.add(changeNotificationRequest);
		}
		return result;
	}


	/**
	 * Sends each action in its own single-element list. An exception stops the remaining sends and
	 * is only logged.
	 */
	private void sendLogicalFileActionOneByOne(List requestList) {
		if (requestList == null || requestList.size() == 0)
			return;
		int size = requestList.size();
		try {
			for (int i = 0; i < size; i++) {
				List sendingList = new ArrayList(1);
				sendingList.add(0, requestList.get(i));
				supplier.sendFileActions(sendingList);
			}
		} catch (Exception e) {
			log.error("[sendFileActionToLogical] error:" + e.getMessage(), e);
		}
	}


	/**
	 * Sends the generated device-level remove requests one by one, then drops the session's watch
	 * records, whether or not the sends succeeded.
	 */
	private void removeChangeNotificationOfSession(SessionIdentifier session) {
		List removeChangeNotificationRequestList = changeNotificationRequestManager
				.generateRemoveChangeNotificationRequest(session);
		if (removeChangeNotificationRequestList != null && removeChangeNotificationRequestList.size() > 0) {
			try {
				sendLogicalFileActionOneByOne(removeChangeNotificationRequestList);
			} catch (Exception e) {
				log.error("Send remove change notification failed.", e);
			}
		}
		changeNotificationRequestManager.removeChangeNotificationRecord(session);
	}
}
