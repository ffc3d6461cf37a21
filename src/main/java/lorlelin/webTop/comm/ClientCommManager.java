/*
 * Manages client-side subscriptions to remote provider devices. It creates, finds, lists and
 * starts subscriptions through blocking service calls to a provider, and keeps the results in a
 * subscription register keyed by provider device ID and subscription ID. Incoming messages are
 * routed to the matching subscription; unmatched ones are queued in an object dispenser, whose
 * getObject callback sends an unsubscribe back to the provider. getClientCommManager builds one
 * shared instance and runs init before starting the device registry, and init must run before any
 * register or dispenser use. terminate clears that state along with the shared instance.
 */
package lorlelin.webTop.comm;

import lorlelin.communication.client.p;
import lorlelin.service.b.UpdateMessageListener;
import lorlelin.service.b.ServiceFactory;
import lorlelin.service.b.Service;
import lorlelin.service.b.Message;
import lorlelin.service.internal.engine.ConnectionProvider;
import lorlelin.service.internal.engine.CallRunner;
import lorlelin.util.Log;

/**
 * Implements Device, whose processService answers service 1120, and ObjectDispenserListener, whose
 * getObject receives the messages queued by receiveCommMessage.
 */
public class ClientCommManager implements lorlelin.service.device.Device, lorlelin.util.objectdispenser.ObjectDispenserListener 
{
	/**
	 * Stays -1 until setDeviceID runs, and is used as the sender device ID in every message and
	 * service built here, so calls made before that carry -1.
	 */
	private long internalDeviceID = -1L;
	/**
	 * Null until init and again after terminate; every method except refreshConnectionStatus
	 * dereferences it directly, so init must come first.
	 */
	private lorlelin.webTop.comm.a.a.ClientSubscriptionRegister clientSubscriptionRegister = null;

	/**
	 * Created lazily by getClientCommManager and set back to null by terminate.
	 */
	private static ClientCommManager clientCommManager;
	private lorlelin.util.objectdispenser.ObjectDispenser objectDispenser = null;

	/**
	 * Only the communication mode is loaded here; the register and dispenser are created by init.
	 */
	public ClientCommManager() 
	{
		//initialize the communication mode
		CommManager.loadCommunicationMode();

	}

	/**
	 * The first call builds, initializes and starts the device registry; later calls return the
	 * same object. After terminate clears the field, the next call builds a new instance and
	 * starts the registry again.
	 */
	public static ClientCommManager getClientCommManager() 
	{
		if (clientCommManager == null) 
		{
			clientCommManager = new ClientCommManager();

			clientCommManager.init();

			// start connection manager
			lorlelin.service.device.DeviceRegistry.start();
		}

		return clientCommManager;
	}

	/**
	 * Each part is created only when absent, so calling init twice replaces neither the register
	 * nor the dispenser. Adding this as a listener is what routes dispensed objects to getObject.
	 */
	public void init() 
	{
		if (clientSubscriptionRegister == null) 
		{
			clientSubscriptionRegister = new lorlelin.webTop.comm.a.a.ClientSubscriptionRegister();
			clientSubscriptionRegister.init();
		}

		if (objectDispenser == null) 
		{
			objectDispenser = new lorlelin.util.objectdispenser.ObjectDispenser("GENERAL_SERVICE_THREAD_POOL_M100");
			objectDispenser.addListener(this);
		}
	}

	/**
	 * Provider and subscription IDs are read from the message and looked up in the register. A
	 * match receives the message; an unmatched message with ID 1061 is dropped, and any other
	 * unmatched message is queued so getObject can unsubscribe it.
	 */
	public void receiveCommMessage(Message commMessage) 
	{
		long providerID = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetProviderDeviceID(commMessage);
		int subscriptionID = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriptionID(commMessage);

		ClientCommSubscription clientCommSubscription = clientSubscriptionRegister.get(providerID, subscriptionID);
		if (clientCommSubscription != null) 
		{
			clientCommSubscription.receiveCommMessage(commMessage);
		} 
		else if (commMessage.getMessageID() != 1061L)
		{
          objectDispenser.addObject(commMessage);
		}
	}

	// Messages without a known subscription are answered with an unsubscribe to their provider.
	public void getObject(Object object) 
	{
		// receiveCommMessage adds only Message objects to the dispenser, so this cast holds for
		// objects arriving from there.
		Message commMessage = (Message) object;
		long providerID = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetProviderDeviceID(commMessage);
		int subscriptionID = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriptionID(commMessage);
		long subscriberID = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriberID(commMessage);

		sendUnsubscribeMessage(providerID, subscriptionID, subscriberID);
	}

	/**
	 * Communication is started before the registry receives labClient.
	 */
	public void setPrimaryConnection(p labClient) 
	{
		//TODO: do I need to remove the previous primary connection?
		labClient.startCommunication();
		lorlelin.service.device.DeviceRegistry.getDeviceRegistry().setLabClient(labClient);
	}

	public void setConnectionVerifier(ConnectionProvider connectionVerifierChecker) 
	{
		lorlelin.service.device.DeviceRegistry.getDeviceRegistry().setConnectionVerifier(connectionVerifierChecker);
	}

	/**
	 * Synchronized so that the existence check for labClient.canID and the add cannot interleave
	 * with another add or remove on this instance. Errors are printed and swallowed, so the caller
	 * gets no failure signal.
	 */
	public synchronized void addSecondaryConnection(p labClient) 
	{
		try
		{
			if (!lorlelin.service.device.DeviceRegistry.getDeviceRegistry().isCanConnectionExist(labClient.canID))
			{
				labClient.startCommunication();
				lorlelin.service.device.DeviceRegistry.getDeviceRegistry().addSecondaryConnection(labClient);
			}
		}
		catch (Throwable aEx)
		{
			System.out.println("Error in addSecondaryConnection: " + aEx);
			aEx.printStackTrace();
		}
	}

	/**
	 * Errors from the registry are printed and swallowed.
	 */
	public synchronized void removeSecondaryConnection(int connectionID, int canID) 
	{
		try
		{
			lorlelin.service.device.DeviceRegistry.getDeviceRegistry().removeSecondaryConnection(connectionID, canID);
		}
		catch (Throwable aEx)
		{
			System.out.println("Error in removeSecondaryConnection: " + aEx);
			aEx.printStackTrace();
		}
	}

	/**
	 * After this, the register and dispenser are null, so methods other than
	 * refreshConnectionStatus need init again.
	 */
	public void terminate() 
	{
		System.out.println("Terminate ClientCommManager: " + internalDeviceID);

		if (clientSubscriptionRegister != null) 
		{
			clientSubscriptionRegister.terminate();
			clientSubscriptionRegister = null;
		}

		if (objectDispenser != null) 
		{
			objectDispenser.terminate();
			objectDispenser = null;
		}

		clientCommManager = null;
	}

	/**
	 * Sends message 1011 as service 1010 to the provider's internal device ID. It carries the
	 * creation parameters plus a 1028 message, and waits for the reply. A type 1 reply with ID
	 * 1012 builds a subscription from payload 0, registers the subscriber on it, then adds it to
	 * the register. Null parameters, any other reply, an exception or a failed start all return
	 * null.
	 */
	public ClientCommSubscription createSubscription(DeviceCommSubscriber subscriber, Message creationParamtersMessage) 
	{
		try
		{
			if (creationParamtersMessage == null) {
				return null;
			}

			Message message = lorlelin.service.b.MessageFactory.createInputMessage(1011L);
			// The subscription ID used afterwards is the one read from the reply, not the -1 sent
			// here.
			lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(message, subscriber.getProviderDeviceID(), -1, subscriber.getSubscriberID(),
					internalDeviceID, new Message[] 
				{
						creationParamtersMessage, lorlelin.service.b.MessageFactory.createInputMessage(1028L) });

			Service service = ServiceFactory.createService(internalDeviceID, 1010L, message);
			CallRunner callRunner = new CallRunner();
			// The provider's device ID is mapped to an internal device ID through
			// RemoteNodeRegistry; both calls are addressed to that ID.
			long internalDeviceIDforProvider = lorlelin.webTop.comm.a.a.RemoteNodeRegistry.getRemoteNodeRegistry().getInternalDeviceID(
					subscriber.getProviderDeviceID());
			message = callRunner.call(service, internalDeviceIDforProvider, 30000);

			// Only message type 1 with ID 1012 counts as success; anything else falls through to
			// the failure log and null.
			if (message.getMessageType() == 1
					&& message.getMessageID() == 1012L) {
				System.out.println("createSubscription success :::::::::::::::::::::::: call to start");
				long proverDeviceID = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetProviderDeviceID(message);
				int subcriptionID = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriptionID(message);
				Message subsDefMsg = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(message, 0);
				ClientCommSubscription clientSunscrption = new ClientCommSubscription(proverDeviceID, subcriptionID, subsDefMsg);
				// the subscriber needs to be registered BEFORE start.
				clientSunscrption.internalRegistrationClientCommSubscriber2(subscriber);
				clientSubscriptionRegister.add(clientSunscrption);

				// the subscription is started only when the reply carries the start request back
				Message startSubscriptionMessage = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(message, 1);
				// When no start is requested, the subscription is returned already registered.
				if (startSubscriptionMessage == null
						|| startSubscriptionMessage.getMessageID() != 1028L) {
					return clientSunscrption;
				}

				System.out.println("createSubscription: :::::::::::::::::::: a. call to start 10");
				// Start request: message 1026 carrying the reply's subscription ID, sent as
				// service 1025 with the same target and timeout. Only a reply with ID 1027 returns
				// the subscription; a null or other reply returns null, while the subscription
				// stays in the register.
				startSubscriptionMessage = lorlelin.service.b.MessageFactory.createInputMessage(1026L);
				lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(startSubscriptionMessage, subscriber.getProviderDeviceID(), subcriptionID,
						subscriber.getSubscriberID(), internalDeviceID, null);
				service = ServiceFactory.createService(internalDeviceID, 1025L, startSubscriptionMessage);
				callRunner = new CallRunner();
				startSubscriptionMessage = callRunner.call(service, internalDeviceIDforProvider, 30000);
				System.out.println("createSubscription: :::::::::::::::::::: a. call to start 20");

				if (startSubscriptionMessage == null) {
					return null;
				}
				if (startSubscriptionMessage.getMessageID() == 1027L) {

					System.out.println("createSubscription: :::::::::::::::::::: a. call to start 30: success ");

					return clientSunscrption;
				}
				return null;
			}
		}
		catch(Exception aEx)
		{
			// Any exception is printed and the method ends in the failure path returning null.
			System.out.println("Error in createCommSubscription: " +aEx);
			aEx.printStackTrace();
		}
		
		System.out.println("createSubscription fail ;;:::::::::::::::::");
		return null;
	}

	/**
	 * Asks the provider for a subscription matching the given criteria, or to create one, and
	 * registers the subscriber with it. The subscription is started when the provider requests it.
	 */
	public ClientCommSubscription findOrCreateSubscription(DeviceCommSubscriber subscriber, Message matchCriteriaMessage,
			Message creationParametersMessage) 
	{

		// Only the creation parameters are required; the match criteria go into the payload as
		// given.
		if (creationParametersMessage == null) {
			return null;
		}

        try
        {
         	// Payload order is creation parameters, match criteria, then the 1028 message, all
         	// wrapped in message 1021 and sent as service 1020.
         	Message[] messages = new Message[] { creationParametersMessage, matchCriteriaMessage,
				lorlelin.service.b.MessageFactory.createInputMessage(1028L) };

        	Message message = lorlelin.service.b.MessageFactory.createInputMessage(1021L);
            lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(message, subscriber.getProviderDeviceID(), -1, subscriber.getSubscriberID(),
		           internalDeviceID, messages);

        	Service service = ServiceFactory.createService(internalDeviceID, 1020L, message);

        	long internalDeviceIDforProvider = lorlelin.webTop.comm.a.a.RemoteNodeRegistry.getRemoteNodeRegistry().getInternalDeviceID(
        			subscriber.getProviderDeviceID());
        	CallRunner callRunner = new CallRunner();

          
        	message = callRunner.call(service, internalDeviceIDforProvider, 30000);

        	// Success here is message type 1 with ID 1022.
        	if (message.getMessageType() == 1
        			&& message.getMessageID() == 1022L) 
        	{
        		System.out.println("findOrcreateSubscription success :::::::::::::::::::::::: call to start");
        		long proverDeviceID = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetProviderDeviceID(message);
        		int subcriptionID = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriptionID(message);
        		Message subsDefMsg = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(message, 0);
        		// Unlike createSubscription, an existing register entry for the returned IDs is
        		// reused. Two subscribers matched to the same provider subscription therefore
        		// share one ClientCommSubscription.
        		ClientCommSubscription clientSunscrption = clientSubscriptionRegister.get(proverDeviceID, subcriptionID);
        		if (clientSunscrption == null) 
        		{
        			clientSunscrption = new ClientCommSubscription(proverDeviceID, subcriptionID, subsDefMsg);
        			// the subscriber needs to be registered BEFORE start.
        			clientSunscrption.internalRegistrationClientCommSubscriber2(subscriber);
        			clientSubscriptionRegister.add(clientSunscrption);
        		} 
        		else
        		{
        			clientSunscrption.internalRegistrationClientCommSubscriber2(subscriber);
        		}
        		//if subscription exists but subDefMessage is null, the message must be set here again
        		clientSunscrption.setSubscriptionDefinitionMessage(subsDefMsg);

        		// the subscription is started only when the reply carries the start request back
        		Message startSubscriptionMessage = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(message, 1);
        		if (startSubscriptionMessage == null
        				|| startSubscriptionMessage.getMessageID() != 1028L)
        		{
        			return clientSunscrption;
        		}

        		// The start exchange matches createSubscription; any reply other than 1027 falls
        		// through to null, and the subscription stays registered.
        		startSubscriptionMessage = lorlelin.service.b.MessageFactory.createInputMessage(1026L);
        		lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(startSubscriptionMessage, subscriber.getProviderDeviceID(), subcriptionID,
        				subscriber.getSubscriberID(), internalDeviceID, null);
        		service = ServiceFactory.createService(internalDeviceID, 1025L, startSubscriptionMessage);
        		callRunner = new CallRunner();
        		startSubscriptionMessage = callRunner.call(service, internalDeviceIDforProvider, 30000);

        		if (startSubscriptionMessage == null) {
        			return null;
        		}
        		if (startSubscriptionMessage.getMessageID() == 1027L) {
        			return clientSunscrption;
        		}
        	}
        }
        catch(Exception aEx)
        {
           System.out.println("Error in createCommSubscription: " +aEx);
           aEx.printStackTrace();
        }
		return null;
	}

	/**
	 * get a list of current subscriptions from a specific provider.
	 */
	public ClientCommSubscription[] getSubscriptions(long deviceID) 
	{
		// Sends message 1031 as service 1030 with subscription ID -1 and subscriber ID -1, then
		// expects a type 1 reply with the same ID 1031.
		try
		{
			Message message = lorlelin.service.b.MessageFactory.createInputMessage(1031L);

			lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(message, deviceID, -1, -1L, internalDeviceID, null);

			Service service = ServiceFactory.createService(internalDeviceID, 1030L, message);

			long internalDeviceIDforProvider = lorlelin.webTop.comm.a.a.RemoteNodeRegistry.getRemoteNodeRegistry().getInternalDeviceID(deviceID);
			CallRunner callRunner = new CallRunner();
			message = callRunner.call(service, internalDeviceIDforProvider, 30000);

			if (message.getMessageType() == 1
					&& message.getMessageID() == 1031L) {
				System.out.println("getSubscriptions success ::::::::::::::::::::::::");
				long proverDeviceID = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetProviderDeviceID(message);
				// Payload 0 carries the provider's subscription IDs as int array parameter 0;
				// payloads 1 to n carry their definitions in the same order.
				int[] suncriptionIDs = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(message, 0)
						.getParameterIntArray(0);
				Message[] subcriptionDefinitionMessages = null;

				// Definitions are read only when the first ID is above 0. For example, IDs {5, 7}
				// take definitions from payloads 1 and 2. Otherwise null is passed, and the update
				// only removes local entries.
				if (suncriptionIDs[0] > 0) {
					subcriptionDefinitionMessages = new Message[suncriptionIDs.length];
					for (int i = 0; i < subcriptionDefinitionMessages.length; i++) {
						subcriptionDefinitionMessages[i] = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(message, i + 1);
					}
				}
				// The register is reconciled with the provider's list before being read back, so
				// the returned array reflects the provider's answer.
				updateSubcriptionInfo(proverDeviceID, suncriptionIDs, subcriptionDefinitionMessages);
				return getCurrentSubscriptions(deviceID);
			}
		}
		catch(Exception aEx)
		{
			System.out.println("Error in createCommSubscription: " +aEx);
			aEx.printStackTrace();
		}
		
		return null;
	}

	// updates subscriptions based on the serverside subscription list
	// provided in the arguments.
	private void updateSubcriptionInfo(long providerDeviceID, int[] suncriptionIDs,
			Message[] subcriptionDefinitionMessages) 
	{
		ClientCommSubscription[] clientCommSubscriptions = clientSubscriptionRegister.get(providerDeviceID);

		for (int i = 0; i < clientCommSubscriptions.length; i++) 
		{
			boolean isExist = false;

			for (int j = 0; j < suncriptionIDs.length; j++) 
			{
				if (clientCommSubscriptions[i].getSubscriptionID() == suncriptionIDs[j])
					isExist = true;
			}

			if (!isExist)
				// remove subscripion from the registry
				clientSubscriptionRegister.remove(providerDeviceID, clientCommSubscriptions[i].getSubscriptionID());
		}

		if (subcriptionDefinitionMessages == null)
			return;

		for (int i = 0; i < subcriptionDefinitionMessages.length; i++) 
		{
			ClientCommSubscription clientCommSubscription = clientSubscriptionRegister.get(providerDeviceID, suncriptionIDs[i]);

			if (clientCommSubscription == null) 
			{
				clientCommSubscription = new ClientCommSubscription(providerDeviceID, suncriptionIDs[i],
						subcriptionDefinitionMessages[i]);
				clientSubscriptionRegister.add(clientCommSubscription);
			} 
			else
			{
				// just update the subcription definition
				clientCommSubscription.setSubscriptionDefinitionMessage(subcriptionDefinitionMessages[i]);
			}
		}

	}

	/**
	 * Reads only the local register; no call reaches the provider.
	 */
	public ClientCommSubscription[] getCurrentSubscriptions(long deviceID) 
	{
		return clientSubscriptionRegister.get(deviceID);
	}
	  
    /**
     * Returns false when the subscription is not in the register. When it already has subscribers,
     * the new one is registered locally without a call. When it has none, a perform call with
     * message 1041 and service 1040 is made. That call succeeds only on a type 1 reply with ID
     * 1042 whose provider and subscription IDs match this subscription.
     */
    public boolean notifySubscriberAdded(DeviceCommSubscriber subscriber, ClientCommSubscription subscription)
    {
       if(clientSubscriptionRegister.get(subscription.getDeviceID(),subscription.getSubscriptionID())==null)
          return false;
                   
       if(subscription.getClientCommSubscribersCount() > 0)
       {   
          System.out.println("notifySubscriberAdded: NORMAL");   
          subscription.internalRegistrationClientCommSubscriber2(subscriber);
          return true;
       }

       //we should call provider to PerfromSubscription for this subscription
       try
       {
          Message message = lorlelin.service.b.MessageFactory.createInputMessage(1041L);
          lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(message, subscriber.getProviderDeviceID(), subscription.getSubscriptionID(), subscriber.getSubscriberID(),
                    internalDeviceID, null);

          Service service = ServiceFactory.createService(internalDeviceID, 1040L,
                   message);

          // this call MUST always be a blocking call.
          CallRunner callRunner = new CallRunner();

          long internalDeviceIDforProvider = lorlelin.webTop.comm.a.a.RemoteNodeRegistry.getRemoteNodeRegistry().getInternalDeviceID(subscriber.getProviderDeviceID());
          message = callRunner.call(service, internalDeviceIDforProvider, 30000);

          if (message.getMessageType() == 1
                   && message.getMessageID() == 1042L)
          {
             long proverDeviceID = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetProviderDeviceID(message);
             int subcriptionID = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriptionID(message);
             Message subsDefMsg = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetMessagePayload(message, 0);

             // A reply naming a different provider or subscription is not applied and ends in
             // false.
             if(subscription.getDeviceID() == proverDeviceID && subscription.getSubscriptionID() == subcriptionID)
             {
                subscription.setSubscriptionDefinitionMessage(subsDefMsg);
                subscription.internalRegistrationClientCommSubscriber2(subscriber);
                System.out.println("notifySubscriberAdded: PERFORM SUBSCRIPTION success ");
                return true;
             } 
          }
       }
       catch (Exception aEx)
       {
    	  System.out.println("Error in notifySubscriberAdded: " +aEx);
          aEx.printStackTrace();
       }
       System.out.println("notifySubscriberAdded: PERFORM SUBSCRIPTION fail ");
       return false;
    }

    
    /**
     * Acts only when the subscription is in the register and its subscriber count is zero; a
     * nonzero count changes nothing. The count is read here, so the subscriber must already be off
     * the subscription for removal to happen. With a non-null subscriber, an unsubscribe carrying
     * its ID is also sent.
     */
    public void notifySubscriberRemoved(DeviceCommSubscriber subscriber, ClientCommSubscription subscription)
    {
       ClientCommSubscription clientCommSubscription = clientSubscriptionRegister.get( subscription.getDeviceID(), subscription.getSubscriptionID());
       
       if(clientCommSubscription == null)
          return;
          
       if(subscriber == null && subscription.getClientCommSubscribersCount() == 0)
       {
          clientSubscriptionRegister.remove(subscription.getDeviceID(), subscription.getSubscriptionID());
    	  return;
       }

       if(subscriber != null && subscription.getClientCommSubscribersCount() == 0)
       {
          clientSubscriptionRegister.remove(subscription.getDeviceID(), subscription.getSubscriptionID());

    	  sendUnsubscribeMessage( subscription.getDeviceID(), subscription.getSubscriptionID(), subscriber.getSubscriberID());

    	  return;
       }
    }    
    

    public void refreshConnectionStatus(boolean status)
    {
       // This null check lets the call run safely after terminate.
       if(clientSubscriptionRegister != null)
       {
          clientSubscriptionRegister.refreshConnectionStatus(status);
       }
    }
    
	/**
	 * Builds message 1051 and sends it through sendSpecialCommMessage as service 1050 to the
	 * provider device alone. Send errors are printed and swallowed.
	 */
	private void sendUnsubscribeMessage(long providerDeviceID, int subscriptionID, long subcriberID) 
	{
		try
		{
           Message commMessage = lorlelin.service.b.MessageFactory.createInputMessage(1051L);
           lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(commMessage, providerDeviceID, subscriptionID, subcriberID,
				    internalDeviceID, null);

           lorlelin.webTop.comm.a.SubscriptionCommMessages.sendSpecialCommMessage(this.getDeviceID(), commMessage,
					1050L, new long[] { providerDeviceID }, false);
		}
		catch(Exception aEx)
		{
			System.out.println("Error in sending: " +aEx);
			aEx.printStackTrace();
		}
	}

	/**
	 * Handles only service 1120; any other service ID, or an unknown subscription, returns null.
	 */
	public Message processService(long callerID, long serviceID, Message commMessage,
			UpdateMessageListener updateMessageListener) 
	{
		if (serviceID == 1120L) 
		{
			long providerID = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetProviderDeviceID(commMessage);
			int subscriptionID = lorlelin.webTop.comm.a.SubscriptionCommMessages.commMessageGetSubscriptionID(commMessage);
			ClientCommSubscription clientCommSubscription = clientSubscriptionRegister.get(providerID, subscriptionID);

			if (clientCommSubscription != null) 
			{
				// With subscribers, the confirmed reply is wrapped as the payload of output
				// message 1122. Without subscribers, exception message 1123 is returned with no
				// payload.
				if (clientCommSubscription.getClientCommSubscribersCount() > 0) 
				{
					// this call is synchronous, so one should expect blocking here
					Message replyMessage = clientCommSubscription.receiveCommMessageConfirmed(commMessage);
					Message returnMessage = lorlelin.service.b.MessageFactory.createOutputMessage(1122L);
					lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(returnMessage, providerID, subscriptionID,clientCommSubscription.getSubscriberID(), 
				                             getDeviceID(), new Message[] { replyMessage });
					return returnMessage;
				} 
				else 
				{
					Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(1123L);
					lorlelin.webTop.comm.a.SubscriptionCommMessages.constructCommMessage(returnMessage, providerID, subscriptionID, clientCommSubscription.getSubscriberID(),
							                 getDeviceID(), null);
					return returnMessage;
				}
			}
			
		}

		return null;
	}

	/**
	 * The ID is stored before the device is added to the registry, so the registry sees the new
	 * ID.
	 */
	public void setDeviceID(long deviceID) 
	{
        this.internalDeviceID = deviceID;

        lorlelin.service.device.DeviceRegistry.getDeviceRegistry().addDevice(this);
	}

	public long getDeviceID() 
	{
		return internalDeviceID;
	}

	/**
	 * The lab client's mode flags are logged only; the result comes from DeviceManager's
	 * connection status, not from labClient.
	 */
	public boolean getIsConnected() 
	{
		p labClient =
               lorlelin.service.internal.engine.DeviceManager.getDeviceManager().getRemoteServiceEngine().getLabClient();
		Log.log("DISKMOUNT", "ClientCommManager:getIsConnected() labClient: "
				+ "isPeerToPeerMode= [" + labClient.isPeerToPeerMode()
				+ "], isPeerToPeerModeOverLAN = ["
				+ labClient.isPeerToPeerModeOverLAN()
				+ "], isOasisConnectionType = ["
				+ labClient.isOasisConnectionType()
				+ "] communicationModeLocal = ["
				+ labClient.getCommunicationModeLocal() + "]");
		return lorlelin.service.internal.engine.DeviceManager.getDeviceManager().getConnectionStatus();
	}

    /**
     * These three Device property-update methods have empty bodies, so property updates have no
     * effect on this device.
     */
    public void preparePropertyUpdate(lorlelin.service.device.DeviceProperty[] updatedProperties)
	throws Exception
	{
	}

    public void commitPropertyUpdate() throws Exception
    {
    	
	}

    public void cancelPropertyUpdate() throws Exception
	{
    	
	}
}
