/*
 * Serves participant system requests by an integer request type: registration (1), lookup (2) or
 * unregistration (3). Registration and unregistration turn the carried LocalParticipant list into
 * participant ids and report them to the shared Guardian, while lookup asks the database agent
 * which routing agents serve the given participants. Each handler builds a reply from the request
 * through SystemSynchronizingAgent and addresses it to the request's source. It sets
 * responseStatus to OK or ERROR, marks the reply as a system response and sends it as a
 * participant-type message to the request's source routing agent.
 */
package com.priritia.communication.server.messageManager;

import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.server.Guardian;
import com.priritia.communication.server.GuardianImpl;
import com.priritia.communication.server.database.DatabaseAgentImpl;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.SystemSynchronizingAgent;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.StopWatch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ParticipantSystemMessageManager implements MessageListener {

	/**
	 * Guardian singleton, fetched once in the constructor, that receives the registration and
	 * unregistration events.
	 */
	private final Guardian guardian;

	private static Logger log = LoggerFactory.getLogger(ParticipantSystemMessageManager.class);
	public ParticipantSystemMessageManager() {
		guardian = GuardianImpl.getGuardianSingleton();
	}

	public void receiveMessage(Message message, Channel assocChannel) {
			/* need to get the type of message */

			int msgType = message
					.getIntegerAttribute("PartSystemMessageRequestType");
			// Unknown types are only logged, and no reply is sent.
			switch (msgType) {

			case 1:
				handleRegistration(message);
				break;

			case 2:
				handleLookup(message);
				break;

			case 3:
				handleUnRegistration(message);
				break;

			default:
				log.error("Undefined message type - " + msgType);
				break;

			}
		
	}

	public void handleException(Exception exception) {
		log.error(exception);
	}

	/**
	 * Maps each LocalParticipant to its participant id in list order and skips null entries, so
	 * the result can be shorter than the input; for example, [p1, null, p2] gives [id1, id2]. An
	 * element that is not a LocalParticipant throws ClassCastException.
	 */
	private List toParticipantIds(List participants) {
		List participantIds = new ArrayList(participants.size());
		Iterator iterator = participants.iterator();
		for (; iterator.hasNext();) {
			LocalParticipant clientParticipant = (LocalParticipant) iterator
					.next();
			if (clientParticipant != null)
				participantIds.add(clientParticipant.getParticipantId());
		}
		return participantIds;
	}

	public void handleRegistration(Message message) {
		// Timing covers the whole handler, including the send, and the finally block records it
		// with the participant count and the source routing agent even after an early return or an
		// exception.
		StopWatch stopWatch = new StopWatch("ParticipantReg.1");
		stopWatch.begin();
		int participantCount = 0;
		try {
			Message result = SystemSynchronizingAgent.getSingleton()
					.createResponseMessage(message);
			result.setDestination(message.getSource());
			try {
				List participants = (List) message
						.getAttribute("participantIds");

				// A missing or empty list returns without sending a reply, and participantCount
				// stays 0 in the timing record.
				if (participants == null || participants.isEmpty()) {
					log.warn("participants is null: " + message);
					return;
				}
				participantCount = participants.size();
				RoutingAgentId clientRoutingAgentId = (RoutingAgentId) message
						.getAttribute("routintAgentId");
				guardian.handleParticipantRegistered(clientRoutingAgentId,
						toParticipantIds(participants));
				result
						.addAttribute(
								"responseStatus",
								"OK");
			} catch (Exception ex) {
				// A failure reading the attributes or in the Guardian call becomes an ERROR reply
				// carrying the exception text, so the requester is still answered.
				log.warn("", ex);
				result.addAttribute("errorMessage",
						ex.toString());
				result
						.addAttribute(
								"responseStatus",
								"ERROR");
			}
			// The reply is flagged as a system response before sending;
			// AuthorizationSystemMessageManager uses the same flag to decide which messages go to
			// SystemSynchronizingAgent.
			SystemMessageManager.setSystemResponseMessage(result);
			RoutingAgentId sourceRoutingAgentId = CommunicationUtility
					.getSourceRoutingAgent(message);
			SystemMessageManager sysMsgMgr = InternalCommunicationFactory
					.getSingleton().getSystemMessageManagerSingleton();
			sysMsgMgr.sendSystemMessage(
					SystemMessageManager.TYPE_SYSTEM_MESSAGE_PARTICIPANT,
					sourceRoutingAgentId, result, true);
		} finally {
			stopWatch.end("count:" + participantCount + ", "
					+ CommunicationUtility.getSourceRoutingAgent(message));
		}
	}

	public void handleUnRegistration(Message message) {
		StopWatch stopWatch = new StopWatch("ParticipantUnRegistration");
		stopWatch.begin();

		Message result = SystemSynchronizingAgent.getSingleton()
				.createResponseMessage(message);
		result.setDestination(message.getSource());
		try {
			List participants = (List) message
					.getAttribute("participantIds");
			RoutingAgentId clientRoutingAgentId = (RoutingAgentId) message
					.getAttribute("routintAgentId");
			// Here the routing agent id is read before the empty check, and a missing or empty
			// list returns without a reply.
			if (participants == null || participants.isEmpty()) {
				log.warn("participants is null/empty: " + message);
				return;
			}
			guardian.handleParticipantUnRegistered(clientRoutingAgentId,
					toParticipantIds(participants));
			result.addAttribute(
					"responseStatus",
					"OK");
		} catch (Exception ex) {
			log.warn("", ex);
			result.addAttribute("errorMessage", ex
					.toString());
			result.addAttribute(
					"responseStatus",
					"ERROR");
		}
		SystemMessageManager.setSystemResponseMessage(result);

		RoutingAgentId sourceRoutingAgentId = CommunicationUtility
				.getSourceRoutingAgent(message);
		SystemMessageManager sysMsgMgr = InternalCommunicationFactory
				.getSingleton().getSystemMessageManagerSingleton();
		sysMsgMgr.sendSystemMessage(
				SystemMessageManager.TYPE_SYSTEM_MESSAGE_PARTICIPANT,
				sourceRoutingAgentId, result, true);
		stopWatch.end();
	}

	public void handleLookup(Message message) {
		Message result = SystemSynchronizingAgent.getSingleton()
				.createResponseMessage(message);
		result.setDestination(message.getSource());
		try {
			List pids = (List) message
					.getAttribute("participantIds");
			List routingAgentIdList = new ArrayList();

			// pids goes to the query unchecked, and any exception from the query or from using its
			// result yields an ERROR reply.
			List routingAgentIds = DatabaseAgentImpl.getDatabaseAgentSingleton()
					.findRoutingAgentByParticipants(pids);

			// Each returned entry is cast to String and wrapped in a RoutingAgentId; a non-String
			// entry throws ClassCastException, and the reply becomes ERROR with no partial list.
			for (int j = 0; j < routingAgentIds.size(); j++) {
				RoutingAgentId raid = new RoutingAgentId((String) routingAgentIds
						.get(j));
				routingAgentIdList.add(raid);
			}

			result.addAttribute("routintAgentIds",
					(Serializable) routingAgentIdList);
			result.addAttribute(
					"responseStatus",
					"OK");
		} catch (Exception ex) {
			// Failures in this handler are not logged; only the reply carries the exception text.
			result.addAttribute("errorMessage", ex
					.toString());
			result.addAttribute(
					"responseStatus",
					"ERROR");
		}

		SystemMessageManager.setSystemResponseMessage(result);

		RoutingAgentId sourceRoutingAgentId = CommunicationUtility
				.getSourceRoutingAgent(message);
		SystemMessageManager sysMsgMgr = InternalCommunicationFactory
				.getSingleton().getSystemMessageManagerSingleton();
		sysMsgMgr.sendSystemMessage(
				SystemMessageManager.TYPE_SYSTEM_MESSAGE_PARTICIPANT,
				sourceRoutingAgentId, result, true);

	}

}
