/*
 * Runs a second device process that joins the network and registers under physical ID 20002 with
 * its own connection and can numbers. After that it acts only through callbacks. Like the first
 * device it keeps one lazily created subscription shared by all subscribers. Its subscription
 * service accepts the segment messages UserDisplay sends (a string, an int update number and a
 * byte array) and answers with the update number alone.
 */
package lorlelin.webTop.comm.example.multicanAdhoc;

import lorlelin.communication.client.p;
import lorlelin.service.b.Message;
import lorlelin.webTop.comm.DeviceCommSubscription;
import lorlelin.webTop.comm.CommManager;
import lorlelin.webTop.comm.SharedConstants;
import lorlelin.webTop.comm.SubscriptionHandler;
import lorlelin.webTop.comm.SubscriberKey;

public class Device2 implements SubscriptionHandler {


	/**
	 * USER_DEVICE_ID = PHYSICAL_DEVICE_ID
	 * INTERNAL_DEVICE_ID = -USER_DEVICE_ID
	 */
	public final static long
		PHYSICAL_DEVICE_ID = 20002,
		INTERNAL_DEVICE_ID = -20002;

	/**
	 * Written only by open, so it reads 0 until open is called.
	 */
	private long
		deviceID;
	/**
	 * Shared subscription, null until the first createSubscription call, and accessed only inside
	 * synchronized methods.
	 */
	private DeviceCommSubscription
		deviceCommSubscription = null;


	/**
	 * Same setup as the other device, but with connectionID 202 and canID 200002; User1 opens a
	 * secondary connection with that canID.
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
				connectionID = 202,
				groupID = -1102222,
				canID = 200002,
				authCode = 122211,
				keyID = 1006;

			p labClient = new p(
				ssURL, csAddress, csPort,
				connectionID, groupID, canID, authCode, keyID);

		CommManager.getCommManager().setPrimaryConnection(labClient);
		// The manager gets the negative internal ID while initDevice registers the positive
		// physical ID; User1 maps this pair in its registry.
		CommManager.getCommManager().setDeviceID(INTERNAL_DEVICE_ID);

		}
	}
 
	/**
	 * Registers this object as a device provider
	 * for message subscriptions.
	 */
	private void initDevice() {

		// A failed registration is printed and swallowed, and main simply returns.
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
	 * Keeps the supplied ID and always reports success; parameterStr is ignored.
	 */
	public int open(long deviceID, String parameterStr)
	{
		this.deviceID = deviceID;
		return SharedConstants.CODE_OPEN_SUCCESS;
	}

	public int close()
	{
		return SharedConstants.CODE_CLOSE_SUCCESS;
	}


	public synchronized DeviceCommSubscription getDeviceCommSubscription() {
		return deviceCommSubscription;
	}



	/**
	 * Ignores the criteria: every subscriber receives the one shared subscription once it exists,
	 * and null before that.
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
	 * Only the first call creates the subscription; later callers share it and their creation
	 * messages are not used. The lock stops two concurrent first calls from creating two
	 * subscriptions.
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
		// Reads index 0 as a string and index 1 as a long.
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
		// Expects a string at index 0, an int at index 1 and a byte array at index 2, and logs
		// only the array's length, which is 250,000 for UserDisplay's segments.
		System.out.println("proc Subscription Service 20: " +
				message.getParameterString(0) + ":" +
				message.getParameterInt(1) + ":" +
				message.getParameterByteArray(2).length);

		// The reply has ID 9002 and a single int at index 0 copied from the request's index 1.
		// UserDisplay's Worker reads exactly that index, so update 7 comes back as 7.
		Message returnMessage = lorlelin.service.b.MessageFactory.createOutputMessage(9002L);
		returnMessage.addParameterInt(message.getParameterInt(1));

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

		// The reply has a string naming this device at index 0 and the request's long echoed at
		// index 1; serviceID and the listener are not used.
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


	/********************************************/
	/**********       MAIN         **************/
	/********************************************/

	public static void main(String[] args) {

		// main only sets up and then returns; from then on the device works only through callbacks
		// made by the manager it registered with.
		Device2 device2 = new Device2();
		device2.initNetwork();
		device2.initDevice();

	}
}
