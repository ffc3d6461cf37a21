package lorlelin.service.device.translator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import lorlelin.service.internal.InternalMessage;
import lorlelin.service.b.Message;
import lorlelin.service.b.MessageFactory;

/**
 * Encodes and decodes the packets that are exchanged between
 * the translator and the lorlelin module.
 */

public class ProtocolCoder
{
	/**
	 * Sent with writeShort, so only the low 16 bits reach the wire. Read back with readShort, this
	 * value comes out negative (52595 - 65536 = -12941), so compare it as an unsigned 16-bit
	 * value.
	 */
	private final static int HEADER_STA = 52595; // 0xCD73
	private final static short PROTOCOL_CODER_VERSION = 1; // 0x0001
	
	//STA: short (2 bytes)
	//VERSION: short (2 bytes)
	//SIZE: int (4 bytes)
	//STS: short (2 bytes)
	//SRC DEVICE ID: long (8 bytes)
	//DES DEVICE ID: long (8 bytes)
	//SEQ_NUM: int (4 bytes)
	//TIME_LIMIT: int (4 bytes)
	
	public static final int LORLELIN_MODULE_DEVICE_ID = -1;
	/**
	 * Both IDs are int constants and are widened to long when passed as device IDs.
	 */
	public static final int TRANSLATOR_DEVICE_ID = -2;
	
	public final static int HEADER_STS_REQUESTOR_REQUEST = 0x0100;
	public final static int HEADER_STS_REQUESTOR_CANCEL = 0x0110; 
	public final static int HEADER_STS_REQUESTOR_CONTINUE = 0x0120; 

	/**
	 * Requestor errors span 0x6000..0x6FFF, which is checked only after the exact requestor codes.
	 */
	public final static int HEADER_STS_REQUESTOR_ERROR_RANGE_MIN = 0x6000; 
	public final static int HEADER_STS_REQUESTOR_ERROR_RANGE_MAX = 0x6FFF; 

	/*/////////////////////////////////////////////
	 RESPONDER_SUCCESS: Indicates a successful completion of a
	request message. According to the message type, the actual
	return value is encoded in the payload of the packet.
	RESPONDER_PENDING: Indicates that a request has been
	received but a result is not yet available.
	*///////////////////////////////////////////////
	public final static int HEADER_STS_RESPONDER_SUCCESS = 0x0200; 
	public final static int HEADER_STS_RESPONDER_PENDING = 0x0210; 
	
	/**
	 * Responder errors span 0x7000..0x7FFF. This is checked before the pending/continue/cancel
	 * codes, which lie outside it.
	 */
	public final static int HEADER_STS_RESPONDER_ERROR_RANGE_MIN = 0x7000; 
	public final static int HEADER_STS_RESPONDER_ERROR_RANGE_MAX = 0x7FFF;
	
	public static short getVersion()
	{
		return PROTOCOL_CODER_VERSION;
	}
	
	/**
	 * Any version up to 1 is accepted, including 0 and negative values.
	 */
	public static boolean isVersionSupported(short protocolVersion)
	{
		//Current support is yet for version 1
		return (protocolVersion <= PROTOCOL_CODER_VERSION);
	}
	
	/*
	 * The packet is read starting at the status code of the header.
	 * The format of this byte array is a kind of serialization in Java.
	 * */
	public static AlarmMessage interpretPacket(short protocolVersion, byte[] packet)
	{
		// The caller must already have consumed STA, version and size (8 bytes). The remaining
		// header is 2 + 8 + 8 + 4 + 4 = 26 bytes before any payload. A truncated packet throws
		// EOFException, which ends at the general error below.
		try {
			ByteArrayInputStream bin = new ByteArrayInputStream(packet);
			DataInputStream din = new DataInputStream(bin);
			
			// Reading Header
			AlarmMessage readMsg = new AlarmMessage();
			
			// All status constants are at most 0x7FFF and fit a signed short, so comparing this
			// short against the int constants needs no masking.
			short stsCode = din.readShort();
			readMsg.stsCode = stsCode;
			
			long srcDeviceID = din.readLong();
			readMsg.srcDeviceID = srcDeviceID;
			
			long desDeviceID = din.readLong();
			readMsg.desDeviceID = desDeviceID;
			
			int seqNum = din.readInt();
			readMsg.seqNum = seqNum;
			
			int timeLimit = din.readInt();
			readMsg.timeLimit = timeLimit;
			
			// content is available when STS_CODE is REQUESTOR_REQUEST or RESPONDER_SUCCESS

			if (stsCode == HEADER_STS_REQUESTOR_REQUEST || stsCode == HEADER_STS_RESPONDER_SUCCESS) {
				/*The Message-ID is used to identify the message within a
				service.*/
				long serviceID = din.readLong();
				readMsg.serviceID = serviceID;
				
				long messageID = din.readLong();
				
				byte messageType = din.readByte();
				
				short paramNum = din.readShort();
				
				/*The Message-Type specifies the type of the message, i.e. input (0),
				output (1), exception (2) or update (3).*/
				if (messageType == 0 && stsCode == HEADER_STS_REQUESTOR_REQUEST) {
					// Type and status must match as a pair: input only with REQUESTOR_REQUEST, the
					// other three only with RESPONDER_SUCCESS. Any other pairing returns null.
					Message message = MessageFactory.createInputMessage(messageID);
					readMessage(din, paramNum, message);
					readMsg.message = message;
					return readMsg;
				} else if (messageType == 1 && stsCode == HEADER_STS_RESPONDER_SUCCESS) {
					Message message = MessageFactory.createOutputMessage(messageID);
					readMessage(din, paramNum, message);
					readMsg.message = message;
					return readMsg;
				} else if (messageType == 2 && stsCode == HEADER_STS_RESPONDER_SUCCESS) {
					Message message = MessageFactory.createExceptionMessage(messageID);
					readMessage(din, paramNum, message);
					readMsg.message = message;
					return readMsg;
				} else if (messageType == 3 && stsCode == HEADER_STS_RESPONDER_SUCCESS) {
					Message message = MessageFactory.createUpdateMessage(messageID);
					readMessage(din, paramNum, message);
					readMsg.message = message;
					return readMsg;
				} else {
					System.out.println("Protocol Coder Error: undefined message type.");
					return null;
				}
			} else if (stsCode >= HEADER_STS_RESPONDER_ERROR_RANGE_MIN && stsCode <= HEADER_STS_RESPONDER_ERROR_RANGE_MAX) {
				System.out.println("Protocol Coder Error: Responder STS_ERROR received");
				return null;
			} else if (stsCode == HEADER_STS_RESPONDER_PENDING){
				System.out.println("Pending message is received...");
				// Pending, continue and cancel carry only the header. serviceID and message keep
				// their defaults in the returned packet.
				return readMsg;
			} else if (stsCode == HEADER_STS_REQUESTOR_CONTINUE){
				System.out.println("Continue message is received...");
				return readMsg;
			} else if (stsCode == HEADER_STS_REQUESTOR_CANCEL){
				System.out.println("Cancel message is received...");
				return readMsg;
			} else if (stsCode >= HEADER_STS_REQUESTOR_ERROR_RANGE_MIN && stsCode <= HEADER_STS_REQUESTOR_ERROR_RANGE_MAX) {
				System.out.println("Protocol Coder Error: Requestor STS_ERROR received");
				return null;
			}		
		}catch (Exception e) {
			System.out.println("Error in interpreting the packet: "+e);	
		}		
		// Reached when a read throws, or when the status code is in none of the branches above.
		// The result is null in both cases.
		System.out.println("Protocol Coder Error: General error");		
		return null;
	}	

	private static void readMessage(DataInputStream din, int paramNum, Message message) throws Exception
	{
		// The count arrives as a signed short, so a wire value of 0xFFFF reads as -1 and is
		// rejected here.
		if(paramNum < 0)
			throw new Exception("Invalud parameter number");
		
		for (int i = 0; i< paramNum; i++) {
			readData(din, message);
		}
	}
	
	private static int readArrayLength(DataInputStream din, int minElementSize) throws Exception
	{
		int arrayLength = din.readInt();
		// Dividing the remaining bytes by the smallest element size rejects an impossible length
		// before the array is allocated, and avoids the int overflow a multiplication could cause.
		// Example: 40 bytes left with doubles (8 bytes each) allows at most 5 elements.
		if (arrayLength < 0 || arrayLength > din.available() / minElementSize)
			throw new Exception("Error in read data in protocol: Invalid array length.");
		return arrayLength;
	}
	
	// Data type codes: 0 boolean, 1 byte, 2 short, 3 int, 4 long,
	// 8 float, 9 double, 10 String; the array variants add 16.
	private static void readData(DataInputStream din, Message message) throws Exception
	{
		// The message must be an InternalMessage. Otherwise the cast throws, and interpretPacket
		// turns that into a null result.
		InternalMessage iMessage = ((InternalMessage) message);
		
		byte dataType = din.readByte();
				
		if(dataType == 0) {
			// Any nonzero byte decodes as true, while the writer only emits 0 or 1.
			iMessage.addParameterBoolean(din.readByte() == 0 ? false : true);
		}
		else if (dataType == 16) {
			// Booleans use one byte each, so the bound is the remaining byte count.
			int arrayLength = readArrayLength(din, 1);
			boolean[] data = new boolean[arrayLength];
			for (int i =0 ; i<arrayLength; i++)
				data[i] = din.readByte() == 0 ? false : true;
			iMessage.addParameterBooleanArray(data);
		}
		else if (dataType == 1) {
			iMessage.addParameterByte(din.readByte());
		}
		else if (dataType == 17) {
			int arrayLength = readArrayLength(din, 1);
			byte[] data = new byte[arrayLength];
			for (int i =0 ; i<arrayLength; i++)
				data[i] = din.readByte();
			iMessage.addParameterByteArray(data);
		}		
		else if (dataType == 9) {
			iMessage.addParameterDouble(din.readDouble());
		}
		else if (dataType == 25) {
			int arrayLength = readArrayLength(din, 8);
			double[] data = new double[arrayLength];
			for (int i =0 ; i<arrayLength; i++)
				data[i] = din.readDouble();
			iMessage.addParameterDoubleArray(data);
		}
		else if (dataType == 8) {
			iMessage.addParameterFloat(din.readFloat());
		}
		else if (dataType == 24) {
			int arrayLength = readArrayLength(din, 4);
			float[] data = new float[arrayLength];
			for (int i =0 ; i<arrayLength; i++)
				data[i] = din.readFloat();
			iMessage.addParameterFloatArray(data);
		}		
		
		else if (dataType == 3) {
			iMessage.addParameterInt(din.readInt());
		}
		else if (dataType == 19) {
			int arrayLength = readArrayLength(din, 4);
			int[] data = new int[arrayLength];
			for (int i =0 ; i<arrayLength; i++)
				data[i] = din.readInt();
			iMessage.addParameterIntArray(data);
		}		
		else if (dataType == 4) {
			iMessage.addParameterLong(din.readLong());
		}
		else if (dataType == 20) {
			int arrayLength = readArrayLength(din, 8);
			long[] data = new long[arrayLength];
			for (int i =0 ; i<arrayLength; i++)
				data[i] = din.readLong();
			iMessage.addParameterLongArray(data);
		}
		else if (dataType == 2) {
			iMessage.addParameterShort(din.readShort());
		}
		else if (dataType == 18) {
			int arrayLength = readArrayLength(din, 2);
			short[] data = new short[arrayLength];
			for (int i =0 ; i<arrayLength; i++)
				data[i] = din.readShort();
			iMessage.addParameterShortArray(data);
		}
		else if (dataType == 10) {
			iMessage.addParameterString(din.readUTF());
		}
		else if (dataType == 26) {
			// Strings count as 2 bytes minimum because every readUTF value starts with a 2-byte
			// length.
			int arrayLength = readArrayLength(din, 2);
			String[] data = new String[arrayLength];
			for (int i =0 ; i<arrayLength; i++)
				data[i] = din.readUTF();
			iMessage.addParameterStringArray(data);
		}
		else
			throw new Exception("Error in read data in protocol: Invalid Data type.");
	}

	/**
	 * Creates a byte array for a message. Input messages get the
	 * status code 0x0100 (REQUESTOR_REQUEST), all other message types
	 * get 0x0200 (RESPONDER_SUCCESS).
	 * 
	 * Raw byte array message serialization is as follows:
	 * 	 		
	 * 	 		STA 2 bytes
	 * 	 		Version 2 bytes
	 * 	 	    Size  4 bytes
	 *          Status Code  2 bytes
	 *          Source Device Id 8 bytes
	 *          Destination Device Id  8 bytes
	 *          Seq Number  4 bytes					
	 *          Time Limit  4 bytes
	 *          
	 *          Service Id 8 bytes
	 *          Message Id 8 bytes  
	 *          Message Type 1 byte
	 *          Parameter Count 2 bytes
	 *          Parameters are bytes
	 *          				
	 */
	public static byte[] createPacketMessage(long sourceDeviceID, long destinationDeviceID, int seqNumber, 
			int timeLimit, long serviceID, Message message) throws Exception
	{		
		ByteArrayOutputStream bout = new ByteArrayOutputStream(1024);
        DataOutputStream dout = new DataOutputStream(bout);

        //Reserve the first 34 bytes for header. 
        // The header is filled in after the message section is written
        for (int i = 0; i < 34; i++)
        	dout.writeByte(0);
                
        // Start writing the message section
        
        if(message != null) {
        	
        	dout.writeLong(serviceID);
        	dout.writeLong(message.getMessageID());
        	dout.writeByte(message.getMessageType());
        	
        	// Special case for property update message
    		// serivce ID is (1041) and the message ID is (1158)
    		// message type is 0 (INPUT_MESSAGE)
    		if(serviceID == 1041
    				&& message.getMessageType() == 0
    				&& message.getMessageID() == 1158L) {
    			
    			// Property update message has a different structure as follow:
    			// Parameters: [ <1-short property-count: property-count>
    			//				<1-long property-ID1: property-ID1>
    			//    			<1-String property-Name1: property-Name1>
    			//    			<1-DataType parameter1-datatype: parameter1-datatype>
    			//    			<1-(Data-Size) parameter1-data: parameter1-data>
    			//				... (all properties be saved in one message, separated from those) ...
    			//    			<1-long property-ID2: property-ID2>
    			//    			<1-String property-Name2: property-Name2>
    			//    			<1-DataType parameter2-datatype: parameter2-datatype>
    			//    			<1-(Data-Size) parameter2-data: parameter2-data>]
    			writePropertyUpdateMessage(message, dout);
    			
    		}else{
    			// Write regular messages for other commands
    			writeRegularMessage(message, dout);
    		}
        } /* END: if(message != null)*/	
        
		dout.close();
		bout.close();
		
		//Put the message in a byte array
		byte[] packet = bout.toByteArray();
		// Type 0 (input) pairs with 0x0100 and every other type with 0x0200, which is the pairing
		// interpretPacket accepts.
		short stsHeader;
		
		// Create the header section (in the first 34 bytes)
		if(message != null && message.getMessageType() == 0)
			stsHeader = 0x0100;
		else
			stsHeader = 0x0200;
		
		// packet.length counts the 34 header bytes as well as the message section, so SIZE is the
		// whole packet length.
		byte[] header = createHeaderSection(
		packet.length, 
		stsHeader, 
		sourceDeviceID, 
		destinationDeviceID, 
		seqNumber, 
		timeLimit);
		
		// The header is always 34 bytes because every field has a fixed width, so it exactly
		// replaces the reserved placeholder.
		for(int i = 0; i< header.length; i++)
			packet[i] = header[i];		
		return packet;
	}
	
	public static byte[] createHeaderSection(
			int packetSize, 
			int stsCode, 
			long srcDeviceID, 
			long desDeviceID, 
			int seqNumber, 
			int timeLimit) throws Exception
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream(64);
        DataOutputStream dout = new DataOutputStream(bout);
        
        dout.writeShort(HEADER_STA);
        dout.writeShort(PROTOCOL_CODER_VERSION);
        dout.writeInt(packetSize);
        // stsCode is an int, but only its low 16 bits are written.
        dout.writeShort(stsCode);        
        dout.writeLong(srcDeviceID);
        dout.writeLong(desDeviceID);
        dout.writeInt(seqNumber);
        dout.writeInt(timeLimit);
		
        // Taking the bytes before close is fine, because the stream is purely in memory.
        byte[] header = bout.toByteArray();
		dout.close();
		bout.close();

		return header;
	}
	
	/**
	 * Parameter 0 must be a short holding the property count. Each property then takes three
	 * consecutive parameters: ID (long), name (String) and typed data.
	 */
	private static void writePropertyUpdateMessage(Message message, DataOutputStream dout) throws Exception {
		
		// parameter 0 holds the property count (short)
		InternalMessage iMessage = (InternalMessage) message;
		short propertyCount = ((InternalMessage) message).getParameterShort(0);
		dout.writeShort(propertyCount);
		int paramIndex = 0;
		// <short property-count, <long property-ID, string Property-Name, data> x N>
		for (short i=0; i < propertyCount; i++){
			// Each property (child) is represented by three parameters
			// long property-ID
			// String property-Name
			// typed property data
			paramIndex = i * 3;
			dout.writeLong(iMessage.getParameterLong(paramIndex + 1));
			dout.writeUTF(iMessage.getParameterString(paramIndex + 2));
			writeData(iMessage, paramIndex + 3, dout);			
		}		
	}

	private static void writeRegularMessage(Message message, DataOutputStream dout) throws Exception {
				
		InternalMessage iMessage = (InternalMessage) message;
		int paramCount = iMessage.getParameterCount();
		// The count is written in 16 bits and read back as signed, so it must stay within 0..32767
		// to decode.
		dout.writeShort(paramCount);
		
		for(int i = 0; i < paramCount; i++){
			writeData(iMessage, i, dout);
		}		
	}
	
	// Writes the data type code followed by the value (see readData for the codes)
	private static void writeData(InternalMessage iMessage, int paramIndex, DataOutputStream dout) throws Exception 
	{	
		// The code must be one that readData accepts. Any other code is written with no value
		// after it.
		int dataType = iMessage.getDataType(paramIndex);
		dout.writeByte(dataType);
		
		if(dataType == 0){
			dout.writeByte(iMessage.getParameterBoolean(paramIndex) ? 1 : 0);
		}		
		else if (dataType == 16){
			boolean[] data = iMessage.getParameterBooleanArray(paramIndex);
			// Arrays are written as a 4-byte length followed by the elements, matching
			// readArrayLength on the reading side.
			dout.writeInt(data.length);
			
			for(int i = 0; i < data.length; i++)
				dout.writeByte(data[i] ? 1 : 0);			
		}
		else if (dataType == 1){
			dout.writeByte(iMessage.getParameterByte(paramIndex));
		}
		else if (dataType == 17){
			byte[] data = iMessage.getParameterByteArray(paramIndex);
			dout.writeInt(data.length);
			
			for(int i = 0; i < data.length; i++)
				dout.writeByte(data[i]);			
		}
		else if (dataType == 9){
			dout.writeDouble(iMessage.getParameterDouble(paramIndex));
		}
		else if (dataType == 25){
			double[] data = iMessage.getParameterDoubleArray(paramIndex);
			dout.writeInt(data.length);
			
			for(int i = 0; i < data.length; i++)
				dout.writeDouble(data[i]);	
		}
		else if (dataType == 8){
			dout.writeFloat(iMessage.getParameterFloat(paramIndex));
		}
		else if (dataType == 24){
			float[] data = iMessage.getParameterFloatArray(paramIndex);
			dout.writeInt(data.length);
			
			for(int i = 0; i < data.length; i++)
				dout.writeFloat(data[i]);	
		}
		else if (dataType == 3){
			dout.writeInt(iMessage.getParameterInt(paramIndex));
		}
		else if (dataType == 19){
			int[] data = iMessage.getParameterIntArray(paramIndex);
			dout.writeInt(data.length);
			
			for(int i = 0; i < data.length; i++)
				dout.writeInt(data[i]);	
		}
		else if (dataType == 4){
			dout.writeLong(iMessage.getParameterLong(paramIndex));
		}
		else if (dataType == 20){
			long[] data = iMessage.getParameterLongArray(paramIndex);
			dout.writeInt(data.length);
			
			for(int i = 0; i < data.length; i++)
				dout.writeLong(data[i]);	
		}
		else if (dataType == 2){
			dout.writeShort(iMessage.getParameterShort(paramIndex));
		}
		else if (dataType == 18){
			short[] data = iMessage.getParameterShortArray(paramIndex);
			dout.writeInt(data.length);
			
			for(int i = 0; i < data.length; i++)
				dout.writeShort(data[i]);	
		}
		else if (dataType == 10){
			// writeUTF emits modified UTF-8 after a 2-byte length. It throws if the encoding
			// exceeds 65535 bytes.
			dout.writeUTF(iMessage.getParameterString(paramIndex));
		}
		else if (dataType == 26){
			String[] data = iMessage.getParameterStringArray(paramIndex);
			dout.writeInt(data.length);
			
			for(int i = 0; i < data.length; i++)
				dout.writeUTF(data[i]);	
		}
	}
	
	/**
	 * Diagnostic output only. A parameter with an unlisted type code prints just its type line.
	 */
	public static void printMessage(Message message)
	{
		InternalMessage iMessage = (InternalMessage) message; 
		System.out.println("     >> messageID   : " + iMessage.getMessageID());
		System.out.println("     >> messageType : " + iMessage.getMessageType());
		System.out.println("     >> paramCount  : " + iMessage.getParameterCount());
		
		for(int j = 0; j < iMessage.getParameterCount(); j++){
			System.out.println("     >> param" + j + "  :" +"  type:" + iMessage.getDataType(j));
			
			if (iMessage.getDataType(j) == 0){
				System.out.println ("        >> value: " + iMessage.getParameterBoolean(j));
			}
			if (iMessage.getDataType(j) == 16){
				boolean[] data = iMessage.getParameterBooleanArray(j);
				if (data != null){
					for(int i = 0; i < data.length; i++)
						System.out.println ("        >> value " + i + ": " + data[i]);
				}
				else
					System.out.println ("        >> value : NULL"); 
			}
			if (iMessage.getDataType(j) == 1){
				System.out.println ("        >> value: " + iMessage.getParameterByte(j));
			}
			if (iMessage.getDataType(j) == 17){
				byte[] data = iMessage.getParameterByteArray(j);
				if (data != null){
					for(int i = 0; i < data.length; i++)
						System.out.println ("        >> value " + i + ": " + data[i]);
				}
				else
					System.out.println ("        >> value : NULL"); 
			}
			if (iMessage.getDataType(j) == 9){
				System.out.println ("        >> value: " + iMessage.getParameterDouble(j));
			}
			if (iMessage.getDataType(j) == 25){
				double[] data = iMessage.getParameterDoubleArray(j);
				if (data != null){
					for(int i = 0; i < data.length; i++)
						System.out.println ("        >> value " + i + ": " + data[i]);
				}
				else
					System.out.println ("        >> value : NULL"); 
			}
			if (iMessage.getDataType(j) == 8){
				System.out.println ("        >> value: " + iMessage.getParameterFloat(j));
			}
			if (iMessage.getDataType(j) == 24){
				float[] data = iMessage.getParameterFloatArray(j);
				if (data != null){
					for(int i = 0; i < data.length; i++)
						System.out.println ("        >> value " + i + ": " + data[i]);
				}
				else
					System.out.println ("        >> value : NULL"); 
			}
			if (iMessage.getDataType(j) == 3){
				System.out.println ("        >> value: " + iMessage.getParameterInt(j));
			}
			if (iMessage.getDataType(j) == 19){
				int[] data = iMessage.getParameterIntArray(j);
				if (data != null){
					for(int i = 0; i < data.length; i++)
						System.out.println ("        >> value " + i + ": " + data[i]);
				}
				else
					System.out.println ("        >> value : NULL"); 
			}
			if (iMessage.getDataType(j) == 4){
				System.out.println ("        >> value: " + iMessage.getParameterLong(j));
			}
			if (iMessage.getDataType(j) == 20){
				long[] data = iMessage.getParameterLongArray(j);
				if (data != null){
					for(int i = 0; i < data.length; i++)
						System.out.println ("        >> value " + i + ": " + data[i]);
				}
				else
					System.out.println ("        >> value : NULL"); 
			}
			if (iMessage.getDataType(j) == 2){
				System.out.println ("        >> value: " + iMessage.getParameterShort(j));
			}
			if (iMessage.getDataType(j) == 18){
				short[] data = iMessage.getParameterShortArray(j);
				if (data != null){
					for(int i = 0; i < data.length; i++)
						System.out.println ("        >> value " + i + ": " + data[i]);
				}
				else
					System.out.println ("        >> value : NULL"); 
			}
			if (iMessage.getDataType(j) == 10){
				System.out.println ("        >> value: " + iMessage.getParameterString(j));
			}
			if (iMessage.getDataType(j) == 26){
				String[] data = iMessage.getParameterStringArray(j);
				if (data != null){
					for(int i = 0; i < data.length; i++)
						System.out.println ("        >> value " + i + ": " + data[i]);
				}
				else
					System.out.println ("        >> value : NULL"); 
			}
		}						
		System.out.println("");
	}	
}
