package lorlelin.util.io;

/**
 * Packs bits least-significant first into 32-bit words. index is the current word and subIndex the
 * next free bit in it, from 0 to 31.
 */
public class BitBuffer implements BitWriter
{
  	int subIndex,index,arraySize,data[];
 	private static final int bitsPerWord=32;
 	/**
 	 * Number of words added each time writing reaches the end of the array.
 	 */
 	int allocationStep=2;

 	public BitBuffer()
 	{
  	allocate(2);
  	reset();
 	}
 	public int[] getData()		{ return data;}

 	//the true index of the last positive bit
 	public int getIntLength()	{ return (index-(subIndex==0?1:0)); }
 	/**
 	 * Example: index 2 and subIndex 5 give 2*32+5 = 69 bits.
 	 */
 	public int getBitLength()	{ return (index*bitsPerWord+subIndex); }

 	private boolean allocate(int newSize)
 	{
	  int newdata[] = new int[newSize];
	  // Shrinking copies nothing, so all earlier contents are lost.
	  if (newSize > arraySize) //If growing, need to copy data
	  {
		   for (int i = 0; i < arraySize; i++)
		   	newdata[i] = data[i];

	  }

	  data = newdata;
	  arraySize = newSize;
	  return true;
 	}

 	public void reset()
 	{
	  	index = 0;subIndex = 0;
	  	// Only the current word needs clearing, because every later word is overwritten or zeroed
	  	// when writing reaches it.
	  	if (data!=null) data[0] = 0; //the rest don't matter
 	}

 	//for debug -- dont send this to a real text field or you'll faint
 	public void showData()
 	{
	  	for (int i=0; i<=index; i++)
	  	{
			   int max = (i==index)?subIndex:bitsPerWord;
			   long val = data[i];
			   for (int j=0; j<max; j++)
			   {
				   if (j % 8 == 0) System.out.print(" ");
				   System.out.print((val & 1)!=0?"1":"0");
				   val >>= 1;
			   }
	  	}
 	}
 	public boolean writeBit(int value)
 	{
 	 if (value!=0)	data[index] |= 1 << subIndex;

	  subIndex++;
	  if (subIndex == bitsPerWord)
	  {
		  subIndex = 0;	index++;

		  if (index==arraySize) allocate(arraySize + allocationStep);
		  data[index] = 0;
	  }

	  return true;
 	}
 	public boolean writeBits(int value, int bitCount)
 	{
	 	//check if negative and convert
		if (value < 0)	value+=1<<bitCount;

	  	int availableBits = bitsPerWord - subIndex;

	  //too long to fit in this word either stuck into it or start a new one.
	  	if (bitCount <= availableBits)
	  	{
	   		// Adding acts like OR here because the bits from subIndex upward in the current word
	   		// are still zero.
	   		data[index] += value << subIndex;
	   		subIndex += bitCount;

	   		if (subIndex == bitsPerWord)
	   		{
	    		subIndex = 0;	index++;

	    		if (index==arraySize) allocate(arraySize + allocationStep);
	    		data[index] = 0;
	   		}
	  	}
	   	else
	   	{
	    	int lowerValue = value & ((1 << availableBits) - 1);

	    	data[index] |= value << subIndex; //lowerword
	    	index++;
	    	if (index==arraySize) allocate(arraySize + allocationStep);

	    	// The bits that did not fit in the previous word start the new one.
	    	int upperValue = value >> availableBits;
	    	data[index] = upperValue;

	    	subIndex = bitCount - availableBits;
	   	}

	  	return true;
 	}


}
