package com.priritia.communication.server;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.udpTraversal.UdpTraversalDiscoveryPacket;
import com.priritia.communication.routing.discovery.udpTraversal.UdpTraversalNetInfo;
import com.priritia.communication.routing.discovery.udpTraversal.UdpTraversalWANInfo;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The UDP discovery server of the connection server, for UDP traversal between routing agents
 * (the counterpart of UdpPipeDiscoveryInitiatorImpl). It listens on DiscoveryServerPort and the
 * ports after it (AttemptCycles * PortsRequiredPerCycle of them), notes the public endpoint each
 * routing agent's binding parts come from, builds its WAN binding from them (symmetric and
 * incremental NATs included) and answers binding requests, NIC probes and echoes. Every answer goes
 * out on the socket the request came in on and carries the request's transaction id.
 */
public class UdpTraversalDiscoveryServer {

    private static Logger log = LoggerFactory.getLogger(UdpTraversalDiscoveryServer.class);

    private static final int STARTINGPORT = ResourceUtilities.getResourceInt("udpTraversal", "DiscoveryServerPort", 3478);

    private static final int READTIMEOUT = ResourceUtilities.getResourceInt("udpTraversal", "ReadTimeout", 300);

    private static final int ATTEMPTCYCLES = ResourceUtilities.getResourceInt("udpTraversal", "AttemptCycles", 1);

    private static final int PORTSREQUIREDPERCYCLE = ResourceUtilities.getResourceInt("udpTraversal", "PortsRequiredPerCycle", 3);

    private static final int DISCOVERPORTS = ResourceUtilities.getResourceInt("udpTraversal", "DiscoverPorts", 3);

    private static final int RETRYPORTS = ResourceUtilities.getResourceInt("udpTraversal", "RetryPorts", 0);

    private static final int MAXIMUMDATALENGTH = ResourceUtilities.getResourceInt("udpTraversal", "MaximumDataLength", 65507);

    private static UdpTraversalDiscoveryServer singleton;

    /** routing agent name -> the endpoints (InetSocketAddress) its binding parts came from */
    private final Map agentToParts = new Hashtable();

    /** routing agent name -> its UdpTraversalNetInfo */
    private final Map agentToNetInfo = new Hashtable();

    private final List sockets = new ArrayList();

    private volatile boolean keepRunning = false;

    private final int startingPort;

    public static synchronized UdpTraversalDiscoveryServer getUdpTraversalDiscoveryServerSingleton() {
        if (singleton == null) {
            singleton = new UdpTraversalDiscoveryServer(STARTINGPORT);
        }
        return singleton;
    }

    public UdpTraversalDiscoveryServer(int startingPort) {
        this.startingPort = startingPort;
    }

    /**
     * Opens the listening sockets and starts one reading thread on each.
     */
    public synchronized void start() throws SocketException {
        if (keepRunning) {
            return;
        }
        keepRunning = true;
        int count = Math.max(1, ATTEMPTCYCLES * PORTSREQUIREDPERCYCLE);
        for (int i = 0; i < count; i++) {
            final DatagramSocket socket = new DatagramSocket(startingPort + i);
            socket.setSoTimeout(READTIMEOUT);
            sockets.add(socket);
            Thread reader = new Thread("UdpTraversalDiscoveryServer [" + (startingPort + i) + "]") {
                public void run() {
                    readFromSocket(socket);
                }
            };
            reader.setDaemon(true);
            reader.start();
            log.info("UdpTraversalDiscoveryServer listening on [*:" + (startingPort + i) + "]");
        }
    }

    public synchronized void stop() {
        keepRunning = false;
        for (Iterator it = sockets.iterator(); it.hasNext();) {
            ((DatagramSocket) it.next()).close();
        }
        sockets.clear();
    }

    private void readFromSocket(DatagramSocket socket) {
        while (keepRunning) {
            try {
                byte[] buf = new byte[MAXIMUMDATALENGTH];
                DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length);
                socket.receive(datagramPacket);
                byte[] data = new byte[datagramPacket.getLength()];
                System.arraycopy(buf, 0, data, 0, data.length);
                UdpTraversalDiscoveryPacket request = UdpTraversalDiscoveryPacket.decodeMessage(data);
                UdpTraversalDiscoveryPacket response =
                        processDiscoveryPacket(request, (InetSocketAddress) datagramPacket.getSocketAddress());
                if (response != null) {
                    response.setTransactionId(request.getTransactionId());
                    // the answer names the asker and the agent asked about, as the requests do
                    if (response.getSrcRoutingAgentId() == null) {
                        response.setSrcRoutingAgentId(request.getRoutingAgentId());
                    }
                    if (response.getRoutingAgentId() == null) {
                        response.setRoutingAgentId(request.getSrcRoutingAgentId());
                    }
                    byte[] out = UdpTraversalDiscoveryPacket.encodeMessageToByteArray(response);
                    socket.send(new DatagramPacket(out, out.length, datagramPacket.getSocketAddress()));
                }
            } catch (SocketTimeoutException e) {
                // lets keepRunning be checked again
            } catch (Exception e) {
                if (keepRunning) {
                    log.warn("UdpTraversalDiscoveryServer: a packet could not be processed", e);
                }
            }
        }
    }

    /**
     * The answer to one request from remote, or null when there is none.
     */
    public synchronized UdpTraversalDiscoveryPacket processDiscoveryPacket(UdpTraversalDiscoveryPacket request,
                                                                        InetSocketAddress remote) {
        int msgType = request.getMessageType();
        String remoteHost = remote.getAddress().getHostAddress();
        int remotePort = remote.getPort();
        RoutingAgentId srcId = request.getSrcRoutingAgentId();
        UdpTraversalDiscoveryPacket response = new UdpTraversalDiscoveryPacket();

        if (msgType >= 0 && msgType < DISCOVERPORTS && srcId != null) {
            // a binding part: note the endpoint it came from
            InetSocketAddress[] parts = (InetSocketAddress[]) agentToParts.get(srcId.getName());
            if (parts == null) {
                parts = new InetSocketAddress[DISCOVERPORTS];
                agentToParts.put(srcId.getName(), parts);
            }
            parts[msgType] = remote;
            checkForAllParts(srcId, parts, request.getAddress(), request.getPort());
            response.setMessageType(msgType + UdpTraversalDiscoveryPacket.SEND_RECEIVE_OFFSET);
            response.setWanInfo(remoteHost, remotePort);
        } else if (msgType >= DISCOVERPORTS && msgType < DISCOVERPORTS + RETRYPORTS && srcId != null) {
            // a retry ping: a symmetric binding moves on to the next port
            UdpTraversalNetInfo netInfo = (UdpTraversalNetInfo) agentToNetInfo.get(srcId.getName());
            if (netInfo != null) {
                for (Iterator it = netInfo.getWanInfos().iterator(); it.hasNext();) {
                    UdpTraversalWANInfo wanInfo = (UdpTraversalWANInfo) it.next();
                    if (wanInfo.getAddress().equals(remoteHost) && wanInfo.isSymmetric()) {
                        wanInfo.setPort(remotePort + wanInfo.getIncSize());
                    }
                }
            }
            response.setMessageType(msgType + UdpTraversalDiscoveryPacket.SEND_RECEIVE_OFFSET);
            response.setWanInfo(remoteHost, remotePort);
        } else if (msgType == UdpTraversalDiscoveryPacket.GETBINDINGINFO) {
            RoutingAgentId wanted = request.getRoutingAgentId();
            UdpTraversalNetInfo netInfo = (wanted == null) ? null
                    : (UdpTraversalNetInfo) agentToNetInfo.get(wanted.getName());
            if (netInfo != null) {
                response = new UdpTraversalDiscoveryPacket(netInfo);
                response.setStatus(UdpTraversalDiscoveryPacket.SUCCESS);
            } else {
                response.setSrcRoutingAgentId(wanted);
                response.setStatus(UdpTraversalDiscoveryPacket.FAIL);
            }
            response.setRoutingAgentId(wanted);
            response.setMessageType(UdpTraversalDiscoveryPacket.BINDINGINFORESPONSE);
        } else if (msgType == UdpTraversalDiscoveryPacket.NICPROBEREQUEST) {
            response.setMessageType(UdpTraversalDiscoveryPacket.NICPROBERESPONSE);
        } else if (msgType == UdpTraversalDiscoveryPacket.ECHOREQUEST) {
            response.setMessageType(UdpTraversalDiscoveryPacket.ECHORESPONSE);
            response.setWanInfo(remoteHost, remotePort);
        } else {
            log.info("UdpTraversalDiscoveryServer ignores message type " + msgType + " from " + remote);
            return null;
        }
        return response;
    }

    /**
     * Once every part of an agent has come in, its binding is built: one WAN entry for each
     * public address, with the ports seen from it in the order of the parts.
     */
    private void checkForAllParts(RoutingAgentId agentId, InetSocketAddress[] parts, String serverAddress, int serverPort) {
        Map addressToPorts = new LinkedHashMap();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] == null) {
                return;
            }
            String address = parts[i].getAddress().getHostAddress();
            List ports = (List) addressToPorts.get(address);
            if (ports == null) {
                ports = new ArrayList();
                addressToPorts.put(address, ports);
            }
            Integer port = new Integer(parts[i].getPort());
            if (!ports.contains(port)) {
                ports.add(port);
            }
        }

        List wanInfos = new ArrayList();
        for (Iterator it = addressToPorts.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            wanInfos.add(buildWANInfo((String) entry.getKey(), (List) entry.getValue()));
        }
        agentToNetInfo.put(agentId.getName(), new UdpTraversalNetInfo(agentId, wanInfos, serverAddress, serverPort));
        agentToParts.remove(agentId.getName());
        log.info("(+) Added mapping: routing agent [" + agentId + "] " + wanInfos);
    }

    /**
     * One port: the binding keeps its port. Several: a symmetric NAT; when they grow by one step
     * the next port is predicted, otherwise the last port is kept.
     */
    public static UdpTraversalWANInfo buildWANInfo(String address, List portList) {
        boolean symmetric = portList.size() > 1;
        boolean incremental = false;
        int incSize = -1;
        int port;

        if (symmetric && portList.size() > 2) {
            incremental = true;
            int prevPort = -1;
            for (int j = 1; j < portList.size(); j++) {
                int tmpPort = ((Integer) portList.get(j)).intValue();
                if (prevPort != -1) {
                    int tmpIncSize = tmpPort - prevPort;
                    if (tmpIncSize < 0 || (incSize != -1 && tmpIncSize != incSize)) {
                        incremental = false;
                    } else {
                        incSize = tmpIncSize;
                    }
                }
                prevPort = tmpPort;
                if (!incremental) {
                    break;
                }
            }
            port = incremental ? prevPort + incSize : prevPort;
        } else if (symmetric) {
            incremental = true;
            incSize = 1;
            port = ((Integer) portList.get(1)).intValue() + incSize;
        } else {
            port = ((Integer) portList.get(0)).intValue();
        }
        return new UdpTraversalWANInfo(address, port, symmetric, incremental, incSize, false);
    }
}
