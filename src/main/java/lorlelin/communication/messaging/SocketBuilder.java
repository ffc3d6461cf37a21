package lorlelin.communication.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import lorlelin.util.thread.WorkThread;
import org.resilientefforts.exceptions.WrappedException;
import com.priritia.util.ResourceUtilities;

//---------------------------------------------------------------------
// This class opens client and server sockets and hands each connected
// socket to a new socket handler
//
//---------------------------------------------------------------------
public class SocketBuilder {
    private static Log log = LogFactory.getLog(SocketBuilder.class);
    private ServerSocket serverSocket;
    private boolean killServer = false;
    private SocketHandlerManager acceptedSocketsManager;

    //-----------------------------------------------------------------------------------------
    // Constructor
    //
    //-----------------------------------------------------------------------------------------
    public SocketBuilder() {
        init();
    }

    //-----------------------------------------------------------------------------------------
    // Initialize the class
    //
    //-----------------------------------------------------------------------------------------
    public void init() {
    }

    //-----------------------------------------------------------------------------------------
    // This method will attempt to connect to a server on the given host and port
    //
    //-----------------------------------------------------------------------------------------
    public void connectToServer(String host, int port, SocketHandlerManager manager, int retryAttempts) throws WrappedException {
        // Both waits are in milliseconds and are read from the failover resources on every call.
        long ioExceptionWaitTime = Long.parseLong(ResourceUtilities.getResourceString("failover", "IOExceptionWaitTime"));
        long exceptionWaitTime = Long.parseLong(ResourceUtilities.getResourceString("failover", "ExceptionWaitTime"));
        Socket clientSocket = null;

        int retries = 0;
        // retryAttempts of -1 retries forever, 0 makes no attempt at all, and n makes at most n
        // attempts.
        while ((clientSocket == null) && ( (retryAttempts == -1) || (retries < retryAttempts) )){
            try {
                clientSocket = new Socket(host, port);
            }
            catch (InterruptedIOException ex) {
                // nothing to do except try again
            }
            catch (UnknownHostException unhe) {
                // we won't be able to connect to the remote host so lets wait again before trying again
                //
                log.error(unhe);

                // wait before trying again
                //
                try {
                    Thread.sleep(exceptionWaitTime);
                }
                catch (InterruptedException ie) {
                    // wake up and continue
                    log.error(ie);
                }

            }
            catch (IOException ie) {
                // we won't be able to connect so lets wait before trying again
                //
                try {
                    Thread.sleep(ioExceptionWaitTime);
                }
                catch (InterruptedException e) {
                    // wake up and continue
                    log.error(e);
                }

            }
            catch (Exception ex) {
                log.error(ex);

                // wait before trying again
                //
                try {
                    Thread.sleep(exceptionWaitTime);
                }
                catch (InterruptedException ie) {
                    // wake up and continue
                    log.error(ie);
                }
            }

            // Counts failed attempts only; a successful connect ends the loop because clientSocket
            // is no longer null.
            retries++;
        }

        try{
            // Reached with clientSocket still null when every attempt failed.
            if (clientSocket == null) {
                throw new SocketException("Unable to connect to " + host + ":" + port);
            }
            new SocketHandler(clientSocket,
                  manager);
        }
        catch (SocketException e)
        {
            // Converts the SocketException into a WrappedException that carries a message key.
            throw new WrappedException("lorlelinErrorMessages", "SocketBuilder.CannotCreateHandler", e);
        }
    }

    //-----------------------------------------------------------------------------------------
    // This method will start a server socket on the given port
    //
    //-----------------------------------------------------------------------------------------
    public void startServer(int port, SocketHandlerManager manager) {
        try{
            // If binding fails, for example because the port is in use, the error is only logged
            // and no accept thread starts.
            serverSocket = new ServerSocket(port);
            // listen for a connection
            acceptedSocketsManager = manager;
            killServer = false;
            // Accepting runs on its own thread, so startServer returns at once.
            WorkThread workThread = new WorkThread(this, "start");
            workThread.start();
        }
        catch (Exception ex) {
            log.error(ex);
        }
    }

    //-----------------------------------------------------------------------------------------
    // this starts the process of accepting on the ServerSocket
    //
    //-----------------------------------------------------------------------------------------
    public void start() throws WrappedException {
        long ioExceptionWaitTime = Long.parseLong(ResourceUtilities.getResourceString("failover", "IOExceptionWaitTime"));
        long exceptionWaitTime = Long.parseLong(ResourceUtilities.getResourceString("failover", "ExceptionWaitTime"));

        log.info("ServerSocket ["+serverSocket+"] started...");
        while (!killServer) {
            try {
                Socket socket = serverSocket.accept();

                try{
                    new SocketHandler(socket,
                          acceptedSocketsManager);
                }
                catch (SocketException e)
                {
                    throw new WrappedException("lorlelinErrorMessages", "SocketBuilder.CannotCreateHandler", e);
                }

            }
            catch (InterruptedIOException ioie) {
                // nothing to do except accept again
            }
            catch (IOException ie) {
                // wait before trying again
                //
                try {
                    Thread.sleep(ioExceptionWaitTime);
                }
                catch (InterruptedException e) {
                    // wake up and continue
                    log.error(e);
                }
            }
            catch (Exception ex) {
                log.error(ex);

                // wait before retrying
                //
                try {
                    Thread.sleep(exceptionWaitTime);
                }
                catch (InterruptedException e) {
                    log.error(e);
                }
            }
        }
    }
}
