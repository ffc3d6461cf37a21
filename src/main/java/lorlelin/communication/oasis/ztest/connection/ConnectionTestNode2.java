/*
 * The counterpart demo peer with node ID 200, which connects to node 100 for application 888 on
 * its own trial port. run connects, then hands the connection to demo through a synchronized field
 * and receives in a loop. demo, on the main thread, sends a numbered string every 3000 ms, but
 * only after run has stored a connection. Unlike the other node's demo, it never asks the manager
 * for the connection and never closes it.
 */
package lorlelin.communication.oasis.ztest.connection;

import lorlelin.communication.oasis.client.connection.Connection;
import lorlelin.communication.oasis.client.connection.ConnectionManager;
import lorlelin.communication.oasis.client.connection.ConnectionManagerImpl;
import lorlelin.communication.oasis.util.DataChunk;

public class ConnectionTestNode2 implements Runnable
{
	public static final long SOURCE_NODE_ID=200;

	public static final int APPLICATION_ID=888;
	
	public static final int STARTING_TRIAL_LISTENING_PORT = 6013;

	private ConnectionManager connectionManager=null;

	private Connection connection=null;

	private String serverHost;

	public ConnectionTestNode2(String serverHost)
	{
		this.serverHost = serverHost;

		connectionManager = new ConnectionManagerImpl();
		
		ConnectionManagerImpl.STARTING_TRIAL_LISTENING_PORT = STARTING_TRIAL_LISTENING_PORT;
		
		//for demo
		connectionManager.init(SOURCE_NODE_ID);

		new Thread(this).start();

	}

	/**
	 * The accessor and setter are synchronized so a connection stored by the run thread is visible
	 * to the demo thread.
	 */
	private synchronized Connection getConnection(){
		return connection;
	}

	private synchronized void setConnection(Connection connection) {
		this.connection = connection;
	}

	public void run()
	{
		// This local variable shadows the field, which is set only after the null check below.
		Connection connection = connectionManager.connect(100, APPLICATION_ID, serverHost, 3478, 60000);

		if (connection == null)
		{
			System.out.println("Node1: FAIL connection attempt to: " + 200);
			return;
		}

		// The connection is stored only once it is known to be non-null; until then demo skips
		// sending.
		this.setConnection(connection);
		
		System.out.println("Node2: connected to: " + connection.getDestinationNodeID());

		DataChunk data=null;
		for (;;)
		{
			try
			{
				// An exception from receive ends the loop and the thread, and the stored
				// connection stays set.
				data = connection.receive();
				System.out.println("Node2 got data ====> : " + new String(data.getStorage()) + " : " + System.currentTimeMillis());
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
				
				break;
			}	
		} 
	}
	
	private void demo(){
		
		String testData = "Hello World Node2 *** ";

		Connection connection =	null;
	
		int num=0;
		for(int i=0; i<1000000000; i++){		

			connection = getConnection();
			if (connection != null)
			{
				try
				{
					System.out.println("Node2 send: " + num + " : " + System.currentTimeMillis());
					connection.send(new DataChunk((testData + num).getBytes(), -1) );
				}
				catch (Throwable e1)
				{
					e1.printStackTrace();
				}

				num++;
			}

			try {
				Thread.sleep(3000);
			} catch (Exception e) {
			}
			
		}
	}

	public static void main(String[] args)
	{
		if(args.length > 0)
		{
			String serverHost = args[0];
			ConnectionTestNode2 connectionTestNode2 = new ConnectionTestNode2(serverHost);
			connectionTestNode2.demo();
		}
		else
		{
			System.out.println("---> Missing SERVER argument");
		}
	}

}
