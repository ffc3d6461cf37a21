/*
 * Drives a console-style channel test against a locally started routing agent, using scripted
 * replies in place of typed input. setUp starts communication, waits for a connection and fills
 * the script list. testSendMessage takes the user name from the script, registers that
 * participant, reads the friend name from standard input, opens a channel and sends each scripted
 * line until it meets "x". receiveMessage, reached through the listener registered on the friend
 * id, prints timing and stores each payload. main runs setUp and then the test without a JUnit
 * runner.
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class TestChannelSender implements MessageListener{

	/**
	 * Scripted input that readSimulatedInput hands out in order; msgIndex is the next position to
	 * return.
	 */
	private List contents = null;
	private List revMessages = null;
	private int msgIndex = 0;
	/**
	 * Time of the most recent send. Each incoming message measures its round trip against this, so
	 * with several messages in flight the figure is relative to the latest send.
	 */
	private long sendTime = 0;

	protected void setUp() throws Exception {
		revMessages = new ArrayList();
		contents = new ArrayList();
		CommunicationInitializer.startForUnitTest(null, 1000);
		try {
			CommunicationInitializer.waitForConnection(1000 * 10); // wait for
																	// 10
																	// seconds
		} catch (PririTiaTimeoutException ex) {
			Assert.fail(ex.toString());
		}
		// The routing agent id must exist once the connection wait returns. Its name without the
		// first three characters, prefixed with "P-", becomes script entry 0, the user name.
		String rid = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId().getName();

		contents.add("P-" + rid.substring(3));   // get friend name to init
													// channel
		for(int i = 1; i < 100; i++){
			byte[] byteData = new byte[1500];
			for(int j = 0; j < byteData.length; j++)
				byteData[j] = 'a';
			contents.add(new String(byteData));
		}
		contents.add("yes");
		contents.add("ok");
		contents.add("very good");
		contents.add("I will do it");
		// The two trailing "x" entries end both loops. The first, at index 104, ends the message
		// loop; the second, at 105, is read as the next user name and ends the outer loop.
		contents.add("x");
		contents.add("x");
	}

	protected void tearDown() throws Exception {
	}

	public void testSendMessage() {

		try {

			Channel channel = null;
			ChannelManager cm = CommunicationFactory.getSingleton().getChannelManagerSingleton();

			long startTime = System.currentTimeMillis();
			while (true) {

				System.out
						.println("== Enter your name: (enter 'x' to end ) ");

				String userName = readSimulatedInput();
				if (userName.equals("x"))
					break;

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

				System.out.println("== Enter friend name: (enter 'x' to end ) ");
				// Unlike the other prompts, the friend name comes from standard input, so a run
				// blocks here until a line is typed.
				String friendName = readInput();
				if (friendName.equals("x"))
					break;
				ParticipantId friend = CommunicationFactory.getSingleton().createParticipantId(friendName);

				channel = CommunicationFactory.getSingleton()
						.createChannel(user, friend);
				try {
					Thread.sleep(100);
				} catch (Exception e) {
					e.printStackTrace();
				}


				// The listener is keyed on the friend id, so replies from that participant reach
				// receiveMessage on this object.
				cm.addMessageListener(friend, this);
				int count = 0;
				while (true) {
					System.out.println("== Enter your message: \n");

					String msg = readSimulatedInput();
					if ("x".equals(msg)) {
						System.out.println("\ntotal send count:" + count);
						break;
					}

					Message message = CommunicationFactory.getSingleton().createMessage();

					MockCompressionObject obj = null;

					// The keywords "binary", "text" and "mp3" replace the text with a
					// MockCompressionObject. None of the strings setUp supplies match them, so in
					// this run each message carries the plain string.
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
					count++;

					// Pauses 2 seconds after each of the first two sends, before the bulk messages
					// follow.
					if(count == 1 || count ==2)
						try {
							Thread.sleep(2000);
						} catch (Exception e) {
							e.printStackTrace();
						}

				}
			}

			try {
				// Waits 20 seconds after the loops end so outstanding replies can arrive before
				// the channel is closed.
				Thread.sleep(20000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("---- Bye and time spend:" + (System.currentTimeMillis() - startTime));
			if (channel != null)
				channel.closeChannel();

		} catch (Exception exception) {
			exception.printStackTrace();
			Assert.fail(exception.toString());
		}
	}

	/**
	 * Returns the next scripted entry after a 5 ms sleep. Once the list is used up it keeps
	 * returning the last entry after a 10 ms sleep, so with this script every further call yields
	 * "x".
	 */
	private String readSimulatedInput() {
		if (contents.size() > msgIndex) {
			try {				
				Thread.sleep(5);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return (String) contents.get(msgIndex++);
		} else {
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}			
			return (String) contents.get(contents.size() - 1);
		}
	}

	private String readInput() {
		// Reads one line from the console; on an I/O error the JVM exits with status 1.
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

	public void receiveMessage(Message message, Channel assocChannel) {
		long receiveTime = System.currentTimeMillis();
		long roundtripTime = receiveTime - sendTime;
		System.out.println("send time: " + sendTime + ", receive time: "
				+ receiveTime + ", " + "roundtrip time:" + roundtripTime
				+ " milliseconds.");
		// The attribute is read through getStringAttribute but still checked for String; any other
		// value is printed in its object form.
		Object receivedObj = message
				.getStringAttribute("message");
		System.out.println("\nrev msg=" + receivedObj);
		if (receivedObj instanceof String) {
			String rev = (String) receivedObj;
			int size = rev.length();
		} else {
			System.out.println("\nrev obj=" + receivedObj.toString());
		}

		revMessages.add(message.getStringAttribute("message"));

	}

	public void handleException(Exception exception) {
		Assert.fail(exception.toString());
		exception.printStackTrace();
	}

	public static final void main(String[] args) throws Exception {
		TestChannelSender sender = new TestChannelSender();
		sender.setUp();
		sender.testSendMessage();
	}

}
