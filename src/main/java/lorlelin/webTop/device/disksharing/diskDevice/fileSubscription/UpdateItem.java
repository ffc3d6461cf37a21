/*
 * Holds one change to a file for one subscriber device, so it can be serialized: the subscriber
 * and file IDs and an action code, plus public fields a caller fills in for the action concerned.
 */
package lorlelin.webTop.device.disksharing.diskDevice.fileSubscription;

import java.io.Serializable;

public class UpdateItem implements Serializable {
	/**
	 * A fixed serialVersionUID lets stored or sent instances still deserialize after the class is
	 * recompiled.
	 */
	static final long serialVersionUID = 8203126949717232900L;

	public static final byte ACTION_CODE_NULL = 0;
	public static final byte ACTION_CODE_RENAME = 1;
	public static final byte ACTION_CODE_DELETE = 2;
	public static final byte ACTION_CODE_OVERHEAD_CHANGE = 3;
	public static final byte ACTION_CODE_ADD_NEW_FILE = 4;
	public static final byte ACTION_CODE_ADD_NEW_DIRECTORY = 5;

	/**
	 * Codes above 100 report failed master syncs, with and without a backup.
	 */
	public static final byte ACTION_CODE_MASTER_SYNC_FAIL_WITH_BACK_UP = 101;
	public static final byte ACTION_CODE_MASTER_SYNC_FAIL_NO_BACK_UP = 102;

	/**
	 * Long.MIN_VALUE marks an unset value until the constructor assigns it.
	 */
	private long subcriberDeviceID = Long.MIN_VALUE;
	private long subcriberInternalDeviceID = Long.MIN_VALUE;

	private long deviceID = Long.MIN_VALUE;
	private long fileID = Long.MIN_VALUE;

	private byte actionCode = ACTION_CODE_NULL;

	// rename
	public String[] newNames = null;

	// overhead change
	public long newFileSize = Long.MIN_VALUE;
	public long lastModifiedDate = Long.MIN_VALUE;

	public int fileAttribute = Integer.MIN_VALUE;

	// add new file item
	public long[] contentFileIDs = null;

	// add new dir
	public long parentFileID = Long.MIN_VALUE;

	/**
	 * Only the identifying fields and action code are set here; callers set the public per-action
	 * fields afterwards.
	 */
	public UpdateItem(long subcriberDeviceID, long subcriberInternalDeviceID, long deviceID, long fileID, byte actionCode) {
		this.subcriberDeviceID = subcriberDeviceID;
		this.subcriberInternalDeviceID = subcriberInternalDeviceID;
		this.deviceID = deviceID;
		this.fileID = fileID;
		this.actionCode = actionCode;
	}

	public long getSubcriberDeviceID() {
		return this.subcriberDeviceID;
	}

	public long getSubcriberInternalDeviceID() {
		return this.subcriberInternalDeviceID;
	}

	public long getDeviceID() {
		return this.deviceID;
	}

	public long getFileID() {
		return this.fileID;
	}

	public byte getActionCode() {
		return this.actionCode;
	}
}
