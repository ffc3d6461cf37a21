package lorlelin.nativeCode;

/**
 * Windows helpers (drives, shares, windows, firewall), backed by the WindowsUtil library.
 * loadLibrary must succeed before any native is called.
 */
public class WindowsUtil
{
   public static native boolean isDriveFixed( char driveLetter );
   public static native boolean isDriveUsed( char driveLetter );
   public static native long getFreeDiskSize( char driveLetter );
   public static native long getTotalDiskSize( char driveLetter );
   public static native boolean mapWindowsDriveAndRetry( char driveLetter, String smbPath, Cancelable cancelable );
   public static native boolean unmapWindowsDrive( char driveLetter );
   public static native boolean unmountDrive( char driveLetter );
   public static native boolean unmountDriveByName( String networkName );
   public static native boolean mountAuthenticatedDrive( char driveLetter, String networkName, String username, String password );
   public static native String getComputerName();
   public static native String getWorkgroupName();
   public static native void setCurrentDir( String dir );
   public static native void setAlwaysOnTop( java.awt.Window window, String libraryPath, boolean alwaysOnTop );
   public static native boolean isActiveWindowOnOtherDesktop();
   public static native int isICSBeingUsedOnAnyPortJava();
   public static native boolean userHasFirewallEnabled();
   public static native boolean lorlelinPortExists();
   public static native boolean lorlelinPortOpen();

   private static boolean isLibraryLoaded = false;

   /**
    * Loads the library once. A failed load answers false and is tried again on the next call.
    */
   public static synchronized boolean loadLibrary()
   {
      String libraryName = "WindowsUtil";

      if( isLibraryLoaded )
         return true;

      try
      {
         System.loadLibrary(libraryName);
         isLibraryLoaded = true;
         return true;
      }
      catch( Throwable e )
      {
         System.out.println( "ERROR: failed to load library " + libraryName );
         return false;
      }
   }
}
