/*
 * Hands out sequence numbers for one subscriber, identified by its device and internal device IDs,
 * advancing with SequenceLoop.getNextSequence from a start of -1. Every access to seq is
 * synchronized.
 */
package lorlelin.webTop.comm;

import lorlelin.util.SequenceLoop;

public class SubscriberSequence {

	private long subscriberDeviceID = -1;
	private long subscriberInternalDeviceID = -1;
	private int seq = -1;
	
	/**
	 * While true, getNextSeq emits a reordered run: once seq holds 5, the next calls return 9, 8,
	 * 7, 6 and then 5 again, after which the flag turns itself off.
	 */
	public boolean testOnly = false;
	
	public SubscriberSequence(long subscriberDeviceID, long subscriberInternalDeviceID) {
		this.subscriberDeviceID = subscriberDeviceID;
		this.subscriberInternalDeviceID = subscriberInternalDeviceID;
	}
	
	public long getSubscriberDeviceID() {
		return subscriberDeviceID;
	}
	
	public long getSubscriberInternalDeviceID() {
		return subscriberInternalDeviceID;
	}
	
	
	public synchronized int getNextSeq() {
		
		if (testOnly) {
			if (this.seq == 5) this.seq = 9;
			else if (this.seq == 6) {
				this.seq = 5;
				this.testOnly = false;
			}
			else if (this.seq == 7) this.seq = 6;
			else if (this.seq == 8) this.seq = 7;
			else if (this.seq == 9) this.seq = 8;
			else this.seq = SequenceLoop.getNextSequence(this.seq);
		} else this.seq = SequenceLoop.getNextSequence(this.seq);
		
		return this.seq;
	}
	
	public synchronized int getSeq() { return this.seq; }
	/**
	 * Replaces the counter, so the next getNextSeq continues from this value.
	 */
	public synchronized void setSeq(int seq) { this.seq = seq; }
}
