package lorlelin.webTop.client.b;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * <p>Title: Webtop</p>
 *
 * <p>Description: Desktop framework application and applet container</p>
 * Setup:
 *    Start up server socket listening on a port
 *    Contact server socket,send data
 *    Received data from socket.
 */

public class PortTest
{
	private boolean isServerSuccessful;
	private boolean isClientSuccessful;
	private boolean isServerDone;

	private int port;
	private int clientTimeout;
	private int serverTimeout;


	ServerSocket serverSocket;

	private static final byte testValue = 42;
	private static final String myIPAddress = "127.0.0.1";

	public PortTest(int port, int clientTimeout, int serverTimeout)
	{
		this.port = port;
		this.clientTimeout = clientTimeout;
		this.serverTimeout = serverTimeout;
	}
	/**
	 * Opens a listener on port, then keeps connecting as a client until testValue is read back
	 * or the listener thread finishes. The test passes only if both sides succeed and the client read back testValue.
	 */
	public boolean doTest()
	{
		isServerDone = false;
		try
		{
			serverSocket = new ServerSocket( port );
			serverSocket.setSoTimeout( serverTimeout );
		} catch (IOException e)
		{
			System.out.println("CANT CREATE LISTENER");
			isServerSuccessful = false;
			e.printStackTrace();
			return false;
		}
		// Accepts one connection, writes testValue and closes both sockets. An accept timeout
		// still counts as server success, so in that case the client result decides.
		Thread serverThread = new Thread(  )
		{
			public void run()
			{
				try
				{
					Socket socket = serverSocket.accept();
					socket.getOutputStream().write( testValue );
					socket.close();
					serverSocket.close();

					isServerSuccessful = true;

				} catch (IOException e)
				{
					try
					{
						serverSocket.close();
					} catch (IOException ex)
					{
						ex.printStackTrace();
					}
					if (!(e instanceof SocketTimeoutException))
					{
						isServerSuccessful = false;
						e.printStackTrace();
					}else
					{
						// The accept timed out waiting for connection
						// This is fine
						isServerSuccessful = true;
					}
				}
				isServerDone = true;
			}
		};
		serverThread.start();
		int value = -1;
		// Each pass opens a new connection. A null socket from SocketCreator ends the test at once
		// as a failure, while an IOException just tries again.
		while (!isServerDone)
		{
			try
			{
				Socket clientSocket =
						 SocketCreator.createSocket(myIPAddress, port,
						 clientTimeout);
				if (clientSocket != null)
				{
					value = clientSocket.getInputStream().read();
					clientSocket.close();
					if (value == testValue)
					{
						break;
					}
				}else
				{
					isClientSuccessful = false;
					return false;
				}
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		try
		{
			serverThread.join();
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		// value stays -1 if no read ever completed, which fails this check.
		isClientSuccessful = value == testValue;

		return isSuccessful();
	}
	public boolean isServerSuccessful()
	{
		return isServerSuccessful;
	}

	public boolean isClientSuccessful()
	{
		return isClientSuccessful;
	}
	public boolean isSuccessful()
	{
		return isServerSuccessful && isClientSuccessful;
	}
}
