/*
 * Keeps a queue of pending renames, each a file ID with old and new name pairs and a pair of
 * parent file IDs, held in four parallel lists that share one index. Callers register entries
 * through addFileToRename or addFileToRenameFromOfflineOperations, and each registration wakes the
 * ActionWorker, which later runs performAction. performAction takes a copy of the queue through
 * getFileInfoForRename. When ConnectionWatcher reports offline, the copy goes to the
 * OfflineManager; when online, and only after setOfflineInitialized has been called, the new names
 * go to the server. Afterwards an entry is removed only if it has not been re-registered since the
 * copy was taken.
 */
package lorlelin.webTop.device.disksharing.util.fileWorker;

import java.util.Vector;

import lorlelin.util.b.LongVector;
import lorlelin.webTop.device.disksharing.diskClient.DiskClient;
import lorlelin.webTop.device.disksharing.util.ActionWorker;
import lorlelin.webTop.device.disksharing.util.ActionWorkerListener;
import lorlelin.webTop.device.disksharing.util.ConnectionWatcher;
import lorlelin.webTop.device.disksharing.util.offlineOperations.OfflineManager;

public class RenameWorker implements ActionWorkerListener {

    /**
     * The four lists are parallel: index i of each one describes the same rename, so every insert
     * or removal must touch all four at the same index.
     */
    private LongVector                           fileIDsToRename_m = null;
    private Vector /*String[]*/         oldNames_m = null;
    private Vector /*String[]*/         newNames_m = null;
    
    /**
     * Each element is a long[] of two parent IDs. Index 0 is matched by contentFileIDsToRemove and
     * index 1 by contentFileIDsToAdd.
     */
    private Vector /*long[]*/           parentFileIDs_m = null;
    
    private ActionWorker                actionWorker = null;
    private DiskClient                  diskClient = null;
    
    /**
     * Stays false until setOfflineInitialized is called. Until then, performAction returns false
     * while online without sending anything.
     */
    private boolean                     isOfflineInitialized = false;
    
    /**
     * This class is responsible for renaming files on the SERVER.
     *
     */
    public RenameWorker(
        DiskClient          diskClient_
        ) {
        actionWorker = new ActionWorker();
        actionWorker.init(this, 8000);
        fileIDsToRename_m = new LongVector(8, 8);
        oldNames_m = new Vector(8, 8);
        newNames_m = new Vector(8, 8);
        parentFileIDs_m = new Vector(8, 8);
        diskClient = diskClient_;
    }
    
    private synchronized boolean isOfflineInitialized() {
        return isOfflineInitialized;
    }
    
    public synchronized void setOfflineInitialized() {
        isOfflineInitialized = true;
    }
    
    
    
    
    public synchronized void performNow() {
        actionWorker.performNow();
    }
    
    
    /**
     * 
     * Terminates the ActionWorker.
     * 
     */
    public void terminate() {
        if(actionWorker != null) actionWorker.terminate();
        fileIDsToRename_m.removeAllElements();
        oldNames_m.removeAllElements();
        newNames_m.removeAllElements();
        parentFileIDs_m.removeAllElements();
    }
    
    
    /**
     * Entries from offline operations are inserted at index 0, so they come first in the next
     * batch. If the file ID is already queued, the existing entry is kept unchanged and the worker
     * is only woken. Returns false only when the names fail checkNamesForConsistency.
     */
    public synchronized boolean addFileToRenameFromOfflineOperations(
        long                fileID_,
        String[]            oldNames_,                  // the file paths (oldFolder, oldFilename)
        String[]            newNames_,                  // the file paths (newFolder, newFilename)
        long[]              parentFileIDs_
        ) {
        
        if(!checkNamesForConsistency(oldNames_, newNames_)) {
            return false;
        }
        
        for(int i = 0; i < fileIDsToRename_m.size(); i++) {
            if(fileIDsToRename_m.getLong(i) == fileID_) {
                actionWorker.startActionThread();
                return true;
            }
        }
        
        fileIDsToRename_m.insertElementAt(new Long(fileID_), 0);
        oldNames_m.insertElementAt(oldNames_, 0);
        newNames_m.insertElementAt(newNames_, 0);
        parentFileIDs_m.insertElementAt(parentFileIDs_, 0);
        actionWorker.startActionThread();
        
        return true;
    }
    
    
    public synchronized boolean addFileToRename(
        long                fileID_,
        String[]            oldNames_,                  // the file paths (oldFolder, oldFilename)
        String[]            newNames_,                  // the file paths (newFolder, newFilename)
        long[]              parentFileIDs_
        ) {
        // Long.MIN_VALUE marks that no earlier entry existed for this file ID.
        long                oldParentFileID = Long.MIN_VALUE;
        
        if(!checkNamesForConsistency(oldNames_, newNames_)) {
            return false;
        }
        
        // A repeated rename replaces the earlier entry but keeps its first parent. For example,
        // file 7 queued with parents {1, 2} and re-registered with {2, 3} is stored as {1, 3} at
        // the end of the queue.
        for(int i = 0; i < fileIDsToRename_m.size(); i++) {
            if(fileIDsToRename_m.getLong(i) == fileID_) {
                oldParentFileID = ((long[])parentFileIDs_m.elementAt(i))[0];
                fileIDsToRename_m.removeElementAt(i);
                oldNames_m.removeElementAt(i);
                newNames_m.removeElementAt(i);
                parentFileIDs_m.removeElementAt(i);
                break;
            }
        }
        
        fileIDsToRename_m.addElement(new Long(fileID_));
        oldNames_m.addElement(oldNames_);
        newNames_m.addElement(newNames_);
        if(oldParentFileID != Long.MIN_VALUE) {
            // The merged entry is a new array, so a performAction run still holding the old array
            // will not remove this newer entry.
            parentFileIDs_m.addElement(new long[] {oldParentFileID, parentFileIDs_[1]});
        }
        else {
            parentFileIDs_m.addElement(parentFileIDs_);
        }
        actionWorker.startActionThread();
        
        return true;
    }
    
    
    /**
     * Each name array is {folder, filename}. Both folders must be non-null, and the filename must
     * be present in both or absent in both; for example {"a", null} against {"b", "x"} is
     * rejected.
     */
    private boolean checkNamesForConsistency(
        String[]            oldNames_,
        String[]            newNames_
        ) {
        if(oldNames_ == null) return false;
        if(newNames_ == null) return false;
        if(oldNames_[0] == null) return false;
        if(newNames_[0] == null) return false;
        if(oldNames_[1] == null && newNames_[1] != null) return false;
        if(oldNames_[1] != null && newNames_[1] == null) return false;
        return true;
    }
    
    
    /**
     * 
     * Removes the specified fileID_ from renaming.
     * 
     * @param fileID_               - file id to commite for renaming or rollback
     * 
     */
    public synchronized void removeFileToRename(
        long                fileID_
        ) {
        for(int i = 0; i < fileIDsToRename_m.size(); i++) {
            if(fileIDsToRename_m.getLong(i) == fileID_) {
                fileIDsToRename_m.removeElementAt(i);
                oldNames_m.removeElementAt(i);
                newNames_m.removeElementAt(i);
                parentFileIDs_m.removeElementAt(i);
                actionWorker.startActionThread();
                return;
            }
        }
    }
    
    
    /**
     * 
     * Removes the specified fileID_ from renaming.
     * 
     * @param fileID_               - file id to rollback 
     * 
     */
    private synchronized void internalRemoveFileToRename(
        long                fileID_
        ) {
        for(int i = 0; i < fileIDsToRename_m.size(); i++) {
            if(fileIDsToRename_m.getLong(i) == fileID_) {
                fileIDsToRename_m.removeElementAt(i);
                oldNames_m.removeElementAt(i);
                newNames_m.removeElementAt(i);
                parentFileIDs_m.removeElementAt(i);
                return;
            }
        }
    }
    
    
    /**
     * Removes fileID_ only while its registered entry is still the one that was read, so a later
     * re-registration of the same file ID stays.
     */
    private synchronized void removeSentFileToRename(
        long                fileID_,
        Object              parentFileIDs_
        ) {
        for(int i = 0; i < fileIDsToRename_m.size(); i++) {
            if(fileIDsToRename_m.getLong(i) == fileID_) {
                // The identity comparison detects re-registration. If addFileToRename replaced the
                // entry after performAction took its copy, the stored array is a different object
                // and the newer rename stays queued.
                if(parentFileIDs_m.elementAt(i) == parentFileIDs_) internalRemoveFileToRename(fileID_);
                return;
            }
        }
    }
    
    
    /**
     * Returns the ID of the first queued entry whose old folder equals oldNames_[0], or
     * Long.MIN_VALUE if none matches. When that entry has no filename, the consistency check has
     * already required the query to have none too, so the folder match is enough; otherwise the
     * filenames must also be equal.
     */
    public synchronized long getRegisteredFileIDForRename(
        String[]            oldNames_                   // the oldnames for known rename, to get fileID it's used
        ) {
        String[]            oldNamesLocal = null;
        System.out.println("KKKKKKKKKKKKKKKKKKK 1: " + oldNames_[0] + ":" + oldNames_[1]);
        for(int i = 0; i < oldNames_m.size(); i++) {
            oldNamesLocal = (String[]) oldNames_m.elementAt(i);
            System.out.println("KKKKKKKKKKKKKKKKKKK 2: " + oldNamesLocal[0] + ":" + oldNamesLocal[1]);
            
            if(checkNamesForConsistency(oldNamesLocal, oldNames_)) {
                if(oldNamesLocal[0].equals(oldNames_[0])) {
                    if(oldNamesLocal[1] == null) return fileIDsToRename_m.getLong(i);
                    if(oldNamesLocal[1].equals(oldNames_[1])) return fileIDsToRename_m.getLong(i);
                }
            }
        }
        
        return Long.MIN_VALUE;
    }
    
    
    /**
     * returns all fileIDs needs to be renamed on the SERVER-side.
     */
    public synchronized long[] getFileInfoForRename(
        Vector              oldnamesL,                  // the oldnames for each fileID to rename, vector of Strings[]
        Vector              newnamesL,                  // the newnames for each fileID to rename, vector of Strings[]
        Vector              parentFileIDsL
        ) {
        long[]              fileIDs = null;
        String[]            filenames1 = null;
        String[]            filenames2 = null;
        
        if(oldnamesL == null) return null;
        if(newnamesL == null) return null;
        
        // The two name vectors are cleared first, but parentFileIDsL is only appended to, so
        // performAction passes a fresh vector.
        oldnamesL.removeAllElements();
        newnamesL.removeAllElements();
        
        fileIDs = new long[fileIDsToRename_m.size()];
        
        for(int i = 0; i < fileIDs.length; i++) {
            fileIDs[i] = fileIDsToRename_m.getLong(i);
            
            // Name arrays are rebuilt string by string, so the batch shares no name arrays with
            // the queue. Parent arrays are handed over by reference, which removeSentFileToRename
            // needs for its identity check.
            filenames1 = (String[])oldNames_m.elementAt(i);
            filenames2 = new String[2];
            filenames2[0] = new String(filenames1[0]);
            filenames2[1] = filenames1[1] == null ? null: new String(filenames1[1]);
            oldnamesL.addElement(filenames2);
            
            filenames1 = (String[])newNames_m.elementAt(i);
            filenames2 = new String[2];
            filenames2[0] = new String(filenames1[0]);
            filenames2[1] = filenames1[1] == null ? null: new String(filenames1[1]);
            newnamesL.addElement(filenames2);
            
            parentFileIDsL.addElement(parentFileIDs_m.elementAt(i));
        }
        
        return fileIDs;
    }
    
    
    /**
     * A hit also wakes the worker, so asking about a queued file prompts another attempt at
     * sending it.
     */
    public synchronized boolean isRegisteredForRename(
        long                fileID_
        ) {
        for(int i = 0; i < fileIDsToRename_m.size(); i++) {
            if(fileIDsToRename_m.getLong(i) == fileID_) {
                actionWorker.startActionThread();
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Collects queued files whose parent at index 1 equals parentFileID_. Returns null rather than
     * an empty array when nothing matches.
     */
    public synchronized long[] contentFileIDsToAdd(
        long                parentFileID_
        ) {
        LongVector             result = null;
        long[]              parentFileIDs = null;
        for(int i = 0; i < parentFileIDs_m.size(); i++) {
            parentFileIDs = (long[]) parentFileIDs_m.elementAt(i);
            if(parentFileIDs[1] == parentFileID_) {
                if(result == null) result = new LongVector();
                result.addElement(new Long(fileIDsToRename_m.getLong(i)));
            }
        }
        if(result == null) return null;
        return result.getArray();
    }
    
    
    /**
     * Collects queued files whose parent at index 0 equals parentFileID_. Returns null when
     * nothing matches.
     */
    public synchronized long[] contentFileIDsToRemove(
        long                parentFileID_
        ) {
        LongVector             result = null;
        long[]              parentFileIDs = null;
        for(int i = 0; i < parentFileIDs_m.size(); i++) {
            parentFileIDs = (long[]) parentFileIDs_m.elementAt(i);
            if(parentFileIDs[0] == parentFileID_) {
                if(result == null) result = new LongVector();
                result.addElement(new Long(fileIDsToRename_m.getLong(i)));
            }
        }
        if(result == null) return null;
        return result.getArray();
    }
    
    
    
    public synchronized int getCount() {
        return fileIDsToRename_m.size();
    }
    
    
    /**
     * Returns true when the queue is empty after this pass. Returns false when entries remain, the
     * server gives no answer, or offline initialisation has not happened yet.
     */
    public boolean performAction() {
        long[]                      fileIDsL = null;
        boolean[]                   result = null;
        
        Vector           oldnamesL = new Vector();
        Vector           newnamesL = new Vector();
        Vector           parentFileIDsL = new Vector();
        
        fileIDsL = getFileInfoForRename(oldnamesL, newnamesL, parentFileIDsL);
        
        if(fileIDsL == null) return false;
        if(fileIDsL.length == 0) return true;
        System.out.println("Perform Rename 0 ...: ");
        // While offline, the whole batch is handed to the OfflineManager. Each entry is then
        // dropped from the queue unless it was re-registered in the meantime.
        if(!ConnectionWatcher.isOnline()) {
            System.out.println("Perform Rename 10 ...: ");
            OfflineManager.getOfflineManager().addActivityRename(
                    diskClient.getSubscriberID(),
                    diskClient.getProviderDeviceID(),
                    fileIDsL,
                    oldnamesL,
                    newnamesL,
                    parentFileIDsL);
            for(int i = 0; i < fileIDsL.length; i++) {
                removeSentFileToRename(fileIDsL[i], parentFileIDsL.elementAt(i));
            }
            return true;
        }
        
        if(!isOfflineInitialized()) return false;
        
        System.out.println("Perform Rename 20 ...: ");
        // The answer holds one flag per file, in the order of the batch.
        result = diskClient.getDiskClientComm().sendRenameRequest(fileIDsL, newnamesL, 30000);
        
        if(result == null) return false;
        
        // Only accepted renames leave the queue; rejected ones stay and go out again in a later
        // batch. If the answer is shorter than the batch, the entries past its end also stay
        // queued.
        for(int i = 0; i < result.length; i++) {
            System.out.println("Perform Rename 30 ...: " + fileIDsL[i]);
            if(result[i]) {
                removeSentFileToRename(fileIDsL[i], parentFileIDsL.elementAt(i));
            }
        }
        
        System.out.println("Perform Rename 40 ...: ");
        // Entries registered while the request was in flight keep the count above zero, so this
        // pass then reports false.
        if(getCount() == 0) return true;
        else return false;
    }
    
}
