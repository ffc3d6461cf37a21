/*
 * Probes a range of UDP ports on a server by sending each an info request (type 30) and waiting
 * for a matching info response (type 31). A constructor-started thread receives every datagram on
 * the shared socket, decodes it and pushes it onto packetQueue. Senders poll that queue with
 * findDiscoveryPacket by message type and transaction id. All queue access goes through the
 * checkOutPacketQueue/returnPacketQueue pair, which acts as a single-holder lock.
 */
package lorlelin.communication.oasis.server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Vector;

import org.resilientefforts.exceptions.WrappedException;

import lorlelin.communication.oasis.util.DiscoveryPacket;

public class PortTestClient implements Runnable {
	
	
	private final static String GENERALDEBUG = lorlelin.communication.util.ResourceUtilities.getResourceString("oasis","GeneralDebug").trim();
	/**
	 * True only when the trimmed GeneralDebug resource equals "true", ignoring case.
	 */
	private final static boolean DEBUG = "true".equalsIgnoreCase(GENERALDEBUG);
	
	private final static int LISTENINGPORT = 1000;
	private final static int INITIALWAIT = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasis","InitialWait");
	private final static int MAXWAIT  = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasis","MaxWait");
	/**
	 * In main this is both the socket read timeout and the total time sendAndConfirmReceipt spends
	 * on one port.
	 */
	private final static int MONITORWAIT = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasis","MonitorWait");	
	private final static int ATTEMPTCYCLES = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasis","AttemptCycles");
	private final static int PORTSREQUIREDPERCYCLE = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasis","PortsRequiredPerCycle");
	private final static int READTIMEOUT = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasis","ReadTimeout");
	
	private final static int STARTINGPORT = lorlelin.communication.util.ResourceUtilities.getResourceInt("oasis","DiscoveryServerPort");
	
	private long nodeId;
	private DatagramSocket datagramSocket;
	
	private Vector packetQueue = new Vector();
	/**
	 * True while no caller holds the queue; checkOutPacketQueue clears it and returnPacketQueue
	 * sets it back.
	 */
	private boolean packetQueueAvailable = true;


	/**Constructor*/
	public PortTestClient(
		long nodeId, DatagramSocket datagramSocket) {

		// The receive thread starts as the constructor ends, so the socket must already be bound;
		// that thread loops forever.
		this.nodeId = nodeId;
		this.datagramSocket = datagramSocket;

		//start self
		(new Thread(this)).start();
	}

	
	
	/**
	 * Retries every 200 ms, with no limit, until the port binds. The read timeout lets receive()
	 * return periodically instead of blocking.
	 */
	private static DatagramSocket buildDatagramSocket(int listeningPort, int readTimeout) {

		DatagramSocket datagramSocket = null;

		while(true) {
			try {

				datagramSocket = new DatagramSocket(listeningPort);
				datagramSocket.setSoTimeout(readTimeout);

			} catch (Throwable e) {
				e.printStackTrace();

				//wait
				try { Thread.sleep(200); }
				catch (Exception innerException) {}

				continue;
			}

			if (DEBUG) System.out.println("PortTestClient established DatagramSocket on [*:" + listeningPort + "]");
			break;
		}

		return datagramSocket;
	}
	
	
	/**
	 * Blocks until the queue is free, then marks it held. Every call must be matched by
	 * returnPacketQueue, or all other callers wait forever.
	 */
	public synchronized Vector checkOutPacketQueue() {

		while (packetQueueAvailable == false) {
			try { wait(); }
			catch (InterruptedException e) { }
		}

		packetQueueAvailable = false;
		notifyAll();

		return (packetQueue);
	}

	/**
	 * Waits until the queue is actually held before releasing it, so an unmatched return blocks
	 * rather than freeing a lock nobody owns.
	 */
	public synchronized void returnPacketQueue() {

		while (packetQueueAvailable == true) {
			try { wait(); }
			catch (InterruptedException e) { }
		}

		packetQueueAvailable = true;
		notifyAll();

	}
	
	
	public void clearPacketQueue() {
		
		Vector checkedOutPacketQueue = checkOutPacketQueue();
		checkedOutPacketQueue.clear();
		returnPacketQueue();
	}


	
	
	/**
	 * Removes at most one packet per call, leaving other matches for later calls.
	 */
	public DiscoveryPacket findDiscoveryPacket(int messageType, long transactionId) {

		//find packets with correct transaction id

		DiscoveryPacket discoveryPacket = null;

		DiscoveryPacket tmpPacket = null;

		checkOutPacketQueue();

		for (int i = packetQueue.size() - 1; i >= 0; i--) {
			tmpPacket = (DiscoveryPacket)packetQueue.elementAt(i);
			if (	(tmpPacket.getMessageType() == messageType) &&
					(tmpPacket.getTransactionId() == transactionId) ) {

				packetQueue.remove(tmpPacket);
				discoveryPacket = tmpPacket;
				break;
			}
		}

		returnPacketQueue();

		return discoveryPacket; //null if no results found
	}
	
	
	public void run() {

		//main receive thread

		DatagramPacket datagramPacket = null;
		byte[] buf = null;

		while (true) {
			
			try {
				//extract discovery packet from datagram
				buf = new byte[850];
				// A new 850-byte buffer is made per datagram; the socket cuts longer datagrams to
				// that size. decode receives the whole array, not just the received length.
				datagramPacket = new DatagramPacket(buf, buf.length);

				// A read timeout throws SocketTimeoutException, which is ignored so the loop
				// simply waits again.
				datagramSocket.receive(datagramPacket); //the socket will wake it up with timeout
				
				// Decoded before the queue is checked out, so a datagram that fails to decode
				// leaves the queue available.
				DiscoveryPacket discoveryPacket = DiscoveryPacket.decode(datagramPacket.getData());
				
				checkOutPacketQueue();
				
				//place on packet queue to be found by packet finder methods
				// Newest packets go to index 0 while findDiscoveryPacket scans from the end, so
				// the oldest matching packet is taken first.
				packetQueue.insertElementAt(discoveryPacket, 0);
				
				
				returnPacketQueue();
				
			} catch (SocketTimeoutException ste) {
			} catch (Exception e) { 
				e.printStackTrace(); 
			} 		
			
		}
	}

	
	/**
	 * Sends on the socket given as an argument, not the field. Name resolution, encoding and send
	 * failures all surface as one WrappedException.
	 */
	public void sendDiscoveryPacket(
			DatagramSocket datagramSocket, 
			DiscoveryPacket packet, 
			String ip,
			int port) throws WrappedException {

	try {

		byte[] data = DiscoveryPacket.encode(packet);
		DatagramPacket datagramPacket = 
			new DatagramPacket(data, data.length, InetAddress.getByName(ip), port);

		datagramSocket.send(datagramPacket);

	} catch (Exception e) {
		WrappedException we = new WrappedException("StunServer.ProblemSendingStunMessage",e);
		throw we;
	}
}//end sendDiscoveryPacket()
	
	
	
	
	
	
	
	
	
	/**
	 * Resends the same packet and transaction id until a reply arrives or the elapsed time reaches
	 * MONITORWAIT. The wait doubles after each miss, capped at MAXWAIT. For instance, with an
	 * initial wait of 100 and a cap of 500, the waits are 100, 200, 400, 500, 500.
	 */
	public boolean sendAndConfirmReceipt(String serverAddress, int serverPort) {

		boolean receivedResponse = false;
		int currentWait = INITIALWAIT;
		int timeout = MONITORWAIT; //default
		long startTime = System.currentTimeMillis();
		long timeSinceFirstTransmission = 0;
		
		
		DiscoveryPacket outPacket = new DiscoveryPacket();
		//30: info request
		outPacket.setMessageType(30);
		outPacket.setSrcNodeId(nodeId);
		outPacket.setTransactionId(DiscoveryPacket.buildTransactionId());
		outPacket.setWanInfo(serverAddress, serverPort); 		
		
		long reqTransId = outPacket.getTransactionId();
		while ((receivedResponse == false) && (timeSinceFirstTransmission < timeout)) {

			try { sendDiscoveryPacket(datagramSocket, outPacket, serverAddress, serverPort); }
			catch (Exception e) { e.printStackTrace(); }
			
			try {Thread.sleep(currentWait); } 
			catch (InterruptedException e) { e.printStackTrace(); }
			
			//31: info response
			DiscoveryPacket responsePacket = findDiscoveryPacket(31, reqTransId);
			if (responsePacket != null) {
				receivedResponse = true;
				continue;
			}
			
			// Elapsed time is taken after the sleep and checked only at the loop head, so the last
			// wait can run past the timeout.
			timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
			currentWait *= 2;
			
			if (currentWait > MAXWAIT) currentWait = MAXWAIT;
			
			if (DEBUG) System.out.println("WAITING FOR INFO RESPONSE: currentWait = [" + currentWait + "] timeSinceFirstTransmission = [" + timeSinceFirstTransmission + "] timeout = [" + timeout + "]");
			
		}
		
		return receivedResponse;
	}
	
	

	
	public static void main(String[] args) {
		
		if(args.length>0){
			
			String serverHost = args[0];
			
			long nodeId = 100;
			
			
			PortTestClient ptc = new PortTestClient(nodeId,
																						buildDatagramSocket(LISTENINGPORT, MONITORWAIT));

			
			//results
			int total = 0;
			int successes = 0;
			
			for (int i=0; i<ATTEMPTCYCLES; i++) {
				for (int t=0; t<PORTSREQUIREDPERCYCLE; t++) {
					
					// Each cycle covers a consecutive block of ports. For example, with 4 ports
					// per cycle, cycle 2 slot 1 tests STARTINGPORT + 9.
					int tmpPort = STARTINGPORT + i*PORTSREQUIREDPERCYCLE + t;
					
					if (DEBUG) System.out.println("sending request to port [" + serverHost + ":" + tmpPort + "]");
					
					boolean tmpSuccess = ptc.sendAndConfirmReceipt(serverHost, tmpPort);
					if (tmpSuccess) {
						if (DEBUG) System.out.println("received response from port [" + serverHost + ":" + tmpPort + "]");
						successes++;
					}
					
					total++;
				}
			}
			
			System.out.println("---------------------------------------");
			System.out.println("Successful:           [" + successes + "]");
			System.out.println("Total Ports Tested:   [" + total + "]");
			System.out.println("Percent Successful:   [" + (successes*100.0/total) + "%]");
			
			
			// Needed to end the process, because the receive thread started by the constructor
			// never returns.
			System.exit(0);
			
		} else {
			System.out.println("---> Missing SERVER argument");
		}
	}
	
	

}
