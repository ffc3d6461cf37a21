/*
 * Boots and runs a portable desktop client. doBasicInitialization loads settings from the USB
 * property file, sets up styles, strings and URLs, and returns false on an unsupported OS version
 * or a read-only working directory; startPortableApp then shows a login panel. When
 * authenticationDone reports success, it fetches server parameters, shows a connecting frame,
 * initializes authorization and the file system stack, and starts a monitor thread. That thread
 * polls the static startupState, which only notifyCommunicationStatus writes: it builds the main
 * frame on connecting, closes device windows on disconnect, or shows an error frame after 30
 * seconds without a connection. A static window counter ends the process when a close that
 * requests shutdown leaves it at zero.
 */
package lorlelin.webTop.client.apps.portable;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationRequest;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.NoteUtil;
import com.priritia.communication.authorization.client.UserItemUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNoteItem;
import com.priritia.communication.routing.CommunicationStatusListener;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.fileSystem.integration.FileSystemUserStack;
import com.priritia.util.exception.PririTiaTimeoutException;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import lorlelin.util.PropertyFile;
import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.apps.applet.DeviceOpener;
import lorlelin.webTop.client.gui.ComponentStyles;
import lorlelin.webTop.client.gui.panel.BusyFrame;
import lorlelin.webTop.client.gui.panel.WDPremiumFeaturesFrame;
import lorlelin.webTop.client.gui.panel.AuthenticationCallback;
import lorlelin.webTop.client.gui3.c.MessagingCenter;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.AuthenticationInfo;
import lorlelin.webTop.device.disksharing.diskClient.nas.NASConnector;
import lorlelin.webTop.device.video.VideoClient;
import lorlelin.webTop.device.webDisk.user.frameUI.WebDiskFrame;

/**
 * One instance serves as communication status listener, device opener, app user, login callback
 * and property source, so the same object is handed to AppRegistry, the property holder and the
 * login panel.
 */
public class PortableApp implements CommunicationStatusListener, DeviceOpener, lorlelin.webTop.client.apps.UserApp,
        AuthenticationCallback, lorlelin.webTop.client.PropertyInterface {

    /**
     * Static and empty until doBasicInitialization reads the "ssUrl" key, passing null as that
     * key's default.
     */
    private static String securityServerURL = "";

    /**
     * Read from the "mktUrl" key; getMarketingURL returns it only while parameterFetcher is still
     * null.
     */
    private static String marketingServerURL = "";

    /**
     * The most recently constructed instance; startPortableApp calls doLogin through it, so
     * doBasicInitialization must run before startPortableApp.
     */
    public static PortableApp globalPortableAppInstance = null;

    //Initialize GUI instantiation entities
    private lorlelin.webTop.client.apps.applet.a.MainPanel guiPanel = null;
    /**
     * getAlliance treats both null and "" as unset and then returns the caller's default.
     */
    private String alliance = "";
    /**
     * busyFrame exists only while busyCount is above zero; startGui and stopGui are synchronized
     * so the two change together.
     */
    private BusyFrame busyFrame;
    private int busyCount = 0;
    /**
     * Devices whose open is in progress; callers synchronize on the vector itself, and duplicates
     * are found with indexOf, which compares by equals.
     */
    private Vector pendingDevicesBeingOpened = new Vector(2, 2);

    /**
     * Static, so the bonus features frame is offered at most once per process, even across
     * reconnects.
     */
    private static boolean bonusFeaturesShownOnceAlready = false;
    /**
     * True from openPortableAppFrame until closePortableAppFrame; read through isFrameShowing.
     */
    private static boolean isFunctionalityShowing = false;

    ConnectingFrame connectingFrame = null;
    ConnectionErrorFrame connectionErrorFrame = null;
    PortableAppFrame portableAppFrame = null;
    /**
     * Held so the anonymous Runnable in doLogin can pass the outer instance, since this inside
     * that Runnable is the Runnable.
     */
    private PortableApp portableAppThis;
    /**
     * Created only after a successful login; while it exists, getMarketingURL asks it instead of
     * using marketingServerURL.
     */
    private lorlelin.webTop.client.apps.portable.AppletParameters parameterFetcher;
    /**
     * Stays -1 until the monitor thread first sees startupState equal to 1.
     */
    private long firstConnectionTime = -1;

    /**
     * Assigned only in doBasicInitialization; the property accessors below delegate to it, so they
     * work only on an instance that went through that method.
     */
    private PropertyFile propertyFile = null;

    /**
     * Starts a background thread that polls startupState and reacts to its edges. A change to
     * connected opens the main UI once and then only tells guiPanel. A change to state 3 closes
     * device windows. Before any connection the thread gives up after maxLogoTime. Once a
     * connection has been seen, the loop runs until an exception ends it.
     */
    private void startConnectionMonitor() {
        Thread t = new Thread() {
            public void run() {
                int maxLogoTime = 30000; // 30sec maximum duration of logo display.
                long startTime = System.currentTimeMillis();
                boolean wasConnected = false;
                boolean hasEverConnected = false;

                try {
                    while (true) {
                        // If this is true, we are going to open up the main portableAppFrame!
                        boolean isConnected = (startupState == 1);

                        // Records the first time the link is seen up, so getFirstConnectionTime
                        // can report it.
                        if (isConnected == true && firstConnectionTime == -1) {
                            firstConnectionTime = System.currentTimeMillis();
                        }

                        // The state sampled above is acted on after this call, so a change during
                        // the wait is picked up on the next pass.
                        ThreadUtil.snore(500);
                        // Only the change from not connected to connected gets here, so a steady
                        // connection does not rebuild or re-notify the UI.
                        if (isConnected == true && wasConnected == false) {
                            if (firstConnectionTime == -1) {
                                firstConnectionTime = System.currentTimeMillis();
                            }

                            // open GUI (and close the ConnectingFrame)
                            hasEverConnected = true;
                            // The main frame is built only once; later reconnects skip to the
                            // guiPanel notification. The order matters: the connecting frame
                            // closes first, the bonus frame may block this thread until the user
                            // closes it, and the frame is created around guiPanel before
                            // guiPanel.initialize runs.
                            if (portableAppFrame == null) {
                                closeConnectingFrame();
                                showBonusFeaturesFrame();

                                MessagingCenter.getMessagingCenterSingleton().showInitialNotePopup();

                                guiPanel = new lorlelin.webTop.client.apps.applet.a.MainPanel();
                                createPortableAppFrame(guiPanel);
                                guiPanel.initialize(portableApp);
                                startUI();
                                openPortableAppFrame();
                                lorlelin.webTop.client.a.ActionLogger.getSingleton().addActionEvent(10, 10, 1L);
                            }
                            // Runs on every reconnect, including the first, so the panel always
                            // learns the link is up.
                            guiPanel.onConnectionStatusChanged(true);
                        }
                        // Requires a previous connected pass, so a state 3 that arrives before any
                        // connection never touches guiPanel, which would still be null.
                        if (wasConnected == true && startupState == 3) {
                            guiPanel.onConnectionStatusChanged(false);
                            // server (NAS devices)
                            WebDiskFrame.closeAllWebDiskFrames();
                            // client (Video devices)
                            VideoClient.closeAllActiveClients();
                            // client (Desktop devices)
                            lorlelin.webTop.device.fastDesktop.client.ManagementFrame.closeAllActiveClients();
                            // isConnected was sampled before the wait and may still read true;
                            // forcing it to false makes wasConnected false, so the next return to
                            // state 1 counts as a new connection.
                            isConnected = false;
                        }
                        wasConnected = isConnected;
                        // give up if no connection was made within maxLogoTime
                        if (!hasEverConnected) {
                            long curTime = System.currentTimeMillis();
                            if (curTime - startTime > maxLogoTime) {
                                closeConnectingFrame();
                                openConnectionErrorFrame();
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the monitor thread after its stack trace is printed;
                    // nothing restarts it.
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * Used when a duplicate open request arrives: it only raises the busy frame if one is active
     * and never creates one.
     */
    private synchronized void moveGuiToFront() {
        if (busyCount <= 0) {
            return;
        }
        if (busyFrame == null) {
            return;
        }

        //Move Busy GUI to front
        busyFrame.toFront();
    }

    /**
     * Reference-counted: the first caller creates the BusyFrame and later callers only add to the
     * count. With two device opens in flight the count is 2, and the frame stays up until both
     * have called stopGui.
     */
    private synchronized void startGui() {
        if (busyCount == 0) {
            busyFrame = new BusyFrame();
        }
        busyCount++;

        //Send GUI to front
        busyFrame.toFront();
    }

    /**
     * Calls made while the count is already zero are ignored, so the count never goes below zero.
     * The frame is ended and dropped only when the count returns to zero.
     */
    private synchronized void stopGui() {
        if (busyCount <= 0) {
            return;
        }
        busyCount--;
        if (busyCount > 0) {
            return;
        }

        //Remove GUI from screen
        busyFrame.end();
        busyFrame = null;
    }

    // Figure out which type of device we just opened and open it
    class DeviceOpener implements Runnable {
        private ClientDeviceItem clientDeviceItem;

        /**
         * Each instance opens one device. The constructor hands the job to TimerScheduler, so
         * openDevice only has to construct it, and run performs the work.
         */
        public DeviceOpener(ClientDeviceItem clientDeviceItem) {
            this.clientDeviceItem = clientDeviceItem;
            lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(this);
        }

        /**
         * Compares the device's node id with the "NodeID" value read from a property file at a
         * fixed path. If that file cannot be read, localNodeID stays -1, so only a device whose
         * node id is -1 would match.
         */
        public boolean isDeviceOnLocalComputer(ClientDeviceItem deviceData) {
            // Which node are we on?
            int nodeID = deviceData.getNodeId().intValue();

            // determine nodeID
            int localNodeID = -1;
            // Read failures are swallowed on purpose, falling back to -1 instead of failing the
            // open.
            try {
                PropertyFile propertyFile = new PropertyFile("c:\\Program Files\\mionet\\Lorlelin.txt");
                localNodeID = propertyFile.getIntValue("NodeID", -1);
            } catch (Exception e) {
            }

            // Return true if it's the same as the remote node!
            return (nodeID == localNodeID);
        }

        /**
         * Claims the device in the pending list, shows the busy frame, dispatches on the device
         * type, hides the busy frame, reports failures in dialogs, then releases the claim.
         */
        public void run() {
            synchronized (pendingDevicesBeingOpened) {
                // A second request for a device that is still opening does not open it again; it
                // only raises the busy frame.
                if (pendingDevicesBeingOpened.indexOf(clientDeviceItem) != -1) {
                    moveGuiToFront();
                    return;
                } else {
                    pendingDevicesBeingOpened.addElement(clientDeviceItem);
                }
            }

            // The busy frame stays up for the whole open call; stopGui below balances it on every
            // path through the switch.
            startGui();

            boolean isLocalDesktop = false;
            boolean result = false;

            // Any type value not listed leaves result false, so the user sees the busy message for
            // it.
            switch (clientDeviceItem.getType()) {
                case 10:
                    // A desktop on this computer is not opened; result is set true so only the
                    // can't-open-selected dialog appears, not the busy one as well.
                    isLocalDesktop = isDeviceOnLocalComputer(clientDeviceItem);
                    if (isLocalDesktop) {
                        result = true;
                    } else {
                        result = openDesktopDevice(clientDeviceItem);
                    }
                    break;

                case 12:
                    result = openVideoDevice(clientDeviceItem);
                    break;

                case 11:
                case 14:
                    result = openFolderDevice(clientDeviceItem);
                    break;
            }

            // Called before the dialogs, so the busy frame is gone while they are shown.
            stopGui();

            // the desktop of the local computer cannot be opened
            if (isLocalDesktop) {
                // Parented on the top-level frame from AppRegistry, which for this app is
                // portableAppFrame.
                SVOptionPane.showMessageDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),
                        lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN_SELECTED,
                        lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN, JOptionPane.ERROR_MESSAGE);
            }

            if (!result) {
                SVOptionPane.showMessageDialog(lorlelin.webTop.client.apps.AppRegistry.getTheAppUser().getTopLevelFrame(),
                        lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN_BUSY,
                        lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN, JOptionPane.ERROR_MESSAGE);
            }

            // Released only after the dialogs return, so a repeat request made while a dialog is
            // open is still treated as a duplicate.
            synchronized (pendingDevicesBeingOpened) {
                pendingDevicesBeingOpened.removeElement(clientDeviceItem);
            }
        }
    }

    /**
     * Ignores defaultValue and always returns the static URL read at startup.
     */
    public String getSecurityServerUrl(String defaultValue) {
        return securityServerURL;
    }

    public long getNodeID(int notUsed) {
        // return -1 since there is no node on a portable device
        return -1;
    }

    /**
     * For example, with alliance "" and a default of "A1", the result is "A1".
     */
    public String getAlliance(String defaultValue) {
        if (alliance == null || alliance.equals("")) {
            return defaultValue;
        }

        return alliance;
    }

    public String getInitialAlliance() {
        return getAlliance("A1");
    }

    // DB property file calls back here
    public int getIntValue(String key, int defaultValue) {
        // The property getters and setters here delegate to the USB property file, so changes
        // reach disk only when commit is called.
        return propertyFile.getIntValue(key, defaultValue);
    }

    public String getStringValue(String key, String defaultValue) {
        return propertyFile.getStringValue(key, defaultValue);
    }

    public void setIntValue(String key, int value) {
        propertyFile.setIntValue(key, value);
    }

    public void setStringValue(String key, String value) {
        propertyFile.setStringValue(key, value);
    }

    public void setBooleanValue(String key, boolean value) {
        propertyFile.setBooleanValue(key, value);
    }

    /**
     * Returns whatever commitToFile reports.
     */
    public boolean commit() {
        return propertyFile.commitToFile();
    }

    // For Version Check
    public boolean setPendingVersion(int versionID, String versionName) {
        // Always reports success and records nothing.
        return true;
    }

    // openDesktopDevice
    public boolean openDesktopDevice(ClientDeviceItem clientDeviceItem) {
        // An already open frame for this device is raised instead of creating a second one.
        if (lorlelin.webTop.device.fastDesktop.client.ManagementFrame.showIfAlreadyOpened(clientDeviceItem)) {
            return true;
        }

        lorlelin.webTop.device.fastDesktop.client.ManagementFrame managementFrame = new lorlelin.webTop.device.fastDesktop.client.ManagementFrame();
        // The frame is initialized with the current authentication from AuthorizationUtil.
        boolean initSuccessFlag = managementFrame.initialize(clientDeviceItem, AuthorizationUtil.getAuthentication());
        // On failure the new frame is taken off ManagementFrame's active list before returning
        // false.
        if (!initSuccessFlag) {
            lorlelin.webTop.device.fastDesktop.client.ManagementFrame.removeFromActiveList(managementFrame);
            return false;
        }

        managementFrame.show();
        // Returns the frame to normal state before toFront is called.
        managementFrame.setExtendedState(JFrame.NORMAL);
        managementFrame.toFront();
        return true;
    }

    /**
     * Tries an SMB share first when the node is a Samba-capable NAS on the LAN. If that is not
     * possible or fails, it falls back to WebDiskFrame using the current file system session and
     * its top layer. An exception from WebDiskFrame gives false.
     */
    public boolean openFolderDevice(ClientDeviceItem deviceItem) {
        NodeItem nodeItem = deviceItem.getNode();

        if (nodeItem.isNASWhichSupportsSamba() && NASConnector.isNodeOnLAN(nodeItem)) {
            boolean isOpened = NASConnector.openSMBDevice(deviceItem);
            if (isOpened) {
                return true;
            }
        }

        // Try to connect via webDisk

        SessionIdentifier session = FileSystemUserStack.getSession();
        com.priritia.fileSystem.FileSystemInterface fileSystem = FileSystemUserStack.getTopLayer();

        try {
            WebDiskFrame.openDevice(session, fileSystem, deviceItem);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;

    }

    // openVideoDevice
    public boolean openVideoDevice(ClientDeviceItem publisherDevice) {
        // Follows the same pattern as openDesktopDevice: an open client is raised, and a client
        // that fails to initialize is taken off the active list before returning false.
        if (VideoClient.showIfAlreadyOpened(publisherDevice)) {
            return true;
        }
        System.out.println("opening Video Device");
        VideoClient videoClient = new VideoClient();
        boolean startSuccess = videoClient.initialize(publisherDevice, AuthorizationUtil.getAuthentication());
        if (!startSuccess) {
            VideoClient.removeFromActiveList(videoClient);
            return false;
        }
        videoClient.pack();
        videoClient.show();
        videoClient.toFront();
        return true;
    }

    /**
     * An alias used inside the monitor thread, where guiPanel.initialize needs the outer instance.
     */
    PortableApp portableApp = this;
    /**
     * Static so the anonymous Runnable in doLogin and authenticationDone both read the same value.
     */
    static String defaultUsername = null;
    /**
     * Assigned on the Swing thread inside invokeAndWait and read afterwards on the thread that
     * called doLogin.
     */
    PortableLoginPanel auth = null;

    // Constructor
    public PortableApp() {
        // Each construction replaces the global instance, so whichever instance is built last
        // handles startPortableApp.
        globalPortableAppInstance = this;
        portableAppThis = this;

        // After this, AppRegistry.getTheAppUser returns this instance, which the device dialogs
        // use to find their parent frame.
        lorlelin.webTop.client.apps.AppRegistry.setTopLevelClass(this);

        // Register for communication status changes
        CommunicationInitializer.addConnectionStatusChangeListener(this);
    }

    /**
     * Throws if no grant for the root user exists, so callers cannot mistake a missing grant for
     * an unaccepted one.
     */
    public boolean isShareAlreadyAccepted(DeviceItem deviceData) throws Exception {
        GrantItem grantItem = GrantItemUtil.findGrantForRootUser(deviceData);
        if (grantItem == null) {
            throw new Exception("Could not find grant.");
        }
        return (grantItem.isAccepted());
    }

    /**
     * The whole decision is made inside a cloned authorization agent and sent to the server by one
     * commitTransaction at the end. A missing note throws before anything is deleted.
     */
    public void processShareAcceptanceDecision(DeviceItem deviceData, boolean doAccept) throws Exception {
        ClientGrantItem grantItem = (ClientGrantItem) GrantItemUtil.findGrantForRootUser(deviceData);

        // A clone is used so this transaction is separate from the shared singleton agent.
        AuthorizationAgent transactionAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();

        // The grant must be re-read through the transaction agent so that its later changes belong
        // to this transaction.
        grantItem = (ClientGrantItem) transactionAgent.getLocalReference(grantItem);

        ClientNoteItem noteData = (ClientNoteItem) GrantItemUtil.getAssociatedNote(grantItem);
        if (noteData == null) {
            throw new Exception("Could not find associated note");
        }

        // The pending note is deleted whichever way the decision goes, and a response note records
        // the choice.
        noteData.delete();

        NoteUtil.createGrantResponseNote(grantItem, null, doAccept);

        // Accepting keeps the grant and marks it accepted; rejecting deletes it. Either change
        // takes effect only at commitTransaction.
        if (doAccept) {
            // remember that this grant was accepted
            grantItem.setAccepted(true);
        } // else delete it
        else {
            grantItem.delete();
        }

        // now send this off to the server
        transactionAgent.commitTransaction();
    }

    /**
     * Reuses an existing connecting frame and adds one to the window count.
     */
    private void openConnectingFrame() {
        if (connectingFrame == null) {
            connectingFrame = new ConnectingFrame(this);
        }
        connectingFrame.pack();
        ComponentStyles.centerFrame(connectingFrame);
        connectingFrame.show();

        markWindowOpened();
    }

    private void closeConnectingFrame() {
        if (connectingFrame == null) {
            return;
        }

        connectingFrame.dispose();
        // false means closing it never ends the process, even at a count of zero, because the main
        // frame or the error frame is opened right after it.
        markWindowClosed(false);
        connectingFrame = null;
    }

    /**
     * Counts one window. Closing it through closeConnectionErrorFrame is what ends a failed start.
     */
    private void openConnectionErrorFrame() {
        if (connectionErrorFrame == null) {
            connectionErrorFrame = new ConnectionErrorFrame(this);
        }
        connectionErrorFrame.pack();
        ComponentStyles.centerFrame(connectionErrorFrame);
        connectionErrorFrame.show();
        markWindowOpened();
    }

    public void closeConnectionErrorFrame() {
        if (connectionErrorFrame == null) {
            return;
        }

        connectionErrorFrame.dispose();
        // true means that if this was the last counted window, the process exits here.
        markWindowClosed(true);
        connectionErrorFrame = null;

        // Now let's get out of here
        stop();
    }

    /**
     * Does nothing once a frame exists, so the frame and its guiPanel are created only once.
     */
    private void createPortableAppFrame(lorlelin.webTop.client.apps.applet.a.MainPanel guiPanel) {
        if (portableAppFrame != null) {
            return;
        }

        portableAppFrame = new PortableAppFrame(guiPanel, this);
    }

    /**
     * Requires createPortableAppFrame to have run first, because it uses portableAppFrame
     * directly.
     */
    private void openPortableAppFrame() {
        isFunctionalityShowing = true;
        portableAppFrame.pack();
        ComponentStyles.centerFrame(portableAppFrame);
        portableAppFrame.show();

        markWindowOpened();
    }

    public static boolean isFrameShowing() {
        return isFunctionalityShowing;
    }

    /**
     * stop runs even when no frame was ever created. The frame field is not reset, so the frame is
     * not recreated later.
     */
    public void closePortableAppFrame() {
        if (portableAppFrame != null) {
            portableAppFrame.dispose();
            markWindowClosed(true);
            isFunctionalityShowing = false;
        }

        // Let's get out of here
        stop();
    }

    public lorlelin.webTop.client.apps.applet.a.MainPanel getGuiPanel() {
        return guiPanel;
    }

    // Open device through a timer job
    public void openDevice(ClientDeviceItem deviceData) {
        // Delegates with autoAccept false, so no share decision is made.
        openDevice(deviceData, false);
    }

    /**
     * With autoAccept, an unaccepted share is accepted before opening. Any failure there is only
     * printed and the device open is still attempted.
     */
    public void openDevice(ClientDeviceItem deviceData, boolean autoAccept) {
        // make sure this device is accepted
        try {
            if (autoAccept && !isShareAlreadyAccepted(deviceData)) {
                processShareAcceptanceDecision(deviceData, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Now we actually open the device
        new DeviceOpener(deviceData);


    }

    // getTopLevelFrame
    public Frame getTopLevelFrame() {
        // Null until the monitor thread builds the main frame; dialogs parented on it before then
        // get no owner.
        return portableAppFrame;
    }

    // For new AppUser to obtain parent Window
    public Window getTopLevelWindow() {
        return portableAppFrame;
    }

    // openURL
    public void openURL(String URLIn, boolean moveBrowserToTop) {
        try {
            // rundll32 with url.dll,FileProtocolHandler passes the URL to the Windows shell, which
            // opens it in the default handler for its scheme.
            Runtime.getRuntime().exec(new String[] {"rundll32", "url.dll,FileProtocolHandler", URLIn});
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * The help address comes from URLManager under the "URL_HELP" key and is opened like any other
     * URL.
     */
    public void openHelp() {
        String helpURL = lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURL("URL_HELP");
        openURL(helpURL, true);
    }

    /**
     * Called from the monitor thread after the frame is built; it currently does nothing, and
     * restartUI only calls it.
     */
    public void startUI() {
    }

    public void restartUI() {
        startUI();
    }

    public String getSecurityServerURL() {
        return securityServerURL;
    }

    /**
     * Once a login has succeeded, the servlet-supplied marketing URL takes precedence over the
     * "mktUrl" value.
     */
    public String getMarketingURL() {
        if (parameterFetcher == null) {
            return marketingServerURL;
        }
        return parameterFetcher.getMarketingURL();
    }

    // we either open at the root of My Computer, or recursively open My Documents by default
    public void openMyComputer(boolean doExplore) {
        try {
            String cmdExec = "explorer ";
            // The command is explorer followed by /E, when doExplore is true, otherwise /N, with
            // nothing after the comma.
            if (doExplore) {
                cmdExec += "/E,";
            } else {
                cmdExec += "/N,";
            }
            // Generic one - opens My Documents
            Runtime.getRuntime().exec(cmdExec);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static and callable without an instance. It closes the three kinds of device windows and
     * removes drive permissions, but does not end the process; the window counter decides that.
     */
    public static void stop() {
        System.out.println("PortableApp: Stopping");

        WebDiskFrame.closeAllWebDiskFrames();
        VideoClient.closeAllActiveClients();
        lorlelin.webTop.device.fastDesktop.client.ManagementFrame.closeAllActiveClients();

        // Boolean = close all processes if it is true.  Be very careful!
        NASConnector.removeAllDrivePermissions(false);

        System.out.println("PortableApp: Stopped");
    }

    /**
     * Blocks the caller until the login panel reports a result. It must be called off the Swing
     * event thread, because invokeAndWait cannot be used from that thread. The login window is
     * counted as open, and closed with autoShutdown only when authentication failed.
     */
    private boolean doLogin(String defaultUsernameIn) {
        defaultUsername = defaultUsernameIn;

        markWindowOpened();

        try {
            // The panel is built and shown on the Swing event thread, while the wait below stays
            // on the calling thread.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    auth = new PortableLoginPanel();
                    if (defaultUsername != null) {
                        auth.setDefaultUsername(defaultUsername);
                    }
                    auth.setServerUrl(securityServerURL);
                    auth.showGUI(portableAppThis);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // All later logic reads the static AuthenticationInfo state that the login sets, not a
        // value returned by the panel.
        auth.waitForResult();
        boolean isAuthenticated = AuthenticationInfo.getIsAuthenticated();
        // On failure, autoShutdown is true, so a failed login with no other counted window ends
        // the process.
        markWindowClosed(!isAuthenticated);
        if (!isAuthenticated) {
            return false;
        }

        // remember the username if it differs from the default one
        if (!AuthenticationInfo.getAuthenticatedUsername().equalsIgnoreCase(defaultUsername)) {
            // equalsIgnoreCase(null) is false, so with no default username any authenticated name
            // is stored.
            PortableLauncher.storeUsername(AuthenticationInfo.getAuthenticatedUsername());
        }
        return true;
    }

    /**
     * Probes whether the working directory is writable by deleting, writing, checking and deleting
     * a test file there. Any exception, such as a read-only medium, yields false.
     */
    public static boolean isWriteEnabled() {
        try {
            File testFile = new File("writeTest.txt");
            testFile.delete();
            FileOutputStream fos = new FileOutputStream(testFile);
            fos.write(new String("PririTia Test").getBytes());
            fos.close();
            // exists is checked before the final delete, so success means the file really was
            // created.
            boolean success = testFile.exists();
            testFile.delete();
            return success;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Cleans up after any previous update, then checks for updates. Result 1 gives true, 3 gives
     * false, and any other value except 2 also gives true. Result 2 runs the update and ends the
     * process, so the method does not return for it.
     */
    public static boolean isAutoUpdateSuccessful() {
        lorlelin.webTop.client.autoUpdate.PortableUpdateManager.cleanAfterUpdate();
        lorlelin.webTop.client.autoUpdate.UpdateChecker portableVersionManager = new lorlelin.webTop.client.autoUpdate.UpdateChecker();
        int updateResultCode = portableVersionManager.checkForUpdatesAndDownload();

        switch (updateResultCode) {
            case 1:
                return true;
            case 2:
                // The no-flash setting is recorded before executeUpdate and System.exit.
                PortableLauncher.setNoFlash(true);
                portableVersionManager.executeUpdate();
                System.exit(0);
                // code should never reach here, but ...
                break;
            case 3:
                return false;
        }
        return true;
    }

    private static String rootPathStr;

    /**
     * Derives the root path from the absolute path of ".", which ends in a separator followed by a
     * dot. For example, D:\portable\. loses its last two characters and becomes D:\portable.
     */
    private static boolean initializeRootPathStr() {
        try {
            File file = new File(".");
            String tempStr = file.getAbsolutePath();
            tempStr = tempStr.substring(0, tempStr.length() - 2);
            System.out.println("Working Directory: " + tempStr);
            rootPathStr = tempStr;
            return true;
        } catch (Throwable throwable) {
            // we can't go run if we don't know the parent path
            return false;
        }
    }

    public static String getRootPathStr() {
        return rootPathStr;
    }

    /**
     * For example, a root of D:\portable gives D:\portable\lorlelinData.
     */
    public static String getTempPathStr() {
        return rootPathStr + File.separatorChar + "lorlelinData";
    }

    public int getApplicationType() {
        return 10;
    }

    /**
     * Order matters: the instance must exist and be registered as the property interface before
     * the style, string, image and URL tables are set up, and rootPathStr must be set before
     * AppRegistry gets its directory info. The OS and write checks run last, and either one shows
     * an error dialog and returns false.
     */
    public static boolean doBasicInitialization() {
        // Constructing this instance makes it the global instance that startPortableApp later
        // uses.
        PortableApp portableApp = new PortableApp();
        portableApp.propertyFile = PortableLauncher.getPropertyFileOnUSB();
        securityServerURL = portableApp.propertyFile.getStringValue("ssUrl", null);
        marketingServerURL = portableApp.propertyFile.getStringValue("mktUrl", "http://www.priritia.com/");

        // Connect Launcher and Factory
        lorlelin.webTop.client.PropertyInterfaceHolder.setPropertyInterface(portableApp);
        // Falls back to "A1", the same default getInitialAlliance applies when alliance is empty.
        portableApp.alliance = portableApp.propertyFile.getStringValue("alliance", "A1");

        // Start by setting up the style
        SVStyle.setupStyle();
        lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.setupStringTable();
        lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.setupImageLoader();

        // constant names URLs
        lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.setupURLs();

        // Other code can tell it is running in portable mode by reading the "RunningAs" system
        // property.
        System.setProperty("RunningAs", "portable");

        initializeRootPathStr();

        // The same root path is passed for both directory arguments.
        lorlelin.webTop.client.apps.AppRegistry.initializeDirectoryInfo(rootPathStr, rootPathStr);

        // check and see if the OS version is compatible
        float osVersion = Float.parseFloat(System.getProperties().getProperty("os.version"));
        // The accepted range is 4.0 inclusive to 7.0 exclusive; for example "6.1" passes and
        // "10.0" is rejected.
        if (osVersion < 4.0 || osVersion >= 7.0) {
            SVOptionPane.showMessageDialog(null, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_PORTABLE_APP_USB_OS_ERROR_BODY,
                    lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_ERROR,
                    JOptionPane.ERROR_MESSAGE);

            System.out.println("Incompatible OS Version: " + osVersion);

            return false;
        }

        // don't allow this if we are in readOnly mode
        if (!isWriteEnabled()) {
            // Read-only media are rejected before any login is offered.
            SVOptionPane.showMessageDialog(null, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_PORTABLE_APP_USB_READONLY_BODY,
                    lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_PORTABLE_APP_USB_READONLY_TITLE,
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }


        return true;
    }

    /**
     * Relies on doBasicInitialization having created globalPortableAppInstance first.
     */
    public static void startPortableApp(String username) {
        globalPortableAppInstance.doLogin(username);
    }

    /**
     * Neither outcome of a refused or failed login triggers any action here.
     */
    public void authenticationNotAllowed() {
    }

    public void authenticationAttemptedButFailed() {
    }

    /**
     * Runs once per process on the monitor thread and blocks it while the frame is open, so the
     * main frame appears only after the user dismisses it.
     */
    private static void showBonusFeaturesFrame() {
        System.out.println("BonusFrameTest: entered showBonusFeaturesFrame()");
        // Later calls return before the UI hold, so they never touch it.
        if (bonusFeaturesShownOnceAlready == true) {
            System.out.println("BonusFrameTest: showBonusFeaturesFrame()::bonusFeaturesShownOnceAlready: " + bonusFeaturesShownOnceAlready);
            return;
        }
        bonusFeaturesShownOnceAlready = true;

        // if there is a frame to show, this is non-null and we can start waiting for it to close
        WDPremiumFeaturesFrame wDPremiumFeaturesFrame = null;

        // Trial status is checked before limited status, and each has its own hide preference. The
        // UI hold on SYNCH_1 is taken only after any existing hold has ended.
        if (UserItemUtil.getStatusOfRootUser().hasTrialStatus()) {
            if (!UserPreferences.getUserPreferencesSingleton().getBoolean(UserPreferences.NAME_HIDE_WDNAS_BONUS_FEATURES_FRAME_TRIAL)) {
                lorlelin.webTop.client.apps.AppRegistry.waitForUIHoldToEnd(lorlelin.webTop.client.apps.AppRegistry.SYNCH_1);
                lorlelin.webTop.client.apps.AppRegistry.holdAllUI(lorlelin.webTop.client.apps.AppRegistry.SYNCH_1, true);
                wDPremiumFeaturesFrame = new WDPremiumFeaturesFrame(0);
            }
        } else if (UserItemUtil.getStatusOfRootUser().hasLimitedStatus()) {
            if (!UserPreferences.getUserPreferencesSingleton().getBoolean(UserPreferences.NAME_HIDE_WDNAS_BONUS_FEATURES_FRAME_LIMITED)) {
                lorlelin.webTop.client.apps.AppRegistry.waitForUIHoldToEnd(lorlelin.webTop.client.apps.AppRegistry.SYNCH_1);
                lorlelin.webTop.client.apps.AppRegistry.holdAllUI(lorlelin.webTop.client.apps.AppRegistry.SYNCH_1, true);
                wDPremiumFeaturesFrame = new WDPremiumFeaturesFrame(1);
            }
        } else {
            System.out.println("Not Limited or Trial.  Status: " + UserItemUtil.getStatusOfRootUser());
        }

        // if there was a frame to close, let's wait until it closes.
        while (wDPremiumFeaturesFrame != null && wDPremiumFeaturesFrame.isDisplayable()) {
            // The loop ends once the frame is disposed, because a disposed window is no longer
            // displayable.
            ThreadUtil.snore(1000);
        }

        // The hold is released even when no frame was shown, in which case nothing had taken it.
        lorlelin.webTop.client.apps.AppRegistry.holdAllUI(lorlelin.webTop.client.apps.AppRegistry.SYNCH_1, false);


        System.out.println("BonusFrameTest: exited showBonusFeaturesFrame()");
    }

    /**
     * Starts the communication layer with its own routing agent id file and waits for a connection
     * with a 3000 limit. Every exception or error is only printed, so startup always continues.
     */
    public static void initializeCommunication() {
        System.out.println("initializeCommunication entering");

        // The routing agent id file name is the only property passed to
        // CommunicationInitializer.start.
        Map properties = new HashMap();
        properties.put("routingAgentIdFileName", "PortableAppUserRoutingAgentID.txt");

        try {
            CommunicationInitializer.start(properties);
            CommunicationInitializer.waitForConnection(3000L);
        } catch (PririTiaTimeoutException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        System.out.println("initializeCommunication exiting");
    }

    /**
     * The counter is raised first and lowered at the end with autoShutdown. On success the
     * connecting frame adds one in between, so a count of 0 goes to 1, then 2, then back to 1 and
     * the process stays alive. On failure it goes 0 to 1 to 0 and the process exits.
     */
    public void authenticationDone(boolean isSuccessful) {

        markWindowOpened();

        String authenticatedUsername = AuthenticationInfo.getAuthenticatedUsername();
        // Stores the name only when it matches defaultUsername ignoring case; a null name is
        // skipped.
        if (authenticatedUsername != null && authenticatedUsername.equalsIgnoreCase(defaultUsername)) {
            PortableLauncher.storeUsername(AuthenticationInfo.getAuthenticatedUsername());
        }

        System.out.println("Login: " + isSuccessful);

        // Now let's open the main window and close the initial one
        if (isSuccessful == true) {
            // Server parameters are fetched before the connecting frame appears, so
            // getMarketingURL already sees them.
            parameterFetcher = new lorlelin.webTop.client.apps.portable.AppletParameters(securityServerURL);
            parameterFetcher.fetchParametersFromServlet();
            parameterFetcher.reportParameters();

            openConnectingFrame();

            // Authorization and the file system stack must be ready before the monitor thread
            // builds the UI.
            initializeAuthorization();

            // wait for good connection before doing anything else
            startConnectionMonitor();
        }

        markWindowClosed(true);

    }

    // count of open windows; the application exits when it drops to zero
    private static int windowCounter = 0;

    /**
     * Returns the count after the increment. Nothing prevents a window from being counted twice.
     */
    public static int markWindowOpened() {
        windowCounter++;
        return windowCounter;
    }

    /**
     * Decrements unconditionally; only an autoShutdown caller can end the process.
     */
    public static int markWindowClosed(boolean autoShutdown) {
        windowCounter--;

        if (autoShutdown) {
            closeIfNoWindowsOpen();
        }
        return windowCounter;
    }

    /**
     * The process ends only when the count is exactly zero.
     */
    public static void closeIfNoWindowsOpen() {
        if (windowCounter == 0) {
            System.exit(0);
        }
    }

    /**
     * Initializes the user authorization agent with the logged-in credentials, registers the local
     * participant, starts presence monitoring, starts the file system stack and then the NAS
     * device monitor. An agent init failure is printed and startup continues.
     */
    public static void initializeAuthorization() {
        // Initialize User Authorization Agent (including LocalParticipants)
        AuthorizationAgent userAuthorizationAgentSingleton = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
        // Username and password come from the static AuthenticationInfo filled in by the login.
        AuthorizationRequest request = new AuthorizationRequest();
        request.setUserName(AuthenticationInfo.getAuthenticatedUsername());
        request.setPassword(AuthenticationInfo.getAuthenticatedPassword());

        try {
            userAuthorizationAgentSingleton.init(request);
        } catch (Exception ex) {
            System.out.println("init authorization failed");
        }

        // This is the same participant that notifyCommunicationStatus registers again after a
        // reconnect.
        LocalParticipant authenticatedLocalParticipant = AuthenticationInfo.getAuthenticatedLocalParticipant();
        System.out.println("initializeAuthorization User pid:"
                + authenticatedLocalParticipant);
        System.out.println("initializeAuthorization User pid Name:"
                + authenticatedLocalParticipant.getParticipantId().getName());
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(authenticatedLocalParticipant);

        // Must monitor for persistable changes so that non-user specific local files & folders are monitored
        // regardless of who logs in
        lorlelin.webTop.client.apps.main.UserPresenceManager.getSingleton().beginMonitoring();

        try {
            // The flag is set before startUp is called. If startUp throws, startUpUser still runs.
            FileSystemUserStack.enableCachingAndReadAhead = false;
            FileSystemUserStack.startUp();
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        FileSystemUserStack.startUpUser(false);

        // Started last, after the user's file system layer is up.
        lorlelin.webTop.client.apps.applet.NasDeviceMonitor.startup();
    }

    /**
     * DefaultApp.init runs before basic initialization. A false result exits the process, and null
     * means the login panel gets no default username.
     */
    public static void main2(String[] args) {
        lorlelin.webTop.client.apps.DefaultApp.init();

        if (!doBasicInitialization()) {
            System.exit(0);
        }
        startPortableApp(null);

    }

    public void doLogout(boolean fromGuiThread, boolean restart) {
    }

    /**
     * Returns -1 until the first connection is seen.
     */
    public long getFirstConnectionTime() {
        return firstConnectionTime;
    }

    /**
     * Always false: no exit is ever reported as pending.
     */
    public boolean isExitPending() {
        return false;
    }

    // 1 = connection up, 3 = connection down
    private static int startupState = 1;

    /**
     * Synchronized so the two state changes do not interleave. For example, status 3 sets the
     * state to 3, and a later status 1 re-registers the participant and sets it back to 1. A
     * status 1 while already up changes nothing, and other values are ignored.
     */
    public synchronized void notifyCommunicationStatus(int status) {
        if (status == 3) {
            startupState = 3;
        }

        // The participant is registered again only on a real transition from down to up.
        if (startupState == 3 && status == 1) {
            // re-register the participant after reconnecting
            CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(AuthenticationInfo.getAuthenticatedLocalParticipant());
            startupState = 1;
        }
    }
}
