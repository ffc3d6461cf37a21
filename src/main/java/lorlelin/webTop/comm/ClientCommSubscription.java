/*
 * Handles the subscriber side of one subscription to a provider device, keeping a list of local
 * DeviceCommSubscriber objects and relaying traffic both ways. Messages given to
 * receiveCommMessage are queued in objectDispenser, and because this object is registered as its
 * listener they come back through getObject, which dispatches on the message ID: end,
 * unsubscribed, sequenced update or definition update. Sequenced updates are put back in order
 * with receivingSequence and bufferedMessageRegistry, while outgoing updates carry numbers from
 * sequence. Outgoing sends and service calls are refused while no subscriber is registered. Ending
 * the subscription, or the last subscriber leaving through unsubscribe, terminates both the
 * dispenser and the registry.
 */
package lorlelin.webTop.comm;

import java.util.Vector;

import lorlelin.util.SequenceLoop;
import lorlelin.util.logmessage.CentralLog;

public class ClientCommSubscription implements lorlelin.util.objectdispenser.ObjectDispenserListener{
    
    private lorlelin.util.objectdispenser.ObjectDispenser objectDispenser = null;
    private int subscriptionID; 
    private lorlelin.service.b.Message subscriptionDefinitionMessage;    
    private long providerDeviceID;
    /**
     * Holds DeviceCommSubscriber objects, starting at capacity 8 and growing by 8. Entries are
     * treated as duplicates when their hashCode values match, and element 0 supplies the
     * subscriber ID used in every outgoing message.
     */
    private Vector clientCommSubscribers = new Vector(8, 8);
    
    /**
     * Inbound ordering state, created lazily by getReceivingSequence; a value of -1 means "not yet
     * synchronized" and makes the next sequenced message set the starting point.
     */
    private SubscriberSequence receivingSequence = null;
    
    /**
     * Keeps sequenced updates that arrived ahead of the expected number, looked up by their
     * sequence until the drain loop in getObject reaches them.
     */
    private BufferedMessageRegistry bufferedMessageRegistry = null;
    
    /**
     * Outbound counter whose values are stamped on messages built by sendSubscriptionMessage.
     */
    private SubscriberSequence sequence = null;
    
    public ClientCommSubscription(long providerDeviceID, int subscriptionID, lorlelin.service.b.Message subscriptionDefinitionMessage){
        
        init(providerDeviceID, subscriptionID, subscriptionDefinitionMessage);
        
        // Needs the dispenser created in init, so init must run first.
        this.bufferedMessageRegistry = new  BufferedMessageRegistry(objectDispenser);
        
        // Both IDs are the provider device ID here, whereas the receiving sequence is keyed by
        // subscriber and client device IDs.
        this.sequence =  new SubscriberSequence(providerDeviceID, providerDeviceID);
        
        // Advances the outbound counter once and discards the result before any message is sent.
        this.sequence.getNextSeq();
        
    }
    
    private void init(long providerDeviceID, int subscriptionID, lorlelin.service.b.Message subscriptionDefinitionMessage){
        
        this.subscriptionID = subscriptionID;
        this.subscriptionDefinitionMessage = subscriptionDefinitionMessage;
        this.providerDeviceID = providerDeviceID;
        
        this.objectDispenser = new lorlelin.util.objectdispenser.ObjectDispenser("GENERAL_SERVICE_THREAD_POOL_M100");
        // Registering as listener is what routes objects queued by receiveCommMessage into
        // getObject.
        objectDispenser.addListener(this);
        
    }
    
    /**
     * Returns null and caches nothing while there is no subscriber or the client manager reports
     * device ID -1, so a later call tries again. Once built, the sequence is kept even if the
     * first subscriber later changes.
     */
    private synchronized SubscriberSequence getReceivingSequence(){
        
        if(receivingSequence == null){
            
            long subscriberDeviceID = getSubscriberID();
            long subscriberInternalDeviceID = CommManager.getClientCommManager().getDeviceID();            
            if((subscriberDeviceID == -1) || (subscriberInternalDeviceID == -1))
                return null;
            receivingSequence = new SubscriberSequence(subscriberDeviceID, subscriberInternalDeviceID);
        }
        
        return receivingSequence;
    }
    
    /**
     * ID of subscription.
     */
    public int getSubscriptionID(){
        return this.subscriptionID;
    }
    
    /**
     * Device ID of the providing device. 
     */    
    public long getDeviceID(){
        return this.providerDeviceID;
    }        
    
    /**
     * Subscriber's ID, or -1 if there is no subscriber.
     */    
    public synchronized long getSubscriberID(){
        
        if(clientCommSubscribers.size() == 0)
            return -1;
        
        // Only the first registered subscriber's ID is ever reported, whatever the list size.
        return ((DeviceCommSubscriber) clientCommSubscribers.elementAt(0)).getSubscriberID();
    }
    
    /**
     * Return subscription definition data message. 
     */    
    public synchronized  lorlelin.service.b.Message getSubscriptionDefinitionMessage(){
        return subscriptionDefinitionMessage;
    }
    
    public synchronized void setSubscriptionDefinitionMessage(lorlelin.service.b.Message message){
        this.subscriptionDefinitionMessage = message;
    }
    
    /**
     * Ignores null, and also ignores any subscriber whose hashCode equals that of one already
     * listed, so the list never holds two entries with the same hash.
     */
    public synchronized void internalRegistrationClientCommSubscriber2(DeviceCommSubscriber clientCommSubscriber){
        
        if(clientCommSubscriber == null)
            return;
        
        for(int i = 0; i < clientCommSubscribers.size(); i++){
            if(clientCommSubscribers.elementAt(i).hashCode() == clientCommSubscriber.hashCode())
                return;
        }
        clientCommSubscribers.addElement(clientCommSubscriber);
    }
    
    /**
     * Removes only the first entry whose hashCode matches; a subscriber that is not listed leaves
     * the list unchanged.
     */
    private synchronized void removeClientCommSubscriber(DeviceCommSubscriber clientCommSubscriber){        
        
        if(clientCommSubscriber == null)
            return;
        
        for(int i = 0; i < clientCommSubscribers.size(); i++){
            if(clientCommSubscribers.elementAt(i).hashCode() == clientCommSubscriber.hashCode()){
                clientCommSubscribers.removeElementAt(i);
                return;
            }
        }
        
    }
    
    
    
    /**
     * Does not touch the local list itself; it returns whatever the client comm manager answers to
     * notifySubscriberAdded.
     */
    public boolean subscribe(DeviceCommSubscriber clientCommSubscriber){
        
        if(clientCommSubscriber == null)
            return false;
        
        return CommManager.getClientCommManager().notifySubscriberAdded(clientCommSubscriber, this);        
    }
    
    
    /**
     * Returns true even when the subscriber was not in the list. The manager is notified before
     * the count check.
     */
    public boolean unsubscribe(DeviceCommSubscriber clientCommSubscriber){
        
        if(clientCommSubscriber == null)
            return false;
        
        removeClientCommSubscriber(clientCommSubscriber);
        
        CommManager.getClientCommManager().notifySubscriberRemoved(clientCommSubscriber, this);
        
        if(getClientCommSubscribersCount() == 0){
            // Once the last subscriber is gone the queue and buffer are shut down, so this
            // subscription object is finished.
            objectDispenser.terminate();
            bufferedMessageRegistry.terminate();
        }            
        
        return true;
    }
    
    
    
    /**
     * Synchronous path that skips the dispenser and all sequence handling. Every subscriber writes
     * into one shared reply message created with ID -1, and that reply is returned even when there
     * are no subscribers. The payload is pulled from commMessage again for each subscriber.
     */
    public lorlelin.service.b.Message receiveCommMessageConfirmed(lorlelin.service.b.Message commMessage){
        
        DeviceCommSubscriber[] clientCommInterfaces = getClientCommSubscribersArray();
        
        lorlelin.service.b.Message replyMessage = lorlelin.service.b.MessageFactory.createOutputMessage(-1);
        
        lorlelin.service.b.Message payload = null;
        
        for(int i = 0; i < clientCommInterfaces.length; i++){
            payload = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(commMessage, 0);
            
            if(lorlelin.communication.CommunicationChannel.debug){
                String msgIDStr = "NULL_ID";
                if(payload != null)
                    msgIDStr = payload.getMessageID() + "";
                CentralLog.get(lorlelin.communication.CommunicationChannel.debugLog).addMessageWithTimeStamp(lorlelin.communication.CommunicationChannel.getTimeStamp() + " CCoS_RV1: " + getDeviceID() + ", pMsgID: " + msgIDStr + ", class: " + clientCommInterfaces[i].getClass().getName());
            }
            clientCommInterfaces[i].processSubscriptionUpdate(this, payload, replyMessage);
        }
        
        return replyMessage;
    }
    
    public void receiveCommMessage(lorlelin.service.b.Message commMessage){
        // Asynchronous path: the message is only queued here, and ordering and dispatch happen
        // later in getObject.
        objectDispenser.addObject(commMessage);        
    }
    
    /**
     * listener method implementation.
     * 
     * @param object
     */
    
    public void getObject(Object object){        
        
        // Checks run in this order: buffered arrays, 1061 end, 1063 unsubscribed, the
        // no-subscriber reply, 1071 sequenced update, 1073 definition update. Any other ID is
        // dropped silently, and any exception is printed and swallowed.
        try{
            
            // Buffered messages released by the registry are delivered without sequence checks.
            if(object instanceof BufferedMessage[]){
                
                System.out.println("mmmmmmmmmmmmmmmmmmmmmmmm m 0 (intervention)");
                
                // Resetting the expected number to -1 makes the next sequenced message start a new
                // ordering.
                SubscriberSequence expectedSequence = getReceivingSequence();
                
                if(expectedSequence != null)
                    expectedSequence.setSeq(-1);
                
                // Delivered in array order to one snapshot of the subscribers, with no comparison
                // against the expected number.
                BufferedMessage[] bufferedMassages = (BufferedMessage[])object;
                
                DeviceCommSubscriber[] clientCommInterfaces = getClientCommSubscribersArray();
                
                for(int i = 0; i < bufferedMassages.length; i++){
                    
                    distributeMessage(bufferedMassages[i].getMessage(), clientCommInterfaces);                    
                    
                    System.out.println("mmmmmmmmmmmmmmmmmmmmmmmm m 1 (intervention), s:" + bufferedMassages[i].getSequence());
                    
                }
                
                return;
            }           
            
            
            // An object that is neither a Message nor a BufferedMessage array throws
            // ClassCastException here, which the outer catch prints.
            lorlelin.service.b.Message commMessage = (lorlelin.service.b.Message)object;
            
            if(commMessage.getMessageID() == 1061L){
                // Notifies each subscriber with status 32, clears the list, tells the manager with
                // a null subscriber and terminates the queue and buffer.
                endSubsciptionInternal();
                return;
            }
            
            if(commMessage.getMessageID() == 1063L){
                // Clears the subscribers but keeps the dispenser and registry alive, so later
                // messages reach the zero-subscriber branch below.
                unsubscribedInternal();
                return;
            }
            
            if(getClientCommSubscribersCount() == 0){
                
                // Asks the provider to drop this subscription, using the provider and subscription
                // IDs taken from the incoming message rather than this object's fields.
                sendUnsubscribeMessage(lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetProviderDeviceID(commMessage), lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriptionID(commMessage));
                
                return;
            }
            
            if(commMessage.getMessageID() == 1071L){
                
                SubscriberSequence expectedSequence = getReceivingSequence();
                
                // A null expected sequence (no subscriber yet) also counts as -1, so the message
                // is delivered unordered by the branch below.
                int messageSeq = expectedSequence == null ? -1 : lorlelin.webTop.comm.a.SubscriptionCommMessages.getMessageSequence(commMessage, expectedSequence.getSubscriberDeviceID(), expectedSequence.getSubscriberInternalDeviceID());
                
                // No sequence information: deliver directly.
                if((expectedSequence == null) || (messageSeq == -1)){
                    
                    distributeMessage(lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(commMessage, 0), getClientCommSubscribersArray());
                    
                    return;
                }
                
                // First sequenced message: synchronize with the sender.
                if(expectedSequence.getSeq() == -1){
                    
                    System.out.println("mmmmmmmmmmmmmmmmmmmmmmmm m 10, g:" + messageSeq);
                    
                    // Example: when the first sequenced message carries 7, the expected number is
                    // set to 7 and then advanced past it, so only the message after 7 counts as in
                    // order. Earlier buffered entries are discarded because they belong to no
                    // ordering.
                    expectedSequence.setSeq(messageSeq);
                    
                    expectedSequence.getNextSeq();
                    
                    bufferedMessageRegistry.removeAll();
                    
                    distributeMessage(lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(commMessage, 0), getClientCommSubscribersArray());
                    
                    return;
                    
                }
                
                // Expected message: deliver it, then any buffered messages that follow in order.
                if(expectedSequence.getSeq() == messageSeq){
                    
                    // One snapshot serves the whole drain loop, so subscribers added meanwhile
                    // only see later messages.
                    DeviceCommSubscriber[] clientCommInterfaces = getClientCommSubscribersArray();
                    
                    expectedSequence.getNextSeq();
                    
                    distributeMessage(lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(commMessage, 0), clientCommInterfaces);
                                        
                            
                    BufferedMessage bufferedMassage = null;

                    // Leaves only by return, at the first missing number. Example: with 5 expected
                    // and 6 and 7 buffered, receiving 5 delivers 5, 6 and 7, then stops because
                    // nothing is stored for the next number.
                    while (true){                       
                        
                        bufferedMassage = bufferedMessageRegistry.getBufferedMassage(expectedSequence.getSeq());

                        if(bufferedMassage == null)
                            return;

                        expectedSequence.getNextSeq();

                        System.out.println("mmmmmmmmmmmmmmmmmmmmmmmm m 22 (*), b:" + bufferedMassage.getSequence() + " e:" + expectedSequence.getSeq());

                        distributeMessage(bufferedMassage.getMessage(), clientCommInterfaces);

                    }
                    
                }
                
                // Message arrived ahead of the expected one: buffer it.
                if(SequenceLoop.compare(expectedSequence.getSeq(), messageSeq) > 0){                    
                    
                    // Stored under its own number; it is delivered only once the drain loop above
                    // reaches that number.
                    bufferedMessageRegistry.addMessage(new BufferedMessage(lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(commMessage, 0), messageSeq));
                    
                    
                    System.out.println("mmmmmmmmmmmmmmmmmmmmmmmm m 30, (store) g:" + messageSeq + " e:" + expectedSequence.getSeq() + " c:" + SequenceLoop.compare(expectedSequence.getSeq(), messageSeq));
                    
                    return;
                }
                
                
                // Reached when the number is neither the expected one nor judged ahead by
                // SequenceLoop.compare.
                System.out.println("mmmmmmmmmmmmmmmmmmmmmmmm m 40, (early order!!!) g:" + messageSeq + " e:" + expectedSequence.getSeq() + " c:" + SequenceLoop.compare(expectedSequence.getSeq(), messageSeq));
                
                // Drops the ordering state and the buffer, then delivers this message at once; the
                // next sequenced message starts a new ordering through the -1 branch.
                expectedSequence.setSeq(-1);
                    
                bufferedMessageRegistry.removeAll();
                
                distributeMessage(lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(commMessage, 0), getClientCommSubscribersArray());
                
                return;
                
                
            }           
            
            
            
            if(commMessage.getMessageID() == 1073L){
                
                lorlelin.service.b.Message newDefinitionMessage = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(commMessage, 0);
                
                // Stored before subscribers are told, so a subscriber calling
                // getSubscriptionDefinitionMessage inside its callback already gets the new
                // definition.
                setSubscriptionDefinitionMessage(newDefinitionMessage);
                
                DeviceCommSubscriber[] clientCommInterfaces = getClientCommSubscribersArray();
                
                for(int i = 0; i < clientCommInterfaces.length; i++){
                    
                    if(lorlelin.communication.CommunicationChannel.debug){
                        String msgIDStr = "NULL_ID";
                        if(newDefinitionMessage != null)
                            msgIDStr = newDefinitionMessage.getMessageID() + "";
                        CentralLog.get(lorlelin.communication.CommunicationChannel.debugLog).addMessageWithTimeStamp(lorlelin.communication.CommunicationChannel.getTimeStamp() + " CCoS_RV3: " + getDeviceID() + ", pMsgID: " + msgIDStr + ", class: " + clientCommInterfaces[i].getClass().getName());
                    }
                    
                    clientCommInterfaces[i].processSubscriptionDefinitionMessageUpdate(this, newDefinitionMessage);
                    
                }
                
                return;
                
            } 
            
            
        }catch(Exception ex){ex.printStackTrace();}
        
    }
    
    /**
     * Uses the two-argument processSubscriptionUpdate, unlike the confirmed path. Because the try
     * encloses the whole loop, a Throwable from one subscriber ends delivery to the ones after it
     * in the array, and it is dropped without a trace.
     */
    private void distributeMessage(lorlelin.service.b.Message message, DeviceCommSubscriber[] clientCommInterfaces){
        
        try{
            
            for(int i = 0; i < clientCommInterfaces.length; i++){
                
                if(lorlelin.communication.CommunicationChannel.debug){
                    String msgIDStr = "NULL_ID";
                    if(message != null)
                        msgIDStr = message.getMessageID() + "";
                    CentralLog.get(lorlelin.communication.CommunicationChannel.debugLog).addMessageWithTimeStamp(lorlelin.communication.CommunicationChannel.getTimeStamp() + " CCoS_RV2: " + getDeviceID() + ", pMsgID: " + msgIDStr + ", class: " + clientCommInterfaces[i].getClass().getName());
                }
                
                clientCommInterfaces[i].processSubscriptionUpdate(this, message);
            }
            
        }catch(Throwable t){}
          
    }
    
    
    
    /**
     * Called only when no subscriber is registered, so getSubscriberID returns -1 in the
     * subscriber slot. Send failures are printed and never reach the caller.
     */
    private void sendUnsubscribeMessage(long providerDeviceID, int subscriptionID) {
        
        try {
            
            // Message 1051 is sent under special ID 1050 to the provider alone.
            lorlelin.service.b.Message commMessage = lorlelin.service.b.MessageFactory.createInputMessage(1051L);
            
            lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(
                    commMessage,
                    providerDeviceID,
                    subscriptionID,
                    getSubscriberID(),
                    CommManager.getClientCommManager().getDeviceID(),
                    null
                    );
            
            lorlelin.webTop.comm.a.SubscriptionCommMessages.sendSpecialCommMessage(getDeviceID(), commMessage, 1050L, new long[]{providerDeviceID}, false);
            
        } catch (Exception e) {
            
            System.out.println("Error in sending: " + e);
            
            e.printStackTrace();
            
        }
        
    }   
    
    /**
     * End this subscription: notify all subscribers, remove them
     * and release the resources of this subscription.
     */    
    
    public synchronized void endSubscription(){
        
        // After the loop this holds the last subscriber notified, or null if there were none, and
        // that is what the manager receives below.
        DeviceCommSubscriber clientCommInterface = null;
        
        for(int i = 0; i < clientCommSubscribers.size(); i++){
            clientCommInterface = (DeviceCommSubscriber)clientCommSubscribers.elementAt(i);
            // Status 32 is the same code the internal end and unsubscribed paths send.
            clientCommInterface.notifySubscriptionStatus(this, 32);
        }
        
        clientCommSubscribers.removeAllElements();
        CommManager.getClientCommManager().notifySubscriberRemoved(clientCommInterface, this);
        
        objectDispenser.terminate();
        bufferedMessageRegistry.terminate();
        
    } 
    

    
    /**
     * Same steps as endSubscription except that the manager gets a null subscriber. Runs on
     * message 1061 and on the 1103 or 1113 service replies.
     */
    private synchronized void endSubsciptionInternal(){
        
        System.out.println("END SUBSCRIPTION **** ");
        
        DeviceCommSubscriber clientCommInterface = null;
        
        for(int i = 0; i < clientCommSubscribers.size(); i++){
            clientCommInterface = (DeviceCommSubscriber)clientCommSubscribers.elementAt(i);
            clientCommInterface.notifySubscriptionStatus(this, 32);
        }
        
        clientCommSubscribers.removeAllElements();
        CommManager.getClientCommManager().notifySubscriberRemoved(null, this);
        
        objectDispenser.terminate();
        bufferedMessageRegistry.terminate();
        
    }    
    
    
    /**
     * Unlike the end paths, this neither notifies the manager nor terminates the dispenser or
     * registry.
     */
    private synchronized void unsubscribedInternal(){
        
        System.out.println("UNSUBSCRIBED INTERNAL **** ");
        
        DeviceCommSubscriber clientCommInterface = null;
        
        for(int i = 0; i < clientCommSubscribers.size(); i++){
            clientCommInterface = (DeviceCommSubscriber)clientCommSubscribers.elementAt(i);
            clientCommInterface.notifySubscriptionStatus(this, 32);
        }
        
        clientCommSubscribers.removeAllElements();
        
    }

    
    /**
     * Copies under the lock so that callers can call out to subscribers without holding this
     * object's monitor.
     */
    private synchronized DeviceCommSubscriber[] getClientCommSubscribersArray(){
        
        DeviceCommSubscriber[] clientCommInterfaces = new DeviceCommSubscriber[clientCommSubscribers.size()];
        
        for(int i = 0; i < clientCommInterfaces.length; i++){
            clientCommInterfaces[i] = (DeviceCommSubscriber)clientCommSubscribers.elementAt(i);
        }
        
        return clientCommInterfaces;
    }        
    
    public synchronized int getClientCommSubscribersCount(){
        
        return clientCommSubscribers.size();
        
    }        
    
    /**
     * Return all subscribers to this subscription. 
     * 
     * @return subscribers
     */    
    public synchronized DeviceCommSubscriber[] getClientCommSubscribers(){
        
        // Returns a fresh array, so callers changing it do not change the subscription's list.
        int size = clientCommSubscribers.size();
        DeviceCommSubscriber[] result = new DeviceCommSubscriber[size];
        for(int i = 0; i < size; i++){
            result[i] = (DeviceCommSubscriber) clientCommSubscribers.elementAt(i);
        }
        return result;
        
    }
    
    /**
     * Send a subscription update message to the provider. subscriber -> provider. 
     * 
     * @param message
     * @throws Exception
     */
    
    public void sendSubscriptionMessage(lorlelin.service.b.Message message) throws Exception {
        
        // Fails fast with no subscriber, because the subscriber ID in the message would otherwise
        // be -1.
        if(getClientCommSubscribersCount() == 0)
            throw new Exception("Error: No subscriber has subscribed to this subscription.");
        
	// Message 1081 wraps the caller's message as a single payload and is sent under special ID
	// 1080.
	lorlelin.service.b.Message internalUpdateMessage = lorlelin.service.b.MessageFactory.createInputMessage(1081L);
        
        lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(
                internalUpdateMessage,
                providerDeviceID,
                subscriptionID,
                getSubscriberID(),
                CommManager.getClientCommManager().getDeviceID(),
                new lorlelin.service.b.Message[]{message}
                );        
               
        long subscriberDeviceID = getSubscriberID();
        
        long subscriberInternalDeviceID = CommManager.getClientCommManager().getDeviceID();
        
        // Sequence information for ordered delivery.
        if((subscriberDeviceID != -1) && (subscriberInternalDeviceID != -1)){
            
            internalUpdateMessage.addParameterLong(subscriberDeviceID);
            internalUpdateMessage.addParameterLong(subscriberInternalDeviceID);
            // Each call uses one value from the outbound counter, followed by two fixed int
            // parameters.
            internalUpdateMessage.addParameterInt(sequence.getNextSeq());
            internalUpdateMessage.addParameterInt(1);
            internalUpdateMessage.addParameterInt(836452130);
        }
        
        lorlelin.webTop.comm.a.SubscriptionCommMessages.sendSpecialCommMessage(CommManager.getClientCommManager().getDeviceID(), internalUpdateMessage, 1080L, new long[]{providerDeviceID}, false);
        
    }
    
    
    /**
     * Request subscription service via synch message. 
     * 
     * @param message
     * @throws Exception
     * @return reply messsage
     */    
    public lorlelin.service.b.Message callSubscriptionService(lorlelin.service.b.Message message) throws Exception {
        
        // A timeout of -1 selects the call without a time limit in internalServiceCall.
        return callSubscriptionService(message, -1);
    }
    
    /**
     * Request subscription service via synch message. 
     * 
     * @param message
     * @param timeout
     * @throws Exception
     * @return reply messsage
     */    
    public lorlelin.service.b.Message callSubscriptionService(lorlelin.service.b.Message message, int timeout) throws Exception {
        
        if(getClientCommSubscribersCount() == 0)
            throw new Exception("Error: No subscriber has subscribed to this subscription.");
        
        // Passing true selects the subscription-update ID pair.
        return internalServiceCall(message, true, timeout);
        
    }
    
    /**
     * Send a device message to provider. subscriber -> provider. 
     * 
     * @param message
     * @throws Exception
     */
    public void sendDeviceMessage(lorlelin.service.b.Message message) throws Exception {
        
        if(getClientCommSubscribersCount() == 0)
            throw new Exception("Error: No subscriber has subscribed to this subscription.");
        
	// Same layout as sendSubscriptionMessage but with message 1091 under ID 1090 and no sequence
	// parameters.
	lorlelin.service.b.Message internalUpdateMessage = lorlelin.service.b.MessageFactory.createInputMessage(1091L);
        
        lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(
                internalUpdateMessage,
                providerDeviceID,
                subscriptionID,
                getSubscriberID(),
                CommManager.getClientCommManager().getDeviceID(),
                new lorlelin.service.b.Message[]{message}
                );
        
        lorlelin.webTop.comm.a.SubscriptionCommMessages.sendSpecialCommMessage(CommManager.getClientCommManager().getDeviceID(), internalUpdateMessage, 1090L, new long[]{providerDeviceID}, false);
        
    }
    
    /**
     * Request device service via synch message. subscriber -> provider
     * 
     * @param message
     * @throws Exception
     * @return reply messsage
     */
    public lorlelin.service.b.Message callDeviceService(lorlelin.service.b.Message message) throws Exception {        
        
        return callDeviceService(message, -1);
        
    }
    
    
    /**
     * Request device service via synch message. subscriber -> provider
     * 
     * @param message
     * @param timeout
     * @throws Exception
     * @return reply messsage
     */
    public lorlelin.service.b.Message callDeviceService(lorlelin.service.b.Message message, int timeout) throws Exception {        
        
        if(getClientCommSubscribersCount() == 0)
            throw new Exception("Error: No subscriber has subscribed to this subscription.");
        
        // Passing false selects the device-service ID pair.
        return internalServiceCall(message, false, timeout);
        
    }
        
    /**
     * Example: isSubsUpdate true builds message 1101 for service 1100, and false builds 1111 for
     * 1110. The service is sent to the provider's internal device ID found in RemoteNodeRegistry.
     * A reply of type 1 is unwrapped to its first payload; any other reply is returned whole after
     * the end and unsubscribed IDs are checked.
     */
    private lorlelin.service.b.Message internalServiceCall(lorlelin.service.b.Message message, boolean isSubsUpdate, int timeout) throws Exception {        
        
        long internalMessageID = -1;
        long internalServiceID = -1;
        
        if(isSubsUpdate){
            internalMessageID = 1101L;
            internalServiceID = 1100L;
        }
        else{
            internalMessageID = 1111L;
            internalServiceID = 1110L;
        }
        
        
        lorlelin.service.b.Message internalUpdateMessage = lorlelin.service.b.MessageFactory.createInputMessage(internalMessageID);
        
        lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(
                internalUpdateMessage,
                providerDeviceID,
                subscriptionID,
                getSubscriberID(),
                CommManager.getClientCommManager().getDeviceID(),
                new lorlelin.service.b.Message[]{message}
                );
        
        lorlelin.service.b.Service internalUpdateService = lorlelin.service.b.ServiceFactory.createService(CommManager.getClientCommManager().getDeviceID(), internalServiceID, internalUpdateMessage);
        
        lorlelin.service.b.Message returnMessage = null;
        // Only a positive timeout goes through CallRunner; zero and negative values make a call
        // with no time limit.
        if(timeout > 0)
            returnMessage = new lorlelin.service.internal.engine.CallRunner().call(internalUpdateService, lorlelin.webTop.comm.a.a.RemoteNodeRegistry.getRemoteNodeRegistry().getInternalDeviceID(providerDeviceID), timeout);
        else
            returnMessage = internalUpdateService.call(lorlelin.webTop.comm.a.a.RemoteNodeRegistry.getRemoteNodeRegistry().getInternalDeviceID(providerDeviceID));
        
        // Message type 1: regular reply carrying the payload.
        if(returnMessage.getMessageType() == 1)                
            return lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(returnMessage, 0);
        else{
            
            // 1103 and 1113 end the whole subscription locally, including termination of the queue
            // and buffer.
            if((returnMessage.getMessageID() == 1113L) || (returnMessage.getMessageID() == 1103L)){
                endSubsciptionInternal();
            }
            
            // 1104 and 1114 only clear the local subscriber list.
            if((returnMessage.getMessageID() == 1114L) || (returnMessage.getMessageID() == 1104L)){
                unsubscribedInternal();
            }
            
            return returnMessage;
        }
        
    }
    
    
    public void refreshConnectionStatus(boolean status){
        
        // Does nothing without subscribers; otherwise each subscriber in a snapshot receives the
        // same status.
        if(getClientCommSubscribersCount() == 0)
            return;
        
        DeviceCommSubscriber[] subscribers = getClientCommSubscribersArray();
        
        for(int i = 0; i < subscribers.length; i++){
            subscribers[i].notifyIsConnected(status);
        }
        
    }
    
}
