/*
 * Listens on a fixed port and hands each accepted connection to a ServerWorker.
 * initializeServingSocket must run first; after that each subrun call blocks in accept once and
 * wraps the accepted socket in a new worker. The worker reads one code byte, then either answers
 * every following byte with its doubled value until an exit is pending, or handles a signal. To
 * stop, closeServingSocket or breakOutOfWaitingState unblocks a pending accept. isWaitingForAccept
 * is shared between the accepting thread and the stopping caller, and tells breakOutOfWaitingState
 * whether a dummy connection is needed.
 */
package lorlelin.webTop.client.b;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import lorlelin.webTop.client.NetworkAddressTranslator;

public class NatServer  extends lorlelin.util.thread.RepeatRunner
{
	ServerSocket serverSocket = null;
	int serverPort;
	int readTimeout;
	private boolean isWaitingForAccept = false;

	/**
	 * These two fields bound startup retries: up to 30 attempts, with a 2000 ms sleep after each
	 * failed one.
	 */
	int maxTries = 30;
	int retryWaitTime = 2000;
	public NatServer(int serverPort, int readTimeout)
	{
		super();

		this.serverPort = serverPort;
		this.readTimeout = readTimeout;

		this.setSubrunRepeatInterval(1);  //We want subrun call imidiately after each subrun call
		this.setThreadName( "NetworkAddressTranslator: server" );
	}


	public void initializeServingSocket()
	{
		int triesCount = 0;
		do
		{
			try
			{
				serverSocket = new ServerSocket(serverPort);
			} catch (java.io.IOException ex)
			{
				System.out.println("NAT Server: Initialization error of: "+ex);
				ex.printStackTrace();
			}
			if(serverSocket==null)
			{
				lorlelin.util.ThreadUtil.snore(retryWaitTime);
			}
			triesCount++;
		}while( ( triesCount ) != maxTries && serverSocket == null);

	}
	public void closeServingSocket()
	{
		try
		{
			if (serverSocket != null) serverSocket.close();
		} catch (java.io.IOException ex)
		{

		}
		serverSocket = null;
	}



	private void simpleServeData(InputStream is, OutputStream os)  throws IOException
	{
		  int data = is.read();
		  if(getIsExitPending()) return;
		  // The cast keeps only the low byte, so input 200 gives 400, which goes out as 144.
		  os.write((byte)(2*data));
	}

	public void breakOutOfWaitingState()
	{
		if(!isWaitingForAccept) return;
		try
		{
			System.out.println("NAT Server: Stopping server by opening client: started");
			// Connecting to its own port makes the blocked accept return, so subrun can finish its
			// pass.
			Socket client = new Socket("127.0.0.1", serverPort);
			OutputStream os = client.getOutputStream();
			os.write(42);
			os.flush();
			client.close();
		} catch (IOException ex)
		{
			ex.printStackTrace();
		}

    	System.out.println("NAT Server: Stopping server by opening client: done");
	}
	public class ServerWorker implements Runnable
	{
		public ServerWorker(Socket s)
		{
			this.socket = s;
			lorlelin.util.thread.TimerScheduler timer = lorlelin.util.thread.TimerScheduler.getSingleton();
			timer.addTimerJob(2, this);
		}
		private Socket socket;
		public void run()
		{
			doServerWork(socket);
		}
		/**
		 * The first byte picks the handler, and any other code just closes. The socket, and with it
		 * its streams, is closed on every path.
		 */
		public void doServerWork(Socket socket)
		{
			try
			{
				OutputStream os = socket.getOutputStream();
				InputStream is = socket.getInputStream();
				// Set before the first read, so the code byte and every later read give up after
				// readTimeout ms.
				socket.setSoTimeout( readTimeout );
				int code = is.read();
				System.out.println("ServerWorker: CODE: "+code);

				if(code==NetworkAddressTranslator.CODE_NAT)
				{
					doServerWorkNAT(os,is);
				}else if(code == NetworkAddressTranslator.CODE_SIGNAL)
				{
					doServerWorkSignal(os,is);
				}
				System.out.println("ServerWorker: Done with work");
				// Each stream and the socket are nulled once closed, so the finally block only
				// closes the socket when an exception skipped these lines.
				is.close();
				is=null;
				os.close();
				os=null;
				socket.close();
				socket=null;
			} catch (Exception ex)
			{
				ex.printStackTrace();
			} finally
			{
				if (socket != null)
				{
					try
					{
						socket.close();
					} catch (IOException ex)
					{
					}
				}
			}
			System.out.println("ServerWorker: Socket Closed");
		}
	}

	private int ignoredSignalCount = 0;
	private void doServerWorkSignal(OutputStream os, InputStream is) throws Exception
	{
		System.out.println("GOT A SIGNAL");
		//Not safe to do this right away
		if(System.currentTimeMillis()-lorlelin.webTop.client.apps.WebtopClientApp.getStartupTime()<30000) //30 seconds
		{
			// The first signal shortly after startup is ignored.
			if(ignoredSignalCount == 0) {
				ignoredSignalCount++;
				return;
			}
		}
	}
	private void doServerWorkNAT(OutputStream os, InputStream is) throws Exception
	{
		// The loop also ends when a read throws, for example when readTimeout passes with no data;
		// doServerWork catches that exception and closes the socket.
		while(!getIsExitPending())
		{

			simpleServeData(is, os);
			os.flush();
		}

	}


	public void subrun()
	{
		if(serverSocket==null) return;
		Socket s = null;
		try
		{
			isWaitingForAccept = true;
			s = serverSocket.accept();
			isWaitingForAccept = false;
			System.out.println("NAT Server: Connection accepted");
			new ServerWorker(s);
		} catch (IOException ex)
		{
			isWaitingForAccept = false;
			System.out.println("NAT Server: exception thrown: "+ex);
			if(s!=null)
			{
				try
				{
					s.close();
				} catch (Exception ex1)
				{
				}
			}
		}
		System.out.println("NAT Server: exiting subrun exitPending="+super.getIsExitPending());
	}
}
