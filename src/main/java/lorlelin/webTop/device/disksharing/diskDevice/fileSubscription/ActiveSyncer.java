/*
 * Records one subscriber's claim on a device/file pair as four IDs fixed at construction, plus a
 * timestamp. The constructor stamps the creation time and resetLastUpdateTime refreshes it. Both
 * timestamp methods are synchronized, so a thread reading the time sees the latest reset made by
 * another thread.
 */
package lorlelin.webTop.device.disksharing.diskDevice.fileSubscription;

public class ActiveSyncer{
	/**
	 * Long.MIN_VALUE marks an unset ID; the only constructor replaces all four.
	 */
	private long deviceID = Long.MIN_VALUE;

	private long fileID = Long.MIN_VALUE;

	private long subscriberID = Long.MIN_VALUE;

	private long subscriberInternalID = Long.MIN_VALUE;

	/**
	 * Milliseconds from System.currentTimeMillis; the constructor overwrites the initial zero.
	 */
	private long lastUpdateTime = 0;

	/**********************************************************************************************
	 * PUBLIC FUNCTIONS
	 **********************************************************************************************/

	public ActiveSyncer(long deviceIDL, long fileIDL, long subscriberIDL, long subscriberInternalIDL){
		this.deviceID = deviceIDL;
		this.fileID = fileIDL;
		this.subscriberID = subscriberIDL;
		this.subscriberInternalID = subscriberInternalIDL;

		this.lastUpdateTime = System.currentTimeMillis();
	}

	public long getDeviceID(){
		return this.deviceID;
	}

	public long getFileID(){
		return this.fileID;
	}

	public long getSubscriberID(){
		return this.subscriberID;
	}

	public long getSubscriberInternalID(){
		return this.subscriberInternalID;
	}

	public synchronized void resetLastUpdateTime(){
		this.lastUpdateTime = System.currentTimeMillis();
		System.out.println("ActiveSyncer.resetLastUpdateTime deviceID=" + this.deviceID + " fileID=" + this.fileID + " subID="
					+ this.subscriberID + " subInternalID" + this.subscriberInternalID + ":" + this.lastUpdateTime);
	}

	public synchronized long getLastUpdateTime(){
		return this.lastUpdateTime;
	}
}
