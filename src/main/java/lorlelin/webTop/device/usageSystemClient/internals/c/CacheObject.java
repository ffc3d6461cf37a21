/*
 * Serializable snapshot of the usage cache: the current restriction type, the time of the last
 * disk write, the time of the last upload and the highest entry ID sent, plus the interval cache
 * that holds entries and restrictions. UsageCacheManager keeps one instance and locks on it in its
 * worker and accessor methods. CacheStorage writes it to disk as a single object, so everything it
 * references must be serializable.
 */
package lorlelin.webTop.device.usageSystemClient.internals.c;

import java.io.Serializable;
import java.util.Date;

public class CacheObject implements Serializable
{
	static final long serialVersionUID = 957783123968883273L;

	private int currentRestrictionType;
	private Date lastDiskCacheTimestamp;
	private Date lastDBUploadTimestamp;
	/**
	 * Highest usage entry ID already uploaded; the upload loop sends only IDs above it, and an
	 * empty object starts at -1.
	 */
	private int lastDBUploadUsageEntryID;

	private lorlelin.webTop.device.usageSystemClient.internals.a.IntervalUsageCache intervalManager;
	
	public int getCurrentRestrictionType()
	{
		return currentRestrictionType;
	}
	
	public void setCurrentRestrictionType(
			int currentRestrictionType )
	{
		this.currentRestrictionType = currentRestrictionType;
	}
	
	public void setLastDiskCacheTimestamp(
			Date lastDiskCacheTimestamp )
	{
		this.lastDiskCacheTimestamp = lastDiskCacheTimestamp;
	}
	
	public Date getLastDBUploadTimestamp()
	{
		return lastDBUploadTimestamp;
	}
	
	public void setLastDBUploadTimestamp(
			Date lastDBUploadTimestamp )
	{
		this.lastDBUploadTimestamp = lastDBUploadTimestamp;
	}
	
	public int getLastDBUploadUsageEntryID()
	{
		return lastDBUploadUsageEntryID;
	}
	
	public void setLastDBUploadUsageEntryID(
			int lastDBUploadUsageEntryID )
	{
		this.lastDBUploadUsageEntryID =
			lastDBUploadUsageEntryID;
	}
	
	public lorlelin.webTop.device.usageSystemClient.internals.a.IntervalUsageCache getIntervalManager()
	{
		return intervalManager;
	}
	
	public void setIntervalManager(
			lorlelin.webTop.device.usageSystemClient.internals.a.IntervalUsageCache intervalManager )
	{
		this.intervalManager = intervalManager;
	}
	
	public String toString()
	{
		// Delegates to the interval cache, so it needs setIntervalManager to have run first.
		return intervalManager.toString();
	}
	
	public Date getLastDiskCacheTimestamp()
	{
		return lastDiskCacheTimestamp;
	}
}
