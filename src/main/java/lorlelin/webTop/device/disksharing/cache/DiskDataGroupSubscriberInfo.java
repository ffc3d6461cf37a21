/*
 * Records what is known about one subscriber to a file: its device and internal device IDs, fixed
 * when it is built, plus a last access time, a data-subscription flag and the version it currently
 * holds. All three can change later. Their setters and getters are synchronized so that threads
 * see consistent values.
 */
package lorlelin.webTop.device.disksharing.cache;

import java.io.Serializable;

public class DiskDataGroupSubscriberInfo implements Serializable {
	static final long serialVersionUID = 8927653056512899083L;
	
	private long subcriberDeviceID = Long.MIN_VALUE;
	private long subcriberInternalDeviceID = Long.MIN_VALUE;
	/**
	 * Long.MIN_VALUE and Integer.MIN_VALUE below mean the value has never been set.
	 */
	private long lastAccessTime = Long.MIN_VALUE;
	private boolean isDataSubcription = false; 

	private int currentVersion = Integer.MIN_VALUE;
	
	
/******************   Constructor  ********************/

	public DiskDataGroupSubscriberInfo(long deviceID, long internalDeviceID)
	{
		this.subcriberDeviceID = deviceID;
		this.subcriberInternalDeviceID = internalDeviceID;
	}

/******************   Public Interface Functions   *******************/
	public long getSubcriberDeviceID()
	{
		return this.subcriberDeviceID;
	}

	public long getSubcriberInternalDeviceID()
	{
		return this.subcriberInternalDeviceID;
	}

	public synchronized void setLastAccessTime(long lastAccessTime)
	{
		this.lastAccessTime = lastAccessTime;
	}
	
	public synchronized long getLastAccessTime()
	{
		return this.lastAccessTime;
	}

	public synchronized void setCurrentVersion(int currentVersion)
	{
		this.currentVersion = currentVersion;
	}

	public synchronized void setIsDataSubcription(boolean isDataSubcription)
	{
		this.isDataSubcription = isDataSubcription;
	}

	public synchronized boolean isDataSubcription()
	{
		return this.isDataSubcription;
	}
	
	public synchronized int getCurrentVersion()
	{
		return this.currentVersion;
	}
}
