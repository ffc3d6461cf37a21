/*
 * Finds the LAN address of a remote node and caches it by node ID. The first lookup for a node
 * probes it on the caller's thread through a UDP connector, then reads the node's reply on the
 * socket it returns. A background task, started by the private constructor, re-probes every cached
 * node once a minute. The cache map is static and shared between callers and that task, which is
 * why a concurrent map is used.
 */
package lorlelin.webTop.device.disksharing.diskClient.nas;

import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.performance.StopWatch;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;

import lorlelin.util.udp.a.UDPSocketConnector;
import lorlelin.webTop.client.apps.nas.NasCommands;

public class LanDetectionManager {
    /**
     * Created eagerly when the class loads, so the refresh task is handed to the work distributor
     * as soon as this class is first used.
     */
    private static LanDetectionManager lanDetectionManager = new LanDetectionManager();
    /**
     * 1 * 60 * 1000 = 60000 ms, the pause between refresh passes.
     */
    private static final int MAX_AGE = 1 * 60 * 1000;
    public static final boolean isVerbose = false;

    /**
     * Timeout per connection attempt in ms: the first attempt waits 7000 and the second 3000.
     * Attempt i reads entry i, so socketConnectorRetryCount must not exceed this array's length.
     */
    public static int[] socketConnectorTimeouts = new int[] { 7000, 3000 };
    public static int socketConnectorRetryCount = 2;
    public static boolean noSamba = false;

    // Nodes cached by nodeID
    private static ConcurrentMap recentAddresses = new ConcurrentHashMap(30);

    public static LanDetectionManager getSingleton() {
        return lanDetectionManager;
    }
    
    private LanDetectionManager() {
        
        // runnable to continuously update cache
        Runnable work = new Runnable() {
            public void run() {
                // Loops for the life of the process; an interrupt only cuts the current sleep
                // short and the loop goes on.
                while (true) {
                    updateDetectionCache();
                    try {
                        Thread.sleep(MAX_AGE);
                    } catch (InterruptedException e) {
                    }
                }
            }
        };
        
        WorkDistributor.getWorkDistributorSingleton().doWork(WorkDistributor.GENERAL_WORK_TYPE, work);
    }
    
    /**
     * Re-probes every cached node and overwrites its address, so a failed probe stores null and
     * isNodeOnLAN reports false until a later probe succeeds. Iterating the concurrent map's key
     * set tolerates entries that getValidAddressResult adds meanwhile. Entries are never removed,
     * so every node ever asked about is probed on each pass.
     */
    protected void updateDetectionCache() {
        if (recentAddresses == null || recentAddresses.isEmpty()) {
            return;
        }
        
        String ipAddress;
        Iterator it = recentAddresses.keySet().iterator();
        while (it.hasNext()) {
            Long key = (Long) it.next();
            ipAddress = useBroadcastToGetLocalIP(key);
            ((LanDetectionResult)recentAddresses.get(key)).update(ipAddress);
        }
    }
    
    /**
     * Returns null when the last probe of the node got no valid reply.
     */
    public String getLocalIPAddress(NodeItem node) {
        LanDetectionResult lanDetectionResult = getValidAddressResult(node);
        return lanDetectionResult.LANIPAddress;
    }

    public boolean isNodeOnLAN(NodeItem node) {
        LanDetectionResult lanDetectionResult = getValidAddressResult(node);
        return lanDetectionResult.LANIPAddress != null;
    }

    /**
     * On a cache miss the entry is stored before the probe runs, so another caller arriving during
     * the probe gets it with its address still null. On a hit the cached address is returned as
     * is, whatever its age.
     */
    private LanDetectionResult getValidAddressResult(NodeItem node) {
        Long key = node.getNodeId();
        LanDetectionResult lanDetectionResult = (LanDetectionResult)recentAddresses.get(key);
        if (lanDetectionResult == null) {
            lanDetectionResult = new LanDetectionResult(node.getNodeId());

            recentAddresses.put(key, lanDetectionResult);
            String ipAddress = useBroadcastToGetLocalIP(key);
            lanDetectionResult.update(ipAddress);
        }
        return lanDetectionResult;
    }
    
    /**
     * Returns the address string the node reports, or null when no socket is obtained or the reply
     * fails the checks below.
     */
    private String useBroadcastToGetLocalIP(Long nodeId) {
        StopWatch stopWatch = new StopWatch("LAN Detection");

        stopWatch.begin();

        // The Long node ID is narrowed to int, both for the connector and for the reply check
        // below.
        UDPSocketConnector udpSocketConnector = new UDPSocketConnector(20, (int) nodeId.longValue(), 1647, 5000);

        Socket socket = null;
        // Tries up to socketConnectorRetryCount times, setting that attempt's timeout first, and
        // stops at the first socket obtained.
        for (int retry = 0; retry < socketConnectorRetryCount; retry++) {
            udpSocketConnector.setTimeout(socketConnectorTimeouts[retry]);

            socket = udpSocketConnector.getSocket();

            if (socket != null) {
                break;
            }
        }

        if (socket == null) {
            stopWatch.end();
            return null;
        }

        DataInputStream dis = null;
        DataOutputStream dos = null;
        int command;
        int nodeID;
        try {
            dis = new DataInputStream(socket.getInputStream());
            dos = new DataOutputStream(socket.getOutputStream());

            // The reply must begin with the int 21 and then the same node ID that was asked for,
            // followed by a UTF string holding the address; any mismatch throws and the catch
            // returns null.
            command = dis.readInt();
            nodeID = dis.readInt();
            if (command != 21) {
                throw new Exception("Bad Command");
            } else if (nodeID != (int) nodeId.longValue()) {
                throw new Exception("Wrong node");
            }
            socket.getInetAddress();

            String ipStr = dis.readUTF();
            NasCommands.doClose(dis, dos);

            stopWatch.end();

            return ipStr;
        } catch (Exception e) {
            e.printStackTrace();
            return null;

        } finally {
            // Runs on every path, so streams and socket are closed here even after
            // NasCommands.doClose has already been called on success.
            try {
                dis.close();
                dos.close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

}
