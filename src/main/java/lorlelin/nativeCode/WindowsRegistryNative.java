package lorlelin.nativeCode;

/**
 * Reads and writes the Windows registry (current user and local machine), backed by the
 * WindowsRegistryDll library. loadLibrary must succeed before any native is called.
 */
public class WindowsRegistryNative
{
   public static native String getRegistryString( String keyPath, String valueName, String defaultValue );
   public static native boolean setRegistryString( String keyPath, String valueName, String value );
   public static native int getRegistryInt( String keyPath, String valueName, int defaultValue );
   public static native String getRegistryStringMachine( String keyPath, String valueName, String defaultValue );
   public static native boolean setRegistryStringMachine( String keyPath, String valueName, String value );
   public static native String getCurrentWindowsUsername( String defaultValue );

   private static boolean isLibraryLoaded = false;

   /**
    * Loads the library once. A failed load answers false and is tried again on the next call.
    */
   public static synchronized boolean loadLibrary()
   {
      String libraryName = "WindowsRegistryDll";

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
