/*
 * Reads bit fields from an int array, least significant bit first, like the byte reader. It uses
 * 32 bits per word and moves to the next word as soon as the current one is used up.
 */
package lorlelin.util.io;

public class IntArrayBitReader implements BitReader {

  private int data[];
  private int bitLength;    
  private int index;
  private int subIndex;
  
  private static final int bitsPerWord=32;  
  
  public IntArrayBitReader() {
  }
  
  public void setData(int data[]) {
    setData(data,data.length*bitsPerWord);
  }  
  
  public void setData(int data[],int bitLength) {
    this.data=data;
    this.bitLength=bitLength;
    this.index=0;
    this.subIndex=0;    
  }
  
  public int readBits(int bitCount) {
    int value;
    
    int availableBits=bitsPerWord-subIndex;
    
    if (bitCount<=availableBits) {
      value=(data[index]>>subIndex)&((1<<bitCount)-1);
      subIndex+=bitCount;
      if (subIndex==bitsPerWord) {        
        index++;
        subIndex=0;
      }
    } else {
      // Using >>> keeps the sign bit from filling the low part. Example: with subIndex 30 and
      // bitCount 5, two bits come from here and three from the next word, shifted up by 2, leaving
      // subIndex 3.
      value=data[index]>>>subIndex;
      index++;
      value+=(data[index]<<availableBits)&((1<<bitCount)-1);
      subIndex=bitCount-availableBits;
    }  
    
    return value;
  }

  public int readSignedBits(int bitCount) {
    int val=readBits(bitCount);
    if (val>=1<<(bitCount-1))
      val-=(1<<bitCount);
    return val;
  }  
  
  public boolean readBit() {
    boolean result=((data[index]>>subIndex)&1)!=0;
    subIndex++;
    if (subIndex==bitsPerWord) {  
      index++;
      subIndex=0;
    }    
    return result;
  }  

}
