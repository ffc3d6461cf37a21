/*
 * Listens on a single port in a background thread and accepts each incoming connection, logs the
 * peer host and closes it, until terminate is called. The caller constructs it, calls init to bind
 * and start the thread, and later calls terminate. keepRunning and serverSocket are shared between
 * the calling thread and the accept thread.
 */
package lorlelin.communication.infrastructure;

import java.net.ServerSocket;
import java.net.Socket;

public class PortTestWorker implements Runnable {

    private int portNum = -1;

    /**
     * Package-private; set only by a successful init.
     */
    ServerSocket serverSocket = null;

    /**
     * Set to true in init before the thread starts and to false by terminate; the accept loop
     * checks it on every pass.
     */
    private boolean keepRunning = false;

    public PortTestWorker(final int port) {
        this.portNum = port;
    }

    /**
     * Open the server socket and start the accepting thread.
     *
     * @return true if listening started
     */
    public boolean init() {
        try {
            this.keepRunning = true;
            // 32 is the backlog of queued connections. The thread starts only after the bind
            // succeeds, so a failed bind returns false with no thread.
            this.serverSocket = new ServerSocket(this.portNum, 32);
            new Thread(this, "PortTestServerWorker").start();
            return true;
        } catch (final Exception exc0) {
            return false;
        }
    }


    /**
     * Closing the server socket makes the blocked accept throw, so the loop wakes, sees
     * keepRunning false and ends. The null check allows a call when init failed or never ran.
     */
    public void terminate() {
        this.keepRunning = false;
        try {
            if (this.serverSocket != null) {
                this.serverSocket.close();
            }
        } catch (final Exception exc2) {
        }

    }

    public void run() {
        Socket socket = null;
        while (this.keepRunning) {
            try {
                socket = this.serverSocket.accept();
                // getHostName may do a reverse name lookup before the line is printed.
                System.out.println("Got connection on port: " + socket.getInetAddress().getHostName() + ":" + this.portNum);
                socket.close();
            } catch (final Exception exc) {
            }

        }
    }

}
