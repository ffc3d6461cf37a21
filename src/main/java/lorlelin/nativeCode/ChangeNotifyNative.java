/*
 * Bridge between native file-change watching and the Java ChangeNotify service. notify receives a
 * change type and one or two paths. Unless shutdown is in progress, it queues them on the
 * ChangeNotify singleton as a pending notification.
 */
package lorlelin.nativeCode;

import lorlelin.util.changeNotify.ChangeNotify;

public class ChangeNotifyNative
{

   /**
    * Fixed at false here, so notify's log line is never built unless this is changed.
    */
   private static boolean isVerbose = false;
   
   /**
    * notify compares against these codes only to label its log line; any other value is still
    * queued unchanged.
    */
   public final static int CHANGE_TYPE_CREATE = 1;
   public final static int CHANGE_TYPE_DELETE = 2;
   public final static int CHANGE_TYPE_MOVE = 3;
   public final static int CHANGE_TYPE_ADMIN_DATA_CHANGE = 4;
   public final static int CHANGE_TYPE_CONTENT_DATA_CHANGE = 5;
   
   public static native void demo();

   public static native boolean isSupported();

   public static native void open();

   public static native void close();

   public static native int addWatchedTree( String rootPathName );
   
   public static native void removeWatchedTreeName( String rootPathName, boolean terminateWatchThread );

   public static native void removeWatchedTreeIndex( int treeIndex, boolean terminateWatchThread );

   public static native void removeAllWatchedTrees( boolean terminateWatchThread );
   
   public static native String addChange( String pathname, String newPathname, int changeType );
   
   public static native String addRawChange( String pathname, int changeType );

   public static native String testJNI( String a, int b );
   
   public static native void setIgnorePath(String rootPathName);
   
   /**
    * This method is called from the dll, not from Java code.
    */
   public static void notify( String pathname1, String pathname2, int changeType )
   {
      if (isVerbose) {
         String msg = "ChangeNotifyNative.notify() called ";
         if (changeType == CHANGE_TYPE_CREATE) msg += " CREATE ";
         if (changeType == CHANGE_TYPE_DELETE) msg += " DELETE ";
         if (changeType == CHANGE_TYPE_MOVE) msg += " MOVE   ";
         if (changeType == CHANGE_TYPE_ADMIN_DATA_CHANGE) msg += " ADMIN  ";
         if (changeType == CHANGE_TYPE_CONTENT_DATA_CHANGE) msg += " EDIT   ";
         // Only a move prints both paths as old => new; every other type prints pathname1 alone.
         if (changeType == CHANGE_TYPE_MOVE) msg += pathname1 + " => " + pathname2;
         else msg += pathname1;
         System.out.println(msg);
      }
      
      // This check runs before queuing, so changes reported during shutdown are dropped rather
      // than queued.
      if ( ChangeNotify.isTerminationInProgress() ) return;  // ignore file notifications during safe shutdown
      
      ChangeNotify.getChangeNotify().addPendingNotification( changeType, pathname1, pathname2 );
   }

   private static boolean isLibraryLoaded = false;

   /**
    * A failed load prints the library name and returns false. The flag stays clear, so a later
    * call retries.
    */
   public static synchronized boolean loadLibrary()
   {
      String libraryName = "ChangeNotifyDll";

      if ( isLibraryLoaded )
         return true;

      try
      {
         System.loadLibrary(libraryName);
         isLibraryLoaded = true;
         return true;
      }
      catch ( Throwable e )
      {
         System.out.println("ERROR: failed to load library " + libraryName);
         return false;
      }
   }

}
