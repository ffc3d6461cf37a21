/*
 * Starts and runs the device-side Java process under a service wrapper: main loads native
 * libraries, prepares properties, registry auto-start and helper services, waits until the node
 * has a node ID and the security server answers, then brings up communication, authorizes the node
 * and opens a handler for each supported device item. A static map from device item ID to handler
 * is shared by updateDevices, which opens new handlers or updates existing ones whenever
 * authorization changes, and reRegistDevices, which recreates and re-registers participants after
 * a reconnect. Wrapper callbacks route stop and console events into doProgramExit, whose shutdown
 * sequence is guarded by a flag so repeated calls return early.
 */
package lorlelin.webTop.client.apps;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.AuthorizationRequest;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.networkInfo.DeviceSideNetworkInfo;
import com.priritia.communication.routing.CommunicationStatusListener;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.integration.FileSystemDevice;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.tanukisoftware.wrapper.WrapperActionServer;
import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

import lorlelin.device.camera.WebCam;
import lorlelin.device.camera.NativeVideoEncoder;
import lorlelin.nativeCode.AddressTranslator;
import lorlelin.nativeCode.ChangeNotifyNative;
import lorlelin.nativeCode.Detector;
import lorlelin.nativeCode.ProxySettingsNative;
import lorlelin.nativeCode.WindowsRegistryNative;
import lorlelin.nativeCode.WindowsUtil;
import lorlelin.nativeCode.WindowsUtil2005;
import lorlelin.util.ThreadUtil;
import lorlelin.util.Log;
import lorlelin.webTop.client.NetworkAddressTranslator;
import lorlelin.webTop.client.apps.main.MainUserApp;
import lorlelin.webTop.client.PropertyInterfaceHolder;
import lorlelin.webTop.client.WebtopProperties;
import lorlelin.webTop.client.gui3.registrationWizard.UserCreatePanel;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.PropertyInterface;
import lorlelin.webTop.client.interProcessCommManager.IPCRouter;
import lorlelin.webTop.client.AuthenticationInfo;

public class WebtopClientApp implements AuthorizationChangeNotifyListener, CommunicationStatusListener,
        WrapperListener, App {

    /**
     * Property key for an int flag: a value of 1 marks a non-transition run, and any other value
     * (default 0) makes main show the update dialog and exit, while addAutoStart sets it to 1 and
     * commits it.
     */
    private static final String keyNotTransitionRun = "nonTransitionRun";

    /**
     * Set to true if exiting due to old code.
     */
    private static boolean exitingDueToOldCode = false;

    /**
     * Shared logger used by both the static startup code and the instance callbacks.
     */
    static private Logger log = LoggerFactory.getLogger(WebtopClientApp.class);

    // WARNING!!!! Developer run only 
    public static boolean isDeveloperRun = false;

    // Singleton
    private static WebtopClientApp webtopClientApp = null;

    // the inter-process communication router, started in main
    private static IPCRouter ipcRouter = null;

    /**
     * Device handlers keyed by device item ID (read back as Long in reRegistDevices); entries are
     * added by updateDevices and never removed here, so a device that disappears from the root
     * node keeps its handler.
     */
    private static Map alreadyRegisteredDevices = new HashMap(20);

    public boolean wasConnected = false;
    long[] previouslyConnectedDevices = new long[0];

    /**
     * Lazily creates the single instance under the class lock; main reads the static field
     * directly afterwards, relying on this call having filled it.
     */
    public static synchronized WebtopClientApp getWebtopClientApp() {

        if (webtopClientApp != null) {
            return webtopClientApp;
        }

        webtopClientApp = new WebtopClientApp();
        return webtopClientApp;
    }

    private static void initializeCommunication() {
        log.info("********initializeCommunication be called*********");
        // Start-up settings for the communication layer: the routing agent ID file name and the
        // node ID, which is -1 when the properties hold none.
        Map properties = new HashMap();

        properties.put("routingAgentIdFileName", "DeviceSideRoutingAgentID.txt");

        long currentNodeId = WebtopProperties.getWebtopProperties().getNodeID(-1);
        properties.put("nodeId", new Long(currentNodeId));

        AuthorizationUtil.getRootNode();

        // Must run before updateAuthorization in main, since that method asks the communication
        // factory for agents and participants.
        CommunicationInitializer.start(properties);
    }

    public AuthorizationAgent updateAuthorization() throws Exception {
        // Reads the node ID and auth code (both -1 when absent), initializes the node
        // authorization agent with them, then creates, publishes and registers the node's local
        // participant, returning the agent.
        log.info("********updateAuthorization be called*********");

        long currentNodeId = WebtopProperties.getWebtopProperties().getNodeID(-1);
        long authCode = WebtopProperties.getWebtopProperties().getAuthCode(-1);

        AuthorizationRequest authorizationRequest = new AuthorizationRequest();
        authorizationRequest.setNodeId(currentNodeId);
        authorizationRequest.setAuthCode(authCode);

        AuthorizationAgent nodeAuthorizationAgent = CommunicationFactory.getSingleton()
                .getNodeAuthorizationAgentSingleton();

        // The listener is attached before init, so this object is already subscribed when init
        // runs; changes then reach notifyAuthorizationChanged, which calls updateDevices.
        nodeAuthorizationAgent.addDataSetListener(this);

        nodeAuthorizationAgent.init(authorizationRequest);

        // The participant name comes from the node's generated participant ID, and it
        // authenticates with the same node ID and auth code sent in the request.
        LocalParticipant nodeParticipant = CommunicationFactory.getSingleton().createLocalParticipant(
                CommunicationUtility.generateNodeParticipantId(currentNodeId).getName(),
                new Authentication(currentNodeId, authCode));

        // Stored globally so reRegistDevices can register the same node participant again after a
        // reconnect.
        AuthenticationInfo.setAuthenticatedLocalParticipant(nodeParticipant);

        new DeviceSideNetworkInfo(nodeParticipant);

        // Registers the node participant itself; device participants are registered separately by
        // updateDevices.
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(nodeParticipant);

        return nodeAuthorizationAgent;
    }

    public void notifyAuthorizationChanged() {
        // validate the device        
        try {
            // Any failure while updating devices is printed and swallowed, so the authorization
            // callback never throws back into the agent.
            updateDevices();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the handler opened by updateDevices for that ID, or null if none was opened; file
     * system entries are stored in the same map and would fail this cast.
     */
    public static lorlelin.webTop.device.DeviceHandler getDevice(Long deviceId) {
        return (lorlelin.webTop.device.DeviceHandler) alreadyRegisteredDevices.get(deviceId);
    }

    public static synchronized void updateDevices() throws Exception {

        // Synchronized on the class, like reRegistDevices, so the device map is not changed by
        // both at once.
        log.info("WebtopClientApp: Adding Devices Started");

        // Walks the root node's device items: known IDs are updated in place, unknown ones get a
        // new handler whose participants are gathered into one list and registered in a single
        // batch at the end.
        ClientNodeItem clientNodeItem = AuthorizationUtil.getRootNode();
        List deviceList = clientNodeItem.getDeviceItems();

        // Devices receive an authentication that carries only the node ID.
        Authentication nodeAuthentication = new Authentication();
        nodeAuthentication.setNodeId(clientNodeItem.getNodeId());

        // Filled by each open or create call below with participants that the new handler needs
        // registered.
        List localParticipantsToBeRegistered = new ArrayList();
        for (int i = 0; i < deviceList.size(); i++) {
            ClientDeviceItem clientDeviceItem = (ClientDeviceItem) deviceList.get(i);
            Integer deviceType = clientDeviceItem.getType();

            // Only desktop (10) and video (12) handlers are updated in place; an existing file
            // system entry and any other type are left unchanged.
            if (alreadyRegisteredDevices.containsKey(clientDeviceItem.getDeviceItemId())) {
                switch (deviceType) {
                case 10: // desktop
                    lorlelin.webTop.device.fastDesktop.a.DesktopDevice desktopDevice = (lorlelin.webTop.device.fastDesktop.a.DesktopDevice) alreadyRegisteredDevices
                            .get(clientDeviceItem.getDeviceItemId());
                    desktopDevice.update(clientDeviceItem);
                    break;
                case 12: // video
                    lorlelin.webTop.device.video.VideoDevice videoDevice = (lorlelin.webTop.device.video.VideoDevice) alreadyRegisteredDevices
                            .get(clientDeviceItem.getDeviceItemId());
                    videoDevice.update(clientDeviceItem);
                    break;
                }
            }
            else {
                // Types other than 10, 11, 12 and 14 fall through without a handler, so they are
                // looked at again on every later call.
                switch (deviceType) {
                case 10: // desktop
                    lorlelin.webTop.device.fastDesktop.a.DesktopDevice desktopDevice2 = new lorlelin.webTop.device.fastDesktop.a.DesktopDevice();
                    desktopDevice2.open(clientDeviceItem, nodeAuthentication, localParticipantsToBeRegistered);
                    // Putting the handler into the map right after opening means a duplicate ID
                    // later in the same list takes the update branch instead of opening a second
                    // handler.
                    alreadyRegisteredDevices.put(clientDeviceItem.getDeviceItemId(), desktopDevice2);

                    break;

                case 12: // video
                    lorlelin.webTop.device.video.VideoDevice videoDevice2 = new lorlelin.webTop.device.video.VideoDevice();
                    videoDevice2.open(clientDeviceItem, nodeAuthentication, localParticipantsToBeRegistered);
                    alreadyRegisteredDevices.put(clientDeviceItem.getDeviceItemId(), videoDevice2);

                    break;
                // Both 11 and 14 produce a file system device, created through its factory instead
                // of an open call.
                case 11: // file system
                case 14: // file system

                    FileSystemDevice fileSystemDevice
                    = FileSystemDevice.create(
                            clientDeviceItem, localParticipantsToBeRegistered);
                    alreadyRegisteredDevices.put(clientDeviceItem.getDeviceItemId(), fileSystemDevice);
                    
                    break;

                }
            }
        }

        // One registration call for all participants collected above; with no new devices the list
        // is empty.
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipants(
                localParticipantsToBeRegistered);

        log.info("WebtopClientApp: Adding Devices Done");
    }

    /**
     * Set at the start of doProgramExit and never cleared, so once true the instance stays in the
     * exiting state.
     */
    private boolean isExitDone = false;

    /**
     * True when in process of stopping.
     */
    public boolean isExitPending() {
        // Returns the same flag that doProgramExit sets on entry, so it becomes true as soon as
        // shutdown begins, before the steps finish; waitForRegistration and main poll it to stop
        // waiting.
        return isExitDone;
    }

    /**
     * Perform the PROGRAM exit operation.
     * @param doStopJVM True if to stop the JVM, False otherwise
     */
    public void doProgramExit(boolean doStopJVM) {

        // A second call returns here at once, so wrapper stop and console events can reach this
        // method repeatedly without repeating the shutdown.
        if (isExitDone) {
            return;
        }
        isExitDone = true;

        log.info("   doProgramExit: Start");

        log.info("   doProgramExit: No longer ready for client to start");
        // Cleared first so that no client is started while the rest of the shutdown runs; main
        // sets the same flag to true during start-up.
        WindowsUtil2005.setServiceReadyForClientToStart(false);

        log.info("   doProgramExit: announceStop(0)");
        lorlelin.webTop.client.apps.main.DeviceAppCommunicator.getSingleton().announceStop(0);

        log.info("   doProgramExit: stopChangeNotfiy");
        // Change notification is terminated before the wait loop below, which polls the
        // communicator for the client shutdown status.
        lorlelin.util.changeNotify.ChangeNotify.terminate();

        // Wait up to 200 seconds for the client to shut down
        for (int i = 0; (!lorlelin.webTop.client.apps.main.DeviceAppCommunicator.getSingleton().getClientShutDownStatus())
                && (i < (200)); i++) {

            // The loop ends as soon as the client reports shutdown or after 200 passes of
            // snore(1000), whichever comes first, so a client that never reports still lets the
            // exit go on.
            ThreadUtil.snore(1000);

        }

        log.info("   doProgramExit: stopTranslator (network address translation)");
        // Stops the address translator that main started after network connectivity was confirmed.
        NetworkAddressTranslator.stopTranslator();

        log.info("   doProgramExit: Signalling wrapper");
        // Let the wrapper know we are done
        WrapperManager.signalStopped(1);

        // stop passes false because the wrapper ends the JVM itself after stop returns; true
        // leaves by System.exit(0).
        if (doStopJVM) {
            log.info("   doProgramExit: stopping JVM");
            System.exit(0);
        }

        log.info("   doProgramExit: done");

    }

    // WrapperListener interface method
    public Integer start(String[] args) {
        // Background thread that only sleeps for five seconds
        Runnable loop = new Runnable() {
            // The background thread only sleeps and then ends; start does not wait for it.
            public void run() {
                ThreadUtil.snore(5000);
            }
        };
        Thread t = new Thread(loop);
        t.start();

        // Opens the wrapper's action server on loopback port 9999 with shutdown, halt, restart,
        // thread dump and access violation actions enabled; if the socket cannot be opened the
        // error is only logged and start still succeeds.
        log.info(
                "WebtopClientApp.start  Received start message from windows service.");
        try {
            int port = 9999;
            WrapperActionServer was = new WrapperActionServer(
                    port, InetAddress.getLoopbackAddress());
            was.enableShutdownAction(true);
            was.enableHaltExpectedAction(true);
            was.enableRestartAction(true);
            was.enableThreadDumpAction(true);
            was.enableHaltUnexpectedAction(true);
            was.enableAccessViolationAction(true);
            was.start();
        } catch (Throwable e) {
            log.info(
                    "Unable to open the action server socket: "
                    + e.getMessage());
        }
        log.info("Got Start from service exiting");

        // Returning null tells the wrapper that start-up succeeded and the application keeps
        // running.
        return null;

    }

    // WrapperListener interface method
    public int stop(int exitCode) {

        // Set by main just before it exits for an outdated installation, so that path skips
        // doProgramExit and reports exit code 0.
        if (exitingDueToOldCode) {
            return 0;
        }

        log.info(
                "WRAPPER CALLED STOP!! with exit code: " + exitCode);

        log.info("   STOP: doProgramExit");
        // false leaves ending the JVM to the wrapper; the wrapper's exit code is returned
        // unchanged.
        doProgramExit(false);

        log.info("   STOP: finished stop");
        return exitCode;
    }

    // WrapperListener interface method
    public void controlEvent(int event) {

        log.info(
                "Got Control Event from service");
        switch (event) {

            // Ctrl-C and close events run the full stop and then exit the JVM directly.
            case WrapperManager.WRAPPER_CTRL_C_EVENT:
                log.info(
                        "  Got Ctrl-C event from service");
                stop(0);
                System.exit(0);
                break;

            case WrapperManager.WRAPPER_CTRL_CLOSE_EVENT:
                log.info(
                        "  Got close event from service");
                stop(0);
                System.exit(0);
                break;

            // A logoff event is only logged, so the service keeps running across user logoffs.
            case WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT:
                log.info(
                        "  Got logoff event from service");
                break;

            // A shutdown event runs stop but does not call System.exit, leaving the JVM to end
            // with the system.
            case WrapperManager.WRAPPER_CTRL_SHUTDOWN_EVENT:
                log.info(
                        "  Got Shutdown event from service");
                stop(0);
                break;
        }
    }

    /**
     * Removes both cache directories under the current application directory and both under the
     * deprecated one.
     */
    public static void deleteFileSystemCache() {
        FileUtil.
                deleteDirectory(getCacheDataDir());
        FileUtil.
                deleteDirectory(getCacheSystemDir());
        FileUtil.
                deleteDirectory(getDeprecatedCacheDataDir());
        FileUtil.
                deleteDirectory(getDeprecatedCacheSystemDir());
    }

    /**
     * Directory names shared by the current and deprecated cache path getters, so both locations
     * use the same layout.
     */
    private static final String cacheDataDirName = "CacheData";
    private static final String cacheSystemDirName = "CacheSystem";

    /**
     * Gets the directory for the cached data.
     *
     * @return Full directory path
     */
    public static String getCacheDataDir() {
        // Result is the application directory, the platform separator and the name, e.g. a
        // directory of "D:\App" gives "D:\App\CacheData" on Windows.
        return AppRegistry.getApplicationDirectoryStr() + File.separatorChar + cacheDataDirName;
    }

    /**
     * Gets the directory for the system cache.
     *
     * @return Full directory path
     */
    public static String getCacheSystemDir() {
        return AppRegistry.getApplicationDirectoryStr() + File.separatorChar + cacheSystemDirName;
    }

    /**
     * Gets the full path to the node message file.
     *
     * @return Full path to the node message file
     */
    public static String getNodeMessageFileStr() {
        // The node message file sits directly in the application directory rather than in a cache
        // directory, so deleteFileSystemCache leaves it in place.
        return AppRegistry.getApplicationDirectoryStr() + File.separatorChar + "NodeMessage.bin";
    }

    /**
     * Gets the directory for the cached data in the deprecated application directory.
     *
     * @return Full directory path
     */
    public static String getDeprecatedCacheDataDir() {
        // Same names as the current cache, resolved against the deprecated application directory
        // so that deleteFileSystemCache can clear old leftovers as well.
        return AppRegistry.getDeprecatedApplicationDirectoryStr() + File.separatorChar + cacheDataDirName;
    }

    /**
     * Gets the directory for the system cache in the deprecated application directory.
     *
     * @return Full directory path
     */
    public static String getDeprecatedCacheSystemDir() {
        return AppRegistry.getDeprecatedApplicationDirectoryStr() + File.separatorChar + cacheSystemDirName;
    }

    /**
     * Gets the full path to the node message file in the deprecated application directory.
     *
     * @return Full path to the node message file
     */
    public static String getDeprecatedNodeMessageFileStr() {
        return AppRegistry.getDeprecatedApplicationDirectoryStr() + File.separatorChar + "NodeMessage.bin";
    }

    /////////////////////////////////////////////////////////////////
    // PLACEHOLDER FOR METHODS
    /////////////////////////////////////////////////////////////////
    public Frame getTopLevelFrame() {
        // These App methods are stubs for this process: getters return null and the actions do
        // nothing.
        return null;
    }

    public Window getTopLevelWindow() {
        return null;
    }

    public void openURL(String URL,
            boolean moveBrowserToTop) {
    }

    public void openHelp() {
    }

    public void openMyComputer(boolean doExplore) {
    }

    public void startUI() {
    }

    public void restartUI() {
    }

    public String getSecurityServerURL() {
        // Unlike the stubs above, this value is read from the properties; main polls the same URL
        // until the web server is reachable.
        return WebtopProperties.getWebtopProperties().getSecurityServerURL();
    }

    public String getMarketingURL() {
        return null;
    }

    public String getInitialAlliance() {
        // Falls back to "A1" when the properties hold no alliance, the same default that
        // updateAllianceInfo writes.
        return WebtopProperties.getWebtopProperties().getAlliance("A1");
    }

    public int getApplicationType() {
        // Application type is read from the "applicationID" property, with 1 when it is missing.
        return WebtopProperties.getWebtopProperties().getIntValue("applicationID", 1);
    }

    /**
     * Syncs the alliance between the registry and the property file: a non-empty registry value
     * wins, an empty pair defaults to "A1", and otherwise the file is kept.
     */
    public static void updateAllianceInfo() {
        log.info("**************updateAllianceInfo be called*************");

        String ALLIANCE_NONE = "";

        // All comparisons below ignore case; e.g. registry "B2" and file "A1" write "B2", registry
        // "" and file "" write "A1", registry "" and file "C3" keep "C3", and registry "a1" with
        // file "A1" keeps the file as is.
        WebtopProperties webtopProperties = WebtopProperties.getWebtopProperties();

        // 1. Gets registry's alliance name.
        String registryAlliance = UserCreatePanel.getAllianceIDFromRegistry(ALLIANCE_NONE);

        // 2. Gets the property file's alliance name
        String propertyFileAlliance = webtopProperties.getAlliance(ALLIANCE_NONE);

        // 3. Registry exists but is not equal to propertyfile --> Updates propertyfile with registry
        if (!registryAlliance.equalsIgnoreCase(ALLIANCE_NONE) && !registryAlliance.equalsIgnoreCase(propertyFileAlliance)) {

            webtopProperties.setAlliance(registryAlliance);

            // Only the two branches that change the alliance commit, so an unchanged value causes
            // no file write.
            webtopProperties.commitToFile();
        } // 4. Both of them are none --> Update with Internal Value : A1
        else if (propertyFileAlliance.equalsIgnoreCase(ALLIANCE_NONE)) {

            webtopProperties.setAlliance("A1");

            webtopProperties.commitToFile();
        } // 5. Other cases -> keeps the property file value
        else {
            return;
        }
    }

    /**
     * Wait for node registration to be completed.
     */
    private void waitForRegistration() {

        // Wait until the node is registered.
        boolean wasNodeRegistered = isNodeRegistered();
        // The first check is recorded so the properties can be reloaded at the end only when
        // registration happened while waiting.
        log.info(
                "WebtopClientApp.waitForRegistration wasNodeRegistered: "
                + wasNodeRegistered);

        // Checks once a second; each check reloads the property file, and an exit in progress ends
        // the wait even if the node is still unregistered.
        while ((!isNodeRegistered()) && (!isExitPending())) {
            ThreadUtil.snore(1000);
        }

        // If the node was not registered at first, reload the properties
        // to get the registered values.
        if (!wasNodeRegistered) {
            // The cast assumes the holder contains a WebtopProperties, which main guarantees by
            // storing one before this runs.
            try {
                ((WebtopProperties) PropertyInterfaceHolder.getPropertyInterface()).loadPropertyFile();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Returns true if the node has been registered, meaning it has a nodeID.
     *
     * @return True if registered, False otherwise
     */
    private boolean isNodeRegistered() {

        // If the reload fails the error is printed and the previously loaded values are used for
        // the check.
        try {
            // Reload the property file since the registration
            // application might have altered it
            WebtopProperties.getWebtopProperties().loadPropertyFile();
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // -1 is the default for a missing node ID, so a node ID stored as -1 also counts as
        // unregistered.
        final long currentNodeID = PropertyInterfaceHolder.
                getPropertyInterface().getNodeID(-1);

        // True if the node ID is set
        return currentNodeID != -1;
    }

    /**
     * Written by main as start-up progresses (10, then 60, then 70) and by
     * notifyCommunicationStatus (0 while disconnected); the class-qualified name lets this field
     * use a constant declared further down.
     */
    private static int startupState = WebtopClientApp.STARTUP_STATE_BEGINNING;

    public static int getStartupState() {
        return startupState;
    }

    /**
     * Stays -1 until main enters its start-up block and records the current time.
     */
    private static long startupTime = -1;

    public static long getStartupTime() {
        return startupTime;
    }

    private static final int STARTUP_STATE_BEGINNING = 10;
    private static final int STARTUP_STATE_INITIALIZING = 60;
    private static final int STARTUP_STATE_NORMAL = 70;

    /**
     * Only notifyCommunicationStatus sets this value, so 0 in startupState means the connection
     * was lost after start-up completed.
     */
    private static final int DISCONNECTTED = 0;

    /**
     * Registers the application (PriritiaLauncher) to be auto-started at Windows
     * login.
     */
    private static void addAutoStart() {

        // Make sure the launcher is in the auto-start:
        final String priritiaAutoStartKeyPath
                = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";
        // Reads the machine-wide Windows Run key; the launcher entry is written only when the
        // value is missing or empty, so an existing entry, even one pointing elsewhere, is kept.
        final String priritiaAutoStartKeyName = "PririTia";
        final String autoStartValue
                = WindowsRegistryNative.getRegistryStringMachine(
                        priritiaAutoStartKeyPath, priritiaAutoStartKeyName, "");

        if ((autoStartValue == null) || (autoStartValue.length() == 0)) {

            log.info("Registry: adding auto-start of PririTia");

            // The command line is the install directory, the launcher executable and the /p
            // argument.
            final String priritiaStr = AppRegistry.getInstallDirectoryStr()
                    + File.separatorChar + "PririTiaLauncher.exe /p";
            WindowsRegistryNative.setRegistryStringMachine(
                    priritiaAutoStartKeyPath, priritiaAutoStartKeyName,
                    priritiaStr);
        } else {
            log.info("Registry: auto-start of PririTia already added (no action taken)");
        }

        // Test if upgrade
        WebtopProperties webtopProperties = WebtopProperties.
                getWebtopProperties();
        // A flag of 1 means the transition was already handled; any other value sets it to 1,
        // commits, and shows the transition message once.
        int isNonTransitionInt = webtopProperties.
                getIntValue(keyNotTransitionRun, 0);

        boolean isNonTransitionRun = (isNonTransitionInt == 1);

        if (!isNonTransitionRun) {
            log.
                    info("WebtopClientApp.addAutoStart IS Transition");

            webtopProperties.setIntValue(keyNotTransitionRun, 1);
            webtopProperties.
                    commitToFile();

            showUpgradeTransitionMessage();
        } else {
            log.
                    info("WebtopClientApp.addAutoStart NOT Transition");
        }
    }

    /**
     * Shows the upgrade transition message in a new thread.
     */
    public static void showUpgradeTransitionMessage() {

        // The dialog runs on its own thread so the caller continues at once; style, strings and
        // images are set up in that thread before the dialog is shown.
        final Thread uiThread = new Thread() {
            public void run() {
                SVStyle.setupStyle();
                UIStrings.
                        setupStringTable();
                lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.
                        setupImageLoader();

                SVOptionPane.
                        showMessageDialog(null, UIStrings.STRING_UPDATE_TRANSITION_BODY,
                                UIStrings.STRING_UPDATE_TRANSITION_TITLE,
                                -1);
            }
        };

        uiThread.start();
    }

    /**
     * Do installation of the MFC update if need be.
     */
    private static void doMFCUpdate() {
        // Both names are relative, so they resolve against the process's working directory.
        final String mfcUpdateFileName = "vcredist_x86.exe";
        final String mfcUpdateFileName2 = "tempMFC.exe";

        final File mfcUpdateFile = new File(mfcUpdateFileName);
        final File mfcUpdateFile2 = new File(mfcUpdateFileName2);

        // A leftover renamed installer means a previous run already launched it; that file is
        // removed and the method returns, so no installer runs on this start even if a new one is
        // present.
        if (mfcUpdateFile2.exists()) {
            // Try to delete the leftover file from an earlier run
            FileUtil.
                    deleteWithRetry(mfcUpdateFile2, 5, 2000, true);
            return;
        }

        // Without the installer there is nothing to do; this is the usual case after the first
        // run.
        if (!mfcUpdateFile.exists()) {
            // No installer present
            return;
        }

        // Renaming before running means the installer under its original name is consumed, so it
        // runs at most once per copy; if the rename fails nothing runs.
        final boolean success = mfcUpdateFile.
                renameTo(mfcUpdateFile2);
        if (!success) {
            return;
        }

        try {
            // Runtime.exec only launches the process, so "Done" is logged once it has started, not
            // after the installer finishes.
            log.info("MFC Update Starting");
            // Run the installer
            Runtime.getRuntime().
                    exec(mfcUpdateFileName2);
            log.info("MFC Update Done");
        } catch (Throwable exception) {
            log.info("MFC Update Exception: " + exception);
        }

        // Try to delete that file right away
        FileUtil.
                deleteWithRetry(mfcUpdateFile2, 5, 2000, true);
    }

    /**
     * Re-install the PririTia-wrapper service if it has not been updated yet.
     *
     */
    public static void checkAndUpdateWrapperService() {

        // The batch file is launched through cmd.exe start with its working directory set to the
        // install directory.
        final String rootDir = (AppRegistry.
                getInstallDirectoryStr() + File.separatorChar);

        String callStr
                = "cmd.exe /C start /D\"" + rootDir + "\" reinstallService.bat";

        // Retrieves properties for wrapper installation
        String installWrapperStr = "";
        // Reads through PropertyInterfaceHolder, so main must store the properties there before
        // calling this method.
        final PropertyInterface propertiesForWrapperServiceInstall = PropertyInterfaceHolder.
                getPropertyInterface();

        if (propertiesForWrapperServiceInstall == null) {
            System.out.println("propertiesForWrapperServiceInstall.<init> ERROR Null properties");
        }

        if (PropertyInterfaceHolder.getPropertyInterface().getStringValue("wrapperServiceInstalled", "notUpdated") == null) {
            installWrapperStr = "VersionUpdateManager.WRAPPER_SERVICE_NOT_UPDATED";
        } else {
            installWrapperStr = propertiesForWrapperServiceInstall.getStringValue("wrapperServiceInstalled", "notUpdated");
        }

        // "updatedFrom36to40" and "installed40" return early; "notUpdated" (the default when the
        // key is missing) and any other value go on to run the batch file.
        System.out.println("installWrapperStr: " + installWrapperStr);

        // If the service was not installed after updated
        if (installWrapperStr.equals("notUpdated")) {
            // Not updated yet: reinstall and write 'updatedFrom36to40' on property
        } else if (installWrapperStr.equals("updatedFrom36to40") || installWrapperStr.equals("installed40")) {
            // Already installed
            return;
        }

        // Runs reinstallService.bat from the install directory
        lorlelin.util.j.CommandRunner.
                runFromCurrentDirectory(callStr);

        System.out.println("VersionUpdateManager: runBatchFile: executeSystem: " + callStr);

        // Recording "updatedFrom36to40" after the run makes later starts take the early return, so
        // the reinstall happens once.
        propertiesForWrapperServiceInstall.setStringValue("wrapperServiceInstalled", "updatedFrom36to40");
        propertiesForWrapperServiceInstall.commit();
    }

    /**
     * Main startup method.
     *
     * @param args Command line args to pass to wrapper
     */
    public static void main(String[] args) {

        // Runs before anything else, including the start-up log line and the pause check.
        doMFCUpdate();

        log.info(
                "WebtopClientApp.main starting PririTia's device-side java application.");

        // While the marker file exists, start-up waits in 10-second steps; removing the file lets
        // it continue.
        while (new File("c:\\pausemionet2.txt").exists()) {
            log.info("Pausing for 10 seconds");
            ThreadUtil.snore(10 * 1000);
        }
        log.info("Pausing done");

        try {
            // Everything from here on is inside one try block: any exception is printed and the
            // remaining steps are skipped, leaving startupState at the last value reached.
            startupTime = System.currentTimeMillis();
            startupState = STARTUP_STATE_BEGINNING;

            // Directory information is set up first because the cache, install and log paths used
            // later are all derived from AppRegistry.
            AppRegistry.
                    initializeDirectoryInfo();

            // Load the native libraries
            AddressTranslator.
                    loadLibrary();
            ChangeNotifyNative.
                    loadLibrary();
            NativeVideoEncoder.
                    loadLibrary();
            Detector.
                    loadLibrary();
            lorlelin.util.compression.difference.FileDifference.
                    loadLibrary();

            ProxySettingsNative.
                    init();

            lorlelin.ui.support.TrayIcon.
                    loadLibrary();
            WebCam.
                    loadLibrary();
            WindowsRegistryNative.
                    loadLibrary();

            lorlelin.webTop.device.fastDesktop.a.WindowSource.
                    loadLibrary();

            WindowsUtil2005.
                    loadLibrary();
            WindowsUtil.
                    loadLibrary();

            // Marks the process as running as an application, both as a system property and in the
            // client utilities.
            System.
                    setProperty("RunningAs", "application");

            lorlelin.communication.client.ClientUtilities.setIsApplication(true);

            WebtopProperties webtopProperties = WebtopProperties.
                    getWebtopProperties();

            // Must come before checkAndUpdateWrapperService, which reads its properties through
            // PropertyInterfaceHolder.
            PropertyInterfaceHolder.
                    setPropertyInterface(webtopProperties);

            // Check if PririTiaWrapper Service is installed
            checkAndUpdateWrapperService();
            
            // Logging is configured from the same property file, plus a separate log category
            // written under the install directory.
            Log.
                    initProperties(webtopProperties.getPropertyFile());
            Log.
                    initLogCategory("DISKMOUNT",
                            AppRegistry.getInstallDirectoryStr(), "DiskMount_Device_JVM");

            // The singleton is created here and passed to AppRegistry and to the wrapper; later
            // steps use it through the static field.
            WebtopClientApp params = WebtopClientApp.getWebtopClientApp();

            AppRegistry.
                    setTopLevelClass(params);

            // The alliance is synchronized before the wrapper starts, so getInitialAlliance
            // already sees the result.
            updateAllianceInfo();
            // The wrapper calls back into start, which opens the action server and returns null.
            WrapperManager.start(params, args);

            // If this is not a non-transition run, ask for the update and exit
            boolean isNonTransitionRun
                    = (webtopProperties.getIntValue(keyNotTransitionRun, 0) == 1);

            // When the flag is not 1, the user is shown an update dialog whose link opens the
            // product site, and the process then stops here.
            if (!isNonTransitionRun) {

                final HyperlinkListener hyperLinkListener = new HyperlinkListener() {
                    public void hyperlinkUpdate(
                            HyperlinkEvent inData) {
                        if (inData.
                                getEventType()
                                == HyperlinkEvent.EventType.ACTIVATED) {
                            MainUserApp.
                                    openURLStatic("http://www.product.example", true);
                        }
                    }
                };

                SVStyle.setupStyle();
                UIStrings.
                        setupStringTable();
                lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.
                        setupImageLoader();

                SVOptionPane.
                        showMessageDialog(null,
                                UIStrings.
                                getString(UIStrings.STRING_UPDATE_PRIRITIA_2_5),
                                UIStrings.
                                STRING_UPDATE_PRIRITIA_2_5_TITLE,
                                0, hyperLinkListener);

                // Signal that we are exiting
                exitingDueToOldCode = true;

                WrapperManager.
                        signalStopped(1);

                System.
                        exit(0);
            }

            // Every step below runs only when the non-transition flag is already 1.
            addAutoStart();

            // Inter-process communication router
            ipcRouter =
                    new IPCRouter();

            // Announces that a client may now start; doProgramExit clears the same flag on
            // shutdown.
            WindowsUtil2005.
                    setServiceReadyForClientToStart(true);

            // The call creates the device app communicator now, which doProgramExit later uses to
            // announce the stop and wait for the client.
            lorlelin.webTop.client.apps.main.DeviceAppCommunicator.getSingleton();

            NetworkAddressTranslator.
                    startServer();

            lorlelin.webTop.client.autoUpdate.WindowsUpdateManager.
                    cleanAfterUpdate();
            // Update checking is scheduled with 3 * 60 * 1000, which evaluates to 180000.
            lorlelin.webTop.client.autoUpdate.WindowsUpdateManager.getSingleton().
                    scheduleUpdateChecking(3 * 60 * 1000);

            // The restart flag is cleared and committed so a later normal start does not see it.
            if (webtopProperties.
                    isDoingRegistrationRestart()) {
                log.
                        info("isDoingRegistrationRestart");

                // Clears the "doing registration restart" flag:
                webtopProperties.
                        setDoingRegistrationRestart(false);
                webtopProperties.
                        commitToFile();
            }

            lorlelin.webTop.client.autoUpdate.WindowsUpdateManager.getSingleton();

            // Wait for registration of the device
            webtopClientApp.waitForRegistration();
            // An exit requested while waiting for registration ends main here, skipping all
            // network set-up.
            if (webtopClientApp.isExitPending()) {
                // Must quit now
                return;
            }

            startupState = STARTUP_STATE_INITIALIZING;

            log.info("***** Checking Network Connectivity with URL : " + webtopProperties.getSecurityServerURL());
            // Polls the security server URL once a second with no upper bound; start-up cannot go
            // on until it answers, and each failed attempt is logged.
            while (!CommunicationUtility.isWebserverAvailable(webtopProperties.getSecurityServerURL())) {
                log.info("System is not connected to Network");

                try {
                    Thread.sleep(1000);
                } catch (Exception e1) {
                }
            }

            // Uses the node ID and auth code that registration stored in the properties.
            AuthorizationUtil.getAuthorizationAgent(webtopProperties.getNodeID(-1), webtopProperties.getAuthCode(-1));

            // Tells the server that this device is now online.
            lorlelin.webTop.client.a.ActionLogger.getSingleton().
                    addActionEvent(20, 20, 1L);

            // Started only after connectivity is confirmed; doProgramExit stops it.
            NetworkAddressTranslator.
                    startTranslator();

            // Communication is initialized before updateAuthorization, which relies on the
            // communication factory and registers participants.
            initializeCommunication();

            // Starts file system module
            FileSystemDevice.
                    startUp();

            // Need to set what is ignored... cannot ignore application path, since this includes the
            // keyword file path
            lorlelin.util.changeNotify.ChangeNotify.getChangeNotify().
                    setIgnorePath(AppRegistry.
                            getInstallDirectoryStr().
                            substring(3));

            // Authorizes the node and publishes its participant, then opens handlers for the
            // devices already in the root node.
            webtopClientApp.updateAuthorization();
            updateDevices();

            // The connection listener is added last, so notifyCommunicationStatus only runs once
            // the initial devices exist.
            CommunicationInitializer.addConnectionStatusChangeListener(webtopClientApp);

            // Only a start-up that reaches this line ends with startupState 70.
            startupState = STARTUP_STATE_NORMAL;

        } catch (Exception exception) {
            // Failures are printed only; main then returns and the process keeps whatever was
            // already started.
            exception.printStackTrace();
        }
    }
    private long firstConnectionTime = -1;

    public long getFirstConnectionTime() {
        return firstConnectionTime;
    }

    /**
     * Status 3 marks the connection as lost; a later status 1 while still marked lost re-registers
     * everything and sets the state back to normal.
     */
    public synchronized void notifyCommunicationStatus(int communicationStatus) {

        if (communicationStatus == 3) {
            startupState = DISCONNECTTED;
        }

        // Re-register everything once the connection is back
        if ((startupState == DISCONNECTTED) && (communicationStatus == 1)) {
            // The state returns to normal even if re-registration throws, so the same loss is not
            // retried on the next status 1.
            try {
                reRegistDevices();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            startupState = STARTUP_STATE_NORMAL;
        }
    }

    /**
     * Re-registers the node participant and a new participant for each known device; handlers are
     * not reopened, only their participants are recreated.
     */
    public static synchronized void reRegistDevices() throws Exception {

        // This is the participant stored by updateAuthorization; reRegistDevices therefore depends
        // on updateAuthorization having run first.
        LocalParticipant nodeParticipant = AuthenticationInfo.getAuthenticatedLocalParticipant();
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(nodeParticipant);

        // With no devices in the map only the node participant is registered.
        if (alreadyRegisteredDevices.keySet()!=null && alreadyRegisteredDevices.keySet().size() > 0) {

            List localParticipants = new ArrayList(alreadyRegisteredDevices.keySet().size());
            Iterator it = alreadyRegisteredDevices.keySet().iterator();
            while (it.hasNext()) {

                Long deviceItemId = (Long) it.next();
                Object device = alreadyRegisteredDevices.get(deviceItemId);
                // Video and desktop devices get a participant named from the generated device
                // participant ID, with an empty authentication.
                if (device instanceof lorlelin.webTop.device.video.VideoDevice) {
                    ParticipantId particpantId = CommunicationUtility.generateDeviceParticipantId(deviceItemId);
                    LocalParticipant participantsCamera = CommunicationFactory.getSingleton().createLocalParticipant(particpantId.getName(),
                            new Authentication());
                    localParticipants.add(participantsCamera);

                } else if (device instanceof lorlelin.webTop.device.fastDesktop.a.DesktopDevice) {
                    ParticipantId particpantId = CommunicationUtility.generateDeviceParticipantId(deviceItemId);
                    LocalParticipant localParticipant = CommunicationFactory.getSingleton().createLocalParticipant(particpantId.getName(),
                            new Authentication());
                    localParticipants.add(localParticipant);
                } else if (device instanceof FileSystemDevice) {

                    // File system participants are looked up by name through ParticipantSessions,
                    // using a device item that carries only the ID.
                    ClientDeviceItem deviceItem = new ClientDeviceItem();
                    deviceItem.setDeviceItemId(deviceItemId);
                    String participantName = com.priritia.fileSystem.integration.ParticipantSessions.getParticipant(deviceItem);

                    LocalParticipant deviceParticipant = CommunicationFactory.getSingleton().createLocalParticipant(participantName,
                            new Authentication());

                    localParticipants.add(deviceParticipant);
                }
            }

            // All device participants are registered in one batch, matching how updateDevices
            // registers them.
            CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipants(localParticipants);
        }
    }

}
