/*
 * Runs a UDP discovery service that learns how each node's public address and port are mapped by
 * its NAT and answers queries about those mappings. run opens ATTEMPTCYCLES ×
 * PORTSREQUIREDPERCYCLE sockets on consecutive ports from startingPort, and gives each one a
 * WorkThread that loops in readFromSocket and passes every datagram to the synchronized
 * processDiscoveryMessage. Binding parts are gathered per node in nodeIdToPrelimNetworkInfos. Once
 * all parts are present, checkForAllParts groups the observed ports by address, buildWANInfo
 * classifies each group, and setMapping stores the result with a timestamp. Replies go out on a
 * socket picked by determineSocketToUse from the address and port pattern seen so far, and run's
 * main loop periodically drops mappings whose timestamp is older than EXPIRATIONTHRESHOLD.
 */
package lorlelin.communication.oasis.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.resilientefforts.datastructures.numeric.DateTime;
import lorlelin.util.thread.WorkThread;
import org.resilientefforts.event.GenericEvent;
import org.resilientefforts.event.GenericEventListener;
import org.resilientefforts.exceptions.WrappedException;
import com.priritia.util.ResourceUtilities;

import lorlelin.communication.oasis.util.NetworkInfo;
import lorlelin.communication.oasis.util.DiscoveryPacket;
import lorlelin.communication.oasis.util.ConnectionInfo;

/**
 * This class is responsible for accepting and responding to discovery messages for purposes of NAT binding and querying.
 * Discovery packets should be specially formatted so that the server understands its purpose.
 * 
 */
public class DiscoveryServer implements Runnable, GenericEventListener, MappingService
{
	/** int port number on which this server will reside */
	private final static int STARTINGPORT = 
		ResourceUtilities.getResourceInt("oasis", "DiscoveryServerPort");
	
	/** The amount of time (in milliseconds) that will be waited upon a read before the
	 *  operation is timed out.  The socket can then be re-used (and one can check to see
	 *  if property to terminate is still true).
	 */
	private final static int READTIMEOUT =
		ResourceUtilities.getResourceInt("oasis", "ReadTimeout");
	
	/**
	 * Milliseconds that run sleeps between two sweeps for expired mappings.
	 */
	private final static int EXPMONITORINTERVAL =
		ResourceUtilities.getResourceInt("oasis", "ExpMonitorInterval") ;
	
	/**
	 * Age in milliseconds, measured between Timestamp.getTime() values, beyond which a node's
	 * mapping, timestamp and preliminary parts are removed.
	 */
	private final static int EXPIRATIONTHRESHOLD =
		ResourceUtilities.getResourceInt("oasis", "ExpirationThreshold") ;
	
	/**
	 * Caps how many distinct nodes nodeIdToNetworkInfo may hold; a node already present can still
	 * be updated when the cap is reached.
	 */
	private final static int MAXIMUMNUMBEROFMAPS = 
		ResourceUtilities.getResourceInt("oasis", "MaximumNumberOfMaps");
	
	/**
	 * Number of port blocks run opens; with 3 cycles of 4 ports from 5000 it opens sockets 5000 to
	 * 5011.
	 */
	private final static int ATTEMPTCYCLES = 
		ResourceUtilities.getResourceInt("oasis", "AttemptCycles");
	
	/**
	 * Number of binding parts a node sends: message types 0 to DISCOVERPORTS-1 are part numbers
	 * and index the preliminary list, which holds exactly this many slots.
	 */
	private final static int DISCOVERPORTS = 
		ResourceUtilities.getResourceInt("oasis", "DiscoverPorts");
	
	/**
	 * Message types from DISCOVERPORTS up to DISCOVERPORTS+RETRYPORTS-1 are retry pings; if that
	 * range reaches 30, 46 or 50, those types are handled as retries because the range test comes
	 * first.
	 */
	private final static int RETRYPORTS = 
		ResourceUtilities.getResourceInt("oasis", "RetryPorts");
	
	/**
	 * Ports per attempt cycle; determineSocketToUse divides a receiving port's distance from
	 * startingPort by this value to find its cycle.
	 */
	private final static int PORTSREQUIREDPERCYCLE = 
		ResourceUtilities.getResourceInt("oasis", "PortsRequiredPerCycle");
	
	
	/** <code>Log</code> for logging of information within this class */
	private static Log log = LogFactory.getLog(DiscoveryServer.class); 
         
	/** boolean that determines whether or not to keep listening */
	private boolean keepRunning = true;
	
	/** Hashtable ([key]=Long nodeId ; [value]=ArrayList(b)) that holds in-progress network information
	 *  data regarding nodeIds to network information objects (one/node) so that network mappings can be 
	 *  created.
	 */
	private Hashtable nodeIdToPrelimNetworkInfos = new Hashtable();
	
	/** Hashtable ([key]=Long nodeId ; [value]=b) that holds data regarding nodeIds to 
	 *  network information objects (one/node) so that network mappings can be created.
	 */
	private Hashtable nodeIdToNetworkInfo = new Hashtable();
	
	/** keeps track of mapping updates so that old mappings can be browsed and killed off */ 
	private Hashtable nodeIdToUpdateTimeStamp = new Hashtable();
	
	/** int value for the first port on which this server listens */
	private int startingPort;
	
	/** Hashtable ([key]=Integer port ; [value]=DatagramSocket) of the listening sockets */
	private Hashtable portNumToDatagramSocket = new Hashtable();
	
	/**
	 * Default public construtor
	 */
	public DiscoveryServer()
	{
		// Takes the configured port; the mapping stored by checkForAllParts always records
		// STARTINGPORT as the server port, whichever constructor is used.
		startingPort = STARTINGPORT;

	}
	
	/**
	 * Public construtor that accepts a custom starting port
	 */
	public DiscoveryServer(int startingPort)
	{
		// Sockets are opened from this port upward, and determineSocketToUse measures cycles from
		// it.
		this.startingPort = startingPort;

	}
	
	/**
	 * Allows the addition of endpoint mappings to the internal data structure - each value is stored
	 * using the unique nodeId a key, so that mappings can be altered as opposed to added
	 * 
	 * @param serverAddress string value for the address of the server collecting the information
	 * @param serverPort int value for the port of the server collecting the information
	 * @param nodeID unique long value for the node (must be supplied by caller)
	 * @param wanInfos List of WAN endpoint information for the node
	 * 
	 */
	public void setMapping(String serverAddress, int serverPort, long nodeID, List wanInfos)
	{
		// A WrappedException from the NetworkInfo constructor or the timestamp lookup is only
		// logged; if the timestamp lookup fails, the new NetworkInfo is already stored without a
		// timestamp, so the expiry sweep in run never removes it.
		try
		{				
			Long nodeIdLong = new Long(nodeID);
			
			// Since && binds tighter than ||, this reads "already mapped, or room left": updates
			// always pass, while a new node is dropped without a log entry once the table holds
			// MAXIMUMNUMBEROFMAPS entries.
			if (
					(nodeIdToNetworkInfo.containsKey(nodeIdLong)) ||
					(nodeIdToNetworkInfo.size() < MAXIMUMNUMBEROFMAPS) &&
				(!nodeIdToNetworkInfo.containsKey(nodeIdLong))
			   )
			{
				// Builds a fresh NetworkInfo that replaces the old one whole, so WAN entries from
				// an earlier mapping are not merged in.
				NetworkInfo networkInfo = 
					new NetworkInfo(nodeID, wanInfos, serverAddress, serverPort);
						
				StringBuffer logStr = new StringBuffer();
				logStr.append("(+) Added mapping: node [").append(nodeID).append("]"); 
				
				for (int i = 0; i < wanInfos.size(); i++)
				{	
					ConnectionInfo tmpWANInfo = (ConnectionInfo) wanInfos.get(i);
					
					logStr.append(" [").append(tmpWANInfo.getAddress()).
						append(":").append(tmpWANInfo.getPort()).append("]");
					
					// Symmetric entries also log their incremental flag and step, which
					// buildWANInfo derived.
					boolean symmetric = tmpWANInfo.isSymmetric();
					
					if (symmetric)
					{
						logStr.append(" [symm=").append(symmetric).append(", inc=")
							.append(tmpWANInfo.isIncremental())
							.append(", incSize=").append(tmpWANInfo.getIncSize()).append("]");
					}
				}
				log.info(logStr.toString());
					
				// Storing the timestamp as well restarts the node's expiry clock on every update.
				nodeIdToNetworkInfo.put(nodeIdLong, networkInfo);
				nodeIdToUpdateTimeStamp.put(nodeIdLong, DateTime.getCurrentTimeStamp());
			}
		}
		catch (WrappedException e)
		{
			log.error(e);
			e.printStackTrace();
		}	
	}
	
	/**
	 * Allows the collection of endpoint network information based on a unique nodeId
	 * 
	 * @param nodeID unique long value for the node (must be supplied by caller)
	 * 
	 * @return b object (specifies network location for the node)
	 */
	public NetworkInfo getMappedNetworkInfo(long nodeID)
	{
		// Returns null when the node was never mapped, was refused by the cap, or has expired.
		return (NetworkInfo) nodeIdToNetworkInfo.get(new Long(nodeID));
	}

	/**
	 * Keeps retrying every 200 ms until the port binds, so it never returns null but can block the
	 * caller for as long as the port stays busy.
	 */
	private static DatagramSocket buildDatagramSocket(int listeningPort, int readTimeout)
	{
		DatagramSocket datagramSocket = null;

		// Loop until dgram recept has been established
		while (true)
		{
			try
			{
				datagramSocket = new DatagramSocket(listeningPort);
				// The read timeout makes receive wake up periodically so that readFromSocket can
				// recheck keepRunning.
				datagramSocket.setSoTimeout(readTimeout);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				try
				{
					// Wait briefly before retrying
					Thread.sleep(200);
				}
				catch (Exception f) {/* do nothing */}

				continue;
			}
			log.info("DiscoveryServer established DatagramSocket on [*:" + listeningPort + "]");
			break;
		}
		return datagramSocket;
	}
	
	/**
	 * Allows the server to read discovery messages
	 */
	public void readFromSocket(DatagramSocket datagramSocket)
	{	
		// Read off request messages with socket
		DatagramPacket datagramPacket = null;
		byte[] buf = null;
		
		while (keepRunning)
		{	
			try
			{
				// A fresh 850-byte buffer per datagram; longer datagrams are cut to this size, and
				// decode is given the whole array rather than just getLength() bytes.
				buf = new byte[850];
				datagramPacket = new DatagramPacket(buf, buf.length);
				
				datagramSocket.receive(datagramPacket);
				
				// Processing runs on the reader thread and is synchronized on the server, so
				// packets from all sockets are handled one at a time.
				processDiscoveryMessage(datagramSocket, datagramPacket);
			}
			catch (SocketTimeoutException ste)
			{
				// Timeouts are ignored so that keepRunning can be rechecked
			}
			catch (Exception e)
			{
				// Any other failure is printed and the loop goes on to the next datagram.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Called right after a part is stored, so a preliminary list for nodeId is expected to exist;
	 * slots whose getNodeID() is -1 are the placeholders created in processDiscoveryMessage and
	 * count as not yet received.
	 */
	public void checkForAllParts(long nodeId, String serverAddress, int serverPort)
	{
		ArrayList prelimNetworkInfos = 
			(ArrayList) nodeIdToPrelimNetworkInfos.get(new Long(nodeId));
		
		boolean allThere = true;
		
		for (int i = 0; i < prelimNetworkInfos.size(); i++)
		{
			NetworkInfo tmpNetworkInfo = (NetworkInfo) prelimNetworkInfos.get(i);
			
			if (tmpNetworkInfo.getNodeID() == -1)
			{
				allThere = false;
				break;
			}
		}
		
		if (allThere)
		{	
			// Build HashMap of address to List<Integer> ports
			HashMap addressToPortList = new HashMap();
			
			for (int i = 0; i < prelimNetworkInfos.size(); i++)
			{				
				NetworkInfo tmpNetworkInfo = (NetworkInfo) prelimNetworkInfos.get(i);
				
				String tmpAddress = tmpNetworkInfo.getAddress();
				int tmpPort = tmpNetworkInfo.getPort();
				
				List tmpPortList = (List) addressToPortList.get(tmpAddress);
				
				if (tmpPortList == null)
				{
					// Construct
					tmpPortList = new ArrayList();
					tmpPortList.add(new Integer(tmpPort));
					addressToPortList.put(tmpAddress, tmpPortList);
				}
				else
				{
					Integer tmpPortI = new Integer(tmpPort);
					
					// Dropping repeats means a NAT that reused one port yields a one-element list,
					// which buildWANInfo treats as non-symmetric.
					if (!tmpPortList.contains(tmpPortI))
						tmpPortList.add(tmpPortI);	
				}
			}
			
			// At this point, the addressToPortList object should have a List<Integer> of ports
			// (in the order of the parts received) for each address.
			
			List wanInfos = new ArrayList();
			
			// HashMap key order is arbitrary, so the order of the WAN entries need not follow the
			// order in which the parts arrived.
			Iterator addresses = addressToPortList.keySet().iterator();
			
			for (int i = 0; i < addressToPortList.size(); i++)
			{		
				String tmpAddress = (String) addresses.next();
				List tmpPortList = (List) addressToPortList.get(tmpAddress);
				
				ConnectionInfo tmpWANInfo = buildWANInfo(tmpAddress, tmpPortList);
				wanInfos.add(tmpWANInfo);
			}
			
			// Passes STARTINGPORT rather than the serverPort parameter, then clears the
			// preliminary list so the next round of parts for this node starts from empty
			// placeholders.
			setMapping(serverAddress, STARTINGPORT, nodeId, wanInfos);
			nodeIdToPrelimNetworkInfos.remove(new Long(nodeId));
		}
	}
	
	/**
	 * Expects a non-empty list of distinct ports in arrival order and predicts the port the NAT
	 * will assign next: one port is kept as is, two ports are assumed to step by 1, and three or
	 * more are checked for a constant non-negative step.
	 */
	public ConnectionInfo buildWANInfo(String address, List portList)
	{
		// Now check for port OK status
		// This is the meat of the port checker - look for symmetry and incrementals
		
		ConnectionInfo wanInfo = new ConnectionInfo();
		
		int port = -1;
		
		// More than one distinct port for the same address means the NAT gave each destination its
		// own mapping.
		boolean symmetric = portList.size() > 1;
		boolean incremental = false;
		int incSize = -1;
		
		// The first port is skipped; steps are measured from index 1 on, so [5000, 5010, 5012,
		// 5014] gives steps 2 and 2, which makes it incremental with port 5016.
		if (symmetric && portList.size() > 2)
		{
			incremental = true;
			
			int prevPort = -1;
			
			// Within this loop, we will examine ports and 
			// determine validity / incremental nature
			for (int j = 1; j < portList.size(); j++)
			{
				int tmpPort = ((Integer) portList.get(j)).intValue();
				
				if (prevPort != -1)
				{
					int tmpIncSize = tmpPort - prevPort;
					
					// A drop, as in [5000, 5010, 5003], clears incremental at once; the loop then
					// breaks and the predicted port is the last one examined, 5003.
					if (tmpIncSize < 0)
					{
						incremental = false;
					}
					else
					{
						if (incSize == -1)
						{
							incSize = tmpIncSize;
						}
						else
						{
							// incSize keeps the first step even when a later step differs, so a
							// non-incremental entry can still carry a positive incSize.
							if (tmpIncSize != incSize)
								incremental = false;
						}
					}
				}
				
				// prevPort is updated before the break check, so after an early exit it holds the
				// port that broke the pattern.
				prevPort = tmpPort;
				
				if (!incremental) // Escape if non-incremental
					break;
			}
			
			if (incremental)
				port = prevPort + incSize;
			else
				port = prevPort;
		}
		else if (symmetric)
		{
			// With exactly two ports there is no step to measure, so a step of 1 is assumed:
			// [5000, 6000] predicts 6001.
			incremental = true;
			incSize = 1;
			port = ((Integer) portList.get(1)).intValue() + incSize;
		}
		else
		{
			// Asymmetric
			port = ((Integer) portList.get(0)).intValue();
		}
		
		wanInfo.setAddress(address);
		wanInfo.setPort(port);
		wanInfo.setSymmetric(symmetric);
		wanInfo.setIncremental(incremental);
		wanInfo.setIncSize(incSize);
		
		return wanInfo;
	}
	
	/**
	 * Allows the server to make the required discovery advances.
	 * 
	 * @param datagramPacket datagram packet to be processed accordingly
	 * 
	 * @throws WrappedException
	 */
	public synchronized void processDiscoveryMessage(DatagramSocket datagramSocket, 
			DatagramPacket datagramPacket) throws WrappedException
	{
		// Every exception, including send failures wrapped by sendDiscoveryPacket, is caught here
		// and printed, so nothing reaches the caller in practice.
		try
		{
			// Decode the packet
			DiscoveryPacket reqPacket = DiscoveryPacket.decode(
					datagramPacket.getData());
			
			long srcNodeId = reqPacket.getSrcNodeId();
			long nodeId = reqPacket.getNodeId();
			int msgType = reqPacket.getMessageType();
			
			String serverAddress = reqPacket.getAddress();
			int serverPort = reqPacket.getPort();
			
			// The sender's address as seen here is its public, NAT-translated endpoint, which is
			// what the replies report back.
			InetSocketAddress remoteAddress = (InetSocketAddress) datagramPacket.getSocketAddress();
			String remoteHost = remoteAddress.getAddress().getHostAddress();
			int remotePort = remoteAddress.getPort();
			
			// The local endpoint is used only in the echo log line.
			InetSocketAddress localAddress = (InetSocketAddress) datagramSocket.getLocalSocketAddress();
			String localHost = localAddress.getAddress().getHostAddress();
			int localPort = localAddress.getPort();
			
			log.debug("--> DiscoveryServer::processDiscoveryMessage(), " +
					"msgType = [" + msgType + "]");
			
			// This packet is comprised of various requests
			if ((msgType >= 0) && (msgType < (0 + DISCOVERPORTS)))
			{
				// Format information 
				// [bind#=see c class] - Application record
				// [serverAddress] - Address of the server collecting the information
				// [serverPort] - Port of server collecting the information
				
				int partNum = msgType;
				
				// Retrieve the data from per-node hashmap
				log.info("--> DiscoveryServer received binding info part [" + partNum + "] " +
						"from node [" + srcNodeId + "] " +
						"[" + remoteHost + ":" + remotePort + "]");
				
				// Parts are keyed by the sender's node id from the packet, not by the packet's
				// node id field.
				ArrayList prelimNetworkInfos = 
					(ArrayList) nodeIdToPrelimNetworkInfos.get(new Long(srcNodeId));
				
				// Create if we don't have one stored for the node
				if (prelimNetworkInfos == null)
				{
					// The list is filled with DISCOVERPORTS placeholders so that set(partNum)
					// works whichever part arrives first.
					prelimNetworkInfos = new ArrayList();
					
					// Build initial arraylist structure
					for (int i = 0; i < DISCOVERPORTS; i++)
					{
						prelimNetworkInfos.add(new NetworkInfo());
					}
					
					// Cache the object
					nodeIdToPrelimNetworkInfos.put(new Long(srcNodeId), prelimNetworkInfos); 
				}
				
				// A repeated part number overwrites the earlier observation in its slot.
				NetworkInfo networkInfo = new NetworkInfo(srcNodeId, remoteHost, 
						remotePort, serverAddress, serverPort);
				
				// Store this information
				prelimNetworkInfos.set(partNum, networkInfo); 
				
				// The reply socket is chosen before checkForAllParts, because completing the set
				// removes the preliminary list and would switch the match checks over to the final
				// mapping.
				DatagramSocket socketToUse = determineSocketToUse(srcNodeId, datagramSocket);
				
				// Check to see if we have all as part of this node's data set
				checkForAllParts(srcNodeId, serverAddress, serverPort);

				// Return the actual endpoint information to the client
				DiscoveryPacket rspPacket = new DiscoveryPacket();
				
				// A reply's type is the part number plus 20, so part 2 is answered with type 22
				// and carries the endpoint observed for that part.
				rspPacket.setMessageType(partNum + 20);
				rspPacket.setTransactionId(reqPacket.getTransactionId());
				rspPacket.setNodeId(srcNodeId);
				rspPacket.setWanInfo(remoteHost, remotePort);
				
				log.info("<-- DiscoveryServer sending info response " +
						"for part [" + partNum + "] node [" + srcNodeId + "]");
				
				sendDiscoveryPacket(socketToUse, 
						rspPacket, remoteHost, remotePort);
			}
			else if ((msgType >= (0 + DISCOVERPORTS)) && 
					(msgType < (0 + DISCOVERPORTS + RETRYPORTS)))
			{
				// These messages come in during retry pings
				NetworkInfo currentInfo = getMappedNetworkInfo(srcNodeId);
				
				// Correct the one message client with a new incremental port
				List wanInfos = (currentInfo != null) ? currentInfo.getWanInfos() : new ArrayList();
				
				// For symmetric entries on the sender's address, the port is reset to the observed
				// port plus incSize (observed 6010 with step 2 gives 6012); the timestamp is not
				// refreshed here.
				for (int i = 0; i < wanInfos.size(); i++)
				{
					ConnectionInfo tmpWANInfo = (ConnectionInfo) wanInfos.get(i);
					
					if (tmpWANInfo.getAddress().equals(remoteHost))
					{
						if (tmpWANInfo.isSymmetric())
							tmpWANInfo.setPort(remotePort + tmpWANInfo.getIncSize());
						
						// We wont change this information at all...
					}
				}
				
				// The retry reply uses the message type itself plus 20, so with three discover
				// ports a retry of type 3 is answered with type 23.
				int partNum = msgType;
				
				DiscoveryPacket rspPacket = new DiscoveryPacket();
				
				rspPacket.setMessageType(partNum + 20);
				rspPacket.setTransactionId(reqPacket.getTransactionId());
				rspPacket.setNodeId(srcNodeId);
				rspPacket.setWanInfo(remoteHost, remotePort);
				
				log.info("<-- DiscoveryServer sending info response " +
						"for part [" + partNum + "] node [" + srcNodeId + "]");
				
				sendDiscoveryPacket(determineSocketToUse(srcNodeId, datagramSocket), 
						rspPacket, remoteHost, remotePort);
			}
			// Request for the binding information of a node
			else if (msgType == 30)
			{			
				log.info("(?) --> DiscoveryServer received binding info request " +
						"for node [" + reqPacket.getNodeId() + "]");
				
				// Looks up the node named in the packet, while the reply socket is chosen from the
				// sender's node id; a node without a mapping gets no reply.
				NetworkInfo networkInfo = getMappedNetworkInfo(reqPacket.getNodeId());
				
				if (networkInfo != null)
				{
					DiscoveryPacket rspPacket = new DiscoveryPacket(networkInfo);
					rspPacket.setMessageType(31);
					rspPacket.setTransactionId(reqPacket.getTransactionId());
					
					log.info("(?) <-- DiscoveryServer sending binding information for node [" + 
							networkInfo.getNodeID() + "]");	
					
					sendDiscoveryPacket(determineSocketToUse(srcNodeId, datagramSocket),
							rspPacket, remoteHost, remotePort);
				}
			}
			else if (msgType == 46)
			{			
				// Send a plain acknowledgement carrying the request's transaction id
				DiscoveryPacket rspPacket = new DiscoveryPacket();
				
				rspPacket.setMessageType(47);
				rspPacket.setTransactionId(reqPacket.getTransactionId());
				
				// An acknowledgement always leaves from the socket that received the request.
				sendDiscoveryPacket(datagramSocket, 
						rspPacket, remoteHost, remotePort);
			}
			else if (msgType == 50)
			{			
				log.info("(?) --> DiscoveryServer received ECHO request from [" + remoteHost + ":" + 
						remotePort + "] at local endpoint [" + localHost + ":" + localPort + "]");
								
				// Send a response with the wan endpoint of the requestor
				DiscoveryPacket rspPacket = new DiscoveryPacket();
				
				rspPacket.setMessageType(51);
				rspPacket.setTransactionId(reqPacket.getTransactionId());
				rspPacket.setWanInfo(remoteHost, remotePort);
				
				log.info("(?) <-- DiscoveryServer sending ECHO response to [" + remoteHost + ":" + 
						remotePort + "], node [" + srcNodeId + "]");
				
				// The echo reply also leaves from the receiving socket, so the client sees the
				// exact local endpoint it reached.
				sendDiscoveryPacket(datagramSocket, 
						rspPacket, remoteHost, remotePort);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Allows the determination of a node's port offset, so that the server can assign a
	 * correct socket to send to for subsequent discovery messages. 
	 * @param nodeId unique identification for a node
	 * @return int offset as compared to start port for destination node's DiscoveryServer 
	 */
	public int determinePortCycleOffset(long nodeId)
	{	
		// Returns the lowest slot index among received parts that share the address of the
		// highest-index received part: slots 0=A, 1=B, 2=A give 0, while 0 missing, 1=B, 2=A give
		// 2; without a list the result is 0.
		ArrayList prelimNetworkInfos = 
			(ArrayList) nodeIdToPrelimNetworkInfos.get(new Long(nodeId));
		
		int offset = 0;
		String address = null;
		
		if (prelimNetworkInfos != null)
		{
			for (int i = (prelimNetworkInfos.size() - 1); i >= 0; i--)
			{
				NetworkInfo tmpNetworkInfo = (NetworkInfo) prelimNetworkInfos.get(i);
				
				if (tmpNetworkInfo.getNodeID() != -1)
				{
					String tmpAddress = tmpNetworkInfo.getAddress();
					
					if (address == null)
					{
						address = tmpAddress;
						offset = i;
					}
					else
					{
						if (tmpAddress.equals(address))
						{
							offset = i;
						}
					}	
				}
			}
		}
		
		return offset;
	}
	
	/**
	 * Allows the identification of whether or not a node has shown preliminary signs of
	 * a symmetric communication structure.  We use this as a criteria for determining whether or
	 * not to use the same socket in the return message
	 * 
	 * @param nodeId unique identifier for the destination node
	 * @return boolean true if the node seems to conform to likely symmetric comm, false otherwise
	 */
	public boolean doAddressesMatchSoFar(long nodeId)
	{
		// Walks received parts in slot order and stops at the first gap, so an empty list or one
		// with no parts yet counts as matching.
		ArrayList prelimNetworkInfos = 
			(ArrayList) nodeIdToPrelimNetworkInfos.get(new Long(nodeId));
		
		boolean addressesMatchSoFar = true;
		String addressToCompare = null;
		
		if (prelimNetworkInfos != null)
		{
			for (int i = 0; i < prelimNetworkInfos.size(); i++)
			{	
				NetworkInfo tmpNetworkInfo = (NetworkInfo) prelimNetworkInfos.get(i);
				
				if (tmpNetworkInfo.getNodeID() == -1)
				{
					// Stop at the first part not yet received
					break;
				}
				
				String tmpAddress = tmpNetworkInfo.getAddress();
				
				if (addressToCompare != null)
				{
					if (!tmpAddress.equals(addressToCompare))
					{
						addressesMatchSoFar = false;
						break;
					}
				}
				else
					addressToCompare = tmpAddress;
			}
		}
		else
		{
			// Check the node to discover whether or not there are multiple addresses mapped already
			NetworkInfo networkInfo = getMappedNetworkInfo(nodeId);
			
			// Since we have a mapping only for the first multi-packet transaction, the 
			// mapping may not be in the server cache by the time the second or 
			// third packets are being processed.  In this case, we want this object's 
			// method to return true (there is no way that we can escape out of incorrectly
			// sending the return packet on the client-initiated socket if we revert to false).
			if (networkInfo != null)
			{	
				// The final WAN list has one entry per address, so more than one entry means the
				// node was seen on several addresses.
				if (networkInfo.getWanInfos().size() > 1)
					addressesMatchSoFar = false;
			}
		}
		
		return addressesMatchSoFar;
	}
	
	/**
	 * Allows the identification of whether or not a node has shown preliminary signs of
	 * a symmetric communication structure.  We use this as a criteria for determining whether or
	 * not to use the same socket in the return message
	 * 
	 * @param nodeId unique identifier for the destination node
	 * @return boolean true if the node seems to conform to likely symmetric comm, false otherwise
	 */
	public boolean doPortsMatchSoFar(long nodeId)
	{
		// Same walk as doAddressesMatchSoFar, but comparing ports; -1 marks that no port has been
		// seen yet.
		ArrayList prelimNetworkInfos = 
			(ArrayList) nodeIdToPrelimNetworkInfos.get(new Long(nodeId));
		
		boolean portsMatchSoFar = true;
		int portToCompare = -1;
		
		if (prelimNetworkInfos != null)
		{
			for (int i = 0; i < prelimNetworkInfos.size(); i++)
			{	
				NetworkInfo tmpNetworkInfo = (NetworkInfo) prelimNetworkInfos.get(i);
				
				if (tmpNetworkInfo.getNodeID() == -1)
				{
					// Stop at the first part not yet received
					break;
				}
				
				int tmpPort = tmpNetworkInfo.getPort();
				
				if (portToCompare != -1)
				{
					if (tmpPort!= portToCompare)
					{
						portsMatchSoFar = false;
						break;
					}
				}
				else
					portToCompare = tmpPort;
			}
		}
		else
		{
			// Check the node to discover whether or not any symmetric mappings exist already
			NetworkInfo networkInfo = getMappedNetworkInfo(nodeId);
			
			// Since we have a mapping only for the first multi-packet transaction, the 
			// mapping may not be in the server cache by the time the second or 
			// third packets are being processed.  In this case, we want this object's 
			// method to return true (there is no way that we can escape out of incorrectly
			// sending the return packet on the client-initiated socket if we revert to false).
			if (networkInfo != null)
			{	
				List wanInfos = networkInfo.getWanInfos();
				
				for (int i = 0; i < wanInfos.size(); i++)
				{
					ConnectionInfo tmpWANInfo = (ConnectionInfo) wanInfos.get(i);
					
					// Once the parts are merged, any symmetric entry counts as a port mismatch.
					if (tmpWANInfo.isSymmetric())
						portsMatchSoFar = false;
				}
			}
		}
		
		return portsMatchSoFar;
	}
	
	/**
	 * Allows the method to identify the proper datagram socket to use for purposes of sending replies
	 * 
	 * @param destNodeId unique identification for the destination node
	 * 
	 * @param datagramSocket datagram socket used for initiating the request.
	 * 
	 * @return DatagramSocket datagram socket to be used in send
	 */
	public DatagramSocket determineSocketToUse(long destNodeId, DatagramSocket datagramSocket)
	{	
		// Picks the reply socket from four cases: when ports match, the reply goes from a computed
		// socket in the receiving socket's attempt cycle; when they differ, it goes from the
		// socket that received the request.
		boolean addressesMatchSoFar = doAddressesMatchSoFar(destNodeId);
		boolean portsMatchSoFar = doPortsMatchSoFar(destNodeId);
		
		log.debug("(DETERMINESOCKET) addressesMatchSoFar [" + addressesMatchSoFar + "], " +
				"portsMatchSoFar [" + portsMatchSoFar + "]");
		
		DatagramSocket socketToUse;
		
		// Now, we need to take the difference between the local port and the offset
		// to determine which port this node is examining
		
		if (!addressesMatchSoFar)
		{
			if (portsMatchSoFar) // Asymmetric Port preservation
			{
				// With startingPort 5000, 4 ports per cycle and a packet received on 5006:
				// portDiff 6, cycle 1, and an offset of 2 gives port 5000 + 4 + 2 = 5006.
				int recPort = datagramSocket.getLocalPort();
				
				// We will use the startingPort local port differential 
				// to figure out where we are in attempt cycles
				int portDiff = recPort - startingPort;
				
				int attemptCycle = portDiff / PORTSREQUIREDPERCYCLE;
				int attemptIteration = portDiff % PORTSREQUIREDPERCYCLE;
				
				// Calculate the offset based on the node's initial,
				// preliminary contact attempts
				int offset = determinePortCycleOffset(destNodeId);
				
				// We will now correct to the correct port number, 
				// add additional offset if present
				int portToUse = startingPort + 
					(attemptCycle * PORTSREQUIREDPERCYCLE) + offset; 
				
				// get returns null when no socket is registered for the computed port, for example
				// when the offset is not below PORTSREQUIREDPERCYCLE or run has not yet opened
				// that port.
				socketToUse = (DatagramSocket) 
					portNumToDatagramSocket.get(new Integer(portToUse));
			}
			else // Not symmetric - full cone
				socketToUse = datagramSocket;
		}
		else  // AddressPreservation
		{
			if (portsMatchSoFar) // Address preservation +  Port preservation
			{
				int recPort = datagramSocket.getLocalPort();
				
				// We will use the startingPort local port differential 
				// to figure out where we are in attempt cycles
				int portDiff = recPort - startingPort;
				
				int attemptCycle = portDiff / PORTSREQUIREDPERCYCLE;
				int attemptIteration = portDiff % PORTSREQUIREDPERCYCLE;
				
				// We will now correct to the correct port number 
				// (dest always starts on zero offset)
				int portToUse = startingPort + (attemptCycle * PORTSREQUIREDPERCYCLE);
				
				socketToUse = (DatagramSocket) 
					portNumToDatagramSocket.get(new Integer(portToUse));
			}
			else // Address preservation - IP Restricted cone
				socketToUse = datagramSocket;
		}
		
		return socketToUse;
	}

	/**
	 * Allows the DiscoveryServer to send discovery message responses
	 * 
	 * @param packet packet to be sent to the client
	 * 
	 * @param ip String host ip address to send to
	 * @param port int port to send to on host ip
	 * 
	 * @throws WrappedException
	 */
	public void sendDiscoveryPacket(DatagramSocket datagramSocket, DiscoveryPacket packet, 
			String ip, int port) throws WrappedException
	{
		try
		{
			// Encodes the packet and sends it to the given address; any failure, a null socket
			// included, is wrapped in a WrappedException.
			byte[] data = DiscoveryPacket.encode(packet);
			DatagramPacket datagramPacket = 
				new DatagramPacket(data, data.length, InetAddress.getByName(ip), port);
			
			datagramSocket.send(datagramPacket);
		}
		catch(Exception e)
		{
			throw new WrappedException("StunServer.ProblemSendingStunMessage", e);
		}
	}
	
	/**
	 * Main runnable method.  We start up the registration server listener at this point.
	 */
	public void run()
	{
		// Start the worker processes
		for (int i = 0; i < ATTEMPTCYCLES; i++)
		{
			for (int portOffset = 0; portOffset < PORTSREQUIREDPERCYCLE; portOffset++)
			{
				// Ports are consecutive: cycle i, offset k is startingPort +
				// i*PORTSREQUIREDPERCYCLE + k, the same layout that determineSocketToUse reverses.
				int tmpPort = startingPort + i * PORTSREQUIREDPERCYCLE + portOffset;
				
				DatagramSocket tmpDatagramSocket =
					buildDatagramSocket(tmpPort, READTIMEOUT);
				
				// The socket is registered before its reader starts, so determineSocketToUse can
				// find it once packets arrive on it.
				portNumToDatagramSocket.put(new Integer(tmpPort), tmpDatagramSocket);
				
				// Each reader thread gets this server, the method name readFromSocket and its own
				// socket.
				WorkThread tmpReadThread = 
					new WorkThread(this,
					"readFromSocket", new Object[] {tmpDatagramSocket});
				
				tmpReadThread.setName("DiscoveryServer reading port [" + tmpPort + "]");
				
				// Registering this server as listener routes the thread's finish and exception
				// events to eventGenerated.
				tmpReadThread.addThreadListener(this);
		
				tmpReadThread.start();
			}
		}
		
		// Main loop
		while (keepRunning)
		{
			// Initialize expiration monitoring
			try
			{
				// An interrupted sleep is printed and the sweep runs anyway.
				Thread.sleep(EXPMONITORINTERVAL);
			}
			catch (Exception sleepInt)
			{
				sleepInt.printStackTrace();
			}
			
			// Now browse the branch of the tree to remove expired leaves
			Enumeration nodeIds = nodeIdToUpdateTimeStamp.keys();
			
			// Expired ids are collected first and removed afterwards, so the walk never changes
			// the table it is enumerating.
			Vector expiredNodeIds = new Vector();
			
			Long tmpNodeId;
			
			while (nodeIds.hasMoreElements())
			{
				try
				{
					tmpNodeId = (Long) nodeIds.nextElement();
					
					Timestamp tmpTimeStamp = (Timestamp) nodeIdToUpdateTimeStamp.get(tmpNodeId);
					Timestamp tmpCurrentTimeStamp = DateTime.getCurrentTimeStamp();
					
					// Expiration elapsed?
					if ((tmpCurrentTimeStamp.getTime() - tmpTimeStamp.getTime()) > EXPIRATIONTHRESHOLD)
					{
						expiredNodeIds.add(tmpNodeId);
					}
				}
				catch (WrappedException e)
				{
					e.printStackTrace();
				}	
			}
			
			for (int i = 0; i < expiredNodeIds.size(); i++)
			{
				tmpNodeId = (Long) expiredNodeIds.elementAt(i);
				
				log.info("(-) Removing expired mapping for node id [" + 
						tmpNodeId + "]");
				
				nodeIdToUpdateTimeStamp.remove(tmpNodeId);
				nodeIdToNetworkInfo.remove(tmpNodeId);
				// Only nodes with a timestamp are swept; preliminary lists for nodes that never
				// completed their parts have none and are left in place.
				nodeIdToPrelimNetworkInfos.remove(tmpNodeId);
			}
		}
	}
	
	/**
	 * Allows the server to be started via an external callee
	 */
	public static void startServer()
	{
		// Returns at once; the sockets are opened and the sweep runs on the new thread.
		Thread serverThread = new Thread(new DiscoveryServer());
		serverThread.setName("DiscoveryServer [main monitor]");
		serverThread.start();
	}
	
	/**
	 * Main method; starts the server
	 * 
	 * @param args String[] of command line arguments - unused
	 */
	public static void main(String[] args)
	{	
		startServer();
	}
	
	/**
	 * Implements <code>GenericEventListener</code> method for purposes of receiving
	 * update information regarding thread work that we have assigned
	 * 
	 * @param event <code>GenericEvent</code> representing information regarding thread
	 *        state or other
	 */
	public void eventGenerated(GenericEvent event)
	{	
		// Only finish and exception events are handled; other event types are ignored.
		String eventType = (String) event.getAttribute("EventType");
		
		if ("FinishedEvent".equals(eventType))
		{
			log.info("DiscoveryServer received finish event");
		}
		else if ("ExceptionEvent".equals(eventType))
		{
			log.error("DiscoveryServer detected an error while monitoring, attributesMap = \n" +
						event.getAttributesMap());
			
			// Print a stack trace in the log file for measure sake
			Throwable t = (Throwable) event.getAttribute("Inner Throwable");
			// The stack trace is written into a string so it ends up in the log rather than on
			// standard error.
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			
			t.printStackTrace(printWriter);
			
			log.error("DiscoveryServer providing error stack trace\n" + stringWriter.toString());
		}
	}
}
