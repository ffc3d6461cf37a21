/*
 * Disk data group user for the disk client that keeps its own device and file ID and defers
 * release decisions and cleanup to a DiskClientDiskDataGroupUserManager keyed by file ID.
 */
package lorlelin.webTop.device.disksharing.diskClient;

import lorlelin.webTop.device.disksharing.cache.DiskDataGroupUser;

/**
 * This class implements a DiskDataUser responsible for handling dynamic disk sharing.
 */
public class DiskClientDiskDataGroupUser extends DiskDataGroupUser
{
	private DiskClientDiskDataGroupUserManager diskDataGroupUserManager = null;
	
	private long deviceID;
	private long fileID;
	
	public DiskClientDiskDataGroupUser(long providerDevideID, long fileID, DiskClientDiskDataGroupUserManager diskDataGroupUserManager) throws Exception
	{
		super(providerDevideID, fileID);
		
		this.diskDataGroupUserManager = diskDataGroupUserManager;
		
		deviceID = providerDevideID;
		this.fileID = fileID;
	}
	
	public boolean canReleaseDiskDataGroup()
	{
		// Decides whether this DiskDataUser can be released.
		if(getDiskDataGroupAppsInterface() == null)
			return true;
		// With no apps interface or no manager, release is allowed; otherwise the manager decides
		// for this file ID.
		if(diskDataGroupUserManager == null)
			return true;
		return diskDataGroupUserManager.canReleaseDiskDataGroupUser(getFileID());
	}
	
	public void releaseDiskDataGroup()
	{
		// The superclass release runs first, then the manager forgets this user; the logged counts
		// show its size before and after removal.
		super.releaseDiskDataGroup();
		
		System.out.println("release release release release release 1: " + deviceID + ":" + fileID + ":" + diskDataGroupUserManager.getCount());
		diskDataGroupUserManager.removeDiskDataGroupUser(fileID);
		System.out.println("release release release release release 2: " + deviceID + ":" + fileID + ":" + diskDataGroupUserManager.getCount());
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
	
	public void internalModifyFileID(long newFileID)
	{
		// Only this class's fileID changes, so getFileID and later manager calls use the new ID;
		// this method does not change the ID given to the superclass constructor.
		this.fileID = newFileID;
	}
	
	public void internalDeleteAndResetRandomAccessFile()
	{
		diskDataGroupUserManager.deleteAndResetRandomAccessFile(getFileID());
	}
}
