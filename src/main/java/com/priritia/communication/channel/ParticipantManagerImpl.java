/*
 * Keeps track of which routing agent serves each participant and what kind of connection reaches
 * that participant. Register, unregister and lookup requests go to the central server's routing
 * agent through one retrying synchronous sender, and lookup answers are cached in static maps that
 * every instance shares. Connection-type queries combine the cached routing agent, its direct pipe
 * or else the central-server pipe, and a classful IP comparison to pick a LAN, WAN or relay type.
 * As a pipe listener it tells registered listeners about type changes and evicts cached entries
 * when a client-side pipe closes.
 */
package com.priritia.communication.channel;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.presence.PresenceListener;
import com.priritia.communication.routing.RoutingAgent;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.DiscoveryAgent;
import com.priritia.communication.routing.discovery.DiscoveryAgentImpl;
import com.priritia.communication.routing.discovery.udpTraversal.UdpTraversalPipeDiscoveryInitiator;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.routing.pipe.PipeListener;
import com.priritia.communication.routing.pipe.PipeState;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.SystemSynchronizingAgent;
import com.priritia.util.CollectionUtil;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;
import com.priritia.util.performance.StopWatch;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Public entry points call CommunicationUtility.checkInitialized before using the factory
 * singletons, so initialization must be complete before they are used. The cache fields are
 * static, while the listener list belongs to each instance.
 */
public class ParticipantManagerImpl implements ParticipantManager, PresenceListener, PipeListener {
	private static Log log = LogFactory.getLog(ParticipantManagerImpl.class);
	/**
	 * Read once when the class loads, so later changes to the log level do not switch the debug
	 * logging in or out.
	 */
	private static boolean DEBUG = log.isDebugEnabled();

	/**
	 * Forward cache from participant id to routing agent id, filled from server lookups and
	 * trimmed by offline, removeParticipantFromCache and handlePipeClosed.
	 */
	private static Map onlineParticipantMap = new ConcurrentHashMap(20);
	/**
	 * Reverse cache from routing agent id to a HashSet of its participant ids, used to decide
	 * whether a routing agent still serves anyone worth keeping a UDP pipe for.
	 */
	private static Map onlineRoutingPariticipantMap = new ConcurrentHashMap(10);
	/**
	 * Caches the remote IP strings of each routing agent so the LAN check asks
	 * CommunicationUtility only once per agent; handlePipeClosed drops the entry.
	 */
	private static Map ipMap = new ConcurrentHashMap(20);

	/**
	 * Participants registered from this process, guarded by synchronizing on the set itself.
	 */
	private static Set localParticipants = new HashSet(10);
	private List connectionTypeChangeListeners = new ArrayList();

	/**
	 * Number of attempts sendMessage makes before it gives up and throws an Error.
	 */
	private static final int MAX_RETRY = 5;

	/**
	 * Subscribes to the routing agent singleton's pipe events so handlePipeConnected and
	 * handlePipeClosed are called for this instance.
	 */
	public ParticipantManagerImpl() {
		RoutingAgent routingAgent = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();
		routingAgent.addPipeCommunicationStatusListener(this);
	}

	/**
	 * Returns a new list, so callers can change it without touching the shared set.
	 */
	public List getLocalRegisteredParticipants() {
		return new ArrayList(localParticipants);
	}

	/**
	 * Requires the discovery agent singleton to be a DiscoveryAgentImpl; any other implementation
	 * ends in a ClassCastException.
	 */
	public RoutingAgentId getCentalServerRoutingAgentId() {
		CommunicationUtility.checkInitialized();
		DiscoveryAgent agent = InternalCommunicationFactory.getSingleton().getDiscoveryAgentSingleton();
		return ((DiscoveryAgentImpl) agent).getCentalServerRoutingAgentId();
	}

	public ParticipantId getCentalServerParticipantId() {
		CommunicationUtility.checkInitialized();
		DiscoveryAgent agent = InternalCommunicationFactory.getSingleton().getDiscoveryAgentSingleton();
		return ((DiscoveryAgentImpl) agent).getCentalServerParticipantId();
	}

	/**
	 * The participant id is derived from the device item, and a local participant is created under
	 * that id's name with the given authentication before it is registered.
	 */
	public void registerParticipant(ClientDeviceItem deviceItem, Authentication nodeAuthentication) throws Exception {
		ParticipantId participantId = CommunicationUtility.generateDeviceParticipantId(deviceItem);
		LocalParticipant participantCamera = CommunicationFactory.getSingleton()
				.createLocalParticipant(participantId.getName(), nodeAuthentication);
		registerParticipant(participantCamera);
	}

	public void registerParticipant(LocalParticipant participant) {
		CommunicationUtility.checkInitialized();
		List participants = new ArrayList(1);
		participants.add(participant);
		registerParticipants(participants);
	}

	/**
	 * A null or empty list returns at once, with no initialization check and no request.
	 */
	public void registerParticipants(List participants) {
		if (participants == null || participants.isEmpty())
			return;
		// check if initialized
		CommunicationUtility.checkInitialized();

		// Participants are recorded locally before the request is sent, so they stay in the local
		// set even when sendMessage fails.
		synchronized (localParticipants) {
			localParticipants.addAll(participants);
		}

		Message message = CommunicationFactory.getSingleton().createMessage();
		// The caller's list is sent as is and must be Serializable, or the cast throws a
		// ClassCastException.
		message.addAttribute("participantIds", (Serializable) participants);
		message.addAttribute("routintAgentId",
				InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId());
		// Request type 1 means register; sendMessage also uses this code to name the operation in
		// its log and trace output.
		message.addAttribute("PartSystemMessageRequestType", 1);
		sendMessage(message);
	}

	public void unRegisterParticipant(LocalParticipant participant) {
		CommunicationUtility.checkInitialized();
		List participants = new ArrayList(1);
		participants.add(participant);
		unRegisterParticipants(participants);
	}

	/**
	 * Each element must be a LocalParticipant, because the loop below casts it in order to call
	 * offline.
	 */
	public void unRegisterParticipants(List participants) {
		if (participants == null || participants.isEmpty())
			return;

		// Local removal happens first and is not undone when the central pipe is missing.
		synchronized (localParticipants) {
			localParticipants.removeAll(participants);
		}

		RoutingAgent ra = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();
		// Without a central-server pipe, the server is not told and the cached routing entries are
		// kept, since the return comes before the loop that calls offline.
		if (ra.getCurrentCentralServerPipeState() == null) {
			log.error("no central pipe when unRegisterParticipants:" + CollectionUtil.toDescription(participants));
			return;
		}
		Message message = CommunicationFactory.getSingleton().createMessage();
		message.addAttribute("participantIds", (Serializable) participants);
		message.addAttribute("routintAgentId",
				InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId());
		// Request type 3 means unregister.
		message.addAttribute("PartSystemMessageRequestType", 3);
		sendMessage(message);
		// After the server is told, each participant goes through offline, which drops its cache
		// entries and may close the UDP pipe to its routing agent.
		for (Iterator it = participants.iterator(); it.hasNext();) {
			LocalParticipant participant = (LocalParticipant) it.next();
			offline(participant.getParticipantId());
		}
	}

	/**
	 * Wraps the id in a one-element list and returns the first routing agent id found, or null
	 * when the cache and the server have none.
	 */
	public RoutingAgentId getRoutingAgentId(ParticipantId participantId) throws Exception {
		CommunicationUtility.checkInitialized();
		List list = new ArrayList(1);
		if (DEBUG)
			log.debug("get routingagentid of " + participantId.getName());
		list.add(participantId);
		List result = getRoutingAgentIds(list);
		if (result != null && result.size() > 0) {
			return (RoutingAgentId) getRoutingAgentIds(list).get(0);
		}
		return null;
	}

	private boolean isRoutingAgentIdOnLAN(RoutingAgentId rid) {
		String ip = CommunicationUtility.getLocalIP();
		int[] ipbyte = convertIPtoByteArray(ip);

		// A missing entry is fetched once and stored, so later checks reuse the same remote list
		// until handlePipeClosed removes it.
		Collection remoteIps = (Collection) ipMap.get(rid);
		if (remoteIps == null) {
			remoteIps = CommunicationUtility.getRemoteIps(rid);
			ipMap.put(rid, remoteIps);
		}

		for (Iterator iterator = remoteIps.iterator(); iterator.hasNext();) {
			String remoteIp = (String) iterator.next();
			int[] remoteIpbyte = convertIPtoByteArray(remoteIp);
			// Any one remote IP that matches makes the agent count as on the LAN; if none match,
			// the result is false.
			if (ipbyte[0] == remoteIpbyte[0]) {
				// class a
				if (ipbyte[0] >= 0 && ipbyte[0] <= 127) {
					return true;
				} else if (ipbyte[1] == remoteIpbyte[1]) {
					if (ipbyte[0] >= 128 && ipbyte[0] <= 191) {
						// class b
						return true;
					} else if (ipbyte[2] == remoteIpbyte[2]) {
						// class c
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Resolves the participant through the cache or the server first, so this can send a lookup
	 * request.
	 */
	private boolean isParticipantOnLAN(ParticipantId remoteParticipant) throws Exception {
		CommunicationUtility.checkInitialized();
		RoutingAgentId rid = getRoutingAgentId(remoteParticipant);
		return isRoutingAgentIdOnLAN(rid);
	}

	/**
	 * Splits a dotted address into up to four ints; missing parts stay 0, extra parts are ignored,
	 * and a part that is not a number throws NumberFormatException.
	 */
	private int[] convertIPtoByteArray(String ip) {
		StringTokenizer st = new StringTokenizer(ip, ".");
		int[] buffer = new int[4];
		for (int i = 0; st.hasMoreTokens() && i < buffer.length; i++) {
			String tok = (String) st.nextElement();
			buffer[i] = Integer.valueOf(tok);
		}
		return buffer;
	}

	/**
	 * Answers from the cache only when every id is cached; if even one is missing, the server is
	 * asked for the whole list, and the server's answer replaces the cached hits.
	 */
	public List getRoutingAgentIds(List participantIds) throws Exception {
		CommunicationUtility.checkInitialized();
		List raIds = null;
		// first: check from cache
		raIds = getRoutingAgentIdsFromCache(participantIds);

		// Second: get from server
		if (raIds.size() < participantIds.size()) {
			// Request type 2 asks the server to look up routing agents.
			Message message = CommunicationFactory.getSingleton().createMessage();
			message.addAttribute("participantIds", (Serializable) participantIds);

			message.addAttribute("PartSystemMessageRequestType", 2);
			Message response = sendMessage(message);
			// On a null or non-OK response the cached hits are returned, which can be fewer than
			// the ids asked for and then no longer line up with them by position.
			if (response == null
					|| !"OK".equals(response.getStringAttribute("responseStatus"))) {
				log.error("response=null,Participant(" + CollectionUtil.toDescription(participantIds)
						+ ") has no assoc. routing agent." + message);
				return raIds;
			}

			// The server's list is expected to hold one routing agent id per participant id, in
			// the same order.
			raIds = (List) response.getAttribute("routintAgentIds");
			if (raIds == null || raIds.size() == 0) {
				log.warn("Participant(" + CollectionUtil.toDescription(participantIds)
						+ ") has no assoc. routing agent, it could be offline. " + message);
			} else {
				// add to cache
				addRoutingAgentIdsToCache(raIds, participantIds);
			}

		}
		return raIds;
	}

	/**
	 * Pairs the lists by index, so rids must have at least as many entries as pids. Each pair goes
	 * into both the forward map and the reverse set of its routing agent.
	 */
	private void addRoutingAgentIdsToCache(List rids, List pids) {
		for (int i = 0; i < pids.size(); i++) {
			Object rid = rids.get(i);
			Object pid = pids.get(i);
			onlineParticipantMap.put(pid, rid);

			// add the online participant to the routing agent map
			if (onlineRoutingPariticipantMap.get(rid) == null) {
				onlineRoutingPariticipantMap.put(rid, new HashSet(10));
			}
			Set associatedParticipants = (Set) onlineRoutingPariticipantMap.get(rid);
			associatedParticipants.add(pid);
		}
	}

	/**
	 * Keeps only the ids that are found, so a result the same size as the input means every id was
	 * cached.
	 */
	private List getRoutingAgentIdsFromCache(List pids) {
		List result = new ArrayList();
		for (Iterator iterator = pids.iterator(); iterator.hasNext();) {
			Object key = iterator.next();
			Object obj = onlineParticipantMap.get(key);
			if (obj != null) {
				result.add(obj);
			}
		}
		return result;
	}

	/**
	 * Scans the forward map rather than the reverse set, so it reflects the current
	 * participant-to-agent mapping.
	 */
	private Collection getParticipantIdsByRoutingAgentId(RoutingAgentId checkAgentId) {
		Set pids = new HashSet();
		for (Iterator iterator = onlineParticipantMap.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			ParticipantId participantId = (ParticipantId) entry.getKey();
			RoutingAgentId routingAgentId = (RoutingAgentId) entry.getValue();
			if (checkAgentId.equals(routingAgentId)) {
				pids.add(participantId);
			}
		}
		return pids;
	}

	/**
	 * Sends a request synchronously to the central server's routing agent, up to MAX_RETRY times.
	 * The timeout argument grows as 10000 * (3 + i) / 2, which gives 20000, 25000, 30000, 35000
	 * and 40000 for attempts 1 to 5.
	 */
	private Message sendMessage(Message message) {
		Message response = null;
		int operationType = message.getIntegerAttribute("PartSystemMessageRequestType");
		String operation;
		String errorMessage = null;
		switch (operationType) {
		case 1:
			operation = "registerParticipant";
			break;
		case 2:
			operation = "getRoutingAgentIds";
			break;
		case 3:
			operation = "unRegisterParticipant";
			break;
		default:
			operation = "unknown request";
			break;
		}
		// Times the whole exchange, retries included; the finally block ends it whether the call
		// succeeds or fails.
		StopWatch stopWatch = new StopWatch("ParticipantManager-" + operation);
		stopWatch.begin();
		try {
			for (int i = 1; i <= MAX_RETRY; i++) {
				try {
					// The request is set again before each attempt, so every retry sends the same
					// message.
					SystemMessageManager.setSystemRequestMessage(message);
					response = SystemSynchronizingAgent.getSingleton().sendSynchronous(
							SystemMessageManager.TYPE_SYSTEM_MESSAGE_PARTICIPANT,
							getCentalServerRoutingAgentId(),
							message,
							true,
							10000 * (3 + i) / 2);

					if (response != null
							&& "ERROR".equals(response.getStringAttribute("responseStatus"))) {
					}
				} catch (Exception ex) {
					// Earlier failures are retried without logging the exception; only the last
					// one is turned into an error.
					if (i < MAX_RETRY) {
						if (DEBUG)
							log.debug("\ntry to " + operation + " again.\n");
						continue;
					}
					errorMessage = "failed! times:" + i;
					// An Error, not an Exception, so callers that catch Exception, such as offline
					// and getCurrentPipes, do not stop it.
					throw new Error(operation + " failed\n Sent message=" + message.debug() + " Response= " + response);
				}
				// Reached on the first attempt that does not throw, even when the response is
				// null.
				log.info(operation + " time:" + i);
				errorMessage = "success! times:" + i;
				break;
			}
		} finally {
			stopWatch.end();
			// Only register and unregister outcomes are traced; lookups are only timed.
			if (operationType == 1 || operationType == 3) {
				CommunicationUtility.debugTrace("**** ParticipantManager do action:" + operation + ", result:"
						+ errorMessage, getClass());
			}
		}

		return response;

	}

	/**
	 * Same classification as getActiveConnectionType, but it also returns the chosen pipe, and an
	 * unknown pipe type leaves the type at -1 instead of mapping it to TCP relay.
	 */
	public ConnectionInfo getNodeConnectionInformation(ParticipantId remoteParticipant) throws Exception {
		ConnectionInfo result = new ConnectionInfo();
		RoutingAgent ra = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();
		RoutingAgentId remoteRoutingAgentId = getRoutingAgentId(remoteParticipant);
		// A participant with no known routing agent gets type -1 and no pipe.
		if (remoteRoutingAgentId == null) {
			result.setConnectionType(-1);
			return result;
		}

		// Runs before the pipe lookup and may send its own server request if the participant is
		// not cached.
		boolean onlan = isParticipantOnLAN(remoteParticipant);
		PipeState pipeState = ra.getCurrentConnectedPipeState(remoteRoutingAgentId);
		boolean relayed = false;

		// Without a direct pipe the central-server pipe is used, and a TCP direct pipe then counts
		// as a relay, because traffic goes through the server.
		if (pipeState == null) {
			// no direct pipe, fall back to the central server pipe
			pipeState = ra.getCurrentCentralServerPipeState();
			relayed = true;
		}

		int type = -1;

		// With no pipe in either place, the type stays -1, and the pipe stays null unless the
		// state exists with no pipe.
		if (pipeState != null && pipeState.getPipe() != null) {
			switch (pipeState.getPipe().getPipeType()) {
			case Pipe.TYPE_TCP_DIRECT:
				if (relayed) {
					type = TYPE_ACTIVE_CONNECTION_TCP_RELAY;
				} else {
					type = onlan ? TYPE_ACTIVE_CONNECTION_TCP_LAN : TYPE_ACTIVE_CONNECTION_TCP_WAN;
				}
				break;
			case Pipe.TYPE_UDP_TRAVERSAL:
				type = onlan ? TYPE_ACTIVE_CONNECTION_UDP_LAN : TYPE_ACTIVE_CONNECTION_UDP_WAN;
				break;
			case Pipe.TYPE_TCP_RELAY:
				type = TYPE_ACTIVE_CONNECTION_TCP_RELAY;
				break;
			case Pipe.TYPE_HTTP_RELAY:
				type = TYPE_ACTIVE_CONNECTION_HTTP_RELAY;
				break;
			default:
				log.error(new StringBuffer("=== No such pipe type: ").append(pipeState.getPipe().getPipeType())
						.toString());
			}
		}
		result.setConnectionType(type);
		result.setPipe(pipeState != null ? pipeState.getPipe() : null);
		return result;
	}

	/**
	 * Returns -1 when the routing agent is unknown or no pipe exists; otherwise it returns a LAN,
	 * WAN or relay type, as in getNodeConnectionInformation.
	 */
	public int getActiveConnectionType(ParticipantId remoteParticipant) throws Exception {
		int result = -1;
		RoutingAgent ra = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();
		RoutingAgentId remoteRoutingAgentId = getRoutingAgentId(remoteParticipant);
		if (remoteRoutingAgentId == null) {
			return result;
		}

		PipeState pipeState = ra.getCurrentConnectedPipeState(remoteRoutingAgentId);
		boolean relayed = false;

		if (pipeState == null) {
			// no direct pipe, fall back to the central server pipe
			pipeState = ra.getCurrentCentralServerPipeState();
			relayed = true;
		}

		boolean onlan = isParticipantOnLAN(remoteParticipant);

		if (pipeState != null && pipeState.getPipe() != null) {

			switch (pipeState.getPipe().getPipeType()) {
			case Pipe.TYPE_TCP_DIRECT:
				if (relayed) {
					result = TYPE_ACTIVE_CONNECTION_TCP_RELAY;
				} else {
					result = onlan ? TYPE_ACTIVE_CONNECTION_TCP_LAN : TYPE_ACTIVE_CONNECTION_TCP_WAN;
				}
				break;
			case Pipe.TYPE_UDP_TRAVERSAL:
				result = onlan ? TYPE_ACTIVE_CONNECTION_UDP_LAN : TYPE_ACTIVE_CONNECTION_UDP_WAN;
				break;
			case Pipe.TYPE_TCP_RELAY:
				result = TYPE_ACTIVE_CONNECTION_TCP_RELAY;
				break;
			case Pipe.TYPE_HTTP_RELAY:
				result = TYPE_ACTIVE_CONNECTION_HTTP_RELAY;
				break;
			// Unknown pipe types are reported as TCP relay, not -1.
			default:
				result = TYPE_ACTIVE_CONNECTION_TCP_RELAY;
				log.error(new StringBuffer("=== No such pipe type: ").append(pipeState.getPipe().getPipeType())
						.toString());
			}
		}
		return result;
	}

	/**
	 * The lookup goes through the factory's participant manager singleton and not through this
	 * instance.
	 */
	public int getActiveConnectionSpeed(ParticipantId remoteParticipantId) throws Exception {
		RoutingAgent routingAgent = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();
		ParticipantManager participantManager = CommunicationFactory.getSingleton()
				.getParticipantManagerSingleton();
		RoutingAgentId remoteRaId = participantManager.getRoutingAgentId(remoteParticipantId);

		PipeState pipeState = routingAgent.getCurrentConnectedPipeState(remoteRaId);
		// Only the direct pipe counts; with no direct pipe the speed is 0, and there is no
		// fallback to the central-server pipe.
		return pipeState == null ? 0 : pipeState.getPipeSpeed();

	}

	public int getActiveSendSpeed(ParticipantId remoteParticipantId) throws Exception {
		return getActiveConnectionSpeed(remoteParticipantId);
	}

	public int getActiveReceiveSpeed(ParticipantId remoteParticipantId) throws Exception {
		return getActiveConnectionSpeed(remoteParticipantId);
	}

	/**
	 * Removes the forward mapping and the matching entry in the reverse set; returns the routing
	 * agent the participant was mapped to, or null if it was not cached.
	 */
	public RoutingAgentId removeParticipantFromCache(ParticipantId remoteParticipantId) {
		RoutingAgentId rid = (RoutingAgentId) onlineParticipantMap.remove(remoteParticipantId);
		if (rid != null) {
			HashSet pariticipants = (HashSet) onlineRoutingPariticipantMap.get(rid);
			if (remoteParticipantId != null) {
				pariticipants.remove(remoteParticipantId);
			}
		}
		return rid;
	}

	/**
	 * Removes every forward entry that points at the agent and returns the key of the last one
	 * removed, in the map's iteration order; only the forward map is changed.
	 */
	public ParticipantId removeRoutingAgentIdFromCache(RoutingAgentId remoteRoutingAgentId) {
		if (remoteRoutingAgentId == null) {
			return null;
		}
		ParticipantId participantId = null;
		Map.Entry entry = null;
		for (Iterator iterator = onlineParticipantMap.entrySet().iterator(); iterator.hasNext();) {
			entry = (Map.Entry) iterator.next();
			ParticipantId key = (ParticipantId) entry.getKey();
			if (remoteRoutingAgentId.equals(entry.getValue())) {
				participantId = key;

				iterator.remove();
			}
		}
		return participantId;
	}

	/**
	 * Gives the direct pipe state only; any Exception from the lookup is logged and turned into
	 * null.
	 */
	public PipeState getCurrentPipes(ParticipantId remoteParticipant) {
		try {
			RoutingAgent ra = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();
			RoutingAgentId remoteRoutingAgentId = getRoutingAgentId(remoteParticipant);
			return ra.getCurrentConnectedPipeState(remoteRoutingAgentId);
		} catch (Exception e) {
			log.error(e);
			return null;
		}
	}

	/**
	 * Does nothing when there is no direct pipe; otherwise it closes the pipe and drops the
	 * discovery entry for that routing agent.
	 */
	public void closeCurrentPipes(ParticipantId remoteParticipant) throws Exception {
		RoutingAgent ra = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();
		RoutingAgentId remoteRoutingAgentId = getRoutingAgentId(remoteParticipant);
		PipeState pipeState = ra.getCurrentConnectedPipeState(remoteRoutingAgentId);

		if (pipeState != null) {
			pipeState.closePipe();
			InternalCommunicationFactory.getSingleton().getDiscoveryAgent().removeDiscoveryToRoutingAgent(
					remoteRoutingAgentId);
			if (DEBUG)
				log.debug("pipe is closed for dest:" + remoteParticipant);
		}
	}

	public void online(ParticipantId participantId) {
		// do nothing
	}

	/**
	 * Only cached participants are handled; an id that is not cached does not trigger a server
	 * request. Exceptions are logged, not rethrown.
	 */
	public void offline(ParticipantId participantId) {
		try {
			List participantIds = new ArrayList(1);

			participantIds.add(participantId);
			List routingAgents = getRoutingAgentIdsFromCache(participantIds);

			if (!CollectionUtil.isEmptyList(routingAgents)) {
				RoutingAgentId rid = (RoutingAgentId) routingAgents.get(0);
				Set cachedParticipants = (Set) onlineRoutingPariticipantMap.get(rid);
				// Also removed by the next call; doing it here first means the size check below
				// sees the updated set.
				cachedParticipants.remove(participantId);
				removeParticipantFromCache(participantId);

				if (DEBUG)
					log.debug("force to close udp pipe remove " + participantId + ", left psize:"
							+ cachedParticipants.size());

				// Once the agent serves nobody, or only one participant whose name starts with
				// "N", its UDP pipe is no longer needed and is torn down.
				if ((cachedParticipants.size() == 0) || onlyIncludeNode(cachedParticipants)) {
					// The shutdown runs on the work distributor, so offline returns before the
					// pipe is closed.
					Runnable worker = new Runnable() {

						public void run() {
							RoutingAgent routingAgent = InternalCommunicationFactory.getSingleton()
									.getRoutingAgentSingleton();
							UdpTraversalPipeDiscoveryInitiator.shutDownRoutingAgent(rid.getName());
							log.info(new StringBuffer("force to close udp pipe for ").append(rid).toString());
							routingAgent.closeUDPpipe(rid);
						}

					};
					WorkDistributor.getWorkDistributorSingleton().doWork(1, worker);
				}
			}
		} catch (Exception e) {
			log.error("offline", e);
		}

	}

	/**
	 * The listener list is a plain ArrayList with no locking.
	 */
	public void addConnectionTypeChangeListener(ConnectionTypeChangeListener connectionTypeChangeListener) {
		connectionTypeChangeListeners.add(connectionTypeChangeListener);
	}

	public void removeConnectionTypeChangeListener(ConnectionTypeChangeListener connectionTypeChangeListener) {
		connectionTypeChangeListeners.remove(connectionTypeChangeListener);
	}

	/*
	 * When a client-side pipe is closed, the listeners are notified of the
	 * connection type over the central server pipe for the participants of
	 * the remote routing agent.
	 * 
	 * @see
	 * com.priritia.communication.routing.pipe.PipeListener#handlePipeClosed(com
	 * .priritia.communication.routing.pipe.Pipe)
	 */
	public void handlePipeClosed(Pipe pipe) {
		// Handles only remote agents that CommunicationUtility reports as client side. The early
		// returns below also skip the cache eviction at the end.
		RoutingAgentId remoteRoutingAgentId = pipe.getRemoteRoutingAgentId();

		if (!CommunicationUtility.isClientSide(remoteRoutingAgentId.getName())) {
			return;
		}

		// Collected before eviction, so the participants of the closed agent are still known.
		Collection pids = getParticipantIdsByRoutingAgentId(remoteRoutingAgentId);
		if (CollectionUtil.isEmpty(pids)) {
			return;
		}

		// With no listeners, the cached entries for this agent are kept.
		if (CollectionUtil.isEmpty(connectionTypeChangeListeners)) {
			return;
		}

		RoutingAgent routingAgent = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();
		// After a client pipe closes, participants are reached only through the central-server
		// pipe, so the type is taken from that pipe and not from the one that closed.
		PipeState pipeState = routingAgent.getCurrentCentralServerPipeState();
		int type = -1;

		// Only the central server pipe is left, so a type-2 pipe falls to the default here and is
		// reported as 2. With no central pipe present the type is reported as -1.
		if (pipeState != null && pipeState.getPipe() != null) {
			switch (pipeState.getPipe().getPipeType()) {
			case Pipe.TYPE_TCP_DIRECT:
				type = TYPE_ACTIVE_CONNECTION_TCP_RELAY;
				break;
			case Pipe.TYPE_TCP_RELAY:
				type = TYPE_ACTIVE_CONNECTION_TCP_RELAY;
				break;
			case Pipe.TYPE_HTTP_RELAY:
				type = TYPE_ACTIVE_CONNECTION_HTTP_RELAY;
				break;
			default:
				type = TYPE_ACTIVE_CONNECTION_TCP_RELAY;
				log.error(new StringBuffer("=== No such pipe type: ").append(pipeState.getPipe().getPipeType()).toString());
			}
		}
		// The cache is cleared only after listeners are notified, so the mappings are still there
		// while they run.
		fireConnectionTypeChange(pids, type);
		// remove RoutingAgentId from participant id cache after fire event
		removeRoutingAgentIdFromCache(remoteRoutingAgentId);
		// Forces a new remote-IP fetch if this agent connects again.
		ipMap.remove(remoteRoutingAgentId);

	}

	/**
	 * Notifies the listeners of the new connection type when a client-side
	 * pipe is connected.
	 */
	public void handlePipeConnected(Pipe pipe) {
		// Same filters as handlePipeClosed, but the type comes from the newly connected pipe, and
		// UDP traversal is allowed here.
		RoutingAgentId remoteRoutingAgentId = pipe.getRemoteRoutingAgentId();
		if (!CommunicationUtility.isClientSide(remoteRoutingAgentId.getName())) {
			return;
		}

		Collection pids = getParticipantIdsByRoutingAgentId(remoteRoutingAgentId);
		if (CollectionUtil.isEmpty(pids)) {
			return;
		}

		if (CollectionUtil.isEmpty(connectionTypeChangeListeners)) {
			return;
		}

		// Uses the cached remote IPs of the agent and may fetch them on first use.
		boolean onlan = isRoutingAgentIdOnLAN(remoteRoutingAgentId);
		int type;
		switch (pipe.getPipeType()) {
		case Pipe.TYPE_TCP_DIRECT:
			type = onlan ? TYPE_ACTIVE_CONNECTION_TCP_LAN : TYPE_ACTIVE_CONNECTION_TCP_WAN;
			break;
		case Pipe.TYPE_UDP_TRAVERSAL:
			type = onlan ? TYPE_ACTIVE_CONNECTION_UDP_LAN : TYPE_ACTIVE_CONNECTION_UDP_WAN;
			break;
		case Pipe.TYPE_TCP_RELAY:
			type = TYPE_ACTIVE_CONNECTION_TCP_RELAY;
			break;
		case Pipe.TYPE_HTTP_RELAY:
			type = TYPE_ACTIVE_CONNECTION_HTTP_RELAY;
			break;
		default:
			type = TYPE_ACTIVE_CONNECTION_TCP_RELAY;
			log.error(new StringBuffer("=== No such pipe type: ").append(pipe.getPipeType()).toString());
		}
		fireConnectionTypeChange(pids, type);
	}

	/**
	 * Listeners form the outer loop, so each listener gets one call for each participant before
	 * the next listener starts.
	 */
	private void fireConnectionTypeChange(Collection pids, int type) {
		for (Iterator iterListener = connectionTypeChangeListeners.iterator(); iterListener.hasNext();) {
			ConnectionTypeChangeListener listener = (ConnectionTypeChangeListener) iterListener.next();

			for (Iterator iterator = pids.iterator(); iterator.hasNext();) {
				ParticipantId participantId = (ParticipantId) iterator.next();
				listener.notifyConnTypeChange(type, participantId);
			}
		}
	}

	public void receiveMessage(Message message) {
	}

	/**
	 * An agent counts as online only when its cached set is non-empty and is not just a single
	 * participant whose name starts with "N".
	 */
	public boolean routingAgentIsOnline(RoutingAgentId assoc) {
		Set onlineParticipants = (Set) onlineRoutingPariticipantMap.get(assoc);
		if ((onlineParticipants != null) && !onlineParticipants.isEmpty()) {
			if (!onlyIncludeNode(onlineParticipants)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True only for a set of exactly one id whose name starts with "N". For example, a set holding
	 * one id named with a leading "N" gives true, and adding any second id gives false.
	 */
	private boolean onlyIncludeNode(Set participants) {
		// if only node,return true, or return false
		if (participants.size() == 1) {
			ParticipantId participantId = (ParticipantId) participants.iterator().next();
			if (participantId.getName().startsWith("N")) {
				return true;
			}
		}
		return false;
	}
}
