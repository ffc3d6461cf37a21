/*
 * Reports the total, free and used byte counts for a disk path, with a short-lived per-path cache
 * on non-Windows systems. getDiskSizeInfo picks the route by platform. On Windows it loads the
 * native helper and queries, on every call, the drive named by the path's first character.
 * Elsewhere it reuses a cached entry younger than maximumAge; otherwise it makes up to two native
 * calls, caches a success and falls back to the stale entry. When no reading is obtained, the
 * default constructor supplies a placeholder, so callers never receive null.
 */
package lorlelin.webTop.device.disksharing.diskDevice;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.nativeCode.WindowsUtil;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.device.webDisk.device.PriritiaNASNativeUtils;

public class DiskSizeInfo
{
	private final static Log LOGGER = LogFactory.getLog(DiskSizeInfo.class);

	public long totalBytes;
	public long freeBytes;
	public long usedBytes;

	/**
	 * Creation time in milliseconds; isOutdated measures an entry's age from here.
	 */
	public long timestamp;

	/**
	 * Cache lifetime in milliseconds, so non-Windows readings are refreshed after one second.
	 */
	private static int maximumAge = 1000;

	/**
	 * Maps a path string to the last successful non-Windows reading for that path.
	 */
	private static Hashtable cache = new Hashtable();

	public DiskSizeInfo()
	{
		// Placeholder of 1024*1024*512 = 536,870,912 bytes, so free and used get 268,435,456 each.
		this.totalBytes = 1024L*1024L*512L;
		this.freeBytes = this.totalBytes/2;
		this.usedBytes = this.totalBytes/2;
		timestamp = System.currentTimeMillis();
	}

	public DiskSizeInfo(long totalBytes, long freeBytes, long usedBytes)
	{
		this.totalBytes = totalBytes;
		this.freeBytes = freeBytes;
		this.usedBytes = usedBytes;
		timestamp = System.currentTimeMillis();
	}

	public void showReport()
	{
		System.out.println("DiskSizeInfo.report()");
		System.out.println("   totalBytes="+this.totalBytes);
		System.out.println("   freeBytes ="+this.freeBytes);
		System.out.println("   usedBytes ="+this.usedBytes);
	}

	private static DiskSizeInfo getNewWindowsDiskSizeInfo(char driveLetter)
	{
		long freeBytes = WindowsUtil.getFreeDiskSize(driveLetter);
		long totalBytes = WindowsUtil.getTotalDiskSize(driveLetter);
		// Used is derived from the two native results, e.g. total 100 and free 30 give used 70.
		long usedBytes = totalBytes - freeBytes;

		return new DiskSizeInfo(totalBytes, freeBytes, usedBytes);
	}

	private static DiskSizeInfo getNewLinuxDiskSizeInfo(String path, int timeout)
	{
		try
		{
			long freeBytes = 0;
			long usedBytes = 0;
			long totalBytes = 0;

			// [0] = used bytes, [1] = free bytes
			long[] diskInfo = PriritiaNASNativeUtils.getDiskInfo_jni(path);
			// The native array holds used bytes first and free bytes second; total is their sum,
			// e.g. 70 used and 30 free give 100.
			usedBytes = diskInfo[0];
			freeBytes = diskInfo[1];
			totalBytes = usedBytes + freeBytes;
			System.out.println("(Native Call) DiskSizeInfo.linux path='"+path+"' usedBytes="+usedBytes+" freeBytes="+freeBytes);
			return (new DiskSizeInfo(totalBytes, freeBytes, usedBytes));
		}
		catch(Exception e)
		{
			// A failed native call, including a too-short or null array, yields null so the caller
			// can retry or fall back.
			System.out.println("DiskSizeInfo.linux exception="+e);
		}
		return null;
	}

	public static DiskSizeInfo getDiskSizeInfo(String path)
	{

		DiskSizeInfo result = null;

		try
		{
			if (AppRegistry.isWindows()) 
			{
				// A load failure is only logged; the query still runs, and if it throws, the catch
				// below leads to the placeholder.
				boolean isLoaded = WindowsUtil.loadLibrary();
				if (!isLoaded)
				{
					LOGGER.error("Fail to load library in lorlelin.nativeCode.WindowsUtil");
				}
				// An empty path throws here and ends in the placeholder result.
				char driveLetter = path.charAt(0);
				return getNewWindowsDiskSizeInfo(driveLetter);
			} 
			else if (!AppRegistry.isWindows()) 
			{
				DiskSizeInfo cachedDiskSizeInfo = (DiskSizeInfo)cache.get(path);
				// Worked case: an entry stamped at t=1000 is served until t=2000, and a call at
				// t=2001 refreshes it.
				if ((cachedDiskSizeInfo == null) || cachedDiskSizeInfo.isOutdated())
				{
					result = getNewLinuxDiskSizeInfo(path, 4000);
					if (result == null)
					{
						// One retry before giving up on a fresh reading.
						result = getNewLinuxDiskSizeInfo(path, 4000);
					}
					if (result != null)
					{
						cache.remove(path);
						cache.put(path, result);
					}
					if (result == null)
					{
						// When both native calls fail, the stale entry is returned; with no entry
						// it stays null and becomes the placeholder.
						result = cachedDiskSizeInfo;
					}
				} 
				else 
				{
					return cachedDiskSizeInfo;
				}
			}
		} 
		catch(Exception e) // if call to DLL fails, exception thrown.
		{
			e.printStackTrace();
		}
		if (result == null)
		{
			result = new DiskSizeInfo();
		}
		return result;
	}

	public boolean isOutdated()
    {
        // Strictly greater, so an entry exactly maximumAge old still counts as current.
        return ( (System.currentTimeMillis() - this.timestamp) > maximumAge );
    }
}
