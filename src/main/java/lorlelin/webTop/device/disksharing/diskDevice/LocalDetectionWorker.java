/*
 * Watches one local file for changes on a background thread. When the file has changed, it tells
 * the file's subscribers and builds a binary delta against the cached reference copy. The
 * constructor starts the thread, whose run loop calls processFileBinaryChanges until it returns
 * true, pausing after each false result. When the loop ends, the worker removes itself from
 * localDetection. The delta step runs only while this subscriber holds the file's claim in
 * ActiveSyncerManager, and reset() makes the next pass also resend the file size and time to
 * overhead subscribers.
 */
package lorlelin.webTop.device.disksharing.diskDevice;

import java.io.File;
import java.util.Vector;

import lorlelin.util.compression.difference.FileDifference;
import lorlelin.util.Signaler;
import lorlelin.webTop.device.disksharing.cache.DiskData;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupAppsInterface;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupSubscriberInfo;
import lorlelin.webTop.device.disksharing.cache.FileOverheadInfo;
import lorlelin.webTop.device.disksharing.diskDevice.fileSubscription.ActiveSyncer;
import lorlelin.webTop.device.disksharing.diskDevice.fileSubscription.ActiveSyncerManager;
import lorlelin.webTop.device.disksharing.diskDevice.fileSubscription.UpdateCollection;
import lorlelin.webTop.device.disksharing.diskDevice.fileSubscription.UpdateItem;

public class LocalDetectionWorker implements Runnable
{
	private long fileID = -1;
	private File originalFile = null;
	private 	DiskDeviceDiskDataGroupUserManager diskDeviceDiskDataGroupUserManager = null;
	private LocalDetection localDetection = null;
	
	/**
	 * Set by the constructor and by reset(), and cleared by isReset(), so each reset drives at
	 * most one pass of overhead updates.
	 */
	private boolean resetParam = false;
	
	/**
	 * run() loops while this is true; terminate() and the end of run() clear it.
	 */
	private boolean keepRunning = false;
	
	/**
	 * run() waits on this between retries, and terminate() signals it to wake that wait early.
	 */
	private Signaler signaler = null;
	
	public LocalDetectionWorker (long fileID_P, File originalFile_P, DiskDeviceDiskDataGroupUserManager diskDeviceDiskDataGroupUserManager_P, LocalDetection localDetection_P)
	{
		this.fileID = fileID_P;
		this.originalFile = originalFile_P;
		this.diskDeviceDiskDataGroupUserManager = diskDeviceDiskDataGroupUserManager_P;
		this.localDetection = localDetection_P;
		signaler = new Signaler();
		
		resetParam = true;
		
		// keepRunning always starts false, so each new worker starts its own thread, and it does
		// so only after every field run() reads has been set.
		if (keepRunning == false)
		{
			keepRunning = true;
			new Thread (this, "LocalDetectionWorker").start();
		}
	}

	public synchronized void reset ()
	{
		resetParam = true;
	}
	

	/**
	 * Reads and clears the flag in one synchronized step, so a reset() that arrives after this
	 * check stays set for the next pass instead of being lost.
	 */
	private synchronized boolean isReset ()
	{
		if (resetParam)
		{
			resetParam = false;
			return true;
		}
		else
			return false;
	}	
	
	public void terminate ()
	{
		// A pass that is already running still finishes; the three signals wake a thread blocked
		// in waitForSignal so it sees the cleared flag.
		keepRunning = false;
		signaler.signal();
		signaler.signal();
		signaler.signal();
	}
	
	public long getFileID()
	{
		return fileID;
	}	
	
	public void run()
	{
		// A true result means the change is handled or needs no work, which ends the loop. A false
		// result means another syncer holds the file, so the loop waits up to 3000 ms and tries
		// again. A thrown error is printed, and the loop retries at once without waiting.
		loop: while (keepRunning)
		{
			try
			{
				if (processFileBinaryChanges() == false)
					signaler.waitForSignal (3000);
				else
					break loop;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		
		keepRunning = false;
		

		// Runs however the loop ended, whether by success or by terminate().
		localDetection.removeWorker (fileID);
	}
	
	/**
	 * Returns false only when another, non-stale syncer holds the file or the claim could not be
	 * taken. Every other path returns true, which tells run() to stop.
	 */
	private boolean processFileBinaryChanges ()
	{
		DiskDataGroupAppsInterface diskDataGroup = null;
		
		diskDataGroup = diskDeviceDiskDataGroupUserManager.getDiskDataGroupUser(fileID).getDiskDataGroupAppsInterface();
		// No recorded attribute change means there is nothing to sync, so the worker is finished.
		if (diskDataGroup.isOriginalFileAttributesChanges() == false)
			return true;
		
		// Marks the group before any work; performTemporalCompression clears the mark once its
		// difference attempts end.
		if (diskDataGroup.isNeedSynced() == false)
			try
			{
				diskDataGroup.setIsNeedSynced (true);
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		
		Vector subscriberInfos = diskDataGroup.subscriberInfoGetActive();
		if (subscriberInfos == null)
			return true;//No one subscribed yet
		
		System.out.println ("processFileBinaryChanges &&&&&&&&&&&&&&&&&&&&& 102");
		
		DiskDataGroupSubscriberInfo subscriberInfo = null;
		Vector overheadSubsribers = null;
		Vector dataSubsribers = null;
		
		// Data subscribers receive the binary delta, and the others only receive attribute
		// updates. Either vector stays null when it has no members, which later steps test for.
		for (int i = 0; i < subscriberInfos.size(); i++)
		{
			subscriberInfo = (DiskDataGroupSubscriberInfo)subscriberInfos.elementAt(i);
			
			if (subscriberInfo.isDataSubcription())
			{
				if (dataSubsribers == null)
					dataSubsribers = new Vector();
				
				dataSubsribers.addElement (subscriberInfo);
			}
			else
			{
				if (overheadSubsribers == null)
					overheadSubsribers = new Vector();	
				
				overheadSubsribers.addElement (subscriberInfo);
			}
		}
		
		//===================================================================
		// First update overhead subscribers
		//===================================================================
		if (isReset())
		{
			// Reached only on the first pass after construction or after reset(). A retry
			// following a false result skips this block unless reset() was called again.
			System.out.println ("processFileBinaryChanges &&&&&&&&&&&&&&&&&&&&& 40");
			
			FileOverheadInfo fileOverheadInfo = diskDataGroup.getFileOverheadInfo();
			
			if (fileOverheadInfo != null)
			{
				System.out.println ("processFileBinaryChanges &&&&&&&&&&&&&&&&&&&&& 50");
				
				//-------------------------------------------------
				// Update the file size and modification date
				//-------------------------------------------------
				fileOverheadInfo.fileSize = originalFile.length();
				// The recorded date is the current time, not the file's own last-modified time.
				fileOverheadInfo.lastModifiedDate = System.currentTimeMillis();
				try
				{
					diskDataGroup.setFileOverheadInfo (fileOverheadInfo);
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
			
			//-------------------------------------------------
			// Construct overhead subscribers update
			//-------------------------------------------------
			if (overheadSubsribers != null)
			{
				System.out.println ("processFileBinaryChanges &&&&&&&&&&&&&&&&&&&&& 60");
				
				UpdateCollection updateCollection = new UpdateCollection();
				
				for (int i = 0; i < overheadSubsribers.size(); i++)
				{
					subscriberInfo = (DiskDataGroupSubscriberInfo)overheadSubsribers.elementAt(i);
					//-------------------------------------------------
					// Skip subscribers already registered as downloaders
					// of the reference disk data
					//-------------------------------------------------
					if (verifyOverheadSubscriber (diskDataGroup, subscriberInfo))
					{
						updateCollection.addAttributeChangeUpdate (subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID(), diskDataGroup.getDeviceID(), diskDataGroup.getFileID());
						
						System.out.println ("processFileBinaryChanges &&&&&&&&&&&&&&&&&&&&& 64: update: " + subscriberInfo.getSubcriberDeviceID() + " : " + subscriberInfo.getSubcriberInternalDeviceID());
					}
					else
					{
						System.out.println ("processFileBinaryChanges &&&&&&&&&&&&&&&&&&&&& 65: skip: " + subscriberInfo.getSubcriberDeviceID() + " : " + subscriberInfo.getSubcriberInternalDeviceID());
					}
				}
				
				// Overhead subscribers hear of the change here, before any delta exists;
				// updateSubscribers notifies them again once a delta is made.
				distributeFileOverheadInfoUpdateToOtherDiskClients (updateCollection, diskDeviceDiskDataGroupUserManager);	
			}
			
			System.out.println ("processFileBinaryChanges &&&&&&&&&&&&&&&&&&&&& 70");
		}
		
		//===================================================================
		// Do temporal compression here 
		//===================================================================
		if (dataSubsribers == null)
		{
			System.out.println ("processFileBinaryChanges &&&&&&&&&&&&&&&&&&&&& 160");
			
			return true;//No data subscriber. We just update the overhead subscribers (above)
		}
		else
		{
			System.out.println ("processFileBinaryChanges &&&&&&&&&&&&&&&&&&&&& 80");
			
			ActiveSyncerManager activeSyncerManager = diskDeviceDiskDataGroupUserManager.getFileSubscriptionProcessorManager().getActiveSyncerManager();
		
			// When add succeeds, this subscriber holds the file's claim, so this worker builds the
			// delta, notifies subscribers and then releases the claim.
			if (activeSyncerManager.add (diskDataGroup.getDeviceID(), diskDataGroup.getFileID(), localDetection.getSubscriberID(), localDetection.getSubscriberInternalID()))
			{
				System.out.println ("processFileBinaryChanges &&&&&&&&&&&&&&&&&&&&& 90");
				
				//-------------------------------------------------
				// Perform temporal compression
				//-------------------------------------------------
				if (performTemporalCompression (diskDataGroup, originalFile))
				{
					updateSubscribers (diskDataGroup, dataSubsribers, overheadSubsribers);
				}
					
				// The claim is released whether or not compression produced a delta.
				activeSyncerManager.remove (activeSyncerManager.get (diskDataGroup.getDeviceID(), diskDataGroup.getFileID()));
			}
			else
			{
				System.out.println ("processFileBinaryChanges &&&&&&&&&&&&&&&&&&&&& 100");
				
				ActiveSyncer activeSyncer = null;
				
				// add failed, so look up the current holder. A null holder falls through to return
				// false, so the next pass tries to claim the file again.
				activeSyncer = activeSyncerManager.get (diskDataGroup.getDeviceID(), diskDataGroup.getFileID());
				if (activeSyncer != null)
				{
					// For example, a holder from another subscriber last updated 700000 ms ago is
					// cancelled here, while one last updated 500000 ms ago keeps the claim and
					// this method returns false.
					System.out.println ("processFileBinaryChanges &&&&&&&&&&&&&&&&&&&&& 110: " + (System.currentTimeMillis() - activeSyncer.getLastUpdateTime()));
					System.out.println ("processFileBinaryChanges &&&&&&&&&&&&&&&&&&&&& 111: " + activeSyncer.getSubscriberID() + ":" + activeSyncer.getSubscriberInternalID());
					
					// Takes over only if the holder has not updated for more than 600000 ms (10
					// minutes) and is not the local syncer, i.e. either of its IDs differs.
					if (System.currentTimeMillis() - activeSyncer.getLastUpdateTime() > 600000 &&
						(activeSyncer.getSubscriberID() != localDetection.getSubscriberID() ||
						activeSyncer.getSubscriberInternalID() != localDetection.getSubscriberInternalID()))
					{
						System.out.println ("processFileBinaryChanges &&&&&&&&&&&&&&&&&&&&& 120");
						
						//-------------------------------------------------
						// The other syncer is stale: cancel it and take over
						//-------------------------------------------------
						System.out.println ("SWAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAPPPPPPPPP Active Syncer.........(local 88)  !!!");
						
						// The stale holder's receiving process is cancelled before this worker
						// tries to claim the file again.
						this.diskDeviceDiskDataGroupUserManager.getFileSubscriptionProcessorManager().cancelReceivingProcess (activeSyncer);
						
						// If this second claim also fails, control falls through to return false
						// and run() retries later.
						if (activeSyncerManager.add (diskDataGroup.getDeviceID(), diskDataGroup.getFileID(), localDetection.getSubscriberID(), localDetection.getSubscriberInternalID()))
						{
							System.out.println ("processFileBinaryChanges &&&&&&&&&&&&&&&&&&&&& 130");
							
							if (performTemporalCompression (diskDataGroup, originalFile))
							{
								updateSubscribers (diskDataGroup, dataSubsribers, overheadSubsribers);
							}
					
							activeSyncerManager.remove (activeSyncerManager.get (diskDataGroup.getDeviceID(), diskDataGroup.getFileID()));
							return true;
						}
					}
				}
				
				System.out.println ("processFileBinaryChanges &&&&&&&&&&&&&&&&&&&&& 150");
									
				// The file is held elsewhere, so run() waits and calls again; because isReset()
				// was already consumed, the overhead block does not repeat.
				return false;
			}
			
			return true;
		}
	}
	
	/**
	 * Returns true when the group has no reference disk data. Returns false when the reference has
	 * no downloader registry. Otherwise returns true only if the subscriber is not yet in that
	 * registry.
	 */
	private boolean verifyOverheadSubscriber (DiskDataGroupAppsInterface diskDataGroup, 
														DiskDataGroupSubscriberInfo subscriberInfo)
	{
		DiskData refDiskData = null;
		
		refDiskData	= diskDataGroup.getReferenceDiskData();
		if (refDiskData == null) 
			return true;										  
		if (refDiskData.isReferenceDiskDataDownloaderRegistryAvailable() == false)
			return false;
		else//If the reference diskdata is not owned by this subscriber, then this subscriber must be informed
			return (false == refDiskData.getReferenceDiskDataDownloaderRegistry().isExist (subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID()));
	}	
	
	/**
	 * Builds a delta of the original file against the reference copy's cache file and adds it as a
	 * new version that points back to the reference. Returns false at once when the reference data
	 * or its cache file is missing. Returns true only when a non-empty delta was made and
	 * performNewAddingDelta accepted it.
	 */
	public static boolean performTemporalCompression (DiskDataGroupAppsInterface diskDataGroup, File originalFile)
	{
		DiskData referenceDiskData = null;
		
		referenceDiskData = diskDataGroup.getReferenceDiskData();
		if (referenceDiskData == null) 
			return false;
									  
		File referenceFile = null;
		
		referenceFile = referenceDiskData.getCacheDataFileName();
		if (referenceFile == null) 
			return false;
		
		File deltaFile = null;
		
		DiskData deltaDiskData = null;
		int resultCount = -1;
		
		try
		{					
			// The version and storage numbers are taken before any attempt, and they name both the
			// delta file and its DiskData.
			int newVersionNumber = diskDataGroup.getNextSequenceVersion();
			long deltaStorageSeq = diskDataGroup.getNextSequenceStorage();
			
			deltaFile = diskDataGroup.createNewCacheDataFile (deltaStorageSeq);
			
			System.out.println ("TEMPORAL processFileBinaryChanges %%%%%%%%%%%%%%%%%%%%%%%%%%%%%% 10 ****: " + deltaStorageSeq);
			
			// Up to 10 attempts, each first deleting any partial delta file. A negative result
			// sleeps 5000 ms before the next try, so ten negative results spend about 50 s
			// sleeping. A thrown error retries without sleeping.
			for (int i = 0; i < 10; i++)
			{
				try
				{
					try { deltaFile.delete(); } catch (Throwable ce) {}
					
					resultCount = FileDifference.subtractAbsFromAbs (
										originalFile.getAbsolutePath(),
										referenceFile.getAbsolutePath(),
										deltaFile.getAbsolutePath());
					
					if (resultCount >= 0) break;
					
					Thread.sleep (5000);
					System.out.println ("TEMPORAL processFileBinaryChanges %%%%%%%%%%%%%%%%%%%%%%%%%%%%%% 15 (retry) ****: " + resultCount + ",: " + i);
				}
				catch (Throwable e)
				{
					System.out.println ("Error in temporal comression: " + i + ",: " + e);
					
					e.printStackTrace();
				}
			}
			
			System.out.println ("TEMPORAL processFileBinaryChanges %%%%%%%%%%%%%%%%%%%%%%%%%%%%%% 20 ****: " + resultCount);
			
			// The mark is cleared once the attempts end, whatever their result.
			if (diskDataGroup.isNeedSynced())
				diskDataGroup.setIsNeedSynced (false);
			
			// Zero counts as failure just like a negative result, and resultCount stays -1 if
			// every attempt threw. In both cases the delta file is deleted.
			if (resultCount <= 0)
			{
				try { deltaFile.delete(); } catch (Throwable e) {}
				return false;
			}

			deltaDiskData = new DiskData();
			deltaDiskData.init (
						diskDataGroup.getDeviceID(),
						diskDataGroup.getFileID(),
						newVersionNumber,
						2,
						deltaFile.length());

			deltaDiskData.setStorageSequence (deltaStorageSeq);	
			deltaDiskData.setReferenceVersionNumber (referenceDiskData.getVersionNumber()); //Set the reference
			
			diskDataGroup.addDiskData (deltaDiskData);
			
			// Only on acceptance are the original-file attributes reset and the overhead info
			// refreshed. Otherwise the method returns false with the delta already added to the
			// group.
			if (diskDataGroup.performNewAddingDelta (deltaDiskData, newVersionNumber))
			{
				diskDataGroup.resetOriginalFileAttributes();

				FileOverheadInfo fileOverheadInfo = diskDataGroup.getFileOverheadInfo();
				if (fileOverheadInfo != null)
				{
					// The reference disk data is fetched again here, and its cache file's length
					// becomes the recorded file size.
					fileOverheadInfo.fileSize = diskDataGroup.getReferenceDiskData().getCacheDataFileName().length();
					fileOverheadInfo.lastModifiedDate = System.currentTimeMillis();

					diskDataGroup.setFileOverheadInfo (fileOverheadInfo);
				}
				
				return true;				
			}
		}
		catch (Throwable e)
		{
			System.out.println ("Error processFileBinaryChanges: " + e);
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Queues the file for binary update to each data subscriber. It then sends an attribute update
	 * to every overhead subscriber without the downloader check used on the reset pass.
	 */
	private void updateSubscribers (DiskDataGroupAppsInterface diskDataGroup, Vector dataSubsribers, Vector overheadSubsribers)
	{
		DiskDataGroupSubscriberInfo subscriberInfo = null;
		
		if (dataSubsribers != null)
		{
			//-------------------------------------------------
			// Send in binary diff
			//-------------------------------------------------
			
			for (int i = 0; i < dataSubsribers.size(); i++)
			{
				subscriberInfo = (DiskDataGroupSubscriberInfo)dataSubsribers.elementAt(i);
				
				diskDeviceDiskDataGroupUserManager.addFileIDForBinaryUpdate (subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID(), diskDataGroup.getFileID());
			}
		}
		
		//-------------------------------------------------
		// Update overhead subscribers again since the delta file is there now
		//-------------------------------------------------
		if (overheadSubsribers != null)
		{
			UpdateCollection updateCollection = new UpdateCollection();
			
			for (int i = 0; i < overheadSubsribers.size(); i++)
			{
				subscriberInfo = (DiskDataGroupSubscriberInfo)overheadSubsribers.elementAt(i);
				
				updateCollection.addAttributeChangeUpdate (subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID(), diskDataGroup.getDeviceID(), diskDataGroup.getFileID());
			}
				
			distributeFileOverheadInfoUpdateToOtherDiskClients (updateCollection, diskDeviceDiskDataGroupUserManager);
		}		
	}
	
	/**
	 * Walks the batches until getNextUpdateCollection returns null and skips empty ones. Each
	 * remaining batch goes to the manager addressed by its first item's subscriber IDs.
	 */
	public static void distributeFileOverheadInfoUpdateToOtherDiskClients (UpdateCollection updateCollection, DiskDeviceDiskDataGroupUserManager diskDeviceDiskDataGroupUserManager)
	{
		Vector updateItems = null;
		
		UpdateItem updateItem = null;
		
		// Retrieval restarts from the beginning, so batches read earlier are visited again.
		updateCollection.resetCollectionRetrival();
		
		while (true)
		{
			updateItems = updateCollection.getNextUpdateCollection();
			if (updateItems == null) break;
			
			if (updateItems.size() > 0)
			{
				updateItem = (UpdateItem)updateItems.elementAt (0);
				
				diskDeviceDiskDataGroupUserManager.addUpdateItems (updateItem.getSubcriberDeviceID(),
																							 updateItem.getSubcriberInternalDeviceID(),
																							 updateItems);
			}
		}
	}	
}
