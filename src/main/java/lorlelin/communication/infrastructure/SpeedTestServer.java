/*
 * Serves one client at a time on port 1901. It reads an int command: STATUS_RESPONSE makes it send
 * DATA_SIZE bytes, and any other value makes it read DATA_SIZE bytes and answer STATUS_GOT_DATA.
 * Both buffers are allocated once and reused for every client. Any exception ends the current
 * session, and the accept loop continues after a 500 ms pause.
 */
package lorlelin.communication.infrastructure;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Test the connection speed download of this server.
 *
 *
 */
public class SpeedTestServer {

    /**
     * Same value as PortTestServer.LISTENING_PORT, so the two servers cannot both bind on one host
     * at the same time.
     */
    public static final int PORT_NUM = 1901;
    /**
     * Bytes per transfer in either direction. The client divides it by milliseconds to get kB/s.
     */
    public static final int DATA_SIZE = 5000000;

    /**
     * Sent by the client before an upload; the server does not compare against it and treats any
     * value other than STATUS_RESPONSE the same way.
     */
    public static final int STATUS_REQUEST = -1;
    public static final int STATUS_RESPONSE = -2;
    public static final int STATUS_GOT_DATA = -3;

    /**
     *
     * @throws Exception
     */
    private void init() throws Exception {
        // A bind failure is thrown out to main, which prints it.
        final ServerSocket serverSocket = new ServerSocket(SpeedTestServer.PORT_NUM);
        Socket socket = null;
        DataInputStream din = null;
        DataOutputStream dout = null;
        final byte[] dataRead = new byte[SpeedTestServer.DATA_SIZE];
        final byte[] dataWrite = new byte[SpeedTestServer.DATA_SIZE];
        for (int i = 0; i < dataWrite.length; i++) {
            dataWrite[i] = 8;
        }

        while (true) {
            try {
                final Thread t1 = Thread.currentThread();
                t1.sleep(500);

                socket = serverSocket.accept();
                din = new DataInputStream(socket.getInputStream());
                dout = new DataOutputStream(socket.getOutputStream());
                int status = 0;
                while (true) {
                    try {
                        status = din.readInt();
                        if (status == SpeedTestServer.STATUS_RESPONSE) {
                            System.out.println("Process download");
                            dout.write(dataWrite);
                            dout.flush();
                        } else {
                            System.out.println("Process upload");
                            din.readFully(dataRead);
                            dout.writeInt(SpeedTestServer.STATUS_GOT_DATA);
                            dout.flush();
                        }
                    } catch (final Exception exc) {
                        // A read or write failure, such as the client disconnecting, leaves the
                        // session loop and returns to accept.
                        break;
                    } // end inner try/catch.
                } // end inner while.
            } catch (final Exception exc1) {
            } // end try/catch with thread socket accept.
        } // end while.
    }

    public static void main(final String[] args) {
        System.out.println("SpeedTestServer");
        final SpeedTestServer spt = new SpeedTestServer();
        try {
            spt.init();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
