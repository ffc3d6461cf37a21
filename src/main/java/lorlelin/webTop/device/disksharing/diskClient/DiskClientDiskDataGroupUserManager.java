/*
 * Keeps the client-side list of per-file disk data group users for one provider device and routes
 * file operations through it. Callers create directories and files locally under negative IDs,
 * read overhead info (from the server when online, from the cache when offline) and open file
 * subscriptions; each server answer is either applied at once or queued as a disk data
 * instruction. Incoming update messages are split into binary updates, which queue instructions,
 * and overhead updates, which rename, delete, add or change entries. The group-user Vector is the
 * shared state: synchronized methods add, find, remove and terminate entries, and lookups drop
 * terminated ones on the way. As a ReceivingProcessListener it supplies the DiskData that incoming
 * transmissions write into and, once data is complete, applies the queued instruction and
 * refreshes the client's app disk data.
 */
package lorlelin.webTop.device.disksharing.diskClient;

import java.io.File;
import java.util.Vector;

import lorlelin.service.b.Message;
import lorlelin.util.b.LongVector;
import lorlelin.webTop.device.disksharing.cache.CacheManager;
import lorlelin.webTop.device.disksharing.cache.CacheOperations;
import lorlelin.webTop.device.disksharing.cache.DiskConstants;
import lorlelin.webTop.device.disksharing.cache.DiskData;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupAppsInterface;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupUser;
import lorlelin.webTop.device.disksharing.cache.FileOverheadInfo;
import lorlelin.webTop.device.disksharing.cache.NameIDMapper;
import lorlelin.webTop.device.disksharing.diskClient.internal.AppDiskData;
import lorlelin.webTop.device.disksharing.diskClient.internal.DiskClientInterface;
import lorlelin.webTop.device.disksharing.diskClient.smbNotify.SMBNotifier;
import lorlelin.webTop.device.disksharing.diskDevice.fileSubscription.UpdateDistribution;
import lorlelin.webTop.device.disksharing.diskDevice.fileSubscription.UpdateDistributionBinary;
import lorlelin.webTop.device.disksharing.diskDevice.fileSubscription.UpdateItem;
import lorlelin.webTop.device.disksharing.util.ConnectionWatcher;
import lorlelin.webTop.device.disksharing.util.DiskDataGroupTransmissionObject;
import lorlelin.webTop.device.disksharing.util.DiskDataTransmissionObject;
import lorlelin.webTop.device.disksharing.util.ReceivingProcessListener;
import lorlelin.webTop.device.disksharing.util.ReceivingProcessManager;
import lorlelin.webTop.device.disksharing.util.TransmissionProcess;
import lorlelin.webTop.device.disksharing.util.diskDataOperations.DiskDataInstruction;
import lorlelin.webTop.device.disksharing.util.diskDataOperations.DiskDataInstructionManager;
import lorlelin.webTop.device.disksharing.util.dynamicTracking.DynamicTracking;

/**
 * Implementing ReceivingProcessListener lets the receiving process manager call back into
 * getDiskDataGroupUser, getRefereceDiskData, getDiskData, diskDataComplete and diskDataUpdate
 * while a transmission arrives.
 */
public class DiskClientDiskDataGroupUserManager implements ReceivingProcessListener {

    /**
     * The owning client, used for the comm channel, the app disk data registry and the pending
     * rename and delete registrations. Only canReleaseDiskDataGroupUser guards against it being
     * null; every other use assumes it is set.
     */
    private DiskClientInterface diskClient = null;
    /**
     * Read once from the client in the constructor. Every listener callback and every incoming
     * update item compares its device ID against this value and ignores entries for any other
     * device.
     */
    private long providerDeviceID = -1;
    /**
     * Holds DiskClientDiskDataGroupUser objects, at most one per file ID as addDiskDataGroupUser
     * enforces. Terminated entries can linger until a lookup or a removal passes over them.
     */
    private Vector diskDataGroupUsers = null;
    private ReceivingProcessManager receivingProcessManager = null;
    /**
     * Instructions that wait for their disk data to finish arriving;
     * processOpenFileSubsriptionRequest and fileBinaryUpdate add to it and diskDataComplete
     * applies and removes them.
     */
    private DiskDataInstructionManager diskDataInstructionManager = null;
    /**
     * Receives the pause, unpause and remove calls for transmissions; this manager keeps no
     * per-transmission state of its own.
     */
    private DiskActivityProcessor diskActivityProcessor = null;
    private boolean keepRunning = false;
    
    public DiskClientDiskDataGroupUserManager(DiskClientInterface diskClientInterface) {
        
        this.diskClient = diskClientInterface;
        this.providerDeviceID = diskClientInterface.getProviderDeviceID();
        
        // Initial capacity 1024 with growth in steps of 1024, so the backing array is reallocated
        // only once every 1024 additions.
        this.diskDataGroupUsers = new Vector(1024, 1024);
        this.receivingProcessManager = new ReceivingProcessManager();
        this.diskDataInstructionManager = new DiskDataInstructionManager();
        this.diskActivityProcessor = new DiskActivityProcessor(diskClientInterface, this);
        
        this.keepRunning = true;
        
    }
    
    public long getProviderDeviceID() {
        return this.providerDeviceID;
    }
    
    public TransmissionProcess addTransmissionProcess(DiskData[] obtainableDiskData,
                                                   long deviceID, long fileID, int transmissionPriority, int versionNumberUponSuccededTransmission) {
  
        return null;
        
    }
    
	/**
	 * Delegated unchanged to the activity processor.
	 */
	public void removeTransmissionProcess(TransmissionProcess transmissionProcess) {
	    this.diskActivityProcessor.removeTransmissionProcess(transmissionProcess);
	}
	
    public void pauseTransmissionProcess(long deviceID, long fileID) {
        this.diskActivityProcessor.pauseTransmissionProcess(deviceID, fileID);
    }
    
    public void unpauseTransmissionProcess(long deviceID, long fileID) {
        this.diskActivityProcessor.unpauseTransmissionProcess(deviceID, fileID);
    }
	
    /**
     * Synchronized, so the duplicate scan and the append happen as one step. A null argument is
     * ignored, and a user whose file ID is already present is silently dropped, so a caller that
     * built a fresh user keeps an object this list does not hold.
     */
    public synchronized void addDiskDataGroupUser(DiskClientDiskDataGroupUser diskClientDiskDataGroupUser) {

        if (diskClientDiskDataGroupUser == null) {
            return;
        }
        
        DiskClientDiskDataGroupUser tempDiskClientDiskDataGroupUser = null;
        // The scan also compares terminated entries, so a terminated user with the same file ID
        // still blocks the add until a lookup or removal purges it from the list.
        for (int i = 0; i < this.diskDataGroupUsers.size(); i++) {
        	tempDiskClientDiskDataGroupUser = (DiskClientDiskDataGroupUser) this.diskDataGroupUsers.elementAt(i);
            if (tempDiskClientDiskDataGroupUser.getFileID() == diskClientDiskDataGroupUser.getFileID()) {
            	return;
            }
        }
        
        this.diskDataGroupUsers.addElement(diskClientDiskDataGroupUser);
        
    }
    
    /**
     * The count includes terminated entries that no lookup has purged yet.
     */
    public synchronized int getCount()
    {
    	return this.diskDataGroupUsers.size();
    }

    /**
     * With no client attached any user may be released; otherwise release is allowed only while
     * the client reports no active app disk data for that file ID.
     */
    public boolean canReleaseDiskDataGroupUser(long fileID) {
    	
    	if (this.diskClient == null) {
    		return true;
    	} else {
    		return !this.diskClient.isActiveAppDiskDataExist(fileID);
    	}
    }
    
    /**
     * Terminates and removes the entry for fileID and drops the client's active app disk data for
     * it. On the way it purges entries that are already terminated, dropping their active app disk
     * data as well. It stops at the first match, so terminated entries after it stay; when fileID
     * is absent the whole list is scanned and only purging happens.
     */
    public synchronized void removeDiskDataGroupUser(long fileID) {

    	DiskClientDiskDataGroupUser tempDiskClientDiskDataGroupUser = null;
    	for (int i = 0; i < this.diskDataGroupUsers.size(); i++) {
    	    tempDiskClientDiskDataGroupUser = (DiskClientDiskDataGroupUser) diskDataGroupUsers.elementAt(i);
    	    if (tempDiskClientDiskDataGroupUser.isTerminated()) {
    	        this.diskDataGroupUsers.removeElementAt(i);
    	        // Removal shifts the next element into index i, so stepping back keeps it from
    	        // being skipped when the loop increments.
    	        i--;
    	        diskClient.removeActiveAppDiskData(tempDiskClientDiskDataGroupUser.getFileID());
    	        
    	        System.out.println("RRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRR 10: " + fileID + ":" + tempDiskClientDiskDataGroupUser.getFileID());
                
        	} else if (tempDiskClientDiskDataGroupUser.getFileID() == fileID) {
                // The user is terminated before it leaves the list, so nothing holding only the
                // list can reach a live but unlisted user.
                tempDiskClientDiskDataGroupUser.terminate();
                this.diskDataGroupUsers.removeElementAt(i);
                diskClient.removeActiveAppDiskData(fileID);
                
        	    System.out.println("RRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRRR 20: " + fileID);
                
                return;
            }
        }
    }
    
    /**
     * Lookup that also purges terminated entries it passes, but unlike removeDiskDataGroupUser it
     * leaves the client's active app disk data alone. Example: list [A(file 5, terminated), B(file
     * 7)], lookup 7: A is removed at i=0, i drops to -1 and then back to 0, and B now at index 0
     * is returned. Returns null when no live entry matches.
     */
    public synchronized DiskClientDiskDataGroupUser getDiskDataGroupUser(long fileID) {
        
        DiskClientDiskDataGroupUser tempDiskClientDiskDataGroupUser = null;
        for (int i = 0; i < this.diskDataGroupUsers.size(); i++) {
            tempDiskClientDiskDataGroupUser = (DiskClientDiskDataGroupUser) diskDataGroupUsers.elementAt(i);
        	if (tempDiskClientDiskDataGroupUser.isTerminated()) {
    	        this.diskDataGroupUsers.removeElementAt(i);
    	        // Steps back after removal so the element shifted into index i is still examined.
    	        i--;
                
        	} else if (tempDiskClientDiskDataGroupUser.getFileID() == fileID) {
                return tempDiskClientDiskDataGroupUser;
            }
        }
        return null;
    }
    
    /**
     * The instruction manager and receiving process manager stop first, so no queued instruction
     * or incoming transmission is applied to a user while the users are being terminated. Each
     * listed user is then terminated, the list cleared and the activity processor stopped last.
     * Being synchronized, no add or lookup can interleave.
     */
    public synchronized void terminate() {
        
        this.keepRunning = false;
        this.diskDataInstructionManager.terminate();
        this.receivingProcessManager.terminate();
        DiskClientDiskDataGroupUser tempDiskClientDiskDataGroupUser = null;
        for (int i = 0; i < this.diskDataGroupUsers.size(); i++) {
            tempDiskClientDiskDataGroupUser = (DiskClientDiskDataGroupUser) diskDataGroupUsers.elementAt(i);
            tempDiskClientDiskDataGroupUser.terminate();
        }
        this.diskDataGroupUsers.removeAllElements();
        this.diskActivityProcessor.terminate();
        
    }
    
    /**
     * Nothing happens when the client has no current app disk data for the file ID.
     */
    public void deleteAndResetRandomAccessFile(long fileID) {
    	
    	AppDiskData appDiskData = this.diskClient.getCurrentAppDiskData(fileID);
    	if (appDiskData != null) {
    		appDiskData.deleteAndResetRandomAccessFile();
    	}
    }
    
    /**
     * Returns the existing ID when the path is already mapped, Long.MIN_VALUE for a null name or
     * on failure, and otherwise a new negative ID for a directory created locally.
     */
    public long createDirectory(String dirName) {
        
        if (dirName == null) {
        	return Long.MIN_VALUE;
        }
        
        // A null filename asks the mapper for the entry of the path itself; the same form is used
        // wherever this class looks up a directory by path.
        long newFileID = NameIDMapper.getNameIDMapper().getFileID(this.providerDeviceID, dirName, null);
        if (newFileID != Long.MIN_VALUE) {
        	return newFileID;
        }
        
        DiskClientDiskDataGroupUser directoryDiskDataGroupUser = null;
        
        try {
            
		    // A sequence of 0 is drawn again once, since negating it would give 0; locally created
		    // IDs are the negated sequence, e.g. sequence 42 becomes file ID -42.
		    newFileID = CacheManager.getCacheManager().getNextSequence();
		    if (newFileID == 0) {
		        newFileID = CacheManager.getCacheManager().getNextSequence();
		    }
		    newFileID *= -1;
            
		    directoryDiskDataGroupUser = new DiskClientDiskDataGroupUser(this.providerDeviceID, newFileID, this);
		    // The user joins the list before the directory exists, so on failure it is permanently
		    // terminated below and stays listed until a lookup finds it terminated.
		    this.addDiskDataGroupUser(directoryDiskDataGroupUser);
            
		    if (directoryDiskDataGroupUser.getDiskDataGroupAppsInterface().createNewDirectory(dirName, false)) {
		    	// The new-file flag is set before registration, so the client sees the directory
		    	// as new when registerAppDiskData reports it.
		    	directoryDiskDataGroupUser.getDiskDataGroupAppsInterface().setNewFile(true);
		        if (this.registerAppDiskData(directoryDiskDataGroupUser)) {
		            
		            return directoryDiskDataGroupUser.getFileID();
		        }
		    }
        } catch (Throwable e) {
            System.out.println("Error in createFileForUsage: " + e);
            e.printStackTrace();
        }
        
        // Reached when directory creation returns false, registration returns false, or anything
        // throws.
        System.out.println("Error Error Error createDirectory !!!!!!!!!!!!");
        
        if (directoryDiskDataGroupUser != null) {
            directoryDiskDataGroupUser.permamentTermination();
        }
    	return Long.MIN_VALUE;
    }
    
    /**
     * Creates a new empty file in the given directory and returns its (negative) file ID,
     * or Long.MIN_VALUE on failure.
     */
    public long createFileForUsage(String dir, String filename) {
        
        long newFileID = Long.MIN_VALUE;

        DiskClientDiskDataGroupUser fileDiskDataGroupUser = null;
        DiskClientDiskDataGroupUser directoryDiskDataGroupUser = null;
        
        try {
            
            // The null check sits inside the try, so this early return skips the failure logging
            // and termination below.
            if ((dir == null) || (filename == null)) {
                return Long.MIN_VALUE;
            }
            
            // The parent directory must already be mapped and have a live group user in this list;
            // a file cannot be created in a directory that was never loaded.
            long dirID = NameIDMapper.getNameIDMapper().getFileID(this.providerDeviceID, dir, null);
            if (dirID == Long.MIN_VALUE) {
                return Long.MIN_VALUE;
            }
            
            directoryDiskDataGroupUser = getDiskDataGroupUser(dirID);
        	if (directoryDiskDataGroupUser == null) {
                return Long.MIN_VALUE;
        	}

        	FileOverheadInfo directoryOverheadInfo = directoryDiskDataGroupUser.getDiskDataGroupAppsInterface().getFileOverheadInfo();
        	// The parent must carry overhead info whose attribute is 16, the same value
        	// registerAppDiskData uses to register an entry without requiring disk data.
        	if ((directoryOverheadInfo == null) || (directoryOverheadInfo.fileAttribute != 16)) {
                return Long.MIN_VALUE;
        	}
            
        	// An existing mapping for this directory and name is removed so the name will point at
        	// the new ID; errors from the removal are swallowed so an old mapping never blocks
        	// creation.
        	long fileID = NameIDMapper.getNameIDMapper().getFileID(this.providerDeviceID, dir, filename);
        	if (fileID != Long.MIN_VALUE) {
        	    try {
            	    NameIDMapper.getNameIDMapper().remove(this.providerDeviceID, fileID);
        	    } catch (Throwable ee) { }
        	}
        	
        	// Same ID scheme as createDirectory: a sequence of 0 is retried once and the result
        	// negated.
        	newFileID = CacheManager.getCacheManager().getNextSequence();
        	if (newFileID == 0) {
        	    newFileID = CacheManager.getCacheManager().getNextSequence();
        	}
        	newFileID *= -1;
        	
        	fileDiskDataGroupUser = new DiskClientDiskDataGroupUser(this.providerDeviceID, newFileID, this);
        	
        	// The new file starts with size 0, attribute 0 and the current time as last-modified
        	// date.
        	FileOverheadInfo fileOverheadInfo = new FileOverheadInfo();
        	fileOverheadInfo.path = dir;
        	fileOverheadInfo.filename = filename;
        	fileOverheadInfo.fileID = newFileID;
        	fileOverheadInfo.fileSize = 0;
        	fileOverheadInfo.fileAttribute = 0;
        	fileOverheadInfo.lastModifiedDate = System.currentTimeMillis();
        	
        	fileDiskDataGroupUser.getDiskDataGroupAppsInterface().setFileOverheadInfo(fileOverheadInfo);
        	
        	// One storage sequence names the empty cache data file and is also stored on the
        	// DiskData, tying the two together.
        	long sequenceStorage = fileDiskDataGroupUser.getDiskDataGroupAppsInterface().getNextSequenceStorage();
        	File file = fileDiskDataGroupUser.getDiskDataGroupAppsInterface().createNewCacheDataFile(sequenceStorage);
        	file.createNewFile();
        	// The version is the negated next sequence version, e.g. a sequence version of 3 gives
        	// -3, matching the negative file ID.
        	int finalVersion = -1 * fileDiskDataGroupUser.getDiskDataGroupAppsInterface().getNextSequenceVersion();
        	
        	DiskData finalDiskData = new DiskData();
        	// Arguments follow the order used elsewhere in this class: device, file, version, code
        	// type 0 and total size 0 for an empty file.
        	finalDiskData.init(this.providerDeviceID, newFileID, finalVersion, 0, 0);
        	finalDiskData.setStorageSequence(sequenceStorage);
        	
        	fileDiskDataGroupUser.getDiskDataGroupAppsInterface().addDiskData(finalDiskData);
        	// The parent directory lists the new ID before the mapper entry and the list entry
        	// exist for it.
        	directoryDiskDataGroupUser.getDiskDataGroupAppsInterface().fileOverheadInfoAddNewContentFileID(newFileID);
        	
        	NameIDMapper.getNameIDMapper().set(this.providerDeviceID, newFileID, dir, filename);
        	this.addDiskDataGroupUser(fileDiskDataGroupUser);
        	
		    // Marked as new before registration, as in createDirectory.
		    fileDiskDataGroupUser.getDiskDataGroupAppsInterface().setNewFile(true);
		    if (this.registerAppDiskData(fileDiskDataGroupUser)) {
		        
			    return fileDiskDataGroupUser.getFileID();
		    }
        } catch (Throwable e) {
            System.out.println("Error in createFileForUsage: " + e);
            e.printStackTrace();
        }
        
        System.out.println("Error Error Error createFileForUsage !!!!!!!!!!!!");
        
        // The failure path permanently terminates the file's user; the directory user is left
        // untouched.
        if (fileDiskDataGroupUser != null) {
        	fileDiskDataGroupUser.permamentTermination();
        }
    	return Long.MIN_VALUE;
    }

    /**
     * When parentDirectoryContentToLoad is given, that directory's listing is refreshed first and
     * any refresh failure returns null. The file must then have a group user in the list; offline
     * it must also pass the offline-usage check. The client's app disk data for the file is
     * refreshed before the overhead info is returned.
     */
    public FileOverheadInfo getFileOverheadInfo(long fileID, String parentDirectoryContentToLoad) {
        
        if (parentDirectoryContentToLoad != null) {
            if (!this.obtainRemoteFileOverheadInfo(parentDirectoryContentToLoad, null)) {
                return null;
            }
        }
        
        DiskClientDiskDataGroupUser diskDataGroupUser = getDiskDataGroupUser(fileID);
    	if (diskDataGroupUser == null) {
            return null;
    	}
        
        if (!ConnectionWatcher.isOnline() && !DiskClient.checkForOfflineUsage(diskDataGroupUser.getDiskDataGroupAppsInterface())) {
    	    
    	    return null;
    	}
        
		this.diskClient.updateAppDiskData(diskDataGroupUser.getDiskDataGroupAppsInterface());
		this.diskClient.appDiskDataUpdate();
    	return diskDataGroupUser.getDiskDataGroupAppsInterface().getFileOverheadInfo();
    }
    
    /**
     * Always refreshes the listing for the path and filename first, then maps the name to an ID
     * and reads the overhead info from the group user. Any failed step or exception gives null.
     */
    public FileOverheadInfo getFileOverheadInfo(String path, String filename) {
        
        try {
            
            DiskClientDiskDataGroupUser diskDataGroupUser = null;
            long fileID = -1;
            
            if (!this.obtainRemoteFileOverheadInfo(path, filename)) {
	            return null;
	        }
	        
	        fileID = NameIDMapper.getNameIDMapper().getFileID(this.providerDeviceID, path, filename);
	        if (fileID == Long.MIN_VALUE) {
	            return null;
	        }

	        diskDataGroupUser = this.getDiskDataGroupUser(fileID);
	        if (diskDataGroupUser == null) {
	            return null;
	        }

	        return diskDataGroupUser.getDiskDataGroupAppsInterface().getFileOverheadInfo();
        } catch (Exception e) {
            System.out.println("Error in getFileOverheadInfo: " + e);
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns true once every returned entry was applied. Offline it defers to the cache variant;
     * online it asks the server and, for each entry, maps the name, ensures a group user, filters
     * content IDs pending deletion, stores the overhead info and reapplies the client's pending
     * local content changes.
     */
    private boolean obtainRemoteFileOverheadInfo(String path, String filename) {

    	long[] contentFileIDsToRemove = null;
    	long[] contentFileIDsToAdd = null;
        DiskClientDiskDataGroupUser diskDataGroupUser = null;
        DiskClientDiskDataGroupUser diskDataGroupUserToAdd = null;
        FileOverheadInfo fileOverheadInfo = null;
        FileOverheadInfo[] fileOverheadInfos = null;
        
        // The path is normalized once here, so both the cache lookup and the server request use
        // the converted form.
        path = NameIDMapper.convertFilename(path);
        
        if (!ConnectionWatcher.isOnline()) { 
			return this.obtainRemoteFileOverheadInfoFromCache(path, filename);
        }
        
    	// A null reply counts as failure and nothing local is changed.
    	fileOverheadInfos = this.diskClient.getDiskClientComm().sendObtainFileOverheadInfoRequest(path, filename, 120000);
    	if (fileOverheadInfos == null) {
    		return false;
    	}

    	try {
    	    
    		for (int i = 0; i < fileOverheadInfos.length; i++) {
    			
    			fileOverheadInfo = fileOverheadInfos[i];
                
                // placeholder name sent by the server for a null filename
                if (fileOverheadInfo.filename.equals("PDG21pyk93bkt02")) {
                    
                    fileOverheadInfo.filename = null;
                }

	        	// While a local rename for this file is pending, the server's name is not written
	        	// to the mapper, so the renamed name survives the refresh.
	        	if (!this.diskClient.isRegisteredForRename(fileOverheadInfo.fileID)) {
	        	    
                    NameIDMapper.getNameIDMapper().set(this.providerDeviceID, fileOverheadInfo.fileID, fileOverheadInfo.path, fileOverheadInfo.filename);
    			}
    			
    			diskDataGroupUser = this.getDiskDataGroupUser(fileOverheadInfo.fileID);
    			if (diskDataGroupUser == null) {
	
    				// Entries seen for the first time get a group user at once, so later lookups
    				// by file ID find them.
    				diskDataGroupUser = new DiskClientDiskDataGroupUser(this.providerDeviceID, fileOverheadInfo.fileID, this);
    				this.addDiskDataGroupUser(diskDataGroupUser);
    			}
	        	
	        	// Content IDs the client has registered for deletion are filtered out before the
	        	// overhead info is stored.
	        	fileOverheadInfo.contentFileIDs = verifyContentFileIDs(fileOverheadInfo.contentFileIDs);

	            // The overhead info is likewise left alone during a pending rename, keeping it in
	            // step with the mapper entry that was skipped above.
	            if (!this.diskClient.isRegisteredForRename(fileOverheadInfo.fileID)) {
                    diskDataGroupUser.getDiskDataGroupAppsInterface().setFileOverheadInfo(fileOverheadInfo);
	            }

                // The client's pending local additions and removals for this entry are applied on
                // top of the server's listing, since the server may not have seen them yet.
                contentFileIDsToRemove = this.diskClient.contentFileIDsToRemove(fileOverheadInfo.fileID);
                contentFileIDsToAdd = this.diskClient.contentFileIDsToAdd(fileOverheadInfo.fileID);
                
                if (contentFileIDsToRemove != null) {
                    
                    if (contentFileIDsToAdd != null) {
                        
                        // An ID found in both lists is cancelled on the removal side by writing
                        // Long.MIN_VALUE into the returned array. Example: remove [4, 9] and add
                        // [9] become remove [4, MIN_VALUE], so only 4 is removed and 9 is added.
                        for (int j = 0; j < contentFileIDsToRemove.length; j++) {
                            
                            for (int k = 0; k < contentFileIDsToAdd.length; k++) {
                                
                                if (contentFileIDsToRemove[j] == contentFileIDsToAdd[k]) {
                                    
                                    contentFileIDsToRemove[j] = Long.MIN_VALUE;
                                    break;
                                }
                            }
                        }
                    }

                    for (int j = 0; j < contentFileIDsToRemove.length; j++) {
                        
                        if (contentFileIDsToRemove[j] != Long.MIN_VALUE) {
                            
                            diskDataGroupUser.getDiskDataGroupAppsInterface().fileOverheadInfoRemoveContentFileID(contentFileIDsToRemove[j]);
                        }
                    }
                }

                if (contentFileIDsToAdd != null) {
                    
                    for (int j = 0; j < contentFileIDsToAdd.length; j++) {
                        
                        // Each pending addition is added to the content list and gets a group
                        // user, created if needed, so it can be reported to the client.
                        diskDataGroupUser.getDiskDataGroupAppsInterface().fileOverheadInfoAddNewContentFileID(contentFileIDsToAdd[j]);
                        
                        diskDataGroupUserToAdd = this.getDiskDataGroupUser(contentFileIDsToAdd[j]);
                        if (diskDataGroupUserToAdd == null) {
            
                            diskDataGroupUserToAdd = new DiskClientDiskDataGroupUser(this.providerDeviceID, contentFileIDsToAdd[j], this);
                            this.addDiskDataGroupUser(diskDataGroupUserToAdd);
                        }
                        
                        this.diskClient.updateAppDiskData(diskDataGroupUserToAdd.getDiskDataGroupAppsInterface());
                    }
                }
                
    			// The entry itself is reported after its content changes, and the client is told
    			// to process all updates once after the loop.
    			this.diskClient.updateAppDiskData(diskDataGroupUser.getDiskDataGroupAppsInterface());
    		}
    		
    		this.diskClient.appDiskDataUpdate();
    		return true;
			
		} catch (Throwable e) {
            System.out.println("Error in obtainRemoteFileOverheadInfo: " + e);
            e.printStackTrace();
			return false;
		}
    }
    
    /**
     * Returns null for null input and the same array when nothing is pending deletion. Example:
     * [3, 5, 8] with 5 pending deletion gives a new array [3, 8]. Duplicates stay consistent: [5,
     * 5] records two exclusions, sizes the result as 0, and the second loop drops both.
     */
    private long[] verifyContentFileIDs(long[] fileIDs) {
        
        if (fileIDs == null) {
            return null;
        }
        
        LongVector fileIDsToExclude = null;
        for (int i = 0; i < fileIDs.length; i++) {
            if (this.diskClient.isRegisteredForDeletion(fileIDs[i])) {
                
                if (fileIDsToExclude == null) {
                    fileIDsToExclude = new LongVector();
                }
                fileIDsToExclude.addElement(new Long(fileIDs[i]));
            }
        }
        
        if (fileIDsToExclude == null) {
            return fileIDs;
        }
        
        long[] newFileIDs = new long[fileIDs.length - fileIDsToExclude.size()];
        int index = 0;
        for (int i = 0; i < fileIDs.length; i++) {
            
            if (fileIDsToExclude.getIndex(fileIDs[i]) == -1) {
                
                newFileIDs[index] = fileIDs[i];
                index++;
            }
        }
        
        System.out.println(" VVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVVV 20: " + newFileIDs.length);
        
        return newFileIDs;
    }
    
    /**
     * Offline replacement for the server request. The path and filename must already be mapped. A
     * user not in the list is built from the cache and kept only if its stored path and filename
     * match the request case-insensitively, where a null filename must match a null stored name.
     * The user must then pass the offline-usage check. For a directory request (null filename),
     * children that have a mapped name and pass the check are loaded as well.
     */
    private boolean obtainRemoteFileOverheadInfoFromCache(String path, String filename) {
        
        System.out.println("CACHE ONLY CACHE ONLY CACHE ONLY (overhead) 10:" + path + ":" + filename);
		long fileID = NameIDMapper.getNameIDMapper().getFileID(this.providerDeviceID, path, filename);
		if (fileID == Long.MIN_VALUE) {
			return false;
		}
    	DiskClientDiskDataGroupUser diskDataGroupUser = this.getDiskDataGroupUser(fileID);
    	try {
    		if (diskDataGroupUser == null) {
                
                System.out.println("CACHE ONLY CACHE ONLY CACHE ONLY (overhead) 20:");
                // The candidate user joins the list only after the name checks pass; a rejected
                // candidate is not stored.
                diskDataGroupUser = new DiskClientDiskDataGroupUser(this.providerDeviceID, fileID, this);
                DiskDataGroupAppsInterface diskDataGroup = diskDataGroupUser.getDiskDataGroupAppsInterface();
                if (diskDataGroup.getFilepath() == null) {
                    
                    return false;
                    
                } else {
                    
                    if (!diskDataGroup.getFilepath().equalsIgnoreCase(path)) {
                        
                        return false;
                    }
                }
                if (filename != null) {
                    
                    if (diskDataGroup.getFilename() == null) {

                        return false;
                        
                    } else {
                        
                        if (!diskDataGroup.getFilename().equalsIgnoreCase(filename)) {
                            
                            return false;
                        }
                    }
                } else {
                    
                    if (diskDataGroup.getFilename() != null) {

                        return false;
                    }
                }
                
    	    	this.addDiskDataGroupUser(diskDataGroupUser);
                
    		}
            System.out.println("CACHE ONLY CACHE ONLY CACHE ONLY (overhead) 30:");
            // An offline-usage check failure rejects even a user already in the list.
            if (!DiskClient.checkForOfflineUsage(diskDataGroupUser.getDiskDataGroupAppsInterface())) {
                
                return false;
            }
    		this.diskClient.updateAppDiskData(diskDataGroupUser.getDiskDataGroupAppsInterface());
    	} catch (Throwable e) {
    		e.printStackTrace();
    		return false;
    	}
    	
        System.out.println("CACHE ONLY CACHE ONLY CACHE ONLY (overhead) 40:");
		// Only a directory request loads children; a file request finishes after its own entry.
		if (filename == null) {
		    
			FileOverheadInfo fileOverheadInfo = diskDataGroupUser.getDiskDataGroupAppsInterface().getFileOverheadInfo();
			if (fileOverheadInfo != null) {
			    
    			long[] contentFileIDs = fileOverheadInfo.contentFileIDs;
    			if (contentFileIDs != null) {
    			    
                    System.out.println("CACHE ONLY CACHE ONLY CACHE ONLY (overhead) 50:" + contentFileIDs.length);
        			for (int i = 0; i < contentFileIDs.length; i++) {
        				try {
        					// Children without a mapped name are skipped, and an exception for one
        					// child is logged while the loop continues with the next.
        					if (NameIDMapper.getNameIDMapper().getFilename(this.providerDeviceID, contentFileIDs[i]) == null) {
                                
        						continue;
        					}
        					diskDataGroupUser = this.getDiskDataGroupUser(contentFileIDs[i]);
        					if (diskDataGroupUser == null) {
        						diskDataGroupUser = new DiskClientDiskDataGroupUser(this.providerDeviceID, contentFileIDs[i], this);
        						this.addDiskDataGroupUser(diskDataGroupUser);
        					}
        					
                            if (DiskClient.checkForOfflineUsage(diskDataGroupUser.getDiskDataGroupAppsInterface())) {

            		    		this.diskClient.updateAppDiskData(diskDataGroupUser.getDiskDataGroupAppsInterface());
                            }
        				} catch (Throwable e2) {
        					e2.printStackTrace();
        				}
        			}
    			}
			}
    	}
		
		// The client's app disk data is processed once, after the entry and any children were
		// reported.
		this.diskClient.appDiskDataUpdate();
        System.out.println("CACHE ONLY CACHE ONLY CACHE ONLY (overhead) 60:");
    	return true;
    }
    
    /**
     * Opens file subscriptions for several files at once and starts the transmissions
     * the server asks for.
     */
    public boolean batchOpenFileSubscriptions(long[] fileIDs, int[] priorities, int timeout) {

        try {
            
            long currentTime = System.currentTimeMillis();

            System.out.println("fileOpenBatch 10: " + (System.currentTimeMillis() - currentTime));
            
            // A null array fails while an empty array succeeds at once without contacting the
            // server.
            if (fileIDs == null) {
    	        return false;
            } else if (fileIDs.length == 0) {
            	return true;
            }
            
        	DiskClientDiskDataGroupUser[] diskDataGroupUsers = new DiskClientDiskDataGroupUser[fileIDs.length];
        	DiskClientDiskDataGroupUser diskDataGroupUserL = null;
        	for (int i = 0; i < diskDataGroupUsers.length; i++) {
        		// Users missing from the list are created but not added; only
        		// processOpenFileSubsriptionRequest adds them, and only after they register.
        		diskDataGroupUserL = this.getDiskDataGroupUser(fileIDs[i]);
        		if (diskDataGroupUserL == null) {

        	        System.out.println("fileOpenBatch 20 (new diskDataGroupUser): " + (System.currentTimeMillis() - currentTime));
                    diskDataGroupUserL = new DiskClientDiskDataGroupUser(this.providerDeviceID, fileIDs[i], this);
        		}
        		diskDataGroupUsers[i] = diskDataGroupUserL;
        	}

            System.out.println("fileOpenBatch 30: " + (System.currentTimeMillis() - currentTime));
            
            DiskClientComm diskClientComm = this.diskClient.getDiskClientComm();
            if (diskClientComm == null) {

                return false;
            }

            System.out.println("fileOpenBatch 50: " + (System.currentTimeMillis() - currentTime));
            
            // The versions sent are each user's current file version number, in the same order as
            // fileIDs.
            int[] currentFileVersionNumbers = new int[fileIDs.length];
            for (int i = 0; i < diskDataGroupUsers.length; i++) {
                
                currentFileVersionNumbers[i] = diskDataGroupUsers[i].getDiskDataGroupAppsInterface().getCurrentFileVersionNumber();
            }
            
            // send subscription request
            DiskDataInstruction[] result = diskClientComm.sendOpenFileSubsriptionRequest(fileIDs,
                    											                                 currentFileVersionNumbers,
                    								                                             priorities,
                    								                                             this.findReversableVersions(diskDataGroupUsers),
                    								                                             timeout);

            System.out.println("fileOpenBatch 60: " + (System.currentTimeMillis() - currentTime));
            
            // On a null reply each user in the batch is terminated, whether it was freshly created
            // or already listed.
            if (result == null) {
            	
            	for (int i = 0; i < diskDataGroupUsers.length; i++) {
            		
            		diskDataGroupUsers[i].terminate();
            	}
            	
            	return false;
            }
            
            // process subscription request response
            Vector transmissionUnitIDs = null; 
            // Replies are matched to users by index, so result[i] must belong to fileIDs[i]; a
            // device or file ID mismatch makes processing fail for that entry only.
            for (int i = 0; i < result.length; i++) {
    
                if (this.processOpenFileSubsriptionRequest(result[i], diskDataGroupUsers[i], null)) {
                	
                	// Integer.MIN_VALUE as the unit ID means the entry needs no transmission, so
                	// it is not included in the start command.
                	if (result[i].getTransmissionRegistryUnitID() != Integer.MIN_VALUE) {
                		
                		if (transmissionUnitIDs == null) {
                			
                			transmissionUnitIDs = new Vector();
                		}
                		transmissionUnitIDs.addElement(new Integer(result[i].getTransmissionRegistryUnitID()));
                	}
                }
            }
            
            // When no entry needs a transmission the batch succeeds without a start command.
            if (transmissionUnitIDs == null) {
            	return true;
            }
            
            int[] transmissionUnitIDsArray = new int[transmissionUnitIDs.size()];
            for (int i = 0; i < transmissionUnitIDsArray.length; i++) {
            	transmissionUnitIDsArray[i] = ((Integer) transmissionUnitIDs.elementAt(i)).intValue();
            }
            
            // send initiate download/upload command
        	if (diskClientComm.sendOpenFileSubsriptionStart(transmissionUnitIDsArray, 30000) == null) {
        		
        		return false;
        	}
            
            return true;
            
        } catch (Exception e) {
        	e.printStackTrace();
        	return false;
        }
    }

    /**
     * Opens a single file for usage without dynamic loading.
     */
    public boolean openFileForUsage(long fileID, int timeout, boolean[] isFileIDNotExist) {
        
    	return openFileForUsage(fileID, timeout, isFileIDNotExist, false);
    }
    
    /**
     * isFileIDNotExist must be a non-null array of at least one element: its first slot is cleared
     * on entry and set to true when the server reports the file as not existing. A null array
     * throws inside the try and the method returns false.
     */
    public boolean openFileForUsage(long fileID, int timeout, boolean[] isFileIDNotExist, boolean dynamicLoading) {
    	
    	try {
            
            isFileIDNotExist[0] = false;
            long currentTime = System.currentTimeMillis();

            System.out.println("fileOpen 10: " + (System.currentTimeMillis() - currentTime));
            
            DiskClientDiskDataGroupUser diskDataGroupUser = null;
            diskDataGroupUser = this.getDiskDataGroupUser(fileID);
            if (diskDataGroupUser == null) {
            
                System.out.println("fileOpen 20 (new diskDataGroupUser): " + (System.currentTimeMillis() - currentTime));
                diskDataGroupUser = new DiskClientDiskDataGroupUser(this.providerDeviceID, fileID, this);
            }

            System.out.println("fileOpen 30: " + (System.currentTimeMillis() - currentTime));
            
            // Offline the file is opened from local data alone, and the user joins the list only
            // when registration finds usable data.
            if (!ConnectionWatcher.isOnline()) {

            	if (this.registerAppDiskData(diskDataGroupUser)) {
            		
            		this.addDiskDataGroupUser(diskDataGroupUser);
            	    return true;
            	}
            	return false;
            }

            System.out.println("fileOpen 40: " + (System.currentTimeMillis() - currentTime));
            
            DiskClientComm diskClientComm = this.diskClient.getDiskClientComm();
            if (diskClientComm == null) {

                return false;
            }

            System.out.println("fileOpen 50: " + (System.currentTimeMillis() - currentTime));
            
            DynamicTracking[] dynamicTrackings = null;
            // Dynamic loading sends one tracking entry: null when there is no reference disk data,
            // a new DynamicTracking(0L) when its cache file is complete, otherwise the receiver
            // tracking already recorded for it.
            if (dynamicLoading) {
            	
            	DiskData refDiskData = diskDataGroupUser.getDiskDataGroupAppsInterface().getReferenceDiskData();
            	if (refDiskData == null) {
            	    dynamicTrackings = new DynamicTracking[] { null };
            	} else {
            		if (refDiskData.isCacheDataFileComplete()) {
            			dynamicTrackings = new DynamicTracking[] { new DynamicTracking(0L) };
            		} else {
            			dynamicTrackings = new DynamicTracking[] { refDiskData.getDynamicTrackingManager().getReceiverDynamicTracking() };
            		}
            	}
            }
            
            // send subscription request
            DiskDataInstruction[] result = diskClientComm.sendOpenFileSubsriptionRequest(new long[] { fileID },
                    													                         new int[] { diskDataGroupUser.getDiskDataGroupAppsInterface().getCurrentFileVersionNumber() },
                										                                                 new int[] { 1 },
                										                                                 this.findReversableVersions(new DiskClientDiskDataGroupUser[] { diskDataGroupUser }),
                										                                                 timeout,
                										                                                 dynamicLoading,
                										                                                 dynamicTrackings);

            System.out.println("fileOpen 60: " + (System.currentTimeMillis() - currentTime));
            
            // A null reply terminates the user, including one that was already in the list.
            if (result == null) {
            	diskDataGroupUser.terminate();
            	return false;
            }
            
            // process subscription request response
            if (this.processOpenFileSubsriptionRequest(result[0], diskDataGroupUser, isFileIDNotExist)) {
            	
            	// When the reply names a transmission unit, the start command is sent and its
            	// result for that one unit becomes the return value; a null reply to the start
            	// fails the open.
            	if (result[0].getTransmissionRegistryUnitID() != Integer.MIN_VALUE) {
            		
                    // send initiate download/upload command
                	boolean[] resultStart = diskClientComm.sendOpenFileSubsriptionStart(new int[] { result[0].getTransmissionRegistryUnitID() }, 30000);
                	if (resultStart == null) {
                		
                        System.out.println("fileOpen 61: " + (System.currentTimeMillis() - currentTime));
                		return false;
                	} else {
                		
                        System.out.println("fileOpen 62: " + (System.currentTimeMillis() - currentTime));
                		System.out.println("fileOpen 63: " + (System.currentTimeMillis() - currentTime));
                		return resultStart[0];
                	}
            	} else {
                    
                    System.out.println("fileOpen 64: " + (System.currentTimeMillis() - currentTime));
            		return true;
            	}
            } else {
                System.out.println("fileOpen 68: " + (System.currentTimeMillis() - currentTime));
            	return false;
            }

        } catch (Exception e) {
        	e.printStackTrace();
        	return false;
        }
    }
    
    /**
     * Applies one subscription reply to its user and reports whether the file is usable. A device
     * or file ID mismatch throws and is caught, giving false. Reserved reference-version values
     * terminate the user and fail; one more registers local data as it is. Otherwise a first
     * version number of Integer.MIN_VALUE applies the instruction at once, and anything else
     * queues it for diskDataComplete.
     */
    private boolean processOpenFileSubsriptionRequest(DiskDataInstruction diskDataInstruction, DiskClientDiskDataGroupUser diskDataGroupUser, boolean[] isFileIDNotExist) {

        try {
    
            if (diskDataInstruction.getDeviceID() != diskDataGroupUser.getDeviceID()) {
                
                throw new Exception("INVALID Identifiers @#@#");
            } else if (diskDataInstruction.getFileID() != diskDataGroupUser.getFileID()) {
    
                throw new Exception("INVALID Identifiers @#@#");
                
            } else {

                // This reserved value is the one the log reports as a missing file; it also sets
                // the caller's flag when an array was given.
                if (diskDataInstruction.getReferenceVersion() == -2147483647) {

                    System.out.println("FILE_ID_NOT_EXIST FILE_ID_NOT_EXIST FILE_ID_NOT_EXIST");
                    System.out.println("FILE_ID_NOT_EXIST FILE_ID_NOT_EXIST FILE_ID_NOT_EXIST");
                    System.out.println("FILE_ID_NOT_EXIST FILE_ID_NOT_EXIST FILE_ID_NOT_EXIST");
                    if (isFileIDNotExist != null) {
                        
                        isFileIDNotExist[0] = true;
                    }
        	        diskDataGroupUser.terminate();
                    return false;
                    
                } else if (diskDataInstruction.getReferenceVersion() == -2147483646) {
                    
        	        diskDataGroupUser.terminate();
                    return false;
                    
                } else if (diskDataInstruction.getReferenceVersion() == -2147483642) {
                    
                    String parentdir = diskDataGroupUser.getDiskDataGroupAppsInterface().getFilepath();
                    if (parentdir != null) {
                        
                        long parentFileID = NameIDMapper.getNameIDMapper().getFileID(diskDataGroupUser.getDeviceID(), parentdir, null);
                        if (parentFileID != Long.MIN_VALUE) {
                            
                            DiskClientDiskDataGroupUser parent = this.getDiskDataGroupUser(parentFileID);
                            if (parent != null) {
                                
                                parent.getDiskDataGroupAppsInterface().fileOverheadInfoRemoveContentFileID(diskDataGroupUser.getFileID());
                            }
                        }
                    }
        	        diskDataGroupUser.terminate();
                    System.out.println("  ==> SUBSCRIPTION_REJECTED_DUE_TO_COPY_RIGHT_VIOLATION");
                    return false;
                }

                // The DRM rule extension is stored before branching, so every path that follows
                // keeps it.
                diskDataGroupUser.getDiskDataGroupAppsInterface().setDrmRuleFileExtention(diskDataInstruction.getDrmRuleFileExtention());
                // For this value no data is transferred; the file opens from what is stored
                // locally, provided registration finds usable data.
                if (diskDataInstruction.getReferenceVersion() == -2147483643) {
    
	            	if (this.registerAppDiskData(diskDataGroupUser)) {
	            		
	            		this.addDiskDataGroupUser(diskDataGroupUser);
	            	    return true;
	            	}
        	        diskDataGroupUser.terminate();
        	        return false;
                } else {

                	// A first version number of Integer.MIN_VALUE means nothing has to be
                	// received, so the instruction is performed at once and the user registered
                	// and added.
                	if (diskDataInstruction.getVersionNumbers()[0] == Integer.MIN_VALUE) {

                		if (diskDataGroupUser.getDiskDataGroupAppsInterface().performDiskDataInstruction(diskDataInstruction)) {
        	                
                            if (this.registerAppDiskData(diskDataGroupUser)) {
                                
                                this.addDiskDataGroupUser(diskDataGroupUser);
                                return true;
                            }
        	            }
        	            
        	        	diskDataGroupUser.terminate();
        	            return false;
                	} else {
                		
                		// For this value a local reference disk data whose version differs from
                		// the proposed first version is removed before the instruction is queued.
                		if (diskDataInstruction.getReferenceVersion() == -2147483645) {
                			
                			DiskData refDiskData = diskDataGroupUser.getDiskDataGroupAppsInterface().getReferenceDiskData();
                			if (refDiskData != null) {
	                    		
                				int proposedVerstionNumber = diskDataInstruction.getVersionNumbers()[0];
                				if (refDiskData.getVersionNumber() != proposedVerstionNumber) {
                				    
	                				diskDataGroupUser.getDiskDataGroupAppsInterface().removeDiskData(refDiskData.getDeviceID(),
                				                                                                 refDiskData.getFileID(),
                				                                                                 refDiskData.getVersionNumber(),
                				                                                                 refDiskData.getCodetype());
                				}
                			}
                		}
                		
                    	// Queued as this client's own, already-read instruction; diskDataComplete
                    	// performs it once the data arrives. The user is not added to the list on
                    	// this path.
                    	diskDataInstruction.setIsMe(true);
                    	diskDataInstruction.setIsRead(true);
                    	this.diskDataInstructionManager.addDiskDataInstruction(diskDataInstruction);
                        
                        return true;
                	}
                }
            }
        } catch (Exception e) {
            System.out.println("Error in processOpenFileSubsriptionRequest: " + e);
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * An entry with attribute 16 registers without any disk data. Any other entry needs final disk
     * data or, failing that, reference disk data; with neither it returns false and the client is
     * not told. Each success reports the group to the client and has it process the update.
     */
    private boolean registerAppDiskData(DiskDataGroupUser diskDataGroupUser) throws Exception {
        
        FileOverheadInfo fileOverheadInfo = diskDataGroupUser.getDiskDataGroupAppsInterface().getFileOverheadInfo();
        if ((fileOverheadInfo != null) && (fileOverheadInfo.fileAttribute == 16)) {
            
            this.diskClient.updateAppDiskData(diskDataGroupUser.getDiskDataGroupAppsInterface());
            this.diskClient.appDiskDataUpdate();
            return true;
            
        } else {
        
            DiskData diskData = diskDataGroupUser.getDiskDataGroupAppsInterface().getFinalDiskData();
            if (diskData == null) {
                
                diskData = diskDataGroupUser.getDiskDataGroupAppsInterface().getReferenceDiskData();
        	}
	        if (diskData != null) {
                
	    		this.diskClient.updateAppDiskData(diskDataGroupUser.getDiskDataGroupAppsInterface());
	    		this.diskClient.appDiskDataUpdate();
            	return true;
            } else {
            	
            	return false;
            }
        }
    }
    
    /**
     * Builds one element per user in the same order as the array, so the server can match them to
     * the file IDs sent alongside.
     */
    private Vector findReversableVersions(DiskDataGroupUser[] diskDataGroupUsers) {
    	
    	Vector result = new Vector(diskDataGroupUsers.length);
    	for (int i = 0; i < diskDataGroupUsers.length; i++) {
    		result.addElement(diskDataGroupUsers[i].getDiskDataGroupAppsInterface().getReversableFileVersionNumbers());
    	}
    	return result;
    }
    
    /**
     * Dispatches by message ID. Disk data updates go to the receiving process manager with this
     * manager as listener, -1 for the two following arguments, this device's comm ID and the
     * subscriber ID. An unknown ID gets an exception reply with an error text.
     */
    public void processIncomingDiskUpdate(Message subscriptionUpdateMessage, Message replyMessage) {
        
        if (subscriptionUpdateMessage.getMessageID() == DiskConstants.UPDATE_DISK_DATAS_REQUEST_MSG_ID_IN) {

            this.receivingProcessManager.receiveDiskDataUpdates(subscriptionUpdateMessage, replyMessage, (ReceivingProcessListener) this, this.diskDataInstructionManager, -1, -1, lorlelin.webTop.comm.CommManager.getCommManager().getDeviceID(), this.diskClient.getDiskClientComm().getSubscriberID());
            
        } else if (subscriptionUpdateMessage.getMessageID() == DiskConstants.SEND_FILE_OVERHEAD_INFO_UPDATE_MSG_ID_IN) {

            this.fileOverheadInfoUpdate(subscriptionUpdateMessage, replyMessage);

        } else if (subscriptionUpdateMessage.getMessageID() == DiskConstants.SEND_FILE_BINARY_DATA_UPDATE_MSG_ID_IN) {

            this.fileBinaryUpdate(subscriptionUpdateMessage, replyMessage);
            
        } else {
            
            replyMessage.setMessageID(DiskConstants.GENERAL_DISK_CLIENT_EXCEPTION_EXP);
            replyMessage.addParameterString("Error: Unknown update command");
        }
	    
    }
    
    /**
     * Answers each decoded instruction with a code in the reply, in the same order: 0 when no
     * group user exists for its file, 1 when its reference version equals the current file version
     * and it is queued, 2 when the versions differ. The user is found by file ID only; the
     * instruction's device ID is logged but not compared.
     */
    private void fileBinaryUpdate(Message subscriptionUpdateMessage, Message replyMessage) {

    	DiskClientDiskDataGroupUser tmpDiskClientDiskDataGroupUser = null;
    	DiskDataInstruction[] diskDataInstructions = UpdateDistributionBinary.decodeDiskDataInstructions(subscriptionUpdateMessage);
        int[] responseCode = new int[diskDataInstructions.length];
        System.out.println("fileBinaryUpdate fileBinaryUpdate fileBinaryUpdate 10 " + diskDataInstructions.length);
    	for (int i = 0; i < diskDataInstructions.length; i++) {
    		
            System.out.println("fileBinaryUpdate fileBinaryUpdate fileBinaryUpdate 21 " + diskDataInstructions[i].getDeviceID());
            System.out.println("fileBinaryUpdate fileBinaryUpdate fileBinaryUpdate 22 " + diskDataInstructions[i].getFileID());
            System.out.println("fileBinaryUpdate fileBinaryUpdate fileBinaryUpdate 23 " + diskDataInstructions[i].getReferenceVersion());
            // The log loop reads getCodeTypes() with the index of getVersionNumbers(), so both
            // arrays are expected to have the same length.
            for (int j = 0; j < diskDataInstructions[i].getVersionNumbers().length; j++) {
                
                System.out.println("fileBinaryUpdate fileBinaryUpdate fileBinaryUpdate 24 -- " + diskDataInstructions[i].getVersionNumbers()[j]);
                System.out.println("fileBinaryUpdate fileBinaryUpdate fileBinaryUpdate 25 -- " + diskDataInstructions[i].getCodeTypes()[j]);
            }
            System.out.println("fileBinaryUpdate fileBinaryUpdate fileBinaryUpdate 26 " + diskDataInstructions[i].getVersionNumberUponCompletion());
            
        	tmpDiskClientDiskDataGroupUser = this.getDiskDataGroupUser(diskDataInstructions[i].getFileID());
        	if (tmpDiskClientDiskDataGroupUser == null) {
                responseCode[i] = 0;
            } else if (diskDataInstructions[i].getReferenceVersion() == tmpDiskClientDiskDataGroupUser.getDiskDataGroupAppsInterface().getCurrentFileVersionNumber()) {
                responseCode[i] = 1;
                // Marked as not own and not read, unlike the instructions queued when this client
                // opens a subscription.
                diskDataInstructions[i].setIsMe(false);
                diskDataInstructions[i].setIsRead(false);
            	this.diskDataInstructionManager.addDiskDataInstruction(diskDataInstructions[i]);
                
            } else {
                responseCode[i] = 2;
        		System.out.println("RESPONSE_CODE_SEND_FULL_UPDATE: " + diskDataInstructions[i].getReferenceVersion() + tmpDiskClientDiskDataGroupUser.getDiskDataGroupAppsInterface().getCurrentFileVersionNumber());
            }
    	}
    	
    	replyMessage.setMessageID(DiskConstants.SEND_FILE_BINARY_DATA_UPDATE_MSG_ID_OUT);
    	replyMessage.addParameterIntArray(responseCode);
    }
    
    /**
     * Applies each decoded item for the provider device; items for other devices are skipped. With
     * a group user present it handles rename, delete, overhead change, new file and sync failure;
     * without one it handles delete, new file, new directory and sync failure. Other action codes
     * are ignored, results are only logged, and the reply ID is set with no per-item status.
     */
    private void fileOverheadInfoUpdate(Message subscriptionUpdateMessage, Message replyMessage) {
        
        Vector vector = UpdateDistribution.decodeUpdateItems(subscriptionUpdateMessage);
        UpdateItem updateItem = null;
        DiskClientDiskDataGroupUser tmpDiskClientDiskDataGroupUser = null;

        for (int i = 0; i < vector.size(); i++) {
        
            System.out.println("fileOverheadInfoUpdate fileOverheadInfoUpdate fileOverheadInfoUpdate: " + i + "/" + vector.size());
            updateItem = (UpdateItem) vector.elementAt(i);
        	
            System.out.println("fileOverheadInfoUpdate fileOverheadInfoUpdate 1: " + i + "/" + updateItem.getDeviceID());
            System.out.println("fileOverheadInfoUpdate fileOverheadInfoUpdate 2: " + i + "/" + updateItem.getFileID());
            System.out.println("fileOverheadInfoUpdate fileOverheadInfoUpdate 3: " + i + "/" + updateItem.getActionCode());
            System.out.println("fileOverheadInfoUpdate fileOverheadInfoUpdate 4: " + i + "/" + updateItem.getSubcriberDeviceID());
            System.out.println("fileOverheadInfoUpdate fileOverheadInfoUpdate 5: " + i + "/" + updateItem.getSubcriberInternalDeviceID());
            
            if (updateItem.getDeviceID() == this.providerDeviceID) {
            	
                tmpDiskClientDiskDataGroupUser = this.getDiskDataGroupUser(updateItem.getFileID());
                if (tmpDiskClientDiskDataGroupUser != null) {

                    switch (updateItem.getActionCode()) {
                    
                    case UpdateItem.ACTION_CODE_RENAME:
                        boolean processRename = processRename(tmpDiskClientDiskDataGroupUser.getDiskDataGroupAppsInterface(), updateItem.newNames);
                        System.out.println("Remote rename Remote rename Remote rename1: " + processRename);
                        break;
                        
                    case UpdateItem.ACTION_CODE_DELETE:
                        boolean processDelete = processDelete(tmpDiskClientDiskDataGroupUser.getDiskDataGroupAppsInterface(), updateItem);
                        System.out.println("Remote delete Remote delete Remote delete1: " + processDelete);
                        break;
                        
                    case UpdateItem.ACTION_CODE_OVERHEAD_CHANGE:
                        boolean processAttributeChange = processAttributeChange(tmpDiskClientDiskDataGroupUser.getDiskDataGroupAppsInterface(), updateItem);
                        System.out.println("Remote attrChange Remote attrChange Remote attrChange1: " + processAttributeChange);
                        break;
                        
                    case UpdateItem.ACTION_CODE_ADD_NEW_FILE:
                        boolean processAddNewFile = processAddNewFile(tmpDiskClientDiskDataGroupUser.getDiskDataGroupAppsInterface(), updateItem);
                        System.out.println("Remote addNewFile Remote addNewFile Remote addNewFile1: " + processAddNewFile);
                        break;
        		        
                    case UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_WITH_BACK_UP:
                    case UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_NO_BACK_UP:
                        boolean processMasterSyncStatusUpdate = processMasterSyncStatusUpdate(updateItem);
                        System.out.println("Remote masterSyncStat Remote masterSyncStat Remote masterSyncStat1: " + processMasterSyncStatusUpdate);
                        break;
                    }
                } else {
    
                    // Rename and overhead change need a loaded user and are dropped here, while a
                    // new directory is created only when no user exists for its ID.
                    switch (updateItem.getActionCode()) {
    
                    case UpdateItem.ACTION_CODE_DELETE:
                        boolean processDelete = processDelete(null, updateItem);
                        System.out.println("Remote delete Remote delete Remote delete2: " + processDelete);
                        break;
                        
                    case UpdateItem.ACTION_CODE_ADD_NEW_FILE:
                        boolean processAddNewFile = processAddNewFile(null, updateItem);
                        System.out.println("Remote addNewFile Remote addNewFile Remote addNewFile2: " + processAddNewFile);
                        break;
                        
                    case UpdateItem.ACTION_CODE_ADD_NEW_DIRECTORY:
                        boolean processAddNewDirectory = processAddNewDirectory(updateItem);
                        System.out.println("Remote addNewDir Remote addNewDir Remote addNewDir2: " + processAddNewDirectory);
                        break;

                    case UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_WITH_BACK_UP:
                    case UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_NO_BACK_UP:
                        boolean processMasterSyncStatusUpdate = processMasterSyncStatusUpdate(updateItem);
                        System.out.println("Remote masterSyncStat Remote masterSyncStat Remote masterSyncStat2: " + processMasterSyncStatusUpdate);
                        break;
                    }
                }
            }
        }
        
        replyMessage.setMessageID(DiskConstants.SEND_FILE_OVERHEAD_INFO_UPDATE_MSG_ID_OUT);
    }

    /**
     * Shows a failure message for the file only when the device matches and both parts of its
     * mapped name, path and filename, are non-null. Both sync-failure action codes lead to the
     * same display call, with the code passed on; they differ only in the log line.
     */
    private boolean processMasterSyncStatusUpdate(UpdateItem updateItem) {
        
        try {
            System.out.println("  ()>> processMasterSyncStatusUpdate fail 10: " + updateItem.getDeviceID());
            if (this.providerDeviceID != updateItem.getDeviceID()) {
                return false;
            }

            String[] filename = NameIDMapper.getNameIDMapper().getFilename(updateItem.getDeviceID(), updateItem.getFileID());
            if (filename == null) {
                return false;
            }
            if (filename[0] == null) {
                return false;
            }
            if (filename[1] == null) {
                return false;
            }
            
            StatusMessenger.displayFailMessage(filename[1], updateItem.getActionCode());
            if (updateItem.getActionCode() == UpdateItem.ACTION_CODE_MASTER_SYNC_FAIL_WITH_BACK_UP) {
                
                System.out.println("  ()>> processMasterSyncStatusUpdate fail 20: with backup - " + updateItem.getActionCode());
                
            } else {

                System.out.println("  ()>> processMasterSyncStatusUpdate fail 30: NO backup - " + updateItem.getActionCode());
            }
            
            return true;

        } catch (Throwable e) {
            
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates a group user for the item's ID and a directory named by the first new name, adds the
     * user only once creation succeeded, reports it to the client and notifies SMB with the
     * group's path.
     */
    private boolean processAddNewDirectory(UpdateItem updateItem) {
        try {
            
            DiskClientDiskDataGroupUser newDiskDataGroupUser = new DiskClientDiskDataGroupUser(this.providerDeviceID, updateItem.getFileID(), this);
            if (newDiskDataGroupUser == null) {
                
                return false;
            }
            DiskDataGroupAppsInterface diskDataGroup = newDiskDataGroupUser.getDiskDataGroupAppsInterface();
            if (!diskDataGroup.createNewDirectory(updateItem.newNames[0], false)) {

                return false;
            }

            this.addDiskDataGroupUser(newDiskDataGroupUser);
            
            this.diskClient.updateAppDiskData(diskDataGroup);
            
            SMBNotifier.get().notifyAddNewDirectory(this.diskClient, diskDataGroup.getFilepath());
            
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Builds overhead info from the item's new names, size, attribute, date and content IDs. With
     * no loaded group a new user is created, filled, added and mapped in the name mapper; with a
     * loaded group only its overhead info is replaced. The file is then added to its parent's
     * content list when the parent is loaded, reported to the client and announced to SMB.
     */
    private boolean processAddNewFile(DiskDataGroupAppsInterface diskDataGroup, UpdateItem updateItem) {
        
        try {
            
            FileOverheadInfo fileOverheadInfo = new FileOverheadInfo();
            fileOverheadInfo.path = updateItem.newNames[0];
            fileOverheadInfo.filename = updateItem.newNames[1];
            fileOverheadInfo.fileID = updateItem.getFileID();
            fileOverheadInfo.fileSize = updateItem.newFileSize;
            fileOverheadInfo.fileAttribute = updateItem.fileAttribute;
            fileOverheadInfo.lastModifiedDate = updateItem.lastModifiedDate;
            fileOverheadInfo.contentFileIDs = updateItem.contentFileIDs;

            if (diskDataGroup == null) {
                DiskClientDiskDataGroupUser newDiskDataGroupUser = new DiskClientDiskDataGroupUser(this.providerDeviceID, updateItem.getFileID(), this);
                diskDataGroup = newDiskDataGroupUser.getDiskDataGroupAppsInterface();
                diskDataGroup.setFileOverheadInfo(fileOverheadInfo);
                
                this.addDiskDataGroupUser(newDiskDataGroupUser);
                NameIDMapper.getNameIDMapper().set(updateItem.getDeviceID(), updateItem.getFileID(), updateItem.newNames[0], updateItem.newNames[1]);

            } else {

                diskDataGroup.setFileOverheadInfo(fileOverheadInfo);
            }
            
	                System.out.println("HEllo processAddNewFile TTTTTTT 10: " + diskDataGroup.getDeviceID());
	                System.out.println("HEllo processAddNewFile TTTTTTT 20: " + diskDataGroup.getFileID() + ":" + updateItem.getFileID());
	                System.out.println("HEllo processAddNewFile TTTTTTT 30: " + diskDataGroup.isNewFile());
            
            DiskClientDiskDataGroupUser diskDataGroupUser = this.getDiskDataGroupUser(updateItem.parentFileID);
            if (diskDataGroupUser != null) {
            	diskDataGroupUser.getDiskDataGroupAppsInterface().fileOverheadInfoAddNewContentFileID(updateItem.getFileID());
            }
            
            this.diskClient.updateAppDiskData(diskDataGroup);
            
            SMBNotifier.get().notifyAddNewFile(this.diskClient, diskDataGroup.getFilepath(), diskDataGroup.getFilename());
            
        } catch (Throwable e) {
            System.out.println("Error  in processAddNewFile: " + e);
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Returns true without renaming when the normalized new path and name equal the current ones
     * case-insensitively, two null filenames counting as equal; e.g. current "/a", "x.txt" and new
     * {"/A", "X.TXT"}. Null names, a null current path or a pending local rename give false. The
     * normalized path is written back into the item's array.
     */
    private boolean processRename(DiskDataGroupAppsInterface diskDataGroup, String[] newNames) {
        
        try {
            
            if (newNames == null) {
                
                return false;
            }

            if (newNames[0] == null) {

                return false;
            }
            
            if (diskDataGroup.getFilepath() == null) {
                
                return false;
            }
            
            newNames[0] = NameIDMapper.convertFilename(newNames[0]);
            
            if (newNames[0].equalsIgnoreCase(diskDataGroup.getFilepath())) {
                
                if (newNames[1] == null) {

                    if (diskDataGroup.getFilename() == null) {
                        
                        return true;
                    }
                    
                } else {

                    if (diskDataGroup.getFilename() != null) {

                        if (newNames[1].equalsIgnoreCase(diskDataGroup.getFilename())) {
                            
                            return true;
                        }
                    }
                }
            }
            
            // A pending local rename takes precedence, so the remote rename is not applied.
            if (this.diskClient.isRegisteredForRename(diskDataGroup.getFileID())) {
                
                return false;
            }
            
            String[] oldNames = new String[] { diskDataGroup.getFilepath(), diskDataGroup.getFilename() };
            boolean status = diskDataGroup.renameFile(newNames, false, null);

            // SMB is notified of the old and new names whatever renameFile returned.
            SMBNotifier.get().notifyRename(this.diskClient, oldNames, newNames);

            return status;
            
        } catch (Throwable e) {
            
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * With a loaded group the delete goes through it; otherwise a temporary user, not added to the
     * list, is built to perform it. In both cases SMB is notified whatever deleteFile returned,
     * and the delete's status is returned.
     */
    private boolean processDelete(DiskDataGroupAppsInterface diskDataGroup, UpdateItem updateItem) {
        
        try {
            
            if (this.providerDeviceID != updateItem.getDeviceID()) {
                
                return false;
            }
            
            boolean status = false;
            if (diskDataGroup != null) {
                
                status = diskDataGroup.deleteFile(false);

                SMBNotifier.get().notifyDelete(this.diskClient, diskDataGroup.getFilepath(), diskDataGroup.getFilename());
                return status;
            }
            

            DiskClientDiskDataGroupUser newDiskDataGroupUser = new DiskClientDiskDataGroupUser(this.providerDeviceID, updateItem.getFileID(), this);
            if (newDiskDataGroupUser == null) {
                
                return false;
            }

            diskDataGroup = newDiskDataGroupUser.getDiskDataGroupAppsInterface();
            status = diskDataGroup.deleteFile(false);

            SMBNotifier.get().notifyDelete(this.diskClient, diskDataGroup.getFilepath(), diskDataGroup.getFilename());
            
            return status;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Only the size and the last-modified date are copied from the item into the existing overhead
     * info; the attribute field is left as it was. Missing overhead info gives false.
     */
    private boolean processAttributeChange(DiskDataGroupAppsInterface diskDataGroup, UpdateItem updateItem) {
        
        try {
            
            FileOverheadInfo fileOverheadInfo = diskDataGroup.getFileOverheadInfo();
            if (fileOverheadInfo == null) {
                
                return false;
            }
            
            fileOverheadInfo.fileSize = updateItem.newFileSize;
            fileOverheadInfo.lastModifiedDate = updateItem.lastModifiedDate;
            diskDataGroup.setFileOverheadInfo(fileOverheadInfo);
            
            SMBNotifier.get().notifyAttributeChange(this.diskClient, diskDataGroup.getFilepath(), diskDataGroup.getFilename());
            
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    // ReceivingProcessListener methods
    
    public DiskDataGroupUser getDiskDataGroupUser(long deviceID, long fileID) {

        // Callbacks for any other device get null, as in the other listener methods.
        if (deviceID != this.providerDeviceID) {
            return null;
        }

        return this.getDiskDataGroupUser(fileID);
    }
    
    public DiskData getRefereceDiskData(long deviceID, long fileID) {

        if (deviceID != this.providerDeviceID) {
            
            return null;
        }

        DiskClientDiskDataGroupUser diskDataGroupUser = this.getDiskDataGroupUser(fileID);
        if (diskDataGroupUser == null) {
            
            return null;
        }
        
        DiskDataGroupAppsInterface diskDataGroup = diskDataGroupUser.getDiskDataGroupAppsInterface();
        if (diskDataGroup == null) {
        	
        	return null;
        }
        
        return diskDataGroup.getReferenceDiskData();
    }
    
    /**
     * Returns the DiskData an incoming transmission writes into, adding a group user when the file
     * has none. An existing DiskData for the same version and code type is reused; otherwise a new
     * one gets a fresh cache file and is added to the group. Null is returned for another device,
     * when the cache file cannot be created, or on any error.
     */
    public DiskData getDiskData(DiskDataGroupTransmissionObject groupTransmission, DiskDataTransmissionObject transmission) {
        
        try {

            if (groupTransmission.deviceID != this.providerDeviceID) {
                
                return null;
            }
    
            DiskClientDiskDataGroupUser diskDataGroupUser = this.getDiskDataGroupUser(groupTransmission.fileID);
            if (diskDataGroupUser == null) {
                
                diskDataGroupUser = new DiskClientDiskDataGroupUser(groupTransmission.deviceID, groupTransmission.fileID, this);
                this.addDiskDataGroupUser(diskDataGroupUser);
            }
            
            int versionNumber = transmission.versionNumber;
            int codeType = transmission.codeType;
            
            DiskData diskData = diskDataGroupUser.getDiskDataGroupAppsInterface().getDiskData(versionNumber, codeType);
            if (diskData != null) {
                
                return diskData;
            }
            
            diskData = new DiskData();
            diskData.init(groupTransmission.deviceID, groupTransmission.fileID, versionNumber, codeType, transmission.totalSize);
            
            long nextSequence = CacheManager.getCacheManager().getNextSequence();
            // The cache file name is built from device ID, file ID and the new sequence; any file
            // already at that name is deleted first so createNewFile can succeed with an empty
            // file.
            File file = new File(DiskData.getCacheDataLocation() + "/" + CacheOperations.constructCacheFileName(diskData.getDeviceID(), diskData.getFileID(), nextSequence));
    		file.delete();
    		
    		if (file.createNewFile()) {

    			diskData.setStorageSequence(nextSequence);
    			
    			// Only reference disk data received with dynamic loading gets receiver tracking,
    			// sized to the transmission's total size and added only if none exists yet.
    			if (transmission.isDynamicLoading && diskData.isReferenceDiskData()) {

    			    System.out.println("Dynamic Dynamic Dynamic Dynamic Dynamic");
    				if (diskData.getDynamicTrackingManager().getReceiverDynamicTracking() == null) {
    					diskData.getDynamicTrackingManager().addReceiverDynamicTracking(new DynamicTracking(transmission.totalSize));
    				}
    			} else {
    			    
    			    System.out.println("Static Static Static static Static Static");
    			}
    			
    			diskDataGroupUser.getDiskDataGroupAppsInterface().addDiskData(diskData);
    		} else {
    		    
    			return null;
    		}
            
            if (diskData.isReferenceDiskData()) {

            	// keep only the newest version of the code type 1 disk data
            	DiskData[] allDiskData = diskDataGroupUser.getDiskDataGroupAppsInterface().getDiskData(1);
            	if ((allDiskData != null) && (allDiskData.length > 1)) {
            		
            		// The highest version number among the code type 1 disk data is found first;
            		// each other version is then removed, e.g. versions [2, 5, 4] keep 5 and
            		// remove 2 and 4. A failed removal is logged and the rest continue.
            		int i = Integer.MIN_VALUE;
            		for (int k = 0; k < allDiskData.length; k++) {
            		    if (allDiskData[k].getVersionNumber() > i) {
            		        i = allDiskData[k].getVersionNumber();
            		    }
            		}
            		
            		for (int k = 0; k < allDiskData.length; k++) {

            		    if (allDiskData[k].getVersionNumber() != i) {

            		        try {
	                		    diskDataGroupUser.getDiskDataGroupAppsInterface().removeDiskData(allDiskData[k].getDeviceID(),
	                                    								                                                              allDiskData[k].getFileID(),
	                                    								                                                              allDiskData[k].getVersionNumber(),
	                                    								                                                              allDiskData[k].getCodetype()
	                		    																								  );
            		        } catch (Exception e) {
            		            e.printStackTrace();
            		        }
            		    }
            		}
            		
                    return diskData;
            	}
            }
            
            return diskData;
        } catch (Throwable e) {
            System.out.println("Error in processDiskDataUpdate: " + e);
            e.printStackTrace();
        }
        
    	return null;
    }

    /**
     * Outcome depends on whether a group user and a queued instruction exist for the file.
     * Neither: nothing. Instruction only: it is discarded. User only: cache size recalculated and
     * receiving process removed. Both: once the instruction is complete, the receiving process is
     * removed, the instruction performed and discarded, and for code type 1 data the client
     * refreshed; the cache size is then recalculated and SMB notified.
     */
    public void diskDataComplete(DiskData diskData) {
        try {
            
            if (diskData.getDeviceID() != this.providerDeviceID) {

                return;
            }
            
            System.out.println("diskDataUpdate YYY HHH YYY (CC) : " + diskData.getDeviceID() + ":" + diskData.getFileID() + ":" + diskData.getVersionNumber() + ":" + diskData.getCodetype());
            
            DiskDataGroupUser diskDataGroupUser = this.getDiskDataGroupUser(diskData.getFileID());
            DiskDataInstruction diskDataInstruction = this.diskDataInstructionManager.getDiskDataInstruction(diskData.getDeviceID(), diskData.getFileID());
            if ((diskDataGroupUser == null) && (diskDataInstruction == null)) {
                return;
                
            } else if ((diskDataGroupUser == null) && (diskDataInstruction != null)) {
                
            	this.diskDataInstructionManager.removeDiskDataInstruction(diskDataInstruction);
                return;
                
            } else if ((diskDataGroupUser != null) && (diskDataInstruction == null)) {
                
                diskDataGroupUser.getDiskDataGroupAppsInterface().recalculateTotalCacheSize();
            	this.receivingProcessManager.removeReceivingProcess(this.providerDeviceID, diskData.getFileID());
                return;
            }

            if (diskDataGroupUser.getDiskDataGroupAppsInterface().isDiskDataInstructionComplete(diskDataInstruction)) {

            	// The receiving process is removed before the instruction is performed, so no
            	// further data arrives for the file while it is applied.
            	this.receivingProcessManager.removeReceivingProcess(diskDataInstruction.getDeviceID(), diskDataInstruction.getFileID());

                System.out.println("DiskDataInstructions Complete !!!!!!!!!!!!!!!!!! 10*:");
            	boolean performDiskDataInstruction = diskDataGroupUser.getDiskDataGroupAppsInterface().performDiskDataInstruction(diskDataInstruction);
            	
            	System.out.println("DiskDataInstructions Complete !!!!!!!!!!!!!!!!!! 20: " + performDiskDataInstruction);
                
            	// The instruction is discarded whether or not performing it succeeded.
            	this.diskDataInstructionManager.removeDiskDataInstruction(diskDataInstruction);
                System.out.println("DiskDataInstructions Complete !!!!!!!!!!!!!!!!!! 30:");
            	
                if (performDiskDataInstruction) {

                    if (diskData.getCodetype() == 1) {
                    
        		        System.out.println("DiskDataInstructions Complete !!!!!!!!!!!!!!!!!! 40:");
	            		this.diskClient.updateAppDiskData(diskDataGroupUser.getDiskDataGroupAppsInterface());
	            		this.diskClient.appDiskDataUpdate();
                        System.out.println("DiskDataInstructions Complete !!!!!!!!!!!!!!!!!! 50: " + diskData.getVersionNumber() );
                    }
                    
                }
                
                
                 System.out.println("DiskDataInstructions Complete !!!!!!!!!!!!!!!!!! 60:");
            }
            
            // Runs for both complete and still-incomplete instructions, so cache size and SMB
            // attributes follow every finished piece of data.
            diskDataGroupUser.getDiskDataGroupAppsInterface().recalculateTotalCacheSize();
            
            SMBNotifier.get().notifyAttributeChange(this.diskClient,
                                                    diskDataGroupUser.getDiskDataGroupAppsInterface().getFilepath(),
                                                    diskDataGroupUser.getDiskDataGroupAppsInterface().getFilename());
                
            System.out.println("DiskDataInstructions Complete !!!!!!!!!!!!!!!!!! 80:");
        } catch (Exception e) {
            System.out.println("Error in diskDataComplete: " + e);
            e.printStackTrace();
        }
        
    }

    public void diskDataUpdate(DiskData diskData) {
        
        // Only signals progress on the DiskData; no instruction is checked or applied until
        // diskDataComplete.
        diskData.signalReferenceDiskDataUpdate();

        System.out.println("diskDataUpdate YYY HHH YYY : " + diskData.getDeviceID() + ":" + diskData.getFileID() + ":" + diskData.getVersionNumber() + ":" + diskData.getCodetype());
        
    }
    
    // specific methods
    public DiskDataGroupAppsInterface internalLoadDiskDataGroup(long fileID) {
        
        // Get-or-create: a missing group user is created and added, and its apps interface is
        // returned; any exception gives null.
        try {
            
            DiskClientDiskDataGroupUser diskDataGroupUser = this.getDiskDataGroupUser(fileID);
            if (diskDataGroupUser == null) {
            
                diskDataGroupUser = new DiskClientDiskDataGroupUser(this.providerDeviceID, fileID, this);
                this.addDiskDataGroupUser(diskDataGroupUser);
            }

            return diskDataGroupUser.getDiskDataGroupAppsInterface();
            
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
