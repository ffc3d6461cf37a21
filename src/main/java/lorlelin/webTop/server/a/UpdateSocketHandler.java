/*
 * Reads one update batch from an accepted socket on a thread started by the constructor, and
 * queues each update on the TransactionProcessor for local delivery. The stream layout is the one
 * RemoteUpdateSet writes: an int job code, an int count, then per update a boolean and three ints.
 * The socket is closed in every case once reading ends.
 */
package lorlelin.webTop.server.a;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateSocketHandler implements Runnable {

    private static Log log = LogFactory.getLog(UpdateSocketHandler.class);

    private Socket socket;

    /**
     * Shared across handlers and used only to tag log lines with a per-connection index.
     */
    private static int updateCount = 0;
    private int updateIndex;

    public UpdateSocketHandler(Socket socket) {
        updateIndex = updateCount++;

        this.socket = socket;
        log.info("TransactionProcessor: receive distributedUpdates: starting thread, " + updateIndex);

        Thread thread = new Thread(this, "TransactionProcessor: server");
        thread.start();
    }


    public void run() {

        log.info("TransactionProcessor: receive distributedUpdates: starting to receive, " + updateIndex);

        try {

            InputStream socketIn = socket.getInputStream();
            DataInputStream dataIn = new DataInputStream(socketIn);

            int jobCode = dataIn.readInt();

            // Every received update is queued under this server's own name, because the sender
            // does not transmit csName.
            String localConnectionServerName = lorlelin.webTop.server.webPage.WebPageConstants.getLocalConnectionServerName();

            // jobCode = 1 signifies count and updates follow
            if (jobCode == 1) {

                int count = dataIn.readInt();
                log.info("TransactionProcessor: receive distributedUpdates: got count: " + count + ", " + updateIndex);

                // If the stream ends early, readInt throws EOFException, an IOException; updates
                // already queued stay queued and the rest are lost.
                for (int i = 0; i < count; i++) {
                    boolean isNodeUpdate = dataIn.readBoolean();
                    int nodeID = dataIn.readInt();
                    int userID = dataIn.readInt();
                    int connectionID = dataIn.readInt();
                    log.info("TransactionProcessor: receive distributedUpdates: received update: nodeID=" + nodeID +
                            ", userID=" + userID + ", connectionID=" + connectionID + ", index=" + updateIndex);


                    if (isNodeUpdate) {
                        // Node updates take no userID, so the value read for it is discarded.
                        TransactionProcessor.getTransactionProcessor().addPendingNodeUpdate(nodeID, localConnectionServerName, connectionID);
                    } else {
                        TransactionProcessor.getTransactionProcessor().addPendingUserUpdate(userID, nodeID, localConnectionServerName, connectionID);
                    }
                }

            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        log.info("TransactionProcessor: receive distributedUpdates: done receiving, " + updateIndex);
    }
}
