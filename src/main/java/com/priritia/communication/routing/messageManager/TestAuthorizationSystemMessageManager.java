/*
 * Test that sends an authorization system message to the participant named after the local routing
 * agent and logs whatever that message type delivers back to it. setUp registers this test as the
 * listener for that message type and starts the communication layer once if needed. The test then
 * registers the participant, checks that it is present, looks up the routing agent that serves it,
 * and sends synchronously. Messages that come back arrive in receiveMessage, and listener errors
 * arrive in handleException; both only log.
 */
package com.priritia.communication.routing.messageManager;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.channel.ParticipantManager;
import com.priritia.communication.presence.PresenceManager;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.SystemSynchronizingAgent;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import junit.framework.TestCase;

public class TestAuthorizationSystemMessageManager extends TestCase implements
		MessageListener {
	/**
	 * Resolves the named class once through classForName and caches it in the static field below.
	 * Because that field's declaration has no initializer, the value assigned here is not reset by
	 * the later static initialization.
	 */
	private static Logger log = LoggerFactory
			.getLogger(TestAuthorizationSystemMessageManager.testSystemMessageManagerClass == null ? (TestAuthorizationSystemMessageManager.testSystemMessageManagerClass = TestAuthorizationSystemMessageManager
					.classForName("com.priritia.communication.util.TestSystemMessageManager"))
					: TestAuthorizationSystemMessageManager.testSystemMessageManagerClass);

	static Class testSystemMessageManagerClass;

	protected void setUp() throws Exception {
		super.setUp();

		SystemMessageManager systemMessageManager = InternalCommunicationFactory
				.getSingleton().getSystemMessageManagerSingleton();
		systemMessageManager
				.registerSystemMessageListener(
						SystemMessageManager.TYPE_SYSTEM_MESSAGE_AUTHORIZATION,
						this);
		// Skips startup when another test in the same JVM has already initialized communication;
		// 1000L * 60 * 1 passes 60000.
		if (!CommunicationUtility.isInitialized()) {
			CommunicationInitializer
					.startForUnitTest(null, 1000L * 60 * 1);
		}
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testSystemMessageLogic() throws Exception {
		try {

			CommunicationUtility.initialize();

			// Start - construct RoutingAgent Id
			RoutingAgentId routingAgentId = InternalCommunicationFactory
					.getSingleton().getRoutingAgentSingleton()
					.getRoutingAgentId();
			// The participant name is this name with its first three characters replaced by "P-",
			// so "RA-node7" becomes "P-node7"; a name shorter than three characters makes
			// substring throw.
			String rid = routingAgentId.getName();
			// End- construct RoutingAgent Id

			String userName = "P-" + rid.substring("RA-".length());

			CommunicationFactory.getSingleton()
					.getChannelManagerSingleton();

			LocalParticipant user = CommunicationFactory.getSingleton()
					.createLocalParticipant(userName,
							new Authentication());;
			CommunicationFactory.getSingleton()
					.getParticipantManagerSingleton()
					.registerParticipant(user);

			// Start - construct Participant Id
			ParticipantId participantId = CommunicationFactory.getSingleton()
					.createParticipantId(userName);
			// End- construct Participant Id

			// Start - verify if Participant is logged in
			ParticipantId destPid = participantId;
			PresenceManager presenceManager = CommunicationFactory.getSingleton()
					.getPresenceManagerSingleton();
			// Any presence value other than 1 makes the test return early and pass, having only
			// logged that the participant is offline.
			if (presenceManager.isPresent(destPid) != 1) {
				log.info(destPid.getName() + " is offline");
				return;
			}
			// End - verify if Participant is logged in
			String description = "remove something";
			String authorizationMessageStr = "something changed";
			// Start- construct authorization update message
			Message message = CommunicationFactory.getSingleton().createMessage();
			message.addAttribute(
					"authorizationMessage",
					authorizationMessageStr);

			message.addAttribute(
					"authrizationSystemMessageType",
					1);
			// End - construct authorization update message

			// Start- Send authorization message to destination Participant
			ParticipantManager participantManager = CommunicationFactory
					.getSingleton().getParticipantManagerSingleton();
			// The destination is the routing agent that the participant manager holds for the
			// participant, not the participant id itself.
			RoutingAgentId remoteRoutingAgentId = participantManager
					.getRoutingAgentId(destPid);

			// The message is stored on SystemMessageManager before the synchronous send is
			// started.
			SystemMessageManager.setSystemRequestMessage(message);
			SystemSynchronizingAgent.getSingleton().sendSynchronous(
					SystemMessageManager.TYPE_SYSTEM_MESSAGE_AUTHORIZATION,
					remoteRoutingAgentId, message, true, 20000);
			try {
				// Pauses one second after the send; an interruption is printed and does not fail
				// the test.
				Thread.sleep(1 * 1000L);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// End - Send authorization message to destination Participant

		} catch (Exception e) {
			// Exceptions are logged and rethrown, so they fail the JUnit test.
			log.error(e);
			throw e;
		}
	}

	public void handleException(Exception exception) {
		log.error(exception);
	}

	/**
	 * Any exception from toString or logging is caught here, so the caller never sees it.
	 */
	public void receiveMessage(Message message, Channel assocChannel) {
		try {
			log.info("\nNotifier:" + message.toString());
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Wraps ClassNotFoundException in NoClassDefFoundError with the original as its cause, so a
	 * missing class fails static initialization instead of needing a checked catch.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError()
					.initCause(e);
		}
	}
}
