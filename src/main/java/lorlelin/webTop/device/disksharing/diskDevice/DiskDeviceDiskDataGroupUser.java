/*
 * Device-side holder of the disk data group for one provider device and file ID, created and
 * tracked by DiskDeviceDiskDataGroupUserManager. Release decisions go to that manager, and
 * releasing also removes this entry from the manager's list.
 */
package lorlelin.webTop.device.disksharing.diskDevice;

import lorlelin.webTop.device.disksharing.cache.DiskDataGroupUser;

public class DiskDeviceDiskDataGroupUser extends DiskDataGroupUser 
{
	private DiskDeviceDiskDataGroupUserManager diskDataGroupUserManager = null;
	
	private long deviceID;
	private long fileID;
	
	public DiskDeviceDiskDataGroupUser(long providerDevideID, long fileID, DiskDeviceDiskDataGroupUserManager diskDataGroupUserManager) throws Exception
	{
		super(providerDevideID, fileID);

		this.diskDataGroupUserManager = diskDataGroupUserManager;

		this.deviceID = providerDevideID;
		this.fileID = fileID;
	}

	

	/**
	 * Release is allowed outright when there is no apps interface or no manager; otherwise the
	 * manager decides by this file ID.
	 */
	public boolean canReleaseDiskDataGroup()
	{
                System.out.println("canReleaseDiskDataGroup canReleaseDiskDataGroup (device side)1");

        if (getDiskDataGroupAppsInterface() == null)
            return true;
            
        System.out.println("canReleaseDiskDataGroup canReleaseDiskDataGroup (device side)2");

        if (diskDataGroupUserManager == null)
            return true;
            
        
        System.out.println("canReleaseDiskDataGroup canReleaseDiskDataGroup (device side)3");

        
		return diskDataGroupUserManager.canReleaseDiskDataGroupUser(getFileID());
	}
	
	
	/**
	 * The superclass release runs first; the manager then drops the entry by the current fileID,
	 * terminating it if it is still live.
	 */
	public void releaseDiskDataGroup()
	{
		super.releaseDiskDataGroup();
		System.out.println("release release release release release (device side) 1: "+deviceID+":"+fileID+":"+this.diskDataGroupUserManager.getCount());
		diskDataGroupUserManager.removeDiskDataGroupUser(fileID);	
        System.out.println("release release release release release (device side) 2: "+deviceID+":"+fileID+":"+this.diskDataGroupUserManager.getCount());
	}

	public void terminate() 
	{
		super.terminate();
	}
	 
	public long getDeviceID() 
	{
		return deviceID;
	}


	public long getFileID() 
	{
		return fileID;
	}

	
	/**
	 * Changes only the ID used for the manager's lookups; the value given to the superclass
	 * constructor is not updated here.
	 */
	public void internalModifyFileID(long newFileID)
	{
		fileID = newFileID;
	}




}
