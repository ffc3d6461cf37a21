/*
 * Singleton front end to the native tray icon in TrayIconNative. openLibrary and closeLibrary
 * toggle the static isOpen flag. While that flag is false, menuCommand, the menu edit methods and
 * enableMenuItem do nothing. menuCommand and mouseCommand pass integer command IDs to the single
 * instance. It wraps each one in a runner that is queued on the shared TimerScheduler, and the
 * runner later calls the static callTrayIcon methods. These methods pass the command to the one
 * listener held in a static field. openLibrary must run before menus are built.
 */
package lorlelin.ui.support;

import lorlelin.nativeCode.TrayIconNative;

/**
 * 这个类是单例类，通过JNI调用本地的托盘图标功能。
 */
public class TrayIcon {

    private static boolean isIconAdded = false;

    /**
     * Static, so it holds one listener for the whole process; setting it again replaces the old
     * one.
     */
    private static TrayIconListener trayIconListener = null;

    private static boolean isLibraryLoaded = false;

    /**
     * Gates menu commands and menu edits; set by openLibrary and cleared by closeLibrary.
     */
    private static boolean isOpen = false;

    // ----------------------------------
    // static functions
    // ----------------------------------
    public static void openLibrary() {
        if (isLibraryLoaded == false) {
            isLibraryLoaded = true;
        }
        TrayIconNative.openLibrary();
        isOpen = true;
    }

    public static void loadLibrary() {
        TrayIconNative.loadLibrary();
    }

    public static void setIsInitializing(boolean status) {
        // Inverted: marking the tray as initializing makes the native side inactive, and false
        // makes it active.
        TrayIconNative.setIsActive(!status);
    }

    public static void closeLibrary() {

        TrayIconNative.closeLibrary();
        isOpen = false;
    }

    /*
     * call the single instance's dispatcher
     */
    public static void menuCommand(int commandID) {

        // Menu commands that arrive while the library is closed are dropped; mouseCommand below
        // has no such check.
        if (isOpen == false) return;

        System.out.println("Menu Command: " + commandID);

        // getTrayIcon creates the instance if needed, so dispatch works even if nothing has asked
        // for it yet.
        getTrayIcon().dispatchMenuCommand(commandID);
    }

    public static void mouseCommand(int commandID) {
        System.out.println("Mouse Command: " + commandID);
        getTrayIcon().dispatchMouseCommand(commandID);
    }

    // ----------------------------------
    // instance
    // ----------------------------------
    public void dispatchMenuCommand(int command) {

        // The runner captures the listener present now, so a later setTrayIconListener does not
        // change jobs already queued.
        MenuCommandRunner caller =
            new MenuCommandRunner(command, trayIconListener);
        lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(caller);
    }


    public void dispatchMouseCommand(int command) {

        MouseCommandRunner caller =
            new MouseCommandRunner(command, trayIconListener);
        lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(caller);
    }

    private static TrayIcon trayIcon = null;

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized TrayIcon getTrayIcon() {
        if (trayIcon == null) {
            trayIcon = new TrayIcon();
        }
        return trayIcon;
    }

    private TrayIcon() {
    }

    public void setTrayIconListener(TrayIconListener listener) {
        // assume only a single listener is used
        trayIconListener =
            listener;
    }

    // ----------------------------------
    // add icon
    // ----------------------------------
    public boolean addIcon(String popupMessage) {

        boolean passed = TrayIconNative.addIcon(popupMessage);
        // Records the latest result, so a failed add leaves removeIcon with nothing to remove.
        isIconAdded=passed;
        return passed;
    }

    // ----------------------------------
    // remove icon
    // ----------------------------------
    public boolean removeIcon() {

        // Reports success without a native call when no icon was added.
        if (isIconAdded == false) return true;

        return TrayIconNative.removeIcon();
    }

    // ----------------------------------
    // insert a menu item
    // ----------------------------------
    public void insertMenuItem(String menuText, int newID, int idToInsertBefore) {

        // Menu edits are silently ignored before openLibrary or after closeLibrary.
        if (isOpen == false) return;
        TrayIconNative.insertMenuItem(menuText, newID, idToInsertBefore);
    }

    // ----------------------------------
    // append a menu item
    // ----------------------------------
    public void appendMenuItem(String menuText, int newID) {
        if (isOpen == false) return;
        TrayIconNative.appendMenuItem(menuText, newID);
    }

    // ----------------------------------
    // insert a separator
    // ----------------------------------
    public void insertMenuSeparator(int newID, int idToInsertBefore) {
        if (isOpen == false) return;
        TrayIconNative.insertMenuSeparator(newID, idToInsertBefore);
    }


    // ----------------------------------
    // append a separator
    // ----------------------------------
    public void appendMenuSeparator(int newID) {
        if (isOpen == false) return;
        TrayIconNative.appendMenuSeparator(newID);
    }


    // ----------------------------------
    // enable a menu item
    // ----------------------------------
    public boolean enableMenuItem(boolean isEnable, int idOfItem) {

        if (isOpen == false) return false;

        // The native result -1 means failure; this returns true only for 0 and false for -1 or any
        // other value, e.g. 1 gives false.
        int previousState = TrayIconNative.enableMenuItem(isEnable, idOfItem);
        if (previousState == -1) {
            System.out.println("Attempt at enabling tray menu item failed");
            return false;
        }
        if (previousState == 0) {
            return true;
        }
        return false;
    }

    // ----------------------------------
    // remove all menu items
    // ----------------------------------
    public void removeAllMenuItems() {
        if (isOpen == false) return;
        TrayIconNative.removeAllMenuItems();
    }

    // ----------------------------------
    // set the menu item run on double-click
    // ----------------------------------
    public void setDoubleClickMenuItem(int idOfItem) {
        // Unlike the other menu methods, this runs whether or not the library is open.
        TrayIconNative.setDoubleClickMenuItem(idOfItem);
    }

    // ----------------------------------
    // run a command from a raw mouse selection
    // ----------------------------------
    public static void callTrayIconMouseCommand(int mouseCommand,
                                                TrayIconListener trayIconListener) {
        if (trayIconListener == null) {
            return;
        }

        // Maps codes 1 to 4 to left, right, double-left and double-right; e.g. 3 calls
        // onMouseDoubleLeft.
        switch (mouseCommand) {
        case 1:
            trayIconListener.onMouseLeft();
            break;
        case 2:
            trayIconListener.onMouseRight();
            break;
        case 3:
            trayIconListener.onMouseDoubleLeft();
            break;
        case 4:
            trayIconListener.onMouseDoubleRight();
            break;
        // Any other code is ignored.
        default:
            break;
        }
    }

    // ----------------------------------
    // run a command from a menu item selection
    // ----------------------------------
    public static void callTrayIconMenuCommand(int menuCommand,
                                               TrayIconListener trayIconListener) {
        if (trayIconListener == null) {
            return;
        }
        // The menu ID is passed through unchanged, so the listener must recognise the IDs it used
        // when building the menu.
        trayIconListener.onMenuItemSelect(menuCommand);
    }


    // ----------------------------------
    // runners that deliver commands to the listener as timer jobs
    // ----------------------------------
    public class MenuCommandRunner implements Runnable {

        /**
         * Inner (non-static) classes, so each runner also keeps a reference to the TrayIcon that
         * created it.
         */
        private int command;
        private TrayIconListener trayIconListener;

        public MenuCommandRunner(int command,
                                 TrayIconListener trayIconListener) {
            this.command = command;
            this.trayIconListener = trayIconListener;
        }

        public void run() {

            TrayIcon.callTrayIconMenuCommand(command,
                                             trayIconListener);
        }
    }

    public class MouseCommandRunner implements Runnable {

        private int command;
        private TrayIconListener trayIconListener;

        public MouseCommandRunner(int command,
                                  TrayIconListener trayIconListener) {
            this.command = command;
            this.trayIconListener = trayIconListener;
        }

        public void run() {

            TrayIcon.callTrayIconMouseCommand(command,
                                              trayIconListener);
        }
    }
}
