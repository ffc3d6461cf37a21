package lorlelin.communication.oasis.util;

/**
 * This file represents the structure of an application packet.
 * The application packet is used to send application level
 * data between nodes on the OASIS network.
 */

public class ApplicationPacket {
	/**
	 * These codes share numbers with DataChunk's type codes (1 is also
	 * DataChunk.DATA_TYPE_PAYLOAD), so a type value only has meaning together with its class.
	 */
	public static final short DATA_TYPE_APPLICATION_INIT_REQUEST = 1;
	public static final short DATA_TYPE_APPLICATION_INIT_RESPONSE = 2;
	public static final short DATA_TYPE_APPLICATION_PAYLOAD = 3;
	
	/**
	 * The data type that is to be delivered to the node
	 * (APPLICATION_INIT_REQUEST, APPLICATION_INIT_RESPONSE or
	 * APPLICATION_PAYLOAD).
	 */
	private short datatype = -1;

	/**
	 * The node id of the node that sent the datamessage.
	 */
	private long sourceNodeID = -1L;

	/**
	 * The node id of the node that should receive the datamessage.
	 */
	private long destinationNodeID = -1L;

	/**
	 * The application for which this message applies (used to
	 * deliver the message to the correct application).
	 */
	private int applicationID = -1;

	/**
	 * The actual data being delivered.
	 */
	private DataChunk data = null;

	/**
	 * This constructor initializes the data members.
	 * @param datatype is the data type that is being sent (DATA,
	 * INIT_REQUEST, etc.)
	 * @param sourceNodeID is the unique identifier for the source of
	 * this message.
	 * @param destinationNodeID is the unique identifier for the destination
	 * node where this message should be delivered.
	 * @param applicationID is the application id for the application that should
	 * receive the payload in this message.
	 * @param data is the actual application payload data that is being sent along
	 * with this message.
	 */
	public ApplicationPacket( short datatype,
                        long sourceNodeID,
						long destinationNodeID,
						int applicationID,
						DataChunk data )
	{
		// The only constructor assigns every field and there are no setters, so the -1 defaults
		// are never seen and the references stay fixed after construction.
		this.datatype = datatype;
		this.sourceNodeID = sourceNodeID;
		this.destinationNodeID = destinationNodeID;
		this.applicationID = applicationID;
		// The chunk is held by reference, so later changes to it, such as marking it as a
		// retransmission, show through this packet.
		this.data = data;
	}

	/**
	 * Returns the nodeID for the node that sent this
	 * data.
	 *
	 * @return the unique identifier for the source of this message.
	 */
	public long getSourceNodeID()
	{
		return this.sourceNodeID;
	}

	/**
	 * Returns the nodeID for the node that should receive this
	 * data.
	 *
	 * @return the unique identifier for the destination of this message.
	 */
	public long getDestinationNodeID()
	{
		return this.destinationNodeID;
	}

	/**
	 * This method returns the application id associated with this message.
	 *
	 * @return the application id for which this message applies.
	 */
	public int getApplicationID()
	{
		return this.applicationID;
	}

	/**
	 * This method returns the type of the data being sent.
	 *
	 * @return the type of data being sent.
	 */
	public short getDatatype()
	{
		return this.datatype;
	}
	
	/**
	 * This method returns the actual data being sent.
	 *
	 * @return the actual application data being sent.
	 */
	public DataChunk getData()
	{
		return this.data;
	}
}
