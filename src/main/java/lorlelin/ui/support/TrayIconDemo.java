/*
 * Sample program that builds a tray menu and reacts to its commands through TrayIconListener. main
 * opens the library and then blocks in demonstrateFunctions until the Exit item sets doAbort.
 * After that it removes the icon and closes the library.
 */
package lorlelin.ui.support;

import lorlelin.util.ThreadUtil;

public class TrayIconDemo implements TrayIconListener {

    public void onMouseLeft() {
        System.out.println("Got mouse left  click");
    }

    public void onMouseRight() {
        System.out.println("Got mouse right click");
    }

    public void onMouseDoubleLeft() {
        System.out.println("Got mouse left  double-click");
    }

    public void onMouseDoubleRight() {
        System.out.println("Got mouse right double-click");
    }

    public void onMenuItemSelect(int menuItemID) {
        System.out.println("Got menu command: " + menuItemID);

        switch(menuItemID) {
        // 210 and 211 switch each other: choosing one disables it and enables the other.
        case 210:
            trayIcon.enableMenuItem(false, 210);
            trayIcon.enableMenuItem(true, 211);
            break;
        case 211:
            trayIcon.enableMenuItem(false, 211);
            trayIcon.enableMenuItem(true, 210);
            break;
        case 250:
            // Ends the polling loop in demonstrateFunctions.
            doAbort=true;
            break;
        default:
            break;
        }
    }

    private static boolean doAbort = false;
    TrayIcon trayIcon = null;

    TrayIconDemo(){}

    public static void main(String[] args)
    {
        // Must come first; while the library is closed, the menu calls in demonstrateFunctions
        // would be ignored.
        TrayIcon.openLibrary();

        TrayIconDemo trayIconDemo = new TrayIconDemo();
        trayIconDemo.demonstrateFunctions();

        TrayIcon.closeLibrary();
    }

    public void demonstrateFunctions()
    {
        trayIcon = TrayIcon.getTrayIcon();
        trayIcon.setTrayIconListener(this);
        trayIcon.addIcon("Lorlelin eHome");

        trayIcon.appendMenuItem("Show Status...", 200);

        trayIcon.appendMenuSeparator(500);

        trayIcon.appendMenuItem("Activate", 210);
        trayIcon.appendMenuItem("Disable", 211);

        trayIcon.appendMenuSeparator(501);
        trayIcon.appendMenuItem("Exit", 250);

        trayIcon.setDoubleClickMenuItem(200);

        // Starts with Activate disabled and Disable enabled, matching the toggle in
        // onMenuItemSelect.
        trayIcon.enableMenuItem(false, 210);

        // Polls the flag that the Exit handler sets from a dispatched command job.
        while(doAbort != true) {
            ThreadUtil.snore(100);
        }

        trayIcon.removeIcon();
    } // demonstrateFunctions
}
