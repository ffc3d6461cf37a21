/*
 * Declares what applications can do with the group of DiskData versions that make up one shared
 * file. The operations cover adding, finding and removing versions by code type and version
 * number, and file operations such as rename, delete, directory creation and deletion marking.
 * They also cover allocating storage sequences and cache files for new versions, and running disk
 * data instructions. Other operations query and update per-subscriber state and file overhead
 * information.
 */
package lorlelin.webTop.device.disksharing.cache;

import java.io.File;
import java.util.Vector;

import lorlelin.webTop.device.disksharing.util.diskDataOperations.DiskDataGroupQueryResult;
import lorlelin.webTop.device.disksharing.util.diskDataOperations.DiskDataInstruction;

public interface DiskDataGroupAppsInterface 
{
 long getDeviceID();
 long getFileID();

 void addDiskData(DiskData diskData) throws Exception;
 
 /**
  * A version is named by all four values, matching the deviceID, fileID, storageSequence and
  * versionNumber fields that a DiskData carries.
  */
 void removeDiskData(long deviceID, long fileID, long storage_sequence, int version_number) throws Exception;

 void recalculateTotalCacheSize();
 void updateLastAccessTime();

 /**
  * Code types are the DiskData codetype values, so this returns every version of one kind, for
  * example all deltas.
  */
 DiskData[] getDiskData(int codetype);
 DiskData getDiskData(int codetype, int version_number);
 DiskData getFinalDiskData();
 void removeFinalDiskData() throws Exception;
 DiskData getReferenceDiskData();
 
 int[] getReversableFileVersionNumbers();

 
 int getDiskDataCount();
 
/******** file operations **********/
 
 int getCurrentFileVersionNumber();
 
	public boolean renameFile(String[] newPathName, boolean isRename, long[] newMergeTargetFileIDs) throws Exception;
	public boolean deleteFile(boolean isDeleteChildren) throws Exception;	
	public boolean createNewDirectory(String pathname, boolean isActualFile) throws Exception;
	
	public boolean markForDeletion() throws Exception;
	public boolean unMarkForDeletion() throws Exception;
	public boolean isMarkForDeletion();
	
	public boolean isNeedSynced();
	public void setIsNeedSynced(boolean isNeedSynced) throws Exception;
	
	public String getDrmRuleFileExtention();
	public void setDrmRuleFileExtention(String drmFileExention) throws Exception;
	
	public void releaseDiskDataGroupUser();
	public void setDiskDataGroupUser(DiskDataGroupUserInterface requester);

	/**
	 * A DiskData with storage sequence -1 has no cache file, so a new version needs a sequence set
	 * before getCacheDataFileName can find its file.
	 */
	public long getNextSequenceStorage() throws Exception;
	public File createNewCacheDataFile(long sequenceStorage) throws Exception;
	public void abortFileOperation();

	
	public int getNextSequenceVersion() throws Exception;
 
	public boolean isDiskDataInstructionComplete(DiskDataInstruction diskDataInstruction);
 
	public FileOverheadInfo getFileOverheadInfo();

	public String getFilepath();
	public String getFilename();
	
	public void setFileOverheadInfo(FileOverheadInfo fileOverheadInfo) throws Exception;
	
	public void fileOverheadInfoAddNewContentFileID(long contentFileID) throws Exception;
	public void fileOverheadInfoRemoveContentFileID(long contentFileID) throws Exception;
	
	/**
	 * Converts between the final and reference forms. DiskData accepts update signalers only in
	 * its reference form (codetype 1).
	 */
	public DiskData createFinalFromReferenceDiskData();
	public DiskData createReferenceFromFinalDiskData(int targetVersionNumber);
	
	public DiskData getUnsyncedDelta(long requester);
	public void removeAllUnsyncedDelta();
	
	public void modifyNewFileID(long newFileIDStr) throws Exception;
	
	public boolean isNewFile();
	public void setNewFile(boolean isNewFileNew) throws Exception;
	
	public boolean performDiskDataInstruction(DiskDataInstruction diskDataInstruction);
	
	public void fileOverheadInforReplaceContentFileID(long oldContentFileID, long newFileFileID) throws Exception;
	
	public DiskData getOrCreateReferenceDiskData();
	
/////////////////////////////////////////////////////////////	

	public DiskDataGroupQueryResult openFileSubscriptionQuery(long requestDeviceID, long requestFileID, 
            									int requestFileVersionNumber,
            									int[] requestCurrentVersionNumbers,
            												boolean useHostActiveOnly, byte[] requestChallenge);

	/*
	 * compactCache
	 * 
	 * compact versions for this file.
	 */
	public void compactCache();
	 
	
	
	public Vector subscriberInfoGetActive();
	public boolean isActiveDataSubscriberAvailable();	
	
	/**
	 * Each subscriber is identified by a pair of device ID and internal device ID, the same pair
	 * that DiskDataGroupSubscriberInfo is constructed with.
	 */
	public long subscriberInfoGetLastAccessTime(long subscriberDeviceID, long subscriberInternalDeviceID);
	
	public boolean subscriberInfoIsActiveUser(long subscriberDeviceID, long subscriberInternalDeviceID);
	public boolean subscriberInfoIsActiveDataUser(long subscriberDeviceID, long subscriberInternalDeviceID);
	public int subscriberInfoGetCurrentVersion(long subscriberDeviceID, long subscriberInternalDeviceID);
	/**
	 * The arguments match the mutable fields of DiskDataGroupSubscriberInfo: access time,
	 * data-subscription flag and current version.
	 */
	public void subscriberInfoUpdate(long subscriberDeviceID, long subscriberInternalDeviceID,
										   long lastAccessTime, boolean isDataSubscriber, int clientCurrentFileVersionNumber); //last successful access time
	
	public boolean isOriginalFileAttributesChanges(); 
	public void resetOriginalFileAttributes();
	public boolean performDiskDataInstructionDeviceSide(long requester, long requesterInternal, 
														DiskDataInstruction diskDataInstruction);
	
	public boolean performNewAddingDelta(DiskData newDD, int clientCurrentVersion);
	
	public int[] getDiskDataVersionNumbersForUpdate(int requesterCurrentVersionNumber);
	
	
	public FileOverheadInfo obtainLocalFileOverheadInfo(long excludeDeviceID, long excludeContentFileID,
		   boolean isExcludeReal);
}
