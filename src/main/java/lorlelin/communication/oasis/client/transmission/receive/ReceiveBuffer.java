/*
 * Holds received DataChunks in a Vector ordered through SortedVectorUtil and hands them to the
 * application one at a time, strictly in consecutive sequence order. addData inserts a chunk
 * unless its number fails the comparison against the last delivered number. getOrderedData
 * releases the head chunk when it passes the caller's expected number. updateExpectedSegmentNumber
 * walks the buffer to find where the run of consecutive numbers breaks. The three share the buffer
 * and the two sequence counters and are synchronized on the instance.
 */
package lorlelin.communication.oasis.client.transmission.receive;

import java.util.Vector;

import lorlelin.communication.oasis.util.DataChunk;
import lorlelin.util.SequenceLoop;
import lorlelin.util.h.SortedVectorUtil;

public class ReceiveBuffer {

    /**
     * Pending chunks in sorted order; only the head element is ever a candidate for delivery.
     */
    private Vector buf = null;
    private static final boolean KEEP_UNIQUE_LIST = true;
    /**
     * Number the next returned chunk must carry; starts at 1 and advances through getNextSequence
     * only on a successful delivery.
     */
    private int sequenceShouldBeReceivedByApp = 1;    
    /**
     * Set on the first out-of-order head and never cleared in this class, so from then on
     * getOrderedData returns null on every call while still removing the head.
     */
    private boolean sequenceError = false;
    /**
     * Still -1 means nothing has been delivered, and addData then accepts any number; it is
     * updated before the order checks, so it also moves on chunks that are removed but not
     * returned.
     */
    private int lastDataSeqReceivedByApp = -1;  //indicate the last sequence number of data passed to APP

    /**
     * Report dumps every buffered number after each add; Add logs each accept or reject decision.
     */
    public static boolean debufFlagReport = false;
    public static boolean debufFlagAdd = false;
    
    // initialize ReceiveBuffer
    public ReceiveBuffer()
    {
        // Initial capacity 256, growing by 256 elements at a time.
        buf = new Vector(256,256);
    }

    public void terminate()
    {
        buf.removeAllElements();
    }

    // 	Add newly receieved data to buffer
    // 	return True if succeed, otherwise return false
    public synchronized boolean addData(DataChunk dataToAdd)
    {
    	boolean isAddData = false;
    	// Before any delivery there is no lower bound, so only the insertion itself can refuse the
    	// chunk.
    	if (lastDataSeqReceivedByApp == -1)
    	{
    		isAddData = SortedVectorUtil.addElement(buf, dataToAdd, KEEP_UNIQUE_LIST);
	    	if (debufFlagAdd)
	    		System.out.println("ReceiveBuffer addData (Yes) a: " + lastDataSeqReceivedByApp + ":" + dataToAdd.getSeqNumber() + ":" + isAddData);    		
    	}
    	else
			if (SequenceLoop.compare(lastDataSeqReceivedByApp, dataToAdd.getSeqNumber()) == 1)
	    	{			
				isAddData = SortedVectorUtil.addElement(buf, dataToAdd, KEEP_UNIQUE_LIST);
		    	if (debufFlagAdd)
		    		System.out.println("ReceiveBuffer addData (Yes) b: " + lastDataSeqReceivedByApp + ":" + dataToAdd.getSeqNumber() + ":" + isAddData);    		
	    	}
			else
			{
				if (debufFlagAdd)
		    		System.out.println("ReceiveBuffer addData (No)*: " + lastDataSeqReceivedByApp + ":" + dataToAdd.getSeqNumber() + ":" + isAddData);			
		    	// A refused chunk leaves the buffer untouched.
		    	return false;
			}
		
		
		if (debufFlagReport)
		{
			DataChunk data;
			for (int i = 0; i < buf.size(); i++)
			{
				data = (DataChunk)buf.elementAt(i);
				System.out.println("      ReceiveBuffer store report: " + data.getSeqNumber() + " : " + buf.size());    
			}
		}
		
		return isAddData;
    }

    // get number of entries in receive buffer
    public synchronized int getCount()
    {
        return buf.size();
    }

    // get the first messsage from buffer if its sequence number comes before
    // expectedSegmentNumber, and check that messages reach the app in sequence
    public synchronized DataChunk getOrderedData(int expectedSegmentNumber)
    {
    	if (buf.size() == 0)
    		return null;
        // 1) check seq
        DataChunk data = (DataChunk)buf.elementAt(0);
        // Only the head is examined: it is released only when compare(head, expected) yields 1,
        // otherwise it stays and null is returned.
        if (SequenceLoop.compare(data.getSeqNumber(), expectedSegmentNumber) != 1)
        	return null;        
        // Removal and recording happen before the order check, so a chunk that fails it is
        // consumed and lost.
        buf.removeElementAt(0);
        lastDataSeqReceivedByApp = data.getSeqNumber();
        
        // 2) check missing sequence number
        // 2a) check sequence error
        if (sequenceError)
        {
            System.out.println("Sequence Order Error !!!!!!!!!!!!!! a: " + sequenceShouldBeReceivedByApp + ":" + data.getSeqNumber());
        	return null;
        }
        // 2b) check sequence number
        if (sequenceShouldBeReceivedByApp == data.getSeqNumber())
        {
        	sequenceShouldBeReceivedByApp = SequenceLoop.getNextSequence(sequenceShouldBeReceivedByApp);
        	return data;
        }
        else
        {
            // Example: expecting 7 while the head is 8, chunk 8 is dropped, the flag is set and
            // every later call returns null.
            System.out.println("Sequence Order Error !!!!!!!!!!!!!! b: " + sequenceShouldBeReceivedByApp + ":" + data.getSeqNumber());
        	sequenceError = true;
        	return null;
        }
    }

    // update expected_segment_number    
    public synchronized int updateExpectedSegmentNumber(int expectedSegmentNumber)
    {
    	// An empty buffer leaves the caller's number unchanged.
    	if (buf.size() == 0)
    		return expectedSegmentNumber;
    	DataChunk data = null;    	
    	// Example: expected 5 over [5, 6, 8] advances to 6 and then 7; at 8, if compare(7, 8)
    	// yields 1 the walk returns 7; entries that neither match nor yield 1 are skipped.
    	for (int i = 0; i < buf.size(); i++)
    	{
    		data = (DataChunk)buf.elementAt(i);
    		if (data.getSeqNumber() == expectedSegmentNumber)
    			expectedSegmentNumber = SequenceLoop.getNextSequence(expectedSegmentNumber);
    		else if (SequenceLoop.compare(expectedSegmentNumber, data.getSeqNumber()) == 1)
    			return expectedSegmentNumber;
    	}    	
    	return expectedSegmentNumber;
    }


    // testing
    private static void testAdd(ReceiveBuffer r, int seq) 
    {
        System.out.println("        - Test add         : " + seq + "  -----");

        // Times one insertion plus the dump of the whole buffer.
        long t = System.currentTimeMillis();
        r.addData(new DataChunk(new byte[0], seq));
        DataChunk data = null;
        for (int j = 0; j < r.buf.size(); j++)
        {
            data = (DataChunk)r.buf.elementAt(j);
            System.out.println("        * Data :" + data.getSeqNumber() + " : " + j + "/" + r.buf.size());
        }
        System.out.println("          -- t: " + (System.currentTimeMillis() - t));                	
    }
    
    public static void main(String[] args)
    {
    	ReceiveBuffer r = new ReceiveBuffer();
    	int seq[] = new int[20];
    	int s = 2147483550 - seq.length / 2;
    	for (int i = 0; i < seq.length; i++)
    	{
    		s = SequenceLoop.getNextSequence(s);
    		seq[i] = s;
    	}
    	
    	int i;
    	for (int j = 0; j < 3000; j++)
    	{
    		// Random picks from only 20 numbers, repeated 3000 times, send many duplicates through
    		// the unique insert.
    		i = (int)(seq.length * Math.random());
    		System.out.println("add i:: " + i + ", seq:" + seq[i]);
    		testAdd(r, seq[i]);
    		try {
    			Thread.sleep(500);
    		} catch (Exception e)
    		{}
    	}
    }
}
