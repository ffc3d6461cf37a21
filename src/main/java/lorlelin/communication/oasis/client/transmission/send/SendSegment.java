/*
 * Extends DataChunk with send bookkeeping for one segment: its place in the unit's number range, a
 * three-state transmission status, retransmission counters, and the times of first send and first
 * acknowledgement. Every accessor is synchronized on the segment, so a value written by one thread
 * is read consistently by another.
 */
package lorlelin.communication.oasis.client.transmission.send;

public class SendSegment extends lorlelin.communication.oasis.util.DataChunk {

	
	public static final byte TRANSMISSION_STATUS_UNSENT = 0;
	public static final byte TRANSMISSION_STATUS_SENT_UNACK = 1;
	public static final byte TRANSMISSION_STATUS_SENT_ACK = 2;
	
	/**
	 * Stays -1 only until a constructor sets it to unsent.
	 */
	private byte transmissionStatus = -1;
	
	private int numberOfRepeatedRetransmissionRequests = 0;
	
	private long timeSent = -1;
	private long timeAcknowledged = -1;
	
	
	private int numberOfRetransmission = 0;
	
	
	
	

	
	public SendSegment(byte[] storage, int seqNumber, int seqNumberStart, int seqNumberEnd) {
		super(storage, seqNumber);
		
		this.setSeqNumberStart(seqNumberStart);
		this.setSeqNumberEnd(seqNumberEnd);
		this.transmissionStatus = SendSegment.TRANSMISSION_STATUS_UNSENT;
	}

	public SendSegment(byte[] storage, int offset, int size, int seqNumber, int seqNumberStart, int seqNumberEnd) {
		super(storage, offset, size, seqNumber);
		
		this.setSeqNumberStart(seqNumberStart);
		this.setSeqNumberEnd(seqNumberEnd);
		this.transmissionStatus = SendSegment.TRANSMISSION_STATUS_UNSENT;
	}
	
	
	public synchronized int getNumberOfRetransmission(){
		return this.numberOfRetransmission;
	}
	
	public synchronized void increaseNumberOfRetransmission(){
		this.numberOfRetransmission++;
	}
	

	public synchronized byte getTransmissionStatus(){
		return this.transmissionStatus;
	}

	
	public synchronized void setTransmissionStatus(byte transmissionStatus){
		this.transmissionStatus = transmissionStatus;
	}
	
	
	public synchronized void increaseNumberOfRepeatedRetransmissionRequests(){
		this.numberOfRepeatedRetransmissionRequests = this.numberOfRepeatedRetransmissionRequests + 1;
	}
	
	public synchronized void resetNumberOfRepeatedRetransmissionRequests(){
		this.numberOfRepeatedRetransmissionRequests = 0;
	}
	
	public synchronized int getNumberOfRepeatedRetransmissionRequests(){
		return this.numberOfRepeatedRetransmissionRequests;
	}
	
	
	/**
	 * Only the first call stores a time; later calls, such as a retransmission, leave the original
	 * value. resetTimeAcknowledged works the same way.
	 */
	public synchronized void resetTimeSent(){
		if(this.timeSent == -1) this.timeSent = System.currentTimeMillis();
	}
	
	public synchronized void resetTimeAcknowledged(){
		
		if(this.timeAcknowledged == -1) this.timeAcknowledged = System.currentTimeMillis();
	}
	
	
	public synchronized long getTimeSent(){
		return this.timeSent;
	}
	
	public synchronized long getTimeAcknowledged(){
		return this.timeAcknowledged;
	}
	
	/**
	 * Milliseconds from first send to first acknowledgement, e.g. sent at 1000 and acknowledged at
	 * 1250 gives 250; -1 if either time is missing. The long difference is cast to int.
	 */
	public synchronized int getTransmissionTime(){
		
		if(this.timeSent == -1)     return -1;
		if(this.timeAcknowledged == -1)     return -1;
		
		return (int)(this.timeAcknowledged - this.timeSent);
		
	}
}
