/*
 * Runs the echo side of the packet-size test. It initialises its own connection manager with its
 * node id. A background thread then connects to the node id declared by OptPacketSizeTestNode1 and
 * sends every received chunk back unchanged, so the sequence number and size the sender checks are
 * preserved. main only constructs the object; the started thread keeps the JVM running.
 */
package lorlelin.communication.oasis.ztest.connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.communication.oasis.client.connection.ConnectionManagerImpl;
import lorlelin.communication.oasis.client.connection.ConnectionManager;
import lorlelin.communication.oasis.client.connection.Connection;
import lorlelin.communication.oasis.util.DataChunk;

public class OptPacketSizeTestNode2 implements Runnable {

    // node specific parameters
    public static final long SOURCE_NODE_ID = 200;
    public static final int APPLICATION_ID = 888;

    // connection parameters
    public static final int STARTING_TRIAL_LISTENING_PORT = 6013;

	private static Log log = LogFactory.getLog(OptPacketSizeTestNode2.class);

    private ConnectionManager connectionManager = null;
    private Connection connection = null;
    private String serverHost;

    public OptPacketSizeTestNode2(String server) {
        this.serverHost = server;
        connectionManager = new ConnectionManagerImpl();
        ConnectionManagerImpl.STARTING_TRIAL_LISTENING_PORT =
            STARTING_TRIAL_LISTENING_PORT;
        connectionManager.init(SOURCE_NODE_ID);
        (new Thread(this)).start();
    }

    private synchronized Connection getConnection() {
        return connection;
    }

    /**
     * The connection is stored through synchronized accessors, so other threads see the value the
     * run thread sets.
     */
    private synchronized void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * The connect call runs on the background thread, so the constructor returns immediately.
     */
    public void run() {
        Connection connection = connectionManager.connect(OptPacketSizeTestNode1.SOURCE_NODE_ID,
                                                 APPLICATION_ID,
                                                 serverHost, 3478, 60000);
        if(connection == null) {
            System.out.println("Node2: FAIL connection attempt to: "+
                               OptPacketSizeTestNode1.SOURCE_NODE_ID);
            return;
        }
        setConnection(connection);
        System.out.println("Node2: connected to: "+
                           connection.getDestinationNodeID());

        DataChunk data = null;
        try {
            // Echoes until receive or send throws; the stack trace is then printed, the thread
            // ends, and the node stops echoing.
            while (true) {
                data = connection.receive();
                Integer seqNum = new Integer(data.getSeqNumber());
                log.info("Node2 got request, seqNum ["+seqNum+"]");
                connection.send(data);
            }
        } catch(Exception e) { e.printStackTrace(); }
    }

    public static void main (String args[]) {
        if(args.length > 0) {
            String server = args[0];
            new OptPacketSizeTestNode2(server);
        }
        else System.out.println("---> Missing SERVER argument");
    }
}
