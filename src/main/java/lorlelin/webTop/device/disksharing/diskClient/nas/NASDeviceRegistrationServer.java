/*
 * Listens on a fixed TCP port for a one-byte registration request and hands each such connection
 * to NASDeviceRegistrationLogic until the node counts as registered. connectClient is the matching
 * client side: it reaches the device by host name and sends that byte. startRegistrationServer
 * runs the listening loop in at most one daemon thread. When the loop ends normally, the thread
 * clears its static reference so a later call can start a new one.
 */
package lorlelin.webTop.device.disksharing.diskClient.nas;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.apps.nas.a.NASDeviceRegistrationLogic;

/**
 * Opens a socket on SERVER_PORT and waits for a registration message until the node is registered.
 */
public class NASDeviceRegistrationServer implements Runnable {
    public static final int SERVER_PORT = 1641;
    public static final int READ_TIMEOUT = 30000;
    private static final String NAS_NAME_DEFAULT = "MyBookWorld";
    private static final String NAS_NAME_MAC = "MyBookWorld.local";

    // code sent by the client to request registration
    public static int CODE_REGISTRATION = 100;

    private static Thread thread = null;

    private static NASDeviceRegistrationServer singleton = null;

    public static synchronized void startRegistrationServer() {
        // Synchronized, like getSingleton, so two callers cannot both see a null thread and start
        // two listeners on the same port.
        if ((thread == null) && !NASDeviceRegistrationLogic.isNodeRegistered()) {
            System.out.println("NASDeviceRegistrationServer.startRegistrationServer starting");
            thread = new Thread(getSingleton(), "RegistrationServer");
            thread.setDaemon(true);
            thread.start();
        } else {
            System.out.println("NASDeviceRegistrationServer.startRegistrationServer alreadyStarted");
        }
    }

    public static synchronized NASDeviceRegistrationServer getSingleton() {
        if (singleton == null) {
            singleton = new NASDeviceRegistrationServer();
        }
        return singleton;
    }

    public void run() {
        ServerSocket serverSocket = null;
        // Rechecked after each handled connection, so the loop ends once a registration succeeds;
        // the server socket is created once and reused across iterations.
        while (!NASDeviceRegistrationLogic.isNodeRegistered()) {
            try {
                if (serverSocket == null) {
                    serverSocket = new ServerSocket(SERVER_PORT);
                }
                System.out
                        .println("NASDeviceRegistrationServer.run Listening for a socket on port "
                                + SERVER_PORT);
                Socket socket = serverSocket.accept();
                System.out
                        .println("NASDeviceRegistrationServer.run Received a socket on port "
                                + SERVER_PORT);
                // A connection that arrives after registration makes run return at once, skipping
                // the exit log and the reset of thread, so startRegistrationServer then reports
                // alreadyStarted.
                if (!NASDeviceRegistrationLogic.isNodeRegistered()) {
                    InputStream inputStream = socket.getInputStream();
                    OutputStream outputStream = socket.getOutputStream();
                    // Only the first byte is read as the request code; any other value gets no
                    // reply, and the loop goes back to accept.
                    int code = inputStream.read();
                    if (code == CODE_REGISTRATION) {
                        NASDeviceRegistrationLogic.processRegistration(inputStream, outputStream);
                    }
                } else {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Only a failure to open the server socket, such as the port already being bound,
                // waits 30000 ms before retrying; later failures retry immediately.
                if (serverSocket == null) {
                    ThreadUtil.snore(30000);
                }
            }
        } // end of while (!c.isNodeRegistered())
        System.out.println("NASDeviceRegistrationServer.run exiting");
        thread = null;
    }

    /**
     * Uses the ".local" host name when os.name contains "Mac" and the plain name otherwise.
     * Returns the connected socket after writing CODE_REGISTRATION as a single byte, or null on
     * any failure.
     */
    public static Socket connectClient() {
        try {
            boolean isMacintosh = false;
            try {
                isMacintosh = (System.getProperty("os.name").indexOf("Mac") != -1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            String localName = isMacintosh ? NAS_NAME_MAC : NAS_NAME_DEFAULT;
            System.out.println("Attemping NAS discovery isMac: " + isMacintosh + " name: " + localName);

            Socket socket = new Socket(localName, SERVER_PORT);
            socket.getOutputStream().write(NASDeviceRegistrationServer.CODE_REGISTRATION);
            return socket;
        } catch (Exception e) {
            System.out.println("NASDeviceRegistrationServer.connectClient() error: " + e);
        }
        return null;
    }

    /**
     * Manual discovery check that only prints whether connectClient returned null.
     */
    public static void main(String[] args) {
        Socket socket = connectClient();
        System.out.println("Got null: " + (socket == null));
    }
}
