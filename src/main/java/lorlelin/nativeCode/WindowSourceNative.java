package lorlelin.nativeCode;

/**
 * Keyboard state and simulated key strokes for the desktop viewer, backed by the
 * WindowSourceDll library. loadLibrary must succeed before any native is called.
 */
public class WindowSourceNative
{
   public static native void simulateKeyStroke( int keyCode, boolean isKeyDown, int scanCode );
   public static native boolean getKeyToggleState( int keyCode );

   private static boolean isLibraryLoaded = false;

   /**
    * Loads the library once. A failed load answers false and is tried again on the next call.
    */
   public static synchronized boolean loadLibrary()
   {
      String libraryName = "WindowSourceDll";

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
