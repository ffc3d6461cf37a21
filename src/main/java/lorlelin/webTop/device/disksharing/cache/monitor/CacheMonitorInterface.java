/*
 * Callbacks a cache owner uses to report size changes and stop monitoring.
 */
package lorlelin.webTop.device.disksharing.cache.monitor;

public interface CacheMonitorInterface
{
	public void setMaxCacheSize(long maxCacheSize);
	public void currentCacheSizeChange();
	public void terminate();
}
