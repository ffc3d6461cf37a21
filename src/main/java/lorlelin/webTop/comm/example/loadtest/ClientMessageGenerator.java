/*
 * Acts as the device side of the load test and as its subscription handler. Constructing it stores
 * the settings and starts a thread running run(). That thread waits until enough subscribers have
 * joined, sends messageCount messages spaced messageFrequency milliseconds apart, then ends every
 * subscription for the device. The comm layer calls open, which sets deviceID, and
 * createSubscription, which appends to the deviceCommSubscriptions Vector that the thread polls.
 * The two threads share that Vector. Confirmed sends and the final cleanup look subscriptions up
 * by deviceID, while unconfirmed sends walk the Vector. The process callbacks log each message,
 * and the service ones return a reply.
 */
package lorlelin.webTop.comm.example.loadtest;

import java.util.Random;
import java.util.Vector;

import lorlelin.service.b.Message;
import lorlelin.webTop.comm.DeviceCommSubscription;
import lorlelin.webTop.comm.SharedConstants;
import lorlelin.webTop.comm.SubscriptionHandler;
import lorlelin.webTop.comm.SubscriberKey;
import lorlelin.webTop.comm.DeviceCommManager;

public class ClientMessageGenerator implements Runnable, SubscriptionHandler {

	/**
	 * Stays -1 until open is called; the manager lookups in run and its helpers use it.
	 */
	private long deviceID = -1;
	private int messageCount = -1;
	private boolean messageConfirmation = false;
	private int messageSize = -1;
	private int messageFrequency = -1;
	private int numberOfSubscribers = -1;
	/**
	 * Vector with initial capacity 5, growing by 5. It is written by createSubscription on the
	 * comm layer's side and read by the run thread; each Vector call is synchronized on its own.
	 */
	private Vector deviceCommSubscriptions = new Vector(5,5);
	
	public ClientMessageGenerator(int msgCount, boolean msgConfirm, int msgSize, int msgFreq, int numSubs){
		this.messageCount = msgCount;
		this.messageConfirmation = msgConfirm;
		this.messageSize = msgSize;
		this.messageFrequency = msgFreq;
		this.numberOfSubscribers = numSubs;
		
		// All fields are assigned before start, so the new thread sees them; open may still be
		// called after the thread is already running.
		new Thread(this).start();
	}
	
	public void run(){
		
		Random rand = new Random();
		// One random payload of messageSize bytes is reused for every message. A negative size
		// throws here, outside the try, and ends the thread.
		byte[] msgdata = new byte[messageSize];
		rand.nextBytes(msgdata);
		
		Thread thr = Thread.currentThread();
		
		try{
			
			//Wait for the correct subscription count...
			boolean keepRun = true;
			while (keepRun){
				
				// The count restarts on each pass and sums subscriber identifiers over every
				// created subscription. With subscriptions holding 3 and 2 subscribers and a
				// target of 5, it reaches 5 and the loop stops after one more 1 s sleep. While the
				// Vector is empty, keepRun never changes, even for a target of 0 or less.
				int count = 0;
				for (int i = 0; i < deviceCommSubscriptions.size(); i++){
					DeviceCommSubscription deviceCommSubscription = (DeviceCommSubscription)deviceCommSubscriptions.elementAt(i);
					count += deviceCommSubscription.getSubscriberIdentifiers().length;
					if (count >= this.numberOfSubscribers){
						keepRun = false;
					}
				}
				Thread.sleep(1000);
			}
			
			//Additional wait period...
			Thread.sleep(3000);
			
			//Distribute the messages
			for (int i = 1; i <= messageCount; i++){
				
				// The loop runs for i from 1 to messageCount inclusive, so a count of 0 or less
				// sends nothing.
				if (messageConfirmation){
					
					this.distributeMessagesConfirm(i, msgdata);
					
				}else{
					
					this.distributeMessagesUnconfirm(i, msgdata);
				}
				
				// It sleeps after every message, including the last. A negative frequency makes
				// Thread.sleep throw IllegalArgumentException, which is caught below and skips the
				// cleanup step.
				Thread.sleep(messageFrequency);
			}
			
			//Unsubscribe with the end...
			DeviceCommSubscription [] deviceCommSubscriptions = DeviceCommManager.getDeviceCommManager().getSubscriptions(deviceID);
			for (int i = 0; i < deviceCommSubscriptions.length; i++){
				DeviceCommSubscription deviceCommSubscription = deviceCommSubscriptions[i]; 
				deviceCommSubscription.endSubscription();
			}

		}catch (Exception e){
			System.out.println("Error in ClientMessageGenerator Run LOOP: " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * For each device subscription, it reads the definition message, overwrites the string at
	 * index 3 with "TEST MESSAGE HELLO: <index>", and writes it back. Index 3 is the slot
	 * ClientMessageDisplayer fills and prints.
	 */
	private void changeSubscriptionDefinitionMessage(int index){

		DeviceCommSubscription [] deviceCommSubscriptionsArray = DeviceCommManager.getDeviceCommManager().getSubscriptions(this.getDeviceID());
		
		for (int i = 0; i < deviceCommSubscriptionsArray.length; i++){
			
			long now = System.currentTimeMillis();
			
			//get handler...
			DeviceCommSubscription deviceCommSubscription = deviceCommSubscriptionsArray[i];

			//get the subscription definition message
			Message subDefMessage = deviceCommSubscription.getSubscriptionDefinitionMessage();
			System.out.println("changeSeubcriptionDefinitionMessage 10: " + i + ": " + index + ": " + subDefMessage.getParameterString(3) + ": " + (System.currentTimeMillis() - now));

			//change the parameter n the message
			subDefMessage.setParameterString("TEST MESSAGE HELLO: " + index, 3);
			
			//update the handler message with the new definition
			try{
				System.out.println("changeSeubcriptionDefinitionMessage 20: " + i + ": " + index + ": " + subDefMessage.getParameterString(3)+ ": " + (System.currentTimeMillis() - now));
				deviceCommSubscription.setSubscriptionDefinitionMessage(subDefMessage);
				System.out.println("changeSeubcriptionDefinitionMessage 30: " + i + ": " + index + ": " + subDefMessage.getParameterString(3)+ ": " + (System.currentTimeMillis() - now));
			}catch (Exception msgEx){
				
				System.out.println("Error in changeSeubcriptionDefinitionMessage: " + msgEx);
				msgEx.printStackTrace();
			}
		}
	}
	
	/**
	 * Each subscription gets its own message (a text, a float, the shared payload) sent through
	 * callSubscriptionUpdateService. The returned array of replies is printed with ID, type and
	 * first string. A failure on one subscription is logged, and the others still get their
	 * message.
	 */
	private void distributeMessagesConfirm(int index, byte[] msgdata){
		
		DeviceCommSubscription [] deviceCommSubscriptionsArray = DeviceCommManager.getDeviceCommManager().getSubscriptions(getDeviceID());
		
		//send the main message to subscribers...
		for (int i = 0; i < deviceCommSubscriptionsArray.length; i++){
			
			long now = System.currentTimeMillis();
			
			//get handler...
			DeviceCommSubscription deviceCommSubscription = deviceCommSubscriptionsArray[i];

			//create the message
			Message msg = lorlelin.service.b.MessageFactory.createInputMessage();
			msg.addParameterString("This is CONFIRM msg: " + index + " for subscription: " + i);
			// The sine of the current millisecond time always lies within [-1, 1], giving a
			// changing float per message.
			msg.addParameterFloat((float)Math.sin(System.currentTimeMillis()));
			msg.addParameterByteArray(msgdata);
			
			//confirm delivery
			try{
				
				SubscriberKey [] subscribers = deviceCommSubscription.getSubscriberIdentifiers();
				System.out.println("distributeMessagesConfirm 10: msg: " + index + " #subscribers: " + subscribers.length + " elapsed: " + (System.currentTimeMillis() - now));

				Message [] replyMessage = null;
				replyMessage = deviceCommSubscription.callSubscriptionUpdateService(msg);
				System.out.println("distributeMessagesConfirm 20: msg: " + index + " #subscribers: " + subscribers.length + " elapsed: " + (System.currentTimeMillis() - now));

				for (int j = 0; j < replyMessage.length; j++){
					Message reply = replyMessage[j];
					System.out.println("distributeMessagesConfirm 30: reply: " + j + " to msg: " + index + " replyID: " + reply.getMessageID() + " replyType: " + reply.getMessageType() + " replyParamString: " + reply.getParameterString(0));
				}
				
			}catch (Exception msgEx){
				
				System.out.println("Error in distributeMessagesConfirm: " + msgEx);
				msgEx.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Walks the Vector of subscriptions this handler created, not the manager's list, and sends
	 * with no replies expected.
	 */
	private void distributeMessagesUnconfirm(int index, byte[] msgdata){
		
		//send the main message...
		for (int i = 0; i < deviceCommSubscriptions.size(); i++){
			
			long now = System.currentTimeMillis();
			
			//get handler...
			DeviceCommSubscription deviceCommSubscription = (DeviceCommSubscription)deviceCommSubscriptions.elementAt(i);

			//create the message
			Message msg = lorlelin.service.b.MessageFactory.createInputMessage();
			msg.addParameterString("This is UNCONFIRM msg: " + index + " for subscription: " + i);
			msg.addParameterFloat((float)Math.sin(System.currentTimeMillis()));
			msg.addParameterByteArray(msgdata);
			
			//send without delivery confirmation
			try{
				
				deviceCommSubscription.sendSubscriptionUpdateMessage(msg);
				
				// The subscriber count is read after the send, so it reflects subscribers at that
				// moment.
				SubscriberKey [] subscribers = deviceCommSubscription.getSubscriberIdentifiers();
				System.out.println("distributeMessagesUnconfirm: msg: " + index + " #subscribers: " + subscribers.length + " elapsed: " + (System.currentTimeMillis() - now));
				
			}catch (Exception msgEx){
				
				System.out.println("Error in distributeMessagesUnconfirm: " + msgEx);
				msgEx.printStackTrace();
			}
		}
	}
	
	//************************
	//Device Related Methods
	//************************
	public int open(long deviceID, String parameterStr){
		
		this.deviceID = deviceID;
		
		return SharedConstants.CODE_OPEN_SUCCESS;
	}
	
	public int close(){
		
		return SharedConstants.CODE_CLOSE_SUCCESS;
	}
	
	/**
	 * The criteria are only printed, never compared. The first subscription the manager holds for
	 * deviceID is returned, or null when there is none.
	 */
	public DeviceCommSubscription findMatchingSubscription(Message matchCriteriaMessage, SubscriberKey subscriberIdentifier){
		
		System.out.println("ClientMessageGenerator (findMatchingSubscription): " + matchCriteriaMessage.getParameterString(0));
		
		DeviceCommSubscription [] deviceCommSubscriptions = DeviceCommManager.getDeviceCommManager().getSubscriptions(deviceID); 
		for (int i = 0; i < deviceCommSubscriptions.length; i++){
			
			System.out.println(" DeviceCommSubsrption existed: " + deviceCommSubscriptions[i].getSubscriptionID());
		}

		if (deviceCommSubscriptions.length > 0){
			return deviceCommSubscriptions[0];
			
		}else{
			return null;
		}
	}
	
	public DeviceCommSubscription createSubscription(Message creationParamtersMessage, SubscriberKey subscriberIdentifier){
		
		// The new subscription is given this handler as its owner; the log line reads deviceID
		// back through getDeviceCommOwner.
		DeviceCommSubscription newSubscription = new DeviceCommSubscription(creationParamtersMessage, this);
		
		System.out.println("ClientMessageGenerator (createSubscription): " + deviceID + " - " + newSubscription.getDeviceCommOwner().getDeviceID() + " : " + creationParamtersMessage.getParameterString(3));
		
		// Adding here is what lets run's subscriber-count wait finish.
		this.deviceCommSubscriptions.addElement(newSubscription);
		
		return newSubscription;
	}

	/**
	 * Accepts every subscriber without checking the count.
	 */
	public boolean verifySubscriberAdding(SubscriberKey subscriberIdentifier, DeviceCommSubscription subscription, int currentSubscriberCount){
		
		System.out.println("ClientMessageGenerator (verifySubscriberAdding): " + subscriberIdentifier.subscriberID + ":" + currentSubscriberCount);
		
		return true;
	}
	
	public void notifyIsConnected(boolean isConnected){

		System.out.println("ClientMessageGenerator (notifyIsConnected): " + isConnected + " : " + isConnected + " : " + isConnected + " : " + isConnected);
	}
	
	public void notifySubscriberAdded(SubscriberKey subscriberIdentifier, DeviceCommSubscription subscription, int currentSubscriberCount){
		
		System.out.println("ClientMessageGenerator (notifySubscriberAdded +++): " + subscriberIdentifier.subscriberID + ":" + subscriberIdentifier.subsriberInternalID  + ":" + subscription.getSubscriptionID() + ":" + currentSubscriberCount);
	}
	
	public void notifySubscriberRemoved(SubscriberKey subscriberIdentifier, DeviceCommSubscription subscription, int currentSubscriberCount){
		
		System.out.println("ClientMessageGenerator (notifySubscriberRemoved ---): " + subscriberIdentifier.subscriberID + ":" + subscriberIdentifier.subsriberInternalID + ":" + subscription.getSubscriptionID() + ":" + currentSubscriberCount);
	}
	
	public void processSubscriptionMessage(SubscriberKey subscriberIdentifier, DeviceCommSubscription subscription, Message message){

		System.out.println("proc Subscription Mess 10: " + subscription.getSubscriptionID() + ":" + subscriberIdentifier.subscriberID  + ":" + subscriberIdentifier.subsriberInternalID);
		System.out.println("proc Subscription Mess 20: " + message.getParameterString(0));
		System.out.println("proc Subscription Mess 30: " + message.getParameterLong(1));
	}
	
	/**
	 * Reads a string then a long, as in ClientMessageDisplayer's 9001 messages. It answers with an
	 * output message of ID 9002 that echoes the long, for example the sender's timestamp.
	 */
	public Message processSubscriptionService(SubscriberKey subscriberIdentifier, DeviceCommSubscription subscription, Message message){
		
		System.out.println("proc Subscription Service 10: " + this.getDeviceID() + ":" + subscription.getSubscriptionID() + ":" + subscriberIdentifier.subscriberID  + ":" + subscriberIdentifier.subsriberInternalID);
		System.out.println("proc Subscription Service 20: " + message.getParameterString(0));
		System.out.println("proc Subscription Service 30: " + message.getParameterLong(1));
		
		Message returnMessage = lorlelin.service.b.MessageFactory.createOutputMessage(9002L);
		
		returnMessage.addParameterString("Reply from " + this.getDeviceID());
		returnMessage.addParameterLong(message.getParameterLong(1));
		
		return returnMessage;
	}
	
	public void processMessage(long subsriberInternalID, Message message){
	
		System.out.println("proc Device Mess 10: " + subsriberInternalID);
		System.out.println("proc Device Mess 20: " + message.getParameterString(0));
		System.out.println("proc Device Mess 30: " + message.getParameterLong(1));
	}
	
	/**
	 * Works like processSubscriptionService, but the reply message is created without an ID;
	 * serviceID and updateMessageListener are not read.
	 */
	public Message processService(long callerID, long serviceID, Message message, lorlelin.service.b.UpdateMessageListener updateMessageListener){

		System.out.println("proc Device Service 10: " + this.getDeviceID() + ":" + callerID);
		System.out.println("proc Device Service 20: " + message.getParameterString(0));
		System.out.println("proc Device Service 30: " + message.getParameterLong(1));
		
		Message returnMessage = lorlelin.service.b.MessageFactory.createOutputMessage();
		
		returnMessage.addParameterString("Reply from " + this.getDeviceID());
		returnMessage.addParameterLong(message.getParameterLong(1));
		
		return returnMessage;
	}
	
	/**
	 * The property update hooks do nothing and never throw.
	 */
	public void preparePropertyUpdate(lorlelin.service.device.DeviceProperty[] updatedProperties) throws Exception{}
	public void commitPropertyUpdate() throws Exception{}
	public void cancelPropertyUpdate() throws Exception{}
	
	//---------------
	// Get Methods
	//---------------
	public long getDeviceID(){
		return this.deviceID;
	}
}
