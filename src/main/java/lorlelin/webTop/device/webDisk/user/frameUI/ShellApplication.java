/*
 * Minimal App implementation that gives fixed answers. Its initialize method registers an instance
 * as the running application with AppRegistry, then sets up the UI style, the string table and the
 * image loader, in that order.
 */
package lorlelin.webTop.device.webDisk.user.frameUI;

import lorlelin.webTop.client.apps.App;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;

public class ShellApplication implements App {

    public String getSecurityServerURL() {
        return "https://www.securityserver.example/";
    }

    public int getApplicationType() {
        return 0;
    }

    public boolean isExitPending() {
        return false;
    }

    public long getFirstConnectionTime() {
        // Returns the current clock on every call, so the value differs between calls rather than
        // recording one connection moment.
        return System.currentTimeMillis();
    }

    public String getInitialAlliance() {
        return "A1";
    }

    public static void initialize() {
        ShellApplication shellApplication = new ShellApplication();
        lorlelin.webTop.client.apps.AppRegistry.setTheApp(shellApplication);


        // setup UI style
        SVStyle.setupStyle();

        // setup string resources
        lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.setupStringTable();

        // setup image resources
        lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.setupImageLoader();
    }
}
