/*
 * Runs a console-driven publisher: it registers a local participant, opens a publisher channel
 * with a listener, then publishes a sized text message on a fixed-rate schedule while the main
 * thread reads console lines. Typing "c" sends a synchronous control message to the last
 * subscriber the listener recorded and prints the reply's PublisherControlMessage attribute. The
 * listener and the scheduled task share the static publisherChannel, so it must be set before init
 * schedules publishing and before callbacks arrive. The listener also answers "PPBB" control
 * requests from subscribers with "OK".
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

public class TestSynMessagePublisher {

	private static final Log log = LogFactory.getLog(TestPublisher.class);

	private static PublisherChannel publisherChannel = null;

	/**
	 * Set by the listener on each subscriberAdded; only the most recent subscriber is kept, and
	 * every synchronous send goes to it.
	 */
	private static ParticipantId oneSubscriber = null;

	/**
	 * Drives both the shot number in the text and the payload size, and only sendMessage changes
	 * it.
	 */
	private int messages = 1;

	public TestSynMessagePublisher() throws Exception {
	}

	public static void main(String[] args) throws Exception {
		(new TestSynMessagePublisher()).start();
	}

	private void start() throws Exception {
		CommunicationUtility.initialize();

		LocalParticipant participantsCamera = CommunicationFactory.getSingleton().createLocalParticipant("DesktopCameraPublisher", new Authentication("sample-user", "PASSWORD_PLACEHOLDER"));
		CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(participantsCamera);

		publisherChannel = CommunicationFactory.getSingleton().createPublisherChannel(participantsCamera);
		publisherChannel.addPublisherListener(new TestPublisherListener());

		init();

		while (true) {
			System.out.println("type your words: ");
			String inputString = readInput();

			// SYNCH_MESSAGE:
			if (inputString.equals("c")) {
				doSynMessage();
			}
		}
	}

	private synchronized void doSynMessage() throws Exception {
		Message message = CommunicationFactory.getSingleton().createMessage();
		message.addAttribute("message", "test control message to subscriber");
		message.addAttribute("PublisherControlMessage", "KaKa");

		// Blocks until the subscriber replies; its listener answers "KaKa" with "OK" under the
		// same attribute, which is what gets printed.
		Message feedBackMsg = publisherChannel.sendSyncMessage(message, oneSubscriber);
		System.out.println(feedBackMsg.getStringAttribute("PublisherControlMessage"));
	}

	private void init() {
		Runnable runnable = new Runnable() {
			@SuppressWarnings("synthetic-access")
			public void run() {
				sendMessage();
			}

		};
		WorkDistributor.getWorkDistributorSingleton().doWorkAtFixedRate(1, runnable, 5000L, 5000L);
	}

	private void sendMessage() {
		try {
			Message msg = CommunicationFactory.getSingleton().createMessage();
			// Payload size cycles through five steps: messages 1 gives 100*(1%5+1)=200 bytes, 4
			// gives 500, and 5 wraps to 100.
			byte[] content = new byte[100 * (messages % 5 + 1)];
			for (int i = 0; i < content.length; i++) {
				content[i] = 'a';
			}
			msg.addAttribute("message", "This Video shot " + messages + "," + new String(content) + " is from publisher Sample's Camera");
			publisherChannel.publish(msg);
			// Incremented only after a successful publish, so a failed send repeats the same shot
			// number and size on the next run.
			messages++;
		} catch (Exception e) {
			log.error("", e);
			e.printStackTrace();
		}
	}

	private static String readInput() {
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

	static class TestPublisherListener implements PublisherListener {

		public void subscriberAdded(ParticipantId subscriber, Message message) {
			oneSubscriber = subscriber;
			System.out.println("subscriber Added");
		}

		public void subscriberRemoved(ParticipantId subscriber, Message message) {
			System.out.println("subscriber Removed");
		}

		public void receiveSubscriberMessage(Message requestMessage) {
			System.out.println("receive Subscriber Message");
			String constrolMessage = requestMessage.getStringAttribute("SubscriberControlMessage");
			if ("PPBB".equals(constrolMessage)) {
				Message responseMessage = CommunicationFactory.getSingleton().createMessage();
				responseMessage.addAttribute("SubscriberControlMessage", "OK");
				publisherChannel.sendResponseMessage(requestMessage, responseMessage);
			} else {
				System.out.println("unknown control message:" + requestMessage);
			}
		}
	}
}
