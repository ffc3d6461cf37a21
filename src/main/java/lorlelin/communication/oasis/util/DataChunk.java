package lorlelin.communication.oasis.util;

import lorlelin.util.h.OrderedElement;
import lorlelin.util.SequenceLoop;

/**
 * Stores the in memory buffer of a data chunk
 * The datachunk contains a few important data elements:
 * 1. The offset within the data to be shown.
 * 2. The size of the buffer that is being represented.
 * 3. The actual field location in memory.
 * 4. The sequence number for the datachunk
 */
public class DataChunk implements OrderedElement
{
  /**
   * Signals that this element is part of a datastream.
   */
  public static final short DATA_TYPE_PAYLOAD = 1;

	/**
	 * Signals that the data is payload and has been retransmitted.
	 */
	public static final short DATA_TYPE_PAYLOAD_RETRANSMISSION = 2;

  /**
   * Signals the completion of a round of data.
   */
  public static final short DATA_TYPE_CHECK_END_DONE = 3;

	public static final short DATA_TYPE_NO_INTERACTION = 4;

  /**
   * Signals the acknowledgement of receipt of a datachunk.
   */
  public static final short DATA_TYPE_CONFIRMATION = 1000;

  /**
   * Signals the transmission creation request.
   */
  public static final short DATA_TYPE_TRANSMISSION_INIT = 1011;
  public static final short DATA_TYPE_TRANSMISSION_INIT_RESPONSE_OK = 1012;

	/**
	 * Signals the transmission close request.
	 */
	public static final short DATA_TYPE_TRANSMISSION_CLOSE = 1020;
	public static final short DATA_TYPE_TRANSMISSION_CLOSE_RESPONSE_OK = 1021;

	/**
	 * The type of the datachunk contained.
	 */
	private short dataType = -1;

	/**
	 * The sequence number for this datachunk.
	 */
	private int seqNumber = -1;

	/**
	 * The starting sequence number waiting for confirmation.
	 */
	private int seqNumberStart = -1;

	/**
	 * The ending sequence number waiting for confirmation.
	 */
	private int seqNumberEnd = -1;

	/**
	 * The highest sequence number known from the local buffer.
	 */
	private int highestSeqNumber = -1;

  /**
   * The offset where these data are to be used.
   */
  private int offset = -1;

  /**
   * The value that represents the size of the buffer.
   */
  private int size = -1;

  /**
   * The actual representation of the storage of the data chunk.
   */
  private byte[] storage = null;

  /**
   * Covers the whole array with offset 0 and size equal to its length. The array is kept by
   * reference, and a null array throws.
   */
  public DataChunk(byte[] storage,
                   int seqNumber){

    this.offset = 0;
    this.size = storage.length;
    this.storage = storage;
    this.seqNumber = seqNumber;
    this.dataType = DataChunk.DATA_TYPE_PAYLOAD;
  }

  /**
   * Offset and size are not checked against the array length.
   */
  public DataChunk(byte[] storage,
                   int offset,
                   int size,
                   int seqNumber){

    this.offset = offset;
    this.size = size;
    this.storage = storage;
    this.seqNumber = seqNumber;
    this.dataType = DataChunk.DATA_TYPE_PAYLOAD;
  }

	/**
	 * The caller supplies the type. seqNumberStart and seqNumberEnd stay -1 until their setters
	 * are called.
	 */
	public DataChunk(byte[] storage,
		               int seqNumber,
		               int highestSeqNumber,
									 short datatype){

		this.offset = 0;
		this.size = storage.length;
		this.storage = storage;
		this.seqNumber = seqNumber;
		this.highestSeqNumber = highestSeqNumber;
		this.dataType = datatype;
	}

	public DataChunk(byte[] storage,
		               int seqNumber,
		               int seqNumberStart,
			             int seqNumberEnd,
			             int highestSeqNumber,
		               short datatype){

		this.offset = 0;
		this.size = storage.length;
		this.storage = storage;
		this.seqNumber = seqNumber;
		this.seqNumberStart = seqNumberStart;
		this.seqNumberEnd = seqNumberEnd;
		this.highestSeqNumber = highestSeqNumber;
		this.dataType = datatype;
	}

  public byte[] getStorage(){
    return this.storage;
  }

	public int getOffset(){
	  return this.offset;
	}

	public int getSize(){
		return this.size;
	}

	public int getSeqNumber(){
		return this.seqNumber;
	}

	/**
	 * Read under the lock because setRetransmssionPayloadDataType can change the type after
	 * construction.
	 */
	public synchronized short getDataType(){
		return this.dataType;
	}

	public synchronized int getSeqNumberStart(){
		return this.seqNumberStart;
	}

	/**
	 * -1 means unset and the first value wins. For example, setSeqNumberStart(5) followed by
	 * setSeqNumberStart(9) leaves 5.
	 */
	public synchronized void setSeqNumberStart(int seqNumberStartL){
		if ( this.seqNumberStart == -1 ){
			this.seqNumberStart = seqNumberStartL;
		}
	}

	public synchronized int getSeqNumberEnd(){
		return this.seqNumberEnd;
	}

	public synchronized void setSeqNumberEnd(int seqNumberEndL){
		if ( this.seqNumberEnd == -1 ){
			this.seqNumberEnd = seqNumberEndL;
		}
	}

	public synchronized int getHighestSeqNumber(){
		return this.highestSeqNumber;
	}

	public synchronized void setHighestSeqNumber(int highestSeqNumber){
		this.highestSeqNumber = highestSeqNumber;
	}

	/**
	 * Only DATA_TYPE_PAYLOAD is converted, so control types are untouched and repeated calls
	 * change nothing.
	 */
	public synchronized void setRetransmssionPayloadDataType(){
		if ( this.dataType == DATA_TYPE_PAYLOAD ){
			this.dataType = DATA_TYPE_PAYLOAD_RETRANSMISSION;
		}
	}

	/**
	 * Ordering uses only the sequence numbers, with the other element's number passed first; the
	 * sign of the result depends on that argument order. An element that is not a DataChunk throws
	 * ClassCastException.
	 */
	public int compare( OrderedElement comparableElement) {
		return SequenceLoop.compare(((DataChunk)comparableElement).getSeqNumber(),this.seqNumber);
	}
}
