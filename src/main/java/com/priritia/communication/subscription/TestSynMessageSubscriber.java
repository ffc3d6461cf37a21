/*
 * Runs a console-driven subscriber: it initializes communication with a fresh routing agent id,
 * registers a local participant, opens a subscriber channel with a listener and starts a
 * subscription to one fixed publisher id. On the main thread, "c" sends a synchronous "PPBB"
 * control request and prints the reply. "x" or end of input ends the loop and stops the
 * subscription with the same message used to start it. The listener answers publisher "KaKa"
 * control messages with "OK" and keeps any other message as the current content.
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

public class TestSynMessageSubscriber {

	private static SubscriberChannel subscriberChannel;

	private LocalParticipant subscriber;

	private ParticipantId participantsCamera;

	public static void main(String[] args) throws Exception {
		(new TestSynMessageSubscriber()).start();
		// Ends the process once start returns, whether or not other threads are still running.
		System.exit(0);
	}

	private void start() throws Exception {

		Map configs = new HashMap();
		configs.put("RoutingAgentId", CommunicationUtility.createRoutingAgentId());
		CommunicationUtility.initialize(configs);

		subscriber = CommunicationFactory.getSingleton().createLocalParticipant("DesktopCameraSubscriber", new Authentication("sample-user", "PASSWORD_PLACEHOLDER"));

		CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(subscriber);

		subscriberChannel = CommunicationFactory.getSingleton().createSubscriberChannel(subscriber);

		subscriberChannel.addSubscriberListener(new TestSubscriberListener());

		participantsCamera = CommunicationFactory.getSingleton().createParticipantId("U621067-RA-C0A82E01:0120C68C2E69:AA08:016897B2-192.168.46.1");

		Message message = CommunicationFactory.getSingleton().createMessage();
		String publisherId = "";
		message.addAttribute("PublisherID", publisherId);
		subscriberChannel.startSubscription(participantsCamera, message);

		while (true) {
			String input = readInput();

			// SYNCH_MESSAGE:
			if ("c".equals(input)) {
				doSyhcMessage();
			}

			// STOP:
			if (input == null || "x".equals(input)) {
				break;
			}
		}
		subscriberChannel.stopSubscription(participantsCamera, message);
	}

	private synchronized void doSyhcMessage() throws Exception {
		Message message = CommunicationFactory.getSingleton().createMessage();
		String publisherId = "";
		message.addAttribute("PublisherID", publisherId);
		message.addAttribute("SubscriberControlMessage", "PPBB");

		// Blocks until the publisher answers; its listener replies "OK" under
		// SubscriberControlMessage to a "PPBB" request.
		Message reponse = subscriberChannel.sendSyncMessage(message, participantsCamera);
		System.out.println(reponse.getStringAttribute("SubscriberControlMessage"));
	}

	private static String readInput() {
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String content = null;
		try {
			content = br.readLine();
		} catch (IOException ioe) {
			System.out.println("IO error trying to read");
			System.exit(1);
		}
		return content;
	}

	static class TestSubscriberListener implements SubscriberListener {

		public Message currentMsg;

		public Message getMessage() {

			return currentMsg;
		}

		public void receiveMessage(Message message) {

			// Presence of PublisherControlMessage separates control requests from published
			// content; the publisher's scheduled messages carry only the "message" attribute, so
			// they take the else branch.
			if (message.getAttribute("PublisherControlMessage") != null) {

				String constrolMessage = message.getStringAttribute("PublisherControlMessage");
				if ("KaKa".equals(constrolMessage)) {
					Message responseMessage = CommunicationFactory.getSingleton().createMessage();
					responseMessage.addAttribute("PublisherControlMessage", "OK");
					subscriberChannel.sendResponseMessage(message, responseMessage);
				} else {
					System.out.println("unknown control message:" + message);
				}
			} else {
				System.out.println("Video started I can see, here is the first shot ::" + message.getAttribute("message"));
				// Overwritten by each content message, so getMessage returns only the latest one,
				// or null before any arrives.
				currentMsg = message;
			}
		}

		public void subscriptionClosed() {
		}

		public void handleException(Exception exception) {
		}
	}
}
