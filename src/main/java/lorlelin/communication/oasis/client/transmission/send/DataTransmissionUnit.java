/*
 * Cuts one slice of a byte array into SendSegments of 850 bytes, each tagged with its own sequence
 * number plus the first and last numbers of the slice. DataSender computes the count with
 * getNumberofSegments, draws that many numbers and passes them in; the constructor takes the count
 * from segmentNumbers.length, so the array must have exactly that many entries. A cursor walks the
 * segments to hand out those still unsent, and the status helpers summarise or test
 * acknowledgement across the whole unit. The static test and main methods print segment counts for
 * sample lengths and offsets.
 */
package lorlelin.communication.oasis.client.transmission.send;

public class DataTransmissionUnit { //segmentierte Daten
	
	private static final int SEGMENT_SIZE = 850;
	
	private byte[] data = null;
	private SendSegment[] segments = null;
	
	/**
	 * Cursor for getNextUnsentData: the index of the next segment to inspect.
	 */
	private int getUnsentIndex = 0;
	
	public DataTransmissionUnit(byte[] dataL, int off, int len, int[] segmentNumbers){
		
		this.data = dataL;		
		this.segments = new SendSegment[segmentNumbers.length];
		
		//segmentieren der Daten
		int offset = 0;
		for(int i=0; i<this.segments.length; i++){
			offset = (i * SEGMENT_SIZE) + off;  //"off" : offset in dem Übergebenen Daten-Array
			// Worked example: off 500, len 16001 gives 19 segments; segments 0 to 17 take 850
			// bytes at offsets 500, 1350, ..., 14950, and the last starts at 15800 with 16501 -
			// 15800 = 701 bytes.
			if(offset + SEGMENT_SIZE > off + len){
				//letztes Segment
				this.segments[i] = new SendSegment(this.data, offset,
						(off + len - offset),
						segmentNumbers[i], segmentNumbers[0], segmentNumbers[segmentNumbers.length -1] );
			}
			else{
				this.segments[i] = new SendSegment(this.data, offset,
						SEGMENT_SIZE, segmentNumbers[i], segmentNumbers[0], segmentNumbers[segmentNumbers.length -1] );
				}
			}
	
	}
	
	public static int getNumberofSegments(int length){
		
		// Ceiling division: 1700 gives 2, 1701 gives 3, and 0 gives 0 segments.
		if(length % SEGMENT_SIZE == 0){
			return length / SEGMENT_SIZE;
		}
		else{
			return (length / SEGMENT_SIZE) + 1;
		}
	}
	
	public int size(){
		return this.segments.length;
	}
	
	/**
	 * Returns the internal array itself, so callers work on the live segments and their statuses.
	 */
	public lorlelin.communication.oasis.util.DataChunk[] getSegments(){
		return this.segments;
	}
	
	/**
	 * Rewinds the cursor; a segment whose status returns to unsent after the cursor passed it is
	 * offered again only after this call.
	 */
	public void resetGetUnsentIndex(){
		this.getUnsentIndex = 0;		
	}
	
	/**
	 * Skips segments that are not unsent and returns the next unsent one, leaving the cursor just
	 * after it; returns null at the end and keeps returning null until reset. The status is not
	 * changed here, so the segment still counts as unsent until the caller marks it.
	 */
	public SendSegment getNextUnsentData(){
		while(this.getUnsentIndex < this.segments.length){
			//wenn データ wurde noch nicht gesendet wird es gesendet ...
			if(this.segments[this.getUnsentIndex].getTransmissionStatus() == SendSegment.TRANSMISSION_STATUS_UNSENT){
				this.getUnsentIndex++;
				return this.segments[this.getUnsentIndex-1];
			}
			else{
				this.getUnsentIndex++;
			}
		}
		return null;
	}
	
	
	/**
	 * statusCounter[0]: UNSENT
	 * statusCounter[1]: SENT_UNACK
	 * statusCounter[2]: SENT_ACK
	 */
	public int[] getTransmissionStatusCounter(){
		
		// A status outside the three constants is not counted, though both SendSegment
		// constructors start at unsent.
		int[] statusCounter = new int[]{0,0,0};
		
		for(int i=0; i<this.segments.length; i++){
			if(this.segments[i].getTransmissionStatus() == SendSegment.TRANSMISSION_STATUS_UNSENT){
				statusCounter[0]++;
			}
			else if(this.segments[i].getTransmissionStatus() == SendSegment.TRANSMISSION_STATUS_SENT_UNACK){
				statusCounter[1]++;
			}
			else if(this.segments[i].getTransmissionStatus() == SendSegment.TRANSMISSION_STATUS_SENT_ACK){
				statusCounter[2]++;
			}
		}
		
		return statusCounter;
	}
	
	/**
	 * Returns true for a unit with no segments.
	 */
	public boolean isAllSegmentAcknowleged(){
		
		for(int i=0; i<this.segments.length; i++){
			if(this.segments[i].getTransmissionStatus() != SendSegment.TRANSMISSION_STATUS_SENT_ACK){
				return false;
			}
		}
		
		return true;
	}

	
	
	/**
	 * Applies the same length clamp as DataSender's internal add and builds a unit with segment
	 * numbers 0 to n-1, printing the computed values; a len that clamps to zero or less is only
	 * reported.
	 */
	private static void test(int datalength, int off, int len){
		
		byte[] data = new byte[datalength];
		
		
		if(off+len > data.length){
			len = data.length - off;
		}
		
		if(len <= 0){
			System.out.println("negative len: " + len);
			return;
		}
		
		int numOfSeg = getNumberofSegments(len);
		System.out.println("off: " + off + ", len: " + len + ", numSegs: " + numOfSeg
				         +",   dataLenght: " + data.length);
		

		
		int[] segN = new int[numOfSeg];
		for(int i=0; i<segN.length; i++){
			segN[i] = i;
		}

		
		new DataTransmissionUnit(data, off, len, segN);

		
	}
	
	
	public static void main(String[] xx){
		
		
		int datalength = 15998;
		int numOfSeg = 0;
		for(int i=0; i<5; i++){
			// Lengths 15998 to 16002 all need 19 segments, since 18 × 850 = 15300 and 19 × 850 =
			// 16150.
			numOfSeg = getNumberofSegments(datalength + i);
			System.out.println("datalength: " + (datalength + i) + " : " + numOfSeg);
		}
		
		System.out.println("");		System.out.println("");
		
		
		
		
		
		// test kompletter Array
		datalength = 32001;
		int off = 0;
		int len = datalength;
		System.out.println("Test --- : " + datalength + " : " + off + " : " + len);
		test(datalength, off, len);
		
		System.out.println("");
		
		
		// test kompletter Array - ab einem Offset bis zum Ende
		datalength = 32001;
		off = 500;
		len = datalength;  // die Funktion test schaut selbst auf len <= datalength
		                   // berechnet neues len
		System.out.println("Test --- : " + datalength + " : " + off + " : " + len);
		test(datalength, off, len);
		
		System.out.println("");
		

		// test len = 16001 - ab Offset von 500
		datalength = 32001;
		off = 500;
		len = 16001;
		System.out.println("Test --- : " + datalength + " : " + off + " : " + len);
		test(datalength, off, len);
		
		System.out.println("");
		
		
		// test len = 16001 - ab Offset von 10000
		datalength = 32001;
		off = 10000;
		len = 16001;
		System.out.println("Test --- : " + datalength + " : " + off + " : " + len);
		test(datalength, off, len);
		
		System.out.println("");
		
		
		// test len = 16001 - ab Offset von 20000
		datalength = 32001;
		off = 20000;
		len = 16001;
		System.out.println("Test --- : " + datalength + " : " + off + " : " + len);
		test(datalength, off, len);
		
		System.out.println("");
		
		
		// test ab Offset von 32000, len auf 1
		datalength = 32001;
		off = 32000;
		len = 1;
		System.out.println("Test --- : " + datalength + " : " + off + " : " + len);
		test(datalength, off, len);
		
		System.out.println("");
		
		
		// test ab Offset von 32001, len auf 1
		datalength = 32001;
		// An offset equal to the array length clamps len to 0, so test only reports it.
		off = 32001;
		len = 1;
		System.out.println("Test --- : " + datalength + " : " + off + " : " + len);
		test(datalength, off, len);
		
		System.out.println("");
		
		
		// test ab Offset von 32002, len auf 1000
		datalength = 32001;
		// An offset past the end clamps len to -1.
		off = 32002;
		len = 1000;
		System.out.println("Test --- : " + datalength + " : " + off + " : " + len);
		test(datalength, off, len);
		
		
		
	}
	
	
	
	
}
