/*
 * Console subscriber that sets up the communication layer, subscribes to one fixed publisher
 * participant, and then lets the user send control messages to it. start() puts a freshly
 * generated routing agent id into the config and initializes the communication layer. It then
 * registers a local participant, builds a subscriber channel with a listener and starts the
 * subscription. After that it loops on console input until "x" or end of input stops the
 * subscription. Incoming messages reach the program only through TestSubscriberListener.
 * doASyhcMessage relies on the static channel and participantsCamera, which only start() assigns.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class TestASynMessageSubscriber {

	private static SubscriberChannel subscriberChannel;
	
	private LocalParticipant subscriber;
	
	private ParticipantId participantsCamera;
	
	public static void main(String[] args) throws Exception {
		new TestASynMessageSubscriber().start();
		// Exits the JVM once start() returns, even if other threads are still running.
		System.exit(0);
	}
	
	private void start() throws Exception{
		Map configs = new HashMap();
		configs.put("RoutingAgentId", CommunicationUtility.createRoutingAgentId());
		// Initialization runs before any CommunicationFactory call below.
		CommunicationUtility.initialize(configs);
		
		subscriber = CommunicationFactory.getSingleton().createLocalParticipant("DesktopCameraSubscriber",new Authentication("demouser", "YOUR_PASSWORD"));
    	// The participant is registered before a channel is created from it.
    	CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(subscriber);
    	subscriberChannel = CommunicationFactory.getSingleton().createSubscriberChannel(subscriber);
    	// The listener is attached before startSubscription, so it is in place when the
    	// subscription begins.
    	subscriberChannel.addSubscriberListener(new TestSubscriberListener());
    	
    	participantsCamera = CommunicationFactory.getSingleton().createParticipantId("U621067-RA-C0A82E01:0120C68C2E69:AA08:016897B2-192.168.46.1");		
		Message message = CommunicationFactory.getSingleton().createMessage();
		String publisherId = "";
		message.addAttribute("PublisherID", publisherId);
		// The same message, with PublisherID set to an empty string, is passed again to
		// stopSubscription when the loop ends.
		subscriberChannel.startSubscription(participantsCamera, message);
		
		while(true){
			System.out.println("Please input control message:[c],[x]");
			String input = readInput();
			if("c".equals(input)){
				doASyhcMessage();
			}else if(input == null || "x".equals(input)){
				subscriberChannel.stopSubscription(participantsCamera, message);
				return;
			}
		}
		
	}

	/**
	 * Builds a new message on each call with a PublisherID and a SubscriberControlMessage
	 * attribute, and sends it asynchronously to participantsCamera.
	 */
	private synchronized void doASyhcMessage() throws Exception{
		Message message = CommunicationFactory.getSingleton().createMessage();
		String publisherId = "";
		message.addAttribute("PublisherID", publisherId);				
		message.addAttribute("SubscriberControlMessage", "PPBB");
		subscriberChannel.sendASyncMessage(message, participantsCamera);
	}

	private static String readInput(){
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String content = null;
		try {
		  content = br.readLine();
		} catch (IOException ioe) {
		  System.out.println("IO error trying to read");
		  // A read failure ends the whole process with status 1.
		  System.exit(1);
		}	
		return content;
	}

	/**
	 * A message with a PublisherControlMessage attribute counts as a control message: "KaKa" is
	 * printed as known, and any other value prints the whole message as unknown. Any other message
	 * has its "message" attribute printed and is kept in currentMsg. getMessage therefore returns
	 * the latest such message, or null if none has arrived.
	 */
	static class TestSubscriberListener implements SubscriberListener{
		
		public Message currentMsg;
		
		public Message getMessage(){
			return currentMsg;
		}
		
		public void subscriptionClosed() {
					
		}
		
		public void receiveMessage(Message message) {
			if(message.getAttribute("PublisherControlMessage") != null){
				String constrolMessage = message.getStringAttribute("PublisherControlMessage");
				if("KaKa".equals(constrolMessage)){
					System.out.println("control message:" + constrolMessage);
				}else{
					System.out.println("unknown control message:"+ message);
				}
			}else{
				System.out.println("Video started I can see, here is the first shot ::" + message.getAttribute("message"));
				currentMsg = message;
			}
		}
		
		public void handleException(Exception exception) {
		
		}	
	}
}
