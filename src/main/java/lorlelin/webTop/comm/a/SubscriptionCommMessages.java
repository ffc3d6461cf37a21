/*
 * Defines the numeric service and message IDs of the subscription comm messages, plus static
 * helpers that build, read and send such messages. constructCommMessage writes a fixed header into
 * parameters 0 to 3 and an index array into parameter 4 that points at embedded payload messages;
 * the commMessageGet readers and commMessageGetMessagePayload read those same slots, so writer and
 * readers must change together. sendSpecialCommMessage resolves the destination devices to remote
 * targets through getSubscriberInfo, encodes one data packet per target, sends them with
 * sendDataPackets, and then passes the message to CommMessageDispatcher for the first destination
 * the DeviceManager reports as existing. getMessageSequence reads an optional trailer of
 * subscriber and sequence triples that ends with a count and a check code.
 */
package lorlelin.webTop.comm.a;

import java.util.Vector;

import lorlelin.communication.client.DataPacket;
import lorlelin.communication.client.p;
import lorlelin.service.b.Message;
import lorlelin.service.internal.InternalMessage;
import lorlelin.service.internal.engine.ResultCollector;
import lorlelin.service.internal.engine.RemoteServiceEncoder;
import lorlelin.service.internal.engine.RemoteTarget;
import lorlelin.service.internal.engine.ReceiveRegistree;
import lorlelin.util.ThreadUtil;
import lorlelin.util.logmessage.CentralLog;

/**
 * Service and message IDs of the subscription comm messages, together with
 * helpers for building, reading and sending those messages.
 *
 * @see  CommMessageDispatcher
 */
public class SubscriptionCommMessages{

    /**
     * Passed as the registree ID to RemoteServiceEncoder for every packet built by
     * createCommDataPacket; its value equals Integer.MIN_VALUE + 1.
     */
    public static final int SPECIAL_REGISTREE_ID_FOR_COMM_MESSAGES = -2147483647;


    // static fields for creating subscription result
    public static final int   CREATE_SUBSCRIPTION_TIME_OUT                                 = 30000;
    /**
     * Each service ID is followed by its message IDs, counting up from it, for example 1010 then
     * 1011 to 1014. CommMessageDispatcher compares service IDs by value, so every service ID must
     * stay distinct.
     */
    public static final long  CREATE_SUBSCRIPTION_SERVICE_ID                               = 1010;
    public static final long  CREATE_SUBSCRIPTION_MESSAGE_ID_INPUT                         = 1011;
    public static final long  CREATE_SUBSCRIPTION_MESSAGE_ID_OUTPUT                        = 1012;
    public static final long  CREATE_SUBSCRIPTION_MESSAGE_ID_DEVICE_NOT_FOUND_EXCEPTION    = 1013;
    public static final long  CREATE_SUBSCRIPTION_MESSAGE_ID_REJECTED_BY_DEVICE_EXCEPTION  = 1014;

    // static fields for FindOrCreatSubscription results
    public static final long  FIND_OR_CREATE_SUBSCRIPTION_SERVICE_ID                                = 1020;
    public static final long  FIND_OR_CREATE_SUBSCRIPTION_MESSAGE_ID_INPUT                          = 1021;
    public static final long  FIND_OR_CREATE_SUBSCRIPTION_MESSAGE_ID_OUTPUT                         = 1022;
    public static final long  FIND_OR_CREATE_SUBSCRIPTION_MESSAGE_ID_DEVICE_NOT_FOUND_EXCEPTIOM     = 1023;
    public static final long  FIND_OR_CREATE_SUBSCRIPTION_MESSAGE_ID_REJECTED_BY_DEVICE_EXCEPTIOM   = 1024;

    // static fields for StartSubscription
    public static final long  START_SUBSCRIPTION_SERVICE_ID                                = 1025;
    public static final long  START_SUBSCRIPTION_MESSAGE_ID_INPUT                          = 1026;
    public static final long  START_SUBSCRIPTION_MESSAGE_ID_OUTPUT                         = 1027;
    public static final long  START_SUBSCRIPTION_MESSAGE_ID_REQUEST_START                  = 1028;
    public static final long  START_SUBSCRIPTION_MESSAGE_ID_EXCEPTION                      = 1029;

    // static fields for GetSubscription
    public static final long  GET_SUBSCRIPTION_SERVICE_ID                    = 1030;
    public static final long  GET_SUBSCRIPTION_MESSAGE_ID_INPUT              = 1031;
    public static final long  GET_SUBSCRIPTION_MESSAGE_ID_OUTOUT             = 1032;


    // static fields for SubscribeSubscription
    public static final long  SUBSCRIBE_SERVICE_ID                                   = 1040;
    public static final long  SUBSCRIBE_MESSAGE_ID_INPUT                             = 1041;
    public static final long  SUBSCRIBE_MESSAGE_ID_OUTPUT                            = 1042;
    public static final long  SUBSCRIBE_MESSAGE_ID_SUBSCRIPTION_NOT_FOUND_EXCEPTION  = 1043;
    public static final long  SUBSCRIBE_MESSAGE_ID_REJECTED_BY_DEVICE_EXCEPTION      = 1044;

    // static fields for UnsubscribeSubscription
    public static final long  UNSUBSCRIBE_SERVICE_ID              = 1050;
    public static final long  UNSUBSCRIBE_MESSAGE_ID_INPUT        = 1051;

    // static fields for EndSubscription messages
    public static final long  END_SUBSCRIPTION_SERVICE_ID         = 1060;
    public static final long  END_SUBSCRIPTION_MESSAGE_ID_INPUT   = 1061;

    // static fields for unsubscribe device messages
    public static final long  UNSUBSCRIBE_DEVICE_SERVICE_ID       = 1062;
    public static final long  UNSUBSCRIBE_DEVICE_MESSAGE_ID_INPUT = 1063;


    // static fields for update subscription & device messages
    public static final long  UPDATE_SUBSCRIPTION_SERVICE_ID                           = 1070;
    public static final long  UPDATE_SUBSCRIPTION_MESSAGE_ID_INPUT                     = 1071;
    /**
     * CommMessageDispatcher routes this ID to the client comm manager, together with 1060, 1062
     * and 1070.
     */
    public static final long  UPDATE_SUBSCRIPTION_DEFINITION_MSG_SERVICE_ID            = 1072;
    public static final long  UPDATE_SUBSCRIPTION_DEFINITION_MSG_MESSAGE_ID_INPUT      = 1073;

    // static fields for update device subscription message
    public static final long  UPDATE_DEVICE_SUBSCRIPTION_SERVICE_ID           = 1080;
    public static final long  UPDATE_DEVICE_SUBSCRIPTION_MESSAGE_ID_INPUT     = 1081;

    /**
     * CommMessageDispatcher routes this ID to the device comm manager, together with 1050 and
     * 1080.
     */
    public static final long  UPDATE_DEVICE_SERVICE_ID            = 1090;
    public static final long  UPDATE_DEVICE_MESSAGE_ID_INPUT      = 1091;


    // static fields for UpdateDeviceSubscriptionConfirmed messages
    public static final long  UPDATE_DEVICE_SUBSCRIPTION_CONFIRMED_SERVICE_ID                      = 1100;
    public static final long  UPDATE_DEVICE_SUBSCRIPTION_CONFIRMED_MESSAGE_ID_INPUT                = 1101;
    public static final long  UPDATE_DEVICE_SUBSCRIPTION_CONFIRMED_MESSAGE_ID_OUTPUT               = 1102;
    public static final long  UPDATE_DEVICE_SUBSCRIPTION_CONFIRMED_MESSAGE_ID_NO_SUBSCRIPTION_EXCEPTION   = 1103;
    public static final long  UPDATE_DEVICE_SUBSCRIPTION_CONFIRMED_MESSAGE_ID_UNSUBSCRIBED_EXCEPTION      = 1104;


   // static fields for UpdateDeviceConfirmed messages
    public static final long  UPDATE_DEVICE_CONFIRMED_SERVICE_ID                      = 1110;
    public static final long  UPDATE_DEVICE_CONFIRMED_MESSAGE_ID_INPUT                = 1111;
    public static final long  UPDATE_DEVICE_CONFIRMED_MESSAGE_ID_OUTPUT               = 1112;
    public static final long  UPDATE_DEVICE_CONFIRMED_MESSAGE_ID_NO_SUBSCRIPTION_EXCEPTION   = 1113;
    public static final long  UPDATE_DEVICE_CONFIRMED_MESSAGE_ID_UNSUBSCRIBED_EXCEPTION      = 1114;


   // static fields for UpdateSubscriptionConfirmed messages
    public static final long  UPDATE_SUBSCRIPTION_CONFIRMED_SERVICE_ID                      = 1120;
    public static final long  UPDATE_SUBSCRIPTION_CONFIRMED_MESSAGE_ID_INPUT                = 1121;
    public static final long  UPDATE_SUBSCRIPTION_CONFIRMED_MESSAGE_ID_OUTPUT               = 1122;
    public static final long  UPDATE_SUBSCRIPTION_CONFIRMED_MESSAGE_ID_NO_SUBSCRIBER_EXCEPTION  = 1123;



    /**
     * Negative, so it cannot collide with any of the positive message IDs above.
     */
    public static final long UPDATE_SUBSCRIPTION_CONFIRMED_MESSAGE_ID_DEFAULT_REPLY = -1;

    /**
     * Contructs an input comm message
     */
    public static void constructCommMessage(Message targetMessage,
                                            long providerDeviceID,
                                            int subscriptionID,
                                            long subscriberDeviceID,
                                            long subscriberInternalDeviceID,
                                            Message[] messagePayload){

        // Slots 0 to 3 are fixed positions; the four commMessageGet readers below read exactly
        // these indexes.
        targetMessage.setParameterLong(providerDeviceID, 0);
        targetMessage.setParameterInt(subscriptionID, 1);
        targetMessage.setParameterLong(subscriberDeviceID, 2);
        targetMessage.setParameterLong(subscriberInternalDeviceID, 3);

        // A null or empty payload still writes an array into slot 4, holding a single -1, so
        // commMessageGetMessagePayload finds an array and returns null for index 0.
        if(messagePayload!=null &&  messagePayload.length > 0){

            int[] messageStartIndexes = new int[messagePayload.length];
            targetMessage.setParameterIntArray(messageStartIndexes, 4);

            for(int i=0; i<messagePayload.length; i++){
                if(messagePayload[i] != null){
                    // embedMessage returns the position where the payload begins inside
                    // targetMessage; getEmbededMessage later needs that position to read the
                    // payload back.
                    messageStartIndexes[i] = lorlelin.service.internal.a.MessageEmbedding.embedMessage(targetMessage, messagePayload[i]);

                }else{
                    // A null payload is stored as -1 so the positions stay aligned; for example,
                    // payloads {a, null, b} give {start of a, -1, start of b}.
                    messageStartIndexes[i] = -1;
                }
            }

        }else{
            targetMessage.setParameterIntArray(new int[]{-1}, 4);
        }
    }


    /**
     * Functions for reading from comm message.
     */
    public static long commMessageGetProviderDeviceID(Message targetMessage){

        // Reads the header that constructCommMessage wrote at slot 0; the getters at slots 1 to 3
        // follow the same layout.
        return targetMessage.getParameterLong(0);
    }

    public static int commMessageGetSubscriptionID(Message targetMessage){

        return targetMessage.getParameterInt(1);
    }

    public static long commMessageGetSubscriberID(Message targetMessage){

        return targetMessage.getParameterLong(2);
    }

    public static long commMessageGetSubscriberInternalDeviceID(Message targetMessage){

        return targetMessage.getParameterLong(3);
    }


    /**
     * Looks up the sequence number stored for one subscriber and internal ID pair in the message
     * trailer. Returns -1 for a null message, for a missing check code, or when no triple matches.
     */
    public static int getMessageSequence(Message targetMessage,
                                         long subscriberIDL,
                                         long subsriberInternalIDL){

        // The last parameter is a check code, the one before it the number n of
        // (subscriberID, subscriberInternalID, sequence) triples placed before it.

        if(targetMessage == null){
            return -1;
        }

        int seq = -1;
        // The cast is needed because getParameterCount is on InternalMessage, so a Message of any
        // other type fails here.
        int paramCount = ((InternalMessage)targetMessage).getParameterCount();
        if(paramCount > 0){

            int code = targetMessage.getParameterInt(paramCount-1);
            // The last parameter must equal this check code; otherwise the message carries no
            // sequence trailer.
            if(code != 836452130){ // not an ID sequence indeed
                return -1;
            }

            int numOfSequence = targetMessage.getParameterInt(paramCount-2);
            if(numOfSequence > 0){
                // The triples sit directly before the count. For example, with 10 parameters and a
                // count of 2, the code is at 9, the count at 8, and the triples start at 8 - 6 =
                // 2, so they use slots 2-4 and 5-7.
                int startIndex = paramCount - 2 - (numOfSequence*3);

                long subscriberID, subsriberInternalID;
                for(int i=0; i<numOfSequence; i++){
                    subscriberID = targetMessage.getParameterLong(startIndex);
                    startIndex++;
                    subsriberInternalID = targetMessage.getParameterLong(startIndex);
                    startIndex++;
                    seq = targetMessage.getParameterInt(startIndex);
                    startIndex++;

                    // The first matching triple wins. A stored sequence of -1 cannot be told apart
                    // from no match.
                    if(subscriberID==subscriberIDL &&
                            subsriberInternalID==subsriberInternalIDL){
                        return seq;
                    }
                }
            }
        }

        return -1;
    }

    public static Message commMessageGetMessagePayload(Message targetMessage,
                                                         int messageIndex){

        // A negative index yields null before slot 4 is read.
        if(messageIndex < 0){
            return null;
        }

        int[] messageStartIndexes = targetMessage.getParameterIntArray(4);

        // An index past the array end yields null, as does a slot marked -1 by
        // constructCommMessage.
        if(messageIndex < messageStartIndexes.length){

            if(messageStartIndexes[messageIndex] == -1){
                return null;
            }

            return lorlelin.service.internal.a.MessageEmbedding.getEmbededMessage(targetMessage,
                    messageStartIndexes[messageIndex]);
        }
        return null;
    }


    /**
     * Sends message under serviceID to every remote target that the destination devices resolve
     * to, using confirmed sends when isConfirmSend is true. It then dispatches locally once if any
     * destination exists in the DeviceManager, so local and remote destinations both receive it.
     */
    public static void sendSpecialCommMessage(long callerID,
                                              Message message,
                                              long serviceID,
                                              long[] destinationDeviceIDs,
                                              boolean isConfirmSend)throws Exception{


        // get info of subscribers of this subscription
        Vector subscriberInfo = getSubscriberInfo(destinationDeviceIDs);

        // With no resolved targets, no packets are built or sent, but the local dispatch loop
        // below still runs.
        if(subscriberInfo.size() > 0){

            RemoteTarget searchElement=null;
            DataPacket[] dataPacketResult =  new DataPacket[subscriberInfo.size()];

            for(int i=0; i<subscriberInfo.size(); i++){

                searchElement = (RemoteTarget)subscriberInfo.elementAt(i);
                // dataPacketResult and subscriberInfo are parallel: index i of each refers to the
                // same target, and sendDataPackets relies on this pairing.
                dataPacketResult[i] = createCommDataPacket(searchElement.sourceConnectionID,
                        searchElement.remoteConnectionIDs,
                        callerID,
                        searchElement.remoteDeviceIDs,
                        serviceID,
                        message);
            }

            // Debug logging only; it lists the destinations, the payload message ID, the service
            // ID, the confirm flag and the caller's stack.
            if (lorlelin.communication.CommunicationChannel.debug) {
                String dest = "";

                if (destinationDeviceIDs == null)
                    dest = "NULL Dest, ";
                else {
                    for (int i = 0; i < destinationDeviceIDs.length; i ++) {
                        dest += destinationDeviceIDs[i] + ", ";
                    }
                }
                String msgIDStr = "NULL_ID";
                if (message != null)
                    msgIDStr = message.getMessageID() + "";

                CentralLog.get(lorlelin.communication.CommunicationChannel.debugLog).addMessageWithTimeStamp(lorlelin.communication.CommunicationChannel.getTimeStamp() + " SpCM_SND: " + callerID + ", dest: " + dest +
                        "pMsgID: " + msgIDStr + ", svcID: " + serviceID + ", conf: " + isConfirmSend + ", stack: " + ThreadUtil.getStackTrace());
            }

            // send datapackets
            sendDataPackets(dataPacketResult, subscriberInfo, isConfirmSend);

        }  // if

        // Stops at the first destination that exists locally, so the message is dispatched locally
        // at most once, however many destinations are local.
        for(int i=0; i<destinationDeviceIDs.length; i++){

            if(lorlelin.service.internal.engine.DeviceManager.getDeviceManager().isDeviceExist(destinationDeviceIDs[i])){

                // Built with the caller, service ID and message; the connection and proxy fields
                // get -1, false or null because this delivery does not come from a connection.
                ReceiveRegistree receiveRegistree = new ReceiveRegistree();
                receiveRegistree.init(
                        -1,
                        callerID,
                        null,  // next receiveRegistree
                        serviceID,
                        message,
                        -1,    // dispatche by proxyID
                        false, // isConfirmReceive
                        -1,     // inputConnectionID
                        -1,     // inputConnectionCallerID
                        -1,     // inputServiceEngineCallerID
                        -1);    // customizedServiceProcessorID

                // dispatch
                CommMessageDispatcher.dispatchMessage(receiveRegistree);

                // dispatch locally only once
                break;

            }

        } // for


    }


    /**
     * Collects the connection info of the destination devices, waiting and
     * retrying while a device connection is being switched.
     */
    private static Vector/* <m>*/ getSubscriberInfo(long[] destinationDeviceIDs){

        // Vector containers
        ResultCollector remoteServiceEngineSearch = new ResultCollector();

        // get device manager
        lorlelin.service.internal.engine.DeviceManager deviceManager = lorlelin.service.internal.engine.DeviceManager.getDeviceManager();

        //  containers
        int[] connectionInfo = null;

        // loop through list
        for(int i=0; i<destinationDeviceIDs.length; i++){

            // Long.MAX_VALUE entries are skipped and produce no target.
            long remoteDeviceID = destinationDeviceIDs[i];

            if(remoteDeviceID==Long.MAX_VALUE){
                continue;
            }

            while(true){

                // Three outcomes: null means the device has no connection and is skipped; a
                // one-element array means a connection is switching, with the wait in element 0;
                // any other array carries the three values handed to the collector.
                connectionInfo = deviceManager.getRemoteConnectionAndServiceEngineID(remoteDeviceID, false);

                if(connectionInfo == null){
                    break;
                }

                if(connectionInfo.length != 1){
                    remoteServiceEngineSearch.addResult(remoteDeviceID,
                            connectionInfo[0],
                            connectionInfo[1],
                            connectionInfo[2]);

                    break;
                }

                // one of the dev connections in switching, wait and try agian
                System.out.println("wait before p2p switching................... 10: "+connectionInfo[0]);
                try{
                    // Waits the reported time plus 25 ms, for example 100 gives 125 ms, and then
                    // asks again. The loop has no retry limit, so the caller blocks for as long as
                    // the switch lasts; errors from sleep are ignored.
                    Thread.sleep(connectionInfo[0] + 25);
                }catch(Throwable t){
                }
                System.out.println("wait before p2p switching................... 20: "+connectionInfo[0]);
            }
        }

        // The callers cast each element of this Vector to RemoteTarget, in the order the devices
        // were resolved.
        return remoteServiceEngineSearch.getResult();

    }


    private static DataPacket createCommDataPacket(int sourceConnectionID,
                                                   lorlelin.util.b.LongVector remoteConnectionIDs,
                                                   long callerDeviceID,
                                                   lorlelin.util.b.LongVector remoteDeviceIDs,
                                                   long serviceID,
                                                   Message message){
        try{
            // Encodes with the special registree ID and fixed defaults for the other arguments;
            // the message must be an InternalMessage or the cast throws.
            return RemoteServiceEncoder.encode(sourceConnectionID,
                    remoteConnectionIDs.getArray(),
                    remoteDeviceIDs.getArray(),
                    callerDeviceID,
                    serviceID,
                    (InternalMessage)message,
                    SPECIAL_REGISTREE_ID_FOR_COMM_MESSAGES,
                    false,
                    -1,
                    -1,
                    Long.MIN_VALUE,
                    -1);
        }catch(Exception e){

            // On any encoding failure, the error is printed and null is returned, which leaves a
            // null entry in the packet array.
            System.out.println("Error in createCommDataPacket in DEviceCommSubcription: "+e);
            e.printStackTrace();
            return null;
        }
    }


    private static void sendDataPackets(DataPacket[] dataPackets,
                                        Vector subscriberInfo,
                                        boolean isConfirmSend)throws Exception{

        // Guard only; sendSpecialCommMessage always passes an allocated array.
        if(dataPackets == null){  // no subscriber
            return;
        }

        lorlelin.service.internal.engine.DeviceManager deviceManager = lorlelin.service.internal.engine.DeviceManager.getDeviceManager();

        DataPacket dataPacket=null;
        p labClient=null;
        RemoteTarget searchElement=null;
        for(int i=0; i<dataPackets.length; i++){
            try{

                dataPacket = dataPackets[i];
                searchElement = (RemoteTarget)subscriberInfo.elementAt(i);

                // Finds the remote service engine by the target's engine ID, narrowed to int, and
                // takes its client for sending.
                labClient = deviceManager.
                        getRemoteServiceEngine((int)searchElement.remoteServiceEngineID).
                        getLabClient();

                // When the engine has no client, this packet is skipped without an error.
                if (labClient != null) {
                    // Confirmed sends use sendDataPacketConfirm, and all other sends use
                    // sendDataPacket.
                    if(isConfirmSend){
                         labClient.sendDataPacketConfirm(dataPacket);
                    }else{
                         labClient.sendDataPacket(dataPacket);
                    }
                }

            }catch(Exception e){
                // The error is logged and rethrown, so packets after the failing one are not sent
                // and the exception reaches the sendSpecialCommMessage caller before the local
                // dispatch.
                System.out.println("Error in sendSubscriptionUpdateMessage (DevCommSubs): "+e);
                e.printStackTrace();
                throw e;
            }
        }
    }


}
