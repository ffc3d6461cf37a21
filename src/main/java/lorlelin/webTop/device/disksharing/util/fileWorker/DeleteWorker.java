package lorlelin.webTop.device.disksharing.util.fileWorker;

import lorlelin.util.b.LongVector;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupAppsInterface;
import lorlelin.webTop.device.disksharing.diskClient.DiskClient;
import lorlelin.webTop.device.disksharing.diskClient.internal.AppDiskData;
import lorlelin.webTop.device.disksharing.util.ActionWorker;
import lorlelin.webTop.device.disksharing.util.ActionWorkerListener;
import lorlelin.webTop.device.disksharing.util.ConnectionWatcher;
import lorlelin.webTop.device.disksharing.util.offlineOperations.OfflineManager;

/**
 * Keeps the file IDs registered for deletion on the server and sends them in batches from the
 * action worker, or hands them to the OfflineManager while offline.
 */
public class DeleteWorker implements ActionWorkerListener {
    
    private LongVector                           fileIDsToDelete = null;
    private ActionWorker                actionWorker = null;
    private DiskClient                  diskClient = null;
    
    
    /**
     * This class is responsible for deleting files on the SERVER.
     *
     */
    public DeleteWorker(
        DiskClient          diskClient_
        ) {
        diskClient = diskClient_;
        actionWorker = new ActionWorker();
        actionWorker.init(this, 8000);
        fileIDsToDelete = new LongVector(8, 8);
    }
    
    
    public boolean isActionPerforming() {
        return actionWorker.isActionPerforming();
    }
    
    
    /**
     * 
     * Terminates the ActionWorker.
     * 
     */
    public void terminate() {
        if(actionWorker != null) actionWorker.terminate();
        fileIDsToDelete.removeAllElements();
    }
    
    
    /**
     * Registers a file ID once; a duplicate is not added again but still starts the action thread.
     */
    public synchronized void addFileIDtoDelete(
        long                fileID_
        ) {
        for(int i = 0; i < fileIDsToDelete.size(); i++) {
            if(fileIDsToDelete.getLong(i) == fileID_) {
                actionWorker.startActionThread();
                return;
            }
        }
        fileIDsToDelete.addElement(new Long(fileID_));
        actionWorker.startActionThread();
    }
    
    
    /**
     * 
     * Removes the specified fileID_ for deletion.
     * 
     * @param fileID_               - file id to commite for deletion or rollback 
     * 
     */
    public synchronized void removeFileIDtoDelete(
        long                fileID_
        ) {
        for(int i = 0; i < fileIDsToDelete.size(); i++) {
            if(fileIDsToDelete.getLong(i) == fileID_) {
                fileIDsToDelete.removeElementAt(i);
                actionWorker.startActionThread();
                return;
            }
        }
    }
    
    
    /**
     * 
     * Removes the specified fileID_ for deletion.
     * 
     * @param fileID_               - file id to rollback 
     * 
     */
    public synchronized void internalRemoveFileIDtoDelete(
        long                fileID_
        ) {
        for(int i = 0; i < fileIDsToDelete.size(); i++) {
            if(fileIDsToDelete.getLong(i) == fileID_) {
                fileIDsToDelete.removeElementAt(i);
                return;
            }
        }
    }
    
    
    public synchronized boolean isRegisteredForDeletion(
        long                fileID_
        ) {
        for(int i = 0; i < fileIDsToDelete.size(); i++) {
            if(fileIDsToDelete.getLong(i) == fileID_) return true;
        }
        return false;
    }
    
    
    /**
     * 
     * removes every registered fileID whose file is missing or no longer marked for deletion.
     * returns false if any fileID was removed.
     * 
     */
    private boolean checkFileIDsToDelete() {
        boolean                         status = true;
        long[]                          fileIDsToDeleteL = getFileIDstoDelete();
        DiskDataGroupAppsInterface      diskDataGroup = null;
        
        if(fileIDsToDeleteL == null) return true;
        
        for(int i = 0; i < fileIDsToDeleteL.length; i++) {
            diskDataGroup = getDiskDataGroup(fileIDsToDeleteL[i]);
            if(diskDataGroup == null) {
                internalRemoveFileIDtoDelete(fileIDsToDeleteL[i]);
                status = false;
                continue;
            }
            if(!diskDataGroup.isMarkForDeletion()) {
                internalRemoveFileIDtoDelete(fileIDsToDeleteL[i]);
                status = false;
                continue;
            }
        }
        
        return status;
    }
    
    
    public synchronized long[] getFileIDstoDelete() {
        return fileIDsToDelete.getArray();
    }
    
    
    public synchronized int getCount() {
        return fileIDsToDelete.size();
    }
    
    
    /**
     * 
     * In case the ConnectionWatcher state is of ONLINE status, this method gets all file IDs and sends the delete
     * request to the SERVER. In case an answer has arrived, it holds a <i>boolean</i> indicator for each file ID
     * telling if it was deleted or not. Each file with a <i>true</i> indicator will be deleted, the others
     * are unmarked for deletion.
     * 
     * In case the ConnectionWatcher state is of OFFLINE status, this method adds all file IDs to the OfflineManager
     * for processing after a recover. 
     */
    public boolean performAction() {
        
        long[]                              fileIDstoDeleteL = null;
        boolean[]                           result = null;
        DiskDataGroupAppsInterface          diskDataGroupToDelete = null; 
        
        System.out.println("Perform Deletion 10: ");
        // Nothing is sent in a run that dropped stale IDs.
        if(!checkFileIDsToDelete()) return false;
        fileIDstoDeleteL = getFileIDstoDelete();
        
        // Both null and an empty snapshot mean there is nothing to send.
        if(fileIDstoDeleteL == null) return true;
        if(fileIDstoDeleteL.length <= 0) return true;
        
        if(!ConnectionWatcher.isOnline()) {
            OfflineManager.getOfflineManager().addActivityDelete(
                    diskClient.getSubscriberID(),
                    diskClient.getProviderDeviceID(),
                    fileIDstoDeleteL);
            return true;
        }
        
        // Each result entry belongs to the file ID at the same index of fileIDstoDeleteL.
        result = diskClient.getDiskClientComm().sendDeleteFileRequest(fileIDstoDeleteL, 30000);
        
        if(result == null) return false;
        
        // Only the first result.length IDs are handled; any later IDs stay registered.
        for(int i = 0; i < result.length; i++) {
            diskDataGroupToDelete = getDiskDataGroup(fileIDstoDeleteL[i]);
            if(diskDataGroupToDelete != null) {
                if(result[i]) {
                    System.out.println("Perform Deletion 20: " + fileIDstoDeleteL[i]);
                    try {
                        // The return value of deleteFile is not used; a failed or throwing local
                        // delete still drops the ID below.
                        if(diskDataGroupToDelete.deleteFile(false)) {
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                // the file is not allowed to delete
                else {
                    System.out.println("Perform Deletion (UNDO) 25: " + fileIDstoDeleteL[i]);
                    try {
                        diskDataGroupToDelete.unMarkForDeletion();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Removed whatever the answer, even when no disk data group was found.
            internalRemoveFileIDtoDelete(fileIDstoDeleteL[i]);
        }
        
        System.out.println("Perform Deletion 30: ");
        
        // Returns true only if no IDs are left, including IDs added while the request was running.
        if(getCount() == 0) return true;
        else return false;
    }   
    
    
    /**
     * returns the <code>DiskDataGroupAppsInterface</code> for the specified fileID_.
     * <br>
     * 
     */
    private DiskDataGroupAppsInterface getDiskDataGroup(
        long                fileID_
        ) {
        AppDiskData         appDiskData = diskClient.getCurrentAppDiskData(fileID_);
        if(appDiskData != null) return appDiskData.getDiskDataGroupUser();
        
        return diskClient.internalLoadDiskDataGroup(fileID_);
    }
}
