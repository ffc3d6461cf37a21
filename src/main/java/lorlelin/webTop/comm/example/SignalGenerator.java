package lorlelin.webTop.comm.example;

import java.util.Vector;

import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.Message;
import lorlelin.webTop.comm.DeviceCommSubscription;
import lorlelin.webTop.comm.SharedConstants;
import lorlelin.webTop.comm.SubscriberKey;
import lorlelin.webTop.comm.DeviceCommManager;

// Provides Signal values for messages
public class SignalGenerator implements Runnable, lorlelin.webTop.comm.SubscriptionHandler
{
	/**
	 * Stays -1 until open() stores the real device ID; run() and the service calls look up
	 * subscriptions by this value.
	 */
	private long deviceID = -1;

	/**
	 * Filled only by createSubscription(); run() waits on its size before sending anything.
	 */
	private Vector deviceCommSubscriptions = new Vector(5, 5);

	public SignalGenerator()
	{
		// The thread starts in the constructor, so run() polls until the first subscription is
		// created.
		new Thread(this).start();
	}

	// Thread process
	public void run()
	{
		Thread.currentThread();

		
		
		try
		{
			// Wait for some subscriber to be active
			while (deviceCommSubscriptions.size() == 0)
			{
				// Polls every 1 ms until createSubscription() has added an entry; no updates go
				// out before that.
				Thread.sleep(1);
			}
			
			// 30000 rounds at 200 ms apart run for about 6000 s, roughly 100 minutes.
			for (int i = 1; i <= 30000; i++)
			{
				System.out.println("  RUN ----- RUN ----- RUN ----- RUN RUN RUN RUN RUN: " + i
					+ " size:" + deviceCommSubscriptions.size()
					+ " :" + DeviceCommManager.getDeviceCommManager().getIsConnected());
					
				// Sends to the manager's current subscriptions for this device, not to the local
				// vector.
				distributeSignalValuesConfirm(i);

				Thread.sleep(200);
			}
			
			// End all subscriptions
			DeviceCommSubscription[] deviceCommSubscriptions = DeviceCommManager.getDeviceCommManager().getSubscriptions(deviceID);

			// After the last round, every subscription of the device is ended.
			for (int i = 0; i < deviceCommSubscriptions.length; i++)
			{
				deviceCommSubscriptions[i].endSubscription();
			}
		}
		catch (Exception e)
		{
			// Any exception ends the whole loop; no further updates are sent.
			System.out.println("Error in SignalGenerator Run LOOP: " + e);
			e.printStackTrace();
		}
		
		
	}

	// Send to all device subscribers a new SubscriptionDefinitionMessage
	private void changeSubscriptionDefinitionMessage(int i)
	{
	  	DeviceCommSubscription[] deviceCommSubscriptions = DeviceCommManager.getDeviceCommManager().getSubscriptions(getDeviceID());

		for (int j = 0; j < deviceCommSubscriptions.length; j++)
		{
		    long start = System.currentTimeMillis();
			DeviceCommSubscription deviceCommSubscription = deviceCommSubscriptions[j];			
			
			Message subDefMessage = deviceCommSubscription.getSubscriptionDefinitionMessage();
			System.out.println("changeSeubcriptionDefinitionMessage 10: " + j + ": " + i + ": " + subDefMessage.getParameterString(3) +
			": " + (System.currentTimeMillis() - start));
			
			subDefMessage.setParameterString("TEST MESSAGE HELLO: " + i, 3);
			
			try
			{
				System.out.println("changeSeubcriptionDefinitionMessage 20: " + j + ": " + i + ": " + subDefMessage.getParameterString(3) +
				": " + (System.currentTimeMillis() - start));
				
				deviceCommSubscription.setSubscriptionDefinitionMessage(subDefMessage);

				System.out.println("changeSeubcriptionDefinitionMessage 30: " + j + ": " + i + ": " + subDefMessage.getParameterString(3) +
				": " + (System.currentTimeMillis() - start));
				
			}
			catch (Exception e)
			{
				System.out.println("Error in changeSeubcriptionDefinitionMessage: " + e);
				e.printStackTrace();
			}
		}
	}

	// Send to all device subscribers a new subscription update message
	private void distributeSignalValuesConfirm(int i)
	{
	  	DeviceCommSubscription[] deviceCommSubscriptions = DeviceCommManager.getDeviceCommManager().getSubscriptions(getDeviceID());

		// A 300000-byte payload of 8s is rebuilt on each call and shared by all subscribers of
		// that round.
		byte[] bytes = new byte[300000];
		for (int q = 0; q < bytes.length; q++) bytes[q] = 8;
		
		for (int j = 0; j < deviceCommSubscriptions.length; j++)
		{
		    long start = System.currentTimeMillis();
			DeviceCommSubscription deviceCommSubscription = deviceCommSubscriptions[j];

			// Each subscriber gets its own message, with its index j and the round i in the text.
			Message updateMessage = MessageFactory.createInputMessage();
			updateMessage.addParameterString(" *Update (CFRM) " + j + ": " + i + ": " + bytes.length);
			// Sine of the current time in milliseconds, so the value varies between calls in [-1,
			// 1].
			updateMessage.addParameterFloat((float)(Math.sin(System.currentTimeMillis())));
			updateMessage.addParameterByteArray(bytes);

			try
			{
				System.out.println("callSubscriptionUpdateService 10: " + j + ": " + i + 
				": " + (System.currentTimeMillis() - start));
				
				Message[] replyMessage = null;
				// A confirmed call; each returned reply is logged by ID, type and first string
				// parameter.
				replyMessage = deviceCommSubscription.callSubscriptionUpdateService(updateMessage);
				System.out.println("callSubscriptionUpdateService 20: " + j + ": " + i + 
				": " + (System.currentTimeMillis() - start));
				
				for(int q = 0; q < replyMessage.length; ++q)
				{
					Message reply = replyMessage[q];
					System.out.println("callSubscriptionUpdateService 31: " + q + ": " + i + ": " + reply.getMessageID() + " type: " + reply.getMessageType());
					System.out.println("callSubscriptionUpdateService 32: " + q + ": " + i + ": " + reply.getParameterString(0));
				}
				
			}
			catch (Exception e)
			{
				// A failure for one subscriber is logged, and the loop goes on with the next one.
				System.out.println("Error in distributeSignalValues: " + e);
				e.printStackTrace();
			}
		}
	}

	
	// Send to all device subscribers a new subscription update message
	private void distributeSignalValuesUnconfirm(int i)
	{
		byte[] bytes = new byte[200000];
		for (int q = 0; q < bytes.length; q++) bytes[q] = 8;
		
		for (int j = 0; j < deviceCommSubscriptions.size(); j++)
		{
		    long start = System.currentTimeMillis();
			DeviceCommSubscription deviceCommSubscription = (DeviceCommSubscription)deviceCommSubscriptions.elementAt(j);

			Message updateMessage = MessageFactory.createInputMessage();
			updateMessage.addParameterString(" *Update " + j + ": " + i + ": " + bytes.length);
			updateMessage.addParameterFloat((float)(Math.sin(System.currentTimeMillis())));
			updateMessage.addParameterByteArray(bytes);
						
			try
			{
				deviceCommSubscription.sendSubscriptionUpdateMessage(updateMessage);
				System.out.println("distributeSignalValues: " + j + ": " + i + ": " + (System.currentTimeMillis() - start));
			}
			catch (Exception e)
			{
				System.out.println("Error in distributeSignalValues: " + e);
				e.printStackTrace();
			}
		}
	}


	/**
	 * Signal Generator Initialization method
	 * 
	 * @param deviceID The Device ID that this signal generator is working for 
	 * @param parameterString The CDR string for this device
	 * 
	 * @return Status code
	 */
	public int open(long deviceID, String parameterString)
	{
		// Store the deviceID
		this.deviceID = deviceID;
		
		// Always reports 1; only the device ID is kept, and the parameter string is ignored.
		return SharedConstants.CODE_OPEN_SUCCESS;
	}

	/**
	 * Frees all in use resources...DeviceCommManager will tear down all
	 * subscriptions and call this to allow us to free any resources
	 * that we are using
	 * 
	 * @return Status code
	 */
	public int close()
	{
		// Always returns 20 and frees nothing.
		return SharedConstants.CODE_CLOSE_SUCCESS;
	}

	/**
	 * Locates a reusable existing subscription?  If matching subscription not found, 
	 * returns null
	 * 
	 * @param matchingParametersMessage Message to match to subscription
	 * @param subscriberID Identifier that identifies the subscriber
	 * 
	 * @return The matching subscription
	 */
	public DeviceCommSubscription findMatchingSubscription(Message matchingParametersMessage, SubscriberKey subscriberID)
	{
		System.out.println("SignalGenerator (findMatchingSubscription): " + matchingParametersMessage.getParameterString(0));
		
	  	DeviceCommSubscription[] deviceCommSubscriptions = DeviceCommManager.getDeviceCommManager().getSubscriptions(this.deviceID);
	  	
	  	for (int i = 0; i < deviceCommSubscriptions.length; i ++)
	  	{
	  		System.out.println(" DeviceCommSubsrption existed: " + deviceCommSubscriptions[i].getSubscriptionID());
	  	}
	  	
	  	// Returns the first existing subscription whatever the message holds, so subscribers of
	  	// this device share one subscription.
	  	if (deviceCommSubscriptions.length > 0)
	  	    return deviceCommSubscriptions[0];
	  	else
	  	    return null;
	}

	/**
	 * Creates the subscription.
	 * 
	 * @param creationParamtersMessage Message used to create subscription
	 * @param subscriberID Subscriber identifier
	 * 
	 * @return The newly creates subscription
	 */
	public DeviceCommSubscription createSubscription(Message creationParamtersMessage, SubscriberKey subscriberID)
	{
		// This generator is the owner. Adding the subscription to the vector below releases the
		// wait in run().
		DeviceCommSubscription newSubscription = new DeviceCommSubscription(creationParamtersMessage, this);
		// Index 3 is the string parameter in the message SubscriptionCreator builds (int, float,
		// short array, string, string array).
		System.out.println("SignalGenerator (createSubscription): " + this.deviceID +
		" - " + newSubscription.getDeviceCommOwner().getDeviceID() +
		" : " + creationParamtersMessage.getParameterString(3));
		
        // Adding this subscription to the collection of managed subscriptions , for the demo
		deviceCommSubscriptions.addElement(newSubscription);
		
		
		return newSubscription; 
	}

	/**
	 * Called by the Device Comm Manager to verify that a new subscriber can
	 * be added at this time
	 * 
	 * @param subscriberID Identifies the subscriber
	 * @param subcription The subscription to be added to
	 * @param currentSubscriberCount The current number of subscribers
	 * 
	 * @return True if the add is allowed, false otherwise
	 */
	public boolean verifySubscriberAdding(SubscriberKey subscriberID, DeviceCommSubscription subcription, int currentSubscriberCount)
	{
		System.out.println("SignalGenerator (verifySubscriberAdding): " + subscriberID.subscriberID + ":" + currentSubscriberCount);
		
		// Always accepts; there is no limit on the subscriber count.
		return true;
	}
	
	/**
	 * Notification that new subscriber has been added to the subscription
	 * 
	 * @param subscriberID Identifies the subscriber
	 * @param subcription The subscription that was added to
	 * @param currentSubscriberCount The current number of subscribers - [1..maxnumber]
	 */
	public void notifySubscriberAdded(SubscriberKey subscriberID, DeviceCommSubscription subcription,
			int currentSubscriberCount)
	{
		System.out.println("SignalGenerator (notifySubscriberAdded +++): " + subscriberID.subscriberID +
		":" + subscriberID.subsriberInternalID +
		":" + subcription.getSubscriptionID() +
		":" + currentSubscriberCount);
	}

	/**
	 * Notificatoin that a subscriber has been removed from the subscription
	 * 
	 * @param subscriberID Identifies the subscriber
	 * @param subcription The subscription removed from
	 * @param currentSubscriberCount The current number of subscribers
	 */
	public void notifySubscriberRemoved(SubscriberKey subscriberID, DeviceCommSubscription subcription,
			int currentSubscriberCount)
	{
		System.out.println("SignalGenerator (notifySubscriberRemoved ---): " + subscriberID.subscriberID +
		":" + subscriberID.subsriberInternalID +
		":" + subcription.getSubscriptionID() +
		":" + currentSubscriberCount);
	}

	/**
	 * Called by the Comm Manager to notify that the connection status of the device
	 * 
	 * @param isConnected The new status
	 */
	public void notifyIsConnected(boolean isConnected)
	{
		System.out.println("SignalGenerator (notifyIsConnected): " + isConnected + " : " + isConnected + " : " + isConnected + " : " + isConnected);
	}

	/**
	 * Handle a subscription message
	 * 
	 * @param subscriberID Identifies the subscriber passed if the message came from a subscriber
	 * or null if from the generator
	 * @param subscription The subscription for the message
	 * @param updateMessage The update message
	 */
	public void processSubscriptionMessage(SubscriberKey subscriberID,
			DeviceCommSubscription subscription, Message updateMessage)
	{
		System.out.println("proc Subscription Mess 10: " + subscription.getSubscriptionID() +
		":" + subscriberID.subscriberID +
		":" + subscriberID.subsriberInternalID);

		System.out.println("proc Subscription Mess 20: " + updateMessage.getParameterString(0));
		// Index 1 is read as a long, which matches SubscriptionCaller's message (string, then
		// timestamp).
		System.out.println("proc Subscription Mess 30: " + updateMessage.getParameterLong(1));
		
	}

	
	/**
	 * Handle a subscription service request message
	 * 
	 * @param subscriberID Identifies the subscriber passed if the message came from a subscriber
	 * or null if from the generator
	 * @param subscription The subscription
	 * @param serviceMessage The service request
	 * 
	 * @return The reply message
	 */
	public Message processSubscriptionService(SubscriberKey subscriberID,
			DeviceCommSubscription subscription, Message serviceMessage)
	{
		System.out.println("proc Subscription Service 10: " + getDeviceID() +
		":" + subscription.getSubscriptionID() +
		":" + subscriberID.subscriberID +
		":" + subscriberID.subsriberInternalID);

		System.out.println("proc Subscription Service 20: " + serviceMessage.getParameterString(0));
		System.out.println("proc Subscription Service 30: " + serviceMessage.getParameterLong(1));
		
		
		// Fabricate a simple reply
		Message returnMessage = MessageFactory.createOutputMessage(lorlelin.webTop.comm.example.DemoConstants.OUTOUT_MESSAGE_ID1);
		// The reply carries OUTOUT_MESSAGE_ID1, the ID SubscriptionCaller checks for, and echoes
		// the caller's long parameter 1.
		returnMessage.addParameterString("Reply from " + getDeviceID());
		returnMessage.addParameterLong(serviceMessage.getParameterLong(1));

		return returnMessage;
	}

	/**
	 * Handle an unconfirmed non-subscription message
	 * 
	 * @param fromClientCommSubscriberID Identifies the caller of the message
	 * if client sent message or null if device sent message
	 * @param updateMessage The message
	 */
	public void processMessage(long fromClientCommSubscriberID,
			Message updateMessage)
	{
		System.out.println("proc Device Mess 10: " + fromClientCommSubscriberID);

		System.out.println("proc Device Mess 20: " + updateMessage.getParameterString(0));
		System.out.println("proc Device Mess 30: " + updateMessage.getParameterLong(1));
		
	}

	
	/**
	 * Handle a non-subscription service request message
	 * 
	 * @param fromClientCommSubscriberID Identifies the caller of the message
	 * if client sent message or null if device sent message
	 * @param serviceUpdateMessageID 
	 * @param serviceMessage The service request
	 * @param serviceUpdateMessageListener Send update messages using this to the caller
	 * 
	 * @return The reply message
	 */
	public Message processService(long fromClientCommSubscriberID,
			long serviceUpdateMessageID, Message serviceMessage, lorlelin.service.b.UpdateMessageListener serviceUpdateMessageListener)
	{
		System.out.println("proc Device Service 10: " + getDeviceID() + ":" + fromClientCommSubscriberID);

		System.out.println("proc Device Service 20: " + serviceMessage.getParameterString(0));
		System.out.println("proc Device Service 30: " + serviceMessage.getParameterLong(1));
		
		
		// Fabricate a simple reply
		Message returnMessage = MessageFactory.createOutputMessage();
		// Unlike the subscription service, this reply is created without a message ID; parameter 1
		// is echoed the same way.
		returnMessage.addParameterString("Reply from " + getDeviceID());
		returnMessage.addParameterLong(serviceMessage.getParameterLong(1));

		return returnMessage;
	}

	/**
	 * Returns the Device ID
	 * 
	 * @return The Device ID
	 */
	public long getDeviceID()
	{
		return deviceID;
	}
	
	/**
	 * Processes a property update based on settings in the passed in properties
	 *
	 * @param properties An array of properties to prepare updating
	 */
	public void preparePropertyUpdate(lorlelin.service.device.DeviceProperty[] properties) throws Exception
	{
	}

	/**
	 * Commit the property update. All properties previously prepared will
	 * be available to be read.
	 *
	 */
	public void commitPropertyUpdate() throws Exception
	{
	}

	/**
	 * Rollback the property update. The update failed for one of the properties
	 * so all settings made in the preparePropertyUpdate method should be undone
	 */
	public void cancelPropertyUpdate() throws Exception
	{
	}
}
