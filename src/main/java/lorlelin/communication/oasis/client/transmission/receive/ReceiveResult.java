/*
 * Reassembles one transfer spanning a range of sequence numbers, from seqNumberStart to
 * seqNumberEnd, into a single byte array. The constructor sizes a slot array from
 * SequenceLoop.getDistanceSize over the range. addSegment places each in-range chunk in its slot
 * by its distance from the start, so chunks may arrive in any order. toByteArray concatenates the
 * slots in order once none is empty and returns null before that, so it can be polled repeatedly.
 */
package lorlelin.communication.oasis.client.transmission.receive;

import lorlelin.communication.oasis.util.DataChunk;
import lorlelin.util.SequenceLoop;

// receive result entry
public class ReceiveResult {

    /**
     * Slot i holds the chunk whose distance from the start is i + 1; null marks a slot still
     * missing.
     */
    private DataChunk data[] = null;   // can transfer array of data
    private int seqNumberStart = -1;
    private int seqNumberEnd = -1;    
    

    public ReceiveResult(int seqNumberStartL, int seqNumberEndL)
    {
        seqNumberStart = seqNumberStartL;
        seqNumberEnd = seqNumberEndL;
        
        // init buffer
        data = new DataChunk[SequenceLoop.getDistanceSize(seqNumberStart, seqNumberEnd)];
        // Java already fills a new object array with null, so this loop only makes the empty state
        // explicit.
        for (int i = 0; i < data.length; i++)
            data[i] = null;
    }

    public boolean addSegment(DataChunk dataL)
    {
        // The chunk is refused when compare(start, seq) yields -1 or compare(end, seq) yields 1;
        // any other results let it through.
        if (SequenceLoop.compare(seqNumberStart, dataL.getSeqNumber()) == -1)    // compare the sequence to make sure it is in the correct range
            return false;
        // The slot index is the distance from the start minus one; a second chunk with the same
        // number overwrites the first, and a null argument throws NullPointerException at
        // getSeqNumber.
        if (SequenceLoop.compare(seqNumberEnd, dataL.getSeqNumber()) == 1)    // compare the sequence to make sure it is in the correct range
            return false;

        // add data into corresponding position
        data[SequenceLoop.getDistanceSize(dataL.getSeqNumber(), seqNumberStart) - 1] = dataL;

        return true;
    }

    // return entire transfer data, return null if it is not done yet
    public byte[] toByteArray()
    {
        // Total length is summed in the same pass that checks completeness, so an incomplete range
        // returns null before anything is allocated.
        int size = 0;
        for (int i = 0; i < data.length; i++)
        {
            // check whether it is all filled
            if (data[i] == null)
                return null;
            size = size + data[i].getStorage().length;
        }

        // compose them into one message
        byte result[] = new byte[size];
        // Running write offset: chunks of 3, 0 and 2 bytes give a 5-byte result written at offsets
        // 0, 3 and 3.
        int startIndex = 0;
        for (int i = 0; i < data.length; i++)
        {
            // add data in order
            System.arraycopy(data[i].getStorage(), 0, result, startIndex, data[i].getStorage().length);
            startIndex = startIndex + data[i].getStorage().length;                
        }        
    
        // A range that sized the slot array to zero yields an empty array rather than null.
        return result;
    }
    

    
    /**
     * Prints getDistanceSize for pairs in both argument orders, from small numbers up to pairs
     * mixing values near Integer.MAX_VALUE with small ones; nothing is checked, only printed.
     */
    public static void main(String[] args)
    {
    	int seq1 = 4;
    	int seq2 = 8;
        System.out.println("Size: " + seq1 + " : " + seq2 + " = " + SequenceLoop.getDistanceSize(seq1, seq2));
    	seq1 = 8;
    	seq2 = 4;
        System.out.println("Size: " + seq1 + " : " + seq2 + " = " + SequenceLoop.getDistanceSize(seq1, seq2));
    	seq1 = 3;
    	seq2 = 8;
        System.out.println("Size: " + seq1 + " : " + seq2 + " = " + SequenceLoop.getDistanceSize(seq1, seq2));
    	seq1 = 8;
    	seq2 = 3;
        System.out.println("Size: " + seq1 + " : " + seq2 + " = " + SequenceLoop.getDistanceSize(seq1, seq2));
    	seq1 = 3;
    	seq2 = 9;
        System.out.println("Size: " + seq1 + " : " + seq2 + " = " + SequenceLoop.getDistanceSize(seq1, seq2));
    	seq1 = 9;
    	seq2 = 3;
        System.out.println("Size: " + seq1 + " : " + seq2 + " = " + SequenceLoop.getDistanceSize(seq1, seq2));
    	seq1 = 2;
    	seq2 = 9;
        System.out.println("Size: " + seq1 + " : " + seq2 + " = " + SequenceLoop.getDistanceSize(seq1, seq2));
    	seq1 = 9;
    	seq2 = 2;
        System.out.println("Size: " + seq1 + " : " + seq2 + " = " + SequenceLoop.getDistanceSize(seq1, seq2));
    	// The pairs from here on straddle the top of the int range, with start values 99, 100 and
    	// 101 below Integer.MAX_VALUE.
    	seq1 = Integer.MAX_VALUE - 99;
    	seq2 = 2;
        System.out.println("Size: " + seq1 + " : " + seq2 + " = " + SequenceLoop.getDistanceSize(seq1, seq2));
    	seq1 = 2;
    	seq2 = Integer.MAX_VALUE - 99;
        System.out.println("Size: " + seq1 + " : " + seq2 + " = " + SequenceLoop.getDistanceSize(seq1, seq2));
    	seq1 = Integer.MAX_VALUE - 100;
    	seq2 = 2;
        System.out.println("Size: " + seq1 + " : " + seq2 + " = " + SequenceLoop.getDistanceSize(seq1, seq2));
    	seq1 = 2;
    	seq2 = Integer.MAX_VALUE - 100;
        System.out.println("Size: " + seq1 + " : " + seq2 + " = " + SequenceLoop.getDistanceSize(seq1, seq2));
    	seq1 = Integer.MAX_VALUE - 100;
    	seq2 = 3;
        System.out.println("Size: " + seq1 + " : " + seq2 + " = " + SequenceLoop.getDistanceSize(seq1, seq2));
    	seq1 = 3;
    	seq2 = Integer.MAX_VALUE - 100;
        System.out.println("Size: " + seq1 + " : " + seq2 + " = " + SequenceLoop.getDistanceSize(seq1, seq2));
    	seq1 = Integer.MAX_VALUE - 101;
    	seq2 = 3;
        System.out.println("Size: " + seq1 + " : " + seq2 + " = " + SequenceLoop.getDistanceSize(seq1, seq2));
    	seq1 = 3;
    	seq2 = Integer.MAX_VALUE - 101;
        System.out.println("Size: " + seq1 + " : " + seq2 + " = " + SequenceLoop.getDistanceSize(seq1, seq2));
    	
    	
    }
    
}
