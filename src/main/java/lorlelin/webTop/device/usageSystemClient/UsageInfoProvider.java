package lorlelin.webTop.device.usageSystemClient;

import lorlelin.webTop.client.databaseObject.DeviceData;

/**
 * Provides usage information for a device
 */
public interface UsageInfoProvider {

	/**
	 * Returns true if a user can utilize the service
	 */
	public boolean isDeviceAvailableForUsage(DeviceData device);

	/**
	 * Returns current service usage
	 */
	public int getCurrentUsage(DeviceData device);

	/**
	 * Returns maximum service usage (what user is allowed).
	 */
	public int getMaximumUsage(DeviceData device);

	/**
	 * Returns the unit that the usage is in.
	 * ex: "minutes"
	 */
	public String getFriendlyUsageUnitName(DeviceData device);

	/**
	 * Returns the usage restrictions as XML
	 */
	public String getRestrictionXML(DeviceData device);
}
