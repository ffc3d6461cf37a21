/*
 * Records one pending file operation made while offline, and is serializable so it can be written
 * out with the list in OfflineActivityManager. Device-side records carry either an update item or
 * a subscriber key with device and file IDs. The other records carry plain subscriber, device and
 * file IDs plus an activity code. Rename and create records also use the public name, parent and
 * path fields.
 */
package lorlelin.webTop.device.disksharing.util.offlineOperations;

import java.io.Serializable;

import lorlelin.webTop.comm.SubscriberKey;
import lorlelin.webTop.device.disksharing.diskDevice.fileSubscription.UpdateItem;

public class OfflineActivity implements Serializable {

	protected final static int ACTIVITY_CODE_NULL = 0;
	protected final static int ACTIVITY_CODE_MODIFY = 1;
	protected final static int ACTIVITY_CODE_DELETE = 2;
	protected final static int ACTIVITY_CODE_RENAME = 3;
	protected final static int ACTIVITY_CODE_CREATE = 4;

	/**
	 * Long.MIN_VALUE marks an ID that the constructor used did not set, as with the update-item
	 * constructor.
	 */
	private long deviceID = Long.MIN_VALUE;
	private SubscriberKey subscriberIdentifier = null;
	private long fileID = Long.MIN_VALUE;
	private long subscriberID = Long.MIN_VALUE;
	private boolean isDeviceSide = false;
	private int activityCode = ACTIVITY_CODE_NULL;

	public String[] oldNames = null;
	public String[] newNames = null;
	/**
	 * For renames, index 0 holds the parent before the first pending rename and index 1 the newest
	 * target parent.
	 */
	public long[] parentFIleIDs = null;
	public String newDirPath = null;

	public UpdateItem updateItem = null;

	public OfflineActivity( UpdateItem updateItem ) {
		isDeviceSide = true;
		this.updateItem = updateItem;
	}

	public OfflineActivity( SubscriberKey subscriberIdentifier, long deviceID, long fileID ) {
		isDeviceSide = true;
		this.subscriberIdentifier = subscriberIdentifier;
		this.subscriberID = subscriberIdentifier.subscriberID;
		this.deviceID = deviceID;
		this.fileID = fileID;
	}

	public OfflineActivity( long subscriberID, long deviceID, long fileID ) {
		this.subscriberID = subscriberID;
		this.deviceID = deviceID;
		this.fileID = fileID;
	}

	public SubscriberKey getSubscriberIdentifier() {
		return subscriberIdentifier;
	}

	public boolean isDeviceSide() {
		return isDeviceSide;
	}

	public void setActivityCode( int code ) {
		activityCode = code;
	}

	public long getSubscriberID() {
		return subscriberID;
	}

	public long getDeviceID() {
		return deviceID;
	}

	public long getFileID() {
		return fileID;
	}

	public int getActivityCode() {
		return activityCode;
	}
}
