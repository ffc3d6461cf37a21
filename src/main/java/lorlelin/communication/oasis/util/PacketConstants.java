package lorlelin.communication.oasis.util;

/**
 * 
 * Constants used for OASIS data packets.
 * 
 *
 */
public interface PacketConstants {

	/**
	 * The maximum length of the data field the data packet can hold.
	 */
	public static final int MAX_PACKET_DATA_LENGTH = 850;

	/**
	 * The space reserved for the header part of an OASIS data packet.
	 */
	public static final int PACKET_HEADER_LENGTH = 64;

	/**
	 * The maximum number of segments in the sending packet buffer.
	 */
	public static final int MAX_SEGMENT_NUMBER_IN_SEND_BUFFER = 1000;

	/**
	 * The maximum number of segments in the receiving packet buffer.
	 */
	public static final int MAX_SEGMENT_NUMBER_STORED_IN_RECEIVING = 4000;		
}
