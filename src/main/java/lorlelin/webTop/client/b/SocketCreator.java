package lorlelin.webTop.client.b;

import java.net.Socket;

public class SocketCreator implements Runnable
{
	int port;
	long startTime;
	Socket socket;
	String address;

	/**
	 * Waits up to timeoutInMillis ms for a socket to the specified address and port to be created.
	 * @param address String
	 * @param port int
	 * @param timeoutInMillis int
	 * @return the connected socket, or null if it could not be created in time
	 */
	public static Socket createSocket(String address, int port, int timeoutInMillis)
	{
		SocketCreator sc = new SocketCreator();
		return sc.getSocket(address, port, timeoutInMillis);
	}
	/**
	 * Connects on a helper thread and polls every 10 ms until the socket exists or timeoutInMillis
	 * has passed since startTime. Returns null on timeout or failure.
	 */
	public Socket getSocket(String address, int port, int timeoutInMillis)
	{
		this.address = address;
		this.port = port;
		startTime = System.currentTimeMillis();
		socket = null;
		Thread th = new Thread(this, "NetworkAddressTranslator: client SocketCreator");
		th.start();
		while(socket == null && System.currentTimeMillis()-startTime < timeoutInMillis)
		{
			lorlelin.util.ThreadUtil.snore(10);
		}
		return socket;
	}
	public void run()
	{
		try
		{
			socket = new Socket(address, port);
		} catch (Exception ex)
		{
			System.out.println("NAT Client: Socket creation failed "+ex);
			// Zeroing startTime makes the elapsed time far exceed any timeout, so the polling loop
			// in getSocket stops at once and returns null.
			startTime = 0;
		}

	}
}
