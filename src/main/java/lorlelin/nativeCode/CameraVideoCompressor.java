/*
 * Java bindings for a native video compressor. basicSetup forwards the caller's frame size and
 * packet lengths to the native setup, together with five fixed tuning values. This class loads no
 * library, so its native methods throw UnsatisfiedLinkError unless some loaded library supplies
 * them.
 */
package lorlelin.nativeCode;

public class CameraVideoCompressor
{
   /**
    * The last five setup arguments are always the constants below; other tuning values need a
    * direct call to setup.
    */
   public static void basicSetup( int Width, int Height, int allocatedPacketLength, int desiredPacketLength )
   {
      int ignoreBlockThreshold = 20;
      int groupMaxIndex = 64;
      int minRoundingFactor = 1;
      int criticalInfoThreshold = 400;
      int resetBlockThreshold = 5;
      
      setup( Width, Height, allocatedPacketLength, desiredPacketLength, ignoreBlockThreshold, groupMaxIndex, minRoundingFactor, criticalInfoThreshold, resetBlockThreshold );
   }
   
    public static native void setup( int Width, int Height, int allocatedPacketLength, int desiredPacketLength,
                                 int ignoreBlockThreshold, int groupMaxIndex, int minRoundingFactor, int criticalInfoThreshold, int resetBlockThreshold );
    
    public static native void makeDCTDataFromColor( int[] colorData );
    public static native void makeDCTDataFromBW( int[] bwData );
    public static native int makePacket( boolean lastPacket );
    public static native int getPacketLength();
    public static native int getPacketData( byte buffer[], int width );
    public static native int close();
    
}
