package lorlelin.communication.oasis.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A codec that encodes a DataPacket into a byte array and decodes it back.
 <pre>
 * Package format:
 * version(int),
 * datatype(short),
 * sourceNodeID(long)
 * destinationNodeID(long)
 * applicationID(int),
 * dataPacket.dataType (short),
 * dataPacket.seqNumber (int),
 * dataPacket.seqNumberStart (int),
 * dataPacket.seqNumberEnd (int),
 * dataPacket.highestSeqNumber(int),
 * length (int),
 * data (bytes)
 * 
 * Assumptions:
 * (1) all integers are signed and 4 bytes long
 * (2) all longs are signed and 8 bytes long
 * (3) byte order is of the Java spec (network byte order or big endian)
 */
public class PacketCodec 
{	
	/**
	 * Written first in every packet. decode returns null for any other value, so both ends must
	 * use the same constant.
	 */
	private static final int version = 1234567001;

	/**
	 * Writes a fixed 48-byte header (4+2+8+8+4+2+4*4+4), then the valid data bytes. Rejects a
	 * negative offset or size, or a slice that runs past the end of storage.
	 */
	public static byte[] encode(ApplicationPacket dataPacket) throws Exception {

		DataChunk data = dataPacket.getData();

		//check the data offset value
		if ( data.getOffset() < 0 )
		{
			throw new Exception("Invalied data offset value: " + data.getOffset());
		}

		//check the data size value
		if ( data.getSize() < 0 )
		{
			throw new Exception("Invalied data size value: " + data.getSize());
		}

		//check the data does not out of reach
		if ( (data.getOffset() + data.getSize() ) > data.getStorage().length )
		{
			throw new Exception("Invalied data out of reach: ");
		}
		
		// Capacity is only a starting size, since the stream grows as needed. The 48-byte header
		// fits in the 64 reserved.
		ByteArrayOutputStream bout = new ByteArrayOutputStream(data.getStorage().length+PacketConstants.PACKET_HEADER_LENGTH);
		DataOutputStream dout = new DataOutputStream(bout);

		dout.writeInt(version);

		dout.writeShort(dataPacket.getDatatype());
		dout.writeLong(dataPacket.getSourceNodeID()); 
		dout.writeLong(dataPacket.getDestinationNodeID());
		dout.writeInt(dataPacket.getApplicationID());

		dout.writeShort(data.getDataType());

		dout.writeInt(data.getSeqNumber());
		dout.writeInt(data.getSeqNumberStart());
		dout.writeInt(data.getSeqNumberEnd());
		dout.writeInt(data.getHighestSeqNumber());
		//write the actually valid data size
		dout.writeInt(data.getSize());

		// Write data if there is any ( very short data packet may carry no data at all.)
		if (data.getSize() > 0) {
			// Only the slice from offset to offset+size is sent, never the whole storage array.
			dout.write(data.getStorage(), data.getOffset(), data.getSize());
		}

		byte[] result = bout.toByteArray(); 
		
		dout.close();
		
		bout.close(); 
		
		return result;
	}
	
	/**
	 * Fields must be read in the order encode writes them. A message shorter than the header makes
	 * a read throw EOFException.
	 */
	public static ApplicationPacket decode(byte[] message) throws Exception {

		ByteArrayInputStream bin = new ByteArrayInputStream(message);
		DataInputStream din = new DataInputStream(bin);
		
		// Read version
		int versionL = din.readInt();
		
		if(versionL != version) return null;
		// Read datatype
		short datatype = din.readShort();
		
		// long read
		long sourceNodeID = din.readLong();
		long destinationNodeID = din.readLong();
		
		int applicationID = din.readInt();

		//data type
		short dataDataType = din.readShort();

		//seq numbers
		int seqNumber = din.readInt();
		int seqNumberStart = din.readInt();
		int seqNumberEnd = din.readInt();
		int highestSeqNumber = din.readInt();

		int datalength = din.readInt();		
		//check the data length against the bytes left in the message
		if ( datalength < 0 || datalength > bin.available() )
		{
			throw new Exception("Invalied data length value: " + datalength);
		}
		byte[] data =  new byte[datalength];
		if (datalength > 0) {
			din.readFully(data);
		}

		din.close();
		
		bin.close(); 
		
		return new ApplicationPacket(datatype, sourceNodeID, destinationNodeID, applicationID, new DataChunk(data, seqNumber, seqNumberStart, seqNumberEnd, highestSeqNumber, dataDataType));
		
	}
	
}
