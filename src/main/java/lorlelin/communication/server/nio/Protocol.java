/*
 * Per-connection callbacks: initializeConnection runs the handshake and binds the sending handler,
 * receiveData takes each assembled packet, and terminateConnectionEvent signals that the
 * connection is closing.
 */
package lorlelin.communication.server.nio;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface Protocol
{
	/**
	 init connection handshake, if any
	 Whithin this process, handlerNIO should be associated with this connection to be able
	 to receive/send data through the connection when requested
	*/
	boolean initializeConnection(DataInputStream din, DataOutputStream dout, ConnectionHandler handlerNIO);
	void receiveData(ReceivedPacket readData);
	void terminateConnectionEvent();
}
