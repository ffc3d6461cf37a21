/*
 * Runs a client session inside a host Applet. The static launch method stores the storage
 * directory and applet, builds an instance and runs init. init reads applet parameters, starts the
 * communication layer with a routing agent id read under a file lock, authenticates, registers the
 * local participant, starts the file system stack and then a background monitor thread. That
 * thread polls the connection state, builds and shows the main panel on first connection, and
 * replaces the applet content with an error page if no connection comes within thirty seconds.
 * Device opens run as DeviceOpener jobs on a timer scheduler, which share a pending list and a
 * counted busy frame, and the static destroy tears the services down and then releases the routing
 * id file lock.
 */
package lorlelin.webTop.client.apps.applet;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationRequest;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.NoteUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNoteItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.channel.ChannelManager;
import com.priritia.communication.routing.CommunicationStatusListener;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.SessionIdentifier;
import com.priritia.util.exception.PririTiaAuthorizationException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import lorlelin.util.PropertyFile;
import lorlelin.util.ThreadUtil;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.PropertyInterfaceHolder;
import lorlelin.webTop.client.gui.panel.BusyFrame;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.AuthenticationInfo;
import lorlelin.webTop.device.disksharing.diskClient.nas.NASConnector;
import lorlelin.webTop.device.webDisk.user.frameUI.WebDiskFrame;

/**
 * This is the main API entry point into PririTia for use in a applet.
 * Launch the applet by calling the static launch() method.
 */
public class PririTiaApplet implements CommunicationStatusListener, HyperlinkListener, lorlelin.webTop.client.apps.UserApp, lorlelin.webTop.client.PropertyInterface {
    /**
     * Set by the constructor, so it refers to whichever instance was constructed last.
     */
    public static PririTiaApplet globalPririTiaAppletInstance = null;

    /**
     * Replaced with a launch-specific message when launch runs.
     */
    public static String stopString = "STOPPING ERROR";

    /**
     * Both static fields are set only by launch, so launch must run before init or any method that
     * shows documents or rebuilds the applet content.
     */
    private static String localStorageDir = null;
    private static Applet applet = null;
    /**
     * Created by the monitor thread on the first connection and null until then, so getAppletPanel
     * can return null early in startup.
     */
    private lorlelin.webTop.client.apps.applet.a.MainPanel appletPanel = null;


    /**
     * Stays -1 when the userItemID parameter is absent or not numeric; init passes it to the
     * authorization request only when it is positive.
     */
    private int userItemId = -1;
    /**
     * A value other than -1 makes the first connection open this device with the share
     * auto-accepted.
     */
    private int deviceID = -1;
    private int generation = 1;
    /**
     * Number of opens currently between startGui and stopGui; the busy frame exists exactly while
     * this is above zero, and both change only under the instance lock.
     */
    private int busyCount = 0;
    private String userName = null;
    private String password = null;
    private String securityServerURL = "";
    private String marketingURL = "";
    private String alliance = "";
    private String hashedPassword = "";
    private String locale = "";
    private BusyFrame busyFrame;
    /**
     * Devices whose open is in progress; every access synchronizes on the vector itself, and it is
     * used to drop duplicate open requests.
     */
    private Vector pendingDevicesBeingOpened = new Vector(2, 2);

    private boolean isApplet = true;
    /**
     * Becomes true once showAppletPanel runs, so the panel swap and the first device open happen
     * once per instance, even across reconnects.
     */
    private boolean isFunctionalityShowing = false;

    /**
     * Time (in milliseconds) when the client first connected to the server.
     */
    private long firstConnectionTime = -1;

    private static Logger log = LoggerFactory.getLogger(PririTiaApplet.class);

    /**
     * Evaluated once when the class loads, so a later change of logger level does not switch these
     * debug blocks on or off.
     */
    private static final boolean DEBUG = log.isDebugEnabled();
    /**
     * Both are static and held from readRoutingAgentId until destroy, so the lock on the routing
     * id file outlives the call that took it.
     */
    private static FileLock routingIdFileLock = null;
    private static FileChannel routingIdFileChannel = null;

    /**
     * startupState moves to the register state on status 3 and back after the participant is
     * registered on a following status 1; it is static, so every instance shares it.
     */
    private static final int STATE_WAITING_FOR_INITIAL_COMM = 1;
    private static final int STATE_WAITING_FOR_REGISTER_PARTICIPANT = 3;
    private static int startupState = STATE_WAITING_FOR_INITIAL_COMM;


    /**
     * Starts an endless polling thread; it is started once, at the end of init, and ends only if
     * an exception escapes the loop.
     */
    private void startConnectionMonitor() {
        if (DEBUG) {
            log.debug("*********startConnectionMonitor be called*********");
        }

        Thread thread = new Thread() {
            public void run() {
                // Thirty seconds without any successful connection brings up the error page.
                int maxLogoTime = 30 * 1000;
                long startTime = System.currentTimeMillis();
                boolean wasConnected = false;
                boolean hasEverConnected = false;
                boolean isErrorPageShowing = false;

                try {
                    for (; ;) {
                        // Sampled before the half-second sleep, so each transition is acted on up
                        // to half a second after it is seen.
                        boolean isConnected = com.priritia.communication.util.CommunicationUtility.isInitialized();

                        // Recorded only once, because the field no longer equals -1 afterwards.
                        if (isConnected && (firstConnectionTime == -1)) {
                            firstConnectionTime = System.currentTimeMillis();
                        }

                        ThreadUtil.snore(500);

                        // Rising edge: runs on the first connection and again on each reconnection
                        // after a drop.
                        if (isConnected && !wasConnected) {
                            hasEverConnected = true;
                            // The panel is built and its UI started only on the first connection;
                            // reconnects reuse it.
                            if (appletPanel == null) {
                                appletPanel = new lorlelin.webTop.client.apps.applet.a.MainPanel();
                                startUI();

                                lorlelin.webTop.client.apps.nas.a.UnregisteredNASConnectionGUI.launchAppletDetectorOnSeparateThread(generation, applet);
                            }
                            if (!isFunctionalityShowing) {
                                showAppletPanel();
                                lorlelin.webTop.client.a.ActionLogger.getSingleton().addActionEvent(10, 10, 1L);

                                // When the device id from the parameters no longer resolves to an
                                // item, an error dialog is shown instead; otherwise the device
                                // opens with autoAccept set, which accepts a pending share first.
                                if (deviceID != -1) {
                                    ClientDeviceItem clientDeviceItem = AuthorizationUtil.getDeviceItem(deviceID);
                                    if (clientDeviceItem == null) {
                                        // The registry flag is raised for the whole blocking
                                        // dialog and cleared after it returns.
                                        AppRegistry.modalDialogOpen = true;
                                        SVOptionPane.showMessageDialog(null, UIStrings.STRING_PRIRITIA_APPLET_NO_LONGER_AVAILABLE,
                                                UIStrings.STRING_ERROR, 2);
                                        AppRegistry.modalDialogOpen = false;
                                    } else {
                                        openDevice(clientDeviceItem, true);
                                    }
                                }
                            }

                            // Reached on every rising edge, after the block above has made sure
                            // the panel exists.
                            appletPanel.onConnectionStatusChanged(true);
                        }

                        // Falling edge: the panel is non-null here because wasConnected can only
                        // be true after a rising edge has created it.
                        if (wasConnected && !isConnected) {
                            appletPanel.onConnectionStatusChanged(false);

                            WebDiskFrame.closeAllWebDiskFrames();
                        }

                        wasConnected = isConnected;

                        // Shown at most once and only if no connection ever happened; e.g. with no
                        // connection the first check past 30000 ms replaces the applet content,
                        // and the loop keeps polling, so a later connection still swaps in the
                        // main panel through showAppletPanel.
                        if (!hasEverConnected && System.currentTimeMillis() - startTime > maxLogoTime && !isErrorPageShowing) {
                            isErrorPageShowing = true;
                            PririTiaApplet.applet.removeAll();
                            String errorStr = "<html><br><br><br>PririTia is not able to connect.<br>Please visit our <a href=\"ConnectionProblem\">support site</a> to resolve this issue.</html>";
                            JEditorPane errorComp = new JEditorPane("text/html", errorStr);
                            errorComp.setEditable(false);
                            // The link target is only a marker; hyperlinkUpdate ignores it and
                            // opens the knowledge base URL.
                            errorComp.addHyperlinkListener(PririTiaApplet.this);
                            PririTiaApplet.applet.setLayout(new GridLayout(1, 1));
                            PririTiaApplet.applet.add(errorComp);
                            PririTiaApplet.applet.validate();
                        }
                    }
                }
                catch (Exception e) {
                    // Any exception ends the loop and with it all monitoring for the rest of the
                    // session.
                    log.error("", e);
                }
            }
        };

        thread.start();
    }

    public void hyperlinkUpdate(HyperlinkEvent event) {
        // only a click on the link opens the knowledge base
        if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
            return;
        }

        try {
            // The URL is looked up by key; if it is null or malformed, new URL throws and the
            // error is only logged.
            String urlStr = lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURL("URL_KNOWLEDGEBASE");
            URL url = new URL(urlStr);
            applet.getAppletContext().showDocument(url);
        }
        catch (Exception e1) {
            log.error("", e1);
        }
    }



	

    /**
     * Called for a duplicate open request; re-raises the busy frame only while some open is still
     * in progress.
     */
    private synchronized void moveGuiToFront() {
        if (busyCount > 0) {
            if (busyFrame != null) {
                showBusyFrame();
            }
        }
    }

    /**
     * The first caller creates the frame and every caller adds one to the count, so concurrent
     * opens share a single frame; each call must be paired with stopGui.
     */
    private synchronized void startGui() {
        if (busyCount == 0) {
            busyFrame = new BusyFrame();
        }

        busyCount++;
        showBusyFrame();
    }

    /**
     * Not synchronized itself; both callers hold the instance lock and only call it when busyFrame
     * is non-null.
     */
    private void showBusyFrame()
    {
    	busyFrame.setVisible(true);
    	busyFrame.toFront();    		
    }
    
    /**
     * Calls when the count is already zero are ignored; e.g. with two opens in flight the count is
     * 2, the first stop leaves 1 and keeps the frame, the second ends the frame and clears the
     * field.
     */
    private synchronized void stopGui() {
        if (busyCount <= 0) {
            return;
        }

        busyCount--;

        if (busyCount > 0) {
            return;
        }

        busyFrame.end();
        busyFrame = null;
    }

    public void initializeInternalCallProcessor() {
    }

    /**
     * Runs the startup steps in order; a failed login is rethrown to launch and stops everything
     * after it, while failures in later steps are only logged so startup carries on.
     */
    public void init() throws Exception {
        lorlelin.webTop.client.WebtopProperties props = lorlelin.webTop.client.WebtopProperties.getWebtopProperties();
        props.setApplet(true);

        if (DEBUG) {
            log.debug("***********init be called*************");
        }

        System.setProperty("Running As", "applet");

        AppRegistry.setTopLevelClass(this);

        // Fills the credential, URL, locale and device fields that the rest of init reads.
        updateParametersFromApplet();
        reportParameters();

        SVStyle.setupStyle();

        // System.setProperty throws NullPointerException for a null value, so launch must pass a
        // non-null storage directory.
        System.setProperty("user.dir", localStorageDir);

        PropertyInterfaceHolder.setPropertyInterface(this);

        AppRegistry.initializeDirectoryInfo(localStorageDir, localStorageDir);
        // pages loaded from a local file or a LAN address use the staging server
        if (securityServerURL.indexOf("file://") != -1 || securityServerURL.indexOf("192.168") != -1) {
            securityServerURL = "https://staging.server.example/";
        }

        
        Map properties=new HashMap();
         // The file name is appended directly, so the storage directory is expected to end with a
         // separator; on an I/O failure the id stored here is null.
         properties.put("RoutingAgentId",readRoutingAgentId(localStorageDir + "OnlineAppletUserRoutingAgentID.txt"));
        try {
        	
        	// Start failures, including Errors, are logged and swallowed, so authentication below
        	// still runs.
        	CommunicationInitializer.start(properties);
        }
        catch (Exception e1) {
            log.error("PririTiaApplet.init exception: ", e1);
        }
        catch (Throwable e1) {
            log.error("PririTiaApplet.init throwable: ", e1);
        }

        if (DEBUG) {
            log.debug("PririTiaApplet.init Initialization complete");
        }

        try {

// collect authentication information
            AuthorizationAgent agent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
            AuthorizationRequest request = new AuthorizationRequest();
            request.setUserName(userName);
            request.setPassword(password);

            // Only a positive id from the parameters is sent; -1 or 0 leave the request's user id
            // unset.
            if (userItemId > 0) {
                request.setUserId(userItemId);
            }

// init authorization agent with this info
            agent.init(request);

// wait for authentication...
            boolean result = AuthenticationInfo.setAuthenticationInfo(userName, password, userItemId, true);
            // A false result becomes an exception that the catch below rethrows, so the
            // participant, file system and monitor are never started.
            if (!result) {
                throw new Exception("login failed!");
            }

            if (DEBUG) {
                log.debug("PririTiaApplet.init Authorization Agent init done");
            }
        }
        catch (Exception e1) {
            log.error("", e1);
            throw e1;
        }

// At this point we have received authentication from the SecurityServer.
// We now have a local participant!! with the items associated to this user!

// wait for CommunicationInitializer to process the items
        try {
            // A failure here is only printed and startup continues; the monitor thread later
            // reports the real connection state.
            CommunicationInitializer.waitUntilConnected();
        }
        catch (Exception e1) {
            System.out.println(e1.toString());
        }

        try {
            LocalParticipant userParticipant = AuthenticationInfo.getAuthenticatedLocalParticipant();

            // With no authenticated participant, registration is skipped but presence monitoring
            // still starts.
            if (userParticipant != null) {
                CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(userParticipant);
            }

            lorlelin.webTop.client.apps.main.UserPresenceManager.getSingleton().beginMonitoring();
        }
        catch (Exception e1) {
            log.error("", e1);
        }

        try {
            // The flag is cleared before startUp runs, so the stack starts with caching and
            // read-ahead turned off.
            com.priritia.fileSystem.integration.FileSystemUserStack.enableCachingAndReadAhead = false;
            com.priritia.fileSystem.integration.FileSystemUserStack.startUp();
        }
        catch (Exception e1) {
            log.error("", e1);
        }

        try {
            // Both calls share one try, so a failure in startUpUser also skips
            // NasDeviceMonitor.startup.
            com.priritia.fileSystem.integration.FileSystemUserStack.startUpUser(false);

            NasDeviceMonitor.startup();
        }
        catch (Exception e1) {
            log.error("", e1);
        }

        // Started only after all services above, so the first connection builds the panel over
        // services that have already been started.
        startConnectionMonitor();

        lorlelin.webTop.client.gui3.c.MessagingCenter.getMessagingCenterSingleton().showInitialNotePopup();

        // Registered last; notifyCommunicationStatus then registers the participant again after
        // later status changes.
        CommunicationInitializer.addConnectionStatusChangeListener(this);

    } //end of init

    private void updateParametersFromApplet() {
        URL webPageURL = applet.getDocumentBase();
        securityServerURL = webPageURL.getProtocol() + "://" +
                            webPageURL.getHost() + "/";

        marketingURL = applet.getParameter("mktURL");

        try {
            // An absent parameter leaves -1; a non-numeric one throws NumberFormatException,
            // caught below, which also leaves -1.
            String strUserItemId = applet.getParameter("userItemID");
            if (strUserItemId != null) {
                userItemId = Integer.parseInt(strUserItemId);
            }
        }
        catch (Exception ex) {
            //otherwise keep userItemId as its initial value
            if (DEBUG) {
                log.debug("====userItemId is not Integer!");
            }
        }

        // Applet.getParameter returns null for a parameter the page does not give, so any of these
        // fields can be null.
        userName = applet.getParameter("userName");
        password = applet.getParameter("password");
        alliance = applet.getParameter("allianceID");
        hashedPassword = applet.getParameter("hash");
        locale = applet.getParameter("locale");

        // Reset before parsing, so an absent or invalid parameter always yields 1.
        generation = 1;
        try {
            String generationStr = applet.getParameter("generation");
            if (generationStr != null) {
                generation = Integer.parseInt(generationStr);
            }
        }
        catch (Exception ex) {
            //otherwise keep generation as its initial value
            if (DEBUG) {
                log.debug("====generation is not Integer!");
            }
        }

        // Only a non-empty locale overrides the stored locale preference.
        if ((locale != null) && (!locale.equals(""))) {
            UserPreferences.getUserPreferencesSingleton().setLocale(UserPreferences.NAME_PREFERED_LOCALE,
                    UserPreferences.stringToLocale(locale));
        }

        //Check if there is a parameter to open a specific device
        deviceID = -1;

        try {
            String strDeviceId = applet.getParameter("deviceID");
            if (strDeviceId != null) {
                deviceID = Integer.parseInt(strDeviceId);
            }
        }
        catch (Exception e) {
            //otherwise keep deviceID as its initial value
            if (DEBUG) {
                log.debug("====deviceID is not Integer!");
            }
        }
    }

    private void reportParameters() {
        if (DEBUG) {
            log.debug("Applet Parameters:");
            log.debug("   userItemID         : " + userItemId);
            log.debug("   userName           : " + userName);
            log.debug("   generation         : " + generation);
            log.debug("   deviceID           : " + deviceID);
            log.debug("   security Server URL: " + securityServerURL);
            log.debug("   marketing URL      : " + marketingURL);
            log.debug("   alliance           : " + getInitialAlliance());
        }
    }

    /**
     * Ignores the default and always returns -1.
     */
    public long getNodeID(int defaultValue) {
        return -1;
    }


    /**
     * Return the alliance ID specified by the URL used to start the applet.
     */
    public String getAlliance(String defaultValue) {
        if ((alliance != null) && (!alliance.equals(""))) {
            return alliance;
        }

        return defaultValue;
    }


    /**
     * Return the alliance ID specified by the URL used to start the applet.
     * If the alliance is not known, return a default value.
     */
    public String getInitialAlliance() {
        return getAlliance("A1");
    }

    /**
     * These property getters ignore the key and return the given default; setters further down
     * discard their values, so nothing is stored in applet mode.
     */
    public int getIntValue(String key, int defaultValue) {
        return defaultValue;
    }

    public String getStringValue(String key, String defaultValue) {
        return defaultValue;
    }

    /**
     * Accepts any version without recording it.
     */
    public boolean setPendingVersion(int versionID, String versionName) {
        return true;
    }

    /**
     * Opens the device.
     * Returns true if the device will be opened
     * Returns false if the device is busy or not initialized
     */
    public boolean openDesktopDevice(ClientDeviceItem clientDeviceItem) {

        // When a frame for this device already exists it is brought forward and true is returned
        // without building another one.
        if (!lorlelin.webTop.device.fastDesktop.client.ManagementFrame.showIfAlreadyOpened(clientDeviceItem)) {
            lorlelin.webTop.device.fastDesktop.client.ManagementFrame managementFrame = new lorlelin.webTop.device.fastDesktop.client.ManagementFrame();
            boolean initSuccessFlag = managementFrame.initialize(clientDeviceItem, AuthorizationUtil.getAuthentication());

            // A frame that failed to initialize is taken back off the active list, and false makes
            // DeviceOpener show its busy message.
            if (initSuccessFlag == false) {
                lorlelin.webTop.device.fastDesktop.client.ManagementFrame.removeFromActiveList(managementFrame);
                return false;
            }

            managementFrame.show();
            // Clears an iconified or maximized state before bringing the frame forward.
            managementFrame.setExtendedState(Frame.NORMAL);
            managementFrame.toFront();
        }

        return true;
    }

    public boolean openFolderDevice(ClientDeviceItem deviceItem) {
        NodeItem nodeItem = deviceItem.getNode();

        // A direct SMB open is tried first, only for a Samba-capable NAS on the LAN; if it fails
        // the code falls through to the web disk path.
        if (nodeItem.isNASWhichSupportsSamba() && NASConnector.isNodeOnLAN(nodeItem)) {
            boolean isOpened = NASConnector.openSMBDevice(deviceItem);
            if (isOpened) {
                return true;
            }
        }

        // Session and top layer come from the file system stack started in init.
        SessionIdentifier session = com.priritia.fileSystem.integration.FileSystemUserStack.getSession();
        com.priritia.fileSystem.FileSystemInterface fileSystem = com.priritia.fileSystem.integration.FileSystemUserStack.getTopLayer();

        // Returns false only when the web disk open throws; the exception is logged.
        try {
            WebDiskFrame.openDevice(session, fileSystem, deviceItem);
            return true;
        }
        catch (Exception e) {
            log.error("", e);
        }

        return false;
    }


    public boolean openVideoDevice(ClientDeviceItem publisherDevice) {

        // Same pattern as desktop devices: an existing client is reused, and a failed start is
        // removed from the active list and returns false.
        if (lorlelin.webTop.device.video.VideoClient.showIfAlreadyOpened(publisherDevice)) {
            return true;
        }

        lorlelin.webTop.device.video.VideoClient videoClient = new lorlelin.webTop.device.video.VideoClient();

        boolean startSuccess = videoClient.initialize(publisherDevice, AuthorizationUtil.getAuthentication());
        if (startSuccess == false) {
            lorlelin.webTop.device.video.VideoClient.removeFromActiveList(videoClient);
            return false;
        }

        // Sizes the window to its contents before it is shown.
        videoClient.pack();

        videoClient.show();

        videoClient.toFront();

        return true;
    }



    public PririTiaApplet() {
        // Each construction overwrites the global instance.
        globalPririTiaAppletInstance = this;
    }

    /**
     * Throws when no grant links the user and device; otherwise returns whether that grant is
     * accepted.
     */
    public boolean isShareAlreadyAccepted(ClientDeviceItem clientDeviceItem, ClientUserItem clientUserItem) throws Exception {
        GrantItem clientGrantItem = GrantItemUtil.findGrant(clientUserItem, clientDeviceItem);
        if (clientGrantItem == null) {
            throw new Exception("Could not find grant.");
        }

        return clientGrantItem.isAccepted();
    }



    /**
     * Record the user's decision to accept or not accept the share of the device clientDeviceItem.
     */
    public void processShareAcceptanceDecision(ClientDeviceItem clientDeviceItem, boolean doAccept) throws Exception {
        // All edits go through references taken from a cloned agent and are committed together at
        // the end; an exception before commitTransaction skips the commit.
        AuthorizationAgent transactionAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();

// find out the grant
        ClientGrantItem grantData = (ClientGrantItem) GrantItemUtil.findGrantForRootUser(clientDeviceItem);
        // The grant found through the shared agent is swapped for the clone's local copy, so the
        // changes below belong to this transaction.
        grantData = (ClientGrantItem) transactionAgent.getLocalReference(grantData);

// get the associated message
        ClientNoteItem noteData = (ClientNoteItem) GrantItemUtil.getAssociatedNote(grantData);
        // A missing note throws before any change is made.
        if (noteData == null) {
            throw new Exception("Could not find associated note");
        }

// delete it
        noteData.delete();

// create new note for the client
        NoteUtil.createGrantResponseNote(grantData, null, doAccept);


// grant.accept!
        if (doAccept) {
            grantData.setAccepted(true);
        }
        else {
            // Declining deletes the grant rather than marking it unaccepted.
            grantData.delete();
        }

        transactionAgent.commitTransaction();
    }

    /**
     * Replaces the applet content with the main panel, then on the root user's first use sets the
     * used-before flag through a cloned agent; an authorization failure there is only logged.
     */
    private void showAppletPanel() {
        applet.removeAll();
        applet.add(appletPanel.getJPanel());
        applet.validate();

        isFunctionalityShowing = true;

        UserItem userData = AuthorizationUtil.getRootUser();
        // The same root user is read in both forms; the ClientUserItem form is the one passed to
        // getLocalReference.
        ClientUserItem userItem = AuthorizationUtil.getRootUser();

        if (!userData.hasUsedProductBefore()) {
            try {
                AuthorizationAgent transactionAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();
                UserItem transactionUserData = (UserItem) transactionAgent.getLocalReference(userItem);

                transactionUserData.setUsedProductBefore(true);
                transactionAgent.commitTransaction();
            }
            catch (PririTiaAuthorizationException e) {
                log.error("", e);
            }
        }
    }

    /**
     * Static entry point; the static storage directory and applet are set before construction
     * because init reads both, and a failed login in init propagates to the caller.
     */
    public static void launch(String localStorageDir, Applet applet) throws Exception {
        stopString = "PririTiaApplet: Stopping after Launch";

        PririTiaApplet.localStorageDir = localStorageDir;
        PririTiaApplet.applet = applet;

        SecurityManager securityManager = System.getSecurityManager();

        if (DEBUG) {
            log.debug("Launching PririTiaApplet...Storage Dir: " + localStorageDir + ".. Security Manager:" +
                               securityManager);
        }

        PririTiaApplet pririTiaApplet = new PririTiaApplet();
        pririTiaApplet.init();
    }

    public lorlelin.webTop.client.apps.applet.a.MainPanel getAppletPanel() {
        return appletPanel;
    }

    public void openDevice(ClientDeviceItem clientDeviceItem) {
        openDevice(clientDeviceItem, false);
    }

    /**
     * With autoAccept, an unaccepted share is accepted first; any failure there, such as a missing
     * grant, is only logged and the open still proceeds. The DeviceOpener constructor schedules
     * itself, so this returns at once.
     */
    public void openDevice(ClientDeviceItem clientDeviceItem, boolean autoAccept) {
        try {
            if (autoAccept) {
                if (!isShareAlreadyAccepted(clientDeviceItem, AuthorizationUtil.getRootUser())) {
                    processShareAcceptanceDecision(clientDeviceItem, true);
                }
            }
        }
        catch (Exception e) {
            log.error("", e);
        }

        new DeviceOpener(clientDeviceItem);
    }

    public Frame getTopLevelFrame() {
        // Walks up the applet's containers to the first Frame, or null when there is none; the
        // Class object is looked up once and cached in a static field.
        return (Frame) SwingUtilities.getAncestorOfClass(frameClass == null ? (frameClass = classForName("java.awt.Frame")) : frameClass, applet);
    }

    public Window getTopLevelWindow() {
        return (Window) SwingUtilities.getAncestorOfClass(windowClass == null ? (windowClass = classForName("java.awt.Window")) : windowClass, applet);
    }

    /**
     * Handles one open request; its constructor hands it to the timer scheduler, so creating one
     * is enough to start it.
     */
    class DeviceOpener implements Runnable {
        private ClientDeviceItem clientDeviceItem;

        public DeviceOpener(ClientDeviceItem clientDeviceItem) {
            this.clientDeviceItem = clientDeviceItem;
            lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(this);
        }

        /**
         * Compares the device's node id with NodeID from a fixed property file path; if the file
         * cannot be read the local id stays -1, so the result is false unless the device's node id
         * is also -1.
         */
        public boolean isDeviceOnLocalComputer(ClientDeviceItem deviceData) {
            int nodeID = deviceData.getNodeId().intValue();
            int localNodeID = -1;

            try {
                PropertyFile propertyFile = new PropertyFile("c:\\Program Files\\mionet\\Lorlelin.txt");
                localNodeID = propertyFile.getIntValue("NodeID", -1);
            }
            catch (Exception e) {
            }

            return nodeID == localNodeID;
        }

        public void run() {
            // Check and insert happen under one lock, so two concurrent requests for an equal item
            // cannot both pass; the later one only raises the busy frame.
            synchronized (pendingDevicesBeingOpened) {
                if (pendingDevicesBeingOpened.indexOf(clientDeviceItem) != -1) { //already in the way from a previous call
                    moveGuiToFront();
                    return;
                }

                pendingDevicesBeingOpened.addElement(clientDeviceItem);
            }

            startGui();

            boolean isLocalDesktop = false;
            boolean result = false;

            // Type 10 goes to the desktop opener unless the device is local, 11 and 14 to the
            // folder opener, 12 to video; any other type leaves result false and ends with the
            // busy message.
            switch (clientDeviceItem.getType()) {
            case 10:
                isLocalDesktop = isDeviceOnLocalComputer(clientDeviceItem);
                // A local desktop counts as handled, so only the cannot-open-selected message
                // appears, not the busy one.
                if (isLocalDesktop) {
                    result = true;
                }
                else {
                    result = openDesktopDevice(clientDeviceItem);
                }
                break;
            case 11:
            case 14:
                result = openFolderDevice(clientDeviceItem);
                break;
            case 12:
                result = openVideoDevice(clientDeviceItem);
                break;
            default:

            }

            // The busy count is released before the blocking dialogs below are shown.
            stopGui();

            if (isLocalDesktop) {
                SVOptionPane.showMessageDialog(AppRegistry.getTheAppUser().getTopLevelFrame(),
                                                             UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN_SELECTED,
                                                             UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN, 0);

            }


            if (!result) {
                SVOptionPane.showMessageDialog(AppRegistry.getTheAppUser().getTopLevelFrame(),
                                                             UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN_BUSY,
                                                             UIStrings.STRING_DEVICE_CONSTRUCTION_MANAGER_CANT_OPEN, 0);

            }

            // Removed only after the dialogs are dismissed, so a request for the same device
            // during a dialog is treated as a duplicate.
            synchronized (pendingDevicesBeingOpened) {
                pendingDevicesBeingOpened.removeElement(clientDeviceItem);
            }
        }
    }


    /**
     * Opens in a new browser window through the applet context; a malformed URL is only logged.
     */
    public void openURL(String URLIn, boolean moveBrowserToTop) {
        try {
            URL url = new URL(URLIn);
            applet.getAppletContext().showDocument(url, "_blank");
        }
        catch (Exception e) {
            log.error("", e);
        }

        //moveBrowserToTop is irrelevant for applet
    }

    public void openHelp() {
        String helpURL = lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURL("URL_HELP");

        try {
            URL url = new URL(helpURL);
            applet.getAppletContext().showDocument(url, "_blank");
        }
        catch (Exception e) {
            log.error("", e);
        }
    }

    public void startUI() {
        // Delegates to the main panel, which exists only after the first connection.
        appletPanel.startUI();
    }

    public void restartUI() {
        startUI();
    }

    /**
     * Returns the security server URL.
     */
    public String getSecurityServerURL() {
        return securityServerURL;
    }

    public String getMarketingURL() {
        return marketingURL;
    }

    /**
     * Open the My Computer folder explorer.
     */
    public void openMyComputer(boolean doExplore) {
        try {
            // Builds either "explorer /E," or "explorer /N," and runs it as an external process;
            // only an IOException from exec is caught.
            String cmdExec = "explorer ";
            cmdExec += doExplore ? "/E," : "/N,";
            Runtime.getRuntime().exec(cmdExec);
        }
        catch (IOException e) {
            log.error("", e);
        }
    }

    public int getApplicationType() {
        return 2;
    }

    /**
     * Static teardown in a fixed order; a drive-permission failure is only warned and teardown
     * continues, but an exception in any other step skips the rest, including the file lock
     * release.
     */
    public static void destroy() {
        if (DEBUG) {
            log.debug("PririTiaApplet: Destroying");
        }

        try {
            CommunicationFactory factory = CommunicationFactory.getSingleton();
            factory.getParticipantManagerSingleton().unRegisterParticipant(AuthenticationInfo.getAuthenticatedLocalParticipant());

            lorlelin.webTop.client.apps.main.UserPresenceManager.getSingleton().endMonitoring();
            try {
                NASConnector.removeAllDrivePermissions(true);
            }
            catch (Exception e1) {
                log.warn("", e1);
            }
            WebDiskFrame.closeAllWebDiskFrames();
            lorlelin.webTop.device.video.VideoClient.closeAllActiveClients();
            lorlelin.webTop.device.fastDesktop.client.ManagementFrame.closeAllActiveClients();

            ChannelManager channelManager = CommunicationFactory.getSingleton().getChannelManagerSingleton();

            channelManager.removeAllChannelsandAllListeners();

            AuthenticationInfo.cancelAuthentication();

            try {
                CommunicationInitializer.stop();
            }
            catch (Exception e1) {
                log.error("", e1);
            }

            // The lock is released before its channel is closed, and both fields are cleared, so a
            // later readRoutingAgentId in the same JVM can lock the file again.
            if (routingIdFileLock != null) {
                try {
                    routingIdFileLock.release();
                }
                catch (Exception e1) {
                }
                routingIdFileLock = null;
                log.info("Release the lock on routing agent id file");
            }

            if (routingIdFileChannel != null) {
                try {
                    routingIdFileChannel.close();
                }
                catch (IOException e1) {
                }

                routingIdFileChannel = null;
            }
        }
        catch (Exception ex) {
            log.warn("", ex);
        }
    }

    public static void stop() {
        if (DEBUG) {
            log.debug("PririTiaApplet: Stopped");
        }
    }

    public void doLogout(boolean isUserInitiated, boolean isAutoLogoutEnabled) {
        // Only stops presence monitoring; both flags are ignored.
        lorlelin.webTop.client.apps.main.UserPresenceManager.getSingleton().endMonitoring();
    }

    public long getFirstConnectionTime() {
        return firstConnectionTime;
    }

    public void setIntValue(String key, int value) {
    }

    public void setStringValue(String key, String value) {
    }

    public void setBooleanValue(String key, boolean value) {
    }

    /**
     * Nothing is stored, so commit always reports success.
     */
    public boolean commit() {
        return true;
    }

    public boolean isExitPending() {
        return false;
    }



    /**
     * Status 3 arms re-registration and the next status 1 registers the authenticated participant
     * and disarms it; e.g. 3 then 1 registers once, 3, 3, 1 also registers once, and a 1 with no 3
     * before it does nothing. The lock is per instance while startupState is static.
     */
    public synchronized void notifyCommunicationStatus(int status) {
        if (status == 3) {
            startupState = STATE_WAITING_FOR_REGISTER_PARTICIPANT;
        }

        if ((startupState == STATE_WAITING_FOR_REGISTER_PARTICIPANT) && (status == 1)) {
            LocalParticipant userParticipant = AuthenticationInfo.getAuthenticatedLocalParticipant();
            CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(userParticipant);
            startupState = STATE_WAITING_FOR_INITIAL_COMM;
        }
    }

    /**
     * Opens the file read-write, creating it if absent, and tries a non-blocking exclusive lock;
     * with the lock the first line is the id, and without it a fresh id is generated and not
     * saved. An I/O failure before any id is set returns null.
     */
    public String readRoutingAgentId(String path) {
        String agentId = null;
        try {
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            FileChannel channel = file.getChannel();
            // The channel is kept only while no lock is held, so a second call in the same JVM
            // leaves the first channel in place for destroy to close.
            if (routingIdFileLock == null) {
                routingIdFileChannel = channel;
            }
            FileLock lock = null;


            try {
                // tryLock returns null when another program holds the lock and throws
                // OverlappingFileLockException when this JVM already holds it.
                lock = channel.tryLock();
            }
            catch (OverlappingFileLockException e1) {
                agentId = CommunicationUtility.createAppletRoutingAgentId();
                log.info("Create new routing agent id because OverlappingFileLockException.");
            }

            if (lock != null) {
                // The lock is kept in the static field and not released here; destroy releases it.
                routingIdFileLock = lock;
                agentId = file.readLine();

                // An empty or blank line counts as no id, so a new one is generated and written at
                // the position where readLine stopped.
                if ((agentId == null) || (agentId.trim().equals(""))) {
                    agentId = CommunicationUtility.createAppletRoutingAgentId();
                    file.writeBytes(agentId);
                }

                log.info("Read routing agent id from file and add lock on it.");
            }
            else if (agentId == null) {
                agentId = CommunicationUtility.createAppletRoutingAgentId();
                log.info("Create new routing agent id because the routing agent id file has been locked.");
            }
        }
        catch (IOException e1) {
            log.error(e1);
        }
        catch (Exception e1) {
            log.error(e1);
        }

        return agentId;
    }

    //Class lookup helpers for getTopLevelFrame and getTopLevelWindow
    static Class classForName(String className) {
        try
        {
          try
          {
            return Class.forName(className);
          }
          catch (ClassNotFoundException notFound)
          {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(notFound);
          }
        }
        catch (Throwable thrown)
        {
          throw rethrow(thrown);
        }
    }
    
    /**
     * The cast to T is unchecked, so the original Throwable itself is thrown; the RuntimeException
     * return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
      throw (T) thrown;
    }
  
    /**
     * Filled on first use by getTopLevelFrame and getTopLevelWindow and reused afterwards.
     */
    static Class frameClass;
    static Class windowClass;
}
