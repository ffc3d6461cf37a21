/*
 * Wraps a native video encoder that is addressed only through the integer handle returned when it
 * is created, and every native call passes that handle. A caller picks a rate mode with setQuality
 * or setTargetBitLength, stores a frame with setYUV22VideoData, asks for an absolute or relative
 * packet, and then reads back the packet's bit length and bytes. loadLibrary loads the native
 * library at most once per process.
 */
package lorlelin.device.camera;

import lorlelin.nativeCode.VideoEncoderNative;

public class NativeVideoEncoder implements VideoEncoder {

  private int encoderID;

  private boolean isQuality;
  private int packetSize;
  private float quality;

  /**
   * Kept by reference, not copied, so the caller should not reuse the array before the packet is
   * made.
   */
  private byte[] rawData;

  /** constructor */
  public NativeVideoEncoder(int width, int height) {
    System.out.println(new StringBuffer().append("Creating video encoder: ").append(
      width).append(" by ").append(height).toString());

    encoderID = VideoEncoderNative.newEncoder(width, height);
  }

  public void setImageData(byte[] data) {
    // do nothing
  }

  public void deleteVideoEncoder()
  {
    VideoEncoderNative.deleteEncoder(encoderID);
  }

  /**
    Returns the target bit length.
   */
  public int getTargetBitLength() {
    return packetSize;
  }

  public float getQuality() {
    return quality;
  }

  public void setTargetBitLength(int bitlength) {
    // Whichever setter ran last decides the mode that the packet methods use.
    this.isQuality  = false;
    this.packetSize = bitlength;
  }

  public void setQuality(float quality) {
    this.isQuality = true;
    this.quality   = quality;
  }

  public void setAveragedFrames(int nFrames) {
    VideoEncoderNative.setAveragedFrames(encoderID, nFrames);
  }

  public int getAveragedFrames() {
    return VideoEncoderNative.getAveragedFrames(encoderID);
  }

  public void setYUV22VideoData(byte[] data) {
    rawData = data;
  }

  public boolean makeAbsolutePacket() {
    // In quality mode the bit length is passed as 0 and the table index is used; in bit-length
    // mode the index is passed as 0.
    if (isQuality) {
      return VideoEncoderNative.makeAbsolutePacket(encoderID, rawData, 0, getQuantTableIndex());
    } else {
      return VideoEncoderNative.makeAbsolutePacket(encoderID, rawData, packetSize, 0);
    }
  }

  public boolean makeRelativePacket() {
    if (isQuality) {
      return VideoEncoderNative.makeRelativePacket(encoderID, rawData, 0, getQuantTableIndex());
    } else {
      return VideoEncoderNative.makeRelativePacket(encoderID, rawData, packetSize, 0);
    }
  }

  // maps quality in [0,1] onto an index into the quantization tables
  private int getQuantTableIndex() {
    final int quantTableLength = 20;
    int maxValue = quantTableLength - 1;
    // Quality 0.5 gives 0.5*19+0.001 = 9.501, so index 9, and quality 1.0 gives index 19. The
    // 0.001 keeps a float just under a whole number from rounding down. Nothing is clamped.
    return (int) (quality * maxValue + 0.001);

  }


  public int getPacketBitLength() {
    return VideoEncoderNative.getPacketBitLength(encoderID);
  }

  public boolean getPacketData(byte[] packetData) {
    return VideoEncoderNative.getPacketData(packetData, encoderID);
  }

  private static boolean isLibraryLoaded = false;

  public synchronized static boolean loadLibrary() {
    final String libraryName = "Video10Dll";

    if (isLibraryLoaded)
      return true;

    try {
      // we need the native library
      System.loadLibrary(libraryName);
      isLibraryLoaded = true;
      return true;
    } catch (Throwable e) {
      System.out.println(new StringBuffer().append("ERROR: failed to load library ").append(libraryName).toString());
      return false;
    }
  }
}
