/*
 * Collects one reply per receiver ID for a call and lets a thread block until every slot is
 * filled. Writers fill slots by receiver ID or by index, and each write signals the Signaler. The
 * waiter rescans for completeness after each signal. Slot order follows the receiver ID array
 * given to the constructor.
 */
package lorlelin.service.internal.engine;

import lorlelin.service.b.Message;
import lorlelin.util.Signaler;
import lorlelin.service.internal.ServiceConstants;

public class ReturnMessages {

    private Message[] messages = null;
    private long[] receiverIDs = null;
    private boolean isComplete = false;
    private Signaler signaler_M = null;


    public ReturnMessages(long[] receiverIDsL) {
        // The array is kept as given rather than copied, so later changes the caller makes to it
        // change the matching.
        receiverIDs = receiverIDsL;
        messages = new Message[receiverIDs.length];

        for (int i = 0; i < receiverIDs.length; i++) {
            messages[i] = null;
        }
        signaler_M = new Signaler();
    }

    public synchronized void setMessage(Message message, long receiverID) {
        for (int i = 0; i < receiverIDs.length; i++) {
            // There is no break, so a receiver ID listed twice fills every matching slot; an
            // unknown ID fills none, but waiters are still signalled.
            if (receiverIDs[i] == receiverID) {
                messages[i] = message;
            }
        }
        signaler_M.signal();
    }

    public synchronized lorlelin.util.b.LongVector getAllCancelledReceiverIDs() {
        lorlelin.util.b.LongVector cancelledReceiverIDs = new lorlelin.util.b.LongVector(5, 5);
        Message message;

        for (int i = 0; i < messages.length; i++) {
            message = messages[i];
            // exception messages (type 2) carrying the cancelled-call ID
            if (message != null && message.getMessageType() == 2) {
                // Only type 2 replies with the cancelled-service message ID are counted; empty
                // slots and other replies are skipped.
                if (message.getMessageID() == ServiceConstants.MESSAGE_ID_EXCEPTION_SERVICE_CANCELLED) {
                    cancelledReceiverIDs.addElement(new Long(this.receiverIDs[i]));
                }
            }
        }
        return cancelledReceiverIDs;
    }

    public synchronized void setMessage(Message message, int index) {
        try{
            // An out-of-range index is caught and printed, and the signal below still fires.
            messages[index] = message;
        }
        catch(Exception e){
            System.out.println("Error in seting a message::: "+e);
        }
        signaler_M.signal();
    }

    public synchronized boolean isMessageSet(int index) throws Exception {
        try {
            if (messages[index] != null) {
                return true;
            }
            return false;
        }
        catch (Exception e) {
            // Rethrown as a checked Exception, so a bad index reaches the caller, unlike in
            // setMessage.
            throw new Exception("Invalid message index: " + e.toString());
        }
    }

    public synchronized boolean isMessageSet(long receiverID) throws Exception {
        boolean isReceiverIDValid = false;

        for (int i = 0; i < receiverIDs.length; i++) {
            if (receiverIDs[i] == receiverID) {
                isReceiverIDValid = true;
                if (messages[i] != null) {
                    return true;
                }
            }
        }
        // With duplicate IDs the result is true if any matching slot is filled; it is false only
        // when the ID exists and all its slots are empty, and an unknown ID throws.
        if (isReceiverIDValid) {
            return false;
        }
        throw new Exception("receiverID does not exist");
    }

    public void waitForMassageToComplete() {
        // isComplete is set only by isMessageComplete, so once all slots have been seen filled,
        // later calls return at once.
        if (isComplete) {
            return;
        }
        do {
            // Each pass waits for a signal and then rescans every slot; the loop ends only when
            // none is null.
            signaler_M.waitForSignal();
        }while (!isMessageComplete());
    }

    private synchronized boolean isMessageComplete() {
        boolean isComTemp = true;

        for (int i = 0; i < receiverIDs.length; i++) {
            if (this.messages[i] == null) {
                isComTemp = false;
            }
        }
        isComplete = isComTemp;
        return isComplete;
    }

    /**
     * Returns the internal array itself, where a null entry marks a receiver with no reply yet.
     */
    public synchronized Message[] getMassages() {
        return messages;
    }

    public long[] getReceiverIDs() {
        return receiverIDs;
    }

    public int getMessagesCount() {
        return messages.length;
    }

}
