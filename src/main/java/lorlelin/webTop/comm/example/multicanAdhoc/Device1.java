/*
 * Runs a device process that joins the communication network, registers under a physical device ID
 * and then serves subscribers. main calls initNetwork, then initDevice, then
 * demoTransmisionProcess, so the connection and internal ID are set before registration and the
 * send loop. At most one DeviceCommSubscription exists per instance: createSubscription makes it
 * on first demand, every subscriber shares it, and the send loop reads it through a synchronized
 * getter. Incoming messages and service calls are logged, and service calls are answered with a
 * reply that echoes the long at index 1.
 */
package lorlelin.webTop.comm.example.multicanAdhoc;

import lorlelin.communication.client.p;
import lorlelin.service.b.Message;
import lorlelin.webTop.comm.DeviceCommSubscription;
import lorlelin.webTop.comm.CommManager;
import lorlelin.webTop.comm.SharedConstants;
import lorlelin.webTop.comm.SubscriptionHandler;
import lorlelin.webTop.comm.SubscriberKey;

/**
 * Implements SubscriptionHandler so that registerDevice, which receives this object, has a target
 * for open and close, subscription lookup and creation, subscriber events and message or service
 * callbacks.
 */
public class Device1 implements SubscriptionHandler {


	/**
	 * USER_DEVICE_ID = PHYSICAL_DEVICE_ID
	 * INTERNAL_DEVICE_ID = -USER_DEVICE_ID
	 */
	public final static long
		PHYSICAL_DEVICE_ID = 20001,
		INTERNAL_DEVICE_ID = -20001;

	/**
	 * Written only by open, so it stays 0 until open is called, and log lines or replies produced
	 * before that show 0.
	 */
	private long
		deviceID;
	/**
	 * Shared subscription, null until the first createSubscription call. It is read and written
	 * only inside synchronized methods, so the send loop and callback threads see the same value.
	 */
	private DeviceCommSubscription
		deviceCommSubscription = null;


	/**
	 * Sets the CommunicationChannel flags and p.communicationMode, builds a p from the server URL,
	 * the local address, port 1901 and the connection, group, can, auth and key numbers, and
	 * installs it as the primary connection. canID 200001 is the value User1 uses for one of its
	 * secondary connections.
	 */
	private void initNetwork() {

		lorlelin.communication.CommunicationChannel.JAGA = false;
		lorlelin.communication.CommunicationChannel.AMAN = true;
		lorlelin.communication.CommunicationChannel.RAIH = false;

		p.communicationMode = 1;
		if(true) {
			String ssURL = "https://server1.example/";
			String csAddress = "127.0.0.1";
			int
				csPort = 1901,
				connectionID = 201,
				groupID = -1102222,
				canID = 200001,
				authCode = 122211,
				keyID = 1006;

			p labClient = new p(
				ssURL, csAddress, csPort,
				connectionID, groupID, canID, authCode, keyID);

		CommManager.getCommManager().setPrimaryConnection(labClient);
		// The manager gets the negative internal ID while initDevice registers the positive
		// physical ID; User1 records this pair in its remote node registry.
		CommManager.getCommManager().setDeviceID(INTERNAL_DEVICE_ID);

		}
	}
 
	/**
	 * Registers this object as a device provider
	 * for message subscriptions.
	 */
	private void initDevice() {

		// A failed registration is printed and swallowed, so main still goes on to the send loop.
		try {
			CommManager.getDeviceCommManager().registerDevice(
				this,
				PHYSICAL_DEVICE_ID,
				"ParamString1001");

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the ID it is given and always reports success; parameterStr is ignored.
	 */
	public int open(long deviceID, String parameterStr)
	{
		this.deviceID = deviceID;
		return SharedConstants.CODE_OPEN_SUCCESS;
	}

	/**
	 * Only reports success; the shared subscription is kept and is not cleared.
	 */
	public int close()
	{
		return SharedConstants.CODE_CLOSE_SUCCESS;
	}


	public synchronized DeviceCommSubscription getDeviceCommSubscription() {
		return deviceCommSubscription;
	}



	/**
	 * The match criteria are ignored. Once the shared subscription exists it is returned to every
	 * subscriber, and before that the result is null.
	 */
	public synchronized DeviceCommSubscription findMatchingSubscription(Message matchCriteriaMessage, SubscriberKey subscriberIdentifier)
	{
		System.out.println("DeviceEx (findMatchingSubscription): " + subscriberIdentifier.subscriberID + ":" + subscriberIdentifier.subsriberInternalID);
		if(deviceCommSubscription != null) {
			return deviceCommSubscription;
		}

		return null;
	}


	/**
	 * Only the first call builds the subscription, from that call's creation message; later calls
	 * get the same object and their messages are not used. Synchronized, so two concurrent first
	 * calls cannot both see null and create two subscriptions.
	 */
	public synchronized DeviceCommSubscription createSubscription(Message creationParamtersMessage, SubscriberKey subscriberIdentifier)
	{
		if(deviceCommSubscription == null) {
			deviceCommSubscription = new DeviceCommSubscription(creationParamtersMessage, this);
		}

		System.out.println("DeviceEx (createSubscription): " + this.deviceID + " - " +
				deviceCommSubscription.getDeviceCommOwner().getDeviceID());

		return deviceCommSubscription;
	}


	/**
	 * Decides whether a subscriber may be added; this example accepts all.
	 */
	public boolean verifySubscriberAdding(
		SubscriberKey subscriberIdentifier,
		DeviceCommSubscription subscription,
		int currentSubscriberCount)
	{
		System.out.println("DeviceEx (verifySubscriberAdding): " + subscriberIdentifier.subscriberID +
				":" + currentSubscriberCount);

		return true;
	}


	public void notifyIsConnected(boolean isConnected) {
		System.out.println("DeviceEx (notifyIsConnected): " + isConnected + " : "+ isConnected + " : "+ isConnected + " : "+ isConnected);
	}

	public void notifySubscriberAdded(
		SubscriberKey subscriberIdentifier,
		DeviceCommSubscription subscription,
		int currentSubscriberCount)
	{
		System.out.println("DeviceEx (notifySubscriberAdded +++): " + subscriberIdentifier.subscriberID + ":" +
			subscriberIdentifier.subsriberInternalID + ":" +
			subscription.getSubscriptionID() + ":" + currentSubscriberCount);
	}

	public void notifySubscriberRemoved(
		SubscriberKey subscriberIdentifier,
		DeviceCommSubscription subscription,
		int currentSubscriberCount)
	{
		System.out.println("DeviceEx (notifySubscriberRemoved ---): " + subscriberIdentifier.subscriberID + ":" +
			subscriberIdentifier.subsriberInternalID + ":" +
			subscription.getSubscriptionID() + ":" + currentSubscriberCount);
	}


	public void processSubscriptionMessage(
		SubscriberKey subscriberIdentifier,
		DeviceCommSubscription subscription,
		Message message)
	{
		// Reads index 0 as a string and index 1 as a long, so senders must use that layout.
		System.out.println("proc Subscription Mess 10: " + subscription.getSubscriptionID()+":"+subscriberIdentifier.subscriberID+":"+subscriberIdentifier.subsriberInternalID);
		System.out.println("proc Subscription Mess 20: " + message.getParameterString(0));
		System.out.println("proc Subscription Mess 30: " + message.getParameterLong(1));

	}


	public Message processSubscriptionService(
		SubscriberKey subscriberIdentifier,
		DeviceCommSubscription subscription,
		Message message)
	{
		System.out.println("proc Subscription Service 10: " + this.getDeviceID()+":"+subscription.getSubscriptionID()+":"+subscriberIdentifier.subscriberID+":"+subscriberIdentifier.subsriberInternalID);
		System.out.println("proc Subscription Service 20: " + message.getParameterString(0));
		System.out.println("proc Subscription Service 30: " + message.getParameterLong(1));

		// The reply has ID 9002, the string "Reply from " plus this device's ID at index 0, and
		// the caller's long at index 1. For example, an incoming long of 42 comes back as 42 at
		// index 1.
		Message returnMessage = lorlelin.service.b.MessageFactory.createOutputMessage(9002L);
		returnMessage.addParameterString("Reply from " + this.getDeviceID());
		returnMessage.addParameterLong(message.getParameterLong(1));

		return returnMessage;
	}

	public void processMessage(long subsriberInternalID, Message message) {
		System.out.println("proc Device Mess 10: " + subsriberInternalID);
		System.out.println("proc Device Mess 20: " + message.getParameterString(0));
		System.out.println("proc Device Mess 30: " + message.getParameterLong(1));

	}

	public Message processService(long callerID, long serviceID, Message message, lorlelin.service.b.UpdateMessageListener updateMessageListener)
	{
		System.out.println("proc Device Service 10: " + this.getDeviceID()+":"+callerID);
		System.out.println("proc Device Service 20: " + message.getParameterString(0));
		System.out.println("proc Device Service 30: " + message.getParameterLong(1));

		// Same reply layout as processSubscriptionService, but built with no explicit message ID;
		// serviceID and updateMessageListener are not used.
		Message returnMessage = lorlelin.service.b.MessageFactory.createOutputMessage();
		returnMessage.addParameterString("Reply from " + this.getDeviceID());
		returnMessage.addParameterLong(message.getParameterLong(1));

		return returnMessage;
	}


	public long getDeviceID()
	{
		return deviceID;
	}


	/**
	 * The property update hooks do nothing and never throw.
	 */
	public void preparePropertyUpdate(lorlelin.service.device.DeviceProperty[] updatedProperties) throws Exception
	{}

	public void commitPropertyUpdate() throws Exception
	{}

	public void cancelPropertyUpdate() throws Exception
	{}


	/**
	 * Runs on main's thread for up to 10,000,000 rounds, 200 ms apart. Each round reads the shared
	 * subscription and, if it exists, sends an update with ID 80808080 holding the round number as
	 * a string and the 200,000-byte payload. Rounds before any subscriber arrives only sleep.
	 */
	public void demoTransmisionProcess() {

		DeviceCommSubscription deviceCommSubscription = null;
		Message updateMessage = null;

		//Repeatedly send a subscription update carrying a fixed payload.
		byte[] payload = new byte[200000];
		for(int i=0; i<payload.length; i++) {
			payload[i] = 8;
		}

		for(int i=0; i<10000000; i++) {
			try {
				deviceCommSubscription = getDeviceCommSubscription();
				if(deviceCommSubscription != null) {
					updateMessage = lorlelin.service.b.MessageFactory.createInputMessage(80808080L);
					updateMessage.addParameterString("update: " + i);
					updateMessage.addParameterByteArray(payload);
					System.out.println("Send subscription update: " + i);
					deviceCommSubscription.sendSubscriptionUpdateMessage(updateMessage);
				}

				// An exception in any round is printed and the loop goes on, so one failed send
				// does not end the stream.
				Thread.currentThread().sleep(200);

			} catch(Exception e) {
				e.printStackTrace();
			}
		}

	}

	/********************************************/
	/**********       MAIN         **************/
	/********************************************/

	public static void main(String[] args) {

		Device1 device1 = new Device1();
		device1.initNetwork();
		device1.initDevice();
		device1.demoTransmisionProcess();

	}
}
