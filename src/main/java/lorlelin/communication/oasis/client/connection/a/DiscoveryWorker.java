/*
 * Runs a single call on a PerfTunnelDiscoveryImpl on a separate thread. The constructor stores an
 * operation code and its arguments, and run() dispatches on that code, casting args[0] to the type
 * that operation expects.
 */
package lorlelin.communication.oasis.client.connection.a;

import java.net.DatagramSocket;

public class DiscoveryWorker extends Thread { 

    // Operations this worker thread can run on the discovery implementation
    public static final int GENERATEKEEPALIVE = 0;
    public static final int FINDBESTNICWORK = 1;
    public static final int READFROMSOCKET = 2;

    private PerfTunnelDiscoveryImpl discoveryImpl;
    private int method;
    private Object[] args;

    public DiscoveryWorker(final PerfTunnelDiscoveryImpl udGrubbyImpl,
			   int method,
			   final Object[] args) {
	this.discoveryImpl = udGrubbyImpl;
	this.method = method;
	this.args = args;

    }

    public void run() {
	try {
	    switch (method) {
	    case GENERATEKEEPALIVE:
		// Expects args[0] to be a Long. A wrong type or an empty array throws a RuntimeException,
		// which the catch below only prints.
		long destNodeID = ((Long)args[0]).longValue();
		discoveryImpl.generateKeepAlive(destNodeID);
		break;
	    case FINDBESTNICWORK:
		discoveryImpl.findBestNICWork();
		break;
	    case READFROMSOCKET:
		final DatagramSocket datagramSocket = (DatagramSocket)args[0];
		discoveryImpl.readFromSocket(datagramSocket);
		break;
	    }
	} catch (RuntimeException ex) {
	    ex.printStackTrace();
	}
    }
}
