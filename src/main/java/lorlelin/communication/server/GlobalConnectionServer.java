/*
 * Global, non-local connection server that accepts clients through ServerNIO instead of the base
 * accept thread. The constructor sets shared tuning values and flags. init runs the base init,
 * whose overridden establishListentingPort binds nothing under NIO, then builds the
 * ApplicationServiceManager, starts the alert and diagnostic agents, creates the packet and NIO
 * thread pools, and starts a PerformanceMonitor that calls back into genCounters. startServer runs
 * the base start, waits 2 s, then starts ServerNIO on serverPort using the NIO pool. init
 * therefore has to come before startServer. stopServer stops the base loop and all pools, then
 * ServerNIO.
 */
package lorlelin.communication.server;

import java.net.ServerSocket;
import java.util.Date;
import java.util.Vector;

import lorlelin.communication.asm.ApplicationServiceManager;
import lorlelin.communication.perfmon.PerformanceMonitor;
import lorlelin.communication.server.nio.ServerNIO;

public class GlobalConnectionServer extends BaseConnectionServer implements lorlelin.communication.perfmon.ConnectionLevelCountersProvider
{
	// Thread pool defines for "NIO server"
	public static final String THERAD_POOL_SERVER_NIO_NAME = "THREAD_POOL_SERVER_NIO_M";
	public static final int THERAD_POOL_SERVER_NIO_MIN = 32;
	public static int THERAD_POOL_SERVER_NIO_MAX = 200;
	
	
	private boolean doDisplayConnections = true;
	/**
	 * Static; set by init and read through getApplicationServiceManager, for example by
	 * SecureConnectionServer when it executes packets.
	 */
	private static ApplicationServiceManager applicationServiceManager  = null;

	
	private ServerNIO serverNIO = null;
	private lorlelin.communication.server.nio.a.ServerNioConnectionFactory creatorNIOHandler = null;
	
	/**
	 * Constructor for the connection server.
	 *
	 */
	public GlobalConnectionServer()
	{
		// These are static settings on other classes, so building this server changes them for
		// every user in the process.
		lorlelin.util.threadpool.TargetScheduler.logName = "threadPoolGlobalCS";
		lorlelin.util.threadpool.TargetScheduler.logPeriod = 1 * 60000;
		
		lorlelin.communication.client.ConfirmDataManagement.NON_ACTIVE_TIMEOUT =  60000;
		lorlelin.communication.client.ConfirmDataManagement.maxDataStreamNumber = 50;
	
		// Both flags must be set here, before init and startServer run, because the base init
		// calls the overridden establishListentingPort and the base startServer checks
		// isNIOSupported.
		isLocalConnectionServer = false;
		isNIOSupported           = true;
		
		if( isNIOSupported )
		{
		}
		
		// Turns off the static display flag on ConnectionCanManager; the instance field
		// doDisplayConnections is separate and stays true.
		ConnectionCanManager.doDisplayConnections = false;
	}

	protected void printStat()
	{
		if( isNIOSupported )
		{ 	
			System.out.println("CONNECTION SERVER STATUS: GLOBAL with NIO support");
		}	
		else
		{
			System.out.println("CONNECTION SERVER STATUS: GLOBAL");
		}	
	}

	/**
	 * Throws until init has created the manager.
	 */
	public static ApplicationServiceManager getApplicationServiceManager() throws Exception 
	{
		if (applicationServiceManager == null)
		{
			throw new Exception("Application Service Manager has not been initialized.");
		}
	
		return applicationServiceManager;
	}
	
	/**
	 * @param serverNameL
	 * @param serverIDL
	 * @param serverPortL
	 * @return the result of the base initialization, or false if the global initialization failed
	 */
	public boolean init( String serverNameL, int serverIDL, int serverPortL )
	{
		// A base failure does not stop the global setup. The method returns false only if the
		// global part throws; otherwise it returns the base result, so a failed bind still gives
		// false.
		boolean result = super.init( serverNameL, serverIDL, serverPortL );
		
		try
		{
			// Each init call replaces the shared static manager.
			applicationServiceManager = new ApplicationServiceManager();
			lorlelin.communication.systemalert.server.verifier.a.AlertAgent.get();
			lorlelin.communication.server.manage.ManageDiagAgent.getInstance().activate();

			// Create the thread pool to handle the incoming packet
			lorlelin.util.threadpool.ThreadPoolManager.createPool( THERAD_POOL_PACKET_DISPENSER_NAME, THERAD_POOL_PACKET_DISPENSER_MIN,	THERAD_POOL_PACKET_DISPENSER_MAX );

			// The NIO pool name must match the one passed to serverNIO.startServer, so startServer
			// relies on init having created it.
			if( isNIOSupported )
			{
				lorlelin.util.threadpool.ThreadPoolManager.createPool(THERAD_POOL_SERVER_NIO_NAME, THERAD_POOL_SERVER_NIO_MIN, THERAD_POOL_SERVER_NIO_MAX);
			}
			
			// create performance monitor instance
			PerformanceMonitor pm = new PerformanceMonitor(getServerID ());			
			// set connection level counters provider
			pm.setConnectionLevelCountersProvider( this );
			// start performance monitor
			pm.start();
		}
		catch (Throwable e)
		{
			System.err.println("Error in initializing the connection server.");
			System.out.println(e);
			return false;
		}

		return result;
		
	}

	/**
	 * Under NIO nothing is bound here and ServerNIO later listens on serverPort. Otherwise exactly
	 * serverPort is bound, with none of the base's retries. In both cases serverPortDynamic stays
	 * -1.
	 */
	protected void establishListentingPort() throws Exception
	{
		if( !isNIOSupported )
		{
			listenSocket = new ServerSocket( serverPort, BACK_LOG_LIMIT );
			listenSocket.setSoTimeout( 5000 );
		}
	}
	
	/**
	 * @throws Exception
	 */
	public void startServer() throws Exception
	{
		// starting the communication service    
		super.startServer();

		try
		{
			// Gives the base start 2 s before the NIO server begins.
			Thread.sleep(2000);
		}
		catch( Exception e )
		{
		}
		
		// starting the NIO server
		if( isNIOSupported )
		{
			try
			{  
				
				serverNIO = new ServerNIO();
				creatorNIOHandler = new lorlelin.communication.server.nio.a.ServerNioConnectionFactory(isLocalConnectionServer);
				serverNIO.startServer(serverPort, THERAD_POOL_SERVER_NIO_NAME, creatorNIOHandler);
			}
			catch(Throwable t)
			{
				System.out.println("Error in starting serverNIO: " + t);
				// The failure is logged and rethrown, so the caller sees that the server did not
				// start.
				throw new Exception("Error in starting serverNIO: " + t);
			}   
		}	  
	}

	/**
	 * @see BaseConnectionServer#stopServer()
	 */
	public void stopServer()
	{
		// The base stop runs first: it ends the accept loop and terminates all registered pools,
		// including the NIO pool, before ServerNIO is terminated.
		super.stopServer();

		try
		{
			// serverNIO is null if startServer never reached the NIO start. Errors from terminate
			// are ignored.
			if( serverNIO != null )	serverNIO.terminate();
		}
		catch( Throwable t )
		{
		}  
	}
	/**
	 * Stops the agent that init obtained; the base run calls this after its accept loop ends.
	 */
	protected void terminateAlertAgent()
	{
		lorlelin.communication.systemalert.server.verifier.a.AlertAgent.get().terminate();
	}
		
	/**
	 * Makes two passes over the can register. The first adds up connection counts and byte totals
	 * into one ConnectionServerStats. The second, only when genConnCtrs is true, makes one
	 * ConnectionStats per connection. Returns a Vector holding those two Vectors in that order,
	 * the second empty when per-connection stats are off. For example, cans holding 3 and 2
	 * connections give a connection count of 5.
	 */
	public Vector genCounters ( boolean genConnCtrs, Date dt, int id )
	{
		Vector canRegister_M =  ConnectionCanManager.getConnectionCanManager().getRegister();
		Vector connSrvCtrs = new Vector();
		Vector connCtrs = new Vector();
		ConnectionTable  connCan = null;
		ConnectionData connData = null;
		long totRec = 0, totSent = 0;
		int interval = 0;
		 
		int   connectionNumber = 0;
				 
		Vector connDatas = null;
		for ( int i1 = 0; i1 < canRegister_M.size(); i1++)
		{
			connCan = ( ConnectionTable )canRegister_M.elementAt( i1 );
			connDatas = connCan.getConnectionData();
			connectionNumber += connDatas.size();
			for ( int j = 0; j < connDatas.size(); j++)
			{
				connData = ( ConnectionData )connDatas.elementAt( j );
				// interval takes the first non-zero receiveInterval found; a connection reporting
				// 0 leaves it open for the next one.
				if ( interval == 0)
					interval = connData.receiveInterval;
				totRec += connData.receiveBytes;
				totSent += connData.sentBytes;
				  
			}
		}

		System.out.println("[" + dt + "] serverID: " + id + " - - - - - - - - - - -");
		System.out.println("[" + dt + "] " + "# of can: " + canRegister_M.size());
		System.out.println("[" + dt + "] " + "# of conn: " + connectionNumber);
		System.out.println("[" + dt + "] " + "tBytesRec: " + totRec);
		System.out.println("[" + dt + "] " + "tBytesSent: " + totSent);
		System.out.println("[" + dt + "] " + "interval: " + interval);  

		lorlelin.communication.perfmon.ConnectionServerStats csc = new lorlelin.communication.perfmon.ConnectionServerStats(dt, id, totRec, totSent,
			connectionNumber, canRegister_M.size(), interval);
		connSrvCtrs.add( csc );

		if ( genConnCtrs )
		{
			lorlelin.communication.perfmon.ConnectionStats connectionCounter = null;
			for ( int i1 = 0; i1 < canRegister_M.size(); i1++)
			{
				connCan = ( ConnectionTable )canRegister_M.elementAt( i1 );
				 
				// This pass reads getConnectionData2, not the getConnectionData list used for the
				// totals above.
				connDatas = connCan.getConnectionData2();
				for ( int j = 0; j < connDatas.size(); j++)
				{
					connData = ( ConnectionData )connDatas.elementAt( j );
					connectionCounter = new lorlelin.communication.perfmon.ConnectionStats(dt, id,
							connData.communicationMode, connData.connectionID, connCan.getCanID(),
							connData.receiveInterval,
							connData.receiveBytes, connData.sentBytes);
					connCtrs.add( connectionCounter );
				}
			}
		}

		Vector counters = new Vector();
		counters.add( connSrvCtrs );
		counters.add( connCtrs );
		return ( counters );
	}
	
	public boolean getDoDisplayConnections()
	{
		return doDisplayConnections;
	}
	
	public void setDoDisplayConnections(boolean doDisplayConnections)
	{
		this.doDisplayConnections = doDisplayConnections;
	}

}
