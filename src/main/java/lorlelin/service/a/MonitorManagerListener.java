package lorlelin.service.a;

/**
 * Registered through MonitorManager to hear that a device's monitor changed.
 */
public interface MonitorManagerListener {
	/**
	 * If one monitor is updated, this function will be triggered.
	 * @param deviceID
	 */
	public void monitorUpdates(long deviceID);

}
