/*
 * Packs bit fields into a growable byte array, least significant bit first, and tracks a byte
 * index and a bit offset. The byte at index is zeroed before any bit lands in it. The array grows
 * by allocationStep bytes whenever index reaches its end, so index always points at a valid byte.
 */
package lorlelin.util.io;

public class ByteArrayBitWriter implements BitWriter {

  int subIndex;
  int index;  
  byte data[];
  int arraySize;
  private static final int bitsPerWord=8;
  
  int allocationStep=2;  
  
  /** Creates a new instance of ByteArrayBitWriter */
  public ByteArrayBitWriter() {    
    allocate(allocationStep);
    reset();  
  }
  
  public byte [] getData() {
    return data;
  }
  
  // Index of the last byte that holds written bits
  public int getIntLength() {
    // Example: index 3 with subIndex 0 means bytes 0 to 2 are filled, which gives 2.
    return index-((subIndex==0)?1:0);
  }  
  
  public int getBitLength() {
    return index*bitsPerWord+subIndex;
  }  
  
  private boolean allocate(int newSize) {
    
    byte newdata[]=new byte[newSize];       
    // Contents are copied only when the array grows; a smaller size starts from zeros.
    if (newSize>arraySize)
      for (int i=0;i<arraySize;i++)
        newdata[i]=data[i];    
    data=newdata;
    arraySize=newSize;
    return true;
  }  
  
  public void reset() {
    index=0;
    subIndex=0;
    // Only the first byte is cleared here; later bytes are zeroed as writing reaches them.
    if (data!=null)
      data[0]=0;
  }
  
  public void showData() {
    for (int i=0;i<=index;i++) {
      // Prints each byte's bits lowest first, and stops at the write position in the last byte.
      int max=(i==index)?subIndex:bitsPerWord;
      long val=data[i];
      for (int j=0;j<max;j++) {
        if ((j % bitsPerWord)==0)
          System.out.print(" ");
        System.out.print(((val & 1)!=0)?"1":"0");
        val>>=1;
      }
    }
  }
  
  public boolean writeBit(int value) {
    
    if (value!=0) {
      data[index]|=(1<<subIndex);
    }
    
    subIndex++;    
    if (subIndex==bitsPerWord) {
      subIndex=0;
      index++;
      if (index==arraySize)
        allocate(arraySize+allocationStep);
      data[index]=0;
    }    
    
    return true;
  }
  
  // Writes given number of bits. Value can be negative number
  public boolean writeBits(int value,int bitCount) {
    
    // Example: -3 with 4 bits becomes 13, its two's-complement bit pattern.
    if (value<0)
      value+=(1<<bitCount);
    
    int availableBits=bitsPerWord-subIndex;    
    
    if (bitCount<=availableBits) {
      // Value is completely inside the current 8 bit word
      data[index]+=(value<<subIndex);
      subIndex+=bitCount;
      if (subIndex==bitsPerWord) {
        subIndex=0;
        index++;
        if (index==arraySize)
          allocate(arraySize+allocationStep);
        data[index]=0;
      }  
    } else {
      // Part of the value is inside currend word
      int lowerValue=value & ((1<<availableBits)-1);
      // The compound assignment narrows to byte and drops any bits beyond this byte; upperValue
      // carries them into the recursive call.
      data[index]|=(value<<subIndex);      
      index++;
      if (index==arraySize)
        allocate(arraySize+allocationStep);      
      int upperValue=(value>>availableBits);      
      data[index]=0;
      subIndex=0;
      return writeBits(upperValue,bitCount-availableBits);
    } 
    return true;
  }
  
}
