/*
 * Opens a TCP listening socket and, on its own thread, accepts client connections, handing each
 * one to a new ConnectionHandler. init stores the name, ID and port, binds the socket through
 * establishListentingPort, and tells the ConnectionCanManager whether this server is local.
 * startServer prints status and starts the accept thread only when NIO is not supported.
 * stopServer clears keepRunning, so run leaves its loop at the next accept timeout, closes the
 * socket and calls terminateAlertAgent. init must run before startServer, because run uses
 * listenSocket. Subclasses change behaviour by overriding printStat, establishListentingPort and
 * terminateAlertAgent, and by setting the two protected flags in their constructors.
 */
package lorlelin.communication.server;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import lorlelin.communication.client.p;
import lorlelin.communication.client.WriteProcessThreadPool;

public class BaseConnectionServer implements Runnable
{
	private String serverName = "";
	/**
	 * This is static, so the most recent init on any instance sets the value that getServerID
	 * returns.
	 */
	private static int serverID = -1;
	protected int serverPort = 999;
	/**
	 * Stays -1 until a bind succeeds, then holds the port actually bound, which can differ from
	 * serverPort.
	 */
	private int serverPortDynamic = -1;
	
	public int MAX_CONNECTIONS = 20;
	/**
	 * Passed to ServerSocket as the queue length for pending connections.
	 */
	public int BACK_LOG_LIMIT = 15;
	public int intervalBetweenConnectionMonitor = 1500;
	
	protected ServerSocket listenSocket = null;
	
	/**
	 * Read on each pass of run; stopServer sets it to false.
	 */
	private boolean keepRunning = true;
	private boolean prepareToShutDown  = false;

	protected boolean isLocalConnectionServer = true;
	
	// Thread polls definitions
	public static final String THERAD_POOL_PACKET_DISPENSER_NAME = "THREAD_POOL_CONNECTION_SERVER_M";
	public static final int THERAD_POOL_PACKET_DISPENSER_MIN = 32;
	/**
	 * Not final; it is the upper size of the packet pool that GlobalConnectionServer.init creates.
	 */
	public static int THERAD_POOL_PACKET_DISPENSER_MAX = 200;
	
	private Thread serverThread;
	
	public BaseConnectionServer()
	{
		// The write pool is started at construction, before init or startServer.
		WriteProcessThreadPool.start();
	}

	protected void printStat()
	{
		System.out.println("CONNECTION SERVER STATUS: LOCAL");
	}

	/**
	 * The fields are set before binding because establishListentingPort reads serverPort. Returns
	 * false if no port could be bound or registration threw.
	 */
	public boolean init( String serverNameL, int serverIDL, int serverPortL )
	{
		
		serverName = serverNameL;
		serverID = serverIDL;
		serverPort = serverPortL;

		try
		{
			establishListentingPort();

			// Create an object for insertion in the Connection Can register
			ConnectionCanManager canMgr = ConnectionCanManager.getConnectionCanManager();
			canMgr.setLocalConnectionServer(isLocalConnectionServer);
		}
		catch (Exception e)
		{
			System.err.println("Error in initializing the connection server.");
			System.out.println(e);
			return false;
		}
		
		return true;
	}

	public synchronized int getServerPortDynamic()
	{
		return serverPortDynamic;
	}
	
	private synchronized void setServerPortDynamic(int port)
	{
		serverPortDynamic = port;
	}
	
	/**
	 * Tries up to 30 ports, 5 apart, with a 350 ms pause after each failure. For example, from 999
	 * it tries 999, 1004, … up to 1144, taking about 10.5 s before it throws.
	 */
	protected void establishListentingPort() throws Exception
	{
		int portL = serverPort;
		
		// Cleared first so readers see -1 while binding is in progress or after it fails.
		setServerPortDynamic(-1);
		
		int i = 0;
		
		while( i<30 )
		{
			try
			{ 
				System.out.println("Local Connection Server try to listen at port: "+portL );
				listenSocket = new ServerSocket( portL, BACK_LOG_LIMIT );
				// A 5 s accept timeout lets run wake up regularly and re-check keepRunning.
				listenSocket.setSoTimeout( 5000 );
				
				System.out.println("Local Connection Server try to listen at port: "+portL+" (Success)" );
				
				setServerPortDynamic(portL);
				
				return;
			}
			catch(Throwable e)
			{
				// can not open the server socket to listen
				
				portL = portL+5;
				
				try
				{
					Thread.sleep(350);
				}
				catch(Throwable e1){}
			}	
			
			i++;
		}	
		
		throw new Exception("Local connection server can not establish listening port");
	}
	
	public static int getServerID()
	{
		return serverID;
	}

	public void startServer() throws Exception
	{
		// Non-local servers wait one second and then clear the static read flag on p before
		// printing status.
		if( !isLocalConnectionServer )
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(Exception e){}
		}
		
		if( !isLocalConnectionServer )
		{	
			p.isReadStatic = false;
		}	
		System.out.println("----------------------------------------------------------");
		printStat();
		System.out.println("SERVER START 3.830 ---> " + serverName + ":" + serverPort+"   serverID: "+serverID);
		System.out.println("Dynamic LabClient Read : "+!p.isReadStatic );
		System.out.println("isServerNIOSupported   : "+isNIOSupported );
		System.out.println("maxStreamNum           : "+lorlelin.communication.client.ConfirmDataManagement.maxDataStreamNumber );
		System.out.println("----------------------------------------------------------");

		
		// With NIO, no accept thread starts here; the subclass starts its own server.
		if ( !isNIOSupported )
		{
			serverThread = new Thread( this, "ConnectionServer" );
			serverThread.start();
		}
		
	}

	protected void terminateAlertAgent()
	{
	}
	
	/**
	 * run notices the flag only after the pending accept returns or times out, so shutdown can
	 * take up to 5 s.
	 */
	public void stopServer()
	{
	 // to stop the BaseConnectionServer run() loop	
		keepRunning = false; 
		// to shutdown all the registered thread pools
		lorlelin.util.threadpool.ThreadPoolManager.terminateAllPool();
	}

	
	/**
	 * The Server Thread run method.
	 * 
	 */
	public void run()
	{
		Socket clientSocket =  null;
		while( keepRunning )
		{
			try
			{
				// With no client, accept throws SocketTimeoutException, an InterruptedIOException,
				// every 5 s.
				clientSocket = listenSocket.accept(); // blocked
				lorlelin.communication.CommunicationChannel.trace("Got a connection  <=============>");
				// Constructing the handler is enough; no reference is kept here.
				new ConnectionHandler(clientSocket, isLocalConnectionServer );
				Thread.sleep( 8 );
			}
			catch( InterruptedIOException e ) // the timer expired every 5 seconds enabling us to gracefully exit
			{
				// On timeout the loop simply goes round again and re-checks keepRunning.
				if( prepareToShutDown )
				{
					System.out.println("Shuting down the server...");
				}
			}
			catch( InterruptedException e )
			{
				System.out.println("Server is listening...(Sleep problem)");
			}
			catch( IOException e )
			{
				System.err.println( "Failed I/O: " + e );
			} 
			catch( Exception e )
			{
				System.err.println( "General failure in Connection Server listening: " + e );
			}
		}
		// The socket is closed only after the loop ends, and then the alert agent hook runs.
		try
		{
			listenSocket.close();
		}
		catch( Throwable e )
		{
			System.err.println( "Failed I/O in closing the Connection server socket: " + e );
		}
		terminateAlertAgent();
	}
	
	
	/**
	 * False here; GlobalConnectionServer sets it to true in its constructor.
	 */
	protected boolean isNIOSupported = false; 
	
}
