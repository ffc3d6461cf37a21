/*
 * Registers a NAS device through a binary request/reply dialogue over a socket.
 * processRegistration either opens a TCP connection itself or takes streams it is given. It then
 * loops, reading int command codes and answering with int or UTF payloads, until a close command
 * arrives or a stream fails. The register command passes the credentials to NodeRegistration,
 * saves properties, writes an install configuration file and calls a local notification URL. Every
 * per-device choice switches on the application type, and any type outside 20 to 24 throws Error.
 * Registration state is read from the stored node ID, so once one is saved every later call
 * returns at once.
 */
package lorlelin.webTop.client.apps.nas.a;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;

import lorlelin.util.StringFunctions;
import lorlelin.util.UrlContentsFetcher;
import lorlelin.util.j.CommandRunner;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.nas.NasCommands;
import lorlelin.webTop.client.autoUpdate.NasUpdateManager;
import lorlelin.webTop.client.WebtopProperties;
import lorlelin.webTop.client.registration.NodeRegistration;
import lorlelin.webTop.device.disksharing.diskDevice.nas.ExternalNASDriveManager;

public class NASDeviceRegistrationLogic {

    /**
     * A relative path, so for application type 20 the file is written to the process's working
     * directory. Types 21 to 24 all share one absolute path.
     */
    public static final String installConfName = "lorlelin_install.conf";
    public static final String installConfNameFor4NC = "/etc/priritia/lorlelin_install.conf";
    public static final String installConfNameForNG = "/etc/priritia/lorlelin_install.conf";
    public static final String installConfNameFor3G = "/etc/priritia/lorlelin_install.conf";
    public static final String installConfNameForHP = "/etc/priritia/lorlelin_install.conf";

    /**
     * Static, so every session in the JVM shares this one flag.
     */
    private static boolean isRegistrationSocketInProcess = false;
    /**
     * All notification URLs point at the loopback address, so the request reaches a handler on the
     * device itself. Types 21 to 24 share one handler path.
     */
    public static final String notificationURL = "http://127.0.0.1/mio_update_reg.pl";
    public static final String notification4NCURL = "http://127.0.0.1/priritia/register.php";
    public static final String notificationNGURL = "http://127.0.0.1/priritia/register.php";
    public static final String notification3GURL = "http://127.0.0.1/priritia/register.php";
    public static final String notificationHPURL = "http://127.0.0.1/priritia/register.php";
    /**
     * The timeout value passed to UrlContentsFetcher when notifying the system of a registration.
     */
    public static final int RESPONSE_TIMEOUT = 15000;

    /**
     * Maps the application type to its notification URL. Its result is used only in the log line
     * of notifySystemOfRegistration, which picks the same URL through its own switch.
     */
    private static String getNotificationURL() {
        switch (AppRegistry.getTheApp().getApplicationType()) {
            case 20: {
                return notificationURL;
            }
            case 21: {
                return notification4NCURL;
            }
            case 22: {
                return notificationNGURL;
            }
            case 23: {
                return notification3GURL;
            }
            case 24: {
                return notificationHPURL;
            }
            default: {
                throw new Error("Bad ApplicationID");
            }
        }
    }

    private static String getURLPrefix4NC() {
        return "hi!!";
    }

    /**
     * Connects out to the given address and port and runs the stream dialogue. The finally block
     * closes input, output and socket in that order. Connection and protocol exceptions are
     * printed, not rethrown.
     */
    public static void processRegistration(String sourceIPAddress, int port) {
        // Checked before connecting, so an already registered device opens no socket at all. The
        // stream overload repeats the check for callers that arrive with their own streams.
        if (isNodeRegistered()) {
            System.out.println("Ignoring registration poll due to device already registered");
            return;
        }

        Socket socket = null;
        InputStream socketInput = null;
        OutputStream socketOutput = null;
        try {
            System.out.println("NASDeviceRegistrationLogic.processRegistration Socket:" + sourceIPAddress + ":" + port);
            socket = new Socket(sourceIPAddress, port);
            socketInput = socket.getInputStream();
            socketOutput = socket.getOutputStream();
            processRegistration(socketInput, socketOutput);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (socketInput != null) {
                    socketInput.close();
                }
                if (socketOutput != null) {
                    socketOutput.close();
                }
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each command is a 4-byte big-endian int read through DataInputStream. Unknown codes are
     * consumed and ignored, and the loop then waits for the next int. A close command closes both
     * streams here, even though the caller supplied them.
     */
    public static void processRegistration(InputStream inputStream, OutputStream outputStream) {
        if (isNodeRegistered()) {
            System.out.println("Ignoring registration poll due to device already registered");
            return;
        }

        boolean wasRegistrationAlreadyInProgress = false;

        isRegistrationSocketInProcess = true;
        try {
            DataOutputStream dos = new DataOutputStream(outputStream);
            DataInputStream dis = new DataInputStream(inputStream);

            // Leaves only through the break on a close command or through an exception. A peer
            // that disconnects makes readInt throw EOFException, which the catch below logs.
            while (true) {
                int command = dis.readInt();
                System.out.println("Got command: " + command);
                if (NasCommands.isCloseCommand(command)) {
                    System.out.println("Executing command: close socket");
                    NasCommands.respondToCloseCommand(dos);
                    dos.close();
                    dis.close();
                    break;
                } else if (command == 50) {
                    System.out.println("Executing command: request status");

                    // The status reply is chosen in priority order: a WAN failure first, then a
                    // version update in progress, then ready. Each status request performs a live
                    // fetch, so the reply can be delayed by the fetcher's timeout.
                    if (!isWANAccessHealthy()) {
                        System.out.println("Responding: WAN Error");
                        dos.writeInt(54);
                        dos.writeInt(42);

                        // The ifconfig output is sent as UTF. writeUTF throws
                        // UTFDataFormatException if the encoded text exceeds 65535 bytes, and that
                        // ends the session through the outer catch.
                        String configStr = CommandRunner.getResultFromCommand("ifconfig", 10000);
                        dos.writeUTF(configStr);

                    } else if (isInitialVersionCheckInProgress()) {
                        System.out.println("Responding: version update in progress");
                        dos.writeInt(53);
                        // Sends 53 followed by the percentage from NasUpdateManager, instead of
                        // the 42 that the other replies carry.
                        dos.writeInt(NasUpdateManager.getSingleton().getPercentDone());
                    } else if (wasRegistrationAlreadyInProgress) {
                        System.out.println("Responding: registration already in progress");
                        dos.writeInt(52);
                        dos.writeInt(42);
                    } else {
                        System.out.println("Responding: ready");
                        dos.writeInt(51);
                        dos.writeInt(42);
                    }

                } else if (command == 60) { //0x3c
                    System.out.println("Executing command: application id request");
                    // Replies 61 followed by the raw application type.
                    dos.writeInt(61); //0x3d
                    dos.writeInt(AppRegistry.getTheApp().getApplicationType());

                } else if (command == 40) {
                    System.out.println("Executing command: directory list");
                    // A null list aborts the whole session through the outer catch instead of
                    // sending an empty reply.
                    String directories[] = ExternalNASDriveManager.getDriveList("");
                    if (directories == null) {
                        throw new Exception("No directories found");
                    }
                    dos.writeInt(41);
                    // Only type 20 sends its drive names, as a count followed by each name in UTF.
                    // Types 21 to 24 always send a count of 0, so the peer sees an empty list
                    // whatever getDriveList returned.
                    switch (AppRegistry.getTheApp().getApplicationType()) {
                        case 20: {
                            dos.writeInt(directories.length);
                            for (int i = 0; i < directories.length; i++) {
                                String directory = directories[i];
                                dos.writeUTF(directory);
                            }
                            break;
                        }
                        case 21: {
                            dos.writeInt(0);
                            break;
                        }
                        case 22: {
                            dos.writeInt(0);
                            break;
                        }
                        case 23: {
                            dos.writeInt(0);
                            break;
                        }
                        case 24: {
                            dos.writeInt(0);
                            break;
                        }
                        default: {
                            throw new Error("Bad Application ID for NAS");
                        }
                    }

                } else if (command == 42) {
                    System.out.println("Executing command: register");
                    // These fields must be read in exactly this order and with these types to
                    // match the peer's writes: username, password, user item ID, node name, node
                    // ID, workgroup.
                    String username = dis.readUTF();
                    String password = dis.readUTF();
                    int userItemID = dis.readInt();
                    String nodeName = dis.readUTF();
                    int nodeID = dis.readInt();
                    String workgroup = dis.readUTF();

                    //do registration
                    NodeRegistration nodeRegistration = new NodeRegistration(AppRegistry.getTheApp().getSecurityServerURL());

                    // An exception from here down skips the 43 reply, so the peer sees the stream
                    // end instead of a success code. Steps already completed are not rolled back.
                    nodeRegistration.registerNode(nodeID, userItemID, username, password);

                    //save registration properties to the WebTop Properties
                    nodeRegistration.saveNodeMessageForNAS();
                    nodeRegistration.saveWebtopPropertiesDirectly();

                    NasUpdateManager.getSingleton().updateNodeId();

                    //save install.conf
                    saveInstallConf(username, password, nodeName, workgroup);

                    //send a response back to indicate that registration was successful
                    dos.writeInt(43);

                    // Notification comes after the 43 reply and catches its own exceptions, so a
                    // failed notification never changes what the peer was told.
                    notifySystemOfRegistration();

                    // Types 21 to 24 give the username to ExternalNASDriveManager and refresh the
                    // external drives; type 20 does nothing more.
                    switch (AppRegistry.getTheApp().getApplicationType()) {
                        case 20: {
                            break;
                        }
                        case 21: {
                            ExternalNASDriveManager.setUsername(username);
                            ExternalNASDriveManager.updateExternalDrives();
                            break;
                        }
                        case 22: {
                            ExternalNASDriveManager.setUsername(username);
                            ExternalNASDriveManager.updateExternalDrives();
                            break;
                        }
                        case 23: {
                            ExternalNASDriveManager.setUsername(username);
                            ExternalNASDriveManager.updateExternalDrives();
                            break;
                        }
                        case 24: {
                            ExternalNASDriveManager.setUsername(username);
                            ExternalNASDriveManager.updateExternalDrives();
                            break;
                        }
                        default: {
                            throw new Error("Bad Application ID for NAS");
                        }
                    }

                }

            }

        } catch (Exception e) {
            // Catches Exception only. An Error from any default branch escapes, skips the lines
            // below and propagates to the caller.
            System.out.println("NASDeviceRegistrationLogic.processRegistration Exception: " + e);
        }
        // Reports success by rereading the stored node ID rather than by tracking which commands
        // ran.
        System.out.println("NASDeviceRegistrationLogic.processRegistration Done success: " + isNodeRegistered());

        if (!wasRegistrationAlreadyInProgress) {
            isRegistrationSocketInProcess = false;
        }
    }

    /**
     * Any non-null content from the fixed external page counts as healthy, and the content is
     * never inspected. An exception thrown by the fetch propagates to the caller.
     */
    public static boolean isWANAccessHealthy() {
        UrlContentsFetcher urlContentsFetcher = new UrlContentsFetcher("https://www.vendor.example", 30000);
        String responseStr = urlContentsFetcher.getContentsString();
        return responseStr != null;
    }

    /**
     * Characters removed from node names before they reach the install configuration. Letters,
     * digits, hyphen, dot, underscore and percent are not listed, so they pass through.
     */
    private static char[] illegalHostnameCharacters = {' ', '`', '~', '!', '@', '#', '$', '^', '&', '*', '(', ')', '=', '+',
                                                      '[', ']', '{', '}', '\\', '|', ';', ':', '\'', '"', ',', '<', '>', '/', '?'};

    /**
     * Returns at the first listed character found. An empty hostname returns false, and a null one
     * throws NullPointerException.
     */
    public static boolean doesHostnameContainIllegalCharacters(String hostname) {
        for (int i = 0; i < illegalHostnameCharacters.length; i++) {
            char illegalChar = illegalHostnameCharacters[i];
            if (hostname.indexOf(illegalChar) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Handles one listed character at a time, handing each one that occurs to
     * StringFunctions.replaceAll with an empty replacement.
     */
    public static String getHostnameWithoutIllegalCharacters(String hostname) {
        for (int i = 0; i < illegalHostnameCharacters.length; i++) {
            char illegalChar = illegalHostnameCharacters[i];
            if (hostname.indexOf(illegalChar) != -1) {
                hostname = StringFunctions.replaceAll(hostname, "" + illegalChar, "");
            }
        }
        return hostname;
    }

    /**
     * Replaces any existing file with key = value lines followed by a blank line. The username is
     * lowercased, so a null username throws NullPointerException, and so does a null node name in
     * the illegal-character check.
     */
    private static void saveInstallConf(String username, String password, String nodename, String workgroup) throws Exception {
        if (workgroup == null) {
            workgroup = "";
        }
        if (doesHostnameContainIllegalCharacters(nodename)) {
            nodename = getHostnameWithoutIllegalCharacters(nodename);
        }
        // Types 23 and 24 clear this, so their file has no Password line.
        boolean savePWDinConf = true;
        File file;

        username = username.toLowerCase();

        switch (AppRegistry.getTheApp().getApplicationType()) {
            case 20: {
                file = new File(installConfName);
                break;
            }
            case 21: {
                file = new File(installConfNameFor4NC);
                break;
            }
            case 22: {
                file = new File(installConfNameForNG);
                break;
            }
            case 23: {
                savePWDinConf = false;
                file = new File(installConfNameFor3G);
                break;
            }
            case 24: {
                savePWDinConf = false;
                file = new File(installConfNameForHP);
                break;
            }
            default: {
                throw new Error("Bad ApplicationID");
            }
        }

        if ( file == null ) {
        	System.out.println("File to be written is NULL!!");
        }
        
        // The result of delete is ignored. FileOutputStream truncates an existing file anyway.
        file.delete();
        FileOutputStream fos = new FileOutputStream(file);
        PrintWriter pw = new PrintWriter(fos);

        // Line breaks are stripped so a value cannot add extra lines to the file. For example, a
        // workgroup of A, newline, B is written as AB.
        pw.println("Username = " + stripLineBreaks(username));
        if ( savePWDinConf) {
        		pw.println("Password = " + stripLineBreaks(password));
        }
        pw.println("Name = " + stripLineBreaks(nodename));
        pw.println("Workgroup = " + stripLineBreaks(workgroup));
        pw.println();

        // PrintWriter buffers its output, so without this flush, closing fos directly would leave
        // the lines unwritten.
        pw.flush();

        fos.close();
    }

    /**
     * Returns null for null. Only the password can reach here as null, and the concatenation then
     * writes the line as Password = null.
     */
    private static String stripLineBreaks(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\r", "").replace("\n", "");
    }

    /**
     * Throws Error for an unknown type before any request is made. Otherwise it fetches the URL
     * once; the response is only logged, and exceptions are printed, never passed on.
     */
    private static void notifySystemOfRegistration() {
        String url = null;
        switch (AppRegistry.getTheApp().getApplicationType()) {
            case 20: {
                url = notificationURL;
                break;
            }
            case 21: {
                url = notification4NCURL;
                break;
            }
            case 22: {
                url = notificationNGURL;
                break;
            }
            case 23: {
                url = notification3GURL;
                break;
            }
            case 24: {
                url = notificationHPURL;
                break;
            }
            default: {
                throw new Error("Bad ApplicationID");
            }
        }
        try {
            System.out.println("System being notified of registration by calling URL: " + getNotificationURL());
            UrlContentsFetcher urlContentsFetcher = new UrlContentsFetcher(url, RESPONSE_TIMEOUT);
            String responseStr = urlContentsFetcher.getContentsString();
            System.out.println("Got Registration Response from Oxford: " + responseStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isNodeRegistered() {
        // -1 is the default returned when no node ID is stored. Any other value, including 0,
        // counts as registered.
        long nodeID = WebtopProperties.getWebtopProperties().getNodeID(-1);
        return nodeID != -1;
    }

    /**
     * Read on each status request: while true, the reply is 53 with the update percentage.
     */
    public static boolean isInitialVersionCheckInProgress() {
        return isInitialVersionCheckInProgress;
    }

    public static void setInitialVersionCheckInProgress(boolean x) {
        isInitialVersionCheckInProgress = x;
    }

    private static boolean isInitialVersionCheckInProgress = false;

}
