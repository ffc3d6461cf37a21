/*
 * Console demo of a publisher: it creates and registers a local participant, opens a publisher
 * channel, and attaches a listener that records the most recently added subscriber. init schedules
 * a publish of a padded text message through WorkDistributor, and the main loop reads console
 * lines, sending an asynchronous control message to the recorded subscriber when the input is "c".
 */
package com.priritia.communication.subscription;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.concurrent.WorkDistributor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestASynMessagePublisher {
	
	private final static Log log = LogFactory.getLog(TestPublisher.class);
	
	/**
	 * Static so that the nested listener and the instance methods share the channel and the target
	 * subscriber.
	 */
	private static PublisherChannel publisherChannel = null;
	
	
	private static ParticipantId oneSubscriber = null;
	
	/**
	 * Numbers the published messages and picks their padding length; it advances only after a
	 * successful publish.
	 */
	private int messages = 1;
	
	public TestASynMessagePublisher() throws Exception {
	}
	
	public static void main(String[] arg) throws Exception {
		TestASynMessagePublisher test = new TestASynMessagePublisher();
		test.start();
	}
	
	private void start() throws Exception{
		CommunicationUtility.initialize();
		LocalParticipant participantsCamera = CommunicationFactory.getSingleton()
						.createLocalParticipant("DesktopCameraPublisher", 
								new Authentication("test_user", "PASSWORD_PLACEHOLDER"));
		CommunicationFactory.getSingleton().getParticipantManagerSingleton()
								.registerParticipant(participantsCamera);
		publisherChannel = CommunicationFactory.getSingleton()
				.createPublisherChannel(participantsCamera);
		publisherChannel.addPublisherListener(new TestPublisherListener());
		
		
		this.init();
		// The loop never ends; only "c" triggers an action, and any other input is read and
		// ignored.
		while(true) {
			System.out.println("Please input control message:[c],[x]");
    		String inputString = readInput();
        	if(inputString.equals("c")) {
        		doASynMessage();
        	} 
		}
	}
	
	private synchronized void doASynMessage() throws Exception{
		Message message = CommunicationFactory.getSingleton().createMessage();
		message.addAttribute("message", "test control message to subscriber");
		message.addAttribute(SubscriptionConstants.ATTRIBUTE_PUBLISHER_CONTROL_MSG, "KaKa");
		publisherChannel.sendASyncMessage(message, oneSubscriber);
	}	
	
	private void init() {
		Runnable r = new Runnable() {
			public void run() {
				sendMessage();
			}
		};
		// Runs sendMessage repeatedly at a fixed rate on the shared WorkDistributor, with 5000
		// passed for both timing arguments.
		WorkDistributor.getWorkDistributorSingleton().doWorkAtFixedRate( 1, r ,
				5000, 5000 );
		
	}

	private void sendMessage() {
		try {
			Message msg = CommunicationFactory.getSingleton().createMessage();
			// The length cycles in steps of 100: messages 1 gives 200 bytes, 4 gives 500, and 5
			// wraps to 100; every byte is 'a'.
			byte[] content = new byte[100 * ((messages % 5) + 1)];
			for(int i = 0; i < content.length; i++) {
				content[i] = 'a';
			}
			
			msg.addAttribute("message", "This Video shot "+ messages + ","
					+ new String(content) + " is from publisher Sample Camera");
			publisherChannel.publish(msg);
			// If publish throws, the counter stays the same, so the next run reuses the same shot
			// number and size.
			messages++;
		} catch (Exception e) {
			log.error("", e);
			e.printStackTrace();
		}
	}
	
	private static String readInput()
	{
		// Builds a new reader over System.in on each call; a read failure ends the whole process
		// with status 1.
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
	    String userName = null;

	    try {
	    	userName = br.readLine();
	    } catch (IOException ioe) {
	    	System.out.println("IO error trying to read your name!");
	    	System.exit(1);
	    }
		return userName;
	}

	static class TestPublisherListener implements PublisherListener{

		public void subscriberAdded(ParticipantId subscriber, Message message) {
			// Each new subscriber overwrites the previous one, so control messages go to the one
			// added last.
			oneSubscriber = subscriber;
			System.out.println("subscriber Added");
		}

		public void subscriberRemoved(ParticipantId subscriber, Message message) {
			System.out.println("subscriber Removed");
		}

		public void receiveSubscriberMessage(Message requestMessage) {
			System.out.println("receive Subscriber Message");
			String constrolMessage = requestMessage.getStringAttribute(
					SubscriptionConstants.ATTRIBUTE_SUBSCRIBER_CONTROL_MSG);
			// Prints the control value only when it equals the fixed literal; otherwise it prints
			// the whole request.
			if("PPBB".equals(constrolMessage)) {
				System.out.println("control message:"+constrolMessage);
			} else{
				System.out.println("unknown control message:"+requestMessage);
			}
		}
		
	}
}
