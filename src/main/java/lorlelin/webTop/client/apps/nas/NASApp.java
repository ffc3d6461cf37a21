/*
 * Runs the process on the storage device. Loading the class first checks for a required library
 * class and may restart the service and exit. main clears the cache folders, sets up SSL and
 * properties, and checks the version, which may download and run an update. It then starts
 * communication, waits for node registration, connects the node and registers its file-system
 * devices as local participants, and finally loops forever printing memory and thread statistics.
 * As the registered app object, the instance re-runs addDevices when authorization changes and
 * re-registers known devices after a disconnect followed by a reconnect.
 */
package lorlelin.webTop.client.apps.nas;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationChangeNotifyListener;
import com.priritia.communication.authorization.AuthorizationRequest;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.networkInfo.DeviceSideNetworkInfo;
import com.priritia.communication.routing.CommunicationStatusListener;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.fileSystem.integration.FileSystemDevice;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.performance.StopWatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import lorlelin.communication.client.ClientUtilities;
import lorlelin.util.ThreadUtil;
import lorlelin.util.UrlContentsFetcher;
import lorlelin.util.logmessage.CentralLog;
import lorlelin.webTop.client.NetworkAddressTranslator;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.autoUpdate.UpdateDownloader;
import lorlelin.webTop.client.autoUpdate.NasUpdateManager;
import lorlelin.webTop.client.PropertyInterfaceHolder;
import lorlelin.webTop.client.WebtopProperties;
import lorlelin.webTop.client.AuthenticationInfo;
import lorlelin.webTop.device.disksharing.diskClient.nas.NASDeviceRegistrationServer;
import lorlelin.webTop.device.disksharing.diskDevice.nas.ExternalNASDriveManager;
import lorlelin.webTop.device.disksharing.diskDevice.nas.SMBPermissionWriter;
import lorlelin.webTop.device.webDisk.device.PriritiaNASNativeUtils;

public class NASApp implements AuthorizationChangeNotifyListener, CommunicationStatusListener, lorlelin.webTop.client.apps.App {
    static {
        // Static initializers run in text order, so this block runs before systemRootDir and the
        // other static fields below are set; checkUpdateFromPriritia3To4 must not rely on them.
        System.out.println("VERSION 08/03, 2009 (internal testing of auto-update)");
        checkUpdateFromPriritia3To4();
    }

    /**
     * Must stay above nodeMessageFileStr, whose initializer reads it; in the reverse order that
     * path would start with "null".
     */
    public static String systemRootDir = ClientUtilities.getTempDirectoryPath();

    public static String nodeMessageFileStr = new StringBuffer().append(systemRootDir).append(File.separatorChar).append("NodeMessage.bin").toString();
    /**
     * main makes twice this many download attempts: with 3, attempts 0 to 2 use the primary source
     * and attempts 3 to 5 use the secondary one.
     */
    static int ATTEMPTS_FOR_DOWNLOAD_FROM_EACH_SITE = 3;

    /**
     * Class.forName also initializes the class if it is found. Only ClassNotFoundException is
     * turned into false; a linkage error raised while loading propagates to the caller.
     */
    public static boolean checkClassExist(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    /**
     * When the class is missing, the restart command runs and is waited for, then the JVM exits
     * with status 0 whether or not the command worked. Because this is called from the static
     * initializer, the exit happens while NASApp itself is still loading.
     */
    public static void checkUpdateFromPriritia3To4() {
        System.out.println("Checking edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap class");
        if (checkClassExist("edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap")) {
            System.out.println("edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap Exist");
        } else {
            System.out.println("edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap NOT EXIST !!!, so restart priritia using new mionetd");
            String cmd[] = new String[]{"/usr/priritia/mionetd", "restart"};
            try {
                Process p = Runtime.getRuntime().exec(cmd);
                p.waitFor();
                p.destroy();
            } catch (Exception e) {
                System.out.println(new StringBuffer().append("Exception while trying to execute e=").append(e.getMessage()).toString());
            }
            System.exit(0);
        }
    }


    /**
     * Stays null until main assigns it after the registration setup; connectNode and the
     * garbage-collection setting in main dereference it, so neither may run earlier.
     */
    private static WebtopProperties webtopProperties = null;
    public static boolean isDeveloperRun = false;
    public static int unusedWorkaround = -1;
    private static String cacheDir = null;


    /**
     * Maps a device item id to the object built for it. Entries are only added, never removed, and
     * addDevices uses this map to skip devices it has already built. reRegistDevices walks the
     * same map after a reconnect.
     */
    private static Map alreadyRegisteredDevices = new HashMap(20);
    private static final int STARTUP_STATE_DEFAULT = -1;
    private static final int CONNECTTED = 0;
    private static final int DISCONNECTTED = 1;
    /**
     * Starts at STARTUP_STATE_DEFAULT, so the first connected status does not re-register
     * anything. Re-registration happens only on a connected status that follows DISCONNECTTED.
     */
    private static int startupState = STARTUP_STATE_DEFAULT;
    private static String rootDir = null;
    private static long startupTime = -1L;
    /**
     * Every heartbeat thread shares this formatter through getTimestamp; the static block below
     * fixes its time zone once at class load.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss z");

    static {
        formatter.setTimeZone(TimeZone.getTimeZone("PST"));
    }

    public boolean wasConnected = false;
    public long firstConnectionTime = -1L;
    private boolean isExitDone = false;

    /**
     * Picks the cache base on the first call from the application type and reuses it afterwards,
     * so the type is read once. Type 20 uses the internal drive root; types 21 to 24 use
     * "/CacheVolume"; any other id throws an Error. Example: type 22 gives
     * "/CacheVolume/.lorlelinData". If the folder is missing, mkdir creates only its last level,
     * and chmod 700 then runs as a separate process that is not waited for. A failure to start
     * that process is printed, not thrown.
     */
    private static String getCacheDir() {
        if (cacheDir == null) {
            int id = NASApp.getApplicationTypeStatic();

            switch (id) {
                case 20:
                    cacheDir = new StringBuffer().append(ExternalNASDriveManager.getInternalDriveRoot()).append(File.separator).
                            append(".lorlelinData").toString();
                    System.out.println(new StringBuffer().append("cacheDir for 2NC: ").append(cacheDir).toString());
                    break;

                case 21:
                    cacheDir = new StringBuffer().append("/CacheVolume").append(File.separator).
                            append(".lorlelinData").toString();
                    System.out.println(new StringBuffer().append("cacheDir for 4NC: ").append(cacheDir).toString());
                    break;

                case 22:
                    cacheDir = new StringBuffer().append("/CacheVolume").append(File.separator).
                            append(".lorlelinData").toString();
                    System.out.println(new StringBuffer().append("cacheDir for NG: ").append(cacheDir).toString());
                    break;


                case 23:
                    cacheDir = new StringBuffer().append("/CacheVolume").append(File.separator).
                            append(".lorlelinData").toString();
                    System.out.println(new StringBuffer().append("cacheDir for 3G: ").append(cacheDir).toString());
                    break;

                case 24:
                    cacheDir = new StringBuffer().append("/CacheVolume").append(File.separator).
                            append(".lorlelinData").toString();
                    System.out.println(new StringBuffer().append("cacheDir for HP: ").append(cacheDir).toString());
                    break;

                default:
                    throw new Error("Bad Application ID for NAS");
            }

            File f = new File(cacheDir);
            if (!f.exists()) {
                f.mkdir();
                try {
                    Runtime.getRuntime().exec(new StringBuffer().append("chmod 700 ").append(cacheDir).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return cacheDir;
    }

    /**
     * Goes through getCacheDir, so the first call here may pick and create the base folder; the
     * same holds for getCacheDataDir.
     */
    private static String getCacheSystemDir() {
        return new StringBuffer().append(getCacheDir()).append(File.separator).append("CacheSystem").toString();
    }

    private static String getCacheDataDir() {
        return new StringBuffer().append(getCacheDir()).append(File.separator).append("CacheData").toString();
    }

    /**
     * Needs webtopProperties to be set. Reads the node id and auth code with -1 as the default; a
     * missing node id, or a failed authorization init, returns false before anything is
     * registered. On success, it creates the node participant from an id derived from the node id,
     * stores it in AuthenticationInfo and registers it. It then passes the root node owner's user
     * name to the external drive manager and refreshes the external drives.
     */
    public static boolean connectNode() {
        long nodeId = webtopProperties.getNodeID(-1);
        long authCode = webtopProperties.getAuthCode(-1);
        if (nodeId == -1) {
            System.out.println("NodeID not found in property file.");
            return false;
        }

        AuthorizationAgent nodeAuthAgent =
          CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton();

        AuthorizationRequest request = new AuthorizationRequest();
        request.setNodeId(nodeId);
        request.setAuthCode(authCode);

        try {
            // The authorization agent must be initialized first: the participant creation and the
            // AuthorizationUtil.getRootNode call below depend on it.
            nodeAuthAgent.init(request);
        } catch (Exception e1) {
            System.out.println("init authorization failed");
            return false;
        }

        System.out.println(new StringBuffer().append("NodeId= ").append(nodeId).toString());
        System.out.println("Register node participant...");
        LocalParticipant nodeParticipant = null;
        try {
            nodeParticipant = CommunicationFactory.getSingleton().createLocalParticipant(
              CommunicationUtility.generateNodeParticipantId(nodeId).getName(),
              new Authentication(nodeId, authCode)
            );
            // Storing the participant here lets reRegistDevices fetch and re-register the same
            // object after a reconnect.
            AuthenticationInfo.setAuthenticatedLocalParticipant(nodeParticipant);
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
        DeviceSideNetworkInfo dsni = new DeviceSideNetworkInfo(nodeParticipant);

        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(nodeParticipant);

        NodeItem rootNode = AuthorizationUtil.getRootNode();
        String userName = rootNode.getOwner().getUserName();

        ExternalNASDriveManager.setUsername(userName); //Update the username
        System.out.println(new StringBuffer().append("username: ").append(userName).toString());
        ExternalNASDriveManager.updateExternalDrives();

        return true;
    }

    /**
     * Synchronized on the class, so a call from main and one from the authorization listener
     * cannot run together. A null root node throws, and main does not catch that. Device types 11
     * and 14 each get a FileSystemDevice, which may add participants to the shared list. Other
     * types are never recorded, so they appear as new on every call. An exception on one device is
     * printed and the loop moves on.
     */
    public static synchronized void addDevices() {

        NodeItem rootNode = AuthorizationUtil.getRootNode();
        if (rootNode == null) {
            System.out.println("Root node is NULL!");
            throw new RuntimeException("Root node is NULL!");
        }
        List devices = rootNode.getDeviceItems();

        List localParticipantsToBeRegistered = new ArrayList();

        for (int i = 0; i < devices.size(); i++) {

            ClientDeviceItem device = (ClientDeviceItem) devices.get(i);

            try {
                int deviceType = device.getType();

                // Checked before logging so the line can report new=true or false, and before the
                // switch so existing devices are not built twice.
                boolean alreadyAdded = alreadyRegisteredDevices.containsKey(device.getDeviceItemId());
                System.out.println(new StringBuffer().append("   Device: ID=").
                        append(device.getDeviceItemId()).append(", Type=").append(device.getType()).
                        append(", Name=").append(device.getName()).append(", new=").append(!alreadyAdded).toString());

                if (alreadyAdded) {
                    continue;
                }

                Object fileSystemDevice;

                // file system device types
                switch (deviceType) {
                    case 11:
                    case 14: {
                        fileSystemDevice = FileSystemDevice.create(device,
                          localParticipantsToBeRegistered);
                        // The entry is added only after create returns, so a device whose create
                        // threw is tried again on the next call.
                        alreadyRegisteredDevices.put(device.getDeviceItemId(), fileSystemDevice);
                        break;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The participants collected from every new device are registered in one batch after the
        // loop; this call is made even when the list is empty.
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().
          registerParticipants(localParticipantsToBeRegistered);

        System.out.println("NasApp: Adding Devices Done");
    }


    /**
     * main registers this listener with the node authorization agent after the first addDevices.
     * Each change re-runs addDevices, which builds only the devices not yet in the map.
     */
    public void notifyAuthorizationChanged() {
        addDevices();
    }


    /**
     * Stays null until main calls setRootDir.
     */
    public static String getRootDir() {
        return rootDir;
    }

    /**
     * Resolves a relative name against the working directory and cuts the name off; the file need
     * not exist. Example: working directory /opt/app gives "/opt/app/Lorlelin.txt", so rootDir is
     * "/opt/app/" with a trailing separator.
     */
    private static void setRootDir(){
        String testFileName = "Lorlelin.txt";
        File testFile = new File(testFileName);
        String testFilePath = testFile.getAbsolutePath();
        rootDir = testFilePath.substring(0, testFilePath.length()-testFileName.length());

        System.out.println(new StringBuffer().append("RootDir: ").append(rootDir).toString());
    }


    /**
     * The isExitDone flag makes any later call return at once, so the shutdown steps run at most
     * once. Change notification is stopped first and address translation second; the JVM is
     * stopped only when doStopJVM is true.
     */
    public void doProgramExit(boolean doStopJVM) {
        if (isExitDone) {
            return;
        }
        isExitDone = true;
        System.out.println("   doProgramExit: Start");

        System.out.println("   doProgramExit: stopChangeNotfiy");
        lorlelin.util.changeNotify.ChangeNotify.terminate();

        System.out.println("   doProgramExit: stopTranslator (network address translation)");
        NetworkAddressTranslator.stopTranslator();

        System.out.println("   doProgramExit: Signalling wrapper");

        if (doStopJVM) {
            System.out.println("   doProgramExit: stopping JVM");
            System.exit(0);
        }
        System.out.println("   doProgramExit: done");
    }


    /**
     * Returns at once when the system clock is past the fixed threshold. Otherwise it runs the
     * date command on a new thread so startup does not wait for it, and the command's process is
     * not waited for either.
     */
    private static void fixTimeBug() {
        long reasonableTime = 1164837594890L;
        long currentTime = System.currentTimeMillis();
        if (currentTime > reasonableTime) {
            return;
        }

        Runnable setter = new Runnable() {
            public void run() {
                try {
                    String command = "date 113012002006";
                    System.out.println("Started Setting Date");
                    Runtime.getRuntime().exec(command);
                    System.out.println("Done Setting Date");
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        };

        Thread setterThread = new Thread(setter);
        setterThread.start();

    }


    /**
     * Holds -1 until main records the start time, just after the SSL setup.
     */
    public static long getStartupTime() {
        return startupTime;
    }


    /**
     * Every 5 s it prints the whole seconds since start (12.7 s prints 12, by integer division), a
     * timestamp and Thread.activeCount(). Only a Throwable ends the loop. Priority NORM_PRIORITY +
     * 2 is 7.
     */
    public static void startHeartbeatThread1() {
        Thread thread = new Thread("HeartBeat1") {
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    String message = "HeartBeat1 time=";
                    while (true) {
                        int threadCount = Thread.activeCount();
                        long currentTime = System.currentTimeMillis();
                        System.out.println(new StringBuffer().append(message).append((currentTime - startTime) / 1000).append(", ").
                                append(NASApp.getTimestamp(currentTime)).append(" threadCount=").
                                append(threadCount).toString());
                        Thread.sleep(5000);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                System.out.println("Exiting1");
            }
        };

        thread.setPriority(Thread.NORM_PRIORITY + 2);
        thread.start();

    }

    private static String getTimestamp(long time) {
        return formatter.format(new Date(time));
    }


    /**
     * The file is deleted and recreated with a header line. In each 5 s cycle the same line
     * printed to the console is appended to the file with CRLF, reopening the file in append mode
     * so that every line is flushed and closed on its own. Any exception, including a failed first
     * open, ends the thread.
     */
    public static void startHeartbeatThread2() {
        Thread thread = new Thread("HeartBeat2") {
            public void run() {
                try {

                    File file = new File("/shares/internal/PUBLIC/heartBeat.txt");
                    file.delete();
                    FileOutputStream fos = new FileOutputStream(file);
                    fos.write("HeartBeat log file\r\n".getBytes());
                    fos.flush();
                    fos.close();

                    long startTime = System.currentTimeMillis();
                    String message = "HeartBeat2 time=";
                    while (true) {
                        long currentTime = System.currentTimeMillis();

                        String str = new StringBuffer().append(message).
                                append((currentTime - startTime) / 1000).append(", ").
                                append(NASApp.getTimestamp(currentTime)).toString();
                        System.out.println(str);

                        fos = new FileOutputStream(file,true);
                        str = new StringBuffer().append(str).append("\r\n").toString();
                        fos.write(str.getBytes());
                        fos.flush();
                        fos.close();

                        message.length();
                        Thread.sleep(5000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println("Exiting2");
            }
        };

        thread.setPriority(Thread.NORM_PRIORITY + 2);
        thread.start();


    }


    /**
     * Every 5 s it fetches a fixed web page and logs the byte count, or -1 when the fetch returns
     * null. Unlike threads 1 and 2, it keeps the default priority.
     */
    public static void startHeartbeatThread3() {
        Thread thread = new Thread("HeartBeat3") {
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    String message = "HeartBeat3 time=";
                    while (true) {
                        long currentTime = System.currentTimeMillis();
                        byte bytes[] = UrlContentsFetcher.getContents("http://www.google.com");
                        int size = bytes == null ? -1 : bytes.length;

                        System.out.println(new StringBuffer().append(message).
                                append((currentTime - startTime) / 1000).append(", ").
                                append(NASApp.getTimestamp(currentTime)).append(" size=").
                                append(size).toString());

                        message.length();
                        Thread.sleep(5000);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                System.out.println("Exiting3");
            }
        };

        thread.start();


    }

    /**
     * Connects once to a fixed host and port, then writes the low byte of ch every 5 s. ch steps
     * by 3 modulo 100: 1, 4, ..., 97, then 100 becomes 0, followed by 3, 6 and so on. A connect or
     * write failure ends the thread.
     */
    public static void startHeartbeatThread4() {
        Thread thread = new Thread("HeartBeat4") {
            public void run() {
                long startTime = System.currentTimeMillis();
                String message = "HeartBeat4 time=";
                try {

                    Socket socket = new Socket("192.168.100.63", 7676);
                    OutputStream os = socket.getOutputStream();
                    int ch = 1;
                    while (true) {
                        long currentTime = System.currentTimeMillis();
                        os.write(ch);

                        System.out.println(new StringBuffer().append(message).
                                append((currentTime - startTime) / 1000).append(", ").
                                append(NASApp.getTimestamp(currentTime)).
                                append(" wrote=").
                                append(ch).toString());
                        ch += 3;
                        ch %= 100;
                        Thread.sleep(5000);

                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                System.out.println("Exiting4");
            }
        };

        thread.start();


    }

    /**
     * Fills a 16384-byte buffer with the repeating pattern 0 to 66 (i % 67), connects once, then
     * writes the whole buffer about every 5 ms. That is at most about 200 sends, roughly 3.2 MB,
     * per second, counting each send.
     */
    public static void startHeartbeatThread5() {
        Thread thread = new Thread("HeartBeat5") {
            public void run() {
                long startTime = System.currentTimeMillis();
                String message = "HeartBeat5 time=";
                try {

                    int bufferSize = 16384;
                    byte buffer[] = new byte[bufferSize];
                    for (int i = 0; i < bufferSize; i++) {
                        buffer[i] = (byte) (i % 67);
                    }
                    Socket socket = new Socket("192.168.100.63", 7676);
                    OutputStream os = socket.getOutputStream();
                    int count = 0;

                    while (true) {
                        long currentTime = System.currentTimeMillis();
                        os.write(buffer);
                        count++;

                        System.out.println(new StringBuffer().append(message).
                                append((currentTime - startTime) / 1000).append(", ").
                                append(NASApp.getTimestamp(currentTime)).
                                append(" sendCount=").
                                append(count).toString());
                        Thread.sleep(5);

                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                System.out.println("Exiting5");
            }
        };

        thread.start();


    }


    /**
     * Removes the data and system cache subfolders with rm -r -f, each with a limit of 10000, and
     * keeps the base folder. Because this goes through getCacheDir, an unknown application id
     * throws an Error here; main calls this method early, so such an id stops startup first.
     */
    public static void clearCache() {
        System.out.println("Clearing Cache Started");

        String command = new StringBuffer().append("/bin/rm -r -f ").append(getCacheDataDir()).toString();
        lorlelin.util.j.CommandRunner.getResultFromCommand(command, 10000);
        command = new StringBuffer().append("/bin/rm -r -f ").append(getCacheSystemDir()).toString();
        lorlelin.util.j.CommandRunner.getResultFromCommand(command, 10000);

        System.out.println("Clearing Cache Done");
    }




    /**
     * The paths are relative, so they resolve against the working directory, the same one
     * setRootDir reports. The chmod processes are not waited for, and if one exec throws, the ones
     * after it are skipped.
     */
    private static void addExecutability() {
        try {
            Runtime.getRuntime().exec("chmod a+x killInotify.sh");
            Runtime.getRuntime().exec("chmod a+x runInotify.sh");
            Runtime.getRuntime().exec("chmod a+x changeNotifySocket");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Loads the native library and then reads the device properties. Exceptions are printed and
     * main goes on; Errors are not caught here.
     */
    public static void initNasLibs() {
        try {
            PriritiaNASNativeUtils.loadLibrary();

            NasProperties platformUtil = new NasProperties();

            platformUtil.getNasProperties();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters. The cache is cleared and SSL set up first. The registration server starts
     * before the version check, and the check must finish, possibly by running an update, before
     * communication starts. Node registration must complete before the node connects and devices
     * are added, and listeners are attached only after the first addDevices.
     */
    public static void main(String args[]) {

        StopWatch.setNas(true);
        CentralLog.isDisplayOnly = true;

        AppRegistry.initializeDirectoryInfo();

        clearCache();
        addExecutability();
        fixTimeBug();


        // The protocol handler package and the SunJSSE provider give URL connections https support
        // before any network call is made.
        System.setProperty("java.protocol.handler.pkgs",
                "com.sun.net.ssl.internal.www.protocol");

        Security.addProvider(Security.getProvider("SunJSSE"));


        NasHostnameVerifier.initialize();

        System.out.println("NASApp Started");
        startupTime = System.currentTimeMillis();

        WebtopProperties prop = WebtopProperties.getWebtopProperties();

        // Makes the properties available through the holder before setRootDir and before the app
        // object is built.
        PropertyInterfaceHolder.setPropertyInterface(prop);
        setRootDir();

        NASApp nasApp = new NASApp();

        // Built here but used only at CommunicationInitializer.start, which runs after the version
        // check.
        Map initParams = new HashMap();
        initParams.put("routingAgentIdFileName", "NASSideRoutingAgentID.txt");
        initParams.put("NonBlockingSocket", false);
        initParams.put("LOGGER_IMPLEMENTATION", "com.priritia.util.logger.StdoutLogger");

        AppRegistry.setTheApp(nasApp);

        // Must precede connectNode and the gc lookup below, which both read this field.
        NASApp.webtopProperties = WebtopProperties.getWebtopProperties();

        //nothing to do, just instantiate it.
        DeviceLANServer.getSingleton();

        //Start up a Registration server.
        NASDeviceRegistrationServer.startRegistrationServer();

        //after registration service started
        lorlelin.webTop.client.apps.nas.a.NASDeviceRegistrationLogic.setInitialVersionCheckInProgress(true);


        // Perform a version check and download the new version if the current version is not current
        NasUpdateManager.cleanAfterUpdate();
        // Loops until isVersionCurrent returns without an exception, pausing 30000 between tries
        // in the same millisecond unit the main loop uses, where 600 * 1000 is its ten minutes.
        // There is no limit on retries, so startup waits here as long as the check keeps failing.
        NasUpdateManager localSideUpdateConomputerObj = NasUpdateManager.getSingleton();
        boolean isVersionCurrent = true;
        boolean isVersionCurrentObtained = false;
        //get value for isVersionCurrent and isVersionCurrentObtained.
        while (!isVersionCurrentObtained) {
            try {
                StringBuffer buff = new StringBuffer();
                buff.append("\nNASApp checking if current verion is the latest available");
                buff.append(new StringBuffer().append("\nCurrent version is: ").append(localSideUpdateConomputerObj.getCurrentVersionID()).toString());
                buff.append(new StringBuffer().append("\nNode id is: ").append(localSideUpdateConomputerObj.getNodeID()).toString());
                buff.append(new StringBuffer().append("\nApplication Id: ").append(localSideUpdateConomputerObj.getApplicationID()).toString());
                buff.append("\n");
                CommunicationUtility.debugTrace(buff.toString(), NASApp.class);
                isVersionCurrent = localSideUpdateConomputerObj.isVersionCurrent();
                isVersionCurrentObtained = true;
            } catch (Exception ex_base) {
                isVersionCurrentObtained = false;
                ex_base.printStackTrace();
                ThreadUtil.snore(30000);
            }
        }

        System.out.println(new StringBuffer().append("AutoUpdate: isVersionCurrent = ").append(isVersionCurrent).toString());
        if (!isVersionCurrent) {
            // node has a version that is not the latest version, first try to download the new version
            boolean updateDownloaded = false;
            // Each pass calls at most one source, because the index test is checked before the
            // download call. The loop ends after the first success, and the pause runs after every
            // attempt, successful or not. Example: three primary failures followed by a secondary
            // success at i = 3 means four attempts and four pauses.
            for (int i = 0; !updateDownloaded && i < 2 * ATTEMPTS_FOR_DOWNLOAD_FROM_EACH_SITE; i++) {
                try {
                    if ((i < ATTEMPTS_FOR_DOWNLOAD_FROM_EACH_SITE) && localSideUpdateConomputerObj.downloadAndCreateScript(null, UpdateDownloader.DOWNLOAD_SOURCE_PRIMARY)) {
                        updateDownloaded = true;
                        System.out.println("Successfully downloaded the new version and created the scripts from the download site");
                    } else if ((i >= ATTEMPTS_FOR_DOWNLOAD_FROM_EACH_SITE) && localSideUpdateConomputerObj.downloadAndCreateScript(null, UpdateDownloader.DOWNLOAD_SOURCE_SECONDARY)) {
                        System.out.println("Successfully downloaded the new version and created the scripts from the backup site");
                        updateDownloaded = true;
                    }
                } catch (Exception ex_downloadProblm) {
                    ex_downloadProblm.printStackTrace();
                }
                ThreadUtil.snore(30000);
            }
            if (updateDownloaded) {
                //node has a new version
                System.out.println("AutoUpdate: running batch file");
                // Runs only after a download succeeded; if both sources fail, the update manager
                // is told instead and the current version keeps running.
                localSideUpdateConomputerObj.executeUpdateScript();
                System.out.println("Done with the execute update script. New version installed!");
            } else {
                //proceed with the current version
                System.out.println("Warning!! Could not download the new version and create the scripts from the normal & backup sites.");
                System.out.println("Proceding with the current version");
                CommunicationUtility.debugTrace("Warning!! Could not download the new version and create the scripts from the normal & backup sites.", NASApp.class);
                CommunicationUtility.debugTrace("Proceding with the current version", NASApp.class);
                localSideUpdateConomputerObj.notifyUpdateFailed();
            }
        }//end if (!isVersionCurrent)
        // The in-progress flag set before the check is cleared here whatever the outcome, and only
        // then is the update manager started.
        lorlelin.webTop.client.apps.nas.a.NASDeviceRegistrationLogic.setInitialVersionCheckInProgress(false);
        localSideUpdateConomputerObj.startRunning();




        System.out.println("********start initializeCommunication*********");
        CommunicationInitializer.start(initParams);
        System.out.println("********end initializeCommunication*********");

        {
            //wait for registration to complete
            while (!lorlelin.webTop.client.apps.nas.a.NASDeviceRegistrationLogic.isNodeRegistered()) {
                ThreadUtil.snore(1000);
                System.out.println("Waiting for registration to complete.");
            }

            System.out.println("Connecting node");

            // The result is only logged; the steps below run even when it is false.
            boolean connected = NASApp.connectNode();
            System.out.println(new StringBuffer().append("Done Connecting node: ").append(connected).toString());

            NASApp.initNasLibs();

            // The file utilities singleton and FileSystemDevice.startUp come before addDevices,
            // which creates FileSystemDevice objects.
            com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.PririTiaFileUtils.initializeSingleton(false);

            FileSystemDevice.startUp();

            NASApp.addDevices();

            // Attached after the first addDevices, so later authorization changes and status
            // changes act on devices that are already registered.
            CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton()
              .addDataSetListener(nasApp);

            CommunicationInitializer.addConnectionStatusChangeListener(nasApp);

            // To set SMB server permissions on files.
            SMBPermissionWriter.initialize();
            TransferIdleMonitor.getSingleton();

            ExternalNASDriveManager.startMonitoringForNotifications();
        }


        // A missing or non-positive gc value gives a 600-second interval with no forced
        // collection. A positive value sets the interval in seconds and turns on the forced
        // collection. Example: gc=300 prints every 300 s after calling gc.
        int gcFreq = webtopProperties.getIntValue("gc", -1);
        boolean toDoGC = true;
        if (gcFreq <= 0) {
            gcFreq = 10 * 60; //10 mins
            toDoGC = false;
        }


        // Catches every Throwable and prints it to both output streams, so this loop never ends
        // and main never returns.
        while (true) {
            try {
                //every so many minutes, print out jvm info
                ThreadUtil.snore(gcFreq * 1000);

                printJVMInfo(toDoGC, false);

            } catch (Throwable t) {
                System.err.println(new StringBuffer().append("ERROR: Main loop Throwable has been caught ").
                  append(t).toString());
                t.printStackTrace(System.err);
                System.out.println(new StringBuffer().append("ERROR: Main loop Throwable has been caught ").
                  append(t).toString());
                t.printStackTrace(System.out);

            }
        }
    }

    /**
     * Counts printJVMInfo calls. The first 100 calls return early; the 101st resets the count and
     * queues the status trace, so the trace runs once every 101 calls, about every 16.8 hours at
     * the default 600 s interval.
     */
    static int loopCount = 0;

    private static void printJVMInfo(boolean toDoGC, boolean printThreadList) {
        try {
            StringBuffer buff = new StringBuffer();
            buff.append("Memory Info: ").append("\n");
            Runtime runtime = Runtime.getRuntime();
            //1. Before GC
            long totalMem = runtime.totalMemory();
            long freeMem = runtime.freeMemory();
            long busyMem = totalMem - freeMem;
            long busyPercent = Math.round(100 * (((double) busyMem) / totalMem));
            long freePercent = Math.round(100 * (((double) freeMem) / totalMem));

            buff.append("   Before garbage collection (used / free / total): ").append(busyMem).append(" B").append("[").
              append(busyPercent).append("%]").append(" / ").
              append(freeMem).append(" B").append("[").append(freePercent).append("%]").append(" / ").append(totalMem).
              append(" B").append("\n");

            //2. After GC
            if (toDoGC) {
                runtime.gc();
                Thread.sleep(1 * 1000);

                totalMem = runtime.totalMemory();
                freeMem = runtime.freeMemory();
                busyMem = totalMem - freeMem;
                busyPercent = Math.round(100 * busyMem / totalMem);
                freePercent = Math.round(100 * freeMem / totalMem);

                buff.append("   After  garbage collection (used / free / total): ").append(busyMem).append(" B").append("[").
                  append(busyPercent).append("%]").append(" / ").
                  append(freeMem).append(" B").append("[").append(freePercent).append("%]").append(" / ").append(totalMem).
                  append(" B").append("\n");
            }


            WorkDistributor workDistributor = WorkDistributor.getWorkDistributorSingleton();
            // pool 1: general threads, pool 2: long life threads
            buff.append("   Thread Count: ").append(Thread.activeCount()).append("\n").
              append(" / GENERAL_ACTIVE_POOL_SIZE:").append(workDistributor.getActivePoolSize(1)).
              append(" / GENERAL_POOL_SIZE:").append(workDistributor.getPoolSize(1)).append("\n").
              append(" / LONG_LIFE_ACTIVE_POOL_SIZE:").append(workDistributor.getActivePoolSize(2)).
              append(" / LONG_LIFE_POOL_SIZE:").append(workDistributor.getPoolSize(2)).append("\n").
              append(" / WorkDistributor IsShutdown?").append(workDistributor.getShutdownStatus()).append("\n");


            // Final so the anonymous Runnable below can use it; the text is fixed here, so
            // clearing the buffer on the next lines does not change what the queued trace prints.
            final String threadInfo = buff.toString();

            buff.delete(0, buff.length() - 1);

            System.out.println(threadInfo);

            if (printThreadList) {
                // The array is sized from activeCount, so threads started after that are left out,
                // and the loop uses the count enumerate returns, not the array length.
                Thread[] threads = new Thread[Thread.activeCount()];
                int count = Thread.enumerate(threads);
                for (int i = 0; i < count; i++) {
                    Thread t = threads[i];
                    System.out.println(new StringBuffer().append("").append(i).append(": ").
                      append(t.toString()).append(", ").append(t.getClass().getName()).toString());
                }
            }

            // The count is compared before it is incremented: old values 0 to 99 return, and value
            // 100 falls through.
            if (loopCount++ < 100) {
                return;
            }

            loopCount = 0;
            // Queues the trace on pool 2, the long-life pool. When the trace appears in the log,
            // that pool was still accepting and running tasks.
            workDistributor.doWork(2,
              new Runnable() {
                  public void run() {
                      CommunicationUtility.debugTrace(new StringBuffer().append(
                        "**** Detect WorkDistributor status: has lived. ***\n").
                        append(threadInfo).toString(), this.getClass());
                  }
              })
            ;


        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    public String getInitialAlliance() {
        return "A1";
    }


    public int getApplicationType() {
        return getApplicationTypeStatic();
    }


    /**
     * The property file is read twice, once for the log line and once for the result. A missing
     * applicationID gives 20, which makes getCacheDir use the internal drive root.
     */
    public static int getApplicationTypeStatic() {
        System.out.println(new StringBuffer().append("ApplicationID from property file: ").append(WebtopProperties.getWebtopProperties().getIntValue("applicationID", 20)).toString());
        return WebtopProperties.getWebtopProperties().getIntValue("applicationID", 20);
    }

    public boolean isExitPending() {
        return false;
    }


    public String getSecurityServerURL() {
        return WebtopProperties.getWebtopProperties().getSecurityServerURL();
    }


    public long getFirstConnectionTime() {
        return -1L;
    }


    /**
     * Any other status code is ignored. If reRegistDevices throws, the assignment to CONNECTTED is
     * skipped, so the state stays DISCONNECTTED and the next connected status tries the
     * re-registration again.
     */
    public void notifyCommunicationStatus(int communicationStatus) {
        // 3: disconnected, 1: connected
        if (communicationStatus == 3) {
            startupState = DISCONNECTTED;
        } else if (communicationStatus == 1) {
            try {
                if (startupState == DISCONNECTTED) {
                    reRegistDevices();
                }
                startupState = CONNECTTED;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the node participant stored by connectNode again, then rebuilds one participant
     * for each FileSystemDevice in the map. A ClientDeviceItem carrying only the id is used to
     * look up the participant name, and the participant is created with a no-argument
     * Authentication. The map keys are cast to Long here, so they must be the Long ids stored by
     * addDevices. All rebuilt participants are registered together in one batch.
     */
    private void reRegistDevices() throws Exception {
        LocalParticipant nodeParticipant = AuthenticationInfo.getAuthenticatedLocalParticipant();
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(nodeParticipant);

        if (alreadyRegisteredDevices.keySet() == null || alreadyRegisteredDevices.keySet().size() <= 0) {
            return;
        }
        List participants = new ArrayList(alreadyRegisteredDevices.keySet().size());
        for (Iterator i = alreadyRegisteredDevices.keySet().iterator(); i.hasNext();) {
            Long deviceItemId = (Long) i.next();
            Object device = alreadyRegisteredDevices.get(deviceItemId);
            if (device instanceof FileSystemDevice) {
                ClientDeviceItem item = new ClientDeviceItem();
                item.setDeviceItemId(deviceItemId);
                String name = com.priritia.fileSystem.integration.ParticipantSessions.getParticipant(item);
                LocalParticipant participant = CommunicationFactory.getSingleton().createLocalParticipant(name, new Authentication());
                participants.add(participant);
            }
        }
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipants(participants);
    }
}
