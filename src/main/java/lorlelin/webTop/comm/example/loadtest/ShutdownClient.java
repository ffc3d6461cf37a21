package lorlelin.webTop.comm.example.loadtest;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * ShutdownClient.java
 * 
 * A simple class to stop the ClientNode/DeviceNode process/instance.
 * On instantiation this class simply tries to open a connection to the server and waits
 * for data or till the connection is closed. Then the process exits immediately.
 *
 */
public class ShutdownClient implements Runnable 
{
	public ShutdownClient()
	{
		// The thread starts from the constructor, so creating the object is enough to arm the
		// shutdown.
		new Thread(this).start();
	}
	
	public void run()
	{
            try 
            {
        	Thread.currentThread();
                // The port is fixed at 2222, matching ShutdownServer.DEFAULT_PORT; a server
                // started on another port is never reached.
                Socket s = new Socket("127.0.0.1", 2222);
                InputStream is = s.getInputStream();
                // Block till data is read.
                is.read();
            } 
            catch (IOException ie) 
            {
                // A refused connection or read error also falls through to the exit below, so the
                // process ends in every case.
                ie.printStackTrace();
            }
            // Exit the process.
            System.exit(-1);
	}
	
        public static void main(String[] args) 
        {
            try 
            {
        	new ShutdownClient();
            } 
            catch (Exception e) 
            {
                e.printStackTrace();
            } 
        }
}
