/*
 * Holds an address and port reachable from the WAN together with NAT traits: symmetric,
 * incremental with a step size, and behind-NAT. encode and decode write and read address, port,
 * symmetric, incremental and incSize in that order, and behindNAT is not sent, so a decoded
 * instance keeps its current value. Equality compares only address and port.
 */
package com.priritia.communication.routing.discovery.udpTraversal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;

/**
 * Class which holds the information about an IP address and its mapped port
 * which is accessible from the Wide Area Network (WAN).
 *  
 */
public class UdpTraversalWANInfo implements Serializable {

    private String address = "";

    /**
     * -1 until a port is set.
     */
    private int port = -1;

    private boolean symmetric = false;

    private boolean behindNAT = false;

    private boolean incremental = false;

    /**
     * -1 until a step size is set.
     */
    private int incSize = -1;

    /**
     * Construct a new instance with no data.
     */
    public UdpTraversalWANInfo() {
    }

    public UdpTraversalWANInfo(String address, int port) {
        this.address = address;
        this.port = port;
    }

    /**
     * Construct a new instance with the initialized values
     * @param address
     * @param port
     */
    public UdpTraversalWANInfo(String address, int port, boolean symmetric, boolean incremental, int incSize, boolean behindNAT) {

        this.address = address;
        this.port = port;

        this.symmetric = symmetric;
        this.incremental = incremental;
        this.incSize = incSize;

        this.behindNAT = behindNAT;
    }

    /**
     * @return the address.
     */
    public String getAddress() {
        return this.address;
    }

    public boolean isIncremental() {
        return incremental;
    }

    public int getIncSize() {
        return incSize;
    }

    /**
     * @return the port.
     */
    public int getPort() {
        return port;
    }

    /**
     * @return Returns symmetric.
     */
    public boolean isSymmetric() {
        return symmetric;
    }

    public boolean isBehindNAT() {
        return behindNAT;
    }

    /*
     * @see java.lang.Object#toString()
     */
    public String toString() {

        StringBuffer buff = new StringBuffer();

        buff.append(address).append(":").append(port);

        // Incremental details are printed only when the mapping is symmetric.
        if (symmetric) {
            buff.append("[symmetric=").append(symmetric).append(", behindNAT=").append(behindNAT).append(",incremental=").append(incremental).append(",incSize=").append(
                    incSize).append("]");
        } else {
            buff.append("[NOT symmetric, behindNAT=").append(behindNAT).append("]");
        }

        return buff.toString();
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }

    public void setIncSize(int incSize) {
        this.incSize = incSize;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSymmetric(boolean symmetric) {
        this.symmetric = symmetric;
    }

    public void setBehindNAT(boolean behindNAT) {
        this.behindNAT = behindNAT;
    }

    /**
     * Field order must match decode exactly; writeUTF fails for an address whose modified UTF-8
     * form exceeds 65535 bytes, and behindNAT is not written.
     */
    public void encode(DataOutputStream dout) throws Exception {

        dout.writeUTF(getAddress());
        dout.writeInt(getPort());
        dout.writeBoolean(isSymmetric());
        dout.writeBoolean(isIncremental());
        dout.writeInt(getIncSize());
    }

    /**
     * Reads in the same order as encode and leaves behindNAT unchanged.
     */
    public void decode(DataInputStream din) throws Exception {

        setAddress(din.readUTF());
        setPort(din.readInt());
        setSymmetric(din.readBoolean());
        setIncremental(din.readBoolean());
        setIncSize(din.readInt());
    }

    /**
     * Overloads rather than overrides Object.equals, so calls through equals(Object) and
     * hash-based collections still compare by identity; the NAT flags play no part in the match.
     */
    public boolean equals(UdpTraversalWANInfo other) {

        return (address.equals(other.address) && port == other.port);
    }
}
