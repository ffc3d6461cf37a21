/*
 * Opens SMB shares on LAN nodes for the signed-in user and keeps track of the share credentials it
 * has registered. getSMBNameToOpen first makes sure the share is authorized: in the user app it
 * mounts it through WindowsUtil, otherwise it runs "net use". It then builds a UNC path from the
 * node's LAN address, found through LanDetectionManager, and the grant's share name. Each
 * successful authorization is recorded in a static list. The removal methods later walk that list
 * to undo mappings for devices the user no longer holds grants on, or for all of them.
 */
package lorlelin.webTop.device.disksharing.diskClient.nas;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.client.DeviceItemUtil;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.List;
import java.util.Vector;

import lorlelin.nativeCode.WindowsUtil;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.FileUtil;
import lorlelin.webTop.client.apps.nas.CommonSMB;

public class NASConnector {
    /**
     * DrivePermission entries for shares authorized by this process. Appended only in
     * addDrivePermission and pruned by the two removal methods. This static state relies on the
     * Vector's per-call synchronization alone.
     */
    private static Vector addedDrivePermissions = new Vector(30);

    public static boolean isNodeOnLAN(NodeItem nodeData) {
        return LanDetectionManager.getSingleton().isNodeOnLAN(nodeData);
    }

    /**
     * Returns the path to open, or null when authorization fails. For a folder the user owns,
     * authorization uses the drive's share path (forOpening false), while the returned path also
     * carries the folder's subpath (forOpening true).
     */
    public static String getSMBNameToOpen(DeviceItem deviceData) {
        boolean isPermissionOK = isDrivePermissionAdded(deviceData);
        if (!isPermissionOK) {
            isPermissionOK = addDrivePermission(deviceData);
        }
        if (!isPermissionOK) {
            return null;
        }
        return getSMBName(deviceData, true);
    }

    /**
     * Returns false when no path is available, when any exception occurs, or, in the user app,
     * when FileUtil.getDirItemCount gives -1 for the path. That directory check runs before
     * explorer is launched on the path.
     */
    public static boolean openSMBDevice(DeviceItem deviceData) {
        try {
            String smbName = getSMBNameToOpen(deviceData);
            if (smbName == null) {
                return false;
            }

            String[] commandStr = new String[] { "explorer", smbName };
            if (AppRegistry.isUserApp()) {
                int count = FileUtil.getDirItemCount(smbName);
                if (count == -1) {
                    System.out.println("NASConnector.openSMBDevice Failed getting directory item count of "+smbName);
                    return false;
                }
            }
            Runtime.getRuntime().exec(commandStr);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps only mappings whose device is still among the user's grants; with no root user object,
     * every mapping is removed instead.
     */
    public static void removeDrivePermissionsForRemovedDevices(
            boolean useSeparateThread) {
        System.out.println("NASConnector.removeDrivePermissionsForRemovedDevices starting");
        UserItem userData = (UserItem) CommunicationFactory.getSingleton()
                .getUserAuthorizationAgentSingleton().getRootDataObject();
        if (userData == null) {
            removeAllDrivePermissions(useSeparateThread);
            return;
        }

        // get list of valid devices
        List grantDatas = userData.getGrants();
        Vector deviceDatas = new Vector(grantDatas.size() * 2);
        // Type 14 devices are kept as they are. Type 11 devices, the folder type in getSMBName,
        // are kept together with the drive that DeviceItemUtil.getDriveFromFolder returns for
        // them. Devices of any other type are not kept, so their mappings are removed below.
        for (int i = 0; i < grantDatas.size(); i++) {
            GrantItem grantData = (GrantItem) grantDatas.get(i);
            DeviceItem deviceData = grantData.getDeviceItem();
            int deviceType = deviceData.getType();
            if (deviceType == 14) {
                deviceDatas.addElement(deviceData);
            } else if (deviceType == 11) {
                deviceDatas.addElement(deviceData);
                DeviceItem parentDeviceItem = DeviceItemUtil
                        .getDriveFromFolder(deviceData);
                deviceDatas.addElement(parentDeviceItem);
            }
        }

        if (deviceDatas == null) {
            removeAllDrivePermissions(useSeparateThread);
            return;
        }

        // remove permissions not found in device list
        for (int i = addedDrivePermissions.size() - 1; i >= 0; i--) {
            DrivePermission drivePermission = (DrivePermission) addedDrivePermissions
                    .elementAt(i);
            DeviceItem deviceData = drivePermission.getDeviceItem();
            // Membership here uses indexOf, which compares DeviceItem objects with equals.
            boolean isRemoved = deviceDatas.indexOf(deviceData) == -1;
            if (isRemoved) {
            		System.out.println("NASConnector.removeDrivePermissionsForRemovedDevices removing unfound device drive="+drivePermission.getSMBName()+" node="+drivePermission.getDeviceItem().getNode().getNodeName());
                removeDrivePermission(drivePermission, useSeparateThread);
                // The loop runs from the end, so removing index i does not shift entries it has
                // yet to visit.
                addedDrivePermissions.removeElementAt(i);
            }
        }
    }

    public static void removeAllDrivePermissions(boolean useSeparateThread) {
        System.out.println("Removing all Drive Permissions count="
                + addedDrivePermissions.size());
        // With useSeparateThread set, each removal is only scheduled, so the list is cleared below
        // before those removals run.
        for (int i = 0; i < addedDrivePermissions.size(); i++) {
            DrivePermission drivePermission = (DrivePermission) addedDrivePermissions
                    .elementAt(i);
            System.out.println("  Removing all Drive Permissions drive="
                    + drivePermission.getDeviceItem().getName());
            removeDrivePermission(drivePermission, useSeparateThread);

        }

        addedDrivePermissions.removeAllElements();
    }

    // private static methods
    private static boolean isDrivePermissionAdded(DeviceItem deviceData) {
        for (int i = 0; i < addedDrivePermissions.size(); i++) {
            DrivePermission drivePermission = (DrivePermission) addedDrivePermissions
                    .elementAt(i);
            // Compares by reference, unlike the equals-based indexOf used when pruning. A
            // DeviceItem that arrives as a different object with the same data is therefore
            // authorized again and added to the list once more.
            if (drivePermission.getDeviceItem() == deviceData) {
                return true;
            }
        }
        return false;
    }

    /**
     * Authorizes with the SMB username and password that CommonSMB derives from the root user, and
     * records the mapping only when that succeeds; exceptions are printed and reported as false.
     */
    private static boolean addDrivePermission(DeviceItem deviceData) {
        try {
            UserItem userData = (UserItem) CommunicationFactory.getSingleton()
                    .getUserAuthorizationAgentSingleton().getRootDataObject();
            String smbName = getSMBName(deviceData, false);
            boolean isSuccessful = addDrivePermission(smbName, CommonSMB
                    .getSMBUsername(userData), CommonSMB
                    .getSMBPassword(userData));
            if (isSuccessful) {
                addedDrivePermissions.addElement(new DrivePermission(
                        deviceData, smbName));
            }
            return isSuccessful;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * In the user app the share is mounted through WindowsUtil, with '?' as the drive argument.
     * Otherwise "net use" is run with the password and a /USER: switch, and success means the
     * upper-cased response holds no "ERROR".
     */
    public static boolean addDrivePermission(String networkName, String username, String password) throws Exception {
    	if (AppRegistry.isUserApp()) {
        return WindowsUtil.mountAuthenticatedDrive('?', networkName, username, password);
    	}
    	String[] commandStr = new String[] { "net", "use", networkName, password,
                "/USER:" + username };
        String result = getCommandResponse(commandStr, false);
        return result.toUpperCase().indexOf("ERROR") == -1;
    }

    private static String getCommandResponse(String[] command, boolean isVerbose) throws Exception {
        if (isVerbose) System.out.println("Executing (pure java): " + command[0]);
        // Standard output is read to its end before returning, so the call waits until the process
        // closes that stream.
        Process process = Runtime.getRuntime().exec(command);
        InputStream is = process.getInputStream();
        // output is drained but not kept
        while (is.read() != -1) {
        }
        is.close();
        return "";
    }

    /**
     * Drains output like the array overload, but takes a single command line string, which
     * Runtime.exec splits on whitespace.
     */
    public static String getCommandResponse(String commandStr, boolean isVerbose) throws Exception {
		StringBuffer buffer = new StringBuffer(1024);
        if (isVerbose) System.out.println("Executing (pure java): " + commandStr);

        Process process = Runtime.getRuntime().exec(commandStr);
        InputStream is = process.getInputStream();
        int ch;
        // output is drained but not kept
        do {
            ch = is.read();
        } while (ch != -1);
        is.close();

        String result = buffer.toString();
        if (isVerbose) System.out.println("Command Response: " + result);
        return result;
    }

    /**
     * Outside the user app, "net use /delete" is started without waiting for it or reading its
     * output, so this returns before the mapping is gone.
     */
    public static void removeDrivePermission(String networkName)
            throws Exception {
          System.out.println("Removing Drive Permission networkName=" + networkName);
        	if (AppRegistry.isUserApp()) {
    		System.out.println("Removing Drive Permission calling windowsUtil="+ networkName);
    		WindowsUtil.unmountDriveByName(networkName);
    	} else {
        String[] commandStr = new String[] { "net", "use", "/delete", networkName };
        
        Runtime.getRuntime().exec(commandStr);
    	}
    }
    
    /**
     * With the flag set, the removal is handed to a PermissionRemover, which schedules itself when
     * constructed; true then only means scheduling did not throw.
     */
    private static boolean removeDrivePermission(
            DrivePermission drivePermission, boolean useSeparateThread) {
        try {
            if (useSeparateThread) {
                new PermissionRemover(drivePermission.getSMBName());
            } else {
                removeDrivePermission(drivePermission.getSMBName());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static String getSMBName(DeviceItem deviceData,
            boolean forOpening) {
        // Build a UNC path from the node's LAN address and the grant's share name
        AuthorizationAgent userAuthorizationAgent = CommunicationFactory
                .getSingleton().getUserAuthorizationAgentSingleton();
        UserItem userData = (UserItem) userAuthorizationAgent
                .getRootDataObject();
        // getType() yields an object here, so its int value is compared with 11.
        boolean isFolder = deviceData.getType().intValue() == 11;
        boolean isOwner = deviceData.getNode().getOwner().equals(userData);
        String ipAddress = LanDetectionManager.getSingleton().getLocalIPAddress(deviceData.getNode());

        // For an owned folder, the share is that of the folder's drive. When opening, the part of
        // the folder's location past the drive's location is appended; for example, drive "D:" and
        // folder "D:/media/music" add "/media/music". The whole path then goes through
        // StringFunctions.replaceFileSeparators.
        if (isFolder && isOwner) {
            DeviceItem driveDeviceItem = DeviceItemUtil
                    .getDriveFromFolder(deviceData);
            GrantItem grantData = GrantItemUtil.findGrant(userData,
                    driveDeviceItem);

            // access via IP address if available.
            String shareName = CommonSMB.getSMBShareName(grantData);
            String fullName = "\\\\" + ipAddress + "\\" + shareName;
            if (forOpening) {
                String folderStr = deviceData.getLocationStr().substring(
                        driveDeviceItem.getLocationStr().length());
                fullName += folderStr;
            }
            fullName = StringFunctions.replaceFileSeparators(fullName);
            return fullName;
        }
        GrantItem grantData = GrantItemUtil.findGrant(userData, deviceData);
        String shareName = CommonSMB.getSMBShareName(grantData);
        return "\\\\" + ipAddress + "\\" + shareName;
    }

    public static String getLocalIPAddress() {
        try {
            String os = System.getProperty("os.name").toLowerCase();
            if (os.indexOf("linux") >= 0) {
                String macAddress = "";
                String command = "ifconfig -a ";
                Process pid = Runtime.getRuntime().exec(command);
                BufferedReader in = new BufferedReader(new InputStreamReader(pid
                        .getInputStream()));
                while (true) {
                    String line = in.readLine();
                    if (line == null)
                        break;
                    String inetAddrStr = "inet addr:";
                    String bcastStr = "Bcast:";
                    int bIndx = line.indexOf(inetAddrStr);
                    int eIndx = line.indexOf(bcastStr);
                    if (bIndx > -1 && eIndx > -1) {
                        macAddress = line.substring(bIndx + inetAddrStr.length(), eIndx);
                        macAddress = macAddress.trim();
                        break;
                    }
                }
                in.close();
                return macAddress;

            } else {
                InetAddress addr = InetAddress.getLocalHost();
                return addr.getHostAddress();

            }
        } catch (Exception e) {
            return "";
        }
    }

}
