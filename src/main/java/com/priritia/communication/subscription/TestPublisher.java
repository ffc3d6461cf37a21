/*
 * Interactive publisher demo. start() registers a participant, opens the static publisherChannel
 * with a listener and schedules sendMessage on the WorkDistributor. main then reads console
 * commands. "c" sends a synchronous message flagged syncMsg=true to one subscriber and prints any
 * reply. "p" publishes one message to three named subscribers. "x" closes the channel and exits
 * only if no SubscriptionManager remains for the publisher id. The listener replies, through
 * sendResponseMessage, to incoming subscriber messages whose syncMsg attribute is "true".
 */
package com.priritia.communication.subscription;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.MessageBacklogListener;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.util.concurrent.WorkDistributor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestPublisher {

	private static final Log log = LogFactory.getLog(TestPublisher.class);
	
	

	private static PublisherChannel publisherChannel = null;
	
	/**
	 * Number of the next scheduled message, starting at 1. Only sendMessage changes it.
	 */
	private int messages = 1;

	
	public TestPublisher() throws Exception {
	}

	public static void main(String[] arg) throws Exception {
		new TestPublisher().start();
		while(true){
			System.out.println("type your words: ");
			String inputString = readInput();
			if(inputString.equals("c")){
				Message message = CommunicationFactory.getSingleton().createMessage();
				message.addAttribute("message", "test control message to subscriber");
				// This is the same flag receiveSubscriberMessage checks, so a peer running this
				// listener would answer the message.
				message.addAttribute("syncMsg", "true");
				ParticipantId oneSubscriber = CommunicationFactory.getSingleton()
					.createParticipantId("DesktopCameraSubscriber-A");
				// If sendSyncMessage returns a reply, its "message"
				// attribute is printed.
				Message response = publisherChannel.sendSyncMessage(message, oneSubscriber);
				// When sendSyncMessage returns null, nothing is printed.
				if(response != null){
					System.out.println(response.getAttribute("message"));
				}
			}
			// The three command checks are independent. Input that matches none of them just
			// prompts again.
			if(inputString.equals("p")){
				List subscribersParticipantIdList = new ArrayList();
				Message message = CommunicationFactory.getSingleton().createMessage();
				message.addAttribute("message", "test publish message to multiple subscribers");
				ParticipantId firstSubscriber = CommunicationFactory.getSingleton()
					.createParticipantId("DesktopCameraSubscriber-A");
				ParticipantId secondSubscriber = CommunicationFactory.getSingleton()
					.createParticipantId("DesktopCameraSubscriber-B");
				ParticipantId thirdSubscriber = CommunicationFactory.getSingleton()
					.createParticipantId("DesktopCameraSubscriber-C");
				subscribersParticipantIdList.add(firstSubscriber);
				subscribersParticipantIdList.add(secondSubscriber);
				subscribersParticipantIdList.add(thirdSubscriber);
				// This publish overload receives the list of three subscriber ids along with the
				// message.
				publisherChannel.publish(message, subscribersParticipantIdList);
			}
			if(inputString.equals("x")){
				// After close, a null lookup result is taken as success and the process exits.
				// Otherwise a failure is printed and the loop continues.
				publisherChannel.close();
				SubscriptionManager sm = SubscriptionManager.getSubscriptionManager(publisherChannel.getPublisherId());
				if(sm == null){
					System.out.println("publisherChannel.close() operate success!");
					System.exit(0);
				}else{
					System.out.println("publisherChannel.close() operate faile!");
				}
				
			}
		}
	}
		
	private void start() throws Exception{
		CommunicationUtility.initialize();
		LocalParticipant participantsCamera = CommunicationFactory.getSingleton().
    		createLocalParticipant("DesktopCameraPublisher",new Authentication("demouser", "YOUR_PASSWORD"));
    	CommunicationFactory.getSingleton().getParticipantManagerSingleton().
			registerParticipant(participantsCamera);    	
    	publisherChannel = CommunicationFactory.getSingleton().
    		createPublisherChannel(participantsCamera);
    	publisherChannel.addPublisherListener(new TestPublisherListener());
    	this.init();
	}
	
	private void init(){
		Runnable runnable = new Runnable(){

			public void run() {
				TestPublisher.this.sendMessage();		
			}};
			// Schedules sendMessage at a fixed rate with the values 1000L and 800L, so publishing
			// runs alongside the console loop.
			WorkDistributor.getWorkDistributorSingleton().doWorkAtFixedRate(1, runnable, 1000L,
			800L);
	}
	
	private void sendMessage(){		
		try{		
			Message msg = CommunicationFactory.getSingleton().createMessage();
			// Sizes cycle the same way as the counter grows: messages=1 gives 200 bytes, 4 gives
			// 500, and 5 gives 100.
			byte[] content = new byte[100*(messages%5+1)];
			Arrays.fill(content, (byte)'a');
			msg.addAttribute("message", "This Video shot "+messages+","+
				new String(content)+" is from publisher Sam's Camera");		
			// The number is logged before publish, so a logged number may belong to a message
			// whose publish then threw.
			log.info("send messages: "+ messages);
			publisherChannel.publish(msg);
			// The counter advances only after publish succeeds. After a failure, the next run
			// reuses the same number.
			messages++;
		}catch(Exception e){
			log.error("", e);
			e.printStackTrace();
		}
	}
	
	private static String readInput(){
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
	
	static class TestMessageBacklogListener implements MessageBacklogListener{
		public void handleException(Exception exception) {
			log.error(exception);
		}

		/**
		 * Prints a timestamp and then the name of each ParticipantId in the list.
		 */
		public void receiveMessage(List slowParticipantIds) {
			System.out.println(new Date() + " slow participants:\n");
			Iterator it = slowParticipantIds.iterator();
			while(it.hasNext()){
				ParticipantId pid = (ParticipantId)it.next();
				System.out.println(pid.getName()+"\n");
			}
		}		
	}
	
	static class TestPublisherListener implements PublisherListener{
		
		public void subscriberAdded(ParticipantId subscriber,Message message) {
			System.out.println("subscriber Added");
		}

		public void subscriberRemoved(ParticipantId subscriber,Message message) {
			System.out.println("subscriber Removed");
		}

		/**
		 * Every incoming message's "message" attribute is printed. Only messages whose syncMsg is
		 * exactly "true" get a reply.
		 */
		public void receiveSubscriberMessage(Message message) {
		
			System.out.println("receive Subscriber Message:" + message.getAttribute("message"));
			if("true".equals(message.getAttribute("syncMsg"))){
				System.out.println("sendResponseMessage is called");
				Message response = CommunicationFactory.getSingleton()
				.createMessage();
				response.addAttribute("message",
				"I have receive your send message! from pub return message--->" +
				message.getAttribute("message"));				
				// The reply is addressed back to the source of the incoming message.
				response.setDestination(message.getSource());
				// The response is passed to SystemMessageManager.setSystemResponseMessage before
				// sendResponseMessage sends it together with the original message.
				SystemMessageManager.setSystemResponseMessage(response);
				publisherChannel.sendResponseMessage(message, response);
			}
		}
		
	}

}
