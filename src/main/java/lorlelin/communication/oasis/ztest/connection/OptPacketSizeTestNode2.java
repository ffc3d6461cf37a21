package lorlelin.communication.oasis.ztest.connection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.communication.oasis.client.connection.b;
import lorlelin.communication.oasis.client.connection.e;
import lorlelin.communication.oasis.client.connection.f;
import lorlelin.communication.oasis.util.d;

public class OptPacketSizeTestNode2 implements Runnable {

    // node specific parameters
    public static final long SOURCE_NODE_ID = 200;
    public static final int APPLICATION_ID = 888;

    // connection parameters
    public static final int STARTING_TRIAL_LISTENING_PORT = 6013;

	private static Log log = LogFactory.getLog(OptPacketSizeTestNode2.class);

    private e connectionManager = null;
    private f connection = null;
    private String serverHost;

    public OptPacketSizeTestNode2(String server) {
        this.serverHost = server;
        connectionManager = new b();
        b.STARTING_TRIAL_LISTENING_PORT =
            STARTING_TRIAL_LISTENING_PORT;
        connectionManager.init(SOURCE_NODE_ID);
        (new Thread(this)).start();
    }

    private synchronized f getConnection() {
        return connection;
    }

    private synchronized void setConnection(f connection) {
        this.connection = connection;
    }

    public void run() {
        f connection = connectionManager.connect(OptPacketSizeTestNode1.SOURCE_NODE_ID,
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

        d data = null;
        try {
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
