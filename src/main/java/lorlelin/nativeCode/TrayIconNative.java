/*
 * Native tray icon bindings plus two static callbacks. Java code builds the icon and its menu
 * through the native methods. menuCommand and mouseCommand pass a menu item index or mouse action
 * code straight on to TrayIcon's static handlers, unchecked.
 */
package lorlelin.nativeCode;

import lorlelin.ui.support.TrayIcon;

public class TrayIconNative {
    public native static boolean openLibrary();
    public native static boolean closeLibrary();
    public native static boolean getIsTrayDead();
    public native static boolean setIsTrayDead( boolean dead );
    public native static boolean addIcon( String trayIconFilename );
    public native static boolean removeIcon();
    public native static void insertMenuItem( String text, int index, int resourceIndex );
    public native static void appendMenuItem( String text, int index );
    public native static void insertMenuSeparator( int index, int resourceIndex );
    public native static void appendMenuSeparator( int index );
    public native static int enableMenuItem( boolean on, int index );
    public native static void removeAllMenuItems();
    public native static void setDoubleClickMenuItem(int index);
    public native static void setIsActive( boolean active );

    /**
     * Does no work itself; the index goes to TrayIcon.menuCommand as received.
     */
    public static void menuCommand( int menuItemIndex )
    {
       TrayIcon.menuCommand(menuItemIndex);
    }

    public static void mouseCommand( int mouseAction )
    {
       TrayIcon.mouseCommand(mouseAction);
    }

   private static boolean isLibraryLoaded = false;

   /**
    * Returns true at once after a successful load. A failure prints the library name, returns
    * false and leaves the flag clear, so a later call tries again.
    */
   public static synchronized boolean loadLibrary()
   {
      String libraryName = "TrayIconDll";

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
