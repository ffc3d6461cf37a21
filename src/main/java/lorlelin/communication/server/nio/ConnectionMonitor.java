/*
 * Background watchdog that closes idle or unhealthy server connections. Callers register handlers
 * with addConnection from any thread. Every PERIOD, the monitor thread drains them into a registry
 * that only it touches, then checks each entry's idle time and status. Failing connections are
 * dropped from the registry and closed asynchronously through ConnectionCloser on the monitor's
 * own pool, so a slow close never stalls the scan.
 */
package lorlelin.communication.server.nio;

import java.util.Vector;

import lorlelin.util.CurrentTime;

public class ConnectionMonitor implements Runnable
{
	/**
	 * Pause between scans; terminate takes effect only after the current scan and at most one such
	 * sleep.
	 */
	private static final int PERIOD = 3000;//ms
	/**
	 * Idle limits: connections not yet initialized get 6 s, initialized ones 65 s since their last
	 * access time.
	 */
	public static final int CONNECTION_INACTIVE_TIME_OUT_NON_INIT = 1000*6;//ms
	public static final int CONNECTION_INACTIVE_TIME_OUT = 1000*65;//ms
	private Vector connectionsToAdd = null;
	private boolean keepRunning = false;
	private static final String THERAD_POOL_NIO_MONITOR_NAME = "THREAD_POOL_NIO_MONITOR_M";
	private static int THERAD_POOL_NIO_MONITOR_MIN = 1;
	public static int THERAD_POOL_NIO_MONITOR_MAX = 50;
	
	public ConnectionMonitor()
	{
		try
		{
			lorlelin.util.threadpool.ThreadPoolManager.createPool(THERAD_POOL_NIO_MONITOR_NAME, THERAD_POOL_NIO_MONITOR_MIN, THERAD_POOL_NIO_MONITOR_MAX);
			this.connectionsToAdd = new Vector(32, 32);
			this.keepRunning = true;
			new Thread(this, "ServerConnectionMonitor").start();
		}catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	public void terminate()
	{
		this.keepRunning = false;
		lorlelin.util.threadpool.ThreadPoolManager.terminatePool(THERAD_POOL_NIO_MONITOR_NAME);
	}
	public synchronized void addConnection(ConnectionHandler handlerNIO)
	{
		this.connectionsToAdd.addElement(handlerNIO);
	}
	/**
	 * Hands back every pending handler and empties the pending list in one synchronized step, so
	 * additions racing with the drain are neither lost nor taken twice; returns null when nothing
	 * is pending.
	 */
	private synchronized ConnectionHandler[] getConnections()
	{
		if (connectionsToAdd.size() <= 0)
			return null;
		ConnectionHandler[] result = new ConnectionHandler[connectionsToAdd.size()];
		for(int index=0; index<result.length; index++)
		{
			result[index] = (ConnectionHandler) connectionsToAdd.elementAt(index);
		}
		connectionsToAdd.removeAllElements();
		return result;
	}
	
	public void run()
	{
		Vector registry = new Vector(1024, 1024);
		ConnectionHandler handlerNIO = null;
		ConnectionHandler[] connectionsToAdd = null;
		int timeout = 0;
		while (keepRunning)
		{
			try
			{
				connectionsToAdd = this.getConnections();
				if (connectionsToAdd != null)
				{
					for(int index=0; index<connectionsToAdd.length; index++)
					{
						registry.addElement(connectionsToAdd[index]);
					}
				}
				System.out.println("ServerConnectionMonitor: - "+registry.size()+" -");
				for(int index=0; index<registry.size(); index++)
				{
					// Failures for one handler are swallowed so the rest of the registry is still
					// checked.
					try
					{
						handlerNIO = (ConnectionHandler) registry.elementAt(index);
						if (!((ConnectionHandlerNIO) handlerNIO).isConnectionInitialized())//connection not initialized yet
						{
							timeout = CONNECTION_INACTIVE_TIME_OUT_NON_INIT;
						}else
						{
							timeout = CONNECTION_INACTIVE_TIME_OUT;
						}
						if (CurrentTime.get() - handlerNIO.getAccessTime() > timeout)
						{
							System.out.println("ServerConnectionMonitor: close connection due to inactive channel ");
							closeConnection(handlerNIO, registry, index);
							// Removal shifts later entries left, so the index is stepped back to
							// examine the entry that moved into this slot.
							index--;
						}else
						{
							if (handlerNIO.connectionStatus() == false)
							{
								System.out.println("ServerConnectionMonitor: close connection due to connection status");
								closeConnection(handlerNIO, registry, index);
								index--;
							}
						}
						Thread.sleep(1);
					}catch(Throwable t)
					{
					}
				}
				Thread.sleep(PERIOD);
				
			}catch(Throwable t)
			{
			}
		}
		registry.removeAllElements();
	}
	private void closeConnection(ConnectionHandler handlerNIO, Vector reg, int index)
	{
		try
		{
			reg.removeElementAt(index);
		}catch(Throwable t)
		{
		}
		try
		{
			new ConnectionCloser(handlerNIO, THERAD_POOL_NIO_MONITOR_NAME);
		}catch(Throwable t)
		{
		}
	}
}
