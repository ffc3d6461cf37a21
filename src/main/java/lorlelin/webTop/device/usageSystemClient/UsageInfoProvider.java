package lorlelin.webTop.device.usageSystemClient;

import lorlelin.webTop.client.databaseObject.t;

/**
 * Provides usage information for a device
 */
public interface UsageInfoProvider {

	/**
	 * Returns true if a user can utilize the service
	 */
	public boolean isDeviceAvailableForUsage(t device);

	/**
	 * Returns current service usage
	 */
	public int getCurrentUsage(t device);

	/**
	 * Returns maximum service usage (what user is allowed).
	 */
	public int getMaximumUsage(t device);

	/**
	 * Returns the unit that the usage is in.
	 * ex: "minutes"
	 */
	public String getFriendlyUsageUnitName(t device);

	/**
	 * Returns the usage restrictions as XML
	 */
	public String getRestrictionXML(t device);
}
