package lorlelin.webTop.device.usageSystemClient.internals;

import java.util.Date;

import lorlelin.webTop.client.databaseObject.UserData;
import lorlelin.webTop.client.databaseObject.t;
import lorlelin.webTop.device.usageSystemClient.UsageLogger;
import lorlelin.webTop.device.usageSystemClient.internals.c.UsageCacheManager;

/**
 * Facade that forwards every call unchanged to one UsageCacheManager instance; it keeps no other state.
 */
public class UsageSystemClientImpl
	implements 
		  lorlelin.webTop.device.usageSystemClient.UsageInfoProvider
		, UsageLogger {
		
	private UsageCacheManager	cacheManager;
	
	public UsageSystemClientImpl(boolean isOnDeviceSide) {
		// The first argument is always true here; only isOnDeviceSide depends on the caller.
		cacheManager = new UsageCacheManager(true, isOnDeviceSide);
	}

	public void logUsage(UserData user, t device, int units, Date startDate, Date stopDate, int txSize, int usageType) {
		cacheManager.logUsage(user, device, units, startDate, stopDate, txSize, usageType);
	}

	public boolean isDeviceAvailableForUsage(t device) {
		return cacheManager.isDeviceAvailableForUsage(device);
	}
	
	public int getCurrentUsage(t device) {
		return cacheManager.getCurrentUsage(device);
	}

	public int getMaximumUsage(t device) {
		return cacheManager.getMaximumUsage(device);
	}
	
	public String getFriendlyUsageUnitName(t device) {
		return cacheManager.getFriendlyUsageUnitName(device);
	}
	
	public String getRestrictionXML(t device) {
		return cacheManager.getRestrictionXML(device);
	}
}
