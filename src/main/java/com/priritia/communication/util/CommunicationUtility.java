package com.priritia.communication.util;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.routing.RoutingAgent;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.logger.SubLogger;
import com.priritia.util.uuid.UUID;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;

import lorlelin.webTop.client.apps.AppRegistry;

/**
 * A utility class for the communication.
 */

public class CommunicationUtility {

	private static final String ATTRIBUTE_SOURCE_ROUTING_AGENTS = "SourceRoutingAgents";

	private static final String ATTRIBUTE_DEST_ROUTING_AGENTS = "DestRoutingAgents";

	private static final String ATTRIBUTE_INTERMEDIARY_ROUTING_AGENT = "IntermediaryRoutingAgent";

	private static final String ATTRIBUTE_TIME_STAMP = "TimeStamp";

	private static final String ATTRIBUTE_ATTR_CHANNEL_ID = "AttrChannelId";

	private static final String ATTRIBUTE_RELAY_DEST_ROUTING_AGENT_ID = "RelayDestRoutingAgentID";

	private static final String ATTRIBUTE_ROUTINT_TABLE_LIST = "RoutingTableList";

	private static final String ATTRIBUTE_SUBSCRIBER_CONTROL_MSG = "Subscriber_Control_Msg";

	private static final String ATTRIBUTE_SOURCE_PIPE = "SourcePipe";

	private static Logger log = LoggerFactory.getLogger(CommunicationUtility.class);

	private static final boolean DEBUG = log.isDebugEnabled();

	// mark for generating negative long id
	private static long negativeSequenceId = -1;

	/**
	 * the routingAgentId file name, used to read routingAgentId from an
	 * external file, where it is persisted so that it can be used at the next
	 * start.
	 */
	private static String routingAgentIdFileName = "routingAgentId.txt";

	// RA ID has been initialized
	private static AtomicBoolean isInited = new AtomicBoolean(false);

	/**
	 * Checks if the specified attribute is system attribute which belongs to
	 * priritia-reserved.
	 * 
	 * @param attributeName
	 *            a String of attribute
	 * @return true if the specified attribute is system attribute which belongs
	 *         to priritia-reserved, otherwise return false.
	 */
	public static boolean isSpecialItem(String attributeName) {
		// Only these six names count as reserved. The relay destination, routing table and
		// subscriber control attributes are not included.
		if (ATTRIBUTE_SOURCE_ROUTING_AGENTS.equals(attributeName)
				|| ATTRIBUTE_DEST_ROUTING_AGENTS.equals(attributeName)
				|| ATTRIBUTE_INTERMEDIARY_ROUTING_AGENT.equals(attributeName)
				|| ATTRIBUTE_SOURCE_PIPE.equals(attributeName)
				|| ATTRIBUTE_ATTR_CHANNEL_ID.equals(attributeName)
				|| ATTRIBUTE_TIME_STAMP.equals(attributeName)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Gets the source RoutingAgentId from the message.
	 * 
	 * @param message
	 *            a message
	 * @return Returns the sourceRoutingAgentId, or null if no source
	 *         sourceRoutingAgentId exists.
	 */
	public static RoutingAgentId getSourceRoutingAgent(Message message) {
		return (RoutingAgentId) message.getAttribute(ATTRIBUTE_SOURCE_ROUTING_AGENTS);
	}

	/**
	 * Gets the source ParticipantId from the message.
	 * 
	 * @param message
	 *            a message
	 * @return Returns the sourceParticipantId, or null if no source
	 *         sourceParticipantId exists.
	 */
	public static RoutingAgentId getSourceParticipantId(Message message) {
		// Reads the same attribute as getSourceRoutingAgent, so both return the same value.
		return (RoutingAgentId) message.getAttribute(ATTRIBUTE_SOURCE_ROUTING_AGENTS);
	}

	/**
	 * Gets the list of destination routing agent IDs for this message.
	 * 
	 * @param message
	 *            a message
	 * @return Returns the list of routing agent IDs, or null if no destination
	 *         routing agent IDs exist.
	 */
	public static List getDestinationRoutingAgents(Message message) {
		return (List) message.getAttribute(ATTRIBUTE_DEST_ROUTING_AGENTS);
	}

	public static void setIntermediaryRoutingAgent(Message message, RoutingAgentId rid) {
		message.addAttribute(ATTRIBUTE_INTERMEDIARY_ROUTING_AGENT, rid);
	}

	public static RoutingAgentId getIntermediaryRoutingAgent(Message message) {
		return (RoutingAgentId) message.getAttribute(ATTRIBUTE_INTERMEDIARY_ROUTING_AGENT);
	}

	public static void removeIntermediaryRoutingAgent(Message message) {
		message.removeAttribute(ATTRIBUTE_INTERMEDIARY_ROUTING_AGENT);
	}

	/**
	 * Indicate using directed routing mechanism:
	 */

	public static void removeRelayDestRoutingAgentId(Message message) {
		message.removeAttribute(ATTRIBUTE_RELAY_DEST_ROUTING_AGENT_ID);
	}

	public static void setRelayDestRoutingAgentId(Message message, RoutingAgentId destRoutingAgentId) {
		message.addAttribute(ATTRIBUTE_RELAY_DEST_ROUTING_AGENT_ID, destRoutingAgentId);
	}

	public static RoutingAgentId getRelayDestRoutingAgentId(Message message) {
		return (RoutingAgentId) message.getAttribute(ATTRIBUTE_RELAY_DEST_ROUTING_AGENT_ID);
	}

	/**
	 * Gets the sequence of destination participant IDs.
	 * 
	 * @param message
	 *            a message
	 * @return Returns the list of destination participant IDs, or null if no
	 *         destination participant IDs exist.
	 */
	public static List getDestinationParticipantIds(Message message) {
		// Reads the same attribute as getDestinationRoutingAgents.
		return (List) message.getAttribute(ATTRIBUTE_DEST_ROUTING_AGENTS);
	}

	/**
	 * Gets the source pipe for this message.
	 * 
	 * @param message
	 *            a message
	 * @return Returns the source pipe, or null if no source pipe exists.
	 */
	public static Pipe getSourcePipe(Message message) {
		return (Pipe) message.getAttribute(ATTRIBUTE_SOURCE_PIPE);
	}

	public static String getCentralServerRoutingAgentName() {
		return CommunicationFactory.getSingleton()
				.getParticipantManagerSingleton()
				.getCentalServerRoutingAgentId().getName();
	}

	public static String getCurrentRoutingAgentId() {
		RoutingAgent ra = InternalCommunicationFactory.getSingleton()
				.getRoutingAgentSingleton();
		RoutingAgentId rid = ra.getRoutingAgentId();
		if (rid == null) {
			// Returns "" until the routing agent has an id. Participant ids built before that
			// contain an empty agent part, e.g. "U42-".
			return "";
		}
		return rid.getName();
	}

	public static void addRoutingTableList(Message message,
			RoutingAgentId localRoutingAgentId) {
		// The stored list must be an ArrayList. It is extended in place and then stored again.
		ArrayList routingTable = (ArrayList) message
				.getAttribute(ATTRIBUTE_ROUTINT_TABLE_LIST);
		if (routingTable == null) {
			routingTable = new ArrayList(3);
		} else {
			// The check uses RoutingAgentId equality, so an agent is recorded at most once per
			// message and a repeat visit leaves the list unchanged.
			if (routingTable.contains(localRoutingAgentId)) {
				// indicate that the incoming Message passed by this
				// RoutingAgent before
				return;
			}
		}

		routingTable.add(localRoutingAgentId);
		message.addAttribute(ATTRIBUTE_ROUTINT_TABLE_LIST, routingTable);
	}

	public static List getRoutingTableList(Message message) {
		return (List) message.getAttribute(ATTRIBUTE_ROUTINT_TABLE_LIST);
	}

	public static void removeRoutingTableList(Message message) {
		message.removeAttribute(ATTRIBUTE_ROUTINT_TABLE_LIST);
	}

	public static void setTimeStamp(Message message) {
		message.addAttribute(ATTRIBUTE_TIME_STAMP, System.currentTimeMillis());
	}

	public static long getTimeStamp(Message message) {
		return message.getLongAttribute(ATTRIBUTE_TIME_STAMP);
	}

	public static void removeTimeStamp(Message message) {
		message.removeAttribute(ATTRIBUTE_TIME_STAMP);
	}

	public static void setSourceRoutingAgent(Message message,
			RoutingAgentId routingAgent) {
		message.addAttribute(ATTRIBUTE_SOURCE_ROUTING_AGENTS, routingAgent);
	}

	public static void setDestinationRoutingAgent(Message message,
			RoutingAgentId dest) {
		List list = new ArrayList(1);
		list.add(dest);
		setDestinationRoutingAgents(message, list);
	}

	public static void setDestinationRoutingAgents(Message message,
			List destinations) {
		// The list must be Serializable, or the cast throws ClassCastException.
		message.addAttribute(ATTRIBUTE_DEST_ROUTING_AGENTS,
				(Serializable) destinations);
	}

	public static void setSourcePipe(Message message, Pipe pipe) {
		message.addAttribute(ATTRIBUTE_SOURCE_PIPE, pipe);
	}

	public static void removeSourcePipe(Message message) {
		message.removeAttribute(ATTRIBUTE_SOURCE_PIPE);
	}

	// Util functions for initParams
	public static StringBuffer generateInitParamStringBuffer(RoutingAgentId rid,
			int pipeType, String ip, String port) {
		StringBuffer sb = new StringBuffer();
		sb.append("RoutingAgentId").append('=').append(rid.getName()).append(
				'&').append("PipeType").append('=').append(pipeType).append(
				'&').append("InitString").append('=').append(
				new StringBuffer().append(ip).append(":").append(port)
						.toString());

		return sb;
	}

	// For Acking Subscriber Control Message

	public static void setSubscriberControlMsgFlag(Message message) {
		message.addAttribute(ATTRIBUTE_SUBSCRIBER_CONTROL_MSG, true);
	}

	public static boolean getSubscriberControlMsgFlagStatus(Message message) {
		// Only presence counts; the stored value is never read.
		return message.attributeExists(ATTRIBUTE_SUBSCRIBER_CONTROL_MSG);
	}

	public static String getLocalIP() {
		StringBuffer sb = new StringBuffer();
		try {
			// Uses the first filtered address. When there is none, the exception is logged and ""
			// is returned.
			InetAddress host = (InetAddress) (getLocalInetAddresses().get(0));
			byte[] ip = host.getAddress();
			for (int i = 0; i < ip.length; i++) {
				if (i > 0) {
					sb.append('.');
				}
				// The mask turns the signed byte into 0..255; for example, byte -64 prints as 192.
				sb.append(ip[i] & 0xFF);
			}
		} catch (Exception ex) {
			log.error(ex);
		}

		if (DEBUG) {
			log.debug(new StringBuffer().append("Local ip = ").append(
					sb.toString()).toString());
		}
		return sb.toString();
	}

	public static String getLocalHostName() {
		String hostname = "";

		try {
			InetAddress host = (InetAddress) (getLocalInetAddresses().get(0));
			hostname = host.getHostName();
		} catch (Exception ex) {
			log.error(ex);
		}
		return hostname;
	}

	public static String getLocalIPAddress() {
		String hostname = "";

		try {
			InetAddress host = (InetAddress) (getLocalInetAddresses().get(0));
			hostname = host.getHostAddress();
		} catch (Exception ex) {
			log.error(ex);
		}
		return hostname;
	}

	public static String createRoutingAgentId() {
		return new StringBuffer().append("RA-").append(new UUID().getUUID())
				.append("-").append(getLocalIP()).toString();
	}

	public static String createAppletRoutingAgentId() {
		return new StringBuffer().append("RA-APPLET-").append(
				new UUID().getUUID()).append("-").append(getLocalIP())
				.toString();
	}

	/**
	 * judge if a RoutingAgent is running at client side.
	 * 
	 * @param routingAgentId
	 * @return
	 */
	public static boolean isClientSide(String routingAgentId) {
		if (routingAgentId == null) {
			return true;
		} else {
			// Both tests must hold: longer than 42 characters and a ':' after the first character.
			// A null id counts as client side, but the "" returned before an id is assigned does
			// not.
			return routingAgentId.length() > 42 && routingAgentId.indexOf(':') > 0;
		}
	}

	public static boolean isClientSide() {
		return isClientSide(getCurrentRoutingAgentId());
	}

	public static boolean isKeepAliveMessage(Message message) {
		InternalCommunicationFactory.getSingleton()
				.getSystemMessageManagerSingleton();

		// system message type 3 is the keep-alive message
		return SystemMessageManager.isSystemMessage(message)
				&& SystemMessageManager.getSystemMessageType(message) == SystemMessageManager.TYPE_SYSTEM_MESSAGE_KEEPALIVE;
	}

	public static String getIPFromRoutingAgentId(RoutingAgentId rid) {
		int idn = rid.getName().lastIndexOf('-');
		if (idn == -1) {
			log.error("can't get IP from routing agent id.");
			return null;
		}

		return rid.getName().substring(idn + 1);
	}

	public static Collection getRemoteIps(RoutingAgentId rid) {
		int systemMsgType = SystemMessageManager.TYPE_SYSTEM_MESSAGE_REMOTE_IP;
		Set result = new HashSet();

		final int count = 2;
		// Two attempts with growing timeouts of 10000 ms and then 20000 ms. A successful reply
		// breaks out of the loop. Any exception, including a reply without "remote-ips", triggers
		// the retry.
		for (int retryTime = 1; retryTime <= count; retryTime++) {
			Message getRemoveIpsMsg = CommunicationFactory.getSingleton()
					.createMessage();

			try {
				Message response = SystemSynchronizingAgent.getSingleton()
						.sendSynchronous(systemMsgType, rid, getRemoveIpsMsg, false,
								10000 * retryTime);

				String line = response.getStringAttribute("remote-ips");
				// StringUtils.split drops empty tokens, so "a,,b" yields a and b. The set also
				// collapses duplicate addresses.
				String[] fields = StringUtils.split(line, ',');
				for (int i = 0; i < fields.length; i++) {
					result.add(fields[i]);
				}
			} catch (Exception e) {
				// Ignore exception. Just log error. But at last, add ip of
				// routing agent in final result.
				if (retryTime == count) {
					log.warn(
							new StringBuffer().append("faied in getRemoteIps of ")
									.append(rid).toString());
					// After the last failure the set falls back to the IP embedded in the id. It
					// may then hold only that address, or be empty if the id has no '-'.
					String ip = getIPFromRoutingAgentId(rid);
					if (ip != null) {
						result.add(ip);
					}
				}
				// Retry with a longer timeout
				continue;
			}

			break;
		}

		return result;
	}

	/**
	 * Runs once per process. The first call that completes start() sets isInited, and every later
	 * call returns at once whatever map it passes. If init or start throws, the flag stays false
	 * and the next call tries again.
	 */
	public static void initialize(Map map) {
		// hold a instance of map, because the map will be used to initialize RA
		// and other option, which is different with map.put(routingAgentId) in
		// the following code.
		Map newMap = map;

		synchronized (isInited) {
			if (isInited.get()) {
				return;
			}
			if (map == null || map.get("RoutingAgentId") == null) {
				String routingAgentId = null;
				if (map != null && map.containsKey("routingAgentIdFileName")) {
					routingAgentIdFileName = (String) map.get("routingAgentIdFileName");
				}
				// An id is read from the id file or created whenever no RoutingAgentId is given.
				if (routingAgentId == null) {
					File file = new File(routingAgentIdFileName);
					if (file.exists()) {
						// An existing file is trusted as is. An empty file gives a null id, which
						// is stored under RoutingAgentId.
						routingAgentId = readRoutingAgentId();
					} else {
						routingAgentId = createRoutingAgentId();
						// If writing fails it is only logged, so this run keeps the new id but the
						// next start generates another one.
						writeRoutingAgentId(routingAgentId);
					}
					// The generated id goes into a fresh map, and the caller's entries are copied
					// over it below. A RoutingAgentId that the caller supplies explicitly
					// therefore still wins.
					map = new HashMap();
					// do not change the order, as the map will merge new map
					// later, we also allow application specify a specified ra id.
					map.put("RoutingAgentId", routingAgentId);
				}
			}
			// setup the tcpDiscoveryHandler port.
			if (!map.containsKey("TcpDiscoveryHandlerPort")) {
				map.put("TcpDiscoveryHandlerPort",new Integer(
					ResourceUtilities.getResourceInt(
						"priritia4", "TcpDiscoveryHandlerPort",1234)));
			}

			// merge new map into old map, overriding any options.
			if (newMap != null) {
				Iterator itr = newMap.keySet().iterator();
				while (itr.hasNext()) {
					Object key = itr.next();
					map.put(key, newMap.get(key));
				}
			}
			
			//set properties to global ResourceUtilities instance.
			ResourceUtilities.setPropertiesMap(map);

			final RoutingAgent routingAgent = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();
			routingAgent.init(map);
			// init must see the merged map before start, and isInited is set only after both
			// return.
			routingAgent.start();
		

			isInited.set(true);
		}
	}

	public static boolean isInitialized() {
		return isInited.get();
	}

	public static void checkInitialized() {
		if (!isInitialized()) {
			log.fatal("error, Priritia4 Communication layer has not initialized.");
			// whether the priritia4 hasn't initialized is a fatal error, so
			// a RuntimeException will be thrown
			throw new RuntimeException(
				"*** Priritia4 Communication layer has not initialized, call "
				+ "CommunicationUtility.initialized() first!");
		}
	}

	public static void initialize() {
		Map map = null;
		initialize(map);
	}

	/**
	 * @param routingAgentid
	 */
	public static void initialize(String routingAgentid) {
		// Setting RoutingAgentId skips the id file entirely, even when the given id is null.
		Map map = new HashMap();
		map.put("RoutingAgentId", routingAgentid);
		initialize(map);
	}

	private static String readRoutingAgentId() {
		BufferedReader in = null;
		String ret = null;
		try {
			in = new BufferedReader(new FileReader(routingAgentIdFileName));
			ret = in.readLine();
		} catch (IOException e) {
			log.error(e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					log.error(e);
				}
			}
		}
		return ret;
	}

	private static void writeRoutingAgentId(String id) {
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(routingAgentIdFileName));
			out.write(id);
		} catch (IOException e) {
			log.error(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					log.error(e);
				}
			}
		}
	}

	/**
	 * Generates the user participantId for the given userItem.
	 */
	public static ParticipantId generateUserParticipantId(UserItem userItem) {
		return generateUserParticipantId(userItem.getUserItemId().longValue());
	}

	/**
	 * Generates the UserParticipantId's prefix for ParticipantId search use,
	 * the comparison must be: pid.getName().startsWith(prefix).
	 * 
	 * @param userItem
	 * @return
	 */
	public static String generateUserParticipantPrefix(UserItem userItem) {
		return generateUserParticipantPrefix(userItem.getUserItemId()
				.longValue());
	}

	/**
	 * Format: U[userItemId]-[routingAgentId]
	 * 
	 * @param userItemId
	 * @return
	 */
	public static ParticipantId generateUserParticipantId(long userItemId) {
		StringBuffer sb = new StringBuffer();
		sb.append("U").append(userItemId).append('-').append(
				getCurrentRoutingAgentId());
		CommunicationFactory sdk = CommunicationFactory.getSingleton();
		return sdk.createParticipantId(sb.toString());
	}

	/**
	 * Generates a user participantId which also carries the sessionId, so
	 * that one client can handle many users.
	 * 
	 * @param userItemId
	 * @param sessionId
	 * @return
	 */
	public static ParticipantId generateUserParticipantId(long userItemId,
			String sessionId) {
		StringBuffer sb = new StringBuffer();
		sb.append("U").append(userItemId).append('-').append(
				getCurrentRoutingAgentId()).append("-").append(sessionId);
		CommunicationFactory sdk = CommunicationFactory.getSingleton();
		return sdk.createParticipantId(sb.toString());
	}

	/**
	 * generate user ParticipantId for scalability test. Format:
	 * U[UserItemId]-[RoutingAgentId]-scala-[localIP]
	 * 
	 * @param userItemId
	 * @return
	 */
	public static ParticipantId generateUserParticipantIdForScalabilityTest(
			long userItemId) {
		StringBuffer sb = new StringBuffer();
		sb.append("U").append(userItemId).append('-').append(
				getCurrentRoutingAgentId()).append("-scala-").append(
				getLocalIP());
		CommunicationFactory sdk = CommunicationFactory.getSingleton();
		return sdk.createParticipantId(sb.toString());
	}

	/**
	 * mark words for id = U[userItemId]-
	 * 
	 * @param userItemId
	 */
	public static String generateUserParticipantPrefix(long userItemId) {
		StringBuffer sb = new StringBuffer();
		// The trailing '-' keeps prefixes distinct: "U4-" does not match a name starting "U42-".
		return sb.append("U").append(userItemId).append('-').toString();
	}

	/**
	 * judge if a ParticipantId is an user P id?
	 * 
	 * @param participantName
	 * @return
	 */
	public static boolean isUserParticipantName(String participantName) {
		if (participantName == null) {
			return false;
		}
		return participantName.startsWith("U");
	}

	public static String generateUserParticipantPrefix(Long userItemId) {
		return generateUserParticipantPrefix(userItemId.longValue());
	}

	public static long getUserItemId(ParticipantId participantId) {
		return getUserItemId(participantId.getName());
	}

	public static long getUserItemId(String participantIdStr) {
		// The number sits between the leading 'U' and the first '-'. For "U42-RA-x", position is 3
		// and the result is 42. A name without '-' or with a non-numeric part throws.
		int position = participantIdStr.indexOf('-');
		return Long.parseLong(participantIdStr.substring(1, position));
	}

	/**
	 * generate node participantId.
	 * 
	 * @param nodeId
	 * @return node participantId.
	 */
	public static ParticipantId generateNodeParticipantId(long nodeId) {
		StringBuffer sb = new StringBuffer();
		sb.append("N").append(nodeId);
		CommunicationFactory sdk = CommunicationFactory.getSingleton();
		return sdk.createParticipantId(sb.toString());
	}

	/**
	 * generate node participantId for scalability test.
	 * 
	 * @param nodeId
	 * @return
	 */
	public static ParticipantId generateNodeParticipantIdForScalabilityTest(
			long nodeId) {
		StringBuffer sb = new StringBuffer();
		sb.append("N").append(nodeId).append("-scala-").append(getLocalIP());
		CommunicationFactory sdk = CommunicationFactory.getSingleton();
		return sdk.createParticipantId(sb.toString());
	}

	public static ParticipantId generateDeviceParticipantId(
			DeviceItem deviceItem) {
		return generateDeviceParticipantId(deviceItem.getDeviceItemId());
	}

	public static ParticipantId generateDeviceParticipantId(Long deviceItemId) {
		StringBuffer sb = new StringBuffer();
		// A null id is appended as the text "null".
		sb.append("D").append(deviceItemId);
		CommunicationFactory sdk = CommunicationFactory.getSingleton();
		return sdk.createParticipantId(sb.toString());
	}

	/**
	 * Format: D[deviceItemId]-scala for UDP tests, otherwise
	 * D[deviceItemId]-scala-[localIP]
	 * 
	 * @param deviceItemId
	 * @return
	 */
	public static ParticipantId generateDeviceParticipantIdForScalabilityTest(
			Long deviceItemId, boolean isUdpTest) {
		StringBuffer sb = new StringBuffer();
		if (isUdpTest) {
			// The UDP form carries no IP, so every process builds the same id for the same device.
			sb.append("D").append(deviceItemId).append("-scala");
		} else {
			sb
					.append("D")
					.append(deviceItemId)
					.append("-scala-")
					.append(getLocalIP());
		}
		CommunicationFactory sdk = CommunicationFactory.getSingleton();
		return sdk.createParticipantId(sb.toString());
	}

	public static boolean isDeviceParticipantId(ParticipantId participantId) {
		return participantId.getName().startsWith("D");
	}

	public static boolean isDeviceParticipantName(String participantName) {
		if (participantName == null) {
			return false;
		}
		return participantName.startsWith("D");
	}

	public static long getDeviceItemId(ParticipantId participantId) {
		long result = 0;
		try {
			// Only plain "D<number>" names parse. "D17-scala..." fails, is logged, and returns 0,
			// the same value as any other failure.
			result = Long.parseLong(participantId.getName().substring(1));
		} catch (Exception e) {
			log.error(e);
		}
		return result;
	}

	/**
	 * Provides a negative long sequence generator.
	 * 
	 * @return
	 */
	public static synchronized Long nextNagtiveLong() {
		// Yields -1, -2, -3 and so on. Synchronization keeps concurrent callers from getting the
		// same value. The sequence restarts at -1 each time the class is loaded.
		return new Long(negativeSequenceId--);
	}

	/**
	 * Check that if two IP is same.
	 * 
	 * @param ip1
	 * @param ip2
	 * @return
	 */
	public static boolean isSameIp(String ip1, String ip2) {
		try {
			// True when the two names share at least one resolved address. An unresolvable name is
			// logged and gives false.
			InetAddress[] addresses1 = InetAddress.getAllByName(ip1);
			InetAddress[] addresses2 = InetAddress.getAllByName(ip2);
			for (int i = 0; i < addresses1.length; i++) {
				InetAddress address1 = addresses1[i];
				for (int j = 0; j < addresses2.length; j++) {
					InetAddress address2 = addresses2[j];
					if (DEBUG) {
						log.debug(new StringBuffer().append(address1).append(
								" = ").append(address2).toString());
					}
					
					if (address2.equals(address1)) {
						return true;
					}
				}
			}
		} catch (UnknownHostException e) {
			log.warn("", e);
		}
		return false;
	}

	private static List localInetAddresses;

	public static synchronized List getLocalInetAddresses() {
		// The list is cached once it is non-empty. An empty or failed scan is repeated on every
		// call. Callers receive the cached list itself.
		if (localInetAddresses == null || localInetAddresses.size() == 0) {
			try {
				Enumeration networkInterfaces = NetworkInterface
						.getNetworkInterfaces();
				localInetAddresses = new ArrayList();
				while (networkInterfaces.hasMoreElements()) {
					NetworkInterface networkInterface = (NetworkInterface) networkInterfaces
							.nextElement();
					Enumeration inetAddresses = networkInterface
							.getInetAddresses();
					while (inetAddresses.hasMoreElements()) {
						InetAddress inetAddresse = (InetAddress) inetAddresses
								.nextElement();
						// skip 0.x, loopback and IPv6 addresses
						if (inetAddresse.getAddress()[0] == 0
								|| inetAddresse.getAddress()[0] == 127
								|| inetAddresse instanceof Inet6Address) {
							continue;
						}
						localInetAddresses.add(inetAddresse);
					}
				}
			} catch (SocketException e) {
				log.error("", e);
			}
		}
		return localInetAddresses;
	}

	public static void debugTrace(String logInfo, Class c) {
		try {
			if ((logInfo != null) && (c != null)) {
				// Logging happens only on the client side when the sublogger flag is on and the b
				// checks pass. Any exception is downgraded to a warning.
				if ((isClientSide()) && SubLogger.enableNasDebugTraceLog
						&& (AppRegistry.getTheApp() != null)
						&& AppRegistry.isNAS()) {
					SubLogger subLog = new SubLogger(c);
					subLog.debug(logInfo, c);
				}
			}
		} catch (Exception ex) {
			log.warn(ex);
		}
	}

	/**
	 * Detect if webserver is available or not.
	 * 
	 * @param url e.g.:http://localhost:8080/lorlelin/ping.txt
	 * @return true if available, otherwise false.
	 */
	public static boolean isWebserverAvailable(String url) {
		try {
			URL lorlelinURL = new URL(url);
			URLConnection conn = lorlelinURL.openConnection();
			// Success means a connection was made and the input stream opened. For HTTP an error
			// status makes getInputStream throw, which returns false. The body is never read.
			conn.connect();
			InputStream is = conn.getInputStream();
			is.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void main(String[] args) {
		// test
		try {
			Message message = CommunicationFactory.getSingleton()
					.createMessage();
			CommunicationUtility.addRoutingTableList(message,
					new RoutingAgentId(CommunicationUtility.createRoutingAgentId()));
			CommunicationUtility.addRoutingTableList(message, new RoutingAgentId("www.yahoo.com"));
			CommunicationUtility.addRoutingTableList(message, new RoutingAgentId("www.google.com"));
			CommunicationUtility.addRoutingTableList(message,
					new RoutingAgentId(CommunicationUtility.createRoutingAgentId()));
			CommunicationUtility.addRoutingTableList(message, new RoutingAgentId("www.vendor.example"));
			CommunicationUtility.addRoutingTableList(message,
					new RoutingAgentId(CommunicationUtility.createRoutingAgentId()));

			List lst = getRoutingTableList(message);
			if (lst != null) {
				log.info(new StringBuffer().append(
						"=============== routingTable:").append(lst).toString());
			}

			// Utility to test the InetAddress fork props:
			InetAddress testaddress = InetAddress.getByName("10.10.2.22");
			Enumeration networkInterfaces = NetworkInterface
					.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements()) {
				NetworkInterface networkInterface = (NetworkInterface) networkInterfaces
						.nextElement();
				Enumeration inetAddresses = networkInterface
						.getInetAddresses();
				while (inetAddresses.hasMoreElements()) {
					InetAddress inetAddresse = (InetAddress) inetAddresses
							.nextElement();
					if (testaddress.equals(inetAddresse)) {
						System.out.print("[EQ]");
					}
					// Output props
					PropertyDescriptor[] descriptors = PropertyUtils
							.getPropertyDescriptors(InetAddress.class);
					for (int i = 0; i < descriptors.length; i++) {
						String name = descriptors[i].getName();
						System.out.print(" ");
						System.out.print(name);
						System.out.print(":");
						try {
							System.out.print(PropertyUtils.getSimpleProperty(
									inetAddresse, name));
						} catch (Exception e) {
						}
					}
					System.out.println();
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}

		System.out.println("\n\ngetLocalInetAddresses:");
		List address = getLocalInetAddresses();
		for (Iterator iterator = address.iterator(); iterator.hasNext();) {
			InetAddress inetAddress = (InetAddress) iterator.next();
			System.out.print(inetAddress.getClass().getName() + ": ");
			System.out.println(inetAddress.getHostName() + "/"
					+ inetAddress.getHostAddress());
		}
		String host1;
		String host2;

		host1 = "build.vendor.example";
		host2 = "build";
		log.info(new StringBuffer().append(host1).append("==").append(host2)
				.append(": ").append(isSameIp(host1, host2)).toString());

		host1 = "10.10.2.22";
		host2 = "build.vendor.example";
		log.info(new StringBuffer().append(host1).append("==").append(host2)
				.append(": ").append(isSameIp(host1, host2)).toString());

		host1 = "localhost";
		host2 = "build.vendor.example";
		log.info(new StringBuffer().append(host1).append("==").append(host2)
				.append(": ").append(isSameIp(host1, host2)).toString());

		host1 = "apache.org";
		host2 = "www.apache.org";
		log.info(new StringBuffer().append(host1).append("==").append(host2)
				.append(": ").append(isSameIp(host1, host2)).toString());

		host1 = "www.yahoo.com";
		host2 = "www.google.com";
		log.info(new StringBuffer().append(host1).append("==").append(host2)
				.append(": ").append(isSameIp(host1, host2)).toString());

		host1 = "RA-media.customer.example";
		log.info(new StringBuffer().append(host1).append(" is ").append(
				isClientSide(host1)).toString());
		host1 = "RA-0A0A020A:011C88A5AC58:EF0E:0143C8B3-10.10.2.10";
		log.info(new StringBuffer().append(host1).append(" is ").append(
				isClientSide(host1)).toString());

	}

}
