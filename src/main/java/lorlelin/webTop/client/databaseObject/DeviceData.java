package lorlelin.webTop.client.databaseObject;

import java.io.File;
import java.util.Vector;

import lorlelin.webTop.client.PropertyInterfaceHolder;

/**
 * A device row. Each setter logs its change to the client transaction before updating the cached
 * field, so local state and the pending transaction stay in step.
 */
public class DeviceData extends DataInstance
{
	// Device attributes
	protected int deviceType;
	protected NodeData nodeData;
	
	protected String name;
	protected String description;
	protected int flags;
	protected String attributesXml;
	
	GroupData groupData = null;
	
	// Flags
	public static final int FLAG_IS_DEVICE_SHOWN_AS_MINE = 0x0010;
	
	// Priority values
	public static final int PRIORITY_HIGH	= 100;
	public static final int PRIORITY_MEDIUM	= 50;
	public static final int PRIORITY_LOW	= 0;
	
	// Attributes Names
	private static final String ATTRIBUTE_PRIORITY = "Priority";
	
	
	public void setDeviceType(int newDeviceType)
	{
		deviceType = newDeviceType;
	}
	
	
	// Accessors
	public String getDeviceTypeName()
	{
		// Device types without a case here give an empty string, never null.
		String retVal = "";
		switch (deviceType)
		{
		case DeviceManager.DEVICE_TYPE_DESKTOP: retVal = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DEVICE_TYPE_NAME_DESKTOP).toString();
			break;
			
		case DeviceManager.DEVICE_TYPE_FOLDER: retVal = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DEVICE_TYPE_NAME_FOLDER).toString();
			break;
			
		case DeviceManager.DEVICE_TYPE_VIDEO: retVal = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DEVICE_TYPE_NAME_VIDEO).toString();
			break;
			
		case DeviceManager.DEVICE_TYPE_COMPUTER: retVal = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DEVICE_TYPE_NAME_COMPUTER).toString();
			break;
			
		case DeviceManager.DEVICE_TYPE_DRIVE: retVal = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DEVICE_TYPE_NAME_DRIVE).toString();
			break;
			
		case DeviceManager.DEVICE_TYPE_GROUP: retVal = lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_DEVICE_TYPE_NAME_GROUP).toString();
			break;
			
		default: break;
		}
		return retVal;
	}
	
	public int getDeviceType()
	{
		return deviceType;
	}

	public NodeData getNodeData()
	{
		return nodeData;
	}
	
	public String getName()
	{
		return name;
	}

	public String getDescription()
	{
		return description;
	}

	public int getFlags()
	{
		return flags;
	}
	
	public boolean isDeviceShownAsMine()
	{
		return ((flags & FLAG_IS_DEVICE_SHOWN_AS_MINE) != 0);
	}

	public boolean isShared()
	{
		// Bit 0x0001 is the same bit setIsAvailableOnline sets and clears.
		return ((flags & 1) != 0);
	}
	
	public boolean isConnected()
	{
		// Needs both the device's own flag bit 0x0002 and its node to report connected;
		// getNodeData() must be non-null.
		return isDeviceConnected() && isNodeConnected();
	}
	
	public boolean isDeviceConnected()
	{
		return ((flags & 2) != 0);
	}

	public boolean isNodeConnected()
	{
		return getNodeData().isConnected();
	}

	public String getProperties()
	{
		return attributesXml;
	}

	// Returns all grants that are associated with this item.
	public Vector getGrants()
	{
		return tableSetManager.getGrantManager().find(this);
	}
	
	
	public void deleteAllGrantsExceptOwner(boolean sendNote)
	{
		deleteAllGrantsExceptOwner(null, sendNote);
	}
	
	public DeviceData getReference(TableSetManager tableSet)
	{
		return tableSet.getDeviceManager().findDevice(getInstanceID());
	}

	public void deleteAllGrantsExceptOwner(UserData excludedUser, boolean sendNote)
	{
		Vector grants = getGrants();
		System.out.println("Deleting all non-owner grants for: " + name);
		for (int i = 0; i < grants.size(); i++)
		{
			GrantData grantData = (GrantData)grants.elementAt(i);

			// Don't delete the owner's grant, and don't delete the excluded user's grant
			if (!grantData.includesPermission(0) && ((excludedUser == null) || !grantData.getUserData().equals(excludedUser)))
			{
				System.out.println("   Deleting grant: " + grantData.getUserData().getUsername() + " = " + grantData.getUserData().getFullName());
				if (sendNote)
					grantData.deleteWithNote();
				else
					grantData.delete();
			}
		}
	}

	
	// Priority Attribute
	public int getPriorityAttribute()
	{
		// A parser result of -1 counts as "no value" and becomes PRIORITY_MEDIUM (50), so a
		// priority stored as -1 also reads back as 50.
		int result = lorlelin.webTop.parser.SimpleXML.getInt(getAttributesXml(), ATTRIBUTE_PRIORITY, null);
		if (result == -1)
			result = PRIORITY_MEDIUM;
		return result;
	}
		
	public void setPriorityAttribute(int newProrityValue)
	{
		// Goes through setAttributesXml so the rewritten XML is logged to the transaction, not
		// just cached.
		setAttributesXml(lorlelin.webTop.parser.SimpleXML.setInt(getAttributesXml(), ATTRIBUTE_PRIORITY, newProrityValue, null));
	}

	
	// Modify the Attributes Xml
	public void setAttributesXml(String newAttributesXmlStr)
	{
		lorlelin.webTop.client.Transaction transaction = tableSetManager.getClientTransaction();
		// Each setter tags its update with its own byte (2 name, 3 description, 4 flags, 5
		// attributes XML). The value appended next belongs to that entry, so the two calls stay
		// together and in this order.
		transaction.appendUpdate(DatabaseConstants.TABLE_DEVICE, this, new byte[] {5});
		transaction.appendDataValue(newAttributesXmlStr);
		attributesXml = newAttributesXmlStr;
	}
	
	
	// Accessors
	public String getAttributesXml()
	{
		return attributesXml;
	}
	
	
	public String getLocationStr()
	{
		// Null when the attributes XML has no "location" value.
		String locationStr = lorlelin.webTop.parser.SimpleXML.getString(attributesXml, "location", null);
		return locationStr;
	}
	
	public String getDisplayableLocationStr()
	{
		// With '/' as separator: "/vol/internal/docs/a" gives "/docs/a".
		// "/vol/external/d1/d2/pics" with name "Cam" gives "/Cam/pics". "/vol/other/x" gives
		// "/vol/other/x".
		String locationStr = lorlelin.webTop.parser.SimpleXML.getString(attributesXml, "location", null);
		if (locationStr == null || locationStr.length() == 0)
			return File.separator;

		// Discard the trailing separator
		locationStr = lorlelin.util.StringFunctions.removeTrailingSeparator(lorlelin.util.StringFunctions.replaceFileSeparators(locationStr));
		if (locationStr.length() == 0)
			return File.separator;

		// A location that does not start with the separator is returned unchanged.
		if (locationStr.charAt(0) != File.separatorChar)
			return locationStr;
		
		String result = File.separator;
		
		// Get the first three slash points
		int slash1 = locationStr.indexOf(File.separatorChar);
		int slash2 = locationStr.indexOf(File.separatorChar, slash1+1);
		int slash3 = locationStr.indexOf(File.separatorChar, slash2+1);
		// With only two separators the third segment runs to the end of the string.
		if (slash3 == -1)
			slash3 = locationStr.length();
		
		// What's between the slash2 and slash3 points decides the home path
		String dir2 = locationStr.substring(slash2+1, slash3);
		if (dir2.equals("internal"))
		{
			// Use everything after the third slash as the home path
			if (locationStr.length() > slash3+1)
				result += locationStr.substring(slash3+1);
			return result;
		}
		else if (dir2.equals("external"))
		{
			// Skip the two directory names after the external directory
			int slash4 = locationStr.indexOf(File.separatorChar, slash3+1);
			int slash5 = (slash4 == -1) ? -1 : locationStr.indexOf(File.separatorChar, slash4+1);
			if (slash5 == -1)
				slash5 = locationStr.length();
			
			// Use the name of this item + everything after the fifth slash as the home path
			result += getName() + File.separatorChar;
			if (locationStr.length() > slash5+1)
				result += locationStr.substring(slash5+1);
			return result;
		}
		else if (!dir2.equals("internal") && !dir2.equals("external"))
		{
			// Use everything after the first slash as the home path
			if (locationStr.length() > slash1+1)
				result += locationStr.substring(slash1+1);
			return result;
		}
		return "ERROR: unknown path";
	}

	
	public boolean getIsRoot()
	{
		// Both '/' and '\\' are checked whatever the local platform separator is.
		String locationStr = getLocationStr();

		// This is the root if the location contains no slashes
		if (locationStr == null)
			return false;
		else if ((locationStr.indexOf('/') == -1) && (locationStr.indexOf('\\') == -1))
			return true;
		else
			return false;
	}
	
	public String getFolderName()
	{
		// Strips \ / : * ? " > < | from the name, e.g. "A:B?" becomes "AB".
		return removeStrangeCharacters(getName());
	}

	
	public boolean getIsLocal()
	{
		// -1 means the root node ID is not set, so the application's own node ID is used instead,
		// narrowed from long to int.
		int localComputerNodeID = TableSetManager.getRootNodeID();
		if (localComputerNodeID == -1)
			localComputerNodeID = (int)lorlelin.webTop.client.apps.main.UserAppCommunicator.getSingleton().getNodeID(-1L);
		return (getNodeData().getInstanceID() == localComputerNodeID);
	}

	
	// Common Methods
	private static String removeStrangeCharacters(String name)
	{
		name = removeStrangeCharacter(name, '\\');
		name = removeStrangeCharacter(name, '/');
		name = removeStrangeCharacter(name, ':');
		name = removeStrangeCharacter(name, '*');
		name = removeStrangeCharacter(name, '?');
		name = removeStrangeCharacter(name, '"');
		name = removeStrangeCharacter(name, '>');
		name = removeStrangeCharacter(name, '<');
		name = removeStrangeCharacter(name, '|');
		return name;
	}
	
	private static String removeStrangeCharacter(String text, char unwanted)
	{
		int index;
		
		// Check for this character
		while (true)
		{
			// If it's not found, we're done
			index = text.indexOf(unwanted);
			if (index == -1)
				break;
			
			// It was found so delete the character
			text = text.substring(0, index) + text.substring(index+1, text.length());
		}
		return text;
	}

	
	
	// Database interface methods
	public void delete()
	{
		// Record the deletion in the client transaction
		lorlelin.webTop.client.Transaction transaction = tableSetManager.getClientTransaction();
		// The delete is logged first, then the item's grants are deleted, and only then is it
		// dropped from the device manager's list.
		transaction.appendDelete(DatabaseConstants.TABLE_DEVICE, this);

		// Delete all grants that are associated with this item
		Vector grants = getGrants();
		if (grants != null)
		{
			for (int i = 0; i < grants.size(); i++)
			{
				GrantData grantData = (GrantData)grants.elementAt(i);
				grantData.delete();
			}
		}
		
		// Remove the item from the data table
		tableSetManager.getDeviceManager().instanceVector.removeElement(this);
	}
	

	public void deleteDependentFolders()
	{
		Vector allDevices = nodeData.getDevices();
		for (int i = 0; i < allDevices.size(); i++)
		{
			DeviceData deviceData = (DeviceData)allDevices.elementAt(i);
			// Only folders (type 11) lying within this drive are deleted. Other devices on the
			// node are left alone.
			if (deviceData.getDeviceType() == 11)
			{
				boolean isFolderWithin = DeviceManager.isFolderWithinDrive(deviceData, this);
				if (isFolderWithin)
					deviceData.delete();
			}
		}
	}

	
	public void setName(String newName)
	{
		lorlelin.webTop.client.Transaction transaction = tableSetManager.getClientTransaction();
		transaction.appendUpdate(DatabaseConstants.TABLE_DEVICE, this, new byte[] {2});
		transaction.appendDataValue(newName);
		name = newName;
	}

	public void setDescription(String newDescription)
	{
		lorlelin.webTop.client.Transaction transaction = tableSetManager.getClientTransaction();
		transaction.appendUpdate(DatabaseConstants.TABLE_DEVICE, this, new byte[] {3});
		transaction.appendDataValue(newDescription);
		description = newDescription;
	}

	private void setFlags(int newFlags)
	{
		lorlelin.webTop.client.Transaction transaction = tableSetManager.getClientTransaction();
		transaction.appendUpdate(DatabaseConstants.TABLE_DEVICE, this, new byte[] {4});
		transaction.appendDataValue(newFlags);
		flags = newFlags;
	}

	public void setIsAvailableOnline(boolean isAvailableOnline)
	{
		int newFlags = flags;
		if (isAvailableOnline)
			newFlags |= 1;
		else
			newFlags &= 0xfffe;
		setFlags(newFlags);
	}

	
	// Permissions Methods
	public Vector getPermissionsForUser(UserData user)
	{
		// Returns the permissions of the first grant for this user
		Vector allGrantsForThisDevice = tableSetManager.getGrantManager().find(this);
		// Stays empty when the user has no grant. Only the first matching grant's permissions are
		// returned.
		Vector permissionsForThisUser = new Vector(0,1);
		for (int i = 0; i < allGrantsForThisDevice.size(); i++)
		{
			GrantData grant = (GrantData)allGrantsForThisDevice.elementAt(i);
			if (grant.getUserData().equals(user))
			{
				permissionsForThisUser = grant.getGrantPermissions();
				break;
			}
		}
		return permissionsForThisUser;
	}
	
	public GrantPermissionData getFirstPermissionForUser(UserData user)
	{
		Vector allPermissions = getPermissionsForUser(user);
		// Null when the user has no grant or the grant lists no permissions.
		if (allPermissions.size() > 0)
			return (GrantPermissionData)allPermissions.elementAt(0);
		else
			return null;
	}

	
	// Returns 'true' if the user should not be forced to upgrade
	// for this application regardless of the service level state.
	public boolean isUpgradeNeedImmune()
	{
		// NAS devices are always immune
		if (nodeData.isNAS())
			return true;
		
		// Only drives (14) and folders (11) can earn immunity beyond the NAS case.
		if ((deviceType == 14) || (deviceType == 11))
		{
			String allianceStr = lorlelin.webTop.client.apps.AppRegistry.getAlliance();
			
			// Do only for some alliances
			boolean isWDDASAlliance = allianceStr.equals("AWDMBOFFICE") || allianceStr.equals("AWDMBESSENTIAL")
					|| allianceStr.equals("AWDMBHOME");
			if (isWDDASAlliance)
			{
				// Drives and folders that aren't on the C drive are immune
				String location = getLocationStr();
				// A missing location maps to '~', so it counts as not on drive C and is immune.
				char firstChar = (location == null) ? '~':location.charAt(0);
				if ((firstChar != 'C') && (firstChar != 'c'))
					return true;
			}

			// Our own drives are immune when drive access is free
			boolean isMine = (nodeData.getOwnerData().instanceID == TableSetManager.getRootUserItemID());
			if (isMine && isMyDriveAccessFree())
				return true;
		}

		// Otherwise, a normal device file, so it IS forced for this app to upgrade
		return false;
	}
	private static boolean isFreePropertiesAnalyzed = false;
	private static boolean isMyDriveAccessFree = false;
	public static boolean isMyDriveAccessFree()
	{
		// Computed on the first call and cached in statics. Later property or application changes
		// are not seen. True only for application type 10 with a non-zero "isMyDriveAccessFree"
		// property.
		if (!isFreePropertiesAnalyzed)
		{
			isFreePropertiesAnalyzed = true;
			boolean isPortable = (lorlelin.webTop.client.apps.AppRegistry.getTheApp().getApplicationType() == 10);
			isMyDriveAccessFree = isPortable && (PropertyInterfaceHolder.getPropertyInterface().getIntValue("isMyDriveAccessFree", 0) != 0);
		}
		return isMyDriveAccessFree;
	}
	
	// Return 'true' if the user has a temporary service level
	// It relies on UpgradeImmune for everything but the user's service level
	public boolean isUpgradeNeedExpected()
	{
		boolean hasTrialStatus = getNodeData().getOwnerData().getUserStatus().hasTrialStatus();
		// Expected only for a trial owner on a device that is not immune.
		return (hasTrialStatus && !isUpgradeNeedImmune());
	}
	
	// 'true' only if the device is currently expected to upgrade
	public boolean isUpgradeNeededNow()
	{
		// Never need to upgrade if the owner's service level is > basic
		boolean isOwnerOK = getNodeData().getOwnerData().getUserStatus().hasMoreThanBasicServiceLevel();
		if (isOwnerOK)
			return false;
		
		// My own devices are OK when they are on the same LAN
		boolean isWithinLAN = false;
		int applicationType = lorlelin.webTop.client.apps.AppRegistry.getTheApp().getApplicationType();
		// The same-LAN exemption applies only to application types 5 and 1.
		if ((applicationType == 5) || (applicationType == 1))
		{
			boolean isMine = (nodeData.getOwnerData().instanceID == TableSetManager.getRootUserItemID());
			isWithinLAN = isMine && getNodeData().isWithinLAN();
		}
		
		// Current status of upgrade need
		return (!isWithinLAN && !isUpgradeNeedImmune());
	}
	
	
	// Comparison
	public boolean equals(Object object)
	{
		// Equality is by instanceID alone. No other field is compared.
		if (!(object instanceof DeviceData))
			return false;
		
		DeviceData deviceData2 = (DeviceData)object;
		return (instanceID == deviceData2.instanceID);
	}
}
