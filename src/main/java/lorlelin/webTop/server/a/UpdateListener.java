/*
 * Accepts update batches from other connection servers on port 1848, the port RemoteUpdateSet
 * sends to. The first getSingleton call builds the only instance, and its constructor starts a
 * thread that runs run. That thread retries binding every 5 seconds until it succeeds, then
 * accepts connections forever. Each connection goes to an UpdateSocketHandler, which reads it on
 * its own thread.
 */
package lorlelin.webTop.server.a;

import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.util.ThreadUtil;

public class UpdateListener implements Runnable {

    private static Log log = LogFactory.getLog(UpdateListener.class);

    private static UpdateListener singleton;
    public static synchronized UpdateListener getSingleton() {
        if (singleton == null) {
            singleton = new UpdateListener();
        }
        return singleton;
    }

    private UpdateListener() {
        Thread thread = new Thread(this, "TransactionProcessor: update listener ServerSocket");
        thread.start();
    }

    public void run() {

        ServerSocket serverSocket = null;

        int port = 1848;

        do {
            try {
                serverSocket = new ServerSocket(port);
            } catch (Throwable e) {
                log.error("ERROR: Could not listen for updates on port " + port);
                e.printStackTrace();
            }

            if (serverSocket == null) {
                ThreadUtil.snore(5000);
            }

        } while (serverSocket == null);

        Socket acceptedSocket;

        // we need a while-true loop around accept
        while(true) {
            try {
                log.info("LISTENING for updates from other connection servers");

                // listen for a client to connect then create connection description
                serverSocket.setSoTimeout(60 * 1000);
                acceptedSocket = serverSocket.accept();

                // The handler starts its own thread in its constructor, so no reference to it is
                // kept.
                new UpdateSocketHandler(acceptedSocket);


            } catch (Throwable e) {
                // this happens periodically
                e.printStackTrace();
            }
        }
    }
}
