package lorlelin.webTop.comm.example.multican;

import lorlelin.service.b.Message;
import lorlelin.webTop.comm.ClientCommSubscription;
import lorlelin.webTop.comm.DeviceCommSubscriber;

public class SubscriptionClient implements Runnable, DeviceCommSubscriber                  {
	private long		providerDeviceID			= 0;
 	private long		subscriberID				= 0;

	/**
	 * initialize runs before the thread starts, so run sees both IDs.
	 */
	public SubscriptionClient(long providerDeviceID, long subscriberID) {
		initialize(providerDeviceID, null, subscriberID);
		new Thread(this).start();
	}



	public void run() {
		// The same message is passed both as the match criteria and as the creation parameters.
		Message 				creatingMessage 				= lorlelin.service.b.MessageFactory.createInputMessage(789L);
		ClientCommSubscription 				clientCommSubscription			= null;


		// Retries once a second, up to 1000000 times, until a subscription is returned; the thread
		// then ends. An exception skips the sleep, so the retry follows at once.
		for (int i = 0; i < 1000000; ++i) {
			try {

				System.out.println("Create sunscription: " + i + ":" + providerDeviceID + ":" + subscriberID);
				clientCommSubscription 			= lorlelin.webTop.comm.CommManager.getClientCommManager().findOrCreateSubscription(this, creatingMessage, creatingMessage);
				if (clientCommSubscription != null) {
					return;
				}
				Thread.currentThread().sleep(1000);
			} catch (Exception e) { e.printStackTrace(); }
		}

	}

	//==========================================================
// Communication Interfaces implementation
// START
//==========================================================
	/**
	 * This function is called when the client
	 *   is intialized. It stores the provider device
	 *   and the subscriber ids.
	 *
	 * <p>
	 * @param    providerDeviceID    the device to subscribe to
	 * @param    parameterStr        the client parameter string
	 * @param    subscriberID        the id of this subscriber
	 *
	 * @return  always true
	 */
	public boolean initialize(long providerDeviceID, String parameterStr, long subscriberID) {
		this.providerDeviceID				= providerDeviceID;
		this.subscriberID					= subscriberID;

		// Always succeeds; the parameter string is not used.
		return true;
	}




	/**
	 * Returns the deviceID of the device to which this subscriber is
	 *   as a client attached to.
	 *
	 * <p>
	 * @return  the provider device id
	 */
	public long getProviderDeviceID() { return providerDeviceID; };



	/**
	 * Get the ID of the client with which this subscription is associated
 	* <p>
	 * @return  the subscriber id
	 */
	public long getSubscriberID() {
		return subscriberID;
	}

	// ----------------------------------------------------------------------------------------------
	//
	// ------------------------ STATUS UPDATE                   --------------------------------------------

	/**
	 * Called when the subscription definition message is updated by the server
	 * <p>
	 * @param sub,    the subscription object to which the messages and notfications are attached.
	 * @param    message    the subscription definition message sent by the server to the client
	 */
	public void processSubscriptionDefinitionMessageUpdate(ClientCommSubscription sub, Message message) {
		// Reads parameter index 3 of the definition message.
		System.out.println("SglDispl (SubsDefinitionMessageUpdate): " + sub.getSubscriptionID() + ":" + message.getParameterString(3));
	}


	/**
	 * Called when a subscription update is received from the server
	 * <p>
	 * @param sub,    the subscription object to which the messages and notfications are attached.
	 * @param    message    the subscription update message sent by the server to the client
	 */
	public void processSubscriptionUpdate(ClientCommSubscription sub, Message message) {
		System.out.println("ClientEx (processSubscriptionUpdate)A: " + sub.getDeviceID() + ":" + message.getParameterString(0));
	}

	/**
	 * Called when a subscription update that expects a reply is received from the server
	 * <p>
	 * @param sub,    the subscription object to which the messages and notfications are attached.
	 * @param    message    the subscription update message sent by the server to the client
	 * @param    responseMessage    the reply to be filled in by the client
	 */
	public void processSubscriptionUpdate(ClientCommSubscription sub, Message message, Message responseMessage) {
		System.out.println("SglDispl (processSubscriptionUpdate)B: " + sub.getSubscriptionID() + ":" + message.getParameterString(0));
		// The reply uses message ID 8001 and echoes the update with a suffix, so "update: 4" is
		// answered with "update: 4-REP".
		responseMessage.setMessageID(8001);
		responseMessage.addParameterString(message.getParameterString(0) + "-REP");
	}


	/**
	 * Allows to notify the client of the on-going communication (socket) changing status to the server
	 * <p>
	 * @param    isConnected    new communication status of the subscriber to the server
	 *
	 * @return  No return paramters
	 */
	public void notifyIsConnected(boolean isConnected) {
		System.out.println("SglDispl (notifyIsConnected): " + isConnected + ":::" + isConnected);
	}



	/**
	 * Allows to notify the client of a status change of the subscription
	 * <p>
	 * @return  No return paramters
	 */
	public void notifySubscriptionStatus(ClientCommSubscription sub, int status) {
		System.out.println("SglDispl (notifySubscriptionStatus): " + sub.getSubscriptionID() + " status: " + status);
	}



//==========================================================
// Communication Interfaces implementation
// SUBSCRIPTION END
//==========================================================
}
