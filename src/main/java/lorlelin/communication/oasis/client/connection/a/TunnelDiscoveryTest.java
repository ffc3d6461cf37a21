/*
 * Implements TunnelDiscovery without real discovery. The mapping is read from the MappingServer
 * singleton, a greeting packet carrying the source node ID is sent through the TunnelDataSender
 * passed to init, and received packets are only printed. init must run before the other methods,
 * because it sets the sender, creates the monitor list and starts a background thread. That thread
 * wakes every ten seconds and stamps each monitored NetworkInfo with the current time, until
 * terminate clears the flag.
 */
package lorlelin.communication.oasis.client.connection.a;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Vector;

import lorlelin.communication.oasis.client.connection.tunnel.TunnelDataSender;
import lorlelin.communication.oasis.util.NetworkInfo;

public class TunnelDiscoveryTest implements Runnable, TunnelDiscovery {
    private long sourceNodeID = -1;
    private TunnelDataSender networkDataSender = null;
    private Vector networkInfos = null;
    private boolean keepRunning = false;

    public TunnelDiscoveryTest() {
    }
    public void init(final long sourceNodeID, final TunnelDataSender networkDataSender) {
	this.sourceNodeID = sourceNodeID;
	this.networkDataSender = networkDataSender;
	networkInfos = new Vector();
	keepRunning = true;
	new Thread(this).start();
	System.out.println("TunnelDiscoveryTest init");
    }
    public void terminate() {
	keepRunning = false;
	System.out.println("TunnelDiscoveryTest terminate");
    }
    public NetworkInfo getMappedNetworkInfo(final long destinationNodeID,
				  final String serverAddress, final int serverPort,
				  final int timeout) {
	NetworkInfo networkInfo = null;
	// The NetworkInfo returned here supplies the destination address and port for the greeting,
	// and it is then stamped and returned to the caller.
	networkInfo = lorlelin.communication.oasis.server.MappingServer.getSingleton().getMappedNetworkInfo(destinationNodeID);
	try {
	    // Send a Hello Network Message
	    final byte[] testMessage = new StringBuffer().append("Hello Network Message ").append(sourceNodeID).toString().getBytes();
	    // Send failures, including a host name that cannot be resolved, are printed and not
	    // rethrown, so the caller still gets the NetworkInfo with a fresh check time.
	    networkDataSender.sendNetworkData(new DatagramPacket(testMessage, testMessage.length, InetAddress.getByName(networkInfo.getAddress()), networkInfo.getPort()));
	} catch (Exception ex) {
	    ex.printStackTrace();
	}

	// Update last check time
	networkInfo.setLastCheckTimeStamp(System.currentTimeMillis());
	return networkInfo;
    }
    /**
     * This overload is not declared by TunnelDiscovery; it prints the packet text together with
     * the socket ID.
     */
    public void receiveNetworkDataPacket(final DatagramPacket datagramPacket, int datagramSocketID) {
	System.out.println(new StringBuffer().append("receiveNetworkDataPacket: ").append(new String(datagramPacket.getData(), 0, datagramPacket.getLength())).append(", datagramSocketID:").append(datagramSocketID).toString());
    }
    public void receiveNetworkDataPacket(final DatagramPacket datagramPacket) {
	System.out.println(new StringBuffer().append("receiveNetworkDataPacket: ").append(new String(datagramPacket.getData(), 0, datagramPacket.getLength())).toString());
    }
    public void addMonitor(final NetworkInfo netInfo) {
	networkInfos.addElement(netInfo);
	System.out.println(new StringBuffer().append("   *** addMonitor: ").append(netInfo.getNodeID()).toString());
    }
    public void removeMonitor(final NetworkInfo netInfo) {
	networkInfos.removeElement(netInfo);
	System.out.println(new StringBuffer().append("   *** removeMonitor: ").append(netInfo.getNodeID()).toString());
    }
    public void run() {
	Object[] infos = null;
	while (keepRunning) {
	    try {
		Thread.sleep(10000);
		// Copying the Vector into an array lets the loop stamp entries while addMonitor or
		// removeMonitor change the Vector from other threads.
		infos = networkInfos.toArray();
		if (infos != null) {
		    for (int i = 0; i < infos.length; i ++) {
			((NetworkInfo)infos[i]).setLastCheckTimeStamp(System.currentTimeMillis());
		    }
		}
	    } catch (Throwable ex) {
		ex.printStackTrace();
	    }
	}
    }
}
