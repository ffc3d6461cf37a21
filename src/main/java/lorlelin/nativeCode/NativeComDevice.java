/*
 * Declares native device calls only, with no Java logic and no library loading. createDevice
 * returns an int that closeDevice, writeString and setTimeout take back; readString takes no such
 * argument.
 */
package lorlelin.nativeCode;

public class NativeComDevice
{
   public static native boolean isInstalled( int port );
   public static native boolean doDllInstall( String assetNumber );
   public static native void initialize();
   public static native void close();
   public static native int createDevice( String port );
   public static native void closeDevice( int demoDev );
   public static native boolean writeString( String line,int demoDev );
   public static native String readString( String eolStr, int timeout );
   public static native int setTimeout ( int demoDev, int timeout);
   public static native String[] getDeviceArray();

}
