/*
 * Builds UDP pipes to a remote routing agent. createPipe asks a subclass for mapped network info,
 * takes the first WAN address and calls getPipe, which either reuses a pipe already keyed by
 * "address:port" or creates a blocking or non-blocking pipe. Two concurrent maps, pipeLookup (key
 * to reference-counted OpenedPipe) and pipeKeyLookup (pipe hash code to key), are changed together
 * under udpPipeLock by getPipe, closePipe, reconnectPipe and destroyAllPipes. Each instance
 * registers in a static table by remote agent name so the static shutDown methods can set its
 * flag, and its next createPipe then destroys all of its pipes.
 */
package com.priritia.communication.routing.discovery.udpTraversal;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.PipeDiscoveryInitiatorImpl;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.routing.pipe.PipeListener;
import com.priritia.communication.routing.pipe.UdpPipeImpl;
import com.priritia.communication.routing.pipe.udpTraversal.BlockingUdpPipeImpl;
import com.priritia.communication.routing.pipe.udpTraversal.UdpTraversalPipe;
import com.priritia.communication.util.AvailableUdpPortFinder;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * UdpTraversal implementation of PipeDiscoveryInitiatorImpl,
 * this class allows the allocating of a UdpTraversalPipe.
 *  
 */
public abstract class UdpTraversalPipeDiscoveryInitiator extends PipeDiscoveryInitiatorImpl {

    protected final static String GENERALDEBUG = ResourceUtilities.getResourceString("udpTraversal", "GeneralDebug").trim();

    protected final static String MONITORDEBUG = ResourceUtilities.getResourceString("udpTraversal", "MonitorDebug").trim();

    protected final static String ERRORLOGGING = ResourceUtilities.getResourceString("udpTraversal", "ErrorLogging").trim();

    protected final static int MAXIMUMDATALENGTH = ResourceUtilities.getResourceInt("udpTraversal", "MaximumDataLength");

    protected final static int READTIMEOUT = ResourceUtilities.getResourceInt("udpTraversal", "ReadTimeout");

    protected final static int INITIALWAIT = ResourceUtilities.getResourceInt("udpTraversal", "InitialWait");

    protected final static int MAXWAIT = ResourceUtilities.getResourceInt("udpTraversal", "MaxWait");

    protected final static int MONITORWAIT = ResourceUtilities.getResourceInt("udpTraversal", "MonitorWait");

    protected final static String PORTHOGTESTSTR = ResourceUtilities.getResourceString("udpTraversal", "PortHogTest").trim();

    /**
     * True only when the resource string equals "true" ignoring case; any other text gives false.
     */
    protected final static boolean PORTHOGTEST = Boolean.TRUE.toString().equalsIgnoreCase(PORTHOGTESTSTR);

    protected final static int PORTHOGTESTWAITTIME = ResourceUtilities.getResourceInt("udpTraversal", "PortHogTestWaitTime");

    protected final static int ATTEMPTCYCLES = ResourceUtilities.getResourceInt("udpTraversal", "AttemptCycles");

    protected final static int DISCOVERPORTS = ResourceUtilities.getResourceInt("udpTraversal", "DiscoverPorts");

    protected final static int RETRYPORTS = ResourceUtilities.getResourceInt("udpTraversal", "RetryPorts");

    private final static String routingAgentIdFileName = ResourceUtilities.getResourceString("priritia4", "routingAgentIdFileName", "");

    /**
     * True when the configured routing agent id file name contains "User"; this picks the local
     * port range below.
     */
    private final static boolean amUserApp = routingAgentIdFileName.indexOf("User") > -1;

    protected final static int PORTSREQUIREDPERCYCLE = ResourceUtilities.getResourceInt("udpTraversal", "PortsRequiredPerCycle");

    protected final static int CLIENTSTARTPORT = ResourceUtilities.getResourceInt("udpTraversal", "ClientStartPort");

    /**
     * User apps start probing local ports at CLIENTSTARTPORT and others 200 higher, so with a
     * start port of 5000 they begin at 5000 and 5200 and the two ranges stay apart.
     */
    protected final static int LOCALSTARTPORT = amUserApp ? CLIENTSTARTPORT : (CLIENTSTARTPORT + 200);

    // Max wait time for pipe discovery (and UdpPipe creation)
    protected final static int PIPEDISCOVERMAXWAITTIME = ResourceUtilities.getResourceInt("udpTraversal", "PipeDiscoverMaxWaitTime");

    protected final static int SYMMDISCOVERWAITTIME = ResourceUtilities.getResourceInt("udpTraversal", "SymmDiscoverWaitTime");

    // Max wait time for each channel (and all communication attempts) to finish
    protected final static int CHANNELFINISHWAITTIME = ResourceUtilities.getResourceInt("udpTraversal", "ChannelFinishWaitTime");

    // Max wait time for finding the best nic per nic
    protected final static int FINDBESTNICPERNICWAIT = ResourceUtilities.getResourceInt("udpTraversal", "FindBestNICPerNICWait");

    // Channel listener process interval
    protected final static int CHANNELPROCESSINTERVAL = ResourceUtilities.getResourceInt("udpTraversal", "ChannelProcessInterval");

    private final static Logger log = LoggerFactory.getLogger(UdpTraversalPipeDiscoveryInitiator.class);

    /**
     * Read once at class load, so a later change to the logger level does not change this flag.
     */
    protected final static boolean DEBUG = log.isDebugEnabled();

    /**
     * Same true/false rule as PORTHOGTEST, applied to the monitor debug setting.
     */
    protected final static boolean MDEBUG = Boolean.TRUE.toString().equalsIgnoreCase(MONITORDEBUG);

    protected final static boolean ELOG = Boolean.TRUE.toString().equalsIgnoreCase(ERRORLOGGING);

    /**
     * Static, so it is shared by every initiator; the first getNextLocalPort call in the process
     * flips it to true.
     */
    private static AtomicBoolean firstPortAllocated = new AtomicBoolean(false);

    protected static AtomicBoolean bestNICFound = new AtomicBoolean(false);

    /** Whether to create NonBlocking version of this Pipe (i.e. UdpTraversalPipe)
        or the BlockingUdpPipeImpl by default. */
    protected boolean isNonBlocking = false;

    protected String serverAddress;

    protected int serverPort;

    /**
     * Static and shared by all instances; getPipe without net info takes its local address from
     * here, and logs an error and returns null when it is still null.
     */
    protected static InetSocketAddress socketAddress;

    /**
     * Guards pipeLookup and pipeKeyLookup so that the two maps always change together.
     */
    protected Object udpPipeLock = new Object();

    protected Map netInfoMap = new ConcurrentHashMap();

    /**
     * Maps a "remoteAddress:remotePort" key to the OpenedPipe holding the pipe and its usage
     * count.
     */
    protected Map pipeLookup = new ConcurrentHashMap();

    /**
     * Reverse map from the pipe's hash code (as an Integer) to its key, which lets closePipe and
     * reconnectPipe find an entry from the pipe alone.
     */
    protected Map pipeKeyLookup = new ConcurrentHashMap();

    /**
     * Offset added to LOCALSTARTPORT; it grows once per allocation and once per busy port skipped.
     */
    protected int localPortInc = 0;

    /**
     * Per-instance flag set by the static shutDown methods and checked by createPipe.
     */
    protected AtomicBoolean shutDown = new AtomicBoolean(false);

    /**
     * Static registry keyed by remote agent name; a later initiator for the same name replaces the
     * earlier entry.
     */
    protected static Map shutDownClients = new Hashtable(10);

    /**
     * Create an initiator and register it for shutdown by remote routing agent name.
     *  
     */
    public UdpTraversalPipeDiscoveryInitiator(RoutingAgentId localRoutingAgentId, RoutingAgentId remoteRoutingAgentId, String host, int port, boolean isNonBlocking) {
        super(localRoutingAgentId, remoteRoutingAgentId, host, port);
        this.isNonBlocking = isNonBlocking;
        // Registration lets shutDown and shutDownRoutingAgent reach this instance by name.
        shutDownClients.put(remoteRoutingAgentId.getName(), this);
    }

    /*
     *  (non-Javadoc)
     * @see com.priritia.communication.routing.discovery.PipeDiscoveryInitiator#createPipe()
     */
    public Pipe createPipe() throws Exception {

        UdpPipeImpl udpPipe = null;

        // Discovery is skipped once shutdown has been requested, leaving the result null.
        if (!shutDown.get()) {

            // The subclass supplies the mapped network info and is given PIPEDISCOVERMAXWAITTIME
            // as its wait limit; a null result yields no pipe.
            UdpTraversalNetInfo netInfo = getMappedNetworkInfo(remoteRoutingAgentId, host, port, PIPEDISCOVERMAXWAITTIME);

            if (netInfo != null) {

                List wanInfos = netInfo.getWanInfos();

                if (wanInfos != null && !wanInfos.isEmpty()) {

                    // Only the first WAN entry is used; any further entries are ignored.
                    UdpTraversalWANInfo wanInfo = (UdpTraversalWANInfo) wanInfos.get(0);
                    // Passing true means a pipe already open for this address is connected again
                    // rather than duplicated.
                    udpPipe = getPipe(wanInfo.getAddress(), wanInfo.getPort(), netInfo, true);
                }
            }
        }

        // Checked again after discovery, so a shutdown requested before or during discovery
        // destroys every pipe this initiator holds.
        if (shutDown.get()) {
            destroyAllPipes();
        }

        return udpPipe;
    }

    protected abstract UdpTraversalNetInfo getMappedNetworkInfo(RoutingAgentId remoteRoutingAgentId, String host, int port, int pipeDiscoverMaxWaitTime);

    protected void destroyPipe(UdpPipeImpl udpPipe) {

        // Disconnects before closing the pipe.
        udpPipe.disconnect();
        udpPipe.close();
    }

    public int getPipeType() {
        return 2;
    }

    protected UdpPipeImpl getPipe(String address, int port, boolean connect) {

        // Null net info makes getPipe build one from socketAddress and a freshly probed local
        // port.
        return getPipe(address, port, null, connect);
    }

    protected UdpPipeImpl getPipe(String remoteAddress, int remotePort, UdpTraversalNetInfo netInfo, boolean connect) {

        UdpPipeImpl udpPipe = null;
        StringBuffer aBuff = new StringBuffer(remoteAddress);
        aBuff.append(":").append(Integer.toString(remotePort));
        String key = aBuff.toString();

        synchronized (udpPipeLock) {

            OpenedPipe openedPipe = (OpenedPipe) pipeLookup.get(key);

            if (openedPipe != null) {

                // OpenedPipe.getPipe raises the usage count, so each reuse needs its own closePipe
                // before the pipe is really destroyed.
                udpPipe = openedPipe.getPipe();

                // A reused pipe is connected or disconnected according to the caller's flag.
                if (connect) {
                    udpPipe.connect();
                } else {
                    udpPipe.disconnect();
                }
            } else {

                if (netInfo == null) {

                    if (socketAddress != null) {

                        String localAddress = socketAddress.getAddress().getHostAddress();
                        netInfo = new UdpTraversalNetInfo(remoteRoutingAgentId, localAddress, getNextLocalPort(localAddress), remoteAddress, remotePort);

                    } else {
                        // Without net info or socketAddress no pipe is made and null is returned.
                        String errMsg = "Attempt to get pipe with no bestNICAddress, make sure you call getMappedNetworkInfo() first";
                        log.error(errMsg, new Exception(errMsg));
                    }
                }

                if (netInfo != null) {
                    // createPipe may return null when the blocking pipe fails to build, and then
                    // nothing is stored.
                    udpPipe = createPipe(netInfo, connect);
                }

                if (udpPipe != null) {
                    // The new OpenedPipe starts with a count of 1 for this caller.
                    openedPipe = new OpenedPipe(udpPipe);
                    pipeLookup.put(key, openedPipe);
                    pipeKeyLookup.put(new Integer(udpPipe.hashCode()), key);
                }
            }
        }

        return udpPipe;
    }

    protected void closePipe(UdpPipeImpl udpPipe) {

        synchronized (udpPipeLock) {

            Integer pipeHashCode = new Integer(udpPipe.hashCode());
            // The key is found through the hash code; a pipe not in the maps is ignored.
            String key = (String) pipeKeyLookup.get(pipeHashCode);

            if (key != null && pipeLookup.containsKey(key)) {

                OpenedPipe openedPipe = (OpenedPipe) pipeLookup.get(key);

                // Drops one use and destroys the pipe only at zero: after two getPipe calls the
                // count is 2, the first closePipe leaves 1 and keeps the pipe, the second reaches
                // 0 and removes and destroys it.
                openedPipe.releasePipe();
                if (!openedPipe.isUsed()) {

                    log.info("Closing UDP Pipe");

                    pipeLookup.remove(key);
                    pipeKeyLookup.remove(pipeHashCode);
                    destroyPipe(udpPipe);
                }
            }
        }
    }

    protected void reconnectPipe(UdpPipeImpl udpPipe, String newAddress, int newPort) {

        synchronized (udpPipeLock) {

            Integer pipeHashCode = new Integer(udpPipe.hashCode());
            String key = (String) pipeKeyLookup.get(pipeHashCode);

            if (key != null && pipeLookup.containsKey(key)) {

                // Only when connecting to the new address succeeds is the entry re-keyed; on
                // failure both maps stay as they were.
                if (udpPipe.connect(new InetSocketAddress(newAddress, newPort))) {

                    OpenedPipe openedPipe = (OpenedPipe) pipeLookup.get(key);

                    pipeLookup.remove(key);

                    StringBuffer aBuff = new StringBuffer(newAddress);
                    aBuff.append(":").append(Integer.toString(newPort));

                    key = aBuff.toString();

                    // The same OpenedPipe moves to the new "address:port" key, so its usage count
                    // carries over.
                    pipeLookup.put(key, openedPipe);
                    pipeKeyLookup.put(pipeHashCode, key);
                }
            }
        }
    }

    protected void destroyAllPipes() {

        synchronized (udpPipeLock) {

            // Walks the keys held in pipeKeyLookup and destroys each pipe whatever its usage
            // count, then empties both maps.
            Collection keys = pipeKeyLookup.values();
            Iterator iter = keys.iterator();
            OpenedPipe openedPipe;

            while (iter.hasNext()) {

                openedPipe = (OpenedPipe) pipeLookup.get(iter.next());

                if (openedPipe != null) {
                    destroyPipe(openedPipe.getPipe());
                }
            }

            pipeKeyLookup.clear();
            pipeLookup.clear();
        }
    }

    /**
     * Create a UdpPipeImpl based on the NetInfo that's passed in.
     */
    protected UdpPipeImpl createPipe(UdpTraversalNetInfo netInfo, boolean connect) {

        UdpPipeImpl pipe = null;

        if (netInfo != null) {

            // The non-blocking pipe takes its remote id from the net info, whereas the blocking
            // pipe takes the initiator's remoteRoutingAgentId.
            if (isNonBlocking) {

                UdpTraversalPipe udpPipe = new UdpTraversalPipe(netInfo, connect);

                udpPipe.setRemoteRoutingAgentId(netInfo.getRoutingAgentId());
                udpPipe.setLocalRoutingAgentId(localRoutingAgentId);

                pipe = udpPipe;

            } else {

                try {

                    BlockingUdpPipeImpl blockingUdpPipe = new BlockingUdpPipeImpl(netInfo, connect);

                    blockingUdpPipe.setRemoteRoutingAgentId(remoteRoutingAgentId);
                    blockingUdpPipe.setLocalRoutingAgentId(localRoutingAgentId);

                    pipe = blockingUdpPipe;

                } catch (Exception ex) {

                    // A failed blocking pipe construction is logged and null is returned, so
                    // getPipe stores nothing.
                    log.error(ex);
                    ex.printStackTrace();
                }
            }

        }

        return pipe;
    }

    protected int getNextLocalPort(String address) {

        // Post-increment: with LOCALSTARTPORT 5000 and localPortInc 0 the first try is 5000 and
        // localPortInc becomes 1.
        int nextLocalPort = LOCALSTARTPORT + localPortInc++;

        // Both branches probe ports in the same way; this only records that the first allocation
        // has happened.
        if (firstPortAllocated.compareAndSet(false, true)) {

            // Steps upward past busy ports, also moving localPortInc: if 5000 is taken, 5001 is
            // returned and the next call starts at 5002. The loop ends only when a free port is
            // found.
            while (!AvailableUdpPortFinder.available(address, nextLocalPort)) {
                nextLocalPort++;
                localPortInc++;
            }

            firstPortAllocated.set(true);

        } else {

            while (!AvailableUdpPortFinder.available(address, nextLocalPort)) {
                nextLocalPort++;
                localPortInc++;
            }
        }

        return nextLocalPort;
    }

    protected UdpTraversalDiscoveryPacket processMessageResponse(Message message) {

        UdpTraversalDiscoveryPacket responsePacket = null;

        if (message != null) {
            try {

                // A null message or a decode failure both give a null packet.
                responsePacket = UdpTraversalDiscoveryPacket.decodeMessage(message);

            } catch (Exception ex) {

                log.error(new StringBuffer().append("Failed to decode UdpTraversalPacket, ex: ").append(ex).toString());

                ex.printStackTrace();
            }
        }

        return responsePacket;
    }

    public static void shutDown() {

        // Sets the flag on every registered initiator; pipes are torn down only on that
        // initiator's next createPipe call.
        Iterator iterator = shutDownClients.entrySet().iterator();
        Map.Entry entry;
        UdpTraversalPipeDiscoveryInitiator pipeInitiator;

        while (iterator.hasNext()) {

            entry = (Map.Entry) iterator.next();
            pipeInitiator = (UdpTraversalPipeDiscoveryInitiator) entry.getValue();
            pipeInitiator.shutDown.set(true);
        }
    }

    public static void shutDownRoutingAgent(String remoteRoutingAgentId) {

        // An unknown name is ignored.
        UdpTraversalPipeDiscoveryInitiator pipeInitiator = (UdpTraversalPipeDiscoveryInitiator) shutDownClients.get(remoteRoutingAgentId);

        if (pipeInitiator != null) {
            pipeInitiator.shutDown.set(true);
        }
    }

    public static void main(String args[]) {

        // Needs host, port, local agent name and remote agent name, in that order.
        if (args.length < 4) {

            log.info("usage: UdpTraversalPipeDiscoveryInitiator host port localRoutingAgentName remoteRoutingAgentName");

        } else {

            final String host = args[0];
            final int port = Integer.parseInt(args[1]);
            final String localRoutingAgentName = args[2];
            final String remoteRoutingAgentName = args[3];

            RoutingAgentId localRoutingAgentId = new RoutingAgentId(localRoutingAgentName);
            RoutingAgentId remoteRoutingAgentId = new RoutingAgentId(remoteRoutingAgentName);

            try {

                // Test driver using a blocking pipe (false); it waits 15 seconds before discovery.
                UdpTraversalPipeDiscoveryInitiator initiator = new UdpPipeDiscoveryInitiatorImpl(localRoutingAgentId, remoteRoutingAgentId, host, port, false);

                Thread.sleep(15000);

                Pipe pipe = initiator.createPipe();

                PipeListener listener = new PipeListener() {

                    public void receiveMessage(Message message) {
                        log.info(new StringBuffer().append("RECEIVED message from [").append(message.getSource().getName()).append("]").toString());
                    }

                    public void handlePipeConnected(Pipe pipe) {
                    }

                    public void handlePipeClosed(Pipe pipe) {
                        log.info("pipe closed");
                    }

                };

                pipe.addPipeListener(listener);

                ParticipantId localParticipantId = new ParticipantId(localRoutingAgentName);
                ParticipantId remoteParticipantId = new ParticipantId(remoteRoutingAgentName);

                // Sends a message every 3 seconds until an exception ends the loop.
                while (true) {

                    Message message = CommunicationFactory.getSingleton().createMessage();

                    message.setSource(localParticipantId);
                    message.setDestination(remoteParticipantId);

                    log.info(new StringBuffer().append("SENDING MESSAGE to [").append(remoteRoutingAgentName).append("]").toString());

                    pipe.sendMessage(message);
                    Thread.sleep(3000);
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Reference count around one pipe: the constructor counts its creator as the first user,
     * getPipe adds one per reuse, releasePipe removes one, and isUsed stays true while the count
     * is above zero.
     */
    private class OpenedPipe {

        UdpPipeImpl udpPipe;
        AtomicInteger usageCount = new AtomicInteger(0);

        OpenedPipe(UdpPipeImpl udpPipe) {
            usageCount.getAndIncrement();
            this.udpPipe = udpPipe;
        }

        UdpPipeImpl getPipe() {
            usageCount.getAndIncrement();
            return udpPipe;
        }

        void releasePipe() {
            usageCount.getAndDecrement();
        }

        boolean isUsed() {
            return (usageCount.get() > 0);
        }
    }
}
