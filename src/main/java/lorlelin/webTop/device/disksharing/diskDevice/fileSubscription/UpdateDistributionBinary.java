/*
 * Runs one background thread per subscriber that gathers file IDs, works out which stored versions
 * of each file that subscriber still lacks, and sends them as instructions in one message.
 * addFileIDForBinaryUpdate queues IDs and wakes the thread, and run takes them out in batches
 * through getFileIDsToUpdate and hands each batch to sendUpdates. sendUpdates retries for up to
 * two hours while replies are missing or do not match, and on a delta-update reply it queues
 * transmission processes. A batch that fails, and any IDs still queued when the loop stops, go to
 * the offline manager. init must be called to start the thread, and decodeDiskDataInstructions
 * reads exactly the layout that encodeDiskDataInstructions writes.
 */
package lorlelin.webTop.device.disksharing.diskDevice.fileSubscription;

import java.util.Vector;

import lorlelin.service.b.Message;
import lorlelin.util.b.LongVector;
import lorlelin.util.Signaler;
import lorlelin.webTop.comm.SubscriberKey;
import lorlelin.webTop.device.disksharing.cache.DiskConstants;
import lorlelin.webTop.device.disksharing.cache.DiskData;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupAppsInterface;
import lorlelin.webTop.device.disksharing.cache.NameIDMapper;
import lorlelin.webTop.device.disksharing.diskDevice.DiskDeviceComm;
import lorlelin.webTop.device.disksharing.diskDevice.DiskDeviceDiskDataGroupUserManager;
import lorlelin.webTop.device.disksharing.util.TransmissionProcessManager;
import lorlelin.webTop.device.disksharing.util.TransmissionWorker;
import lorlelin.webTop.device.disksharing.util.diskDataOperations.DiskDataInstruction;
import lorlelin.webTop.device.disksharing.util.offlineOperations.OfflineManager;

public class UpdateDistributionBinary implements Runnable {
	private DiskDeviceComm diskDeviceComm = null;
	private DiskDeviceDiskDataGroupUserManager diskDataGroupUserManager = null;
	private TransmissionProcessManager transmissionProcessManager = null;
	private TransmissionWorker transmissionWorker = null;

	private SubscriberKey subscriberIdentifier = null;
	private LongVector fileIDsToUpdate = null;

	/**
	 * Set by init and cleared by terminate; the worker thread checks it on each loop pass and
	 * during reply retry waits.
	 */
	private boolean keepRunning = false;

	/**
	 * Wakes the worker thread from its 10 second idle wait when IDs are queued or when terminate
	 * is called.
	 */
	private Signaler signaler = null;

	/**
	 * The reply carries one of these codes per instruction sent, at the same index as that
	 * instruction.
	 */
	public static final int RESPONSE_CODE_REJECT_UPDATE = 0;
	public static final int RESPONSE_CODE_SEND_DELTA_UPDATE = 1;
	public static final int RESPONSE_CODE_SEND_FULL_UPDATE = 2;

	public UpdateDistributionBinary(long subscriberID, long subsriberInternalID, DiskDeviceComm diskDeviceComm, DiskDeviceDiskDataGroupUserManager diskDataGroupUserManager, TransmissionProcessManager transmissionProcessManager, TransmissionWorker transmissionWorker) {
		this.subscriberIdentifier = new SubscriberKey(subscriberID, subsriberInternalID);
		this.diskDeviceComm = diskDeviceComm;
		this.diskDataGroupUserManager = diskDataGroupUserManager;
		this.transmissionProcessManager = transmissionProcessManager;
		this.transmissionWorker = transmissionWorker;

		this.fileIDsToUpdate = new LongVector();

		this.signaler = new Signaler();
	}

	/**
	 * The flag check stops a second thread from being started while one is already meant to be
	 * running.
	 */
	public void init() {
		if (this.keepRunning)
			return;
		this.keepRunning = true;

		new Thread(this, "UpdateDistributionBinary").start();
	}

	public void terminate() {
		// The flag is cleared before signalling, so a woken thread sees it and leaves its loop
		// instead of waiting again.
		this.keepRunning = false;

		this.signaler.signal();
		this.signaler.signal();
		this.signaler.signal();
	}

	/**
	 * A linear scan drops duplicate IDs. Sharing the lock with getFileIDsToUpdate means an ID
	 * added during a take-out lands either in that batch or in the next one.
	 */
	public synchronized void addFileIDForBinaryUpdate(long fileID) {
		for (int i = 0; i < this.fileIDsToUpdate.size(); i++) {
			if (this.fileIDsToUpdate.getLong(i) == fileID)
				return;
		}

		this.fileIDsToUpdate.addElement(new Long(fileID));

		this.signaler.signal();
	}

	/**
	 * Returns null when nothing is queued. Otherwise it copies the queue and clears it, so each
	 * queued ID is handed out in exactly one batch.
	 */
	private synchronized long[] getFileIDsToUpdate() {
		if (this.fileIDsToUpdate.size() == 0)
			return null;

		long[] fileIDs = this.fileIDsToUpdate.getArray();
		this.fileIDsToUpdate.removeAllElements();

		return fileIDs;
	}

	private boolean sendUpdates(long[] fileIDsToUpdates) // true: success, false:
															// failed, further
															// handle code is
															// required
	{
		Vector diskDataInstructions = null;
		Message inputMessage = null;
		Message outputMessage = null;

		// 120 * 60000 ms is 7,200,000 ms, so retries stop two hours after the first attempt.
		long now = System.currentTimeMillis();
		while (System.currentTimeMillis() - now <= 120 * 60000) {
			diskDataInstructions = this.getDiskDataInstructionsForUpdate(fileIDsToUpdates);
			// Null means no file in the batch has versions for this subscriber, which counts as
			// success with nothing to send.
			if (diskDataInstructions == null)
				return true;

			inputMessage = lorlelin.service.b.MessageFactory.createInputMessage(DiskConstants.SEND_FILE_BINARY_DATA_UPDATE_MSG_ID_IN);
			this.encodeDiskDataInstructions(inputMessage, diskDataInstructions);

			outputMessage = this.diskDeviceComm.sendSubscriptionServiceUpdate(this.subscriberIdentifier, inputMessage, 30000);
			// A reply counts only if its type is 1 and its ID is the matching out-message ID.
			// Otherwise the loop waits 10 × 800 ms = 8 s, checking the flag each step, so
			// terminate makes it return false within about 800 ms.
			if ((outputMessage == null) || ((outputMessage.getMessageType() != 1) || (outputMessage.getMessageID() != DiskConstants.SEND_FILE_BINARY_DATA_UPDATE_MSG_ID_OUT))) {
				try {
					for (int i = 0; i < 10; i++) {
						if (!this.keepRunning)
							return false;
						Thread.currentThread().sleep(800);
					}
				} catch (Exception eeee) {
					eeee.printStackTrace();
				}

				// Each retry rebuilds the instructions from current state, so versions stored in
				// the meantime are included.
				continue;
			}

			// The reply's first parameter is an int array of response codes, indexed like
			// diskDataInstructions.
			this.processResposeCode(diskDataInstructions, outputMessage.getParameterIntArray(0));
			return true;
		}

		return false;
	}

	/**
	 * Only delta updates lead to work here; reject and full-update codes are only logged.
	 */
	private void processResposeCode(Vector diskDataInstructions, int[] responseCode) {
		for (int i = 0; i < responseCode.length; i++) {
			System.out.println("processResposeCode %%%%%%%%%%: " + i + "/" + responseCode.length + " : " + responseCode[i]);

			switch (responseCode[i]) {
			case UpdateDistributionBinary.RESPONSE_CODE_REJECT_UPDATE:
				System.out.println("processResposeCode %%%%%%%%%% 30: RESPONSE_CODE_REJECT_UPDATE");
				break;

			case UpdateDistributionBinary.RESPONSE_CODE_SEND_DELTA_UPDATE: {
				DiskDataInstruction diskDataInstruction = (DiskDataInstruction) diskDataInstructions.elementAt(i);
				DiskDataGroupAppsInterface diskDataGroup = this.diskDataGroupUserManager.getDiskDataGroupUser(diskDataInstruction.getFileID()).getDiskDataGroupAppsInterface();
				if (diskDataGroup != null) {
					boolean status = true;
					// Every listed version must load with getDiskData(..., 2). If any returns
					// null, status turns false and nothing is queued for that file.
					DiskData[] diskDatas = new DiskData[diskDataInstruction.getVersionNumbers().length];
					for (int j = 0; j < diskDatas.length; j++) {
						diskDatas[j] = diskDataGroup.getDiskData(diskDataInstruction.getVersionNumbers()[j], 2);

						if (diskDatas[j] == null) {
							status = false;
							break;
						}
					}

					if (status) {
						System.out.println("processResposeCode %%%%%%%%%% 40: RESPONSE_CODE_SEND_DELTA_UPDATE");

						String[] filenames = NameIDMapper.getNameIDMapper().getFilename(diskDataInstruction.getDeviceID(), diskDataInstruction.getFileID());
						String path = "null";
						String filename = "null";
						if ((filenames != null) && (filenames.length == 2)) {
							path = filenames[0];
							filename = filenames[1];
						}

						// The transmission is queued with type 3 and the completion version, then
						// the worker is signalled so it picks the process up.
						this.transmissionProcessManager.addTransmissionProcess(diskDatas, diskDataInstruction.getDeviceID(), diskDataInstruction.getFileID(), 3, diskDataInstruction.getVersionNumberUponCompletion());

						this.transmissionWorker.signal();
					}
				}
			}

				break;

			case UpdateDistributionBinary.RESPONSE_CODE_SEND_FULL_UPDATE:
				System.out.println("processResposeCode %%%%%%%%%% 50: RESPONSE_CODE_SEND_FULL_UPDATE");
				break;
			}
		}
	}

	/**
	 * A file is included only when its group exists and the subscriber is an active data user. For
	 * example, with a current version of 4 and returned versions {5, 6, 7}, the instruction has
	 * reference 4 and completion 7. Code types are left null here.
	 */
	private Vector getDiskDataInstructionsForUpdate(long[] fileIDsToUpdate) { // return
																				// null
																				// when
																				// there
																				// is
																				// no
																				// version
		// update
		Vector result = null;

		DiskDataGroupAppsInterface diskDataGroup = null;

		DiskDataInstruction diskDataInstruction = null;
		int[] diskDataVersionNumbers = null;
		for (int i = 0; i < fileIDsToUpdate.length; i++) {
			diskDataGroup = this.diskDataGroupUserManager.getDiskDataGroupUser(fileIDsToUpdate[i]).getDiskDataGroupAppsInterface();

			if ((diskDataGroup != null) && diskDataGroup.subscriberInfoIsActiveDataUser(this.subscriberIdentifier.subscriberID, this.subscriberIdentifier.subsriberInternalID)) {
				int subscriberCurrentVersion = diskDataGroup.subscriberInfoGetCurrentVersion(this.subscriberIdentifier.subscriberID, this.subscriberIdentifier.subsriberInternalID);

				diskDataVersionNumbers = diskDataGroup.getDiskDataVersionNumbersForUpdate(subscriberCurrentVersion);
				if (diskDataVersionNumbers != null) {
					diskDataInstruction = new DiskDataInstruction(this.diskDeviceComm.getDeviceID(), fileIDsToUpdate[i], subscriberCurrentVersion, null, diskDataVersionNumbers, diskDataVersionNumbers[diskDataVersionNumbers.length - 1]);

					if (result == null)
						result = new Vector();
					result.addElement(diskDataInstruction);
				}
			}
		}

		return result;
	}

	/**
	 * Layout: an int count, then for each instruction a long device ID, a long file ID, an int
	 * reference version, an int array of versions and an int completion version.
	 */
	private void encodeDiskDataInstructions(Message message, Vector diskDataInstructions) {
		DiskDataInstruction diskDataInstruction = null;

		message.addParameterInt(diskDataInstructions.size());

		for (int i = 0; i < diskDataInstructions.size(); i++) {
			diskDataInstruction = (DiskDataInstruction) diskDataInstructions.elementAt(i);

			message.addParameterLong(diskDataInstruction.getDeviceID());
			message.addParameterLong(diskDataInstruction.getFileID());
			message.addParameterInt(diskDataInstruction.getReferenceVersion());
			message.addParameterIntArray(diskDataInstruction.getVersionNumbers());
			message.addParameterInt(diskDataInstruction.getVersionNumberUponCompletion());
		}
	}

	/**
	 * A negative count throws. Each version is given code type 2, the same value
	 * processResposeCode passes to getDiskData; for example, versions {5, 6} get code types {2,
	 * 2}.
	 */
	public static DiskDataInstruction[] decodeDiskDataInstructions(Message message) {
		int index = 0;
		int number_of_files = message.getParameterInt(index++);
		if (number_of_files < 0)
			throw new IllegalArgumentException("Invalid number of files: " + number_of_files);

		Vector decodedInstructions = new Vector();

		long deviceID = 0;
		long fileID = 0;
		int referenceVersion = 0;
		int[] versionNumbers = null;
		int VersionNumberUponCompletion = 0;

		for (int i = 0; i < number_of_files; i++) {
			deviceID = message.getParameterLong(index++);
			fileID = message.getParameterLong(index++);
			referenceVersion = message.getParameterInt(index++);
			versionNumbers = message.getParameterIntArray(index++);

			VersionNumberUponCompletion = message.getParameterInt(index++);

			int[] codeTypes = new int[versionNumbers.length];
			for (int j = 0; j < codeTypes.length; j++) {
				codeTypes[j] = 2;
			}

			decodedInstructions.addElement(new DiskDataInstruction(deviceID, fileID, referenceVersion, codeTypes, versionNumbers, VersionNumberUponCompletion));
		}

		DiskDataInstruction[] diskDataInstructions = new DiskDataInstruction[decodedInstructions.size()];
		decodedInstructions.copyInto(diskDataInstructions);

		return diskDataInstructions;
	}

	/**
	 * Each pass either sends a batch or waits up to 10 s for a signal, then sleeps 250 ms.
	 */
	public void run() {
		long[] fileIDsToUpdate = null;
		while (this.keepRunning) {
			try {
				fileIDsToUpdate = this.getFileIDsToUpdate();
				if (fileIDsToUpdate != null) {
					if (!this.sendUpdates(fileIDsToUpdate)) // false: failed,
															// further handle
															// code is required
					{
						// A failed batch is passed to the offline manager.
						OfflineManager.getOfflineManager().addFileIDsToUpdateDeviceSide(this.subscriberIdentifier, this.diskDeviceComm.getDeviceID(), fileIDsToUpdate);
					}
				} else
					this.signaler.waitForSignal(10000);

				Thread.currentThread().sleep(250);
			} catch (Throwable e) {
				System.out.println("Error in update distribution binary run of file overhead dr: " + e);
				e.printStackTrace();
			}
		}

		// IDs queued after the last pass would otherwise be dropped, so they go to the offline
		// manager.
		fileIDsToUpdate = this.getFileIDsToUpdate();
		if (fileIDsToUpdate != null)
			OfflineManager.getOfflineManager().addFileIDsToUpdateDeviceSide(this.subscriberIdentifier, this.diskDeviceComm.getDeviceID(), fileIDsToUpdate);

		System.out.println("File Binary distribution stop for ###@@@###: " + this.subscriberIdentifier.subscriberID + ":" + this.subscriberIdentifier.subsriberInternalID);
	}
}
