/*
 * Sits between a FileSystemInterface supplier and its listeners: outgoing actions go to the
 * supplier, and incoming ones go to every listener. sendFileActions first runs trackPendingWrites,
 * which turns preconfirm mode on after more than five single write requests and off on any other
 * single action or a pass-through write. While the mode is on, writes are queued as
 * PendingWriteRequest entries. sendPreconfirmations, run on a new thread, answers queued writes up
 * to an adaptive limit. handlePendingConfirmations later swallows the supplier's matching
 * confirmation and resizes that limit from how long the supplier took.
 */
package com.priritia.fileSystem.implementations.i;

import com.priritia.fileSystem.FileSystemInterface;
import com.priritia.fileSystem.FileActionListener;
import com.priritia.fileSystem.priritiaFileAction.ConfirmationResponse;
import com.priritia.fileSystem.priritiaFileAction.FileActionType;
import com.priritia.fileSystem.priritiaFileAction.PririTiaFileAction;
import com.priritia.fileSystem.priritiaFileAction.SetFileDataRequest;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * WriteConfirmationDecorator acts as a middle man between the
 * Listener and the Supplier of PririTiaFileActions.
 * During runs of consecutive file data writes it confirms the writes
 * to the listeners before the supplier's own confirmations arrive.
 */

public class WriteConfirmationDecorator implements FileSystemInterface, FileActionListener {

    private static final Log log = LogFactory.getLog(WriteConfirmationDecorator.class);
    /**
     * Lower-case extensions whose writes are never preconfirmed; the static block copies them into
     * passthruExtensions for passThrough to look up.
     */
    private static final String[] passthruExtensionList = new String[]{"doc", "docx", "tmp", "xls", "xlsx"};

    private static final Set passthruExtensions = new HashSet();

    /**
     * Adaptive limit on preconfirmed writes still awaiting the supplier; it starts at 1, grows by
     * one per fast confirmation while below MAX_PRE_WRITE_CACHE and shrinks by one per slow one,
     * never below 1.
     */
    private int maxPreconfirmedRequestCount = 1;

    /**
     * Read once at class load from resource "priritia4", key "MaxPreconfirmedRequestCount", default
     * 200.
     */
    private static final int MAX_PRE_WRITE_CACHE;

    /**
     * Thresholds in ms between queuing a write and the supplier's confirmation: below
     * minTimeDifference widens the limit, above maxTimeDifference narrows it, and in between
     * leaves it.
     */
    private int maxTimeDifference = 2000;
    private int minTimeDifference = 500;
    /**
     * Preconfirmed writes whose supplier confirmation has not arrived; raised in
     * sendPreconfirmations and lowered when that confirmation is swallowed.
     */
    private int currentPreconfirmedRequestCount = 0;

    /**
     * Writes queued while preconfirming, in arrival order; this list is also the monitor guarding
     * the queue, both counts above and each entry's flag.
     */
    private final List pendingWriteRequests = new ArrayList(10);
    private FileSystemInterface mySupplier;

    private Vector myListeners = new Vector(4);

    /**
     * Shared task; every sendPreconfirmationsAsynch call starts a new Thread on it, so several
     * passes may queue up on the list lock.
     */
    private Runnable runner =
            new Runnable() {

                public void run() {
                    (WriteConfirmationDecorator.this).sendPreconfirmations();
                }
            };

    private AtomicBoolean doPreconfirm = new AtomicBoolean(false); // false until at least consecutiveWriteCount > 5
    /**
     * Counts writes while the mode is off; it is cleared only when the mode turns on or switches
     * from on to off, so non-write actions seen while off leave it unchanged.
     */
    private int consecutiveWriteCount = 0;
    private int fileWriteCount = 0;

    static {
        for (int i = 0; i < passthruExtensionList.length; i++) {
            passthruExtensions.add(passthruExtensionList[i]);
        }

        MAX_PRE_WRITE_CACHE = ResourceUtilities.getResourceInt("priritia4",
                "MaxPreconfirmedRequestCount", 200);
    }

    /**
     * Registering with the supplier routes its responses through receiveFileActions, where
     * confirmations of preconfirmed writes are dropped before the listeners see them.
     */
    public WriteConfirmationDecorator(FileSystemInterface supplier) {
        mySupplier = supplier;
        // add self as listener at this point.
        supplier.addFileActionListener(this);
    }

    public void addFileActionListener(FileActionListener fileActionListener) {

        myListeners.add(fileActionListener);
    }

    public void removeFileActionListener(FileActionListener fileActionListener) {

        if (myListeners.contains(fileActionListener)) {
            myListeners.remove(fileActionListener);
        }
    }


    public void sendFileActions(List fileActions) {
        /* sneakily track potential write responses */
        this.trackPendingWrites(fileActions);
        // Tracking runs first so the pending entry exists before the supplier can answer, even if
        // it answers within this call.
        mySupplier.sendFileActions(fileActions);
    }

    /* returns true if the single incoming action is a write request that is not passed through;
     * while preconfirming, such a request is queued as a PendingWriteRequest.
     * otherwise returns false
     */
    private boolean trackPendingWrites(List fileActions) {
        // Batches go to the supplier untracked and leave the mode unchanged.
        if (fileActions.size() != 1) {
            return false;
        }

        PririTiaFileAction fileAction =
                (PririTiaFileAction) fileActions.get(0);

        // 25: set file data request
        if (fileAction.getFileActionType() != FileActionType.SETFILEDATAREQUEST_TYPE) {
            if (doPreconfirm.compareAndSet(true, false)) {
                consecutiveWriteCount = 0;
                fileWriteCount = 0;
            }
            return false;
        }
        if (passThrough(fileAction)) {
            if (doPreconfirm.compareAndSet(true, false)) {
                consecutiveWriteCount = 0;
                fileWriteCount = 0;
            }
            return false;
        }

        if (!doPreconfirm.get()) {
            consecutiveWriteCount++;
            // Trace: the sixth counted write raises the count to 6, turns the mode on and restarts
            // the count; that write is not queued, only the writes after it.
            if (consecutiveWriteCount > 5) { // TO DO: fix hard coded value
                doPreconfirm.set(true);
                consecutiveWriteCount = 0;
            }
        } else { // doPreConfirm==true
            synchronized (pendingWriteRequests) {
                pendingWriteRequests.add(
                        new PendingWriteRequest((SetFileDataRequest) fileAction));
                // A pass starts only while in-flight preconfirmations are below the limit;
                // otherwise the entry waits until a swallowed confirmation starts the next pass.
                if (this.currentPreconfirmedRequestCount < this.maxPreconfirmedRequestCount) {
                    this.sendPreconfirmationsAsynch();
                }
            }
        }
        return true;
    }

    public void receiveFileActions(List fileActions) {
        // Everything else is forwarded, including confirmations for writes that were queued but
        // never preconfirmed, or never queued.
        if (this.handlePendingConfirmations(fileActions)) {
            return;
        }
        this.sendToAllListeners(fileActions);
    }

    private boolean handlePendingConfirmations(List fileActions) {
        synchronized (pendingWriteRequests) {
            if (fileActions.size() != 1) {
                return false;
            }

            PririTiaFileAction fileAction =
                    (PririTiaFileAction) fileActions.get(0);

            // 50: confirmation of a file data write
            if (fileAction.getFileActionType() != FileActionType.CONFIRMATIONRESPONSE_TYPE) {
                return false;
            }
            int responseActionId = fileAction.getActionID();

            // find a match and remove it.
            for (int i = 0; i < this.pendingWriteRequests.size(); i++) {
                PendingWriteRequest writeRequest = (PendingWriteRequest) pendingWriteRequests.get(i);
                int writeActionId = writeRequest.request.getActionID();
                if (writeActionId == responseActionId) {
                    // The first entry with the matching ID is removed and the search ends, whether
                    // or not it was preconfirmed.
                    pendingWriteRequests.remove(i);
                    // if this is not preconfirmed then the response gets forwarded to listeners
                    if (writeRequest.isPreconfirmed) {     // drop confirmation response
                        currentPreconfirmedRequestCount--;
                        // Example: a write queued at t and confirmed at t+300 gives 300, below
                        // 500, so a limit of 1 becomes 2; t+2500 gives 2500, above 2000, so 2
                        // drops back to 1.
                        int timeDifference = (int) (System.currentTimeMillis() - writeRequest.timestamp);
                        if (timeDifference < this.minTimeDifference &&
                                this.maxPreconfirmedRequestCount < MAX_PRE_WRITE_CACHE) {
                            maxPreconfirmedRequestCount++;
                        } else if (timeDifference > this.maxTimeDifference && this.maxPreconfirmedRequestCount > 1) {
                            maxPreconfirmedRequestCount--;
                        }
                        // while still preconfirming, send the next batch
                        if (doPreconfirm.get()) {
                            this.sendPreconfirmationsAsynch();
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    private void sendPreconfirmationsAsynch() {
        // Listener callbacks run on the new thread, which proceeds once it gets the list lock.
        Thread thread = new Thread(runner);
        thread.start();
    }

    private void sendPreconfirmations() {
        synchronized (pendingWriteRequests) {
            // Entries are taken in arrival order and listeners are called with the lock held; the
            // pass stops once the in-flight count equals the limit.
            for (int i = 0; i < pendingWriteRequests.size(); i++) {
                PendingWriteRequest writeRequest =
                        (PendingWriteRequest) pendingWriteRequests.get(i);
            /* we don't want to overflow the other end.
             * so if we've sent too many, don't send more
             */
                if (maxPreconfirmedRequestCount == currentPreconfirmedRequestCount) {
                    break;
                }
                if (!writeRequest.isPreconfirmed) {
                    writeRequest.isPreconfirmed = true;
                    currentPreconfirmedRequestCount++;
                    SetFileDataRequest request = writeRequest.request;
                    // The early confirmation reuses the request's file and action ID, the ID that
                    // handlePendingConfirmations later matches against the supplier's own
                    // response.
                    ConfirmationResponse response =
                            new ConfirmationResponse(request.getFile(),
                                    request.getActionID(), 0);
                    this.sendToAllListeners(response);
                    fileWriteCount++;
                }
            }
        }
    }

    private void sendToAllListeners(PririTiaFileAction fileAction) {
        List list = new ArrayList(1);
        list.add(fileAction);
        this.sendToAllListeners(list);
    }

    private void sendToAllListeners(List fileActions) {
        for (int index = 0; index < myListeners.size(); index++) {
            FileActionListener fileActionListener =
                    (FileActionListener) myListeners.get(index);
            fileActionListener.receiveFileActions(fileActions);
        }
    }

    private boolean passThrough(PririTiaFileAction fileAction) {
        boolean passThru = false;
        String filePath = fileAction.getFile().getPathName();
        int idx = filePath.lastIndexOf('.');
        // An extension counts only when the last dot is neither first nor last: "Report.DOCX"
        // gives "docx" and passes through, while ".doc" and "notes." do not.
        if (idx > 0 && idx < filePath.length() - 1) {
            String ext = filePath.substring(idx + 1, filePath.length());
            return passthruExtensions.contains(ext.toLowerCase());
        }
        return passThru;
    }

    /**
     * Queue entry for a write seen while preconfirming; timestamp is its queuing time for the
     * latency check, and isPreconfirmed is read and written only under the list lock.
     */
    private static class PendingWriteRequest {
        final SetFileDataRequest request;
        final long timestamp;

        boolean isPreconfirmed = false;

        public PendingWriteRequest(SetFileDataRequest request) {
            this.request = request;
            this.timestamp = System.currentTimeMillis();
        }
    }
}
