/*
 * Defines an endpoint for one destination node and application that exchanges DataChunks, with
 * blocking and timed receives.
 */
package lorlelin.communication.oasis.client.connection;

public interface Connection {
	public long getDestinationNodeID();
	public int getApplicationID();
	public void send(lorlelin.communication.oasis.util.DataChunk data) throws Exception;
	public lorlelin.communication.oasis.util.DataChunk receive() throws Exception;
	public lorlelin.communication.oasis.util.DataChunk receive(int timeOut) throws Exception;
	public long getLastCheckTimeStamp();
}
