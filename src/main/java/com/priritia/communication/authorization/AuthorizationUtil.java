package com.priritia.communication.authorization;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.NoteUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.channel.ParticipantManager;
import com.priritia.communication.presence.PresenceManager;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.server.authorization.AuthorizationChange;
import com.priritia.communication.server.authorization.NotificationParticipant;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.NoteItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.SystemSynchronizingAgent;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.XStreamUtil;
import com.priritia.util.exception.PririTiaAuthorizationException;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVStringID;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;
import lorlelin.webTop.client.AuthenticationInfo;

/**
 * Static helpers for permission checks, root user and node lookup, grant deletion, copying data
 * items and sending authorization change messages. Permission codes form a hierarchy:
 * getPermissionCodes lists the codes that imply a code, getContainedPermissionCodes the codes a
 * code implies.
 */
public class AuthorizationUtil {

    private static final transient Log log = LogFactory.getLog(AuthorizationUtil.class);
    /**
     * Read once at class load; changing the log level afterwards does not change it.
     */
    private static final boolean DEBUG = log.isDebugEnabled();
    /**
     * Values are compared as plain ints against the codes stored in grant lists, so they must not
     * be renumbered.
     */
    public static final int PERMISSION_INDEX_GENERAL_OWNER = 0;
    public static final int PERMISSION_INDEX_GENERAL_ADMIN = 1;
    public static final int PERMISSION_INDEX_GENERAL_ALL = 2;
    public static final int PERMISSION_INDEX_DESKTOP_CONTROL = 3;
    public static final int PERMISSION_INDEX_DESKTOP_VIEW_AND_MOUSE_MOVE = 4;
    public static final int PERMISSION_INDEX_DESKTOP_VIEW = 6;
    public static final int PERMISSION_INDEX_VIDEO_VIEW = 7;
    public static final int PERMISSION_INDEX_VIDEO_MOVE = 8;
    public static final int PERMISSION_INDEX_VIDEO_CHANGE_SETTINGS = 9;
    public static final int PERMISSION_INDEX_FOLDER_READ = 10;
    public static final int PERMISSION_INDEX_FOLDER_READ_AND_WRITE = 11;
    public static final int PERMISSION_INDEX_GROUP_MEMBERSHIP = 80;
    /**
     * Read once at class load from the priritia4 resources, with 3 passed as the default.
     */
    private static final int MAX_RETRY =
            ResourceUtilities.getResourceInt("priritia4", "DefaultConnectionRetryCount", 3);

    public AuthorizationUtil() {
    }

    /**
     * Checks if the permission is enabled for rootUser. The reason for checking via DeviceItem rather than via rootUserItem is that DeviceItem must have been loaded to check for permissions,
     * and rootUserItem is purely by configuration, so you may have a valid rootUserItem but have failed to login to the database or getting data.
     * @param deviceItem a DeviceItem
     * @param permissionCode a permission code
     * @return whether the permission is enabled for a device item
     */
    public static boolean isPermissionEnabledForRootUser(DeviceItem deviceItem, int permissionCode) {
        // A device with no grant for the root user counts as not enabled.
        GrantItem grantItem = GrantItemUtil.findGrantForRootUser(deviceItem);
        return (grantItem != null) && isPermissionEnabled(grantItem, permissionCode);
    }

    /**
     * Checks whether a permission is enabled for the User and given device.
     * @param userItem the user
     * @param deviceItem the device
     * @param permissionCode the permission code
     * @return whether enabled
     */
    public static boolean isPermissionEnabled(UserItem userItem, DeviceItem deviceItem, int permissionCode) {
        GrantItem grantItem = GrantItemUtil.findGrant(userItem, deviceItem);
        return isPermissionEnabled(grantItem, permissionCode);
    }

    /**
     * Checks whether a permission is enabled for the grant item
     * @param grantItem the grant item
     * @param permissionCode the permission code
     * @return whether enabled
     */
    public static boolean isPermissionEnabled(GrantItem grantItem, int permissionCode) {
        if (grantItem == null) {
            return false;
        }

        // Any code that implies the requested one counts, so an owner (0) or admin (1) grant also
        // passes a FOLDER_READ (10) check.
        int[] permissionCodes = getPermissionCodes(permissionCode);
        List existingPermissionCodes = grantItem.getTransmitPermissionCodes();

        // A grant with no code list is treated as holding no permissions.
        if (existingPermissionCodes == null) {
            return false;
        }

        for (int i = 0; i < existingPermissionCodes.size(); i++) {
            // Entries are unboxed, so the list must hold non-null Integer values.
            int existingPermissionCode = ((Integer)existingPermissionCodes.get(i)).intValue();

            for (int j = 0; j < permissionCodes.length; j++) {
                if (existingPermissionCode == permissionCodes[j]) {
                    return true;
                }
            }
        }

        return false;
    }

    // * Methods starting with is... should always use getPermissionCodes method, anything that wants the exact boolean is isDirectly... method !! *//

    /**
     * Checks if the permission is enabled for rootUser without considering default entries settings.
     * @param deviceItem the device
     * @param permissionCode the permission code
     * @return whether the permission is enabled for a device item
     */
    public static boolean isPermissionDirectlyEnabledForRootUser(DeviceItem deviceItem, int permissionCode) {
        // Unlike isPermissionEnabledForRootUser, only the exact code is checked, so an owner grant
        // does not satisfy a narrower code.
        GrantItem grantItem = GrantItemUtil.findGrantForRootUser(deviceItem);
        return isPermissionDirectlyEnabled(grantItem, permissionCode);
    }

    /**
     * Checks whether a permission is enabled for the user without considering default entries settings.
     * @param userItem the user
     * @param deviceItem the device
     * @param permissionCode the permission code
     * @return whether enabled
     */
    public static boolean isPermissionDirectlyEnabled(UserItem userItem, DeviceItem deviceItem, int permissionCode) {
        GrantItem grantItem = GrantItemUtil.findGrant(userItem, deviceItem);
        return isPermissionDirectlyEnabled(grantItem, permissionCode);
    }

    /**
     * Checks whether a permission is enabled for the user without considering default entries settings.
     * @param grantItem the grantItem
     * @param permissionCode the permission code
     * @return whether enabled
     */
    public static boolean isPermissionDirectlyEnabled(GrantItem grantItem, int permissionCode) {
        if (grantItem == null) {
            return false;
        }

        // Only the exact code matches here; an owner grant does not pass a FOLDER_READ check.
        // Matching uses Integer equality through indexOf.
        Integer permissionCodeObject = new Integer(permissionCode);
        return grantItem.getTransmitPermissionCodes().indexOf(permissionCodeObject) != -1;
    }

    /**
     * A convenience method. Returns the client-side version of the UserItem, presumably fully loaded with data.
     * @return the client-side version of the UserItem
     */
    public static ClientUserItem getRootUser() {
        // Returns null when the factory has no user agent; the cast expects the root object to be
        // a ClientUserItem.
        AuthorizationAgent authAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
        if (authAgent == null) {
            return null;
        }

        return (ClientUserItem)authAgent.getRootDataObject();
    }

    /**
     * A convenience method. Returns the client-side version of the NodeItem, presumably fully loaded with data.
     * @return the client-side version of the NodeItem
     */
    public static ClientNodeItem getRootNode() {
        // Returns null when the factory has no node agent; the cast expects the root object to be
        // a ClientNodeItem.
        AuthorizationAgent authAgent = CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton();
        if (authAgent == null) {
            return null;
        }

        return (ClientNodeItem)authAgent.getRootDataObject();
    }

    /**
     * Logs the user in as a 2nd user. This creates a new user agent instance, as well as 1 channel and 2 connections.
     * It is the responsiblity of the caller to close these things when done.
     * @param userName user name
     * @param password password
     * @return the AuthorizationAgent that provides you with the means of obtaining the information you need, or null if the login fails.
     */
    public static AuthorizationAgent getAuthorizationAgent(String userName, String password) {
        AuthorizationRequest authorizationRequest = new AuthorizationRequest();
        authorizationRequest.setUserName(userName);
        authorizationRequest.setPassword(password);
        // Works on the factory's shared user agent, the same one getRootUser reads.
        AuthorizationAgent userAuthorizationAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
        try {
            // A failed login is printed and null is returned in place of the agent.
            userAuthorizationAgent.init(authorizationRequest);
        } catch (PririTiaAuthorizationException e) {
            e.printStackTrace();
            return null;
        }

        return userAuthorizationAgent;
    }

    /**
     * Logs the node in. This creates a new node agent instance, as well as 1 channel and 2 connections.
     * It is the responsiblity of the caller to close these things when done.
     * @param nodeId nodeId
     * @param authCode password
     * @return the AuthorizationAgent that provides you with the means of obtaining the information you need, or null if the login fails.
     */
    public static AuthorizationAgent getAuthorizationAgent(long nodeId, long authCode) {
        AuthorizationRequest authorizationRequest = new AuthorizationRequest();
        authorizationRequest.setNodeId(nodeId);
        authorizationRequest.setAuthCode(authCode);
        // Works on the factory's shared node agent, the same one getRootNode and isAuthorized
        // read.
        AuthorizationAgent nodeAuthorizationAgent = CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton();
        try {
            // As with the user login, a failure is printed and null is returned in place of the agent.
            nodeAuthorizationAgent.init(authorizationRequest);
        } catch (PririTiaAuthorizationException e) {
            e.printStackTrace();
            return null;
        }

        return nodeAuthorizationAgent;
    }

    /**
     * Returns the DeviceItem with the specified ID.
     * @param deviceItemId a DeviceItemId
     * @return The device item, or null if not found (because you didn't have access, maybe)
     */
    public static ClientDeviceItem getDeviceItem(long deviceItemId) {
        // Find this through the grantItems associated to the user
        ClientUserItem clientUserItem = getRootUser();
        // iterate over the grantItems to find the deviceItem
        List clientGrantItemsList = clientUserItem.getGrants();
        // Only devices reachable through the root user's own grants are searched, so a device
        // without such a grant is reported as not found.
        Iterator clinetGrantItemsIterator = clientGrantItemsList.iterator();

        while (clinetGrantItemsIterator.hasNext()) {
            ClientGrantItem clientGrantItem = (ClientGrantItem)clinetGrantItemsIterator.next();
            ClientDeviceItem clientDeviceItem = (ClientDeviceItem)clientGrantItem.getDeviceItem();

            if (clientDeviceItem.getDeviceItemId().longValue() == deviceItemId) {
                // found the deviceItem
                return clientDeviceItem;
            }
        }

        return null; //can't find the deviceitem
    }

    /**
     * Returns the DeviceItem with the specified ID, looked up through the node with the specified nodeID and authCode, or null if not found.
     * @param deviceItemId the device item ID.
     * @return The matching device item, or null if not found
     * @param nodeId the node ID
     * @param authCode auth code
     */
    public static ClientDeviceItem getDeviceItem(long nodeId, int deviceItemId, Long authCode) {
        // Logs the node in through the shared node agent before reading its devices. authCode is
        // unboxed, so it must not be null.
        AuthorizationAgent nodeAuthorizationAgent = getAuthorizationAgent(nodeId, authCode.longValue());
        if (nodeAuthorizationAgent == null) {
            return null;
        }
        ClientNodeItem clientNodeItem = (com.priritia.communication.authorization.dataObject.ClientNodeItem)nodeAuthorizationAgent.getRootDataObject();
        List devices = clientNodeItem.getDeviceItems();
        Iterator devicesIterator = devices.iterator();

        while (devicesIterator.hasNext()) {
            ClientDeviceItem clientDeviceItem = (ClientDeviceItem)devicesIterator.next();

            // Ids are compared as int values.
            if (clientDeviceItem.getDeviceItemId().intValue() == deviceItemId) {
                return clientDeviceItem;
            }
        }

        return null;
    }

    /**
     * Checks whether a given User is authorized for a specified DeviceItem and a given permissionCodes[].
     * @param userItemId a UserItemId
     * @param deviceItemId a DeviceItemId
     * @param permissionCode a permission Code
     * @return true/false
     * @throws IllegalStateException
     */
    public static boolean isAuthorized(long userItemId, long deviceItemId, int permissionCode) throws IllegalStateException {
        // Expanding the code lets holders of a broader permission, such as owner or admin, pass as
        // well.
        return isAuthorized(userItemId, deviceItemId, getPermissionCodes(permissionCode));
    }

    /**
     * Checks whether a given User is authorized for a specified DeviceItem and a given permissionCodes[].
     *
     * @param userItemId UserItem ID, could be the bound user
     * @param deviceItemId the DeviceItem
     * @param requestedPermissionCodes An array of all int PermissionCodes requested
     * @return true if userItemId belongs to a 'list' of users granted at least 1 of the given permissions rights for the deviceItem
     * @throws IllegalStateException when not run in the device-side environment
     */
    public static boolean isAuthorized(long userItemId, long deviceItemId, int[] requestedPermissionCodes) throws IllegalStateException {
        // Only a node-side agent has a NodeItem root; a user-side root gives
        // IllegalStateException, not false.
        final AuthorizationAgent agent = CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton();
        final Object root = agent.getRootDataObject();

        if (!(root instanceof NodeItem)) {
            throw new IllegalStateException("This method only works on the device-side, not the user-side");
        }

        ClientNodeItem node = (com.priritia.communication.authorization.dataObject.ClientNodeItem)root;
        List deviceItems = node.getDeviceItems();
        ClientDeviceItem foundDevice = null;

        // find the deviceItem (folder device types only)
        for (int i = 0; i < deviceItems.size(); i++) {
            ClientDeviceItem clientDeviceItem = (ClientDeviceItem)deviceItems.get(i);
            int deviceType = clientDeviceItem.getType();

            // Only devices of type 11 or 14 are searched, the two types getApplicablePermissions
            // gives the folder permission set, so an id of any other type returns false even when
            // a grant exists.
            if (((deviceType == DeviceItem.DEVICE_TYPE_FOLDER) || (deviceType == DeviceItem.DEVICE_TYPE_DRIVE))
                    && (clientDeviceItem.getDeviceItemId().longValue() == deviceItemId)) {
                foundDevice = clientDeviceItem;
                break;
            }
        }

        if (foundDevice == null) {
            return false;
        }

        // found the deviceitem -- now find the grant w/ the requested user permissions
        List grantItems = foundDevice.getGrantItems();
        ClientGrantItem foundGrant = null;

        for (int i = 0; i < grantItems.size(); i++) {
            ClientGrantItem grantItem = (ClientGrantItem)grantItems.get(i);

            // Only the first grant found for the user is checked.
            if (grantItem.getUserItem().getUserItemId().longValue() == userItemId) {
                foundGrant = grantItem;
                break;
            }
        }

        if (foundGrant == null) {
            return false;
        }

        // found the grant -- now check if any permission is granted
        List grantPermissions = foundGrant.getPermissionCodes();

        for (int i = 0; i < grantPermissions.size();) {
            int allowedPermissionCode = ((Integer)grantPermissions.get(i)).intValue();

            for (int j = 0; j < requestedPermissionCodes.length; j++) {
                int permissionCode = requestedPermissionCodes[j];

                if (permissionCode == allowedPermissionCode) {
                    return true;
                }
            }

            i++;
        }

        return false;
    }

    /**
     * Determines which PermissionCodes also grant the given permission.
     * @param permissionCode the permission code
     * @return array of PermissionCodes which include the given permission code itself.
     */
    public static int[] getPermissionCodes(int permissionCode) {
        // The result always starts with the requested code, followed by the codes that imply it.
        // Example: FOLDER_READ (10) gives [10, 0, 2, 1, 11]. A code with no case here, such as
        // GROUP_MEMBERSHIP (80), gives only [80]. The checks in this class only test membership,
        // so the order and a repeated entry make no difference to them.
        ArrayList result = new ArrayList(10);
        result.add(new Integer(permissionCode));

        switch (permissionCode) {
        case PERMISSION_INDEX_GENERAL_ADMIN:
            result.add(new Integer(PERMISSION_INDEX_GENERAL_OWNER));

            break;

        case PERMISSION_INDEX_DESKTOP_CONTROL:
            result.add(new Integer(PERMISSION_INDEX_GENERAL_OWNER));
            result.add(new Integer(PERMISSION_INDEX_GENERAL_ALL));
            result.add(new Integer(PERMISSION_INDEX_GENERAL_ADMIN));
            result.add(new Integer(PERMISSION_INDEX_DESKTOP_CONTROL));

            break;

        case PERMISSION_INDEX_DESKTOP_VIEW_AND_MOUSE_MOVE:
            result.add(new Integer(PERMISSION_INDEX_GENERAL_OWNER));
            result.add(new Integer(PERMISSION_INDEX_GENERAL_ALL));
            result.add(new Integer(PERMISSION_INDEX_GENERAL_ADMIN));
            result.add(new Integer(PERMISSION_INDEX_DESKTOP_CONTROL));

            break;

        case PERMISSION_INDEX_DESKTOP_VIEW:
            result.add(new Integer(PERMISSION_INDEX_GENERAL_OWNER));
            result.add(new Integer(PERMISSION_INDEX_GENERAL_ALL));
            result.add(new Integer(PERMISSION_INDEX_GENERAL_ADMIN));
            result.add(new Integer(PERMISSION_INDEX_DESKTOP_VIEW_AND_MOUSE_MOVE));
            result.add(new Integer(PERMISSION_INDEX_DESKTOP_CONTROL));

            break;

        case PERMISSION_INDEX_VIDEO_VIEW:
            result.add(new Integer(PERMISSION_INDEX_GENERAL_OWNER));
            result.add(new Integer(PERMISSION_INDEX_GENERAL_ALL));
            result.add(new Integer(PERMISSION_INDEX_GENERAL_ADMIN));
            result.add(new Integer(PERMISSION_INDEX_VIDEO_MOVE));
            result.add(new Integer(PERMISSION_INDEX_VIDEO_CHANGE_SETTINGS));

            break;

        case PERMISSION_INDEX_VIDEO_MOVE:
            result.add(new Integer(PERMISSION_INDEX_GENERAL_OWNER));
            result.add(new Integer(PERMISSION_INDEX_GENERAL_ALL));
            result.add(new Integer(PERMISSION_INDEX_GENERAL_ADMIN));
            result.add(new Integer(PERMISSION_INDEX_VIDEO_CHANGE_SETTINGS));

            break;

        case PERMISSION_INDEX_VIDEO_CHANGE_SETTINGS:
            result.add(new Integer(PERMISSION_INDEX_GENERAL_OWNER));
            result.add(new Integer(PERMISSION_INDEX_GENERAL_ALL));
            result.add(new Integer(PERMISSION_INDEX_GENERAL_ADMIN));

            break;

        case PERMISSION_INDEX_FOLDER_READ:
            result.add(new Integer(PERMISSION_INDEX_GENERAL_OWNER));
            result.add(new Integer(PERMISSION_INDEX_GENERAL_ALL));
            result.add(new Integer(PERMISSION_INDEX_GENERAL_ADMIN));
            result.add(new Integer(PERMISSION_INDEX_FOLDER_READ_AND_WRITE));

            break;

        case PERMISSION_INDEX_FOLDER_READ_AND_WRITE:
            result.add(new Integer(PERMISSION_INDEX_GENERAL_OWNER));
            result.add(new Integer(PERMISSION_INDEX_GENERAL_ALL));
            result.add(new Integer(PERMISSION_INDEX_GENERAL_ADMIN));

            break;

        default:
            break;
        }

        int size = result.size();
        int[] resultArray = new int[size];

        for (int i = 0; i < result.size(); i++) {
            resultArray[i] = ((Integer)result.get(i)).intValue();
        }

        return resultArray;
    }

    /**
     * Finds the lead permission for a list of permission codes (maximize permission)
     * @param permissions the list of permission codes
     * @return The lead permission code (the one permission that contains all of the other codes in permissions)
     */
    public static int getLeadPermissionCode(List permissions) {
        // Create an integer array to track whether we have found that a other permission is contained by a different one
        int[] markArray = new int[permissions.size()];

        // set all of the marks to -1 meaning that no other permission has been found to be contained in here
        for (int i = 0; i < markArray.length; i++) {
            markArray[i] = -1;
        }

        // Stays -1 for an empty list and whenever every entry is contained in some other entry.
        int leadPermissionCode = -1;

        // for each of the permissions, for each other permission, check if it is contained in this permission
        for (int i = 0; i < permissions.size(); i++) {
            // Each code is expanded to everything it contains, itself included, and every other
            // entry found in that expansion is marked. Example with [10, 11]: 11 contains 10, so
            // index 0 is marked and 11 is returned. With [3, 7] neither contains the other,
            // nothing is marked and the first entry, 3, is returned. With [10, 10] each copy marks
            // the other, so the result is -1. Entries are unboxed and must be non-null Integers.
            int array[] = getContainedPermissionCodes((Integer)permissions.get(i));

            for (int j = 0; j < permissions.size(); j++) {
                if (j != i) {
                    for (int k = 0; k < array.length; k++) {
                        if (array[k] == ((Integer)permissions.get(j)).intValue()) {
                            markArray[j] = 1;
                        }
                    }
                }
            }
        }

        // the final pick is the one permission code that has a -1 mark
        for (int i = 0; i < markArray.length; i++) {
            if (markArray[i] == -1) {
                leadPermissionCode = ((Integer)permissions.get(i)).intValue();

                break;
            }
        }

        return leadPermissionCode;
    }

    /**
     * Returns the contained permission codes INCLUDING itself.
     * @param permissionCode the permission code
     * @return An int[] array of contained permission codes, including itself. (i.e. getContainedPermissionCodes(OWNER) would return [OWNER, ADMIN, ALL, FOLDER_READ_AND_WRITE, FOLDER_READ, VIDEO_CHANGE_SETTINGS, VIDEO_MOVE, VIDEO_VIEW, DESKTOP_CONTROL, DESKTOP_VIEW_AND_MOUSE_MOVE, DESKTOP_VIEW]).
     */
    public static int[] getContainedPermissionCodes(int permissionCode) {
        ArrayList result = new ArrayList(10);
        // Works in the opposite direction from getPermissionCodes: it lists what a code grants,
        // not what grants it. The cases fall through so broader codes collect the narrower lists.
        // Example: OWNER (0) gives [0, 1, 2, 11, 10, 9, 8, 7, 3, 4, 6], ADMIN (1) the same without
        // 0, and DESKTOP_CONTROL (3) gives [3, 4, 6].
        result.add(new Integer(permissionCode));

        switch (permissionCode) {
        case PERMISSION_INDEX_GENERAL_OWNER:
            result.add(new Integer(PERMISSION_INDEX_GENERAL_ADMIN));
        /* fall through */
        case PERMISSION_INDEX_GENERAL_ADMIN:
            result.add(new Integer(PERMISSION_INDEX_GENERAL_ALL));
        /* fall through */
        case PERMISSION_INDEX_GENERAL_ALL:
            result.add(new Integer(PERMISSION_INDEX_FOLDER_READ_AND_WRITE));
            result.add(new Integer(PERMISSION_INDEX_FOLDER_READ));
            result.add(new Integer(PERMISSION_INDEX_VIDEO_CHANGE_SETTINGS));
            result.add(new Integer(PERMISSION_INDEX_VIDEO_MOVE));
            result.add(new Integer(PERMISSION_INDEX_VIDEO_VIEW));
            result.add(new Integer(PERMISSION_INDEX_DESKTOP_CONTROL));
            result.add(new Integer(PERMISSION_INDEX_DESKTOP_VIEW_AND_MOUSE_MOVE));
            result.add(new Integer(PERMISSION_INDEX_DESKTOP_VIEW));

            break;

        case PERMISSION_INDEX_VIDEO_CHANGE_SETTINGS:
            result.add(new Integer(PERMISSION_INDEX_VIDEO_MOVE));
        /* fall through */
        case PERMISSION_INDEX_VIDEO_MOVE:
            result.add(new Integer(PERMISSION_INDEX_VIDEO_VIEW));

            break;

        case PERMISSION_INDEX_DESKTOP_CONTROL:
            result.add(new Integer(PERMISSION_INDEX_DESKTOP_VIEW_AND_MOUSE_MOVE));
        /* fall through */
        case PERMISSION_INDEX_DESKTOP_VIEW_AND_MOUSE_MOVE:
            result.add(new Integer(PERMISSION_INDEX_DESKTOP_VIEW));

            break;

        case PERMISSION_INDEX_FOLDER_READ_AND_WRITE:
            result.add(new Integer(PERMISSION_INDEX_FOLDER_READ));

            break;

        default:
            break;
        }

        int size = result.size();
        int[] resultArray = new int[size];

        for (int i = 0; i < result.size(); i++) {
            Integer code = (Integer)result.get(i);
            resultArray[i] = code.intValue();
        }

        return resultArray;
    }

    public static String getPermissionName(int permissionIndex) {
        // An index without a case, such as 5, looks up STRING_EMPTY.
        SVStringID stringID = UIStrings.STRING_EMPTY;

        switch (permissionIndex) {
        case PERMISSION_INDEX_GENERAL_OWNER:
            stringID = UIStrings.STRING_PERMISSIONS_OWNER;
            break;

        case PERMISSION_INDEX_GENERAL_ADMIN:
            stringID = UIStrings.STRING_PERMISSIONS_ADMINISTRATOR;
            break;

        case PERMISSION_INDEX_GENERAL_ALL:
            stringID = UIStrings.STRING_PERMISSIONS_ALL;
            break;

        case PERMISSION_INDEX_VIDEO_VIEW:
            stringID = UIStrings.STRING_PERMISSIONS_VIDEO_VIEW;
            break;

        case PERMISSION_INDEX_VIDEO_CHANGE_SETTINGS:
            stringID = UIStrings.STRING_PERMISSIONS_VIDEO_CHANGE_SETTINGS;
            break;

        case PERMISSION_INDEX_VIDEO_MOVE:
            stringID = UIStrings.STRING_PERMISSIONS_VIDEO_MOVE;
            break;

        case PERMISSION_INDEX_FOLDER_READ:
            stringID = UIStrings.STRING_PERMISSIONS_FOLDER_READ;
            break;

        case PERMISSION_INDEX_FOLDER_READ_AND_WRITE:
            stringID = UIStrings.STRING_PERMISSIONS_FOLDER_READ_AND_WRITE;
            break;

        case PERMISSION_INDEX_DESKTOP_CONTROL:
            stringID = UIStrings.STRING_PERMISSIONS_DESKTOP_CONTROL;
            break;

        case PERMISSION_INDEX_DESKTOP_VIEW:
            stringID = UIStrings.STRING_PERMISSIONS_DESKTOP_VIEW;
            break;

        case PERMISSION_INDEX_DESKTOP_VIEW_AND_MOUSE_MOVE:
            stringID = UIStrings.STRING_PERMISSIONS_DESKTOP_VIEW_AND_MOUSE_MOVE;
            break;

        case PERMISSION_INDEX_GROUP_MEMBERSHIP:
            stringID = UIStrings.STRING_PERMISSIONS_GROUP_MEMBERSHIP;
            break;

        default:
            break;
        }

        return UIStrings.getString(stringID).toString();
    }

    /**
     * Deletes user grant to the device according to user's id and device's id
     * @param deviceItem device item of user
     * @param sendNote is next to create a GrantDeletionNote or not
     * @return whether the permission grant was deleted successfully
     */
    public static boolean executeDeletePermissionForRootUserTransaction(DeviceItem deviceItem, boolean sendNote) {
        // The root ClientUserItem is passed on as the UserItem.
        UserItem userItem = getRootUser();
        return executeDeletePermissionTransaction(userItem, deviceItem, sendNote);
    }

    /**
     * Deletes user grant to the device according to user's id and device's id
     * @param userItem user item of user
     * @param deviceItem device item of user
     * @param sendNote is next to create a GrantDeletionNote or not
     * @return whether the permission grant was deleted successfully
     */
    public static boolean executeDeletePermissionTransaction(UserItem userItem, DeviceItem deviceItem, boolean sendNote) {
        try {
            ClientGrantItem grantItem = (ClientGrantItem)GrantItemUtil.findGrant(userItem, deviceItem);
            // The delete runs on a clone of the user agent, and the grant is swapped for the
            // clone's local reference, so the change belongs to that clone and is applied by its
            // commitTransaction.
            AuthorizationAgent transactionAuthAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().getClone();
            grantItem = (ClientGrantItem)transactionAuthAgent.getLocalReference(grantItem);

            // The deletion note is created from the grant before the grant is marked deleted.
            if (sendNote) {
                NoteUtil.createGrantDeletionNote(grantItem, null);
            }

            grantItem.delete();

            transactionAuthAgent.commitTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns all available permissions for the device type, sorted according to their WEIGHT.
     *
     * @param deviceType the device type
     * @return int[] of permission indexes, or null for an unknown device type
     */
    public static int[] getApplicablePermissions(int deviceType) {
        // Each call returns a new array, OWNER and ADMIN first and then the type's own codes in
        // the order given; unknown types give null.
        switch (deviceType) {
        case DeviceItem.DEVICE_TYPE_DRIVE:
            return new int[] {
                    PERMISSION_INDEX_GENERAL_OWNER, PERMISSION_INDEX_GENERAL_ADMIN, PERMISSION_INDEX_FOLDER_READ_AND_WRITE, PERMISSION_INDEX_FOLDER_READ
                };

        case DeviceItem.DEVICE_TYPE_FOLDER:
            return new int[] {
                    PERMISSION_INDEX_GENERAL_OWNER, PERMISSION_INDEX_GENERAL_ADMIN, PERMISSION_INDEX_FOLDER_READ_AND_WRITE, PERMISSION_INDEX_FOLDER_READ
                };

        case DeviceItem.DEVICE_TYPE_VIDEO:
            return new int[] {
                    PERMISSION_INDEX_GENERAL_OWNER, PERMISSION_INDEX_GENERAL_ADMIN, PERMISSION_INDEX_VIDEO_CHANGE_SETTINGS, PERMISSION_INDEX_VIDEO_VIEW
                };

        case DeviceItem.DEVICE_TYPE_DESKTOP:
            return new int[] {
                    PERMISSION_INDEX_GENERAL_OWNER, PERMISSION_INDEX_GENERAL_ADMIN, PERMISSION_INDEX_DESKTOP_CONTROL, PERMISSION_INDEX_DESKTOP_VIEW_AND_MOUSE_MOVE, PERMISSION_INDEX_DESKTOP_VIEW
                };

        case DeviceItem.DEVICE_TYPE_GROUP:
            return new int[] {
                    PERMISSION_INDEX_GENERAL_OWNER, PERMISSION_INDEX_GENERAL_ADMIN, PERMISSION_INDEX_GROUP_MEMBERSHIP
                };

        default:
            return null;
        }
    }

    /**
     * Returns the default permission granted to any user who becomes a member, assuming they are not the owner.
     * @param deviceType the device type
     * @return the default permission, or -1 if there is no default permission.
     */
    public static int getDefaultPermission(int deviceType) {
        // Types 11 and 14 share FOLDER_READ; any other type leaves the switch and gets -1.
        switch (deviceType) {
        case DeviceItem.DEVICE_TYPE_DESKTOP:
            return PERMISSION_INDEX_DESKTOP_VIEW;

        case DeviceItem.DEVICE_TYPE_FOLDER:
        case DeviceItem.DEVICE_TYPE_DRIVE:
            return PERMISSION_INDEX_FOLDER_READ;

        case DeviceItem.DEVICE_TYPE_VIDEO:
            return PERMISSION_INDEX_VIDEO_VIEW;

        case DeviceItem.DEVICE_TYPE_GROUP:
            return PERMISSION_INDEX_GROUP_MEMBERSHIP;

        default:
        }

        return -1; // unknown device type
    }

    /**
     * Obtains the list of devices which I am administrator of (or owner, if they somehow have a special behavior.)
     * @return the list of devices which I am administrator of.
     */
    public static List getAdminDevicesForRootUser() {
        // Find the list of grants granted to me as administrator
        ClientUserItem userItem = getRootUser();
        List grants = userItem.getGrants(); // Only read here, the grants are not edited.
        List adminDevices = new ArrayList(grants.size());

        for (int i = 0; i < grants.size(); i++) {
            GrantItem grantItem = (GrantItem)grants.get(i);

            // isPermissionEnabled expands ADMIN to [1, 0], so devices the root user owns are
            // included as well.
            if (isPermissionEnabled(grantItem, PERMISSION_INDEX_GENERAL_ADMIN)) {
                adminDevices.add(grantItem.getDeviceItem());
            }
        }

        return adminDevices;
    }

    /**
     * Returns a list of GrantItems on the root user's devices, filtered by the specified userItem.
     * @param userItem Other user item to search for
     * @param getList If true, we get the grants of all users other than userItem - otherwise only the grants of userItem.
     * @return A list of GrantItems to look at
     */
    public static List getManagedGrantsForRootUser(UserItem userItem, boolean getList) {
        ClientUserItem clientUserItem = getRootUser();
        List allDevices = clientUserItem.getClientDeviceItems();
        List grants = new ArrayList(5);

        // loop through the list of devices and find all grants for that device, and add those grants to the
        // list of grants
        for (int i = 0; i < allDevices.size(); i++) {
            DeviceItem deviceItem = (DeviceItem)allDevices.get(i);
            List grantItems = deviceItem.getGrantItems();

            // Go through all the grant items of this deviceItem and check if they are
            // included -- the results are either "all" grants from other users or "all" grants for the specified userItem
            for (int j = 0; j < grantItems.size(); j++) {
                GrantItem grantItem = (GrantItem)grantItems.get(j);
                // With getList true the result holds every other user's grants, with false only
                // userItem's own. Users are compared by id value.
                boolean test = getList ? (grantItem.getUserItemId().longValue() != userItem.getUserItemId().longValue())
                        : (grantItem.getUserItemId().longValue() == userItem.getUserItemId().longValue());

                // Grants without a device, on a device whose node is null, or on a group node are
                // left out.
                if (test && (grantItem.getDeviceItem() != null)) {
                    ClientNodeItem clientNodeItem = (ClientNodeItem)grantItem.getDeviceItem().getNode();

                    // Skip grants on group nodes.
                    if ((clientNodeItem != null) && !clientNodeItem.isGroupNode()) {
                        grants.add(grantItem);
                    }
                }
            }
        }

        return grants;
    }

    /**
     * Obtains the list of users holding grants on devices I'm an admin for (excluding group devices)
     * @return the list of users I'm an admin for.
     */
    public static List getUsersToShareWith() {
        // Find the list of grants granted to me as administrator
        List adminDevices = getAdminDevicesForRootUser();
        List users = new ArrayList(adminDevices.size());

        for (int i = 0; i < adminDevices.size(); i++) {
            DeviceItem deviceItem = (DeviceItem)adminDevices.get(i);

            // Skip group devices.
            if (deviceItem.getType().intValue() == 100) {
                continue;
            }

            List grants = deviceItem.getGrantItems();

            for (int j = 0; j < grants.size(); j++) {
                GrantItem grantItem = (GrantItem)grants.get(j);
                UserItem userItem = grantItem.getUserItem();

                // Don't duplicate users.
                if (users.indexOf(userItem) == -1) {
                    users.add(userItem);
                }
            }
        }

        return users;
    }

    /**
     * Deletes all grants except those of the excluded UserItem and the node owner.
     * @param deviceItem The device
     * @param excludedUser A userItem who is to remain
     * @param sendEmail Indicates whether email should be sent
     */
    public static void deleteAllGrants(DeviceItem deviceItem, UserItem excludedUser, boolean sendEmail) {
        List grants = deviceItem.getGrantItems();
        UserItem owner = deviceItem.getNode().getOwner();

        for (int i = 0; i < grants.size(); i++) {
            ClientGrantItem clientGrantItem = (ClientGrantItem)grants.get(i);
            UserItem recipient = clientGrantItem.getUserItem();

            // Users are compared with equals. The owner's grant is kept even when excludedUser is
            // someone else.
            if (!recipient.equals(excludedUser) && !recipient.equals(owner)) {
                if (sendEmail) {
                    NoteUtil.createGrantDeletionNote(clientGrantItem, null);
                }

                // Unlike executeDeletePermissionTransaction, no commitTransaction call is made
                // here.
                clientGrantItem.delete();
            }
        }
    }

    /**
     * Argument order is (target, source): every listed field of the target is set from the
     * source's getters, so swapping the arguments overwrites the source.
     */
    public static void copyNodeItemToClientNodeItem(NodeItem clientNodeItem, NodeItem nodeItem) {
        clientNodeItem.setNodeId(nodeItem.getNodeId());
        clientNodeItem.setNodeName(nodeItem.getNodeName());
        clientNodeItem.setFlags(nodeItem.getFlags());
        clientNodeItem.setOwnerId(nodeItem.getOwnerId());
        clientNodeItem.setOwner(nodeItem.getOwner());
        clientNodeItem.setDeviceItems(nodeItem.getDeviceItems());
    }

    /**
     * Same (target, source) order as the other copy methods.
     */
    public static void copyNoteItemToClientNoteItem(NoteItem clientNoteItem, NoteItem noteItem) {
        clientNoteItem.setNoteId(noteItem.getNoteId());
        clientNoteItem.setUserItem(noteItem.getUserItem());
        clientNoteItem.setCreationTime(noteItem.getCreationTime());
        clientNoteItem.setType(noteItem.getType());
        clientNoteItem.setPriority(noteItem.getPriority());
        clientNoteItem.setAttributesXml(noteItem.getAttributesXml());
        clientNoteItem.setBodyHtml(noteItem.getBodyHtml());
        clientNoteItem.setStatus(noteItem.getStatus());
        clientNoteItem.setParentNoteId(noteItem.getParentNoteId());
        clientNoteItem.setUserItemId(noteItem.getUserItemId());
    }

    /**
     * Same (target, source) order; the password is copied along with the other fields.
     */
    public static void copyUserItemToClientUserItem(UserItem clientUserItem, UserItem userItem) {
        clientUserItem.setUserItemId(userItem.getUserItemId());
        clientUserItem.setUserName(userItem.getUserName());
        clientUserItem.setPassword(userItem.getPassword());
        clientUserItem.setEmail(userItem.getEmail());
        clientUserItem.setFirstName(userItem.getFirstName());
        clientUserItem.setLastName(userItem.getLastName());
        clientUserItem.setGrants(userItem.getGrants());
        clientUserItem.setStatus(userItem.getStatus());
        clientUserItem.setNodes(userItem.getNodes());
        clientUserItem.setNotes(userItem.getNotes());
        clientUserItem.setNodesIndex(userItem.getNodesIndex());
    }

    /**
     * Same (target, source) order as the other copy methods.
     */
    public static void copyDeviceItemToClientDeviceItem(DeviceItem clientDeviceItem, DeviceItem deviceItem) {
        clientDeviceItem.setDeviceItemId(deviceItem.getDeviceItemId());
        clientDeviceItem.setType(deviceItem.getType());
        clientDeviceItem.setName(deviceItem.getName());
        clientDeviceItem.setDescription(deviceItem.getDescription());
        clientDeviceItem.setFlags(deviceItem.getFlags());
        clientDeviceItem.setProperties(deviceItem.getProperties());
        clientDeviceItem.setNode(deviceItem.getNode());
        clientDeviceItem.setNodeId(deviceItem.getNodeId());
        clientDeviceItem.setGrantItems(deviceItem.getGrantItems());
    }

    /**
     * Same (target, source) order; the transmit permission codes are what isPermissionEnabled
     * later reads.
     */
    public static void copyGrantItemToClientGrantItem(GrantItem clientGrantItem, GrantItem grantItem) {
        clientGrantItem.setGrantItemId(grantItem.getGrantItemId());
        clientGrantItem.setUserItemId(grantItem.getUserItemId());
        clientGrantItem.setDeviceItemId(grantItem.getDeviceItemId());
        clientGrantItem.setAttributesXml(grantItem.getAttributesXml());
        clientGrantItem.setStatus(grantItem.getStatus());
        clientGrantItem.setTransmitPermissionCodes(grantItem.getTransmitPermissionCodes());
        clientGrantItem.setUserItem(grantItem.getUserItem());
        clientGrantItem.setDeviceItem(grantItem.getDeviceItem());
    }

    /**
     * A utility method that converts the currently logged-on user to an Authentication object. This is
     * really a bit of a cheat, since in theory the Authentication class holds the authentications as Transmit
     * means would use them. As this is only used when we know we are a user though, we take it as our own type
     * of authentication because it can do the same thing and more.
     * @return The current the user in the format of an Authentication object.
     */
    public static Authentication getAuthentication() {
        // Needs a logged-in user; getRootUser returns null when there is no user agent.
        ClientUserItem clientUserItem = getRootUser();
        Authentication userAuthentication = new Authentication();
        userAuthentication.setUserItemId(clientUserItem.getUserItemId());
        userAuthentication.setUserName(clientUserItem.getUserName());

        // The user item's password takes precedence; k.getAuthenticatedPassword() is used only
        // when it is null.
        if (clientUserItem.getPassword() != null) {
            userAuthentication.setPassword(clientUserItem.getPassword());
        } else {
            userAuthentication.setPassword(AuthenticationInfo.getAuthenticatedPassword());
        }

        return userAuthentication;
    }

    public static void sendAuthorizationChange(AuthorizationChange authChange, List participants) {
        log.info("send authorization change : " + participants);

        // The list is logged before this check, so a null list still shows up in the log; nothing
        // is sent for it.
        if (participants == null) {
            return;
        }

        log.info("send authorization change .size()  : " + participants.size());

        for (Iterator it = participants.iterator(); it.hasNext();) {
            try {
                Object obj = it.next();
                NotificationParticipant notificationParticipant;

                // Entries may be a NotificationParticipant or a bare ParticipantId. A bare id is
                // sent with type 1, which doSendAuthorizationChange names "user authorize". Any
                // other type fails the cast and is logged by the catch below.
                if (obj instanceof NotificationParticipant) {
                    notificationParticipant = (NotificationParticipant)obj;
                } else {
                    notificationParticipant = new NotificationParticipant();
                    notificationParticipant.setNotificationType(1);
                    notificationParticipant.setParticipantid((ParticipantId)obj);
                }

                log.info("send participant : " + notificationParticipant.getParticipantid().getName());

                PresenceManager presenceManager = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
                // Only state 1 is sent; any other state logs a warning and the participant is
                // skipped, with no later retry.
                int state = presenceManager.isPresent(notificationParticipant.getParticipantid());

                // only notify participants that are present
                if (state == 1) {
                    // The change is serialised with XStream, and each present participant gets its
                    // own message.
                    String xmlContent = XStreamUtil.toXML(authChange);
                    Message message = CommunicationFactory.getSingleton().createMessage();
                    message.addAttribute("authorizationMessage", xmlContent);
                    // The attribute keys are matched as plain strings, so each must be kept
                    // character for character; authorizationType is also read back when a send
                    // fails.
                    message.addAttribute("authorizationType",
                        notificationParticipant.getNotificationType());
                    message.addAttribute("authrizationSystemMessageType", 1);
                    ParticipantManager participantManagerSingleton =
                            CommunicationFactory.getSingleton().getParticipantManagerSingleton();
                    RoutingAgentId remoteRoutingAgentId =
                            participantManagerSingleton.getRoutingAgentId(notificationParticipant.getParticipantid());

                    // Without a routing agent the message is not sent, only logged.
                    if (remoteRoutingAgentId != null) {
                        // The send is synchronous, so this loop waits on each participant in turn,
                        // through all retries.
                        doSendAuthorizationChange(message, remoteRoutingAgentId);
                        log.info("==== Sent authorization change to: " + notificationParticipant.getParticipantid() +
                            "with RoutingAgent:" + remoteRoutingAgentId.toString());
                    }
                    else {
                        log.warn("==== Sent authorization change to: " + notificationParticipant.getParticipantid() +
                            "without RoutingAgent");
                    }

                } else {
                    log.warn(notificationParticipant.getParticipantid().getName() +
                        " is offline or in unknown state, we do not send authoriztion notification");
                }
            } catch (Exception ex) {
                // Errors are caught per participant, so one failed send, including one that used
                // up its retries, does not stop the rest.
                log.warn("sendAuthorizationChange error", ex);
            }
        }
    }

    /**
     * Sends the message synchronously, retrying up to MAX_RETRY times with a growing timeout.
     * @param message the message to send
     * @param dest the destination routing agent
     * @return the response message
     * @throws Exception when the last attempt fails
     */
    private static Message doSendAuthorizationChange(Message message, RoutingAgentId dest) throws Exception {
        Message response = null;

        // With the default MAX_RETRY of 3 the timeouts passed are 20000, 40000 and 60000. If
        // MAX_RETRY is 0 or less the loop never runs, nothing is sent and null is returned.
        for (int i = 1; i <= MAX_RETRY; i++) {
            try {
                // The message is registered again before every attempt, not only the first.
                SystemMessageManager.setSystemRequestMessage(message);

                response = SystemSynchronizingAgent.getSingleton().sendSynchronous(
                        SystemMessageManager.TYPE_SYSTEM_MESSAGE_AUTHORIZATION, dest, message, true,
                        20000 * i);
                // The first attempt that returns ends the loop; later attempts are only made after
                // an exception.
                break;
            } catch (Exception ex) {
                // Reads back the authorizationType set by sendAuthorizationChange; 1 and 2 are the
                // only types given a name.
                int operationType = message.getIntegerAttribute("authorizationType");
                String operation = "";

                switch (operationType) {
                case 1:
                    operation = "user authorize";
                    break;

                case 2:
                    operation = "node authorize";
                    break;

                default:
                    operation = "unknown request";
                }

                // if retry.
                if (i < MAX_RETRY) {
                    if (DEBUG) {
                        log.debug("\ntry to " + operation + " to dest:" + dest + " again.\n");
                    }
                } else {
                    // all retries failed
                    throw new Exception(operation + " failed" + "\n" + "message=" + message, ex);
                }
            }
        }

        return response;
    }
}
