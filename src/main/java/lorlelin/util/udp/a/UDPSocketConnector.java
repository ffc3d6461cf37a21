package lorlelin.util.udp.a;

import com.priritia.communication.util.AvailableTcpPortFinder;

import java.net.Socket;

import lorlelin.util.ThreadUtil;
import lorlelin.util.udp.UDPSender;

/** Sender will broadcast UDP message with a port number of a server socket
 *  and wait for confirmation that the server socket received a socket */
public class UDPSocketConnector implements SocketProcessor
{
    private int command;
    private int identifier;
    private int socketPort;
    private int timeout;

    private Socket foundSocket = null;

    private static final int probeDelay = 10;
    private static final Object lock = new Object();

    //----------------------------------------------------------------------
    public UDPSocketConnector(int command, int identifier, int socketPort, int timeout)
    {
        this.command = command;
        this.identifier = identifier;
        this.socketPort = socketPort;
        this.timeout = timeout;
    }

    //----------------------------------------------------------------------
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    //----------------------------------------------------------------------
    public Socket getSocket()
    {
        try {
            UDPSender udpSender = new UDPSender();

            // Start the listening socket
            int portNumber = AvailableTcpPortFinder.getNextAvailable(socketPort);
            // Passing this makes accepted sockets arrive through processSocket, on another thread.
            ThreadedServerSocket server = new ThreadedServerSocket(portNumber, this);

            // Broadcast UDP message with port number of the server
            udpSender.sendUDP(command, UDPSender.getBytes(identifier, portNumber));

            // Wait at most timeout milliseconds for the server to return a socket
            int maxCycles = timeout / probeDelay;
            long startTime = System.currentTimeMillis();
            for (int i = 0; (i < maxCycles) && (foundSocket == null)
            && (System.currentTimeMillis() <= startTime + timeout); i++)
            {
                ThreadUtil.snore(probeDelay);
            }

            // Quit listening for sockets
            server.close();

        } catch (Exception e) {
            // Any failure is only printed, and whatever foundSocket holds is still returned.
            System.out.println("ERROR: UDPSocketConnector.getSocket " + e);
        }

        // Null if no socket arrived in time. foundSocket is never cleared, so a later call on this
        // instance returns the earlier socket without waiting.
        return foundSocket;
    }

    //----------------------------------------------------------------------
    public void processSocket(Socket s)
    {
        // getSocket polls this field until it is set.
        foundSocket = s;
    }
}
