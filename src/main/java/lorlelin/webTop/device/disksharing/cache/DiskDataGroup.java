/*
 * Keeps the cached copies of one shared file or directory, identified by a device ID and a file
 * ID, as a list of DiskData entries, and saves the whole group through CacheManager after most
 * changes. The code treats codetype 1 as the full reference copy and 2 as the deltas it chains for
 * updates. It creates codetype 3 for inverse deltas and codetype 0 for a final copy. Applying
 * deltas to the reference yields a new codetype-1 entry. Subscriber queries get either the whole
 * reference or the delta chain from their version, and the device side writes the new reference
 * back over the original file through a temporary copy and renames. FileOverheadInfo (path, size,
 * attributes, child IDs) is kept here too, and parent groups' child lists are edited on create,
 * rename, mark and delete.
 */
package lorlelin.webTop.device.disksharing.cache;

import com.drabedor.server.filesys.FileName;

import java.io.File;
import java.io.Serializable;
import java.util.Vector;

import lorlelin.util.b.IntVector;
import lorlelin.util.b.LongVector;
import lorlelin.util.g.LoggingFlags;
import lorlelin.webTop.device.disksharing.util.diskDataOperations.DiskDataGroupQueryResult;
import lorlelin.webTop.device.disksharing.util.diskDataOperations.DiskDataInstruction;
import lorlelin.webTop.device.disksharing.util.drm.tracking.rule.Rule;
import lorlelin.webTop.device.disksharing.util.drm.tracking.rule.RuleManager;

/**
 * Serialized as a whole by CacheManager. Field initializers do not run on deserialization, so
 * after a restore the transient fields hold Java defaults: lastAccessTime is 0, and
 * abortFileOperation and diskDataGroupUser are null. getAbortFileOperation and
 * updateLastAccessTime are written to cope with that.
 */
public class DiskDataGroup implements Serializable, DiskDataGroupAppsInterface{
  /**
   * Fixed stream identifier; changing it makes groups saved earlier unreadable by Java
   * serialization.
   */
  static final long serialVersionUID = -7038491313110420254L;
  private long deviceID       = -1;
  private long fileID         = -1;
  /**
   * Raw Vector of DiskData entries, created with capacity 3 and growth 3. finalTermination sets it
   * to null, and getDiskDataCount and compactCache check for that.
   */
  private Vector diskDatas    = null;
  /**
   * Object currently using this group. It is told to reset its random access file, to change file
   * ID, or to release. It is never serialized, so it must be set again after a restore.
   */
  private transient DiskDataGroupUserInterface diskDataGroupUser = null;
  /**
   * Last time written to NameIDMapper. It throttles updateLastAccessTime, and a value of -1 or 0
   * makes the first call record.
   */
  private transient long lastAccessTime   = -1;
  /**
   * Persisted with the group. It holds each subscriber's current version, access time and
   * data-subscription flag, which the query, compaction and device-side code read and update.
   */
  private DiskDataGroupSubscriberManager diskDataGroupSubscriberManager = null;

  /**
   * Counter handed out by getNextSequenceVersion as version numbers for new reference copies. It
   * starts at a random value so different groups rarely begin at the same number.
   */
  private int  sequenceVersion   = -1;
  /**
   * Created lazily and shared by the copy loops. Another thread's call to abortFileOperation sets
   * its flag, which makes the running copy retry.
   */
  private transient AbortFileOperation abortFileOperation = null;
  /**
   * Static, so one lock guards the lazy creation for every group.
   */
  private static final Object abortFileOperationLock = new Object();
  /**
   * Null until obtainLocalFileOverheadInfo, createNewDirectory or setFileOverheadInfo fills it.
   * The getters return null while it is empty.
   */
  private FileOverheadInfo fileOverheadInfo = null;
  private boolean isNewFile          = false;
  private boolean isMarkForDeletion  = false;
  /**
   * Set when the original file changed on disk outside this code. While true, delta updates leave
   * the original file and the final copy alone, and internalRemoveAllDiskDatasExceptOne keeps the
   * final entry.
   */
  private boolean isNeedSynced       = false;
  /**
   * Key handed to RuleManager.getTrackingRule when copying into the original file. The empty
   * default is passed as is.
   */
  private String  drmRuleFileExtention = "";
  /**
   * Modified time and length last seen for the original file. isOriginalFileAttributesChanges
   * compares against it so that writes made here are not taken for outside changes.
   */
  private FileAttributes recentOriginalFileAttributes = null;
  
  /**
   * Persists the new group at once through init. It throws if CacheManager refuses to store it.
   */
  public DiskDataGroup(long deviceID, long fileID)throws Exception{
    init(deviceID,  fileID);
  }
  private void init(long deviceID, long fileID)throws Exception{
    diskDatas         = new Vector(3,3);
    this.deviceID     = deviceID;
    this.fileID       = fileID;
    // Math.random is in [0,1), so the start lies in 0..1999999999.
    sequenceVersion   = (int)(2000000000 * Math.random());
    diskDataGroupSubscriberManager = new DiskDataGroupSubscriberManager();
    // Stored last, once every field that gets written is set.
    store();
  }
  /**
   * The field is transient and starts null after deserialization, so it is created on first use
   * under the shared static lock.
   */
  private AbortFileOperation getAbortFileOperation(){
    synchronized(abortFileOperationLock){
      if (abortFileOperation == null){
        abortFileOperation = new AbortFileOperation();
      }
      return abortFileOperation;
    }
  }
  /**
   * Records at most once per 300000 ms. Example: last recorded at 1,000,000, a call at 1,200,000
   * differs by 200,000 and is skipped, while one at 1,400,000 records. Math.abs makes a clock that
   * moved backwards by more than five minutes also trigger a record.
   */
  public synchronized void updateLastAccessTime(){
    //record at most once every 5 minutes
    if(Math.abs(System.currentTimeMillis() - lastAccessTime) > 5*60*1000){
      lastAccessTime = System.currentTimeMillis();
      NameIDMapper.getNameIDMapper().cacheAccessTimeChanges(deviceID, fileID, lastAccessTime);
    }
  }
  /**
   * Sums getCurrentTotalFileSize over all entries and reports the total to NameIDMapper. A
   * negative sum is reported as 0. Called after each add or remove so the mapper's size figure
   * follows the list.
   */
  public synchronized void recalculateTotalCacheSize(){
    long newTotal = 0;
    for(int i = 0; i < diskDatas.size(); i ++){
      newTotal += ((DiskData)diskDatas.elementAt(i)).getCurrentTotalFileSize();
    }
    if(newTotal < 0){
      newTotal = 0;
    }
    NameIDMapper.getNameIDMapper().cacheSizeChanges(deviceID, fileID, newTotal);
  }
  public synchronized boolean isNewFile(){
    return isNewFile;
  }
  /**
   * Stores even when the value is unchanged.
   */
  public synchronized void setNewFile(boolean newFileL)throws Exception{
    isNewFile = newFileL;
    store();
  }
  public synchronized String getDrmRuleFileExtention(){
    return drmRuleFileExtention;
  }
  /**
   * A null or case-insensitively equal value returns without storing, so repeated calls with the
   * same extension cost nothing.
   */
  public synchronized void setDrmRuleFileExtention(String drmRuleFileExtentionL)throws Exception{
    if(drmRuleFileExtentionL == null){
      return;
    }
    if(drmRuleFileExtention.equalsIgnoreCase(drmRuleFileExtentionL)){
      return;
    }
    drmRuleFileExtention = drmRuleFileExtentionL;
    store();
  }
  public synchronized boolean isNeedSynced(){
        return isNeedSynced;
  }
  /**
   * Stores only when the flag actually changes.
   */
  public synchronized void setIsNeedSynced(boolean isNeedSyncedL)throws Exception{
        if(isNeedSynced == isNeedSyncedL){
          return;
        }
        isNeedSynced = isNeedSyncedL;
        store();
  }
  public synchronized boolean isMarkForDeletion(){
    return isMarkForDeletion;
  }
  /**
   * Not synchronized, so the abort flag can be reached while another thread holds this group's
   * lock inside a copy loop. The loops in the copy methods react by retrying.
   */
  public void abortFileOperation(){
    getAbortFileOperation().abort();
  }
  /**
   * Wraps past 2000000000 back to 1. Example: at 1999999999 it returns 2000000000, and the next
   * call makes 2000000001 and returns 1. Each call stores the group so a restart does not reuse a
   * number.
   */
  public synchronized int getNextSequenceVersion()throws Exception{
    sequenceVersion ++;
    if(sequenceVersion > 2000000000){
      sequenceVersion = 1;
    }
    store();
    return sequenceVersion;
  }
  /**
   * With isStore true it only saves the group. With false it detaches the user, deletes every
   * cache file and removes the stored group from CacheManager. Either way the entry list is then
   * cleared and set to null, so entry methods that index diskDatas should not be called
   * afterwards.
   */
  public void finalTermination(boolean isStore){
    if(isStore){
      try{
        store();
      }catch(Exception e){
        e.printStackTrace();
      }
    }else{
      try{
        // The user is released first so it stops touching cache files before they are deleted.
        if (diskDataGroupUser != null){
          diskDataGroupUser.releaseDiskDataGroup();
        }
      }catch(Exception e){
        e.printStackTrace();
      }
      try{
        internalRemoveAllDiskDatas();
      }catch(Exception e){
        e.printStackTrace();
      }
      CacheManager.getCacheManager().deleteDiskDataGroup(deviceID, fileID);
    }
    if(diskDatas != null){
      diskDatas.removeAllElements();
      diskDatas = null;
    }
  }
  /**
   * Terminates every entry and deletes its cache file. A delete failure is printed, and the loop
   * moves on to the other entries.
   */
  private synchronized void internalRemoveAllDiskDatas()throws Exception{
    if(diskDatas.size() <= 0){
      return;
    }
    DiskData diskdata    = null;
    String cacheFileName = null;
    
    for(int i = 0; i < diskDatas.size(); i ++){
      diskdata     = (DiskData)diskDatas.elementAt(i);
      diskdata.terminate();
      // An entry with a negative storage sequence has no cache file name to build.
      if(diskdata.getStorageSequence() < 0){
        //no storage sequence assigned yet, so there is no cache file
        continue;
      }
      try{
        cacheFileName        = CacheOperations.constructCacheFileName(deviceID, fileID, diskdata.getStorageSequence());
        //delete locally
        File referenceFile   = new File(CacheManager.getCacheDataLocation() + "/" + cacheFileName);
        // File.delete reports failure only by returning false, and that result is not checked.
        referenceFile.delete();
      }catch(Exception e){
        System.out.println("Error in deleting cache data file: " + cacheFileName);
        e.printStackTrace();
      }
    }
    // The list is emptied only after all files are handled, so the loop index stays valid.
    diskDatas.removeAllElements();
    recalculateTotalCacheSize();
  }
  /**
   * Discards every entry except diskDataL. The final entry is also kept when a sync is pending.
   * The list is rebuilt with diskDataL first and the final entry second.
   */
  private synchronized void internalRemoveAllDiskDatasExceptOne(DiskData diskDataL)throws Exception{
    if(diskDatas.size() <= 0){
      return;
    }
    DiskData finalDiskData = getFinalDiskData();
    DiskData diskdata      = null;
    String cacheFileName   = null;
    
    // The final copy survives only while isNeedSynced is true, because the original file still
    // differs from the reference then.
    boolean isKeepFinalDiskData =  finalDiskData != null && isNeedSynced;
    for(int i = 0; i < diskDatas.size(); i ++){
      diskdata     = (DiskData)diskDatas.elementAt(i);
      if(isKeepFinalDiskData && diskdata.isFinalDiskData()){
         //keep it
         System.out.println("KEEP FINAL DISK DATA KEEP FINAL DISK DATA 2**" );
         continue;
      }
      // Entries are matched to diskDataL by hashCode, not by version and codetype.
      if(diskdata.hashCode() == diskDataL.hashCode()){
           continue;
      }
      diskdata.terminate();
      if(diskdata.getStorageSequence() < 0){
        //no storage sequence assigned yet, so there is no cache file
        continue;
      }
      try{
        cacheFileName        = CacheOperations.constructCacheFileName(deviceID, fileID, diskdata.getStorageSequence());
        //delete locally
        File referenceFile   = new File(CacheManager.getCacheDataLocation() + "/" + cacheFileName);
        referenceFile.delete();
      }catch(Exception e){
        System.out.println("Error in deleting cache data file: " + cacheFileName);
        e.printStackTrace();
      }
    }
    diskDatas.removeAllElements();
    // diskDataL is added even though the loop skipped it, because the list was cleared just
    // before.
    diskDatas.addElement(diskDataL);
    if(isKeepFinalDiskData){
         diskDatas.addElement(finalDiskData);
    }
    //the final disk data was dropped, so reset the user's local file
    if(finalDiskData != null && !isNeedSynced && diskDataGroupUser != null ){
        // Runs only when a final entry existed and was not kept.
        diskDataGroupUser.internalDeleteAndResetRandomAccessFile();
    }
    recalculateTotalCacheSize();
  }
  /**
   * Every change funnels through here. It refreshes the access time and throws if CacheManager
   * reports a failed store, so callers see the failure as an exception.
   */
  public synchronized void store()throws Exception{
    updateLastAccessTime();
    if(!CacheManager.getCacheManager().storeDiskDataGroup(this)){
      throw new Exception("Error in storing DiskDataGroup");
    }
  }
  public long getDeviceID(){
    return  deviceID;
  }
  public long getFileID(){
   return fileID;
  }
  /**
   * Null is ignored. The entry must carry this group's device ID (not -1) and file ID (not
   * Long.MIN_VALUE), or an exception is thrown. An entry whose version and codetype are already
   * present is dropped without storing.
   */
  public synchronized void addDiskData(DiskData diskdata)throws Exception{
    if(diskdata == null){
      return;
    }
    if(diskdata.getDeviceID() == -1 || deviceID != diskdata.getDeviceID()){
      throw new Exception("Invlaid deviceID...");
    }
    if(diskdata.getFileID() == Long.MIN_VALUE ||  fileID != diskdata.getFileID()){
      throw new Exception("Invlaid fileID...");
    }
    DiskData diskDataL = null;
    for(int i = 0; i < diskDatas.size(); i ++){
      diskDataL = (DiskData)diskDatas.elementAt(i);
      // Uniqueness key is the pair of version number and codetype. Example: a codetype-2 entry at
      // version 7 and a codetype-3 entry at version 7 can both be held.
      if(diskDataL.getVersionNumber() == diskdata.getVersionNumber() &&
         diskDataL.getCodetype() == diskdata.getCodetype()){
        return;
      }
    }
    diskDatas.addElement(diskdata);
    // Gives the entry its back-reference before the size and store steps.
    diskdata.setDiskDataGroup(this);
    recalculateTotalCacheSize();
    store();
  }
  /**
   * Removes the first entry matching all four keys, then recalculates size and stores. With no
   * match nothing changes and nothing is stored.
   */
  public synchronized void removeDiskData(long deviceID, long fileID, long versionNumber, int codeType)throws Exception{
     DiskData diskdata = null;
     for(int i = 0; i < diskDatas.size(); i ++){
       diskdata = (DiskData)diskDatas.elementAt(i);
       if(diskdata.getDeviceID() == deviceID &&
              diskdata.getFileID() == fileID &&
              diskdata.getVersionNumber() == versionNumber &&
              diskdata.getCodetype() == codeType){
              //match
              if(diskdata.getStorageSequence() >= 0 ){
                // The cache file is deleted only when no downloader registry exists or its count
                // is 0. Otherwise the file stays on disk while the entry is still removed from the
                // list.
                if(!diskdata.isReferenceDiskDataDownloaderRegistryAvailable()){
                  deleteCacheFile(diskdata.getDeviceID(), diskdata.getFileID(), diskdata.getStorageSequence());
                }else{
                  if(diskdata.getReferenceDiskDataDownloaderRegistry().getCount() == 0){
                    deleteCacheFile(diskdata.getDeviceID(), diskdata.getFileID(), diskdata.getStorageSequence());
                  }
                }
              }
              // Removal by index and the immediate return keep the loop from reading past the
              // shifted element.
              diskDatas.removeElementAt(i);
              recalculateTotalCacheSize();
              store();
              return;
        }
     }
  }
  /**
   * Static so it can delete a cache file without a group instance. Errors while building the name
   * are printed, not thrown, and the delete result is only printed.
   */
  public  static void deleteCacheFile(long deviceID, long fileID, long storageSequence){

              String cacheFileName = null;
              try{
                cacheFileName        = CacheOperations.constructCacheFileName(deviceID, fileID, storageSequence);
                //delete locally
                File referenceFile   = new File(CacheManager.getCacheDataLocation() + "/" + cacheFileName);
                System.out.println("removeDiskData removeDiskData removeDiskData removeDiskData 1: " + referenceFile.getAbsolutePath());
                System.out.println("removeDiskData removeDiskData removeDiskData removeDiskData 2: " + referenceFile.delete());
              }catch(Exception e){
                 System.out.println("Error in deleting cache data file: " + cacheFileName);
              }
  }
  /**
   * Collects entries of one codetype in list order. It returns null rather than an empty array
   * when none match.
   */
  public synchronized DiskData[] getDiskData(int codeType){
    Vector result       = null;
    DiskData diskData   = null;
    updateLastAccessTime();
    for(int i = 0; i < diskDatas.size(); i ++){
      diskData          = (DiskData)diskDatas.elementAt(i);
      if(diskData.getCodetype() == codeType){
        if(result == null){
          result = new Vector();
        }
        result.addElement(diskData);
      }
    }
    if(result == null){
      return null;
    }
    DiskData[] resultDiskData = new DiskData[result.size()];
    for(int i = 0; i < resultDiskData.length; i ++){
      resultDiskData[i] = (DiskData)result.elementAt(i);
    }
    return resultDiskData;
  }
  /**
   * Returns the first entry with this version and codetype, or null.
   */
  public synchronized DiskData getDiskData(int versionNumber, int codeType){
        updateLastAccessTime();
        DiskData diskData   = null;
        for(int i = 0; i < diskDatas.size(); i ++){
          diskData          = (DiskData)diskDatas.elementAt(i);
          if(diskData.getVersionNumber() == versionNumber &&
             diskData.getCodetype() == codeType){
             return diskData;
          }
        }
        return null;
  }
  /**
   * Walks the codetype-2 chain from basedVersion to the current reference version. Each step takes
   * the first delta whose reference version is the last link, and the result lists the versions in
   * order. Example: current 8, deltas 5→6 and 6→8, basedVersion 5 gives [6, 8]. It returns null
   * when basedVersion is already current or a link is missing.
   */
  public synchronized int[] getDiskDataVersionNumbersForUpdate( int basedVersion ){
         DiskData diskData   = null;
         updateLastAccessTime();
         int currentVersion = getCurrentFileVersionNumber();
         if(basedVersion == currentVersion){
            return null;
         }
         //make sure we can get the path
         int refDeltaVersion = basedVersion;
         IntVector result = new IntVector();
         boolean  status = false;
         do{
               status = false;
               for(int i = 0; i < diskDatas.size(); i ++){
                     diskData          = (DiskData)diskDatas.elementAt(i);
                     if(diskData.getReferenceVersionNumber() == refDeltaVersion &&
                             diskData.getCodetype() == 2 ){
                             result.addElement(new Integer(diskData.getVersionNumber()));
                             refDeltaVersion = diskData.getVersionNumber();
                             status          = true;
                             break;
                     }
              }
              // A missing link means the subscriber cannot reach the current version through
              // deltas.
              if(!status){
                 return null;
              }
              System.out.println("getDiskDataVersionNumbersForUpdate ::::::: " + basedVersion + ":" + currentVersion + ":" + result.size());
         }while(refDeltaVersion != currentVersion);
         if(result.size() == 0) {
           return null;
         }else{
           return result.getArray();
         }
  }
  /**
   * Null-safe so it still works after finalTermination.
   */
  public synchronized int getDiskDataCount(){
    if(diskDatas == null){
      return 0;
    }
    return diskDatas.size();
  }
  /**
   * Only forgets the user, unlike release, which first asks it and notifies it.
   */
  public synchronized void releaseDiskDataGroupUser(){
    diskDataGroupUser = null;
  }
  public synchronized void setDiskDataGroupUser(DiskDataGroupUserInterface diskDataGroupUserL){
    diskDataGroupUser = diskDataGroupUserL;
  }
  /**
   * Removes the first final entry through removeDiskData, so its cache file is deleted under that
   * method's registry rule.
   */
  public synchronized void removeFinalDiskData()throws Exception{
    updateLastAccessTime();
    DiskData diskData = null;
    for(int i = 0; i < diskDatas.size(); i ++){
      diskData = (DiskData)diskDatas.elementAt(i);
      if(diskData.isFinalDiskData()){
        //match
        removeDiskData(deviceID, fileID, diskData.getVersionNumber(), diskData.getCodetype());
        return;
       }
    }
  }
  /**
   * Returns the first entry that reports itself final, or null.
   */
  public synchronized DiskData getFinalDiskData(){
     updateLastAccessTime();
     DiskData diskData = null;
     for(int i = 0; i < diskDatas.size(); i ++){
       diskData = (DiskData)diskDatas.elementAt(i);
       if(diskData.isFinalDiskData()){
            return diskData;
       }
     }
     return null;
   }
  /**
   * Returns the first entry that reports itself as the reference, or null.
   */
  public synchronized DiskData getReferenceDiskData(){
    updateLastAccessTime();
    DiskData diskData = null;
    for(int i = 0; i < diskDatas.size(); i ++){
      diskData = (DiskData)diskDatas.elementAt(i);
      if(diskData.isReferenceDiskData()){
           return diskData;
      }
    }
    return null;
  }
  /**
   * Returns the existing reference. If there is none, it copies the original file into the cache,
   * adds that as a new codetype-1 entry and records the file's attributes. It returns null when
   * the original is missing or any step fails.
   */
  public synchronized DiskData getOrCreateReferenceDiskData(){
    updateLastAccessTime();
    DiskData diskData = null;
    for(int i = 0; i < diskDatas.size(); i ++){
      diskData = (DiskData)diskDatas.elementAt(i);
      if(diskData.isReferenceDiskData()){
           return diskData;
      }
    }
    //none cached, create one from the original file
    diskData = createReferenceDiskDataFromOriginalFile();
    if(diskData != null){
        try{
           // addDiskData saves the group. If it throws, the catch below removes any half-added
           // entry.
           addDiskData(diskData);
           //make sure the attributes are set, otherwise a delta might not be synced.
           resetOriginalFileAttributes();
           return diskData;
        }catch(Throwable e){
           //some errors.
           try{
               // Rollback by version and codetype. If the entry was never added, this finds no
               // match and changes nothing.
               removeDiskData(diskData.getDeviceID(), diskData.getFileID(), diskData.getVersionNumber(), diskData.getCodetype());
           }catch(Throwable e2){}
        }
    }
    //there is no reference.
    return null;
  }
  /**
   * Follows inverse entries back from the reference. Each step takes the inverse whose reference
   * version equals the version reached so far. Example: reference 9, inverses 9→7 and 7→4 give [7,
   * 4]. When no reference or no inverse exists it returns a one-element array holding
   * Integer.MIN_VALUE, never an empty array.
   */
  public synchronized int[] getReversableFileVersionNumbers(){
    DiskData referenceDiskData = getReferenceDiskData();
    if(referenceDiskData == null){
      return new int[]{Integer.MIN_VALUE};
    }
    Vector result               = new Vector();
    DiskData deltaInversediskData = null;
    int referenceVersionNumber  = referenceDiskData.getVersionNumber();
    while(true){
       deltaInversediskData = getDeltaInverseDiskData(referenceVersionNumber);
       if(deltaInversediskData == null){
        break;
       }
       result.addElement(new Integer(deltaInversediskData.getVersionNumber()));
       referenceVersionNumber  = deltaInversediskData.getVersionNumber();
    }
    if(result.size() > 0){
           int[] returnResult = new int[result.size()];
           for(int i = 0 ; i < returnResult.length; i ++){
              returnResult[i] = ((Integer)result.elementAt(i)).intValue();
           }
           return returnResult;
    }
    return new int[]{Integer.MIN_VALUE};
  }
  /**
   * Version of the first codetype-1 entry, or Integer.MIN_VALUE when there is none.
   */
  public synchronized int getCurrentFileVersionNumber(){
    DiskData diskData = null;
    for(int i = 0; i < diskDatas.size(); i ++){
      diskData = (DiskData)diskDatas.elementAt(i);
      if(diskData.getCodetype() == 1){
           return diskData.getVersionNumber();
      }
    }
    return Integer.MIN_VALUE;
  }
  
  /**
   * Reads the instruction's version and codetype arrays in parallel by index. Every pair must name
   * an existing entry whose cache file is complete. Empty arrays return true.
   */
  public boolean isDiskDataInstructionComplete(DiskDataInstruction diskDataInstruction){
    int[] verNumbers  = diskDataInstruction.getVersionNumbers();
    int[] codetypes  = diskDataInstruction.getCodeTypes();
    DiskData diskData = null;
    for(int i = 0; i < verNumbers.length; i ++){
      diskData= getDiskData(verNumbers[i], codetypes[i]);
      if(diskData == null){
        return false;
      }
      if(!diskData.isCacheDataFileComplete()){
        //something is messed up.
        return false;
      }
    }
    return true;
  }
  /**
   * Drops codetype-2 and codetype-3 entries that no subscriber still needs. lowestVersionToKeep
   * becomes the lowest current version among subscribers that have a delta starting at their
   * version. Example: subscribers at 5 and 8, with deltas from both, give 5, so a delta from 3 is
   * removed and the delta from 5 stays.
   */
  public synchronized void compactCache(){
    if(diskDatas == null){
      return;
    }
    if(diskDatas.size() == 0){
      return;
    }
    DiskData refDiskData = getReferenceDiskData();
    if(refDiskData == null){
      return;
    }
    // With no qualifying subscriber this stays Integer.MAX_VALUE, so every codetype-2 or
    // codetype-3 entry whose reference version is below that is removed.
    int lowestVersionToKeep = Integer.MAX_VALUE;
    Vector subscribers   = diskDataGroupSubscriberManager.getAllSubscriberInfo();
    DiskDataGroupSubscriberInfo  subInfo = null;
    DiskData diskData   = null;
    if(subscribers != null){
       for(int i = 0; i <  subscribers.size(); i ++){
            subInfo = (DiskDataGroupSubscriberInfo)subscribers.elementAt(i);
            for(int j = 0; j < diskDatas.size(); j ++){
               diskData = (DiskData)diskDatas.elementAt(j);
               if(diskData.getCodetype() == 2 &&
                  subInfo.getCurrentVersion() == diskData.getReferenceVersionNumber()){
                     //this subscriber is on  this version
                     if(subInfo.getCurrentVersion() <  lowestVersionToKeep){
                        // With more than 60 entries, only subscribers whose last access counts as
                        // active may hold versions back. Below that, any qualifying subscriber
                        // does.
                        if(diskDatas.size() > 60){
                             if(DiskDataGroupSubscriberManager.isActive(subInfo.getLastAccessTime())){
                                lowestVersionToKeep = subInfo.getCurrentVersion();
                             }
                        }else{
                          lowestVersionToKeep = subInfo.getCurrentVersion();
                        }
                     }
               }
            }
       }
    }
    for(int i = 0; i < diskDatas.size(); i ++){
          diskData = (DiskData)diskDatas.elementAt(i);
          if((diskData.getCodetype() == 2 ||
              diskData.getCodetype() == 3) &&
              diskData.getReferenceVersionNumber() < lowestVersionToKeep) {
             //can delete
             try{
                 removeDiskData(diskData.getDeviceID(), diskData.getFileID(), diskData.getVersionNumber(), diskData.getCodetype());
                 // removeDiskData shifts later elements down, so the index is stepped back to
                 // revisit the slot.
                 i --;
             }catch(Throwable e){
                  e.printStackTrace();
             }
          }
    }
  }
  /**
   * Reports whether the original file's modified time or length differs from the recorded
   * attributes. A null path counts as changed. When nothing has been recorded yet, the current
   * values are recorded and false is returned. An exception falls through to the changed result.
   */
  public synchronized boolean isOriginalFileAttributesChanges(){
     try{
          String path       = getFilepath();
          String filename   = getFilename();
          if (path == null){
              //is changes
              return true;
          }
          File originalFile = null;
          if(filename == null){
            originalFile = new File(path);
          }else{
            originalFile = new File(path, filename);
          }
          // The first check sets the baseline instead of reporting a change.
          if (recentOriginalFileAttributes == null){
            resetOriginalFileAttributes();
            return false;
          }
          // Both the modified time and the length must match. A change to either one counts.
          if (( originalFile.lastModified() == recentOriginalFileAttributes.getLastModified()) &&
              ( originalFile.length()       == recentOriginalFileAttributes.getLength())){
                     if(LoggingFlags.isLoggingFileSystem()){
                       System.out.println("Original File DOES NOT Changes @ @ @ @ @ @ @ @ @ @ @ @");
                     }
                     return false;
          }
      }catch(Exception e){
        e.printStackTrace();
      }
      if(LoggingFlags.isLoggingFileSystem()){
        System.out.println("Original File Changes # # @ @ @ @ @ @ @ @ @ @ ()()");
      }
      return true;
  }
  /**
   * Records the original file's current modified time and length and stores the group. Errors are
   * printed, not thrown.
   */
  public synchronized void resetOriginalFileAttributes(){
    try{
          String path       = getFilepath();
          String filename   = getFilename();
          if (path == null){
              return;
          }
          File originalFile = null;
          if(filename == null){
            originalFile = new File(path);
          }else{
            originalFile = new File(path, filename);
          }
          if (recentOriginalFileAttributes == null){
            recentOriginalFileAttributes = new FileAttributes();
          }
          // For a missing file, File returns 0 for both values, so 0 and 0 are recorded.
          recentOriginalFileAttributes.set(originalFile.lastModified(), originalFile.length());
          store();
      }catch(Exception e){
        e.printStackTrace();
      }
  }
  /**
   * Applies an instruction on the device that owns the original file. The status starts as
   * FAIL_NO_BACKUP so any early return reports that. A delta is applied to the reference and,
   * unless a sync is pending, copied over the original. Then the subscriber is recorded at the new
   * version. Any throwable is caught and gives false.
   */
  public synchronized boolean performDiskDataInstructionDeviceSide(long subscriberID, long  subsriberInternalID, DiskDataInstruction diskDataInstruction){
        try{
           System.out.println(" [ * ] performDiskDataInstructionDeviceSide 10: " + (fileOverheadInfo != null ? fileOverheadInfo.filename : "null overhead"));
           diskDataInstruction.setMasterSyncStatus(DiskDataInstruction.STATUS_MASTER_SYNC_FAIL_NO_BACKUP);
           // This reference-version value is handled by copying the current reference over the
           // original and renumbering the reference to the completion version. No delta is
           // applied.
           if(diskDataInstruction.getReferenceVersion() == -2147483644){
               //this is a new file
               System.out.println("New New New New New New New New New New: " + diskDataInstruction.getVersionNumberUponCompletion());
               if(!copyReferenceDiskDataToOriginalFile(diskDataInstruction)){
                           return false;
               }
               printDiskDataGroup();
               //overwrite
               getReferenceDiskData().setVersionNumber(diskDataInstruction.getVersionNumberUponCompletion());
               diskDataGroupSubscriberManager.updateSubcriberInfo(subscriberID, subsriberInternalID, System.currentTimeMillis(), true,
                                                                  diskDataInstruction.getVersionNumberUponCompletion());
               store();
               return true;
           }
           System.out.println(" [ * ] performDiskDataInstructionDeviceSide 20 ");
           // This value returns success without touching the group.
           if(diskDataInstruction.getReferenceVersion() ==  -2147483645){
               return true;
           }
           System.out.println(" [ * ] performDiskDataInstructionDeviceSide 30 ");
           // Only the first version and codetype pair is used, and that entry must be a delta.
           DiskData deltaDiskData =  getDiskData(diskDataInstruction.getVersionNumbers()[0], diskDataInstruction.getCodeTypes()[0]);
           if(deltaDiskData == null || !deltaDiskData.isDeltaDiskData()){
               return false;
           }
           System.out.println(" [ * ] performDiskDataInstructionDeviceSide 40 ");
           if(!performNewAddingDelta(deltaDiskData, diskDataInstruction.getVersionNumberUponCompletion())){
                return false;
           }
           System.out.println(" [ * ] performDiskDataInstructionDeviceSide 50: " + isNeedSynced);
           // While a sync is pending the original file is left untouched. The copy's result is not
           // checked here.
           if(!isNeedSynced){
              copyReferenceDiskDataToOriginalFile(diskDataInstruction);
           }
           System.out.println(" [ * ] performDiskDataInstructionDeviceSide 60 ");
           DiskData referenceDiskData = getReferenceDiskData();
           if(referenceDiskData != null){
             System.out.println(" [ * ] performDiskDataInstructionDeviceSide 70 ");
             File refCache = referenceDiskData.getCacheDataFileName();
             if(refCache != null){
               // The delta is renumbered to run from the instruction's reference version to the
               // completion version, so getDiskDataVersionNumbersForUpdate can offer it to other
               // subscribers.
               deltaDiskData.setReferenceVersionNumber(diskDataInstruction.getReferenceVersion());
               deltaDiskData.setVersionNumber(diskDataInstruction.getVersionNumberUponCompletion());
               // File size comes from the new reference cache file, and the modified date is set
               // to now.
               fileOverheadInfo.fileSize = refCache.length();
               fileOverheadInfo.lastModifiedDate = System.currentTimeMillis();
               diskDataGroupSubscriberManager.updateSubcriberInfo(subscriberID, subsriberInternalID, System.currentTimeMillis(), true, referenceDiskData.getVersionNumber());
               store();
               printDiskDataGroup();
               System.out.println(" [ * ] performDiskDataInstructionDeviceSide 80 ");
               return true;
             }
           }
           System.out.println(" [ * ] performDiskDataInstructionDeviceSide 90 ");
      }catch(Throwable e){
           System.out.println("Error in performDiskDataInstruction(FULL): " + e);
           e.printStackTrace();
      }
      System.out.println(" [ * ] performDiskDataInstructionDeviceSide 100 ");
      return false;
 }
 /**
  * Writes the reference cache file over the original file. It copies into a uniquely named file in
  * the same directory, moves any existing original aside, then renames the copy into place. The
  * status ends as SUCCESS, FAIL_WITH_BACKUP when the copy exists but was not placed, or
  * FAIL_NO_BACKUP otherwise.
  */
 private boolean copyReferenceDiskDataToOriginalFile(DiskDataInstruction diskDataInstruction){
  System.out.println(" [ * ] copyReferenceDiskDataToOriginalFile 10: ");
  diskDataInstruction.setMasterSyncStatus(DiskDataInstruction.STATUS_MASTER_SYNC_FAIL_NO_BACKUP);
  File destinationFileGhost     = null;
  File destinationFileGhostRename = null;
  boolean copyStatusL             = false;
  try{
             System.out.println(" [ * ] copyReferenceDiskDataToOriginalFile 20: ");
             // Both path and file name are required, so directory groups, whose name part is null,
             // are rejected.
             String[] fileNames = NameIDMapper.getNameIDMapper().getFilename(deviceID, fileID);
             if(fileNames == null){
                    return false;
             }
             if(fileNames[0] == null){
                    return false;
             }
             if(fileNames[1] == null){
                    return false;
             }
             System.out.println(" [ * ] copyReferenceDiskDataToOriginalFile 30: ");
             //get reference version
             DiskData referenceDiskData = getReferenceDiskData();
             if(referenceDiskData == null){
               return false;
             }
             System.out.println(" [ * ] copyReferenceDiskDataToOriginalFile 40: ");
             File referenceFile       = referenceDiskData.getCacheDataFileName();
             if(referenceFile == null){
                return false;
             }
              System.out.println(" [ * ] copyReferenceDiskDataToOriginalFile 50: ");
              File destinationFile     = new File(fileNames[0], fileNames[1]);
              // A random number in the prefix keeps the temporary and set-aside names apart
              // between runs.
              String ghostFilenamePrefix = "copy877363322_" + ((int)(2147482647 * Math.random()));
              String ghostFilename       = ghostFilenamePrefix + "_" + fileNames[1];
              String ghostFilenameRename = ghostFilenamePrefix + "_rn_" + fileNames[1];
              destinationFileGhost     = new File(fileNames[0], ghostFilename);
              // Clears any leftover file with the same name before copying.
              destinationFileGhost.delete();
              System.out.println(" [ * ] copyReferenceDiskDataToOriginalFile 60: ");
              int i = 0;
              // Reset before the loop so an abort from an earlier operation does not cancel this
              // copy at once.
              getAbortFileOperation().reset();
              //Check back every 1 second for 60 seconds.
              for(; i < 60; i ++){
                  //to destinationFileGhost
                  System.out.println(" [ * ] copyReferenceDiskDataToOriginalFile 70: ");
                  copyStatusL = CacheOperations.copyFile(referenceFile, destinationFileGhost, getAbortFileOperation());
                  System.out.println(" [ * ] copyReferenceDiskDataToOriginalFile 80: " + copyStatusL);
                  // Leaves the loop on the first attempt that was not aborted, whether or not it
                  // succeeded. An aborted attempt waits 1 second and retries, for at most 60
                  // attempts.
                  if(!getAbortFileOperation().isAbort()){
                      //successful or not, it's fine.
                      break;
                  }
                  getAbortFileOperation().reset();
                  copyStatusL = false;
               Thread.currentThread().sleep(1000);
              }
              System.out.println(" [ * ] copyReferenceDiskDataToOriginalFile 90: ");
             if(copyStatusL){
                    System.out.println(" [ * ] copyReferenceDiskDataToOriginalFile 100: ");
                    // The tracking rule for the stored extension, if any, marks the copy before it
                    // replaces the original.
                    Rule rule = RuleManager.get().getTrackingRule(drmRuleFileExtention);
                    if(rule != null){
                      System.out.println(" [ * ] copyReferenceDiskDataToOriginalFile 110: ");
                      rule.getMarker().encodeSharedMark(destinationFileGhost);
                    }
              
                    //move the original aside if it exists
                    destinationFileGhostRename = new File(fileNames[0], ghostFilenameRename);
                    try{
                      // Removes a leftover set-aside file so the rename below can use the name.
                      destinationFileGhostRename.delete();
                    }catch(Throwable e){}
                    // Continues when there is no original, or when the original was moved aside.
                    if(!destinationFile.exists() || destinationFile.renameTo(destinationFileGhostRename)){ //if the file does not exist, or rename successfully
                          System.out.println(" [ * ] copyReferenceDiskDataToOriginalFile 120: ");
                          //Overwrite the original file with the new one
                          if(!destinationFile.exists()){
                              if(destinationFileGhost.renameTo(destinationFile)){
                                  System.out.println(" [ * ] copyReferenceDiskDataToOriginalFile 130: ");
                                  if(recentOriginalFileAttributes == null){
                                        recentOriginalFileAttributes = new FileAttributes();
                                  }
                                  // The new attributes are recorded so that
                                  // isOriginalFileAttributesChanges does not take this write for
                                  // an outside change.
                                  recentOriginalFileAttributes.set(destinationFile.lastModified(), destinationFile.length());
                                  try{
                                    destinationFileGhostRename.delete();
                                  }catch(Throwable e){}
                                  System.out.println(" [ * ] copyReferenceDiskDataToOriginalFile 135 * * * * *: " + recentOriginalFileAttributes.getLastModified() + " : " + recentOriginalFileAttributes.getLength());
                                  diskDataInstruction.setMasterSyncStatus(DiskDataInstruction.STATUS_MASTER_SYNC_SUCCESS);
                                  return true;
                              }else{
                                 //put the original back
                                 System.out.println(" [ * ] copyReferenceDiskDataToOriginalFile 138: ");
                                 // Moves the original back when the copy could not take its name.
                                 if(destinationFileGhostRename.exists()){
                                    destinationFileGhostRename.renameTo(destinationFile);
                                 }
                              }
                          }
                    }
             }
  }catch(Exception e){
        System.out.println("Error in copyReferenceDiskDataToOriginalFile: " + e);
        e.printStackTrace();
  }
  // Copy made but not placed, so the original is still there.
  if(copyStatusL){
    //the copy itself succeeded
    diskDataInstruction.setMasterSyncStatus(DiskDataInstruction.STATUS_MASTER_SYNC_FAIL_WITH_BACKUP);
  }
  System.out.println(" [ * ] copyReferenceDiskDataToOriginalFile 140: ");
  return false;
 }
 /**
  * Changes nothing. It returns true only when the intended version is non-negative and equals the
  * reference's version.
  */
 private synchronized boolean reverseReferenceDiskData(int intendedVersionNumber){
     if(intendedVersionNumber < 0){
        return false;
     }
     DiskData referenceDiskData = getReferenceDiskData();
     if(referenceDiskData == null){
        return false;
     }
     if(intendedVersionNumber != referenceDiskData.getVersionNumber()){
        return false;
     }
     return true; //no need to change
 }
 /**
  * Builds the inverse of a delta into a new cache file and registers it as a codetype-3 entry. It
  * returns the entry, or null after removing a half-added one.
  */
 private synchronized DiskData createNewInverseDiskData(File refFile, File deltaFile, int resultingVersionNumber, int refVersionNumber){
    DiskData inverseDiskData     = null;
    try{
        long newInverseStorageSeq = getNextSequenceStorage();
        File inverseFile =  createNewCacheDataFile(newInverseStorageSeq);
        // Writes the inverse delta from the reference file and the delta file into the new cache
        // file.
        lorlelin.util.compression.difference.FileDifference.inverseDelta(refFile.getAbsolutePath(), deltaFile.getAbsolutePath(), inverseFile.getAbsolutePath());
        inverseDiskData  = new DiskData();
        // Called with the old reference version as resultingVersionNumber and the new version as
        // refVersionNumber. Example: reference 5 and delta to 8 give an inverse with version 5 and
        // reference version 8, which getReversableFileVersionNumbers walks from 8.
        inverseDiskData.init(deviceID, fileID, resultingVersionNumber, 3, inverseFile.length());
        inverseDiskData.setReferenceVersionNumber(refVersionNumber);
        //assign storage sequence
        inverseDiskData.setStorageSequence(newInverseStorageSeq);
        //add to local cache
        addDiskData(inverseDiskData);
        return  inverseDiskData;
     }catch(Throwable e){
         e.printStackTrace();
         if(inverseDiskData != null){
            try{
              removeDiskData(inverseDiskData.getDeviceID(), inverseDiskData.getFileID(), inverseDiskData.getVersionNumber(), inverseDiskData.getCodetype());
            }catch(Throwable e2){}
         }
     }
     return null;
 }
 /**
  * Turns reference plus delta into a new reference. The merged result goes to a fresh cache file
  * and an inverse entry is built. Then a codetype-1 entry at resultingVersionNumber is added and
  * the old reference removed. On success the delta entry is kept.
  */
 public synchronized boolean performNewAddingDelta(DiskData deltaDiskData, int resultingVersionNumber){
    //remove 1. delta diskdata, 2. reference diskdata;  add result diskdata
    DiskData referenceDiskData   = null;
    long newReferenceDiskDataStorageSeq = 0;
    File resultFile              = null;
    DiskData resultDiskData      = null;
    DiskData inverseDiskData     = null;
    try{
              if(deltaDiskData == null){
                return false;
              }
              referenceDiskData = getReferenceDiskData();
              File refFile      = referenceDiskData.getCacheDataFileName();
              File deltaFile    = deltaDiskData.getCacheDataFileName();
              //create new sequence for new cache.
              newReferenceDiskDataStorageSeq = getNextSequenceStorage();
              //set a new cache file to be a new reference
              resultFile  =  createNewCacheDataFile(newReferenceDiskDataStorageSeq);
              //do delta addition
              lorlelin.util.compression.difference.FileDifference.addDeltaToAbs(refFile.getAbsolutePath(), deltaFile.getAbsolutePath(), resultFile.getAbsolutePath());
              // The inverse must exist before the new reference is installed. Its failure sends
              // control to the cleanup below.
              inverseDiskData = createNewInverseDiskData(refFile, deltaFile, referenceDiskData.getVersionNumber(), resultingVersionNumber);
              if(inverseDiskData != null){
                //successful
                resultDiskData = new DiskData();
                resultDiskData.init(deviceID, fileID, resultingVersionNumber, 1, resultFile.length());
                //assign storage sequence
                resultDiskData.setStorageSequence(newReferenceDiskDataStorageSeq);
                //add to local cache
                addDiskData(resultDiskData);
                //delete old reference
                removeDiskData(referenceDiskData.getDeviceID(), referenceDiskData.getFileID(), referenceDiskData.getVersionNumber(), referenceDiskData.getCodetype());
                // The new reference is added before the old one is removed, so a failed removal
                // still leaves the new reference saved.
                return true;
              }
     }catch(Throwable e){
        e.printStackTrace();
     }
     try{
         // On failure the delta entry itself is discarded along with any result entry and result
         // file.
         removeDiskData(deltaDiskData.getDeviceID(), deltaDiskData.getFileID(), deltaDiskData.getVersionNumber(), deltaDiskData.getCodetype());
     }catch(Throwable e){}
     if(resultDiskData != null){
        try{
          removeDiskData(resultDiskData.getDeviceID(), resultDiskData.getFileID(), resultDiskData.getVersionNumber(), resultDiskData.getCodetype());
        }catch(Throwable e){}
     }
     if(resultFile != null){
       //the new result from a new file operation
       try{
         resultFile.delete();
       }catch(Throwable e){}
     }
     printDiskDataGroup();
     return false;
 }
 /**
  * Applies a chain of deltas to the reference without building inverses. The first delta writes a
  * new file, and each later one either updates that file in place or chains through a fresh file,
  * deleting the one before. Afterwards every delta entry is removed whatever the outcome. On
  * success the result becomes a codetype-1 reference at resultingVersionNumber.
  */
 private synchronized boolean performAddingDeltas(DiskData[] deltaDiskDatas, int resultingVersionNumber){
       boolean status            = true;
       DiskData referenceDiskData   = null;
       long newReferenceDiskDataStorageSeq = 0;
       File resultFile                     = null;
       try{
              // An empty array succeeds with no change.
              if(deltaDiskDatas != null && deltaDiskDatas.length <= 0){
                 return true;
              }
              referenceDiskData = getReferenceDiskData();
              File refFile      = referenceDiskData.getCacheDataFileName();
              File deltaFile    = deltaDiskDatas[0].getCacheDataFileName();
              newReferenceDiskDataStorageSeq = getNextSequenceStorage();
              //set a new cache file
              resultFile  =  createNewCacheDataFile(newReferenceDiskDataStorageSeq);
              lorlelin.util.compression.difference.FileDifference.addDeltaToAbs(refFile.getAbsolutePath(), deltaFile.getAbsolutePath(), resultFile.getAbsolutePath());
              for(int i = 1; i < deltaDiskDatas.length; i ++){
                      System.out.println("performAddingDeltas 50 !!!!!!!!!!!!!!!!!!!!!!!!!!!!!: " + deltaDiskDatas.length);
                      deltaFile    = deltaDiskDatas[i].getCacheDataFileName();
                      // When FileDifference.canUseSingleFile allows, the delta is applied onto
                      // resultFile itself and no extra cache file is used.
                      if(lorlelin.util.compression.difference.FileDifference.canUseSingleFile(refFile.getAbsolutePath())){
                           //single file
                           lorlelin.util.compression.difference.FileDifference.addDeltaToAbs(deltaFile.getAbsolutePath(), resultFile.getAbsolutePath());
                      }else{
                           // The previous result becomes the input for the next delta, so the
                           // original reference file is never the one deleted here.
                           refFile      = resultFile;
                           newReferenceDiskDataStorageSeq = getNextSequenceStorage();
                           //set a new cache file
                           resultFile  =  createNewCacheDataFile(newReferenceDiskDataStorageSeq);
                           lorlelin.util.compression.difference.FileDifference.addDeltaToAbs(refFile.getAbsolutePath(), deltaFile.getAbsolutePath(), resultFile.getAbsolutePath());
                           // Deletes the intermediate file that the new result replaced.
                           refFile.delete();
                      }
              }
       }catch(Throwable e){
          status = false;
          e.printStackTrace();
       }
       // Deltas are dropped even on failure, since they were consumed or cannot be trusted after a
       // partial apply.
       for(int i = 0; i < deltaDiskDatas.length; i ++){
          try{
            removeDiskData(deltaDiskDatas[i].getDeviceID(), deltaDiskDatas[i].getFileID(), deltaDiskDatas[i].getVersionNumber(), deltaDiskDatas[i].getCodetype());
          }catch(Throwable e){
              e.printStackTrace();
          }
       }
       if(status){
          DiskData resultDiskData = null;
          try{
              resultDiskData = new DiskData();
              // The stored size is the final result file's length.
              resultDiskData.init(deviceID, fileID, resultingVersionNumber, 1, resultFile.length());
              //assign storage sequence
              resultDiskData.setStorageSequence(newReferenceDiskDataStorageSeq);
              //add to local cache
              addDiskData(resultDiskData);
              //delete old reference
              removeDiskData(referenceDiskData.getDeviceID(), referenceDiskData.getFileID(), referenceDiskData.getVersionNumber(), referenceDiskData.getCodetype());
              return true;
           }catch(Throwable e){
              e.printStackTrace();
              if(resultDiskData != null){
                try{
                  removeDiskData(resultDiskData.getDeviceID(), resultDiskData.getFileID(), resultDiskData.getVersionNumber(), resultDiskData.getCodetype());
                }catch(Throwable e2){}
              }
          }
       }
       // Reached only on failure. It deletes the last result file so no orphan stays in the cache
       // directory.
       if(resultFile !=  null){
         //the new result from a new file operation
         try{
           resultFile.delete();
         }catch(Throwable e){}
       }
       printDiskDataGroup();
       return false;
 }
  /**
   * Applies an instruction on a subscriber's side. Special reference-version values fail, succeed
   * without change, or keep a single renumbered reference. Otherwise the listed deltas are checked
   * against the current reference and applied, and the final copy and the user's file are
   * refreshed unless a sync is pending.
   */
  public synchronized boolean performDiskDataInstruction(DiskDataInstruction diskDataInstruction){
      if(diskDataInstruction.getReferenceVersion() ==  -2147483646){
          return false;
      }
      if(diskDataInstruction.getReferenceVersion() ==  -2147483643){
          return true;
      }
      if(diskDataInstruction.getReferenceVersion() ==  -2147483645){
          // The codetype-1 entry at the instruction's first version is renumbered to the
          // completion version. Every other entry is discarded, except the final one while a sync
          // is pending.
          DiskData diskData =  getDiskData(diskDataInstruction.getVersionNumbers()[0], 1);
          if(diskData == null){
               return false;
          }
          try{
            diskData.setVersionNumber(diskDataInstruction.getVersionNumberUponCompletion());
            internalRemoveAllDiskDatasExceptOne(diskData); //keep one that has a new version number
            store(); //update
            return true;
          }catch(Exception e){
               System.out.println("Error in performDiskDataInstruction(FULL): " + e);
               e.printStackTrace();
          }
          return false;
      }
     //delta
     System.out.println("DELTA DELTA DELTA update drl #$%45 drzl");
     int[]  verNumbers         = diskDataInstruction.getVersionNumbers();
     int[] codetypes           = diskDataInstruction.getCodeTypes();
     DiskData[] deltaDiskDatas = null;
     // A first version of Integer.MIN_VALUE skips all delta work and the method returns true.
     if(verNumbers[0] != Integer.MIN_VALUE){
           deltaDiskDatas = new DiskData[verNumbers.length];
           DiskData diskData = null;
           for(int i = 0; i < verNumbers.length; i ++){
              diskData= getDiskData(verNumbers[i], codetypes[i]);
              if(diskData == null){
                //something is messed up
                return false;
              }
              // Each listed entry must be a delta, in instruction order, because the deltas are
              // applied in that order.
              if(!diskData.isDeltaDiskData()){
                 //not delta?
                 return false;
              }
              deltaDiskDatas[i] = diskData;
           }
           //make sure reference and version numbers match
           if(diskDataInstruction.getReferenceVersion() < 0){
               return false;
           }
           // The deltas must start at the reference actually held. Example: an instruction from 5
           // while the reference is 6 is rejected.
           DiskData referenceDiskData = getReferenceDiskData();
           if(referenceDiskData == null){
              return false;
           }
           if(diskDataInstruction.getReferenceVersion() != referenceDiskData.getVersionNumber()){
              return false;
           }
          try{
               if(!performAddingDeltas(deltaDiskDatas, diskDataInstruction.getVersionNumberUponCompletion())){
                       return false;
               }
                // The final copy follows the new reference only while no outside change is
                // pending.
                if(!isNeedSynced){
                     referenceDiskData = getReferenceDiskData();
                     DiskData finalDiskData = getFinalDiskData();
                     if(finalDiskData != null){
                       File oldFinalFile   = finalDiskData.getCacheDataFileName();
                       File refFile        = referenceDiskData.getCacheDataFileName();
                       if(refFile == null){
                           return false;
                       }
                       long seqStorage     = getNextSequenceStorage();
                       File newFinalFile   =  createNewCacheDataFile(seqStorage);
                       // createNewFile must create the file, so an existing file with that name
                       // skips the refresh.
                       if(newFinalFile.createNewFile()){
                         if(CacheOperations.copyFile(refFile, newFinalFile, getAbortFileOperation())){
                           //succesfull
                           finalDiskData.setStorageSequence(seqStorage);
                           // The old final file is deleted only after the copy succeeded and the
                           // entry points at the new file.
                           oldFinalFile.delete();
                           fileOverheadInfo.fileSize = finalDiskData.getCacheDataFileName().length();
                           fileOverheadInfo.lastModifiedDate = System.currentTimeMillis();
                         }
                       }
                     }else{
                          // Without a final entry the reported size comes from the reference cache
                          // file.
                          fileOverheadInfo.fileSize = referenceDiskData.getCacheDataFileName().length();
                          fileOverheadInfo.lastModifiedDate = System.currentTimeMillis();
                     }
                     store(); //update
                     if(diskDataGroupUser != null ){
                        // The user's random access file is reset so it reopens the refreshed data.
                        diskDataGroupUser.internalDeleteAndResetRandomAccessFile();
                     }
                }
                printDiskDataGroup();
                return true;
          }catch(Exception e){
               System.out.println("Error in performDiskDataInstruction(FULL): " + e);
               e.printStackTrace();
               return false;
          }
     }
     // Reached only when the first version was Integer.MIN_VALUE.
     return true;
 }
 /**
  * Clears this subscriber's dynamic tracking on the reference entry. Called before each whole-file
  * answer so tracking restarts with the full copy.
  */
 private void removeDynamicTracking(long subscriberID, long subsriberInternalID){
    DiskData refDiskData =  getReferenceDiskData();
    if(refDiskData != null){
      refDiskData.getDynamicTrackingManager().removeDynamicTracking(subscriberID, subsriberInternalID);
    }
 }
 /**
  * Decides what a subscriber must fetch. Its versions are compared with the reference, which is
  * created from the original file if absent. The answer is nothing new, the chain of deltas from
  * its version, or the whole reference. The delta answer uses the subscriber's version as its
  * reference version, and every answer carries the current version as the completion version.
  */
 public synchronized DiskDataGroupQueryResult openFileSubscriptionQuery( long subscriberID, long subsriberInternalID, int existingCurrentVersion, int[] existingReversableVersions, boolean dynamicLoading, byte[] dynamicStatus){
     int[] updateDiskDataVerionNumbers = null;
     DiskData referenceDiskData        = getOrCreateReferenceDiskData();
     if(referenceDiskData == null){
       // something might went wrong locally!
       return null;
     }
     // A subscriber reporting Integer.MIN_VALUE holds nothing and gets the whole reference.
     if(existingCurrentVersion == Integer.MIN_VALUE){
       // had nothing, send everything
       System.out.println("processOpenFileSubscription: (GOT NOTHING 1 !!!!!)");
       removeDynamicTracking(subscriberID, subsriberInternalID);
       return createQueryResult(-2147483645, new DiskData[]{referenceDiskData}, referenceDiskData.getVersionNumber());
     }
     //Checking the version ids
     if(existingCurrentVersion == referenceDiskData.getVersionNumber()){
       // the same one, do nothing
       System.out.println("processOpenFileSubscription: (THE SAME VERSION !!!!!)");
       // With dynamic loading, a first status byte other than 80 leaves the subscriber record
       // unchanged. The same-version answer is still sent.
       if(dynamicLoading && dynamicStatus[0] != 80){
           System.out.println("processOpenFileSubscription: (THE SAME VERSION !!!!!): Uncomplete transmission");
       }else{
           diskDataGroupSubscriberManager.updateSubcriberInfo(subscriberID, subsriberInternalID, System.currentTimeMillis(), true, referenceDiskData.getVersionNumber());
       }
       try{
          // Store errors are ignored, so the answer is still returned.
          store();
       }catch(Exception e){
       }
       return createQueryResult(-2147483643, null, referenceDiskData.getVersionNumber());
     }
     int registeredCurrentVersion = diskDataGroupSubscriberManager.getCurrentVersion(subscriberID, subsriberInternalID);
     // An unregistered subscriber cannot be trusted for deltas and gets the whole reference.
     if(registeredCurrentVersion == Integer.MIN_VALUE){
       // something is messed up. delta will not work, send the whole thing
       System.out.println("processOpenFileSubscription: (GOT NOTHING 1.5 !!!!!)");
       removeDynamicTracking(subscriberID, subsriberInternalID);
       return createQueryResult(-2147483645, new DiskData[]{referenceDiskData}, referenceDiskData.getVersionNumber());
     }
     //might do delta to update
     updateDiskDataVerionNumbers = getDiskDataVersionNumbersForUpdate(existingCurrentVersion);
     // Null means no complete delta chain leads from the subscriber's version to the current one.
     if(updateDiskDataVerionNumbers == null){
         // no more diff entry is found, no choice! send the whole thing
         System.out.println("processOpenFileSubscription: (GOT NOTHING 2 !!!!!)");
         removeDynamicTracking(subscriberID, subsriberInternalID);
         return createQueryResult(-2147483645, new DiskData[]{referenceDiskData}, referenceDiskData.getVersionNumber());
     }
     DiskData[] resultDiskDatas = new DiskData[updateDiskDataVerionNumbers.length];
     for(int i = 0; i < resultDiskDatas.length; i ++){
        // Each chain version is looked up as a codetype-2 entry. Any gap falls back to the whole
        // reference.
        resultDiskDatas[i] = getDiskData(updateDiskDataVerionNumbers[i], 2);
        if(resultDiskDatas[i] == null){
                   // the something is messed up, do the whole thing
                   System.out.println("processOpenFileSubscription: (GOT NOTHING 3 !!!!!)");
                   removeDynamicTracking(subscriberID, subsriberInternalID);
                   return createQueryResult(-2147483645, new DiskData[]{referenceDiskData}, referenceDiskData.getVersionNumber());
        }
     }
     System.out.println("processOpenFileSubscription: (DELTA UPDATE !!!!!)");
     return createQueryResult(existingCurrentVersion, resultDiskDatas, referenceDiskData.getVersionNumber());
 }
 /**
  * Both getters return null until overhead info exists. getFilename is also null for directories.
  */
 public synchronized String getFilepath(){
   if(fileOverheadInfo == null){
       return null;
   }
   return fileOverheadInfo.path;
 }
 public synchronized String getFilename(){
   if(fileOverheadInfo == null){
       return null;
   }
   return fileOverheadInfo.filename;
 }
 /**
  * Returns a copy with its own content-ID array, so callers can edit the result without changing
  * the stored info.
  */
 public synchronized FileOverheadInfo getFileOverheadInfo(){
    if(fileOverheadInfo == null){
      return null;
    }
    FileOverheadInfo fileOverheadInfoL = new FileOverheadInfo();
    fileOverheadInfoL.path          = fileOverheadInfo.path;
    fileOverheadInfoL.filename      = fileOverheadInfo.filename;
    fileOverheadInfoL.fileID        = fileOverheadInfo.fileID;
    fileOverheadInfoL.fileSize      = fileOverheadInfo.fileSize;
    fileOverheadInfoL.fileAttribute = fileOverheadInfo.fileAttribute;
    fileOverheadInfoL.lastModifiedDate = fileOverheadInfo.lastModifiedDate;
    if(fileOverheadInfo.contentFileIDs == null){
      fileOverheadInfoL.contentFileIDs = null;
    }else{
      fileOverheadInfoL.contentFileIDs = new long[fileOverheadInfo.contentFileIDs.length];
      for(int i = 0; i < fileOverheadInfoL.contentFileIDs.length; i ++){
          fileOverheadInfoL.contentFileIDs[i] = fileOverheadInfo.contentFileIDs[i];
      }
    }
    return fileOverheadInfoL;
 }
 /**
  * While a final entry exists, the incoming info's fileSize is overwritten with the final copy's
  * size; this changes the caller's object. If storing fails, the previous info is put back and an
  * exception is thrown.
  */
 public synchronized void setFileOverheadInfo(FileOverheadInfo fileOverheadInfo)throws Exception{
      FileOverheadInfo temp = this.fileOverheadInfo;
      DiskData finalDiskData = getFinalDiskData(); //avoid reset
      if(finalDiskData != null){
        fileOverheadInfo.fileSize = finalDiskData.getCurrentTotalFileSize();
      }
      this.fileOverheadInfo = fileOverheadInfo;
      try{
        store();
      }catch(Exception e){
        this.fileOverheadInfo = temp;
        throw new Exception("Can not store at this time: " + e);
      }
 }
 /**
  * Removes the ID from the child list and stores only if it was present. The new array has one
  * slot fewer, filled with the other IDs in order. Example: [4, 7, 9] without 7 becomes [4, 9].
  */
 public synchronized void fileOverheadInfoRemoveContentFileID(long contentFileID)throws Exception{
      if(fileOverheadInfo == null){
          return;
      }
      if(fileOverheadInfo.contentFileIDs.length <= 0){
        return;
      }
      boolean isExist = false;
      for(int i = 0; i < fileOverheadInfo.contentFileIDs.length; i ++){
          if(fileOverheadInfo.contentFileIDs[i] == contentFileID){
             isExist = true;
             break;
          }
      }
      if(isExist){
        long[] newContentFileIDs = new long[fileOverheadInfo.contentFileIDs.length -1];
        int index = 0;
        for(int i =0; i < fileOverheadInfo.contentFileIDs.length; i ++){
          if(fileOverheadInfo.contentFileIDs[i] != contentFileID){
              newContentFileIDs[index] = fileOverheadInfo.contentFileIDs[i];
              index ++;
          }
        }
        fileOverheadInfo.contentFileIDs = newContentFileIDs;
        //successfully removed the ID
        store();
      }
 }
 /**
  * These subscriber methods delegate to the manager without taking this group's lock.
  */
 public Vector subscriberInfoGetActive(){
    return diskDataGroupSubscriberManager.getActiveSubscriberInfo();
 }
 public boolean isActiveDataSubscriberAvailable(){
    return diskDataGroupSubscriberManager.isActiveDataSubscriberAvailable();
 }
 public long subscriberInfoGetLastAccessTime(long subcriberDeviceID, long subcriberInternalDeviceID){
       return diskDataGroupSubscriberManager.getLastAccessTime(subcriberDeviceID, subcriberInternalDeviceID);
 }
 /**
  * An inactive subscriber still flagged as a data subscriber has the flag cleared and the group
  * stored. Store errors are ignored, and false is returned either way.
  */
 public boolean subscriberInfoIsActiveUser(long subcriberDeviceID, long subcriberInternalDeviceID){
        if(diskDataGroupSubscriberManager.isActiveUser(subcriberDeviceID, subcriberInternalDeviceID)){
          return true;
        }
        DiskDataGroupSubscriberInfo diskDataGroupSubscriberInfo = diskDataGroupSubscriberManager.getSubcriberInfo(subcriberDeviceID, subcriberInternalDeviceID);
        if(diskDataGroupSubscriberInfo != null && diskDataGroupSubscriberInfo.isDataSubcription()){
          //force it to be false
          diskDataGroupSubscriberInfo.setIsDataSubcription(false);
          try{
            store();
          }catch(Exception e){}
        }
        return false;
 }
 /**
  * Same rule as subscriberInfoIsActiveUser, but the active test is the manager's data-user check.
  */
 public boolean subscriberInfoIsActiveDataUser(long subcriberDeviceID, long subcriberInternalDeviceID){
        if(diskDataGroupSubscriberManager.isActiveDataUser(subcriberDeviceID, subcriberInternalDeviceID)){
            return true;
        }
        DiskDataGroupSubscriberInfo diskDataGroupSubscriberInfo = diskDataGroupSubscriberManager.getSubcriberInfo(subcriberDeviceID, subcriberInternalDeviceID);
        if(diskDataGroupSubscriberInfo != null && diskDataGroupSubscriberInfo.isDataSubcription()){
          //force it to be false
          diskDataGroupSubscriberInfo.setIsDataSubcription(false);
          try{
            store();
          }catch(Exception e){}
        }
        return false;
 }
 public int subscriberInfoGetCurrentVersion(long subcriberDeviceID, long subcriberInternalDeviceID){
       return diskDataGroupSubscriberManager.currentVersion(subcriberDeviceID, subcriberInternalDeviceID);
 }
 /**
  * Updates the subscriber record and stores it. Failures are printed, not thrown.
  */
 public void subscriberInfoUpdate(long subcriberDeviceID, long subcriberInternalDeviceID, long lastAccessTime, boolean isDataSubcription, int currentVersion){
       try{
         diskDataGroupSubscriberManager.updateSubcriberInfo(subcriberDeviceID, subcriberInternalDeviceID, lastAccessTime, isDataSubcription, currentVersion);
         store();
       }catch(Throwable e){
         e.printStackTrace();
       }
 }
 /**
  * Appends the ID to the end of the child list unless it is already there, then stores. Example:
  * [4, 9] plus 7 becomes [4, 9, 7].
  */
 public synchronized void fileOverheadInfoAddNewContentFileID(long newContentFileID)throws Exception{
      if(fileOverheadInfo == null){
          return;
      }
      for(int i = 0; i < fileOverheadInfo.contentFileIDs.length; i ++){
          if(fileOverheadInfo.contentFileIDs[i] == newContentFileID){
            //already existed
            return;
          }
      }
      long[] newContentFileIDs = new long[fileOverheadInfo.contentFileIDs.length + 1];
      for(int i = 0; i < fileOverheadInfo.contentFileIDs.length; i ++){
          newContentFileIDs[i] = fileOverheadInfo.contentFileIDs[i];
      }
      newContentFileIDs[fileOverheadInfo.contentFileIDs.length] = newContentFileID;
      //update content files IDs
      fileOverheadInfo.contentFileIDs = newContentFileIDs;
      store();
 }
 /**
  * Replaces only the first matching ID in place and stores. With no match nothing is stored.
  */
 public synchronized void fileOverheadInforReplaceContentFileID(long oldContentFileID, long newContentFileID)throws Exception{
      for(int i = 0; i < fileOverheadInfo.contentFileIDs.length; i ++){
          if(fileOverheadInfo.contentFileIDs[i] == oldContentFileID){
             //update
             fileOverheadInfo.contentFileIDs[i] = newContentFileID;
             store();
             break;
          }
      }
 }
 /**
  * True only for a directory (name null) whose path is two characters with a colon second, such as
  * "C:".
  */
 private boolean isRootDirectory(FileOverheadInfo info){
     if(info ==  null){
        //no info
        return false;
     }
     if(info.path == null){
       return false;
     }
     if(info.filename != null){
       return false;
     }
     //a drive root such as "C:"
     if(info.path.length() == 2 && info.path.charAt(1) == ':'){
          System.out.println(" isRootDirectory isRootDirectory isRootDirectory *** ()");
          return true;
     }
     return false;
 }
 /**
  * Returns the overhead info, reusing the cached copy when allowed. Reuse needs existing info, no
  * forced update, an unchanged original and a non-root directory. Otherwise the info is rebuilt
  * from the mapped name: files from their size and date, directories by scanning children into
  * content IDs. A subscriber ID other than Long.MIN_VALUE is recorded as a non-data subscriber,
  * and the group is stored.
  */
 public synchronized FileOverheadInfo obtainLocalFileOverheadInfo(long subscriberID, long subscriberInternalID, boolean forceUpdate){
      FileOverheadInfo fileOverheadInfo = getFileOverheadInfo();
      if(fileOverheadInfo != null  && !forceUpdate && !isOriginalFileAttributesChanges()){
                           //original file unchanged: reuse the cached info
                           if(!isRootDirectory(fileOverheadInfo)){
                                 // Long.MIN_VALUE here means no subscriber to record.
                                 if(subscriberID !=  Long.MIN_VALUE){
                                    diskDataGroupSubscriberManager.updateSubcriberInfo(subscriberID, subscriberInternalID, System.currentTimeMillis(), false, Integer.MIN_VALUE);
                                  }
                                  try{
                                     store();
                                  }catch(Throwable e){
                                    e.printStackTrace();
                                    // A failed store on the reuse path returns null instead of the
                                    // cached info.
                                    return null;
                                  }
                                  return fileOverheadInfo;
                           }
      }
      String[] filename = NameIDMapper.getNameIDMapper().getFilename(deviceID, fileID);
      if(filename == null){
         //no file
         if(LoggingFlags.isLoggingFileSystem()){
           System.out.println("obtainLocalFileOverheadInfo: 10: NUUUUUUUUUUUUUUUUUUUULLLL");
         }
         return null;
      }
      if(LoggingFlags.isLoggingFileSystem()){
        System.out.println("obtainLocalFileOverheadInfo: 15: " + filename[0] + " - " +  filename[1]);
      }
      //Get the file
      File file      = null;
      // Records whether info existed before, since only a rebuild of existing info can flag a
      // pending sync.
      boolean  isNew = this.fileOverheadInfo == null ? true : false;
      // The new info is assigned before the change check below, so getFilepath and getFilename
      // inside that check read the freshly set path.
      this.fileOverheadInfo          = new FileOverheadInfo();
      this.fileOverheadInfo.fileID   = fileID;
      if(filename[1] != null){
            //is files
            if(LoggingFlags.isLoggingFileSystem()){
              System.out.println("obtainLocalFileOverheadInfo: 20: " + filename[0] + " - " +  filename[1]);
            }
            file                  = new File(filename[0], filename[1]);
            this.fileOverheadInfo.path = filename[0];
            this.fileOverheadInfo.filename  = filename[1];
            this.fileOverheadInfo.fileAttribute = 0;
            //desktop.ini and thumbs.db are marked as hidden
            String name = file.getName();
            // These two names get the hidden attribute bit 0x0002.
            if(name.equalsIgnoreCase("Desktop.ini") || name.equalsIgnoreCase("Thumbs.db")){
              //is a system file.
              this.fileOverheadInfo.fileAttribute += 0x0002;//FileAccess.Attrib_Hidden;
            }
            this.fileOverheadInfo.fileSize     = file.length();
            this.fileOverheadInfo.lastModifiedDate = file.lastModified();
            // Files have no children, so the list is empty, not null.
            this.fileOverheadInfo.contentFileIDs = new long[0];
            if(!isNew){
               // A changed original on a rebuild sets isNeedSynced. The store at the end saves it.
               if(isOriginalFileAttributesChanges()){
                   isNeedSynced = true;
                   if(LoggingFlags.isLoggingFileSystem()){
                    System.out.println("is sync !!!!!!!!!!!!! ***: " + this.fileOverheadInfo.filename + ":" + file.length());
                   }
               }
            }
           //must do this so that it won't repeat
           resetOriginalFileAttributes();
      }else{
            // Directories get attribute 0x0010, which createNewDirectory checks on the parent.
            this.fileOverheadInfo.fileAttribute = 0x0010; //FileAccess.Attrib_Directory;
            //is directory
            if(LoggingFlags.isLoggingFileSystem()){
              System.out.println("obtainLocalFileOverheadInfo: 30: " + filename[0]);
            }
            // A bare drive name like "C:" gets a "/" added so File addresses the drive root.
            if(filename[0].endsWith(":")){
              //drive root
                file  = new File(filename[0] +"/");
            }else{
                file  = new File(filename[0]);
            }
            this.fileOverheadInfo.path = filename[0];
            if(LoggingFlags.isLoggingFileSystem()){
              System.out.println("obtainLocalFileOverheadInfo: 34: " + this.fileOverheadInfo.path);
            }
            this.fileOverheadInfo.filename  = null;
            this.fileOverheadInfo.fileSize  = 0;
            this.fileOverheadInfo.lastModifiedDate = file.lastModified();
            // Scanning registers every child with NameIDMapper, so it can be slow for large
            // directories.
            this.fileOverheadInfo.contentFileIDs = getContentFileIDs(file);
            //must do this so that it won't repeat
            resetOriginalFileAttributes();
      }
      if(subscriberID !=  Long.MIN_VALUE){
        diskDataGroupSubscriberManager.updateSubcriberInfo(subscriberID, subscriberInternalID, System.currentTimeMillis(), false, Integer.MIN_VALUE);
      }
      try{
         store();
         // Unlike the reuse path, this returns the stored object itself, not a copy.
         return this.fileOverheadInfo;
      }catch(Throwable e){
         e.printStackTrace();
      }
      return null;
 }
 /**
  * Lists the directory and registers each visible, non-excluded child with NameIDMapper,
  * collecting the IDs. A child counts as a directory when isDirectory is true or list returns
  * non-null. Failures on one child are printed and skipped.
  */
 private long[] getContentFileIDs(File file){
             long start       = System.currentTimeMillis();
             if(LoggingFlags.isLoggingFileSystem()){
                 System.out.println("getContentFileIDs 10: " + file.getPath());
             }
             String[] entries = file.list();
             // File.list returns null when the path cannot be listed, and that gives an empty
             // array.
             if(entries == null){
                //nothing
                 if(LoggingFlags.isLoggingFileSystem()){
                   System.out.println("getContentFileIDs 21: 0 : " + (System.currentTimeMillis() - start));
                 }
                 return new long[0];
             }
             long startEach     = System.currentTimeMillis();
             File childFile = null;
             long childFileID = -1;
             String fileName  = null;
             LongVector contentFileIDList = new LongVector(entries.length);
             for(int i = 0; i < entries.length; i ++){
                    fileName             = entries[i];
                    // Excluded names are skipped before any File object is built.
                    if(!isFileBlackListed(fileName)){
                             childFile = new File(file, fileName);
                             if(childFile.isHidden()){
                               //ignore hidden files
                             }else if(childFile.isDirectory() || childFile.list() != null){
                                  try{
                                   //directory
                                   if(DiskConstants.isPathValid(childFile.getAbsolutePath())){
                                          if(LoggingFlags.isLoggingFileSystem()){
                                            startEach = System.currentTimeMillis();
                                          }
                                          childFileID =  NameIDMapper.getNameIDMapper().addDirectory(deviceID, childFile);
                                          if(LoggingFlags.isLoggingFileSystem()){
                                            System.out.println("Dir*: " + fileName + " : "  + (System.currentTimeMillis() - startEach));
                                          }
                                          contentFileIDList.addElement(new Long(childFileID));
                                  }
                                 }catch(Exception e){
                                  System.out.println("Error in adding a new fileID a: " + e);
                                }
                             }else{
                                //not directory
                                try{
                                  // Empty files are left out of the child list.
                                  if(childFile.length() > 0){
                                      //add a file
                                      startEach = System.currentTimeMillis();
                                      childFileID =  NameIDMapper.getNameIDMapper().addFile(deviceID, childFile);
                                      if(LoggingFlags.isLoggingFileSystem()){
                                        System.out.println("    File: " + fileName + " : " + (System.currentTimeMillis() - startEach));
                                      }
                                      contentFileIDList.addElement(new Long(childFileID));
                                  }
                               }catch(Exception e){
                                 String pathText = "NULLPath";
                                 if(childFile != null){
                                    pathText = childFile.getPath();
                                 }
                                  System.out.println("Error in adding a new fileID b: " + pathText + ": " + e);
                               }
                              }
                    } //end if
             }
             System.out.println("getContentFileIDs 22: " + contentFileIDList.size() + " : " + (System.currentTimeMillis() - start));
             // Always an array, never null.
             return contentFileIDList.size() > 0 ? contentFileIDList.getArray() : new long[0];
  }
  /**
   * Excludes names that upper-case to one of the listed prefixes, or to exactly WINNT or WINDOWS
   * with or without a trailing backslash. DiskConstants.isTemporaryFile decides the rest and is
   * given the upper-cased name.
   */
  private boolean isFileBlackListed(String fileName){
         String nameUpperCase = fileName.toUpperCase();
         if(nameUpperCase.startsWith("PAGEFILE.SYS")){
                return true;
         }else if(nameUpperCase.startsWith("I386")){
                return true;
         }else if(nameUpperCase.startsWith("SENVIDDATA")){
                return true;
         }else if(nameUpperCase.startsWith("TEMPSENVIDDIR")){
            return true;
         }else if(nameUpperCase.startsWith("WIN") &&
                  (nameUpperCase.equals("WINNT") ||  nameUpperCase.equals("WINDOWS") || 
                   nameUpperCase.equals("WINNT\\") ||  nameUpperCase.equals("WINDOWS\\" )
                   )){
                return true;
         }
         return DiskConstants.isTemporaryFile(nameUpperCase);
  }
  /**
   * Packs the reference version, the entries to send and the completion version into the result.
   */
  private DiskDataGroupQueryResult createQueryResult(int referenceVersionNumber, DiskData[] diskDatas, int versionNumberUponCompletion){
         DiskDataGroupQueryResult result = new DiskDataGroupQueryResult();
         result.referenceVersion         = referenceVersionNumber;
         result.diskDatas                = diskDatas;
         result.versionNumberUponCompletion = versionNumberUponCompletion;
         return result;
  }
  /**
   * Moves this group to a new file ID. Each cache file is renamed under a fresh storage sequence,
   * the stored group under the old ID is deleted, and the user and NameIDMapper are switched. The
   * parent's child list is updated last. Any failed rename or lookup throws.
   */
  public synchronized void modifyNewFileID(long fileID)throws Exception{
    if(this.fileID == Long.MIN_VALUE){
        throw new Exception("Invalid file ID");
    }
    // The name is read while the old ID is still mapped, because NameIDMapper.modifyFileID below
    // changes the key.
    String[] filename = NameIDMapper.getNameIDMapper().getFilename(deviceID, this.fileID);
    if(filename == null){
      throw new Exception("Invalid file name !!!");
    }
    DiskData diskData = null;
    File file         = null;
    long seq          = 0;
    long oldFileID    = this.fileID;
    //Modify file ID in all disk data
    for(int i = 0; i < diskDatas.size(); i ++){
        diskData = (DiskData)diskDatas.elementAt(i);
        file = diskData.getCacheDataFileName();
        if(file != null){
           seq = getNextSequenceStorage();
           // Cache file names include the file ID, so each file is renamed to the new ID's name.
           if(!file.renameTo(new File(CacheManager.getCacheDataLocation() + "/" +
                                      CacheOperations.constructCacheFileName(deviceID, fileID,  seq)))){
               throw new Exception("Can not rename file");
           }
           diskData.setStorageSequence(seq); //successful
           diskData.modifyFileID(fileID);
       }
    }
    //delete the unnecessary information
    CacheManager.getCacheManager().deleteDiskDataGroup(deviceID, this.fileID);
    // Switched only after the old stored group is deleted, so the next store saves under the new
    // ID.
    this.fileID = fileID;
    if(fileOverheadInfo != null){
      fileOverheadInfo.fileID     = fileID;
    }
    if(diskDataGroupUser != null){
       diskDataGroupUser.internalModifyFileID(fileID);
    }
    store();
    //Update name ID mapper
    NameIDMapper.getNameIDMapper().modifyFileID(deviceID, oldFileID, fileID);
    //Find the parent and update its content file ID
    long parentFileID = -1;
    // A directory's parent is the parent path. A file's parent is the directory in its path.
    if(filename[1] == null){
      parentFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, new File(filename[0]).getParent(), null);
    }else{
      parentFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, filename[0], null);
    }
    if(parentFileID == Long.MIN_VALUE){
         throw new Exception("Invalid parent directory file ID");
    }
    CacheManager.getCacheManager().getDiskDataManager(deviceID).getDiskDataGroup(deviceID, parentFileID).fileOverheadInforReplaceContentFileID(oldFileID, fileID);
  }
  /**
   * Removes delta entries with negative version numbers. They are gathered first and removed in a
   * second pass so the list is not changed while scanned. Individual failures are ignored.
   */
  public synchronized void removeAllUnsyncedDelta(){
    DiskData diskData         = null;
    Vector removeDiskDAtas    = new Vector();
    //Gather all unsynced deltas
    for(int i = 0; i < diskDatas.size(); i ++){
            diskData    = (DiskData)diskDatas.elementAt(i);
            if(diskData.isDeltaDiskData() && diskData.getVersionNumber() < 0){
                  removeDiskDAtas.addElement(diskData);
            }
   }
   //remove unsynced deltas
   for(int i = 0; i  < removeDiskDAtas.size(); i ++){
     try{
           diskData = (DiskData)removeDiskDAtas.elementAt(i);
           removeDiskData(diskData.getDeviceID(), diskData.getFileID(), diskData.getVersionNumber(), diskData.getCodetype());
     }catch(Throwable e){}
   }
   removeDiskDAtas.removeAllElements();
   printDiskDataGroup();
 } 
 /**
  * Returns the first delta based on the given reference version with a negative version number, or
  * null.
  */
 public synchronized DiskData getUnsyncedDelta(long referenceVersionNumber){
    System.out.println("getUnsyncedDelta referenceVersionNumber 10: " + referenceVersionNumber);
    DiskData diskData = null;
    for(int i = 0; i < diskDatas.size(); i ++){
      diskData    = (DiskData)diskDatas.elementAt(i);
      if(!diskData.isDeltaDiskData()){
        continue;
      }
      System.out.println("getUnsyncedDelta referenceVersionNumber 11: " + diskData.getReferenceVersionNumber());
      System.out.println("getUnsyncedDelta referenceVersionNumber 12: " + diskData.getVersionNumber());
      if(diskData.getReferenceVersionNumber() == referenceVersionNumber &&
         diskData.getVersionNumber() < 0){
            //unsynced disk data
            return diskData;
      }
    }
    return null;
 }
 
 /**
  * First delta with both the given reference version and version.
  */
 private synchronized DiskData getDeltaDiskData(int referenceVersionNumber, int versionNumber){
    DiskData diskData = null;
    for(int i = 0; i < diskDatas.size(); i ++){
            diskData    = (DiskData)diskDatas.elementAt(i);
            if(diskData.isDeltaDiskData() &&
               diskData.getReferenceVersionNumber() == referenceVersionNumber &&  
               diskData.getVersionNumber() == versionNumber){
                 //match
                 return diskData;
            }
     }
     return null;
 }
 /**
  * First inverse whose reference version matches. getReversableFileVersionNumbers chains calls to
  * this.
  */
 private synchronized DiskData getDeltaInverseDiskData(int referenceVersionNumber){
    DiskData diskData = null;
    for(int i = 0; i < diskDatas.size(); i ++){
            diskData    = (DiskData)diskDatas.elementAt(i);
            if(diskData.isDeltaInverseDiskData() &&
               diskData.getReferenceVersionNumber() == referenceVersionNumber){
                 //match
                 return diskData;
            }
     }
     return null;
 }
 /**
  * Storage sequences come from CacheManager, which keeps cache file names unique across groups.
  */
 public long getNextSequenceStorage()throws Exception{
      return CacheManager.getCacheManager().getNextSequence();
 }
 /**
  * Only builds the path under the cache data location; the file is not created here.
  */
 public File createNewCacheDataFile(long sequenceStorage)throws Exception{

              String cacheFileName = CacheOperations.constructCacheFileName(deviceID, fileID, sequenceStorage);
              return new File(CacheManager.getCacheDataLocation() + "/" + cacheFileName);
 }
 /**
  * Returns the existing final entry. Otherwise it copies the complete reference cache file to a
  * new file and registers it as a codetype-0 entry at the reference's version. On failure the new
  * file and any added entry are removed and null is returned.
  */
 public synchronized  DiskData createFinalFromReferenceDiskData(){
   DiskData finalDiskData = getFinalDiskData();
   if(finalDiskData != null){
       return finalDiskData;
   }
   long seqStorage = 0;
   File file = null;
   boolean copyStatusL = false;
   try{
       DiskData referenceDiskData = getReferenceDiskData();
       if(referenceDiskData == null){
           return null;
       }
       // An incomplete reference cache file is not copied.
       if(!referenceDiskData.isCacheDataFileComplete()){
          return null;
       }
       File refFile   = referenceDiskData.getCacheDataFileName();
       seqStorage     = CacheManager.getCacheManager().getNextSequence();
       String fileName= CacheOperations.constructCacheFileName(deviceID, fileID, seqStorage);
       file           = new File(CacheManager.getCacheDataLocation() + "/" + fileName);
       int i = 0;   
       getAbortFileOperation().reset();
       //Check back every 1 second for 60 seconds.
       for(; i < 60; i ++){
             //to file
             copyStatusL = CacheOperations.copyFile(refFile, file, getAbortFileOperation());
             // Same retry rule as the other copies: aborted attempts retry after 1 second, up to
             // 60 times.
             if(!getAbortFileOperation().isAbort()){
                          //successful or not, it's fine.
                          break;
             }
             getAbortFileOperation().reset();
             copyStatusL = false;
             Thread.currentThread().sleep(1000);
       }
       if(copyStatusL){
             finalDiskData  = new DiskData();
             finalDiskData.init(deviceID, fileID, referenceDiskData.getVersionNumber(), 0, file.length());
             //assign storage sequence
             finalDiskData.setStorageSequence(seqStorage);
             //add to local cache
             addDiskData(finalDiskData);
             return finalDiskData;
       }
  }catch(Exception e){
      System.out.println("Error in createReferenceDiskDataFromOriginalFile: "+ e);
      e.printStackTrace();
  }
  //nothing or has an error
  if(file != null){
      // Reached after a failed or aborted copy or an exception. The partly written file is
      // deleted.
      try{
        file.delete();
      }catch(Throwable e){
        e.printStackTrace();
      }
  }
  if(finalDiskData != null){
    try{
      removeDiskData(finalDiskData.getDeviceID(), finalDiskData.getFileID(), finalDiskData.getVersionNumber(), finalDiskData.getCodetype());
    }catch(Throwable e){
        e.printStackTrace();
    }
  }
  return null;
 }
 /**
  * Mirror of createFinalFromReferenceDiskData. It copies the final cache file into a new
  * codetype-1 reference at the given version, or returns an existing reference untouched.
  */
 public synchronized DiskData createReferenceFromFinalDiskData(int referenceVersionNumber){
   DiskData referenceDiskData = getReferenceDiskData();
   if(referenceDiskData != null){
       return referenceDiskData;
   }
   long seqStorage     = 0;
   File file           = null;
   boolean copyStatusL = false;
   try{
       DiskData finalDiskData = getFinalDiskData();
       if(finalDiskData == null){
           return null;
       }
       File refFile   = finalDiskData.getCacheDataFileName();
       // A final entry without a cache file cannot be copied.
       if(refFile == null){
            return null;
       }
       seqStorage     = CacheManager.getCacheManager().getNextSequence();
       file           = createNewCacheDataFile(seqStorage);
       int i = 0;   
       getAbortFileOperation().reset();
       //Check back every 1 second for 60 seconds.
       for(; i < 60; i ++){
             //to file
             copyStatusL = CacheOperations.copyFile(refFile, file, getAbortFileOperation());
             if(!getAbortFileOperation().isAbort()){
                          //successful or not, it's fine.
                          break;
             }
             getAbortFileOperation().reset();
             copyStatusL = false;
             Thread.currentThread().sleep(1000);
       }
       if(copyStatusL){
             referenceDiskData  = new DiskData();
             referenceDiskData.init(deviceID, fileID, referenceVersionNumber, 1, file.length());
             //assign storage sequence
             referenceDiskData.setStorageSequence(seqStorage);
             //add to local cache
             addDiskData(referenceDiskData);
             return referenceDiskData;
       }
  }catch(Exception e){
      System.out.println("Error in createReferenceDiskDataFromOriginalFile: "+ e);
      e.printStackTrace();
  }
  //nothing or has an error
  if(file != null){
      try{
        file.delete();
      }catch(Throwable e){
        e.printStackTrace();
      }
  }
  if(referenceDiskData != null){
    try{
      removeDiskData(referenceDiskData.getDeviceID(), referenceDiskData.getFileID(), referenceDiskData.getVersionNumber(), referenceDiskData.getCodetype());
    }catch(Throwable e){
        e.printStackTrace();
    }
  }
  return null;
}
 /**
  * Copies the original file into a new cache file and returns an unregistered codetype-1 entry for
  * it. getOrCreateReferenceDiskData adds the entry. Only files qualify, since a null name part
  * returns null.
  */
 private synchronized DiskData createReferenceDiskDataFromOriginalFile(){
   try{
       String[] fileNames = NameIDMapper.getNameIDMapper().getFilename(deviceID, fileID);
       if(fileNames == null){
            return null;
       }
       if(fileNames[0] == null){
            return null;
       }
       if(fileNames[1] == null){
            return null;
       }
       File refFile   = new File(fileNames[0], fileNames[1]);
       if(!refFile.exists()){
             return null;
       }
       long seqStorage= CacheManager.getCacheManager().getNextSequence();
       String fileName= CacheOperations.constructCacheFileName(deviceID, fileID, seqStorage);
       File file      = new File(CacheManager.getCacheDataLocation() + "/" + fileName);
       int i = 0;   
       boolean copyStatusL = false;
       getAbortFileOperation().reset();
       //Check back every 1 second for 60 seconds
       for(; i < 60; i ++){
             //to file
             copyStatusL = CacheOperations.copyFile(refFile, file, getAbortFileOperation());
             if(!getAbortFileOperation().isAbort()){
                          //successful or not, it's fine.
                          break;
             }
             getAbortFileOperation().reset();
             copyStatusL = false;
             Thread.currentThread().sleep(1000);
       }
       if(copyStatusL){
             DiskData diskData  = new DiskData();
             // The version comes from getNextSequenceVersion, which also stores the group.
             diskData.init(deviceID, fileID, getNextSequenceVersion(), 1, file.length());
             //assign storage sequence
             diskData.setStorageSequence(seqStorage);
             return diskData;
       }else{
             // A failed or fully aborted copy removes its partial cache file.
             file.delete();
       }
  }catch(Exception e){
      System.out.println("Error in createReferenceDiskDataFromOriginalFile: "+ e);
      e.printStackTrace();
  }
  return null;
}

  /**
   * Reverses markForDeletion by adding this ID back to the parent's child list. An unmarked group
   * returns true with no work. A missing name or parent returns false and leaves the flag set.
   */
  public synchronized boolean unMarkForDeletion()throws Exception{
      if(!isMarkForDeletion){
          return true; 
      }
      String[] filename = NameIDMapper.getNameIDMapper().getFilename(deviceID, fileID);
      if(filename == null){
        return false;
      }
      long parentFileID = -1;
      if(filename[1] == null){
        parentFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, new File(filename[0]).getParent(), null);
      }else{
        parentFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, filename[0], null);
      }
      if(parentFileID == Long.MIN_VALUE){
           return false;
      }
      DiskDataManager diskDataManager      = CacheManager.getCacheManager().getDiskDataManager(deviceID);
      //Update parent
      DiskDataGroup parentDiskDataGroupUser = diskDataManager.getDiskDataGroup(deviceID, parentFileID);
      parentDiskDataGroupUser.fileOverheadInfoAddNewContentFileID(fileID);
      isMarkForDeletion = false;
      store();
      return true;
  }
  /**
   * Hides the entry by removing this ID from the parent's child list and setting the flag. Removal
   * is a no-op when the ID is already absent.
   */
  public synchronized boolean markForDeletion()throws Exception{
      String[] filename = NameIDMapper.getNameIDMapper().getFilename(deviceID, fileID);
      if(filename == null){
        return false;
      }
      long parentFileID = -1;
      if(filename[1] == null){
        parentFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, new File(filename[0]).getParent(), null);
      }else{
        parentFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, filename[0], null);
      }
      if(parentFileID == Long.MIN_VALUE){
           return false;
      }
      DiskDataManager diskDataManager      = CacheManager.getCacheManager().getDiskDataManager(deviceID);
      //Update parent
      DiskDataGroup parentDiskDataGroupUser = diskDataManager.getDiskDataGroup(deviceID, parentFileID);
      parentDiskDataGroupUser.fileOverheadInfoRemoveContentFileID(fileID);
      isMarkForDeletion = true;
      store();
      return true;
  }
  /**
   * Optionally deletes the local file or directory first, and stops with false if that fails. It
   * then removes this ID from the parent's child list and asks the manager to remove this group
   * permanently.
   */
  public synchronized boolean deleteFile(boolean deleteLocalFile)throws Exception{
            String[] filename = NameIDMapper.getNameIDMapper().getFilename(deviceID, fileID);
            if(filename == null){
              return false;
            }
            if(deleteLocalFile){
              File file = null;
              if(filename[1] == null){
                file = new File(filename[0]);
              }else{
                file = new File(filename[0], filename[1]);
              }
              if(file.exists()){
                  // File.delete fails on a non-empty directory, so such a call returns false here.
                  if(!file.delete()){
                     return false;
                  }
              }
            }
            long parentFileID = -1;
            if(filename[1] == null){
              parentFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, new File(filename[0]).getParent(), null);
            }else{
              parentFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, filename[0], null);
            }
            if(parentFileID == Long.MIN_VALUE){
                 return false;
            }
            DiskDataManager diskDataManager      = CacheManager.getCacheManager().getDiskDataManager(deviceID);
            //Update parent
            DiskDataGroup parentDiskDataGroupUser = diskDataManager.getDiskDataGroup(deviceID, parentFileID);
            parentDiskDataGroupUser.fileOverheadInfoRemoveContentFileID(fileID);
            //remove the object
            System.out.println("LLLLLLLLOOOOOOOOOOOLLLLLLLLL 1: " + diskDataManager.getDiskDataGroupCount() + ":" + NameIDMapper.getNameIDMapper().getCount());
            diskDataManager.removeDiskDataGroupPermanently(fileID);
            System.out.println("LLLLLLLLOOOOOOOOOOOLLLLLLLLL 2: " + diskDataManager.getDiskDataGroupCount() + ":" + NameIDMapper.getNameIDMapper().getCount());
            return true; 
  }
  /**
   * Renames the entry. New names are converted through NameIDMapper.convertFilename, which writes
   * back into the caller's array. The disk rename runs only when isPerformRename is true. The ID
   * moves between parent child lists when the parent changes, and the mapping and own info are
   * updated. Paths of all mapped descendants are rewritten.
   */
  public synchronized boolean renameFile(String[] newNames, boolean isPerformRename, long[] parentFileIDs)throws Exception{
          String[] oldNames = NameIDMapper.getNameIDMapper().getFilename(deviceID, fileID);
          if(oldNames == null){
            return false;
          }
          if(newNames[0] != null){
            newNames[0] = NameIDMapper.convertFilename(newNames[0]);
          }
          if(newNames[1] != null){
            newNames[1] = NameIDMapper.convertFilename(newNames[1]);
          }
          if(isPerformRename){
              File oldFile = null;
              File newFile = null;
              if(newNames[1] == null){
                  oldFile = new File(oldNames[0]);
                  newFile = new File(newNames[0]);
              }else{
                  oldFile = new File(oldNames[0], oldNames[1]);
                  newFile = new File(newNames[0], newNames[1]);
              }
              if(!oldFile.renameTo(newFile)){
                   return false;
              }
          }
          long oldParentDirFileID, newParentDirFileID;
          // A directory's parents are the parents of its old and new paths. A file's parents are
          // the directories holding it.
          if(newNames[1] == null){
            //directory
            File parentFile =   new File(oldNames[0]);
            String parentDir = parentFile.getParent();
            oldParentDirFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, parentDir, null);
            parentFile =   new File(newNames[0]);
            parentDir = parentFile.getParent();
            newParentDirFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, parentDir, null);
          }else{
            //files
            oldParentDirFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, oldNames[0], null);
            newParentDirFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, newNames[0], null);
          }
          if(oldParentDirFileID == Long.MIN_VALUE){
                return false;
          }
          if(newParentDirFileID == Long.MIN_VALUE){
                return false;
          }
          DiskDataManager diskDataManager = CacheManager.getCacheManager().getDiskDataManager(deviceID);
          //Update parent(s)
          DiskDataGroup oldParentDiskDataGroupUser = diskDataManager.getDiskDataGroup(deviceID, oldParentDirFileID);
          DiskDataGroup newParentDiskDataGroupUser = diskDataManager.getDiskDataGroup(deviceID, newParentDirFileID);
          // Filled only when the caller passes a two-slot array.
          if(parentFileIDs != null && parentFileIDs.length == 2){
            //old parent first, then new parent
            parentFileIDs[0] = oldParentDiskDataGroupUser.getFileID();
            parentFileIDs[1] = newParentDiskDataGroupUser.getFileID();
          }
          // A rename within the same directory leaves the child lists as they are.
          if(oldParentDiskDataGroupUser.getFileID() != newParentDiskDataGroupUser.getFileID()){
               oldParentDiskDataGroupUser.fileOverheadInfoRemoveContentFileID(fileID);
               newParentDiskDataGroupUser.fileOverheadInfoAddNewContentFileID(fileID);
          }
          NameIDMapper.getNameIDMapper().set(deviceID, fileID, newNames[0], newNames[1]);
          fileOverheadInfo.path     = newNames[0];
          fileOverheadInfo.filename = newNames[1];
          // Files and empty directories have no descendants to rewrite.
          if(fileOverheadInfo.contentFileIDs == null  || fileOverheadInfo.contentFileIDs.length == 0){
              //not need to continue
              store();
              return true;
          }else{
                  DiskDataGroup subDiskDataGroup = null;
                  for(int i = 0; i < fileOverheadInfo.contentFileIDs.length; i ++){
                     //only if the content file ID is still mapped
                     if(NameIDMapper.getNameIDMapper().getFilename(deviceID, fileOverheadInfo.contentFileIDs[i]) != null){
                              // Children whose mapping is gone are skipped.
                              subDiskDataGroup = diskDataManager.getDiskDataGroup(deviceID, fileOverheadInfo.contentFileIDs[i]);
                              if(subDiskDataGroup != null){
                                 renamePathForSubfilesAndSubdirectories(oldNames[0], newNames[0], subDiskDataGroup, diskDataManager);
                              }
                     }
                 }
                 store();
                 return  true;
            }      
   }
   /**
    * Depth-first rewrite of one group and then its children. The info comes from
    * getFileOverheadInfo, which returns a copy, so the change is saved through setFileOverheadInfo
    * in internalRenamePath. Errors on one child are printed and the others go on.
    */
   private void renamePathForSubfilesAndSubdirectories(String oldPath, String newPath, DiskDataGroup group, DiskDataManager manager){
       FileOverheadInfo fileOverheadInfo = group.getFileOverheadInfo();
       //Internal rename
       internalRenamePath(group, fileOverheadInfo, oldPath, newPath);
       if(fileOverheadInfo == null){
         return;
       }
       if(fileOverheadInfo.contentFileIDs == null || fileOverheadInfo.contentFileIDs.length == 0){
          //don't need to continue
          return;
       }
       for(int i = 0; i <  fileOverheadInfo.contentFileIDs.length; i ++){
         try{
           if(NameIDMapper.getNameIDMapper().getFilename(deviceID, fileOverheadInfo.contentFileIDs[i]) != null){
                 DiskDataGroup diskDataGroup = manager.getDiskDataGroup(deviceID, fileOverheadInfo.contentFileIDs[i]);
                 if(diskDataGroup != null){
                      renamePathForSubfilesAndSubdirectories(oldPath, newPath, diskDataGroup, manager);
                 }
            }
         }catch(Exception e){
           System.out.println("Error in renameSubfilesAndSubdirectory: " + e);
           e.printStackTrace();
         }
       }
   }
   /**
    * Keeps the part of the mapped path after oldPath's length and puts newPath in front. Example:
    * old "/a/b", new "/x" and child path "/a/b/c" give "/x/c". A path no longer than oldPath maps
    * to newPath itself.
    */
   private void internalRenamePath(DiskDataGroup group, FileOverheadInfo info, String oldPath, String newPath){
     try{
                      String[] filename = NameIDMapper.getNameIDMapper().getFilename(deviceID, group.getFileID());
                      if(filename == null){
                        return;
                      }
                      String relativePath = "";
                      if(oldPath.length() < filename[0].length()){
                        relativePath = filename[0].substring(oldPath.length(), filename[0].length());
                      }
                      NameIDMapper.getNameIDMapper().set(deviceID, group.getFileID(), newPath + relativePath, filename[1]);
                      if(info != null){
                        info.path = newPath + relativePath;
                        group.setFileOverheadInfo(info);
                      }
              }catch(Exception e){
                System.out.println("Error in renameSubfilesAndSubdirectory: " + e);
                e.printStackTrace();
              }
     
   }
   /**
    * Registers this group as a new directory under its parent and optionally creates it on disk.
    * An already mapped path returns true at once. The parent must be mapped and have overhead info
    * whose attribute is exactly 0x0010, or false is returned.
    */
   public synchronized boolean createNewDirectory(String directoryName, boolean createLocally)throws Exception{
          if(directoryName == null){
            return false;
          }
          directoryName = NameIDMapper.convertFilename(directoryName);
          // Checked before any disk change, so a repeated call does no work.
          if(NameIDMapper.getNameIDMapper().getFileID(deviceID, directoryName, null) != Long.MIN_VALUE){
              //already created
              return true;
          }
          try{
              if(createLocally){
                File file = new File(directoryName);
                if(file.exists()){
                   // An existing plain file with the directory's name is an error, not a success.
                   if(!file.isDirectory()){
                       throw new Exception("Error: a file with the same name already exists locally.");
                   }
                }else{//create it
                 if(!file.mkdirs()){
                       throw new Exception("Error in creating new directory locally.");
                 }
                }
              }
              // The parent is looked up from the converted path.
              long parentFileID = NameIDMapper.getNameIDMapper().getFileID(deviceID, new File(directoryName).getParent(), null);
              if(parentFileID == Long.MIN_VALUE){
                  return false;
              }
              DiskDataManager diskDataManager = CacheManager.getCacheManager().getDiskDataManager(deviceID);
              DiskDataGroup diskDataGroup = diskDataManager.getDiskDataGroup(deviceID, parentFileID);
              if(diskDataGroup == null){
                    return false;
              }
              FileOverheadInfo fileOverheadInfo = diskDataGroup.getFileOverheadInfo();
              if(fileOverheadInfo == null){
                   return false;
              }
              if(fileOverheadInfo.fileAttribute != 0x0010/*FileAccess.Attrib_Directory*/){
                   //parent is not a dir
                   return false;
              }
              //Add this new directory to parent
              diskDataGroup.fileOverheadInfoAddNewContentFileID(fileID);
              //create new fileoverhead info
              this.fileOverheadInfo = new FileOverheadInfo();
              // The new info describes an empty directory with the current time as its modified
              // date.
              this.fileOverheadInfo.path = directoryName;
              this.fileOverheadInfo.filename  = null;
              this.fileOverheadInfo.fileID   = fileID;
              this.fileOverheadInfo.fileSize = 0;
              this.fileOverheadInfo.fileAttribute = 0x0010; //FileAccess.Attrib_Directory;
              this.fileOverheadInfo.lastModifiedDate = System.currentTimeMillis();
              this.fileOverheadInfo.contentFileIDs = new long[0];
              // The mapping is set last, after the parent already lists this ID.
              NameIDMapper.getNameIDMapper().set(deviceID, fileID, directoryName, null);
              return true;
          }catch(Throwable e){
               e.printStackTrace();
          }
          return false;
  }
  /**
   * True when no user holds the group, or when the user agrees to release it.
   */
  public synchronized boolean isReleasable(){
    if(diskDataGroupUser == null){
      //no one is using it
      return true;
    }else{
      return diskDataGroupUser.canReleaseDiskDataGroup();
    }
  }
  /**
   * Like isReleasable, but when the user agrees it is also released and forgotten.
   */
  public synchronized boolean  release(){
    if(diskDataGroupUser == null){
      //no one is using it
      return true;
    }
    if(diskDataGroupUser.canReleaseDiskDataGroup()){
       diskDataGroupUser.releaseDiskDataGroup();
       diskDataGroupUser = null;
       return true;
    }else{
      return false;
    }
  }
  /**
   * Prints the group header and each entry's own print output.
   */
  public void print(){
    System.out.println("DiskDataGroup print ***********");
    System.out.println("DiskDataGroup print: " + deviceID + ":" + fileID + ":" + diskDatas.size());
    DiskData diskData = null;
    for(int i = 0;  i < diskDatas.size(); i ++){
      diskData = (DiskData)diskDatas.elementAt(i);
      diskData.print();
    }
  }
  /**
   * One line per entry with file ID, storage sequence, version, reference version, codetype and
   * total size. Used after delta operations.
   */
  private synchronized void printDiskDataGroup(){
    DiskData diskData = null;
    System.out.println("------------111 Disk Data Group: " + deviceID + ":" + diskDatas.size());
    for(int i = 0; i < diskDatas.size(); i ++){
      diskData = (DiskData)diskDatas.elementAt(i);
      System.out.println("------------000 Disk Data Group: " +
            diskData.getFileID() + ":" +
            diskData.getStorageSequence() + ":" +
            diskData.getVersionNumber() + ":" +
            diskData.getReferenceVersionNumber() + ":" +
            diskData.getCodetype() + ":" +  diskData.getTotalFileSize());
    }
  }
  /**
   * Standalone listing of the entries under "C:/", printing directory and file names with
   * separators converted to '/'. It does not touch any group.
   */
  public static void main(String[] argv){
    String rootPath = "C:/";
    File file = new File(rootPath);
    System.out.println("DDDDDDDDDDDDD: " + rootPath);
    System.out.println("DDDDDDDDDDDDD: " + file.getPath());
    String[] entries        = file.list();
    File childFile   = null;
    String fileName  = null;
    for(int i = 0; i < entries.length; i ++){
            if(entries[i].equalsIgnoreCase("PAGEFILE.SYS")){
              continue;
            }
             childFile = new File(file, entries[i]);
             if(childFile.isHidden()){
               //ignore hidden files
             }else if(childFile.isDirectory() || childFile.list() != null){
                   System.out.println("Dir 1*: " + entries[i]);
                   fileName = FileName.convertSeperators(childFile.getAbsolutePath(), '/');
                   if(fileName.endsWith("/")){
                       // A trailing slash is cut differently for directories than for files.
                       fileName = fileName.substring(0, fileName.length() -2);
                   }
                   System.out.println("Dir 2*: " + fileName);
             }else{
                 System.out.println("    File 1: " + entries[i]);
                 fileName = FileName.convertSeperators(childFile.getParent(),  '/');
                 if(fileName.endsWith("/")){
                       fileName = fileName.substring(0, fileName.length() -1);
                 }
                 System.out.println("    File 2: " + fileName);
                 System.out.println("    File 3: " + childFile.getName());
             }
    }
  }
}
