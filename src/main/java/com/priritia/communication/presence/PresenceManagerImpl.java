/*
 * Keeps, for each participant id, a list of presence listeners and mirrors registration changes to
 * a central server by sending synchronous system request messages. Adding listeners for a
 * non-empty list updates the local map first, then sends a register request for the whole list;
 * removing sends an unregister request only for ids whose last listener went away. Presence
 * queries skip the map, ask the central server directly and return the status array from the
 * response's "isPresence" attribute, or null. All outgoing requests go through sendSyncMessage,
 * which makes up to three attempts. The single instance registers itself for connection status
 * changes when built and, on status 3, tells listeners that every watched id is offline.
 */
package com.priritia.communication.presence;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.routing.CommunicationStatusListener;
import com.priritia.communication.routing.RoutingAgent;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.DiscoveryAgent;
import com.priritia.communication.routing.discovery.DiscoveryAgentImpl;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.SystemSynchronizingAgent;
import com.priritia.util.CollectionUtil;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.CopyOnWriteArrayList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lorlelin.webTop.client.apps.main.UserPresenceManager;

/**
 * Singleton{@link PresenceManager} implementation.
 * 
 */
public class PresenceManagerImpl implements PresenceManager, CommunicationStatusListener {
	/**
	 * Created lazily by getPresenceManagerSingleton and null until its first call.
	 */
	protected static PresenceManager presenceManagerSingleton = null;

	protected static Logger log = LoggerFactory.getLogger(com.priritia.communication.presence.PresenceManagerImpl.class);

	/**
	 * Indexed by the status codes ISUNKNOWN (0), ISONLINE (1) and ISOFFLINE (2) when isPresent
	 * logs results, so a status of 2 prints "Offline".
	 */
	protected static String[] statusName = { "Unknown", "Online", "Offline" };

	/**
	 * RoutingAgetnId of this communication module
	 */
	private static RoutingAgentId localId = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId();

	/**
	 * Read once per instance; when true, notifyCommunicationStatus returns without telling any
	 * listener.
	 */
	private boolean isScalability = ResourceUtilities.getResourceBoolean("priritia4", "ScalabilityStatistic", false);

	/**
	 * Maps each ParticipantId to a CopyOnWriteArrayList of listeners; an entry is created with its
	 * first listener and dropped when its last one is removed. As a Hashtable, it throws
	 * NullPointerException for a null id.
	 */
	private Map listenerMap = new Hashtable();

	private PresenceManagerImpl() {
		// Registering in the constructor means the instance gets notifyCommunicationStatus calls
		// as soon as it exists.
		CommunicationInitializer.addConnectionStatusChangeListener(this);
	}

	/**
	 * access the singleton for this class.
	 * 
	 * @return PresenceManager
	 */
	public synchronized static PresenceManager getPresenceManagerSingleton() {
		// The class-level lock on this method lets only one caller create the instance, even under
		// concurrent first calls.
		if (presenceManagerSingleton == null) {
			presenceManagerSingleton = new PresenceManagerImpl();
		}
		return presenceManagerSingleton;
	}

	/**
	 * @see com.priritia.communication.presence.PresenceManager#addPresenceListener(com.priritia.communication.presence.PresenceListener,
	 *      com.priritia.communication.ParticipantId)
	 */
	public void addPresenceListener(PresenceListener listener, ParticipantId particiantId) {
		// Wraps the id so the single-id form takes the list path, including the register request.
		List particiantIds = new ArrayList(1);
		particiantIds.add(particiantId);
		addPresenceListener(listener, particiantIds);
	}

	/**
	 * add this listener for participantIds in particiantIds. Then, the PresenceListener will be notified if any participantId is changed.
	 */
	public synchronized void addPresenceListener(PresenceListener listener, List particiantIds) {
		// Nothing is stored or sent for a null or empty list.
		if (particiantIds == null || particiantIds.isEmpty())
			return;
		List pids;
		for (Iterator it = particiantIds.iterator(); it.hasNext();) {
			ParticipantId particiantId = (ParticipantId) it.next();
			if (listenerMap.containsKey(particiantId)) {
				pids = (List) listenerMap.get(particiantId);
			}
			else {
				// A copy-on-write list lets notifyCommunicationStatus iterate over a snapshot
				// while listeners are added or removed.
				pids = new CopyOnWriteArrayList();
				listenerMap.put(particiantId, pids);
			}
			// Keeps each listener at most once per id, so adding the same pair twice leaves one
			// entry.
			if (!pids.contains(listener)) {
				pids.add(listener);
			}
		}
		// The register request names every id in the argument, including ids that already had
		// listeners; the list is cast to Serializable, so a list type that is not Serializable
		// throws ClassCastException here.
		Message message = CommunicationFactory.getSingleton().createMessage();
		message.addAttribute("participantIds", (Serializable) particiantIds);
		message.addAttribute("routintAgentId", localId);
		message.addAttribute(PresenceManager.PRESENCE_SYSTEM_MESSAGE_REQUEST_TYPE, PresenceManager.REQUEST_SYSTEM_MESSAGE_REGISTER_PRESENCE_LISTENER);
		SystemMessageManager.setSystemRequestMessage(message);
		// The response is ignored, so the listener stays in the local map even if all three
		// attempts fail.
		sendSyncMessage(message);
	}

	/**
	 * @see com.priritia.communication.presence.PresenceManager#removePresenceListener(com.priritia.communication.presence.PresenceListener,
	 *      com.priritia.communication.ParticipantId)
	 */

	public void removePresenceListener(PresenceListener listener, ParticipantId particiantId) {
		List participantIds = new ArrayList(1);
		participantIds.add(particiantId);
		removePresenceListener(listener, participantIds);
	}

	/**
	 * @see com.priritia.communication.presence.PresenceManager#removePresenceListener(com.priritia.communication.presence.PresenceListener,
	 *      java.util.List)
	 */
	public synchronized void removePresenceListener(PresenceListener listener, List particiantIds) {
		List pids;
		// Collects the ids whose listener list becomes empty; only these are unregistered on the
		// server, so an id still watched by another listener stays registered.
		List needRemovedparticiantIds = new ArrayList(particiantIds == null ? 0 : particiantIds.size());
		if (particiantIds != null && particiantIds.size() > 0) {
			for (Iterator it = particiantIds.iterator(); it.hasNext();) {
				ParticipantId particiantId = (ParticipantId) it.next();
				pids = (List) listenerMap.get(particiantId);
				// Ids with no entry are skipped, so removing an unknown pair changes nothing and
				// sends nothing.
				if (pids == null || pids.size() == 0)
					continue;
				pids.remove(listener);
				// Example: id A has listeners L1 and L2; removing L1 leaves [L2] and sends
				// nothing; removing L2 then empties the list, drops A from the map and sends an
				// unregister request for A.
				if (pids.size() == 0) {
					needRemovedparticiantIds.add(particiantId);
					listenerMap.remove(particiantId);
				}
			}
		}
		if (needRemovedparticiantIds.size() > 0) {
			RoutingAgent ra = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();
			// Without a central server pipe state the method logs and returns before sending,
			// after the ids have already left the local map.
			if (ra.getCurrentCentralServerPipeState() == null) {
				log.error("no central pipe when removePresenceListener:" + CollectionUtil.toDescription(needRemovedparticiantIds));
				return;
			}
			Message message = CommunicationFactory.getSingleton().createMessage();
			message.addAttribute("participantIds", (Serializable) needRemovedparticiantIds);
			message.addAttribute("routintAgentId", localId);
			message.addAttribute(PresenceManager.PRESENCE_SYSTEM_MESSAGE_REQUEST_TYPE, PresenceManager.REQUEST_SYSTEM_MESSAGE_UNREGISTER_PRESENCE_LISTENER);
			SystemMessageManager.setSystemRequestMessage(message);
			sendSyncMessage(message);
		}
	}

	/**
	 * @see com.priritia.communication.presence.PresenceManager#getPresenceListeners(com.priritia.communication.ParticipantId)
	 */
	public List getPresenceListeners(ParticipantId particiantId) {
		// Returns the list held in the map itself, or null when the id has no entry, which is also
		// the result after its last listener is removed.
		return (List) listenerMap.get(particiantId);
	}

	/**
	 * @see com.priritia.communication.presence.PresenceManager#isPresent(com.priritia.communication.ParticipantId)
	 */
	public int isPresent(ParticipantId particiantId) {
		List participantIds = new ArrayList(1);
		participantIds.add(particiantId);
		// A null result (no response, no "isPresence" attribute, or an exception) becomes
		// ISUNKNOWN; otherwise the first entry is the status of the single id.
		int[] result = isPresent(participantIds);
		if (result == null)
			return PresenceManager.ISUNKNOWN;
		return result[0];

	}

	/**
	 * send system message to central server.
	 * 
	 */
	public int[] isPresent(List particiantIds) {
		// A null list gives null and an empty list an empty array, in both cases without
		// contacting the server.
		if (particiantIds == null) {
			return null;
		}
		else if (particiantIds.size() == 0) {
			return new int[0];
		}

		Message message = CommunicationFactory.getSingleton().createMessage();
		message.addAttribute("participantIds", (Serializable) particiantIds);

		message.addAttribute(PresenceManager.PRESENCE_SYSTEM_MESSAGE_REQUEST_TYPE, PresenceManager.REQUEST_SYSTEM_MESSAGE_IS_PRESENCE);

		try {
			Message response = sendSyncMessage(message);
			if (response != null && response.attributeExists("isPresence")) {
				// The server's array is returned as received; the log pairs its entries with
				// particiantIds by position and names them through statusName.
				int[] result = (int[]) response.getAttribute("isPresence");
				StringBuffer sb = new StringBuffer();
				sb.append("[isPresent]:").append("\n");
				sb.append(CollectionUtil.toDescription(particiantIds, result, statusName));
				log.info(sb.toString());
				return result;
			}
			else {
				return null;
			}
		}
		catch (Exception ex) {
			// Any exception, such as a ClassCastException when "isPresence" is not an int[], ends
			// in null, which the single-id form reports as ISUNKNOWN.
			log.error(ex);
			return null;
		}
	}

	/**
	 * Sends the message to the central server, up to 3 attempts with a timeout growing by 10 seconds per attempt.
	 */
	private Message sendSyncMessage(Message message) {
		Message response = null;
		// Attempt i waits up to 10000 * i ms: 10 s, 20 s, then 30 s, so at most 60 s of timeouts
		// in total.
		for (int i = 1; i <= 3; i++) {
			try {
				response = SystemSynchronizingAgent.getSingleton().sendSynchronous(SystemMessageManager.TYPE_SYSTEM_MESSAGE_PRESENCE,
						this.getCentalServerRoutingAgentId(), message, true, 10000 * i);
				// A response whose responseStatus is "ERROR" is treated like a failed send and
				// retried; a null response ends the loop and is returned as null.
				if (response != null && "ERROR".equals(response.getStringAttribute("responseStatus"))) {
					throw new Exception();
				}
				break;
			}
			catch (Exception ex) {
				// Reads the request type back from the message only to name the operation in the
				// log.
				int type = message.getIntegerAttribute(PresenceManager.PRESENCE_SYSTEM_MESSAGE_REQUEST_TYPE);
				String operation = getOperationInfo(type);
				if (i < 3) {
					log.info("try to sendSyncMessage again for " + operation);
					continue;
				}
				else
					log.warn(operation + " failed!");
			}
		}
		// After three failed attempts this is the last response that was received, which can be an
		// "ERROR" response or null, so callers must check its attributes.
		return response;
	}

	private RoutingAgentId getCentalServerRoutingAgentId() {
		DiscoveryAgent agent = InternalCommunicationFactory.getSingleton().getDiscoveryAgentSingleton();
		// The cast is evaluated inside sendSyncMessage's try block, so a ClassCastException here
		// counts as a failed attempt.
		return ((DiscoveryAgentImpl) agent).getCentalServerRoutingAgentId();
	}

	/**
	 * Maps a request type code to a log label; any other code gives "unknown request".
	 */
	private static String getOperationInfo(int op) {
		String result;
		switch (op) {
		case REQUEST_SYSTEM_MESSAGE_IS_PRESENCE:
			result = "is presence";
			break;
		case REQUEST_SYSTEM_MESSAGE_REGISTER_PRESENCE_LISTENER:
			result = "register presence listener";
			break;
		case REQUEST_SYSTEM_MESSAGE_UNREGISTER_PRESENCE_LISTENER:
			result = "unregister presence listener";
			break;
		default:
			result = "unknown request";
			break;
		}
		return result;
	}

	/**
	 * On status 3, unless scalability statistics are enabled, reports every watched participantId as offline to its listeners,
	 * except listeners of type e.
	 */
	public void notifyCommunicationStatus(int status) {
		// Any status other than 3, or scalability statistics being enabled, leaves listeners
		// untouched.
		if (status != 3 || isScalability == true)
			return;

		// Takes the keys as an array first; an id removed in the meantime yields a null list,
		// which the check below skips.
		ParticipantId[] keys = (ParticipantId[]) listenerMap.keySet().toArray(new ParticipantId[0]);
		for (int i = 0; i < keys.length; i++) {
			List listeners = (List) listenerMap.get(keys[i]);
			if (listeners != null && (!listeners.isEmpty())) {
				for (Iterator listenerIterator = listeners.iterator(); listenerIterator.hasNext();) {
					PresenceListener presenceListener = (PresenceListener) listenerIterator.next();
					// Listeners that are UserPresenceManager instances are not told; every other
					// listener gets offline for each id it watches.
					if (!(presenceListener instanceof UserPresenceManager)) {
						presenceListener.offline(keys[i]);
					}
				}
			}
		}
	}
}
