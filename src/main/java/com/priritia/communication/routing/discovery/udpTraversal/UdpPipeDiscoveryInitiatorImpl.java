/*
 * Finds a working UDP path to a remote routing agent through a discovery server, in the manner of
 * NAT traversal. getMappedNetworkInfo drives the search. It first picks the local IPv4 address
 * whose probe the server answers fastest (findBestNIC), then on each attempt calls
 * attemptToGetMappedNetworkInfo. That method registers with a run of server ports, fetches the
 * server-observed bindings of both agents and passes them to verifyBindingInformation.
 * verifyBindingInformation tries the remote agent's WAN addresses, spraying nearby ports for
 * symmetric mappings, and runs the leader/follower handshake in verifyRemoteAddress over the
 * shared discoverPipe. Every stage reads one shared timePack list (start time, then timeout in
 * ms), so all retries draw on a single time budget; success is cached in netInfoMap and
 * confirmedNetInfo.
 */
package com.priritia.communication.routing.discovery.udpTraversal;

import com.priritia.communication.Message;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.pipe.UdpPipeImpl;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

public class UdpPipeDiscoveryInitiatorImpl extends UdpTraversalPipeDiscoveryInitiator {
    private static transient Logger log = LoggerFactory.getLogger(UdpPipeDiscoveryInitiatorImpl.class);

    /**
     * Caps the sends made by each sendInfoAndConfirmReceipt call and the run of silent rounds
     * verifyRemoteAddress tolerates. The tests are retries++ < 2, so at most two sends, and
     * failureCount > 2, so the third silent round in a row fails.
     */
    private static final int SENDRETRYLIMIT = 2;
    private static final int DISCOVERRETRYLIMIT = 3;
    /**
     * Number of extra ports verifyBindingInformation tries for each symmetric WAN entry after the
     * direct attempt on the reported port.
     */
    private static final int MAXPORTSTOSPRAY = 12;
    /**
     * Spray failures, summed over a whole verifyBindingInformation call, beyond which a spray with
     * a step above 1 restarts from the reported port with step 1.
     */
    private static final int MAXPORTSPRAYFAILURECOUNT = 4;
    /**
     * Time in ms that each sendAndWaitForResponse waits on the pipe for a reply.
     */
    private static final int WAITRESPONSETIMEMS = 1000;

    /**
     * Static, so across all instances only one at a time runs the port registration and
     * self-binding lookup in attemptToGetMappedNetworkInfo.
     */
    private static final Object sendInfoLock = new Object();
    /**
     * Static, held around each binding request's send-and-wait so only one such exchange is in
     * flight across all instances.
     */
    private static final Object getInfoLock = new Object();
    protected AtomicBoolean bestNICThreadStarted = new AtomicBoolean(false);
    /**
     * Touched only between checkOutReadQueue and returnReadQueue; readQueueAvailable is the
     * checkout flag, guarded by this object's monitor.
     */
    protected Vector readQueue = new Vector();
    protected boolean readQueueAvailable = true;
    /**
     * Last binding proven by the handshake. getBindingFromServer answers from it without asking
     * the server, and verifyBindingInformation re-tests it before searching.
     */
    protected UdpTraversalNetInfo confirmedNetInfo;
    protected Set verifiedHosts = new HashSet();
    protected boolean remoteDone = false;
    /**
     * Created in attemptToGetMappedNetworkInfo and reused, after reconnecting, by
     * verifyBindingInformation, which therefore needs it to be set first.
     */
    protected UdpPipeImpl discoverPipe;


    public UdpPipeDiscoveryInitiatorImpl(RoutingAgentId localRoutingAgentId,
                                         RoutingAgentId remoteRoutingAgentId,
                                         String serverHost,
                                         int serverPort,
                                         boolean isNonBlocking) {
        super(localRoutingAgentId, remoteRoutingAgentId, serverHost, serverPort, isNonBlocking);
        this.serverAddress = serverHost;
        this.serverPort = serverPort;
    }

    /**
     * Returns a uniformly random port in [startingPort, startingPort + portRange). The arithmetic
     * is done in long, so the sum cannot overflow int before the check. Example: start 5000, range
     * 100 and nextDouble 0.25 give 25 + 5000 = 5025. Because nextDouble stays below 1, 5100 is
     * never returned.
     */
    public static int pickPortNumberInRange(int startingPort, int portRange) {

        // get # port numbers in range
        long range = portRange;
        long lower_port = startingPort;
        long upper_port = lower_port + range;

        // A zero or negative portRange leaves no port to pick, so it is rejected here.
        if (lower_port >= upper_port) {
            throw new IllegalArgumentException("Lower limit ("
                    + lower_port
                    + ") must be lower than "
                    + "Upper limit ("
                    + upper_port
                    + ")");
        }
        Random generator = new Random();
        long fraction = (long) ((double) range * generator.nextDouble());
        long portNum = fraction + lower_port;

        if (DEBUG) {
            log.debug("[RandomPort] localport = " + portNum + ", " + lower_port + "<= range <" + upper_port);
        }
        return ((int) portNum);
    }


    public int getPipeType() {
        return 2;
    }

    /**
     * Blocks until the queue is free, marks it checked out and returns the shared Vector itself.
     * Interrupts are swallowed and the wait resumes. The caller must call returnReadQueue once
     * afterwards. The checkout is not reentrant: a thread that checks out twice without returning
     * blocks forever.
     */
    public synchronized Vector checkOutReadQueue() {
        while (!readQueueAvailable) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        readQueueAvailable = false;
        // Wakes any thread waiting in returnReadQueue for a checkout to exist.
        notifyAll();
        return readQueue;
    }

    /**
     * Waits while nothing is checked out, so calling it without a prior checkout blocks until some
     * thread checks the queue out. The notifyAll wakes threads blocked in checkOutReadQueue.
     */
    public synchronized void returnReadQueue() {
        while (readQueueAvailable) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        readQueueAvailable = true;
        notifyAll();
    }

    /**
     * Empties the queue under the checkout protocol so the clear cannot interleave with a
     * findDiscoveryPacket scan.
     */
    public void clearReadQueue() {
        Vector checkedOutPacketQueue = checkOutReadQueue();
        checkedOutPacketQueue.clear();
        returnReadQueue();
    }

    /**
     * Removes and returns the newest queued packet whose message type and transaction id both
     * match, or null when none does. Scanning from the end picks the most recently added match
     * among duplicates. Every element is cast to UdpTraversalDiscoveryPacket, so the queue must
     * hold only those.
     */
    public UdpTraversalDiscoveryPacket findDiscoveryPacket(int messageType, long transactionId) {
        UdpTraversalDiscoveryPacket discoveryPacket = null;

        // The returned Vector is the same readQueue field; the checkout only keeps other users out
        // while the scan runs.
        checkOutReadQueue();
        for (int i = readQueue.size() - 1; i >= 0; i--) {
            UdpTraversalDiscoveryPacket tmpPacket = (UdpTraversalDiscoveryPacket) readQueue.elementAt(i);
            if (tmpPacket.getMessageType() == messageType && tmpPacket.getTransactionId() == transactionId) {
                // Removing during the backwards loop is harmless because the loop breaks right
                // after.
                readQueue.remove(tmpPacket);
                discoveryPacket = tmpPacket;
                break;
            }
        }
        returnReadQueue();

        return discoveryPacket;
    }


    /**
     * Test hook. When PORTHOGTEST is set, it sleeps PORTHOGTESTWAITTIME and then moves the start
     * time in timePack forward by the same amount, so the pause is not charged against the
     * timeout. Example: start 10000 and a wait of 3000 give a new start of 13000.
     */
    public void waitForPortHog(List timePack) {
        if (PORTHOGTEST) {
            if (DEBUG) {
                log.debug("Port Hog Injection: waiting [" + PORTHOGTESTWAITTIME + "] ms...");
            }
            try {
                Thread.sleep(PORTHOGTESTWAITTIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            long startTime = ((Long) timePack.get(0)).longValue();
            timePack.set(0, new Long(startTime + PORTHOGTESTWAITTIME));
        }
    }


    /**
     * Picks the local IPv4 address whose NIC probe the discovery server answers fastest and stores
     * its pipe's socket address in socketAddress. Locking on bestNICFound and checking it first
     * makes concurrent callers run one search; a caller that waited returns at once if the winner
     * succeeded. If no address gets an answer, the flag stays false and the next call searches
     * again.
     */
    private void findBestNIC(String serverAddress, int serverPort) {
        synchronized (bestNICFound) {
            if (bestNICFound.get()) {
                return;
            }

            InetSocketAddress bestSocketAddress = null;

            try {

                long bestTime = -1;
                Enumeration nics = NetworkInterface.getNetworkInterfaces();
                while (nics.hasMoreElements()) {
                    NetworkInterface tmpNic = (NetworkInterface) nics.nextElement();
                    Enumeration tmpInetAddresses = tmpNic.getInetAddresses();
                    // The timer and the FINDBESTNICPERNICWAIT budget start once per interface, so
                    // all of that interface's addresses share one budget, and a slow first address
                    // leaves less time for the rest.
                    long currentWait = INITIALWAIT;
                    long startTime = System.currentTimeMillis();
                    long timeSinceFirstTransmission = 0;
                    long timeout = FINDBESTNICPERNICWAIT;
                    UdpPipeImpl tmpServerPipe = null;

                    while (tmpInetAddresses.hasMoreElements()) {
                        InetAddress tmpInetAddress = (InetAddress) tmpInetAddresses.nextElement();

                        if (!tmpInetAddress.isLoopbackAddress() && !(tmpInetAddress instanceof Inet6Address)) {
                            int localPort = getNextLocalPort(tmpInetAddress.getHostAddress());

                            UdpTraversalNetInfo netInfo = new UdpTraversalNetInfo
                                    (remoteRoutingAgentId, tmpInetAddress.getHostAddress(), localPort, serverAddress, serverPort);
                            tmpServerPipe = getPipe(serverAddress, serverPort, netInfo, true);

                            boolean receivedResponse = false;
                            long responseTime = -1;

                            // Sends a fresh probe, each with a new transaction id, until one
                            // answer decodes or the interface budget runs out. A send or decode
                            // failure abandons this address through break.
                            while (!receivedResponse && timeSinceFirstTransmission < timeout) {
                                UdpTraversalDiscoveryPacket requestPacket =
                                        new UdpTraversalDiscoveryPacket();
                                requestPacket.setMessageType(UdpTraversalDiscoveryPacket.NICPROBEREQUEST);
                                requestPacket.setSrcRoutingAgentId(localRoutingAgentId);
                                requestPacket.setRoutingAgentId(remoteRoutingAgentId);
                                requestPacket.setTransactionId
                                        (UdpTraversalDiscoveryPacket.buildTransactionId());
                                requestPacket.setWanInfo(serverAddress, serverPort);

                                try {
                                    if (DEBUG) {
                                        log.debug("RoutingAgent [" + localRoutingAgentId +
                                                "] sending NIC Probe to Discovery Server [" +
                                                serverAddress + ":" + serverPort +
                                                "] from IP [" + tmpInetAddress.getHostAddress() +
                                                ":" + localPort + "]");
                                    }

                                    Message message = UdpTraversalDiscoveryPacket.encodeMessage(requestPacket);
                                    tmpServerPipe.sendMessage(message);
                                } catch (Exception e) {
                                    log.error("Sending NIC Probe to Discovery Server Failed, server IP: " + serverAddress + ":" + serverPort, e);
                                    break;
                                }

                                // One read per probe. A null message counts as no answer, and the
                                // loop sends again.
                                Message message = tmpServerPipe.getNextMessage();
                                long rcvTime = System.currentTimeMillis();
                                UdpTraversalDiscoveryPacket responsePacket = null;

                                if (message != null) {
                                    try {
                                        responsePacket = UdpTraversalDiscoveryPacket.decodeMessage(message);
                                    } catch (Exception ex) {
                                        log.error("Failed to decode NIC probe response from server IP: " + serverAddress + ":" + serverPort, ex);
                                        break;
                                    }
                                }

                                if (responsePacket != null) {
                                    if (DEBUG) {
                                        log.debug("RESPONSE for [" + tmpInetAddress.getHostAddress() +
                                                "]: " + responsePacket);
                                    }
                                    receivedResponse = true;
                                    // Response time is measured from the start of this interface's
                                    // timer, not from the last probe, so needing retries makes an
                                    // address look slower. Example: timer at 1000 and answer at
                                    // 1350 give 350.
                                    responseTime = rcvTime - startTime;
                                    continue;
                                }


                                timeSinceFirstTransmission = System.currentTimeMillis() - startTime;

                                currentWait = currentWait * 2;
                                if (currentWait > MAXWAIT) {
                                    currentWait = MAXWAIT;
                                }

                                if (DEBUG) {
                                    log.debug("UNABLE TO FIND NIC PROBE RESPONSE: currentWait=" +
                                            currentWait +
                                            ", timeSinceFirstTransmission=" +
                                            timeSinceFirstTransmission +
                                            ", timeout=" + timeout);
                                }

                            }
                            // Keeps the address with the smallest response time; the first
                            // responder replaces the initial -1. On a tie the earlier address
                            // stays.
                            if (receivedResponse && responseTime > -1) {

                                if ((bestTime == -1) || responseTime < bestTime) {
                                    bestTime = responseTime;
                                    bestSocketAddress = tmpServerPipe.getSocketAddress();
                                }
                            }
                        }
                    }
                }

                if (bestSocketAddress != null) {

                    if (DEBUG) {
                        log.debug("Best DatagramSocket found=" +
                                bestSocketAddress.getAddress().getHostAddress() + ":" +
                                bestSocketAddress.getPort() + ", response time=" + bestTime);
                    }
                    socketAddress = bestSocketAddress;
                    // The flag is set only when at least one address answered.
                    bestNICFound.compareAndSet(false, true);
                }

            } catch (SocketException e) {
                // Raised by interface enumeration. The flag then stays false, and
                // getMappedNetworkInfo counts the attempt and may retry.
                log.error("", e);
            }
            log.info("(-) findBestNIC Thread finished -> bestNICFound = " + bestNICFound);
        }
    }


    /**
     * Returns the cached binding, or runs up to ATTEMPTCYCLES attempts within timeout ms, stopping
     * at the first non-null result or at shutdown. The cache is read and written under the
     * remoteRoutingAgentId field, not under destRoutingAgentId. Being synchronized, one instance
     * runs only one search at a time.
     */
    public synchronized UdpTraversalNetInfo getMappedNetworkInfo(RoutingAgentId destRoutingAgentId,
                                                                 String serverAddress,
                                                                 int serverPort,
                                                                 int timeout) {

        UdpTraversalNetInfo networkInfo = (UdpTraversalNetInfo) netInfoMap.get(remoteRoutingAgentId);
        if (networkInfo != null) {
            return networkInfo;
        }

        if (DEBUG) {
            log.debug("---> BEGIN find networkInfo: destRoutingAgentId=" + destRoutingAgentId +
                    ", serverAddress=" + serverAddress +
                    ", serverPort=" + serverPort +
                    ", timeout=" + timeout);
        }


        long startTime = System.currentTimeMillis();
        // Mutable pair passed through every stage: index 0 is the start time as a Long and index 1
        // the timeout as an Integer. Callees re-read it, so changes made deep in the call chain
        // take effect here.
        List timePack = new ArrayList();
        timePack.add(new Long(startTime));
        timePack.add(new Integer(timeout));
        int attempt = 0;
        long timeSinceFirstTransmission = 0;

        while (attempt < ATTEMPTCYCLES &&
                timeSinceFirstTransmission < timeout && networkInfo == null && !shutDown.get()) {
            // choose the best NIC
            if (!bestNICFound.get()) {
                // A failed NIC search uses up an attempt, so with no responsive address the loop
                // ends after ATTEMPTCYCLES searches or at the timeout.
                findBestNIC(serverAddress, serverPort);
                if (!bestNICFound.get()) {
                    timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
                    attempt++;
                    continue;
                }
            }
            // Each attempt uses a fresh block of server ports. Example: attempt 0 uses serverPort
            // and attempt 2 uses serverPort + 2 * PORTSREQUIREDPERCYCLE.
            int nextServerPort = serverPort + PORTSREQUIREDPERCYCLE * attempt;
            if (DEBUG) {
                log.debug("destRoutingAgentId=" + destRoutingAgentId +
                        ", serverAddress=" + serverAddress +
                        ", nextServerPort=" + nextServerPort +
                        ";timePack=" + timePack);
            }
            networkInfo = attemptToGetMappedNetworkInfo(destRoutingAgentId, serverAddress, nextServerPort, timePack);
            // The start time is re-read because the attempt may have moved it forward in timePack
            // (see waitForPortHog), which extends the overall budget by the same amount.
            startTime = ((Long) timePack.get(0)).longValue();
            timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
            attempt++;
        }

        if (DEBUG) {
            log.debug("---> END UdpTraversalPipeDiscoveryInitiator::getMappedNetworkInfo() " +
                    "networkInfo=" + networkInfo);
        }
        if (networkInfo != null) {
            netInfoMap.put(remoteRoutingAgentId, networkInfo);
        }

        return networkInfo;
    }

    /**
     * Sends one packet of type outMsgType, carrying address and port as its WAN info, and waits
     * for any reply while the timePack budget lasts. Every try reuses the same packet and
     * transaction id. When pipe is null, a pipe is looked up by address with the connect flag;
     * otherwise the given pipe is used. Returns the first decoded reply, or null. A call made
     * after the budget is spent sends nothing.
     */
    public UdpTraversalDiscoveryPacket sendInfoAndConfirmReceipt(int outMsgType,
                                                                 String address,
                                                                 int port,
                                                                 List timePack,
                                                                 boolean connect,
                                                                 UdpPipeImpl pipe,
                                                                 boolean matchRequest) {
        boolean receivedResponse = false;
        long startTime = ((Long) timePack.get(0)).longValue();
        int timeout = ((Integer) timePack.get(1)).intValue();
        long timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
        UdpTraversalDiscoveryPacket responsePacket = null;

        UdpTraversalDiscoveryPacket outPacket = new UdpTraversalDiscoveryPacket();

        outPacket.setMessageType(outMsgType);
        outPacket.setSrcRoutingAgentId(localRoutingAgentId);
        outPacket.setRoutingAgentId(remoteRoutingAgentId);
        outPacket.setTransactionId(UdpTraversalDiscoveryPacket.buildTransactionId());
        outPacket.setWanInfo(address, port);

        // send the packet and retry a limited number of times until a response arrives
        int retries = 0;
        // retries++ < SENDRETRYLIMIT admits retries 0 and 1, so the packet goes out at most twice,
        // and each try waits up to WAITRESPONSETIMEMS.
        while (!receivedResponse &&
                retries++ < SENDRETRYLIMIT &&
                (timeSinceFirstTransmission < timeout)) {

            if (pipe == null) {
                responsePacket = sendAndWaitForResponse(outPacket, address, port, connect, matchRequest);
            } else {
                responsePacket = sendAndWaitForResponse(outPacket, address, port, pipe, matchRequest);
            }

            if (responsePacket != null) {
                if (DEBUG) {
                    log.debug("$$$$$ RESPONSE: " + responsePacket);
                }
                receivedResponse = true;
                continue;
            }

            if (DEBUG) {
                log.debug("$$$$$ NO RESPONSE RECEIVED - RETRYING");
            }
            timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
        }
        return responsePacket;
    }

    /**
     * Builds the same kind of packet as sendInfoAndConfirmReceipt but sends it once through the
     * given pipe without waiting; send errors are only logged.
     */
    public void sendInfo(int outMsgType, String address, int port, UdpPipeImpl pipe) {

        UdpTraversalDiscoveryPacket outPacket = new UdpTraversalDiscoveryPacket();

        outPacket.setMessageType(outMsgType);
        outPacket.setSrcRoutingAgentId(localRoutingAgentId);
        outPacket.setRoutingAgentId(remoteRoutingAgentId);
        outPacket.setTransactionId(UdpTraversalDiscoveryPacket.buildTransactionId());
        outPacket.setWanInfo(address, port);

        sendNoWait(outPacket, address, port, pipe);

    }

    /**
     * Asks the discovery server for the binding of lookingForRoutingAgentId. The request is
     * retried every 2 s until a reply of type 31 with status 100 arrives, time runs out or
     * shutdown is set. Once confirmedNetInfo is set, a packet built from it is returned for any
     * requested id and the server is not contacted. Otherwise the returned packet is an accepted
     * one, or null.
     */
    public UdpTraversalDiscoveryPacket getBindingFromServer(RoutingAgentId lookingForRoutingAgentId,
                                                            String serverAddress,
                                                            int serverPort,
                                                            List timePack,
                                                            UdpPipeImpl pipe) {

        UdpTraversalDiscoveryPacket responsePacket = null;

        if (confirmedNetInfo != null) {
            responsePacket = new UdpTraversalDiscoveryPacket(confirmedNetInfo);
            if (DEBUG) {
                logBindingInfo(responsePacket);
            }
            return responsePacket;
        }

        UdpTraversalDiscoveryPacket requestPacket =
                new UdpTraversalDiscoveryPacket();

        requestPacket.setMessageType(UdpTraversalDiscoveryPacket.GETBINDINGINFO);
        requestPacket.setSrcRoutingAgentId(localRoutingAgentId);
        requestPacket.setRoutingAgentId(lookingForRoutingAgentId);
        requestPacket.setWanInfo(serverAddress, serverPort);

        long startTime = ((Long) timePack.get(0)).longValue();
        int timeout = ((Integer) timePack.get(1)).intValue();
        long timeSinceFirstTransmission = System.currentTimeMillis() - startTime;

        // Built once before the loop, so every resend of this request carries the same transaction
        // id.
        long reqTransId = UdpTraversalDiscoveryPacket.buildTransactionId();

        requestPacket.setTransactionId(reqTransId);

        /**
         * Ask the Server for the bind info of the requested RoutingAgent
         * We are sending a request to the server and the server will send us the response!
         */
        boolean receivedResponse = false;
        while (!receivedResponse && (timeSinceFirstTransmission < timeout) && !shutDown.get()) {

            try {
                if (DEBUG) {
                    log.debug("$$$$$$ RoutingAgent [" + localRoutingAgentId +
                            "] sending bind info request to Discovery Server [" +
                            serverAddress + ":" + serverPort +
                            "] for RoutingAgent [" + lookingForRoutingAgentId + "]");
                }
                synchronized (getInfoLock) {
                    responsePacket = sendAndWaitForResponse(requestPacket, serverAddress, serverPort, pipe, true);
                }
            } catch (Exception e) {
                // The exception is printed and the loop carries on, so a failed exchange only
                // costs a retry.
                e.printStackTrace();
            }

            if (responsePacket != null) {
                // A reply of another type is logged and retried. A binding reply whose status is
                // not SUCCESS is retried without logging.
                if (responsePacket.getMessageType() != UdpTraversalDiscoveryPacket.BINDINGINFORESPONSE) {
                    log.error("RECEIVED WRONG TYPE OF RESPONSE, expected: " + UdpTraversalDiscoveryPacket.BINDINGINFORESPONSE
                            + ", received: " + responsePacket.getMessageType());
                } else if (responsePacket.getStatus() == UdpTraversalDiscoveryPacket.SUCCESS) {
                    if (DEBUG) {
                        logBindingInfo(responsePacket);
                    }
                    receivedResponse = true;
                }
            }

            if (!receivedResponse) {
                try {
                    // This 2 s pause comes after a failed round, on top of the 1000 ms reply wait
                    // in sendAndWaitForResponse. Example: with a 10000 ms budget and no answers,
                    // rounds start about every 3 s, so about four requests go out.
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                }

                timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
                if (responsePacket == null) {
                    log.info("Timeout while waiting for Binding Info Response : timeSinceFirstTransmission=" +
                            timeSinceFirstTransmission + ", timeout=" + timeout);
                } else {
                    log.info("Waiting for Binding Info Response for RAID: " + lookingForRoutingAgentId + " timeSinceFirstTransmission=" +
                            timeSinceFirstTransmission + ", timeout=" + timeout);
                }
            }
        }

        // A packet of the wrong type or status is never returned, even when responsePacket still
        // holds one at timeout.
        return receivedResponse ? responsePacket : null;
    }

    /**
     * One discovery attempt against serverPort and the ports after it. It registers with each
     * discovery port, asks for both agents' server-observed bindings and runs the handshake.
     * Returns null when either binding is missing, when both report the same address, or when
     * verification fails. On success the result also becomes confirmedNetInfo.
     */
    public UdpTraversalNetInfo attemptToGetMappedNetworkInfo(RoutingAgentId destinationRoutingAgentId,
                                                             String serverAddress,
                                                             int serverPort,
                                                             List timePack) {
        UdpTraversalNetInfo networkInfo = null;
        long startTime = ((Long) timePack.get(0)).longValue();
        int timeout = ((Integer) timePack.get(1)).intValue();
        long timeSinceFirstTransmission = System.currentTimeMillis() - startTime;

        //------------------------------------------------
        // Get bind info for ourselves and destination
        //------------------------------------------------

        UdpTraversalDiscoveryPacket selfInfo = null;
        UdpTraversalDiscoveryPacket destInfo = null;

        int i = 0;

        // Under the static sendInfoLock, one pipe is created and re-pointed at each of the
        // DISCOVERPORTS ports in turn. The loop index doubles as the message type. Example: with
        // serverPort 7000, type 0 goes to 7000 and type 1 to 7001.
        synchronized (sendInfoLock) {
            // send our info to each of the Discovery Server ports

            discoverPipe = getPipe(serverAddress, serverPort, true);
            // The loop stops early on shutdown. The replies are discarded; each call is used only
            // to deliver one registration with its retries.
            for (i = 0; i < DISCOVERPORTS && !shutDown.get(); i++) {
                // The pipe is pointed at the port about to be used.
                reconnectPipe(discoverPipe, serverAddress, serverPort + i);
                sendInfoAndConfirmReceipt
                        (i,
                                serverAddress,
                                serverPort + i,
                                timePack,
                                true,
                                discoverPipe,
                                true);

                try {
                    // Each of these pauses adds 500 ms to the elapsed time charged against the
                    // shared timeout.
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                }

            }

            // The pipe is pointed back at the main server port for the binding requests.
            reconnectPipe(discoverPipe, serverAddress, serverPort);

            // get our own bind info (what the server sees)
            selfInfo = getBindingFromServer
                    (localRoutingAgentId,
                            serverAddress,
                            serverPort,
                            timePack,
                            discoverPipe);


        }

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
        }

        startTime = ((Long) timePack.get(0)).longValue();
        timeSinceFirstTransmission = System.currentTimeMillis() - startTime;

        if (DEBUG) {
            log.debug("AFTER SENDING PARTS: timeSinceFirstTransmission=" +
                    timeSinceFirstTransmission + ",timeout=" + timeout);
        }

        // Runs outside sendInfoLock. Like the self lookup, it yields a packet built from
        // confirmedNetInfo, without asking the server, when a binding is already confirmed.
        destInfo = getBindingFromServer
                (destinationRoutingAgentId,
                        serverAddress,
                        serverPort,
                        timePack,
                        discoverPipe);

        // When both agents appear to the server at the same address, the attempt returns null
        // without a handshake; the comparison ignores case.
        if (selfInfo != null && destInfo != null
                && selfInfo.getAddress().equalsIgnoreCase(destInfo.getAddress())) {
            return null;
        }

        startTime = ((Long) timePack.get(0)).longValue();
        timeSinceFirstTransmission = System.currentTimeMillis() - startTime;

        if (DEBUG) {
            log.debug("AFTER RECEIVING BINDING INFOs: timeSinceFirstTransmission=" +
                    timeSinceFirstTransmission + ", timeout=" + timeout);
        }

        if (PORTHOGTEST) {
            waitForPortHog(timePack);
        }

        if (selfInfo != null && destInfo != null) {
            int retries = 0;

            //-----------------------------------------------------
            // We now have info about both sides, on to introduction
            //-----------------------------------------------------

            networkInfo =
                    verifyBindingInformation(serverAddress,
                            serverPort,
                            selfInfo,
                            destInfo,
                            timePack);

            startTime = ((Long) timePack.get(0)).longValue();
            timeSinceFirstTransmission = System.currentTimeMillis() - startTime;

            if (DEBUG) {
                log.debug("AFTER VERIFYING BINDING INFO: timeSinceFirstTransmission=" +
                        timeSinceFirstTransmission + ", timeout" + timeout);
            }

            if (DEBUG) {
                log.debug("---> UdpTraversalPipeDiscoveryInitiator::getMappedNetworkInfo() " +
                        "networkInfo=" + networkInfo);
            }

            // The binding is stamped with the current time as its last check and becomes
            // confirmedNetInfo, which later binding lookups return directly.
            if (networkInfo != null) {
                networkInfo.setLastCheckTimeStamp(System.currentTimeMillis());
                confirmedNetInfo = networkInfo;
            }

            // restore the original timeout in the time pack
            timePack.set(1, new Integer(timeout));
        }

        return networkInfo;
    }

    /**
     * Stamps the packet with the local source address and port. These come from the pipe's socket
     * address or, when that is null, from the socketAddress chosen by findBestNIC; if both are
     * null the fields stay unset. It then sends, waits up to WAITRESPONSETIMEMS and passes
     * matchRequest through to the pipe. Returns the decoded reply, or null on a send failure or no
     * reply.
     */
    protected UdpTraversalDiscoveryPacket sendAndWaitForResponse(UdpTraversalDiscoveryPacket outPacket,
                                                                 String address, int port,
                                                                 UdpPipeImpl pipe,
                                                                 boolean matchRequest) {

        // The debug text dereferences the pipe's socket address, so it is wrapped to keep a
        // logging failure from stopping the send.
        if (DEBUG) {
            try {
                log.debug("$$$$$$ ----> sendAndWaitForResponse Message=" + outPacket.toString() +
                        ", Source Address [" +
                        pipe.getSocketAddress().getAddress().getHostAddress() +
                        ":" + pipe.getSocketAddress().getPort() + "]" +
                        ", Target Address [" + address + ":" + port + "]");
            } catch (Exception ex) {
                log.error("$$$$$$ ----> sendAndWaitForResponse Message" +
                        ", exception during log message creation:" + ex.getMessage(), ex);
            }
        }

        InetSocketAddress pipeSocketAddress = pipe.getSocketAddress();
        if (pipeSocketAddress == null) {
            pipeSocketAddress = socketAddress;
        }

        if (pipeSocketAddress != null) {
            outPacket.setLocalSrcAddress
                    (pipeSocketAddress.getAddress().getHostAddress());
            outPacket.setLocalSrcPort(pipeSocketAddress.getPort());
        }

        Message message = null;
        try {
            message = UdpTraversalDiscoveryPacket.encodeMessage(outPacket);
            message = pipe.sendMessageAndWaitResponse(message, WAITRESPONSETIMEMS, matchRequest);
        } catch (Exception e) {
            log.error("Send exception, IP: " + address + ":" + port, e);
            e.printStackTrace();
            return null;
        }

        if (message == null) {
            return null;
        }

        UdpTraversalDiscoveryPacket responsePkt = UdpTraversalDiscoveryPacket.decodeMessage(message);

        return responsePkt;
    }

    /**
     * Obtains the pipe with getPipe(address, port, connect) and delegates to the pipe-taking form.
     */
    protected UdpTraversalDiscoveryPacket sendAndWaitForResponse(UdpTraversalDiscoveryPacket outPacket,
                                                                 String address,
                                                                 int port,
                                                                 boolean connect,
                                                                 boolean matchRequest) {
        UdpPipeImpl pipe = getPipe(address, port, connect);

        return sendAndWaitForResponse(outPacket, address, port, pipe, matchRequest);
    }

    /**
     * Reads one message from the pipe for address and port and decodes it; returns null when
     * nothing was read.
     */
    protected UdpTraversalDiscoveryPacket getNextMessage
            (String address, int port, boolean connect) {
        UdpPipeImpl pipe = getPipe(address, port, connect);

        Message message = pipe.getNextMessage();

        UdpTraversalDiscoveryPacket responsePkt = null;

        if (message != null) {
            responsePkt = UdpTraversalDiscoveryPacket.decodeMessage(message);
        }

        return responsePkt;
    }

    /**
     * Uses the same source stamping as sendAndWaitForResponse, then sends once with no wait.
     * Failures are logged, never thrown, so callers cannot tell whether the packet left.
     */
    private void sendNoWait(UdpTraversalDiscoveryPacket outPacket,
                            String address, int port, UdpPipeImpl pipe) {
        if (DEBUG) {
            log.debug("$$$$$$ ----> sendNoWait Message=" + outPacket.toString() +
                    ", Source Address [" +
                    pipe.getSocketAddress().getAddress().getHostAddress() +
                    ":" + pipe.getSocketAddress().getPort() + "]" +
                    ", Target Address [" + address + ":" + port + "]");
        }

        InetSocketAddress pipeSocketAddress = pipe.getSocketAddress();
        if (pipeSocketAddress == null) {
            pipeSocketAddress = socketAddress;
        }

        if (pipeSocketAddress != null) {
            outPacket.setLocalSrcAddress
                    (pipeSocketAddress.getAddress().getHostAddress());
            outPacket.setLocalSrcPort(pipeSocketAddress.getPort());
        }

        try {
            Message message = UdpTraversalDiscoveryPacket.encodeMessage(outPacket);
            pipe.sendMessage(message);
        } catch (Exception e) {
            log.error("Send exception, IP: " + address + ":" + port, e);
            e.printStackTrace();
        }
    }


    private void sendNoWait(UdpTraversalDiscoveryPacket outPacket,
                            String address, int port, boolean connect) {

        UdpPipeImpl pipe = getPipe(address, port, connect);
        sendNoWait(outPacket, address, port, pipe);
    }

    /**
     * Runs the handshake with remoteHost:remotePort over pipe and returns true once this side has
     * finished its part. type holds the last reply type and picks what to send next. The leader
     * sends VERIFYREQUEST, answers VERIFYRESPONSE with VERIFYRESPONSEACK, and is done when that
     * ack comes back. The follower pings, answers VERIFYREQUEST with VERIFYRESPONSE, and on
     * VERIFYRESPONSEACK sends one last ack without waiting. Ends unconfirmed after too many silent
     * rounds, at the timeout or at shutdown.
     */
    protected boolean verifyRemoteAddress(String remoteHost, int remotePort,
                                          List timePack,
                                          boolean amLeader,
                                          UdpPipeImpl pipe) {
        boolean confirmed = false;
        boolean failed = false;

        //----------------------------------------------------------
        // Leader/follower handshake: ping, verify request,
        // verify response, verify response ack
        //----------------------------------------------------------

        long startTime = ((Long) timePack.get(0)).longValue();
        int timeout = ((Integer) timePack.get(1)).intValue();
        long timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
        int failureCount = 0;

        int type = UdpTraversalDiscoveryPacket.STARTVERIFY;  // initial value to start the handshake

        while (!confirmed && !failed && (timeSinceFirstTransmission < timeout) && !shutDown.get()) {
            // Reset each round, so the checks after the switch see only what this round's send
            // brought back.
            UdpTraversalDiscoveryPacket responsePacket = null;
            //---------------------------
            // send client and listen
            //---------------------------

            switch (type) {
                case UdpTraversalDiscoveryPacket.STARTVERIFY:
                    if (amLeader) {
                        log.info(">>>>>> LEADER SENDING VERIFY REQUEST TO: " +
                                remoteHost + ":" + remotePort);
                        responsePacket = sendInfoAndConfirmReceipt
                                (UdpTraversalDiscoveryPacket.VERIFYREQUEST, remoteHost, remotePort, timePack, true, pipe, false);
                    } else { //FOLLOWER
                        log.info(">>>>>> FOLLOWER SENDING PING REQUEST TO: " +
                                remoteHost + ":" + remotePort);
                        responsePacket = sendInfoAndConfirmReceipt
                                (UdpTraversalDiscoveryPacket.PINGREQUEST, remoteHost, remotePort, timePack, true, pipe, false);
                    }
                    break;

                case UdpTraversalDiscoveryPacket.VERIFYREQUEST: // FOLLOWER
                    if (responsePacket != null) {
                        log.info("<<<<<< FOLLOWER RECEIVED VERIFY REQUEST");
                    }
                    // Verify Request Received
                    // Send a response to confirm
                    log.info(">>>>>> FOLLOWER SENDING VERIFY RESPONSE TO: " +
                            remoteHost + ":" + remotePort);
                    responsePacket = sendInfoAndConfirmReceipt
                            (UdpTraversalDiscoveryPacket.VERIFYRESPONSE, remoteHost, remotePort, timePack, true, pipe, false);
                    break;

                case UdpTraversalDiscoveryPacket.VERIFYRESPONSE: // LEADER
                    if (responsePacket != null) {
                        log.info("<<<<<< LEADER RECEIVED VERIFY RESPONSE");
                    }
                    log.info(">>>>>> LEADER SENDING VERIFY RESPONSE ACK TO: " +
                            remoteHost + ":" + remotePort);
                    // Verify Response Received
                    // Send a response to ack response
                    responsePacket = sendInfoAndConfirmReceipt
                            (UdpTraversalDiscoveryPacket.VERIFYRESPONSEACK, remoteHost, remotePort, timePack, true, pipe, false);
                    if (responsePacket != null && responsePacket.getMessageType() == UdpTraversalDiscoveryPacket.VERIFYRESPONSEACK) {
                        // Verification Ack Received - SUCCESS!!
                        log.info("<<<<<< LEADER RECEIVED VERIFY RESPONSE ACK BACK, DONE!!!");
                        confirmed = true;
                    }
                    break;

                case UdpTraversalDiscoveryPacket.VERIFYRESPONSEACK: // FOLLOWER
                    // Ack Received - Success!!!
                    if (responsePacket != null) {
                        log.info("<<<<<< FOLLOWER RECEIVED VERIFY RESPONSE ACK");
                    }
                    log.info(">>>>>> FOLLOWER SENDING VERIFY RESPONSE ACK BACK");
                    sendInfo(UdpTraversalDiscoveryPacket.VERIFYRESPONSEACK, remoteHost, remotePort, pipe);
                    log.info(">>>>>> FOLLOWER DONE!!!");
                    confirmed = true; // I'm done sending
                    break;

                // A ping reaching the leader prompts a new verify request. The follower sends
                // nothing in this case, so the round counts as one without a reply.
                case UdpTraversalDiscoveryPacket.PINGREQUEST:
                    if (amLeader) {
                        log.info("<<<<<< LEADER RECEIVED PING FROM FOLLOWER");
                        log.info(">>>>>> LEADER SENDING VERIFY REQUEST TO: " +
                                remoteHost + ":" + remotePort);
                        responsePacket = sendInfoAndConfirmReceipt
                                (UdpTraversalDiscoveryPacket.VERIFYREQUEST, remoteHost, remotePort, timePack, true, pipe, false);
                    } else { //FOLLOWER
                        //Ignore
                        log.info("<<<<<< FOLLOWER RECEIVED PING FROM LEADER");
                    }
                    break;

                // Any other reply type sends nothing and counts as a silent round.
                default:
                    if (amLeader) {
                        log.error("<<<<<< LEADER RECEIVED UNEXPECTED DISCOVERY PACKET TYPE: " + type + "!!!!");
                    } else {
                        log.error("<<<<<< FOLLOWER RECEIVED UNEXPECTED DISCOVERY PACKET TYPE: " + type + "!!!!");
                    }
                    break;
            }

            if (!confirmed && responsePacket != null) {
                // Something happened! Reset failure count and type
                failureCount = 0;
                // The reply's type becomes the next state. On a silent round type is kept, so the
                // same message is sent again next round.
                type = responsePacket.getMessageType();
            }

            //---------------------------
            // Keep track of failures
            // check the timeout
            //---------------------------

            if (responsePacket == null) {
                // Counts consecutive silent rounds, since any reply resets it to zero. With
                // SENDRETRYLIMIT 2, the third silent round in a row sets failed. Each round may
                // itself cost two sends of up to 1000 ms each.
                failureCount++;
                if (failureCount > SENDRETRYLIMIT) {
                    failed = true;
                    log.info("****** NO RESPONSE ***");
                    continue;
                }
            }

            timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
        }

        return confirmed;
    }

    /**
     * Finds a remote address and port on which the handshake succeeds and returns it as net info
     * for destInfo's agent, also storing it in confirmedNetInfo. Returns null, with
     * confirmedNetInfo cleared, on timeout or shutdown. An existing confirmed binding for the same
     * agent is re-tested first. Otherwise each WAN entry of destInfo is tried, with a port spray
     * for symmetric entries, repeating over the list until success or timeout. Needs discoverPipe
     * to be set.
     */
    public UdpTraversalNetInfo verifyBindingInformation(String serverAddress,
                                                        int serverPort,
                                                        UdpTraversalDiscoveryPacket selfInfo,
                                                        UdpTraversalDiscoveryPacket destInfo,
                                                        List timePack) {
        UdpTraversalNetInfo verifiedBinding = null;
        RoutingAgentId destRoutingAgentId = destInfo.getRoutingAgentId();
        // Both agents compare the same pair of names, so when the names differ exactly one side
        // leads; with equal names both act as followers.
        RoutingAgentId selfRoutingAgentId = selfInfo.getRoutingAgentId();

        // the side with the greater name is the leader
        boolean amLeader = selfRoutingAgentId.getName().compareTo(destRoutingAgentId.getName()) > 0;

        long startTime = ((Long) timePack.get(0)).longValue();
        int timeout = ((Integer) timePack.get(1)).intValue();
        long timeSinceFirstTransmission = System.currentTimeMillis() - startTime;

        UdpPipeImpl verifyPipe = discoverPipe;

        verifyPipe.resetCounters();

        // A confirmed binding for this destination gets the handshake rerun on it and is returned
        // unchanged on success. A failure with time left falls through to a full search; a failure
        // past the timeout returns null.
        if (confirmedNetInfo != null && confirmedNetInfo.getRoutingAgentId().equals(destInfo.getRoutingAgentId())) {
            // This is already done so verify that it still works
            String remoteHost = confirmedNetInfo.getAddress();
            int remotePort = confirmedNetInfo.getPort();


            reconnectPipe(verifyPipe, remoteHost, remotePort);
            boolean success = verifyRemoteAddress(remoteHost, remotePort, timePack, amLeader, verifyPipe);
            if (success == true) {
                return confirmedNetInfo;
            }

            timeSinceFirstTransmission = System.currentTimeMillis() - startTime;
            if (timeSinceFirstTransmission > timeout) {
                confirmedNetInfo = null;
                return null;
            }

        }

        // Cleared so that a failed search leaves no binding behind; it is set again only after a
        // successful handshake.
        confirmedNetInfo = null;

        // Declared outside both loops, so spray failures add up across all WAN entries and passes;
        // once past MAXPORTSPRAYFAILURECOUNT, any spray with a step above 1 restarts at step 1.
        int failureCount = 0;

        boolean confirmed = false;

        // Each pass walks destInfo's WAN list again until a handshake succeeds, time runs out or
        // shutdown is set.
        while (!confirmed && timeSinceFirstTransmission < timeout && !shutDown.get()) {

            List wanInfos = destInfo.getWanInfos();
            Iterator iter = wanInfos.iterator();

            while (iter.hasNext() && !confirmed &&
                    (timeSinceFirstTransmission < timeout) && !shutDown.get()) {
                UdpTraversalWANInfo destWanInfo = (UdpTraversalWANInfo) iter.next();

                String destHost = destWanInfo.getAddress();
                int destPort = destWanInfo.getPort();

                int destIncSize = 1;

                log.info("$$$$$ ATTEMPTING CONNECT to remote host: " + destHost +
                        "  port: " + destPort);
                reconnectPipe(verifyPipe, destHost, destPort);

                confirmed = verifyRemoteAddress(destHost, destPort, timePack, amLeader, verifyPipe);

                timeSinceFirstTransmission =
                        System.currentTimeMillis() - startTime;

                // For a symmetric mapping, the port the server saw may differ from the one used
                // toward this agent, so the following ports are tried. The step is the reported
                // increment when the mapping is incremental, otherwise 1.
                if (!confirmed && destWanInfo.isSymmetric() &&
                        (timeSinceFirstTransmission < timeout)) {

                    if (destWanInfo.isIncremental()) {
                        destIncSize = destWanInfo.getIncSize();
                    }

                    int startPort = destPort;
                    log.info("$$$$$ ATTEMPTING PORT SPRAY to remote host: " +
                            destHost + " starting port:" +
                            (startPort + destIncSize));
                    for (int p = 0; p < MAXPORTSTOSPRAY &&
                            !confirmed &&
                            (timeSinceFirstTransmission < timeout) && !shutDown.get(); p++) {

                        // Restart rule, example: port 40000 with increment 4 tries 40004, 40008,
                        // 40012, 40016 and 40020. After those five failures failureCount is 5, so
                        // at p = 5 the spray restarts: this iteration tries 40001 and up to 11
                        // more ports follow. Failures from earlier entries count too, so a restart
                        // can come sooner.
                        if (failureCount > MAXPORTSPRAYFAILURECOUNT &&
                                destIncSize > 1) {
                            log.info("$$$$$ PORT SPRAY FAILED " +
                                    "WITH CURRENT INCREMENT, " +
                                    "STARTING OVER WITH INCREMENT = 1");
                            // start over from the first port with increment 1
                            p = 0;
                            destIncSize = 1;
                            destPort = startPort;
                        }

                        destPort += destIncSize;

                        reconnectPipe(verifyPipe, destHost, destPort);
                        confirmed =
                                verifyRemoteAddress(destHost, destPort, timePack,
                                        amLeader, verifyPipe);
                        if (!confirmed) {
                            failureCount++;
                        }
                        timeSinceFirstTransmission =
                                System.currentTimeMillis() - startTime;
                    }
                }

                // The binding records the port that succeeded, which after a spray is the last
                // sprayed port rather than the reported one.
                if (confirmed) {
                    verifiedBinding = new UdpTraversalNetInfo
                            (destRoutingAgentId,
                                    destHost, destPort,
                                    serverAddress, serverPort);
                } else {
                    // On failure the entry keeps the last port tried and the step in use, so a
                    // later pass that reads this entry again continues from there.
                    destWanInfo.setPort(destPort);
                    destWanInfo.setIncSize(destIncSize);
                }
            }
        }

        if (verifiedBinding != null) {
            log.info("$$$$$ CONNECTED TO Routing Agent: " +
                    destRoutingAgentId.getName() +
                    " remote host: " +
                    verifiedBinding.getAddress() + ":" +
                    verifiedBinding.getPort());
            confirmedNetInfo = verifiedBinding;
        } else {
            log.info("$$$$$ TIMEOUT, FAILED to connect to Routing Agent: " +
                    destRoutingAgentId.getName());
        }
        return verifiedBinding;
    }

    /**
     * Builds one info line with the agent id and, for each WAN entry, its address, port, symmetric
     * and incremental flags and step size.
     */
    private void logBindingInfo(UdpTraversalDiscoveryPacket responsePacket) {
        StringBuffer msg = new StringBuffer();
        msg.append("XXXXXXXXXX Binding info for RoutingAgent [" +
                responsePacket.getRoutingAgentId() + "]");

        List wanInfos = responsePacket.getWanInfos();
        for (int i = 0; i < wanInfos.size(); i++) {
            UdpTraversalWANInfo tmpWANInfo = (UdpTraversalWANInfo) wanInfos.get(i);
            msg.append(" [" + tmpWANInfo.getAddress() + ":" +
                    tmpWANInfo.getPort() + "]");
            boolean symmetric = tmpWANInfo.isSymmetric();

            msg.append(" symm=" + symmetric + ", inc=" +
                    tmpWANInfo.isIncremental() + ", incSize=" +
                    tmpWANInfo.getIncSize() + "]");
        }
        msg.append(" found in UPDATE map");
        log.info(msg.toString());
    }

}
