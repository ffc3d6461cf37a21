/*
 * Tracks the transfer state of one file split into fixed 31250-byte segments, keeping one status
 * byte per segment: null, requested, encoded or received. Range queries turn a byte position and
 * length into segment indices, and the marking methods set those either only on null segments or
 * unconditionally. isAllReceived latches once every segment is received and swaps the status array
 * for an empty one, so later queries short-circuit on that flag instead of the array. The
 * subscriber ID pair separates a receiving-side tracking, where both IDs equal an internal
 * sentinel, from one kept per subscriber on the sending side.
 */
package lorlelin.webTop.device.disksharing.util.dynamicTracking;

import java.io.Serializable;
import java.util.Vector;

public class DynamicTracking implements Serializable{
    static final long serialVersionUID = -5820947827685214679L;
	private long totalFileSize = 0;
	/**
	 * One byte per segment, indexed by segment number; it becomes a zero-length array once
	 * isAllReceived latches.
	 */
	private byte[] status = null;
	private static final byte TRACKING_STATUS_CODE_START = (byte) 0; 
	private static final byte TRACKING_STATUS_NULL = (byte) 1;
	private static final byte TRACKING_STATUS_SEGMENT_REQUESTED = (byte) 2;
	private static final byte TRACKING_STATUS_SEGMENT_ENCODED = (byte) 3;
	private static final byte TRACKING_STATUS_SEGMENT_RECEIVED = (byte) 4;
    /**
     * These two public codes are accepted only as a one-byte array by setSegmentStatus(byte[]),
     * never stored per segment.
     */
    public  final static byte TRACKING_STATUS_IS_ALL_RECEIVED = (byte) 80; 
    public  final static byte TRACKING_STATUS_NULL_DYNAMIC_TRACKING = (byte) 81;
    /**
     * Once true it is never reset, so later segment changes are ignored.
     */
    private boolean isAllReceived = false;
    
    private long subscriberID = -1;
    private long subsriberInternalID = -1;
    /**
     * Both IDs set to this sentinel mark a receiving-side tracking; see isReceiverTracking.
     */
    private static final long RECEIVING_TRACKING_SUBSCRIBER_ID = -9223372036854763463L; 
    
	public DynamicTracking(long totalFileSize){
		// Creates a receiving-side tracking, since both IDs get the sentinel.
		this(totalFileSize, RECEIVING_TRACKING_SUBSCRIBER_ID, RECEIVING_TRACKING_SUBSCRIBER_ID); 
	}	
    
	public DynamicTracking(long totalFileSize, long subscriberID, long subsriberInternalID){
		// A zero or negative size becomes 0, which yields zero segments and an empty status array;
		// isAllReceived then reports true at once.
		if (totalFileSize > 0) this.totalFileSize = totalFileSize;
		else this.totalFileSize = 0;
		status = new byte[getTotalSegmentNumber()];
		for (int i = 0; i < status.length; i++) status[i] = TRACKING_STATUS_NULL;
		this.subscriberID = subscriberID;
		this.subsriberInternalID = subsriberInternalID;
	}
	
    public boolean isReceiverTracking() {return subscriberID == RECEIVING_TRACKING_SUBSCRIBER_ID && subsriberInternalID == RECEIVING_TRACKING_SUBSCRIBER_ID;}
    public long getSubscriberID() {return subscriberID;}
	public long getSubsriberInternalID() {return subsriberInternalID;}
    
	public long getTotalFileSize(){return totalFileSize;}
	
	// segments are 31250 bytes each; the last one may be partial
	public int getTotalSegmentNumber(){
		if (totalFileSize > 0) {
			// Rounds up: 200000 bytes gives 6 full segments plus a partial one, so 7, while 62500
			// gives exactly 2.
			if ((totalFileSize % 31250L) == 0) return (int) (totalFileSize / 31250L);
			else return (int) (totalFileSize / 31250L) + 1;
		} else return 0;
	}

	/**
	 * Replaces the whole status from outside: one byte 81 resets every segment to null, one byte
	 * 80 marks every segment received, and any other array must match the segment count exactly
	 * and is copied. It returns false after all-received, because the status array is then empty.
	 */
	public synchronized boolean setSegmentStatus(byte[] statusToSet){ 
		if (statusToSet == null) return false;
		if (status == null) return false;
		if (status.length <= 0) return false;
		
		// A one-byte array holding any other value falls through and is copied only when the file
		// has exactly one segment.
		if (statusToSet.length == 1){
			if (statusToSet[0] == TRACKING_STATUS_NULL_DYNAMIC_TRACKING) {
				for (int i = 0; i < status.length; i++) status[i] = TRACKING_STATUS_NULL; 
				return true;
			} else if (statusToSet[0] == TRACKING_STATUS_IS_ALL_RECEIVED) {
				for (int i = 0; i < status.length; i++) {
					status[i] = TRACKING_STATUS_SEGMENT_RECEIVED; 
				}
				return true;
			}
		}
		
		if (statusToSet.length != status.length) return false;
		for (int i = 0; i < status.length; i++) status[i] = statusToSet[i];
		return true;
	}
	
	/**
	 * Indices outside the status array are ignored rather than failing. Without override, only
	 * segments still null change, so a received segment is not moved back to requested.
	 */
	private synchronized void setSegmentStatus(int[] segmentNumbers, byte segmentStatus, boolean override){
		if (segmentNumbers == null) return;
		int segmentNumber = 0;
		for (int i = 0 ; i < segmentNumbers.length; i++){
			segmentNumber = segmentNumbers[i];
			if (segmentNumber < 0 || segmentNumber >= status.length) ; // out-of-range segments are skipped
			else {
				if (override) status[segmentNumber] = segmentStatus;
				else {
					if (status[segmentNumber] == TRACKING_STATUS_NULL) status[segmentNumber] = segmentStatus;
				}
			}
		}
	}
		
	private void setSegmentStatus(int[] segmentNumbers, byte segmentStatus){setSegmentStatus(segmentNumbers, segmentStatus, false);}
	private void setSegmentStatusOverride(int[] segmentNumbers, byte segmentStatus){setSegmentStatus(segmentNumbers, segmentStatus, true);}
	
	/**
	 * An empty status array passes this check vacuously.
	 */
	private synchronized boolean isAllSegmentsStatusSet(byte segmentStatus){
		for (int i = 0; i < status.length; i++){
			if (status[i] == segmentStatus) {} // do nothing
			else return false;
		}
		return true;
	}
	
	/**
	 * Returns the same null-status list as getUnencodedSegments.
	 */
	public int[] getNullifiedSegments() {
		if (isAllReceived()) return null;
		else return getSegmentNumbers(TRACKING_STATUS_NULL);
	}
	
	public int[] getRequestedSegments() {
		if (isAllReceived()) return null;
		else return getSegmentNumbers(TRACKING_STATUS_SEGMENT_REQUESTED);
	}

	public int[] getEncodedSegments() {
		if (isAllReceived()) return null;
		else return getSegmentNumbers(TRACKING_STATUS_SEGMENT_ENCODED);
	}

	public int[] getUnencodedSegments() {
		if (isAllReceived()) return null;
		else return getSegmentNumbers(TRACKING_STATUS_NULL);
	}

	/**
	 * Returns null, not an empty array, when no segment has the status. Indices come back in
	 * ascending order.
	 */
	private synchronized int[] getSegmentNumbers(byte segmentStatus){
		Vector result = null;
		for (int i = 0; i < status.length; i++ ){
			if (status[i] == segmentStatus) {
				if (result == null) result = new Vector();
				result.addElement(new Integer(i));
			} else {}
		}
		if (result == null) return null;
		int[] intResult = new int[result.size()];
		for (int i = 0; i < intResult.length; i++) intResult[i] = ((Integer) result.elementAt(i)).intValue();
		return intResult;
	}

	/**
	 * Returns a copy, so callers cannot change the tracking through it.
	 */
	public synchronized byte[] getSegmentStatus(){
		if (status == null) return null;

		byte[] result = new byte[status.length];
		for (int i = 0; i < status.length; i++) result[i] = status[i];
		return result;
	}
	
	/**
	 * Overrides whatever status the segment had.
	 */
	public synchronized void segmentEncoded(int segmentNumber) {
		if (isAllReceived()) return;
		setSegmentStatusOverride(new int[]{segmentNumber}, TRACKING_STATUS_SEGMENT_ENCODED);
	}
	
	public synchronized void segmentReceived(int segmentNumber) {
		if (isAllReceived()) return;
		setSegmentStatusOverride(new int[]{segmentNumber}, TRACKING_STATUS_SEGMENT_RECEIVED);
	}

	/**
	 * The latch is checked first, so the full scan runs only until every segment is received.
	 */
	public synchronized boolean isAllReceived(){
		if (isAllReceived) return true;
		isAllReceived = isAllSegmentsStatusSet(TRACKING_STATUS_SEGMENT_RECEIVED);
		// Dropping the array frees it; later calls return through the flag without touching it.
		if (isAllReceived) status = new byte[0];
		return isAllReceived;
	}
	
	/**
	 * Returns true when the file is already complete, or when the range is valid and its null
	 * segments were marked requested. It returns false for an invalid range.
	 */
	public boolean segmentsRequested(long filePosition, int size){
		if (isAllReceived()) return true;
		int[] requestedSegmentNumbers = getSegmentNumbers(filePosition, size);
		if (requestedSegmentNumbers != null){ 
			setSegmentStatus(requestedSegmentNumbers, TRACKING_STATUS_SEGMENT_REQUESTED);
			return true;
		} else return false;
	}
	
	/**
	 * True only when the range is valid and every segment it covers is received.
	 */
	public synchronized boolean isSegmentsExist(long filePosition, int size){
		int[] segmentNumbers = getSegmentNumbers(filePosition, size);
		if (segmentNumbers == null) return false;
		if (segmentNumbers.length == 0) return false;
		// The all-received check comes after the range check, so an invalid range is false even
		// for a finished file.
		if (isAllReceived()) return true;
		
		for (int i = 0; i < segmentNumbers.length; i++) {
			if (isReceivedSegment(segmentNumbers[i]) == false) return false; 
		}
		return true;
	}
	
	/**
	 * Maps a byte range to the segments it touches, or null if the range is empty, negative or
	 * starts outside the file. Example: position 31200 and size 100 end at byte 31299, so start 0
	 * and end 31299/31250 = 1 give {0, 1}.
	 */
	private int[] getSegmentNumbers(long filePosition, int size){ 
		if (filePosition < 0 || filePosition >= getTotalFileSize()) return null;
	    if (size < 0) return null;
	    if (getTotalFileSize() == 0) return null;
	    if (size == 0) return null;

	    long startSegmentIndex = filePosition / 31250L;
	    long endSegmentIndex = (filePosition + size - 1) / 31250L;
	    // A range running past the end is clipped: with a 31250-byte file, position 31000 and size
	    // 1000 give end index 1, clipped to 0.
	    if (endSegmentIndex >= getTotalSegmentNumber()) endSegmentIndex = getTotalSegmentNumber() - 1;
	    
	    long numSegRequested = endSegmentIndex - startSegmentIndex + 1;
	    int[] resultedNumbers = new int[(int)numSegRequested];
	    for (int i = 0; i < resultedNumbers.length; i++){
	        resultedNumbers[i] = (int) startSegmentIndex + i;
	    }
	    return resultedNumbers;
	}
		
	/**
	 * Returns the elements of A not found in B, in A's order. Duplicates in A are kept or dropped
	 * together. Example: {1, 2, 3} minus {2} gives {1, 3}.
	 */
	public static int[] subctractSegments(int[] segmentA, int[] segmentB){ // either arguments is null, returns null 
		if (segmentA == null) return null;
		if (segmentB == null) return null;
		
		boolean[] isExist = new boolean[segmentA.length];
		int numberSuntracted = 0;
		for (int i = 0; i < segmentA.length; i++){
			isExist[i] = false;
			for (int j = 0; j < segmentB.length; j++){
				if (segmentA[i] == segmentB[j]) {
					isExist[i] = true;
					numberSuntracted++;
					break;
				}
			}
		}
		
		// Gives an empty array rather than null when every element was removed.
		if (segmentA.length - numberSuntracted <= 0) return new int[0]; // return an empty array
		
		int[] result = new int[segmentA.length - numberSuntracted];
		int index = 0;
		for (int i = 0; i < segmentA.length; i++){
			if (isExist[i] == false) {
				result[index] = segmentA[i];
				index++;
			} else {} // do nothing
		}
		return  result;
	}
	
	/**
	 * Resets the listed segments to null whatever their status, so they can be requested again.
	 */
	public void segmentsNullified(int[] segmentNumbers){
		if (isAllReceived()) return;
		setSegmentStatusOverride(segmentNumbers, TRACKING_STATUS_NULL);
	}
	
	public void segmentsRequested(int[] segmentNumbers){
		if (isAllReceived()) return;
		setSegmentStatus(segmentNumbers, TRACKING_STATUS_SEGMENT_REQUESTED); // "request" never overrides "received"
	}
	
	/**
	 * Prints only the remaining array, so after all-received it prints a length of 0 and no
	 * segments.
	 */
	public synchronized void printStatus(){
		System.out.println("Dynamic Tracking Status: " + status.length);
		String statusString = null;
		for (int i = 0; i < status.length; i++) {
			switch(status[i]){
			case TRACKING_STATUS_NULL:
				statusString = "NULL";
				break;
			case TRACKING_STATUS_SEGMENT_REQUESTED:
				statusString = "REQUESTED";
				break;
			case TRACKING_STATUS_SEGMENT_RECEIVED:
				statusString = "RECEIVED ***";
				break;
			// Encoded segments fall here and print as "CODE 3".
			default: statusString = "CODE " + status[i];
			}
			System.out.println("  === status segment: " + i + " === " + statusString);
		}
	}
	
	public synchronized boolean isNullSegment(int segmentNumber){
		if (isAllReceived()) return false;
		if (segmentNumber < 0) return false;
		if (segmentNumber >= status.length) return false;
	    return status[segmentNumber] == TRACKING_STATUS_NULL;
	}
	
	/**
	 * Despite the name, it checks only that every segment before this one is received; segment 0
	 * is always true and the segment's own status is not read.
	 */
	public synchronized boolean isNullSegmentCummulative(int segmentNumber){
		if (isAllReceived()) return true;
		
		if (segmentNumber < 0) return false;
		if (segmentNumber >= status.length) return false;

		if (segmentNumber == 0) return true;

		for (int i = segmentNumber - 1; i >= 0; i--){
			if (status[i] == TRACKING_STATUS_SEGMENT_RECEIVED) {} // do nothing
			else return false;
		}
		return true;
	}

	public synchronized boolean isRequestedSegment(int segmentNumber){
		if (isAllReceived()) return false;
		if (segmentNumber < 0) return false;
		if (segmentNumber >= status.length) return false;
	    return status[segmentNumber] == TRACKING_STATUS_SEGMENT_REQUESTED;
	}
	
	public synchronized boolean isReceivedSegment(int segmentNumber){
		if (isAllReceived()) return true;
		if (segmentNumber < 0) return false;
		if (segmentNumber >= status.length) return false;
	    return status[segmentNumber] == TRACKING_STATUS_SEGMENT_RECEIVED;
	}

	/**
	 * Builds a sending-side tracking for 200000 bytes, which is 7 segments, and requests 10-byte
	 * ranges in steps of 10 from position 31200.
	 */
	public static void main(String[] args){
		long totalFileLength = 200000;
		DynamicTracking tracking = new DynamicTracking(totalFileLength, -1, -1); 
		System.out.println("DynamicTrackingReceiver totalFileLength: " + tracking.getTotalFileSize() + ":" + tracking.getTotalSegmentNumber());
        tracking.printStatus();
        System.out.println("");
        
        System.out.println("DynamicTrackingReceiver  - test");
        long filePosition = 31200;
        int fileSize = 10;
        int[] result = null;
        for (int i = 0; i < 15; i++){
            // The first five ranges stay in segment 0; from position 31250 the range falls in
            // segment 1.
            System.out.println("DynamicTrackingReceiver 10: " + filePosition + ":" + fileSize + ":" + tracking.segmentsRequested(filePosition, fileSize) + "  ***");
            result = tracking.getRequestedSegments();
            if (result == null) System.out.println("DynamicTrackingReceiver 20: NULL RESULT");  
            else {
            	for (int j = 0; j < result.length; j++){
            		System.out.println("DynamicTrackingReceiver 30: RESULT " + j + ": " + result[j]);
            	}
            }

            filePosition = filePosition + 10;
        }
	}
}
