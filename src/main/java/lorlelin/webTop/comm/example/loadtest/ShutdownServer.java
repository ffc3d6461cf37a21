/*
 * Accepts TCP connections on one port and keeps each socket open without ever writing to it. Each
 * ShutdownClient thread in a node process stays blocked reading its socket to this server. When
 * this process ends and its sockets close, those reads return and the node processes exit. main
 * picks the port, and init then runs the accept loop on the calling thread.
 */
package lorlelin.webTop.comm.example.loadtest;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * ShutdownServer.java
 * 
 * A simple class to start a server listening on the specified port (or default 2222). 
 * The server waits for incomming connections from client(s) and keeps each
 * accepted connection open.
 * 
 */
public class ShutdownServer 
{
	protected static final int DEFAULT_PORT = 2222;

	private static final String USAGE_MESSAGE =
		"\nUsage:\n    java ShutdownServer [port]\n\nExample:\n    java ShutdownServer\n\n    Start the shutdown server on default port 2222.\n\n    java ShutdownServer 2001\n\n    Start the shutdown server on port 2001.\n\n";
	/**
	 * Every accepted socket stays referenced here for the life of the process, and none is ever
	 * removed.
	 */
	private Vector ssSockets = new Vector(5, 5);
	private int ssPort = -1;
		
	public ShutdownServer(int port)
	{
            this.ssPort = port;
	}
	
	private void init()
	{
        try 
        {
            ServerSocket ss = new ServerSocket(ssPort);
            // The loop ends only on an IOException from binding or accepting. It prints the trace
            // and returns, and main then ends.
            while (true) 
            {
                Socket s = ss.accept();
                System.out.println(">>> Socket: " +
                    s.getInetAddress().getHostAddress() +
                    " Connected to remote port: " +
                    s.getPort()
                );
                ssSockets.add(s);
            }
        } 
        catch (IOException ie) 
        {
            ie.printStackTrace();
            return;
        }
	}
	
    public static void main(String[] args) 
    {
        // The value -1 is never used, because more than one argument exits before the server is
        // built.
        int port = -1;
        
        // Parse the command line arguments.
        if (args.length > 1)
        {
            System.err.println(USAGE_MESSAGE);
            System.exit( -1);
        }
        else
        {
            if (args.length == 1)
            {
                try
                {
                    // For example, "2001" gives port 2001. A non-numeric argument prints the usage
                    // and exits with -1.
                    port = Integer.parseInt(args[0]);
                }
                catch (NumberFormatException ne)
                {
                    ne.printStackTrace();
                    System.err.println(USAGE_MESSAGE);
                    System.exit( -1);
                }
            }
            else
            {
                // Default port.
                port = DEFAULT_PORT;
            }
            System.out.println(">>> ShutdownServer on port: " + port);
        }
        
        ShutdownServer ss = new ShutdownServer(port);
        ss.init();            
    }
}
