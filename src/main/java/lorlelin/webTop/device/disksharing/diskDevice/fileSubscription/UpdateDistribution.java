/*
 * Pushes file change notices for one subscriber from this disk device to the subscription service.
 * Producers queue UpdateItem vectors through addUpdateItems, which wakes a background thread
 * started by init. That thread takes a batch, packs it into one message between two framing longs,
 * sends it and retries for up to two hours. Batches that cannot be sent go to OfflineManager, and
 * the static decodeUpdateItems reads the same layout back on the receiving side. Binary file
 * updates are passed to a companion UpdateDistributionBinary, whose init and terminate follow this
 * object's.
 */
package lorlelin.webTop.device.disksharing.diskDevice.fileSubscription;

import java.io.File;
import java.util.Vector;

import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.Message;
import lorlelin.util.Signaler;
import lorlelin.webTop.comm.SubscriberKey;
import lorlelin.webTop.device.disksharing.cache.DiskConstants;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupAppsInterface;
import lorlelin.webTop.device.disksharing.cache.FileOverheadInfo;
import lorlelin.webTop.device.disksharing.cache.NameIDMapper;
import lorlelin.webTop.device.disksharing.diskDevice.DiskDeviceComm;
import lorlelin.webTop.device.disksharing.diskDevice.DiskDeviceDiskDataGroupUserManager;
import lorlelin.webTop.device.disksharing.util.TransmissionProcessManager;
import lorlelin.webTop.device.disksharing.util.TransmissionWorker;
import lorlelin.webTop.device.disksharing.util.drm.tracking.TrackingManager;
import lorlelin.webTop.device.disksharing.util.offlineOperations.OfflineManager;

/**
 * Runs as its own thread; the synchronized methods share this object's monitor, so queueing from
 * other threads does not interleave with the worker's reads and removals of the collection.
 */
public class UpdateDistribution implements Runnable {

	private DiskDeviceComm diskDeviceComm = null;
	private DiskDeviceDiskDataGroupUserManager diskDataGroupUserManager = null;
	private SubscriberKey subscriberIdentifier = null;
	private UpdateCollection updateCollection = null;
	/**
	 * Set by init and cleared by terminate; the worker loop and the retry pauses in
	 * sendUpdateItems poll it to stop.
	 */
	private boolean keepRunning = false;
	/**
	 * Lets addUpdateItems and terminate cut short the worker's 10-second idle wait.
	 */
	private Signaler signaler = null;

	/**
	 * Written as the first parameter of every encoded message; decodeUpdateItems returns null if
	 * the first long differs.
	 */
	private static final long START_CHARACTERS = 726253468992877l;
	/**
	 * Written as the last parameter; decodeUpdateItems keeps reading items until the next long
	 * equals it.
	 */
	private static final long END_CHARACTERS = 388262534689954334l;

	private UpdateDistributionBinary updateDistributionBinary = null;

	public UpdateDistribution(long subscriberID, long subsriberInternalID, DiskDeviceComm diskDeviceComm,
			DiskDeviceDiskDataGroupUserManager diskDataGroupUserManager,
			TransmissionProcessManager transmissionProcessManager, TransmissionWorker transmissionWorker) {
		subscriberIdentifier = new SubscriberKey(subscriberID, subsriberInternalID);
		this.diskDeviceComm = diskDeviceComm;
		this.diskDataGroupUserManager = diskDataGroupUserManager;

		updateCollection = new UpdateCollection();

		signaler = new Signaler();

		updateDistributionBinary = new UpdateDistributionBinary(subscriberID, subsriberInternalID, diskDeviceComm,
				diskDataGroupUserManager, transmissionProcessManager, transmissionWorker);
	}

	public void init() {
		// A second call while running returns here, so only one worker thread is started per
		// running period.
		if (keepRunning == true)
			return;
		keepRunning = true;
		new Thread(this, "UpdateDistribution").start();

		// The binary companion is started after the worker thread and is stopped after it in
		// terminate.
		updateDistributionBinary.init();
	}

	public void terminate() {
		// The flag is cleared before signalling, so once the signal ends its wait the worker
		// leaves its loop and moves leftover items to OfflineManager at the end of run.
		keepRunning = false;
		signaler.signal();
		signaler.signal();
		signaler.signal();

		updateDistributionBinary.terminate();
	}

	// for binary distribution
	public void addFileIDForBinaryUpdate(long fileID) {
		updateDistributionBinary.addFileIDForBinaryUpdate(fileID);
	}

	/**
	 * Null or empty vectors are ignored without signalling; a non-empty one wakes the worker so it
	 * need not wait out the 10-second idle timeout.
	 */
	public synchronized void addUpdateItems(Vector updateItems) {
		if (updateItems != null && updateItems.size() > 0) {
			updateCollection.addUpdateItems(updateItems);
			signaler.signal();
		}
	}

	private synchronized Vector getUpdateItems() {
		// Passes this subscriber's two IDs to the collection; run sends whatever vector comes back
		// as one batch.
		return updateCollection.getUpdateCollection(subscriberIdentifier.subscriberID,
				subscriberIdentifier.subsriberInternalID);
	}

	private synchronized void removeUpdateItems(Vector updateItems) {
		updateCollection.removeUpdateItems(updateItems);
	}

	private boolean sendUpdateItems(Vector updateItems) {
		System.out.println("Send Update update update dupate update 10:::" + updateItems.size());
		Message inputMessage = null;
		Message outputMessage = null;
		long now = System.currentTimeMillis();
		// retry for up to two hours
		while (System.currentTimeMillis() - now <= 7200000L) {
			System.out.println("Send Update update update dupate update 20:::" + updateItems.size());
			inputMessage = MessageFactory.createInputMessage(DiskConstants.SEND_FILE_OVERHEAD_INFO_UPDATE_MSG_ID_IN);
			// If no item produced any payload there is nothing to send and true is returned, so
			// run removes the batch without handing it to OfflineManager.
			if (encodeUpdateItems(inputMessage, updateItems) == false)
				return true;
			System.out.println("Send Update update update dupate update 30:::" + updateItems.size());
			outputMessage = diskDeviceComm.sendSubscriptionServiceUpdate(subscriberIdentifier, inputMessage,
					180000);
			// Success needs a reply of message type 1 carrying the expected OUT message ID; a null
			// reply or any other reply leads to another try.
			if (outputMessage != null && outputMessage.getMessageType() == 1
					&& outputMessage.getMessageID() == DiskConstants.SEND_FILE_OVERHEAD_INFO_UPDATE_MSG_ID_OUT) {
				return true;
			}
			try {
				// The pause between tries is ten sleeps of 800 ms, about 8 seconds, with
				// keepRunning checked before each. Terminate therefore makes this return false
				// within about 800 ms, and run then gives the batch to OfflineManager.
				for (int i = 0; i < 10; i++) {
					if (keepRunning == false)
						return false;
					Thread.currentThread().sleep(800L);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Layout: START_CHARACTERS, subscriber ID, internal ID, then for each kept item its deviceID,
	 * fileID and action byte followed by that action's payload, then END_CHARACTERS. Items whose
	 * lookups return null, or whose action code is unknown, add nothing. Returns true if at least
	 * one item was written; the framing longs are added even when none is.
	 */
	private boolean encodeUpdateItems(Message message, Vector updateItems) {
		UpdateItem updateItem = null;
		FileOverheadInfo fileOverheadInfo = null;
		boolean status = false;

		message.addParameterLong(START_CHARACTERS);
		message.addParameterLong(subscriberIdentifier.subscriberID);
		message.addParameterLong(subscriberIdentifier.subsriberInternalID);
		for (int i = 0; i < updateItems.size(); i++) {
			updateItem = (UpdateItem) updateItems.elementAt(i);
			switch (updateItem.getActionCode()) {
			case UpdateItem.ACTION_CODE_RENAME: {
				// Null when the item belongs to another device or the subscriber is not active on
				// that file; the item is then left out of the message.
				String[] newname = getNewnameForActiveSubscription(updateItem.getDeviceID(), updateItem.getFileID(),
						subscriberIdentifier.subscriberID, subscriberIdentifier.subsriberInternalID);
				if (newname != null) {
					encodeActionCode(message, updateItem.getDeviceID(), updateItem.getFileID(),
							updateItem.getActionCode());
					message.addParameterStringArray(newname);
					if (status == false)
						status = true;
				}
			}
				break;
			case UpdateItem.ACTION_CODE_DELETE:
				encodeActionCode(message, updateItem.getDeviceID(), updateItem.getFileID(), updateItem.getActionCode());
				if (status == false)
					status = true;
				break;
			case UpdateItem.ACTION_CODE_OVERHEAD_CHANGE:
				fileOverheadInfo = getFileOverheadInfoForActiveSubscription(updateItem.getDeviceID(),
						updateItem.getFileID(), subscriberIdentifier.subscriberID,
						subscriberIdentifier.subsriberInternalID);
				// Overhead changes and new files are also gated by TrackingManager's browse check;
				// deletes and new directories are not.
				if (fileOverheadInfo != null && TrackingManager.get().isBrowseAllow(fileOverheadInfo.path,
						fileOverheadInfo.filename, diskDataGroupUserManager.getOwnerUserID(), updateItem.getDeviceID(),
						updateItem.getFileID(), subscriberIdentifier.subscriberID,
						subscriberIdentifier.subsriberInternalID)) {
					encodeActionCode(message, updateItem.getDeviceID(), updateItem.getFileID(),
							updateItem.getActionCode());
					message.addParameterLong(fileOverheadInfo.fileSize);
					message.addParameterLong(fileOverheadInfo.lastModifiedDate);
					if (status == false)
						status = true;
				}
				break;
			case UpdateItem.ACTION_CODE_ADD_NEW_FILE:
				fileOverheadInfo = getFileOverheadInfoForActiveParentSubscription(updateItem.getDeviceID(),
						updateItem.getFileID(), subscriberIdentifier.subscriberID,
						subscriberIdentifier.subsriberInternalID);
				if (fileOverheadInfo != null && TrackingManager.get().isBrowseAllow(fileOverheadInfo.path,
						fileOverheadInfo.filename, diskDataGroupUserManager.getOwnerUserID(), updateItem.getDeviceID(),
						updateItem.getFileID(), subscriberIdentifier.subscriberID,
						subscriberIdentifier.subsriberInternalID)) {
					encodeActionCode(message, updateItem.getDeviceID(), updateItem.getFileID(),
							updateItem.getActionCode());
					// A null filename is sent as a fixed marker string, which decodeUpdateItems
					// turns back into null.
					message.addParameterStringArray(new String[] { fileOverheadInfo.path,
							(fileOverheadInfo.filename != null) ? fileOverheadInfo.filename : "PDG21pyk93bkt02" });
					message.addParameterLong(fileOverheadInfo.fileSize);
					message.addParameterLong(fileOverheadInfo.lastModifiedDate);
					message.addParameterInt(fileOverheadInfo.fileAttribute);

					// A null or empty content list is sent as the one-element array
					// {Long.MIN_VALUE}, which the decoder maps back to an empty array.
					if (fileOverheadInfo.contentFileIDs != null && fileOverheadInfo.contentFileIDs.length > 0)
						message.addParameterLongArray(fileOverheadInfo.contentFileIDs);
					else
						message.addParameterLongArray(new long[] { Long.MIN_VALUE });

					// This fileID was replaced with the parent directory's ID by
					// getFileOverheadInfoForActiveParentSubscription, and the decoder reads it as
					// parentFileID.
					message.addParameterLong(fileOverheadInfo.fileID);
					if (status == false)
						status = true;
				}
				break;
			case UpdateItem.ACTION_CODE_ADD_NEW_DIRECTORY:
				fileOverheadInfo = getFileOverheadInfoForActiveParentSubscription(updateItem.getDeviceID(),
						updateItem.getFileID(), subscriberIdentifier.subscriberID,
						subscriberIdentifier.subsriberInternalID);
				if (fileOverheadInfo != null) {
					encodeActionCode(message, updateItem.getDeviceID(), updateItem.getFileID(),
							updateItem.getActionCode());
					message.addParameterString(fileOverheadInfo.path);
					message.addParameterLong(fileOverheadInfo.fileID);
					if (status == false)
						status = true;
				}
				break;
			// Both sync-failure codes carry no payload beyond device ID, file ID and action byte.
			case UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_WITH_BACK_UP:
			case UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_NO_BACK_UP:

				encodeActionCode(message, updateItem.getDeviceID(), updateItem.getFileID(), updateItem.getActionCode());
				if (status == false)
					status = true;
				break;
			default:
				break;
			}
		}
		message.addParameterLong(END_CHARACTERS);
		return status;
	}

	private void encodeActionCode(Message message, long deviceID, long fileID, byte actionCode) {
		message.addParameterLong(deviceID);
		message.addParameterLong(fileID);
		message.addParameterByte(actionCode);
	}

	/**
	 * Returns {path, filename}, with a null filename replaced by the marker string. Returns null
	 * if the device differs, the subscriber is not active on the file's group, or no overhead info
	 * exists.
	 */
	private String[] getNewnameForActiveSubscription(long deviceID, long fileID, long subscriberID,
			long subsriberInternalID) {
		// Each lookup helper returns null for items from another device, so only this device's
		// files are reported.
		if (diskDeviceComm.getDeviceID() != deviceID)
			return null;
		DiskDataGroupAppsInterface diskDataGroup = diskDataGroupUserManager.getDiskDataGroupUser(fileID)
				.getDiskDataGroupAppsInterface();
		if (diskDataGroup.subscriberInfoIsActiveUser(subscriberID, subsriberInternalID)) {
			FileOverheadInfo fileOverheadInfo = diskDataGroup.getFileOverheadInfo();
			if (fileOverheadInfo == null)
				return null;
			if (fileOverheadInfo.filename != null)
				return new String[] { fileOverheadInfo.path, fileOverheadInfo.filename };
			else
				return new String[] { fileOverheadInfo.path, "PDG21pyk93bkt02" };
		}
		return null;
	}

	private FileOverheadInfo getFileOverheadInfoForActiveSubscription(long deviceID, long fileID, long subscriberID,
			long subsriberInternalID) {
		if (diskDeviceComm.getDeviceID() != deviceID)
			return null;
		DiskDataGroupAppsInterface diskDataGroup = diskDataGroupUserManager.getDiskDataGroupUser(fileID)
				.getDiskDataGroupAppsInterface();
		if (diskDataGroup.subscriberInfoIsActiveUser(subscriberID, subsriberInternalID))
			return diskDataGroup.getFileOverheadInfo();
		else
			return null;
	}

	/**
	 * Unlike getFileOverheadInfoForActiveSubscription, the active-subscriber check is made on the
	 * parent directory's group rather than on the file's own group.
	 */
	private FileOverheadInfo getFileOverheadInfoForActiveParentSubscription(long deviceID, long fileID,
			long subscriberID, long subsriberInternalID) {

		if (diskDeviceComm.getDeviceID() != deviceID)
			return null;

		DiskDataGroupAppsInterface diskDataGroup = diskDataGroupUserManager.getDiskDataGroupUser(fileID)
				.getDiskDataGroupAppsInterface();

		if (diskDataGroup.getFilepath() == null)
			return null;

		long parentDirFileID;
		// With a null filename the parent of the path is looked up, so path /a/b gives /a. With a
		// filename the path itself is looked up, so /a/b with c.txt gives /a/b.
		if (diskDataGroup.getFilename() == null) {
			File parentFile = new File(diskDataGroup.getFilepath());
			String parentDir = parentFile.getParent();
			parentDirFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, parentDir, null);
		} else {
			parentDirFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, diskDataGroup.getFilepath(), null);
		}

		DiskDataGroupAppsInterface parentDiskDataGroup = diskDataGroupUserManager.getDiskDataGroupUser(parentDirFileID)
				.getDiskDataGroupAppsInterface();

		if (parentDiskDataGroup.subscriberInfoIsActiveUser(subscriberID, subsriberInternalID)) {
			FileOverheadInfo fileOverhadInfo = diskDataGroup.getFileOverheadInfo();
			if (fileOverhadInfo == null)
				return null;
			// The returned info's fileID is replaced with the parent directory's ID, which the
			// encoder then sends as the parent reference.
			fileOverhadInfo.fileID = parentDirFileID;
			return fileOverhadInfo;
		}
		return null;
	}

	/**
	 * Mirrors encodeUpdateItems, reading by a running index that advances one step per parameter.
	 * Returns null if the first long is not START_CHARACTERS. The do-while always reads at least
	 * one item before testing for END_CHARACTERS.
	 */
	public static Vector decodeUpdateItems(Message message) {
		UpdateItem updateItem = null;
		int index = 0;
		if (message.getParameterLong(index) != START_CHARACTERS)
			return null;
		index++;

		long subscriberID = message.getParameterLong(index);
		index++;

		long subsriberInternalID = message.getParameterLong(index);
		index++;

		long deviceID;
		long fileID;
		byte actionCode;
		Vector result = new Vector();
		do {
			deviceID = message.getParameterLong(index);
			index++;

			fileID = message.getParameterLong(index);
			index++;

			actionCode = message.getParameterByte(index);
			index++;

			updateItem = new UpdateItem(subscriberID, subsriberInternalID, deviceID, fileID, actionCode);

			// The index must advance exactly as the encoder wrote: a delete uses 3 parameters, a
			// rename 4, an overhead change 5, a new directory 5 and a new file 9.
			switch (updateItem.getActionCode()) {
			case UpdateItem.ACTION_CODE_RENAME:
				updateItem.newNames = message.getParameterStringArray(index);
				index++;

				// Restores the null filename that the encoder replaced with the marker string.
				if (updateItem.newNames[1].equals("PDG21pyk93bkt02"))
					updateItem.newNames[1] = null;

				break;
			case UpdateItem.ACTION_CODE_DELETE:
				break;
			case UpdateItem.ACTION_CODE_OVERHEAD_CHANGE:
				updateItem.newFileSize = message.getParameterLong(index);
				index++;

				updateItem.lastModifiedDate = message.getParameterLong(index);
				index++;
				break;
			case UpdateItem.ACTION_CODE_ADD_NEW_FILE:
				updateItem.newNames = message.getParameterStringArray(index);
				index++;

				if (updateItem.newNames[1].equals("PDG21pyk93bkt02"))
					updateItem.newNames[1] = null;

				updateItem.newFileSize = message.getParameterLong(index);
				index++;
				updateItem.lastModifiedDate = message.getParameterLong(index);
				index++;

				updateItem.fileAttribute = message.getParameterInt(index);
				index++;
				updateItem.contentFileIDs = message.getParameterLongArray(index);

				index++;

				// A first element of Long.MIN_VALUE is the encoder's sign for no content IDs.
				if (updateItem.contentFileIDs[0] == Long.MIN_VALUE)
					updateItem.contentFileIDs = new long[0];
				updateItem.parentFileID = message.getParameterLong(index);
				index++;
				break;

			case UpdateItem.ACTION_CODE_ADD_NEW_DIRECTORY:
				// Directories carry only a path string, so the name slot is left null.
				updateItem.newNames = new String[] { message.getParameterString(index), null };
				index++;
				updateItem.parentFileID = message.getParameterLong(index);
				index++;
				break;

			case UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_WITH_BACK_UP:
			case UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_NO_BACK_UP:
				break;
			default:
				break;
			}
			result.addElement(updateItem);
		} while (message.getParameterLong(index) != END_CHARACTERS);

		return result;
	}

	public void run() {
		Vector updateItems = null;
		// Each pass takes a batch, sends it or hands it to OfflineManager on failure, then removes
		// it. When the collection is empty the pass waits up to 10 seconds for a signal, and the
		// 250 ms sleep paces the passes.
		while (keepRunning) {
			try {
				updateItems = getUpdateItems();
				if (updateItems.size() > 0) {
					if (sendUpdateItems(updateItems) == false) {
						OfflineManager.getOfflineManager().addActivitiesDeviceSide(updateItems);
					}
					// Items are removed whether or not the send succeeded. A failed send hands them
					// to OfflineManager first.
					removeUpdateItems(updateItems);
				} else {
					signaler.waitForSignal(10000L);
				}
				Thread.currentThread().sleep(250L);
			} catch (Throwable e) {
				System.out.println("Error in update distribution run of file overhead dr: " + e);
				e.printStackTrace();
				if (updateItems != null)
					removeUpdateItems(updateItems);
			}
		}
		// After the loop ends, items still queued are given to OfflineManager before the
		// collection is terminated.
		updateItems = getUpdateItems();
		if (updateItems.size() > 0) {
			OfflineManager.getOfflineManager().addActivitiesDeviceSide(updateItems);
			removeUpdateItems(updateItems);
		}
		updateCollection.terminate();
		System.out.println("File overhead distribution stop for ###@@@###: " + subscriberIdentifier.subscriberID + ":"
				+ subscriberIdentifier.subsriberInternalID);
	}

}
