/*
 * Holds one shared timestamp, set when the singleton is first created, and reports whether more
 * than three hours have passed since it, which gates when cache maintenance may begin.
 */
package lorlelin.webTop.device.disksharing.cache.monitor;

import lorlelin.util.CurrentTime;

public class CacheMonitorTime
{
	public static final int MIN_WAIT_TIME      = 10800000; // 3 hours
	private long lastCacheMonitorTime = CurrentTime.get();
	
	private static CacheMonitorTime singleton = null;
	
	public static CacheMonitorTime get()
	{
		if(singleton == null)
		{
			singleton = new CacheMonitorTime();
			singleton.setLastCacheMonitorTime();
		}
		return singleton;
	}
	
	public synchronized long getLastCacheMonitorTime()
	{
		return lastCacheMonitorTime;
	}
	
	public synchronized void setLastCacheMonitorTime()
	{
		lastCacheMonitorTime = CurrentTime.get();
	}
	
	public boolean canCacheMonitorStart()
	{
		long lastTime = getLastCacheMonitorTime();

		// Returns false until more than MIN_WAIT_TIME milliseconds have passed; exactly that much
		// still counts as too soon.
		if((CurrentTime.get() - lastTime) > MIN_WAIT_TIME)
			return true;
		return false;
	}
}
