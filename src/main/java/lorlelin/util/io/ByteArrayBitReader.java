/*
 * Reads bit fields from a byte array, least significant bit first, and caches the current byte.
 * setData must be called before any read, and it rewinds to bit zero.
 */
package lorlelin.util.io;

public class ByteArrayBitReader implements BitReader {

  private byte data[];
  private int bitLength;    
  public int index;
  public int subIndex;
  
  byte currentByte;
  
  private static final int bitsPerWord=8;  
  private static final int bitMask=0xff;
  
  int lastByteIndex=-1;
  
  public ByteArrayBitReader() {
  }
  
  public void setData(byte data[]) {
    setData(data,data.length*bitsPerWord);
  }  
  
  public void setData(byte data[],int bitLength) {
    this.data=data;
    this.bitLength=bitLength;
    this.index=0;
    this.subIndex=0;    
    // This reads data[0], so an empty array throws here.
    this.currentByte=data[0];
    lastByteIndex=data.length-1;
  }
  
  public int readBits(int bitCount) {
    int value;    
    
    int availableBits=bitsPerWord-subIndex;
    
    if (bitCount<=availableBits) {
      // The mask removes the sign bits that >> copies in from the signed byte.
      value=(currentByte>>subIndex)&((1<<bitCount)-1);
      subIndex+=bitCount;      
    } else {
      // Example: with subIndex 5 and bitCount 6, three bits come from this byte and three from the
      // next byte, shifted up by 3.
      value=(currentByte&bitMask)>>>subIndex;
      currentByte=data[++index];
      subIndex=bitCount-availableBits;
      value+=(currentByte<<availableBits)&((1<<bitCount)-1);      
    }  
    
    // On the last byte the offset stays at eight instead of stepping past the end of the array.
    if (subIndex==bitsPerWord && index!=lastByteIndex) {        
      currentByte=data[++index];
      subIndex=0;
    }    
    
    return value;
  }

  
  public int readSignedBits(int bitCount) {
    // Two's complement: 4 bits that read 13 are at least 8, so the result is 13-16 = -3.
    int val=readBits(bitCount);
    if (val>=1<<(bitCount-1))
      val-=(1<<bitCount);
    return val;
  }
  
  
  public boolean readBit() {
    boolean result=((currentByte>>subIndex)&1)!=0;
    subIndex++;
    if (subIndex==bitsPerWord && index!=lastByteIndex) {        
      currentByte=data[++index];
      subIndex=0;
    }    
    return result;
  }  

}
