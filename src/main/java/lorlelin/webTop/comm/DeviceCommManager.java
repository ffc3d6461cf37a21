/*
 * Runs as a single shared device that routes subscription requests between provider devices, held
 * as SubscriptionHandler instances, and remote subscribers. getDeviceCommManager builds the
 * instance, creates its device register, subscription register and ObjectDispenser, then starts
 * the DeviceRegistry. registerDevice opens a handler and records it in both the comm register and
 * the device registry, and terminateDevice reverses this. processService dispatches each request
 * by its service and message ID pair to a handler. Each handler reads fields through
 * SubscriptionCommMessages, checks the registers and the owning handler, and builds a reply or an
 * exception message. Comm messages that match no subscription are queued on the dispenser, whose
 * getObject callback sends an end-subscription message back to the subscriber's internal device.
 */
package lorlelin.webTop.comm;

import lorlelin.communication.CommunicationChannel;
import lorlelin.communication.client.p;
import lorlelin.service.b.Message;
import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.UpdateMessageListener;
import lorlelin.service.device.Device;
import lorlelin.service.device.DeviceProperty;
import lorlelin.service.device.DeviceRegistry;
import lorlelin.service.internal.engine.DeviceManager;
import lorlelin.util.logmessage.CentralLog;
import lorlelin.util.objectdispenser.ObjectDispenser;
import lorlelin.util.objectdispenser.ObjectDispenserListener;
import lorlelin.webTop.comm.a.SubscriptionCommMessages;
import lorlelin.webTop.comm.a.b.DeviceCommRegister;
import lorlelin.webTop.comm.a.b.DeviceSubscriptionRegister;

/**
 * Implements Device so that setDeviceID can add this manager to the DeviceRegistry, and
 * ObjectDispenserListener so that messages queued by receiveCommMessage come back through
 * getObject.
 */
public class DeviceCommManager implements Device, ObjectDispenserListener{

	/**
	 * Stays -1 until setDeviceID is called; it is printed on terminate and used as the sender ID
	 * when getObject sends its message.
	 */
	private long                 internalDeviceID      = -1;
	/**
	 * Holds the open handlers, looked up by provider device ID; it is null until init runs, so
	 * most methods rely on the instance having come from getDeviceCommManager.
	 */
	private DeviceCommRegister deviceCommRegister = null;
	/**
	 * Holds the live subscriptions, looked up either by provider device ID alone or by provider
	 * device ID plus subscription ID.
	 */
	private DeviceSubscriptionRegister subscriptionManager= null;

	/**
	 * Queue for comm messages that arrived with no matching subscription; it hands each one to
	 * getObject.
	 */
	private ObjectDispenser	objectDispenser=null;


	/**
	 * Only loads the communication mode; the registers and dispenser are created in init, so an
	 * instance built directly without getDeviceCommManager has null registers.
	 */
	public DeviceCommManager(){
		CommManager.loadCommunicationMode();
	}

	private static DeviceCommManager  deviceCommManager=null;

	/**
	 * Creates the instance lazily in a fixed order: construct, init, then start the
	 * DeviceRegistry. After terminate clears the static field, the next call builds a fresh
	 * instance and starts the registry again.
	 */
	public static DeviceCommManager getDeviceCommManager(){
		if(deviceCommManager==null){
			deviceCommManager = new DeviceCommManager();
			deviceCommManager.init();
			DeviceRegistry.start();
		}
		return deviceCommManager;
	}
	private void init() {
		deviceCommRegister= new DeviceCommRegister();
		deviceCommRegister.init();

		subscriptionManager = new DeviceSubscriptionRegister();
		subscriptionManager.init();

		// The listener is added right after creation so that every object the dispenser later
		// delivers reaches getObject.
		objectDispenser=new ObjectDispenser("GENERAL_SERVICE_THREAD_POOL_M100");
		objectDispenser.addListener(this);

	}

	/**
	 * Returns at once when the shared instance is already cleared, so a second call does nothing.
	 * Each handler is closed on its own inside a try, so one that fails does not stop the rest.
	 * The registers and the dispenser are terminated afterwards.
	 */
	public void terminate(){
		if (deviceCommManager == null)
			return;

		if (deviceCommRegister != null) {
			SubscriptionHandler[] deviceCommInterfaces = deviceCommRegister.getDeviceCommInstances();

			for (int i = 0; i < deviceCommInterfaces.length; i++) {
				try {
					terminateDevice(deviceCommInterfaces[i]);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			deviceCommRegister.terminate();
		}
		if(subscriptionManager!=null)
			subscriptionManager.terminate();

		if(objectDispenser!=null)
			objectDispenser.terminate();

		deviceCommManager = null;

		System.out.println("Terminate DeviceCommManager: " + internalDeviceID);
	}

	/**
	 * Calls startCommunication on the given object before handing it to the DeviceRegistry.
	 */
	public void setPrimaryConnection(p labClient){
		labClient.startCommunication();
		DeviceRegistry.getDeviceRegistry().setLabClient(labClient);
	}

	/**
	 * Stores the ID before adding itself to the registry, so the registry sees the new ID.
	 */
	public void setDeviceID(long deviceID){
		internalDeviceID = deviceID;
		DeviceRegistry.getDeviceRegistry().addDevice(this);

	}

	public long getDeviceID(){
		return internalDeviceID;
	}

	/**
	 * Only a success status from open adds the handler to the comm register and the device
	 * registry. Each known error code becomes an exception that names that code, and any other
	 * code gives the unknown-code exception. Nothing is recorded when open fails.
	 */
	public void registerDevice(SubscriptionHandler deviceCommInterface, long id, String address) throws Exception {
		int status = deviceCommInterface.open(id, address);
		switch(status){
		case SharedConstants.CODE_OPEN_SUCCESS:
			deviceCommRegister.addDeviceCommInstance(deviceCommInterface);
			DeviceRegistry.getDeviceRegistry().addDevice(deviceCommInterface);
			return;
		case SharedConstants.CODE_OPEN_ERROR_DEVICE_NOT_FOUND:
			throw new Exception("Error in registering device: CODE_OPEN_ERROR_DEVICE_NOT_FOUND");
		case SharedConstants.CODE_OPEN_ERROR_DEVICE_BUSY:
			throw new Exception("Error in registering device: CODE_OPEN_ERROR_DEVICE_BUSY");
		case SharedConstants.CODE_OPEN_ERROR_BAD_DEVICE_STATE:
			throw new Exception("Error in registering device: CODE_OPEN_ERROR_BAD_DEVICE_STATE");
		default:
			throw new Exception("Error in registering device: CODE_OPEN_ERROR UNKNOWN CODE");
		}
	}

	/**
	 * Terminates all registered devices.
	 */
	public boolean terminateAllDevices() {

		SubscriptionHandler[] devices = deviceCommRegister.getDeviceCommInstances();
		// A null list means there is nothing to close, which counts as success.
		if (devices == null) {
			return true;
		}
		boolean success = true;
		// Keeps going after a failure and only clears the flag. For example, with three devices
		// where the second reports busy, the first and third are removed, the second stays
		// registered, and the result is false.
		for (int i = 0; i < devices.length; i++) {
			SubscriptionHandler device = devices[i];
			try {
				terminateDevice(device);
			} catch (Exception e) {
				System.out.println("Error: Terminating device: ID=" + device.getDeviceID() + " Exception = " + e);
				success = false;
			}
		}

		return success;
	}


	/**
	 * The handler leaves both registers only on a close-success status. A busy status or any other
	 * code throws and leaves it registered, so it can be closed again later.
	 */
	public void terminateDevice(SubscriptionHandler deviceCommInterface) throws Exception {

		int status = deviceCommInterface.close();
		switch(status){
		case SharedConstants.CODE_CLOSE_SUCCESS:
			deviceCommRegister.removeDeviceCommInstance(deviceCommInterface.getDeviceID());
			DeviceRegistry.getDeviceRegistry().removeDevice(deviceCommInterface);
			return;
		case SharedConstants.CODE_CLOSE_ERROR_DEVICE_BUSY:
			throw new Exception("Error in terminating device: CODE_CLOSE_ERROR_DEVICE_BUSY");
		default:
			throw new Exception("Error in terminating device: CODE_CLOSE_ERROR UNKNOWN CODE");
		}
	}

	public DeviceCommSubscription[] getSubscriptions(long ownerDeviceID){
		return subscriptionManager.get((ownerDeviceID));
	}

	/**
	 * Removes the entry by subscription ID alone.
	 */
	public void notifySubscriptionEnded(DeviceCommSubscription deviceCommSubscription){
	subscriptionManager.remove(deviceCommSubscription.getSubscriptionID());
	}

	/**
	 * Reads the status from DeviceManager; this class keeps no connection state of its own.
	 */
	public boolean getIsConnected(){
		return DeviceManager.getDeviceManager().getConnectionStatus();
	}

	public void refreshConnectionStatus(boolean isConnected){
		// The null check lets this be called before init without failing.
		if(deviceCommRegister!=null)
			deviceCommRegister.refreshConnectionStatus(isConnected);
	}

	public void notifyDeviceStatus(SubscriptionHandler deviceInterface,int newStatus){
		deviceCommRegister.setDeviceStatus(deviceInterface.getDeviceID(),newStatus);
	}

	/**
	 * A branch runs only when both the service ID and the payload's message ID match its pair. Any
	 * other combination, including a known service ID with the wrong message ID, returns null.
	 */
	public Message processService(long requestID, long serviceID,
			Message m,
			UpdateMessageListener updateMessageListener){

		// Check parameters and process request.
		if((serviceID==1010L) &&
				(m.getMessageID()==1011L)){
			return createSubcription(requestID, m);
		}else if((serviceID==1020L) &&
				(m.getMessageID()==1021L)){
			return findOrcreateSubcription(requestID, m);
		}else if((serviceID==1030L) &&
				(m.getMessageID()==1031L)){
			return getSubscriptions(requestID, m);
		}else if((serviceID==1040L) &&
				(m.getMessageID()==1041L)){
			return subscribe(requestID, m);
		}else if((serviceID==1100L) &&
				(m.getMessageID()==1101L)){
			// true selects the subscription-service path in receiveUpdate; the next branch passes
			// false for the plain-service path.
			return receiveUpdate(requestID, m, true);
		}else if((serviceID==1110L) &&
				(m.getMessageID()==1111L)){
			return receiveUpdate(requestID, m, false);
		}else if((serviceID==1025L) &&
				(m.getMessageID()==1026L)){

			return startSubscriptionRequest(requestID, m);
		}

		return null;
	}

	/**
	 * Answers success only when the subscription exists and addSubscriberToStart accepts the
	 * subscriber; a missing subscription and a refusal give the same exception.
	 */
	private Message startSubscriptionRequest(long requestID, Message m){
		long providerDeviceID=SubscriptionCommMessages.commMessageGetProviderDeviceID(m);
		long subscriberID =SubscriptionCommMessages.commMessageGetSubscriberID(m);
		long subscriberInternalDeviceID=SubscriptionCommMessages.commMessageGetSubscriberInternalDeviceID(m);
		int subscriptionID=SubscriptionCommMessages.commMessageGetSubscriptionID(m);

		DeviceCommSubscription deviceCommSubscription=subscriptionManager.get(providerDeviceID, subscriptionID);

		if(deviceCommSubscription != null && deviceCommSubscription.addSubscriberToStart(subscriberID,subscriberInternalDeviceID)){
			return MessageFactory.createOutputMessage(1027L);
		}else{
			return MessageFactory.createExceptionMessage(1029L);
		}
	}

	/**
	 * Checks in order that the subscription exists and that the subscriber is already on it, using
	 * a different exception ID for each mode. Only then is payload 0 forwarded to the
	 * subscription's owning handler.
	 */
	private Message receiveUpdate(long requestID, Message m, boolean isSubscription){
		Message mReply = null;
		long providerDeviceID=SubscriptionCommMessages.commMessageGetProviderDeviceID(m);
		int subscribtionID = SubscriptionCommMessages.commMessageGetSubscriptionID(m);
		long subscriberID =SubscriptionCommMessages.commMessageGetSubscriberID(m);
		long subscriberInternalDeviceID=SubscriptionCommMessages.commMessageGetSubscriberInternalDeviceID(m);

		DeviceCommSubscription deviceCommSubscription = subscriptionManager.get(providerDeviceID,subscribtionID);
		if(deviceCommSubscription == null){
			if(isSubscription){
				mReply = MessageFactory.createExceptionMessage(1103L);
			}else{
				mReply = MessageFactory.createExceptionMessage(1113L);
			}
			mReply.addParameterString("Subscription can not be found");
			return mReply;
		}else if(!deviceCommSubscription.isSubscriberExist(subscriberID)){
			if(isSubscription){
				mReply = MessageFactory.createExceptionMessage(1104L);
			}else{
				mReply = MessageFactory.createExceptionMessage(1114L);
			}
			mReply.addParameterString("The subscription has not been subscribed.");
			return mReply;
		}

		if(isSubscription){
			Message mPayload = SubscriptionCommMessages.commMessageGetMessagePayload(m,0);
			// Debug logging only; a null payload is logged as NULL_ID.
			if(CommunicationChannel.debug){
				String tempMsgID = "NULL_ID";
				if(mPayload != null)
					tempMsgID = mPayload.getMessageID()+"";
				CentralLog.get(CommunicationChannel.debugLog).addMessageWithTimeStamp(CommunicationChannel.getTimeStamp()+" DCoS_RV3: "+subscriberInternalDeviceID +
						", pMsgID: "+tempMsgID + ", class: "+deviceCommSubscription.getDeviceCommOwner().getClass().getName());
			}
			// The owner gets a SubscriberKey built from both subscriber IDs. Its result is wrapped
			// as the only payload of the reply, which repeats the provider, subscription,
			// subscriber and request IDs from the request.
			Message mResult  = deviceCommSubscription.getDeviceCommOwner().processSubscriptionService(
					new SubscriberKey(subscriberID, subscriberInternalDeviceID),
					deviceCommSubscription,
					SubscriptionCommMessages.commMessageGetMessagePayload(m,0));
			mReply = MessageFactory.createOutputMessage(1102L);
			SubscriptionCommMessages.constructCommMessage(mReply, providerDeviceID, subscribtionID, subscriberID, requestID,
					new Message[]{mResult});
		}else{
			// In the plain-service path the payload goes to the owner's processService with
			// service ID -1 and no update listener.
			Message mResult = deviceCommSubscription.getDeviceCommOwner().processService(
					requestID,
					-1,
					SubscriptionCommMessages.commMessageGetMessagePayload(m,0),
					null);
			mReply = MessageFactory.createOutputMessage(1112L);
			SubscriptionCommMessages.constructCommMessage(mReply, providerDeviceID, subscribtionID, subscriberID, requestID,
					new Message[]{mResult});
		}
		return mReply;
	}
	private Message subscribe(long requestID, Message m){
		Message mReply = null;

		long providerDeviceID=SubscriptionCommMessages.commMessageGetProviderDeviceID(m);
		int subscribtionID = SubscriptionCommMessages.commMessageGetSubscriptionID(m);
		long subscriberID =SubscriptionCommMessages.commMessageGetSubscriberID(m);
		long subscriberInternalDevieID=SubscriptionCommMessages.commMessageGetSubscriberInternalDeviceID(m);
		DeviceCommSubscription deviceCommSubscription = subscriptionManager.get(providerDeviceID,subscribtionID);
		if(deviceCommSubscription == null){
			mReply = MessageFactory.createExceptionMessage(1043L);
			mReply.addParameterString("Subscription can not be found");
			return mReply;
		}
		// Does not check whether the subscription is active or not.
		if(deviceCommSubscription.addSubscriber(subscriberID, subscriberInternalDevieID,true)){
			mReply = MessageFactory.createOutputMessage(1042L);
			SubscriptionCommMessages.constructCommMessage(mReply, providerDeviceID, subscribtionID, subscriberID, requestID,
					new Message[]{deviceCommSubscription.getSubscriptionDefinitionMessage()});
		}else{
			mReply = MessageFactory.createExceptionMessage(1044L);
			mReply.addParameterString("the device has rejected the subscrption request.");
		}
		return mReply;
	}
	private Message getSubscriptions(long requestID, Message m){
		Message mReply = null;

		long providerDeviceID=SubscriptionCommMessages.commMessageGetProviderDeviceID(m);
		long subscriberID =SubscriptionCommMessages.commMessageGetSubscriberID(m);

		// The reply uses -1 as its subscription ID because it covers every subscription of the
		// provider.
		DeviceCommSubscription[] subscriptions = subscriptionManager.get(providerDeviceID);

		//The first entry holds the subscription IDs, followed by one definition message per subscription.
		Message[] suncrptionInfo = new Message[subscriptions.length +1];

		if(subscriptions.length >0){
			Message tempMessage = MessageFactory.createOutputMessage();
			int[] subcriptionIDs = new int[subscriptions.length];

			// Example: two subscriptions with IDs 4 and 7 give an array of length 3, holding the
			// int array {4, 7}, then the definition of 4, then the definition of 7.
			for(int i=0; i<subcriptionIDs.length; i++){
				subcriptionIDs[i] = subscriptions[i].getSubscriptionID();
			}

			tempMessage.addParameterIntArray(subcriptionIDs);
			suncrptionInfo[0]=tempMessage;

			for(int i=0; i<subcriptionIDs.length; i++){
				suncrptionInfo[i+1] = subscriptions[i].getSubscriptionDefinitionMessage();
			}
		}else{
			// With no subscriptions, the marker array {-1} still fills slot 0, so the reply always
			// carries at least one payload.
			Message tempMessage = MessageFactory.createOutputMessage();
			tempMessage.addParameterIntArray(new int[]{-1});
			suncrptionInfo[0]=tempMessage;
		}

		mReply = MessageFactory.createOutputMessage(1031L);
		SubscriptionCommMessages.constructCommMessage(mReply, providerDeviceID, -1, subscriberID, requestID,
				suncrptionInfo);

		return mReply;
	}

	private Message findOrcreateSubcription(long requestID, Message m){
		Message mReply = null;

		//Read parameters from the method.
		long providerDeviceID=SubscriptionCommMessages.commMessageGetProviderDeviceID(m);
		long subscriberID =SubscriptionCommMessages.commMessageGetSubscriberID(m);
		long subscriberInternalDeviceID=SubscriptionCommMessages.commMessageGetSubscriberInternalDeviceID(m);

		// Payload 0 holds the creation parameters, payload 1 the match criteria, and payload 2 an
		// optional start request.
		Message creationParametersMessage=SubscriptionCommMessages.commMessageGetMessagePayload(m, 0);
		Message matchCriteriaMessage=SubscriptionCommMessages.commMessageGetMessagePayload(m, 1);
		Message requestStart = SubscriptionCommMessages.commMessageGetMessagePayload(m, 2);

		//Get the deviceCommOwner
		SubscriptionHandler deviceCommOwner= deviceCommRegister.getDeviceCommInstance(providerDeviceID);


		//Check that the provider device exists.
		if (deviceCommOwner == null){
			mReply = MessageFactory.createExceptionMessage(1023L);
			mReply.addParameterString("Subcription find or create error: provider device not found");
			return mReply;
		}

		//Look for a matching subscription; create one if none is registered.
		DeviceCommSubscription deviceCommSubscription = deviceCommOwner.findMatchingSubscription(matchCriteriaMessage,
				new SubscriberKey(subscriberID, subscriberInternalDeviceID));

		// A match that the subscription register does not hold is treated as no match, so the
		// device is asked to create a new subscription.
		if (deviceCommSubscription == null || !(subscriptionManager.isSubscriptionExist(deviceCommSubscription))){
			//A new subscription needs to be created by the device.
			deviceCommSubscription = deviceCommOwner.createSubscription(creationParametersMessage,
					new SubscriberKey(subscriberID, subscriberInternalDeviceID));
			if(deviceCommSubscription == null){
				// an exception message is returned.
				mReply = MessageFactory.createExceptionMessage(1024L);
				mReply.addParameterString("Subcription find or create error: rejected by the device.");
				return mReply;
			}
		}

		// With a start request, the subscriber is added with false and the reply also carries a
		// message with the same ID as the start request. Without one, the subscriber is added with
		// true and only the definition is returned.
		if((requestStart != null) && (requestStart.getMessageID() == 1028L)){
			System.out.println("findOrcreateSubcription findOrcreateSubcription : requestStart");
			if(deviceCommSubscription.addSubscriber(subscriberID, subscriberInternalDeviceID, false)){
				mReply = MessageFactory.createOutputMessage(1022L);
				SubscriptionCommMessages.constructCommMessage(mReply, providerDeviceID, deviceCommSubscription.getSubscriptionID(),
						subscriberID, requestID,
						new Message[]{deviceCommSubscription.getSubscriptionDefinitionMessage(),
						MessageFactory.createOutputMessage(1028L)});

				// The subscription is registered only after addSubscriber accepts, so a refused
				// subscriber leaves the register unchanged.
				subscriptionManager.add(deviceCommSubscription);

				return mReply;
			}
		}else{
			System.out.println("findOrcreateSubcription findOrcreateSubcription : no requestStart");
			if(deviceCommSubscription.addSubscriber(subscriberID, subscriberInternalDeviceID, true)){
				mReply = MessageFactory.createOutputMessage(1022L);
				SubscriptionCommMessages.constructCommMessage(mReply, providerDeviceID, deviceCommSubscription.getSubscriptionID(),
						subscriberID, requestID,
						new Message[]{deviceCommSubscription.getSubscriptionDefinitionMessage()});

				subscriptionManager.add(deviceCommSubscription);
				return mReply;
			}
		}

		// an exception message is returned.
		mReply = MessageFactory.createExceptionMessage(1024L);
		mReply.addParameterString("Subcription find or create error: rejected by the device.");

		return mReply;
	}

	/**
	 * Payload 0 holds the creation parameters and payload 1 an optional start request.
	 * isRequestStart stays false when payload 1 is absent or has another message ID.
	 */
	private Message createSubcription(long requestID, Message m){
		Message mReply = null;

		// Read parameters from the method.
		long providerDeviceID=SubscriptionCommMessages.commMessageGetProviderDeviceID(m);
		long subscriberID =SubscriptionCommMessages.commMessageGetSubscriberID(m);
		long internalDeviceSubscriberID = SubscriptionCommMessages.commMessageGetSubscriberInternalDeviceID(m);
		Message creationParametersMessage=SubscriptionCommMessages.commMessageGetMessagePayload(m, 0);
		Message requestStart = SubscriptionCommMessages.commMessageGetMessagePayload(m, 1);

		boolean isRequestStart = false;
		if(requestStart != null)
			isRequestStart = (requestStart.getMessageID() == 1028L);

		// Get the deviceCommOwner
		SubscriptionHandler deviceCommOwner= deviceCommRegister.getDeviceCommInstance(providerDeviceID);
		if (deviceCommOwner==null) {
			mReply = MessageFactory.createExceptionMessage(1013L);
			mReply.addParameterString("Subcription creation error: provider device not found");
			return mReply;
		}
		//Create the subscription and register the subscriber with it.
		DeviceCommSubscription deviceCommSubscription=deviceCommOwner.createSubscription(creationParametersMessage,
				new SubscriberKey(subscriberID, internalDeviceSubscriberID));
		boolean isSuccessfullyAdded = false;
		if(deviceCommSubscription != null)
			isSuccessfullyAdded = deviceCommSubscription.addSubscriber(subscriberID, internalDeviceSubscriberID, !isRequestStart);
		// A null subscription and a refused subscriber both give the same exception reply.
		if(deviceCommSubscription != null && isSuccessfullyAdded){
			mReply = MessageFactory.createOutputMessage(1012L);
			if(isRequestStart){
				System.out.println("createSubcription createSubcription : requestStart");
				SubscriptionCommMessages.constructCommMessage(mReply, providerDeviceID, deviceCommSubscription.getSubscriptionID(),
						subscriberID, requestID,
						new Message[]{deviceCommSubscription.getSubscriptionDefinitionMessage(),
						MessageFactory.createOutputMessage(1028L)});


			}else{
				System.out.println("createSubcription createSubcription : no requestStart");
				SubscriptionCommMessages.constructCommMessage(mReply, providerDeviceID, deviceCommSubscription.getSubscriptionID(),
						subscriberID, requestID,
						new Message[]{deviceCommSubscription.getSubscriptionDefinitionMessage()});
			}

			// Registered only on success, after the reply is built.
			subscriptionManager.add(deviceCommSubscription);
		}else{
			// an exception message is returned.
			mReply = MessageFactory.createExceptionMessage(1014L);
			mReply.addParameterString("Subcription creation error: rejected by the device.");
		}

		return mReply;
	}

	public void receiveCommMessage(Message commMessage){

		// If there is a subscription, forward it to the subscription.
		// Otherwise it is queued and answered with an end subscription message.
		long providerID = SubscriptionCommMessages.commMessageGetProviderDeviceID(commMessage);
		int subscriptionID = SubscriptionCommMessages.commMessageGetSubscriptionID(commMessage);
		DeviceCommSubscription deviceCommSubscription = subscriptionManager.get(providerID, subscriptionID);
		if(deviceCommSubscription!=null){
			deviceCommSubscription.receiveCommMessage(commMessage);
		}else{
			// When no subscription matches, messages with this ID are dropped instead of queued,
			// so they get no reply.
			if(commMessage.getMessageID() != 1051L){
				objectDispenser.addObject(commMessage);
			}
		}
	}

	/**
	 * Dispenser callback for each queued message. It builds an input message holding the provider
	 * and subscription IDs, subscriber ID -1 and the subscriber's internal device ID, and sends it
	 * from this manager's device ID to that internal device alone. Any exception, including a
	 * failed cast of a non-Message object, ends the call with nothing sent.
	 */
	public void getObject(Object object){
		try{
			Message commMessage=(Message)object;
			long providerID = SubscriptionCommMessages.commMessageGetProviderDeviceID(commMessage);
			int subscriptionID = SubscriptionCommMessages.commMessageGetSubscriptionID(commMessage);
			long subcriberIDInternal = SubscriptionCommMessages.commMessageGetSubscriberInternalDeviceID(commMessage);

			Message cMsg = MessageFactory.createInputMessage(1061L);

			SubscriptionCommMessages.constructCommMessage(cMsg, providerID, subscriptionID, -1, subcriberIDInternal, null);
			SubscriptionCommMessages.sendSpecialCommMessage(getDeviceCommManager().getDeviceID(),
					cMsg,
					1060L,
					new long[]{subcriberIDInternal},
					false);
			System.out.println("SEND END SUBCRIPTION: "+subscriptionID+":"+subcriberIDInternal);


		}catch(Exception e){}
	}

	/**
	 * These property-update hooks do nothing, so every proposed change is accepted, committed or
	 * cancelled without effect.
	 */
	public void preparePropertyUpdate(DeviceProperty[] proposedDeviceProperties) throws Exception {}
	public void commitPropertyUpdate() throws Exception {}
	public void cancelPropertyUpdate() throws Exception {}

}
