/*
 * Receives file-system change callbacks for a watched tree, mirrors them into the disk cache
 * database, and then tells the active subscribers of the affected entry. init registers this
 * object with TreeChangeNotifier for a path; terminate cancels that registration and stops all
 * workers. The handlers resolve paths to file IDs through NameIDMapper, where Long.MIN_VALUE means
 * unknown. They change the cache through the DiskDataGroupAppsInterface for that ID and collect
 * per-subscriber messages in an UpdateCollection, which
 * LocalDetectionWorker.distributeFileOverheadInfoUpdateToOtherDiskClients sends out. Content
 * changes to files the cache already knows go to one LocalDetectionWorker per file ID, held in the
 * shared workers vector, which addWorker and removeWorker guard by synchronizing on this object.
 */
package lorlelin.webTop.device.disksharing.diskDevice;

import java.io.File;
import java.util.Vector;

import lorlelin.util.StringFunctions;
import lorlelin.util.changeNotify.TreeChangeNotifier;
import lorlelin.util.changeNotify.ChangeNotifyListener;
import lorlelin.util.g.LoggingFlags;
import lorlelin.webTop.device.disksharing.cache.CacheManager;
import lorlelin.webTop.device.disksharing.cache.DiskConstants;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupAppsInterface;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupSubscriberInfo;
import lorlelin.webTop.device.disksharing.cache.FileOverheadInfo;
import lorlelin.webTop.device.disksharing.cache.NameIDMapper;
import lorlelin.webTop.device.disksharing.diskDevice.fileSubscription.FileSubscriptionProcessorManager;
import lorlelin.webTop.device.disksharing.diskDevice.fileSubscription.UpdateCollection;

public class LocalDetection implements ChangeNotifyListener
{
	/**
	 * Results of isDirectoryStatus, which tell the create and content handlers how to treat a
	 * path.
	 */
	private static final byte CODE_NOT_EXIST = 1;
	private static final byte CODE_FILE      = 2;
	private static final byte CODE_DIRECTORY = 3;

	private DiskDeviceDiskDataGroupUserManager diskDeviceDiskDataGroupUserManager = null;

	/**
	 * Taken from the manager and used as the device part of every NameIDMapper lookup and outgoing
	 * update; the subscriber ID is set to the same value.
	 */
	private long deviceID = Long.MIN_VALUE;
	private long subscriberID = Long.MIN_VALUE;
	public  static final long SUBSCRIBER_INTERNAL_ID = -9223372036854774574L;

	/**
	 * Active LocalDetectionWorker instances, at most one per file ID, because addWorker resets an
	 * existing worker instead of adding a second one.
	 */
	private Vector workers = null;

	/**
	 * The manager must be non-null, since its device ID is read immediately.
	 */
	public LocalDetection(DiskDeviceDiskDataGroupUserManager diskDeviceDiskDataGroupUserManagerL)
	{
		this.diskDeviceDiskDataGroupUserManager = diskDeviceDiskDataGroupUserManagerL;
		this.deviceID = this.diskDeviceDiskDataGroupUserManager.getDeviceID();
		this.subscriberID = this.deviceID;

		workers = new Vector(8,8);
	}
	
	public boolean init(String pathStr)
	{
		// Always returns true; no failure from the registration is reported.
		System.out.println( " Local Detection Init: ADD LISTENER "+pathStr);
		TreeChangeNotifier.setTreeListener(pathStr, this);
	
		return true;
	}
	public void terminate(String pathStr)
	{
		System.out.println( " Local Detection Terminate: REMOVE LISTENER "+pathStr);
		// Notification is cancelled first, then every worker is terminated and the list is
		// emptied.
		TreeChangeNotifier.cancelTreeListener(pathStr);
		
		terminateWorkers();
		return;
	}
	private void terminateWorkers()
	{
		// The workers are copied to an array first, so the terminate loop runs over a fixed
		// snapshot even if the vector changes while workers stop.
		LocalDetectionWorker[] localDetectionWorkers = new LocalDetectionWorker[workers.size()];
		 for (int i = 0; i < workers.size(); i++) 
		 { 
			 localDetectionWorkers[i] = (LocalDetectionWorker) workers.elementAt( i ); 
		 } 
		for ( int i = 0; i < localDetectionWorkers.length; i++ ) 
		{
			localDetectionWorkers[ i ].terminate(); 
		}
		workers.removeAllElements();
	}
	public long getSubscriberID()
	{
		return this.subscriberID;
	}

	public long getSubscriberInternalID()
	{
		return LocalDetection.SUBSCRIBER_INTERNAL_ID;
	}


	//--------------------------
	// c interface

	public void notifyCreate(String filename)
	{
		// Non-empty files are treated as a content change; a directory is added to the cache only
		// when its parent is already known and it is not known itself.
		if ( isBlackListedFile(filename) )
		{
			return;
		}
		if (LoggingFlags.isLoggingFileChangeDetection())
		{
		System.out.println("Local Detection *** > notifyCreated 0: "+filename);
		}


		File file = new File(filename);

		// Status of the file
		byte isDirStatus = isDirectoryStatus(file);

		if (isDirStatus == CODE_NOT_EXIST)
		{
			return;
		}

		if (isDirStatus == CODE_FILE)
		{
			// Zero-length files are ignored here; a later content-change event for the same file
			// can still add it.
			if (file.length() <= 0)
			{
				return;
			}
			notifyContentDataChange(filename);
			return;
		}

		String[] filenames = new String[2];
		filenames[0] = file.getParent();
		filenames[1] = file.getName();
	
		// Get Parent FileID
		long parentFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, filenames[0], null);
		// Directories are keyed by their full path with a null name, so the parent is looked up
		// the same way; if the parent is unknown, the new folder has nowhere to attach.
		if (parentFileID == Long.MIN_VALUE)
		{
			return;
		}

		// ALREADY EXISTING?
		long fileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, filename, null);
		if (fileID != Long.MIN_VALUE)
		{
			return;
		}

	
		//------------
		// Create a New Folder

		try
		{
			// A data group is obtained for a fresh sequence number from CacheManager, and
			// createNewDirectory registers the path in it.
			DiskDataGroupAppsInterface diskDataGroup = this.diskDeviceDiskDataGroupUserManager.getDiskDataGroupUser(CacheManager.getCacheManager().getNextSequence()).getDiskDataGroupAppsInterface();
	
			// create
			if (diskDataGroup.createNewDirectory(filename, false))
			{
				DiskDataGroupSubscriberInfo subscriberInfo = null;

				UpdateCollection updateCollection = new UpdateCollection();

				DiskDataGroupAppsInterface parentDiskDataGroup = this.diskDeviceDiskDataGroupUserManager.getDiskDataGroupUser(parentFileID).getDiskDataGroupAppsInterface();
				// Subscribers come from the parent's group: each one gets a new-directory update
				// that names the new group's device and file ID, and the new group records a
				// receive time for that subscriber.
				Vector subscriberInfos = parentDiskDataGroup.subscriberInfoGetActive();
				if (subscriberInfos != null) 
				{
					for ( int i = 0; i < subscriberInfos.size(); i++ ) 
					{
						subscriberInfo = (DiskDataGroupSubscriberInfo)subscriberInfos.elementAt( i ); 
						updateCollection.addNewDirectoryUpdate(subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID(), diskDataGroup.getDeviceID(), diskDataGroup.getFileID());

						// Set Receive Date
						diskDataGroup.subscriberInfoUpdate(subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID(), System.currentTimeMillis(), false, Integer.MIN_VALUE); 
					}
				} 

				// Distribute update messages
				LocalDetectionWorker.distributeFileOverheadInfoUpdateToOtherDiskClients(updateCollection, this.diskDeviceDiskDataGroupUserManager);
			}
			if (LoggingFlags.isLoggingFileChangeDetection())
			{
				System.out.println("Local Detection *** > Created 10: "+filename);
			}
		}
		catch (Throwable e)
		{
			// Throwable is caught, so a failure in the cache or in distribution does not reach the
			// change notifier.
			System.out.println("Error in Creating directory 111222: "+e);
		e.printStackTrace();
		}
	}

	public void notifyDelete(String filename)
	{
		if (LoggingFlags.isLoggingFileChangeDetection())
		{
			System.out.println("Local Detection *** > notifyDelete 0: "+filename);
		}

		if ( isBlackListedFile(filename) )
		{
			return;
		}

		// If the file still exists, it was not deleted.
		File file = new File(filename);
		// A delete event for a path that still exists is ignored.
		if (file.exists())
		{
			return;
		}

		String[] filenames = new String[2];
		filenames[0] = file.getParent();
		filenames[1] = file.getName();

		// Files are keyed by parent and name, directories by full path with a null name, so both
		// forms are tried before the event is dropped.
		long fileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, filenames[0], filenames[1]);
		if (fileID == Long.MIN_VALUE) 
		{
			fileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, filename, null);
			if (fileID == Long.MIN_VALUE) 
			{
				return;
			}
		}

		DiskDataGroupAppsInterface diskDataGroup = this.diskDeviceDiskDataGroupUserManager.getDiskDataGroupUser(fileID).getDiskDataGroupAppsInterface();

		if(diskDataGroup != null)
		{
			// While an active syncer holds this device and file pair, the cache entry is left
			// untouched.
			if( null != this.diskDeviceDiskDataGroupUserManager.getFileSubscriptionProcessorManager().getActiveSyncerManager().get(diskDataGroup.getDeviceID(),diskDataGroup.getFileID()))
			{
				System.out.println("There is an active syncer, do not delete the file in cache system");
				return;
			}
		}
				
		try {
			
			// A failed delete is only printed; subscribers are still sent the delete update below.
			diskDataGroup.deleteFile(false);

		} catch (Exception e) {

			e.printStackTrace();

		}

		Vector subscriberInfos = diskDataGroup.subscriberInfoGetActive();
		if (subscriberInfos != null)
		{
			UpdateCollection updateCollection = new UpdateCollection();

			DiskDataGroupSubscriberInfo subscriberInfo = null;
			for ( int i = 0; i < subscriberInfos.size(); i++ ) 
			{
				subscriberInfo = (DiskDataGroupSubscriberInfo)subscriberInfos.elementAt( i ); 
				// Each delete update carries this device's ID and the removed file ID.
				updateCollection.addDeleteUpdate(subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID(), this.deviceID, fileID);
			}

			// Distribute update messages
			LocalDetectionWorker.distributeFileOverheadInfoUpdateToOtherDiskClients(updateCollection, this.diskDeviceDiskDataGroupUserManager);

			if (LoggingFlags.isLoggingFileChangeDetection())
			{
				System.out.println("Local Detection *** > Deleted 10: "+filename);
			}
		}
		else
		{
			if (LoggingFlags.isLoggingFileChangeDetection())
			{
				System.out.println("Local Detection *** > Deleted 20: "+filename);
			}
		}
	}

	public void notifyMove(String oldFilename, String newFilename)
	{
		// Unlike the other handlers, moves are not filtered through isBlackListedFile.
		if (LoggingFlags.isLoggingFileChangeDetection())
		{
			System.out.println("Local Detection *** > notifyMoved  0: "+oldFilename);
		}
		if (LoggingFlags.isLoggingFileChangeDetection())
		{
			System.out.println("Local Detection *** > notifyMoved  1: "+newFilename);
		}

		String[] filenames = null;
		long fileID = Long.MIN_VALUE;
 
		File file = new File(oldFilename);
		{
			// The old path is tried as a file first, then as a directory.
			fileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, file.getParent(), file.getName());
		}

		if (fileID == Long.MIN_VALUE) 
		{
			fileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, oldFilename, null);
			if (fileID == Long.MIN_VALUE) 
			{
				file = new File(newFilename); // This occurs when source is not exist but destination is exist.
				if (file.exists())
				{
					this.notifyCreate(newFilename); // Since we cannot get fileID of the oldFilename, we cannot say this is the result of rename operation. 
														//		so, we have to say this is create operation. 
				}
				return;
			}	
			// For a directory, renameFile gets the new full path with a null name, e.g. /c/y with
			// null; for a file it gets parent and name, e.g. /a/b.txt moved to /c/d.txt gives /c
			// and d.txt.
			filenames = new String[2];
			filenames[0] = newFilename;
			filenames[1] = null;
		}
		else
		{
			filenames = new String[2];
			file = new File(newFilename);
			filenames[0] = file.getParent();
			filenames[1] = file.getName();
		}
	
		// ALREADY EXISTING?
		if (Long.MIN_VALUE != NameIDMapper.getNameIDMapper().getFileID(deviceID, filenames[0], filenames[1]))
		{
			return;
		}

		try 
		{
			DiskDataGroupAppsInterface diskDataGroup = this.diskDeviceDiskDataGroupUserManager.getDiskDataGroupUser(fileID).getDiskDataGroupAppsInterface();
	
			// rename in cache db
			if (diskDataGroup.renameFile(filenames, false, null))
			{
				// attribute change info
				boolean isAttributeChange = false;
				// Only files (non-null name) have a size to refresh; a changed length is stored
				// and flagged, so each subscriber also gets an attribute-change update after its
				// rename update.
				if (filenames[1] != null)
				{
					// update file size in cache
					try {
						long fileLength = (new File(filenames[0], filenames[1])).length();
						FileOverheadInfo overhead = diskDataGroup.getFileOverheadInfo();
						if (overhead != null && overhead.fileSize != fileLength)
						{
							overhead.fileSize = fileLength;
							diskDataGroup.setFileOverheadInfo(overhead);
							isAttributeChange = true;
							if (LoggingFlags.isLoggingFileChangeDetection()) System.out.println("ATTRIBUTE CHANGE @@@@@@@#########@@@@@@@@@#########");
						}
					} catch (Exception e) {
	
						e.printStackTrace();
	
					}
	
				}

				Vector subscriberInfos = diskDataGroup.subscriberInfoGetActive();
				if (subscriberInfos != null)
				{
					UpdateCollection updateCollection = new UpdateCollection();
				
					DiskDataGroupSubscriberInfo subscriberInfo = null;
					for ( int i = 0; i < subscriberInfos.size(); i++ ) 
					{
						subscriberInfo = (DiskDataGroupSubscriberInfo)subscriberInfos.elementAt( i ); 
						updateCollection.addRenameUpdate(subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID(), this.deviceID, fileID);
					
						if (isAttributeChange)
						{
							updateCollection.addAttributeChangeUpdate(subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID(), this.deviceID, fileID);		
						} 
					} 

					// Distribute update messages
					LocalDetectionWorker.distributeFileOverheadInfoUpdateToOtherDiskClients(updateCollection, this.diskDeviceDiskDataGroupUserManager);
				}
	
				if (LoggingFlags.isLoggingFileChangeDetection())
				{
					System.out.println("Local Detection *** > Moved 10: "+oldFilename+" to "+newFilename);
				}
			}
		} catch (Exception e) {

			e.printStackTrace();

		}
	}

	public void notifyAdminDataChange(String filename)
	{
		// Only filtering and logging happen here; the cache is not changed.
		if ( isBlackListedFile(filename) )
		{
			return;
		}
		if (LoggingFlags.isLoggingFileChangeDetection())
		{
			System.out.println("Local Detection *** > notifyAdminDataChange 0: "+filename);
		}
	}

	public void notifyContentDataChange(String filename)
	{
		if ( isBlackListedFile(filename) )
		{
			return;
		}
		if (LoggingFlags.isLoggingFileChangeDetection())
		{
			System.out.println("Local Detection *** > notifyContentDataChange 0: "+filename);
		}

		File file = new File(filename);

		// Directories carry no content of their own and are ignored.
		if (isDirectoryStatus(file) == CODE_DIRECTORY)
		{
			return;
		}

		// An unknown file is created in the cache with its current length under a known parent,
		// and the parent's subscribers are told; a known file is passed to a worker instead.
		long fileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, file.getParent(), file.getName());
		if (fileID == Long.MIN_VALUE) 
		{
			// not existing in cache db
			
			// create
			long fileLength = file.length();
			
			// Get Parent FileID
			long parentFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, file.getParent(), null);
			if (parentFileID == Long.MIN_VALUE)
			{
				return;
			}
			
			// A null result means the cache entry was not created, so no subscriber is notified.
			DiskDataGroupAppsInterface diskDataGroup = FileSubscriptionProcessorManager.createNewFile(this.diskDeviceDiskDataGroupUserManager, file.getParent(), file.getName(), fileLength);
			if (diskDataGroup != null)
			{
				DiskDataGroupSubscriberInfo subscriberInfo = null;

				DiskDataGroupAppsInterface parentDiskDataGroup = this.diskDeviceDiskDataGroupUserManager.getDiskDataGroupUser(parentFileID).getDiskDataGroupAppsInterface();
				Vector subscriberInfos = parentDiskDataGroup.subscriberInfoGetActive();
				if (subscriberInfos != null) 
				{
					UpdateCollection updateCollection = new UpdateCollection();

					for ( int i = 0; i < subscriberInfos.size(); i++ ) 
					{
						subscriberInfo = (DiskDataGroupSubscriberInfo)subscriberInfos.elementAt( i ); 
						updateCollection.addNewFileUpdate(subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID(), diskDataGroup.getDeviceID(), diskDataGroup.getFileID());

						// Set Receive Date
						diskDataGroup.subscriberInfoUpdate(subscriberInfo.getSubcriberDeviceID(), subscriberInfo.getSubcriberInternalDeviceID(), System.currentTimeMillis(), false, Integer.MIN_VALUE); 
					}

					// Distribute update messages
					LocalDetectionWorker.distributeFileOverheadInfoUpdateToOtherDiskClients(updateCollection, this.diskDeviceDiskDataGroupUserManager);
				} 

				if (LoggingFlags.isLoggingFileChangeDetection())
				{
					System.out.println("Local Detection *** > Content Data Change 10: "+filename);
				}
			}
		}
		else
		{
			//--------------------
			// create worker that will do the actual data change detection. 
		
			addWorker(fileID, file, this.diskDeviceDiskDataGroupUserManager);
			if (LoggingFlags.isLoggingFileChangeDetection())
			{
				System.out.println("Local Detection *** > Content Data Change 20: "+filename);
			}
		}

	}

	//--------------------------------

	private synchronized void addWorker(long fileID, File file, DiskDeviceDiskDataGroupUserManager diskDeviceDiskDataGroupUserManagerL)
	{
		// Runs under the same lock as removeWorker; a repeated event for a file ID resets that
		// file's existing worker instead of starting another.
		LocalDetectionWorker localDetectionWorker = null;

		// If worker exists, reset it and exit. 		
		for (int i = 0; i < this.workers.size(); i++)
		{
			localDetectionWorker = (LocalDetectionWorker)this.workers.elementAt(i);
			if (localDetectionWorker.getFileID() == fileID)
			{
				localDetectionWorker.reset();
				return;
			}
		}		
		
		// or new worker
		localDetectionWorker = new LocalDetectionWorker(fileID, file, diskDeviceDiskDataGroupUserManagerL, this);
		this.workers.addElement(localDetectionWorker);
	}

	public synchronized void removeWorker(long fileID)
	{
		// Removes the first worker with a matching file ID; an unknown ID leaves the list
		// unchanged.
		LocalDetectionWorker localDetectionWorker = null;

		// If worker exists, remove it and exit. 		
		for (int i = 0; i < this.workers.size(); i++)
		{
			localDetectionWorker = (LocalDetectionWorker)this.workers.elementAt(i);
			if (localDetectionWorker.getFileID() == fileID)
			{
				this.workers.removeElementAt(i);
				if (LoggingFlags.isLoggingFileChangeDetection())
				{
					System.out.println("remove Local Detection Worker ()()()(): "+this.workers.size());
				}
				return;
			}
		}		
		
	}

	private boolean isBlackListedFile(String filename)
	{
		// A null name counts as blacklisted, so the handlers that call this return early on it.
		if (filename == null)
		{
			return true;
		}
		// Every check below works on the lowercased name after NameIDMapper.convertFilename, with
		// prefix checks for the cache and install folders, substring checks for the log file and
		// data folder, and exact matches for system hive and profile files.
		filename = NameIDMapper.convertFilename(filename.toLowerCase());

		if ( filename.startsWith("c:/asenvid/diskdatacache1") ) return true;
		if ( filename.startsWith("c:/asenvid/diskdatacache2") ) return true;
		if ( filename.startsWith("c:/asenvid/diskdatacache3") ) return true;
		if ( filename.startsWith("c:/program files/lorlelin") ) return true;
		if ( StringFunctions.indexOfIgnoreCase(filename, "/lorlelin/logfile.txt", 0) != -1 ) return true;
		if ( StringFunctions.indexOfIgnoreCase(filename, "/senviddata", 0) != -1 ) return true;
		if ( filename.equalsIgnoreCase("C:/WINNT/System32/Config/SOFTWARE.LOG") ) return true;
		if ( filename.equalsIgnoreCase("C:/WINNT/System32/Config/SOFTWARE") ) return true;
		if ( filename.equalsIgnoreCase("C:/Documents and Settings/administrator/ntuser.dat.LOG") ) return true;
		if ( filename.equalsIgnoreCase("C:/Documents and Settings/administrator/NTUSER.DAT") ) return true;

		// Any name that DiskConstants.isTemporaryFile accepts is skipped as well.
		if ( DiskConstants.isTemporaryFile((new File(filename)).getName()) )
		{
			return true;
		}
		return false;
	}

	private byte isDirectoryStatus(File file)
	{
        if ( file.exists() ) 
		{
            if (file.isDirectory()) 
			{
                return CODE_DIRECTORY;
            }
            
            // A non-null listing counts as a directory even when isDirectory reports false; any
            // other existing path is a file.
            if (file.list() != null) // in Win, 0-byte return null
			{
            	return CODE_DIRECTORY; 
            }
            
			return CODE_FILE;						
        } 
		
		return CODE_NOT_EXIST;
	}
}
