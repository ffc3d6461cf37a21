package lorlelin.webTop.comm.example.multican;

import lorlelin.service.b.Message;
import lorlelin.webTop.comm.SharedConstants;
import lorlelin.webTop.comm.SubscriberKey;

/**
 * Demonstrate a device operation
 *   componet. it includes startup
 *   process, operation execution for
 *   processing the device operations.
 *
 */

public class DeviceEx implements Runnable, lorlelin.webTop.comm.SubscriptionHandler {
	/**
	 * Stays -1 until open is called.
	 */
	private long						deviceID						= -1;
	/**
	 * A single subscription shared by all subscribers. It is created lazily in createSubscription
	 * and only read or written through synchronized methods.
	 */
	private lorlelin.webTop.comm.DeviceCommSubscription				deviceCommSubscription			= null;


//==========================================================
// Communication Interfaces implementation
// START
//==========================================================
	/**
	 * This function is called when the device
	 *   is intialized. It starts the thread that
	 *   sends the subscription updates.
	 *
	 * <p>
	 * @param   deviceID        the id of this device
	 * @param   parametersStr   the device parameter string
	 *
	 * @return  always 1
	 */
	public int open(long deviceID, String parametersStr) {
		// Stored before the thread starts, so the new thread sees the assigned value.
		this.deviceID					= deviceID;
		// Every call to open starts another update thread, so opening twice gives two threads
		// sending updates.
		new Thread(this).start();
		return SharedConstants.CODE_OPEN_SUCCESS;
	}

	/**
	 * This function is called by the communication component
	 *   while closing down the overall application.
	 *
	 * <p>
	 * @return  always 20
	 */
	public int close() { return SharedConstants.CODE_CLOSE_SUCCESS; }


	// ----------------------------------------------------------------------------------------------
	//
	// ------------------------                        --------------------------------------------

	/**
	 * This function is called by the communication component e.g.
	 *   device lib to retrieve the subscription for device updates.
	 * <p>
	 * @return  the device subscription, or null if none was created yet
	 */
	public synchronized lorlelin.webTop.comm.DeviceCommSubscription getDeviceCommSubscription() {
		// synchronized so the update thread sees the reference that createSubscription assigns.
		return deviceCommSubscription;
	}


	// ----------------------------------------------------------------------------------------------
	//
	// ------------------------ SUBSCRIPTION                   --------------------------------------------

	/**
	 * This function is called by the the communicaiotn componet e.g.
	 *   device lib to retrieve the subscription for a clients subscription
	 *   request.
	 * <p>
	 * @param    matchCriteriaMessage        message to be verified for creating a new subscription
	 * @param    subscriberIdentifier        identifier for the subscriber to be verified for creating a new subscription
	 *
	 * @return  if successful    --> Subscription for the given device
	 *          IF failed        --> null
	 */
	public synchronized lorlelin.webTop.comm.DeviceCommSubscription findMatchingSubscription(Message matchCriteriaMessage, SubscriberKey subscriberIdentifier) {
		// Neither the match criteria nor the subscriber are checked. Any caller gets the shared
		// subscription once it exists, and null before that.
		System.out.println("DeviceEx (findMatchingSubscription): " + subscriberIdentifier.subscriberID + ":" + subscriberIdentifier.subsriberInternalID);
		// for multicast subscription, there is one peer subscription for all clients
		if (deviceCommSubscription != null) {
			return deviceCommSubscription;
		}
		return null;
	}



	/**
	 * This function is called by the the communicaiotn componet e.g.
	 *   device lib to create a new subscription for a given device.
	 *   A single subscription is shared by all subscribers.
	 * <p>
	 * @param    creationParamtersMessage    message for creatin a new subscription
	 * @param    subscriberIdentifier        identifier for the subscriber to be verified for creating a new subscription
	 *
	 * @return  the subscription for the given device
	 */
	public synchronized lorlelin.webTop.comm.DeviceCommSubscription createSubscription(Message creationParamtersMessage, SubscriberKey subscriberIdentifier) {
		// create new subscription
		if (deviceCommSubscription == null) {
			// The first caller's creation message defines the subscription; creation messages from
			// later callers are ignored.
			deviceCommSubscription				= new lorlelin.webTop.comm.DeviceCommSubscription(creationParamtersMessage, this);
		}
		// Prints this device's ID next to the owner's ID recorded in the subscription, so the two
		// can be compared.
		System.out.println("DeviceEx (createSubscription): " + deviceID + " - " + deviceCommSubscription.getDeviceCommOwner().getDeviceID());

		return deviceCommSubscription;
	}



	/**
	 * This function is called by the the communicaiotn componet e.g.
	 *   device lib to vefify if an subcriber can be added for a
	 *   given subscription. The implementing class always returns
	 *   true as no limitations are imposed on the number of allowed
	 *   subscribers
	 * <p>
	 * @param        subscriberIdentifier        identifier for the subscriber to be verified for corrsponding subscription
	 * @param        subscription                the subscription to which the subscriber is related.
	 * @param        currentSubscriberCount      the number of subscribers actually in the device subscription
	 *
	 * @return  always true
	 */
	public boolean verifySubscriberAdding(SubscriberKey subscriberIdentifier, lorlelin.webTop.comm.DeviceCommSubscription subscription, int currentSubscriberCount) {
		System.out.println("DeviceEx (verifySubscriberAdding): " + subscriberIdentifier.subscriberID + ":" + currentSubscriberCount);
		// Returning false here would refuse the subscriber; the count is only logged.
		return true; // do not limit the number of subscribers
	}



	/**
	 * This function is called by the the communicaiotn componet e.g.
	 *   device lib to notify the device of its connection status.
	 *
	 * <p>
	 * @param    isDeviceConnected    notifies whether the device is connected to a CANServer
	 */
	public void notifyIsConnected(boolean isDeviceConnected) {
		// The same flag is printed four times.
		System.out.println("DeviceEx (notifyIsConnected): " + isDeviceConnected + " : " + isDeviceConnected + " : " + isDeviceConnected+ " : " + isDeviceConnected);
	}


	/**
	 * This function is called by the the communicaiotn componet e.g.
	 *   device lib to notify the device that a subscriber was added.
	 *
	 * <p>
	 * @param    subscriberIdentifier       identifier of the subscriber added
	 * @param    subscription               the subscription to which the subscriber was added
	 * @param    currentSubscriberCount     the number of subscribers in the subscription
	 */
	public void notifySubscriberAdded(SubscriberKey subscriberIdentifier, lorlelin.webTop.comm.DeviceCommSubscription subscription, int currentSubscriberCount) {
		System.out.println("DeviceEx (notifySubscriberAdded +++): " + subscriberIdentifier.subscriberID + ":" + subscriberIdentifier.subsriberInternalID + ":" +  subscription.getSubscriptionID() + ":" + currentSubscriberCount);
	}


	/**
	 * This function is called by the the communicaiotn componet e.g.
	 *   device lib to notify the device that a subscriber was removed.
	 *
	 * <p>
	 * @param    subscriberIdentifier       identifier of the subscriber removed
	 * @param    subscription               the subscription from which the subscriber was removed
	 * @param    currentSubscriberCount     the number of subscribers in the subscription
	 */
	public void notifySubscriberRemoved(SubscriberKey subscriberIdentifier, lorlelin.webTop.comm.DeviceCommSubscription subscription, int currentSubscriberCount) {
		System.out.println("DeviceEx (notifySubscriberRemoved ---): " + subscriberIdentifier.subscriberID + ":" + subscriberIdentifier.subsriberInternalID +  ":" + subscription.getSubscriptionID() + ":" + currentSubscriberCount);
	}


	// ----------------------------------------------------------------------------------------------
	//
	// ------------------------ SUBSCRIPTION MESSAGE PROCESSSING --------------------------------------------

	/**
	 * This function is called by the the communicaiotn componet e.g.
	 *   device lib to process an message from a subscriber of this device.
	 * <p>
	 * @param    subscriberIdentifier                    identifier of the subscriber who sent the message
	 * @param    subscription                            subscription used by the subscriber to talk with the device
	 * @param    message                                 message sent by the subscriber
	 */
	public void processSubscriptionMessage(SubscriberKey subscriberIdentifier, lorlelin.webTop.comm.DeviceCommSubscription subscription, Message message) {
		System.out.println("proc Subscription Mess 10: " + subscription.getSubscriptionID() + ":" + subscriberIdentifier.subscriberID + ":" + subscriberIdentifier.subsriberInternalID);
		System.out.println("proc Subscription Mess 20: " + message.getParameterString(0));
		// The message is expected to carry a string at index 0 and a long at index 1.
		System.out.println("proc Subscription Mess 30: " + message.getParameterLong(1));
	}


	/**
	 * This function is called by the the communicaiotn componet e.g.
	 *   device lib to process an service of an subscriber of this device.
	 * <p>
	 * @param    subscriberIdentifier                    identifier of the subscriber who called the service
	 * @param    subscription                            subscription used by the subscriber to talk with the device
	 * @param    message                                 service message sent by the subscriber
	 *
	 * @return   the reply message
	 */
	public Message processSubscriptionService(SubscriberKey subscriberIdentifier, lorlelin.webTop.comm.DeviceCommSubscription subscription, Message message) {
		System.out.println("proc Subscription Service 10: " + getDeviceID() + ":" + subscription.getSubscriptionID() + ":" + subscriberIdentifier.subscriberID + ":" + subscriberIdentifier.subsriberInternalID);
		System.out.println("proc Subscription Service 20: " + message.getParameterString(0));
		System.out.println("proc Subscription Service 30: " + message.getParameterLong(1));


		// The reply carries message ID 9002, a string naming this device, and the caller's long
		// from index 1 echoed back.
		Message				returnMessage				= lorlelin.service.b.MessageFactory.createOutputMessage(9002L);
		returnMessage.addParameterString("Reply from " + getDeviceID());
		returnMessage.addParameterLong(message.getParameterLong(1));
		return returnMessage;
	}


	// ----------------------------------------------------------------------------------------------
	//
	// ------------------------ MESSAGE PROCESSSING                 --------------------------------------------

	/**
	 * This function is called by the the communicaiotn componet e.g.
	 *   device lib to process an message sent to this device.
	 * <p>
	 * @param    subsriberInternalID                     internal identifier of the sender
	 * @param    message                                 the message sent by the client
	 *
	 * @return   No return values
	 */
	public void processMessage(long subsriberInternalID, Message message) {
		System.out.println("proc Device Mess 10: " + subsriberInternalID);
		System.out.println("proc Device Mess 20: " + message.getParameterString(0));
		System.out.println("proc Device Mess 30: " + message.getParameterLong(1));
	}


	/**
	 * This function is called by the the communication component e.g.
	 *   device lib to process an service call to this device.
	 * <p>
	 * @param    callerID                                ID of the caller of that device service
	 * @param    serviceID                               service to be called at the device
	 * @param    message                                 service message sent by the caller
	 * @param    updateMessageListener                   listener that allows to provide message updates
	 *
	 * @return   the reply message
	 */
	public Message processService(long callerID, long serviceID, Message message, lorlelin.service.b.UpdateMessageListener updateMessageListener) {
		System.out.println("proc Device Service 10: " + getDeviceID() + ":" + callerID);
		System.out.println("proc Device Service 20: " + message.getParameterString(0));
		System.out.println("proc Device Service 30: " + message.getParameterLong(1));


		// Unlike the subscription service reply, no message ID is given here.
		Message				returnMessage				= lorlelin.service.b.MessageFactory.createOutputMessage();
		returnMessage.addParameterString("Reply from " + getDeviceID());
		returnMessage.addParameterLong(message.getParameterLong(1));
		return returnMessage;
    }


	public long getDeviceID() {
		return deviceID;
	}

	// ----------------------------------------------------------------------------------------------
	//
	// ------------------------ STATUS UPDATE                   --------------------------------------------
	// not used
	public void preparePropertyUpdate(lorlelin.service.device.DeviceProperty[] properties) throws Exception {};

	/**
	 * Property updates are accepted and ignored.
	 */
	public void commitPropertyUpdate() throws Exception {};

	public void cancelPropertyUpdate() throws Exception {};



//==========================================================
// Communication Interfaces implementation
// END
//==========================================================




	public void run () {
		// This local shadows the field. The field is read through the synchronized getter on each
		// round.
		lorlelin.webTop.comm.DeviceCommSubscription	deviceCommSubscription		= null;
		Message 						updateMessage				= null;

		// Runs up to 10000000 rounds, one per second. The counter keeps advancing before a
		// subscription exists, so if the subscription appears after about 5 s, the first update
		// sent reads "update: 5".
		for (int i = 0; i < 10000000; ++i) {
			try {
				deviceCommSubscription				= getDeviceCommSubscription();
				if (deviceCommSubscription != null) {
					// Each round builds a fresh message with ID 80808080.
					updateMessage						= lorlelin.service.b.MessageFactory.createInputMessage(80808080L);
					updateMessage.addParameterString("update: " + i);
					System.out.println("Send sunbscription update: " + i);
					deviceCommSubscription.sendSubscriptionUpdateMessage(updateMessage);
				}

				// An exception from the send skips this sleep, so the next round starts
				// immediately.
				Thread.currentThread().sleep(1000);
			} catch (Exception e) { e.printStackTrace(); }
		}
	}
}
