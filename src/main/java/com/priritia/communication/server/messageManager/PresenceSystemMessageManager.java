/*
 * Serves presence system requests by an integer request type: lookup (1), registration (2) and
 * unregistration (3). Registration and unregistration add or remove a presence subscription on the
 * shared Guardian for every participant id, each paired with the routing agent id carried in the
 * message. Lookup asks the Guardian whether each participant is present. Every handler echoes the
 * requested participantIds, sets responseStatus, marks the reply as a system response and sends it
 * as a presence-type message to the request's source routing agent.
 */
package com.priritia.communication.server.messageManager;

import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.server.Guardian;
import com.priritia.communication.server.GuardianImpl;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.SystemSynchronizingAgent;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.Serializable;
import java.util.List;

public class PresenceSystemMessageManager implements MessageListener {

	private static Logger log = LoggerFactory.getLogger(PresenceSystemMessageManager.class);
	/**
	 * Guardian singleton fetched once at construction and shared by all three handlers.
	 */
	private final Guardian guardian;
	
	/** The default constructor. */
	public PresenceSystemMessageManager() {
		guardian = GuardianImpl.getGuardianSingleton();
	}

	public void receiveMessage(Message message, Channel assocChannel) {
		int msgType = message
				.getIntegerAttribute("PresenceSystemMessageRequestType");
		// The numbering differs from the participant manager, since here 1 is lookup; unknown
		// types are logged together with the message and get no reply.
		switch (msgType) {
		case 1:
			handleLookup(message);
			break;
		case 2:
			handleRegistration(message);
			break;
		case 3:
			handleUnRegistration(message);
			break;
		default:
			log.error("Undefined message type - " + msgType + "\n" + message);
			break;
		}

	}

	private void handleRegistration(Message message) {
		log.debug("=== Register listener Message=" + message);
		/* need to get routingAgentID and participantID from the message. */
		List<ParticipantId> pids = (List<ParticipantId>) message
				.getAttribute("participantIds");
		RoutingAgentId rid = (RoutingAgentId) message
				.getAttribute("routintAgentId");

		Message result = SystemSynchronizingAgent.getSingleton()
				.createResponseMessage(message);
		try {
			// A null list adds nothing and still replies OK; an exception partway through leaves
			// the earlier subscriptions in place and replies ERROR.
			if (pids != null) {
				for (ParticipantId pid : pids) {
					guardian.addPresenceSubscription(rid, pid);
				}
			}
			result
					.addAttribute(
							"responseStatus",
							"OK");
		} catch (Exception e) {
			result.addAttribute(
					"responseStatus",
					"ERROR");
		}
		// The original list, null included, is copied back under participantIds; the Serializable
		// cast is outside the try, so a non-serializable list type throws ClassCastException
		// before any reply is sent.
		result.setDestination(message.getSource());
		result.addAttribute("participantIds",
				(Serializable) pids);
		SystemMessageManager.setSystemResponseMessage(result);

		RoutingAgentId sourceRoutingAgentId = CommunicationUtility
				.getSourceRoutingAgent(message);
		SystemMessageManager sysMsgMgr = InternalCommunicationFactory
				.getSingleton().getSystemMessageManagerSingleton();
		sysMsgMgr.sendSystemMessage(
				SystemMessageManager.TYPE_SYSTEM_MESSAGE_PRESENCE,
				sourceRoutingAgentId, result, true);
	}

	private void handleUnRegistration(Message message) {
		log.debug("=== Unregister listener Message=" + message);
		/* need to get routingAgentID and participantID from the message. */
		List<ParticipantId> pids = (List<ParticipantId>) message
				.getAttribute("participantIds");
		RoutingAgentId rid = (RoutingAgentId) message
				.getAttribute("routintAgentId");

		Message result = SystemSynchronizingAgent.getSingleton()
				.createResponseMessage(message);
		try {
			// This mirrors registration: a null list removes nothing and replies OK, and a failure
			// midway keeps the removals already made.
			if (pids != null) {
				for (ParticipantId pid : pids) {
					guardian.removePresenceSubscription(rid, pid);
				}
			}
			result
					.addAttribute(
							"responseStatus",
							"OK");
		} catch (Exception e) {
			result.addAttribute(
					"responseStatus",
					"ERROR");
		}
		result.setDestination(message.getSource());
		result.addAttribute("participantIds",
				(Serializable) pids);
		SystemMessageManager.setSystemResponseMessage(result);

		RoutingAgentId sourceRoutingAgentId = CommunicationUtility
				.getSourceRoutingAgent(message);
		SystemMessageManager sysMsgMgr = InternalCommunicationFactory
				.getSingleton().getSystemMessageManagerSingleton();
		sysMsgMgr.sendSystemMessage(
				SystemMessageManager.TYPE_SYSTEM_MESSAGE_PRESENCE,
				sourceRoutingAgentId, result, true);
	}

	private void handleLookup(Message message) {
		Message result = SystemSynchronizingAgent.getSingleton()
				.createResponseMessage(message);
		/* need to get participantID from the message. */
		List<ParticipantId> pids = (List<ParticipantId>) message
				.getAttribute("participantIds");
		try {
			if (pids != null) {
				// The statuses stay aligned with the request by index; for pids [a, b] with only a
				// present, the array is [1, 2].
				int[] isPresents = new int[pids.size()];
				for (int i = 0; i < pids.size(); i++) {
					ParticipantId pid = pids.get(i);
					boolean isPresent = guardian.isPresent(pid);
					// 1 = present, 2 = absent
					isPresents[i] = isPresent ? 1
							: 2;
				}
				// With a null list no isPresence attribute is added, yet the status is still OK.
				result.addAttribute(
						"isPresence",
						isPresents);
			}
			result
					.addAttribute(
							"responseStatus",
							"OK");
		} catch (Exception e) {
			result.addAttribute(
					"responseStatus",
					"ERROR");
		}
		result.setDestination(message.getSource());
		result.addAttribute("participantIds",
				(Serializable) pids);
		SystemMessageManager.setSystemResponseMessage(result);

		RoutingAgentId sourceRoutingAgentId = CommunicationUtility
				.getSourceRoutingAgent(message);
		SystemMessageManager sysMsgMgr = InternalCommunicationFactory
				.getSingleton().getSystemMessageManagerSingleton();
		sysMsgMgr.sendSystemMessage(
				SystemMessageManager.TYPE_SYSTEM_MESSAGE_PRESENCE,
				sourceRoutingAgentId, result, true);
	}

	public void handleException(Exception exception) {
		// Only the exception's toString is logged, without a stack trace, while the other managers
		// pass the exception itself.
		log.error(exception.toString());
	}

}
