/*
 * Reads framed packets either from a socket stream or from an Oasis outlet, and unpacks each one
 * into instance fields. A positive leading int marks a data packet: its overhead (destination
 * list, then source ID) is decrypted when AMAN is set. Any other value marks a fixed 20-byte
 * message of five ints. One Oasis delivery can hold several packets back to back; separateData
 * splits them into packetTxDataGroup, and readPacket takes one per call. Payload bytes become
 * Instruction objects through createInstruction. Results of readPacket live in shared fields and
 * packetTxData is reused, so reads must not overlap.
 */
package lorlelin.communication;

import cryptix.jce.provider.CryptixCrypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.security.Provider;
import java.security.Security;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.communication.client.Instruction;
import lorlelin.communication.client.CommunicationClient;
import lorlelin.communication.util.ValueCounter;
import lorlelin.util.CurrentTime;

/**
 * A CommunicationChannel communicates with a Client/Server over a
 * network connection. It reads network instructions & data
 * from the Client/Server and creates 'r' instruction structures.
 *
 */
public class CommunicationChannel
{
    /**
     * Flag to specify whether this Application Service Module is a primary i.e. accesible from outside of
     * LORLELIN or not.
     */
    public boolean isPrimary = false;

    /**
     * Socket connection for communication.
     */
    protected Socket labSocket = null;
    /**
     * Input connection
     */
    protected DataInputStream dataReceive = null;
    /**
     * Output connection
     */
    protected DataOutputStream dataSend = null;
    /**
     * Communication status
     */
    public boolean commStatus = false;
    /**
     * The Oasis communication outlet.
     */
    protected lorlelin.communication.oasis.client.a.OasisChannel outlet = null;

    /**
     * LORLELIN reserved ID specifying an invalid value.
     */
    public static final int NULL_ID = -0x80000000;
    /**
     * User ID
     */
    public int userID = NULL_ID;
    /**
     * Group ID
     */
    public int groupID = NULL_ID;
    /**
     * Component ID
     */
    public int canID = NULL_ID;
    /**
     * Authentication Code
     */
    public int authCode = NULL_ID;
    /**
     * Key ID
     */
    public int keyID = NULL_ID;

    /**
     * DNP packet buffer size
     */
    protected static final int DNP_PACKET_OVERHEAD_BUFFER_SIZE = 16*1024;
    /**
     * Added to the 16384-byte overhead size, this gives the 316384-byte buffer that
     * readPacketStaticly allocates once; a static read of a larger packet is rejected.
     */
    protected int DNP_PACKET_BUFFER_SIZE = 300000;
    public byte[] dataDNPPacket = null;
    public byte[] packetTxData = null;
    /**
     * Queue of single packets cut from one Oasis delivery; readPacket removes element 0 on each
     * call and asks the outlet for more only when the queue is empty.
     */
    public Vector packetTxDataGroup = new Vector(16, 16);
    public byte[] message = null;
    protected boolean isData;
    protected boolean isApplicationServiceModule;
    /**
     * First int of a frame: when positive it is the whole data packet length in bytes, otherwise
     * the frame is a message packet and this holds its code.
     */
    public int packetSize;
    /**
     * The second header int plus 4, so it covers both header ints and the overhead body; for
     * example, a second int of 20 gives 24, with the body at bytes 8 to 23.
     */
    public int packetOverheadSize = 0;
    public int packetPayloadSize = 0;

    /**
     * Filled by extractPacketOverhead for data packets, or by readPacket's message branch, and
     * overwritten by each new packet.
     */
    protected int destinationIDCount = 0;
    public Vector destinationIDList = new Vector(1, 2);
    protected int messageDestinationID;
    public int sourceID;
    public int messageParam1;
    public int messageParam2;
    public static final int NULL_MESSAGE_PARAM = -0x80000000;
    /**
     * Five 4-byte ints in the order makeMessagePacket writes them: code, destination, source,
     * param1, param2.
     */
    public static final int MESSAGE_PACKET_SIZE = 20;

    /**
     * Command codes are zero or negative, so in the first int of a frame readPacket never takes
     * one for a data packet length.
     */
    protected static final int NO_COMMANDS = 0x0;
    protected static final int QUIT = -0x1;  //quiting the connection
    protected static final int START_SENDING_DATA = -0x2;
    protected static final int STOP_SENDING_DATA = -0x3;
    protected static final int CHECK_CONNECTION = -0x4;  // Check the connection status
    protected static final int RESPONSE_TO_CHECK_CONNECTION = -0x5;
    
    public static final int GROUP_INFORMATION_REQUEST = -0xB;
    public static final int GROUP_INFORMATION_RESPONSE = -0xC;
    public static final int CONNECTION_REGISTER = -0xD;
    public static final int CONNECTION_REMOVAL = -0xE;
    public static final int HANDSHAKE_GOT_CONNECTED = -90000;
    protected static final int HANDSHAKE_CONNECTION_INFO = -90001;
    public static final int HANDSHAKE_CONNECTION_INFO_SYSTEM_ALERT_TEST = -90002;
    public static final int HANDSHAKE_CONNECTION_INFO_LOCAL_PROBE_PROCESS = -90003;

    public static final int CONNECTION_VERIFICATIOM_REQUEST = -90100;

    /**
     * When found in a packet's destination list, extractPacketOverhead sets
     * isApplicationServiceModule instead of adding it to destinationIDList.
     */
    public static final int SEND_TO_APPLICATION_SERVICE_MODULE = -100000;

    /**
     * Compared with the difference between CurrentTime.get() and lastAccessTime, which only
     * updateAccessTime sets.
     */
    private static final int INACTIVE_TIMEOUT = 30000;  // 30 seconds
    private long lastAccessTime = 0;

    /**
     * Static, so it applies to every channel: when true readPacket decrypts the overhead through
     * lorlelinSecurity, otherwise it parses the overhead in place from offset 8.
     */
    public static boolean AMAN = true;
    public static boolean JAGA = true;
    public static boolean RAIH = true;
    public static boolean AMBIL = true;

    /** Security stuff */
    protected lorlelin.communication.security.KeyCipher lorlelinSecurity = null;

    /** True if trace messages are printed and logged. */
    public static boolean IS_DEBUG_STATUS_DISPLAYED = false;

    public boolean keepRunning = true;

    /**
     * Set by initNetworkOperationParameters; readPacket updates numberOfBytesReceived for each
     * data packet, so that method must run before data packets are read.
     */
    public long connectionStartTime = 0;
    public ValueCounter numberOfBytesReceived;
    public ValueCounter numberOfBytesSent;

    /**
     * Guards initializeCryptix so the provider is registered once while the flag stays true.
     */
    public static boolean isAddCryptix = false;

    public static String debugLog = "comLog";
    
    public static boolean debug = false;

    /**
     * A non-null outlet switches every read path in this class to Oasis mode.
     */
    public boolean isOasisConnectionType()
    {
        if (outlet != null)
            return true;
        else
            return false;
    }

    public static void initializeCryptix()
    {
        if (isAddCryptix == false)
        {
            Provider cryptix_provider = new CryptixCrypto();
            Security.addProvider(cryptix_provider);
            isAddCryptix = true;
        }
    }

    /**
     * Method to init network operation parameter such as connectionStartTime, number of bytes received, etc.
     */
    protected void initNetworkOperationParameters()
    {
        connectionStartTime = System.currentTimeMillis();
        numberOfBytesReceived = new ValueCounter();
        numberOfBytesSent = new ValueCounter();
    }

    /**
     * Captured when the class loads; getTimeStamp returns milliseconds since then as text, for
     * example "1500" one and a half seconds later.
     */
    private static long t0 = System.currentTimeMillis();

    public static String getTimeStamp()
    {
        return "" + (System.currentTimeMillis() - t0);
    }

    /**
     * Read a LORLELIN packet from the network connection and create the packet data structure.
     * This read should be done one at a time, no multi-threading compatibility.
     */
    protected void readPacketStaticly() throws Exception
    {
        // The socket path needs this fixed buffer for readFully. The Oasis path takes its arrays
        // from the outlet, so it needs none.
        if (isOasisConnectionType() == false && packetTxData == null)
        {
            packetTxData = new byte[DNP_PACKET_OVERHEAD_BUFFER_SIZE + DNP_PACKET_BUFFER_SIZE];
        }

        readPacket(false);
    }

    /**
     * Reads two big-endian ints at startIndex: the packet size, and the second header int plus 4.
     * For example, the bytes 00 00 00 40 00 00 00 14 give {64, 24}.
     */
    private int[] readPacketSize(byte[] buffer, int startIndex) throws Exception
    {
        if (buffer.length < 8)
            throw new Exception("Invalid packet format");

        ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer, startIndex, 8);
        DataInputStream dataTemp = new DataInputStream(byteStream);
        int[] packetSize = new int[]{0, 0};
        packetSize[0] = dataTemp.readInt();
        packetSize[1] = dataTemp.readInt() + 4;

        dataTemp.close();
        byteStream.close();
        return packetSize;
    }

    /**
     * Walks one Oasis delivery. A data packet takes as many bytes as its declared size, and a
     * message packet takes 20. For an 84-byte buffer holding a 64-byte packet and then a message:
     * the first 64 bytes are copied, startIndex becomes 64, and 64 + 20 is not less than 84, so
     * the message is copied and the loop stops.
     */
    private void separateData(byte[] newBuffer) throws Exception
    {
        int[] packetSize = null;
        int startIndex = 0;

        while (true)
        {
            packetSize = readPacketSize(newBuffer, startIndex);
            boolean isNormalPacket = (packetSize[0] > 0) ? true : false;

            if (isNormalPacket)
            {
                if (packetSize[0] > newBuffer.length - startIndex)
                    throw new Exception("Invalid packet format");

                // A strict less-than means more bytes follow; a packet that reaches the end takes
                // the else branch and ends the loop.
                if ((startIndex + packetSize[0]) < newBuffer.length)
                {
                    byte[] buffer = new byte[packetSize[0]];
                    System.arraycopy(newBuffer, startIndex, buffer, 0, buffer.length);
                    packetTxDataGroup.addElement(buffer);

                    startIndex += packetSize[0];
                }
                else
                {
                    if (startIndex > 0)
                    {
                        byte[] buffer = new byte[packetSize[0]];
                        System.arraycopy(newBuffer, startIndex, buffer, 0, buffer.length);
                        packetTxDataGroup.addElement(buffer);
                    }
                    else
                    {
                        // The delivery is a single packet, so the buffer itself is queued without
                        // a copy.
                        packetTxDataGroup.addElement(newBuffer);
                    }
                    break;
                }
            }
            else
            {
                // A message packet's first int is a code, not a length, so its size is always the
                // fixed 20 bytes.
                if ((startIndex + MESSAGE_PACKET_SIZE) < newBuffer.length)
                {
                    byte[] buffer = new byte[MESSAGE_PACKET_SIZE];
                    System.arraycopy(newBuffer, startIndex, buffer, 0, buffer.length);
                    packetTxDataGroup.addElement(buffer);

                    startIndex += MESSAGE_PACKET_SIZE;
                }
                else
                {
                    if (startIndex > 0)
                    {
                        byte[] buffer = new byte[MESSAGE_PACKET_SIZE];
                        System.arraycopy(newBuffer, startIndex, buffer, 0, buffer.length);
                        packetTxDataGroup.addElement(buffer);
                    }
                    else
                    {
                        packetTxDataGroup.addElement(newBuffer);
                    }
                    break;
                }
            }

        } // while

    }

    /**
     * Read a Dynamic sized packet from the network connection and create the packet data structure.
     * This read should be done one at a time, no multi-threading compatibility.
     */
    protected void readPacket(boolean isDynamicRead) throws Exception
    {
        if (isOasisConnectionType() == false && dataReceive == null)
            throw new Exception("Error in reading DNP packet !!!");

        byte[] packetOverhead = null;
        int[] sizes = null;

        if (isOasisConnectionType() == false)  // not Oasis Bus connection
        {
            // Marking lets the two header ints be read as a peek; reset then rewinds so that the
            // full frame, header included, is read into packetTxData.
            dataReceive.mark(8);
            packetSize = dataReceive.readInt();
        }
        else  // Oasis Bus connection
        {
            // Packets left from an earlier delivery are served before the outlet is asked again.
            if (packetTxDataGroup.size() == 0)
            {
                packetTxData = outlet.receive();
                separateData(packetTxData);
            }

            packetTxData = (byte[]) packetTxDataGroup.elementAt(0);
            packetTxDataGroup.removeElementAt(0);

            sizes = readPacketSize(packetTxData, 0);
            packetSize = sizes[0];
        }

        if (packetSize > 0)
        {
            isData = true;

            if (isOasisConnectionType() == false)  // not Oasis Bus connection
            {
                packetOverheadSize = dataReceive.readInt() + 4; // +4 : recal the packetOverhead also includes the packetLength
                dataReceive.reset();
            }
            else  // Oasis Bus connection
            {
                packetOverheadSize = sizes[1];
            }

            // The overhead must cover both header ints and fit inside the packet, so the payload
            // size cannot be negative; a size of 64 with an overhead of 24 gives a payload of 40.
            if (packetOverheadSize < 8 || packetOverheadSize > packetSize)
                throw new Exception("Invalid packet format");

            packetPayloadSize = packetSize - packetOverheadSize;

            // A dynamic read gets a new array sized to the packet, while a static read fills the
            // reused buffer; both hold the frame from offset 0.
            if (isDynamicRead)
            {
                if (isOasisConnectionType() == false)  // not Oasis Bus connection
                {
                    packetTxData = readPacketBytes(packetSize);
                }
            }
            else
            {
                if (isOasisConnectionType() == false)  // Oasis Bus data has already been received
                {
                    if (packetSize > packetTxData.length)
                        throw new Exception("Invalid packet format");
                    // readFully blocks until every byte arrives, or throws EOFException if the
                    // stream ends first.
                    dataReceive.readFully(packetTxData, 0, packetSize);
                }
            }

            if (AMAN)
            {
                int[] dataLength = new int[1];
                // Only the overhead body after the 8 header bytes is decrypted; the usable
                // plaintext length comes back in dataLength[0].
                packetOverhead = lorlelinSecurity.decrypt(packetTxData, 8, packetOverheadSize - 8, dataLength);
                extractPacketOverhead(packetOverhead, 0, dataLength[0]);
            }
            else
            {
                packetOverhead = packetTxData;
                extractPacketOverhead(packetOverhead, 8, packetOverheadSize - 8);
            }

            // Counts the whole frame, header included; message packets are not counted.
            numberOfBytesReceived.updateValue(packetSize);

        }
        else
        {
            // On the socket path the code int is already consumed, so four more ints complete the
            // 20-byte message.
            isData = false;

            if (isOasisConnectionType() == false)  // not Oasis Bus connection
            {
                messageDestinationID = dataReceive.readInt();
                sourceID = dataReceive.readInt();
                messageParam1 = dataReceive.readInt();
                messageParam2 = dataReceive.readInt();
            }
            else
            {
                // Element 0 is the code, already held in packetSize, so only elements 1 to 4 are
                // copied out.
                int[] commmessage = convertMessagePacket(packetTxData);

                messageDestinationID = commmessage[1];
                sourceID = commmessage[2];
                messageParam1 = commmessage[3];
                messageParam2 = commmessage[4];
            }
        }

    }

    /**
     * Reads exactly length bytes in blocks of at most 16384, with the output growing as data
     * arrives; 40000 bytes are read as 16384, 16384 and 7232.
     */
    private byte[] readPacketBytes(int length) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, DNP_PACKET_OVERHEAD_BUFFER_SIZE));
        byte[] block = new byte[DNP_PACKET_OVERHEAD_BUFFER_SIZE];
        int remaining = length;
        while (remaining > 0)
        {
            int n = Math.min(remaining, block.length);
            dataReceive.readFully(block, 0, n);
            out.write(block, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Layout: a short count, that many destination ints, then the source int. The list is cleared
     * first, so it reflects only this packet. For a count of 2 with IDs 7 and -100000, the list is
     * [7] and isApplicationServiceModule is true.
     */
    protected void extractPacketOverhead(byte[] packetOverheadL, int offset, int length) throws Exception {
        ByteArrayInputStream byteTemp = new ByteArrayInputStream(packetOverheadL, offset, length);
        DataInputStream dataTemp = new DataInputStream(byteTemp);

        destinationIDCount = dataTemp.readShort();
        destinationIDList.removeAllElements();
        isApplicationServiceModule = false;
        for (int i = 0; i < destinationIDCount; i++) {
            int destinationIDTemp = dataTemp.readInt();
            if (destinationIDTemp == SEND_TO_APPLICATION_SERVICE_MODULE)
                isApplicationServiceModule = true;
            else
                destinationIDList.addElement(new Integer(destinationIDTemp));
        }

        sourceID = dataTemp.readInt();
        byteTemp.close();
        dataTemp.close();
    }

    /**
     * Writes the five ints in the layout convertMessagePacket and readPacket read; the userID
     * argument fills the slot read back as sourceID. Returns null after printing if writing fails.
     */
    public byte[] makeMessagePacket(int message, int detinationID, int userID, int mParam1, int mParam2)
    {
        try{
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream tempMess = new DataOutputStream(buffer);

            tempMess.writeInt(message);
            tempMess.writeInt(detinationID);
            tempMess.writeInt(userID);
            tempMess.writeInt(mParam1);
            tempMess.writeInt(mParam2);

            tempMess.close();
            buffer.close();

            return buffer.toByteArray();

        } catch (Exception e)
        {
            System.out.println("Error in creating communication messages.");

        }

        return null;
    }

    /**
     * Rejects any array that is not exactly 20 bytes, then returns its five ints in order.
     */
    public int[] convertMessagePacket(byte[] message) throws Exception
    {
        if (message.length != MESSAGE_PACKET_SIZE)
            throw new Exception("Invalid Message Packet Format");

        ByteArrayInputStream byteStream = new ByteArrayInputStream(message);
        DataInputStream dataTemp = new DataInputStream(byteStream);
        int[] params = new int[5];

        for (int i = 0; i < params.length; i++)
            params[i] = dataTemp.readInt();

        dataTemp.close();
        byteStream.close();

        return params;
    }

    /**
     * Check the communication status;
     *
     * @return communication status
     */
    public synchronized boolean communicationStatus()
    {
        // A socket channel also needs both streams and the socket to be present; an Oasis channel
        // relies on commStatus alone.
        if (isOasisConnectionType() == false)
            return (dataReceive != null && dataSend != null && labSocket != null && commStatus);
        else
            return commStatus;
    }

    protected synchronized void updateAccessTime()
    {
        lastAccessTime = CurrentTime.get();
    }

    /**
     * True once more than 30000 has passed since the last updateAccessTime; the overload adds a
     * grace offset, so an offset of 5000 gives true after 35000.
     */
    protected synchronized boolean isInactiveTimeOut()
    {
        if (CurrentTime.get() - lastAccessTime > INACTIVE_TIMEOUT)
            return true;
        else
            return false;
    }

    protected synchronized boolean isInactiveTimeOut(int offsetAfterTimeOut)
    {
        if (CurrentTime.get() - lastAccessTime > (INACTIVE_TIMEOUT + offsetAfterTimeOut))
            return true;
        else
            return false;
    }

    /**
     * Reads a 4-byte component ID and then two unsigned bytes (0 to 255) for the command and data
     * type before the typed value; returns null when any read throws or readInstructionData
     * reports false.
     */
    protected Instruction createInstruction(int sourceIDL, DataInputStream payload){

        try {
                int componentIDL = payload.readInt();
                int commandIDL = payload.readUnsignedByte();
                int dataTypeIDL = payload.readUnsignedByte();
                
                Instruction instruction = new Instruction(sourceIDL, componentIDL,
                                            commandIDL, dataTypeIDL);

                if (readInstructionData(instruction, payload) == true) {
                    return instruction;
                }
                        
            }

        catch (Exception e)
        {
            System.out.println("Error in creating instruction: " + e);
        }

        return null;
    }

    private boolean readInstructionData(Instruction instruction, DataInputStream payload){
        try{
            // An unavailable instruction yields false, so createInstruction returns null for it.
            if (!instruction.isInstructionAvailable()){
                return false;
            }   
            // The data type code chooses which CommunicationClient reader fills which Instruction
            // field; unlisted codes return false. Case 26 leaves by break and reaches the return
            // after the switch, so it also yields true.
            switch (instruction.getDataType()){
                case 0: {  // boolean
                    instruction.boolData =  CommunicationClient.readBoolean(payload);
                    return true;
                }

                case 1: {  // byte
                    instruction.byteData =  CommunicationClient.readByte(payload);
                    return true;
                }

                case 2: {  // short
                    instruction.shortData =  CommunicationClient.readShort(payload);
                    return true;
                }

                case 3: {  // int
                    instruction.intData = CommunicationClient.readInt(payload);
                    return true;
                }

                case 4: {  // long
                    instruction.longData =  CommunicationClient.readLong(payload);
                    return true;
                }

                case 8: {  // float
                    instruction.floatData =  CommunicationClient.readFloat(payload);
                    return true;
                }

                case 9: {  // double
                    instruction.doubleData =  CommunicationClient.readDouble(payload);
                    return true;
                }

                case 67: {  // int pair
                    instruction.intPairData =  CommunicationClient.readIntPair(payload);
                    return true;
                }

                case 10: {  // string
                    instruction.stringData =  CommunicationClient.readString(payload);
                    return true;
                }

                case 16: {  // boolean array
                    instruction.boolArrayData =  CommunicationClient.readBooleanArray(payload);
                    return true;
                }

                case 17: {  // byte array
                    instruction.byteArrayData =  CommunicationClient.readByteArray(payload);
                    return true;
                }

                case 18: {  // short array
                    instruction.shortArrayData =  CommunicationClient.readShortArray(payload);
                    return true;
                }

                case 19: {  // int array
                    instruction.intArrayData =  CommunicationClient.readIntArray(payload);
                    return true;
                }

                case 20: {  // long array
                    instruction.longArrayData =  CommunicationClient.readLongArray(payload);
                    return true;
                }

                case 24: {  // float array
                    instruction.floatArrayData =  CommunicationClient.readFloatArray(payload);
                    return true;
                }

                case 25: {  // double array
                    instruction.doubleArrayData =  CommunicationClient.readDoubleArray(payload);
                    return true;
                }

                case 26: {  // string array
                    instruction.stringArrayData =  CommunicationClient.readStringArray(payload);
                    break;
                }

                default:
                    return false;  // unknown data type
            }

            return true;
        }
        catch (Exception e)
        {
            System.out.println("Error in reading instruction data: " + e);
        }

        return false;
    }

    /**
     * Lazily created logger for trace messages.
     */
    private static Log log;
    
    /**
     * Creates the logger on first use and caches both it and the class object in static fields.
     */
    private static Log getLog () {
		if (log == null) {
			// If the class cannot be loaded, NoClassDefFoundError is thrown.
			log =LogFactory.getLog ((ownClass == null ? (ownClass = classForName("lorlelin.communication.CommunicationChannel")) : ownClass));
		}
		return log;
	}
    static Class ownClass;

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, keeping the original as its cause.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }

    /**
     * Prints and logs a message when debug status display is enabled.
     * @param messageL message to be printed out
     */
    public static void trace(final String messageL){
        // When the static flag is off, nothing is printed and the logger is never created.
        if(IS_DEBUG_STATUS_DISPLAYED){
            System.out.println(messageL);
            getLog().info(messageL);
        }
    }

}
