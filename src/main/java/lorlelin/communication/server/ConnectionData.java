/*
 * Per-connection record: its ID and mode, the bytes and intervals for receiving and sending, and
 * its handler.
 */
package lorlelin.communication.server;

public class ConnectionData {
	public int communicationMode = 1;
	public int connectionID = 1;
	public long receiveBytes = 0;
	public int receiveInterval = 0;
	public long sentBytes = 0;
	public int sentInterval = 0;
	public int canHandlersIndex = -1;
	public ConnectionHandler connectionHandler = null;
}
