/*
 * Runs a UDP responder on a block of consecutive ports and answers each binding-info request by
 * sending a response back to the address and port it came from. `run` binds ATTEMPTCYCLES times
 * PORTSREQUIREDPERCYCLE sockets, starts one WorkThread per socket that loops in `readFromSocket`,
 * and then stays in a monitor loop that expires per-node entries. All read threads funnel into the
 * synchronized `processDiscoveryMessage`, and they share the `keepRunning` flag with the monitor
 * loop. The server registers itself as listener on every read thread so that thread completions
 * and failures reach `eventGenerated` for logging.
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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.resilientefforts.datastructures.numeric.DateTime;
import lorlelin.util.thread.WorkThread;
import org.resilientefforts.event.GenericEvent;
import org.resilientefforts.event.GenericEventListener;
import org.resilientefforts.exceptions.WrappedException;
import com.priritia.util.ResourceUtilities;

import lorlelin.communication.oasis.util.DiscoveryPacket;

public class PortTestServer implements Runnable, GenericEventListener {
	/**
	 * Used as the socket read timeout, so a blocked receive wakes up periodically and the read
	 * loop can recheck keepRunning.
	 */
	private static final int READTIMEOUT = ResourceUtilities.getResourceInt("oasis", "ReadTimeout");

	private static final int EXPMONITORINTERVAL = ResourceUtilities.getResourceInt("oasis", "ExpMonitorInterval");
	private static final int EXPIRATIONTHRESHOLD = ResourceUtilities.getResourceInt("oasis", "ExpirationThreshold");
	private static final int MAXIMUMNUMBEROFMAPS = ResourceUtilities.getResourceInt("oasis", "MaximumNumberOfMaps");

	/**
	 * Together with PORTSREQUIREDPERCYCLE this sets how many ports are bound; for example, 2
	 * cycles of 3 ports from 5000 bind 5000 through 5005.
	 */
	private static final int ATTEMPTCYCLES = ResourceUtilities.getResourceInt("oasis", "AttemptCycles");
	private static final int PORTSREQUIREDPERCYCLE = ResourceUtilities.getResourceInt("oasis", "PortsRequiredPerCycle");

	private static Log log = LogFactory.getLog(PortTestServer.class);
	private boolean keepRunning = true;

	private Hashtable nodeIdToPrelimNetworkInfos = new Hashtable();
	private Hashtable nodeIdToNetworkInfo = new Hashtable();

	/**
	 * Drives expiry: when a node id's stamp is too old, that id is also removed from the two info
	 * tables.
	 */
	private Hashtable nodeIdToUpdateTimeStamp = new Hashtable(); // <Long,Timestamp>

	private int startingPort;

	public PortTestServer(int startingPort) {
		this.startingPort = startingPort;
	}

	/**
	 * Retries the bind every 200 ms until it succeeds, so it never returns null but blocks the
	 * caller for as long as the port stays unavailable.
	 */
	private static DatagramSocket buildDatagramSocket(int listeningPort, int readTimeout) {
		DatagramSocket datagramSocket = null;

		while (true) {
			try {
				datagramSocket = new DatagramSocket(listeningPort);
				datagramSocket.setSoTimeout(readTimeout);

				break;
			} catch (Throwable throwable) {
				throwable.printStackTrace();

				// Wait briefly before retrying to bind the port
				try {
					Thread.sleep(200);
				} catch (Exception exce) {

				}
			}
		}

		log.info("PortTestServer established DatagramSocket on [*:" + listeningPort + "]");

		return datagramSocket;
	}

	/**
	 * Synchronized, so requests from all socket threads are handled one at a time; undecodable
	 * packets and message types other than GETBINDINGINFO produce no reply.
	 */
	public synchronized void processDiscoveryMessage(DatagramSocket datagramSocket, DatagramPacket datagramPacket) throws WrappedException {

		try {
			// Construct the DiscoveryPacket from the datagramPacket
			DiscoveryPacket reqPacket = DiscoveryPacket.decode(datagramPacket.getData());

			// Extract all of the packet data
			long srcNodeId = reqPacket.getSrcNodeId();
			int msgType = reqPacket.getMessageType();
			String serverAddress = reqPacket.getAddress();
			int serverPort = reqPacket.getPort();

			// The reply target is taken from the datagram's source, not from the address carried
			// inside the packet.
			InetSocketAddress remoteAddress = (InetSocketAddress) datagramPacket.getSocketAddress();
			String remoteHost = remoteAddress.getAddress().getHostAddress();
			int remotePort = remoteAddress.getPort();
			
			if ( msgType == DiscoveryPacket.GETBINDINGINFO )
			{
				log.info("(?) --> PortTestServer received request on [" + serverAddress + ":" + serverPort + "] " + "from [" + remoteHost + ":" + remotePort + "]");

				// Construct the response packet
				DiscoveryPacket rspPacket = new DiscoveryPacket();
				rspPacket.setMessageType(DiscoveryPacket.BINDINGINFORESPONSE);
				// Echoing the transaction id lets the requester match this response to its
				// request.
				rspPacket.setTransactionId(reqPacket.getTransactionId());
				// The node id in the response is the requester's own source node id.
				rspPacket.setNodeId(srcNodeId);

				// Encode and send the response packet
				log.info("(?) <-- PortTestServer sending response to [" + remoteHost + ":" + remotePort + "]");
				sendDiscoveryPacket(datagramSocket, rspPacket, remoteHost, remotePort);
			}
		} catch (java.lang.Exception exce) {
			exce.printStackTrace();
		}
	}

	/**
	 * Runs on its own thread per socket; a new 850-byte buffer is made for each receive, and any
	 * error other than a timeout is printed and the loop continues.
	 */
	public void readFromSocket(DatagramSocket datagramSocket) {

		DatagramPacket datagramPacket = null;
		byte buf[] = null;

		while (this.keepRunning) {
			try {
				// Receive request packet from client
				buf = new byte[850];
				datagramPacket = new DatagramPacket(buf, buf.length);
				datagramSocket.receive(datagramPacket);
				log.debug("PortTestServer received packet");

				processDiscoveryMessage(datagramSocket, datagramPacket);
			} catch (SocketTimeoutException ste) {
				// Read timed out; check keepRunning and read again
			}catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Resolves the target with InetAddress.getByName, and any encoding, resolution or send failure
	 * is rethrown as a WrappedException.
	 */
	public void sendDiscoveryPacket(DatagramSocket datagramSocket, DiscoveryPacket packet, String ip, int port) throws WrappedException {
		// Encode the DiscoveryPacket
		byte[] data = null;

		// Put the encoded DiscoveryPacket in the DatagramPacket
		DatagramPacket datagramPacket = null;
		try {
			data = DiscoveryPacket.encode(packet);
			datagramPacket = new DatagramPacket(data, data.length, InetAddress.getByName(ip), port);

			// Send the encoded DiscoveryPacket using the discoveryServer
			datagramSocket.send(datagramPacket);

		} catch (Exception e) {
			throw new WrappedException("StunServer.ProblemSendingStunMessage", e);
		}
	}

	@Override
	public void run() {
		for (int i = 0; i < ATTEMPTCYCLES; i++) {
			for (int j = 0; j < PORTSREQUIREDPERCYCLE; j++) {
				// Create socket
				DatagramSocket tmpDatagramSocket = buildDatagramSocket(startingPort + ((i * PORTSREQUIREDPERCYCLE) + j), READTIMEOUT);

				// Start socket read thread
				WorkThread tmpReadThread = new WorkThread(this, "readFromSocket", new Object[] { tmpDatagramSocket });
				tmpReadThread.addThreadListener(this);
				tmpReadThread.start();
			}
		}

		// Every EXPMONITORINTERVAL ms, ids whose stamp is older than EXPIRATIONTHRESHOLD ms are
		// expired; with a threshold of 60000, a stamp 70000 ms old is removed.
		while (this.keepRunning) {
			// Check expiration
			try {
				Thread.sleep(EXPMONITORINTERVAL);
			} catch (Exception e) {
				e.printStackTrace();
			}

			Enumeration nodeIds = this.nodeIdToUpdateTimeStamp.keys();
			// Expired ids are collected first and removed only after the enumeration finishes.
			Vector expiredNodeIds = new Vector();
			Long tmpNodeId;

			while (nodeIds.hasMoreElements()) {
				try {
					tmpNodeId = (Long) nodeIds.nextElement();
					Timestamp tmpTimeStamp = (Timestamp) this.nodeIdToUpdateTimeStamp.get(tmpNodeId);
					Timestamp tmpCurrentTimeStamp = DateTime.getCurrentTimeStamp();

					if ((tmpCurrentTimeStamp.getTime() - tmpTimeStamp.getTime()) > EXPIRATIONTHRESHOLD) {
						expiredNodeIds.add(tmpNodeId);
					}
				} catch (WrappedException e) {
					e.printStackTrace();
				}
			}

			for (int i = 0; i < expiredNodeIds.size(); i++) {
				tmpNodeId = (Long) expiredNodeIds.elementAt(i);
				log.info("(-) Removing expired mapping for node id [" + tmpNodeId + "]");

				this.nodeIdToUpdateTimeStamp.remove(tmpNodeId);
				this.nodeIdToNetworkInfo.remove(tmpNodeId);
				this.nodeIdToPrelimNetworkInfos.remove(tmpNodeId);
			}
		}
	}

	/**
	 * Returns immediately; binding and serving happen on the new thread.
	 */
	public static void startServer(int startingPort) {
		Thread serverThread = new Thread(new PortTestServer(startingPort));
		serverThread.start();
	}
	
	public static void main(String[] args) {
		// Start socket listening thread
		int startingPort = ResourceUtilities.getResourceInt("oasis", "DiscoveryServerPort");
		PortTestServer.startServer(startingPort);
	}

	@Override
	public void eventGenerated(GenericEvent event) {
		// Events come from the read threads this server registered on in run.
		String eventType = (String) event.getAttribute("EventType");

		if ("FinishedEvent".equals(eventType)) {
			log.info("PortTestServer received finish event");
		} else if ("ExceptionEvent".equals(eventType)) {
			log.error("PortTestServer detected an error while monitoring, attributesMap = \n" + event.getAttributesMap());

			// The stack trace is rendered to a string so it goes through the logger rather than
			// standard error.
			Throwable t = (Throwable) event.getAttribute("Inner Throwable");
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);

			t.printStackTrace(printWriter);
			log.error("PortTestServer providing error stack trace\n" + stringWriter.toString());
		}
	}
}
