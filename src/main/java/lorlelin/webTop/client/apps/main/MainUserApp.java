/*
 * Starts and runs the user-side desktop client and handles its tray, login, logout and exit flows
 * through one shared instance. main optionally sends standard output to rotating log files, then
 * getSingleton builds the instance: the constructor waits for the native service and starts the
 * communication stack, and initialize runs the rest of start-up in a fixed order. That order is
 * duplicate-instance check, native libraries, property file, proxy, file-system stack,
 * registration, tray icon, auto-login, then the intro frame or the login or home UI. After
 * start-up, tray events, authentication changes and connection-status callbacks drive login,
 * management, logout and exit. These paths share static state such as startupState,
 * m_isAutoLoginEnabled and unMountedDrives. userProperties must be loaded before any accessor that
 * dereferences it directly.
 */
package lorlelin.webTop.client.apps.main;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationRequest;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.client.NodeUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.routing.CommunicationStatusListener;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.StopWatch;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.apache.log4j.PropertyConfigurator;

import lorlelin.nativeCode.WindowsRegistryNative;
import lorlelin.nativeCode.WindowsUtil;
import lorlelin.nativeCode.WindowsUtil2005;
import lorlelin.util.ThreadUtil;
import lorlelin.util.LogLinePrintStream;
import lorlelin.util.UrlOpenerThread;
import lorlelin.webTop.client.NetworkAddressTranslator;
import lorlelin.webTop.client.apps.WebtopClientApp;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.UserApp;
import lorlelin.webTop.client.PropertyInterfaceHolder;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.client.gui.panel.WDPremiumFeaturesFrame;
import lorlelin.webTop.client.gui.panel.AuthenticationCallback;
import lorlelin.webTop.client.gui3.TXHomeFrame;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVNonConstantString;
import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVOptionPane;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.PropertyInterface;
import lorlelin.webTop.client.AuthenticationInfo;
import lorlelin.webTop.device.disksharing.DiskNameTracker;
import lorlelin.webTop.device.disksharing.ShareNameTracker;

/*
 * Main class of the user-side application.
 */
public class MainUserApp implements CommunicationStatusListener, lorlelin.ui.support.TrayIconListener, UserApp, lorlelin.webTop.client.AuthenticationListener, AuthenticationCallback, PropertyInterface {
    private static Logger log = LoggerFactory.getLogger( MainUserApp.class );

    /**
     * Set under the class lock in getSingleton; initialize then runs outside the lock, only on the
     * call that created the instance.
     */
    private static MainUserApp singleton = null;

    /**
     * Replaced on every successful authentication and used to fetch and report parameters from the
     * security server.
     */
    private lorlelin.webTop.client.apps.portable.AppletParameters parameterFetcher;
    /**
     * Loaded lazily by getUserProperties, which initialize calls early. Accessors such as
     * getSecurityServerURL and getIntValue dereference it directly, so they rely on that call
     * having happened first.
     */
    private lorlelin.webTop.client.ClientPropertyFile userProperties;

    /**
     * Set before any frame is shown, so only the first call to showBonusFeaturesFrame in the
     * process does any work, even when that call shows nothing.
     */
    private static boolean bonusFeaturesShownOnceAlready = false;

    /**
     * Set by manageRegistration when doUpdates returns 2; initialize exits with status 0 as soon
     * as it sees it.
     */
    private static boolean isExitDueToUpgrade = false;

    // True if the user had a security server URL chosen (meaning either the
    // user manually entered a username or the default username used was
    // successfully authenticated).
    private static boolean m_isAutoLoginEnabled = false;

    /**
     * Set by doProgramExit after its unmount wait, so the doLogout that follows does not call
     * stopMounting a second time.
     */
    private static boolean unMountedDrives = false;

    /**
     * Becomes true near the end of a successful authentication; until then doManage returns
     * without showing anything.
     */
    private boolean loginUIisShow = false;

    /**
     * Set by stop and cleared only by tray menu item 10. While set, authenticationInfoChanged
     * returns before the post-login checks, popup and UI.
     */
    private boolean loginProcessBeStop = false;

    /**
     * Login panel most recently created by doLogin; stop closes it through disposeUI.
     */
    private lorlelin.webTop.client.apps.portable.PortableLoginPanel auth = null;

    /**
     * Authentication frame found by doLogin; brought to front instead of creating a new panel, and
     * closed by stop.
     */
    private lorlelin.webTop.client.gui.panel.AuthenticationFrame currentAuthFrame = null;

    /**
     * Frame polled by showBonusFeaturesFrame until it is no longer displayable; also closed by
     * stop.
     */
    private static WDPremiumFeaturesFrame wDPremiumFeaturesFrame = null;

    // true when PririTia is in the process of exiting, is not exited.
    private boolean exitPending = false;

    // Used for catching any programs that might attempt to run a 32-bit Webtop
    // Client on a 64-bit machine.

    private final String processorKeyPath = "HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0\\";
    /**
     * Registry value read under processorKeyPath by doLogin to decide whether the machine has a
     * 64-bit processor.
     */
    private final String processorkeyName = "Identifier";
    /**
     * Passed as the default value of the registry lookup, so a missing value counts as a
     * non-64-bit processor.
     */
    private final String processordefValue = "x86";
    /**
     * doLogin treats the processor as 64-bit only when this substring is found at an index above
     * 0. An identifier that begins with "64" gives index 0 and is not counted.
     */
    private final String check64bit = "64";
    /**
     * On a 64-bit processor, any application ID other than this one makes doLogin show an error,
     * stop the service and exit.
     */
    private final int applicationIDfor64bit = 6;

    /**
     * Built on the first call to getLogFileName from the user directory and cached for the rest of
     * the process.
     */
    private static String userLogPrefix = null;

    private static String userLogPostfix = ".txt";

    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes; manageLogging rotates the current log only once the file
     * is strictly longer than this.
     */
    private static int MAX_LOG_LENGTH = 4 * 1024 * 1024;// 4MB

    // the number of log files to maintain
    private final static int logCount = 4;

    /**
     * Stream of the current log file, opened in append mode by setCustomOutputStreams and closed
     * by setDefaultOutputStreams before each rotation.
     */
    private static FileOutputStream fileOutputStream;

    /**
     * System.out as it was before redirection; setDefaultOutputStreams restores it to both
     * standard output and standard error.
     */
    private static PrintStream defaultPrintStream;

    /**
     * Only true between a successful setCustomOutputStreams and the next setDefaultOutputStreams.
     * manageLogging does nothing while it is false, so developer builds never rotate logs.
     */
    private static boolean isUsingCustomOutputStreams = false;

    /**
     * Non-null only while manageRegistration is running the registration wizard.
     */
    private static lorlelin.webTop.client.gui3.registrationWizard.WizardManager wizardManager = null;

    /**
     * Created by initialize when the intro screen is not hidden; stop closes it.
     */
    lorlelin.webTop.client.gui.panel.IntroFrame introInfoFrame = null;

    /**
     * Re-entry guard for isStopVerified. A second stop request made while the confirmation dialog
     * is open is answered with false at once.
     */
    static boolean stopVerificationBeingDisplayed = false;

    // Key for the user properties
    private static final String defaultUsernameKey = "defaultUsername";

    /**
     * Runs under the singleton lock. It blocks, polling every 100 ms with no limit, until
     * WindowsUtil2005 reports the service ready (where its library loads), and only then starts
     * the communication stack.
     */
    private MainUserApp() {
        // The wait below is gated on the load result. If the native library does not load,
        // start-up continues at once; otherwise it polls every 100 ms with no time limit.
        boolean isLibraryLoaded = WindowsUtil2005.loadLibrary();
        while (isLibraryLoaded && !WindowsUtil2005.getServiceReadyForClientToStart()) {
            ThreadUtil.snore(100);
        }
        
        lorlelin.webTop.device.fastDesktop.a.WindowSource.loadLibrary();
              
        // Start the communication stack
        Map properties = new HashMap();
        // The only property handed to CommunicationInitializer.start.
        properties.put("routingAgentIdFileName", "UserSideRoutingAgentID.txt");

        // Times the communication start-up. doLogout later prints and clears
        // StopWatch.performanceSummary.
        StopWatch stopWatch = new StopWatch("Communication Initialization");
        stopWatch.begin();
        CommunicationInitializer.start(properties);
        stopWatch.end();
    }

    /**
     * Also set by doAutoLogin. doProgramExit reads it to decide whether logout keeps the saved
     * account.
     */
    public static void setAutoLoginEnabled(boolean isAutoLoginEnabled) {
        m_isAutoLoginEnabled = isAutoLoginEnabled;
    }

    public static boolean isAutoLoginEnabled() {
        return m_isAutoLoginEnabled;
    }

    /**
     * Reads the node ID (passing -1), the root node name and the owner name from the communicator
     * and logs them. id only labels the log line.
     */
    public static void doCommunicationsTest(int id) {
        long nodeID = UserAppCommunicator.getSingleton().getNodeID(-1);
        String nodeName = UserAppCommunicator.getSingleton().getRootNodeName();
        String ownerName = UserAppCommunicator.getSingleton().getRootNodeOwnerFullName();

        log
                .info("MainUserApp.CommunicationsTest with server\r\n" + "    test#: " + id + " nodeID: "
                        + nodeID + " nodeName: " + nodeName + " ownerName: " + ownerName);
    }

    /**
     * Passes dt as both timing arguments of the timer job; every run logs a test numbered 4242.
     */
    public static void doRepeatedCommunicationsTests(final int dt) {

        Runnable tickJob = new Runnable() {
            public void run() {
                doCommunicationsTest(4242);
            }
        };

        lorlelin.util.thread.TimerScheduler.getSingleton().addTimerJob(tickJob, dt, dt);
    }

    private void initialize() {
        // Makes sure the user directory exists before the property file and log files are created
        // in it.
        createUserDirectory();

        // Initialize the communication stack
        lorlelin.util.thread.TimerScheduler.getSingleton();
        WindowsUtil2005.loadLibrary();
        log.info("SLEEPING");
        log.info("DONE SLEEPING");
        
        // A temporary communicator is used only for the duplicate check. It is then destroyed so
        // the getSingleton call further down builds a normal one.
        UserAppCommunicator.setTemporary(true);


        // When another user app is already running, the process exits with status 0 before any
        // native setup or UI.
        boolean IsDuplicate = UserAppCommunicator.getSingleton().doesDuplicateUserAppExist(false);
        log.info("MainUserApp.initialize IsDuplicate: " + IsDuplicate);
        if (IsDuplicate) {
            System.exit(0);
        }

        // The temporary flag must be cleared before the singleton is destroyed, or the rebuilt
        // communicator would be temporary as well.
        UserAppCommunicator.setTemporary(false);
        UserAppCommunicator.destroySingleton();

        // Test communications
        for (int i = 0; i < 0; i++) {
            doCommunicationsTest(100 + i);
            ThreadUtil.snore(1000);
        }

        // Test communications
        for (int i = 0; i < 0; i++) {
            doCommunicationsTest(200 + i);
            ThreadUtil.snore(1000);
        }

        UserAppCommunicator.getSingleton();
        
        WindowsUtil.loadLibrary();
        
        WindowsRegistryNative.loadLibrary();

        // AppRegistry receives this instance and the user directory before
        // initializeDirectoryInfo, which runs after both are set.
        AppRegistry.setTopLevelClass(this);
        AppRegistry.setUserDirectoryStr(getUserDirectory());
        AppRegistry.initializeDirectoryInfo();

        log.info("ALLIANCE: " + AppRegistry.getAlliance());
        WebtopClientApp.updateAllianceInfo();

        // Loads the property file into userProperties. getSecurityServerURL below depends on it,
        // and so does every later getIntValue call through PropertyInterfaceHolder.
        getUserProperties();
        
        PropertyInterfaceHolder.setPropertyInterface(this);

                
        // Registering as a listener routes later authentication changes to
        // authenticationInfoChanged.
        AuthenticationInfo.setServerUrl(getSecurityServerURL());
        AuthenticationInfo.addAuthenticationListener(this);
        UserAppCommunicator.getSingleton();


        // Delete the file system cached data 
        deleteFileSystemCache(); 
        // Polls once a second, with no time limit, for as long as the update manager reports an
        // update ready.
        while (lorlelin.webTop.client.autoUpdate.UpdateManager.isUpdateReady()) {
            ThreadUtil.snore(1000);
            log.info("Waiting for service to finish with update.");
        }
        
        UserPreferences.transitionUserProperties();
        
        log.info("Proxy Settings Started...");
        // Proxy settings are derived from the security server URL held in the user properties.
        lorlelin.communication.client.b.ProxyConfiguration.setAllProxySettings(getUserProperties()
                .getSecurityServerURL());
        log.info("Proxy Settings Done");

        try {
            // Only the value 1 for "noCache" turns caching and read-ahead off before startUp; a
            // missing key reads as 0 and leaves the flag unchanged.
            if (PropertyInterfaceHolder.getPropertyInterface().getIntValue(
                    "noCache", 0) == 1) {
                    com.priritia.fileSystem.integration.FileSystemUserStack.enableCachingAndReadAhead = false;
            }

            StopWatch stopWatch = new StopWatch("FileSystemUserStack ~ startUp()");
            stopWatch.begin();
            
            com.priritia.fileSystem.integration.FileSystemUserStack.startUp();

            
        
            stopWatch.end();
        } catch (Exception ex) {
            // A failure in the file-system start-up is only printed; initialize carries on with
            // registration and UI.
            ex.printStackTrace();
        }
        // From here on, connection-status changes reach notifyCommunicationStatus.
        CommunicationInitializer.addConnectionStatusChangeListener(this);

        // Test communications
        doCommunicationsTest(800);

        // Styles, strings and images must be loaded before the registration dialogs below can be
        // shown.
        setupResources();

        // --------- Check for Registration -----------------------
        if (!isRegistered()) {
        	// The wizard's return value is not used; registration is checked again after the
        	// upgrade test.
        	manageRegistration();
        	
        	//-----------------------------\\
            // The Wizard cleanly exited rather than terminating, so just exit.
        	if(isExitDueToUpgrade) {
        		System.exit(0);
        	}
        	//-----------------------------\\
        	
            if (!isRegistered()) {
                // Still unregistered after the wizard: show the failure dialog, trigger the
                // service stop and exit with status 0.
                SVOptionPane.showMessageDialog(
                            null, lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_REGISTRATION_FAILED_MESSAGE,
                            lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_REGISTRATION_FAILED_TITLE,
                            0);
               
                UserAppCommunicator.getSingleton().triggerPririTiaStop(0);
                System.exit(0);
            }
        }

       // The registry value counts as shown only when it equals "Y", ignoring case; a missing
       // value defaults to "N".
       boolean hasRebootInfoBeenShown = WindowsRegistryNative.getRegistryStringMachine("software\\senvid\\",
                "hasRebootInfoBeenShown", "N").equalsIgnoreCase("Y");
        
       boolean isNATHealthy = UserAppCommunicator.getSingleton().isNATHealthy(true);
       // The driver error is shown only when all three hold: NAT is unhealthy, the reboot info has
       // been shown, and WAN access is healthy.
       if (!isNATHealthy && hasRebootInfoBeenShown && lorlelin.webTop.client.apps.nas.a.NASDeviceRegistrationLogic.isWANAccessHealthy()) {
    	   NetworkAddressTranslator.showDriverErrorMessage();   
       }
    
       // Stop when the reboot info has not been shown yet
       if (!hasRebootInfoBeenShown) {
    	   // Any value other than "Y" stops the service and exits here, before the tray icon or
    	   // any login.
    	   UserAppCommunicator.getSingleton().triggerPririTiaStop(0);
    	   System.exit(0);
       }

        // ----- GUI ---------
        addTrayIcon();

        // Share names are tracked relative to the user directory.
        ShareNameTracker.setRootDir(getUserDirectory());

        // The result is not used; authentication state is read again just below.
        doAutoLogin();

        // ----- Show the Intro Frame or Login Frame ---------
        if (userProperties.getHideIntroScreen()) {
            // With the intro hidden, the outcome of auto-login decides between the manual login
            // panel and the home UI.
            if (!AuthenticationInfo.getIsAuthenticated()) {
                // The authentication was not performed. Let the user
                // explicitly
                // authenticate.

                log.info("WebtopClientApp: manual login");

                doLogin();
            } else {
                // Automatic authentication session was successful.

                log.info("WebtopClientApp: hiding intro and already logged in");

                startUI();
            }
        } else {
            log.info("WebtopClientApp: showing intro frame");

            // In this branch initialize calls neither doLogin nor startUI.
            this.introInfoFrame = lorlelin.webTop.client.gui.panel.IntroFrame
                    .createAndShow();
            int sessionID = WindowsUtil2005.getUserSessionID();

            log.info("Windows SessionID: " + sessionID);
        }

        // Started last; the thread it creates loops forever.
        startLoggingManager();

    }

    public static void startLoggingManager() {
        // Never ends: sleeps 60 seconds, then calls manageLogging, so rotation is checked about
        // once a minute.
        Thread loggingThread = new Thread("Logging Manager") {
            public void run() {
                while (true) {
                    ThreadUtil.snore(60000);
                    manageLogging();
                }
            }
        };
        loggingThread.start();
    }

    /**
     * n = 0 gives no number, so the result is "UserLog.txt"; n = 2 gives "UserLog2.txt". All names
     * sit in the user directory.
     */
    public static String getLogFileName(int n) {
        if (userLogPrefix == null) {
            userLogPrefix = getUserDirectory() + File.separatorChar + "UserLog";
        }

        String nString = "";
        if (n > 0)
            nString = ("" + n);
        return (userLogPrefix + nString + userLogPostfix);
    }

    /**
     * Assumes setCustomOutputStreams has already stored both fields. Any failure, including a call
     * before that, is caught and printed.
     */
    public static void setDefaultOutputStreams() {
        // RESET Output Streams
        try {
            // RESET Standard Output Streams
            System.setOut(MainUserApp.defaultPrintStream);
            // Standard error also goes back to the saved System.out, because only that stream was
            // recorded.
            System.setErr(MainUserApp.defaultPrintStream);

            // CLOSE old log.
            MainUserApp.fileOutputStream.flush();
            MainUserApp.fileOutputStream.close();

            // manageLogging stays idle until setCustomOutputStreams succeeds again.
            MainUserApp.isUsingCustomOutputStreams = false;
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
    }

    public static void setCustomOutputStreams() {
        // REDIRECT the contents of System.out and System.err to files.
        try {
            // Append mode keeps the existing UserLog.txt content across restarts and rotations.
            MainUserApp.fileOutputStream = new FileOutputStream(getLogFileName(0),
                    true);

            // Write standard and error output to the log file.
            PrintStream printStream = new LogLinePrintStream(MainUserApp.fileOutputStream);

            // Note old value and reset

            MainUserApp.defaultPrintStream = System.out;
            // Standard output and standard error share one LogLinePrintStream on the same file.
            System.setOut(printStream);
            System.setErr(printStream);

            // Reloads the log4j configuration from log4j.properties found by the thread's context
            // class loader.
            URL log4jPropertiesFile = Thread.currentThread()
                    .getContextClassLoader().getResource("log4j.properties");
            PropertyConfigurator.configure(log4jPropertiesFile);
            
            // Only reached when every step above succeeded; a failure leaves the flag false, so no
            // rotation takes place.
            MainUserApp.isUsingCustomOutputStreams = true;
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
    }

    /**
     * With logCount 4 and UserLog.txt over the limit, the loop runs n = 3, 2, 1. UserLog2 replaces
     * UserLog3, UserLog1 replaces UserLog2 and UserLog.txt becomes UserLog1; then a fresh
     * UserLog.txt is opened. Content older than three rotated files is lost.
     */
    public static void manageLogging() {
        if (!MainUserApp.isUsingCustomOutputStreams) {
            return;
        }
        try {
            log.info("LOGGING: checking " + getLogFileName(0));
            File file = new File(getLogFileName(0));
            // A missing file, or one of at most MAX_LOG_LENGTH bytes, leaves the streams
            // untouched.
            if ((file.exists()) && (file.length() > MainUserApp.MAX_LOG_LENGTH)) {
                // Flush out the old logger
                setDefaultOutputStreams();

                // Move the LogFiles
                for (int n = logCount - 1; n >= 1; n--) {
                    // Replace the older log file with the newer one
                    log.info("LOGGING: moving " + getLogFileName(n - 1)
                            + " => " + getLogFileName(n));
                    File source = new File(getLogFileName(n - 1));
                    File dest = new File(getLogFileName(n));
                    // File.renameTo may fail when the target exists, depending on the platform, so
                    // the target is deleted first.
                    dest.delete();
                    source.renameTo(dest);
                }
                
                // Redirection resumes into a new, empty UserLog.txt.
                setCustomOutputStreams();
            }

        } catch (Throwable exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Returns true at once when the properties are already loaded. The result of mkdirs is not
     * checked, so only an exception yields false.
     */
    public boolean createUserDirectory() {
        if (userProperties != null)
            return true;

        try {
            String userDirectoryStr = getUserDirectory();
            File userDirectoryFile = new File(userDirectoryStr);
            if (!userDirectoryFile.exists()) {
                userDirectoryFile.mkdirs();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // --------- Open UserProperties ------------
    public static lorlelin.webTop.client.ClientPropertyFile openUserProperties() {
        // The file is created with the default server URL and alliance when missing; the success
        // flag of that step is ignored.
        String userPropertyFileStr = getUserDirectory()
                + File.separator + "UserProperties.txt";
        File userPropertyFile = new File(userPropertyFileStr);
        if (!userPropertyFile.exists())
            initializeUserPropertyFile(userPropertyFile);

        lorlelin.webTop.client.ClientPropertyFile userProperties = new lorlelin.webTop.client.ClientPropertyFile(
                userPropertyFile);

        return userProperties;
    }

    public lorlelin.webTop.client.ClientPropertyFile getUserProperties() {
        if (userProperties == null)
            userProperties = openUserProperties();
        return userProperties;
    }

    /**
     * Checks to see if a default username is available and tries to
     * authenticate it.
     * @return boolean, true if already authenticated or if a default username
     * is found and the authentication was successful.
     */
    public boolean doAutoLogin() {
        // An existing authenticated session also counts as auto-login and sets the flag.
        if (AuthenticationInfo.getIsAuthenticated()) {
            m_isAutoLoginEnabled = true;
            return true;
        }
        
        // Tries the stored default credentials; the flag is set only when this succeeds.
        boolean isAuthenticated = AuthenticationInfo.authenticateDefault();

        log.info("Auto login isAuthenticated = " + isAuthenticated);
        
        if (isAuthenticated) {
            m_isAutoLoginEnabled = true;
        }


        return isAuthenticated;
    }

    private static boolean isRegistered() {
        // Asks the communicator on every call; nothing is cached here.
        return UserAppCommunicator.getSingleton().isNodeRegistered(false);
    }

    /**
     * Returns false if the network test fails or doUpdates returns 3. A return of 2 also sets
     * isExitDueToUpgrade; any other value goes on to the wizard, whose result is returned.
     */
    private boolean manageRegistration() {
        log.info("ManageRegistration: doNetworkClientTest");
        if (!lorlelin.webTop.client.gui3.registrationWizard.WizardManager
                .doNetworkClientTest())
            return false;

        log.info("ManageRegistration: doUpdates");
        int updateResult = lorlelin.webTop.client.gui3.registrationWizard.WizardManager.doUpdates();
        
        if (updateResult == 3) {
            return false;
        } else if (updateResult == 2) {
            isExitDueToUpgrade =  true;
            return false;
        }
        
        log.info("ManageRegistration: constructing");
        wizardManager = new lorlelin.webTop.client.gui3.registrationWizard.WizardManager();

        log.info("ManageRegistration: doWizard");
        boolean isSuccessfullyRegisterd = wizardManager.doWizard(this);
        // Cleared once the wizard returns, so the field is non-null only while doWizard runs.
        wizardManager = null;
        return isSuccessfullyRegisterd;
    }

    public static boolean initializeUserPropertyFile(File userPropertyFile) {
        // "A1" is passed as the fallback alliance to the global webtop properties.
        String allianceID = lorlelin.webTop.client.WebtopProperties.getWebtopProperties().getAlliance(
                "A1");

        String securityServerURL = lorlelin.webTop.client.WebtopProperties.getWebtopProperties()
                .getSecurityServerURL();

        FileOutputStream fos = null;
        PrintWriter pw = null;
        try {
            //----------------------
            fos = new FileOutputStream(userPropertyFile);
            pw = new PrintWriter(fos);
            pw.println("## UserProperty File");
            pw.println();
            // Writes a comment header plus the ssUrl and alliance keys; the file is overwritten if
            // it exists.
            pw.println("ssUrl = " + securityServerURL);
            pw.println("alliance = " + allianceID);
            pw.println();
            pw.flush();
            //----------------------
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (pw != null) {
                    pw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * getSystemProperty
     * Reads an environment variable through the Windows shell.
     * 
     * @param propertyName
     * @return the value, or null if it could not be read
     */
    public static String getSystemProperty(String propertyName) {
        // Runs "cmd /c set NAME" and returns the first output line after its first '='. Any
        // failure, including no output line at all, returns null.
        BufferedReader br = null;
        try {
            Process p = Runtime.getRuntime().exec("cmd /c set " + propertyName);
            br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line  = br.readLine();
            return line.substring(line.indexOf('=') + 1);

        } catch (Exception e) {
            return null;
        } finally {
            if (null != br)
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * getUserDirectory
     * The PririTia folder in the user's application data directory.
     * 
     * @return
     */
    public static String getUserDirectory() {
        // Spawns a shell on every call; the returned path is APPDATA plus the application folder
        // name.
        String userProfile = getSystemProperty("APPDATA");
        return userProfile + File.separator + "PririTia";        
    }

    public static MainUserApp getSingleton() {
        // Only the call that builds the instance leaves this block with initialize still to run;
        // every later call returns inside the lock. A concurrent caller can therefore receive the
        // instance while initialize is still running.
        synchronized (MainUserApp.class) {
            if (singleton != null) {
                return singleton;
            }
            singleton = new MainUserApp();
            // AppRegistry learns of the instance before initialize runs.
            AppRegistry.setTheApp( singleton );
        }

        singleton.initialize();
        return singleton;
    }

    /**
     * Main method
     */
    public static void main(String[] args) {
        // Developer builds keep console output; every other build logs to the rotating files.
        if (!AppRegistry.isDeveloperBuild()) {
            setCustomOutputStreams();
        }
        
        // getSingleton runs the whole start-up. The main thread then sleeps in 20-second steps
        // forever, and the process ends only through System.exit.
        AppRegistry.setTopLevelClass(getSingleton());

        while (true) {
            ThreadUtil.snore( 20000 );
        }

        
        
    }




    public void openDevice( ClientDeviceItem deviceToOpen ) {
        // Opening is delegated to DeviceConstructionManager; the log shows whether the caller is
        // on the event thread.
        log.info("Opening device" + ThreadUtil.isEventThread());
            lorlelin.webTop.device.DeviceConstructionManager.getInstance().openDeviceWithGui(
                    deviceToOpen);            
    }

    public Frame getTopLevelFrame() {
        // Both top-level accessors return the home frame singleton, creating it when none exists.
        return TXHomeFrame.getTXHomeFrameSingleton();
    }

    public Window getTopLevelWindow() {
        return TXHomeFrame.getTXHomeFrameSingleton();
    }

    public void openURL( String URL, boolean moveBrowserToTop ) {

        openURLStatic( URL, moveBrowserToTop );
    }

    public static void openURLStatic( String URL,
            boolean moveBrowserToTop ) {
        new UrlOpenerThread(
                1, URL );

    }

    public void openHelp() {

        String helpURL = lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.getURL( "URL_HELP" );
        // The help address is looked up under the "URL_HELP" key and opened with the browser
        // brought to the front.
        openURL( helpURL, true );
    }

    public static void setupResources() {

        // Called from initialize and again on each startUI, so styles, strings and images are set
        // up before any frame is built.
        SVStyle.setupStyle();

        lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.setupStringTable();
        lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities.setupImageLoader();

    }

    public void startUI() {
        setupResources();

        // URLs are set up before the home frame is fetched or created, and its displayed
        // information is then refreshed.
        lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager.setupURLs();
        TXHomeFrame homeFrameSingleton = TXHomeFrame
                .getTXHomeFrameSingleton();

        homeFrameSingleton.updateDisplayedInfo();
    }

    /**
     * restartFrame
     */
    public void restartUI() {
        // The old home frame is destroyed first so startUI builds a new one; the tray icon is then
        // reset.
        TXHomeFrame.destroyTXHomeFrameSingleton();
        startUI();
        addTrayIcon();
    }

    /**
     * addTrayIcon
     */
    public void addTrayIcon() {

        // Re-enable the tray icon in its normal state
        lorlelin.webTop.client.gui.WebtopTrayIcon.setEnabled( false );
        // The normal state is set while the icon is disabled and then applied by re-enabling it.
        // Mouse and menu events go to this instance afterwards.
        lorlelin.webTop.client.gui.WebtopTrayIcon.setTrayIconStateWhenEnabled( lorlelin.webTop.client.gui.WebtopTrayIcon.STATE_NORMAL );
        lorlelin.webTop.client.gui.WebtopTrayIcon.setEnabled( true );
        lorlelin.webTop.client.gui.WebtopTrayIcon.setTrayIconListener( this );
    }

    public String getSecurityServerURL() {
        // Dereferences userProperties directly, so it needs getUserProperties to have run;
        // getInitialAlliance loads the properties itself.
        return userProperties.getSecurityServerURL();
    }

    public String getMarketingURL() {
        return userProperties.getMarketingURL();
    }

    public String getInitialAlliance() {
        return getUserProperties().getInitialAlliance();
    }

    /**
     * Invoke Window's Explorer
     */
    public void openMyComputer(boolean expanded) {
        // Falls back to 'C' when no drive is mounted. With drive D and expanded true the command
        // is "explorer /E, /SELECT, D:"; a failed launch is only printed.
        char driveToShow = DiskNameTracker.getDiskNameTracker()
                .getFirstSuccessfullyMountedDrive('C');
        String sDriveToShow = "" + driveToShow + ":";

        String cmd = "explorer " + (expanded ? "/E,": "/N,") + " /SELECT, "
                + sDriveToShow;
        try {
            Runtime.getRuntime().exec(cmd);
        } catch (Exception e1) {

            e1.printStackTrace();
        }

    }

    // ----------------------------------------------------
    public int getApplicationType() {
        // Always 5 for this app, regardless of state.
        return 5;
    }

    // ----------------------------------------------------
    public boolean isExitPending() {
        return exitPending;
    }

    private void setExitPending(boolean exitValue) {
        exitPending = exitValue;
    }

    public long getNodeID(int objectClass) {
        // Both lookups ignore their arguments and return -1 and "A1" respectively.
        return -1;
    }

    public String getAlliance(String type) {
        return "A1";
    }

    // ----------------------------------------------------
    public int getIntValue(String key, int defaultLongValue) {
        // Reads and writes of properties go straight to the property file object; writes need
        // commit to reach disk.
        return userProperties.getIntValue(key, defaultLongValue);
    }

    public String getStringValue(String key, String defaultStringValue) {
        return userProperties.getStringValue(key, defaultStringValue);
    }

    public boolean setPendingVersion(int versionID, String versionName) {
        //dummy interface
        return true;
    }

    // ----------------------------------------------------
    // Tray icon handling ---------------
    // ----------------------------------------------------

    public void onMouseLeft() {
        // A left click on the tray icon behaves like activate.
        activate();
    }

    public void activate() {
        // Unauthenticated users get the login panel; authenticated users get the home frame
        // through doManage.
        if (!AuthenticationInfo.getIsAuthenticated()) {
            doLogin();
        } else {
            doManage();
        }
    }

    public void onMouseRight() { //Added stub since interface requires a method here
    }

    public void onMouseDoubleLeft() { //Added stub since interface requires a method here
    }

    public void onMouseDoubleRight() { //Added stub since interface requires a method here
    }

    /**
     * Item 10 behaves like activate but first clears loginProcessBeStop. Item 11 is a
     * user-initiated logout that drops the saved password. Item 12 manages and item 13 stops after
     * confirmation. Any other ID is ignored.
     */
    public void onMenuItemSelect(int menuItemID) {
        switch (menuItemID) {
        case 10:
            loginProcessBeStop = false;
            if (!AuthenticationInfo.getIsAuthenticated()) {
                doLogin();
            } else {
                doManage();
            }
            break;
        case 11:
            doLogout(true, false);
            break;
        case 12:
            doManage();
            break;
        case 13:
            // After confirmation, the open windows close first, then the service stop is
            // triggered, then the disk tracker shuts down.
            if (isStopVerified()) {
                // proceed with implicit logging out and exiting
                stop();

                UserAppCommunicator.getSingleton().triggerPririTiaStop(0);
                
                // shut down the disk tracker
                DiskNameTracker.getDiskNameTracker().shutdown();
             }
            break;
        }
    }

    private void stop() {
        // Setting the flag first makes an authentication still in progress skip its post-login
        // steps.
        loginProcessBeStop = true;

        disposeUI(wDPremiumFeaturesFrame);
        disposeUI(auth);
        disposeUI(currentAuthFrame);
        disposeUI(introInfoFrame);
    }

    private void disposeUI(WindowListener listener) {
        // Closing is simulated by calling windowClosing with a null event. Any exception is caught
        // and only logged, so the other windows are still closed.
        try {
            if (listener != null) {
                listener.windowClosing(null);
            }
        } catch (Exception e) {
            log.info(listener.getClass().getName()
                    + "'s UI has been destroyed.");
        }
    }

    private static boolean isStopVerified() {
        // Returns false at once while another confirmation dialog is open.
        if (stopVerificationBeingDisplayed) {
            return false;
        } else {
            stopVerificationBeingDisplayed = true;

            // Starts at 1, so an exception from the dialog counts as not confirmed; only a dialog
            // result of 0 confirms.
            int result = 1;
            try {
                // The dialog is built on a thread that has a context class loader; the system
                // loader is used when none is set.
                if (Thread.currentThread().getContextClassLoader() == null) {
                    // Make sure a context class loader is set
                    ClassLoader cl  = ClassLoader.getSystemClassLoader();
                    Thread.currentThread().setContextClassLoader(cl);
                }
                
                result = SVOptionPane
                    .showConfirmDialog(
                        null,
                        lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TRAY_ICON_STOP_CONFIRM_QUESTION,
                        lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_TRAY_ICON_STOP_CONFIRM_TITLE,
                        0, 3);
            } catch (Exception e ) {
                e.printStackTrace();
            }
            // Cleared whether or not the dialog threw, because the exception is caught above.
            stopVerificationBeingDisplayed = false;
            return (result == 0);
        }
    }

    public static boolean isFileTransferLogoutConfirmed() {
        // Only a dialog result of 0 confirms logging out while a transfer is running.
        int status = SVOptionPane.showConfirmDialog(
                null,
                lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WEBTOP_CLIENT_APP_LOGOUT_WHILE_TRANSFER_IN_PROGRESS_BODY,
                lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WEBTOP_CLIENT_APP_LOGOUT_WHILE_TRANSFER_IN_PROGRESS_TITLE,
                0, 3);
        return (status == 0);
    }

    private String getDefaultUsername() {
        // Returns an empty string when no default username has been stored.
        String stringValue = userProperties.getStringValue(defaultUsernameKey, "");
        log.info("Got default username: " + stringValue);
        return stringValue;
    }

    private void setDefaultUsername(String value) {
        // Writes the file at once so the username survives a restart.
        userProperties.setStringValue(defaultUsernameKey, value);
        log.info("Stored default username: " + value);
        userProperties.commitToFile();
    }

    public void doLogin() {
        try {
            // All login work is queued on the Swing event thread, and doLogin returns at once.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    
                    String processorTypeValue = WindowsRegistryNative
                            .getRegistryStringMachine(
                                    processorKeyPath,
                                    processorkeyName,
                                    processordefValue);
                    // For example, an identifier such as "Intel64 Family 6" contains "64" at index
                    // 5, which is above 0, so it counts as 64-bit.
                    int check = processorTypeValue.indexOf(check64bit);
                    if (check > 0) {
                        int applicationID = lorlelin.webTop.client.WebtopProperties.getWebtopProperties().getApplicationID();
                        if (applicationID != applicationIDfor64bit) {
                            SVOptionPane.showMessageDialog(null,
                                    lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WEBTOP_CLIENT_APP_INCORRECT_REGISTRATION_INFORMATION,
                                    lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WEB_DISK_FRAME_ERROR_TITLE,
                                    0);
                            // proceed with implicit logging out and exiting
                            UserAppCommunicator.getSingleton().triggerPririTiaStop(0);
                            
                            try {
                                // The event thread blocks for 7 seconds between triggering the
                                // stop and reporting shutdown complete, then the process exits.
                                Thread.sleep(7000);
                            } catch (Exception e) {
                                log.info(e);
                            }
                            UserAppCommunicator.getSingleton().shutDownComplete();
                            System.exit(0);
                        }
                    }
                    // --------------------------------
                    // Test for Current Auth Frame
                    // --------------------------------
                    currentAuthFrame = lorlelin.webTop.client.gui.panel.AuthenticationFrame
                            .getCurrentAuthenticationFrame();
                    // An authentication frame that is already open is reused, so repeated clicks
                    // do not stack login windows.
                    if (currentAuthFrame != null) {
                        currentAuthFrame.toFront();
                    } else {
                        // Start authentication with a default username, if it exists
                        String defaultUsername = getDefaultUsername();
                        // A new panel each time, pre-filled with the stored username and the
                        // security server URL.
                        auth = new lorlelin.webTop.client.apps.portable.PortableLoginPanel();
                        if (defaultUsername != null) {
                            auth.setDefaultUsername(defaultUsername);
                        }
                        // Pass the security server URL so we don't need to always select it.
                        auth.setServerUrl(getSecurityServerURL());
                        // Callbacks from the panel go to the singleton instance.
                        auth.showGUI(singleton);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves between 4, 3 and 1. It starts at 4 and is reset to 4 by every doLogout; doProgramExit
     * waits for it to return to 4.
     */
    private static int startupState = 4;
    /**
     * Lets only one doLogout run its teardown at a time; a concurrent call returns early.
     */
    private AtomicBoolean signingOut = new AtomicBoolean(false);

    /**
     * 0 means the missing-folder check has not run in this process.
     */
    static long lastMissingFolderCheckTime = 0;

    public void authenticationAttemptedButFailed() {
    }

    public void authenticationNotAllowed() {
    }

    /**
     * Status 3 records state 3. A later status 1 in state 3 re-registers the participant, notifies
     * presence and moves to 1. Status 1 in state 4 just moves to 1, and every other combination
     * changes nothing.
     */
    public synchronized void notifyCommunicationStatus(int status) {
        if (status == 3) {
            startupState = 3;
        }
        
        if ( (startupState == 3) && 
             (status == 1)
           ) {
            // Re-register the participant once the connection is back
            LocalParticipant localParticipant = AuthenticationInfo
                    .getAuthenticatedLocalParticipant();
            log.info("Re-register participant:" + localParticipant.getParticipantId());
            CommunicationFactory.getSingleton()
                    .getParticipantManagerSingleton().registerParticipant(
                            localParticipant);

            log.info("Re-UserPresenceManager.notifyAuthorizationChanged()");
            UserPresenceManager.getSingleton().notifyAuthorizationChanged();
  
            startupState = 1;
        } else if ( (startupState == 4) && 
                    (status == 1)
                  ) {
            startupState = 1;
            log.info("signin and connectioned!");
        }
    }

    public void authenticationDone(boolean wasDefaultAuthUsed) {
    }

    public void authenticationInfoChanged(boolean isAuthenticated) {
        // Authentication changes before registration are ignored, including the disk-usage refresh
        // at the end.
        if (!isRegistered())
            return;

        boolean isEventThread = ThreadUtil.isEventThread();
        log.info("IsEventThread: " + isEventThread);
        
        if (isAuthenticated) {
        
            // Update default username to whichever one was successfully logged in
            String currentUsername = AuthenticationInfo.getAuthenticatedUsername();
            // Compared ignoring case, so a login that differs only in letter case does not rewrite
            // the file.
            if (!currentUsername.equalsIgnoreCase(getDefaultUsername())) {
                setDefaultUsername(currentUsername);
            }
            
            parameterFetcher = new lorlelin.webTop.client.apps.portable.AppletParameters(getSecurityServerURL());
            boolean parameterFetcherSuccessful = parameterFetcher.fetchParametersFromServlet();
            parameterFetcher.reportParameters();
            // The authorization agent is initialized with the credentials even when the parameter
            // fetch failed; that failure is only checked afterwards.
            try {
                AuthorizationAgent aa = CommunicationFactory.getSingleton()
                        .getUserAuthorizationAgentSingleton();
                AuthorizationRequest request = new AuthorizationRequest();
                request.setUserName(AuthenticationInfo.getAuthenticatedUsername());
                request.setPassword(AuthenticationInfo.getAuthenticatedPassword());
                aa.init(request);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            // A failed fetch clears the authentication and returns before the participant is
            // registered and before the disk-usage refresh.
            if (!parameterFetcherSuccessful) {
                // Logout problem.
                AuthenticationInfo.setEmptyAuthenticationInfo();
                return;
            }

            LocalParticipant localParticipant = AuthenticationInfo
                    .getAuthenticatedLocalParticipant();
                        
            try {
                // Blocks until the communication stack is connected; an interrupt is printed and
                // registration goes ahead anyway.
                CommunicationInitializer.waitUntilConnected();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            CommunicationFactory.getSingleton().getParticipantManagerSingleton()
                    .registerParticipant(localParticipant);

            StopWatch stopWatch = new StopWatch("FileSystemUserStack ~ startUpUser");
            stopWatch.begin();
            // The user file-system stack starts only after the participant is registered.
            com.priritia.fileSystem.integration.FileSystemUserStack.startUpUser(true);
            stopWatch.end();

            UserPresenceManager.getSingleton().beginMonitoring();

            log.info("BonusFrameTest: AllianceLogic.doShowBonusFrame(): "
                            + lorlelin.webTop.client.gui3.lorlelinUIUtilities.AllianceUtils
                                    .doShowBonusFrame());

            // When the frame is shown, this thread blocks until it closes.
            if (lorlelin.webTop.client.gui3.lorlelinUIUtilities.AllianceUtils
                    .doShowBonusFrame()) {
                showBonusFeaturesFrame();
            }

            // After a stop request the rest is skipped, including the checks, popup, UI and the
            // final disk-usage refresh.
            if (loginProcessBeStop) {
                return;
            }
            launchChecksAfterLogin();

            // Show a popup for new notes/loads
            lorlelin.webTop.client.gui3.c.MessagingCenter
                    .getMessagingCenterSingleton().showInitialNotePopup();

            // The login UI is active.
            loginUIisShow = true;

            // Automatic logins do not build the home frame here or mark the tray as logged in;
            // manual logins do both, and the tray is updated even when startUI fails.
            if (!AuthenticationInfo.isAuthenticationAutomatic()) {
                // Manual login
                try {

                    // -------------
                    // Create New HomeFrame
                    startUI();
                } catch (Exception e) {
                    log.error("startUI error!");

                } finally {
                    lorlelin.webTop.client.gui.WebtopTrayIcon.setLoggedIn(isAuthenticated);
                }
            }
        }
        
        // Need to redraw the disk usage text
        DiskNameTracker.getDiskNameTracker().update();
    }
    
    public void initializeInternalCallProcessor() { //Added stub since interface requires a method here
    }

    public void terminateInternalCallProcessor() { //Added stub since interface requires a method here
    }

    /**
     * Shows the premium features frame once for trial or limited users and
     * waits until it is closed.
     */
    private static void showBonusFeaturesFrame() {
	    log.info("BonusFrameTest: entered showBonusFeaturesFrame()");

	    // Only the first call in the process gets past this check.
	    if (bonusFeaturesShownOnceAlready) {
	        log.info("BonusFrameTest: showBonusFeaturesFrame()::bonusFeaturesShownOnceAlready: " + bonusFeaturesShownOnceAlready);
	        return;
	    }
	    
	    // Make sure this is not called multiple times
	    bonusFeaturesShownOnceAlready = true;
	    
	    // The root user's status decides between the trial frame (argument 0), the limited frame
	    // (argument 1) or none. A frame is shown only when the matching hide preference is false.
	    ClientUserItem clientUserItem = AuthorizationUtil.getRootUser();
	    UserStatus userStatus = new UserStatus(clientUserItem.getStatus());
	    
	    if (userStatus.hasTrialStatus()) {
	        
	        if (!UserPreferences.getUserPreferencesSingleton()
	                .getBoolean(UserPreferences.NAME_HIDE_WDNAS_BONUS_FEATURES_FRAME_TRIAL)) {
	        
	        	// Hold the UI prior to launching it
	        	AppRegistry.waitForUIHoldToEnd(AppRegistry.SYNCH_1);
	        	// Waits for any hold already on SYNCH_1 to end before taking the hold, so only one
	        	// held frame runs at a time.
	        	AppRegistry.holdAllUI(AppRegistry.SYNCH_1, true);
	        	
	            wDPremiumFeaturesFrame = new WDPremiumFeaturesFrame(0);
	        }
	    } else if (userStatus.hasLimitedStatus()) {
	        if (!UserPreferences.getUserPreferencesSingleton()
	                .getBoolean(UserPreferences.NAME_HIDE_WDNAS_BONUS_FEATURES_FRAME_LIMITED)) {
	        	
	        	// Hold the UI prior to launching it
	        	AppRegistry.waitForUIHoldToEnd(AppRegistry.SYNCH_1);
	        	AppRegistry.holdAllUI(AppRegistry.SYNCH_1, true);
	        	
	            wDPremiumFeaturesFrame = new WDPremiumFeaturesFrame(1);
	        }
	    } else {
	        log.info("Not Limited or Trial.  Status: " + userStatus);
	    }
	    // Polls once a second until the frame is no longer displayable; with no frame it falls
	    // straight through to the release.
	    while (wDPremiumFeaturesFrame != null && wDPremiumFeaturesFrame.isDisplayable()) {
	    	ThreadUtil.snore(1000);
	    }
	    
	    // Release the UI
		AppRegistry.holdAllUI(AppRegistry.SYNCH_1, false);
		
	    log.info("BonusFrameTest: exited showBonusFeaturesFrame()");
	}

    public static void launchChecksAfterLogin() {
        // Automatic logins skip the post-login checks entirely.
        if (AuthenticationInfo.isAuthenticationAutomatic())
            return;
        
        // In order: email warning, NAT dialog, missing-folder check, then the NAS detector. This
        // runs on a thread handed to WorkDistributor, not on the caller's thread.
        Thread roundRobinStart = new Thread() {
            public void run() {
                if (AuthenticationInfo.isEmailNonVerified()) {
                    AuthenticationInfo.doEmailVerificationWarning();
                }
                
                doGuiNATInfo();
                doMissingFoldersInfo();
               
               	lorlelin.webTop.client.apps.nas.a.UnregisteredNASConnectionGUI.launchDetectorOnSeparateThread();
            }
        };
        WorkDistributor.getWorkDistributorSingleton().doWork(
        		2, roundRobinStart);
    }

	private static void doGuiNATInfo() {
		boolean isConnected = AuthenticationInfo.getIsInternalDeviceConnected();
		
		if (isConnected) {
			boolean isHealthyNAT = UserAppCommunicator.getSingleton().isNATHealthy(true);
		
			int result = 0;
			// The dialog repeats while NAT is unhealthy and the dialog returns 0; any other result
			// or a healthy NAT ends the loop.
			while (!isHealthyNAT && result == 0) {
			    result = lorlelin.webTop.client.gui3.registrationWizard.NetworkProblemDialog.getDialogResultForNAT(); 
			    isHealthyNAT = UserAppCommunicator.getSingleton().isNATHealthy(true);
			}
		}
	}

	private static void doMissingFoldersInfo()
    {
        // At most one check per minute. With a check at time t, a call at t + 30 s returns at
        // once, and one at t + 61 s runs.
        if (lastMissingFolderCheckTime != 0) {
    	    long ellapsedTime = System.currentTimeMillis() - lastMissingFolderCheckTime;
    	    if (ellapsedTime < 60000) {//1 minute
    	        return;
            }
        }
        
        lastMissingFolderCheckTime = System.currentTimeMillis();
        log.info("Checking for missing folders");

        NodeItem localNode = NodeUtil.getLocalNodeForUser();
        // Only a local node owned by the root user is checked.
        if (!NodeUtil.isOwnedByRootUser(localNode)){
            return;
        }

        // Devices already examined in this call are never offered again, even after the list is
        // re-read.
        Vector visitedDeviceIds = new Vector(3,10);
        boolean folderRemoved = false;
        // After a device is deleted the loop breaks and re-reads the device list, since it has
        // changed; it ends once a full pass removes nothing.
        do {
            List deviceList = localNode.getDeviceItems();
            folderRemoved = false;
            
            for (int deviceIterator = 0; deviceIterator < deviceList.size(); deviceIterator++) {
                ClientDeviceItem currentDevice = (ClientDeviceItem) deviceList.get(deviceIterator);
                if (!currentDevice.getNodeId().equals(localNode.getNodeId()) || visitedDeviceIds.indexOf(currentDevice) != -1) {
                    //This device is not owned by this node, so skip it 
                    continue;
                }
                visitedDeviceIds.addElement(currentDevice);

                int deviceType = (int) currentDevice.getType().longValue();
                // Only device types 14 and 11 are checked as folders, and only when they have more
                // than one grant item.
                boolean isFolderDevice = (deviceType == 14 || 
                                          deviceType == 11 );
                boolean isSharedToOthers = currentDevice.getGrantItems().size() > 1;

                // Only a missing local path on a device of this node triggers the question to the
                // user.
                if (NodeUtil.isNodeLocal(currentDevice.getNode()) && isFolderDevice && isSharedToOthers) {
                    //Check for missing hard drive folder
                    String localPath = currentDevice.getLocationStr();
                    File file = new File(localPath);
                    //it's a shared physical folder, see if it exists locally
                    if (!file.exists()) {
                        folderRemoved = doMissingFolderInfo(currentDevice);
                        if (folderRemoved) {
                            //the folder was removed, redo the devices
                            break;
                        }
                    }                    
                }
            }
        }
        while (folderRemoved);
       
    }
	
	private static boolean doMissingFolderInfo(ClientDeviceItem removedDevice) {
	    
	    String deviceName = removedDevice.getName();
	    String localPath = removedDevice.getLocationStr();
	    
	    // FOLDER_NAME and LOCATION in the message are replaced with the device name and its local
	    // path.
	    String message = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getStringWithTokenReplace(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WEBTOP_CLIENT_APP_RESOURCE_NOT_FOUND_BODY, "FOLDER_NAME", deviceName, "LOCATION", localPath).toString();
	    
	    //Ask the user if he would like to remove the share from the server
	    boolean removeFromServer = SVOptionPane.showConfirmDialog (
                AppRegistry.getTheAppUser().getTopLevelFrame(),
                new SVNonConstantString(SVStyle.internationalizeText(message, true, false)),
                lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_WEBTOP_CLIENT_APP_RESOURCE_NOT_FOUND_TITLE,            
                0
                ) == 0;
                
        // A dialog result of 0 deletes the device and returns true, which makes the caller restart
        // its scan.
        if (removeFromServer) {        
            removedDevice.delete();            
            return true;
        }
        
        return false;
	}

	/**
     * doManage
     */
    public void doManage() {

        log.info("Managing");

        // Nothing happens until an authenticated session has finished its login steps.
        if (!loginUIisShow)
            return;

        // Show BonusFrame, if necessary
        if (lorlelin.webTop.client.gui3.lorlelinUIUtilities.AllianceUtils.doShowBonusFrame()) {
            showBonusFeaturesFrame();
        }

        // The frame is shown and restored from minimized, and the post-login checks run again; the
        // missing-folder check is throttled to once a minute.
        Frame home = AppRegistry.getTheAppUser().getTopLevelFrame();
        home.show();

        lorlelin.webTop.client.gui.WebtopTrayIcon.setLoggedIn(true);
        home.setExtendedState(Frame.NORMAL);
        
        launchChecksAfterLogin();

        AuthorizationUtil.getRootUser();
    }

    public void doLogout(boolean isUserInitiated, boolean isSaveUserAccount) {
        // Marks an exit as pending only if none was; the outer finally clears only a mark this
        // call set.
        boolean originalExitPending = false;
        try {
            if (!isExitPending()) {
                setExitPending(true);
                originalExitPending = true;
            }
            
    System.out.println("=========== PERFORMANCE SUMMARY BEGIN ===============");
    log.info("isUserInitiated!!!! " + isUserInitiated);
    // Printed and cleared on every call, before the concurrency guard, so even a rejected second
    // call empties the summary.
    Iterator it = StopWatch.performanceSummary.iterator();      
    while (it.hasNext())
    {
        System.out.println(it.next());
    }
    StopWatch.performanceSummary.clear();
    
    System.out.println("=========== PERFORMANCE SUMMARY END ===============");

            
            // Only one logout runs at a time; a concurrent call returns here and does not wait.
            if (!signingOut.compareAndSet(false, true)) {
                log.info(".....in the progress of log out");
                return;
            }
            
            log.info(".....start log out");
            try {
                // ------- Close the home frame ------------------
                TXHomeFrame.destroyTXHomeFrameSingleton();
                
                // ------- UserPresence Manager ------------------
                UserPresenceManager.getSingleton().endMonitoring();
    
                // remove networks drives
                if (!unMountedDrives) {
                    // Skipped when doProgramExit has already unmounted the drives.
                    DiskNameTracker.getDiskNameTracker().stopMounting();
                }
    
                // remove registered participant        
                try {
                    // A failure to unregister is logged and teardown continues.
                    CommunicationFactory.getSingleton()
                            .getParticipantManagerSingleton()
                            .unRegisterParticipant(
                                    AuthenticationInfo.getAuthenticatedLocalParticipant());
                } catch (Throwable exception) {
                    log.info("Un-Register Participant exception "
                            + exception);
                }
    
                com.priritia.fileSystem.integration.FileSystemUserStack.shutDownUser();
    
                // ---------------------------------------
                if ((isUserInitiated) && (!isSaveUserAccount)) {
                    // The saved password is removed only when the user started the logout and did
                    // not ask to keep the account.
                    AuthenticationInfo.removeDefaultPassword();
    
                }
    
                // Clear cache
                CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton()
                        .clearCache();
    
                // Authentication is cancelled after the authorization cache is cleared and before
                // the channels are removed.
                AuthenticationInfo.cancelAuthentication();
    
                // Clear communication
                CommunicationFactory.getSingleton()
                        .getChannelManagerSingleton()
                        .removeAllChannelsandAllListeners();
    
                try {
                    // Failures while logging out of the communication stack are logged and
                    // ignored.
                    CommunicationInitializer.logOut();
                } catch (Exception e) {
                    log.info("communication stop exception. it doesn't matter for logic.");
                }
            } finally {
                // Always reset, so a later logout can run. The reset of startupState to 4 is what
                // doProgramExit waits for.
                signingOut.set(false);
                // StartUp State
                startupState = 4;
                lorlelin.webTop.client.gui.WebtopTrayIcon.setLoggedIn(false);
            }
        } finally {
            if (originalExitPending) {
                setExitPending(false);
            }
        }
    }

    public void doProgramExit(boolean isUserInitiated) {

        try {
            setExitPending(true);

            // unmount drives and disable tray
            log.info("   doProgramExit: disabling tray");
            // The tray is disabled first, so no new menu actions start during exit.
            lorlelin.webTop.client.gui.WebtopTrayIcon.setEnabled(false);
            int count = 0;
            DiskNameTracker.getDiskNameTracker().stopMounting();
            // Waits up to 40 × 2 s = 80 s for unmounting. count is not reset, so both waits share
            // a total of 75 steps. If unmounting takes 10 steps, the logout wait can use at most
            // 65 more, about 130 s.
            while (DiskNameTracker.isUnmounting() && count < 40) {
                log.info("   doProgramExit: is waiting for unmounting complete");
                WorkDistributor.sleep(2000);
                count++;
            }
            unMountedDrives = true;

            // logout
            log.info("   doProgramExit: logging out");
            // Logout keeps the account when auto-login is enabled. It counts as user-initiated
            // when a session is authenticated, whatever the isUserInitiated argument says.
            final boolean isSaveUserAccount = m_isAutoLoginEnabled;
            final boolean isUserInitiated1 = AuthenticationInfo.getIsAuthenticated();
            
            Runnable runnable = new Runnable() {
                public void run() {
                    doLogout(isUserInitiated1, isSaveUserAccount);    
                }
            };
            
            // Logout runs on its own maximum-priority thread so this method can give up waiting
            // after its step limit.
            Thread th = new Thread( runnable );
            th.setPriority( Thread.MAX_PRIORITY );
            th.start();

            // When startupState is already 4, as when no connection ever came up, this loop does
            // not wait at all.
            while (startupState != 4 && count < 75) {
                log.info("   doProgramExit: is waiting for logout complete");
                WorkDistributor.sleep(2000);
                count++;
            }

            // shutdown
            log.info("   shutDownComplete: System.exit()");
            // Shutdown is reported before the communication stack stops. An exception escaping the
            // try propagates after the finally, so System.exit is reached only when the try
            // completes.
            UserAppCommunicator.getSingleton().shutDownComplete();
            
            try {
            	CommunicationInitializer.stop();
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
            
        } finally {
            setExitPending(false);
            
        }

        // exit
        log.info("   doProgramExit: System.exit()");
        System.exit(0);
    }

    /**
     * deleteFileSystemCache
     * Deletes the FileSystem cache folders.
     */
    public static void deleteFileSystemCache() {
        // Personal Cache Directory
        lorlelin.webTop.client.apps.FileUtil
                .deleteDirectory(getUserDirectory()
                        + File.separatorChar + "CacheData");

        // Cache Directory
        lorlelin.webTop.client.apps.FileUtil
                .deleteDirectory(getUserDirectory()
                        + File.separatorChar + "CacheSystem");
    }


    // i
    public void setIntValue(String key, int value) {
        // The setters change the loaded properties only; commit writes them to the file.
        userProperties.setIntValue(key, value);
    }

    public void setStringValue(String key, String value) {
        userProperties.setStringValue(key, value);
    }

    public void setBooleanValue(String key, boolean value) {
        userProperties.setBooleanValue(key, value);
    }

    public boolean commit() {
        return userProperties.commitToFile();
    }

}
