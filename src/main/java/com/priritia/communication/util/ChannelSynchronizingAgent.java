package com.priritia.communication.util;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.routing.RoutingAgent;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.util.exception.PririTiaTimeoutException;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import java.util.List;

/**
 * Singleton that classifies handshake messages and implements request/response sends over the
 * routing agent.
 */
public class ChannelSynchronizingAgent extends SynchronizingAgent {

	private final static ChannelSynchronizingAgent singleton = new ChannelSynchronizingAgent();

	private static final Log log = LogFactory.getLog(ChannelSynchronizingAgent.class);

	private static final boolean DEBUG = log.isDebugEnabled();

	/**
	 * Resolved once, while the singleton is built during class initialization.
	 */
	RoutingAgent routingAgent = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();

	public static ChannelSynchronizingAgent getSingleton() {
		return singleton;
	}

	private ChannelSynchronizingAgent() {
	}

	/**
	 * A handshake request must carry both the request mark and the handshakeRequest attribute.
	 */
	public static boolean isHandshakeRequestMessage(Message message) {
		return (isRequestMessage(message) && (message.getAttribute("handshakeRequest") != null));
	}

	public static boolean isHandshakeResponseMessage(Message message) {
		return (isResponseMessage(message) && (message.getAttribute("handshakeReply") != null));
	}

	public static boolean isHandshakeMessage(Message message) {
		return isHandshakeRequestMessage(message) || isHandshakeResponseMessage(message);
	}

	/**
	 * Checks only the attribute, not the request/response mark.
	 */
	public static boolean isNoHandshakeMessage(Message message) {
		return (message.getAttribute("noHandshakeNotification") != null);
	}

	/**
	 * Sends a message to its destinations and waits for a response from each destination.
	 * A timeout of -1 waits without limit.
	 * 
	 * @return synchronous response messages
	 */
	public List sendSynchronous(Channel channel, Message message, int timeout) throws Exception {
		// One response is expected per destination.
		int destinationCount = message.getDestinations().size();
		SynchResponse synchResponse = new SynchResponse(destinationCount);
		int synchId = getNextSynchId();
		Integer synchIdObject = new Integer(synchId);
		// Responses are matched back to pendingSynchResponses through SYNCH_ID.
		message.addAttribute("SYNCH_ID", synchId);
		message.setPriority(Message.PRIORITY_HIGH);
		// mark message as a request message.
		setRequestMessage(message, true);
		// this must be placed into a map prior to initiating
		// message send.
		pendingSynchResponses.put(synchIdObject, synchResponse);
		// send the message
		CommunicationUtility.setSourceRoutingAgent(message, routingAgent.getRoutingAgentId());
		// A reply can arrive before routeMessage returns. The entry registered above is what lets
		// it be matched.
		routingAgent.routeMessage(message);
		// wait for responses or timeout
		synchronized (synchResponse) {
			// Timeout is in milliseconds. There is a single wait, and the checks below decide
			// between error, timeout and success.
			// A response that came while routeMessage ran (a local destination) skips the wait,
			// as in SystemSynchronizingAgent; else its notify is lost and the wait runs out.
			if (synchResponse.isResponseComplete()) {
			} else if (timeout != -1) {
				synchResponse.wait(timeout);
			} else {
				synchResponse.wait();
			}
		}
		// The entry is removed on every outcome, so responses arriving later find no pending
		// entry.
		pendingSynchResponses.remove(synchIdObject);
		// check result
		if (synchResponse.getException() != null) {
			// An exception recorded for the exchange takes precedence over an incomplete result.
			throw synchResponse.getException();
		} else if (!synchResponse.isResponseComplete()) {
			throw new PririTiaTimeoutException("Synchronization timeout");
		} else {
			return synchResponse.getResponseMessages();
		}
	}

	public void handleHandshakeMessage(Message message) {
		Message replyMessage = createResponseMessage(message);
		replyMessage.setPriority(Message.PRIORITY_HIGH);
		replyMessage.setDestination(message.getSource());
		if (message.getDestinations().size() > 0) {
			// The reply appears to come from the first participant the request addressed. With no
			// destinations, the source is left as created.
			replyMessage.setSource((ParticipantId) message.getDestinations().get(0));
		}

		String cid = message.getStringAttribute("AttrChannelId");
		replyMessage.addAttribute("AttrChannelId", cid);
		replyMessage.addAttribute("handshakeReply", "REPLY: hello, got it.");

		if (DEBUG) {
			log.debug("\nHandleHandshakeMessage--" + "REPLY: hello, got it.");
		}

		RoutingAgentId sourceRoutingAgentId = CommunicationUtility.getSourceRoutingAgent(message);
		CommunicationUtility.setSourceRoutingAgent(replyMessage, routingAgent.getRoutingAgentId());
		// The reply is routed back to the routing agent that originated the request.
		CommunicationUtility.setDestinationRoutingAgent(replyMessage, sourceRoutingAgentId);

		if (DEBUG) {
			log.debug("\nREPLY-Message:" + replyMessage);
		}

		routingAgent.routeMessage(replyMessage);
	}

	public void sendNoHandshakeNotification(Message message) {

		Message request = CommunicationFactory.getSingleton().createMessage();
		request.setPriority(Message.PRIORITY_HIGH);
		// Requires the message to have at least one destination.
		request.setSource((ParticipantId) message.getDestinations().get(0));
		request.setDestination(message.getSource());

		request.addAttribute("AttrChannelId", message.getStringAttribute("AttrChannelId"));
		request.addAttribute("noHandshakeNotification", "true");

		RoutingAgentId sourceRoutingAgentId = CommunicationUtility.getSourceRoutingAgent(message);
		CommunicationUtility.setDestinationRoutingAgent(request, sourceRoutingAgentId);

		routingAgent.routeMessage(request);
	}
}
