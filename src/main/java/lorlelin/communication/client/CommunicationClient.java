package lorlelin.communication.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

/**
 * This class maintains, communicates with, and controls
 * the connection to the LorlelinService.
 */

public class CommunicationClient extends lorlelin.communication.CommunicationChannel
{
	/**
	 * An array type is its scalar code plus 16, and a pair type its scalar code plus 64: INT is 3,
	 * INT_ARRAY 19, INT_PAIR 67. Each goes on the wire as one byte after the command id.
	 */
	public static final int BOOLEAN_DATA_TYPE = 0;
	public static final int BYTE_DATA_TYPE = 1;
	public static final int SHORT_DATA_TYPE = 2;
	public static final int INT_DATA_TYPE = 3;
	public static final int LONG_DATA_TYPE = 4;
	public static final int FLOAT_DATA_TYPE = 8;
	public static final int DOUBLE_DATA_TYPE = 9;
	public static final int STRING_DATA_TYPE = 10;
	
	public static final int BOOLEAN_ARRAY_DATA_TYPE = 16;
	public static final int BYTE_ARRAY_DATA_TYPE = 17;
	public static final int SHORT_ARRAY_DATA_TYPE = 18;
	public static final int INT_ARRAY_DATA_TYPE = 19;
	public static final int LONG_ARRAY_DATA_TYPE = 20;
	public static final int FLOAT_ARRAY_DATA_TYPE = 24;
	public static final int DOUBLE_ARRAY_DATA_TYPE = 25;
	public static final int STRING_ARRAY_DATA_TYPE = 26;
	
	public static final int BOOLEAN_PAIR_DATA_TYPE = 64;
	public static final int INT_PAIR_DATA_TYPE = 67;
	public static final int FLOAT_PAIR_DATA_TYPE = 72;
	
	public static final int COM_SET_VALUE_COMMAND = 0;
	public static final int COM_GET_VALUE_COMMAND = 1;
	public static final int COM_SET_MINIMUM_COMMAND = 2;
	public static final int COM_SET_MAXIMUM_COMMAND = 3;
	public static final int COM_RESET_COMMAND = 4;

	public static final int CONFIRM_TRANSMISSION_COMPONENT_ID = -2052638888;
	public static final int CONFIRM_TRANSMISSION_COMMAND_ID_DATA_STREAM_ID = 1;
	public static final int CONFIRM_TRANSMISSION_COMMAND_ID_TOTAL_SEGMENT_NUMBER = 2;
	public static final int CONFIRM_TRANSMISSION_COMMAND_ID_SEGMENT_NUMBER = 3;
	public static final int CONFIRM_TRANSMISSION_COMMAND_ID_DATA_SEGMENT = 4;
	public static final int CONFIRM_TRANSMISSION_COMMAND_ID_EXPECTED_SEGMENT_NUMBER = 5;
	public static final int CONFIRM_TRANSMISSION_COMMAND_ID_CHECK_TRANSMISSION = 6;
	public static final int CONFIRM_TRANSMISSION_COMMAND_ID_CHECK_TRANSMISSION_RESPONSE = 7;
	
	//MAN command - mark to stop (cancel) sending out confirmed data
	public static final int CONFIRM_TRANSMISSION_COMMAND_ID_MARK_FOR_CANCEL = 8;
	public static final int CONFIRM_TRANSMISSION_SEGMENT_NUMBER_TO_IDENTIFY_CANCEL = -1;
	
	/**
	 * Holds complete wrapped frames as byte arrays, each ready to be written as is.
	 */
	protected Vector outputPacketContainer = new Vector(15, 10);  // vector will use arrays of byte types
	
	public GroupUserRegistry groupUsersRegistry = new GroupUserRegistry();
	
	protected lorlelin.communication.security.a.SecureClient secureClient = null;
	
	protected ConfirmDataManagement confirmDataManagement = null;
	
	protected ConfirmDataReceiveManagement confirmReceiveManagement = null;

	/**
	 * Set when sending to the server failed and the connection has to be re-established.
	 */
	protected boolean isServerConnectionNeeded = true;

	/**
	 * Constructor
	 */
	public CommunicationClient()
	{
		super();
	
	}
	
	/**
	 * Get a secret key from a Lorlelin Security Server
	 * @param userID				The own user id.
	 * @param authCode				The authentication code.
	 * @param keyID					The id of the key to use
	 * @param securityServerURL		The address of the security server
	 * @return   If successful will return true, false otherwise
	 */
	protected boolean initializeSecureClient(int userID,
									 int authCode,
									 int keyID,
									 String securityServerURL)
	{
		// Without AMAN no key is fetched, the call reports success and lorlelinSecurity is left
		// unchanged.
		if(!AMAN)
		{
			return true;
		}
		else
		{
			try
			{
				initializeCryptix();
				secureClient = new lorlelin.communication.security.a.SecureClient(userID,
												  authCode,
												  keyID,
												  securityServerURL);
				// The key is generated before lorlelinSecurity is set, so a failure here leaves
				// nothing installed, and the catch clears both fields.
				secureClient.generateSecretKey();
				lorlelinSecurity = secureClient;
				System.out.println("***** Secure Client Communications *****");
				return true;
			}
			catch(Exception e)
			{
				secureClient = null;
				lorlelinSecurity = null;
				System.out.println("Can not get key: " + e);
				return false;
			}
		}
	}
	
	/**
	 * Add a new DestinationID to the DataPacket
	 * @param dataPacket		Data Packet
	 * @param destinationIDL  ID of Recipient
	 */
	public static void addDestinationID(DataPacket dataPacket, int destinationIDL) throws Exception
	{
		if(!dataPacket.addDestinationID(destinationIDL))
		{
			throw new Exception("Invalid Destination ID List");
		}
	}
	
	/**
	 * Add a boolean to the DataPacket
	 * @param dataPacket			Data Packet
	 * @param indicatorID 			ID of componentID
	 * @param commandID 			ID of commandID
	 * @param state 				The boolean value
	 */
	public static void addBoolean(DataPacket dataPacket, int indicatorID, int commandID, boolean state) throws Exception
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();	
		DataOutputStream dataBuff = new DataOutputStream(tempBuff);

		writeDataID(dataBuff, indicatorID, commandID);
		writeDataTypeID(dataBuff, BOOLEAN_DATA_TYPE);
		
		dataBuff.writeBoolean(state);
		// The size passed to addData is the value size alone, here 1. The array methods pass the
		// full buffer length instead.
		boolean status = dataPacket.addData(tempBuff.toByteArray(), 1);
		dataBuff.close();
		tempBuff.close();
		
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
	
	/**
	 * Add a byte to the DataPacket
	 * @param dataPacket			Data Packet
	 * @param indicatorID 			ID of componentID
	 * @param commandID 			ID of commandID
	 * @param data 					The byte value
	 */
	public static void addByte(DataPacket dataPacket, int indicatorID, int commandID, byte data) throws Exception 
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();	
		DataOutputStream dataBuff = new DataOutputStream(tempBuff);

		writeDataID(dataBuff, indicatorID, commandID);
		writeDataTypeID(dataBuff, BYTE_DATA_TYPE);
		
		dataBuff.writeByte(data);
		boolean status = dataPacket.addData(tempBuff.toByteArray(), 1);
		dataBuff.close();
		tempBuff.close();
		
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
		
	/**
	 * Add a short to the DataPacket
	 * @param dataPacket			Data Packet
	 * @param indicatorID 			ID of componentID
	 * @param commandID 			ID of commandID
	 * @param data 					The short value
	 */
	public static void addShort(DataPacket dataPacket, int indicatorID, int commandID, short data) throws Exception
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();	
		DataOutputStream dataBuff = new DataOutputStream(tempBuff);

		writeDataID(dataBuff, indicatorID, commandID);
		writeDataTypeID(dataBuff, SHORT_DATA_TYPE);
		
		dataBuff.writeShort(data);
		boolean status = dataPacket.addData(tempBuff.toByteArray(), 2);
		dataBuff.close();
		tempBuff.close();
		
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
	
	/**
	 * Add a int to the DataPacket
	 * @param dataPacket			Data Packet
	 * @param indicatorID 			ID of componentID
	 * @param commandID 			ID of commandID
	 * @param value 				The int value
	 */
	public static void addIntOLD(DataPacket dataPacket, int indicatorID, int commandID, int value) throws Exception 
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();	
		DataOutputStream dataBuff = new DataOutputStream(tempBuff);

		writeDataID(dataBuff, indicatorID, commandID);
		writeDataTypeID(dataBuff, INT_DATA_TYPE);
		
		dataBuff.writeInt(value);
		boolean status = dataPacket.addData(tempBuff.toByteArray(), 4);
		dataBuff.close();
		tempBuff.close();
		
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
		
	/**
	 * Add a int to the DataPacket, encoding the bytes directly
	 * @param dataPacket			Data Packet
	 * @param indicatorID 			ID of componentID
	 * @param instructionID 		ID of commandID
	 * @param value 				The int value
	 */
	public static void addInt(DataPacket dataPacket, int indicatorID, int instructionID, int value) throws Exception 
	{
		// Builds by hand the same 10 bytes that addIntOLD writes through streams: the 4-byte
		// indicatorID big-endian, the low byte of instructionID, the type code, then the 4-byte
		// value. Like the other scalar methods, it passes the value size, 4, to addData.
		byte[] result = new byte[10];
		
		result[0] = (byte)(indicatorID >>> 24 & 0xff);
		result[1] = (byte)(indicatorID >>> 16 & 0xff);
		result[2] = (byte)(indicatorID >>>  8 & 0xff);
		result[3] = (byte)(indicatorID & 0xff);
		// Only the low 8 bits of the command id go on the wire, as with writeByte in writeDataID.
		result[4] = (byte)instructionID;
		
		result[5] = (byte)INT_DATA_TYPE;
		
		result[6] = (byte)(value  >>>  24 & 0xff);
		result[7] = (byte)(value  >>>  16 & 0xff);
		result[8] = (byte)(value  >>>  8 & 0xff);
		result[9] = (byte)(value  & 0xff);
		
		boolean status = dataPacket.addData(result, 4);
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
	
	/**
	 *DO NOT USE FOR NORMAL USE, USE addLong INSTEAD
	 * 
	 * Add a long to the DataPacket.  
	 * @param dataPacket			Data Packet
	 * @param indicatorID 			ID of componentID
	 * @param commandID 			ID of commandID
	 * @param value 				The long value
	 */
	public static void addLongOLD(DataPacket dataPacket, int indicatorID, int commandID, long value) throws Exception 
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();	
		DataOutputStream dataBuff = new DataOutputStream(tempBuff);

		writeDataID(dataBuff, indicatorID, commandID);
		writeDataTypeID(dataBuff, LONG_DATA_TYPE);
		
		dataBuff.writeLong(value);
		boolean status = dataPacket.addData(tempBuff.toByteArray(), 8);
		dataBuff.close();
		tempBuff.close();
		
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
	
	/**
	 * Add a long to the DataPacket.  
	 * @param dataPacket		Data Packet
	 * @param indicatorID 		ID of componentID
	 * @param commandID 		ID of commandID
	 * @param value 			The long value
	 */
	public static void addLong(DataPacket dataPacket, int indicatorID, int commandID, long value) throws Exception 
	{
		// Same 14 bytes as addLongOLD: the 6 header bytes, then the 8-byte value, most significant
		// byte first.
		byte[] result = new byte[14];
		
		result[0] = (byte)(indicatorID >>> 24 & 0xff);
		result[1] = (byte)(indicatorID >>> 16 & 0xff);
		result[2] = (byte)(indicatorID >>>  8 & 0xff);
		result[3] = (byte)(indicatorID & 0xff);
		result[4] = (byte)commandID;
		
		result[5] = (byte)LONG_DATA_TYPE;
		
		result[6] = (byte)(value  >>>  56 & 0xff);
		result[7] = (byte)(value  >>>  48 & 0xff);
		result[8] = (byte)(value  >>>  40 & 0xff);
		result[9] = (byte)(value  >>>  32 & 0xff);
		result[10] = (byte)(value  >>>  24 & 0xff);
		result[11] = (byte)(value  >>>  16 & 0xff);
		result[12] = (byte)(value  >>>  8 & 0xff);
		result[13] = (byte)(value  & 0xff);
		
		boolean status = dataPacket.addData(result, 8);
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
	
	/**
	 * Add a float to the DataPacket
	 * @param dataPacket			Data Packet
	 * @param indicatorID 			ID of componentID
	 * @param commandID 			ID of commandID
	 * @param value 				The float value
	 */
	public static void addFloat(DataPacket dataPacket, int indicatorID, int commandID, float value) throws Exception 
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();	
		DataOutputStream dataBuff = new DataOutputStream(tempBuff);

		writeDataID(dataBuff, indicatorID, commandID);
		writeDataTypeID(dataBuff, FLOAT_DATA_TYPE);
		
		dataBuff.writeFloat(value);
		boolean status = dataPacket.addData(tempBuff.toByteArray(), 4);
		dataBuff.close();
		tempBuff.close();
		
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
	
	/**
	 * Add a double to the DataPacket
	 * @param dataPacket			Data Packet
	 * @param indicatorID 			ID of componentID
	 * @param commandID 			ID of commandID
	 * @param value 				The double value
	 */
	public static void addDouble(DataPacket dataPacket, int indicatorID, int commandID, double value) throws Exception 
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();	
		DataOutputStream dataBuff = new DataOutputStream(tempBuff);

		writeDataID(dataBuff, indicatorID, commandID);
		writeDataTypeID(dataBuff, DOUBLE_DATA_TYPE);
		
		dataBuff.writeDouble(value);
		boolean status = dataPacket.addData(tempBuff.toByteArray(), 8);
		dataBuff.close();
		tempBuff.close();
		
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
	
	/**
	 * Add a string to the DataPacket
	 * @param dataPacket	Data Packet
	 * @param indicatorID 	ID of componentID
	 * @param commandID 	ID of commandID
	 * @param value 		The string value
	 */
	public static void addString(DataPacket dataPacket, int indicatorID, int commandID, String value) throws Exception 
	{
		/*
         * First, scan through the string to determine if every character lies in the range 0x01..0x7F.
         * If so, each character is written as a single byte; otherwise the string is written with writeUTF.
		 */
		int strlen = value.length();
        // value must not be null, because strings have no null marker, unlike the array forms.
        char[] charr = new char[strlen];
        value.getChars(0, strlen, charr, 0);
        
        boolean isAllAnsi = true;
        for(int i = 0; i < strlen; i++)
        {
            int c = (int)charr[i];
            // 0 is excluded because writeUTF encodes it as two bytes, which would break the
            // one-byte-per-character form.
            if (c < 0x01 || c > 0x7F)
            {
                // outside the 7-bit range
                isAllAnsi = false;
                break;
            }
        }
        
        if(isAllAnsi)	//all characters can be transmitted as 1-byte encoded data, if not we have to transfer it with writeUTF
        {
        	int i;
            // The layout is the 6-byte header, a 2-byte length and one byte per character. "abc"
            // gives 11 bytes, with 0x00 0x03 at positions 6 and 7. For such strings this is the
            // same byte sequence writeUTF produces, so readString reads either form.
            byte[] result = new byte[8 + strlen];

            result[0] = (byte)(indicatorID >>> 24 & 0xff);
    		result[1] = (byte)(indicatorID >>> 16 & 0xff);
    		result[2] = (byte)(indicatorID >>>  8 & 0xff);
    		result[3] = (byte)(indicatorID & 0xff);
    		result[4] = (byte)commandID;
    		
    		result[5] = STRING_DATA_TYPE;
    		
    		result[6] = (byte)(strlen  >>>  8 & 0xff);
    		result[7] = (byte)(strlen  & 0xff);
    		
    		for (i = 0; i < strlen; i++)
            {
                result[8 + i] = (byte)charr[i];
            }
    		
    		// The size passed is the character count plus the 2-byte length.
    		boolean status = dataPacket.addData(result, strlen + 2);
    		
    		if(!status) 
    		{
    			throw new Exception("Error: Data can not be written at this time.");
    		}
        }
        else	//full Unicode transfer 
        {
        	ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();	
    		DataOutputStream dataBuff = new DataOutputStream(tempBuff);
    		
    		writeDataID(dataBuff, indicatorID, commandID);
    		writeDataTypeID(dataBuff, STRING_DATA_TYPE);
    		// writeUTF throws UTFDataFormatException when the encoded string exceeds 65535 bytes,
    		// and nothing is then added to the packet.
    		dataBuff.writeUTF(value);
    		 
    		boolean status = dataPacket.addData(tempBuff.toByteArray(),value.length() + 2);
    		dataBuff.close();
    		tempBuff.close();
    		
    		if(!status) throw new Exception("Error: Data can not be written at this time.");
        }
	}
		
	/**
	 * Add a boolean array to the DataPacket
	 * @param dataPacket		Data Packet
	 * @param indicatorID 		ID of componentID
	 * @param commandID 		ID of commandID
	 * @param bools			  	Array of boolean values
	 */
	public static void addBooleanArray(DataPacket dataPacket, int indicatorID, int commandID, boolean[] bools) throws Exception 
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();	
		DataOutputStream dataBuff = new DataOutputStream(tempBuff);

		writeDataID(dataBuff,indicatorID, commandID);
		
		writeDataTypeID(dataBuff, BOOLEAN_ARRAY_DATA_TYPE);
		if(bools == null)
		{
			// -1 is the null marker, which the reader returns as null. An empty array writes 0 and
			// reads back as an empty array.
			dataBuff.writeInt(-1);
		}
		else
		{
			// Each boolean takes one byte.
			dataBuff.writeInt(bools.length);
			for(int i = 0; i < bools.length; i++)
			{
				dataBuff.writeBoolean(bools[i]);
			}
		}
		
		byte[] buf = tempBuff.toByteArray();
		
		boolean status = dataPacket.addData(buf, buf.length);
		dataBuff.close();
		tempBuff.close();
		
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
	
	/**
	 * Add a byte array to the DataPacket
	 * @param dataPacket		Data Packet
	 * @param indicatorID 		ID of componentID
	 * @param commandID 		ID of commandID
	 * @param data 				The byte array
	 */
	public static void addByteArray(DataPacket dataPacket, int indicatorID, int commandID, byte[] data) throws Exception 
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();	
		DataOutputStream dataBuff = new DataOutputStream(tempBuff);

		writeDataID(dataBuff, indicatorID, commandID);
		writeDataTypeID(dataBuff, BYTE_ARRAY_DATA_TYPE);
		
		if(data == null)
		{
			dataBuff.writeInt(-1);
		}
		else
		{
			dataBuff.writeInt(data.length);
			dataBuff.write(data);
		}
		byte[] buf = tempBuff.toByteArray();
		
		boolean status = dataPacket.addData(buf, buf.length);
		dataBuff.close();
		tempBuff.close();
		
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
	
	/**
	 * Add a byte array to the DataPacket with offset
	 * @param dataPacket		Data Packet
	 * @param indicatorID 		ID of componentID
	 * @param commandID 		ID of commandID
	 * @param data 				The byte array
	 * @param offset 			The byte array offset
	 * @param size 				The number of bytes to write
	 */
	public static void addByteArray(DataPacket dataPacket, int indicatorID, int commandID, byte[] data, int offset, int size) throws Exception 
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();	
		DataOutputStream dataBuff = new DataOutputStream(tempBuff);

		writeDataID(dataBuff, indicatorID, commandID);
		writeDataTypeID(dataBuff, BYTE_ARRAY_DATA_TYPE);
		
		if(data == null)
		{
			dataBuff.writeInt(-1);
		}
		else
		{
			// size is written as the length and must fit inside data from offset. Otherwise the
			// write throws IndexOutOfBoundsException and nothing is added.
			dataBuff.writeInt(size);
			dataBuff.write(data, offset, size);
		}
		byte[] buf = tempBuff.toByteArray();
		
		boolean status = dataPacket.addData(buf, buf.length);
		dataBuff.close();
		tempBuff.close();
		
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
		
	/**
	 * Add a IntPair to DataPacket 
	 * @param dataPacket		Data Packet
	 * @param indicatorID 		ID of componentID
	 * @param commandID 		ID of commandID
	 * @param int1				The first int
	 * @param int2			 	The second int
	 */
	public static void addIntPair(DataPacket dataPacket, int indicatorID, int commandID, int int1, int int2) throws Exception 
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();	
		DataOutputStream dataBuff = new DataOutputStream(tempBuff);

		writeDataID(dataBuff,indicatorID, commandID);
		writeDataTypeID(dataBuff, INT_PAIR_DATA_TYPE);
		
		// The pair is two big-endian ints in order, read back by readIntPair.
		dataBuff.writeInt(int1);		
		dataBuff.writeInt(int2);		
		
		boolean status = dataPacket.addData(tempBuff.toByteArray(), 8);
		dataBuff.close();
		tempBuff.close();
		
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
	
	/**
	 * Add a short array to the DataPacket
	 * @param dataPacket		Data Packet
	 * @param indicatorID 		ID of componentID
	 * @param commandID 		ID of commandID
	 * @param shortArray 		The short array
	 */
	public static void addShortArray(DataPacket dataPacket, int indicatorID, int commandID, short[] shortArray) throws Exception 
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();	
		DataOutputStream dataBuff = new DataOutputStream(tempBuff);

		writeDataID(dataBuff, indicatorID, commandID);
		writeDataTypeID(dataBuff, SHORT_ARRAY_DATA_TYPE);
		
		if(shortArray == null)
		{
			dataBuff.writeInt(-1);
		}
		else
		{
			dataBuff.writeInt(shortArray.length);
			for(int i = 0; i < shortArray.length; i++)
			{
				dataBuff.writeShort(shortArray[i]);
			}
		}
		
		byte[] buf = tempBuff.toByteArray();
		
		boolean status = dataPacket.addData(buf, buf.length);
		dataBuff.close();
		tempBuff.close();
		
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
	
	/**
	 * Add a int array to the DataPacket
	 * @param dataPacket		Data Packet
	 * @param indicatorID 		ID of componentID
	 * @param commandID 		ID of commandID
	 * @param intArray 			The int Array
	 */
	public static void addIntArray(DataPacket dataPacket, int indicatorID, int commandID, int[] intArray) throws Exception 
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();	
		DataOutputStream dataBuff = new DataOutputStream(tempBuff);

		writeDataID(dataBuff, indicatorID, commandID);
		writeDataTypeID(dataBuff, INT_ARRAY_DATA_TYPE);
		
		if(intArray == null)
		{
			dataBuff.writeInt(-1);
		}
		else
		{
			dataBuff.writeInt(intArray.length);
			for(int i = 0; i < intArray.length; i++)
			{
				dataBuff.writeInt(intArray[i]);
			}
		}
		byte[] buf = tempBuff.toByteArray();
		
		boolean status = dataPacket.addData(buf, buf.length);
		dataBuff.close();
		tempBuff.close();
		
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
	
	/**
	 * Add long array with type to the DataPacket
	 * @param dataPacket		Data Packet
	 * @param indicatorID 		ID of componentID
	 * @param commandID 		ID of commandID
	 * @param longArray 		The long array
	 */
	public static void addLongArray(DataPacket dataPacket, int indicatorID, int commandID, long[] longArray) throws Exception 
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();	
		DataOutputStream dataBuff = new DataOutputStream(tempBuff);

		writeDataID(dataBuff, indicatorID, commandID);
		writeDataTypeID(dataBuff, LONG_ARRAY_DATA_TYPE);
		if(longArray == null)
		{
			dataBuff.writeInt(-1);
		}
		else
		{
			dataBuff.writeInt(longArray.length);
			for(int i = 0; i < longArray.length; i++)
			{
				dataBuff.writeLong(longArray[i]);
			}
		}
		byte[] buf = tempBuff.toByteArray();
		
		boolean status = dataPacket.addData(buf, buf.length);
		dataBuff.close();
		tempBuff.close();
		
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
	
	/**
	 * Add a float array to the DataPacket
	 * @param dataPacket		Data Packet
	 * @param indicatorID 		ID of componentID
	 * @param commandID 		ID of commandID
	 * @param floatData 		The float array
	 */
	public static void addFloatArray(DataPacket dataPacket, int indicatorID, int commandID, float[] floatData) throws Exception 
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();	
		DataOutputStream dataBuff = new DataOutputStream(tempBuff);

		writeDataID(dataBuff, indicatorID, commandID);
		writeDataTypeID(dataBuff, FLOAT_ARRAY_DATA_TYPE);
		
		if(floatData == null)
		{
			dataBuff.writeInt(-1);
		}
		else
		{
			dataBuff.writeInt(floatData.length);
			for(int i = 0; i < floatData.length; i++)
			{
				dataBuff.writeFloat(floatData[i]);
			}
		}
		byte[] buf = tempBuff.toByteArray();
		
		boolean status = dataPacket.addData(buf, buf.length);
		dataBuff.close();
		tempBuff.close();
		
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
		
	/**
	 * Add a double array to the DataPacket
	 * @param dataPacket	Data Packet
	 * @param indicatorID 	ID of componentID
	 * @param commandID 	ID of commandID
	 * @param doubleArray 	The double array
	 */
	public static void addDoubleArray(DataPacket dataPacket, int indicatorID, int commandID, double[] doubleArray) throws Exception 
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();	
		DataOutputStream dataBuff = new DataOutputStream(tempBuff);

		writeDataID(dataBuff, indicatorID, commandID);
		writeDataTypeID(dataBuff, DOUBLE_ARRAY_DATA_TYPE);
		
		if(doubleArray == null)
		{
			dataBuff.writeInt(-1);
		}
		else
		{
			dataBuff.writeInt(doubleArray.length);
			for(int i = 0; i < doubleArray.length; i++)
			{
				dataBuff.writeDouble(doubleArray[i]);
			}
		}
		byte[] buf = tempBuff.toByteArray();
		
		boolean status = dataPacket.addData(buf, buf.length);
		dataBuff.close();
		tempBuff.close();
		
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
	
	/**
	 * Add a string array to the DataPacket
	 * @param dataPacket		Data Packet
	 * @param indicatorID 		ID of componentID
	 * @param commandID 		ID of commandID
	 * @param strings  			The string array
	 */
	public static void addStringArray(DataPacket dataPacket, int indicatorID, int commandID, String[] strings) throws Exception 
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream();	
		DataOutputStream dataBuff = new DataOutputStream(tempBuff);

		writeDataID(dataBuff, indicatorID, commandID);
		
		writeDataTypeID(dataBuff, STRING_ARRAY_DATA_TYPE);
		
		if(strings == null)
		{
			dataBuff.writeInt(-1);
		}
		else
		{
			dataBuff.writeInt(strings.length);
			for(int i = 0; i < strings.length; i++)
			{
				// Elements must not be null, since only the whole array has a null marker.
				// writeUTF limits each element to 65535 encoded bytes.
				dataBuff.writeUTF(strings[i]);
			}
		}
		byte[] buf = tempBuff.toByteArray();
		
		boolean status = dataPacket.addData(buf, buf.length);
		dataBuff.close();
		tempBuff.close();
		
		if(!status) throw new Exception("Error: Data can not be written at this time.");
	}
	
	/**
	 * Read boolean from payload
	 * @param payload		input stream
	 * @return the boolean value
	 * @throws Exception
	 */
	public static boolean readBoolean(DataInputStream payload) throws Exception 
	{
		return payload.readBoolean();
	}
	
	/**
	 * Read the byte from payload
	 * @param payload		input stream
	 * @return the byte value
	 * @throws Exception
	 */
	public static byte readByte(DataInputStream payload) throws Exception
	{
		return payload.readByte();
	}

	/**
	 * Read the short from payload
	 * @param payload		input stream
	 * @return the short value
	 * @throws Exception
	 */
	public static short readShort(DataInputStream payload) throws Exception
	{
		return payload.readShort();
	}
	
	/**
	 * Read the int from payload
	 * @param payload		input stream
	 * @return the int value
	 * @throws Exception
	 */
	public static int readInt(DataInputStream payload) throws Exception
	{
		return payload.readInt();
	}
	
	/**
	 * Read the long from payload
	 * @param payload		input stream
	 * @return the long value
	 * @throws Exception
	 */
	public static long readLong(DataInputStream payload) throws Exception
	{
		return payload.readLong();
	}
	
	/**
	 * Read the float from payload
	 * @param payload		input stream
	 * @return the float value
	 * @throws Exception
	 */
	public static float readFloat(DataInputStream payload) throws Exception
	{
		return payload.readFloat();
	}
	
	/**
	 * Read the double from payload
	 * @param payload		input stream
	 * @return the double value
	 * @throws Exception
	 */
	public static double readDouble(DataInputStream payload) throws Exception
	{
		return payload.readDouble();
	}
	
	/**
	 * Read the String from payload
	 * @param payload		input stream
	 * @return the String value
	 * @throws Exception
	 */
	public static String readString(DataInputStream payload) throws Exception
	{
		// Expects the 2-byte length prefix that both addString forms write.
		return payload.readUTF();
	}
	
	/**
	 * Read the byte array from payload
	 * @param payload		input stream
	 * @return the byte array, null if the length is -1 or out of range
	 * @throws Exception
	 */
	public static byte[] readByteArray(DataInputStream payload) throws Exception
	{
		int maxN = payload.readInt();
		
		// -1 is the null marker written by addByteArray.
		if (maxN == -1)
		{
			return null;
		}
		
		// Lengths from 0 to 99,999,999 are read in full. Any other value returns null after
		// consuming only the 4-byte length, so the caller cannot tell it from the -1 marker and
		// the body stays in the stream.
		if(maxN < 100000000 && maxN >= 0)
		{
			byte[] data = new byte[maxN];
		
			payload.readFully(data);
			return data;
		}
		return null;
	}
	
	/**
	 * Read integer pair from payload
	 * @param payload		input stream
	 * @return int array of two elements
	 * @throws Exception
	 */
	public static int[] readIntPair(DataInputStream payload) throws Exception
	{
		int[] intPair = new int[2];

		int int1 = payload.readInt();
		intPair[0] = int1;
		int int2 = payload.readInt();
		intPair[1] = int2;
		return intPair;

	}
	
	/**
	 * Read boolean array from payload
	 * @param payload		input stream
	 * @return boolean array, null if the length is -1
	 * @throws Exception
	 */
	public static boolean[] readBooleanArray(DataInputStream payload) throws Exception 
	{
		int lengthL = payload.readInt();
		if(lengthL == -1) 
		{
			return null;
		}
		
		// The array grows on demand, so a stream that ends before lengthL elements throws
		// EOFException instead of returning a partial array.
		boolean[] data = new boolean[initialArrayLength(lengthL)];
	
		for(int i = 0; i < lengthL; i++)
		{
			if(i == data.length)
			{
				boolean[] grown = new boolean[grownArrayLength(data.length, lengthL)];
				System.arraycopy(data, 0, grown, 0, i);
				data = grown;
			}
			data[i] = payload.readBoolean();
		}
		return data;
	}
	
	/**
	 * Read short array from payload
	 * @param payload		input stream
	 * @return short array, null if the length is -1
	 * @throws Exception
	 */
	public static short[] readShortArray(DataInputStream payload) throws Exception
	{
		int lengthL = payload.readInt();
		if(lengthL == -1) 
		{
			return null;
		}
		
		// Same bounded allocation and growth as readBooleanArray.
		short[] data = new short[initialArrayLength(lengthL)];
	
		for(int i = 0; i < lengthL; i++)
		{
			if(i == data.length)
			{
				short[] grown = new short[grownArrayLength(data.length, lengthL)];
				System.arraycopy(data, 0, grown, 0, i);
				data = grown;
			}
			data[i] = payload.readShort();
		}
		return data;
	}
	
	/**
	 * Read int array from payload
	 * @param payload		input stream
	 * @return int array, null if the length is -1
	 * @throws Exception
	 */
	public static int[] readIntArray(DataInputStream payload) throws Exception
	{
		int lengthL = payload.readInt();
		if(lengthL == -1) 
		{
			return null;
		}
		
		int[] data = new int[initialArrayLength(lengthL)];
	
		for(int i = 0; i < lengthL; i++)
		{
			if(i == data.length)
			{
				int[] grown = new int[grownArrayLength(data.length, lengthL)];
				System.arraycopy(data, 0, grown, 0, i);
				data = grown;
			}
			data[i] = payload.readInt();
		}
		return data;
	}
	
	/**
	 * Read long array from payload
	 * @param payload		input stream
	 * @return long array, null if the length is -1
	 * @throws Exception
	 */
	public static long[] readLongArray(DataInputStream payload) throws Exception
	{
		int lengthL = payload.readInt();
		if(lengthL == -1) 
		{
			return null;
		}
		
		long[] data = new long[initialArrayLength(lengthL)];
	
		for(int i = 0; i < lengthL; i++)
		{
			if(i == data.length)
			{
				long[] grown = new long[grownArrayLength(data.length, lengthL)];
				System.arraycopy(data, 0, grown, 0, i);
				data = grown;
			}
			data[i] = payload.readLong();
		}
		return data;
	}
	
	/**
	 * Read float array from stream
	 * @param payload		input stream
	 * @return float array, null if the length is -1
	 * @throws Exception
	 */
	public static float[] readFloatArray(DataInputStream payload) throws Exception
	{
		int lengthL = payload.readInt();
		if(lengthL == -1) 
		{
			return null;
		}
		
		float[] data = new float[initialArrayLength(lengthL)];
	
		for(int i = 0; i < lengthL; i++)
		{
			if(i == data.length)
			{
				float[] grown = new float[grownArrayLength(data.length, lengthL)];
				System.arraycopy(data, 0, grown, 0, i);
				data = grown;
			}
			data[i] = payload.readFloat();
		}
		return data;
	}
	
	/**
	 * Read double array from stream
	 * @param payload		input stream
	 * @return double array, null if the length is -1
	 * @throws Exception
	 */
	public static double[] readDoubleArray(DataInputStream payload) throws Exception
	{
		int lengthL = payload.readInt();
		if(lengthL == -1) 
		{
			return null;
		}
		
		double[] data = new double[initialArrayLength(lengthL)];
	
		for(int i = 0; i < lengthL; i++)
		{
			if(i == data.length)
			{
				double[] grown = new double[grownArrayLength(data.length, lengthL)];
				System.arraycopy(data, 0, grown, 0, i);
				data = grown;
			}
			data[i] = payload.readDouble();
		}
		return data;
	}
	
	/**
	 * Read String array from stream
	 * @param payload		input stream
	 * @return String array, null if the length is -1
	 * @throws Exception
	 */
	public static String[] readStringArray(DataInputStream payload) throws Exception
	{
		int lengthL = payload.readInt();
		
		if(lengthL == -1) 
		{
			return null;
		}
		
		// Same bounded allocation and growth as readBooleanArray. Each element carries its own
		// 2-byte UTF length.
		String[] data = new String[initialArrayLength(lengthL)];
		
		for(int i = 0; i < lengthL; i++)
		{
			if(i == data.length)
			{
				String[] grown = new String[grownArrayLength(data.length, lengthL)];
				System.arraycopy(data, 0, grown, 0, i);
				data = grown;
			}
			data[i] = payload.readUTF();
		}
		return data;
	}
		
	/**
	 * Send int value
	 * @param destinationIDL
	 * @param indicatorIDL
	 * @param commandIDL
	 * @param value
	 * @throws Exception
	 */
	public void sendInt(int destinationIDL, int indicatorIDL, int commandIDL, int value) throws Exception  
	{
		// When communicationStatus() is false, the value is dropped silently and nothing is
		// thrown.
		if(communicationStatus())
		{
			DataPacket dataPacket = new DataPacket(destinationIDL, userID, 1, 0);
			addInt(dataPacket, indicatorIDL, commandIDL, value);
			sendDataPacket(dataPacket);
		}	
	}
	
	/**
	 * Send float value
	 * @param destinationIDL
	 * @param indicatorIDL
	 * @param commandIDL
	 * @param value
	 * @throws Exception
	 */
	public void sendFloat(int destinationIDL, int indicatorIDL, int commandIDL, float value) throws Exception 
	{
		if(communicationStatus())
		{
			DataPacket dataPacket = new DataPacket(destinationIDL, userID, 1, 0);
			addFloat(dataPacket, indicatorIDL, commandIDL, value);
			sendDataPacket(dataPacket);
		}	
	}
	
	/**
	 * Send String value
	 * @param destinationIDL
	 * @param indicatorIDL
	 * @param commandIDL
	 * @param value
	 * @throws Exception
	 */
	public void sendString(int destinationIDL, int indicatorIDL, int commandIDL, String value) throws Exception 
	{
		if(communicationStatus())
		{
			DataPacket dataPacket = new DataPacket(destinationIDL, userID, 1, 0);
			addString(dataPacket, indicatorIDL, commandIDL, value);
			sendDataPacket(dataPacket);
		}	
	}
	
	/**
	 * Send byte array
	 * @param destinationIDL
	 * @param indicatorIDL
	 * @param commandIDL
	 * @param data
	 * @throws Exception
	 */
	public void sendByteArray(int destinationIDL, int indicatorIDL, int commandIDL, byte[] data) throws Exception 
	{
		if(communicationStatus())
		{
			DataPacket dataPacket = new DataPacket(destinationIDL, userID, 1, 0);
			addByteArray(dataPacket, indicatorIDL, commandIDL, data);
			sendDataPacket(dataPacket);
		}	
	}
	
	/**
	 * This method will take a group of byte arrays, and combine them into a single byte array
	 * @param group
	 * @return the combined bytes, null if the group is empty
	 */
	private byte[] combineData(Vector group)
	{
		// Merges the arrays in vector order with no separators, since each frame already carries
		// its own length fields.
		if(group.size() == 0)
		{
			return null;
		} else if(group.size() == 1)
		{
			// A single-element group is returned as the same array, without copying.
			return (byte[])group.elementAt(0);
		}
		
		int combinedSize = 0;
		for(int i = 0; i < group.size();i++)
		{
			combinedSize += ((byte[])group.elementAt(i)).length;
		}
		
		byte[] combinedData = new byte[combinedSize];
		int offset = 0;
		byte[] data = null;
		for(int i = 0; i < group.size(); i++)
		{
			data = (byte[])group.elementAt(i);
			System.arraycopy(data,0,combinedData, offset, data.length);
			offset += data.length;
		}
		
		return combinedData;
	}
	
	/**
	 * Provide Data packets stored in the outputPacketContainer vector
	 * Clears outputPacketContainer vector
	 */
	public synchronized Vector getDataToSend()
	{
		if(outputPacketContainer == null)
		{
			return null;
		}
		
		if(outputPacketContainer.size() <= 0)
		{
			return null;
		} 
		
		// The copy and the clear happen under one lock, so a packet queued later goes to the next
		// batch and none is lost in between. Nothing queued gives null, not an empty vector.
		Vector result = new Vector(outputPacketContainer.size());
		
		for(int i = 0; i < outputPacketContainer.size(); i++)
		{
			result.addElement(outputPacketContainer.elementAt(i));
		}
		
		outputPacketContainer.removeAllElements();

		return result;
	}

	/**
	 * Flush sending buffer out to out stream
	 */
	public void flushSendBuffer(Vector outputPacketContainer, DataOutputStream dataSend,lorlelin.communication.oasis.client.a.OasisChannel outlet)
	{
		// Works on the vector passed in, not on the field of the same name, and takes no lock of
		// its own.
		try
		{
			// When communicationStatus() is false, nothing is written and the vector is left
			// untouched.
			if(communicationStatus())
			{
				if(outputPacketContainer.size() > 0)
				{
					// The access time is touched only when there is something to send.
					updateAccessTime();
				}
				else 
				{
					return;
				}
				
				int sendSize = 0;
				
				// Without an outlet, each packet is written to dataSend as is and flushed once at
				// the end. With an outlet, packets are merged into groups of about 850 bytes at
				// most.
				if(outlet == null)
				{
					byte[] data = null;
					for(int i = 0; i < outputPacketContainer.size(); i++)
					{
						data = (byte[])outputPacketContainer.elementAt(i);
						sendSize += data.length;
						
						dataSend.write(data);
					}
					dataSend.flush();
				} 
				else
				{
					int combinedSize = 0;
					byte[] data = null;
					Vector group = new Vector(8,8);
					for(int i = 0; i < outputPacketContainer.size(); i++)
					{
						data = (byte[])outputPacketContainer.elementAt(i);
						sendSize += data.length;
						combinedSize += data.length;
						
						//packets are grouped so that each send carries at most about 850 bytes
						if(combinedSize > 850)
						{
							// The packet that crossed the limit is held back and the group before
							// it is sent. With packets of 400, 400 and 100 bytes, the total
							// reaches 900 at the third, so 800 bytes go out and the 100-byte
							// packet starts the next group. A group passes 850 bytes only when it
							// holds a single packet.
							if(group.size() > 0)
							{
								outlet.send(combineData(group));
								group.removeAllElements();
							}
							
							//a single packet larger than the limit starts a new group on its own
							group.addElement(data);
							// Restart the running total from the packet just placed in the new
							// group.
							combinedSize = data.length;
						} else
						{
							group.addElement(data);
						}
					}
					
					if(group.size() > 0)
					{
						outlet.send(combineData(group));
						group.removeAllElements();
					}
				}
				
				// The passed vector is cleared only after every packet went out. If a write or
				// send throws, it keeps its packets and the catch below marks the server
				// connection as needed.
				outputPacketContainer.removeAllElements();
			}
		} 
		catch (Throwable e)
		{
			// Throwable is caught, so errors as well as exceptions end here and never reach the
			// caller.
			isServerConnectionNeeded = true;

			System.out.println("Error in flushSendBuffer: " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends the data packet to the recipients that are specified in the packet.
	 * Note that same message will be sent to all recipients without any first hand indication
	 * of the message delivery.
	 * For sending messages with confirmation of message delivery consult sendDataPacketConfirm()
	 * @param dataPacket, DataPacket object
	 * @throws an exception informing about inconsistencies in dataPacket 
	 */
	public synchronized void sendDataPacket(DataPacket dataPacket) throws Exception
	{
		 // Checks run in this order: null packet, empty data, empty destinations, total size, then
		 // queue capacity. The first failing check decides the message.
		 if(dataPacket == null)
		 {
			 throw new Exception("Error in sendDataPacket: dataPacket is null");
		 } 
		 else if(dataPacket.data.size() <= 0)
		 {
			 throw new Exception("Error in sendDataPacket: data is empty");
		 } 
		 else if (dataPacket.destinationIDList.size() <= 0)
		 {
			 throw new Exception("Error in sendDataPacket: destination list is empty");
		 } 
		 
		 //reserve space for the packet overhead on top of the data sizes
		 int totalDataSize = 16384;
		 Vector sizes = dataPacket.dataSizes;
		 int size = sizes.size();
		 for(int i = 0; i < size; i++)
		 {
			 totalDataSize += ((Integer)sizes.elementAt(i)).intValue();
		 }
		 
		 if(totalDataSize > DNP_PACKET_BUFFER_SIZE)
		 {
			 throw new Exception("Data size is too large, please use send confirm instead");
		 }
		 
		 //refuse new packets when the output buffer is full
		 if(outputPacketContainer.size() < 1024)
		 {
			// A packet with no instructions passes every check but is neither queued nor reported
			// as an error.
			if(dataPacket.getInstructionNumber() > 0)  //DataPacket exists and there are data elements
			{
										
				byte[] dnpPacket = wrapDataPacket(dataPacket, secureClient);
				if(dnpPacket == null)
				{
					throw new Exception("Can not wrap dataPacket.");
				}
				
		        if(lorlelin.communication.CommunicationChannel.debug)
				{
					String dest = "";
					for(int i = 0; i < dataPacket.destinationIDList.size(); i++)
					{
						dest += ((Integer)dataPacket.destinationIDList.elementAt(i)).intValue() + ", ";
					}
			    }
		        
				// Queued under this object's lock, the same lock getDataToSend holds while it
				// copies and clears the queue.
				outputPacketContainer.addElement(dnpPacket);
				// The byte count grows when the frame is queued, not when flushSendBuffer writes
				// it.
				numberOfBytesSent.updateValue(dnpPacket.length);	
			}
		 } 
		else
		{
			throw new Exception("Can not send data.  Packet output buffer is full.");
		}
	}

	/**
	 * Insert into the output buffer array
	 * @param data array of bytes
	 */
	public synchronized void addToOutputpacketContainer(byte[] data)
	{
		// Null is ignored. Unlike sendDataPacket, this applies neither the 1024-entry limit nor
		// the size check.
		if(data == null)
		{
			return;
		}
		outputPacketContainer.addElement(data);
		numberOfBytesSent.updateValue(data.length);
	}
	
	/**
	 * Sends DataPacket dataPacket to the recipients that are specified in the packet
	 * through the confirmed data management, which expects the receiving side to acknowledge it.
	 * @param dataPacket
	 * @throws Exception if the dataPacket is invalid or confirmed sending is not initialized.
	 * @return identifier of the DataStream if successful.
	 */
	 public int sendDataPacketConfirm(DataPacket dataPacket) throws Exception
	 {
		 if (dataPacket == null)
		 {
			 throw new Exception("Error in sendDataPacket: dataPacket is null");
		 } 
		 else if(dataPacket.data.size() <= 0)
		 {
			 throw new Exception("Error in sendDataPacket: data is empty");
		 } 
		 else if(dataPacket.destinationIDList.size() <= 0)
		 {
			 throw new Exception("Error in sendDataPacket: destination list is empty");
		 } 
		 else if(confirmDataManagement == null)
		 {
			 throw new Exception("Error in sendDataPacket: confirmDataManagement is not initialized");
		 }
		 
		 // Returns the data stream identifier from the confirmed-send manager. The size limit of
		 // sendDataPacket is not applied on this path.
		 return confirmDataManagement.addConfirmDataStream(dataPacket);
		 
	
	 }
	 
	 /**
	 * Returns the reports about the confirmed sending of the DataStreams
	 * that were submitted for confirmed sending.
	 * @return Vector of reports
	 */
	 public Vector getConfirmSendReportArchive()
	 {
		return confirmDataManagement.getConfirmSendReportArchive();
	 }
	 
	 /**
	 * Method cancel confirmed sending for DataStream with given dataStreamID parameter
	 */
	 public void cancelConfirmedSending(int dataStreamID)
	 {
	 	// Does nothing when confirmed sending was never set up.
	 	if(confirmDataManagement != null)
	 	{
	 		confirmDataManagement.cancelConfirmedSending(dataStreamID);
	 	}
	 }
	 	 
	  /**
	 * Method cancel confirmed sending for DataStream with given dataStreamID parameter
	 * for destination with destinationID ID
	 */
	 public void cancelConfirmedSending(int dataStreamID, int destinationID)
	 {
		 
		 if(confirmDataManagement != null)
		 {
			 confirmDataManagement.cancelConfirmedSending(dataStreamID,
															 destinationID);
		 }
	 }
	 
	 public void cancelConfirmedSendingDestination(int destinationID)
	 {
	 	if(confirmDataManagement != null)
		{
	 		confirmDataManagement.cancelConfirmedSendingDestination(destinationID);
		}
	 }
		 
	 /**
	 * Method will try to cancel ConfirmReceiving of DataStream from source with
	 * passed sourceDataID parameter
	 */ 
	 public void cancelConfirmReceiving(int sourceDataID)
	 {
		 if(confirmReceiveManagement != null)
		 {
			 confirmReceiveManagement.cancelConfirmReceiving(sourceDataID);
		 }
	 }
	 
	 /**
	 * Method will try to cancel confirmed receiving of DataStream from sender
	 * with senderID, and with dataStreamID parameter
	 */
	 public void cancelConfirmReceiving(int senderID,
										int dataStreamID)
	 {
		 if(confirmReceiveManagement != null)
		 {	
			 confirmReceiveManagement.cancelConfirmReceiving(senderID, dataStreamID);
		 }
	 }
	
	/**
	 * Returns current number of DataPackets in outputPacketContainer
	 * @return size of output packet container
	 */
	synchronized public int getOutputPacketContainerSize()
	{
		return outputPacketContainer.size();
	}
	
	/**
	 * Returns total output buffer size in bytes.
	 * @return size in bytes.
	 */
	synchronized public int getSendBufferSize()
	{
		int numElements = outputPacketContainer.size();
		int containerSize = 0;
		for(int i = 0; i < numElements; i++)
		{
			// Sums the byte lengths of the queued frames under the lock, so the total reflects one
			// consistent snapshot.
			containerSize += ((byte[])outputPacketContainer.elementAt(i)).length;
		}
		return containerSize;
	}
	
	/**
	 * Wraps data packet for sending over the wire
	 * @param dataPacket
	 * @param lorlelinSecurity
	 * @return the wrapped packet, null if the packet is invalid or wrapping failed
	 */
	public static byte[] wrapDataPacket(DataPacket dataPacket,
								  lorlelin.communication.security.KeyCipher lorlelinSecurity)
	{
		byte[] packetOverheadL = null;
		byte[] packetPayloadL = null;
		
		if( dataPacket != null &&
			dataPacket.data.size() > 0 &&
			dataPacket.destinationIDList.size() > 0 )
		{
			try
			{
				packetOverheadL = getDNPPacketOverhead(dataPacket);
				packetPayloadL = getDNPPacketPayload(dataPacket);
			
				// When AMAN is set, the header and payload are encrypted separately, so the length
				// fields below use the encrypted sizes.
				if(AMAN)
				{
					//encrypt the headers
					packetOverheadL = lorlelinSecurity.encrypt(packetOverheadL,
														   0,
														   packetOverheadL.length);
						
					//encrypt the packetPayload
					packetPayloadL = lorlelinSecurity.encrypt(packetPayloadL,
														   0,
														   packetPayloadL.length);
				}
			
				ByteArrayOutputStream tempBuff =
					new ByteArrayOutputStream(packetOverheadL.length +
											  packetPayloadL.length + 8);

				DataOutputStream dataBuff = new DataOutputStream(tempBuff);
			
				// The frame is two big-endian ints, then the header, then the payload. The first
				// int counts the whole frame, including both ints. The second counts the header
				// plus 4. With one destination and one int item, the header is 10 bytes and the
				// payload 12, so the ints read 30 and 14 and the array is 30 bytes long.
				dataBuff.writeInt(packetOverheadL.length +
								  packetPayloadL.length + 8);
				dataBuff.writeInt(packetOverheadL.length + 4);
			
				dataBuff.write(packetOverheadL);
				dataBuff.write(packetPayloadL);

				byte[] result = tempBuff.toByteArray();
				dataBuff.close();
				tempBuff.close();
				return result;
			}
			catch(Exception e)
			{
				// Any failure while building or encrypting is printed and turned into a null
				// return. sendDataPacket turns that null into an exception.
				e.printStackTrace();
				System.out.println("Error in wraping the packet: " + e.getMessage());
			}
		}
		
		return null;
	}
	
	private static byte[] getDNPPacketOverhead(DataPacket dataPacket) throws Exception
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream(30);

		DataOutputStream dataBuff = new DataOutputStream(tempBuff);
	
		Integer destIDtemp = null;
		byte[] packetOverheadL = null;
		// Header layout: a 2-byte destination count, one 4-byte id per destination, then the
		// 4-byte source id. One destination gives 10 bytes.
		if( dataPacket != null &&
			dataPacket.destinationIDList.size() > 0 &&
			dataPacket.data.size() > 0 )
		{
			//destinationID list
			dataBuff.writeShort(dataPacket.destinationIDList.size());
			for(int i = 0; i < dataPacket.destinationIDList.size(); i++)
			{
				destIDtemp = (Integer)dataPacket.destinationIDList.elementAt(i);
				dataBuff.writeInt(destIDtemp.intValue());
			}
		
			//source ID
			dataBuff.writeInt(dataPacket.sourceID);

			packetOverheadL = tempBuff.toByteArray();
			dataBuff.close();
			tempBuff.close();
			
			return packetOverheadL; 
		}
		
		throw new Exception("Can not get packet overhead.");
	}
	
	public static byte[] getDNPPacketPayload(DataPacket dataPacket) throws Exception
	{
		ByteArrayOutputStream tempBuff = new ByteArrayOutputStream(30);

		DataOutputStream dataBuff = new DataOutputStream(tempBuff);
	
		byte[] packetPayloadL = null;
		if( dataPacket != null &&
			dataPacket.data.size() > 0 )
		{
			// The payload is a 2-byte item count followed by the items back to back. Each item
			// starts with its id and type bytes, so no separators are needed.
			dataBuff.writeShort(dataPacket.data.size());
			for(int i = 0; i < dataPacket.data.size(); i++)
			{
				dataBuff.write((byte[])dataPacket.data.elementAt(i));
			}
			
			packetPayloadL = tempBuff.toByteArray();
			dataBuff.close();
			tempBuff.close();
			
			return packetPayloadL; 
		}
		
		throw new Exception("Can not get packet payload.");
	}
	
	/**
	 * Every item starts with the 4-byte indicator id and the 1-byte command id, followed by the
	 * type byte from writeDataTypeID.
	 */
	private static void writeDataID(DataOutputStream dataBuff, int indicatorID,int commandID) throws Exception
	{
		dataBuff.writeInt(indicatorID);
		dataBuff.writeByte(commandID);
	}
	
	/**
	 * Caps the first allocation at 1024 entries, so a large length read from the stream does not
	 * reserve memory before the elements arrive. A negative length other than -1 comes back
	 * unchanged and makes the array creation throw NegativeArraySizeException.
	 */
	private static int initialArrayLength(int length)
	{
		return length > 1024 ? 1024 : length;
	}
	
	private static int grownArrayLength(int current, int length)
	{
		// Doubles the capacity but never past the announced length, and a doubling that overflows
		// to a negative value also falls back to the length. For a length of 3000 the array grows
		// 1024, 2048, 3000, so the returned array always has exactly the announced length.
		int grown = current * 2;
		return (grown > length || grown < 0) ? length : grown;
	}
	
	private static void writeDataTypeID(DataOutputStream dataBuff, int dataTypeID) throws Exception
	{
		dataBuff.writeByte(dataTypeID);
	}
	
	public ConfirmDataManagement getConfirmDataManagement()
	{
		return confirmDataManagement;
	}
	
	public ConfirmDataReceiveManagement getConfirmReceiveManagement()
	{
		return confirmReceiveManagement;
	}
	
}
//end class CommunicationClient
