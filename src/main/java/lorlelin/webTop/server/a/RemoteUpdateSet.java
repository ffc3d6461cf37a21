/*
 * Collects pending updates addressed to one remote connection server, named by csName, and sends
 * them in one TCP message. distributeOnSeparateThread hands the object to the TimerScheduler. Its
 * call to run looks up the server's local IP in the ConnectionServer table and writes the batch to
 * port 1848, the port UpdateListener binds. All updates should be added before scheduling, since
 * the count is read once when sending starts.
 */
package lorlelin.webTop.server.a;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.db.util.PreparedStatements;

public class RemoteUpdateSet implements Runnable {

    private static Log log = LogFactory.getLog(RemoteUpdateSet.class);

    // we can combine multiple connected nodes updates destined for a particular csName into one update request
    // here we hold the pending user or nodes of a particular remote connection server
    public Vector pendingUpdates = new Vector(10, 10);
    public String csName;

    public void distributeOnSeparateThread() {
        lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(this, 0, -1);
    }

    public void addPendingUpdate(PendingUpdate pendingUpdate) {
        pendingUpdates.addElement(pendingUpdate);
    }

    public void run() {
        distributeRemoteUpdate();
    }

    private void distributeRemoteUpdate() {

        log.info("INFO: TransactionProcessor: distributingUpdate: starting csName: " + csName);

        // get the ip of the connection server
        String queryString = 
                "select localIpAddress from ConnectionServer where name = ?";


        // Without an address nothing is sent, and the pending updates stay in the vector.
        String ipAddress = PreparedStatements.getString(queryString, csName, null);
        if (ipAddress == null) {
            log.error("ERROR: TransactionProcessor: distributeUpdates: Could not find localIpAddress for connectionserver with name of " +
                    csName);
            return;
        }

        Socket socket = null;
        try {
            // This is a snapshot of the size; elements added after this point are not sent.
            int count = pendingUpdates.size();

            int port = 1848;

            log.info("INFO: TransactionProcessor: distributeUpdates: opening: ip: " + ipAddress + "   port: " + port);

            // connect to the remote connection server
            socket = new Socket(ipAddress, port);

            log.info("INFO: TransactionProcessor: distributeUpdates: opened : ip: " + ipAddress + "   port: " + port);

            OutputStream socketOut = socket.getOutputStream();
            DataOutputStream dataOut = new DataOutputStream(socketOut);

            // jobCode = 1 ---> count and updates follow
            int jobCode = 1;
            // UpdateSocketHandler reads this wire format: int job code 1, int count, then per
            // update a boolean node flag and ints nodeID, userID and connectionID. csName is not
            // sent, and the receiver substitutes its own server name. Any change to the order here
            // needs the same change there.
            dataOut.writeInt(jobCode);

            dataOut.writeInt(count);

            for (int i = 0; i < count; i++) {
                PendingUpdate pendingUpdate = (PendingUpdate) pendingUpdates.elementAt(i);
                log.info("    distribution update info nodeID: " + pendingUpdate.nodeID + "  userID:" + pendingUpdate.userID);
                dataOut.writeBoolean(pendingUpdate.isNodeUpdate);
                dataOut.writeInt(pendingUpdate.nodeID);
                dataOut.writeInt(pendingUpdate.userID);
                dataOut.writeInt(pendingUpdate.connectionID);
            }

            // Closing the socket's stream also closes the socket; the close in the finally block
            // then has no further effect.
            socketOut.close();

        } catch (IOException e) {
            e.printStackTrace();
            // A connection or write failure is only logged; the batch is not retried.
            log.error("ERROR:  TransactionProcessor: distributeUpdates: Could not send to connectionserver with name of " +
                    csName + " and ip: " + ipAddress);

        } finally {
            try {
                if (socket != null) socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        log.info("INFO: TransactionProcessor: distributedUpdate: starting csName: " + csName);
    }

}
