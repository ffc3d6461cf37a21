package lorlelin.communication.oasis.client.connection;

import lorlelin.communication.oasis.util.a_2;
import lorlelin.communication.oasis.util.d;

/**
 * Answers init requests: each datatype 1 packet gets a datatype 2 reply to the sender's node and
 * application.
 */
public class ConnectionMessageProcessor implements lorlelin.util.objectdispenser.c {
	private long sourceNodeID = -1;
	private lorlelin.communication.oasis.client.connection.tunnel.d tunnelManager = null;
	private lorlelin.util.objectdispenser.a_2 dispenser = null;
	public ConnectionMessageProcessor(long sourceNodeIDL, lorlelin.communication.oasis.client.connection.tunnel.d tunnelManagerL) {
		super();
		this.sourceNodeID = sourceNodeIDL;
		this.tunnelManager = tunnelManagerL;
		dispenser = new lorlelin.util.objectdispenser.a_2("GENERAL_SERVICE_THREAD_POOL_M100");
		dispenser.addListener(this);
	}
	public void terminate() {
		this.dispenser.terminate();
	}
	public void addDataPacket(a_2 dataPacket) {
		this.dispenser.addObject(dataPacket);
	}
	public void getObject(Object object) {
		a_2 dataPacket = (a_2)object;
		// Other datatypes are ignored.
		if (dataPacket.getDatatype()==1) {
			try {
				a_2 appInitReply = new a_2(
					(short) 2, 
					this.sourceNodeID, 
					dataPacket.getSourceNodeID(), 
					dataPacket.getApplicationID(), 
					new d(new byte[0], -1)
				);
				this.tunnelManager.sendApplicationData(appInitReply);	
			} catch (Throwable e) {
				System.out.println("ConnectionMessageProcessor (try to send): "+e);
			}
		}
	}
}
