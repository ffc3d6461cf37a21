package lorlelin.service.internal;

/**
 * The AllowanceManager
 * which deals with the "white list" of connected devices.
 */
public interface AllowanceManager
{
	//-------------------------------------------------
	// Allow/Disallow devices or services related.
	//-------------------------------------------------

	/**
	 * Get all the known deviceIDs.
	 * Used for the "white list".
	 * @return deviceIDs
	 */
	public long[] getDeviceIDs();

	/**
	 * Set the "serviceID" of service to be allowed or disallowed for "deviceID".
	 * @param deviceID
	 * @param serviceID
	 * @param allow : true means allow. false means disallow.
	 */
	public void setAllowService(long deviceID, long serviceID, boolean allow);

	/**
	 * Get allowance of "serviceID" for "deviceID".
	 * @param deviceID
	 * @param serviceID
	 * @return allow : true  means allowed.
	 * 				   false means disallowed.
	 */
	public boolean getAllowService(long deviceID, long serviceID);

	/**
	 * Set the device to be allowed or disallowed to access
	 * services in this host.
	 * @param deviceID
	 * @param allow : true means allow. false means disallow.
	 */
	public void setAllowDevice(long deviceID, boolean allow);

	/**
	 * Get allowance of a device for all of the services.
	 * @param deviceID
	 * @return allow : true  means allowed.
	 * 				   false means disallowed.
	 */
	public boolean getAllowDevice(long deviceID);
}
