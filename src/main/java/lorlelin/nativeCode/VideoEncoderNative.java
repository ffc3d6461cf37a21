package lorlelin.nativeCode;

/**
 * The native video encoder behind lorlelin.device.camera.NativeVideoEncoder, which loads its library (Video10Dll)
 * before any of these is called. Each encoder is named by the id newEncoder returns.
 */
public class VideoEncoderNative
{
   public static native int newEncoder( int width, int height );
   public static native void deleteEncoder( int encoderID );
   public static native void setAveragedFrames( int encoderID, int nFrames );
   public static native int getAveragedFrames( int encoderID );
   public static native boolean makeAbsolutePacket( int encoderID, byte[] rawData, int bitLength, int quantTableIndex );
   public static native boolean makeRelativePacket( int encoderID, byte[] rawData, int bitLength, int quantTableIndex );
   public static native int getPacketBitLength( int encoderID );
   public static native boolean getPacketData( byte[] packetData, int encoderID );
}
