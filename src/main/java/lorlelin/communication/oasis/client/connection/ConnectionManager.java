/*
 * Contract for creating, finding and closing Connections of one source node, sending application
 * packets, and reporting per-destination check timestamps.
 */
package lorlelin.communication.oasis.client.connection;

import lorlelin.communication.oasis.util.ApplicationPacket;

public interface ConnectionManager {
	public void init(long sourceNodeID);
	public void terminate();
	public long getLastCheckTimeStamp(long destinationNodeID);
	public long getSourceNodeID();
	public void sendApplicationData(ApplicationPacket dataPacket) throws Exception;
	public Connection connect(long destinationNodeID, int destinationAppID, String destinationAddress, int destinationPort, int timeout);
	public void close(Connection connection);
	public Connection getConnection(long destinationNodeID, int destinationAppID);
}
