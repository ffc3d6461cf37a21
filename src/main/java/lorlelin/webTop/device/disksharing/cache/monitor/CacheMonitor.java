/*
 * Keeps the disk cache within its size budget by running a background pass that permanently
 * removes releasable disk data groups. Size changes reported through setMaxCacheSize or
 * currentCacheSizeChange call startMaintananceThread. That method starts a pass only when none is
 * running, the CacheMonitorTime wait has passed and the cache is over 80 percent full. The pass
 * walks the NameIDMapper entries in order and asks each device's DiskDataManager to drop that ID,
 * until usage falls under 60 percent, the entries run out or terminate is called. The isRunning
 * flag, guarded by this object's lock, keeps passes from overlapping and is cleared on every exit
 * of run.
 */
package lorlelin.webTop.device.disksharing.cache.monitor;

import java.util.Iterator;

import lorlelin.webTop.device.disksharing.cache.CacheManager;
import lorlelin.webTop.device.disksharing.cache.DiskDataManager;
import lorlelin.webTop.device.disksharing.cache.NameID;
import lorlelin.webTop.device.disksharing.cache.NameIDMapper;

/**
 * This class removes old cache files until the current cache size falls below the lower limit of the defined cache size.
 */
public class CacheMonitor implements Runnable, CacheMonitorInterface
{
	// cache size activation and deactivation thresholds (percent)
	private static final int MAINTANANCE_FACTOR_UPPER_LIMIT = 80;
	/**
	 * The gap between the two limits means a pass starts above 80 percent and then keeps going
	 * down to 60 percent, so a cache hovering near one limit does not start and stop a pass on
	 * each size change.
	 */
	private static final int MAINTANANCE_FACTOR_LOWER_LIMIT = 60;

	private long  maxCacheSize_m = 360000000;
	private boolean keepRunning = false;
	private boolean isRunning = false;	
	
	CacheManager cacheManager_m = null;
    
	public CacheMonitor(CacheManager cacheManager)
	{
		maxCacheSize_m = cacheManager.getMaxCacheSize();
		cacheManager_m = cacheManager;
		keepRunning = true;
	}

	public void terminate()
	{
		keepRunning = false;
	}

	// CacheMonitorInterface begins
	public synchronized void setMaxCacheSize(long maxCacheSize)
	{
		maxCacheSize_m = maxCacheSize;
						
		startMaintananceThread(NameIDMapper.getNameIDMapper().getCurrentCacheSize(), maxCacheSize_m);
	}
	
	public synchronized void currentCacheSizeChange()
	{
		startMaintananceThread(NameIDMapper.getNameIDMapper().getCurrentCacheSize(), maxCacheSize_m);
	}
	// CacheMonitorInterface ends
	
	private synchronized void startMaintananceThread(long currentCacheSize, long maxCacheSize)
	{
		if(isRunning)
			return;
		
		// (1) Check to make sure that maintenance thread has run up to a point where everything is up
		if( ! CacheMonitorTime.get().canCacheMonitorStart())
			return;
		
		double currentCacheSizeDouble = currentCacheSize;
		double maxCacheSizeDouble     = maxCacheSize;
		
	    System.out.println("startMaintananceThread start %%%%%%%%%%%%%: " + currentCacheSize + "/" + maxCacheSize + " :: " + ((currentCacheSizeDouble / maxCacheSizeDouble) * 100));

		// Example: 300,000,000 used of 360,000,000 gives 83.3 percent, above 80, so a thread
		// starts; 250,000,000 gives 69.4 percent and returns without one. The sizes are converted
		// to double so the ratio is not cut to zero by long division.
		if( ! (((currentCacheSizeDouble / maxCacheSizeDouble) * 100) > MAINTANANCE_FACTOR_UPPER_LIMIT))
			return;
		if(isRunning)
			return;
		try
		{
			isRunning = true;
			new Thread(this, "CacheMonitor").start();
		}
		catch(Throwable e)
		{
			// If the thread cannot be started, the flag is cleared so a later size change can try
			// again.
			isRunning = false;
			e.printStackTrace();
		}
	}
	
	private synchronized void resetIsRunning()
	{
		isRunning = false;
	}
	
	private synchronized boolean shouldStopMaintananceThread()
	{
		if(cacheManager_m == null)
			return true;
		
		double currentCacheSizeDouble = NameIDMapper.getNameIDMapper().getCurrentCacheSize();
		double maxCacheSizeDouble     = maxCacheSize_m;
		
	    System.out.println("shouldStopMaintananceThread @ @ @ @ @ @: " + currentCacheSizeDouble + "/" + maxCacheSize_m + " :: " + ((currentCacheSizeDouble / maxCacheSizeDouble) * 100));

		// With a 360,000,000 maximum the pass ends once the current size is below 216,000,000.
		if( ((currentCacheSizeDouble / maxCacheSizeDouble) * 100) < MAINTANANCE_FACTOR_LOWER_LIMIT)
			return true;
		
		return false;
	}
	
	public synchronized DiskDataManager getDiskDataManager(long deviceID)
	{
		if(cacheManager_m == null)
			return null;
		return cacheManager_m.getDiskDataManager(deviceID);
	}
	
	public void run()
	{
	    // (1) Start of process
	    System.out.println("CacheMonitor THREAD START = = = = = = = = = = = = = = = = = =: " );

	    // (2) Initialization
		NameIDMapper nameIDMapper = NameIDMapper.getNameIDMapper();
		if(nameIDMapper == null)
		{
			resetIsRunning();
			System.out.println("CacheMonitor THREAD STOP = = = = = = = = = = = = = = = = = = = !!!!: ");
			return;
		}		
		nameIDMapper.store();

		// (3) Remove old Cache files
		NameID nameID = null;
		int index = 0;
		DiskDataManager diskDataManager = null;
		Iterator nameIDIterator = nameIDMapper.getNameIDIterator();
		while(keepRunning && (! shouldStopMaintananceThread()))
		{
			try
			{
				if(! nameIDIterator.hasNext())
					break;
				
				// (4) Check to make sure that maintenance thread has run up to a point where everything is up
				if( ! CacheMonitorTime.get().canCacheMonitorStart())
					break;
				
				nameID = (NameID)nameIDIterator.next();
				index++;
			    System.out.println("CacheMonitor.run 10 deviceID=" + nameID.deviceID + " nameID=" + nameID.ID + " index=" + index);				
												
				diskDataManager = getDiskDataManager(nameID.deviceID);
				if(diskDataManager != null)
				{
				    System.out.println("CacheMonitor.run 20 deviceID=" + nameID.deviceID + " nameID=" + nameID.ID + " index=" + index);				
					diskDataManager.removeReleasableDiskDataGroupPermanently(nameID.ID);
				    System.out.println("CacheMonitor.run 30 deviceID=" + nameID.deviceID + " nameID=" + nameID.ID + " index=" + index);				
				}
				
				// Pauses 250 ms between removals; an interrupt lands in the catch below like any
				// other failure.
				Thread.sleep(250);
			}
			catch(Throwable e)
			{
			    System.out.println("CacheMonitor.run iterator being reset due to exception index=" + index);
				nameIDIterator = nameIDMapper.getNameIDIterator();
				// Rebuilds the iterator after any failure and skips index - 1 entries, so the next
				// pass fetches the index-th entry again; when the failure came after next(), that
				// is the entry being processed, which is then retried.
				for(int i=0;i<index - 1;i++)
				{
					if( ! nameIDIterator.hasNext())
						break;
					nameIDIterator.next();
				}
			}
		}
		
		// (5) Terminate the CacheMonitor.
		resetIsRunning();
	    System.out.println("CacheMonitor THREAD STOP = = = = = = = = = = = = = = = = = = =: " );
	}
	

	public static void main(String[] args)
	{

	}
}
