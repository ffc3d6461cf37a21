/*
 * Finds and keeps alive UDP paths to other nodes through a discovery server, using DiscoveryPacket
 * request and reply pairs matched by message type and transaction id. Incoming datagrams enter
 * through receiveNetworkDataPacket: keep-alive requests (type 40) are answered at once and any
 * address they reveal is staged in nodeIdToNetworkInfoUpdates, while every other packet is queued
 * in packetQueue for senders polling with findDiscoveryPacket. getMappedNetworkInfo waits for the
 * findBestNIC search to set bestNICFound, then registers on several server ports, fetches both
 * nodes' bindings and verifies the peer by direct probes, with all steps sharing one [start time,
 * timeout] list as a single budget. A thread started by the constructor polls the monitored map,
 * applies staged updates and starts a HelperThread for a destination after inactivity.
 */
package lorlelin.communication.oasis.client.connection.a;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import lorlelin.communication.oasis.client.connection.ConnectionConfig;
import lorlelin.communication.oasis.client.connection.tunnel.TunnelDataSender;
import lorlelin.communication.oasis.util.DiscoveryPacket;
import lorlelin.communication.oasis.util.NetworkInfo;
import lorlelin.communication.oasis.util.RandomPort;
import lorlelin.communication.oasis.util.WanInfo;
import lorlelin.communication.util.ResourceUtil;

/**
 * Each instance owns its own queue and maps, but the best-NIC state below is static and so shared
 * by every instance in the JVM.
 */
public class TunnelDiscovery
	implements Runnable, Discovery {
	
	/**
	 * Backoff bounds in milliseconds, read once at class load like every setting here: each retry
	 * loop first sleeps INITIALWAIT and doubles the sleep after each miss, never above MAXWAIT.
	 */
	private final static int INITIALWAIT = 
		ResourceUtil.getResourceInt(
			"oasis", "InitialWait");
	private final static int MAXWAIT = 
		ResourceUtil.getResourceInt(
			"oasis", "MaxWait");
	
	/**
	 * Time window in milliseconds granted to rediscovery after a dropped keep-alive and to each
	 * binding verification phase.
	 */
	private final static int MONITORWAIT = 
		ResourceUtil.getResourceInt(
			"oasis", "MonitorWait");
	
	/**
	 * Port hog test switch; only a case-insensitive "true", after trimming surrounding whitespace,
	 * turns it on.
	 */
	private final static String PORTHOGTESTSTR = 
		ResourceUtil.getResourceString(
			"oasis", "PortHogTest").trim();
	
	private final static boolean PORTHOGTEST = 
		"true".equalsIgnoreCase(PORTHOGTESTSTR);
	
	/**
	 * Pause inserted by waitForPortHog when the test is on; that pause is taken out of the time
	 * budget.
	 */
	private final static int PORTHOGTESTWAITTIME = 
		ResourceUtil.getResourceInt(
			"oasis", "PortHogTestWaitTime");
	
	/**
	 * Upper bound on discovery cycles in getMappedNetworkInfo; each cycle moves to a server port
	 * block PORTSREQUIREDPERCYCLE higher.
	 */
	private final static int ATTEMPTCYCLES = 
		ResourceUtil.getResourceInt(
			"oasis", "AttemptCycles");
	
	/**
	 * Number of consecutive server ports registered on in each attempt; up to RETRYPORTS further
	 * ports past these are tried, one per verification retry.
	 */
	private final static int DISCOVERPORTS = 
		ResourceUtil.getResourceInt(
			"oasis", "DiscoverPorts");
	
	private final static int RETRYPORTS = 
		ResourceUtil.getResourceInt(
			"oasis", "RetryPorts");
	
	private final static int PORTSREQUIREDPERCYCLE = 
		ResourceUtil.getResourceInt(
			"oasis", "PortsRequiredPerCycle");
	
	/**
	 * Pause in milliseconds after each retry registration, before both bindings are fetched again.
	 */
	private final static int SYMMDISCOVERWAITTIME = 
		ResourceUtil.getResourceInt(
			"oasis", "SymmDiscoverWaitTime");
	
	/**
	 * Time budget in milliseconds for probing one local address during the NIC search; it restarts
	 * for every address.
	 */
	private final static int FINDBESTNICPERNICWAIT = 
		ResourceUtil.getResourceInt(
			"oasis", "FindBestNICPerNICWait");
	
	private final static String GENERALDEBUG =
		ResourceUtil.getResourceString(
			"oasis", "GeneralDebug").trim();
	
	private final static String MONITORDEBUG =
		ResourceUtil.getResourceString(
			"oasis", "MonitorDebug").trim();
	
	private final static String ERRORLOGGING =
		ResourceUtil.getResourceString(
			"oasis", "ErrorLogging").trim();
	
	/**
	 * Logging switches: DEBUG for discovery traces, MDEBUG for monitor and keep-alive traces, ELOG
	 * for error and drop reports.
	 */
	private final static boolean DEBUG =
		"true".equalsIgnoreCase(GENERALDEBUG);
	
	private final static boolean MDEBUG =
		"true".equalsIgnoreCase(MONITORDEBUG);
	
	private final static boolean ELOG =
		"true".equalsIgnoreCase(ERRORLOGGING);
	
	/**
	 * Monitor loop sleep and inactivity limit in milliseconds; a destination whose last confirmed
	 * activity is older than INACTIVITYTHRESHOLD gets a keep-alive check.
	 */
	private final static int MONITORPOLLINTERVAL =
		ResourceUtil.getResourceInt(
			"oasis", "MonitorPollInterval");
	
	private final static int INACTIVITYTHRESHOLD =
		ResourceUtil.getResourceInt(
			"oasis", "InactivityThreshold");
	
	/**
	 * Keep-alive retransmit spacing and total budget in milliseconds; generateKeepAlive declares
	 * the path dropped once the summed intervals reach the limit.
	 */
	private final static int KEEPALIVEINTERVAL =
		ResourceUtil.getResourceInt(
			"oasis", "KeepAliveInterval");
	
	private final static int NOKEEPALIVERESPONSELIMIT =
		ResourceUtil.getResourceInt(
			"oasis", "NoKeepAliveResponseLimit");
	
	
	/**
	 * Static, so one NIC search serves all instances: bestNICThreadStarted stops a second search
	 * from starting and bestNICFound releases the waits in getMappedNetworkInfo.
	 */
	private static boolean bestNICFound = false;
	private static boolean bestNICThreadStarted = false;
	private static String bestNICServer;
	private static int bestNICPort;
	
	/**
	 * Own node id, -1 until init; set as the source on every outgoing request.
	 */
	private long nodeId = -1;
	
	private TunnelDataSender networkDataSender = null;
	
	/**
	 * Received packets other than keep-alive requests, newest at index 0; access goes through the
	 * packetQueueAvailable check-out flag.
	 */
	private Vector packetQueue = new Vector();
	private boolean packetQueueAvailable = true;
	
	/**
	 * Monitored tunnels keyed by Long destination node id; the updates map holds newer mappings
	 * seen in keep-alive requests until the monitor loop or a verification consumes them.
	 */
	private Hashtable destNodeIdToNetworkInfo = new Hashtable();
	private Hashtable nodeIdToNetworkInfoUpdates = new Hashtable();
	
	/**
	 * Time the last keep-alive helper was started; it is shared across all destinations, so the
	 * monitor starts at most one helper per INACTIVITYTHRESHOLD.
	 */
	private long lastKeepAliveThreadTime = 0l;
	
	
	/**
	 * The monitor loop starts here, before init, so nodeId and networkDataSender keep their
	 * defaults until init runs.
	 */
	public TunnelDiscovery() {
		new Thread(this).start();
	}
	
	@Override
	public void init(
		long nodeId,
		TunnelDataSender networkDataSender) {
		
		this.nodeId = nodeId;
		this.networkDataSender = networkDataSender;
		
		System.out.println(
			"TunnelDiscoveryImpl init");
	}
	
	@Override
	public void run() {
		// Loops forever; each pass visits every monitored destination, then sleeps
		// MONITORPOLLINTERVAL.
		while (true) {
			
			if (MDEBUG) {
				System.out.println(
					"MONITORED CONNECTIONS [" + 
					destNodeIdToNetworkInfo.size() +
					"]");
			}
			
			Enumeration destNodeIds = 
				destNodeIdToNetworkInfo.keys();
			
			while (destNodeIds.hasMoreElements()) {
				
				Long tmpDestNodeId = 
					(Long)destNodeIds.nextElement();
				
				NetworkInfo tmpNetworkInfo = 
					(NetworkInfo)destNodeIdToNetworkInfo.get(
						tmpDestNodeId);
				
				// Another thread can remove the entry between keys() and get(), so a missing value
				// is skipped.
				if (tmpNetworkInfo == null) {
					continue;
				}
				
				// Check for update
				
				NetworkInfo tmpMappedNetworkInfo = 
					(NetworkInfo)nodeIdToNetworkInfoUpdates.get(
						tmpDestNodeId);
				
				// A staged update replaces the tunnel only when its port differs; an update with
				// the same port, even with another address, is just discarded. removeMonitor then
				// addMonitor re-keys the entry under the new info's node id.
				if (tmpMappedNetworkInfo != null) {
					
					String mappedNetAddr = 
						tmpMappedNetworkInfo.getAddress();
					int mappedNetPort = 
						tmpMappedNetworkInfo.getPort();
					
					String currentNetAddr = 
						tmpNetworkInfo.getAddress();
					int currentNetPort = 
						tmpNetworkInfo.getPort();
					
					if (currentNetPort != mappedNetPort) {
						
						if (DEBUG) {
							System.out.println(
								"UPDATING TUNNEL [" +
								tmpMappedNetworkInfo + "]");
						}
						
						networkDataSender.updateTunnel(
							tmpMappedNetworkInfo);
						
						removeMonitor(tmpNetworkInfo);
						addMonitor(tmpMappedNetworkInfo);
						
					}	
					// The staged update is consumed either way, so it is not applied again on the
					// next pass.
					nodeIdToNetworkInfoUpdates.remove(tmpDestNodeId);
				}
				
				long tmpLastCheckTimeStamp = 
					tmpNetworkInfo.getLastCheckTimeStamp();
				long currentTime = 
					System.currentTimeMillis();
				long timeSinceLastAct =
					currentTime - tmpLastCheckTimeStamp;
				
				boolean ageOkay =  false;
				boolean threadReady = false;
				
				// A zero or negative timestamp means the entry has never been checked, and no
				// keep-alive is started for it.
				if (tmpLastCheckTimeStamp > 0) {
					// Example with INACTIVITYTHRESHOLD 30000: last check at 100000 and now 131000
					// gives 31000 > 30000, but a helper started at 120000 for any node keeps
					// threadReady false until 150000.
					ageOkay = timeSinceLastAct > INACTIVITYTHRESHOLD;
					threadReady =
						(currentTime - lastKeepAliveThreadTime) >=
						INACTIVITYTHRESHOLD;
				}
				
				if (ageOkay && threadReady) {
					
					if (DEBUG) {
						System.out.println(
							"Inactivity threshold reached, time since last activity [" + 
							timeSinceLastAct + "]");
					}
					
					long tmpNodeId = tmpNetworkInfo.getNodeID();
					String destAddress = 
						tmpNetworkInfo.getAddress();
					int destPort = 
						tmpNetworkInfo.getPort();
					
					// The helper receives this instance, selector 0 and the destination node id;
					// the timestamp is set only after start returns, so a failed start lets the
					// next pass try again.
					try {
						Object[] args = {new Long(tmpNodeId)};
						HelperThread helperThread = 
							new HelperThread(this, 0, args);
						helperThread.start();
						lastKeepAliveThreadTime = currentTime;
					} catch (Exception e) {
						if (ELOG) {
							System.err.println(e);
							e.printStackTrace();
						}
					}
				}
			}
			
			// An interrupt only cuts this sleep short; the loop goes on.
			try {
				Thread.sleep(MONITORPOLLINTERVAL);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Check-out half of a single-holder lock over packetQueue: it blocks until no one holds the
	 * queue, then claims it. Interrupts are swallowed and the wait resumes, so interrupting a
	 * caller does not release it.
	 */
	public synchronized Vector checkOutPacketQueue() {
		
		while (!packetQueueAvailable) {
			try {
				wait();
			} catch (InterruptedException ie) {
				
			}
		}
		
		packetQueueAvailable = false;
		notifyAll();
		return packetQueue;
	}
	
	/**
	 * Release half: it waits while the queue is already available, so it must only follow a
	 * matching checkOutPacketQueue; called without one, it blocks until some other thread checks
	 * the queue out.
	 */
	public synchronized void returnPacketQueue() {
		
		while (packetQueueAvailable) {
			try {
				wait();
			} catch (InterruptedException ie) {
				
			}
		}
		
		packetQueueAvailable = true;
		notifyAll();
	}
	
	/**
	 * Drops every queued packet while holding the check-out lock, so packets left over from
	 * earlier exchanges do not pile up.
	 */
	public void clearPacketQueue() {
		
		Vector checkedOutPacketQueue = 
			checkOutPacketQueue();
		
		checkedOutPacketQueue.clear();
		
		returnPacketQueue();
		
	}
	
	public void terminate() {
	}
	
	/**
	 * Retransmits one type 40 request with a single transaction id, so a reply to any copy
	 * matches, until a type 41 reply arrives or NOKEEPALIVERESPONSELIMIT is reached. Elapsed time
	 * is summed per round, not read from the clock: with interval 5000 and limit 20000 it sends
	 * four times. With no reply it drops the monitor and rediscovers the peer through the same
	 * discovery server within MONITORWAIT.
	 */
	public void generateKeepAlive(
		long destNodeID) {
		
		try {
			
			boolean receivedResponse = false;
			long reqTransId;
			int timeSinceFirstTransmission = 0;
			
			// Retrieve last known network info
			
			NetworkInfo networkInfo = 
				(NetworkInfo)
				destNodeIdToNetworkInfo.get(
					new Long(destNodeID));
			
			DiscoveryPacket requestPacket =
				new DiscoveryPacket();
			
			requestPacket.setMessageType(40);
			requestPacket.setSrcNodeId(nodeId);
			requestPacket.setNodeId(destNodeID);
			
			long tid = 
				DiscoveryPacket.buildTransactionId();	
			requestPacket.setTransactionId(tid);
			reqTransId = requestPacket.getTransactionId();
			
			// A destination with no monitored entry never enters the loop.
			while (!receivedResponse &&
					timeSinceFirstTransmission <
					NOKEEPALIVERESPONSELIMIT &&
					networkInfo != null) {
				
				String serverAddr = 
					networkInfo.getServerAddress();
				int serverPort = networkInfo.getServerPort();
				
				// The request names the discovery server; a receiver that does not know this node
				// yet stores that server with the new entry it stages.
				requestPacket.setWanInfo(serverAddr,serverPort);
				
				try {
					String destAddress = 
						networkInfo.getAddress();
					int destPort = 
						networkInfo.getPort();
					
					byte[] data = 
						DiscoveryPacket.encode(
							requestPacket);
					DatagramPacket reqDatagram =
						new DatagramPacket(
							data, data.length,
							InetAddress.getByName(destAddress),
							destPort);
					
					if (MDEBUG) {
						System.out.println(
							"Node [" + nodeId + 
							"] sending keep alive request to Dest Node [" +
							destNodeID + "]");
					}
					
					networkDataSender.sendNetworkData(
						reqDatagram);
				} catch (Exception e) {
					System.out.println(
						"TunnelDiscoveryImpl.generateKeepAlive " + e);
				}
				
				try {
					Thread.sleep(KEEPALIVEINTERVAL);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				DiscoveryPacket responsePacket =
					findDiscoveryPacket(
						41, reqTransId);
				
				// The new check timestamp tells the monitor loop that the path is active again,
				// which postpones the next check by INACTIVITYTHRESHOLD.
				if (responsePacket != null) {
					if (MDEBUG) {
						System.out.println(
							"Node [" + nodeId + 
							"] received keep alive response from Dest Node [" +
							destNodeID + "]");
					}
					long currentTime = System.currentTimeMillis();
					networkInfo.setLastCheckTimeStamp(currentTime);
					if (MDEBUG) {
						try {
							
							long lastTimeStamp = 
								networkInfo.getLastCheckTimeStamp();
							long currentTimeStamp = currentTime;
							
							System.out.println(
								"lastTimeStamp [" + lastTimeStamp + 
								"], currentTimeStamp [" + currentTimeStamp + 
								"] for Node [" + destNodeID + "]");
						} catch (Throwable t) {
							System.out.println("TunnelDiscoveryImple error java.sql.Timestamp");
						}
					}
					receivedResponse = true;
					continue;
				}
				
				timeSinceFirstTransmission += KEEPALIVEINTERVAL;
				
			}
			
			if (!receivedResponse) {
				
				if (ELOG) {
					System.out.println(
						"Node [" + nodeId + 
						"] detected dropped connection to Dest Node [" +
						destNodeID +  "]");
				}
				
				// The stale entry goes before rediscovery; a found path is pushed to the tunnel
				// and monitored again, while a failed rediscovery leaves the node unmonitored.
				removeMonitor(networkInfo);
				
				String tmpServerAddress = 
					networkInfo.getServerAddress();
				
				int tmpServerPort = 
					networkInfo.getServerPort();
				
				NetworkInfo newNetworkInfo = 
					getMappedNetworkInfo(
						destNodeID, tmpServerAddress,
						tmpServerPort, MONITORWAIT);
				
				if (newNetworkInfo != null) {
					
					if (ELOG) {
						System.out.println(
							"UPDATING TUNNEL AFTER DETECTED DROP [" +
							newNetworkInfo + "]");
					}
					
					networkDataSender.updateTunnel(
						newNetworkInfo);
					
					addMonitor(newNetworkInfo);
				}
				
			}
			
		} catch (Exception e) {
			if (ELOG) {
				System.err.println(e);
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Sends a type outMsgType request to serverAddress:serverPort, retransmitting the same packet
	 * and transaction id with backoff until a reply of type inMsgType with that id is queued.
	 * timePack holds a Long start time and an Integer timeout in milliseconds; elapsed time counts
	 * from that shared start, so calls chained on one timePack spend one budget. Returns false
	 * without sending when the budget is already spent.
	 */
	public boolean sendInfoAndConfirmReceipt(
		int outMsgType,
		int inMsgType,
		String serverAddress,
		int serverPort,
		ArrayList timePack) {
		
		boolean receivedResponse = false;
		int currentWait = INITIALWAIT;
		
		long startTime = 
			((Long)timePack.get(0)).longValue();
		
		int timeout = 
			((Integer)timePack.get(1)).intValue();
		
		long timeSinceFirstTransmission = 
			System.currentTimeMillis() - startTime;
		
		if (DEBUG) {
			System.out.println(
				"---> TunnelDiscoveryImpl.java::sendInfoAndConfirmReceipt() outMsgType = [" +
				outMsgType +
				"] timeSinceFirstTransmission = [" +
				timeSinceFirstTransmission +
				"] timeout = [" + timeout + "]");
		}
		
		if (timeSinceFirstTransmission < timeout) {
			DiscoveryPacket outPacket =
				new DiscoveryPacket();
			
			outPacket.setMessageType(outMsgType);
			outPacket.setSrcNodeId(nodeId);
			
			long tid = 
				DiscoveryPacket.buildTransactionId();
			
			outPacket.setTransactionId(tid);
			outPacket.setWanInfo(serverAddress, serverPort);
			long reqTransId = outPacket.getTransactionId();
			
			while (!receivedResponse &&
					timeSinceFirstTransmission < 
					timeout) {
				
				try {
					byte[] data = DiscoveryPacket.encode(outPacket);
					// Resolution or send failures are only printed; the loop still sleeps and
					// retries within the budget.
					DatagramPacket reqDatagram =
						new DatagramPacket(data, data.length,
							InetAddress.getByName(serverAddress), serverPort);
					networkDataSender.sendNetworkData(reqDatagram);
				} catch (Exception e) {
					System.out.println(
						"TunnelDiscoveryImpl.sendInfoAndConfirmReceipt " + e);
				}
				
				try {
					Thread.sleep(currentWait);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				DiscoveryPacket responsePacket =
					findDiscoveryPacket(inMsgType, reqTransId);
				
				if (responsePacket != null) {
					receivedResponse = true;
				} else {
					timeSinceFirstTransmission = 
						System.currentTimeMillis() - startTime;
					// Example: INITIALWAIT 100 and MAXWAIT 1000 give sleeps of 100, 200, 400, 800,
					// 1000, 1000.
					currentWait *= 2;
					if (currentWait > MAXWAIT) {
						currentWait = MAXWAIT;
					}
					if (DEBUG) {
						System.out.println(
							"WAITING FOR INFO RESPONSE: inMsgType = [" +
							inMsgType +
							"] serverPort = [" + serverPort + "] currentWait = [" +
							currentWait +
							"] timeSinceFirstTransmission = [" + 
							timeSinceFirstTransmission + 
							"] timeout = [" + timeout + "]");
					}
				}
			}	
		}
		
		return receivedResponse;
	}
	
	/**
	 * Returns the binding of lookingForNodeId, preferring local knowledge: each round checks the
	 * update map, then the monitored map, and only otherwise sends a type 30 request to the server
	 * and waits for a type 31 reply with the same transaction id. Because the local checks repeat
	 * every round, an update staged by a keep-alive during the wait ends the loop. Returns null
	 * when the shared budget runs out.
	 */
	public DiscoveryPacket retrieveBindingInfo(
		long lookingForNodeId,
		String serverAddress,
		int serverPort,
		ArrayList timePack) {
		
		DiscoveryPacket responsePacket = null;
		
		DiscoveryPacket requestPacket =
			new DiscoveryPacket();
		requestPacket.setMessageType(30);
		requestPacket.setSrcNodeId(
			nodeId);
		requestPacket.setNodeId(
			lookingForNodeId);
		requestPacket.setWanInfo(
			serverAddress, serverPort);
		
		int currentWait = INITIALWAIT;
		
		long startTime = 
			((Long)timePack.get(0)).longValue();
		
		int timeout = 
			((Integer)timePack.get(1)).intValue();
		
		long timeSinceFirstTransmission = 
			System.currentTimeMillis() - startTime;
		long reqTransId =
			DiscoveryPacket.buildTransactionId();
		requestPacket.setTransactionId(reqTransId);
		
		boolean receivedResponse = false;
		
		while (!receivedResponse &&
				timeSinceFirstTransmission < 
				timeout) {
			
			NetworkInfo tmpNetworkInfo =
				(NetworkInfo)nodeIdToNetworkInfoUpdates.get(
					new Long(lookingForNodeId));
			
			if (tmpNetworkInfo != null) {	
				// A local hit is wrapped in a packet, so callers treat it like a server reply.
				responsePacket = new DiscoveryPacket(tmpNetworkInfo);
				
				if (DEBUG) {
					StringBuffer msg = new StringBuffer();
					msg.append("Binding info for Node [" + responsePacket.getNodeId() + "]");
					List wanInfos = responsePacket.getWanInfos();
					for (int i=0; i < wanInfos.size(); i++) {
						WanInfo tmpWANInfo = (WanInfo)wanInfos.get(i);
						msg.append(
							" [" + tmpWANInfo.getAddress() + ":" + 
							tmpWANInfo.getPort() + "]");
						boolean symmetric = tmpWANInfo.isSymmetric();
						if (symmetric) {
							msg.append(
								" [symm=" + symmetric + ", inc=" +
								tmpWANInfo.isIncremental() + 
								", incSize=" + tmpWANInfo.getIncSize() + "]");	
						}
					}
					
					msg.append(" found in UPDATE map");
					System.out.println(msg.toString());
				}
				
				receivedResponse = true;
				break;
				
			}
			
			tmpNetworkInfo =
				(NetworkInfo)destNodeIdToNetworkInfo.get(
					new Long(lookingForNodeId));
			
			if (tmpNetworkInfo != null) {	
				responsePacket = new DiscoveryPacket(tmpNetworkInfo);
				
				if (DEBUG) {
					StringBuffer msg = new StringBuffer();
					msg.append("Binding info for Node [" + responsePacket.getNodeId() + "]");
					List wanInfos = responsePacket.getWanInfos();
					for (int i=0; i < wanInfos.size(); i++) {
						WanInfo tmpWANInfo = (WanInfo)wanInfos.get(i);
						msg.append(
							" [" + tmpWANInfo.getAddress() + ":" + 
							tmpWANInfo.getPort() + "]");
						boolean symmetric = tmpWANInfo.isSymmetric();
						if (symmetric) {
							msg.append(
								" [symm=" + symmetric + ", inc=" +
								tmpWANInfo.isIncremental() + 
								", incSize=" + tmpWANInfo.getIncSize() + "]");	
						}
					}
					
					msg.append(" found in LOCAL map");
					System.out.println(msg.toString());
				}
				
				receivedResponse = true;
				break;
				
			}
			
			try {
				
				if (DEBUG) {
					System.out.println(
						"Node [" + nodeId + 
						"] sending bind info request to Discovery Server [" +
						serverAddress + ":" + serverPort + "] for Node [" +
						lookingForNodeId + "]");
				}
				
				byte[] data = DiscoveryPacket.encode(requestPacket);
				DatagramPacket reqDatagram =
					new DatagramPacket(data, data.length,
						InetAddress.getByName(serverAddress), serverPort);
				networkDataSender.sendNetworkData(reqDatagram);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(currentWait);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// A miss sets this back to null, so the method returns null once the budget is
			// exhausted.
			responsePacket =
				findDiscoveryPacket(
					31, reqTransId);
			
			if (responsePacket != null) {
				
				if (DEBUG) {
					StringBuffer msg = new StringBuffer();
					msg.append("Node [" + nodeId + "] received binding info for Node [" + responsePacket.getNodeId() + "]");
					List wanInfos = responsePacket.getWanInfos();
					for (int i=0; i < wanInfos.size(); i++) {
						WanInfo tmpWANInfo = (WanInfo)wanInfos.get(i);
						msg.append(
							" [" + tmpWANInfo.getAddress() + ":" + 
							tmpWANInfo.getPort() + "]");
						boolean symmetric = tmpWANInfo.isSymmetric();
						if (symmetric) {
							msg.append(
								" [symm=" + symmetric + ", inc=" +
								tmpWANInfo.isIncremental() + 
								", incSize=" + tmpWANInfo.getIncSize() + "]");	
						}
					}
					System.out.println(msg.toString());
				}
				
				receivedResponse = true;
			} else {
				timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
				currentWait *= 2;
				if (currentWait > MAXWAIT) {
					currentWait = MAXWAIT;
				}
				if (DEBUG) {
					System.out.println(
						"UNABLE TO FINDING BINDING INFO: currentWait = [" +
						currentWait +
						"] timeSinceFirstTransmission = [" + 
						timeSinceFirstTransmission + 
						"] timeout = [" + timeout + "]");
				}
			}
			
		}
		
		return responsePacket;
	}
	
	/**
	 * Binds a UDP socket on address, starting at port and stepping up one port per failure with a
	 * 200 ms pause. Before stepping, it binds and closes an ephemeral port on the same address; if
	 * even that fails, the address is unusable and null is returned. Example: if 40000 is taken
	 * but the address works, 40001 is tried next; a failure at 65535 also returns null.
	 */
	private static DatagramSocket buildDatagramSocket(
		InetAddress address, int port) {
		
		DatagramSocket datagramSocket = null;
		
		while (true) {		
			try {
				datagramSocket = new DatagramSocket(port, address);
				break;
			} catch (Throwable e) {
				e.printStackTrace();
				try {
					new DatagramSocket(0, address).close();
				} catch (Throwable e3) {
					return null;
				}
				if (port >= 65535) {
					return null;
				}
				port++;
				try {
					Thread.sleep(200);
				} catch (Exception e2) {
				}
			}
		}
		
		if (DEBUG) {
			System.out.println(
				"TunnelDiscoveryImpl established DatagramSocket on [" +
				address + ":" + port + "]");
		}
		
		return datagramSocket;
		
	}
	
	/**
	 * Because the flag is static, at most one search runs at a time across all instances, and the
	 * server reaches the worker through static fields. The flag is cleared again only when a
	 * search finds no address that answers.
	 */
	public synchronized void findBestNIC(
		String serverAddress,
		int serverPort) {
		
		if (!bestNICThreadStarted) {
			bestNICServer = serverAddress;
			bestNICPort = serverPort;
			Object[] args = null;
			HelperThread helperThread = 
				new HelperThread(this, 1, args);
			helperThread.start();
			bestNICThreadStarted = true;
			if (DEBUG) {
				System.out.println(
					"(+) findBestNIC Thread started");
			}
		}
	}
	
	/**
	 * For every non-loopback address of every interface, binds a socket and sends type 46 probes
	 * to the server from it with backoff, waiting for a type 47 reply. The shortest time from the
	 * start of probing to the stamped receive time wins, and its local address goes to
	 * networkDataSender. A HelperThread with selector 2 is given each socket while it is probed,
	 * and each socket is closed after its probe.
	 */
	public void findBestNICWork() {
		
		String serverAddress = bestNICServer;
		int serverPort = bestNICPort;
		
		// One port is picked through RandomPort from startingPort with a range of 1000;
		// buildDatagramSocket may bind higher for a single address, but every address starts again
		// from this port.
		int startingPort =
			ConnectionConfig.STARTING_TRIAL_LISTENING_PORT + 1001;
		int portRange = 1000;
		
		int port = 
			RandomPort.pickPortNumberInRange(
				startingPort, portRange);
		
		try {
			
			InetSocketAddress bestSocketAddress = null;
			long bestTime = -1;
			
			Enumeration nics = NetworkInterface.getNetworkInterfaces();
			
			while (nics.hasMoreElements()) {
				
				NetworkInterface tmpNic = (NetworkInterface)nics.nextElement();
				
				Enumeration tmpInetAddresses = tmpNic.getInetAddresses();	
				
				long currentWait = INITIALWAIT;
				long startTime = System.currentTimeMillis();
				long timeSinceFirstTransmission = 0;
				long timeout = FINDBESTNICPERNICWAIT;
				
				while (tmpInetAddresses.hasMoreElements()) {
					InetAddress tmpInetAddress = 
						(InetAddress)tmpInetAddresses.nextElement();
					
					if (!tmpInetAddress.isLoopbackAddress()) {
						
						DatagramSocket tmpDatagramSocket = null;
						tmpDatagramSocket = 
							buildDatagramSocket(
								tmpInetAddress, 
								port);
						
						if (tmpDatagramSocket == null) {
							continue;
						}
						
						// Budget and backoff restart for each address, so each one gets the full
						// FINDBESTNICPERNICWAIT.
						currentWait = INITIALWAIT;
						startTime = System.currentTimeMillis();
						timeSinceFirstTransmission = 0;
						
						Object[] args = {tmpDatagramSocket};
						HelperThread helperThread =
							new HelperThread(this, 2, args);
						helperThread.start();
						
						boolean receivedResponse = false;
						long responseTime = -1;
						
						while (!receivedResponse &&
								timeSinceFirstTransmission <
								timeout) {
							
							// A new packet and transaction id are built for every send, so only a
							// reply to the latest probe is matched.
							DiscoveryPacket requestPacket =
								new DiscoveryPacket();
							
							requestPacket.setMessageType(46);
							requestPacket.setSrcNodeId(nodeId);
							
							long tid =
								DiscoveryPacket.buildTransactionId();
							
							requestPacket.setTransactionId(tid);
							requestPacket.setWanInfo(
								serverAddress, serverPort);
							long reqTransId = 
								requestPacket.getTransactionId();
							
							try {
								if (DEBUG) {
									System.out.println(
										"Node [" + nodeId + 
										"] sending NIC Probe to Discovery Server [" +
										serverAddress + ":" + serverPort + 
										"] from IP [" + 
										tmpInetAddress.getHostAddress() + "]");
								}
								
								byte[] data = DiscoveryPacket.encode(requestPacket);
								DatagramPacket reqDatagram =
									new DatagramPacket(data, data.length,
										InetAddress.getByName(serverAddress), serverPort);
								tmpDatagramSocket.send(reqDatagram);
							} catch (Exception e) {
								System.out.println(
									"TunnelDiscoverImple.findBestNICWork exception on " +
									serverAddress + ":" + serverPort);
							}
							
							try {
								Thread.sleep(currentWait);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							DiscoveryPacket responsePacket =
								findDiscoveryPacket(
									47, reqTransId);
							
							if (responsePacket != null) {
								if (DEBUG) {
									System.out.println(
										"Node [" + nodeId + 
										"] received NIC Probe response for IP [" +
										tmpInetAddress.getHostAddress() + "]");
								}
								receivedResponse = true;
								// Uses the receive time stamped in receiveNetworkDataPacket rather
								// than the time of this check, so the sleep does not inflate the
								// result: start 1000 and a reply stamped at 1180 give 180 even if
								// it is found at 1200.
								responseTime = 
									responsePacket.getReceiveTime() - 
									startTime;
								
							} else {
								timeSinceFirstTransmission = 
									System.currentTimeMillis() - startTime;
								currentWait *= 2;
								if (currentWait > MAXWAIT) {
									currentWait = MAXWAIT;
								}
								if (DEBUG) {
									System.out.println(
										"UNABLE TO FIND NIC PROBE RESPONSE: currentWait = [" +
										currentWait +
										"] timeSinceFirstTransmission = [" + 
										timeSinceFirstTransmission + "] timeout = [" + 
										timeout + "]");
								}
							}
							
						}
						
						// Only a strictly shorter time wins, so among equal times the address
						// found first is kept.
						if (receivedResponse &&
								responseTime > -1 && 
								(bestTime == -1 ||
										responseTime < bestTime)) {
							
							bestTime = responseTime;
							bestSocketAddress = (InetSocketAddress)
								tmpDatagramSocket.getLocalSocketAddress();
						}
						
						tmpDatagramSocket.close();
					}
					
				}
				
			}
			
			if (bestSocketAddress != null) {
				if (DEBUG) {
					System.out.println(
						"Best DatagramSocket found = [" +
						bestSocketAddress.getHostName() + ":" +
						bestSocketAddress.getPort() + "], response time = [" + 
						bestTime + "]");
				}
				if (networkDataSender != null) {
					networkDataSender.updateSocketBinding(
						bestSocketAddress);
				}
				bestNICFound = true;
			} else {
				// With nothing answering, the started flag is cleared so a later findBestNIC call
				// can search again; bestNICFound keeps its value.
				bestNICThreadStarted = false;
			}
			
		} catch (SocketException e1) {
			e1.printStackTrace();
		}
		
		if (DEBUG) {
			System.out.println(
				"(-) findBestNIC Thread finished -> bestNICFound = [" +
				bestNICFound + "]");
		}
	}
	
	/**
	 * Finds a verified path to destinationNodeID within timeout milliseconds, starting the NIC
	 * search first when nothing is monitored yet. Each cycle calls attemptToGetMappedNetworkInfo
	 * on a server port block shifted by PORTSREQUIREDPERCYCLE per cycle: with port 5000 and 10 per
	 * cycle, cycles use 5000, 5010 and 5020. Returns null when the cycles or the time run out.
	 */
	public NetworkInfo getMappedNetworkInfo(
		long destinationNodeID,
		String serverAddress,
		int serverPort,
		int timeout) {
		
		if (DEBUG) {
			System.out.println(
				"---> BEGIN TunnelDiscoveryImpl.java::getMappedNetworkInfo()");
		}
		
		if (destNodeIdToNetworkInfo.size() == 0) {
			this.findBestNIC(serverAddress,serverPort);
		}
		
		NetworkInfo networkInfo = null;
		
		long startTime = 
			System.currentTimeMillis();
		
		int currentWait = INITIALWAIT;
		
		// Shared budget: index 0 is the Long start time and index 1 the Integer timeout. Callees
		// may move the start forward or rewrite the timeout, so both are read again after each
		// call.
		ArrayList timePack = new ArrayList();
		timePack.add(new Long(startTime));
		timePack.add(new Integer(timeout));
		
		long timeSinceFirstTransmission = 0;
		
		int attempt = 0;
		
		while ((attempt < ATTEMPTCYCLES) &&
				(timeSinceFirstTransmission < timeout) && 
				(networkInfo == null)) {
			
			// Waiting for the NIC search uses time but not an attempt, so a search that never
			// succeeds ends this loop only by timeout.
			if (!bestNICFound) {
				// Wait until best NIC found
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				startTime = 
					((Long)timePack.get(0)).longValue();
				timeSinceFirstTransmission = 
					System.currentTimeMillis() - startTime;
				continue;
			}
			
			networkInfo = attemptToGetMappedNetworkInfo(
				destinationNodeID, serverAddress,
				serverPort + (PORTSREQUIREDPERCYCLE * attempt),
				timePack);
			
			startTime = 
				((Long)timePack.get(0)).longValue();
			timeSinceFirstTransmission = 
				System.currentTimeMillis() - startTime;
			
			attempt += 1;
		}
		
		if (DEBUG) {
			System.out.println(
				"---> END TunnelDiscoveryImpl.java::getMappedNetworkInfo() networkInfo = " + networkInfo);
		}
		
		return networkInfo;
		
	}
	
	/**
	 * One discovery attempt against a block of server ports: it registers on DISCOVERPORTS
	 * consecutive ports, fetches the bindings of this node and of the destination, then verifies
	 * the destination directly, retrying on up to RETRYPORTS further ports. A verified result is
	 * timestamped and stored in the monitored map. The queue is cleared at both ends, so leftovers
	 * from earlier exchanges are dropped.
	 */
	public NetworkInfo attemptToGetMappedNetworkInfo(
		long destinationNodeID,
		String serverAddress,
		int serverPort,
		ArrayList timePack) {
		
		NetworkInfo networkInfo = null;
		
		long startTime = 
			((Long)timePack.get(0)).longValue();
		int timeout = 
			((Integer)timePack.get(1)).intValue();
		
		long timeSinceFirstTransmission =
			System.currentTimeMillis() - startTime;
		
		clearPacketQueue();
		
		// Request type i pairs with reply type 20 + i on server port serverPort + i; with
		// DISCOVERPORTS 3 that is types 0, 1, 2 to ports p, p+1, p+2, confirmed by 20, 21, 22. A
		// failed registration does not stop the loop.
		for (int i=0; i < DISCOVERPORTS; i++) {
			sendInfoAndConfirmReceipt(
				0 + i,
				20 + i,
				serverAddress,
				serverPort + i,
				timePack);
		}
		
		startTime = ((Long)timePack.get(0)).longValue();
		timeSinceFirstTransmission =
			System.currentTimeMillis() - startTime;
		
		if (DEBUG) {
			System.out.println(
				"AFTER SENDING PARTS: " + 
				"timeSinceFirstTransmission = [" +
				timeSinceFirstTransmission + 
				"] timeout = [" + timeout + "]");
		}
		
		// Both lookups use the base server port and draw on the same budget; the destination
		// lookup gets whatever time the self lookup left.
		DiscoveryPacket selfInfo = 
			retrieveBindingInfo(
				nodeId, serverAddress, serverPort, timePack);
		
		DiscoveryPacket destInfo = 
			retrieveBindingInfo(
				destinationNodeID, serverAddress, serverPort, timePack);
		
		startTime = ((Long)timePack.get(0)).longValue();
		timeSinceFirstTransmission = 
			System.currentTimeMillis() - startTime;
		
		if (DEBUG) {
			System.out.println(
				"AFTER RECEIVING BINDING INFOs: " + 
				"timeSinceFirstTransmission = [" +
				timeSinceFirstTransmission + 
				"] timeout = [" + timeout + "]");
		}
		
		waitForPortHog(timePack);
		
		// Without both bindings, the attempt ends with null.
		if ((selfInfo != null) && (destInfo != null)) {
			
			startTime = ((Long)timePack.get(0)).longValue();
			timeSinceFirstTransmission = 
				System.currentTimeMillis() - startTime;
			// The timeout becomes elapsed time plus MONITORWAIT, which gives verification a fresh
			// MONITORWAIT window from now: 7000 elapsed and MONITORWAIT 5000 give 12000.
			timePack.set(1, 
				new Integer((int)timeSinceFirstTransmission + MONITORWAIT));
			
			networkInfo = 
				verifyBindingInformation(
					serverAddress, serverPort,
					selfInfo, destInfo, timePack);
			
			int retries = 0;
			
			while ((networkInfo == null) &&
					(retries < RETRYPORTS)) {
				
				startTime = ((Long)timePack.get(0)).longValue();
				timeSinceFirstTransmission = 
					System.currentTimeMillis() - startTime;
				timePack.set(1, 
					new Integer((int)timeSinceFirstTransmission + MONITORWAIT));
				
				// Each retry registers on one more port past the block, serverPort + DISCOVERPORTS
				// + retries, with reply type offset by 20 as before.
				sendInfoAndConfirmReceipt(
					0 + DISCOVERPORTS + retries,
					0 + DISCOVERPORTS + retries + 20,
					serverAddress,
					serverPort + DISCOVERPORTS + retries,
					timePack);
				
				try {
					Thread.sleep(SYMMDISCOVERWAITTIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				selfInfo = 
					retrieveBindingInfo(
						nodeId, serverAddress, serverPort, timePack);
				
				destInfo = 
					retrieveBindingInfo(
						destinationNodeID, serverAddress, serverPort, timePack);
				
				waitForPortHog(timePack);
				
				startTime = ((Long)timePack.get(0)).longValue();
				timeSinceFirstTransmission = 
					System.currentTimeMillis() - startTime;
				timePack.set(1, 
					new Integer((int)timeSinceFirstTransmission + MONITORWAIT));
				
				if ((selfInfo != null) && (destInfo != null)) {
					networkInfo = 
						verifyBindingInformation(
							serverAddress, serverPort,
							selfInfo, destInfo, timePack);
				}
				
				retries += 1;
				
			}
			
			startTime = ((Long)timePack.get(0)).longValue();
			timeSinceFirstTransmission = 
				System.currentTimeMillis() - startTime;
			
			if (DEBUG) {
				System.out.println(
					"AFTER VERIFYING BINDING INFO: " +
					"timeSinceFirstTransmission = [" +
					timeSinceFirstTransmission + 
					"] timeout = [" + timeout + "]");
			}
			
			if (DEBUG) {
				System.out.println(
					"---> TunnelDiscoveryImpl.java::getMappedNetworkInfo() networkInfo = " + networkInfo);
			}
			
			if (networkInfo != null) {
				// Add to monitoring
				NetworkInfo oldNetworkInfo = 
					(NetworkInfo)destNodeIdToNetworkInfo.get(
						new Long(destinationNodeID));
				// An existing entry is replaced through removeMonitor and addMonitor; the put
				// below stores the new info in either case.
				if (oldNetworkInfo != null) {
					removeMonitor(oldNetworkInfo);
					addMonitor(networkInfo);
				}
				// The fresh timestamp keeps the monitor loop from checking this path for
				// INACTIVITYTHRESHOLD.
				networkInfo.setLastCheckTimeStamp(
					System.currentTimeMillis());
				destNodeIdToNetworkInfo.put(
					new Long(destinationNodeID), networkInfo);
			}
			
			// Restores the caller's timeout, since the verification steps rewrote index 1.
			timePack.set(1, new Integer(timeout));
			
		}
		
		clearPacketQueue();
		
		return networkInfo;
	}
	
	/**
	 * Confirms a reachable address for the destination by a type 40 request and type 41 reply. A
	 * staged update is tried first and removed before probing, then the existing monitored entry;
	 * only when both fail are the destination's reported WAN addresses probed, in rounds with
	 * backoff until the budget ends. Returns the address and port that answered, or null.
	 */
	public NetworkInfo verifyBindingInformation(
		String serverAddress,
		int serverPort,
		DiscoveryPacket selfInfo,
		DiscoveryPacket destInfo,
		ArrayList timePack) {
		
		NetworkInfo verifiedBinding = null;
		DiscoveryPacket rspPacket = null;
		
		long destNodeId = 
			destInfo.getNodeId();
		
		int currentWait = INITIALWAIT;
		
		int timeout;
		
		long startTime = 
			((Long)timePack.get(0)).longValue();
		
		timeout = 
			((Integer)timePack.get(1)).intValue();
		
		long timeSinceFirstTransmission =
			System.currentTimeMillis() - startTime;
		
		if (DEBUG) {
			System.out.println(
				"---> TunnelDiscoveryImpl.java::verifyBindingInformation() timeout = "
				+ timeout);
		}
		
		try {
			verifiedBinding =
				(NetworkInfo)nodeIdToNetworkInfoUpdates.get(
					new Long(destNodeId));
			
			if (verifiedBinding != null) { // found binding
				
				nodeIdToNetworkInfoUpdates.remove(
					new Long(destNodeId));
				
				String remoteHost = verifiedBinding.getAddress();
				int remotePort = verifiedBinding.getPort();
				
				boolean receivedResponse =
					sendInfoAndConfirmReceipt(
						40, 
						41,
						remoteHost, 
						remotePort,
						timePack);
				
				if (receivedResponse) {
					if (DEBUG) {
						System.out.println(
							"!!! VERIFIED BINDING USING LOCAL UPDATE MAP !!!");
					}
					return verifiedBinding;
				}
				
				// This extends only the local timeout used by the probe loop below; timePack,
				// which sendInfoAndConfirmReceipt reads, stays unchanged.
				timeout += MONITORWAIT;
				
			}
			
			verifiedBinding =
				(NetworkInfo)destNodeIdToNetworkInfo.get(
					new Long(destNodeId));
			
			if (verifiedBinding != null) { // found binding
				
				String remoteHost = verifiedBinding.getAddress();
				int remotePort = verifiedBinding.getPort();
				
				boolean receivedResponse =
					sendInfoAndConfirmReceipt(
						40, 
						41,
						remoteHost, 
						remotePort,
						timePack);
				
				if (receivedResponse) {
					if (DEBUG) {
						System.out.println(
							"!!! VERIFIED BINDING USING EXISTING LOCAL MAP !!!");
					}
					return verifiedBinding;
				}
				
				timeout += MONITORWAIT;
				
			}
			
			boolean receivedResponse = false;
			while (!receivedResponse &&
					timeSinceFirstTransmission < 
					timeout) {
				
				List wanInfos = destInfo.getWanInfos();
				
				for (int i=0; i < wanInfos.size() && !receivedResponse &&
						timeSinceFirstTransmission < timeout;
						i++) {
					
					WanInfo tmpWANInfo = (WanInfo)wanInfos.get(i);
					
					String destAddress = tmpWANInfo.getAddress();
					int destPort = tmpWANInfo.getPort();
					
					// A symmetric WAN entry gets four probes, each with its own transaction id,
					// sent to predicted ports; any reply shows which port works.
					if (tmpWANInfo.isSymmetric()) {
						
						int destIncSize = 1;
						
						if (tmpWANInfo.isIncremental()) {
							destIncSize = tmpWANInfo.getIncSize();
						}
						
						// The arrays are rebuilt for every WAN entry and round, so the -1 checks
						// below always fill in new ids and ports.
						long[] transIds = {-1,-1,-1,-1};
						int[] sprayPorts = {-1,-1,-1,-1};
						int[] sprayDeltas;
						
						// Deltas add up on destPort in steps of the increment size. Example with
						// destPort 6000 and incSize 2: deltas 0,1,1,1 give 6000, 6002, 6004, 6006,
						// and deltas 0,2,2,2 give 6000, 6004, 6008, 6012. The second set is used
						// only when this node is symmetric too and has the higher or equal node
						// id, so two symmetric peers step differently.
						if (selfInfo.hasSymmetricWAN()) {
							
							if (selfInfo.getNodeId() < destInfo.getNodeId()) {
								int[] deltas = {0,1,1,1};
								sprayDeltas = deltas;
							} else {
								int[] deltas = {0,2,2,2};
								sprayDeltas = deltas;
							}
							
						} else {
							
							int[] deltas = {0,1,1,1};
							sprayDeltas = deltas;
							
						}
						
						DiscoveryPacket tmpPacket =
							new DiscoveryPacket();
						tmpPacket.setMessageType(40);
						tmpPacket.setSrcNodeId(nodeId);
						tmpPacket.setNodeId(destNodeId);
						tmpPacket.setWanInfo(serverAddress, serverPort);
						
						int tmpPort = destPort;
						
						for (int j=0; j < transIds.length; j++) {
							
							if (transIds[j] == -1) {
								transIds[j] = 
									DiscoveryPacket.buildTransactionId();
							}
							
							tmpPacket.setTransactionId(
								transIds[j]);
							
							if (sprayPorts[j] == -1) {
								tmpPort += (sprayDeltas[j] * destIncSize);
								sprayPorts[j] = tmpPort;
							}
							
							byte[] data = DiscoveryPacket.encode(tmpPacket);
							
							DatagramPacket tmpDatagram =
								new DatagramPacket(data, data.length,
									InetAddress.getByName(destAddress),
									sprayPorts[j]);
							
							if (DEBUG) {
								System.out.println(
									"Node [" + nodeId + 
									"] spraying to Dest Node [" + destNodeId + 
									"] [" + destAddress + ":" + sprayPorts[j] + "]");
							}
							
							networkDataSender.sendNetworkData(tmpDatagram);
						}
						
						try {
							Thread.sleep(currentWait);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						// Replies are checked in spray order and the first match wins; the binding
						// records the port that answered.
						for (int j=0; j < transIds.length; j++) {
							rspPacket = findDiscoveryPacket(
								41, transIds[j]);
							if (rspPacket != null) {
								receivedResponse = true;
								verifiedBinding = 
									new NetworkInfo(destNodeId, destAddress, 
										sprayPorts[j], serverAddress, serverPort);
								break;
							}
						}
					} else {
						
						// A non-symmetric entry gets one probe to its reported port, with a fresh
						// transaction id each round.
						long transId = 
							DiscoveryPacket.buildTransactionId();
						
						DiscoveryPacket tmpPacket =
							new DiscoveryPacket();
						tmpPacket.setMessageType(40);
						tmpPacket.setSrcNodeId(nodeId);
						tmpPacket.setNodeId(destNodeId);
						tmpPacket.setTransactionId(transId);
						tmpPacket.setWanInfo(
							serverAddress, serverPort);
						
						byte[] data = DiscoveryPacket.encode(tmpPacket);
						
						DatagramPacket tmpDatagram =
							new DatagramPacket(data, data.length,
								InetAddress.getByName(destAddress),
								destPort);
						
						if (DEBUG) {
							StringBuffer msg = new StringBuffer();
							msg.append(
								"Node [" + nodeId + "] verifying Dest Node [" + destNodeId + 
								"] [" + destAddress + ":" + destPort + "]");
							System.out.println(msg.toString());
						}
						
						networkDataSender.sendNetworkData(tmpDatagram);
						
						try {
							Thread.sleep(currentWait);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						tmpPacket =
							findDiscoveryPacket(
								41, 
								transId);
						
						if (tmpPacket != null) {
							receivedResponse = true;
							verifiedBinding = 
								new NetworkInfo(destNodeId, destAddress, destPort, 
									serverAddress, serverPort);
						}
					}
					
					if (!receivedResponse) {
						timeSinceFirstTransmission =
							System.currentTimeMillis() - startTime;
						if (DEBUG) {
							System.out.println(
								"---> TunnelDiscoveryImpl.java::verifyBindingInformation() timeSinceFirstTransmission = " 
								+ timeSinceFirstTransmission);
						}
					} else {
						if (DEBUG) {
							System.out.println(
								"Verified binding = " + verifiedBinding);
						}
					}
				}
				
				// Backoff doubles only after a full pass over all WAN entries, capped at MAXWAIT.
				if (!receivedResponse) {
					currentWait *= 2;
					if (currentWait > MAXWAIT) {
						currentWait = MAXWAIT;
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		return verifiedBinding;
	}
	
	/**
	 * Removes and returns one queued packet matching both type and transaction id, or null.
	 * Scanning from the end visits the oldest packets first, since new ones go in at index 0, and
	 * the whole scan runs while the queue is checked out.
	 */
	public DiscoveryPacket findDiscoveryPacket(
		int messageType,
		long transactionId) {
		
		DiscoveryPacket discoveryPacket = null;
		
		checkOutPacketQueue();
		
		for (int i=packetQueue.size()-1; i >= 0; i--) {
			DiscoveryPacket tmpPacket =
				(DiscoveryPacket)packetQueue.elementAt(i);
			if ((tmpPacket.getMessageType() == messageType) &&
					(tmpPacket.getTransactionId() == transactionId)) {
				packetQueue.remove(tmpPacket);
				discoveryPacket = tmpPacket;
				break;
			}
		}
		
		returnPacketQueue();
		
		return discoveryPacket;
		
	}
	
	public void waitForPortHog(
		ArrayList timePack) {
		
		// Port hog test: wait, then shift the start time forward so the
		// wait is not counted against the timeout.
		
		if (PORTHOGTEST) {
			
			if (DEBUG) {
				System.out
				.println("Port Hog Injection: waiting [" + PORTHOGTESTWAITTIME
						+ "] ms...");
			}
			
			try {
				Thread.sleep(PORTHOGTESTWAITTIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Example: start 1000 and a wait of 3000 become start 4000, so elapsed time read after
			// the wait leaves it out.
			long startTime = ((Long) timePack.get(0)).longValue();
			
			timePack.set(0, new Long(startTime + PORTHOGTESTWAITTIME));
			
		}
	}
	
	/**
	 * Blocks for one datagram of up to 850 bytes and hands it to receiveNetworkDataPacket; the
	 * socket discards any bytes beyond the buffer, and a socket timeout returns quietly with
	 * nothing handled.
	 */
	public void readFromSocket(
		DatagramSocket datagramSocket) {
		
		DatagramPacket datagramPacket = null;
		byte[] buf = null;
		
		try {	
			
			buf = new byte[850];
			
			datagramPacket =
				new DatagramPacket(buf, buf.length);
			
			datagramSocket.receive(datagramPacket);
			
			receiveNetworkDataPacket(datagramPacket);
			
		} catch (SocketTimeoutException ste) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Decodes one datagram and stamps its receive time. Type 40 keep-alive requests are handled
	 * here and never queued: the observed source becomes a staged update or a new staged entry,
	 * and a type 41 reply is sent back to that source. Every other type is queued for
	 * findDiscoveryPacket.
	 */
	public void receiveNetworkDataPacket(
		DatagramPacket datagramPacket) {
		
		try {
			DiscoveryPacket tmpPacket =
				DiscoveryPacket.decode(
					datagramPacket.getData());
			
			tmpPacket.setReceiveTime(System.currentTimeMillis());
			
			if (tmpPacket.getMessageType() == 40) {
				
				/* Keep-alive request */
				
				try {
					long srcNodeId = tmpPacket.getSrcNodeId();
					
					InetSocketAddress remoteAddress =
						(InetSocketAddress)
						datagramPacket.getSocketAddress();
					
					String remoteHost = 
						remoteAddress.getAddress().getHostAddress();
					int remotePort = remoteAddress.getPort();
					
					if (MDEBUG) {
						System.out.println(
							"Node [" + nodeId + 
							"] received keep-alive request from Src Node [" +
							srcNodeId + "] from [" + 
							remoteHost + ":" + remotePort + "]");
					}
					
					NetworkInfo currentNetInfo =
						(NetworkInfo)destNodeIdToNetworkInfo.get(
							new Long(srcNodeId));
					
					// For a known node, a changed port is only staged in the update map; the
					// monitor loop or verifyBindingInformation applies it. Example: known host H
					// port 6000 and a request from H port 6004 stages port 6004.
					if (currentNetInfo != null) {
						String currentNetAddr = currentNetInfo.getAddress();
						int currentNetPort = currentNetInfo.getPort();
						// a new map of the known node comes from its own address; another host's claim is not taken
						if (remoteHost.equals(currentNetAddr) && currentNetPort != remotePort) {
							
							if (DEBUG) {
								System.out.println(
									"Node [" + nodeId +
									"] detected new map for Node [" +
									srcNodeId + "]");
							}
							
							if (DEBUG) {
								System.out.println(
									"Current [" + currentNetAddr + ":" + currentNetPort +
									"], detected [" + remoteHost + ":" + remotePort + "]");
							}
							
							NetworkInfo newNetInfo =
								new NetworkInfo(
									currentNetInfo.getNodeID(),
									remoteHost,
									remotePort,
									currentNetInfo.getServerAddress(),
									currentNetInfo.getServerPort());
							nodeIdToNetworkInfoUpdates.put(
								new Long(srcNodeId), newNetInfo);
						}
					} else {
						
						// Build new network info entry from packet
						
						String serverAddress = 
							tmpPacket.getAddress();
						int serverPort = 
							tmpPacket.getPort();
						
						if (DEBUG) {
							System.out.println(
								"Connection from remote node found [" +
								remoteHost + ":" + remotePort + "]" +
								", use DS [" +
								serverAddress + ":" + serverPort + "]");
						}
						
						// An unknown sender is staged with the discovery server named in its
						// request, which lets retrieveBindingInfo and verifyBindingInformation
						// find it without asking the server.
						NetworkInfo newNetInfo =
							new NetworkInfo(
								srcNodeId,
								remoteHost,
								remotePort,
								serverAddress,
								serverPort);
						nodeIdToNetworkInfoUpdates.put(
							new Long(srcNodeId), newNetInfo);
					}
					
					// Send back keep-alive response
					
					DiscoveryPacket rspPacket =
						new DiscoveryPacket();
					
					rspPacket.setSrcNodeId(nodeId);
					
					// The reply reuses the request's transaction id so the sender's
					// findDiscoveryPacket matches it, and reports the address and port this node
					// saw as the sender's mapped address.
					rspPacket.setMessageType(41);
					rspPacket.setTransactionId(
						tmpPacket.getTransactionId());
					// nodeId of reachable machine
					rspPacket.setNodeId(
						tmpPacket.getSrcNodeId());
					
					// Mapped info
					rspPacket.setWanInfo(
						remoteHost, remotePort);
					
					if (MDEBUG) {
						System.out.println(
							"Node [" + nodeId +
							"] sending keep-alive response to Src Node [" +
							rspPacket.getNodeId() + "]");
					}
					
					byte[] data = DiscoveryPacket.encode(
						rspPacket);
					
					DatagramPacket rspDatagramPacket =
						new DatagramPacket(
							data, data.length,
							InetAddress.getByName(remoteHost), 
							remotePort);
					
					networkDataSender.sendNetworkData(
						rspDatagramPacket);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			} else {
				
				/* Other than keep-alive request */
				
				checkOutPacketQueue();
				// Inserting at index 0 keeps the newest packet first; findDiscoveryPacket scans
				// from the end.
				packetQueue.insertElementAt(tmpPacket, 0);
				returnPacketQueue();
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Adds or replaces the monitored entry for the info's node id; the monitor loop picks it up on
	 * its next pass.
	 */
	public void addMonitor(NetworkInfo networkInfo) {
		if (DEBUG) {
			System.out.println("Adding monitor for: " + networkInfo);
		}
		destNodeIdToNetworkInfo.put(
			new Long(networkInfo.getNodeID()), networkInfo);
	}
	
	/**
	 * Removal is by node id, so whatever entry is stored for that node is dropped, even a
	 * different NetworkInfo object.
	 */
	public void removeMonitor(NetworkInfo networkInfo) {
		if (DEBUG) {
			System.out.println("Removing monitor for: " + networkInfo);
		}
		destNodeIdToNetworkInfo.remove(
			new Long(networkInfo.getNodeID()));
	}
	
}
