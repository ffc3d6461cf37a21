/*
 * Persists a list of DiskDataInstruction objects in one binary file under the cache overhead
 * directory, one file per type, provider device ID, subscriber ID and internal subscriber ID.
 * write deletes the old file, serializes the list with DataOutputStream into a header (format
 * number, count) and fixed-order records, and writes it back; read loads the whole file and
 * decodes it field by field in the same order. Both public methods are synchronized on the
 * instance and report errors by printing them rather than throwing, so callers see only a null
 * result or a missing file.
 */
package lorlelin.webTop.device.disksharing.util.diskDataOperations;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

import lorlelin.webTop.device.disksharing.cache.CacheManager;

public class DiskDataInstructionStorage {
    
    private static final String DISK_DATA_INSTRUCTION_STORAGE_DIRECTORY = "diskdatainstructions";
    
    //If the instructions are going to be stored, the unit must be initialized with a subscriber id set
    private long providerDeviceID = 0;
    /**
     * The three IDs and the type all go into the file name, so each combination reads and writes
     * its own file.
     */
    private long subscriberID = 0;
    private long subsriberInternalID = 0;
    
    //Diskdatainstruction storage type
    public static final int TYPE_UNDEFINED = 0;
    public static final int TYPE_DISK_DEVICE = 1;
    public static final int TYPE_DISK_CLIENT = 2;
    private int type = TYPE_DISK_DEVICE;
    
    
    private static final int MAX_FILE_SIZE = 10000000;     //10M
    
    /**
     * Written as the first int of every file; read rejects any file whose first int differs, so
     * this number is what separates files written in another record layout.
     */
    private static final int STORAGE_VERSION_NUMBER = 123001;
    
    /**
     * Any type other than TYPE_DISK_DEVICE or TYPE_DISK_CLIENT is stored as TYPE_UNDEFINED, which
     * still yields a usable file name with type 0.
     */
    public DiskDataInstructionStorage(long providerDeviceID, long subscriberID, long subsriberInternalID, int type) {
        
        this.providerDeviceID = providerDeviceID;
        this.subscriberID = subscriberID;
        this.subsriberInternalID = subsriberInternalID;
        
        if (type == TYPE_DISK_DEVICE || type == TYPE_DISK_CLIENT) {
            this.type = type;
        } else {
            this.type = TYPE_UNDEFINED;
        }
        
        // Builds and caches the path now, so the cache overhead location is read once, at
        // construction, and later changes to it do not move this file.
        this.getFileName();
    }
    
    private String filename = null;
    
    private String getFileName() {
        
        if (this.filename == null) {
            // For type 1, provider 1000, subscriber 2000 and internal ID 3000 the path is the
            // overhead location followed by /diskdatainstructions/ddis_1_1000_2000_3000_.ch3.
            this.filename = new StringBuffer().append(CacheManager.getCacheDataOverheadLocation()).append("/").append(DiskDataInstructionStorage.DISK_DATA_INSTRUCTION_STORAGE_DIRECTORY).append("/").append("ddis_").append(this.type).append("_").append(this.providerDeviceID).append("_").append(this.subscriberID).append("_").append(this.subsriberInternalID).append("_").append(".ch3").toString();
        }
        
        return this.filename;
    }
    
    public synchronized Vector read() {
        
        FileInputStream fin = null;
        DataInputStream din = null;
        Vector result = null;
        
        try {
            File file = new File(this.getFileName());
            
            // A missing or zero-length file is the normal empty case and returns null without
            // printing anything.
            if (!file.exists()) {
                return null;
            }
            
            if (file.length() <= 0) {
                return null;
            }
            
            int fileSize = (int) file.length();
            
            // Files above 10,000,000 bytes are refused; the exception is caught below, printed,
            // and null is returned.
            if (fileSize > 10000000) {
                throw new Exception(new StringBuffer().append("Reach maximum file size: ").append(fileSize).toString());
            }
            
            // Catches sizes that overflow the int cast: a 3,000,000,000-byte file becomes
            // -1,294,967,296, which passes the upper check above but fails here.
            if (fileSize <= 0) {
                throw new Exception(new StringBuffer().append("Invalid file size: ").append(fileSize).toString());
            }
            
            fin = new FileInputStream(file);
            din = new DataInputStream(fin);
            
            byte[] data = new byte[fileSize];
            // Reads the whole file into memory in one call; readFully throws EOFException if fewer
            // bytes arrive, which the catch turns into a null result.
            din.readFully(data);
            
            result = this.deserializeData(data);
        } catch (Throwable e) {
            System.out.println(new StringBuffer().append("Error in DiskDataInstructionStorage read: ").append(e).toString());
        }
        
        if (fin != null) {
            try {
                fin.close();
            } catch (Throwable t) {
            }
        }
        
        if (din != null) {
            try {
                din.close();
            } catch (Throwable t) {
            }
        }
        
        return result;
    }
    
    /**
     * The whole list replaces the file's contents; the manager calls this after every change.
     */
    public synchronized void write(Vector diskDataInstructions) {
        
        FileOutputStream fout = null;
        
        try {
            File file = new File(this.getFileName());
            // Deleting before serializing means a null or empty list, for which serializeData
            // returns null, leaves no file at all, and the next read returns null.
            file.delete();
            
            byte[] data = this.serializeData(diskDataInstructions);
            
            if (data != null) {                
                File parentDir = file.getParentFile();
                
                // Creates the diskdatainstructions directory under the cache location the first
                // time anything is written.
                if(!parentDir.exists())
                    file.getParentFile().mkdirs();
                                
                if(!file.exists())
                    file.createNewFile();   
                
                fout = new FileOutputStream(file);
                fout.write(data);
            }
        } catch (Throwable e) {
            // Failures are only printed, so the caller cannot tell whether the list reached disk.
            System.out.println(new StringBuffer().append("Error in DiskDataInstructionStorage write: ").append(e).toString());
        }
        
        if (fout != null) {
            try {
                fout.close();
            } catch (Throwable t) {
            }
        }
    }
    
    private Vector deserializeData(byte[] data) {
        
        if (data == null) {
            return null;
        }
        
        if (data.length <= 0) {
            return null;
        }
        
        ByteArrayInputStream bin = null;
        DataInputStream din = null;
        
        Vector result = null;
        
        try {
            bin = new ByteArrayInputStream(data);
            din = new DataInputStream(bin);
            
            // The leading format number must equal STORAGE_VERSION_NUMBER, otherwise nothing is
            // read and null is returned.
            int storageVersionNumber = din.readInt();
            if (storageVersionNumber != STORAGE_VERSION_NUMBER) {
                throw new Exception(new StringBuffer().append("Invalid storageVersionNumber: ").append(storageVersionNumber).toString());
            }
            
            int size = din.readInt();
            
            // A count of zero or less is rejected; serializeData never writes one, because it
            // returns null for an empty list.
            if (size <= 0) {
                throw new Exception(new StringBuffer().append("Invalid size: ").append(size).toString());
            }
            
            DiskDataInstruction instuction = null;
            // The result exists before the loop, so a failure partway through, such as a truncated
            // file, returns the instructions already read rather than null.
            result = new Vector(8, 8);
            
            for (int i = 0; i < size; i++) {
                
                // Fields are read in exactly the order serializeData writes them; any change to
                // one method needs the same change in the other.
                long deviceID = din.readLong();
                long fileID = din.readLong();
                int referenceVersion = din.readInt();
                int[] codeTypes = this.readIntegerArray(din);
                int[] versionNumbers = this.readIntegerArray(din);
                int versionNumberUponCompletion = din.readInt();
                
                long fileIDUponCompletionForNewFileOnly = din.readLong();
                String newFileName = din.readUTF();
                
                String newDirPath = din.readUTF();
                                
                int transmissionRegistryUnitID = din.readInt();
                
                String drmRuleFileExtention = din.readUTF();
                
                boolean isMe = din.readBoolean();
                boolean isRead = din.readBoolean();
                
                int masterSyncStatus = din.readInt();
                
                // The constructor restores six fields and the setters the remaining eight, so a
                // reloaded instruction matches the saved one field for field.
                instuction = new DiskDataInstruction(deviceID, fileID, referenceVersion, codeTypes, versionNumbers, versionNumberUponCompletion);
                instuction.setFileIDUponCompletionForNewFileOnly(fileIDUponCompletionForNewFileOnly);
                instuction.setNewFileName(newFileName);
                instuction.setNewDirPath(newDirPath);                
                instuction.setTransmissionRegistryUnitID(transmissionRegistryUnitID);
                instuction.setDrmRuleFileExtention(drmRuleFileExtention);
                instuction.setIsMe(isMe);
                instuction.setIsRead(isRead);
                instuction.setMasterSyncStatus(masterSyncStatus);
                
                result.addElement(instuction);
            }
            
        } catch (Throwable e) {
            System.out.println(new StringBuffer().append("Error in DiskDataInstructionStorage deserializeData: ").append(e).toString());
        }
        
        if (bin != null) {
            try {
                bin.close();
            } catch (Throwable t) {
            }
        }
        
        if (din != null) {
            try {
                din.close();
            } catch (Throwable t) {
            }
        }
        
        return result;
    }
    
    /**
     * Encodes a header of format number and count, then one record per instruction; for example
     * two records each holding three-element arrays and the strings filetest, dirtest and drm take
     * 8 header bytes plus 98 bytes each, 204 bytes in all.
     */
    private byte[] serializeData(Vector diskDataInstructions) {
        
        if (diskDataInstructions == null) {
            return null;
        }
        
        // Null and empty lists yield null, which write treats as nothing to store.
        if (diskDataInstructions.size() <= 0) {
            return null;
        }
        
        ByteArrayOutputStream bout = null;
        DataOutputStream dout = null;
        byte[] result = null;
        
        try {
            bout = new ByteArrayOutputStream();
            dout = new DataOutputStream(bout);
            
            dout.writeInt(STORAGE_VERSION_NUMBER);
            dout.writeInt(diskDataInstructions.size());
            
            DiskDataInstruction instruction = null;
            
            for (int i = 0; i < diskDataInstructions.size(); i++) {
                instruction = (DiskDataInstruction) diskDataInstructions.elementAt(i);
                
                dout.writeLong(instruction.getDeviceID());
                dout.writeLong(instruction.getFileID());
                dout.writeInt(instruction.getReferenceVersion());
                this.writeIntegerArray(dout, instruction.getCodeTypes());
                this.writeIntegerArray(dout, instruction.getVersionNumbers());
                dout.writeInt(instruction.getVersionNumberUponCompletion());
                
                dout.writeLong(instruction.getFileIDUponCompletionForNewFileOnly());
                // writeUTF stores a two-byte length followed by the modified UTF-8 bytes, so each
                // string must encode to at most 65535 bytes, otherwise writeUTF throws and
                // serializeData returns null.
                dout.writeUTF(instruction.getNewFileName());
                
                dout.writeUTF(instruction.getNewDirPath());
                                
                dout.writeInt(instruction.getTransmissionRegistryUnitID());
                
                dout.writeUTF(instruction.getDrmRuleFileExtention());
                
                dout.writeBoolean(instruction.isMe());
                dout.writeBoolean(instruction.isRead());
                
                dout.writeInt(instruction.getMasterSyncStatus());
            }
            
            result = bout.toByteArray();
        } catch (Throwable e) {
            System.out.println(new StringBuffer().append("Error in DiskDataInstructionStorage serializeData: ").append(e).toString());
        }
        
        if (bout != null) {
            try {
                bout.close();
            } catch (Throwable t) {
            }
        }
        
        if (dout != null) {
            try {
                dout.close();
            } catch (Throwable t) {
            }
        }
        
        return result;
    }
    
    /**
     * A null array is written as the single int -1; otherwise the length comes first, so {1, 2, 3}
     * becomes 3, 1, 2, 3, sixteen bytes.
     */
    private void writeIntegerArray(DataOutputStream dout, int[] data) throws Exception {
        
        if (data == null) {
            dout.writeInt(-1);
            return;
        }
        
        dout.writeInt(data.length);
        for (int i = 0; i < data.length; i++) {
            dout.writeInt(data[i]);
        }
    }
    
    /**
     * Reverses writeIntegerArray: -1 gives back null and any other count reads that many ints; a
     * count below -1 makes the array allocation throw, which deserializeData catches.
     */
    private int[] readIntegerArray(DataInputStream din) throws Exception {
        
        int size = din.readInt();
        
        if (size == -1) {
            return null;
        }
        
        int[] result = new int[size];
        for (int i = 0; i < result.length; i++) {
            result[i] = din.readInt();
        }
        
        return result;
    }
    
    //Unit Test
    public static void main(String[] args) {
        
        // Same three IDs with different types, so the two instances use separate files.
        DiskDataInstructionStorage storage1 = new DiskDataInstructionStorage(1000, 2000, 3000, TYPE_DISK_DEVICE);
        DiskDataInstructionStorage storage2 = new DiskDataInstructionStorage(1000, 2000, 3000, TYPE_DISK_CLIENT);
        Vector instructions = new Vector();
        
        DiskDataInstruction instuction = null;
        
        instuction = new DiskDataInstruction(1000, 8880001, 8880002, new int[]{1, 2, 3}, new int[]{2, 3, 4}, 8880003);
        instuction.setFileIDUponCompletionForNewFileOnly(8880004);
        instuction.setNewFileName("filetest");
        instuction.setNewDirPath("dirtest");
        instuction.setTransmissionRegistryUnitID(8880005);
        instuction.setDrmRuleFileExtention("drm");
        instuction.setIsMe(true);
        instuction.setIsRead(true);
        instuction.setMasterSyncStatus(8880006);
        instructions.addElement(instuction);
        
        instuction = new DiskDataInstruction(1000, 8880011, 8880012, new int[]{1, 2, 3}, new int[]{2, 3, 4}, 8880013);
        instuction.setFileIDUponCompletionForNewFileOnly(8880014);
        instuction.setNewFileName("filetest");
        instuction.setNewDirPath("dirtest");
        instuction.setTransmissionRegistryUnitID(8880015);
        instuction.setDrmRuleFileExtention("drm");
        instuction.setIsMe(true);
        instuction.setIsRead(true);
        instuction.setMasterSyncStatus(8880016);
        instructions.addElement(instuction);
        
        storage1.write(instructions);
                
        instructions = new Vector();
        
        instuction = new DiskDataInstruction(1000, 8880021, 8880022, new int[]{1, 2, 3}, new int[]{2, 3, 4}, 8880023);
        instuction.setFileIDUponCompletionForNewFileOnly(8880024);
        instuction.setNewFileName("filetest");
        instuction.setNewDirPath("dirtest");
        instuction.setTransmissionRegistryUnitID(8880025);
        instuction.setDrmRuleFileExtention("drm");
        instuction.setIsMe(true);
        instuction.setIsRead(true);
        instuction.setMasterSyncStatus(8880026);
        instructions.addElement(instuction);
        
        instuction = new DiskDataInstruction(1000, 8880031, 8880032, new int[]{1, 2, 3}, new int[]{2, 3, 4}, 8880033);
        instuction.setFileIDUponCompletionForNewFileOnly(8880034);
        instuction.setNewFileName("filetest");
        instuction.setNewDirPath("dirtest");
        instuction.setTransmissionRegistryUnitID(8880035);
        instuction.setDrmRuleFileExtention("drm");
        instuction.setIsMe(true);
        instuction.setIsRead(true);
        instuction.setMasterSyncStatus(8880036);
        instructions.addElement(instuction);
        
        storage2.write(instructions);
        
        // Reads both files back; with both writes successful each list holds two instructions.
        Vector result1 = storage1.read();
        Vector result2 = storage2.read();
        
        // Writing empty lists deletes both files, so the test leaves nothing on disk.
        storage1.write(new Vector());
        storage2.write(new Vector());

        System.out.println(new StringBuffer().append("result1: ").append(result1.size()).toString());
        System.out.println(new StringBuffer().append("result2: ").append(result2.size()).toString());
    }
}
