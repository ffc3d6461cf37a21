/*
 * Stores connections in a Vector and finds them by linear scan on destination node and application
 * ID. Every method is synchronized on the registry, so the check-then-add in addOrFindConnection
 * is atomic. Two concurrent connects to the same pair therefore share one entry rather than
 * creating two.
 */
package lorlelin.communication.oasis.client.connection;

import java.util.Vector;

public class ConnectionRegistry {
	private Vector connectionRegistry = null;
	public ConnectionRegistry() {
		this.connectionRegistry = new Vector(32, 32);
	}
	/**
	 * Returns an existing entry whatever its token. The caller compares tokens to learn whether it
	 * created the entry itself.
	 */
	public synchronized Connection addOrFindConnection(long destinationNodeID, int applicationID, long initToken, ConnectionManager connectionManager) {
		Connection connection = this.getConnection(destinationNodeID, applicationID);
		if (connection!=null) {
			return connection;
		}
		ConnectionImpl connectionImpl = new ConnectionImpl(destinationNodeID, applicationID, connectionManager);
		connectionImpl.setInitToken(initToken);
		this.connectionRegistry.addElement(connectionImpl);
		return connectionImpl;
	}
	/**
	 * Removes only the first match, and does nothing when the pair is absent.
	 */
	public synchronized void removeConnection(long destinationNodeID, int applicationID) {
		Connection connection = null;
		for (int i=0; i<this.connectionRegistry.size(); i++) {
			connection = (Connection)this.connectionRegistry.elementAt(i);
			if (
				connection.getDestinationNodeID()==destinationNodeID &&
				connection.getApplicationID()==applicationID
			) {
				this.connectionRegistry.removeElementAt(i);
				return;
			}
		}
	}
	public synchronized Connection getConnection(long destinationNodeID, int applicationID) {
		Connection connection = null;
		for (int i=0; i<this.connectionRegistry.size(); i++) {
			connection = (Connection)this.connectionRegistry.elementAt(i);
			if (
				connection.getDestinationNodeID()==destinationNodeID &&
				connection.getApplicationID()==applicationID
			) {
				return connection;
			}
		}
		return null;
	}
	/**
	 * Returns an empty array, never null, when the node has no connections. close relies on this
	 * when it checks the length.
	 */
	public synchronized Connection[] getConnection(long destinationNodeID) {
		Vector result = null;
		Connection connection = null;
		for (int i=0; i<this.connectionRegistry.size(); i++) {
			connection = (Connection)this.connectionRegistry.elementAt(i);
			if (connection.getDestinationNodeID()==destinationNodeID) {
				if (result==null) {
					result = new Vector();
				}
				result.addElement(connection);
			}
		}
		if (result==null) {return new Connection[0];}
		Connection[] resultArray = new Connection[result.size()];
		for (int i=0; i<resultArray.length; i++) {
			resultArray[i] = (Connection)result.elementAt(i);
		}
		return resultArray;
	}
}
