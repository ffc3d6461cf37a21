/*
 * Publisher demo that reports slow subscribers. start() registers a participant, opens a publisher
 * channel, and configures the channel's backlog manager. The threshold comes from a resource
 * value, and the backlog listener prints the names of slow participants. start() then schedules
 * sendMessage on the WorkDistributor and returns, so publishing continues in the background. main
 * then loops over console input, and on "c" sends a synchronous control message to
 * "DesktopCameraSubscriber-A". The static publisherChannel is shared by the scheduled task and the
 * console loop.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.MessageBacklogListener;
import com.priritia.communication.channel.MessageBacklogManager;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestMessageBacklogManager {

	private static final Log log = LogFactory.getLog(TestPublisher.class);
	
	

	private static PublisherChannel publisherChannel = null;
	
	/**
	 * Number of the next message to publish, starting at 1. It sets the payload size and is
	 * changed only by sendMessage.
	 */
	private int messages = 1;

	
	public TestMessageBacklogManager() throws Exception {
	}

	public static void main(String[] arg) throws Exception {
		new TestMessageBacklogManager().start();
		while(true){
			System.out.println("type your words: ");
			String inputString = readInput();
			if(inputString.equals("c")){
				Message message = CommunicationFactory.getSingleton().createMessage();
				message.addAttribute("message", "test control message to subscriber");				
				ParticipantId oneSubscriber = CommunicationFactory.getSingleton()
					.createParticipantId("DesktopCameraSubscriber-A");
				// Any reply returned by sendSyncMessage is ignored here.
				publisherChannel.sendSyncMessage(message, oneSubscriber);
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
    	MessageBacklogManager messagebacklogManager = publisherChannel.getMessagebacklogManager();
    	// The threshold comes from the "priritia4" resource, key MESSAGE_QUEUE_DELAY_SIZE_LIMIT.
    	long messageBacklogThresholdSize = ResourceUtilities.getResourceLong(
    			"priritia4","MESSAGE_QUEUE_DELAY_SIZE_LIMIT");
    	
    	// getMessagebacklogManager can return null. In that case no threshold or listener is set,
    	// but publishing still goes ahead.
    	if(messagebacklogManager != null){
    		messagebacklogManager.setMessageBacklogThresholdSize(messageBacklogThresholdSize);
        	messagebacklogManager.addMessageBacklogListener(new TestMessageBacklogListener());
    	}    	    	
    	
    	this.init();
	}
	
	private void init(){
		Runnable runnable = new Runnable(){

			public void run() {
				TestMessageBacklogManager.this.sendMessage();		
			}};
			// Runs sendMessage repeatedly at a fixed rate on the WorkDistributor singleton,
			// passing the two 5000L values.
			WorkDistributor.getWorkDistributorSingleton().doWorkAtFixedRate(1, runnable, 5000L,
			5000L);
	}
	
	private void sendMessage(){		
		try{		
			Message msg = CommunicationFactory.getSingleton().createMessage();
			// The payload is 100*(messages%5+1) bytes. With messages=1 that is 200 bytes, with 4
			// it is 500, and with 5 it is 100, so sizes cycle 200, 300, 400, 500, 100.
			byte[] content = new byte[100*(messages%5+1)];
			for(int i=0;i<content.length;i++){
				// Every byte is ASCII 'a', so new String(content) gives one character per byte.
				content[i]='a';
			}
			msg.addAttribute("message", "This Video shot "+messages+","+
				new String(content)+" is from publisher Sam's Camera");			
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
	
	/**
	 * Receives a list of ParticipantId objects and prints a timestamp followed by each
	 * participant's name. Exceptions passed to it are only logged.
	 */
	static class TestMessageBacklogListener implements MessageBacklogListener{
		public void handleException(Exception exception) {
			log.error(exception);
		}

		public void receiveMessage(List slowParticipantIds) {
			System.out.println(new Date() + " slow participants:\n");
			Iterator it = slowParticipantIds.iterator();
			while(it.hasNext()){
				ParticipantId pid = (ParticipantId)it.next();
				System.out.println(pid.getName()+"\n");
			}
		}		
	}
	
	/**
	 * Only prints which publisher event occurred.
	 */
	static class TestPublisherListener implements PublisherListener{
		
		public void subscriberAdded(ParticipantId subscriber,Message message) {
			System.out.println("subscriber Added");
		}

		public void subscriberRemoved(ParticipantId subscriber,Message message) {
			System.out.println("subscriber Removed");
		}

		public void receiveSubscriberMessage(Message message) {
			System.out.println("receive Subscriber Message");
		}
		
	}

}
