package lorlelin.webTop.device.usageSystemClient;

import java.util.Date;

import lorlelin.webTop.client.databaseObject.UserData;
import lorlelin.webTop.client.databaseObject.DeviceData;

/**
 * Interface used to log usage.
 */
public interface UsageLogger {

	/**
	 * This method is fairly generic to support all cases. The invoker must determine appropriate data going in
	 *
	 * @param user - the user
	 * @param device - the device
	 * @param flags - flags
	 * @param secondUsageStartedAt - when usage started
	 * @param secondUsageEndedAt - when usage ended
	 * @param usageType - type of usage
	 * @param usage - what measure was used
	 */
	public void logUsage(UserData user, DeviceData device, int flags, Date secondUsageStartedAt, Date secondUsageEndedAt, int usageType, int usage);

}
