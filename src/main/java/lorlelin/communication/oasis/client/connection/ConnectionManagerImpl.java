/*
 * Sets up connections with a handshake over a tunnel service and routes incoming packets. connect
 * registers a pending ConnectionImpl, waits until the tunnel listens, opens the tunnel, then
 * repeatedly sends type-1 init packets. It stops as soon as a packet from that node and
 * application marks the connection initialized. receive, the callback passed to the tunnel manager
 * in init, sets that flag on the first packet. It queues type-3 data on the connection and hands
 * every other type to the message processor. init must run before the other methods, because it
 * creates the registry and services they use.
 */
package lorlelin.communication.oasis.client.connection;

import lorlelin.communication.oasis.util.ApplicationPacket;
import lorlelin.communication.oasis.util.DataChunk;

public class ConnectionManagerImpl implements ConnectionManager, MessageReceiver {
	public static int STARTING_TRIAL_LISTENING_PORT = 3288;
	
	private long sourceNodeID = -1;
	private ConnectionRegistry connectionRegistry = null;
	private lorlelin.communication.oasis.client.connection.tunnel.TunnelService tunnelManager = null;
	private ConnectionMessageProcessor messageProcessor = null;
	
	private long token = 0;
	
	public ConnectionManagerImpl() {
		super();
	}
	public void init(long sourceNodeIDL) {
		this.sourceNodeID = sourceNodeIDL;
		this.connectionRegistry = new ConnectionRegistry();
		this.tunnelManager = new lorlelin.communication.oasis.client.connection.tunnel.TunnelManager();
		this.tunnelManager.init(STARTING_TRIAL_LISTENING_PORT, this.sourceNodeID, this);
		this.messageProcessor = new ConnectionMessageProcessor(this.sourceNodeID, this.tunnelManager);
	}
	public void terminate() {
		try {this.messageProcessor.terminate();} catch (Throwable e) {}
		try {this.tunnelManager.terminate(); } catch (Throwable e) {}
	}
	public long getLastCheckTimeStamp(long destinationNodeID) {
		return this.tunnelManager.getLastCheckTimeStamp(destinationNodeID);
	}
	public long getSourceNodeID() {
		return this.sourceNodeID;
	}
	/**
	 * Wraps to 0 near the top of the range. For example, a counter at Long.MAX_VALUE-1001 becomes
	 * Long.MAX_VALUE-1000, is reset, and 0 is returned.
	 */
	private synchronized long getToken() {
		this.token++;
		if (this.token>=Long.MAX_VALUE-1000) {this.token = 0;}
		return this.token;
	}
	/**
	 * A registered connection whose handshake has not completed counts as absent here.
	 */
	public Connection getConnection(long destinationNodeID, int destinationAppID) {
		Connection connection = this.connectionRegistry.getConnection(destinationNodeID, destinationAppID);
		if (connection==null) {return null;}
		if (
			((ConnectionImpl)connection).isInitialized()
		) {
			return connection;
		}
		return null;
	}
	public Connection connect(long destinationNodeID, int applicationID, String serverAddress, int serverPort, int timeout) {
		long now = System.currentTimeMillis();
		long initToken = this.getToken();
		ConnectionImpl connectionImpl = (ConnectionImpl)connectionRegistry.addOrFindConnection(destinationNodeID, applicationID, initToken, this);
		// The pair is already connected, so the new connect fails.
		if (connectionImpl.isInitialized()) {
			return null;
		}
		// The registry returned an entry created by another pending connect, whose token differs,
		// so this caller backs off and leaves that entry alone.
		if (initToken!=connectionImpl.getInitToken()) {
			return null; 
		}
		
		// Polls every 500 ms until the tunnel has a listening port. If the timeout runs out first,
		// it removes the pending entry.
		while (this.tunnelManager.getListeningPort()==-1) {
			try {Thread.sleep(500);} catch (Exception e) {}
			if (System.currentTimeMillis()-now>timeout) {
				connectionRegistry.removeConnection(destinationNodeID, applicationID);
				return null;
			}
		}
		// The handshake gets only what is left of the timeout. For example, timeout 5000 with 4200
		// ms spent leaves 800, which is under 1000, so the connect fails.
		timeout -= (int)(System.currentTimeMillis() - now);
		if (timeout<1000) {
			connectionRegistry.removeConnection(destinationNodeID, applicationID);
			return null;
		}
		now = System.currentTimeMillis();
		if (this.tunnelManager.connect(destinationNodeID, serverAddress, serverPort, timeout)) {
			try {
				ApplicationPacket appInitRequest = new ApplicationPacket(
					(short) 1, 
					this.sourceNodeID, 
					destinationNodeID, 
					applicationID, 
					new DataChunk(new byte[0], -1)
				);
				// Each pass sends the init request twice, then sleeps 500 ms. The initialized flag
				// is set from receive when the peer's reply arrives.
				do {
					this.tunnelManager.sendApplicationData(appInitRequest);
					this.tunnelManager.sendApplicationData(appInitRequest);
					try {Thread.sleep(500);} catch (Exception e) {}
					if (connectionImpl.isInitialized()) {
						return connectionImpl;
					}
				} while (System.currentTimeMillis()-now<=timeout);
			} catch (Exception e) {
				System.out.println("Error in Connection intilization eee: "+e);
				e.printStackTrace();
			}
		}
		// Every failure path removes the entry, so a later connect to the same pair can register a
		// fresh one.
		connectionRegistry.removeConnection(destinationNodeID, applicationID);
		return null;
	}
	/**
	 * Removes the entry first, marks the connection closed, and wakes its waiters. The tunnel to
	 * the node is closed only when no other application connection to that node remains.
	 */
	public void close(Connection connection) {
		if (connection==null) {return;}
		this.connectionRegistry.removeConnection(connection.getDestinationNodeID(), connection.getApplicationID());
		ConnectionImpl connectionImpl = (ConnectionImpl)connection;
		connectionImpl.setTunnelClosed();
		// wakes up threads waiting in receive
		connectionImpl.addReceivedData(null);
		Connection[] connections = this.connectionRegistry.getConnection(connection.getDestinationNodeID());
		if (connections.length==0) {
			this.tunnelManager.close(connection.getDestinationNodeID());
		}
	}
	public void sendApplicationData(ApplicationPacket dataPacket) throws Exception {
		this.tunnelManager.sendApplicationData(dataPacket);
	}
	/**
	 * The packet's source node is looked up as a registry destination. Packets for pairs that are
	 * not registered are dropped.
	 */
	public void receive(ApplicationPacket dataPacket) {
		if (dataPacket==null) {return;}
		ConnectionImpl connectionImpl =
			(ConnectionImpl)this.connectionRegistry.getConnection(
				dataPacket.getSourceNodeID(),
				dataPacket.getApplicationID()
			);
		if (connectionImpl!=null) {
			if (!connectionImpl.isInitialized()) {
				connectionImpl.setInitialized(true);
			}
			if (dataPacket.getDatatype()==3) {
				connectionImpl.addReceivedData(dataPacket.getData());
			}
			else {
				this.messageProcessor.addDataPacket(dataPacket);
			}
		}
	}
}
