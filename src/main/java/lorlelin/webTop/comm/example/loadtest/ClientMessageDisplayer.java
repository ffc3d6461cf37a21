/*
 * Acts as the subscriber side of a comm load test. It opens subscriptions through the
 * ClientCommManager singleton and records the ones it creates in a Vector. It then drives existing
 * subscriptions by asking the manager for them again, keyed by providerDeviceID. That ID stays 0
 * until initialize is called, so initialize has to come before getSubscription, unsubscribe,
 * subscribe or sendMessagesToTheDevice. The comm layer calls back into the process and notify
 * methods, which print what arrives. The replying variant also fills in the reply message it is
 * handed.
 */
package lorlelin.webTop.comm.example.loadtest;

import java.util.Vector;

import lorlelin.service.b.Message;
import lorlelin.webTop.comm.ClientCommManager;
import lorlelin.webTop.comm.ClientCommSubscription;
import lorlelin.webTop.comm.DeviceCommSubscriber;

public class ClientMessageDisplayer implements DeviceCommSubscriber{

	private long providerDeviceID;
	private long subscriberID;
	/**
	 * Only ever appended to here; the lookup methods below ask the manager for subscriptions
	 * instead of reading this list.
	 */
	private Vector ClientCommSubscriptions = new Vector();
		
	/**
	 * Builds a five-parameter definition message (int, float, short array, string, string array)
	 * and asks the manager to create a subscription from it. On null it returns false and records
	 * nothing. The fourth parameter, a string, is read back with getParameterString(3), so indexes
	 * count across all parameter types.
	 */
	public boolean createSubscription(){
		
		//define the subscription message parameters...
		Message message = lorlelin.service.b.MessageFactory.createInputMessage();
		message.addParameterInt(1);
		message.addParameterFloat(4.0f);
		message.addParameterShortArray(new short[]{123, 234, 245});
		// The timestamp makes each created subscription's definition string different, so the
		// index 3 printouts can tell them apart.
		message.addParameterString("Test Mess: " + System.currentTimeMillis());
		message.addParameterStringArray(new String[]{"s123", "s234", "s345"});

		//createthe subscription
		ClientCommSubscription clientSubcription = ClientCommManager.getClientCommManager().createSubscription(this, message);
		if (clientSubcription != null){

			ClientCommSubscriptions.addElement(clientSubcription);
			return true;

		}else{

			return false;
		}
	}
	
	/**
	 * Uses the same creation parameters with a fixed string, plus a separate match-criteria
	 * message (a string, then a long) that the manager uses to look for an existing subscription
	 * before creating one. ClientMessageGenerator.findMatchingSubscription prints criteria
	 * parameter 0, here "Model 8 XL".
	 */
	public boolean findOrCreateSubscription(){
		
		//define the subscription message parameters...
		Message creationParametersMessage = lorlelin.service.b.MessageFactory.createInputMessage();
		creationParametersMessage.addParameterInt(1);
		creationParametersMessage.addParameterFloat(4.0f);
		creationParametersMessage.addParameterShortArray(new short[]{123, 234, 245});
		creationParametersMessage.addParameterString("Test Message 1234567890");
		creationParametersMessage.addParameterStringArray(new String[]{"s123", "s234", "s345"});

		Message matchCriteriaMessage = lorlelin.service.b.MessageFactory.createInputMessage();
		matchCriteriaMessage.addParameterString("Model 8 XL");
		matchCriteriaMessage.addParameterLong(8812773L);

		//create the subscription
		ClientCommSubscription clientSubcription = ClientCommManager.getClientCommManager().findOrCreateSubscription(this, matchCriteriaMessage, creationParametersMessage);
		if (clientSubcription != null){

			ClientCommSubscriptions.addElement(clientSubcription);
			return true;

		}else{

			return false;
		}
	}
	
	public void getSubscription(){
		
		// Uses getSubscriptions, while unsubscribe, subscribe and sendMessagesToTheDevice use
		// getCurrentSubscriptions; both are keyed by the provider device ID set in initialize.
		ClientCommSubscription [] subscriptions = ClientCommManager.getClientCommManager().getSubscriptions(this.getProviderDeviceID());
		System.out.println("getSubscription 10: " + subscriptions.length);
		for (int i = 0; i < subscriptions.length; i++){
			
			ClientCommSubscription subscription = subscriptions[i];
			System.out.println("getSubscription 20: " + subscription.getSubscriptionID() + " :: " + subscription.getSubscriptionDefinitionMessage().getParameterString(3));
		}		
	}
	
	public void unsubscribe(){
		
		ClientCommSubscription [] subscriptions = ClientCommManager.getClientCommManager().getCurrentSubscriptions(this.getProviderDeviceID());
		System.out.println("unsubscribe 10: " + subscriptions.length);
		for (int i = 0; i < subscriptions.length; i++){
			
			ClientCommSubscription subscription = subscriptions[i];
			System.out.println("unsubscribe 20: " + subscription.getSubscriptionID());
			// Detaches this subscriber from each current subscription; subscribe below reattaches
			// it to the same lookup result.
			subscription.unsubscribe(this);
		}
	}
	
	public void subscribe(){
		
		ClientCommSubscription [] subscriptions = ClientCommManager.getClientCommManager().getCurrentSubscriptions(this.getProviderDeviceID());
		System.out.println("subscribe 10: " + subscriptions.length);
		for (int i = 0; i < subscriptions.length; i++){
			
			ClientCommSubscription subscription = subscriptions[i];
			System.out.println("subscribe 20: " + subscription.getSubscriptionID());
			subscription.subscribe(this);
		}
	}
	
	/**
	 * For every current subscription, sends one message twice: once on the subscription channel
	 * and once straight to the device.
	 */
	public void sendMessagesToTheDevice(){
		
		ClientCommSubscription [] subscriptions = ClientCommManager.getClientCommManager().getCurrentSubscriptions(this.getProviderDeviceID());
		System.out.println("sendMessagesToTheDevice 10: " + subscriptions.length);
		for (int i = 0; i < subscriptions.length; i++){
			
			ClientCommSubscription subscription = subscriptions[i];
			
			long now = System.currentTimeMillis();
			
			// Message ID 9001 with a string then a long: the layout the generator's process
			// methods read through getParameterString(0) and getParameterLong(1).
			Message message = lorlelin.service.b.MessageFactory.createInputMessage(9001L);
			message.addParameterString("Subscriber Input: " + subscription.getSubscriptionID());
			message.addParameterLong(now);
			 
			Message replyMessage = null;
			
			try{
				
				System.out.println("");
				System.out.println("sendMessagesToTheDevice 30: " + subscription.getSubscriptionID() + ":" + now);
				subscription.sendSubscriptionMessage(message);
				System.out.println("sendMessagesToTheDevice 31: " + subscription.getSubscriptionID() + ":" + now);
				
				System.out.println("");
				System.out.println("sendMessagesToTheDevice 50: " + subscription.getSubscriptionID());
				subscription.sendDeviceMessage(message);
				System.out.println("sendMessagesToTheDevice 51: " + subscription.getSubscriptionID());
				
			}catch (Exception e){
				
				e.printStackTrace();
			}
		}
	}
		
	//********************
	//Access Methods
	//********************
	public boolean initialize(long providerDeviceID, String parameterStr, long subscriberID){
		
		this.providerDeviceID = providerDeviceID;
		this.subscriberID = subscriberID;
		
		return true;
	}
	
	//********************
	//Get Methods
	//********************
	public long getProviderDeviceID(){
		
		return this.providerDeviceID;
	}
	
	public long getSubscriberID(){
		
		return this.subscriberID;
	}
	
	//*****************
	//m implementation
	//*****************
	public void processSubscriptionDefinitionMessageUpdate(ClientCommSubscription subscription, Message subscriptionDefinitionMessage){
		
		// Index 3 is the string slot set by createSubscription and rewritten by the generator's
		// changeSubscriptionDefinitionMessage.
		System.out.println("ClientMessageDisplayer.processSubscriptionUpdate: " + subscription.getSubscriptionID() + ":" + subscriptionDefinitionMessage.getParameterString(3));
	}
	
	public void processSubscriptionUpdate(ClientCommSubscription subscription, Message subscriptionUpdateMessage){
		
		System.out.println("ClientMessageDisplayer.processSubscriptionUpdate: " + subscription.getSubscriptionID() + ":" + subscriptionUpdateMessage.getParameterString(0));
	}
	
	/**
	 * Fills the reply object the caller supplies rather than returning a new one. It sets ID 8001
	 * and appends the incoming first string plus "-REP". For example, "This is CONFIRM msg: 2 for
	 * subscription: 0" becomes "This is CONFIRM msg: 2 for subscription: 0-REP".
	 */
	public void processSubscriptionUpdate(ClientCommSubscription subscription, Message subscriptionUpdateMessage, Message replyMessage){
		
		System.out.println("ClientMessageDisplayer.processSubscriptionUpdate-REP: " + subscription.getSubscriptionID() + ":" + subscriptionUpdateMessage.getParameterString(0));
		
		replyMessage.setMessageID(8001L);
		replyMessage.addParameterString(subscriptionUpdateMessage.getParameterString(0) + "-REP");	
	}
	
	public void notifySubscriptionStatus(ClientCommSubscription subscription, int newStatus){
		
		System.out.println("ClientMessageDisplayer.notifySubscriptionStatus: " + subscription.getSubscriptionID() + " status: " + newStatus);
	}
		
	public void notifyIsConnected(boolean isConnected){
		
		System.out.println("ClientMessageDisplayer.notifyIsConnected: " + isConnected + ":::" + isConnected);
	}
}
