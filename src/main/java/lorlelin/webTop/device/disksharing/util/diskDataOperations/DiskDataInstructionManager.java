/*
 * Keeps an ordered list of DiskDataInstruction objects, at most one per device ID and file ID pair
 * when entries arrive through addDiskDataInstruction, and rewrites the whole list to an optional
 * DiskDataInstructionStorage after every add, replace or removal. Built with storage, it starts
 * from the saved list, so instructions outlive a restart; built without it, the list exists only
 * in memory. Every lookup is a linear scan that returns the stored object itself.
 */
package lorlelin.webTop.device.disksharing.util.diskDataOperations;

import java.util.Vector;

public class DiskDataInstructionManager {
    
    private Vector diskDataInstructions = null;
    
    private DiskDataInstructionStorage storage = null;
    
    public DiskDataInstructionManager() {
        this.diskDataInstructions = new Vector(8, 8);
    }
    
    /**
     * Storage returns null when its file is missing, empty or unreadable; that case and a null
     * storage both fall back to an empty Vector that starts at capacity 8 and grows by 8.
     */
    public DiskDataInstructionManager(DiskDataInstructionStorage storage) {
        
        this.storage = storage;
        
        if (this.storage != null) {
            this.diskDataInstructions = this.storage.read();
        }
                        
        if (this.diskDataInstructions == null) {
            this.diskDataInstructions = new Vector(8, 8);
        }
    }
    
    /**
     * Clears only the in-memory list and writes nothing, so the saved file keeps its last contents
     * and a manager built later on the same storage reloads them.
     */
    public void terminate() {
        this.diskDataInstructions.removeAllElements();
    }
    
    /*
     * This method will replace the instruction (of same deviceID and fileID) with the
     * new instruction.
     */
    public synchronized void addDiskDataInstruction(DiskDataInstruction diskDataInstruction) {
        
        DiskDataInstruction diskDataInstrL = null;
        
        for (int i = 0; i < this.diskDataInstructions.size(); i++) {
            diskDataInstrL = (DiskDataInstruction) this.diskDataInstructions.elementAt(i);
            
            // A match overwrites the entry in place and keeps its position; only an unmatched pair
            // is appended at the end.
            if (diskDataInstrL.getDeviceID() == diskDataInstruction.getDeviceID() && diskDataInstrL.getFileID() == diskDataInstruction.getFileID()) {
                this.diskDataInstructions.setElementAt(diskDataInstruction, i);
                
                if (this.storage != null) {
                    this.storage.write(this.diskDataInstructions);
                }
                
                return;
            }
        }
        
        this.diskDataInstructions.addElement(diskDataInstruction);
        
        if (this.storage != null) {
            this.storage.write(this.diskDataInstructions);
        }
    }
    
    public synchronized void removeDiskDataInstruction(DiskDataInstruction diskDataInstruction) {
        
        DiskDataInstruction diskDataInstrL = null;
        
        for (int i = 0; i < this.diskDataInstructions.size(); i++) {
            diskDataInstrL = (DiskDataInstruction) this.diskDataInstructions.elementAt(i);
            
            if (diskDataInstrL.getDeviceID() == diskDataInstruction.getDeviceID() && diskDataInstrL.getFileID() == diskDataInstruction.getFileID()) {
                // Removing the last entry passes an empty list to write, which deletes the saved
                // file instead of writing one.
                this.diskDataInstructions.removeElementAt(i);
                
                if (this.storage != null) {
                    this.storage.write(this.diskDataInstructions);
                }
                
                return;
            }
        }
    }
    
    /**
     * Returns null when no pair matches; setters called on the returned object change the listed
     * entry but reach storage only at the next add or remove.
     */
    public synchronized DiskDataInstruction getDiskDataInstruction(long deviceID, long fileID) {
        
        DiskDataInstruction diskDataInstrL = null;
        
        for (int i = 0; i < this.diskDataInstructions.size(); i++) {
            diskDataInstrL = (DiskDataInstruction) this.diskDataInstructions.elementAt(i);
            
            if (diskDataInstrL.getDeviceID() == deviceID && diskDataInstrL.getFileID() == fileID) {
                return diskDataInstrL;
            }
        }
        
        return null;
    }
}
