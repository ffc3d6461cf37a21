/*
 * Decides whether a device type may be used: the desktop (10), folder (11, 14) and video (12)
 * types are gated by static flags that are all true, and other types are allowed.
 */
package lorlelin.webTop.device;

import com.priritia.communication.server.database.hibernate.DeviceItem;

public class DeviceAccessControl
{
	private static boolean isFileAllowed = true;

	private static boolean isDesktopAllowed = true;

	private static boolean isVideoAllowed = true;

	public static boolean isDeviceTypeAllowed(int deviceType)
	{
		switch (deviceType)
		{
		//desktop
		case 10:
			return isDesktopAllowed;
		//folders
		case 11:
		case 14:
			return isFileAllowed;
		//video
		case 12:
			return isVideoAllowed;
		default:
		{
			return true;
		}
		}
	}

	public static boolean isDeviceAllowed(DeviceItem deviceData)
	{
		return isDeviceTypeAllowed(deviceData.getType());
	}
}
