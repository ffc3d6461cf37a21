/*
 * Sends scripted messages over one channel from many threads at once and checks that they all come
 * back. setUp starts communication, builds the script and opens a channel from a local participant
 * to a participant id of the same name, with this object listening on that id, so each send
 * returns to receiveMessage. testMultiThreadSendMessage starts one MessageSender thread per
 * iteration; each thread takes the next script entry through the synchronized readInput and sends
 * it. tearDown waits, closes the channel and asserts on the counters and received payloads. main
 * calls setUp, the test and tearDown in that order.
 */
package com.priritia.communication.channel;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.channelProcessor.MockCompressionObject;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.exception.PririTiaTimeoutException;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class TestMultiThreadChannelCommunication implements MessageListener{

	private List contents = null;
	private List revMessages = null;
	private int msgIndex = 0;
	private long sendTime = 0;
	private Channel channel = null;
	
	/**
	 * Number of sender threads started, and one more than the number of 100-character bulk entries
	 * in the script.
	 */
	private int totalIteration = 100;

	/**
	 * Count sends and receipts across threads; tearDown requires receipts to be at least the
	 * number of sends.
	 */
	private AtomicLong atomicSndCount = null;
	private AtomicLong atomicRcvCount = null;

	protected void setUp() throws Exception {

		revMessages = new ArrayList();
		contents = new ArrayList();

		atomicSndCount = new AtomicLong(0);
		atomicRcvCount = new AtomicLong(0);

		CommunicationInitializer.startForUnitTest(null, 100000);
		try {
			CommunicationInitializer.waitForConnection(1000 * 10); // wait for
																	// 10
																	// seconds
		} catch (PririTiaTimeoutException ex) {
			Assert.fail(ex.toString());
		}
		String rid = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId().getName();
		contents.add("P-" + rid.substring(3));   // get friend name to init
													// channel
		contents.add("hello");
		contents.add("how are you");

		// Script layout: index 0 is the user name, 1 "hello", 2 "how are you", 3 to 101 the 99
		// bulk strings, then four replies and "x" at 106, 107 entries in all.
		for(int i = 1; i < totalIteration; i++){
			byte[] byteData = new byte[100];
			for(int j = 0; j < byteData.length; j++)
				byteData[j] = 'a';
			contents.add(new String(byteData));
		}
		contents.add("yes");
		contents.add("ok");
		contents.add("very good");
		contents.add("I will do it");
		contents.add("x");
		
		initChannel();
	}

	protected void tearDown() throws Exception {
	
		closeChannel();	

		// With 100 sender threads, entries 1 to 100 are taken and msgIndex ends at 101, so
		// sendCount is 100 and the loop checks entries 1 to 99. The bulk entries are identical, so
		// each of those checks passes if any one copy arrived.
		int sendCount = msgIndex - 1;
		System.out.println("sent " + atomicSndCount.longValue() + " messages, got "
				+ atomicRcvCount.longValue() + " messages.");
		Assert.assertTrue(atomicRcvCount.longValue() >= atomicSndCount.longValue());
		// every sent message (index 0 is the user name) must have been received
		for (int i = 1; i < sendCount; i++) {
			Assert.assertTrue(revMessages.contains(contents.get(i)));
		}
		
		if(null != contents)
			contents.clear();
		if(null != revMessages)
			revMessages.clear();
		
	}
	
	private void initChannel() throws Exception{

		try {
			ChannelManager cm = CommunicationFactory.getSingleton().getChannelManagerSingleton();

			String userName = readInput();
			LocalParticipant user = CommunicationFactory
					.getSingleton().createLocalParticipant(
							userName,
							new Authentication());
			CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(user);

			try {
				Thread.sleep(200);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The friend id uses the user's own name, so the channel loops back to the sender.
			ParticipantId friend = CommunicationFactory.getSingleton().createParticipantId(userName);

			channel = CommunicationFactory.getSingleton()
					.createChannel(user, friend);
			try {
				Thread.sleep(300);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The listener is on the user's own id, matching the loop-back channel.
			cm.addMessageListener(user.getParticipantId(), this);
		} catch (Exception exception) {
			exception.printStackTrace();
			Assert.fail(exception.toString());
		}

	}
	
	public void sendMessage(){
		try {
		
			String msg = readInput();
			Message message = CommunicationFactory.getSingleton().createMessage();

			MockCompressionObject obj = null;

			if ("binary".equals(msg)) {
				obj = new MockCompressionObject(218,
						"we will load a binary file", 1080,
						false, "IPMSG.exe");
				message.addAttribute("message", obj);
			} else if ("text".equals(msg)) {
				obj = new MockCompressionObject(55518,
						"we will load a text file",
						1050, true, "parallelintro.txt");
				message.addAttribute("message", obj);
			} else if ("mp3".equals(msg)) {
				obj = new MockCompressionObject(14458,
						"we will load a mp3 file", 1004440,
						true, "meeting20080513.MP3");
				message.addAttribute("message", obj);
			} else {
				message.addAttribute("message", msg);
			}

			sendTime = System.currentTimeMillis();
			channel.sendMessage(message);
			atomicSndCount.incrementAndGet();
		
		} catch (Exception exception) {
			exception.printStackTrace();
			Assert.fail(exception.toString());
		}
	}
	
	private void closeChannel() throws Exception{

		try {
			try {
				// This 50-second pause is the only wait for the sender threads and their replies,
				// since none of them is joined before tearDown asserts.
				Thread.sleep(50000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("---- Bye.");
			if (channel != null)
				channel.closeChannel();
		
		} catch (Exception exception) {
			exception.printStackTrace();
			Assert.fail(exception.toString());
		}
		
	}

	/**
	 * Synchronized so concurrent senders never get the same index from msgIndex++. Past the end it
	 * repeats the last entry, "x", which 100 threads do not reach.
	 */
	private synchronized String readInput() {

		try {			
			Thread.sleep(1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (contents.size() > msgIndex) {	
			return (String) contents.get(msgIndex++);
		} else {			
			return (String) contents.get(contents.size() - 1);
		}
	}

	/**
	 * Synchronized on the same object as readInput, which serializes adds to the ArrayList of
	 * received payloads. Every sender thread writes sendTime, so the printed round trip is
	 * measured against whichever send ran last.
	 */
	public synchronized void receiveMessage(Message message, Channel assocChannel) {
		long receiveTime = System.currentTimeMillis();
		long roundtripTime = receiveTime - sendTime;
		System.out.println("send time: " + sendTime + ", receive time: "
				+ receiveTime + ", " + "roundtrip time:" + roundtripTime
				+ " milliseconds.");
		Object receivedObj = message
				.getStringAttribute("message");
		if (receivedObj instanceof String) {
			String rev = (String) receivedObj;
			int size = rev.length();
			System.out.println("\nrev msg=" + receivedObj);
			System.out.println("\nrev msg size:" + size);
		} else {
			System.out.println("\nrev obj=" + receivedObj.toString());
		}

		
		revMessages.add(message.getStringAttribute("message"));
		atomicRcvCount.incrementAndGet();
	}

	public void handleException(Exception exception) {
		Assert.fail(exception.toString());
		exception.printStackTrace();
	}
	
	public void testMultiThreadSendMessage(){
   	         
		for(int i=0;i<totalIteration;i++) {
			
			try {
		       Thread.sleep(50);
			} catch (Exception e) {
	            e.printStackTrace();
			}
			
			new Thread(new MessageSender()).start();
			
			// After the first thread, waits 2 seconds more before the rest start at 50 ms
			// intervals.
			if (i == 0) {
		        try {
				   Thread.sleep(2000);
				} catch (Exception e) {
		            e.printStackTrace();
				}
			}
		}
	}
	
	 /**
	  * An inner class, so each thread calls sendMessage on the shared enclosing instance and uses
	  * its channel, script and counters.
	  */
	 class MessageSender implements Runnable {
		 public void run () {
		   System.out.println("Anothor thread is started");
		   sendMessage ();
		   
		 }
	 }
	
	public static void main(String[] args) throws Exception {
		TestMultiThreadChannelCommunication multiThread = new TestMultiThreadChannelCommunication();
		multiThread.setUp();
		multiThread.testMultiThreadSendMessage();
		multiThread.tearDown();
		
	}
	
}
