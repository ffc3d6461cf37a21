/*
 * Registers a new node with the security server for the current user. The public entry points read
 * credentials from AuthenticationInfo, pick a node type, and build a Vector of DeviceCreationInfo
 * records, either from given drive paths or by probing this machine for a desktop, a video source
 * and fixed drives B: to Z:. The private createNode sends these in one binary request and reads
 * back a response code and a node ID. On success it fetches the node's notification participants
 * and hands an authorization change to the work distributor for background delivery. Failures are
 * returned as -1.
 */
package lorlelin.webTop.client.registration;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.server.authorization.AuthorizationChange;
import com.priritia.util.XStreamUtil;
import com.priritia.util.concurrent.WorkDistributor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import lorlelin.nativeCode.WindowsUtil;
import lorlelin.util.StringFunctions;
import lorlelin.util.UrlContentsFetcher;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.gui.panel.DeviceScanDialog;
import lorlelin.webTop.client.AuthenticationInfo;
import lorlelin.webTop.device.disksharing.diskDevice.nas.ExternalNASDriveManager;
import lorlelin.webTop.device.video.VideoDevice;

public class NodeCreation
{
    /**
     * Written as the first int of every creation request body, ahead of the credentials.
     */
    public static final int REGISTRATION_PROTOCOL = 1;

    public static final int NODE_TYPE_APP = 1;
    public static final int NODE_TYPE_NAS_2NC = 10;
    public static final int NODE_TYPE_NAS_4NC = 11;
    public static final int NODE_TYPE_NAS_NG = 12;
    public static final int NODE_TYPE_NAS_3G = 13;
    public static final int NODE_TYPE_NAS_HP = 14;

    public static final int RESPONSE_CODE_SUCCESS = 1;

    /**
     * Maps appID 20 to 24, in order, onto NODE_TYPE_NAS_2NC, _4NC, _NG, _3G and _HP, and registers
     * one drive device per path, with nodeName used as both name and description. Any other appID
     * throws an Error rather than returning -1, so callers cannot treat it as an ordinary failure.
     */
    public static int createNode(String nodeName, String[] fullPaths, int appID)
    {
        String username = AuthenticationInfo.getAuthenticatedUsername();
        String password = AuthenticationInfo.getAuthenticatedPassword();
        int NODE_TYPE_NAS = -1;
        // maps the NAS application ID to its node type
        switch (appID)
        {
            case 20:
                NODE_TYPE_NAS = NODE_TYPE_NAS_2NC;
                break;
            case 21:
                NODE_TYPE_NAS = NODE_TYPE_NAS_4NC;
                break;
            case 22:
                NODE_TYPE_NAS = NODE_TYPE_NAS_NG;
                break;
            case 23:
                NODE_TYPE_NAS = NODE_TYPE_NAS_3G;
                break;
            case 24:
                NODE_TYPE_NAS = NODE_TYPE_NAS_HP;
                break;
            default:
                throw new Error("Bad ApplicationID in createNode NC switch");
        }
        return createNode(username, password, NODE_TYPE_NAS, nodeName, nodeName, getLocalDriveRegistrationInfos(fullPaths));
    }

    public static int createNodeForWindowsPC(String nodeName)
    {
        String username = AuthenticationInfo.getAuthenticatedUsername();
        String password = AuthenticationInfo.getAuthenticatedPassword();
        // Same request as the NAS path, but with NODE_TYPE_APP and with devices discovered on this
        // machine rather than supplied by the caller.
        return createNode(username, password, NODE_TYPE_APP, nodeName, nodeName, getLocalDevicesForWindowsPC());
    }

    /**
     * Body order is protocol version, username, password, node type, name, description, device
     * count, then each device record. The reply is an int code, followed by the int node ID only
     * on success. Any exception, including a network failure, is printed and yields -1.
     */
    private static int createNode(String username, String password, int nodeType, String nodeName, String nodeDesc, Vector deviceRegistrationInfos)
    {
        try
        {
            String urlBase = AppRegistry.getTheApp().getSecurityServerURL();
            URL url = new URL(urlBase + "servlet/lorlelin.webTop.server.registration.NodeCreationServlet");
            URLConnection conn = url.openConnection();
            // Without output enabled, getOutputStream throws and no request body can be sent.
            conn.setDoOutput(true); // Important

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeInt(REGISTRATION_PROTOCOL);
            dos.writeUTF(username);
            dos.writeUTF(password);
            dos.writeInt(nodeType);
            dos.writeUTF(nodeName);
            dos.writeUTF(nodeDesc);
            // The count goes before the records so the reader knows how many DeviceCreationInfo
            // blocks follow.
            dos.writeInt(deviceRegistrationInfos.size());
            for (int i = 0; i < deviceRegistrationInfos.size(); i++)
            {
                DeviceCreationInfo deviceCreationInfo = (DeviceCreationInfo) deviceRegistrationInfos.elementAt(i);
                deviceCreationInfo.write(dos);
            }
            // Flushing pushes the buffered body out before getInputStream completes the request
            // and opens the reply.
            dos.flush();

            DataInputStream dis = new DataInputStream(conn.getInputStream());
            int responseCode = dis.readInt();
            if (responseCode != RESPONSE_CODE_SUCCESS)
            {
                System.out.println("Node Creation Error: Response Code = " + responseCode);
                dis.close();
                dos.close();
                return -1;
            }
            int nodeID = dis.readInt();
            dis.close();
            dos.close();
            // Reached only after a success code and a node ID have been read; the participant
            // lookup runs before the ID is returned.
            sendAuthorizationChange(username, password, nodeID);
            return nodeID;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Asks the server, with URL-encoded credentials and node ID in a query string, for the new
     * node's notification participants. It parses the XML reply with XStream into a NodeResponse
     * and queues one authorization change to those participants on the shared work distributor. A
     * null fetch result ends the method with nothing queued.
     */
    private static void sendAuthorizationChange(String username, String password, int nodeId)
    {
        final String encodedUserName = StringFunctions.urlEncode(username);
        final String encodedPassword = StringFunctions.urlEncode(password);
        final String encodedNodeId = StringFunctions.urlEncode(String.valueOf(nodeId));
        String urlBase = AppRegistry.getTheApp().getSecurityServerURL();
        final String url = urlBase + "servlet/lorlelin.webTop.server.registration.GetNotificationParticipantsServlet?username=" + encodedUserName + "&password=" + encodedPassword + "&nodeid=" + encodedNodeId;
        final byte[] authData = UrlContentsFetcher.getContents(url);
        if (authData == null) return;
        final NodeResponse nodeResponse = (NodeResponse) XStreamUtil.fromXML(new String(authData));
        // A respond code of -1 is logged here but does not stop the method, so the change below is
        // still queued with whatever participant list came back.
        if (nodeResponse.getRespondCode() == -1)
        {
            System.out.println("[NodeCreation.sendAuthorizationChange] get notification participants failed.");
        }
        System.out.println("[NodeCreation.sendAuthorizationChange]Get notification participants: " + nodeResponse.getNotificationParticipants());
        final String description = "New node added.";
        final AuthorizationChange change = new AuthorizationChange(1, description);
        // The delivery runs on the work distributor, so createNode returns without waiting for
        // participants to be notified.
        Runnable work = new Runnable()
        {
            public void run()
            {
                AuthorizationUtil.sendAuthorizationChange(change, nodeResponse.getNotificationParticipants());
            }
        };
        WorkDistributor.getWorkDistributorSingleton().doWork(1, work);
    }

    /**
     * Always puts the desktop record first, then a video record only if a source is detected, then
     * one drive record per fixed drive letter. A: is never checked because the loop starts at B.
     * Example: with fixed drives C: and D: and no camera, the vector holds Desktop, C:, D:.
     */
    private static Vector getLocalDevicesForWindowsPC()
    {
        Vector devices = new Vector(10);
        devices.addElement(getDesktopDeviceRegistrationInfo());
        if (VideoDevice.doesVideoSourceExist())
        {
            devices.addElement(getVideoDeviceRegistrationInfo());
        }
        for (char driveLetter = 'B'; driveLetter <= 'Z'; driveLetter++)
        {
            if (WindowsUtil.isDriveFixed(driveLetter))
            {
                // The path is the letter plus a colon, such as "C:". Unless the NAS drive manager
                // recognises it as a drive root, it is kept whole as the name, because it contains
                // no slash.
                DeviceCreationInfo deviceInfo = getDriveDeviceRegistrationInfo("" + driveLetter + ":");
                devices.addElement(deviceInfo);
            }
        }
        return devices;
    }

    /**
     * Only types 10 and 12 have names here; any other value, including the drive type 14, gives
     * null.
     */
    public static String getDefaultDeviceName(int deviceTypeId)
    {
        switch (deviceTypeId)
        {
            case 10:
                return "Desktop";
            case 12:
                return "Video Camera";
            default:
            {
                return null;
            }
        }
    }

    /**
     * Builds one drive record per path, in array order; an empty array gives an empty vector.
     */
    private static Vector getLocalDriveRegistrationInfos(String[] fullPaths)
    {
        Vector devices = new Vector(fullPaths.length);
        for (int i = 0; i < fullPaths.length; i++)
        {
            String fullPath = fullPaths[i];
            DeviceCreationInfo deviceCreationInfo = getDriveDeviceRegistrationInfo(fullPath);
            devices.addElement(deviceCreationInfo);
        }
        return devices;
    }

    private static DeviceCreationInfo getVideoDeviceRegistrationInfo()
    {
        int type = 12;
        String name = getDefaultDeviceName(type);
        String desc = name;
        // Empty properties and both flags true, the same as the desktop record.
        return new DeviceCreationInfo(type, name, desc, "", true, true);
    }

    private static DeviceCreationInfo getDesktopDeviceRegistrationInfo()
    {
        int type = 10;
        String name = getDefaultDeviceName(type);
        String desc = name;
        return new DeviceCreationInfo(type, name, desc, "", true, true);
    }

    /**
     * The name is the internal drive name if the path is an internal drive root, else the external
     * drive name if it is an external drive root, else the last path segment. The path itself goes
     * into a location element in properties. Example: "/mnt/data/music", when neither check
     * matches, gets the name "music" and the properties "<location>/mnt/data/music</location>".
     */
    public static DeviceCreationInfo getDriveDeviceRegistrationInfo(String fullPath)
    {
        String name;
        if (ExternalNASDriveManager.isInternalDriveRoot(fullPath))
        {
            name = ExternalNASDriveManager.getInternalDriveName(fullPath);
        }
        else
        {
            if (ExternalNASDriveManager.isExternalDriveRoot(fullPath))
            {
                name = ExternalNASDriveManager.getExternalDriveName(fullPath);
            }
            else
            {
                name = getLastFilePiece(fullPath);
            }
        }
        String desc = name;
        String properties = "<location>" + fullPath + "</location>";
        int type = 14;
        return new DeviceCreationInfo(type, name, desc, properties, true, true);
    }

    /**
     * Uses the last forward slash and looks for a backslash only when there is none. Examples:
     * "C:\a\b" yields "b", "share" yields itself, and a trailing slash yields an empty string.
     */
    private static String getLastFilePiece(String fullPath)
    {
        int index = fullPath.lastIndexOf('/');
        if (index == -1)
        {
            index = fullPath.lastIndexOf('\\');
        }
        if (index == -1)
        {
            return fullPath;
        }
        else
        {
            return fullPath.substring(index + 1);
        }
    }

    /**
     * Concatenates the fixed drive letters from B to Z, leaving out any that
     * DeviceScanDialog.isPassportDrive reports. Example: fixed C: and D: give "CD".
     * OldNodeCreation sends this string as its drives parameter.
     */
    public static String getDriveLetters()
    {
        String driveLetters = "";
        for (char driveLetter = 'B'; driveLetter <= 'Z'; driveLetter++)
        {
            if (WindowsUtil.isDriveFixed(driveLetter) && !DeviceScanDialog.isPassportDrive(driveLetter, false /* show error */))
            {
                driveLetters += driveLetter;
            }
        }
        return driveLetters;
    }
}
