/*
 * Binds to the disk data group of one provider device and file, registers itself as that group's
 * user, and drops the link on release or termination; permamentTermination also has the device's
 * manager remove the group for good.
 */
package lorlelin.webTop.device.disksharing.cache;

public class DiskDataGroupUser implements DiskDataGroupUserInterface {
	
    private DiskDataGroupAppsInterface diskDataGroupAppsInterface = null;
    
    
    /**
     * Gets the group through the device's DiskDataManager, which reuses, fetches or creates it,
     * then registers this object on the group.
     */
    public DiskDataGroupUser(final long providerDevideID, final long fileID) throws Exception {
    	final DiskDataManager diskDataManager = CacheManager.getCacheManager().getDiskDataManager(providerDevideID);
    	this.diskDataGroupAppsInterface = diskDataManager.getDiskDataGroup(providerDevideID, fileID);
    	this.diskDataGroupAppsInterface.setDiskDataGroupUser(this);
    }
    
    
	public boolean canReleaseDiskDataGroup() {
		return true;
	}


	/**
	 * Clearing the reference first makes terminate skip releaseDiskDataGroupUser, so the group
	 * that is releasing this user is not called back.
	 */
	public void releaseDiskDataGroup() {
		this.diskDataGroupAppsInterface = null;
		this.terminate();
	}
	
	
	public void internalModifyFileID(long newFileID) {
		// DO NOTHING
	}
	
	
	public void internalDeleteAndResetRandomAccessFile() {
		// DO NOTHING
	}
	
	
	public boolean isTerminated() {
		return this.diskDataGroupAppsInterface == null;
	}

	
	public void terminate() {
		if (diskDataGroupAppsInterface != null) {
			diskDataGroupAppsInterface.releaseDiskDataGroupUser();
			diskDataGroupAppsInterface = null;
		}
	}
	

	public void permamentTermination() {
		if (!this.isTerminated()) {
			// Both IDs are read from the group, so they must be taken before terminate clears the
			// reference.
			final long deviceID = getDeviceID();
			final long fileID = getFileID();
			this.terminate();
			final DiskDataManager diskDataManager = CacheManager.getCacheManager().getDiskDataManager(deviceID);
			if (diskDataManager != null) {
				diskDataManager.removeDiskDataGroupPermanently(fileID);
			}
		}
	}
	
	
	public DiskDataGroupAppsInterface getDiskDataGroupAppsInterface() {
		return diskDataGroupAppsInterface;
	}

	
	/**
	 * Reads through the group reference, so it is valid only while this user is not terminated.
	 */
	public long getDeviceID() {
		return diskDataGroupAppsInterface.getDeviceID();
	}


	public long getFileID() {
		return diskDataGroupAppsInterface.getFileID();
	}
	
}
