/*
 * Writes the low bits of an int, or a single bit, and reports success.
 */
package lorlelin.util.io;

public interface BitWriter {
  public boolean writeBits(int value,int bitCount);
  public boolean writeBit(int value);
}
