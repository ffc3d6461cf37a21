/*
 * Keeps one comm subscription to a remote disk-providing device and sends file-system requests
 * over it (overhead info, directory creation, rename, delete, new files, file updates, open-file
 * subscriptions, verification), decoding each reply's positional parameters into arrays.
 * initialize stores the device and subscriber IDs and starts a background thread whose run loop
 * retries every five seconds until it holds a version-2 subscription or terminate clears
 * keepRunning. Each public request goes through the private callSubscriptionService. That method
 * drops the subscription on a null reply, an exception, or a type-2 reply with ID 1103 or 1104,
 * then restarts the subscription thread and waits for a new subscription before trying once more.
 * Incoming updates are handed to the group user manager, while disk sizes come lazily from a
 * separate legacy service call. The subscription, the thread flag and the owner IDs are read and
 * written under the object's monitor.
 */
package lorlelin.webTop.device.disksharing.diskClient;

import java.util.Vector;

import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.Message;
import lorlelin.util.g.LoggingFlags;
import lorlelin.util.Log;
import lorlelin.webTop.comm.ClientCommManager;
import lorlelin.webTop.comm.ClientCommSubscription;
import lorlelin.webTop.comm.DeviceCommSubscriber;
import lorlelin.webTop.device.disksharing.cache.DiskConstants;
import lorlelin.webTop.device.disksharing.cache.FileOverheadInfo;
import lorlelin.webTop.device.disksharing.diskClient.internal.AppDiskData;
import lorlelin.webTop.device.disksharing.util.diskDataOperations.DiskDataInstruction;
import lorlelin.webTop.device.disksharing.util.diskDataOperations.FileUpdateResponse;
import lorlelin.webTop.device.disksharing.util.dynamicTracking.DynamicTracking;

/**
 * 
 * <p>Title: DiskClientComm class </p>
 * <p>Description: Used to create a communication subscription to transfer file data. </p>
 *
 * A background thread keeps trying to establish the subscription to the
 * provider device; requests are sent through that subscription and trigger
 * a re-subscription when the remote side no longer knows the subscriber.
 * 
 */

public class DiskClientComm implements Runnable, DeviceCommSubscriber
{
    private long remoteOwnerUserID = Long.MIN_VALUE;    // Long.MIN_VALUE until a subscription reports the owner
    private long remoteOwnerNodeID = Long.MIN_VALUE;    // Long.MIN_VALUE until a subscription reports the owner
    /**
     * Target device for every request; it is also written as the first parameter of most outgoing
     * messages, and stays -1 until initialize runs.
     */
    private long providerDeviceID = -1L;
    /**
     * Only logged here and returned by the getter; it is not written into any outgoing message.
     */
    private long subscriberID = -1L;
    private boolean keepRunning = false;        // set true during a subscription should be kept

    /**
     * Current live subscription, or null while none is established or after it was dropped;
     * isSubscribed and the request path depend on this null state to know a reconnect is pending.
     */
    private ClientCommSubscription clientCommSubscription_m = null;

    /**
     * Receives incoming disk updates; it is assigned only by the four-argument initialize.
     */
    private DiskClientDiskDataGroupUserManager diskClientDiskDataGroupUserManager = null;

    /**
     * Guards against starting more than one subscription thread; set true in
     * startCreateSubscriptionThread and reset by run when the thread finishes, whether it
     * succeeded or keepRunning was cleared.
     */
    private boolean isCreateSunsriptionThreadRunning = false;

    public DiskClientComm() {
    }

    /**
     * Stores the manager first so updates arriving on the subscription created by the thread
     * started in the three-argument overload can be forwarded.
     */
    public boolean initialize(final long providerDeviceID, String parameterStr, long subscriberID, final DiskClientDiskDataGroupUserManager diskClientDiskDataGroupUserManager) {
        this.diskClientDiskDataGroupUserManager = diskClientDiskDataGroupUserManager;

        return initialize(providerDeviceID, parameterStr, subscriberID);
    }

    /**
     * Probes the remote side with a check message; returns false without probing when there is no
     * subscription, true only when the reply shows the subscriber is unknown, and false when the
     * reply is normal or the call throws.
     */
    public boolean checkForRecreatingCommSubscription() {
        if (LoggingFlags.isLoggingFileSystem()) System.out.println(" ZZZ checkForRecreatingCommSubscription 10 ");
        if(isSubscribed() == false) {
            if (LoggingFlags.isLoggingFileSystem()) System.out.println(" ZZZ checkForRecreatingCommSubscription 20 ");
            return false;
        } else {
            try {
                if (LoggingFlags.isLoggingFileSystem()) System.out.println(" ZZZ checkForRecreatingCommSubscription 30 ");
                Message message = MessageFactory.createInputMessage(DiskConstants.SEND_CHECK_SUBSCRIPION_REQUEST_MSG_ID_IN);
                Message replyMessage = clientCommSubscription_m.callSubscriptionService(message, 45000);    // timeout after 45 seconds 
                // A type-2 reply with ID 1103 or 1104 is the same condition
                // callSubscriptionService treats as a lost subscription.
                if(replyMessage != null && 
                        replyMessage.getMessageType() == 2 &&
                        (replyMessage.getMessageID() == 1103L ||
                         replyMessage.getMessageID() == 1104L)) {
                    if (LoggingFlags.isLoggingFileSystem()) System.out.println("DiskClientComm Create subcription ==============>>> *** 222");
                    // The subscription is not cleared here; the new thread's run discards and
                    // unsubscribes the current one before establishing another.
                    startCreateSubscriptionThread();
                    if (LoggingFlags.isLoggingFileSystem()) System.out.println(" ZZZ checkForRecreatingCommSubscription 40 ");
                    return true;
                }
            } catch(Throwable e) {
                System.out.println("Error in callSubscriptionService vvv: " + e);
                e.printStackTrace();
            }
        }
        if (LoggingFlags.isLoggingFileSystem()) System.out.println(" ZZZ checkForRecreatingCommSubscription 50 ");
        return false;
    }

    /**
     * Sets keepRunning before starting the thread, because run exits its loop at once while
     * keepRunning is false.
     */
    public boolean initialize(final long providerDeviceID, String parameterStr, long subscriberID) {

        this.providerDeviceID = providerDeviceID;
        this.subscriberID = subscriberID;
        this.keepRunning = true;

        startCreateSubscriptionThread();

        return true;
    }

    public long getProviderDeviceID() {
        return providerDeviceID;
    }

    public long getSubscriberID() {
        return subscriberID;
    }

    /**
     * These listener callbacks are intentionally empty; only the three-argument
     * processSubscriptionUpdate does any work.
     */
    public void processSubscriptionDefinitionMessageUpdate(ClientCommSubscription subscription, Message newSubscriptionDefinitionMessage) {
    }

    public void processSubscriptionUpdate(ClientCommSubscription subscription, Message subscriptionUpdateMessage) {
    }

    public void processSubscriptionUpdate(ClientCommSubscription subscription, Message subscriptionUpdateMessage, Message replyMessage) {

        // The manager fills replyMessage, which the comm layer sends back to the provider.
        diskClientDiskDataGroupUserManager.processIncomingDiskUpdate(subscriptionUpdateMessage, replyMessage);

        return;
    }

    public void notifySubscriptionStatus(ClientCommSubscription subscription, int newStatus) {
    }

    public void notifyIsConnected(boolean isConnected) {
    }

    long freeDiskBytes = UNDEFINED_BYTE_COUNT;
    long totalDiskBytes = UNDEFINED_BYTE_COUNT;
    /**
     * -2 marks a size that has never been fetched; getFreeDiskBytes and getTotalDiskBytes compare
     * against it to decide whether to query the provider.
     */
    public static final long UNDEFINED_BYTE_COUNT = -2L;

    /**
     * Both sizes are read from one reply, parameter 0 free and parameter 1 total, and are updated
     * only when the reply carries RESPOND_DISK_INFO; on failure the old values, possibly still -2,
     * remain.
     */
    public boolean updateDiskSizeInfo() {
        Message inputMessage = MessageFactory.createInputMessage(DiskConstants.REQUEST_DISK_INFO);
        // Uses a direct legacy service call to the provider device rather than the subscription,
        // so it works even while no subscription is established.
        Message result = lorlelin.util.io.LegacyServiceCalls.callService(inputMessage, DiskConstants.SERVICE_DISK_INFO, providerDeviceID, DiskConstants.RESPOND_DISK_INFO);
        if (result != null && result.getMessageID() == DiskConstants.RESPOND_DISK_INFO) {
            freeDiskBytes = result.getParameterLong(0);
            totalDiskBytes = result.getParameterLong(1);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lazy: the first call queries the provider; if that query fails the result is still -2 and
     * the next call queries again.
     */
    public long getFreeDiskBytes() {
        if (freeDiskBytes == UNDEFINED_BYTE_COUNT) {
            updateDiskSizeInfo();
        }
        return freeDiskBytes;
    }

    public long getTotalDiskBytes() {
        if (totalDiskBytes == UNDEFINED_BYTE_COUNT) {
            updateDiskSizeInfo();
        }
        return totalDiskBytes;
    }
    /**
     * Body of the subscription thread: it first discards any existing subscription, then loops
     * until a version-2 subscription is obtained or keepRunning turns false.
     */
    public void run() {

        // Clearing the field before unsubscribing makes isSubscribed false at once, so callers in
        // waitUntilSubscribed keep polling until the new subscription is set.
        ClientCommSubscription clientCommSubscriptionL = getClientCommSubscription();
        setClientCommSubscription(null);
        if(clientCommSubscriptionL != null) {
            clientCommSubscriptionL.unsubscribe(this);
        }
        clientCommSubscriptionL = null;

        while (keepRunning == true) {

            try {
                // Returns null when the comm manager reports no connection, which leads straight
                // to the five-second sleep and another attempt.
                clientCommSubscriptionL = establishSubsription();
                if (clientCommSubscriptionL != null && keepRunning == true) {

                    // The definition message carries owner user ID at parameter 2, owner node ID
                    // at 3 and protocol version at 4.
                    long remoteOwnerUserID = clientCommSubscriptionL.getSubscriptionDefinitionMessage().getParameterLong(2);
                    long remoteOwnerNodeID = clientCommSubscriptionL.getSubscriptionDefinitionMessage().getParameterLong(3);

                    int version = clientCommSubscriptionL.getSubscriptionDefinitionMessage().getParameterInt(4);
                    System.out.println(" ***() diskClient - establishSubsription - a: " + remoteOwnerUserID + " : " + remoteOwnerNodeID + " : " + version);

                    System.out.println(" ***() diskClient - establishSubsription - b: 2");
                    // Only version 2 is accepted, matching the version requested in
                    // establishSubsription; any other version ends that subscription and the loop
                    // retries.
                    if (version == 2) {
                        System.out.println(" ***() diskClient - establishSubsription - c: 2");

                        setClientCommSubscription(clientCommSubscriptionL);

                        Log.log("DISKMOUNT", "DiskClientComm:run(), File Subscription established: " + 
                                remoteOwnerUserID + " : " + remoteOwnerNodeID);

                        // A -1 from the provider leaves the previous owner values, initially
                        // Long.MIN_VALUE, unchanged.
                        if(remoteOwnerUserID != -1L && remoteOwnerNodeID != -1L) {
                            setRemoteOwnerInfo(remoteOwnerUserID, remoteOwnerNodeID);
                        }

                        // Cleared before returning so a later lost subscription can start a fresh
                        // thread.
                        setIsCreateSunsriptionThreadRunning(false);

                        return;

                    } else {
                        clientCommSubscriptionL.endSubscription();    // try to establish it again
                    }
                }

                // Skips the sleep after terminate so the thread exits without a further delay.
                if (keepRunning == true) {
                    Thread.sleep(5000);    // sleep for some seconds and try again
                }
            } catch (Exception e) {
                System.out.println("Error in Run method od DiskClientComm: " + e);
                e.printStackTrace();
            }
        }
        setIsCreateSunsriptionThreadRunning(false);
        return;
    }

    synchronized public long getRemoteOwnerUserID() {
        return remoteOwnerUserID;
    }

    synchronized public long getRemoteOwnerNodeID() {
        return remoteOwnerNodeID;
    }

    /**
     * Both IDs are set under one lock so the synchronized getters never see a user ID paired with
     * a stale node ID.
     */
    synchronized private void setRemoteOwnerInfo(long remoteOwnerUserID, long remoteOwnerNodeID) {
        this.remoteOwnerUserID = remoteOwnerUserID;
        this.remoteOwnerNodeID = remoteOwnerNodeID;
        return;
    }

    synchronized private void setIsCreateSunsriptionThreadRunning(boolean status) {
        isCreateSunsriptionThreadRunning = status;
    }

    /**
     * Check and set happen under the monitor, so concurrent callers start at most one thread at a
     * time.
     */
    synchronized private void startCreateSubscriptionThread() {
        if (isCreateSunsriptionThreadRunning == false) {
            isCreateSunsriptionThreadRunning = true;
            new Thread(this, "DiskClientComm").start();
        }
    }

    synchronized public boolean isSubscribed() {
        return (clientCommSubscription_m != null);
    }

    synchronized private void setClientCommSubscription(ClientCommSubscription clientCommSubscription) {
        this.clientCommSubscription_m = clientCommSubscription;
    }

    synchronized private ClientCommSubscription getClientCommSubscription() {
        return clientCommSubscription_m;
    }

    /**
     * Asks the comm manager for a subscription on the provider, passing the same input message as
     * both arguments to findOrCreateSubscription.
     */
    private ClientCommSubscription establishSubsription() {
        boolean isConnected = (ClientCommManager.getClientCommManager()).getIsConnected();
        Log.log("DISKMOUNT", "DiskClientComm:establishSubsription() providerDeviceID = [" + providerDeviceID + "], subscriberID = [" + subscriberID + "] isConnected = [" + isConnected + "]");
        if (!isConnected) {
            return null;
        }
        Message input = MessageFactory.createInputMessage(DiskConstants.ESTABLISH_SUBSCRIPTION_MSG_ID_IN);
        input.addParameterLong(providerDeviceID);
        // Requests protocol version 2, the only version run accepts.
        input.addParameterInt(2);

        ClientCommSubscription subscription = (ClientCommManager.getClientCommManager()).findOrCreateSubscription(this, input, input);
        Log.log("DISKMOUNT", "DiskClientComm:establishSubsription() providerDeviceID = [" + providerDeviceID + "], subscriberID = [" + subscriberID + "] subscriptionID = [" + subscription.getSubscriptionID() + "]");
        return subscription;
    }

    /**
     * Stops the retry loop and releases the current subscription; a thread sleeping in run wakes
     * after up to five seconds and exits.
     */
    synchronized public void terminate()
    {
        keepRunning = false;
        if (clientCommSubscription_m != null) {
            clientCommSubscription_m.unsubscribe(this);
            clientCommSubscription_m = null;
        }
    }

    /**
     * Polls once per second until a subscription exists or timeout milliseconds have passed; with
     * a zero or negative timeout it still sleeps one second and checks once.
     */
    private boolean waitUntilSubscribed(int timeout) {
        if (isSubscribed() == true) {
            return true;
        }

        long startTime = System.currentTimeMillis();
        do {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            if (isSubscribed() == true) {
                return true;
            }
        } while ((System.currentTimeMillis() - startTime) <= timeout);

        return false;
    }

    /**
     * 
     * @param message
     * @param timeout
     * @return null meaning not getting reply and timed out
     * @throws Exception
     */
    private Message callSubscriptionService(Message message, int timeout) throws Exception {
        // Start time lets the later wait subtract the time already spent on the first attempt.
        long startTime = System.currentTimeMillis();
        Message replyMessage = null;

        // The subscription is read once under the lock so the identity check below compares
        // against this exact object.
        ClientCommSubscription subscription = getClientCommSubscription();
        if (subscription != null) {
            try {
                replyMessage = subscription.callSubscriptionService(message, timeout);
                if (replyMessage != null) {
                    // Such a reply is turned into null and falls through to the drop-and-reconnect
                    // path, as a null reply or an exception also does.
                    if (replyMessage.getMessageType() == 2 &&
                            (replyMessage.getMessageID() == 1103L ||
                            replyMessage.getMessageID() == 1104L)) {
                        replyMessage = null;    // the mounted server may be lost, re-subscribe it later
                        System.out.println("DiskClientComm May Need To Create subcription ==============>>> ***");
                    } else {
                        return replyMessage;
                    }
                }
            } catch(Throwable e) {
                System.out.println("Error in callSubscriptionService vvv: " + e);
                e.printStackTrace();
            }

            // drop the subscription unless another thread has already replaced it
            ClientCommSubscription currentSubscription = getClientCommSubscription();
            // Comparing subscription IDs avoids clearing a newer subscription that the thread
            // installed while this call was in flight.
            if ((currentSubscription != null) && (currentSubscription.getSubscriptionID() == subscription.getSubscriptionID())) {
                setClientCommSubscription(null);
                subscription = null;    // current subcription has problem need to establish a new subscription
            }    
        } 

        // subscription is still non-null only when another thread already replaced it, so no new
        // subscription thread is needed then.
        if (subscription == null) {
            startCreateSubscriptionThread();    // re-subscribe to allow the device recovery
            System.out.println("DiskClientComm create a new subxription ==============>>> ***");
        }

        // Example: timeout 30000 with 12000 ms already spent on the first attempt gives a wait of
        // 30000 - 12000 - 5000 = 13000 ms for the new subscription.
        int alreadyUsedTime = (int)(System.currentTimeMillis() - startTime);
        if (!waitUntilSubscribed(timeout - alreadyUsedTime - 5000)) {
            return null;
        }

        // The subscription is re-read because the first one may have been replaced during the
        // wait.
        subscription = getClientCommSubscription();
        if (subscription != null) {
            // A second failure is not retried; the reply, or any exception, goes straight to the
            // caller.
            return subscription.callSubscriptionService(message, (int)(System.currentTimeMillis() - startTime));
        }

        return null;
    }

    /**
     * 
     * @param path
     * @param filename
     * @param timeout
     * @return null if there are errors during communication, an empty array if the remote side does not support dynamic loading
     */
    public FileOverheadInfo[] sendObtainFileOverheadInfoRequest(String path, String filename, int timeout) {

        try {
            // A null filename is replaced by a fixed placeholder string, and the reply maps the
            // same placeholder back to null.
            if (filename == null) {
                filename = "PDG21pyk93bkt02";
            }
            Message message = MessageFactory.createInputMessage(DiskConstants.OBTAIN_FILE_OVERHEAD_INFO_MSG_ID_IN);
            message.addParameterLong(providerDeviceID);
            message.addParameterString(path);
            message.addParameterString(filename);
            message = callSubscriptionService(message, timeout);
            if (message == null) {
                return null;
            }
            // Every request method accepts only a type-1 reply whose ID matches its request;
            // anything else becomes null.
            if (message.getMessageType() != 1 ||
                    message.getMessageID() != DiskConstants.OBTAIN_FILE_OVERHEAD_INFO_MSG_ID_OUT) {
                return null;
            }

            // Reply layout: count at index 0, then 7 parameters per record; for example 2 records
            // use indexes 1 to 14.
            int index = 0;
            FileOverheadInfo[] result = new FileOverheadInfo[message.getParameterInt(index)];
            index++;
            FileOverheadInfo info = null;
            for (int i = 0; i < result.length; i++) {
                info = new FileOverheadInfo();
                info.path = message.getParameterString(index);
                index++;
                info.filename = message.getParameterString(index);
                index++;
                if ("PDG21pyk93bkt02".equals(info.filename)) {
                    info.filename = null;
                }
                info.fileID = message.getParameterLong(index);
                index++;
                info.fileSize = message.getParameterLong(index);
                index++;
                info.fileAttribute = message.getParameterInt(index);
                index++;
                info.lastModifiedDate = message.getParameterLong(index);
                index++;
                long[] contfileIDs = message.getParameterLongArray(index);
                index++;
                // Long.MIN_VALUE in the first slot encodes an empty list, mirroring the encoding
                // sendVerifyFileSubscription uses for an empty list.
                if (contfileIDs[0] == Long.MIN_VALUE) {
                    info.contentFileIDs = new long[0];
                } else {
                    info.contentFileIDs = contfileIDs;
                }
                result[i] = info;
            }

            // The marker string follows the last record, at index 1 + 7 * count; with 2 records
            // that is index 15.
            String testString = message.getParameterString(index);
            // Test if the new feature is supported.
            if (testString == null || !testString.equalsIgnoreCase("SUPPORT_DYNAMIC_LOADING")) {
                System.out.println("Incompatible version, dynamic loading is not supported.");
                // An empty array, unlike null, tells the caller the remote side lacks dynamic
                // loading and is not a communication error.
                result = new FileOverheadInfo[0];
            }

            return result;
        } catch (Exception e) {
            System.out.println("Error in sendObtainFileOverheadInfoRequest: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 
     * @param newDirNames
     * @param timeout
     * @return null if there are errors during communication or the returned long array
     */
    public long[] sendCreateDirectoryRequest(String[] newDirNames, int timeout) {
        try {
            Message message = MessageFactory.createInputMessage(DiskConstants.SEND_CREATE_DIRECTORY_REQUEST_MSG_ID_IN);
            // Directory names travel as one string array after the provider ID, and the reply's
            // long array at parameter 0 is returned unchanged.
            message.addParameterLong(providerDeviceID);
            message.addParameterStringArray(newDirNames);

            message = callSubscriptionService(message, timeout);
            if (message == null) {
                return null;
            }
            if (message.getMessageType() != 1 ||
                    message.getMessageID() != DiskConstants.SEND_CREATE_DIRECTORY_REQUEST_MSG_ID_OUT) {
                return null;
            }
            return message.getParameterLongArray(0);
        } catch (Exception e) {
            System.out.println("Error in sendOpenFileSubsriptionRequest: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 
     * @param fileIDs
     * @param newnames  String arrays, a null second element is replaced by a placeholder
     * @param timeout
     * @return null if there are errors during communication or the returned boolean array
     */
    public boolean[] sendRenameRequest(long[] fileIDs, Vector newnames, int timeout) {
        try {
            Message message = MessageFactory.createInputMessage(DiskConstants.SEND_RENAME_REQUEST_MSG_ID_IN);
            message.addParameterLong(providerDeviceID);
            message.addParameterLongArray(fileIDs);
            // Each String array becomes its own parameter after the ID array, in Vector order;
            // entries are assumed to have at least two elements.
            for (int i = 0; i < newnames.size(); i++) {
                String[] name = (String[]) newnames.elementAt(i);
                // Writes the placeholder into the caller's array in place, so the caller sees the
                // change afterwards.
                if (name[1] == null) name[1] = "PDG21pyk93bkt02";
                message.addParameterStringArray(name);
            }

            message = callSubscriptionService(message, timeout);
            if (message == null) {
                return null;
            }
            if (message.getMessageType() != 1 ||
                    message.getMessageID() != DiskConstants.SEND_RENAME_REQUEST_MSG_ID_OUT) {
                return null;
            }

            return message.getParameterBooleanArray(0);
        } catch (Exception e) {
            System.out.println("Error in sendOpenFileSubsriptionRequest: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 
     * @param fileIDs
     * @param timeout
     * @return null if there are errors during communication or the returned boolean array
     */
    public boolean[] sendDeleteFileRequest(long[] fileIDs, int timeout) {
        try {
            Message message = MessageFactory.createInputMessage(DiskConstants.SEND_DELETE_FILE_REQUEST_MSG_ID_IN);
            message.addParameterLong(providerDeviceID);
            // The result at parameter 0 holds one boolean per entry as the provider returns it; no
            // length check against fileIDs is made here.
            message.addParameterLongArray(fileIDs);

            message = callSubscriptionService(message, timeout);
            if (message == null) {
                return null;
            }
            if (message.getMessageType() != 1 ||
                    message.getMessageID() != DiskConstants.SEND_DELETE_FILE_REQUEST_MSG_ID_OUT) {
                return null;
            }
            return message.getParameterBooleanArray(0);
        } catch (Exception e) {
            System.out.println("Error in sendOpenFileSubsriptionRequest: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 
     * @param tempfileIDs
     * @param tempVersionNumber
     * @param paths
     * @param filenames
     * @param filesizes
     * @param drmRuleFileExtentions
     * @param timeout
     * @return null if there are errors during communication or the returned FileUpdateResponse array
     */
    public FileUpdateResponse[] sendNewFileRequest(
            long[] tempfileIDs,
            int[] tempVersionNumber,
            String[] paths,
            String[] filenames,
            long[] filesizes,
            String[] drmRuleFileExtentions,
            int timeout) {
        try {

            // The six arrays are sent as parallel parameters in this order, and the provider pairs
            // them by position.
            Message message = MessageFactory.createInputMessage(DiskConstants.SEND_NEW_FILE_REQUEST_MSG_ID_IN);
            message.addParameterLong(providerDeviceID);
            message.addParameterLongArray(tempfileIDs);
            message.addParameterIntArray(tempVersionNumber);
            message.addParameterStringArray(paths);
            message.addParameterStringArray(filenames);
            message.addParameterLongArray(filesizes);
            message.addParameterStringArray(drmRuleFileExtentions);

            message = callSubscriptionService(message, timeout);
            if (message == null) {
                return null;
            }
            if (message.getMessageType() != 1 ||
                    message.getMessageID() != DiskConstants.SEND_NEW_FILE_REQUEST_MSG_ID_OUT) {
                return null;
            }

            // Count at index 0, then 5 parameters per response: device ID, file ID, response code
            // byte, official version and new official file ID; 3 responses use indexes 1 to 15.
            int index = 0;
            FileUpdateResponse[] result = new FileUpdateResponse[message.getParameterInt(index)];
            index++;
            for (int i = 0; i < result.length; i++) {
                result[i] = new FileUpdateResponse();
                result[i].deviceID = message.getParameterLong(index);
                index++;
                result[i].fileID = message.getParameterLong(index);
                index++;
                result[i].responseCode = message.getParameterByte(index);
                index++;
                result[i].officialVersionNumberAfterSuccessfulTransmission = message.getParameterInt(index);
                index++;
                result[i].officialFileIDForNewFileOnly = message.getParameterLong(index);
                index++;
            }

            return result;
        } catch (Exception e) {
            System.out.println("Error in sendOpenFileSubsriptionRequest: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 
     * @param fileIDs
     * @param referenceVersion
     * @param timeout
     * @return null if there are errors during communication or the returned byte array
     */
    public byte[] sendFileUpdateInitRequest(long[] fileIDs, int[] referenceVersion, int timeout) {
        try {
            Message message = MessageFactory.createInputMessage(DiskConstants.SEND_FILE_UPDATE_REQUEST_MSG_INIT_ID_IN);
            message.addParameterLong(providerDeviceID);
            message.addParameterLongArray(fileIDs);
            message.addParameterIntArray(referenceVersion);

            message = callSubscriptionService(message, timeout);
            if (message == null) {
                return null;
            }
            if (message.getMessageType() != 1 ||
                    message.getMessageID() != DiskConstants.SEND_FILE_UPDATE_REQUEST_MSG_INIT_ID_OUT) {
                return null;
            }
            return message.getParameterByteArray(0);
        } catch (Exception e) {
            System.out.println("Error in sendOpenFileSubsriptionInitRequest: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends a cancel for the listed files; failures are only logged, so the caller gets no signal
     * whether the cancel arrived.
     */
    public void sendFileUpdateCancelRequest(final long[] fileIDs, int timeout) {
        try {
            Message message = MessageFactory.createInputMessage(DiskConstants.SEND_FILE_UPDATE_REQUEST_MSG_CANCEL_ID_IN);
            message.addParameterLong(providerDeviceID);
            message.addParameterLongArray(fileIDs);

            // Still routed through callSubscriptionService, so a lost subscription here also
            // triggers reconnection.
            message = callSubscriptionService(message, timeout);
            // the reply is not used, for canceling only               
        } catch (Exception e) {
            System.out.println("Error in sendOpenFileSubsriptionInitRequest: " + e);
            e.printStackTrace();
        }
    }

    /**
     * 
     * @param fileIDs
     * @param newTempVersionNumber
     * @param referenceVersion
     * @param reversableVersionNumbers int arrays, one per file ID
     * @param timeout
     * @return null if there are errors during communication or the returned FileUpdateResponse array
     */
    public FileUpdateResponse[] sendFileUpdateRequest(
            long[] fileIDs,
            int[] newTempVersionNumber,
            int[] referenceVersion,
            Vector reversableVersionNumbers,
            int timeout) {
        try {
            Message message = MessageFactory.createInputMessage(DiskConstants.SEND_FILE_UPDATE_REQUEST_MSG_ID_IN);
            message.addParameterLong(providerDeviceID);
            message.addParameterLongArray(fileIDs);
            message.addParameterIntArray(newTempVersionNumber);
            message.addParameterIntArray(referenceVersion);
            // One int array per file is read from the Vector by position; the Vector must hold at
            // least fileIDs.length int arrays.
            for (int i = 0; i < fileIDs.length; i++) {
                message.addParameterIntArray((int[]) reversableVersionNumbers.elementAt(i));
            }

            message = callSubscriptionService(message, timeout);
            if (message == null) {
                return null;
            }
            if (message.getMessageType() != 1 ||
                    message.getMessageID() != DiskConstants.SEND_FILE_UPDATE_REQUEST_MSG_ID_OUT) {
                return null;
            }

            // Same layout as the new-file reply but with 4 parameters per response, because no new
            // official file ID is returned for updates.
            int index = 0;
            FileUpdateResponse[] result = new FileUpdateResponse[message.getParameterInt(index)];
            index++;
            for (int i = 0; i < result.length; i++) {
                result[i] = new FileUpdateResponse();
                result[i].deviceID = message.getParameterLong(index);
                index++;
                result[i].fileID = message.getParameterLong(index);
                index++;
                result[i].responseCode = message.getParameterByte(index);
                index++;
                result[i].officialVersionNumberAfterSuccessfulTransmission = message.getParameterInt(index);
                index++;
            }

            return result;
        } catch (Exception e) {
            System.out.println("Error in sendOpenFileSubsriptionRequest: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Convenience form with dynamic loading off, so no segment-status arrays are appended.
     */
    public DiskDataInstruction[] sendOpenFileSubsriptionRequest(
            long[] fileIDs,
            int[] currentVersionNumbers,
            int[] transmissionPriority,
            Vector reversableVersionNumbers,
            int timeout) {
        return sendOpenFileSubsriptionRequest(fileIDs, currentVersionNumbers,
                transmissionPriority, reversableVersionNumbers, timeout, false, null);
    }

    public DiskDataInstruction[] sendOpenFileSubsriptionRequest(
            long[] fileIDs,
            int[] currentVersionNumbers,
            int[] transmissionPriority,
            Vector reversableVersionNumbers,
            int timeout, boolean dynamicLoading,
            DynamicTracking[] dynamicTrackings) {
        try {
            Message message = MessageFactory.createInputMessage(DiskConstants.OPEN_FILE_SUBSCRIPTION_REQUEST_MSG_ID_IN);
            message.addParameterLong(providerDeviceID);
            message.addParameterLongArray(fileIDs);
            message.addParameterIntArray(currentVersionNumbers);
            message.addParameterIntArray(transmissionPriority);
            message.addParameterBoolean(dynamicLoading);
            // The reversible-version arrays come after the boolean flag, one per file, before any
            // segment-status arrays.
            for (int i = 0; i < fileIDs.length; i++) {
                message.addParameterIntArray((int[]) reversableVersionNumbers.elementAt(i));
            }

            // When dynamic loading is on, dynamicTrackings must have at least one slot per file
            // ID, and a null slot is allowed.
            if (dynamicLoading) {
                // one segment status per file: 81 when no status is known, 80 when all is received
                for (int i = 0; i < fileIDs.length; i++) {
                    if (dynamicTrackings[i] == null) {
                        message.addParameterByteArray(new byte[] {
                            81});
                    } else if (dynamicTrackings[i].isAllReceived()) {
                        message.addParameterByteArray(new byte[] {
                            80});
                    } else {
                        byte[] dynamicStatus = dynamicTrackings[i].getSegmentStatus();
                        if (dynamicStatus != null) {
                            message.addParameterByteArray(dynamicStatus);
                        } else {
                            message.addParameterByteArray(new byte[] {
                                81});
                        }
                    }
                }
            }

            message = callSubscriptionService(message, timeout);
            if (message == null) {
                return null;
            }
            if (message.getMessageType() != 1 ||
                    message.getMessageID() != DiskConstants.OPEN_FILE_SUBSCRIPTION_REQUEST_MSG_ID_OUT) {
                return null;
            }

            int index = 0;
            // Count at index 0, then 8 parameters per instruction read relative to index; the
            // first instruction uses indexes 1 to 8, the second 9 to 16.
            DiskDataInstruction[] result = new DiskDataInstruction[message.getParameterInt(index)];
            for (int i = 0; i < result.length; i++) {
                result[i] = new DiskDataInstruction(
                        message.getParameterLong(index + 1),
                        message.getParameterLong(index + 2),
                        message.getParameterInt(index + 3),
                        message.getParameterIntArray(index + 4),
                        message.getParameterIntArray(index + 5),
                        message.getParameterInt(index + 6));
                // The registry unit ID and extension are set after construction because the
                // constructor takes only the first six fields.
                result[i].setTransmissionRegistryUnitID(message.getParameterInt(index + 7));
                result[i].setDrmRuleFileExtention(message.getParameterString(index + 8));
                index += 8;
            }

            return result;
        } catch (Exception e) {
            System.out.println("Error in sendOpenFileSubsriptionRequest: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 
     * @param transmissionUnitIDs
     * @param timeout
     * @return null if there are errors during communication or the returned boolean array
     */
    public boolean[] sendOpenFileSubsriptionStart(int[] transmissionUnitIDs, int timeout) {
        try {
            Message message = MessageFactory.createInputMessage(DiskConstants.OPEN_FILE_SUBSCRIPTION_START_MSG_ID_IN);
            message.addParameterLong(providerDeviceID);
            message.addParameterIntArray(transmissionUnitIDs);

            message = callSubscriptionService(message, timeout);
            if (message == null) {
                return null;
            }
            if (message.getMessageType() != 1 ||
                    message.getMessageID() != DiskConstants.OPEN_FILE_SUBSCRIPTION_START_MSG_ID_OUT) {
                return null;
            }

            return message.getParameterBooleanArray(0);
        } catch (Exception e) {
            System.out.println("Error in sendOpenFileSubsriptionRequest: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 
     * @param activeAppDiskDatasForSend
     * @param timeout
     * @return null if there are errors during communication or the returned long array
     */
    public long[] sendVerifyFileSubscription(Vector activeAppDiskDatasForSend, int timeout) {
        try {
            long[] activeFileIDs = null;
            // An empty list is sent as a one-element array holding Long.MIN_VALUE rather than a
            // zero-length array.
            if (activeAppDiskDatasForSend.size() == 0) {
                activeFileIDs = new long[]{
                    Long.MIN_VALUE};
            } else {
                activeFileIDs = new long[activeAppDiskDatasForSend.size()];
                for (int i = 0; i < (activeFileIDs.length); i++) {
                    activeFileIDs[i] = ((AppDiskData) activeAppDiskDatasForSend.elementAt(i)).getFileID();
                }
            }

            Message message = MessageFactory.createInputMessage(DiskConstants.VERIFY_FILE_SUBSCRIPTION_REQUEST_MSG_ID_IN);
            // Unlike the other requests, this message carries no provider device ID.
            message.addParameterLongArray(activeFileIDs);

            message = callSubscriptionService(message, timeout);
            if (message == null) {
                return null;
            }
            if (message.getMessageType() != 1 ||
                    message.getMessageID() != DiskConstants.VERIFY_FILE_SUBSCRIPTION_REQUEST_MSG_ID_OUT) {
                return null;
            }

            return message.getParameterLongArray(0);
        } catch (Exception e) {
            System.out.println("Error in sendOpenFileSubsriptionRequest: " + e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 
     * @param sendingMessage
     * @param timeout
     * @return null if there are errors during communication or the returned h
     */
    public Message sendDiskDataUpdate(Message sendingMessage, int timeout) {

        try {
            // Returns the raw reply with no type or ID check, so callers must inspect it
            // themselves; Throwable is caught, and null covers both errors and an unrecovered
            // subscription.
            return callSubscriptionService(sendingMessage, timeout);
        } catch (Throwable e) {
            System.out.println("Error in sendDiskDataUpdate: " + e);
            e.printStackTrace();
        }

        return null;
    }
}
