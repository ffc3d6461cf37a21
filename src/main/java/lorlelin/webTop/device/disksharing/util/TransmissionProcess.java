/*
 * Splits a file's cached disk data into 31250-byte segments, zlib-compresses them when that pays
 * off, and queues them for sending while tracking what the receiver confirms. compress() fills the
 * encodedDiskDatas queue through makeNewDataForTransfer. Each disk data is encoded either
 * statically, by a per-entry counter in lastEncodedSegment, or dynamically, driven by the
 * DynamicTracking of the reference disk data. getNewDataToTransfer moves queued objects into the
 * in-flight list and writes them into a Message as one group. receiveConfirmation then drops the
 * in-flight list, rolls counters back, resets, or flags an error; most methods synchronize on the
 * instance because these paths share the queues and counters.
 */
package lorlelin.webTop.device.disksharing.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

import lorlelin.service.b.Message;
import lorlelin.util.compression.ZlibCompression;
import lorlelin.util.Signaler;
import lorlelin.webTop.device.disksharing.cache.DiskData;
import lorlelin.webTop.device.disksharing.util.dynamicTracking.DynamicTracking;

public class TransmissionProcess {

	private long deviceID = -1;
	private long fileID = -1;

	private int transmissionPriority = -1;
	private boolean isError = false;

	private DiskData[] diskDatas = null;
	/**
	 * Parallel to diskDatas: for each entry it holds the index of the last segment queued, -1
	 * before any, or -2 once the end of the file was reached. mergeDiskDatas rebuilds both arrays
	 * together so the indexes stay aligned.
	 */
	private int[] lastEncodedSegment = null;
	/**
	 * Using -1 lets the static encoder ask for segment "last + 1", so the first read is segment 0.
	 */
	private static final int SEGMENT_CODE_NON_ENCODED_SO_FAR = -1;
	private static final int SEGMENT_CODE_FINISH = -2;

	/**
	 * Group header carrying deviceID and fileID; getCurrentDataToTransfer writes it before each
	 * batch of segments.
	 */
	private DiskDataGroupTransmissionObject diskDataGroupTransObject = null;

	/**
	 * Segments encoded but not yet handed to a message, oldest first; getNewDataToTransferInternal
	 * takes from the front.
	 */
	private Vector encodedDiskDatas = null;
	/**
	 * Segments already written into a message and kept until a confirmation arrives, so the same
	 * batch is resent while this list is non-empty.
	 */
	private Vector encodedDiskDatasCurrentTransfer = null;

	/**
	 * Compression back-off: each poor result raises the level by 2 up to 8, and the next "level"
	 * segments skip compression without trying.
	 */
	private int skipCompressionCount = 0;
	private int skipCompressionLevel = 0;
	private static final int SKIP_Compression_Count_Max = 8;
	private static final int SKIP_Compression_Count_Increment = 2;

	/**
	 * Woken whenever the queues change, so code waiting on it can react to new room or new data.
	 */
	private Signaler signaler = null;
	/**
	 * The compress() loop runs only while this is true; terminate() clears it.
	 */
	private boolean keepRunning = false;

	private int versionNumberUponSuccededTransmission = -1;

	public static boolean isSpatialCompressionEnabled = true;

	private boolean isPaused = false;

	// dynamic loading
	private long dynamicLoadingSubscriberID = Long.MIN_VALUE;
	/**
	 * Long.MIN_VALUE means unset; dynamic loading needs both subscriber IDs set.
	 */
	private long dynamicLoadingSubscriberInternalID = Long.MIN_VALUE;

	private static final int INCREMENT_dynamicDataTransmissionMaximumSize = 6000;
	private static final int INCREMENT_dynamicDataTransmissionMaximumSizeP2P = 50000;
	/**
	 * Byte window for dynamic transfers. It stays 0 when no tracking exists at construction, and
	 * compress() then falls back to dataTranmissionMaximumSize.
	 */
	private int dynamicDataTransmissionMaximumSize = 0;

	/**
	 * Checked before each add with "size() > 15", so the queue can reach 16 objects before
	 * encoding stops.
	 */
	private static final int MAXIMUM_ENCODED_SEGMENTS = 15;

	private boolean isPeerToPeerMode = false;
	/**
	 * Byte cap on queued data, set by setPeerToPeerMode: 360000 in peer-to-peer mode, 250000
	 * otherwise.
	 */
	private int dataTranmissionMaximumSize = 250000;
	/**
	 * Compressed output is kept only when it is at most 80 percent of the raw size.
	 */
	private static final int MIN_COMPRESSION_RATIO = 80;

	private boolean isNewDataRequested = false;

	private boolean isDynamic = false;

	public TransmissionProcess(DiskData[] diskDatasL, long deviceIDL, long fileIDL, int priority, int iversionNumberUponSuccededTransmission, long dynamicLoadingSubscriberIDL, long dynamicLoadingSubscriberInternalIDL,
			boolean isPeerToPeerL) {

		// Peer-to-peer mode is set before init so the byte cap is in place before any encoding.
		setPeerToPeerMode(isPeerToPeerL);

		init(diskDatasL, deviceIDL, fileIDL, priority, iversionNumberUponSuccededTransmission, dynamicLoadingSubscriberIDL, dynamicLoadingSubscriberInternalIDL);

	}

	/**
	 * Order matters: diskDatas and the subscriber IDs must be set before getSenderDynamicTracking,
	 * and the counters, vectors and signaler must exist before resetTransmission uses them.
	 */
	private void init(DiskData[] diskDatasL, long deviceIDL, long fileIDL, int priority, int iversionNumberUponSuccededTransmission, long dynamicLoadingSubscriberIDL, long dynamicLoadingSubscriberInternalIDL) {

		// file data
		this.diskDatas = diskDatasL;
		deviceID = deviceIDL;
		fileID = fileIDL;
		setPriority(priority);
		versionNumberUponSuccededTransmission = iversionNumberUponSuccededTransmission;

		// dynamic loading
		dynamicLoadingSubscriberID = dynamicLoadingSubscriberIDL;
		dynamicLoadingSubscriberInternalID = dynamicLoadingSubscriberInternalIDL;

		lastEncodedSegment = new int[diskDatasL.length];
		for (int i = 0; i < lastEncodedSegment.length; i++) {
			lastEncodedSegment[i] = SEGMENT_CODE_NON_ENCODED_SO_FAR;
		}

		diskDataGroupTransObject = new DiskDataGroupTransmissionObject();
		diskDataGroupTransObject.deviceID = deviceID;
		diskDataGroupTransObject.fileID = fileID;

		encodedDiskDatasCurrentTransfer = new Vector(4, 4);
		encodedDiskDatas = new Vector(4, 4);

		// isDynamic is fixed here; a tracking object that appears later does not change it, though
		// receiveSegmentsDynamic still sizes the window.
		if ( this.getSenderDynamicTracking() != null ) {
		    isDynamic=true;
		    dynamicDataTransmissionMaximumSize = INCREMENT_dynamicDataTransmissionMaximumSize;
		}		
		
		signaler = new Signaler();

		resetTransmission();

		keepRunning = true;

	}

	/**
	 * Besides the byte cap, peer-to-peer mode also turns off compression in spatialCompress.
	 */
	public synchronized void setPeerToPeerMode(boolean isPeerToPeerL) {
		isPeerToPeerMode = isPeerToPeerL;

		if (isPeerToPeerMode) {
			if (this.dataTranmissionMaximumSize != 360000) {
				this.dataTranmissionMaximumSize = 360000;
			}
		} else {
			if (this.dataTranmissionMaximumSize != 250000) {
				this.dataTranmissionMaximumSize = 250000;
			}
		}
	}

	private synchronized boolean isPeerToPeerMode() {
		return isPeerToPeerMode;
	}
	
	public boolean isDynamic(){
    	return isDynamic;
	}

	private synchronized int getDynamicDataTransmissionMaximumSize() {

		return dynamicDataTransmissionMaximumSize;
	}

	private boolean isSetForDynamicLoading() {
		if (dynamicLoadingSubscriberID == Long.MIN_VALUE) {
			return false;
		}

		if (dynamicLoadingSubscriberInternalID == Long.MIN_VALUE) {
			return false;
		}

		return true;
	}

	/**
	 * Stops the compress() loop and drops queued and in-flight data; the signals wake anything
	 * waiting on the signaler.
	 */
	public void terminate() {
		keepRunning = false;

		if (encodedDiskDatasCurrentTransfer != null) {
			encodedDiskDatasCurrentTransfer.removeAllElements();
		}

		if (encodedDiskDatas != null) {
			encodedDiskDatas.removeAllElements();
		}

		signaler.signal();
		signaler.signal();
		signaler.signal();
	}

	public boolean internalIsPaused() {
		return isPaused;
	}

	public void internalSetPaused(boolean isPausedL) {
		isPaused = isPausedL;
	}	
	
	public long getDeviceID() {
		return deviceID;
	}

	public long getFileID() {
		return fileID;
	}

	public int getVersionNumberUponSuccededTransmission() {
		return versionNumberUponSuccededTransmission;
	}

	/**
	 * Returns the first entry flagged as reference, or null; receiveSegmentsDynamic stores this
	 * entry after tracking changes.
	 */
	public synchronized DiskData getReferenceDiskData() {
		if (diskDatas == null) {
			return null;
		}

		for (int i = 0; i < diskDatas.length; i++) {
			if (diskDatas[i].isReferenceDiskData()) {
				return diskDatas[i];
			}
		}

		return null;
	}

	/**
	 * Entries are matched by hashCode. Survivors keep their counters, and new entries start at -1.
	 * For example, old [A,B,C] with new [B,C,D] gives [B,C,D] with counters [cB,cC,-1]. The arrays
	 * are rebuilt only when something was added or removed.
	 */
	public synchronized void mergeDiskDatas(DiskData[] newDiskDatasL, int priority, int iversionNumberUponSuccededTransmission) {
		System.out.println("mergeDiskDatas mergeDiskDatas mergeDiskDatas mergeDiskDatas 1: " + diskDatas.length);

		System.out.println("mergeDiskDatas mergeDiskDatas mergeDiskDatas mergeDiskDatas 2: " + newDiskDatasL.length);

		Vector diskDatasNewTemp = new Vector();
		boolean exist = false;
		for (int i = 0; i < newDiskDatasL.length; i++) {
			exist = false;
			for (int j = 0; j < diskDatas.length; j++) {
				if (diskDatas[j].hashCode() == newDiskDatasL[i].hashCode()) {
					exist = true;
					break;
				}
			}

			if (!exist) {
				diskDatasNewTemp.addElement(newDiskDatasL[i]);
			}
		}

		int goneCount = 0;
		for (int i = 0; i < diskDatas.length; i++) {
			exist = false;
			for (int j = 0; j < newDiskDatasL.length; j++) {
				if (diskDatas[i].hashCode() == newDiskDatasL[j].hashCode()) {
					exist = true;
					break;
				}
			}

			if (!exist) {
				// Nulling marks the removed entry so the copy loop below skips it.
				diskDatas[i] = null;
				goneCount++;
			}
		}

		if ((diskDatasNewTemp.size() > 0) || (goneCount > 0)) {
			// New length is old count plus additions minus removals, e.g. 3 + 1 - 1 = 3.
			DiskData[] finalResult = new DiskData[diskDatas.length + diskDatasNewTemp.size() - goneCount];
			int[] lastEncodedSegmentResult = new int[finalResult.length];

			int index = 0;

			for (int i = 0; i < diskDatas.length; i++) {
				if (diskDatas[i] != null) {
					finalResult[index] = diskDatas[i];
					lastEncodedSegmentResult[index] = lastEncodedSegment[i];
					index++;
				}
			}

			for (int i = 0; i < diskDatasNewTemp.size(); i++) {
				finalResult[index] = (DiskData) diskDatasNewTemp.elementAt(i);
				lastEncodedSegmentResult[index] = SEGMENT_CODE_NON_ENCODED_SO_FAR;
				index++;
			}

			diskDatas = finalResult;
			lastEncodedSegment = lastEncodedSegmentResult;
		}

		setPriority(priority);
		versionNumberUponSuccededTransmission = iversionNumberUponSuccededTransmission;

		for (int i = 0; i < diskDatas.length; i++) {
			System.out.println("mergeDiskDatas mergeDiskDatas mergeDiskDatas mergeDiskDatas 3: " + diskDatas[i].getDeviceID() + ":" + diskDatas[i].getFileID() + ":" + diskDatas[i].getCodetype() + ":" + diskDatas[i].getVersionNumber() + ":" + lastEncodedSegment[i]);
		}
	}

	/**
	 * Values outside 1..10 become 10, e.g. 0 or 11 both give 10.
	 */
	public synchronized void setPriority(int priority) {
		if ((priority < 1) || (priority > 10)) {
			transmissionPriority = 10;
		} else {
			transmissionPriority = priority;
		}
	}

	public synchronized int getPriority() {
		return transmissionPriority;
	}

	public synchronized boolean isError() {
		return isError;
	}

	/**
	 * Done needs both queues empty and every non-reference entry at -2. With dynamic tracking, the
	 * reference entry counts as done only when the tracking reports all segments received.
	 */
	public synchronized boolean isDone() {
		if (encodedDiskDatasCurrentTransfer.size() > 0) {
			return false;
		}

		if (encodedDiskDatas.size() > 0) {
			return false;
		}

		// dynamic loading

		DynamicTracking dynamicTracking = getSenderDynamicTracking();

		if (dynamicTracking == null) {

			for (int i = 0; i < lastEncodedSegment.length; i++) {
				if (lastEncodedSegment[i] != SEGMENT_CODE_FINISH) {
					return false;
				}
			}

		} else {
			for (int i = 0; i < lastEncodedSegment.length; i++) {
				if (diskDatas[i].isReferenceDiskData()) {
					if (!dynamicTracking.isAllReceived()) {
						return false;
					}
				} else {
					if (lastEncodedSegment[i] != SEGMENT_CODE_FINISH) {
						return false;
					}
				}
			}

		}

		return true;
	}

	/**
	 * Restarts every disk data from segment 0 and discards all queued and in-flight segments.
	 */
	private synchronized void resetTransmission() {

		for (int i = 0; i < lastEncodedSegment.length; i++) {
			lastEncodedSegment[i] = SEGMENT_CODE_NON_ENCODED_SO_FAR;
		}

		encodedDiskDatasCurrentTransfer.removeAllElements();
		encodedDiskDatas.removeAllElements();

		signaler.signal();
	}

	/**
	 * Only dynamic transfers use requested segments; without tracking the list is ignored.
	 */
	private void processRequestedSegment(int[] requestedSegments) {
		if (requestedSegments == null) {
			return;
		}

		DynamicTracking dynamicTracking = getSenderDynamicTracking();
		if (dynamicTracking != null) {
			dynamicTracking.segmentsRequested(requestedSegments);
		}
	}

	/**
	 * Segment numbers the tracking reports as already encoded are subtracted first, and only the
	 * rest are marked nullified.
	 */
	private void processNullifiedSegment(int[] nullifiedSegments) {
		if (nullifiedSegments == null) {
			return;
		}

		DynamicTracking dynamicTracking = getSenderDynamicTracking();
		if (dynamicTracking != null) {
			int[] encodedSegments = dynamicTracking.getEncodedSegments();

			if (encodedSegments != null) {
				nullifiedSegments = DynamicTracking.subctractSegments(nullifiedSegments, encodedSegments);
			}

			dynamicTracking.segmentsNullified(nullifiedSegments);
		}

	}

	/**
	 * 10000 flags an error. Values outside 1..10 are ignored and leave the priority unchanged,
	 * unlike setPriority, which clamps them to 10.
	 */
	private void processTransmissionPriority(int transmissionPriority) {
		System.out.println("PPPPPPPPPPPPPP process Transmission Priority )))))))))): " + fileID + ":" + transmissionPriority);

		if (transmissionPriority == 10000) {
			isError = true;
			System.out.println("receive Confirmation: CANCEL CANCEL CANCEL CANCEL CANCEL 2");

			return;
		}

		if (transmissionPriority < 1) {
			return;
		}

		if (transmissionPriority > 10) {
			return;
		}

		this.transmissionPriority = transmissionPriority;

		return;
	}

	/**
	 * Null when there are no disk data, the subscriber IDs are unset, or no entry is flagged as
	 * reference.
	 */
	private synchronized DynamicTracking getSenderDynamicTracking() {
		if (diskDatas == null) {
			return null;
		}

		if (!isSetForDynamicLoading()) {
			return null;
		}

		DiskData diskData = null;

		for (int i = 0; i < diskDatas.length; i++) {
			diskData = diskDatas[i];

			if (diskData.isReferenceDiskData()) {
				return diskData.getDynamicTrackingManager().getSenderDynamicTracking(dynamicLoadingSubscriberID, dynamicLoadingSubscriberInternalID);
			}
		}

		return null;
	}

	/**
	 * Runs after a confirmation. Each in-flight dynamic segment is marked received. If the
	 * receiver still has requested segments, the window drops back to its base step and those
	 * segments are encoded at once. Otherwise the window grows by one step, e.g. 6000, 12000,
	 * 18000, capped at dataTranmissionMaximumSize.
	 */
	private synchronized void receiveSegmentsDynamic() {

		DynamicTracking dynamicTracking = getSenderDynamicTracking();
		if (dynamicTracking == null) {
			return;
		}

		if (dynamicTracking.isAllReceived()) {
			return;
		}

		boolean isDynamicTrackingChanged = false;

		DiskDataTransmissionObject diskDataTransmissionObject = null;
		for (int i = 0; i < encodedDiskDatasCurrentTransfer.size(); i++) {
			diskDataTransmissionObject = (DiskDataTransmissionObject) encodedDiskDatasCurrentTransfer.elementAt(i);

			if (diskDataTransmissionObject.isDynamicLoading) {
				isDynamicTrackingChanged = true;

				dynamicTracking.segmentReceived(diskDataTransmissionObject.segmentNumber);
			}
		}

		if (dynamicTracking.getRequestedSegments() != null) {
			if (this.isPeerToPeerMode()) {
				this.dynamicDataTransmissionMaximumSize = INCREMENT_dynamicDataTransmissionMaximumSizeP2P;				
			} else {
				this.dynamicDataTransmissionMaximumSize = INCREMENT_dynamicDataTransmissionMaximumSize;
			}

			System.out.println("receiveSegmentsDynamic MMM MMM  make request >>>> 10: " + this.dynamicDataTransmissionMaximumSize);

			// With a limit of 0, dynamicDiskDataEncoding queues the requested segments but skips
			// the unencoded ones, because its "dataSendSize >= maxSendSize" check passes right
			// after them.
			if (this.makeNewDataForTransfer(0) > 0) {
				isDynamicTrackingChanged = true;

				System.out.println("receiveSegmentsDynamic MMM MMM  make request >>>> 20");
			}

		} else {
			if (this.isPeerToPeerMode()) {
				this.dynamicDataTransmissionMaximumSize += INCREMENT_dynamicDataTransmissionMaximumSizeP2P;
			} else {
				this.dynamicDataTransmissionMaximumSize += INCREMENT_dynamicDataTransmissionMaximumSize;
			}

			if (this.dynamicDataTransmissionMaximumSize > this.dataTranmissionMaximumSize) {
				this.dynamicDataTransmissionMaximumSize = this.dataTranmissionMaximumSize;
			}

			System.out.println("receiveSegmentsDynamic MMM MMM  make request >>>> 30: " + this.dynamicDataTransmissionMaximumSize);
		}

		// Persists the reference disk data only when segments were marked received or newly
		// encoded.
		if (isDynamicTrackingChanged) {
			this.getReferenceDiskData().store();
		}
	}

	/**
	 * Priority is handled first, so even status 3, which returns at once, can change the priority
	 * or flag an error. Statuses 0 and 1 acknowledge the in-flight batch. 250 and 320 roll
	 * counters back and drop both queues. 300 restarts everything. 2, 200, 201 and any other value
	 * flag an error.
	 */
	public synchronized void receiveConfirmation(int receivingStatus, int[] requestedSegments, int[] nullifiedSegments, int transmissionPriority) {

		processTransmissionPriority(transmissionPriority);

		if (receivingStatus == 3) {
			return;
		}

		processRequestedSegment(requestedSegments);

		processNullifiedSegment(nullifiedSegments);

		switch (receivingStatus) {
		case 0:
		case 1:
			if (diskDataGroupTransObject.isNewBlockSet) {
				diskDataGroupTransObject.isNewBlockSet = false;
			}

			receiveSegmentsDynamic();

			encodedDiskDatasCurrentTransfer.removeAllElements();

			break;

		case 2:
			isError = true;

			System.out.println("receive Confirmation: CANCEL CANCEL CANCEL CANCEL CANCEL");
			break;

		case 200:
		case 201:
			isError = true;

			System.out.println("receive Confirmation: ERROR_CODE_PROCESSING_DISK_DATA_ERROR ");

			break;

		case 250:
			// Rollback runs before the lists are cleared, so both queued and in-flight segments
			// move the counters back.
			reverseLastEncodedSegment();

			encodedDiskDatasCurrentTransfer.removeAllElements();
			encodedDiskDatas.removeAllElements();

			signaler.signal();

			System.out.println("receive Confirmation: ERROR_CODE_BLOCK_SET_NOT_EXIST");

			break;

		case 320:

			receiveSegmentsDynamic();

			// Here the in-flight list is cleared before the rollback, so only still-queued
			// segments move the counters back; the in-flight ones were just marked received.
			encodedDiskDatasCurrentTransfer.removeAllElements();

			reverseLastEncodedSegment();

			encodedDiskDatas.removeAllElements();

			signaler.signal();

			System.out.println("receive Confirmation: ERROR_CODE_DATA_SEQUENTCE_ALREADY_EXIST");

			break;

		case 300:
			resetTransmission();
			break;

		default:
			isError = true;

			System.out.println("receive Confirmation: UNRECOQNIZED REPLY COMMAND !!!!!@!1 ");
		}

	}

	/**
	 * Walks each list from newest to oldest, setting the matching entry's counter to segment - 1,
	 * so the oldest segment wins. For example, queued 5,6,7 leave the counter at 4. The in-flight
	 * list, taken from the queue's front earlier, runs second and can lower the counter further.
	 * Entries match on codeType and versionNumber, first match only.
	 */
	private synchronized void reverseLastEncodedSegment() {

		DiskDataTransmissionObject diskDataTransmissionObject = null;
		DiskData diskData = null;

		DynamicTracking dynamicTracking = getSenderDynamicTracking();

		for (int i = encodedDiskDatas.size() - 1; i >= 0; i--) {
			diskDataTransmissionObject = (DiskDataTransmissionObject) encodedDiskDatas.elementAt(i);

			for (int j = 0; j < this.diskDatas.length; j++) {
				diskData = this.diskDatas[j];

				// the reference disk data of a dynamic transfer is tracked by DynamicTracking
				if ((dynamicTracking != null) && (diskData.isReferenceDiskData())) {
					continue;
				}

				if (diskData.getCodetype() == diskDataTransmissionObject.codeType) {
					if (diskData.getVersionNumber() == diskDataTransmissionObject.versionNumber) {
						// A segment 0 sets the counter to -1, so encoding restarts at the first
						// segment.
						if (diskDataTransmissionObject.segmentNumber > SEGMENT_CODE_NON_ENCODED_SO_FAR) {
							this.lastEncodedSegment[j] = diskDataTransmissionObject.segmentNumber - 1;
						}

						break;
					}
				}
			}
		}

		for (int i = encodedDiskDatasCurrentTransfer.size() - 1; i >= 0; i--) {
			diskDataTransmissionObject = (DiskDataTransmissionObject) encodedDiskDatasCurrentTransfer.elementAt(i);

			for (int j = 0; j < this.diskDatas.length; j++) {
				diskData = this.diskDatas[j];

				// the reference disk data of a dynamic transfer is tracked by DynamicTracking
				if ((dynamicTracking != null) && (diskData.isReferenceDiskData())) {
					continue;
				}

				if (diskData.getCodetype() == diskDataTransmissionObject.codeType) {
					if (diskData.getVersionNumber() == diskDataTransmissionObject.versionNumber) {
						if (diskDataTransmissionObject.segmentNumber > SEGMENT_CODE_NON_ENCODED_SO_FAR) {
							this.lastEncodedSegment[j] = diskDataTransmissionObject.segmentNumber - 1;
						}

						break;
					}
				}
			}
		}

		// dynamic loading: request the already encoded segments again
		if (dynamicTracking != null) {
			int[] segmentNumbers = dynamicTracking.getEncodedSegments();

			if (segmentNumbers == null) {
				return;
			}

			dynamicTracking.segmentsNullified(segmentNumbers);

			dynamicTracking.segmentsRequested(segmentNumbers);
		}
	}

	/**
	 * Writes the in-flight list between a group start and end and returns the summed payload
	 * bytes. It writes nothing and returns 0 when the list is empty.
	 */
	private synchronized int getCurrentDataToTransfer(Message sendingMessage) {
		int dataSendSize = 0;

		if (encodedDiskDatasCurrentTransfer.size() > 0) {
			DiskDataEncoder.encodeStartDiskDataGroup(sendingMessage, diskDataGroupTransObject);

			DiskDataTransmissionObject diskDataTransObject = null;

			for (int i = 0; i < encodedDiskDatasCurrentTransfer.size(); i++) {
				diskDataTransObject = (DiskDataTransmissionObject) encodedDiskDatasCurrentTransfer.elementAt(i);

				DiskDataEncoder.encodeDiskData(sendingMessage, diskDataTransObject);

				dataSendSize += diskDataTransObject.transmittingData.length;
			}

			DiskDataEncoder.encodeEndDiskDataGroup(sendingMessage);
		}

		System.out.println("getCurrentDataToTransfer new data new data new data: " + dataSendSize);
		return dataSendSize;

	}
	
    public synchronized boolean isNewDataRequested(){
    	return isNewDataRequested;
    }
    
    public synchronized void setNewDataRequested(boolean flag){
    	isNewDataRequested=flag;
    }

	
	/**
	 * Unsynchronized entry point; the synchronized internal method does the work.
	 */
	public int getNewDataToTransfer(Message sendingMessage, int maxSendSize) {
		
		return this.getNewDataToTransferInternal(sendingMessage,maxSendSize);
	}
	
	
	/**
	 * An unconfirmed in-flight batch is resent unchanged. Otherwise objects move from the queue
	 * head until the total exceeds maxSendSize, and the crossing object is included. For example,
	 * with a limit of 50000 and 20000-byte objects, three go for 60000 bytes.
	 */
	private synchronized int getNewDataToTransferInternal(Message sendingMessage, int maxSendSize) {

		if (encodedDiskDatasCurrentTransfer.size() > 0) {
			return getCurrentDataToTransfer(sendingMessage);
		}

		int dataTransferSize = 0;

		DiskDataTransmissionObject diskDataTransmissionObject = null;

		while (encodedDiskDatas.size() != 0) {
			diskDataTransmissionObject = (DiskDataTransmissionObject) encodedDiskDatas.elementAt(0);

			encodedDiskDatasCurrentTransfer.addElement(encodedDiskDatas.elementAt(0));

			encodedDiskDatas.removeElementAt(0);
			dataTransferSize += diskDataTransmissionObject.transmittingData.length;

			if (dataTransferSize > maxSendSize) {
				break;
			}
		}

		// Moving data frees queue room, so the signal lets the encoder side refill.
		if (dataTransferSize > 0) {
			signaler.signal();
		}

		if (encodedDiskDatasCurrentTransfer.size() > 0) {
			return getCurrentDataToTransfer(sendingMessage);
		}

		return 0;
	}

	/**
	 * Disk data are visited in order. The reference entry with tracking is encoded dynamically and
	 * the others statically, with the running total passed through. -1 aborts, and the loop
	 * returns once the total reaches the limit.
	 */
	private synchronized int makeNewDataForTransfer(int maxSendSize) {

		int dataSendSize = 0;

		DiskData diskData = null;
		DynamicTracking dynamicTracking = null;

		for (int i = 0; i < diskDatas.length; i++) {
			dynamicTracking = null;

			diskData = diskDatas[i];

			// dynamic loading
			if (isSetForDynamicLoading()) {
				if (diskData.isReferenceDiskData()) {
					dynamicTracking = diskData.getDynamicTrackingManager().getSenderDynamicTracking(dynamicLoadingSubscriberID, dynamicLoadingSubscriberInternalID);
				}
			}

			if (dynamicTracking != null) {
				System.out.println("makeNewDataForTransfer Processs: dynamic ***>: " + dynamicTracking.getTotalFileSize());
				dataSendSize = dynamicDiskDataEncoding(i, maxSendSize, dataSendSize, dynamicTracking);
			} else {
				System.out.println("makeNewDataForTransfer Processs: static ***>");
				dataSendSize = staticDiskDataEncoding(i, maxSendSize, dataSendSize);
			}

			// error
			if (dataSendSize == -1) {
				return -1;
			}

			// return when full
			if (dataSendSize >= maxSendSize) {
				return dataSendSize;
			}

		}

		return dataSendSize;

	}

	/**
	 * Requested segments come first and are bounded only by the queue count and the byte cap, not
	 * by maxSendSize. Unencoded segments then fill up to maxSendSize. Unreadable segments are
	 * skipped and not marked encoded.
	 */
	private synchronized int dynamicDiskDataEncoding(int diskDataIndex, int maxSendSize, int dataSendSize, DynamicTracking dynamicTracking) {

		DiskData diskData = null;

		diskData = diskDatas[diskDataIndex];

		File file = diskData.getCacheDataFileName();
		if (file == null) {
			isError = true;

			System.out.println("ERROR in internalGetDataToTransfe, file is missing (dynamic).");
			return -1;
		}

		// stop when the encoded data is already at its maximum size
		if (this.getEncodedDiskDatasSize() >= this.dataTranmissionMaximumSize) {
			return dataSendSize;

		}

		int[] segmentNumbers = dynamicTracking.getRequestedSegments();

		int encodedSize = 0;

		if (segmentNumbers != null) {

			for (int i = 0; i < segmentNumbers.length; i++) {

				if (this.encodedDiskDatas.size() > MAXIMUM_ENCODED_SEGMENTS) {
					return dataSendSize;
				}

				encodedSize = dynamicDiskDataEncodingProcess(file, diskData, segmentNumbers[i]);

				if (encodedSize <= 0) {
					continue;
				}

				dynamicTracking.segmentEncoded(segmentNumbers[i]);

				dataSendSize += encodedSize;

				System.out.println("*** REQ * DATA SEGMENTS ()()()(): + " + segmentNumbers[i] + ":" + encodedSize + ":" + dataSendSize);

				// stop when the encoded data is already at its maximum size
				if (this.getEncodedDiskDatasSize() >= this.dataTranmissionMaximumSize) {
					return dataSendSize;

				}
			}

		}

		// return if big enough
		if (dataSendSize >= maxSendSize) {
			return dataSendSize;
		}

		segmentNumbers = dynamicTracking.getUnencodedSegments();
		if (segmentNumbers != null) {

			for (int i = 0; i < segmentNumbers.length; i++) {

				if (this.encodedDiskDatas.size() > MAXIMUM_ENCODED_SEGMENTS) {
					return dataSendSize;
				}

				encodedSize = dynamicDiskDataEncodingProcess(file, diskData, segmentNumbers[i]);

				if (encodedSize <= 0) {
					continue;
				}

				dynamicTracking.segmentEncoded(segmentNumbers[i]);

				dataSendSize += encodedSize;

				System.out.println("UNENCODED DATA SEGMENTS ()()()(): + " + segmentNumbers[i] + ":" + encodedSize + ":" + dataSendSize);

				// return when full
				if (dataSendSize >= maxSendSize) {
					return dataSendSize;
				}
			}

		}

		return dataSendSize;
	}

	/**
	 * Reads, compresses and queues one segment flagged as dynamic, returning its payload length,
	 * or 0 when the segment is out of range or unreadable.
	 */
	private int dynamicDiskDataEncodingProcess(File file, DiskData diskData, int segmentNumber) {
		DiskDataTransmissionObject diskDataTransObject = null;

		byte[] data = null;
		byte[] compressedData = null;

		data = getDataSegment(file, segmentNumber);
		if (data == null) {
			return 0;
		}

		// compress
		compressedData = spatialCompress(data);

		// encode
		diskDataTransObject = new DiskDataTransmissionObject();
		diskDataTransObject.versionNumber = diskData.getVersionNumber();
		diskDataTransObject.codeType = diskData.getCodetype();
		// totalSize is the cache file's length, not the payload size.
		diskDataTransObject.totalSize = file.length();

		diskDataTransObject.segmentNumber = segmentNumber;

		if (compressedData != null) {
			diskDataTransObject.isDataCompressed = true;
			diskDataTransObject.transmittingData = compressedData;
		} else {
			diskDataTransObject.isDataCompressed = false;
			diskDataTransObject.transmittingData = data;
		}

		diskDataTransObject.isDynamicLoading = true;

		encodedDiskDatas.addElement(diskDataTransObject);

		return diskDataTransObject.transmittingData.length;
	}

	/**
	 * Encodes segments one by one after the counter until the entry is finished, the queue passes
	 * 15 objects, a read fails, or the running total reaches maxSendSize. It returns the updated
	 * total, or -1 when the cache file is missing.
	 */
	private synchronized int staticDiskDataEncoding(int diskDataIndex, int maxSendSize, int dataSendSize) {

		DiskData diskData = null;
		DiskDataTransmissionObject diskDataTransObject = null;

		byte[] data = null;
		byte[] compressedData = null;

		diskData = diskDatas[diskDataIndex];

		File file = diskData.getCacheDataFileName();
		if (file == null) {
			isError = true;

			System.out.println("ERROR in internalGetDataToTransfe, file is missing: " + file);
			return -1;
		}

		while (true) {
			if (lastEncodedSegment[diskDataIndex] == SEGMENT_CODE_FINISH) {
				break;
			}

			if (this.encodedDiskDatas.size() > MAXIMUM_ENCODED_SEGMENTS) {
				break;
			}

			data = getDataSegment(file, lastEncodedSegment[diskDataIndex] + 1);

			// A segment past the end of the file ends this disk data for good; a failed read
			// inside the file leaves the counter so the segment is read again on a later pass.
			if (data == null) {
				// For a 70000-byte file, segments 0..2 exist; after segment 2 the next start, 3 *
				// 31250 = 93750, is not below 70000, so the entry is marked finished.
				if ((long) (lastEncodedSegment[diskDataIndex] + 1) * 31250 < file.length()) {
					break;
				}
				lastEncodedSegment[diskDataIndex] = SEGMENT_CODE_FINISH;
				break;
			}

			// compress
			compressedData = spatialCompress(data);

			// encode
			lastEncodedSegment[diskDataIndex] = lastEncodedSegment[diskDataIndex] + 1;

			diskDataTransObject = new DiskDataTransmissionObject();
			diskDataTransObject.versionNumber = diskData.getVersionNumber();
			diskDataTransObject.codeType = diskData.getCodetype();
			diskDataTransObject.totalSize = file.length();
			diskDataTransObject.segmentNumber = lastEncodedSegment[diskDataIndex];

			if (compressedData != null) {
				diskDataTransObject.isDataCompressed = true;
				diskDataTransObject.transmittingData = compressedData;
			} else {
				diskDataTransObject.isDataCompressed = false;
				diskDataTransObject.transmittingData = data;
			}

			encodedDiskDatas.addElement(diskDataTransObject);

			dataSendSize += diskDataTransObject.transmittingData.length;

			// return when full
			if (dataSendSize >= maxSendSize) {
				break;
			}
		}
		return dataSendSize;
	}

	/**
	 * Segment n covers bytes n*31250 up to 31250 bytes further, and the last segment is shorter.
	 * For example, segment 2 of a 70000-byte file starts at 62500 and returns 7500 bytes. Negative
	 * numbers and starts at or past the end give null.
	 */
	private byte[] getDataSegment(File file, int segmentNumber) {
		try {
			// check range
			if (segmentNumber < 0) {
				return null;
			}

			// The long cast keeps large segment numbers from overflowing int, e.g. 70000 * 31250 =
			// 2187500000.
			long startIndex = (long) segmentNumber * 31250;
			long endIndex = startIndex + 31250L - 1L;
			long fileLength = file.length();
			byte[] result = null;

			if (startIndex >= fileLength) {
				return null;
			}

			if (endIndex < fileLength) {
				result = new byte[31250];
			} else {
				endIndex = fileLength - 1;

				result = new byte[(int) (fileLength - startIndex)];
			}

			// get byte[]
			RandomAccessFile in = new RandomAccessFile(file, "r");

			in.seek(startIndex);
			in.readFully(result);
			in.close();

			return result;

		} catch (Exception e) {
			e.printStackTrace();

			// Any read failure also yields null; the static path tells it apart from end of file
			// by the segment's start offset and does not mark the disk data finished.
			return null;
		}
	}

	/**
	 * Sums payload bytes in the queue only; in-flight data is not counted.
	 */
	private synchronized int getEncodedDiskDatasSize() {
		int dataSendSize = 0;
		DiskDataTransmissionObject diskDataTransObject = null;

		for (int i = 0; i < encodedDiskDatas.size(); i++) {
			diskDataTransObject = (DiskDataTransmissionObject) encodedDiskDatas.elementAt(i);

			dataSendSize += diskDataTransObject.transmittingData.length;
		}

		return dataSendSize;
	}

	/**
	 * Null means send raw. Integer division sets the cutoff: 25000 of 31250 bytes gives 80 and is
	 * kept, while 26000 gives 83 and is rejected. Poor results back off: the first skips 2
	 * segments, the next 4, then 6, then 8 at most, and a good result resets both counters.
	 */
	private byte[] spatialCompress(byte[] rawData) {
		// Inactive mode
		if (!isSpatialCompressionEnabled) {
			return null;
		}

		if (isPeerToPeerMode()) {
			return null;
		}

		try{
			// skip
			if (skipCompressionCount > 0) {
				skipCompressionCount--;
				return null;
			}

			byte[] compressedData = ZlibCompression.compress(rawData);

			if ((compressedData == null) || (((100 * compressedData.length / rawData.length) > MIN_COMPRESSION_RATIO))) {
				skipCompressionLevel = skipCompressionLevel + SKIP_Compression_Count_Increment;

				if (skipCompressionLevel > SKIP_Compression_Count_Max) {
					skipCompressionLevel = SKIP_Compression_Count_Max;
				}

				skipCompressionCount = skipCompressionLevel;

				return null;
			}

			skipCompressionCount = 0;
			skipCompressionLevel = 0;

			return compressedData;
		}catch(Throwable e){
			System.out.println("Error in spatialCompress: "+e);
			
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Each pass computes room as the dynamic window, or else the byte cap, minus the bytes already
	 * queued, and encodes up to that room. For example, a 250000 cap with 200000 queued allows
	 * 50000 more. The loop returns when there is no room or nothing was encoded, including the -1
	 * error.
	 */
	public void compress() {
		int encodingSize = 0;
		int dynamicDataTransmissionMaximumSizeL = 0;
		while (keepRunning) {

			try {

				dynamicDataTransmissionMaximumSizeL = getDynamicDataTransmissionMaximumSize();
				if (dynamicDataTransmissionMaximumSizeL > 0) {
					encodingSize = dynamicDataTransmissionMaximumSizeL - getEncodedDiskDatasSize();
				} else {
					encodingSize = this.dataTranmissionMaximumSize - getEncodedDiskDatasSize();
				}

				if (encodingSize <= 0) {
					return;
				}

				int size = makeNewDataForTransfer(encodingSize);

				if (size > 0) {
					continue;
				} else {
					return;
				}

			} catch (Throwable e) {
				System.out.println("Error ubt TranmissionProcess RUN: " + e);
				e.printStackTrace();
			}
		}

		System.out.println("Tranmission Process DONE !: " + deviceID + ":" + fileID);

	}

	/**
	 * Sums getTotalFileSize over all entries; a null array gives 0.
	 */
	public static long getTotalSize(DiskData[] diskDatas) {
		if (diskDatas == null) {
			return 0;
		}

		long totalSize = 0;

		for (int i = 0; i < diskDatas.length; i++) {
			totalSize += diskDatas[i].getTotalFileSize();
		}

		return totalSize;
	}

}
