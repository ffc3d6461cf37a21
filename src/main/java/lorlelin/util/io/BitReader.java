/*
 * Reads unsigned and signed fixed-width bit fields, or single bits, from a bit source.
 */
package lorlelin.util.io;

public interface BitReader {
  public int readBits(int bitCount);
  public int readSignedBits(int bitCount);
  public boolean readBit();
}
