/*
 * Lazily creates and caches two UsageSystemClientImpl instances, one built with true for the
 * device side and one with false for the user side. Each side's logger and info provider getters
 * return the same object, so whichever is called first creates it.
 */
package lorlelin.webTop.device.usageSystemClient;

/**
 * Gives lazily created device side and user side usage system instances.
 */
public class UsageSystemFactory {

	/**
	 * Stays null until the first device-side getter runs, then serves as both logger and info
	 * provider.
	 */
	private static lorlelin.webTop.device.usageSystemClient.internals.UsageSystemClientImpl deviceSideUsageSystemImpl = null;
	private static lorlelin.webTop.device.usageSystemClient.internals.UsageSystemClientImpl userSideUsageSystemImpl = null;

	public static UsageLogger getDeviceSideUsageLogger(){
		if(deviceSideUsageSystemImpl==null){
			deviceSideUsageSystemImpl = new lorlelin.webTop.device.usageSystemClient.internals.UsageSystemClientImpl(true);
		}

		return deviceSideUsageSystemImpl;
	}

	public static UsageInfoProvider getDeviceSideUsageInfoProvider(){
		if(deviceSideUsageSystemImpl==null){
			deviceSideUsageSystemImpl = new lorlelin.webTop.device.usageSystemClient.internals.UsageSystemClientImpl(true);
		}

		return deviceSideUsageSystemImpl;
	}


	public static UsageLogger getUserSideUsageLogger(){
		if(userSideUsageSystemImpl==null){
			userSideUsageSystemImpl = new lorlelin.webTop.device.usageSystemClient.internals.UsageSystemClientImpl(false);
		}

		return userSideUsageSystemImpl;
	}


	public static UsageInfoProvider getUserSideUsageInfoProvider(){
		if(userSideUsageSystemImpl==null){
			userSideUsageSystemImpl = new lorlelin.webTop.device.usageSystemClient.internals.UsageSystemClientImpl(false);
		}

		return userSideUsageSystemImpl;
	}
}
