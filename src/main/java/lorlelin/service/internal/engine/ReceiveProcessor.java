/*
 * Delivers one received message to each local call waiting for it, then drops the received entry
 * from its register. For each receiver ID it looks up the CallRegistree keyed by that receiver ID
 * and the received entry's registree ID. Replies go into that call's ReturnMessages, and updates
 * go to its service's update listener. init must be called before run.
 */
package lorlelin.service.internal.engine;

import lorlelin.service.b.UpdateMessageListener;
import lorlelin.service.b.Message;

public class ReceiveProcessor implements Runnable {

    private ReceiveRegister receiveRegister = null;
    private ReceiveRegistree receiveRegistree = null;
    private CallRegister callRegister = null;

    public ReceiveProcessor() {
    }

    public void init(ReceiveRegistree receiveRegistreeL, CallRegister callRegisterL,
                     ReceiveRegister receiveRegisterL) {
        receiveRegistree = receiveRegistreeL;
        callRegister = callRegisterL;
        receiveRegister = receiveRegisterL;
    }

    public void run() {
        CallRegistree callRegitree;
        Message message;
        long[] receiverIDs;
        ReturnMessages returnMessages;
        UpdateMessageListener updateListener;

        receiverIDs = receiveRegistree.getReceiverIDs();

        for (int i = 0; i < receiverIDs.length; i++) {
            // Receiver IDs serve as caller IDs in this lookup, and a receiver with no matching
            // call is skipped silently.
            callRegitree = callRegister.getCallRegistree(receiverIDs[i],
                    receiveRegistree.getRegistreeID());

                // call back to calling process with message
            if (callRegitree != null) {
                message = receiveRegistree.getMessage();

                // types 1 and 2 are return messages, type 3 is an update
                if (message.getMessageType() == 1 ||
                    message.getMessageType() == 2) {
                    returnMessages = callRegitree.getReturnMessages();
                    // The slot is chosen by the sender's caller ID; if that ID is not among the
                    // ReturnMessages receiver IDs, nothing is stored, but waiters are still
                    // signalled.
                    returnMessages.setMessage(message,
                    receiveRegistree.getCallerID());
                } else if (message.getMessageType() == 3) {
                    updateListener = callRegitree.getService().
                            getUpdateMessageListener();
                    // Updates are dropped when the service has no listener, and message types
                    // other than 1, 2 or 3 fall through both branches and are ignored.
                    if (updateListener != null) {
                        updateListener.processUpdateMessage(message,
                                receiveRegistree.getCallerID());
                    }
                }
            }
        }

        // Runs once after the loop, whether or not any call matched.
        receiveRegister.remove(receiveRegistree);
    }

}
