/*
 * Acts as the sending side of a packet-size tuning test: it connects to the node identified by
 * OptPacketSizeTestNode2, sends trials of fixed-size packets, times each echo, and searches for
 * the size with the best throughput. The constructor connects and starts a background reader
 * running run. sendPackets sends one packet at a time and polls seqNumToSendTime until the reader
 * removes the entry or the timeout passes. Synchronized helpers update the shared tables and
 * counters. resetState must run before every sendPackets call, because it creates those tables.
 */
package lorlelin.communication.oasis.ztest.connection;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.communication.oasis.client.connection.ConnectionManagerImpl;
import lorlelin.communication.oasis.client.connection.ConnectionManager;
import lorlelin.communication.oasis.client.connection.Connection;
import lorlelin.communication.oasis.util.DataChunk;

public class OptPacketSizeTestNode1 implements Runnable {

    // node specific parameters
    public static final int APPLICATION_ID = 888;
    /**
     * This node's id; OptPacketSizeTestNode2 connects to this value.
     */
    public static final long SOURCE_NODE_ID = 100;

    // connection parameters
    public static final int STARTING_TRIAL_LISTENING_PORT = 1509;

    // test run parameters
    public static final int INIT_PACKET_SIZE = 200;
    /**
     * Packets per trial, and also the denominator of the received and lost percentages.
     */
    public static final int NUM_OF_PACKETS = 100;
    /**
     * Poll period in milliseconds, used both by the sender's wait loop and by the reader's idle
     * sleep.
     */
    public static final int PACKET_CHECK_INTERVAL = 50;
    /**
     * Timeout in milliseconds; with 50 ms polls, a packet is declared lost after 200 checks.
     */
    public static final int PACKET_TIMEOUT = 10000;

	private static Log log = LogFactory.getLog(OptPacketSizeTestNode1.class);

    private ConnectionManager connectionManager = null;
    private String serverHost;

    /**
     * seqNumToSendTime holds packets still awaiting an echo, keyed by sequence number, with their
     * send times. Removing an entry is the signal the sender waits for. seqNumToResponseTime
     * collects the round-trip times used for throughput.
     */
    private Hashtable seqNumToSendTime, seqNumToResponseTime;
    private int packetsLossed, packetsReceived, currentSeqNumber;
    /**
     * Gates the reader thread so it consumes chunks only while a trial is active.
     */
    private boolean canRead = false;
    private int expectedPacketSize;

    public OptPacketSizeTestNode1(String server) {
        this.serverHost = server;
        connectionManager = new ConnectionManagerImpl();
        // This is a static field, so setting it affects every ConnectionManagerImpl in the JVM; it
        // must be set before init.
        ConnectionManagerImpl.STARTING_TRIAL_LISTENING_PORT =
            STARTING_TRIAL_LISTENING_PORT;
        connectionManager.init(SOURCE_NODE_ID);
        Connection connection =
            connectionManager.connect(OptPacketSizeTestNode2.SOURCE_NODE_ID,
                                      OptPacketSizeTestNode2.APPLICATION_ID,
                                      serverHost, 3478, 60000);
        // On failure no reader thread is started, so echoes would never be read.
        if(connection == null) {
            System.out.println("Node1: FAIL connection attempt to: "+
                               OptPacketSizeTestNode2.SOURCE_NODE_ID);
            return;
        }
        System.out.println("Node1: connected to: "+
                           connection.getDestinationNodeID());
        (new Thread(this)).start();
    }

    public void closeConnection() {
        log.info("Node1 closing connection");
        connectionManager.close(connectionManager.getConnection(OptPacketSizeTestNode2.SOURCE_NODE_ID, APPLICATION_ID));
        log.info("Node1 closed connection");
    }

    /**
     * Fresh tables and zeroed counters keep echoes and losses from one trial out of the next.
     */
    public synchronized void resetState() {
        packetsLossed = 0;
        packetsReceived = 0;
        currentSeqNumber = 0;
        seqNumToSendTime = new Hashtable();
        seqNumToResponseTime = new Hashtable();
    }

    public synchronized void watchPacket(Integer seqNum) {
        seqNumToSendTime.put(seqNum, new Long(System.currentTimeMillis()));
    }

    /**
     * Called by the reader thread; removing the send-time entry is what ends the sender's wait
     * loop for this packet.
     */
    public synchronized void writeReceived(Integer seqNum, Long responseTime) {
        seqNumToResponseTime.put(seqNum, responseTime);
        seqNumToSendTime.remove(seqNum);
        packetsReceived++;
    }

    /**
     * Records the trial's size so the reader can reject echoes of any other size.
     */
    public synchronized void allowRead(int packetSize) {
        canRead = true;
        expectedPacketSize = packetSize;
    }

    public synchronized void disallowRead() {
        canRead = false;
    }

    /**
     * Called by the sender on timeout; once the entry is removed, a late echo for that number is
     * logged as unknown instead of being counted.
     */
    public synchronized void writeLossed(Integer seqNum) {
        seqNumToSendTime.remove(seqNum);
        packetsLossed++;
    }

    /**
     * Loops forever: it reads only while a connection exists and canRead is set, and otherwise
     * sleeps PACKET_CHECK_INTERVAL before checking again.
     */
    public void run() {
        Connection connection = null;
        DataChunk data = null;

        while(true) {
            connection =
                connectionManager.getConnection(OptPacketSizeTestNode2.SOURCE_NODE_ID,
                                                APPLICATION_ID);
            if(connection != null && canRead) {
                try {
                    data = connection.receive();
                    // Adds back the 64 that sendPackets subtracts, so a 200-byte trial sends 136
                    // data bytes and expects receivedSize 200.
                    int receivedSize = data.getSize()+64;
                    Integer seqNum = new Integer(data.getSeqNumber());
                    // An echo counts only if its number is still awaited and its size matches. For
                    // example, an echo for seqNum 5 that arrives after 5 timed out takes the
                    // unknown branch.
                    if(seqNumToSendTime.containsKey(seqNum) &&
                       receivedSize == expectedPacketSize) {
                        long sendTime = ((Long)seqNumToSendTime.get(seqNum)).longValue();
                        long currentTime = System.currentTimeMillis();
                        Long responseTime = new Long(currentTime-sendTime);
                        log.info("Node1 got response for seqNum ["+seqNum+"] in ["+
                                 responseTime+"] ms");
                        writeReceived(seqNum, responseTime);
                    } else if(!seqNumToSendTime.containsKey(seqNum)) {
                        log.info("Node1 received unknown seqNum ["+seqNum+"]");
                    } else if(receivedSize != expectedPacketSize) {
                        log.info("Node1 received unexpected packet size ["+
                                 receivedSize+"], expected ["+
                                 expectedPacketSize+"]");
                    }
                } catch(Exception e) {}
            } else {
                try {
                    Thread.sleep(PACKET_CHECK_INTERVAL);
                } catch(Exception e) {}
            }
        }
    }

    // Sends NUM_OF_PACKETS packets of the given size one at a time, waiting for
    // each echo, and returns the average throughput (bytes per ms)
    private float sendPackets(int packetSize) {
        // packetSize must be at least 64, or the array size is negative.
        int storageSize = packetSize-64;
        byte[] storage = new byte[storageSize];
        for(int i=0; i<storageSize; i++)
            storage[i] = 1;

        // Reading is enabled before the first send, so no echo arrives while the reader is
        // disabled.
        allowRead(packetSize);
        Connection connection = null;
        // If send throws, currentSeqNumber is not advanced, so the same sequence number is sent
        // again on the next pass.
        while(currentSeqNumber < NUM_OF_PACKETS) {
            connection =
                connectionManager.getConnection(OptPacketSizeTestNode2.SOURCE_NODE_ID,
                                                APPLICATION_ID);
            if(connection != null) {
                try {
                    Integer seqNum = new Integer(currentSeqNumber);
                    log.info("Node1 sending packet, seqNum ["+seqNum+"]");
                    connection.send(new DataChunk(storage, currentSeqNumber));
                    watchPacket(seqNum);
                    int currentWait = 0;
                    while(seqNumToSendTime.containsKey(seqNum)) {
                        // An interrupted sleep skips the increment below, so it does not count
                        // toward the timeout.
                        try { Thread.sleep(PACKET_CHECK_INTERVAL); }
                        catch(Exception e) { continue; }
                        currentWait += PACKET_CHECK_INTERVAL;
                        if(currentWait >= PACKET_TIMEOUT) {
                            log.info("Node1 timed out seqNum ["+seqNum+"]");
                            writeLossed(seqNum);
                            break;
                        }
                    }
                    currentSeqNumber++;
                } catch(Throwable t) { t.printStackTrace(); }
            }
        }
        long totalResponseTime = 0;
        Enumeration keys = seqNumToResponseTime.keys();
        while(keys.hasMoreElements()) {
            Integer seqNum = (Integer)keys.nextElement();
            long responseTime = ((Long)seqNumToResponseTime.get(seqNum)).longValue();
            totalResponseTime += responseTime;
        }
        // Doubled because each packet travels out and back. For example, 100 echoes of 200 bytes
        // give 40000 bytes; with 2000 ms of total response time, the throughput is 20 bytes per
        // ms.
        int totalBytes = packetsReceived*packetSize*2;
        float avgThroughput = ((float)totalBytes)/((float)totalResponseTime);
        log.info("---------------------------------------");
        log.info("Packet Size:          ["+packetSize+"] bytes");
        log.info("Total Packets:        ["+NUM_OF_PACKETS+"]");
        log.info("Packets Received:     ["+packetsReceived+"] ["+
                 ((packetsReceived*100.0)/((double)NUM_OF_PACKETS))+"%]");
        log.info("Packets Lossed:       ["+packetsLossed+"] ["+
                 ((packetsLossed*100.0)/((double)NUM_OF_PACKETS))+"%]");
        log.info("Avg Rsp Time:         ["+
                 ((double)totalResponseTime)/((double)packetsReceived)+
                 "] ms");
        log.info("Total Bytes Moved:    ["+totalBytes+"] bytes");
        // Stops the reader from consuming chunks between trials.
        disallowRead();
        return avgThroughput;
    }

    public static void main (String args[]) {
        if(args.length > 0) {
            String server = args[0];
            int packetSize = 200;
            int optPacketSize = 200;
            float maxThroughput = 0.0f;
            int delta = 100;

            OptPacketSizeTestNode1 connectionTestNode1 = new OptPacketSizeTestNode1(server);
            boolean hitMaxLimit = false;
            int iteration = 1;
            int newPacketSize, prevPacketSize = 0;
            // The search starts at size 200 with delta 100 and ends when delta reaches 0. Delta
            // doubles while results keep improving, then halves after the first trial that does
            // not improve.
            while(delta > 0) {
                connectionTestNode1.resetState();
                // Must come before sendPackets, which needs the tables that resetState creates.
                float avgThroughput = connectionTestNode1.sendPackets(packetSize);
                if(avgThroughput > maxThroughput) {
                    maxThroughput = avgThroughput;
                    optPacketSize = packetSize;
                    // Before any drop, each gain doubles the step: 200, then 400, then 800. The
                    // next size would be 1600, which exceeds 850, so delta is set to 0 and the
                    // loop ends.
                    if(!hitMaxLimit) {
                        delta *= 2;
                        newPacketSize = packetSize+delta;
                        if(newPacketSize > 850) {
                            log.info("newPacketSize ["+newPacketSize+"] exceeds maximum ["+
                                     850+"]");
                            delta = 0;
                        }
                    } else {
                        delta /= 2;
                        newPacketSize = packetSize+delta;
                    }
                } else {
                    // From here on, delta halves every iteration, stepping back after a drop and
                    // forward after a gain. For example, a drop at 800 gives delta 200 and a next
                    // size of 600. Integer halving 200, 100, 50, 25, 12, 6, 3, 1, 0 then ends the
                    // loop.
                    hitMaxLimit = true;
                    delta /= 2;
                    newPacketSize = packetSize-delta;
                }
                log.info("----------- iteration ["+iteration+"] -------------");
                log.info("Throughput:       ["+avgThroughput+"] kB/s");
                log.info("Delta:            ["+delta+"]");
                log.info("Opt Packet Size:  ["+optPacketSize+"] bytes");
                log.info("Max Throughput:   ["+maxThroughput+"] kB/s");
                log.info("---------------------------------------");
                prevPacketSize = packetSize;
                packetSize = newPacketSize;
                iteration++;
            }
            log.info("------------ FINAL RESULTS ------------");
            log.info("Opt Packet Size:  ["+optPacketSize+"] bytes");
            log.info("Max Throughput:   ["+maxThroughput+"] kB/s");
            log.info("---------------------------------------");
            // System.exit is needed because the reader thread in run never ends and would keep the
            // JVM alive.
            connectionTestNode1.closeConnection();
            System.exit(0);
        }
        else System.out.println("---> Missing SERVER argument");
    }
}
