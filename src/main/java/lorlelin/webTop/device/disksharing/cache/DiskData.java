/*
 * Holds the metadata for one cached version of a shared file: its device ID, file ID, version
 * number, code type and total size. It links that version to a parent version and to child
 * versions of the same file. It also finds and checks the version's cache data file on disk. The
 * storage sequence picks the cache file name, and the dynamic tracking manager, when present,
 * decides whether a download is complete. Parent-link changes are saved through the owning
 * DiskDataGroup. Notification signalers, the downloader registry and the open/write flags are
 * transient, so they are rebuilt lazily or reset after loading.
 */
package lorlelin.webTop.device.disksharing.cache;

import java.io.File;
import java.io.Serializable;
import java.util.Vector;

import lorlelin.util.SignalerGroup;
import lorlelin.util.Signaler;
import lorlelin.webTop.device.disksharing.util.dynamicTracking.DynamicTracking;
import lorlelin.webTop.device.disksharing.util.dynamicTracking.DynamicTrackingManager;

public class DiskData implements Serializable {
/******************   instance variables   *******************/
// those variables will be saved
	static final long serialVersionUID = 9200301250400231732L;
	
	/**
	 * These defaults mark an object that init has not yet filled in; init never sets
	 * referenceVersionNumber, so it stays -1 until setReferenceVersionNumber is called.
	 */
	private long deviceID = -1L;
	private long fileID = Long.MIN_VALUE;
	private int versionNumber = -1;
	private int referenceVersionNumber = -1; 
	
	private DiskData parentDiskData = null;
	/**
	 * Holds only versions with this object's fileID, with no two entries sharing a hashCode. It
	 * stays null until init creates it, so init must run before any child is added or removed.
	 */
	private Vector childrenDiskData = null;
	
	/**
	 * A value of 0 makes isCacheDataFileComplete report true at once, before any check on disk.
	 */
	private long totalfilesize = 0;
	private DiskDataGroup diskDataGroup = null;
	
	/**
	 * -1 means no cache data file has been assigned, and getCacheDataFileName then returns null.
	 */
	private long storageSequence = -1; //storage sequence used for the storage of diskdata
	
	private int codetype = -1; //0 final, 1 reference, 2 delta, 3 delta inverse, 4 folder
	
/* transient variables (not saved */
	//for reference diskdata notification
	private transient SignalerGroup referenceDiskDataSignalerGroup = null;
	
		//for checkout
	private transient ReferenceDiskDataDownloaderRegistry referenceDiskDataDownloaderRegistry = null;
	
	
	
	/**
	 * Not transient, so it is saved with the object; it is created on first use by
	 * getDynamicTrackingManager.
	 */
	private DynamicTrackingManager dynamicTrackingManager = null;
	
	
			
	
	/**
	 * Milliseconds set by resetLastAccessActivity, or 0 after initLastAccessActivity.
	 */
	private long lastAccessActivity = 0;
	
	private transient boolean isFileClosed = false;
	private transient boolean isWriteOccured = false;
	
	/**
	 * A size of 0 or less leaves totalfilesize unchanged (0 on a new object). Each call replaces
	 * the child list with an empty one, dropping existing child links, and leaves the parent and
	 * storage sequence untouched.
	 */
	public void init(long deviceID, long fileID, int versionnumber,
	                int codetype,
	                long totalcachedatafilesize)
 {
			
		this.deviceID = deviceID;
		this.fileID = fileID;
		this.versionNumber = versionnumber;
		
		this.codetype = codetype;
		
		if (totalcachedatafilesize > 0) {
			this.totalfilesize = totalcachedatafilesize;
		}
		
		this.childrenDiskData = new Vector();
		
		isFileClosed = false;
		isWriteOccured = false;

	}
	
/******************   Public Interface Functions   *******************/
	
			
	public synchronized boolean isWriteOccured() {
		return this.isWriteOccured;
	}
	
	/**
	 * Nothing but init clears this flag, so once set it stays true.
	 */
	public void setWriteOccured() {
		this.isWriteOccured = true;
		
	}
	
	public synchronized boolean isFileClosed() {
		return this.isFileClosed;
	}
	
	public synchronized void setFileClosed(boolean v) {
		this.isFileClosed = v;
	}
	
	public synchronized long getLastAccessActivity() {
		return this.lastAccessActivity;
	}
	
	/**
	 * Recording activity also clears the closed flag, so a file touched again counts as open.
	 */
	public synchronized void resetLastAccessActivity() {
		this.lastAccessActivity = System.currentTimeMillis();
		this.isFileClosed = false;
	}
	
	public synchronized void initLastAccessActivity() {
		this.lastAccessActivity = 0;
	}
		
	/**
	 * Saving goes through the group. With no group nothing is saved, and any Throwable is printed
	 * and swallowed, so callers cannot tell whether it worked.
	 */
	public void store() {
		try {
			if (this.diskDataGroup != null) {
				this.diskDataGroup.store();
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Created once and then reused. isCacheDataFileComplete reads the field directly, so tracking
	 * is consulted only after this has run or the manager was loaded with the object.
	 */
	public synchronized DynamicTrackingManager getDynamicTrackingManager() {
		if (this.dynamicTrackingManager == null) {
			this.dynamicTrackingManager = new DynamicTrackingManager();
		} 
		return this.dynamicTrackingManager;
	}
	
	public synchronized ReferenceDiskDataDownloaderRegistry getReferenceDiskDataDownloaderRegistry()
	{
		if (this.referenceDiskDataDownloaderRegistry == null) {
			this.referenceDiskDataDownloaderRegistry = new ReferenceDiskDataDownloaderRegistry();
		} 
		return this.referenceDiskDataDownloaderRegistry;
	}
	
	/**
	 * Checks for the registry without creating it, unlike getReferenceDiskDataDownloaderRegistry.
	 */
	public synchronized boolean isReferenceDiskDataDownloaderRegistryAvailable() {
		return (this.referenceDiskDataDownloaderRegistry != null);
	}
	
	public synchronized void addReferenceDiskDataSignaler(Signaler referenceDiskDataSignaler)
	{
		// Only reference disk data (codetype 1) keeps signalers; other calls are ignored without
		// error.
		if (isReferenceDiskData()==false)
		{
			return;
		}
		if (this.referenceDiskDataSignalerGroup==null)
		{
			this.referenceDiskDataSignalerGroup = new SignalerGroup();
		}
		this.referenceDiskDataSignalerGroup.addSignaler(referenceDiskDataSignaler);
	}
	
	public synchronized void removeReferenceDiskDataSignaler(Signaler referenceDiskDataSignaler)
	{
		if (isReferenceDiskData()==false)
		{
			return;
		}
		
		if (this.referenceDiskDataSignalerGroup==null)
		{
			return;
		}
		
		
		this.referenceDiskDataSignalerGroup.removeSignaler(referenceDiskDataSignaler);
		// The group is dropped when its last signaler leaves, so signalReferenceDiskDataUpdate
		// does nothing until a later add creates a new group.
		if (this.referenceDiskDataSignalerGroup.getCount()==0)
		{
			this.referenceDiskDataSignalerGroup = null;
		}
	}
	
	public synchronized void signalReferenceDiskDataUpdate()
	{
		if (this.referenceDiskDataSignalerGroup!=null)
		{
  			System.out.println("DiskData Update fileID="+this.getFileID()+" codeType="+this.getCodetype());
			this.referenceDiskDataSignalerGroup.signal();
		}
	}
	
	
	
	public void setVersionNumber(int versionNumber) {
	  this.versionNumber = versionNumber;
	}
		
	public void terminate() {
	  
	}
	
	public void setDiskDataGroup(DiskDataGroup diskDataGroup) {
	  this.diskDataGroup = diskDataGroup;
	}
	
	public long getDeviceID() {
		return this.deviceID;
	}
	
	public long getFileID() {
	  return this.fileID;
	}
	
	public int getVersionNumber() {
	  return this.versionNumber;
	}
	
	public void setReferenceVersionNumber(int referenceVersionNumber) {
	  this.referenceVersionNumber = referenceVersionNumber;
	}
	
	public int getReferenceVersionNumber() {
	  return this.referenceVersionNumber;
	}
	
	public long getStorageSequence() {
	  return this.storageSequence;
	}
	
	public void setStorageSequence(long storageSequence) {
	  this.storageSequence = storageSequence;
	}
	
	public boolean isCacheDataFileComplete() 
	{
		// The checks run in order: an empty file counts as complete, then a missing sequence or
		// file counts as incomplete, then tracking, then file length. For example, a total of 1000
		// with a 600-byte file and no tracking returns false.
		if (this.totalfilesize == 0)
		{
			return true;
		}
		
		if (this.storageSequence == -1)
		{
			return false;
		}		
	
		File cacheFile = this.getCacheDataFileName();  
	
		if (cacheFile == null)
		{
			return false;
		}
	
		if (dynamicTrackingManager != null) {
			DynamicTracking receiverTracking = dynamicTrackingManager.getReceiverDynamicTracking();
			if (receiverTracking != null) {
				// A tracker sized for another total belongs to a different download, so the file
				// counts as incomplete.
				if (receiverTracking.getTotalFileSize() != this.totalfilesize) {
					return false;
				}
				return receiverTracking.isAllReceived();
			}
		}
		
		if (cacheFile.length() == this.totalfilesize) {
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * The path is the cache location, "/", and a name built from deviceID, fileID and storage
	 * sequence. The result is null both when no sequence is set and when the file does not exist.
	 */
	public File getCacheDataFileName() 
	{
	  if(this.getStorageSequence()==-1)
	  {
		  return null;
	  }
			
	  File file = new File(CacheManager.getCacheDataLocation() + "/"+
                           CacheOperations.constructCacheFileName(this.deviceID, this.fileID, this.getStorageSequence()));
	  if (file.exists()) {
		return file;
	  }
	  return null;

	  
	}
	
	public synchronized void setParentDiskData(DiskData parentDiskData) throws Exception 
	{
	 //parent disk data can be none
	 if(parentDiskData==null)
	 {
		  // Detaching saves only if a parent was actually linked; clearing an already empty link
		  // does nothing.
		  if(this.parentDiskData!=null)
		  {
			  this.parentDiskData.internalRemoveChildDiskData(this);
			  this.parentDiskData = null;
			  
			  if (this.diskDataGroup != null) {
				  this.diskDataGroup.store();
			  }
		  }
		  return;
	 }
	 
	 // Sameness is judged by hashCode, not by the deviceID/fileID pair.
	 if(this.hashCode()==parentDiskData.hashCode())
	 {
		throw new Exception("Error: Diskdata can not refer to itself as parent.");
	 }
	
	  // Only a parent with the same deviceID and fileID is linked; any other parent leaves the
	  // links unchanged and throws nothing.
	  if(this.deviceID==parentDiskData.getDeviceID() &&
		 this.fileID==parentDiskData.getFileID())
	  {
		  if(this.parentDiskData!=null)
		  {
			 // Removing this object from the old parent's list first keeps it in only one parent's
			 // children.
			 this.parentDiskData.internalRemoveChildDiskData(this);
		  }
	  	  this.parentDiskData = parentDiskData;

		  this.parentDiskData.internalAddChildDiskData(this);
		  
		  if(this.diskDataGroup !=null)
		  {
			this.diskDataGroup.store();
		  }
	  }
	}
	
	public synchronized void internalAddChildDiskData(DiskData child)
	{
		if(child==null)
		{
		 return;
		}
		
		// Only fileID is compared here, not deviceID; a child whose hashCode is already listed is
		// not added twice.
		if(this.getFileID()==child.getFileID())
		{
			for(int i=0; i<childrenDiskData.size(); i++)
			{
				Object aDiskData = childrenDiskData.elementAt(i);
				if(aDiskData.hashCode()==child.hashCode())
				{
					return;
				}
			}
			childrenDiskData.addElement(child);
		}
	 }
	
	public synchronized void internalRemoveChildDiskData(DiskData child)
	{
	  if(child==null)
	  {
		  return;
	  }
	  
	  if(this.getFileID()==child.getFileID())
	  {
		  // Removes the first entry with a matching hashCode; an absent child leaves the list
		  // unchanged.
		  for(int i=0; i<childrenDiskData.size(); i++)
		  {
			Object aDiskData = childrenDiskData.elementAt(i);
			if(aDiskData.hashCode()==child.hashCode())
			{
				childrenDiskData.removeElementAt(i);
				return;
			}
		  }
		}
	}
	
	public long getTotalFileSize() {
	  return this.totalfilesize;
	}
	
	/**
	 * Gives the bytes on disk now, or 0 with no file, for comparison with getTotalFileSize.
	 */
	public long getCurrentTotalFileSize() {
		File file = this.getCacheDataFileName();
		if (file == null) {
			return 0;
		}
		return file.length();
	}
	
	public boolean isFinalDiskData() {
		return this.codetype == 0;
	}
	
	public boolean isReferenceDiskData() {
		return this.codetype == 1;
	}
	
	public boolean isDeltaInverseDiskData() {
		return this.codetype == 3;
	}
	
	public boolean isDeltaDiskData() {
		return this.codetype == 2;
	}

	public boolean isFolder() {
		return this.codetype == 4;
	}

	public int getCodetype() {
		return this.codetype;
	}

	public static String getCacheDataLocation() {
		return CacheManager.getCacheDataLocation();
	}

	/**
	 * The cache file name and the child-list filter both use fileID, so after this
	 * getCacheDataFileName looks for a different file.
	 */
	public void modifyFileID(long fileID) {
	  this.fileID = fileID;
	}

	public void print() {
		System.out.println("DiskData print (*****): "+this.deviceID+":"+this.fileID+":"+this.versionNumber+":"+this.hashCode());
		if(this.parentDiskData!=null){
			System.out.println("DiskData print (parent): "+this.parentDiskData.getDeviceID()+":"+parentDiskData.getFileID()+":"+parentDiskData.getVersionNumber()+":"+this.parentDiskData.hashCode());
		}
		else {
			System.out.println("DiskData print (parent): NONE");
		}

		if(this.childrenDiskData !=null){
			System.out.println("DiskData print (child) size:"+this.childrenDiskData.size());
			for(int i=0; i<this.childrenDiskData.size(); i++){
				DiskData childDiskData = (DiskData)childrenDiskData.elementAt(i);
				System.out.println("DiskData print (child): "+childDiskData.getDeviceID()+":"+childDiskData.getFileID()+":"+childDiskData.getVersionNumber()+":"+childDiskData.hashCode());
			}
		}
		else {
			System.out.println("DiskData print (child): NONE");
		}
	}
	
}
