/*
 * Runs a standalone publisher whose participant name and message text come from the command line,
 * and publishes that same text on a repeating task. Its listener answers any subscriber message
 * whose syncMsg attribute is the string "true" with a "receive" response through
 * sendResponseMessage. publisherChannel is static so the static listener class can reach it. It is
 * assigned before the listener is added, so replies always find a channel.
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
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;

import java.util.Iterator;
import java.util.List;

public class PublisherMock {
	public static final String USER_NAME = "demo_user";
	public static final String USER_PASSWOED = "PASSWORD_PLACEHOLDER";
	public static final String PUB_ID = "U621067-RA-C0A82E01:0120C68C2E69:AA08:016897B2-192.168.46.1";
	private static PublisherChannel publisherChannel = null;

	private String publisherName;
	private String testMessage;

	public PublisherMock(String publisherName, String testMessage) {
		this.publisherName = publisherName;
		this.testMessage = testMessage;
	}

	public static void main(String[] args) throws Exception {

		// Expects two arguments, the participant name and the message text; fewer throws
		// ArrayIndexOutOfBoundsException.
		PublisherMock publisherMock = new PublisherMock(args[0], args[1]);
		publisherMock.startPublisher();

	}

	private void startPublisher() throws Exception {

		CommunicationUtility.initialize();
		LocalParticipant participantsCamera = CommunicationFactory
				.getSingleton().createLocalParticipant(publisherName,
						new Authentication(USER_NAME, USER_PASSWOED));
		CommunicationFactory.getSingleton().getParticipantManagerSingleton()
				.registerParticipant(participantsCamera);

		// set publisher
		publisherChannel = CommunicationFactory.getSingleton()
				.createPublisherChannel(participantsCamera);
		// add publisher listener
		publisherChannel.addPublisherListener(new TestPublisherListener());

		MessageBacklogManager messagebacklogManager = publisherChannel
				.getMessagebacklogManager();
		long messageBacklogThresholdSize = ResourceUtilities
				.getResourceLong(
						"priritia4",
						"MESSAGE_QUEUE_DELAY_SIZE_LIMIT");
		// When no backlog manager is returned, the threshold from MESSAGE_QUEUE_DELAY_SIZE_LIMIT
		// and the slow-participant listener are not set.
		if (messagebacklogManager != null) {
			messagebacklogManager
					.setMessageBacklogThresholdSize(messageBacklogThresholdSize);
			messagebacklogManager
					.addMessageBacklogListener(new TestMessageBacklogListener());
		}
		beginPublishingInSeparateThread();

	}

	private void beginPublishingInSeparateThread() {

		Runnable runnable = new Runnable() {

			public void run() {
				publishMessage(testMessage);
			}
		};

		// Scheduled with 1000 and 1000, a smaller period argument than PubSubDemo's 5000.
		WorkDistributor.getWorkDistributorSingleton().doWorkAtFixedRate(
				1, runnable, 1000, 1000);
	}

	private void publishMessage(String strMsg) {

		// Every message carries the same text, with no counter.
		synchronized (this) {
			Message msg = CommunicationFactory.getSingleton().createMessage();
			msg.addAttribute("message", strMsg);
			publisherChannel.publish(msg);
		}
	}

	static class TestPublisherListener implements PublisherListener {

		public void subscriberAdded(ParticipantId subscriber, Message message) {
			System.out
					.println("subscriber Added : " + subscriber.getName());
		}

		public void subscriberRemoved(ParticipantId subscriber, Message message) {
			System.out.println("subscriber Removed : "
					+ subscriber.getName());
		}

		public void receiveSubscriberMessage(Message message) {
			System.out.println("receive Subscriber Message");
			Object sync = message.getAttribute("syncMsg");
			// equals on the literal is false for a missing attribute and for any non-String value
			// such as a Boolean, so only the exact string "true" gets a reply.
			if ("true".equals(sync)) {

				Message msg = CommunicationFactory.getSingleton()
						.createMessage();
				msg.addAttribute("message", "receive");
				// The reply is addressed to the requester and marked as a system response before
				// it goes, with the original request, to sendResponseMessage.
				msg.setDestination(message.getSource());
				SystemMessageManager.setSystemResponseMessage(msg);
				publisherChannel.sendResponseMessage(message, msg);

			}

		}
	}

	static class TestMessageBacklogListener implements
			MessageBacklogListener {

		public void handleException(Exception exception) {
			System.out.println("exception:" + exception.getMessage());

		}

		public void receiveMessage(List slowParticipantIds) {
			System.out.println(new java.util.Date() + " slow participants:\n");
			for (Iterator it = slowParticipantIds.iterator(); it.hasNext();) {
				ParticipantId pid = (ParticipantId) it.next();
				System.out.println(pid.getName() + "\n");
			}

		}
	}
}
