/*
 * Keeps, for one provider device and subscriber, a registry of open file handles (AppDiskData) and
 * routes file-system requests through it: opening, metadata lookup, creating files and
 * directories, deleting, undeleting and renaming. Lookups scan activeAppDiskDatas for entries
 * matching providerDeviceID and a file ID. On a miss, DiskClientDiskDataGroupUserManager is asked
 * to load the data, and entries are added through updateAppDiskData; getAppDiskData waits on a
 * Signaler, woken by appDiskDataUpdate, until the entry appears. Deletes and renames are applied
 * to the local handle and queued with DeleteWorker or RenameWorker, while directory creations made
 * offline go to OfflineManager and are replayed as a batch once online. terminate shuts the
 * helpers down, and afterwards the entry points that check keepRunning return null or false.
 */
package lorlelin.webTop.device.disksharing.diskClient;

import com.drabedor.server.filesys.DiskInterface;

import java.io.File;
import java.util.Vector;

import lorlelin.util.SignalerGroup;
import lorlelin.util.g.LoggingFlags;
import lorlelin.util.Signaler;
import lorlelin.webTop.comm.ClientCommManager;
import lorlelin.webTop.device.disksharing.cache.AbortFileOperation;
import lorlelin.webTop.device.disksharing.cache.CacheOperations;
import lorlelin.webTop.device.disksharing.cache.DiskData;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupAppsInterface;
import lorlelin.webTop.device.disksharing.cache.FileOverheadInfo;
import lorlelin.webTop.device.disksharing.cache.NameIDMapper;
import lorlelin.webTop.device.disksharing.diskClient.internal.AppDiskData;
import lorlelin.webTop.device.disksharing.diskClient.internal.AppDiskDataRunManager;
import lorlelin.webTop.device.disksharing.diskClient.internal.DiskClientInterface;
import lorlelin.webTop.device.disksharing.util.ConnectionWatcher;
import lorlelin.webTop.device.disksharing.util.TransmissionProcess;
import lorlelin.webTop.device.disksharing.util.fileWorker.DeleteWorker;
import lorlelin.webTop.device.disksharing.util.fileWorker.RenameWorker;
import lorlelin.webTop.device.disksharing.util.offlineOperations.OfflineActivity;
import lorlelin.webTop.device.disksharing.util.offlineOperations.OfflineManager;

public class DiskClient implements DiskClientInterface {
	/**
	 * Every registry search also matches on this ID, so entries of other devices are never
	 * returned; updateAppDiskData and the transmission callbacks ignore groups of other devices.
	 */
	private long                   providerDeviceID           = -1L;  //Provider's DeviceID
	private long                   subscriberID               = -1L;  //Subscriber's ID
	private DiskClientComm         diskClientComm             = null; //Communication with DiskServer
	private DiskClientDiskDataGroupUserManager
	                               diskClientDiskDataGroupUserManager = null;
	private DiskClientSMBMessageProcessor
	                               smbProcessor               = null;
	private DeleteWorker           deleteWorker               = null;
	private RenameWorker           renameWorker               = null;
	/**
	 * Raw Vector of AppDiskData, read and changed inside the synchronized methods of this class;
	 * lookups scan it linearly, from the end.
	 */
	private Vector                 activeAppDiskDatas         = null; //AppDiskData
	/**
	 * Holds one Signaler for each getAppDiskData call that is waiting for its entry to be
	 * registered; appDiskDataUpdate and terminate signal the group to wake them.
	 */
	private SignalerGroup                    signalerGroup              = null;
	/**
	 * Set true by the constructor and false by terminate; getAppDiskData's wait loop and the
	 * public lookup methods check it.
	 */
	private boolean                keepRunning                = false;
	/**
	 * Created lazily by addCreateDirectoryFromOfflineOperations and set back to null after each
	 * replay or hand-back, so null means nothing is pending.
	 */
	private Vector                 createDirectoryOfflineActivities = null; //OfflineActivity
	private DeviceRegistryWatcher  deviceRegistryWatcher      = null;
	private AppDiskDataRunManager  appDiskDataRunManager      = null;

	/**
	 * Construction order matters: the group-user manager must exist before
	 * diskClientComm.initialize receives it, and DeviceRegistryWatcher needs the initialized comm;
	 * an exception from initialize propagates and no client is built.
	 */
	public DiskClient (long providerDeviceIDL, long subscriberIDL, String parameterStr, DiskPermission diskPermission) throws Exception {
		keepRunning         = true;
		// Starts with room for 1024 handles and grows by 1024 at a time.
		activeAppDiskDatas  = new Vector (1024, 1024);
		providerDeviceID    = providerDeviceIDL;
		subscriberID        = subscriberIDL;
		this.diskClientDiskDataGroupUserManager =
			new DiskClientDiskDataGroupUserManager (this);
		this.diskClientComm = new DiskClientComm ();
		diskClientComm.initialize (providerDeviceID, parameterStr, subscriberID, this.diskClientDiskDataGroupUserManager);
		smbProcessor  = new DiskClientSMBMessageProcessor (this, diskPermission);
		signalerGroup = new SignalerGroup ();
		deleteWorker   = new DeleteWorker (this);
		renameWorker   = new RenameWorker (this);
		deviceRegistryWatcher = new DeviceRegistryWatcher (diskClientComm, this);
		appDiskDataRunManager = new AppDiskDataRunManager ();
	}
	
	public AppDiskDataRunManager getAppDiskDataRunManager () {
		return appDiskDataRunManager;
	}
	public DeleteWorker getDeleteWorker () {
		return deleteWorker;
	}
	public RenameWorker getRenameWorker () {
		return renameWorker;
	}
	
	/**
	 * Transmission processes are owned by the group-user manager; this class only forwards
	 * requests and receives the success or error callbacks below.
	 */
	public TransmissionProcess addTransmissionProcess (DiskData[] diskDatas, long deviceID, long fileID, int transmissionPriority, int versionNumberUponSuccededTransmission) {
		return diskClientDiskDataGroupUserManager.addTransmissionProcess (diskDatas, deviceID, fileID, transmissionPriority, versionNumberUponSuccededTransmission);
	}
	public void removeTransmissionProcess (TransmissionProcess transmissionProcess) {
		diskClientDiskDataGroupUserManager.removeTransmissionProcess (transmissionProcess);
	}
	
	/**
	 * The SMB share methods below delegate directly to smbProcessor, which was built with this
	 * client and the DiskPermission.
	 */
	public void addSMBSharedName (String sharedName, String multiSharedName, String rootDirectory, long globalFolderID) {
		smbProcessor.addSharedName (sharedName, multiSharedName, rootDirectory, globalFolderID);
	}
	public boolean readyRemoteDiskDevice (long globalFolderID) {
		return smbProcessor.readyRemoteDiskDevice (globalFolderID);
	}
	public void removeSMBSharedName (String sharedName) {
		smbProcessor.removeSharedName (sharedName);
	}
	public void removeSMBSharedName (String sharedName, String multiSharedName) {
		smbProcessor.removeSharedName (sharedName, multiSharedName);
	}
	public boolean isSharedSMBSharedDiskSupported (String sharedName) {
		return smbProcessor.isSharedDiskSupported (sharedName);
	}
	public boolean isGlobalFolderIDSupported (long globalFolderID) {
		return smbProcessor.isGlobalFolderIDSupported (globalFolderID);
	}
	
	/**
	 * smbProcessor is stopped first and outside any try, so an exception there skips the rest of
	 * the shutdown.
	 */
	public void terminate () {
		smbProcessor.terminate ();
		// keepRunning is cleared before signalling so that woken getAppDiskData loops see it and
		// return null.
		keepRunning = false;
		signalerGroup.signal ();
		signalerGroup.signal ();
		
		// Each helper's terminate is wrapped on its own, so one helper failing does not stop the
		// others from being shut down.
		try { 
			deviceRegistryWatcher.terminate ();
		} catch (Exception e) {
		}
		try { 
			diskClientComm.terminate ();
		} catch (Exception e) {
		}
		try { 
			diskClientDiskDataGroupUserManager.terminate ();
		} catch (Exception e) {
		}
		try { 
			deleteWorker.terminate ();
		} catch (Exception e) {
		}
		try { 
			renameWorker.terminate ();
		} catch (Exception e) {
		}
		try { 
			appDiskDataRunManager.terminate ();
		} catch (Exception e) {
		}
		// After these are nulled, methods that delegate to the comm or the manager cannot be used
		// again.
		diskClientComm = null;
		diskClientDiskDataGroupUserManager = null;
		activeAppDiskDatas.removeAllElements ();
	}

	/**
	 * Returned as the DiskInterface type that the SMB processor implements.
	 */
	public DiskInterface getSMBProcessor () {
		return smbProcessor;
	}
	public long getSubscriberID () {
		return subscriberID;
	}
	public long getProviderDeviceID () {
		return providerDeviceID;
	}

	public boolean isActiveAppDiskDataExist (long fileID) {
		return (internalGetActiveAppDiskData (fileID) != null);
	}
	/**
	 * Only negative IDs other than Long.MIN_VALUE are treated as temporary new-file IDs: -5 is
	 * compared with getNewFileTempID of each entry, while 0, 7 or Long.MIN_VALUE return null at
	 * once; Long.MIN_VALUE is the "no ID" value used throughout this class.
	 */
	public synchronized AppDiskData internalGetNewActiveAppDiskData (long newFileID) { //Do not create a new one if it doesn't exist
		if (newFileID >= 0)
			return null;
		if (newFileID == Long.MIN_VALUE)
			return null;
		AppDiskData appDiskData = null;
		// Scanning from the end returns the most recently added matching entry.
		for (int i=activeAppDiskDatas.size()-1; i>=0; i--) {
			appDiskData = (AppDiskData) activeAppDiskDatas.elementAt (i);
			if (appDiskData.getDeviceID () == providerDeviceID && appDiskData.getNewFileTempID () == newFileID)
				return appDiskData;
		}
		return null;
	}
	/**
	 * Pure lookup, linear in the registry size; a miss returns null, and loading is left to the
	 * callers.
	 */
	private synchronized AppDiskData internalGetActiveAppDiskData (long fileID) { //Do not create a new one if it doesn't exist
		AppDiskData appDiskData = null;
		for (int i=activeAppDiskDatas.size()-1; i>=0; i--) {
			appDiskData = (AppDiskData) activeAppDiskDatas.elementAt (i);
			if (appDiskData.getDeviceID () == providerDeviceID && appDiskData.getFileID () == fileID)
				return appDiskData;
		}
		return null;
	}
	/**
	 * Unlike removeActiveAppDiskData, the removed entry's terminate is not called.
	 */
	private synchronized void internalRemoveActiveAppDiskData (long fileID) {
		AppDiskData appDiskData = null;
		for (int i=activeAppDiskDatas.size()-1; i>=0; i--) {
			appDiskData = (AppDiskData) activeAppDiskDatas.elementAt (i);
			if (appDiskData.getDeviceID () == providerDeviceID && appDiskData.getFileID () == fileID) {
				activeAppDiskDatas.removeElementAt (i);
				return;
			}
		}
	}
	/**
	 * Removes only the first match found from the end and then terminates it while this client's
	 * lock is held; an unknown ID does nothing.
	 */
	public synchronized void removeActiveAppDiskData (long fileID) {
		AppDiskData appDiskData = null;
		for (int i=activeAppDiskDatas.size()-1; i>=0; i--) {
			appDiskData = (AppDiskData) activeAppDiskDatas.elementAt (i);
			if (appDiskData.getDeviceID () == providerDeviceID && appDiskData.getFileID () == fileID) {
				if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("KkKK OOO LLL KKK OOO LLL KKK OOO 1: " + activeAppDiskDatas.size ());
				activeAppDiskDatas.removeElementAt (i);
				appDiskData.terminate ();
				if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("KkKK OOO LLL KKK OOO LLL KKK OOO 2: " + activeAppDiskDatas.size ());
				return;
			}
		}
	}
	/**
	 * Because an entry is added only when none exists for the file ID, repeated calls for the same
	 * group just refresh its activity time and never add a duplicate.
	 */
	public synchronized void updateAppDiskData (DiskDataGroupAppsInterface diskDataGroup) {
		if (diskDataGroup.getDeviceID () != providerDeviceID)
			return;
		AppDiskData appDiskData = internalGetActiveAppDiskData (diskDataGroup.getFileID ());
		
		if (appDiskData == null) {
			appDiskData = new AppDiskData (diskDataGroup, this);
			activeAppDiskDatas.addElement (appDiskData);
		}
		
		appDiskData.updateLastFileActivityTime ();
	}
	/**
	 * Wakes every waiting getAppDiskData call so that each scans the registry again.
	 */
	public void appDiskDataUpdate () {
		signalerGroup.signal ();
	}

	public DiskClientComm getDiskClientComm () {
		return diskClientComm;
	}
	public boolean isConnected () {
		return ClientCommManager.getClientCommManager ().getIsConnected ();
	}
	
	/**
	 * Shallow copy taken under the lock, so callers can query each entry afterward without holding
	 * this client's lock.
	 */
	private synchronized Vector getActiveAppDiskDatasClone () {
		Vector result = new Vector (activeAppDiskDatas.size ());
		for (int i=0; i<activeAppDiskDatas.size (); i++) {
			result.addElement (activeAppDiskDatas.elementAt (i));
		}
		return result;
	}
	
	/**
	 * An empty registry counts as releasable; the scan stops at the first entry whose
	 * isReleaseable is false.
	 */
	public boolean isAllActiveAppDiskDatasReleasable () {
		Vector appDiskDatas = getActiveAppDiskDatasClone ();
		AppDiskData appDiskData = null;
		for (int i=0; i<appDiskDatas.size (); i++) {
			appDiskData = (AppDiskData) appDiskDatas.elementAt (i);
			if (appDiskData.isReleaseable () == false)
				return false;
		}
		return true;
	}
	
	/**
	 * An entry whose terminate throws is logged and skipped, so the rest are still terminated
	 * before the registry is emptied.
	 */
	public synchronized void removeAllActiveAppDiskDatas () {
		AppDiskData appDiskData = null;
		for (int i=0; i<activeAppDiskDatas.size (); i++) {
			appDiskData = (AppDiskData) activeAppDiskDatas.elementAt (i);
			try {
				appDiskData.terminate ();
			}
			catch (Exception e) {
				e.printStackTrace ();
			}
			if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("  **Remove ALL inactive AppDiskData: " + appDiskData.getFileID () + ":" + (i+1) + "/" + activeAppDiskDatas.size ());
		}
		activeAppDiskDatas.removeAllElements ();

		if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("  **Remove ALL inactive AppDiskData (DONE): " + activeAppDiskDatas.size ());

	}
	
	/**
	 * Returns null when the registry is empty or no entry is active; inactive entries are
	 * terminated and removed along the way.
	 */
	public synchronized Vector extractAppDiskDatasForVerification () {
		if (activeAppDiskDatas.size () == 0)
			return null;
		Vector activeAppDiskDatasL = new Vector ();
		AppDiskData appDiskData = null;
		for (int i=0; i<activeAppDiskDatas.size (); i++) {
			appDiskData = (AppDiskData) activeAppDiskDatas.elementAt (i);
			if (appDiskData.isActive () == false) {
				appDiskData.terminate ();
				activeAppDiskDatas.removeElementAt (i);
				if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("  *Remove inactive AppDiskData: " + appDiskData.getFileID () + ":" + activeAppDiskDatas.size ());
				// Removing shifts the next element into slot i, so i is stepped back to check it:
				// with [A inactive, B active], A is removed at 0, B moves to 0, and the loop
				// checks index 0 again.
				i--;
			}
			else {
				activeAppDiskDatasL.addElement (appDiskData);
			}
		}
		if (activeAppDiskDatasL.size () == 0)
			return null;
		return activeAppDiskDatasL;
	}
	
	public synchronized Vector extractAppDiskDatasForOverSubscriptions () {
		if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("  *extractAppDiskDatasForOverSubscriptions...10: " + activeAppDiskDatas.size ());
		return null;
	}
	
	private void printTest () {
		System.out.println ("PRINT TEST ***");
		for (int i=0; i<activeAppDiskDatas.size (); i++) {
			AppDiskData appDiskData = (AppDiskData) activeAppDiskDatas.elementAt (i);
			System.out.println (" deviceID:" + appDiskData.getDeviceID () + " fileID:" + appDiskData.getFileID () + " fileActivity:" + appDiskData.getLastFileActivityTime ());
		}
		System.out.println ("PRINT TEST *** DONE");
	}
	
	/**
	 * A null array is ignored, and IDs with no loaded entry are skipped; only the verification
	 * time of loaded entries is refreshed.
	 */
	public synchronized void verifyAppDiskDatas (long[] verifiedFileIDs) {
		if (verifiedFileIDs == null)
			return;
		AppDiskData appDiskData = null;
		for (int i=0; i<verifiedFileIDs.length; i++) {
			appDiskData = internalGetActiveAppDiskData (verifiedFileIDs[i]);
			if (appDiskData != null) {
				appDiskData.updateLastFileSubscriptionVerificationTime ();
			}
		}
	}

	/**
	 * Callbacks for other devices, or for files with no loaded entry, are dropped.
	 */
	public void tranmissionProcessReceivedSuccessfully (TransmissionProcess transmissionProcess) {
		if (transmissionProcess.getDeviceID () != providerDeviceID)
			return;
		AppDiskData appDiskData = internalGetActiveAppDiskData (transmissionProcess.getFileID ());
		if (appDiskData != null) {
			appDiskData.tranmissionProcessReceivedSuccessfully (transmissionProcess);
		}
	}

	public void tranmissionProcessReceivedError (TransmissionProcess transmissionProcess) {
		if (transmissionProcess.getDeviceID () != providerDeviceID)
			return;
		AppDiskData appDiskData = internalGetActiveAppDiskData (transmissionProcess.getFileID ());
		if (appDiskData != null) {
			appDiskData.tranmissionProcessReceivedError (transmissionProcess);
		}
	}

	/**
	 * Same as isRegisteredForDeletion, which checks both the DeleteWorker queue and
	 * OfflineManager.
	 */
	public boolean isMarkForDeletion (long fileID) {
		return isRegisteredForDeletion (fileID);
	}
	
	/**
	 * newNames holds {path, filename} and is changed in place for the caller. There are three
	 * outcomes: the name belongs to a file queued for deletion, which is revived and given this
	 * file's content; the name has a queued rename, which is cancelled and replaced; or a plain
	 * rename, which is done locally and queued.
	 */
	public boolean renameAppDiskData (long fileID, String[] newNames) {
		if (LoggingFlags.isLoggingFileSystem () == true && newNames != null)  System.out.println ("RENAME RENAME RENAME RENAME RENAME 10: " + fileID + ":" + newNames[0] + ":::" + newNames[1]);
		if (newNames == null)
			return false;
		if (newNames[0] == null)
			return false;
		// The path is normalized before any lookup so that it matches the names NameIDMapper
		// stores.
		newNames[0] = NameIDMapper.convertFilename(newNames[0]);
		if (newNames[1] != null) {
			// A filename equal to this literal is replaced by null for all the lookups below.
			if (newNames[1].equals ("PDG21pyk93bkt02"))
				newNames[1] = null;
		}
		// Renaming needs a loaded handle for the source file; if it has none, the method returns
		// false.
		AppDiskData appDiskData = internalGetActiveAppDiskData (fileID);
		if (appDiskData == null)
			return false;
		
		try {
			if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("RENAME RENAME RENAME RENAME RENAME 20: " + fileID);
			long targetFileID = NameIDMapper.getNameIDMapper().getFileID (providerDeviceID, newNames[0], newNames[1]);
			// Long.MIN_VALUE means that no file has the target name, so that case goes on to the
			// rename paths below.
			if (targetFileID != Long.MIN_VALUE && isRegisteredForDeletion (targetFileID)) {
				if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("RENAME RENAME RENAME RENAME RENAME 50: " + fileID);
				AppDiskData targetDiskData = internalGetActiveAppDiskData (targetFileID);
				if (targetDiskData == null)
					return false;
				// The target is taken off the delete queue before it is unmarked, so the worker no
				// longer treats it as pending deletion.
				deleteWorker.removeFileIDtoDelete (targetDiskData.getFileID ());
				targetDiskData.getDiskDataGroupUser ().unMarkForDeletion ();
				// The source's final cache file and file pointer are read before its file is
				// closed; the target handle is then reopened on that cache at the same position,
				// so the target now shows the renamed content.
				File newFinalCacheFile = appDiskData.getDiskDataGroupUser ().getFinalDiskData ().getCacheDataFileName ();
				long filePointer = appDiskData.getCurrentFilePointerPosition ();
				appDiskData.internalCloseRandomAccessFile ();
				if (newFinalCacheFile != null) {
					targetDiskData.resetRandomAccessFile (newFinalCacheFile, filePointer);
				}
				// The source is then removed as in deleteFileAppDiskData: new files are deleted
				// directly, and others are marked and queued for DeleteWorker.
				if (appDiskData.getDiskDataGroupUser ().isNewFile () == true) {
					return appDiskData.getDiskDataGroupUser ().deleteFile (false);
				}
				else if (appDiskData.getDiskDataGroupUser ().markForDeletion () == true) {
					deleteWorker.addFileIDtoDelete (appDiskData.getFileID ());
					return true;
				}
				else {
					return false;
				}
			}
		}
		catch (Throwable e) {
			e.printStackTrace ();
			return false;
		}
		
		// Reached when the target name is unused or not queued for deletion.
		if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("RENAME RENAME RENAME RENAME RENAME 75: " + fileID);
		try {
			// Long.MIN_VALUE means no queued rename matches these names.
			long registerRenameTargetFileID = renameWorker.getRegisteredFileIDForRename (newNames);
			if (registerRenameTargetFileID != Long.MIN_VALUE) {
				if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("RENAME RENAME RENAME RENAME RENAME 80: " + fileID + ":" + registerRenameTargetFileID);
				// The queued rename is cancelled in both branches below.
				renameWorker.removeFileToRename (registerRenameTargetFileID);
				// The file is being renamed again under a name it already has a queued rename for,
				// so only the local rename is done and nothing new is queued.
				if (fileID == registerRenameTargetFileID) {
					if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("RENAME RENAME RENAME RENAME RENAME 81: " + fileID + ":" + registerRenameTargetFileID);
					return appDiskData.getDiskDataGroupUser ().renameFile (newNames, false, null);
				}
				else {
					//Rename older file first, then use copy the content of the final cache
					//into the new file
					AppDiskData targetAppDiskData = internalGetActiveAppDiskData (registerRenameTargetFileID);
					// The target's current names and both file pointers are captured now, because
					// the target is renamed and both files are closed further down.
					FileOverheadInfo targetFileOverheadInfo = targetAppDiskData.getDiskDataGroupUser ().getFileOverheadInfo ();
					long targetFilePointer = targetAppDiskData.getCurrentFilePointerPosition ();
					long filePointer = appDiskData.getCurrentFilePointerPosition ();
					
					// The final disk data is preferred and the reference disk data is the
					// fallback; if either handle has neither, or has no cache file, the method
					// returns false.
					DiskData targetDiskData = targetAppDiskData.getDiskDataGroupUser ().getFinalDiskData ();
					if (targetDiskData == null) {
						targetDiskData = targetAppDiskData.getDiskDataGroupUser ().getReferenceDiskData ();
					}
					if (targetDiskData == null) {
						return false;
					}
					File targetDiskDataCache = null;
					targetDiskDataCache = targetDiskData.getCacheDataFileName ();
					if (targetDiskDataCache == null) {
						return false;
					}
					// The target's cache is copied to a new temp file in the same directory; the
					// source handle is later opened on this copy, so the target's own cache can be
					// handed over to the target.
					targetAppDiskData.internalCloseRandomAccessFile ();
					File tempFile = null;
					String filennn = null;
					do {
						// The random part is a non-negative long, for example about 4.6e18 when
						// Math.random returns 0.5; the loop repeats until the name does not exist
						// yet.
						filennn = targetDiskDataCache.getParent () + "/" + "drtemp" + ((long) (Math.random () * Long.MAX_VALUE)) + ".tmp";
						filennn = NameIDMapper.convertFilename (filennn);
						tempFile = new File (filennn);
					} while (tempFile.exists () == true);
					if (CacheOperations.copyFile (targetDiskDataCache, tempFile, new AbortFileOperation ()) == false)
						return false;
					targetDiskDataCache = tempFile;
					
					DiskData diskData = appDiskData.getDiskDataGroupUser ().getFinalDiskData ();
					if (diskData == null) {
						diskData = appDiskData.getDiskDataGroupUser ().getReferenceDiskData ();
					}
					if (diskData == null) {
						return false;
					}
					File diskDataCache = diskData.getCacheDataFileName ();
					if (diskDataCache == null) {
						return false;
					}
				
					// The target takes the new names and is reopened on the source's cache at the
					// source's pointer.
					boolean statusLLL = targetAppDiskData.getDiskDataGroupUser ().renameFile (newNames, false, null);
					if (statusLLL == false)
						return false;
					appDiskData.internalCloseRandomAccessFile ();
					statusLLL = targetAppDiskData.resetRandomAccessFile (diskDataCache, filePointer);

					// The source's old names are recorded and the source is renamed to the names
					// the target had before, which were captured above.
					FileOverheadInfo fileOverheadInfo = appDiskData.getDiskDataGroupUser ().getFileOverheadInfo ();
					String[] oldNamesLL = {fileOverheadInfo.path, fileOverheadInfo.filename};
					String[] newNamesLL = {targetFileOverheadInfo.path, targetFileOverheadInfo.filename};
					// This two-element array is given to renameFile and then handed to the
					// RenameWorker entry.
					long[] parentFileIDs = new long[2];
					if (appDiskData.getDiskDataGroupUser ().renameFile (newNamesLL, false, parentFileIDs) == true) {
						// Only files that are not new get a queued rename.
						if (appDiskData.getDiskDataGroupUser ().isNewFile () == false) {
							if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("RENAME RENAME RENAME RENAME RENAME 88: " + fileID + ":" + oldNamesLL[0] + ":" + oldNamesLL[1]);
							if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("RENAME RENAME RENAME RENAME RENAME 89: " + fileID + ":" + newNamesLL[0] + ":" + newNamesLL[1]);
							if (renameWorker.addFileToRename (fileID, oldNamesLL, newNamesLL, parentFileIDs) == false) {
								return false;
							}
						}
						// The swap is completed by reopening the source on the temp copy at the
						// target's old pointer. Example: source A at position 100 and target B at
						// position 40 end with B on A's cache at 100 under the new names, and A on
						// the copy of B's cache at 40 under B's old names.
						targetAppDiskData.internalCloseRandomAccessFile ();
						statusLLL = appDiskData.resetRandomAccessFile (targetDiskDataCache, targetFilePointer);
						if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("RENAME RENAME RENAME RENAME RENAME 90: " + fileID + ":" + statusLLL);
						return true;
					}
				}
			}
			else {
				// Plain rename: the target name is free and has no queued rename.
				if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("RENAME RENAME RENAME RENAME RENAME 100: " + fileID);
				FileOverheadInfo fileoverheadInfo = appDiskData.getDiskDataGroupUser ().getFileOverheadInfo ();
				String[] oldNames = {fileoverheadInfo.path, fileoverheadInfo.filename};
				// The old path is normalized in the same way as the new one, so it matches the
				// names stored by NameIDMapper.
				oldNames[0] = NameIDMapper.convertFilename (oldNames[0]);
				long[] parentFileIDs = new long[2];
				if (appDiskData.getDiskDataGroupUser ().renameFile (newNames, false, parentFileIDs) == true) {
					// A new file gets no RenameWorker entry; its temporal compression thread is
					// started instead.
					if (appDiskData.getDiskDataGroupUser ().isNewFile () == true) {
						if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("RENAME RENAME RENAME RENAME RENAME 101*: " + fileID);
						appDiskData.startTemporalCompressionThread ();
						return true;
					}
					else if (renameWorker.addFileToRename (fileID, oldNames, newNames, parentFileIDs) == true) {
						if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("RENAME RENAME RENAME RENAME RENAME 102: " + fileID);
						return true;
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace ();
		}
		
		if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("RENAME RENAME RENAME RENAME RENAME 120: " + fileID);
		
		return false;
	}
	
	/**
	 * Resumes the transmission that deleteFileAppDiskData paused for this device and file.
	 */
	public void unpauseTransmissionProcess (long deviceID, long fileID) {
		diskClientDiskDataGroupUserManager.unpauseTransmissionProcess (deviceID, fileID);
	}

	/**
	 * Needs a loaded handle. The file is taken off the delete queue first, and the result is
	 * whatever unMarkForDeletion returns.
	 */
	public boolean undeleteFileAppDiskData (long fileID) {
		if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("UNDELETE UNDELETE UNDELETE UNDELETE 10: " + fileID);
		AppDiskData undeleteAppDiskData = internalGetActiveAppDiskData (fileID);
		if (undeleteAppDiskData == null) {
			return false;
		}
		if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("UNDELETE UNDELETE UNDELETE UNDELETE 20: " + fileID);
		try {
			deleteWorker.removeFileIDtoDelete (fileID);
			if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("UNDELETE UNDELETE UNDELETE UNDELETE 30: " + fileID);
			return undeleteAppDiskData.getDiskDataGroupUser ().unMarkForDeletion ();
		}
		catch (Exception e) {
			e.printStackTrace ();
			if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("UNDELETE UNDELETE UNDELETE UNDELETE 40: " + fileID);
			return false;
		}
	}

	/**
	 * A new file with a negative (temporary) ID is deleted directly; a new file with an ID of zero
	 * or more takes the mark-and-queue path like any other file.
	 */
	public boolean deleteFileAppDiskData (long fileID) {
		if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("DELETE DELETE DELETE DELETE DELETE 10: " + fileID);
		AppDiskData deleteAppDiskData = internalGetActiveAppDiskData (fileID);
		if (deleteAppDiskData == null) {
			return false;
		}
		if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("DELETE DELETE DELETE DELETE DELETE 20: " + fileID);
		if (deleteAppDiskData.getDiskDataGroupUser ().isNewFile () == true) {
			try {
				if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("DELETE DELETE DELETE DELETE DELETE 30: " + fileID);
				if (fileID < 0)
					return deleteAppDiskData.getDiskDataGroupUser ().deleteFile (false);
			}
			catch (Exception e) {
				e.printStackTrace ();
				return false;
			}
		}
		
		// The file's transmission is paused before the file is marked, and stays paused whatever
		// the marking result; undeleteFileAppDiskData does not resume it.
		diskClientDiskDataGroupUserManager.pauseTransmissionProcess (deleteAppDiskData.getDeviceID (), deleteAppDiskData.getFileID ());
		if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("DELETE DELETE DELETE DELETE DELETE 40: " + fileID);

		try {
			if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("DELETE DELETE DELETE DELETE DELETE 50**: " + fileID);
			// A file that cannot be marked is not queued with DeleteWorker.
			if (deleteAppDiskData.getDiskDataGroupUser ().markForDeletion () == false)
				return false;
			deleteWorker.addFileIDtoDelete (fileID);
			if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("DELETE DELETE DELETE DELETE DELETE 60: " + fileID);
			return true;
		}
		catch (Exception e) {
			e.printStackTrace ();
			return false;
		}
	}
	
	/**
	 * The manager creates the directory locally and returns a temporary ID, which must already
	 * have a registered handle. Offline, the creation is recorded with OfflineManager and the
	 * method returns true; online, the server's ID replaces the temporary one.
	 */
	public boolean createDirectoryAppDiskData (String dirName) {
		if (dirName == null)
			return false;
		
		long tempFileID = diskClientDiskDataGroupUserManager.createDirectory (dirName);
		if (tempFileID == Long.MIN_VALUE)
			return false;
		AppDiskData appDiskData = internalGetActiveAppDiskData (tempFileID);
		if (appDiskData == null)
			return false;
		if (ConnectionWatcher.isOnline () == false) {
			OfflineActivity offlineActivity = new OfflineActivity (subscriberID, providerDeviceID, tempFileID);
			offlineActivity.newDirPath = dirName;
			OfflineManager.getOfflineManager ().addActivityCreate (offlineActivity);
			return true;
		}
		
		// A null reply or Long.MIN_VALUE returns false, and the local directory keeps its
		// temporary ID.
		long[] newFileIDs = diskClientComm.sendCreateDirectoryRequest (new String[] {dirName}, 30000);
		if (newFileIDs == null)
			return false;
		if (newFileIDs[0] == Long.MIN_VALUE)
			return false;
		
		try {
			appDiskData.getDiskDataGroupUser ().modifyNewFileID (newFileIDs[0]);
			appDiskData.getDiskDataGroupUser ().setNewFile (false);
			
			return true;
		}
		catch (Throwable e) {
			e.printStackTrace ();
			return false;
		}
	}
	/**
	 * Entries are stored in call order; performCreateDirectoryFromOfflineOperations relies on that
	 * order to match the server's reply.
	 */
	public void addCreateDirectoryFromOfflineOperations (OfflineActivity activity) {
		if (createDirectoryOfflineActivities == null) {
			createDirectoryOfflineActivities = new Vector ();
		}
		createDirectoryOfflineActivities.addElement (activity);
	}
	/**
	 * Sends every pending directory in one request, and newFileIDs[i] answers activity i.
	 */
	public void performCreateDirectoryFromOfflineOperations () {
		if (createDirectoryOfflineActivities == null)
			return;
		if (createDirectoryOfflineActivities.size () <= 0)
			return;
		if (ConnectionWatcher.isOnline () == false) {
			copyBackCreateDirectoryOfflineActivities ();
			return;
		}
		String[] dirnames = new String[createDirectoryOfflineActivities.size ()];
		for (int i=0; i<createDirectoryOfflineActivities.size (); i++)
			dirnames[i] = ((OfflineActivity) createDirectoryOfflineActivities.elementAt (i)).newDirPath;
		long[] newFileIDs = diskClientComm.sendCreateDirectoryRequest (dirnames, 30000);
		// A null reply hands the activities back to OfflineManager when the connection has
		// dropped; otherwise they stay pending for the next call.
		if (newFileIDs == null) {
			if (ConnectionWatcher.isOnline () == false) {
				copyBackCreateDirectoryOfflineActivities ();
			}
			return;
		}
		OfflineActivity offlineActivity = null;
		DiskDataGroupAppsInterface diskDataGroup = null;
		for (int i=0; i<newFileIDs.length; i++) {
			try {
				// A directory the server did not create keeps its temporary ID, yet it is still
				// discarded from the pending list at the end.
				if (newFileIDs[i] == Long.MIN_VALUE)
					continue;
				offlineActivity = (OfflineActivity) createDirectoryOfflineActivities.elementAt (i);
				// The group is loaded by the activity's temporary file ID, and then the server's
				// ID is swapped in.
				diskDataGroup = diskClientDiskDataGroupUserManager.internalLoadDiskDataGroup (offlineActivity.getFileID ());
				if (diskDataGroup != null) {
					diskDataGroup.modifyNewFileID (newFileIDs[i]);
					diskDataGroup.setNewFile (false);
				}
			}
			catch (Throwable e) {
				e.printStackTrace ();
				continue;
			}
		}
		createDirectoryOfflineActivities.removeAllElements ();
		createDirectoryOfflineActivities = null;
	}
	/**
	 * The activities are queued again in their original order, and the local list is dropped.
	 */
	private void copyBackCreateDirectoryOfflineActivities () {
		for (int i=0; i<createDirectoryOfflineActivities.size (); i++)
			OfflineManager.getOfflineManager ().addActivityCreate ((OfflineActivity) createDirectoryOfflineActivities.elementAt (i));
		createDirectoryOfflineActivities.removeAllElements ();
		createDirectoryOfflineActivities = null;
	}
	
	/**
	 * Only the directory is normalized, and the filename is used as given. Long.MIN_VALUE from the
	 * manager returns null; a handle that is not registered also returns null.
	 */
	public AppDiskData createFileAppDiskData (String dir, String filename) {
		dir = NameIDMapper.convertFilename (dir);
		long newFileID = diskClientDiskDataGroupUserManager.createFileForUsage (dir, filename);
		
		if (newFileID == Long.MIN_VALUE)
			return null;
		
		AppDiskData appdiskData = internalGetActiveAppDiskData (newFileID);
		if (appdiskData != null) {
			// A new file starts with size 0, attributes 0, and its creation and modify dates set
			// to the current time.
			appdiskData.setName (filename);
			appdiskData.setFileSize (0);
			
			appdiskData.setAttributes (0);
			
			appdiskData.setCreationDate (System.currentTimeMillis ());
			appdiskData.setModifyDate (System.currentTimeMillis ());
		}
		return appdiskData;
	}
	/**
	 * Returns a registered handle at once. Otherwise it opens the file through the manager and
	 * then waits, up to timeout milliseconds in total, for the handle to be registered.
	 */
	public AppDiskData getAppDiskData (long fileID, int timeout) {
		if (keepRunning == false)
			return null;
		AppDiskData appDiskData = internalGetActiveAppDiskData (fileID);
		if (appDiskData != null) {
			if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("getFinalDiskDataInterface 10 (current): " + providerDeviceID + ":" + fileID);
			appDiskData.updateLastFileActivityTime ();
			return appDiskData;
		}
		long now = System.currentTimeMillis ();
		long timeRemaining = 0;
		// The third argument receives a not-exists flag that this method ignores.
		if (diskClientDiskDataGroupUserManager.openFileForUsage (fileID, timeout, new boolean[1]) == false) {
			return null;
		}
		appDiskData = internalGetActiveAppDiskData (fileID);
		if (appDiskData != null) {
			return appDiskData;
		}
		// Less than 10 ms left ends the call: with a timeout of 5000 and an open that took 4995
		// ms, 5 ms remain and the method returns null without waiting.
		timeRemaining = timeout - (System.currentTimeMillis () - now);
		if (timeRemaining < 10)
			return null;
		Signaler signaler = new Signaler ();
		// The Signaler is added to the group before the loop, so that appDiskDataUpdate and
		// terminate reach it while this call waits.
		signalerGroup.addSignaler (signaler);
		//Wait until the AppDiskData is registered, the timeout runs out or the client terminates
		while (keepRunning == true) {
			appDiskData = internalGetActiveAppDiskData (fileID);
			if (appDiskData != null) {
				break;
			}
			timeRemaining = timeout - (System.currentTimeMillis () - now);
			if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("getFinalDiskDataInterface 20 (wait): " + timeRemaining);
			if (timeRemaining < 10)
				break;
			signaler.waitForSignal (timeRemaining);
		}
		// The Signaler is removed whether the entry was found, the time ran out or the client
		// stopped; on a timeout the loop leaves appDiskData null.
		signalerGroup.removeSignaler (signaler);
		if (keepRunning == false)
			return null;

		if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("getFinalDiskDataInterface 30: " + providerDeviceID + ":" + fileID);
		return appDiskData;
	}
	public DiskDataGroupAppsInterface internalLoadDiskDataGroup (long fileID) {
		return diskClientDiskDataGroupUserManager.internalLoadDiskDataGroup (fileID);
	}
	/**
	 * Registers the loaded group through updateAppDiskData. The final lookup can still return
	 * null, because updateAppDiskData ignores groups that belong to another device.
	 */
	public AppDiskData internalLoadAppDiskData (long fileID) {
		AppDiskData appDiskData = internalGetActiveAppDiskData (fileID);
		if (appDiskData != null)
			return appDiskData;
		DiskDataGroupAppsInterface diskDataGroup = diskClientDiskDataGroupUserManager.internalLoadDiskDataGroup (fileID);
		if (diskDataGroup == null) {
			return null;
		}
		updateAppDiskData (diskDataGroup);
		return internalGetActiveAppDiskData (fileID);
	}
	/**
	 * Unlike getAppDiskData, this neither loads the file nor refreshes its activity time.
	 */
	public AppDiskData getCurrentAppDiskData (long fileID) {
		return internalGetActiveAppDiskData (fileID);
	}
	/**
	 * The local DeleteWorker queue is checked first, then the offline queue for this provider
	 * device.
	 */
	public boolean isRegisteredForDeletion (long fileID) {
		if (deleteWorker.isRegisteredForDeletion (fileID) == true) {
			return true;
		}
		return OfflineManager.getOfflineManager ().isRegisteredForDeletion (providerDeviceID, fileID);
	}
	public boolean isRegisteredForRename (long fileID) {
		if (renameWorker.isRegisteredForRename (fileID) == true) {
			return true;
		}
		return OfflineManager.getOfflineManager ().isRegisteredForRename (providerDeviceID, fileID);
	}
	/**
	 * The renames queued by RenameWorker and those queued offline are merged by combineResult.
	 */
	public long[] contentFileIDsToAdd (long parentFileID) {
		return combineResult (renameWorker.contentFileIDsToAdd (parentFileID), OfflineManager.getOfflineManager ().contentFileIDsToAdd (providerDeviceID, parentFileID));
	}
	public long[] contentFileIDsToRemove (long parentFileID) {
		return combineResult (renameWorker.contentFileIDsToRemove (parentFileID), OfflineManager.getOfflineManager ().contentFileIDsToRemove (providerDeviceID, parentFileID));
	}
	/**
	 * Always returns a new array or null: both null gives null, one null gives a copy of the
	 * other, and otherwise arrays of lengths 2 and 3 give 5 entries, with result2 at indexes 2 to
	 * 4.
	 */
	private long[] combineResult (long[] result1, long[] result2) {
		if (result1 == null || result2 == null) {
			if (result1 != null) {
				long[] result = new long[result1.length];
				for (int i=0; i<result1.length; i++)
					result[i] = result1[i];
				return result;
			}
			else if (result2 != null) {
				long[] result = new long[result2.length];
				for (int i=0; i<result2.length; i++)
					result[i] = result2[i];
				return result;
			}
			return null;
		}
		long[] result = new long[result1.length + result2.length];
		for (int i=0; i<result1.length; i++)
			result[i] = result1[i];
		for (int i=0; i<result2.length; i++)
			result[i + result1.length] = result2[i];
		return result;
	}
	public AppDiskData getAppDiskDataForBinaryUsage (long fileID, int timeout) {
		return getAppDiskDataForBinaryUsage (fileID, timeout, false);
	}
	/**
	 * A handle that is not loaded is first loaded as a side effect of getFileOverheadInfo and then
	 * marked as not yet initialized for binary content. Once initialization succeeds, later calls
	 * return at once.
	 */
	public AppDiskData getAppDiskDataForBinaryUsage (long fileID, int timeout, boolean dynamicLoading) {
		if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("getAppDiskDataForBinaryUsage ## ## ## ## ## ## ##: " + fileID);
		if (keepRunning == false)
			return null;
		AppDiskData appDiskData = internalGetActiveAppDiskData (fileID);
		if (appDiskData == null) {
			FileOverheadInfo fileOverheadInfo = getFileOverheadInfo (fileID);
			if (fileOverheadInfo == null) {
				if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("KKKKKKKKKKKKKKKKKKKKKKKKKKKKKk  mmmmmmmmmmmmm xxxxxxxxx 10");
				return null;
			}
			appDiskData = internalGetActiveAppDiskData (fileID);
			appDiskData.setDiskDataBinaryContentInitializationStatus (false);
		}
		appDiskData.updateLastFileActivityTime ();
		if (appDiskData.isDiskDataBinaryContentInitialized () == true) {
			return appDiskData;
		}

		// New files are not opened through the manager, so they are marked initialized at once.
		if (appDiskData.getDiskDataGroupUser ().isNewFile () == true) {
			if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("NEW FILE NEW FILE NEW FILE ******** &&&&&&: " + appDiskData.getDeviceID () + ":::" + appDiskData.getFileID ());
		}
		else {
			boolean[] isFileIDNotExit = new boolean[1];
			// When the open fails and isFileIDNotExit comes back false, the method returns null;
			// when it comes back true, the file is looked up again by name under a possibly new
			// ID.
			if (diskClientDiskDataGroupUserManager.openFileForUsage (fileID, timeout, isFileIDNotExit, dynamicLoading) == false) {
				if (isFileIDNotExit[0] == false) {
					return null;
				}
				//Try again to load to make sure that it is not failing
				//due to the fact that the file is renameD or moved!!!
				return reloadAppDiskDataForBinaryUsage (fileID, timeout, dynamicLoading);
			}
		}
		appDiskData.setDiskDataBinaryContentInitializationStatus (true);
		return appDiskData;
	}
	
	public AppDiskData reloadAppDiskDataForBinaryUsage (long oldfileID, int timeout) {
		return reloadAppDiskDataForBinaryUsage (oldfileID, timeout, false);
	}
	/**
	 * Finds the current ID of the name the old ID had, and retries the binary open with it.
	 */
	public AppDiskData reloadAppDiskDataForBinaryUsage (long oldfileID, int timeout, boolean dynamicLoading) {
		String[] filename = NameIDMapper.getNameIDMapper ().getFilename (providerDeviceID, oldfileID);
		if (filename == null)
			return null;
		if (filename[0] == null)
			return null;
		if (filename[1] == null)
			return null;
		
		// For {"/a/b", "c.txt"} this yields "/a/b".
		String parentDir = new File (filename[0], filename[1]).getParent ();
		if (parentDir == null)
			return null;
		long parentFileID = NameIDMapper.getNameIDMapper().getFileID (providerDeviceID, parentDir, null);
		// The parent directory's handle is evicted so that the getFileOverheadInfo call below
		// loads its listing again through the manager.
		if (parentFileID != Long.MIN_VALUE)
			removeActiveAppDiskData (parentFileID);
		
		if (getFileOverheadInfo (parentDir, null) == null)
			return null;
		long newFileID = NameIDMapper.getNameIDMapper().getFileID (providerDeviceID, filename[0], filename[1]);
		if (newFileID == Long.MIN_VALUE)
			return null;
		// An unchanged or unknown ID returns null; this keeps this method and
		// getAppDiskDataForBinaryUsage from calling each other again with the same ID.
		if (newFileID == oldfileID)
			return null;
		if (internalGetActiveAppDiskData (newFileID) == null)
			return null;
		
		return getAppDiskDataForBinaryUsage (newFileID, timeout, dynamicLoading);
	}

	/**
	 * Moves source's group user into dest and removes source from the registry, terminating it.
	 * dest keeps its own cache file and pointer, but only if that file still exists.
	 */
	public boolean reassignAppDiskData (AppDiskData source, AppDiskData dest) {
		if (source.getFileID () == dest.getFileID ())
			return false;
		removeActiveAppDiskData (source.getFileID ());
		DiskData finalDiskData = dest.getDiskDataGroupUser ().getFinalDiskData ();
		File finalData = (finalDiskData != null) ? finalDiskData.getCacheDataFileName () : null;
		long currentPosition = dest.getCurrentFilePointerPosition ();
		if (finalData != null && finalData.exists () == false) {
			finalData = null;
		}
		dest.internalCloseRandomAccessFile ();
		dest.setDiskDataGroupUser (source.getDiskDataGroupUser ());
		// With no existing cache file, dest is left closed and the method still returns true.
		if (finalData != null)
			return dest.resetRandomAccessFile (finalData, currentPosition);
		return true;
	}
	
	/**
	 * A handle that is not loaded is loaded first, together with its parent directories. A loaded
	 * handle that cannot be used offline is evicted and null is returned.
	 */
	public FileOverheadInfo getFileOverheadInfo (long fileID) {
		if (keepRunning == false)
			return null;
		AppDiskData appDiskData = internalGetActiveAppDiskData (fileID);
		if (appDiskData == null) {
			String[] filenames = NameIDMapper.getNameIDMapper ().getFilename (providerDeviceID, fileID);
			if (filenames == null) {
				return null;
			}
			String parentDir = filenames[0];
			
			if (parentDir == null) { //Must be a file id or a root directory that is not loaded...
				return diskClientDiskDataGroupUserManager.getFileOverheadInfo (fileID, null);
			}
			
			activateContents (parentDir, fileID);
			
			System.out.println ("getFileOverheadInfo <><><><><> 10: " + filenames[0] + " : " + filenames[1]);
			
			FileOverheadInfo fileoverheadInfo = diskClientDiskDataGroupUserManager.getFileOverheadInfo (fileID, null);
			// When loading by ID fails and both name parts are known, the file is looked up by
			// path and filename instead.
			if (fileoverheadInfo == null && filenames[0] != null && filenames[1] != null) {
				System.out.println ("getFileOverheadInfo <><><><><> 15: alternative load file");
				fileoverheadInfo = getFileOverheadInfo (filenames[0], filenames[1]);
			}
			System.out.println ("getFileOverheadInfo <><><><><> 20: " + fileoverheadInfo);
			return fileoverheadInfo;
		}
		// checkForOfflineUsage decides whether the handle stays usable while offline.
		if (ConnectionWatcher.isOnline () == false && checkForOfflineUsage (appDiskData.getDiskDataGroupUser ()) == false) {
			removeActiveAppDiskData (appDiskData.getFileID ());
			return null;
		}
		appDiskData.updateLastFileActivityTime ();
		return appDiskData.getDiskDataGroupUser ().getFileOverheadInfo ();
	}
	
	/**
	 * Loads every directory from path up to the root, deepest first, and then the file itself. For
	 * "/a/b" the list is ["/a/b", "/a", "/"], because File.getParent of the root is null.
	 */
	private void activateContents (String path, long fileID) {
		Vector dirs = new Vector ();
		dirs.addElement (path);
		String dir = path;
		while (true) {
			dir = new File (dir).getParent ();
			if (dir == null)
				break;
			dirs.addElement (dir);
		}
		
		System.out.println ("activateParentDirectory <><><><><> ppp 0: " + dirs.size ());
		
		int i = 0;
		long parentFileID;
		for (i=0; i<dirs.size (); i++) {
			dir = (String) dirs.elementAt (i);
			parentFileID = NameIDMapper.getNameIDMapper ().getFileID (providerDeviceID, dir, null);
			// Directories that NameIDMapper does not know are skipped, as are those already
			// loaded.
			if (parentFileID == Long.MIN_VALUE) {
				System.out.println ("activateParentDirectory <><><><><> ppp 20: " + dir);
				continue;
			}
			if (internalGetActiveAppDiskData (parentFileID) == null) {
				System.out.println ("activateParentDirectory <><><><><> ppp 40: " + dir);
				diskClientDiskDataGroupUserManager.getFileOverheadInfo (parentFileID, dir);
				System.out.println ("activateParentDirectory <><><><><> ppp 50: " + dir);
			}
		}
		
		//Load the file itself; pass the direct parent only if it holds no new files
		if (internalGetActiveAppDiskData (fileID) == null) {
			String directParentDir = (String) dirs.elementAt (0);
			boolean isLoadDirectParent = true;
			if (directParentDir != null) {
				long dirParentFileID = NameIDMapper.getNameIDMapper ().getFileID (providerDeviceID, directParentDir, null);
				if (dirParentFileID != Long.MIN_VALUE) {
					AppDiskData directParent = internalGetActiveAppDiskData (dirParentFileID);
					if (directParent != null) {
						FileOverheadInfo directParentOverheadInfo = directParent.getDiskDataGroupUser ().getFileOverheadInfo ();
						if (directParentOverheadInfo != null) {
							long[] contentFileIDs = directParentOverheadInfo.contentFileIDs;
							if (contentFileIDs != null) {
								for (int i2=0; i2<contentFileIDs.length; i2++) {
									AppDiskData contentAppDiskData = internalGetActiveAppDiskData (contentFileIDs[i2]);
									if (contentAppDiskData != null && contentAppDiskData.getDiskDataGroupUser ().isNewFile () == true) {
										isLoadDirectParent = false;
										break;
									}
								}
							}
						}
					}
				}
			}
			System.out.println ("activateParentDirectory <><><><><> ppp 60: " + isLoadDirectParent);
			if (isLoadDirectParent == true)
				diskClientDiskDataGroupUserManager.getFileOverheadInfo (fileID, directParentDir);
			else
				diskClientDiskDataGroupUserManager.getFileOverheadInfo (fileID, null);
		}
	}
	
	/**
	 * Uses only its argument. A null group is not usable offline; otherwise a group is usable if
	 * it has the attribute checked below or holds final or reference disk data.
	 */
	public static boolean checkForOfflineUsage (DiskDataGroupAppsInterface diskDataGroup) {
		if (diskDataGroup == null)
			return false;
		
		FileOverheadInfo fileOverheadInfo = diskDataGroup.getFileOverheadInfo ();
		if (fileOverheadInfo != null) {
			if (fileOverheadInfo.fileAttribute == 16) { //Assume to be a directory
				return true;
			}
		}
		DiskData diskData = diskDataGroup.getFinalDiskData ();
		if (diskData != null) {
			return true;
		}
		diskData = diskDataGroup.getReferenceDiskData ();
		if (diskData != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Names unknown to NameIDMapper, and known files that have no loaded handle, are looked up
	 * through the manager. A loaded handle answers from its cached info unless a refresh is
	 * needed.
	 */
	public FileOverheadInfo getFileOverheadInfo (String path, String filename) {
		if (keepRunning == false)
			return null;
		long fileID = NameIDMapper.getNameIDMapper ().getFileID (providerDeviceID, path, filename);
		if (fileID != Long.MIN_VALUE) {
			AppDiskData appDiskData = internalGetActiveAppDiskData (fileID);
			if (appDiskData == null) {
				if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("getFileOverheadInfo Search Search Serach BBBBBBBBBB: " + path + " :: " + filename);
				return diskClientDiskDataGroupUserManager.getFileOverheadInfo (path, filename);
			}
			if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("getFileOverheadInfo Search Search Serach CCCCCCCCCC: " + path + " :: " + filename);
			
			FileOverheadInfo fileOverheadInfo = appDiskData.getDiskDataGroupUser ().getFileOverheadInfo ();
			// Cached info with no filename and a content list is reloaded through the manager if
			// it lists a positive ID that is neither loaded nor queued for deletion; temporary
			// negative IDs never force a reload.
			if (fileOverheadInfo != null && fileOverheadInfo.filename == null && fileOverheadInfo.contentFileIDs != null) {
				for (int i=0; i<fileOverheadInfo.contentFileIDs.length; i++) {
					if (internalGetActiveAppDiskData (fileOverheadInfo.contentFileIDs[i]) == null &&
						isRegisteredForDeletion (fileOverheadInfo.contentFileIDs[i]) == false &&
						fileOverheadInfo.contentFileIDs[i] > 0) { //Not loaded and not scheduled for deletion
						if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("getFileOverheadInfo Search Search Serach CCCCCCCCCC 2: " + path + " :: " + filename);
						return diskClientDiskDataGroupUserManager.getFileOverheadInfo (path, filename);
					}
				}
			}
			appDiskData.updateLastFileActivityTime ();
			return appDiskData.getDiskDataGroupUser ().getFileOverheadInfo ();
		}
		if (LoggingFlags.isLoggingFileSystem () == true)  System.out.println ("getFileOverheadInfo Search Search Serach AAAAAAAAAAA: " + path + " :: " + filename);
		return diskClientDiskDataGroupUserManager.getFileOverheadInfo (path, filename);
	}

	/**
	 * Gives every file ID priority 5, then opens them as one batch.
	 */
	public boolean demoBatchOpenFileSubscriptions (long[] fileIDs, int timeout) {
		int[] priorities = new int[fileIDs.length];
		for (int i=0; i<priorities.length; i++) {
			priorities[i] = 5;
		}
		return batchOpenFileSubscriptions (fileIDs, priorities, timeout);
	}

	/**
	 * After terminate, returns false without calling the manager.
	 */
	private boolean batchOpenFileSubscriptions (long[] fileIDs, int[] priority, int timeout) {
		if (keepRunning == false)
			return false;
		return diskClientDiskDataGroupUserManager.batchOpenFileSubscriptions (fileIDs, priority, timeout);
	}
}
