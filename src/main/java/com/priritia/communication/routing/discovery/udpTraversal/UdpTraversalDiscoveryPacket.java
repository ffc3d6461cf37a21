/*
 * Holds the fields of one UDP traversal discovery exchange and converts them to and from bytes in
 * two separate ways. The fields are a transaction id, a message type, a status, source and target
 * routing agent ids, a local source address and port, and a list of WAN infos. The static
 * encode/decode pair writes the fields in a fixed order with DataOutputStream and reads them back
 * in the same order. The encodeMessage/decodeMessage pair instead stores them as named attributes
 * of a Message, which encodeMessageToByteArray packs with PackedClass. Bytes made by one pair can
 * only be read by the matching pair.
 */
package com.priritia.communication.routing.discovery.udpTraversal;

import com.priritia.communication.Message;
import com.priritia.communication.MessageImpl;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.PackedClass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * This class instances are used for receiving tunnel discovery packet related data.
 */
public class UdpTraversalDiscoveryPacket {

    private static Logger log = LoggerFactory.getLog(UdpTraversalDiscoveryPacket.class);
    /**
     * Read once from the udpTraversal resource when the class loads; encode uses it only as the
     * initial capacity of its output buffer, which grows past it when needed, so it does not cap
     * the encoded size.
     */
    public static final int MAX_DATA_LENGTH = ResourceUtilities.getResourceInt("udpTraversal","MaximumDataLength");
    /**
     * Attribute keys shared by encodeMessage and decodeMessage; both sides must use the same key
     * for a field, so changing one breaks reading messages built with the old key.
     */
    public static final String MESSAGETYPE_FLD = "MSGTYPE";
    public static final String STATUS_FLD = "STATUS";
    public static final String TRANSACTIONID_FLD = "TRANSID";
    public static final String SRCROUTINGAGENTID_FLD = "SRCAGTID";
    public static final String ROUTINGAGENTID_FLD = "AGTID";
    public static final String WANINFOS_FLD = "WANINF";
    public static final String LOCALSRCIP_FLD = "LOCIP";
    public static final String LOCALSRCPORT_FLD = "LOCPORT";

    /**
     * RECEIVEDINFO_PART_A is derived from this offset: 0 + 20 = 20.
     */
    public static final int SEND_RECEIVE_OFFSET = 20;
    public static final int SENDINFO_PART_A = 0;
    public static final int RECEIVEDINFO_PART_A = SENDINFO_PART_A + SEND_RECEIVE_OFFSET;
    /**
     * Request and response codes come in pairs where the response is the request plus one, e.g.
     * GETBINDINGINFO 30 and BINDINGINFORESPONSE 31; the verify step uses the four consecutive
     * codes 40 to 43.
     */
    public static final int GETBINDINGINFO = 30;
    public static final int BINDINGINFORESPONSE = 31;
    public static final int STARTVERIFY = 40;
    public static final int VERIFYREQUEST = 41;
    public static final int VERIFYRESPONSE = 42;
    public static final int VERIFYRESPONSEACK = 43;
    public static final int NICPROBEREQUEST = 46;
    public static final int NICPROBERESPONSE = 47;
    public static final int ECHOREQUEST = 50;
    public static final int ECHORESPONSE = 51;
    public static final int REMOTECONFIRMREQUEST = 60;
    public static final int REMOTECONFIRMRESPONSE = 61;
    public static final int DONEREQUEST = 70;
    public static final int DONERESPONSE = 71;
    public static final int PINGREQUEST = 900;
    public static final int PINGRESPONSE = 901;
    /**
     * Status values; setStatus asserts the value lies between these two, and toString prints
     * anything other than SUCCESS as FAIL.
     */
    public static final int SUCCESS = 100;
    public static final int FAIL = 101;

    /**
     * One generator shared by every caller of buildTransactionId; java.util.Random may be shared
     * across threads.
     */
    private static Random random = new Random();

    /**
     * -1 marks transaction id and message type as not yet set, while status starts as SUCCESS
     * until setStatus changes it.
     */
    private long transactionId = -1;
    private int messageType = -1;
    private RoutingAgentId srcRoutingAgentId;
    private RoutingAgentId routingAgentId;
    private String localSrcAddress;
    private int localSrcPort;
    /**
     * Holds UdpTraversalWANInfo elements; getAddress, getPort, hasSymmetricWAN, toString and
     * encode cast every element to that type.
     */
    private List wanInfos = new ArrayList();
    /**
     * Stays -1 until setReceiveTime is called, and neither encoding carries it, so a decoded
     * packet always starts at -1.
     */
    private long receiveTime = -1;
    private int status = SUCCESS;

    public UdpTraversalDiscoveryPacket() {
    }

    /**
     * Takes the net info's agent id as the source id and keeps the very list object the net info
     * returns, so later changes to that list show in both; target id, message type and transaction
     * id still have to be set.
     */
    public UdpTraversalDiscoveryPacket(UdpTraversalNetInfo networkInfo) {
        srcRoutingAgentId = networkInfo.getRoutingAgentId();
        wanInfos = networkInfo.getWanInfos();
    }

    /**
     * Get address field value from this packet.
     * It returns the first address in the list, or an empty string if there is none.
     *
     * @return first address in list.
     */
    public String getAddress() {
        return wanInfos.isEmpty() ? "" : ((UdpTraversalWANInfo) wanInfos.get(0)).getAddress();
    }

    /**
     * Get port number from this packet.
     * It returns the first port in the list, or -1 if there is none.
     *
     * @return first port in list
     */
    public int getPort() {
        return wanInfos.isEmpty() ? -1 : ((UdpTraversalWANInfo) wanInfos.get(0)).getPort();
    }

    public String getLocalSrcAddress() {
        return localSrcAddress;
    }

    public int getLocalSrcPort() {
        return localSrcPort;
    }

    public int getMessageType() {
        return messageType;
    }

    public RoutingAgentId getSrcRoutingAgentId() {
        return srcRoutingAgentId;
    }

    public RoutingAgentId getRoutingAgentId() {
        return routingAgentId;
    }

    public long getTransactionId() {
        return transactionId;
    }

    public long getReceiveTime() {
        return receiveTime;
    }

    public List getWanInfos() {
        return wanInfos;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns true as soon as any WAN info reports itself symmetric; an empty list gives false.
     */
    public boolean hasSymmetricWAN() {
        UdpTraversalWANInfo tmpWANInfo;
        boolean symmetricWAN = false;

        for (Iterator iterator = wanInfos.iterator(); iterator.hasNext(); ) {
            tmpWANInfo = (UdpTraversalWANInfo) iterator.next();
            if (tmpWANInfo.isSymmetric()) {
                symmetricWAN = true;
                break;
            }
        }

        return symmetricWAN;
    }

    public String toString() {
        StringBuffer buffer;

        buffer = new StringBuffer();
        buffer.append(srcRoutingAgentId).append(" TO ").append(routingAgentId);

        buffer.append(", wanInfos:");

        for (Iterator iterator = wanInfos.iterator(); iterator.hasNext(); ) {
            UdpTraversalWANInfo wanInfo = (UdpTraversalWANInfo) iterator.next();
            buffer.append(" [").append(wanInfo.toString()).append("]");
        }

        buffer.append(", transactionId=").append(transactionId);
        buffer.append(", messageType=").append(messageType);
        buffer.append(", receiveTime=").append(this.receiveTime);
        buffer.append(", status=").append(this.status == SUCCESS ? "SUCCESS" : "FAIL");

        return buffer.toString();
    }

    /**
     * Replaces the list with a new one-element list rather than clearing the current one, so a
     * list shared with a UdpTraversalNetInfo is left unchanged.
     */
    public void setWanInfo(String address, int port) {
        List tmpWanInfos;

        tmpWanInfos = new ArrayList();
        tmpWanInfos.add(new UdpTraversalWANInfo(address, port));

        setWanInfos(tmpWanInfos);
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public void setSrcRoutingAgentId(RoutingAgentId srcNodeId) {
        this.srcRoutingAgentId = srcNodeId;
    }

    public void setRoutingAgentId(RoutingAgentId routingAgentId) {
        this.routingAgentId = routingAgentId;
    }

    public void setTransactionId(long transactionId) {
        this.transactionId = transactionId;
    }

    public void setReceiveTime(long receiveTime) {
        this.receiveTime = receiveTime;
    }

    public void setWanInfos(List wanInfos) {
        this.wanInfos = wanInfos;
    }

    public void setStatus(int status) {
        // The range check runs only when the JVM has assertions enabled; otherwise any value is
        // stored.
        assert (status >= SUCCESS && status <= FAIL);

        this.status = status;
    }

    public void setLocalSrcAddress(String address) {
        localSrcAddress = address;
    }

    public void setLocalSrcPort(int port) {
        localSrcPort = port;
    }

    // build transaction id
    public static long buildTransactionId() {
        // Any long value can come out; the id travels in both encodings, and encodeMessage also
        // turns it into the message id.
        return random.nextLong();
    }

    // transform a tunnel message object into a byte array
    public static byte[] encode(UdpTraversalDiscoveryPacket discoveryPacket) throws Exception {
        ByteArrayOutputStream bout;
        DataOutputStream dout;
        byte[] result;

        result = null;
        bout = new ByteArrayOutputStream(MAX_DATA_LENGTH);
        dout = new DataOutputStream(bout);

        try {
            // Layout that decode reads back in exactly this order: 8-byte transaction id, 4-byte
            // message type, three UTF strings, 4-byte local port, 4-byte WAN count, then each WAN
            // info's own encoding. With all strings empty and no WAN infos the result is
            // 8+4+2+2+2+4+4 = 26 bytes. Status and receive time are not written.
            dout.writeLong(discoveryPacket.getTransactionId());
            dout.writeInt(discoveryPacket.getMessageType());

            // absent values are written as empty strings, which decode skips
            String nullStr = "";

            // writeUTF cannot take null, so a missing id is written as an empty string; routing
            // agent ids travel here only by name.
            if (discoveryPacket.getSrcRoutingAgentId() != null) {
                dout.writeUTF(discoveryPacket.getSrcRoutingAgentId().getName());
            } else {
                dout.writeUTF(nullStr);
            }

            if (discoveryPacket.getRoutingAgentId() != null) {
                dout.writeUTF(discoveryPacket.getRoutingAgentId().getName());
            } else {
                dout.writeUTF(nullStr);
            }

            if (discoveryPacket.localSrcAddress != null) {
                dout.writeUTF(discoveryPacket.localSrcAddress);
            } else {
                dout.writeUTF(nullStr);
            }

            // Written even when localSrcAddress is null, so the reader always finds four bytes
            // here; an unset port is 0.
            dout.writeInt(discoveryPacket.localSrcPort);

            List wanInfos = discoveryPacket.getWanInfos();
            // The count must come before the entries because decode loops over it to know how many
            // WAN infos to read.
            dout.writeInt(wanInfos.size());

            for (int i = 0; i < wanInfos.size(); i++) {
                UdpTraversalWANInfo tmpWANInfo = (UdpTraversalWANInfo) wanInfos.get(i);
                tmpWANInfo.encode(dout);
            }

            result = bout.toByteArray();
        }
        catch (Exception ex) {
            log.error("Exception while encoding packet", ex);
            ex.printStackTrace();
        } finally {
            // Runs whether or not encoding succeeded; result already holds its own copy of the
            // bytes from toByteArray, so closing does not affect it.
            dout.close();
            bout.close();
        }

        return result;
    }

    // transform byte array into a tunnel message object.
    public static UdpTraversalDiscoveryPacket decode(byte[] message) throws Exception {
        ByteArrayInputStream bin;
        DataInputStream din;
        String readStr;
        UdpTraversalWANInfo tmpWANInfo;
        UdpTraversalDiscoveryPacket packet;
        List wanInfos;
        int i, numOfWanInfos;

        bin = new ByteArrayInputStream(message);
        din = new DataInputStream(bin);
        // Fields that are not in the byte layout keep their defaults here, so a decoded packet
        // always has status SUCCESS and receiveTime -1.
        packet = new UdpTraversalDiscoveryPacket();

        try {
            packet.setTransactionId(din.readLong());
            packet.setMessageType(din.readInt());
            readStr = din.readUTF();

            // An empty string means the value was absent when encoded, so the id is left null
            // rather than set to an empty name.
            if (readStr != null && readStr.length() > 0) {
                packet.setSrcRoutingAgentId(new RoutingAgentId(readStr));
            }

            readStr = din.readUTF();

            if (readStr != null && readStr.length() > 0) {
                packet.setRoutingAgentId(new RoutingAgentId(readStr));
            }

            readStr = din.readUTF();

            if (readStr != null && readStr.length() > 0) {
                packet.localSrcAddress = readStr;
            }

            packet.localSrcPort = din.readInt();

            // The loop reads exactly this many entries; a count of zero or below yields an empty
            // list.
            numOfWanInfos = din.readInt();
            wanInfos = new ArrayList();

            for (i = 0; i < numOfWanInfos; i++) {
                tmpWANInfo = new UdpTraversalWANInfo();
                tmpWANInfo.decode(din);

                wanInfos.add(tmpWANInfo);
            }

            packet.setWanInfos(wanInfos);
        }
        catch (Exception ex) {
            log.error("Exception while decoding packet", ex);
            ex.printStackTrace();
            throw ex;
        } finally {
            din.close();
            bin.close();
        }

        return packet;
    }


    /**
     * Produces bytes in the PackedClass format, which only decodeMessage(byte[]) reads; they
     * cannot be passed to decode. The cast works because encodeMessage always builds a
     * MessageImpl.
     */
    public static byte[] encodeMessageToByteArray(UdpTraversalDiscoveryPacket discoveryPacket) {
        Message message = encodeMessage(discoveryPacket);
        PackedClass packedClass = new PackedClass((MessageImpl)message);
        return packedClass.getByteArray();
    }

    public static Message encodeMessage(UdpTraversalDiscoveryPacket discoveryPacket) {

        Message message = new MessageImpl();

        // The message id is the decimal text of the transaction id, e.g. 42 becomes "42";
        // decodeMessage reads the id back from the TRANSID attribute instead.
        message.setMessageId(Long.toString(discoveryPacket.transactionId));

        message.addAttribute(MESSAGETYPE_FLD, discoveryPacket.messageType);
        message.addAttribute(STATUS_FLD, discoveryPacket.status);
        message.addAttribute(TRANSACTIONID_FLD, discoveryPacket.transactionId);

        // Routing agent ids are stored here as objects, not by name as in encode.
        message.addAttribute(SRCROUTINGAGENTID_FLD, discoveryPacket.srcRoutingAgentId);
        message.addAttribute(ROUTINGAGENTID_FLD, discoveryPacket.routingAgentId);

        // The port is only stored together with the address, so a packet with a null local address
        // carries neither attribute.
        if (discoveryPacket.localSrcAddress != null) {
            message.addAttribute(LOCALSRCIP_FLD, discoveryPacket.localSrcAddress);
            message.addAttribute(LOCALSRCPORT_FLD, discoveryPacket.localSrcPort);
        }

        // The cast requires the list to be Serializable, which holds for the ArrayList this class
        // creates itself; a list given to setWanInfos must meet the same rule.
        message.addAttribute(WANINFOS_FLD, (Serializable)discoveryPacket.wanInfos);

        return message;
    }


    /**
     * Reads back the attributes written by encodeMessage under the same keys; receiveTime is not
     * carried and stays -1.
     */
    public static UdpTraversalDiscoveryPacket decodeMessage(Message message) {

        UdpTraversalDiscoveryPacket packet = new UdpTraversalDiscoveryPacket();

        packet.messageType = message.getIntegerAttribute(MESSAGETYPE_FLD);
        packet.status = message.getIntegerAttribute(STATUS_FLD);
        packet.transactionId = message.getLongAttribute(TRANSACTIONID_FLD);

        packet.srcRoutingAgentId = (RoutingAgentId)message.getAttribute(SRCROUTINGAGENTID_FLD);
        packet.routingAgentId = (RoutingAgentId)message.getAttribute(ROUTINGAGENTID_FLD);

        packet.localSrcAddress = message.getStringAttribute(LOCALSRCIP_FLD);
        packet.localSrcPort = message.getIntegerAttribute(LOCALSRCPORT_FLD);

        packet.wanInfos = (List)message.getAttribute(WANINFOS_FLD);

        return packet;
    }


    /**
     * Reverse of encodeMessageToByteArray: unpacks the buffer into a Message and hands it to
     * decodeMessage(Message); the cast assumes the buffer was packed from a Message.
     */
    public static UdpTraversalDiscoveryPacket decodeMessage(byte[] buffer) {
        PackedClass pc = new PackedClass(buffer);

        Message message = null;

        message = (Message)pc.unpack();


        return decodeMessage(message);
    }


}
