/*
 * Forwards online status and disconnected-media changes to the CacheManager singleton. Before that
 * singleton exists, isOnline reports false and the setter does nothing.
 */
package lorlelin.webTop.device.disksharing.util;

import lorlelin.webTop.device.disksharing.cache.CacheManager;

public class ConnectionWatcher
{
	public static boolean isOnline()
	{
		CacheManager cacheManager = CacheManager.getCacheManager();
		
		if(cacheManager == null)
		{
			return false;
		}

		return cacheManager.isOnline();
	}

	public static void setIsDisconnectedMedia(boolean isDisconnectedMedia)
	{
		CacheManager cacheManager = CacheManager.getCacheManager();

		if(cacheManager != null)
		{
			cacheManager.setIsDisconnectedMedia(isDisconnectedMedia);
		}
	}
}
