/*
 * Console publisher that registers a local participant and opens a publisher channel. It adds one
 * fixed subscriber id on the publisher side and then publishes to that subscriber in a loop with
 * no exit. Only an exception thrown from publish ends start() and main.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;

public class TestFakePublisher {

	private static PublisherChannel publisherChannel = null;
	private static final String USER_NAME = "testuser";
	private static final String USER_PASSWOED = "YOUR_PASSWORD";
	private static final String SUB_PARTICIPANT_ID = "U364076-RA-0A0A020C:011D9477715F:4C33:0054C4AD-10.10.2.12-388189";  
	
	/**
	 * This id is created when the object is constructed, which happens before
	 * CommunicationUtility.initialize() runs in start().
	 */
	ParticipantId sub = CommunicationFactory.getSingleton().
			createParticipantId(SUB_PARTICIPANT_ID);
	
	public TestFakePublisher() throws Exception {
	}

	public static void main(String[] arg) throws Exception {
		new TestFakePublisher().start();		
	}
		
	private void start() throws Exception{
		CommunicationUtility.initialize();
		LocalParticipant participantsCamera = CommunicationFactory.getSingleton().
    		createLocalParticipant("TestSecurityPublisher",new Authentication(USER_NAME, USER_PASSWOED));
		
		// Prints the id the factory assigned to the new participant.
		System.out.println("ParticipantId="+participantsCamera.getParticipantId());
    	CommunicationFactory.getSingleton().getParticipantManagerSingleton().
			registerParticipant(participantsCamera);    	
    	publisherChannel = CommunicationFactory.getSingleton().
    		createPublisherChannel(participantsCamera);
    	publisherChannel.addPublisherListener(new TestPublisherListener());
    	// The subscriber is attached directly by the publisher, without a subscription request
    	// from the subscriber.
    	publisherChannel.addSubscriber(sub);
    	while(true){
    		doPublishMessage();
    	}
	}

	
	/**
	 * Each message carries the integer MESSAGE_ID 99588 and is addressed to sub through
	 * setDestination before it is published.
	 */
	private synchronized void doPublishMessage()throws Exception{
		Message message = CommunicationFactory.getSingleton().createMessage();
		message.addAttribute("MESSAGE_ID",99588);
		message.setDestination(sub);		
		publisherChannel.publish(message);
	}
	
	/**
	 * Prints on subscriber add and remove, and ignores messages sent by subscribers.
	 */
	static class TestPublisherListener implements PublisherListener{
		
		public void subscriberAdded(ParticipantId subscriber,Message message) {	
			System.out.println("subscriber Added");
		}

		public void subscriberRemoved(ParticipantId subscriber,Message message) {
			System.out.println("subscriber Removed");
		}

		public void receiveSubscriberMessage(Message message) {
			
		}
		
	}
	

}
