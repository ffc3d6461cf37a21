/*
 * Buffers incoming DataChunks for one destination and application pair in a FIFO queue. The
 * manager pushes chunks in through addReceivedData, which signals the Signaler. The receive loops
 * poll the queue, wait for that signal, and then check again. setTunnelClosed empties the queue
 * and makes send and both receives throw. The init token and the initialized flag are set by the
 * manager to track the handshake.
 */
package lorlelin.communication.oasis.client.connection;

import java.util.Vector;

import lorlelin.communication.oasis.util.ApplicationPacket;
import lorlelin.communication.oasis.util.DataChunk;
import lorlelin.util.Signaler;

public class ConnectionImpl implements Connection {
	private long destinationNodeID = -1;
	private int applicationID = -1;
	private ConnectionManager connectionManager = null;
	private boolean isInitialized = false;
	private long initToken = -1;
	private boolean isTunnelClosed = false;

	private Vector dataRegistry = null;
	private Signaler signaler = null;

	public ConnectionImpl(long destinationID, int applicationID, ConnectionManager connectionManager) {
		super();
		this.destinationNodeID = destinationID;
		this.applicationID = applicationID;
		this.connectionManager = connectionManager;
		
		this.dataRegistry = new Vector(128, 128);
		this.signaler = new Signaler();
	}
	public synchronized long getInitToken() {
		return this.initToken;
	}
	public synchronized void setInitToken(long initToken) {
		this.initToken = initToken;
	}
	private synchronized boolean isTunnelClosed() {
		return this.isTunnelClosed;
	}
	public synchronized void setTunnelClosed() {
		this.dataRegistry.removeAllElements();
		this.isTunnelClosed = true;
	}
	public synchronized boolean isInitialized() {
		return this.isInitialized;
	}
	public synchronized void setInitialized(boolean initialized) {
		this.isInitialized = initialized;
	}
	// Connection Interface definition
	public long getDestinationNodeID() {
		return this.destinationNodeID;
	}
	public int getApplicationID() {
		return this.applicationID;
	}
	public void send(DataChunk data) throws Exception {
		if (this.isTunnelClosed()) {throw new Exception("Tunnel is closed");}
		this.connectionManager.sendApplicationData(new ApplicationPacket((short) 3, this.connectionManager.getSourceNodeID(), this.destinationNodeID, this.applicationID, data));
	}
	public DataChunk receive() throws Exception {
		DataChunk data = null;
		while (true) {
			if (this.isTunnelClosed()) {throw new Exception("Tunnel is closed");}
			data = this.getReceivedData();
			if (data!=null) {return data;}
			// Each pass waits on the signaler with a 10000 ms argument. It then checks the closed
			// flag and the queue again, so this method never returns null.
			this.signaler.waitForSignal(10000);
		}
	}
	public DataChunk receive(int timeout) throws Exception {
		long now = System.currentTimeMillis();
		DataChunk data = null;
		int waitTime = 0;
		while (true) {
			if (this.isTunnelClosed()) {throw new Exception("Tunnel is closed");}
			data = this.getReceivedData();
			if (data!=null) {
				return data;
			}
			// This is the time left in the budget. For example, with timeout 3000 and 1200 ms
			// already gone, it waits 1800 ms. Once the budget is used up it returns null rather
			// than throwing.
			waitTime = timeout - (int)(System.currentTimeMillis()-now);
			if (waitTime<=0) {return null;}
			this.signaler.waitForSignal(waitTime);
		}
	}
	public synchronized void addReceivedData(DataChunk data) {
		// Chunks beyond 4000 queued are dropped without notice. A null chunk is never queued but
		// still signals, which is how close wakes blocked receivers.
		if (data!=null && this.dataRegistry.size()<4000) {
			this.dataRegistry.addElement(data);
		}
		this.signaler.signal();
	}
	/**
	 * Takes the oldest chunk, which keeps delivery in arrival order.
	 */
	private synchronized DataChunk getReceivedData() {
		if (this.dataRegistry.size()==0) {
			return null;
		}
		DataChunk data = (DataChunk)this.dataRegistry.elementAt(0);
		this.dataRegistry.removeElementAt(0);
		return data;
	}
	public long getLastCheckTimeStamp() {
		return this.connectionManager.getLastCheckTimeStamp(this.destinationNodeID);
	}
}
