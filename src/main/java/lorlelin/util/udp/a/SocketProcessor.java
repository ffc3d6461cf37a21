package lorlelin.util.udp.a;

import java.net.Socket;

/** Callback interface for ThreadedServerSocket to notify owner of incoming sockets */
public interface SocketProcessor
{
	/** ThreadedServerSocket is passing a socket to this processor */
	public void processSocket(Socket s);
}
