/*
 * Handles non-data packets off the caller's thread. addDataPacket queues a packet into an
 * ObjectDispenser, which calls getObject back with each queued packet. A type-1 init request is
 * answered with a type-2 reply sent to the requesting node and application over the tunnel
 * service. Other types are ignored. Send failures are printed and not rethrown.
 */
package lorlelin.communication.oasis.client.connection;

import lorlelin.communication.oasis.util.ApplicationPacket;
import lorlelin.communication.oasis.util.DataChunk;

public class ConnectionMessageProcessor implements lorlelin.util.objectdispenser.ObjectDispenserListener {
	private long sourceNodeID = -1;
	private lorlelin.communication.oasis.client.connection.tunnel.TunnelService tunnelManager = null;
	private lorlelin.util.objectdispenser.ObjectDispenser dispenser = null;
	public ConnectionMessageProcessor(long sourceNodeIDL, lorlelin.communication.oasis.client.connection.tunnel.TunnelService tunnelManagerL) {
		super();
		this.sourceNodeID = sourceNodeIDL;
		this.tunnelManager = tunnelManagerL;
		dispenser = new lorlelin.util.objectdispenser.ObjectDispenser("GENERAL_SERVICE_THREAD_POOL_M100");
		dispenser.addListener(this);
	}
	public void terminate() {
		this.dispenser.terminate();
	}
	public void addDataPacket(ApplicationPacket dataPacket) {
		this.dispenser.addObject(dataPacket);
	}
	/**
	 * Called by the dispenser for each packet that addDataPacket queued.
	 */
	public void getObject(Object object) {
		ApplicationPacket dataPacket = (ApplicationPacket)object;
		if (dataPacket.getDatatype()==1) {
			try {
				ApplicationPacket appInitReply = new ApplicationPacket(
					(short) 2, 
					this.sourceNodeID, 
					dataPacket.getSourceNodeID(), 
					dataPacket.getApplicationID(), 
					new DataChunk(new byte[0], -1)
				);
				this.tunnelManager.sendApplicationData(appInitReply);	
			} catch (Throwable e) {
				System.out.println("ConnectionMessageProcessor (try to send): "+e);
			}
		}
	}
}
