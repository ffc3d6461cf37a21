/*
 * Static helpers for drive, folder and other device items. They cover ownership and presence
 * tests, display strings, upgrade predictions, path containment between drives and folders, and
 * creating devices together with their grants. Type numbers are shared across the methods as
 * getDeviceTypeName maps them: 14 drive, 11 folder, 12 video, 100 group, 10 desktop. The creation
 * helpers build a device, call create on it, then build a grant that copies the device's id. Flags
 * add 1 for available online and 16 for shown as mine.
 */
package com.priritia.communication.authorization.client;

import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.util.xml.SimpleXML;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.main.UserPresenceManager;
import lorlelin.webTop.client.PropertyInterfaceHolder;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings;

public class DeviceItemUtil {
	/**
	 * Determine if the root user is the owner of this device's node.
	 * @return true when the root user owns this device, false otherwise.
	 */
	public static boolean isOwner(DeviceItem clientDeviceItem) {
		// Compared with equals against whatever AuthorizationUtil.getRootUser() returns at call
		// time.
		return clientDeviceItem.getNode().getOwner().equals(AuthorizationUtil.getRootUser());
	}
	
	/**
	 * Builds the location of a drive or folder as it is shown to the user.
	 * 
	 *  Paths are first normalized to the platform file separator. Relative paths are returned as they are.
	 *  Absolute paths are reduced as follows:
	 *  
	 *  	/x/internal/rest            becomes /rest
	 *  	/x/external/a/b/rest        becomes /deviceName/rest
	 *  
	 *  Any other absolute path is returned unchanged.
	 *   
	 * @param clientDeviceItem
	 * @return the location string to display, or "" when the device has no location
	 */
	public static String getDisplayableLocationStr(DeviceItem clientDeviceItem) {
		// Drive/folder path.
		String deviceLocationStr = clientDeviceItem.getLocationStr();
		
		// A null or empty location gives an empty string, not a separator.
		if (deviceLocationStr == null || deviceLocationStr.length() == 0) {
			return "";
		}

		// Separators are unified first so the checks below can rely on File.separatorChar; if
		// nothing remains after the trailing separator is dropped, the root separator is returned.
		deviceLocationStr = StringFunctions.removeTrailingSeparator(StringFunctions.replaceFileSeparators(deviceLocationStr));
		if(deviceLocationStr.length() == 0)
			return File.separator;
		// A path that does not start with a separator, such as a drive-letter path, is shown as it
		// is.
		if(deviceLocationStr.charAt(0)!= File.separatorChar)
			return deviceLocationStr;

		// start with the simple case
		String retString = File.separator;

		// For an absolute path the first separator is at index 0, and the next two end the first
		// and second elements; /a/internal/rest gives 0, 2 and 11, so driveName is internal.
		int iLevel1SepIdx = deviceLocationStr.indexOf(File.separatorChar);
		int iLevel2SepIdx = deviceLocationStr.indexOf(File.separatorChar,iLevel1SepIdx+1);
		int iLevel3SepIdx = deviceLocationStr.indexOf(File.separatorChar,iLevel2SepIdx+1);
		// With no third separator the second element runs to the end, so /a/internal gives
		// driveName internal and returns just the root separator.
		if(iLevel3SepIdx == -1){
			iLevel3SepIdx = deviceLocationStr.length();
		}
		
		// second path element decides how the path is reduced
		String driveName = deviceLocationStr.substring(iLevel2SepIdx+1, iLevel3SepIdx);

		// A one-element path such as /a has no second separator, so the third search restarts at
		// 0, driveName is empty and the last branch returns /a.
		if ("internal".equals(driveName)) {
			// Keeps everything after the second element: /a/internal/docs/x becomes /docs/x.
			if (deviceLocationStr.length() > iLevel3SepIdx+1) {
				retString = retString + deviceLocationStr.substring(iLevel3SepIdx+1);
			}
		
			return retString;
		} else if ("external".equals(driveName)) {

			// skip the next two path elements, they are replaced by the device name
			int iLevel4SepIdx = deviceLocationStr.indexOf(File.separatorChar,iLevel3SepIdx+1);
			// The third and fourth elements are dropped, and a missing one leaves an empty
			// remainder; /a/external/d/e/photos on a device named Cam becomes /Cam/photos.
			int iLevel5SepIdx = (iLevel4SepIdx == -1) ? -1 : deviceLocationStr.indexOf(File.separatorChar,iLevel4SepIdx+1);
			if(iLevel5SepIdx == -1){
				iLevel5SepIdx = deviceLocationStr.length();
			}
			

			// The device name is always followed by a separator, so /a/external/d/e gives /Cam/.
			retString = retString +clientDeviceItem.getName() + File.separatorChar;
			if (deviceLocationStr.length() > iLevel5SepIdx+1) {
				retString = retString + deviceLocationStr.substring(iLevel5SepIdx+1); // get the rest of the path after
			}
			return retString;
		} else {
			// The separator plus everything after index 0 rebuilds the path, so any other absolute
			// path comes back unchanged.
			if (deviceLocationStr.length() > iLevel1SepIdx+1) {
				retString = retString + deviceLocationStr.substring(iLevel1SepIdx+1);
			}
			return retString;
		}
	}

	/**
	 * Determine if this device should be immune using current user and node
	 * @param clientDeviceItem
	 * @return true if immune
	 */
	public static boolean isUpgradeNeedImmune(DeviceItem clientDeviceItem) {
		// Checks run in order: a NAS node makes every device immune. Otherwise only drives and
		// folders can be immune, through the alliance drive-letter rule or the own-node
		// free-access rule, and all other types return false.
		NodeItem clientNodeItem = clientDeviceItem.getNode();
		// test for NAS
		if (clientNodeItem.isNAS()) { // NAS driver always immune
			return true;
		}
		
	    int deviceType = clientDeviceItem.getType();
	    if (deviceType == 14 || deviceType == 11) {
		    // for these alliances a drive or folder that is not on the system drive is immune
			String allianceStr = AppRegistry.getAlliance();
			// Only these three alliance values enable the drive-letter rule, compared
			// case-sensitively.
			boolean isWddasAlliance = allianceStr.equals("AWDMBOFFICE") || allianceStr.equals("AWDMBESSENTIAL") || allianceStr.equals("AWDMBHOME");
			if (isWddasAlliance) {
				String driveStr = clientDeviceItem.getLocationStr();
				// a missing location is treated as not on the system drive
				char firstChar = (driveStr == null) ? '~' : driveStr.charAt(0);
				if (firstChar != 'C' && firstChar != 'c') {
					// not on the system drive.
					return true;
				}
			}

			// Reached for drives and folders whether or not the alliance rule applied, so either
			// rule can grant immunity.
			boolean isMie = NodeUtil.isOwnedByRootUser(clientNodeItem);
			if (isMie && isMyDriveAccessFree(clientDeviceItem)) {
				// device on my own node with free drive access
				return true;
			}
	    }

	    return false;
	}
	
	/**
	 * Static cache shared by every call; once evaluated, the value stays fixed for the life of the
	 * class.
	 */
	private static boolean isMyDriveAccessFreeEvaluated = false;
	private static boolean isMyDriveAccessFree = false;
	
	/**
	 * Test whether the portable application gives free access to the user's own drives,
	 * as set by the "isMyDriveAccessFree" property. Evaluated once and then cached.
	 * @param clientDeviceItem
	 * @return true if free pass for my device
	 */
	public static boolean isMyDriveAccessFree(DeviceItem clientDeviceItem) {
		if (!isMyDriveAccessFreeEvaluated) {
			isMyDriveAccessFreeEvaluated = true;
			boolean isPortableUser = AppRegistry.getTheApp().getApplicationType() == 10;
			// Free access needs both application type 10 and a nonzero isMyDriveAccessFree
			// property; the property defaults to 0, so an absent property means false.
			isMyDriveAccessFree = isPortableUser && PropertyInterfaceHolder.getPropertyInterface().getIntValue("isMyDriveAccessFree", 0) != 0;
		}
		return isMyDriveAccessFree;
	}
	
	
	/**
	 * Determine if this device will be made inactive if current node owner is not upgraded.
	 * This is a prediction of what will happen if the current user logs in to the back end.
	 * @param clientDeviceItem
	 * @return true will be made inactive if user is not upgraded
	 */
	public static boolean isUpgradeNeedExpected(DeviceItem clientDeviceItem) {
		NodeItem clientNodeItem = clientDeviceItem.getNode();
		// first test if owner might become upgraded
		UserItem clientUserItem = clientNodeItem.getOwner();
		// The owner's status Integer is unboxed, so the owner must have a status set.
		UserStatus userStatus = new UserStatus(clientUserItem.getStatus().intValue());
		boolean isTrialUser = userStatus.hasTrialStatus();
		// Only trial owners can lose the device; for them the answer is the inverse of
		// isUpgradeNeedImmune, so a NAS device is never expected to need an upgrade.
		if (isTrialUser) {
			// could make inactive if owner is not upgraded
			return !isUpgradeNeedImmune(clientDeviceItem);
		}
		else {
			return false;
		}
	}
	
	/**
	 * Determine if this device will be made inactive when loaded by currently logged in user.
	 * @param clientDeviceItem
	 * @return true if this device will be made inactive when loaded by currently logged in user.
	 */
	public static boolean isUpgradeNeededNow(DeviceItem clientDeviceItem) {
		// Unlike isUpgradeNeedExpected, this checks the current service level rather than trial
		// status; NAS nodes and owners above basic level never need an upgrade.
		NodeItem clientNodeItem = clientDeviceItem.getNode();
		if (clientNodeItem.isNAS()) {
			return false; // NAS driver always immune
		}
		
		// test if owner is upgraded
		UserItem clientUserItem = clientNodeItem.getOwner();
		UserStatus userStatus = new UserStatus(clientUserItem.getStatus().intValue());
		boolean isUpgradedUser = userStatus.hasMoreThanBasicServiceLevel();
		if (isUpgradedUser) {
			return false;
		}
		else {
			boolean isLocated = false;
			boolean isMie = NodeUtil.isOwnedByRootUser(clientNodeItem);
			// In applet or portable mode, only nodes that the root user owns and that are on the
			// LAN count as located; otherwise the local node also counts, whoever owns it.
			if (AppRegistry.isApplet() || AppRegistry.isPortable()) {
				// only my own nodes on the LAN count
				isLocated = isMie && NodeUtil.isNodeOnLAN(clientNodeItem);
			}
			else {
				// the local node, or my own nodes on the LAN
				boolean isLocal = NodeUtil.isNodeLocal(clientNodeItem);
				isLocated = isLocal || (isMie && NodeUtil.isNodeOnLAN(clientNodeItem));
			}
			// A device needs an upgrade now only when it is neither located nor immune, such as a
			// folder on another user's node that is neither local nor on the LAN, unless the
			// alliance drive rule applies.
			return !isLocated && !isUpgradeNeedImmune(clientDeviceItem);
		}
		
	}
	
	/**
	 * Any type other than 14, 11, 12, 100 and 10 gives an empty string.
	 */
	public static String getDeviceTypeName(DeviceItem clientDeviceItem) {
		String deviceTypeName = "";
        int deviceType = clientDeviceItem.getType();
        switch (deviceType){
        	case 14: deviceTypeName = UIStrings.getString(UIStrings.STRING_DEVICE_TYPE_NAME_DRIVE).toString(); break;
        	case 11: deviceTypeName = UIStrings.getString(UIStrings.STRING_DEVICE_TYPE_NAME_FOLDER).toString(); break;
        	case 12: deviceTypeName = UIStrings.getString(UIStrings.STRING_DEVICE_TYPE_NAME_VIDEO).toString(); break;
        	case 100: deviceTypeName = UIStrings.getString(UIStrings.STRING_DEVICE_TYPE_NAME_GROUP).toString(); break;
        	case 10: deviceTypeName = UIStrings.getString(UIStrings.STRING_DEVICE_TYPE_NAME_DESKTOP).toString(); break;
        }
        return deviceTypeName;
	}
	
	/**
	 * Creates a device of the given type on the local node, owned by the root user, with flags 17
	 * (1 for available online plus 16 for shown as mine). It then gives the root user a grant with
	 * transmit code 0.
	 */
	public static void createOwnedDeviceItemOnLocalNodeForRootUser(int deviceType, String name, String description, String properties,  AuthorizationAgent authorizationAgent) {
    	NodeItem localNode = NodeUtil.getLocalNodeForUser();
		UserItem owner = AuthorizationUtil.getRootUser();
		// With an agent, the user and node are replaced by the agent's local references, so the
		// new items point at the agent's objects; with null they are used exactly as NodeUtil and
		// AuthorizationUtil returned them.
		if (authorizationAgent != null) {
			// use the agent's own copies of the user and node
			owner = (UserItem) authorizationAgent.getLocalReference(owner);
			localNode = (NodeItem) authorizationAgent.getLocalReference(localNode);
		}

    	ClientDeviceItem oCDeviceItem = new ClientDeviceItem();
		oCDeviceItem.setAuthorizationAgent(authorizationAgent);
        oCDeviceItem.setType(new Integer(deviceType));
        oCDeviceItem.setNode(localNode);
        oCDeviceItem.setNodeId(localNode.getNodeId());
        oCDeviceItem.setName(name);
        oCDeviceItem.setDescription(description);
        oCDeviceItem.setProperties(properties);
        oCDeviceItem.setFlags(new Integer(17));
        // The grant is built after create and copies getDeviceItemId() at that point; building it
        // earlier would copy the id as it was before create.
        oCDeviceItem.create();

  	    ClientGrantItem oGrantItem = new ClientGrantItem();
		oGrantItem.setAuthorizationAgent(authorizationAgent);
		oGrantItem.setDeviceItem(oCDeviceItem);
		oGrantItem.setDeviceItemId(oCDeviceItem.getDeviceItemId());
		oGrantItem.setUserItem(owner);
		oGrantItem.setUserItemId(owner.getUserItemId());
		oGrantItem.addTransmitPermissionCodes(0);
		oGrantItem.create();
		
	}
	
    /**
     * Determine if this device is connected - is present - is available - is ... something that makes it safe to expect bytes to transmit soon
     * @return true when the device is connected, false otherwise.
     */
    public static boolean isConnected(DeviceItem clientDeviceItem) {
    	// Delegates to the UserPresenceManager singleton, so the answer reflects its current
    	// presence state.
    	return UserPresenceManager.getSingleton().isPresent(clientDeviceItem);
    }
    
    /**
     * Returns the devices of the given type from a data object list.
     */
    public static List getSubsetByDeviceType(List dataObjectList, int type) {
    	// Builds a new list in input order and leaves the input unchanged; every element must be a
    	// DeviceItem with a non-null type.
    	List selectedDataObjectList = new ArrayList(dataObjectList.size());
    	Iterator dataObjectListIter = dataObjectList.iterator();
    	while (dataObjectListIter.hasNext()) {
    		DeviceItem deviceItem = (DeviceItem)dataObjectListIter.next();
			if (deviceItem.getType().intValue() == type) {
				selectedDataObjectList.add(deviceItem);
			}
		}
    	return selectedDataObjectList;
    }

    /**
     * Finds the drive on the folder's node whose location contains the folder.
     * 
     * @param deviceSubFolder
     * @return the containing drive, or null if there is none
     */
    public static DeviceItem getDriveFromFolder(DeviceItem deviceSubFolder) {
		// Only drives on the folder's own node are candidates.
		String folderLocationStr = deviceSubFolder.getLocationStr();
		NodeItem nodeItem = deviceSubFolder.getNode();
		return getDriveFromFolder(folderLocationStr, nodeItem);
    }
    
    public static DeviceItem getDriveFromFolder(String folderLocationStr, NodeItem nodeItem) {
		// Returns the first drive in the node's device order whose location prefixes the folder's
		// per isSubdirectory; several matching drives are not ranked.
		Iterator it = nodeItem.getDeviceItems().iterator();
		while (it.hasNext()) {
			DeviceItem possibleParentDrive = (DeviceItem)it.next();
			if (possibleParentDrive.getType().intValue() == 14) {
				String driveLocationStr = possibleParentDrive.getLocationStr();
				if (isSubdirectory(folderLocationStr, driveLocationStr)) {
					return possibleParentDrive;
				}
			}
		}
		return null;    	
    }
    
    // case-insensitive prefix test, treating '/' and '\' alike
    public static boolean isSubdirectory(String subDirStr, String dirStr) {
    	// Null on either side gives false rather than an exception.
    	if(subDirStr == null || dirStr == null)
    		return false;
    	
    	int dirLen = dirStr.length();
    	int subDirLen = subDirStr.length();
    	
    	if (subDirLen < dirLen) {
    		return false;
    	}
    	// Compares only the first dirLen characters, after mapping / to \ on both sides and
    	// ignoring case: c:/Data/x against C:\data compares c:\Data with C:\data and is true, and
    	// C:\database also matches C:\data.
    	subDirStr = subDirStr.substring(0, dirLen);
    	subDirStr = StringFunctions.replaceAll(subDirStr, "/", "\\");
    	dirStr = StringFunctions.replaceAll(dirStr, "/", "\\");
    	return subDirStr.equalsIgnoreCase(dirStr);
    }

    /**
     * Creates an available-online folder, stores locationStr as the location entry of the property
     * XML, and grants the node owner code 0 through transactionCreateOwnedDevice.
     */
    public static ClientDeviceItem transactionCreateOwnedFolder(ClientNodeItem nodeData, 
    		String locationStr, String name, boolean isDeviceShownAsMine, String description) {
		String propertyStr = SimpleXML.setString("", "location", locationStr, null);
    	ClientUserItem owner = (ClientUserItem)nodeData.getOwner();
    	ClientDeviceItem folderDeviceData = transactionCreateOwnedDevice(11, nodeData, name, description, true, isDeviceShownAsMine, propertyStr);
		// Is this new device shared, or owned by the current user...
		// (for example, if the node was shared from another account it will not be owned by the current user).
		ClientUserItem currentUserData = (ClientUserItem)nodeData.getAuthorizationAgent().getRootDataObject();
		// When the agent's root user differs from the node owner, that user also gets an approved
		// grant with transmit code 1.
		if (!currentUserData.equals(owner)) {
			ClientGrantItem grantData = GrantItemUtil.createApprovedGrant(folderDeviceData, currentUserData);
			grantData.addTransmitPermissionCodes(1);
		}
		return folderDeviceData;
    }
 
	public static ClientDeviceItem transactionCreateDevice(int type, ClientNodeItem nodeData, 
			String name, String description, boolean isAvailableOnline, boolean isDeviceShownAsMine, 
			String propertyStr) {
        ClientDeviceItem oCDeviceItem = new ClientDeviceItem();
		oCDeviceItem.setAuthorizationAgent(nodeData.getAuthorizationAgent());
        oCDeviceItem.setType(new Integer(type));
        oCDeviceItem.setNode(nodeData);
        oCDeviceItem.setNodeId(nodeData.getNodeId());
        // Links both ways before create is called: the device gets the node and its id, and the
        // node gets the device.
        nodeData.addDeviceItem(oCDeviceItem);
        oCDeviceItem.setName(name);
        oCDeviceItem.setDescription(description);
        // Both flags true gives 1 + 16 = 17; neither gives 0.
        oCDeviceItem.setFlags(new Integer((isAvailableOnline ? 1 : 0) + (isDeviceShownAsMine ? 16 : 0)));
        oCDeviceItem.setProperties(propertyStr);
        oCDeviceItem.create();
        return oCDeviceItem;
    }
    
    public static ClientDeviceItem transactionCreateOwnedDevice(int type, ClientNodeItem nodeData, 
    		String name, String description, boolean isAvailableOnline, boolean isDeviceShownAsMine, 
    		String propertyStr) {
		ClientDeviceItem deviceData = transactionCreateDevice(type, nodeData, name, description, isAvailableOnline, 
				isDeviceShownAsMine, propertyStr);

        // The grant goes to the node's owner, not the current user; the cast needs the owner to be
        // a ClientUserItem.
        ClientUserItem oCUserItem = (ClientUserItem)nodeData.getOwner();
        GrantItem oGrantItem = GrantItemUtil.createApprovedGrant(deviceData, oCUserItem);
		oGrantItem.addTransmitPermissionCodes(0);
  
  
        return deviceData; 	
    }
    
	/**
	 * Among the drives and folders on the child's node whose location contains the child's, keeps
	 * the one with the shortest location. A tie keeps the first one found, and null means none
	 * matched.
	 */
	public static DeviceItem getTopMostParent(DeviceItem childFolder) {
		String childLocation = childFolder.getLocationStr();
		int type = childFolder.getType();
		// Any type other than drive or folder throws IllegalArgumentException before the scan.
		if (type != 14 && type != 11) {
			throw new IllegalArgumentException("Only folders or drives can have parents.");
		}
		List siblings = childFolder.getNode().getDeviceItems();
		DeviceItem foundParent = null;
		for (int i = 0; i < siblings.size(); i++) {
			DeviceItem deviceItem = (DeviceItem)siblings.get(i);
			type = deviceItem.getType();
			if (type == 14 || type == 11) {
				String deviceLocation = deviceItem.getLocationStr();
				if (StringFunctions.isFileContainedIn(deviceLocation, childLocation)) {
					// If C:\a and C:\ are both reported as containing C:\a\b, C:\ wins because its
					// location is shorter.
					if (foundParent == null || foundParent.getLocationStr().length() > deviceLocation.length()) {
						 foundParent = deviceItem; 
					}
				}
			}
		}
		return foundParent;
	}
	
	
	/**
	 * When possibleParent and possibleChild are both on the same node and both are folders or drives, tests
	 * if possibleChild is in a subfolder of possibleParent. If possibleParent is possibleChild
	 * then this methods returns true.
	 * Note: "C:\junk" is a parent of "C:\junkbox" so this is a string functions, not related to the semantics of java.io.File.
	 * 
	 * @param possibleParent
	 * @param possibleChild
	 * @return true if possibleChild is in a subfolder of possibleParent.
	 */
	public static boolean isSubFolder(DeviceItem possibleParent, DeviceItem possibleChild) {
		// Devices on different nodes, or either one not a drive or folder, give false before any
		// location is read.
		if (!possibleParent.getNode().equals(possibleChild.getNode())) {
			return false;
		}
		else {
			int childType = possibleChild.getType();
			if (childType != 14 && childType != 11) {
				return false;
			}
			int parentType = possibleParent.getType();
			if (parentType != 14 && parentType != 11) {
				return false;
			}
			String childLocation = possibleChild.getLocationStr();
			int childLength = childLocation.length();
			String parentLocation = possibleParent.getLocationStr();
			int parentLength = parentLocation.length();
			if (childLength < parentLength) {
				return false;
			}
			// Unlike isSubdirectory, this prefix test is case-sensitive and does not unify
			// separators, so C:/a is not a subfolder of C:\a.
			return childLocation.substring(0, parentLength).equals(parentLocation);
		}
	}

}
