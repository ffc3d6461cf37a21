/*
 * Listens on port 1901 and serves one client at a time. For each int the client sends, it stops
 * the previous PortTestWorker, starts a new one on the requested port, checks over loopback that
 * the port accepts connections, and answers with the port number on success or
 * STATUS_TRY_NEXT_PORT otherwise. The worker variable lives across client sessions, so at most one
 * worker from this loop is listening at any time.
 */
package lorlelin.communication.infrastructure;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This is the main server that is listening to a port. The purpose
 * is to test connectivity from client to server to see if some ports
 * are being blocked.
 *
 *
 */
public class PortTestServer {

    /**
     * The port to listen to.
     */
    public static final int LISTENING_PORT = 1901;

    /**
     * Do not accept this port. Client should re-send with a different port.
     */
    public static final int STATUS_TRY_NEXT_PORT = -1233;

    /**
     * Returns false only if binding the listening port fails; after that it loops forever and
     * never returns.
     */
    private boolean init() {
        ServerSocket serverSocket = null;
        Socket socket = null;
        DataInputStream din = null;
        DataOutputStream dout = null;
        int portToTest = -1;
        PortTestWorker worker = null;
        try {
            serverSocket = new ServerSocket(LISTENING_PORT);
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }

        while (true) {
            try {
                final Thread t1 = Thread.currentThread();
                // Waits one second before each accept.
                t1.sleep(1000);
                socket = serverSocket.accept();
                din = new DataInputStream(socket.getInputStream());
                dout = new DataOutputStream(socket.getOutputStream());
                try {
                    while (true) {
                        portToTest = din.readInt();
                        System.out.println("request listening: " + portToTest);

                        // The old worker is stopped before the new port is checked, so even a
                        // refused request releases the previous port.
                        if (worker != null) {
                            worker.terminate();
                            worker = null;
                        }

                        // The server's own port is already bound by serverSocket, and negative
                        // numbers are not valid ports, so both get the retry status without a
                        // worker.
                        if ((portToTest == PortTestServer.LISTENING_PORT) || (portToTest < 0)) {
                            dout.writeInt(PortTestServer.STATUS_TRY_NEXT_PORT);
                            continue;
                        }

                        worker = new PortTestWorker(portToTest);
                        // The result of worker.init is only printed; the reply depends on
                        // waitUntilPortOnline alone, so a port already held by another local
                        // listener is also reported online.
                        System.out.println("initiate listening: " + worker.init());
                        final boolean listenStatus = this.waitUntilPortOnline(portToTest);
                        System.out.println("listening status: " + listenStatus);
                        if (listenStatus) {
                            // Echoing the port gives the client a positive value, which it then
                            // uses as the port to connect to.
                            dout.writeInt(portToTest);
                        } else {
                            dout.writeInt(PortTestServer.STATUS_TRY_NEXT_PORT);
                        }

                        dout.flush();
                    }

                } catch (final Exception exc0) {
                    // Any read or write failure, including the client closing the connection, ends
                    // the session; the current worker keeps listening until the next request stops
                    // it.
                    socket.close();
                }
            } catch (final Exception e1) {
                // A failure in accept or in stream setup is printed, and the loop tries again
                // after the next one-second pause.
                e1.printStackTrace();
                continue;
            }
        }
    }

    /**
     * return true if this server is online on this port and can accept
     * connection.
     *
     *
     * @param portNumber
     * @return
     */
    private boolean waitUntilPortOnline(final int portNumber) {
        // Gives the worker thread 100 ms to start, then makes up to 10 loopback connection
        // attempts 500 ms apart, about 5.1 seconds at worst; each successful attempt is also
        // logged by the worker as a connection.
        try {
            final Thread t1 = Thread.currentThread();
            t1.sleep(100);
        } catch (final Exception exc) {
        }

        for (int i = 0; i < 10; i++) {
            try {
                final Socket s1 = new Socket("127.0.0.1", portNumber);
                s1.close();
                return true;
            } catch (final Exception exc0) {
                try {
                    final Thread t1 = Thread.currentThread();
                    t1.sleep(500);
                } catch (final Exception exc1) {
                }
            }
        }

        return false;
    }

    public static void main(final String[] args) {
        System.out.println("PortTestServer");
        final PortTestServer pts = new PortTestServer();
        // A false result from init has no effect; main just returns.
        if (!pts.init()) {
        }
    } // end main.
}
