/*
 * Serves both usage logging and per-device usage and restriction queries through one object, so
 * callers need only the two interfaces it implements.
 */
package lorlelin.webTop.device.usageSystemClient.internals;

import java.util.Date;

import lorlelin.webTop.client.databaseObject.UserData;
import lorlelin.webTop.client.databaseObject.DeviceData;
import lorlelin.webTop.device.usageSystemClient.UsageLogger;
import lorlelin.webTop.device.usageSystemClient.internals.c.UsageCacheManager;

/**
 * Facade that forwards every call unchanged to one UsageCacheManager instance; it keeps no other state.
 */
public class UsageSystemClientImpl
	implements 
		  lorlelin.webTop.device.usageSystemClient.UsageInfoProvider
		, UsageLogger {
		
	/**
	 * Set once in the constructor and never replaced, so every call on this object reaches the
	 * same manager instance.
	 */
	private UsageCacheManager	cacheManager;
	
	public UsageSystemClientImpl(boolean isOnDeviceSide) {
		// The first argument is fixed at true for every instance, so instances differ only in the
		// caller's second flag.
		cacheManager = new UsageCacheManager(true, isOnDeviceSide);
	}

	public void logUsage(UserData user, DeviceData device, int units, Date startDate, Date stopDate, int txSize, int usageType) {
		cacheManager.logUsage(user, device, units, startDate, stopDate, txSize, usageType);
	}

	public boolean isDeviceAvailableForUsage(DeviceData device) {
		return cacheManager.isDeviceAvailableForUsage(device);
	}
	
	public int getCurrentUsage(DeviceData device) {
		return cacheManager.getCurrentUsage(device);
	}

	public int getMaximumUsage(DeviceData device) {
		return cacheManager.getMaximumUsage(device);
	}
	
	public String getFriendlyUsageUnitName(DeviceData device) {
		return cacheManager.getFriendlyUsageUnitName(device);
	}
	
	public String getRestrictionXML(DeviceData device) {
		return cacheManager.getRestrictionXML(device);
	}
}
