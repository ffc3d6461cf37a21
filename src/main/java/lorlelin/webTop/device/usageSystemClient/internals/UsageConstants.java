/*
 * Shared integer codes for three device kinds, plus a sentinel meaning no usage entry ID exists.
 */
package lorlelin.webTop.device.usageSystemClient.internals;

/* Contains usage-related global constants */
public class UsageConstants
{
	public static final int DEVICE_FS = 101;
	public static final int DEVICE_DESKTOP = 102;
	public static final int DEVICE_CAMERA = 103;
	
	public static final int INVALID_USAGE_ENTRY_ID = -1;
}
