/*
 * Tracks the subscribers of one published subscription as two parallel vectors: a device ID and an
 * internal device ID at each index. It sends the definition, update, update-call and end messages
 * to those subscribers' internal device IDs. Each inbound comm message is first handed to an
 * ObjectDispenser that this object listens to, and getObject then dispatches it by message ID.
 * Sequenced 1081 messages are put into order with per-pair receive sequences and a buffer of early
 * messages before they reach the owning SubscriptionHandler. Subscriber-list methods share this
 * object's lock, while sends run outside it on snapshot arrays.
 */
package lorlelin.webTop.comm;

import lorlelin.service.internal.engine.CallRunner;
import lorlelin.util.SequenceLoop;
import lorlelin.util.logmessage.CentralLog;

/**  
* The DeviceCommSubscription represents a publisher of information within a Lorlelin network.
* The information is encapsulated in a user-defined subscription message which is sent to 
* all subscribers who are interested in receiving the specific type of information of the given subscription. 
* Once a subscription has been registered with Lorlelin, subscribers can register with the subscription. 
* Lorlelin lets a subscription hold information about all its subscribers. 
* In particular, a subscription provides the remote access to subscription definition.  
*/
public class DeviceCommSubscription implements lorlelin.util.objectdispenser.ObjectDispenserListener 
{
    /**
     * Stays -1 until the constructor assigns a value from the shared static counter.
     */
    private int subscriptionID=-1;
    /**
     * Read and written only through synchronized methods, so a reader never sees the definition
     * half-way through being replaced.
     */
    private lorlelin.service.b.Message subscriptionDefinitionMessage=null;
    /**
     * Receives the callbacks that approve subscribers, report additions and removals, and handle
     * delivered payloads. It also supplies the sender device ID stamped on every outgoing comm
     * message.
     */
    private SubscriptionHandler deviceCommOwner=null;
    /**
     * Index i here and index i in subscriberInternalDeviceIDs together describe one subscriber.
     * internalAddSubscriber and internalRemoveSubscriber keep both vectors in step under this
     * object's lock.
     */
    private lorlelin.util.b.LongVector subscriberIDs=new lorlelin.util.b.LongVector(8,8);
    /**
     * Holds the destination addresses: every outgoing send and call targets the values in this
     * vector.
     */
    private lorlelin.util.b.LongVector subscriberInternalDeviceIDs=new lorlelin.util.b.LongVector(8,8);
    /**
     * getNextSeq on this registry numbers each outgoing 1071 update separately for each
     * device-ID/internal-ID pair.
     */
    private SequenceRegistry sequenceManagerSend=null;
    /**
     * Holds the next sequence expected from each subscriber pair on incoming 1081 messages. A
     * value of -1 means no sequence has been established yet.
     */
    private SequenceRegistry sequenceManagerReceive=null;
    /**
     * Keeps, for each subscriber pair, the 1081 payloads that arrived ahead of the expected
     * sequence. It is built over the same dispenser that feeds getObject.
     */
    private RegistryManager bufferedMessageRegistryManager=null;
    
    /**
     * Acts as the queue between the code that submits messages (receiveCommMessage, and the reply
     * builders that queue unsubscribe messages) and getObject, which dispatches them.
     */
    private lorlelin.util.objectdispenser.ObjectDispenser objectDispenser=null;

    /**
     * Static and synchronized, so subscriptions constructed at the same time in different threads
     * draw distinct values. Once the counter passes 2147482647 it is reset to 0 before the
     * increment. For example, 2147482648 becomes 0 and then returns 1, so the increment never
     * reaches Integer.MAX_VALUE and never overflows into negative values.
     */
    private synchronized static int getNextSubscriptionID() 
    {
        if (subscriptionIDCounter > 2147482647)  subscriptionIDCounter = 0;
        subscriptionIDCounter++;
        return subscriptionIDCounter;
    }

    /**
     * Starts at a random value in the range 0 to 999999999, because 1000000000 times Math.random()
     * is truncated to an int. The first ID handed out therefore lies between 1 and 1000000000.
     */
    private static int subscriptionIDCounter = (int) (1000000000l*Math.random());
    
    /** Constructs a new subscription.
     @param subscriptionDefinitionMessage definition message
    @param deviceCommOwner the outer layer deviceComm.*/
    public DeviceCommSubscription(lorlelin.service.b.Message subscriptionDefinitionMessage,
    SubscriptionHandler deviceCommOwner)	
    {
        this.subscriptionDefinitionMessage=subscriptionDefinitionMessage;
        this.deviceCommOwner=deviceCommOwner;
        subscriptionID=getNextSubscriptionID();
        // The send and receive registries start empty; sequences for each pair are kept separately
        // for the two directions.
        sequenceManagerSend=new SequenceRegistry();
        sequenceManagerReceive=new SequenceRegistry();
        objectDispenser=new lorlelin.util.objectdispenser.ObjectDispenser();
        // The listener is registered before anything can be added to the dispenser, so no message
        // submitted through receiveCommMessage can be missed.
        objectDispenser.addListener(this);
        // The registry manager is created last and is given the dispenser that already has this
        // object as its listener.
        bufferedMessageRegistryManager=new RegistryManager(objectDispenser);
    }

    /** Gets the id of this subscription. SubscriptionID is unique within 
     *  the domain of outer deviceComm.
     * @return the id of this subscription.
     */
    public int getSubscriptionID()
    {
        return subscriptionID;
    }

    /** Gets the outer deviceComm.
     * @return outer deviceComm
     */
    public SubscriptionHandler getDeviceCommOwner() 
    {
        return deviceCommOwner;
    }
    
    /**Gets the subscription definition message
    * @return subscription definition message.
    */
    public synchronized lorlelin.service.b.Message getSubscriptionDefinitionMessage() 
    {
        return subscriptionDefinitionMessage;
    }

    /**Sets the subscription definition message and sends it to all subscribers.
     * @param subscriptionDefinitionMessage the new subscription definition 
    * message	
    */
    public void setSubscriptionDefinitionMessage(lorlelin.service.b.Message subscriptionDefinitionMessage) 
    {
        // A null definition is ignored and the previous definition is kept.
        if(subscriptionDefinitionMessage==null) return;
        // The new definition is stored under the lock before the broadcast, so
        // getSubscriptionDefinitionMessage already returns it while subscribers are being told.
        setSubscriptionDefinitionMessageInternal(subscriptionDefinitionMessage);
        if(getSubscribersCount()>0)
        {
            // The count above and this snapshot are taken under separate locks, so subscribers may
            // be removed in between. The length check below covers that case.
            long[] internalSubscriberDeviceIDs=getSubscriberInternalDeviceIDs();
            if(internalSubscriberDeviceIDs.length==0) return;
            try 
            {
                // Message 1073 wraps the new definition as its single payload. Both subscriber
                // fields are -1 because the message is not addressed to one subscriber.
                lorlelin.service.b.Message internalCommMessage =lorlelin.service.b.MessageFactory.createInputMessage(
                1073L);
                lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(internalCommMessage,
                deviceCommOwner.getDeviceID(),
                subscriptionID,
                -1,
                -1,
                new lorlelin.service.b.Message[]{subscriptionDefinitionMessage});

                // The message is sent as service 1072 from the DeviceCommManager's device ID to
                // every internal device ID in the snapshot.
                lorlelin.webTop.comm.a.SubscriptionCommMessages.sendSpecialCommMessage(
                DeviceCommManager.getDeviceCommManager().getDeviceID(),
                internalCommMessage,
                1072L,
                internalSubscriberDeviceIDs,
                false);
            } 
            catch (Exception e) 
            {
                // Failures are only printed, so the caller receives no signal that subscribers
                // missed the new definition.
                System.out.println("Error in setSubscriptionDefinitionMessage: "+e);
                e.printStackTrace();
            }
        }
    }

    private synchronized void setSubscriptionDefinitionMessageInternal(lorlelin.service.b.Message 
    subscriptionDefinitionMessage) 
    {
        this.subscriptionDefinitionMessage = subscriptionDefinitionMessage;
    }
    
    /** Adds a subscriber into this subscription.
     @param newDeviceID the device id of the subscriber
     @param newInternalDeviceID the internal device id of the subscriber
      @param isAddNow if true, the subscriber is added immediately
     @return true if operation was succeeded, otherwise false
     */
    public boolean addSubscriber(long newDeviceID,
    long newInternalDeviceID,
    boolean isAddNow) 
    {
        try 
        {
            // The owner can veto the addition. It receives the count taken before the new
            // subscriber is added.
            if(!deviceCommOwner.verifySubscriberAdding(new SubscriberKey(
            newDeviceID,newInternalDeviceID), this, getSubscribersCount())) return false;
            
            // When isAddNow is false, nothing is stored here and the method still returns true
            // once the owner has approved.
            if(isAddNow)
            {
                // Adding the same device-ID/internal-ID pair again leaves the list unchanged, but
                // the 1041 notice below is still queued.
                internalAddSubscriber(newDeviceID,newInternalDeviceID);
                //simulate subscribtion
                lorlelin.service.b.Message message = lorlelin.service.b.MessageFactory.createInputMessage(
                1041L);
                lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(message,
                deviceCommOwner.getDeviceID(),
                subscriptionID,
                newDeviceID,
                newInternalDeviceID,
                null);
                // The 1041 message is queued exactly like an incoming message. The owner's
                // notifySubscriberAdded is therefore reached through getObject's 1041 branch, with
                // the count after the addition.
                receiveCommMessage(message);
            }
            return true;
        } 
        catch (Exception e) 
        {
            // Any exception, including one thrown by the owner's verification, turns into a false
            // result.
            System.out.println("Error in addSubscriber: "+e);
            e.printStackTrace();
            return false;
        }
    }
    
    /** Adds a subscriber into this subscription without verifying it with the owner.
     * @param newDeviceID the device id of the subscriber
     * @param newInternalDeviceID the internal device id of the subscriber
     * @return true if operation was succeeded, otherwise false
     */
    public boolean addSubscriberToStart(long newDeviceID,
    long newInternalDeviceID)
    {
        try 
        {
                // Unlike addSubscriber, this path skips verifySubscriberAdding and always adds the
                // subscriber. The returned size is used only in the log line below.
                int size=internalAddSubscriber(newDeviceID,newInternalDeviceID);
                System.out.println("DeviceCommSubs (subscribe) * () b: "+getSubscriptionID()+": "+
                newDeviceID+": "+newInternalDeviceID+": "+size);
                //simulate subscribtion
                lorlelin.service.b.Message message = lorlelin.service.b.MessageFactory.createInputMessage(
                1041L);
                lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(message,
                deviceCommOwner.getDeviceID(),
                subscriptionID,
                newDeviceID,
                newInternalDeviceID,
                null);
                // Queues the same 1041 notice as addSubscriber, so the owner is still told about
                // the addition through getObject.
                receiveCommMessage(message);
            return true;
        } 
        catch (Exception e) 
        {
            System.out.println("Error in addSubscriberToStart: "+e);
            e.printStackTrace();
            return false;
        }
    }

    //Checks a deviceID and does the main task of subscribing a device.
    private synchronized int internalAddSubscriber(long subscriberID,
    long subsriberInternalDeviceID) 
    {
        //search for redundant
        for (int i = 0; i < subscriberIDs.size(); i++) 
        {
            // A match requires both IDs at the same index. The same device ID with a different
            // internal ID, or the reverse, counts as a new subscriber.
            if (((Long) subscriberIDs.elementAt(i)).longValue()== subscriberID && 
            ((Long) subscriberInternalDeviceIDs.elementAt(i)).longValue() ==subsriberInternalDeviceID)
            {
                // already subscribed
                return subscriberIDs.size();
            }
        }
        // add subscriber
        subscriberIDs.addElement(new Long(subscriberID));
        // Both vectors are appended in the same locked call, so a given index always refers to the
        // same subscriber in each.
        subscriberInternalDeviceIDs.addElement(new Long(subsriberInternalDeviceID));

        // Returns the list size after the call. A duplicate leaves it unchanged, so adding pair
        // (5,9) twice to an empty list returns 1 both times.
        return subscriberIDs.size();
    }

    /** Removes a subscriber
    @param subscriberID the device id of the subscriber
    @param subscriberInternalDeviceID the internal device id of the subscriber
     * @return true if operation was succeeded, otherwise false
     */
    public boolean removeSubscriber(long subscriberID,long subscriberInternalDeviceID) 
    {
        try 
        {
            // Removal matches the exact pair of device ID and internal device ID. True is returned
            // even if nothing matched.
            int size=internalRemoveSubscriber(subscriberID,subscriberInternalDeviceID);
            // The owner is notified with the remaining count even when no pair matched.
            deviceCommOwner.notifySubscriberRemoved(new SubscriberKey(subscriberID,
            subscriberInternalDeviceID), this, size);
            // Send and receive sequences and the buffered-message registry for the pair are
            // dropped. A later subscriber with the same pair therefore does not continue the old
            // numbering or receive stale buffered messages.
            sequenceManagerSend.removeSequence(subscriberID, subscriberInternalDeviceID);
            sequenceManagerReceive.removeSequence(subscriberID, subscriberInternalDeviceID);
            bufferedMessageRegistryManager.removeRegistry(subscriberID, subscriberInternalDeviceID);
            return true;
        } 
        catch (Exception e) 
        {
            System.out.println("Error in removeSubscriber: "+e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes every index holding the exact pair and returns the size afterwards.
     */
    private synchronized int internalRemoveSubscriber(long subscriberID,long subsriberInternalDeviceID) 
    {
        for (int i = 0; i < subscriberIDs.size(); i++) 
        {
            if (((Long) subscriberIDs.elementAt(i)).longValue() == subscriberID &&
            ((Long) subscriberInternalDeviceIDs.elementAt(i)).longValue() ==subsriberInternalDeviceID) 
            {
                subscriberIDs.removeElementAt(i);
                subscriberInternalDeviceIDs.removeElementAt(i);
                // Removing index i shifts the next element into slot i, so the counter steps back
                // and that element is checked too. Without this step, adjacent matches would be
                // skipped.
                i--;
            }
        }
        return subscriberIDs.size();
    }

    /**
     * Returns a snapshot of the internal IDs in subscriber order. An internal ID appears more than
     * once if several device IDs share it.
     */
    private synchronized long[] getSubscriberInternalDeviceIDs() 
    {
        long[] deviceIDs = new long[subscriberInternalDeviceIDs.size()];
        for (int i = 0; i < subscriberInternalDeviceIDs.size(); i++) 
        {
            // getLong reads the same values that other methods read by casting elementAt to Long.
            deviceIDs[i] = subscriberInternalDeviceIDs.getLong(i);
        }
        return deviceIDs;
    }

    /** Gets all subscriber ids
     * @return an array of subscribers
     */
    public synchronized SubscriberKey[] getSubscriberIdentifiers() 
    {
        // The array is sized and filled inside one locked call, so it cannot go out of step with
        // the vectors while it is built.
        int size = subscriberIDs.size();
        SubscriberKey[] result = new SubscriberKey[size];
        for (int i = 0; i < size; i++) 
        {
            result[i] = new SubscriberKey(subscriberIDs.getLong(i), subscriberInternalDeviceIDs.getLong(i));
        }
        return result;
    }
    
    /** Gets all subscriber ids
    @return an array of subscribers.*/
    public synchronized long[][] getSubscriberIDs() 
    {
        // Column 0 holds the device ID and column 1 the internal device ID. This is the same
        // layout the update-call path uses, where column 1 becomes the destination.
        long[][] deviceIDs = new long[subscriberIDs.size()][2];
        for (int i = 0; i < subscriberIDs.size(); i++) 
        {
            deviceIDs[i][0] = subscriberIDs.getLong(i);
            deviceIDs[i][1]= subscriberInternalDeviceIDs.getLong(i);
        }
        return deviceIDs;
    }
    
    /** Gets all subscriber number*/
    public synchronized int getSubscribersCount() 
    {
        return subscriberIDs.size();
    }
    
    /** Checks if a subscriber is existed
        *@param deviceID ID of subscriber*/
    public synchronized boolean isSubscriberExist(long deviceID)
    {
        // Matches on device ID only, so any internal device ID counts. The 1081 and 1091 branches
        // of getObject rely on this looser test.
        if(subscriberIDs.getIndex(deviceID)<0) return false;
        return true;
    }
    
    /** Check if the subscriber is connected.
     * @return true if connected else false is returned.
     */
    public synchronized boolean isSubscriberConnected(SubscriberKey subscriberIdentifier) 
    {
        // The subscriber must be present as an exact pair first. Connection state is then looked
        // up in the device registry by internal device ID alone.
        if (!isSubscriberExist(subscriberIdentifier.subscriberID,
        subscriberIdentifier.subsriberInternalID)) return false;

        lorlelin.service.device.RemoteDeviceConnectionInfo remoteDeviceCommInfo=lorlelin.service.device.DeviceRegistry
                                    .getDeviceRegistry()
                                    .getRemoteDeviceConnectionInfo(
                                            subscriberIdentifier.subsriberInternalID);
        // A device the registry does not know counts as not connected.
        if(remoteDeviceCommInfo==null) return false;
        return remoteDeviceCommInfo.connectionStatus;
    }

    /**
     * Linear scan that needs both IDs to match at the same index.
     */
    private synchronized boolean isSubscriberExist(long deviceID,long internalDeviceID) 
    {
        for (int i = 0; i < subscriberInternalDeviceIDs.size(); i++) 
        {
            if (((Long) subscriberInternalDeviceIDs.elementAt(i)).longValue() == internalDeviceID)
            {
                if (((Long) subscriberIDs.elementAt(i)).longValue() == deviceID) return true;
            }
        }
        return false;
    }
    
    /**
     * Calls every current subscriber with no time limit, because -1 is not positive and so selects
     * the plain service call.
     */
    public lorlelin.service.b.Message[] callSubscriptionUpdateService(lorlelin.service.b.Message  updateMessage)
    throws Exception
    {
      return callSubscriptionUpdateServiceInternal(updateMessage,(long[][])null,-1);      
    }
    
    /**
     * Calls every current subscriber; only a positive timeOut routes the call through CallRunner.
     */
    public lorlelin.service.b.Message[] callSubscriptionUpdateService(lorlelin.service.b.Message  updateMessage,int timeOut)
    throws Exception
    {
      return callSubscriptionUpdateServiceInternal(updateMessage,(long[][])null,timeOut);      
    }
    
    /**
     * A null key array becomes a null matrix here, and the overload below then returns an empty
     * array instead of calling every subscriber.
     */
    public lorlelin.service.b.Message[] callSubscriptionUpdateService(lorlelin.service.b.Message  updateMessage,SubscriberKey[] subscriberIdentifiers)
    throws Exception
    {
      return callSubscriptionUpdateService(updateMessage,getSubscriberIDs(subscriberIdentifiers));           
    }
    
    private lorlelin.service.b.Message[] callSubscriptionUpdateService(lorlelin.service.b.Message  updateMessage,long[][] subscriberIDs)
    throws Exception
    {
        // Separates "no list given" from "call all": only the public overloads without keys pass
        // null to the internal method.
        if(subscriberIDs==null) return new lorlelin.service.b.Message[0];
        return callSubscriptionUpdateServiceInternal(updateMessage,subscriberIDs,-1);  
    }
    
    public lorlelin.service.b.Message[] callSubscriptionUpdateService(lorlelin.service.b.Message updateMessage,
    SubscriberKey[] subscriberIdentifiers,int timeOut)
    throws Exception
    {
       // Same as the overload without a timeout, except that a positive timeOut limits the call.
       return callSubscriptionUpdateService(updateMessage,getSubscriberIDs(subscriberIdentifiers),
       timeOut);   
    }
    
    private lorlelin.service.b.Message[] callSubscriptionUpdateService(lorlelin.service.b.Message updateMessage,long[][] subscriberIDs,int timeOut)
    throws Exception
    {
        if(subscriberIDs==null) return new lorlelin.service.b.Message[0];
        return callSubscriptionUpdateServiceInternal(updateMessage,subscriberIDs,timeOut);
    }
    
    /**
     * Returns one reply per subscriber. With a list, replies follow the requested order; without
     * one, they follow the order of the subscriber snapshot.
     */
    private lorlelin.service.b.Message[] callSubscriptionUpdateServiceInternal(lorlelin.service.b.Message  updateMessage,long[][] subscriberIDs,int timeOut)
    throws Exception 
    {    
        // A null update returns null rather than an empty array.
        if (updateMessage == null) return null;               
        long[][] realSubscriberIDs=null;
        if(subscriberIDs==null)
        {
            // With no subscribers, an empty array is returned and no service is created.
            if(getSubscribersCount()==0) return new lorlelin.service.b.Message[0];
            realSubscriberIDs=getSubscriberIDs();               
        }
        else
        {
            // Filters the requested pairs down to those still subscribed, keeping their order.
            realSubscriberIDs=verifySubscriberIDs(subscriberIDs);
            // A null result means no requested pair is subscribed, or the list was empty, or there
            // are no subscribers at all. Each requested slot then gets an exception message 1123,
            // so three unknown keys give three 1123 messages and an empty list gives an empty
            // array.
            if(realSubscriberIDs==null)
            {
                lorlelin.service.b.Message [] message=new lorlelin.service.b.Message[subscriberIDs.length];
                for(int i=0;i!=message.length;i++)
                {                 
                    message[i]=lorlelin.service.b.MessageFactory.createExceptionMessage(
                1123L);                                                   
                }
                return message; 
            }    
            
        }

        // Message 1121 wraps the caller's update as payload 0. It is then carried by service 1120,
        // created under the owner's device ID.
        lorlelin.service.b.Message internalUpdateMessage =lorlelin.service.b.MessageFactory.createInputMessage(
        1121L);
        lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(internalUpdateMessage, 
        deviceCommOwner.getDeviceID(),
        subscriptionID,
        -1,
        -1,
        new lorlelin.service.b.Message[]{updateMessage});
        
        lorlelin.service.b.Service internalUpdateService = lorlelin.service.b.ServiceFactory.createService(
        deviceCommOwner.getDeviceID(),
        1120L,
        internalUpdateMessage);
                                                        
        // Destinations come from column 1 (internal device IDs) in the same order as
        // realSubscriberIDs. The reply builders rely on that order.
        long[] destinationDeviceID=new long[realSubscriberIDs.length];
        for(int i=0;i!=destinationDeviceID.length;i++)
        {                       
            destinationDeviceID[i]=realSubscriberIDs[i][1];
        }                                                
        lorlelin.service.b.Message [] returnMessages=null;
        // Zero and negative timeouts skip CallRunner and use the service's own call.
        if(timeOut>0)                         
        {
            returnMessages = new CallRunner()
                        .call(
                       internalUpdateService,
                       destinationDeviceID,
                       timeOut);
        }
        else
        {
             returnMessages = internalUpdateService.call(destinationDeviceID);
        }
                                 
        // The reply shape depends on whether the caller named subscribers. Named calls are mapped
        // back to the requested positions, and broadcast calls keep the order of the returned
        // messages.
        if(subscriberIDs==null)
        {
            return createReplyMessagesALL(returnMessages);
        }
        else
        {  
            return createReplyMessages(subscriberIDs,
                realSubscriberIDs,
                returnMessages);  
        }
      
    }
    
    /**
     * Rebuilds replies in the caller's requested order. It assumes the returned message at
     * position i answers the i-th entry of realSubscriberIDs.
     */
    private lorlelin.service.b.Message []createReplyMessages(long[][] originalSubscriberIDs,
                long[][] realSubscriberIDs,
                lorlelin.service.b.Message [] returnMessages)
    {
        lorlelin.service.b.Message [] replyMessages=new lorlelin.service.b.Message[originalSubscriberIDs.length];
          // regenerate order
         int index=0;
         boolean stat=false;
         // realSubscriberIDs is the requested list with missing pairs removed, so matches occur in
         // increasing order, and the search resumes at index. For example, if [A,B,C] is requested
         // and B is not subscribed, real is [A,C]: A matches 0, B finds no match and gets 1123,
         // and C matches 1.
         for(int j=0;j!=originalSubscriberIDs.length;j++)
         {
            stat=false;
            for(int i=index;i!=returnMessages.length;i++)
            {                           
                if(originalSubscriberIDs[j][0]==realSubscriberIDs[i][0] &&
                   originalSubscriberIDs[j][1]==realSubscriberIDs[i][1] )
                {
                    stat=true;
                    index++;
                    // A returned message of type 1 is unwrapped to its first payload. Any other
                    // type is passed back unchanged.
                    if(returnMessages[i].getMessageType()==
                         1)
                    {
                        replyMessages[j]=lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(returnMessages[i],0);
                    }
                    else
                    {
                       replyMessages[j]=returnMessages[i];
                       // A returned 1123 means the subscriber no longer accepts this subscription.
                       // A 1051 unsubscribe built from the IDs in that reply is queued, so
                       // getObject removes that pair from this list.
                       if(returnMessages[i].getMessageID()== 
                        1123L) //resend unsub msg
                       {
                            lorlelin.service.b.Message commMessage = lorlelin.service.b.MessageFactory.createInputMessage(
                            1051L);
                            lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(commMessage,
                            getDeviceCommOwner().getDeviceID(),
                            subscriptionID,
                            lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriberID(returnMessages[i]),
                            lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriberInternalDeviceID(returnMessages[i]),
                            null);
                            // The unsubscribe is queued rather than applied directly, so removal
                            // runs in getObject's dispatch and not while the reply array is being
                            // built.
                            objectDispenser.addObject(commMessage);                            
                       }
                    }
                    break; 
                }                 
            }
            // A requested pair with no matching returned message is reported as exception message
            // 1123 in its slot.
            if(!stat) 
            {
                replyMessages[j]=lorlelin.service.b.MessageFactory.createExceptionMessage(
                                                1123L);
            }
          }
          return replyMessages;
    }
    
     /**
      * Broadcast variant: replies keep their returned positions, with the same unwrapping and 1123
      * handling as createReplyMessages.
      */
     private lorlelin.service.b.Message []createReplyMessagesALL(lorlelin.service.b.Message [] returnMessages)
     {
          lorlelin.service.b.Message [] replyMessages=new lorlelin.service.b.Message[returnMessages.length];
          for(int i=0;i!=returnMessages.length;i++)
          {
                    if(returnMessages[i].getMessageType()==
                         1)
                    {
                        replyMessages[i]=lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(returnMessages[i],0);
                    }
                    else
                    {
                       replyMessages[i]=returnMessages[i];
                       if(returnMessages[i].getMessageID()== 
                        1123L)//resend unsub msg
                       {
                             lorlelin.service.b.Message commMessage = lorlelin.service.b.MessageFactory.createInputMessage(
                            1051L);
                            lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(commMessage,
                            getDeviceCommOwner().getDeviceID(),
                            subscriptionID,
                            lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriberID(returnMessages[i]),
                            lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriberInternalDeviceID(returnMessages[i]),
                            null);
                            // As in createReplyMessages, the removal of a subscriber that returned
                            // 1123 runs later through getObject.
                            objectDispenser.addObject(commMessage);
                       }
                    }
          }
          return replyMessages;
    }
     
    /**
     * Converts keys to the [n][2] layout, with the device ID in column 0 and the internal ID in
     * column 1. A null array gives null, and an empty array gives a zero-length matrix.
     */
    private long[][] getSubscriberIDs(SubscriberKey[] subscriberIdentifiers)
    {
     if (subscriberIdentifiers == null) return null;        
        int size = subscriberIdentifiers.length;
        long[][] result = new long[size][2];
        for (int i = 0; i < size; i++) 
        {
            result[i][0] = subscriberIdentifiers[i].subscriberID;
            result[i][1]= subscriberIdentifiers[i].subsriberInternalID;
        }
        return result;      
       
    }

    public void sendSubscriptionUpdateMessage(lorlelin.service.b.Message updateMessage,
    SubscriberKey[] subscribers)  
            throws Exception 
    {
        // A null update, or a key list with no current subscribers, returns without sending
        // anything or raising an error.
        if (updateMessage == null) return;             
        long[][] subscriberIDs=getSubscriberIDs(subscribers);
        subscriberIDs=verifySubscriberIDs(subscriberIDs);       
        if(subscriberIDs==null) return;
     
        // Only pairs that survived the filtering become destinations, addressed by their internal
        // device ID.
        long[] destinationIDs=new long[subscriberIDs.length];
        for(int i=0;i!=destinationIDs.length;i++)
        {
            destinationIDs[i]=subscriberIDs[i][1];
        }
        
        // Message 1071 wraps the update as payload 0. A block of parameters appended below gives
        // each addressed pair its own send sequence.
        lorlelin.service.b.Message internalUpdateMessage = lorlelin.service.b.MessageFactory.createInputMessage(
        1071L);
        lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(internalUpdateMessage,
        deviceCommOwner.getDeviceID(),
        subscriptionID,
        -1,
        -1,
        new lorlelin.service.b.Message[]{updateMessage});
        
        SubscriberKey subscriber=null;
        // Each key adds three parameters: device ID, internal ID, and the value
        // sequenceManagerSend.getNextSeq returns for that pair. For example, if two keys draw 5
        // and 0, the parameters are A-device, A-internal, 5, B-device, B-internal, 0, and then the
        // count 2.
        for(int i=0;i!=subscribers.length;i++)
        {
            subscriber=subscribers[i];
            internalUpdateMessage.addParameterLong(subscriber.subscriberID);
            internalUpdateMessage.addParameterLong(subscriber.subsriberInternalID);
            internalUpdateMessage.addParameterInt(
                    sequenceManagerSend.getNextSeq(subscriber.subscriberID, 
                    subscriber.subsriberInternalID));                
        }
        internalUpdateMessage.addParameterInt(subscribers.length);
        internalUpdateMessage.addParameterInt(836452130);
         
        // Sent as service 1070 from the DeviceCommManager's device ID.
        lorlelin.webTop.comm.a.SubscriptionCommMessages.sendSpecialCommMessage(
        DeviceCommManager.getDeviceCommManager().getDeviceID(),
        internalUpdateMessage,
        1070L,
        destinationIDs,
        false);
    }
    
    /**
     * Returns the input array itself when every pair exists, null when none exist, and otherwise a
     * new array of the existing pairs in their original order. For example, [[1,10],[2,20],[3,30]]
     * with (2,20) missing becomes [[1,10],[3,30]].
     */
    private long[][] verifySubscriberIDs(long[][] subscriberIDs)
    {
        if (subscriberIDs == null) return null;
        if (subscriberIDs.length == 0) return null;
         if(getSubscribersCount()==0) return null;
                 
        boolean [] stats=new boolean[subscriberIDs.length];
        int unExistedCount=0;
        for(int i=0;i!=subscriberIDs.length;i++)
        {
            // Each existence check takes the lock separately, so the result reflects the list at
            // slightly different moments.
            stats[i]= isSubscriberExist(subscriberIDs[i][0],subscriberIDs[i][1]);
            if(!stats[i]) unExistedCount++;
        }
        if(unExistedCount==0) return subscriberIDs;
        if(unExistedCount==subscriberIDs.length) return null; 
        long[][] realSubscriberIDs=new long[subscriberIDs.length-unExistedCount][2];
       
        int index=0;
        for(int i=0;i!=subscriberIDs.length;i++)
        {
            if(stats[i])
            {
                realSubscriberIDs[index][0]= subscriberIDs[i][0];
                realSubscriberIDs[index][1]= subscriberIDs[i][1];
                index++;
            }
        }
        return realSubscriberIDs;
        
    }
        
   /** Sends an update message of the subscription to all subscribers.
    * @param updateMessage the update message.
    */
    public void sendSubscriptionUpdateMessage(lorlelin.service.b.Message updateMessage)
            throws Exception 
    {
        // Broadcast variant: a null update, or an empty subscriber list, returns quietly.
        if (updateMessage == null) return;       
        long[] destinationIDs=getSubscriberInternalDeviceIDs();
        if(destinationIDs.length==0) return; 
        
        lorlelin.service.b.Message internalUpdateMessage = lorlelin.service.b.MessageFactory.createInputMessage(
        1071L);
        lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(internalUpdateMessage,
        deviceCommOwner.getDeviceID(),
        subscriptionID,
        -1,
        -1,
        new lorlelin.service.b.Message[]{updateMessage});
             
        // This snapshot is taken separately from the destination IDs above. The parameter block
        // and the destination list can therefore differ if subscribers change in between.
        SubscriberKey[] subscribers=getSubscriberIdentifiers();
        SubscriberKey subscriber=null;
        for(int i=0;i!=subscribers.length;i++)
        {
            subscriber=subscribers[i];
            internalUpdateMessage.addParameterLong(subscriber.subscriberID);
            internalUpdateMessage.addParameterLong(subscriber.subsriberInternalID);
            // Every current pair draws its next send sequence, in the same three-parameter layout
            // as the keyed variant.
            internalUpdateMessage.addParameterInt(
                        sequenceManagerSend.getNextSeq(subscriber.subscriberID, 
                        subscriber.subsriberInternalID));                
        }
        internalUpdateMessage.addParameterInt(subscribers.length);
        internalUpdateMessage.addParameterInt(836452130);
           
        lorlelin.webTop.comm.a.SubscriptionCommMessages.sendSpecialCommMessage(
        DeviceCommManager.getDeviceCommManager().getDeviceID(),
        internalUpdateMessage,
        1070L,
        destinationIDs,
        false);
    }   
    
    /** Ends this subscripton.*/
    public void endSubscription() 
    {
        // The DeviceCommManager is notified before any message is sent.
        System.out.println("DeviceCommSub.endSubscription deviceID="+deviceCommOwner.getDeviceID()+
        " subID="+subscriptionID);
        
        //unregister from deviceCommManager
        DeviceCommManager.getDeviceCommManager().notifySubscriptionEnded(this);
        try 
        {
            // Message 1061 carries no payload and no particular subscriber. It goes as service
            // 1060 to every current internal device ID, and unlike the other sends it passes true
            // as the last argument.
            lorlelin.service.b.Message commMessage = lorlelin.service.b.MessageFactory.createInputMessage(
            1061L);
            lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(commMessage,
            deviceCommOwner.getDeviceID(),
            subscriptionID,
            -1,
            -1,
            null);
            lorlelin.webTop.comm.a.SubscriptionCommMessages.sendSpecialCommMessage(
            DeviceCommManager.getDeviceCommManager().getDeviceID(),
            commMessage,
            1060L,
            getSubscriberInternalDeviceIDs(),
            true);
        } 
        catch (Exception e) {}
        
        // Any failure while notifying subscribers is swallowed. The dispenser and the registry
        // manager are still terminated, while the subscriber vectors themselves are left
        // unchanged.
        objectDispenser.terminate();
        bufferedMessageRegistryManager.terminate();
    }

    /**
     * Tells a single device that it is not a subscriber here. It sends message 1063 as service
     * 1062 to that internal device ID only, and errors are ignored.
     */
    private void sendUnSubscribeMessage(long subscriberDeviceID,long subscriberInternalDeviceID)
    {      
        System.out.println("DeviceCommSub.sendUnSubscribeMessage deviceID="+deviceCommOwner.getDeviceID()+
        " subID="+subscriptionID+" subscriberDeviceID="+subscriberDeviceID);
        try 
        {                
            lorlelin.service.b.Message commMessage = lorlelin.service.b.MessageFactory.createInputMessage(
            1063L);            
                            lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(commMessage,
                                deviceCommOwner.getDeviceID(),
                                subscriptionID,
                                subscriberDeviceID,
                                subscriberInternalDeviceID,
                                null);
                            lorlelin.webTop.comm.a.SubscriptionCommMessages.sendSpecialCommMessage(
                                DeviceCommManager.getDeviceCommManager().getDeviceID(),
                                commMessage,
                                1062L,
                                new long[]{subscriberInternalDeviceID},
                                false);                            
        } 
        catch (Exception e) {}
    }                        

    /**
     * Only enqueues the message; all dispatch happens in getObject.
     */
    public void receiveCommMessage(lorlelin.service.b.Message commMessage) 
    {
         objectDispenser.addObject(commMessage);      
    }
    
    /**
     * Dispatches each object taken from the dispenser. It handles 1051, 1041, 1081 and 1091
     * messages and BufferedMessage[] batches, and any other message ID passes through every branch
     * without effect.
     */
    public void getObject(Object object) 
    {       
        try 
        {                
            // A BufferedMessage[] batch is delivered as it stands. Each item's receive sequence is reset to
            // -1 first, so the next live 1081 message for that pair starts a fresh sequence
            // instead of being judged against the old one.
            if (object instanceof BufferedMessage[]) 
            {
                System.out.println("mmmmmmmmmmmmmmmmmmmmmmmm m2 0 (intervention)");
                SubscriberSequence expectedSequence = null;
                BufferedMessage[] bufferedMassages = (BufferedMessage[]) object;
                for (int i = 0; i < bufferedMassages.length; i++) 
                {
                    // The receive sequence for the pair may not exist yet. Such items are still
                    // processed, just without a reset.
                    expectedSequence = sequenceManagerReceive.getSequence(
                        bufferedMassages[i].getSubscriberIdentifier().subscriberID, 
                        bufferedMassages[i].getSubscriberIdentifier().subsriberInternalID);
                    if (expectedSequence != null)
                        expectedSequence.setSeq(-1); //reset                                 
                    // Items are passed to the owner in array order, without checking their
                    // sequences.
                    processSubscriptionMessageInternal(deviceCommOwner,
                            bufferedMassages[i].getSubscriberIdentifier(),
                            this,
                            bufferedMassages[i].getMessage());
                    System.out.println("mmmmmmmmmmmmmmmmmmmmmmmm m2 1 (intervention), s:"+bufferedMassages[i].getSequence());                
                }
                return;
            }            
                // Anything other than a BufferedMessage[] is expected to be a message. Other types raise
                // ClassCastException, which the catch below prints.
                lorlelin.service.b.Message commMessage = (lorlelin.service.b.Message) object;
                //dispatch message
               
                if (commMessage.getMessageID() == 1051L) 
                {
                    System.out.println("DeviceCommSubs (unsubscribe): "+getSubscriptionID()+" : "+
                    lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriberID(commMessage));
                    // Removes by the IDs carried in the message. removeSubscriber matches on the
                    // exact pair.
                    removeSubscriber(lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriberID(commMessage),
                    lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriberInternalDeviceID(commMessage));
                    
                } 
                else if (commMessage.getMessageID() == 1041L) 
                {
                    // The subscriber was already stored before this 1041 message was queued, so
                    // the count passed here includes it.
                    SubscriberKey subscriberIdentifier=new SubscriberKey
                    (lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriberID(commMessage),
                    lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriberInternalDeviceID(commMessage));

                    deviceCommOwner.notifySubscriberAdded(subscriberIdentifier, this, getSubscribersCount());
                } 
                else if (commMessage.getMessageID() == 1081L)                
                {
                    long suncriberID=lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriberID(commMessage);
                    long subInternalDeviceID=lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriberInternalDeviceID(commMessage);

                    // An unknown device ID gets an unsubscribe notice back and its message is
                    // dropped without reaching the owner.
                    if(!isSubscriberExist(suncriberID))
                    {                          
                         sendUnSubscribeMessage(suncriberID,subInternalDeviceID);
                         return;
                    } 
                       
                    BufferedMessageRegistry bufferedMessageRegistry=
                    bufferedMessageRegistryManager.getRegistry(suncriberID,subInternalDeviceID); 
                    SubscriberSequence expectedSequence = sequenceManagerReceive.getSequence(
                    suncriberID, subInternalDeviceID);                           
                    // messageSeq is -1 when getMessageSequence finds no sequence for this pair.
                    // That case, and a missing receive sequence, skip ordering, and the payload is
                    // delivered directly.
                    int messageSeq=lorlelin.webTop.comm.a.SubscriptionCommMessages.getMessageSequence(
                        commMessage,
                        expectedSequence.getSubscriberDeviceID(),
                        expectedSequence.getSubscriberInternalDeviceID());                                 
                    if (expectedSequence != null && messageSeq!=-1) 
                    {
                                // No sequence established yet, either at the start or after a
                                // reset. The incoming number is adopted and advanced past, and any
                                // buffered messages are discarded. For example, if 7 arrives while
                                // the expected value is -1, 7 is delivered and the next expected
                                // value follows it.
                                if (expectedSequence.getSeq()==-1) 
                                {
                                    System.out.println("mmmmmmmmmmmmmmmmmmmmmmmm m2 10, g:"+messageSeq);
                                    expectedSequence.setSeq(messageSeq);
                                    expectedSequence.getNextSeq();                                      
                                    bufferedMessageRegistry.removeAll();
                                    processSubscriptionMessageInternal(
                                        deviceCommOwner,
                                        new SubscriberKey(suncriberID,subInternalDeviceID),
                                        this,
                                        lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(commMessage,0));
                                } 
                                else if (expectedSequence.getSeq()==messageSeq) 
                                {
                                    // The in-order message advances the sequence and is delivered.
                                    // The loop below then drains buffered messages for as long as
                                    // the next expected number is present.
                                    expectedSequence.getNextSeq();                                      
                                    processSubscriptionMessageInternal(
                                        deviceCommOwner,                                           
                                        new SubscriberKey(suncriberID,subInternalDeviceID),                                            
                                        this,
                                        lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(commMessage,0));
                                    BufferedMessage bufferedMassage = null;
                                    while (true) 
                                    {
                                        // If the expected value is 5 and 6 and 7 are buffered,
                                        // arriving 5 delivers 5, 6 and 7 in turn and stops at the
                                        // first gap.
                                        bufferedMassage = bufferedMessageRegistry.getBufferedMassage(
                                            expectedSequence.getSeq());
                                        if (bufferedMassage == null)  break;
                                        expectedSequence.getNextSeq();                                           
                                        System.out.println("mmmmmmmmmmmmmmmmmmmmmmmm m2 22 (*), b:"+bufferedMassage.getSequence()+" e:"+
                                            expectedSequence.getSeq());                                              
                                         processSubscriptionMessageInternal(
                                        deviceCommOwner,
                                         bufferedMassage.getSubscriberIdentifier(),
                                        this,
                                        bufferedMassage.getMessage());
                                    }

                                }                                                
                                else if((SequenceLoop.compare(expectedSequence.getSeq(),
                                    messageSeq))>0)
                                {
                                    // add message into buffer and wait the message with expected sequence
                                    bufferedMessageRegistry.addMessage(
                                        new BufferedMessage(lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(commMessage,0),
                                             messageSeq,
                                             new SubscriberKey(suncriberID,subInternalDeviceID)));
                                    // A positive compare means the message is ahead of the
                                    // expected sequence, so it has been stored. For example, 7
                                    // arriving while 5 is expected waits until 5 and 6 arrive and
                                    // the drain loop reaches it.
                                    System.out.println("mmmmmmmmmmmmmmmmmmmmmmmm m2 30, (store) g:"+messageSeq+
                                         " e:"+expectedSequence.getSeq()+
                                         " c:"+(SequenceLoop.compare(expectedSequence.getSeq(), messageSeq)));
                                   return;
                                }
                                else
                                {
                                   // disorder
                                    System.out.println("mmmmmmmmmmmmmmmmmmmmmmmm m2 40, (early order!!!) g:"
                                    +messageSeq+
                                    " e:"+expectedSequence.getSeq()+
                                    " c:"+(SequenceLoop.compare(expectedSequence.getSeq(), messageSeq)));
                                    // Any other compare result resets the pair's sequence to -1
                                    // and clears its buffer, and the message is delivered at once.
                                    // The next sequenced message then starts a fresh sequence
                                    // through the -1 branch.
                                    expectedSequence.setSeq(-1);              
                                    bufferedMessageRegistry.removeAll();    // cancel all the old messages                               
                                    processSubscriptionMessageInternal(
                                        deviceCommOwner,
                                        new SubscriberKey(suncriberID,subInternalDeviceID),
                                        this,
                                        lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(commMessage,0));
                                    return;                                    
                                }                   
                     }
                     else  
                     {  processSubscriptionMessageInternal(
                                 deviceCommOwner,
                                 new SubscriberKey(suncriberID,subInternalDeviceID),
                                 this,
                                 lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(commMessage,0)); 
                     }                   
                    }                
                // direct message from a subscriber
                else if (commMessage.getMessageID() == 
                1091L) 
                {
                        // 1091 messages are not sequenced and go straight to the owner. The check
                        // that the sender is a subscriber uses the device ID only.
                        long suncriberID=lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriberID(commMessage);
                        long subInternalDeviceID=lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriberInternalDeviceID(commMessage);  
                        if(isSubscriberExist(suncriberID)) 
                        {
                            lorlelin.service.b.Message payload= lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(commMessage,0);
                            // When the communication channel's debug flag is set, a timestamped
                            // entry with the internal device ID, the payload ID (NULL_ID when
                            // there is none) and the owner's class name goes to the central debug
                            // log.
                            if(lorlelin.communication.CommunicationChannel.debug) 
                            {
                                String msgIDStr = "NULL_ID";
                                    if(payload != null) msgIDStr = payload.getMessageID()+"";
                                
                                CentralLog
                                .get(lorlelin.communication.CommunicationChannel.debugLog)
                                .addMessageWithTimeStamp
                                (lorlelin.communication.CommunicationChannel.getTimeStamp()+" DCoS_RV1: "+
                                 subInternalDeviceID+", pMsgID: "+
                                 msgIDStr+", class: "+
                                 deviceCommOwner.getClass().getName());
                                
                            }                                                                                        
                             // Unlike 1081 traffic, which reaches processSubscriptionMessage,
                             // direct messages go to processMessage and carry only the internal
                             // device ID.
                             deviceCommOwner.processMessage(subInternalDeviceID, payload);
                        }
                        else
                        {sendUnSubscribeMessage(suncriberID,subInternalDeviceID);}                          
                }
        } 
        catch (Exception e) 
        {
            // Every failure, including the ClassCastException from an unexpected object type, is
            // printed. The dispenser can then carry on with the next object.
            e.printStackTrace();
        }
    
     }
    
    /**
     * Every ordered, buffered or unsequenced 1081 payload, and every item of a buffered batch,
     * reaches the owner through this method. Callers always pass the deviceCommOwner field and
     * this.
     */
    private void processSubscriptionMessageInternal(SubscriptionHandler deviceCommOwner,
    SubscriberKey subscriberIdentifier,
    DeviceCommSubscription subscription,
    lorlelin.service.b.Message message)
    {
        // Optional debug logging, gated by the same channel flag as the 1091 branch. A null
        // payload is logged as NULL_ID and is still passed to the owner.
        if(lorlelin.communication.CommunicationChannel.debug) 
        {
         String msgIDStr = "NULL_ID";
            if(message != null) msgIDStr = message.getMessageID()+"";
         
         CentralLog
                .get(lorlelin.communication.CommunicationChannel.debugLog)
                .addMessageWithTimeStamp
                ( lorlelin.communication.CommunicationChannel.getTimeStamp()+" DCoS_RV2: "+
                   subscriberIdentifier.subsriberInternalID+", pMsgID: "+
                   msgIDStr+", class: "+
                   deviceCommOwner.getClass().getName()); 
        }
        
      
        deviceCommOwner.
        processSubscriptionMessage(subscriberIdentifier, subscription, message);  
    }
    
}
