/*
 * Carries one pending disk data transfer for a single file, identified by a device ID and file ID
 * pair, with the version numbers involved, details used only for a new file, a transmission
 * registry unit ID, a DRM rule file extension and a master sync status. DiskDataInstructionManager
 * keys its list on the ID pair, and DiskDataInstructionStorage writes all fourteen fields to disk
 * and rebuilds an instance through the constructor followed by the setters.
 */
package lorlelin.webTop.device.disksharing.util.diskDataOperations;

/*
 * This class is used both at client side and server side to facilitate
 * the disk data transmission process
 *
 * At client side, it is used to tell the client disk engine that
 * an update data transmission is necessary for the specified file
 *
 */
public class DiskDataInstruction {
    
    /**
     * Together with fileID this is the key DiskDataInstructionManager matches on, so a second
     * instruction with the same pair replaces the first; the constructor always overwrites the -1
     * default.
     */
    private long deviceID = -1;                         //See DiskDataManager to define
    private long fileID = -1;                           //See DiskDataManager to define
    
    private int referenceVersion = -1;                  //See DiskDataManager to define
    
    /**
     * Both arrays are kept by reference from the constructor and handed back as-is by the getters,
     * so later changes to the caller's array show through here; a null array is stored on disk as
     * length -1 and comes back null.
     */
    private int[] codeTypes = null;
    private int[] versionNumbers = null;                //for 2 directions: server->client; and client->server
    
    /**
     * Fixed by the constructor; unlike the fields below it has no setter.
     */
    private int versionNumberUponCompletion;
    /**
     * Long.MIN_VALUE stays in place until a setter supplies an ID, and storage saves and restores
     * it unchanged.
     */
    private long fileIDUponCompletionForNewFileOnly = Long.MIN_VALUE;
    private String newFileName = null;
    private String newDirPath = null;                   //top parent dir and with subdir;
    
    private int transmissionRegistryUnitID = Integer.MIN_VALUE;
    
    private String drmRuleFileExtention = "";
    
    /**
     * Only these two flags have synchronized accessors; every other field is read and written
     * without a lock.
     */
    private boolean isMe = false;
    private boolean isRead = false;
    
    /**
     * The default status is no activity.
     */
    public static final int STATUS_MASTER_SYNC_NULL = 0;


    /**
     * Storage saves masterSyncStatus as a plain int, so values outside these four constants also
     * survive a save and reload, as the unit test's 8880006 shows.
     */
    public static final int STATUS_MASTER_SYNC_SUCCESS = 100;

    public static final int STATUS_MASTER_SYNC_FAIL_WITH_BACKUP = 201;


    public static final int STATUS_MASTER_SYNC_FAIL_NO_BACKUP = 202;
    
    private int masterSyncStatus = STATUS_MASTER_SYNC_NULL;
    
    public DiskDataInstruction(long deviceID, long fileID, int referenceVersion, int[] codeTypes, int[] versionNumbers, int versionNumberUponCompletion){
        this.deviceID = deviceID;
        this.fileID = fileID;
        this.referenceVersion = referenceVersion;
        this.codeTypes = codeTypes;
        this.versionNumbers = versionNumbers;
        this.versionNumberUponCompletion = versionNumberUponCompletion;
        
    }
    
    public int getMasterSyncStatus() {
        return masterSyncStatus;
    }
    
    public void setMasterSyncStatus(int masterSyncStatus) {
        this.masterSyncStatus = masterSyncStatus;
    }
    
    public synchronized boolean isMe() {
        return this.isMe;
    }
    
    public synchronized boolean isRead() {
        return this.isRead;
    }
    
    public synchronized void setIsMe(boolean me) {
        this.isMe = me;
    }
    
    public synchronized void setIsRead(boolean read) {
        this.isRead = read;
    }
    
    public long getDeviceID() {
        return deviceID;
    }
    
    public long getFileID() {
        return fileID;
    }
    
    public int getReferenceVersion() {
        return referenceVersion;
    }
    
    public int[] getCodeTypes() {
        return codeTypes;
    }
    
    public int[] getVersionNumbers() {
        return versionNumbers;
    }
    
    public int getVersionNumberUponCompletion() {
        return versionNumberUponCompletion;
    }
    
    public long getFileIDUponCompletionForNewFileOnly() {
        return fileIDUponCompletionForNewFileOnly;
    }
    
    public void setFileIDUponCompletionForNewFileOnly(long fileIDUponCompletionForNewFileOnly) {
        this.fileIDUponCompletionForNewFileOnly = fileIDUponCompletionForNewFileOnly;
    }
    
    public String getNewFileName() {
        return newFileName;
    }
    
    public void setNewFileName(String newFileName) {
        this.newFileName = newFileName;
    }
    
    public String getNewDirPath() {
        return newDirPath;
    }
    
    public void setNewDirPath(String newDirPath) {
        this.newDirPath = newDirPath;
    }
    
    public int getTransmissionRegistryUnitID() {
        return transmissionRegistryUnitID;
    }
    
    public void setTransmissionRegistryUnitID(int transmissionRegistryUnitID) {
        this.transmissionRegistryUnitID = transmissionRegistryUnitID;
    }
    
    public String getDrmRuleFileExtention() {
        return drmRuleFileExtention;
    }
    
    public void setDrmRuleFileExtention(String drmRuleFileExtention) {
        this.drmRuleFileExtention = drmRuleFileExtention;
    }
        
}
