package com.priritia.communication.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.udpTraversal.UdpTraversalDiscoveryPacket;
import com.priritia.communication.routing.discovery.udpTraversal.UdpTraversalWANInfo;

import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Test;

/**
 * The rules of the UDP discovery server: a binding is built from all the parts a routing
 * agent sends (udpTraversal DiscoverPorts = 3), NAT kinds included, and handed to whoever asks.
 */
public class UdpTraversalDiscoveryServerTest {

    private final UdpTraversalDiscoveryServer server = new UdpTraversalDiscoveryServer(0);

    private UdpTraversalDiscoveryPacket send(int type, String agent, InetSocketAddress from) {
        UdpTraversalDiscoveryPacket request = new UdpTraversalDiscoveryPacket();
        request.setMessageType(type);
        request.setSrcRoutingAgentId(new RoutingAgentId(agent));
        request.setRoutingAgentId(new RoutingAgentId(agent));
        request.setWanInfo("10.0.0.1", 3478);
        return server.processDiscoveryPacket(request, from);
    }

    private UdpTraversalWANInfo binding(String agent) {
        UdpTraversalDiscoveryPacket response = send(UdpTraversalDiscoveryPacket.GETBINDINGINFO, agent,
                new InetSocketAddress("127.0.0.1", 1));
        assertEquals(UdpTraversalDiscoveryPacket.BINDINGINFORESPONSE, response.getMessageType());
        assertEquals(agent, response.getRoutingAgentId().getName());
        if (response.getStatus() != UdpTraversalDiscoveryPacket.SUCCESS) {
            return null;
        }
        List wanInfos = response.getWanInfos();
        assertEquals(1, wanInfos.size());
        return (UdpTraversalWANInfo) wanInfos.get(0);
    }

    @Test
    public void aBindingExistsOnceEveryPartCameIn() {
        InetSocketAddress endpoint = new InetSocketAddress("192.0.2.7", 40000);
        UdpTraversalDiscoveryPacket part = send(0, "RA-cone", endpoint);
        assertEquals(20, part.getMessageType());
        assertEquals(40000, part.getPort());
        send(1, "RA-cone", endpoint);
        assertNull(binding("RA-cone"));

        send(2, "RA-cone", endpoint);

        UdpTraversalWANInfo wanInfo = binding("RA-cone");
        assertEquals("192.0.2.7", wanInfo.getAddress());
        assertEquals(40000, wanInfo.getPort());
        assertFalse(wanInfo.isSymmetric());
    }

    @Test
    public void aSymmetricNatThatCountsUpGetsItsNextPortPredicted() {
        send(0, "RA-symmetric", new InetSocketAddress("192.0.2.8", 5000));
        send(1, "RA-symmetric", new InetSocketAddress("192.0.2.8", 5002));
        send(2, "RA-symmetric", new InetSocketAddress("192.0.2.8", 5004));

        UdpTraversalWANInfo wanInfo = binding("RA-symmetric");
        assertTrue(wanInfo.isSymmetric());
        assertTrue(wanInfo.isIncremental());
        assertEquals(2, wanInfo.getIncSize());
        assertEquals(5006, wanInfo.getPort());
    }

    @Test
    public void aSymmetricNatWithoutAStepKeepsTheLastPort() {
        send(0, "RA-random", new InetSocketAddress("192.0.2.9", 6000));
        send(1, "RA-random", new InetSocketAddress("192.0.2.9", 6100));
        send(2, "RA-random", new InetSocketAddress("192.0.2.9", 6050));

        UdpTraversalWANInfo wanInfo = binding("RA-random");
        assertTrue(wanInfo.isSymmetric());
        assertFalse(wanInfo.isIncremental());
        assertEquals(6050, wanInfo.getPort());
    }

    @Test
    public void probesAreAnsweredAndPeerMessagesIgnored() {
        assertEquals(UdpTraversalDiscoveryPacket.NICPROBERESPONSE,
                send(UdpTraversalDiscoveryPacket.NICPROBEREQUEST, "RA-x", new InetSocketAddress("127.0.0.1", 7)).getMessageType());
        assertNull(send(UdpTraversalDiscoveryPacket.VERIFYREQUEST, "RA-x", new InetSocketAddress("127.0.0.1", 7)));
    }
}
