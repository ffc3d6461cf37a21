/*
 * Delivers one PendingUpdate to a device connected to this server and handles retries.
 * distributeOnSeparateThread schedules run on the TimerScheduler, delayed so that an update that
 * failed before waits ten seconds from its last failure. run checks the DeviceRegistry for a live
 * connection to the destination, builds a node or user update message with MessageMaker and sends
 * it through LegacyServiceCalls. A null reply or a reply of type 2 counts as failure. The update
 * then goes back to the TransactionProcessor for another attempt, unless the reply ID rules that
 * out or it has failed twice.
 */
package lorlelin.webTop.server.a;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.service.b.Message;
import lorlelin.util.io.LegacyServiceCalls;
import lorlelin.webTop.comm.GlobalIds;
import lorlelin.webTop.server.MessageMaker;

public class UpdateDistributor implements Runnable {

    private static Log log = LogFactory.getLog(UpdateDistributor.class);

    /**
     * Used only to hand failed updates back for another attempt.
     */
    private TransactionProcessor transactionProcessor;
    private PendingUpdate pendingUpdate;

    public UpdateDistributor(TransactionProcessor transactionProcessor, PendingUpdate pendingUpdate) {
        this.transactionProcessor = transactionProcessor;
        this.pendingUpdate = pendingUpdate;
    }

    public void distributeOnSeparateThread() {
        final long retryInterval =  10 * 1000;
        long delay = 0;
        // A failure at time T with the current time T+3000 gives a delay of 7000 ms; at T+12000
        // the value is negative and is clamped to 0. An update that never failed runs at once.
        if (pendingUpdate.lastFailureTime != -1) {
            delay = pendingUpdate.lastFailureTime + retryInterval - System.currentTimeMillis();
            if (delay < 0) {
                delay = 0;
            }
        }

        lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(this, delay, -1);
    }

    public void run() {
        distributeLocalUpdate();
    }

    private void distributeLocalUpdate() {
        // failureCount starts at 0, so the first failure raises it to 1 and requeues, and the
        // second raises it to 2 and gives up; an update is attempted at most twice.
        final int MAX_FAILURES = 2;

        String description = pendingUpdate.getText();

        log.info("distributeLocalUpdate: starting: " + description + ", t=" + System.currentTimeMillis());

        if (pendingUpdate.isNodeUpdate) {

            int nodeID = pendingUpdate.nodeID;
            // Node updates are always addressed by the node's global ID.
            long globalNodeID = GlobalIds.getGlobalNodeID(nodeID);

            //if we are not connected to the device then ignore the node update
            lorlelin.service.device.RemoteDeviceConnectionInfo remoteDeviceConnectionInfo =
                    lorlelin.service.device.DeviceRegistry.getDeviceRegistry().getRemoteDeviceConnectionInfo(globalNodeID);

            boolean isConnected = false;
            // A device missing from the registry counts as not connected.
            if (remoteDeviceConnectionInfo != null) {
                isConnected = remoteDeviceConnectionInfo.connectionStatus;
            }

            // An update for a device that is not connected is dropped without retry and without
            // touching the failure fields.
            if (isConnected == true) {
                log.info("distributeLocalUpdate: " + description + ": Connected" + ", t=" + System.currentTimeMillis());

                // notify the connected device of the node update
                Message message = MessageMaker.getNodeUpdateMessage(nodeID);
                log.info("distributeLocalUpdate: " + description + ": Got Message");

                // Node updates use service code 10008; the user branch uses 10010 with the same
                // other arguments.
                Message responseMessage = LegacyServiceCalls.callService(message, 10008L, globalNodeID, -1, 60 * 1000);

                boolean success = true;
                // A missing reply and a reply of type 2 both count as failure; the type-2 reply's
                // message ID is kept for the retry decision.
                if ((responseMessage == null) || (responseMessage.getMessageType() == 2)) {
                    if (responseMessage == null) {
                        log.info("distributeLocalUpdate: " + description + " NULL response Message");
                    } else {
                        log.info("distributeLocalUpdate: " + description + " Exception message: " + responseMessage.getMessageID());
                    }
                    success = false;
                }

                if (success) {
                    log.info("distributeLocalUpdate: " + description + ": successful");

                } else {
                    // The failure time is recorded before requeueing, so the next
                    // distributeOnSeparateThread call delays by the retry interval.
                    pendingUpdate.lastFailureTime = System.currentTimeMillis();

                    boolean tryAgain = true;

                    // this response message ID means retrying is pointless
                    if ((responseMessage != null) && (responseMessage.getMessageID() == 1100000001)) {
                        tryAgain = false;
                    }

                    // after a few tries, give up
                    pendingUpdate.failureCount++;
                    // The failure is counted even when the reply has already ruled out a retry.
                    if (pendingUpdate.failureCount >= MAX_FAILURES) {
                        tryAgain = false;
                    }

                    log.info("distributeLocalUpdate: " + description + ": failed (tryAgain=" + tryAgain + ")");

                    // The same PendingUpdate object goes back, carrying its failure count and time
                    // into the next attempt.
                    if (tryAgain) {
                        // add back to transaction processor queue
                        transactionProcessor.addUniqueLocalPendingUpdate(pendingUpdate);
                    }
                }
            } else {
                log.info("distributeLocalUpdate: " + description + ": NOT Connected - ignoring" + ", t=" + System.currentTimeMillis());
            }

        } else {

            int userItemID = pendingUpdate.userID;
            int nodeID = pendingUpdate.nodeID;
            long globalDestID; // 0 is a valid connectionID
            // For user updates, a nodeID of 0 or more addresses that node. Otherwise a
            // connectionID of 0 or more addresses that connection, and otherwise the user's own
            // global ID is used. For example, nodeID -1 with connectionID 0 sends to connection 0.
            if (nodeID >= 0) {
                globalDestID = GlobalIds.getGlobalNodeID(nodeID);
            } else if (pendingUpdate.connectionID >= 0) {
                globalDestID = GlobalIds.getGlobalConnectionID(pendingUpdate.connectionID);
            } else {
                globalDestID = GlobalIds.getGlobalUserID(pendingUpdate.userID);
            }

            //if we are not connected to the device then ignore the user update
            lorlelin.service.device.RemoteDeviceConnectionInfo remoteDeviceConnectionInfo =
                    lorlelin.service.device.DeviceRegistry.getDeviceRegistry().getRemoteDeviceConnectionInfo(globalDestID);

            boolean isConnected = false;
            if (remoteDeviceConnectionInfo != null) {
                isConnected = remoteDeviceConnectionInfo.connectionStatus;
            }

            if (isConnected == true) {
                log.info("distributeLocalUpdate: " + description + ": Connected" + ", t=" + System.currentTimeMillis());
                

                // update local user of user object update
                Message message = MessageMaker.getUserUpdateMessage(userItemID);
                log.info("distributeLocalUpdate: " + description + ": Got Message");

                boolean success = true;
                Message responseMessage = LegacyServiceCalls.callService(message, 10010L, globalDestID, -1, 60 * 1000);
                if ((responseMessage == null) || (responseMessage.getMessageType() == 2)) {
                    if (responseMessage == null) {
                       log.info("distributeLocalUpdate: " + description + " NULL response Message");
                    } else {
                       log.info("distributeLocalUpdate: " + description + " Exception message: " + responseMessage.getMessageID());
                    }
                    success = false;
                }

                if (success) {
                    log.info("distributeLocalUpdate: " + description + ": successful");

                } else {
                    // Failure and retry handling is the same as in the node branch.
                    pendingUpdate.lastFailureTime = System.currentTimeMillis();

                    boolean tryAgain = true;

                    // this response message ID means retrying is pointless
                    if ((responseMessage != null) && (responseMessage.getMessageID() == 1100000001)) {
                        tryAgain = false;
                    }

                    // after a few tries, give up
                    pendingUpdate.failureCount++;
                    if (pendingUpdate.failureCount >= MAX_FAILURES) {
                        tryAgain = false;
                    }

                    log.info("distributeLocalUpdate: " + description + ": failed (tryAgain=" + tryAgain + ")");

                    if (tryAgain) {
                        // add back to transaction processor queue
                        transactionProcessor.addUniqueLocalPendingUpdate(pendingUpdate);
                    }
                }


            } else {
                // The update is dropped here, as in the node branch.
                log.info("distributeLocalUpdate: " + description + ": NOT Connected - ignoring" + ", t=" + System.currentTimeMillis());
            }

        }
    }
}
