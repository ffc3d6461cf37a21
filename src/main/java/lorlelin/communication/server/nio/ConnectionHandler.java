/*
 * Contract a server connection offers: sending bytes, tracking last access time for idle checks,
 * reporting health and locality, and user-requested termination.
 */
package lorlelin.communication.server.nio;

public interface ConnectionHandler
{
	boolean sendData(byte[] data, int off, int len);
	void updateAccessTime();
	long getAccessTime();
	boolean connectionStatus();//return true if everything is ok. This operation is called to test connection status
	boolean isLocalMachineCommunication();//check if this communication is whithin the same machine
	void terminate();//request to terminate this connection from user
}
