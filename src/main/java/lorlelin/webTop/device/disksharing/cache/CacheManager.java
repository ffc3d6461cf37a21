package lorlelin.webTop.device.disksharing.cache;

import java.io.File;
import java.io.Serializable;

import lorlelin.util.thread.TimerScheduler;
import lorlelin.webTop.device.disksharing.cache.monitor.CacheMonitor;
import lorlelin.webTop.device.disksharing.cache.monitor.CacheMonitorInterface;
import lorlelin.webTop.device.disksharing.util.offlineOperations.OfflineActivityManager;
import lorlelin.webTop.device.disksharing.util.offlineOperations.OfflineManager;

/**
 * The Cache Manager maintains all the caches for various files on the server.
 */


public class CacheManager implements Serializable, Runnable{


	/**
	 * A fixed serialVersionUID keeps an existing CacheManagerDrzl_101.dr file loadable.
	 */
	static final long serialVersionUID = 7603420527197050729L;
	/**
	 * This is int arithmetic: 2*100*1000*1000 = 200,000,000 bytes. A product above 2,147,483,647
	 * would overflow before it is widened to long.
	 */
	private static final transient long MAX_CACHE_SIZE_LOWER_LIMIT = 2 * 100 * 1000 * 1000; // 200 mb
	public  static final transient long MAX_CACHE_SIZE_DEFAULT = 36 * 10 * 1000 * 1000;     // 360 mb

	private long maxCacheSize = MAX_CACHE_SIZE_DEFAULT;

	private transient CacheMonitorInterface cacheMonitor = null;

    /**
     * Starts at a random value in [0, Long.MAX_VALUE/1000). The field is serialized, so a reloaded
     * manager continues from its stored value.
     */
    private long sequence = (long)(Math.random() * (Long.MAX_VALUE/1000)); 

    private OfflineActivityManager offlineActivityManager = null;    

    private static transient String cacheSystemLocation =
    	"C:/ALorlelin/DiskDataCache";

    private static transient String cacheDataOverheadLocation =
    	cacheSystemLocation + "/overhead";

    private static transient String cacheDataLocation =
    	cacheSystemLocation + "/data";


    private final static transient String cacheManagerFileName =
	 	"CacheManagerDrzl_101.dr";

	//**** state
	private static transient CacheManager cacheManager = null;

	/**
	 * Static, so it is not saved with the manager and is recreated empty by start.
	 */
	private static transient java.util.Vector diskDataManagers = null;

	private static transient ConnectionMonitor connectionMonitor = null;

    public CacheManager(){
   		offlineActivityManager = new OfflineActivityManager(this);
	}

	public static CacheManager getCacheManager(){
		return cacheManager;
	}

	public static void start() throws Exception{
		start(null, null);
	}
    /**
     * A null argument keeps the current location. Only the first call has any effect until stop
     * clears cacheManager.
     */
    public static void start(String systemLocation, String dataLocation)
    		throws Exception{


		// Only a single cache manager per single VM
		if(cacheManager != null){
			return;
		}

		if(systemLocation != null){
			cacheSystemLocation = systemLocation;
		}

		if(dataLocation != null){
			cacheDataLocation = dataLocation;
		}

		//********* Test system cache location and create it as well
		File cacheDir = new File(cacheSystemLocation);
		// mkdirs returns false when the directory already exists, so existence is checked instead
		// of the return value.
		cacheDir.mkdirs();
		if(!cacheDir.exists()){
			throw new Exception("The path for cache System Location is invalid: " + cacheSystemLocation);
		}

		// The overhead path is always rebuilt from the system location, so it follows any
		// override.
		cacheDataOverheadLocation = cacheSystemLocation + "/overhead";
		cacheDir = new File(cacheDataOverheadLocation);
		cacheDir.mkdirs();
		if(!cacheDir.exists()){
			throw new Exception("The path for cache System Location (overhead) is invalid: " + cacheDataOverheadLocation);
		}

		cacheDir = new File(cacheDataLocation);
		cacheDir.mkdirs();
		if(!cacheDir.exists()){
			throw new Exception("The path for cache Data Location is invalid: " + cacheDataLocation);
		}



  		// ********** load cachemanager file
		File cacheFile = new File(cacheSystemLocation, cacheManagerFileName);
		if(cacheFile.exists()){
			Object cacheIn = CacheOperations.fetchObject(
				cacheSystemLocation + "/" + cacheManagerFileName);
			// An unreadable file falls through to a new manager, which must be written
			// successfully or start fails.
			if(cacheIn != null){
				cacheManager = (CacheManager)cacheIn;
				// Deserialization skips field initializers, so the transient lockers would be null
				// until they are recreated here.
				cacheManager.initializeTransientVariables();
			}
		}

		if(cacheManager == null){
     		cacheManager = new CacheManager();
	    	if(!CacheOperations.storeObject(cacheManager, cacheSystemLocation + "/" + cacheManagerFileName)){
    			throw new Exception("Error in storing cacheManager's cache");
	    	}
		}

     	// Initial capacity 4, growing by 4.
     	diskDataManagers = new java.util.Vector (4,4);


		NameIDMapper.start();

     	connectionMonitor = new ConnectionMonitor();


		OfflineManager offlineManager = OfflineManager.getOfflineManager();

		connectionMonitor.setConnectionMonitorListener(offlineManager);

		offlineManager.setOfflineActivityManager(
			cacheManager.offlineActivityManager);

		cacheManager.cacheMonitor = new CacheMonitor(cacheManager);

    	// Runs an initial size check, which may start deleting caches.
    	cacheManager.cacheMonitor.currentCacheSizeChange();

    }

	public static void stop(){
		// clear state
		if(cacheManager != null){
			// terminate calls store, so the final write can be deferred to the timer.
			cacheManager.terminate();
			if(cacheManager.cacheMonitor != null){
				cacheManager.cacheMonitor.terminate();
				cacheManager.cacheMonitor = null;
			}
			cacheManager = null;
		}

		NameIDMapper.stop();

		OfflineManager.stop();

		if(connectionMonitor != null){
			connectionMonitor.terminate();
			connectionMonitor = null;
		}
	}


	/**
	 * Get the file directory location for storing cache data
	 * @return the location of the cache data
	 */
	public static String getCacheDataLocation(){
		return cacheDataLocation;
	}

	/**
	 * Get the file directory location for storing cache overhead data
	 * @return the location of the cache overhead data
	 */
	public static String getCacheDataOverheadLocation(){
		return cacheDataOverheadLocation;
	}

	/**
	 * Get the file directory location for storing cache system data
	 * @return the location of the cache data
	 */
	public static String getCacheSystemLocation(){
		return cacheSystemLocation;
	}

    private void terminate(){

		if(diskDataManagers != null){
			diskDataManagers.removeAllElements();
			diskDataManagers = null;
		}
		store();
	}



	private transient Object storageLocker = new Object();
	private transient long lastStoreTime = -1;
	private transient boolean isStoragePending = false;

	private transient Object fileActionLocker = new Object();

	private void initializeTransientVariables(){
		storageLocker = new Object();
		lastStoreTime = -1;
		isStoragePending = false;
		fileActionLocker = new Object();
	}

    /**
     * Locks both this and storageLocker.
     */
    private synchronized boolean isStoragePending(){
		synchronized(storageLocker){
			return isStoragePending;
		}
    }

    private synchronized void setStoragePending(boolean isStoragePending){
		synchronized(storageLocker){
			this.isStoragePending = isStoragePending;
		}
    }

	public void run(){

		// The flag is cleared before writing, so a store call made during the write can schedule
		// another one.
		setStoragePending(false);
		lastStoreTime = System.currentTimeMillis();

		synchronized(fileActionLocker){
	    	CacheOperations.storeObject(this, cacheSystemLocation + "/" + cacheManagerFileName);
		}

	}
	private void launchPendingStorage(){

		setStoragePending(true);
		// 1000/10 = 100 ms delay before run writes the file.
		TimerScheduler.getSingleton().addTimerJob(this,1000/10, -1);
	}

	/**
	 * At most one direct write per 100 ms. A call within that window schedules one deferred write,
	 * and calls made while it is pending return true without writing. true therefore means written
	 * or scheduled.
	 */
	private boolean store(){
		if(isStoragePending()){
			return true;
		}

		// lastStoreTime starts at -1, so the first call writes immediately.
		if(System.currentTimeMillis() - lastStoreTime < 1000/10){
			launchPendingStorage();
			return true;
		}

		lastStoreTime = System.currentTimeMillis();

		synchronized(fileActionLocker){
			return CacheOperations.storeObject(this, cacheSystemLocation + "/" + cacheManagerFileName);
		}
	}

	/**
	 * If cache manager has unsaved data, the method save it.
	 * @return if true wrote successfully, otherwise not.
	 */
	public synchronized boolean saveCache(){
		return store();
	}

	/**
	 * Get the size limit of the whole cache system (Bytes).
     * @return the maximum size of the cache system
     */

    public synchronized long getMaxCacheSize(){
        return maxCacheSize;
    }

    /**
     * Set the size limit of the whole cache system (Bytes).
     *
	 * Setting the maxCacheSize might cause the
     * immediate deletion of the LRU file to reduce
	 * the amount of cache memory
     */
	public synchronized void setMaxCacheSize(long maxCacheSize){

		// Values of 200,000,000 bytes or less are raised to 200,000,000.
		if(maxCacheSize > MAX_CACHE_SIZE_LOWER_LIMIT){
	        this.maxCacheSize = maxCacheSize;
		}else{
			this.maxCacheSize = MAX_CACHE_SIZE_LOWER_LIMIT;
		}

		if(cacheMonitor != null){
			cacheMonitor.setMaxCacheSize(this.maxCacheSize);
		}

		store();
		return;
	}

	/**
	 * This method is called whenever the cache size changes. It may
	 * start to delete some caches.
	 */
	public synchronized void currentCacheSizeChange(){
		if(cacheMonitor != null){
			cacheMonitor.currentCacheSizeChange();
		}
	}

	/**
	 * Store the disk data group into the cache overhead location.
	 */

    public boolean storeDiskDataGroup(DiskDataGroup diskDataGroup){
		try{
			String cacheFileNameOverhead =
			CacheOperations.constructCacheFileNameOverhead(
						diskDataGroup.getDeviceID(),
						diskDataGroup.getFileID());

			return CacheOperations.storeObject(
					diskDataGroup,
					cacheDataOverheadLocation + "/" + cacheFileNameOverhead);
		}catch(Exception e){
			System.out.println("Error in storing diskData");
			e.printStackTrace();
			return false;
		}
    }

    public DiskDataGroup fetchDiskDataGroup(long deviceID, long fileID){

		// Returns null when the file is missing or cannot be read.
		String cacheFileNameOverhead = cacheDataOverheadLocation;
		cacheFileNameOverhead = cacheFileNameOverhead + "/" +
			CacheOperations.constructCacheFileNameOverhead(
						deviceID,
						fileID);

		File oldFile = new File(cacheFileNameOverhead);

		if(oldFile.exists()){
			Object diskDataObj = CacheOperations.fetchObject(cacheFileNameOverhead);
			if(diskDataObj != null){
				return (DiskDataGroup) diskDataObj;
			}else{
				return null;
			}
		}else{
			return null;
		}
    }

    public void deleteDiskDataGroup(long deviceID, long fileID){

		String cacheFileNameOverhead = cacheDataOverheadLocation;
		cacheFileNameOverhead = cacheFileNameOverhead + "/" +
			CacheOperations.constructCacheFileNameOverhead(
						deviceID,
						fileID);

		File oldFile = new File(cacheFileNameOverhead);

		if(oldFile.exists()){
			System.out.println( "DELETE deleteDiskDataGroup**: "+deviceID+":"+fileID+":"+oldFile.delete());
		}
    }

   	public String[] listCacheFilenames(long deviceID, long fileID){

		File cacheDir = new File(cacheDataLocation);
		if(!cacheDir.exists()){
			return new String[0];
		}
		// File.list returns null on an I/O error.
		return cacheDir.list(
			new CacheFilenameFilter (deviceID, fileID, false));
	}

	/**
	 * This method guarentees a sequence of processing. Even if
	 * these threads start this method close in time, it guarentees
	 * a sequential numbering. But, this is just one of the ways to
	 * do sequential part.
	 */
	public synchronized long getNextSequence() throws Exception{
        // Wraps to 0 just before Long.MAX_VALUE. Each call asks store to persist the value and
        // throws when store returns false.
        sequence++;
		if(sequence > Long.MAX_VALUE - 1000){
			sequence = 0;
		}

		if(!store()){
			throw new Exception("Error in getting the next sequence");
		}
        return sequence;
    }

	private int lastFoundIndex = 0;
	/**
	 * Requires start, since diskDataManagers is null before it and after stop. lastFoundIndex is
	 * tried first, and an unknown ID creates and appends a new manager.
	 */
	public synchronized DiskDataManager getDiskDataManager(long deviceID){
		DiskDataManager tempDiskDataManager;

		// first check the last one found
		int vectorSize = diskDataManagers.size();
		if(lastFoundIndex < vectorSize){
			tempDiskDataManager = (DiskDataManager) diskDataManagers.elementAt(lastFoundIndex);

			if(tempDiskDataManager.getDeviceID() == deviceID){
	        	return tempDiskDataManager;
			}
		}

		// start from beginning
		for(int i = 0; i < vectorSize; i++){
			tempDiskDataManager = (DiskDataManager) diskDataManagers.elementAt(i);

			if(tempDiskDataManager.getDeviceID() == deviceID){
				lastFoundIndex = i;
	        	return tempDiskDataManager;
			}
		}

		tempDiskDataManager = new DiskDataManager();
		tempDiskDataManager.init(deviceID);

		diskDataManagers.addElement(tempDiskDataManager);
		return tempDiskDataManager;
	}

	public boolean isOnline(){
		// Reports offline before start and after stop.
		if(connectionMonitor != null){
			return connectionMonitor.isOnline();
		}else{
			return false;
		}
	}

	public void setIsDisconnectedMedia(boolean isDisconnectedMedia){
		if(connectionMonitor != null){
			connectionMonitor.setIsDisconnectedMedia(isDisconnectedMedia);
		}
	}

	public static void main(String[] args) {
		try{
			long now = System.currentTimeMillis();
			long testDeviceID = 12345;
			long testFileID = 101;

			System.out.println("Main 10");

			start();

			System.out.println("Main 68: " + (System.currentTimeMillis() - now));

		}catch(Exception e){
			System.out.println("Error in main: " + e);
		}

		return;
	}
}
