package lorlelin.util.udp.a;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import lorlelin.util.ThreadUtil;

/** SERVER socket that listens for incoming sockets on a dedicated thread and 
 *  notifies a processor of each new socket creation. */
public class ThreadedServerSocket implements Runnable 
{
	private static Logger log = LoggerFactory.getLogger(ThreadedServerSocket.class);
    private static final boolean isVerbose = false;
    private SocketProcessor listener;
    private int port;
    private AtomicBoolean isClosePending = new AtomicBoolean(false);;
    private ServerSocket serverSocket;

    // A one-element buffer used for processing newly created sockets
    private Socket tempSocket = null;

    /**
     * The accept thread starts here, and the server socket is created on that thread. A close()
     * called right after construction may find serverSocket still null and close nothing.
     */
    public ThreadedServerSocket(int port, SocketProcessor listener)
    {
        this.port = port;
        this.listener = listener;
        Thread thread = new Thread(this, "ThreadedServerSocket");
        thread.start();
    }

    /** Stop listening and close the server socket */
    public void close()
    {
        // compareAndSet makes close() run its body once only. run() also calls it from its finally
        // block.
        if (isClosePending.compareAndSet(false, true)) {
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
            	log.error("", e);
            }
        }     
    }

    public void run()
    {
        serverSocket = null;

        try {
            serverSocket = new ServerSocket(port);

            // Keep accepting sockets until closing
            while (!isClosePending.get())
            {
                Socket socket = serverSocket.accept();
                // close() wakes a blocked accept() with a SocketException. A socket accepted in
                // the same moment is not passed to the listener.
                if(isClosePending.get()){
                    return;
                }
                sendToListener(socket);                
            }
        } catch (SocketException e) { 
            // If the socket is closed, we get an exception, and this is normal. 
        	log.debug("", e);
        } catch (IOException e) {}
        finally {
            close();
        }
    }

    /** Pass the socket to an external processor */
    private void sendToListener(Socket socket)
    {
        // With no listener, accepted sockets are never handed on.
        if (listener == null) return;

        // The one-slot buffer is reused: wait in 100 ms steps until the previous job has taken its
        // socket.
        while (tempSocket != null) {
            ThreadUtil.snore(100);
        }
        tempSocket = socket;

        Runnable runner = new Runnable() {
            public void run() {
                // Take the socket, then clear the slot so the accept thread can queue the next
                // one.
                Socket socket = tempSocket;
                tempSocket = null;
                listener.processSocket(socket);
            }
       };
       lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(runner);
    }
}
