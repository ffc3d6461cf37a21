/*
 * A demo peer with node ID 100 that connects to node 200 for application 888 through a
 * ConnectionManager and trades numbered text chunks with it. The constructor sets the trial
 * listening port, calls init and then starts a thread running run. That thread connects and prints
 * each chunk it receives. Meanwhile main calls demo on its own thread, which asks the manager for
 * the connection every 500 ms and sends once one exists. The two threads share only
 * connectionManager.
 */
package lorlelin.communication.oasis.ztest.connection;

import lorlelin.communication.oasis.client.connection.Connection;
import lorlelin.communication.oasis.client.connection.ConnectionManager;
import lorlelin.communication.oasis.client.connection.ConnectionManagerImpl;
import lorlelin.communication.oasis.util.DataChunk;

public class ConnectionTestNode1 implements Runnable
{
	public static final long SOURCE_NODE_ID=100;
	
	public static final int APPLICATION_ID=888;
	
	public static final int STARTING_TRIAL_LISTENING_PORT = 1509;

	private String serverHost;

	private ConnectionManager connectionManager=null;

	public ConnectionTestNode1(String serverHost)
	{
		this.serverHost = serverHost;

		connectionManager = new ConnectionManagerImpl();
		
		// This is a static field, so the value applies to every ConnectionManagerImpl in this JVM;
		// it is assigned before init is called.
		ConnectionManagerImpl.STARTING_TRIAL_LISTENING_PORT = STARTING_TRIAL_LISTENING_PORT;
		
		//for demo
		connectionManager.init(SOURCE_NODE_ID);

		new Thread(this).start();

	}

	public void run()
	{
		// A null result means the connect attempt failed; this thread then ends while demo keeps
		// polling.
		Connection connection = connectionManager.connect(200, APPLICATION_ID, serverHost, 3478, 60000);

		if (connection == null)
		{
			System.out.println("Node1: FAIL connection attempt to: " + 200);
			return;
		}
		
		System.out.println("Node1: connected to: " + connection.getDestinationNodeID());

		DataChunk data=null;
		for (;;)
		{
			try
			{
				// Any exception from receive breaks the loop and ends the thread. new String
				// decodes the whole storage array with the platform charset.
				data = connection.receive();
				System.out.println("Node1 got data ====> : " + new String(data.getStorage()) + " : " + System.currentTimeMillis());
			}
			catch (Exception e1) {
				
				e1.printStackTrace();
				
				break;
			}
		}

	}
	

	private void demo(){
		
		Connection connection =	null;

		String testData = "Hello World Node1 *** ";

		int num=0;

		// The loop sleeps 500 ms on every pass, whether or not it sent anything. num grows even
		// when send throws, so the receiver can see gaps in the numbers.
		for(int i=0; i<300000000; i++){		

			connection = connectionManager.getConnection(200, APPLICATION_ID);
			if (connection != null)
			{
				try
				{
					System.out.println("Node1 send: " + num + " : " + System.currentTimeMillis());
					connection.send(new DataChunk((testData + num).getBytes(), -1) );
				}
				catch (Throwable e1)
				{
					e1.printStackTrace();
				}

				num++;

			}
			try {
				Thread.sleep(500);
			} catch (Exception e) {
			}
		}

		System.out.println("close connection");
		// This is reached only after the loop ends, and getConnection can still return null here.
		connectionManager.close(connectionManager.getConnection(200, APPLICATION_ID));
		System.out.println("close connection: done");
		
	}

	public static void main(String[] args)
	{
		if(args.length > 0)
		{
			String serverHost = args[0];
			ConnectionTestNode1 connectionTestNode1 = new ConnectionTestNode1(serverHost);
			connectionTestNode1.demo();
		}
		else
		{
			System.out.println("---> Missing SERVER argument");
		}
	}

}
