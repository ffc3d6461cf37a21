/*
 * Holds what is known about one routing agent's network location. That covers its agent id, a list
 * of WAN infos whose first entry supplies getAddress and getPort, a server address and port, a
 * datagram socket id and the time of the last check. A UdpTraversalDiscoveryPacket built from this
 * object takes its agent id and shares its WAN list. Only the socket id and last-check accessors
 * are synchronized, so just those two fields are guarded for use across threads.
 */
package com.priritia.communication.routing.discovery.udpTraversal;

import com.priritia.communication.routing.RoutingAgentId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UdpTraversalNetInfo {

    private RoutingAgentId routingAgentId;
    /**
     * Defaults mean not yet set: no server address, server port -1, socket id -1 and a last-check
     * time of 0.
     */
    private String remoteAddress = null;
    private int remotePort = -1;
    private List wanInfos;
    private long lastCheckTimeStamp = 0;
    private int datagramSocketID = -1;


    public UdpTraversalNetInfo() {
        wanInfos = new ArrayList();
    }

    /**
     * Keeps the given list itself, so the caller and this object share it; unlike the no-argument
     * constructor, a null list stays null.
     */
    public UdpTraversalNetInfo(RoutingAgentId routingAgentId, List wanInfos, String serverAddress, int serverPort) {
        this.routingAgentId = routingAgentId;
        this.remoteAddress = serverAddress;
        this.remotePort = serverPort;
        this.wanInfos = wanInfos;
    }

    /**
     * Wraps the single address and port in a one-element WAN list, so getAddress and getPort
     * return exactly these values.
     */
    public UdpTraversalNetInfo(RoutingAgentId routingAgentId, String address, int port, String serverAddress, int serverPort) {
        UdpTraversalWANInfo tmpWANInfo;
        List wanInfos;

        this.routingAgentId = routingAgentId;
        this.remoteAddress = serverAddress;
        this.remotePort = serverPort;

        tmpWANInfo = new UdpTraversalWANInfo();
        tmpWANInfo.setAddress(address);
        tmpWANInfo.setPort(port);

        wanInfos = new ArrayList();
        wanInfos.add(tmpWANInfo);

        this.wanInfos = wanInfos;
    }

    public synchronized  int getDatagramSocketID() {
        return datagramSocketID;
    }

    public synchronized  void setDatagramSocketID(int datagramSocketID) {
        this.datagramSocketID = datagramSocketID;
    }

    public RoutingAgentId getRoutingAgentId() {
        return routingAgentId;
    }

    /**
     * Requires at least one WAN info; get(0) on the empty list left by the no-argument constructor
     * throws IndexOutOfBoundsException.
     */
    public String getAddress() {
        return ((UdpTraversalWANInfo) wanInfos.get(0)).getAddress();
    }

    public int getPort() {
        return ((UdpTraversalWANInfo) wanInfos.get(0)).getPort();
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public List getWanInfos() {
        return wanInfos;
    }

    public synchronized long getLastCheckTimeStamp() {
        return lastCheckTimeStamp;
    }

    /**
     * True if any entry is symmetric; false for an empty list.
     */
    public boolean hasSymmetricWAN() {
        boolean symmetricWAN = false;
        UdpTraversalWANInfo tmpWANInfo;

        for (int i = 0; i < wanInfos.size(); i++) {
            tmpWANInfo = (UdpTraversalWANInfo) wanInfos.get(i);

            if (tmpWANInfo.isSymmetric()) {
                symmetricWAN = true;
                break;
            }
        }

        return symmetricWAN;
    }

    public void setWanInfos(List wanInfos) {
        this.wanInfos = wanInfos;
    }

    public synchronized void setLastCheckTimeStamp(long lastCheckTimeStamp) {
        this.lastCheckTimeStamp = lastCheckTimeStamp;
    }

    /**
     * Checks only the first WAN info, comparing the address without regard to case and the port
     * exactly. With a first entry on port 5000, a call with port 5001 returns false whatever the
     * address.
     */
    public boolean compareNetworkData(String address, int port) {
        return getAddress().equalsIgnoreCase(address) && getPort() == port;
    }

    public String toString() {
        StringBuffer display;

        display = new StringBuffer();
        display.append("Network Info [").append(routingAgentId).append(", ").append(remoteAddress).append(":").append(remotePort).append("], wanInfos:");

        for (Iterator iterator = wanInfos.iterator(); iterator.hasNext(); ) {
            UdpTraversalWANInfo tmpWANInfo = (UdpTraversalWANInfo) iterator.next();
            display.append(" [").append(tmpWANInfo.toString()).append("]");
        }

        return display.toString();
    }
}
