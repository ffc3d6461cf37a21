/*
 * Maps each subscriber, identified by an ID pair, to one FileSubscriptionProcessor that it creates
 * on demand. Each processor shares the disk-data-group manager, the comm object and a back
 * reference to this manager. The manager also owns the ActiveSyncerManager. cancelReceivingProcess
 * ties the two together: it tells the matching processor to stop receiving a file, then releases
 * that file's syncer claim. The static createNewFile methods register a new file's overhead info
 * and name mapping, and link the file into its parent directory.
 */
package lorlelin.webTop.device.disksharing.diskDevice.fileSubscription;

import java.util.Vector;

import lorlelin.webTop.device.disksharing.cache.CacheManager;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupAppsInterface;
import lorlelin.webTop.device.disksharing.cache.FileOverheadInfo;
import lorlelin.webTop.device.disksharing.cache.NameIDMapper;
import lorlelin.webTop.device.disksharing.diskDevice.DiskDeviceComm;
import lorlelin.webTop.device.disksharing.diskDevice.DiskDeviceDiskDataGroupUser;
import lorlelin.webTop.device.disksharing.diskDevice.DiskDeviceDiskDataGroupUserManager;

public class FileSubscriptionProcessorManager{
	/**
	 * One processor per subscriber ID / internal ID pair, because get creates an entry only after
	 * a scan finds no match.
	 */
	private Vector fileSubscriptionProcessors_M = null;

	private DiskDeviceDiskDataGroupUserManager diskDataGroupUserManager = null;

	private DiskDeviceComm diskDeviceComm = null;

	private ActiveSyncerManager activeSyncerManager = null;

	/**********************************************************************************************
	 * PUBLIC FUNCTIONS
	 **********************************************************************************************/

	public FileSubscriptionProcessorManager(DiskDeviceDiskDataGroupUserManager diskDeviceDiskDataGroupUserManagerL, DiskDeviceComm diskDeviceCommL){
		this.fileSubscriptionProcessors_M = new Vector(8, 8);
		this.diskDataGroupUserManager = diskDeviceDiskDataGroupUserManagerL;
		this.diskDeviceComm = diskDeviceCommL;
		this.activeSyncerManager = new ActiveSyncerManager();
	}

	/**
	 * Each processor is terminated before the list is cleared, then the syncer claims are dropped.
	 */
	public void terminate(){
		FileSubscriptionProcessor fileSubscriptionProcessor = null;
		for(int i = 0; i < this.fileSubscriptionProcessors_M.size(); i++){
			fileSubscriptionProcessor = (FileSubscriptionProcessor)this.fileSubscriptionProcessors_M.elementAt(i);
			fileSubscriptionProcessor.terminate();
		}

		this.fileSubscriptionProcessors_M.removeAllElements();
		this.activeSyncerManager.terminate();
	}

	public ActiveSyncerManager getActiveSyncerManager(){
		return this.activeSyncerManager;
	}

	/**
	 * Get-or-create: a second call with the same pair returns the same instance, so the count from
	 * getCount grows only for new pairs.
	 */
	public synchronized FileSubscriptionProcessor get(long subcriberIDL, long subsriberInternalID){
		FileSubscriptionProcessor fileSubscriptionProcessor = null;
		for(int i = 0; i < this.fileSubscriptionProcessors_M.size(); i++){
			fileSubscriptionProcessor = (FileSubscriptionProcessor)this.fileSubscriptionProcessors_M.elementAt(i);
			if(fileSubscriptionProcessor.getSubscriberID() == subcriberIDL && fileSubscriptionProcessor.getSubsriberInternalID() == subsriberInternalID){
				return fileSubscriptionProcessor;
			}
		}

		fileSubscriptionProcessor = new FileSubscriptionProcessor(subcriberIDL, subsriberInternalID, this.diskDataGroupUserManager, this.diskDeviceComm, this);

		this.fileSubscriptionProcessors_M.addElement(fileSubscriptionProcessor);
		return fileSubscriptionProcessor;
	}

	/**
	 * The syncer's subscriber IDs select the processor, and its device and file IDs tell that
	 * processor which receipt to cancel.
	 */
	public synchronized void cancelReceivingProcess(ActiveSyncer syncer){
		FileSubscriptionProcessor fileSubscriptionProcessor = null;
		for(int i = 0; i < this.fileSubscriptionProcessors_M.size(); i++){
			fileSubscriptionProcessor = (FileSubscriptionProcessor)this.fileSubscriptionProcessors_M.elementAt(i);
			if(fileSubscriptionProcessor.getSubscriberID() == syncer.getSubscriberID() && fileSubscriptionProcessor.getSubsriberInternalID() == syncer.getSubscriberInternalID()){
				fileSubscriptionProcessor.cancelRecevingProcess(syncer.getDeviceID(), syncer.getFileID());
				break;
			}
		}

		// Runs even when no processor matched, so the syncer claim is always released.
		this.activeSyncerManager.remove(syncer);
	}

	public synchronized int getCount(){
		return this.fileSubscriptionProcessors_M.size();
	}

	/**
	 * Returns the new file's group interface, or null if the path and filename are already mapped
	 * on this device or if any step throws. Steps finished before a failure are not undone.
	 */
	public static DiskDataGroupAppsInterface createNewFile(	DiskDeviceDiskDataGroupUserManager diskDataGroupUserManager,
																													long newFileID, 
																													String path, 
																													String filename, 
																													long filesize){
		try{
			// Long.MIN_VALUE from the mapper means the name is free.
			if(NameIDMapper.getNameIDMapper().getFileID(diskDataGroupUserManager.getDeviceID(), path, filename) != Long.MIN_VALUE){
				return null;
			}

			DiskDataGroupAppsInterface diskDataGroup = null; 
			// The interface comes from the group user for newFileID. If that lookup or the call on
			// its result throws, the catch below turns it into a null result.
			diskDataGroup = diskDataGroupUserManager.getDiskDataGroupUser(newFileID).getDiskDataGroupAppsInterface();
			
			FileOverheadInfo fileOverheadInfo = new FileOverheadInfo();
			
			fileOverheadInfo.path = path;
			fileOverheadInfo.filename = filename;
			fileOverheadInfo.fileID = newFileID;
			fileOverheadInfo.fileSize = filesize;
			// A new file starts with zero attributes, the current time as its modification date
			// and an empty content list.
			fileOverheadInfo.fileAttribute = 0;

			fileOverheadInfo.lastModifiedDate = System.currentTimeMillis();
			fileOverheadInfo.contentFileIDs = new long[0];
			
			diskDataGroup.setFileOverheadInfo(fileOverheadInfo);

			// Add into name-ID mapper
			NameIDMapper.getNameIDMapper().set(diskDataGroupUserManager.getDeviceID(), newFileID, path, filename);

			// Add the newly created content file id into its
			// parent directory if its parent directory exists
			long parentDirectoryFileID = NameIDMapper.getNameIDMapper().getFileID(diskDataGroupUserManager.getDeviceID(), path, null);
			if(parentDirectoryFileID != Long.MIN_VALUE){
				DiskDeviceDiskDataGroupUser parentDirDiskDataGroupUser = diskDataGroupUserManager.getDiskDataGroupUser(parentDirectoryFileID);
				parentDirDiskDataGroupUser.getDiskDataGroupAppsInterface().fileOverheadInfoAddNewContentFileID(newFileID);
			}
	
														
			return diskDataGroup;
		} catch (Throwable e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Draws a fresh ID from the cache manager's sequence and delegates to the overload above.
	 */
	public static DiskDataGroupAppsInterface createNewFile(DiskDeviceDiskDataGroupUserManager diskDataGroupUserManager, 
																													String path, 
																													String filename, 
																													long filesize){
		try{
			// Checked before drawing an ID, so no sequence number is used up for a name that is
			// already taken. The overload repeats this check.
			if(NameIDMapper.getNameIDMapper().getFileID(diskDataGroupUserManager.getDeviceID(), path, filename) != Long.MIN_VALUE){
				return null;
			}
			
			long newFileID = CacheManager.getCacheManager().getNextSequence();
			
			return FileSubscriptionProcessorManager.createNewFile(diskDataGroupUserManager, newFileID, path, filename, filesize);			
		} catch (Throwable e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	
}
