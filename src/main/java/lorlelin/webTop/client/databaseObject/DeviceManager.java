package lorlelin.webTop.client.databaseObject;

import java.util.Vector;

import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.PermissionUtil;
import lorlelin.webTop.parser.SimpleXML;

/**
 * Manages DeviceData instances. Device types include desktop (type 10),
 * folder (type 11), video (type 12), computer (type 13), drive (type 14)
 * and group (type 100). Each device has an attached NodeData.
 */
public class DeviceManager extends InstanceManager {
	public static final int DEVICE_TYPE_DESKTOP = 10;
	public static final int DEVICE_TYPE_FOLDER = 11;
	public static final int DEVICE_TYPE_VIDEO = 12;
	public static final int DEVICE_TYPE_COMPUTER = 13;
	public static final int DEVICE_TYPE_DRIVE = 14;
	public static final int DEVICE_TYPE_GROUP = 100;
	
	/** @return DeviceData with the specified instanceID
	  */
    public DeviceData findDevice(int instanceID) {
        return (DeviceData) find(instanceID);
    }
    
	/** If it is not found, a new DeviceData is created and initialized with the passed parameter.
	  * @return DeviceData matching the parameter 
	  */
    public DeviceData findOrCreateDevice(int instanceID) {
        return (DeviceData) findOrCreate(instanceID,tableSetManager);
    }

	/**
	 * Creates a device with a temporary ID and records the insert
	 * in the client transaction.
	 */
	public DeviceData transactionCreateDevice(int deviceType, NodeData nodeData, String name, String description, boolean isAvailableOnline, 
						boolean isCurrentlyOnline,  boolean isDeviceShownAsMine, String propertyStr) {
		// findOrCreateDevice with a temporary ID registers a new DeviceData in this manager before
		// the insert is recorded.
		DeviceData deviceData = findOrCreateDevice(TableSetManager.getTemporaryID());  // create temporary device
		deviceData.deviceType = deviceType;
		deviceData.nodeData = nodeData;
		deviceData.name = name;
		deviceData.description = description;
		// flags: 1 = available online, 2 = currently online, 16 = shown as mine
		deviceData.flags = 	(isAvailableOnline?1:0) +
							(isCurrentlyOnline?2:0) + 
							(isDeviceShownAsMine?16:0);
		deviceData.deviceType = deviceType;
		deviceData.attributesXml = propertyStr;
		

		lorlelin.webTop.client.Transaction T = tableSetManager.getClientTransaction();
		// The values follow the insert in the same order processChanges reads its columns: type,
		// node, name, description, flags, properties.
		T.appendInsert(DatabaseConstants.TABLE_DEVICE, deviceData);			
			T.appendDataValue(deviceType);
			T.appendDataValue(nodeData); 
			T.appendDataValue(name);
			T.appendDataValue(description);   
			T.appendDataValue(deviceData.flags); 
            T.appendDataValue(propertyStr);   

		return deviceData;
	}

	/**
	 * Creates a device and gives the owner of its node an owner permission.
	 * */
	public DeviceData transactionCreateOwnedDevice(int deviceType, NodeData nodeData, String name, 
			String description, boolean isAvailableOnline,
			boolean isCurrentlyOnline, boolean isDeviceShownAsMine,
			String propertyStr) {
		GrantTable grantManager = tableSetManager.getGrantManager();
		GrantPermissionManager grantPermissionManager = tableSetManager.getGrantPermissionManager();

		DeviceData deviceData = transactionCreateDevice(deviceType, nodeData, name, description,
				isAvailableOnline, isCurrentlyOnline, isDeviceShownAsMine, propertyStr);

		UserData driveOwnerData = nodeData.getOwnerData();

		// The grant is created after the device so it can refer to it. The node's owner gets
		// permission type 0.
		GrantData grantData = grantManager.transactionCreateGrant(deviceData, driveOwnerData);
		grantPermissionManager.transactionCreateGrantPermission(grantData, 0);

		
		return deviceData;
	}

	/**
	 * Creates an owned folder device with its location attribute set.
	 */
	public DeviceData transactionCreateOwnedFolder(NodeData nodeData, 
			String locationStr, String name, boolean isDeviceShownAsMine, 
			String description) {
		
		// The folder path is stored as the location attribute in a fresh attribute xml.
		String propertyStr = SimpleXML.setString("", "location", locationStr, null);
		
		UserData ownerData = nodeData.getOwnerData();
		UserData currentUserData = TableSetManager.getRootUserData(nodeData.getTableSetManager()); // = logged in user

		DeviceData folderDeviceData = transactionCreateOwnedDevice(DeviceManager.DEVICE_TYPE_FOLDER, 
				nodeData, name, description, true, true, isDeviceShownAsMine, propertyStr);
	
		// Users are compared by reference. When the logged-in user is not the node's owner, that
		// user also gets a grant with permission type 1 on the new folder.
		if(currentUserData != ownerData){ // only in this case do we have to give any user a grant
			GrantTable grantManager = tableSetManager.getGrantManager();
			GrantPermissionManager grantPermissionManager = tableSetManager.getGrantPermissionManager();

			GrantData grantData = grantManager.transactionCreateGrant(folderDeviceData, currentUserData);
			grantPermissionManager.transactionCreateGrantPermission(grantData, 1);
		}
		return folderDeviceData;
	}
	

	
	/**@return a vector of DeviceData with the specified nodeData
	 */
	public Vector find(NodeData nodeData) {
		Vector result = new Vector(10,10);
		
		for (int i=0; i< instanceVector.size(); i++) {
			DeviceData deviceData = (DeviceData) instanceVector.elementAt(i);

			if (deviceData.getNodeData() == nodeData) {
				result.add(deviceData);
			}
		}
		return result;	
	}
	
	/**This function finds all devices with admin access of the specified userData.
	 * This function return a DeviceData Vector. Devices on group nodes are excluded.
	 */
	public Vector findAdminDevices(UserData userData) {
		Vector result = new Vector(10,10);
		
		GrantPermissionManager grantPermissionManager = tableSetManager.getGrantPermissionManager();
		Vector grantPermissions = grantPermissionManager.findAllInstances();
		for (int i=0; i<grantPermissions.size(); i++) {
			GrantPermissionData grantPermission = (GrantPermissionData) grantPermissions.elementAt(i);
			if (PermissionUtil.isAdminTypePermission(grantPermission)) {
				// I have admin access in this one! Let's see if this is mine
				if (grantPermission.getGrantData().getUserData() == userData) {
					// get the device and add if not repeated
					DeviceData deviceData = grantPermission.getGrantData().getDeviceData();
					if(!deviceData.getNodeData().isGroupNode()){ // don't return group names
						// A device reached through several admin permissions is added only once.
						if (!result.contains(deviceData))
							result.addElement(deviceData);
					}
				}
			}
		}
		return result;
	}
	
	/**@return a vector of DeviceData with the specified nodeDatas
	 */
	public Vector find(Vector nodeDatas) {
		Vector result = new Vector(10,10);
		
		for (int i=0; i< instanceVector.size(); i++) {
			DeviceData deviceData = (DeviceData) instanceVector.elementAt(i);

			if (nodeDatas.contains(deviceData.getNodeData())) {
				result.add(deviceData);
			}
		}
		return result;	
	}

	/**
	 * Parameters are read in a fixed order, and currentIndex is returned just past the last one
	 * used. When the first flag is false, only that one parameter is consumed. The seven arrays
	 * are parallel, and the length of instanceIDs sets the count. Example: a changed message read
	 * from index 5 returns 13.
	 */
	public int processChanges( lorlelin.service.b.Message message, int currentIndex) {
		boolean isChanged = message.getParameterBoolean(currentIndex++);

		if(!isChanged){
			// nothing changed
			return currentIndex;
		}
		
		int[] instanceIDs = message.getParameterIntArray(currentIndex++);

		int[] deviceTypes = message.getParameterIntArray(currentIndex++);
		
		int[] nodeIDs = message.getParameterIntArray(currentIndex++);
		
		String[] names = message.getParameterStringArray(currentIndex++);
		
		String[] descriptions = message.getParameterStringArray(currentIndex++);
		
		int[] flagsArray = message.getParameterIntArray(currentIndex++);
	
		String[] propertiesArray = message.getParameterStringArray(currentIndex++);
	

		int size = instanceIDs.length;
		for (int i=0; i<size; i++) {
			int instanceID = instanceIDs[i];
			int deviceType = deviceTypes[i];
			int nodeID = nodeIDs[i];
			String name = names[i];
			String description = descriptions[i];
			int flags = flagsArray[i];
			String properties = propertiesArray[i];
			
			DeviceData instance = findOrCreateDevice(instanceID);
			// Marks the instance as present in the latest data.
			instance.isOldData = false;
			instance.deviceType=deviceType;
			// The node may not be loaded yet, so it is looked up or created by ID.
			instance.nodeData = tableSetManager.getNodeManager().findOrCreateNode(nodeID);
			instance.name = name;
			instance.description = description;
			instance.flags = flags;
			instance.attributesXml = properties;
		}	
		return currentIndex;
	}
			
	
	/**
	 * @return Vector of folder DeviceData located within the specified drive
	 */
	public static Vector getFoldersWithinDrive(DeviceData driveDeviceData) {
		Vector folders = new Vector(10, 10);
	
		// Only the table set the drive belongs to is searched.
		TableSetManager tableSetManager = driveDeviceData.getTableSetManager();
		DeviceManager deviceManager = tableSetManager.getDeviceManager();

		Vector allDevices = deviceManager.findAllInstances();
		
		for (int i=0; i<allDevices.size(); i++) {
			DeviceData deviceData = (DeviceData) allDevices.elementAt(i);
			if (deviceData.getDeviceType() == DeviceManager.DEVICE_TYPE_FOLDER) {
				// see if the current folder is in the current drive
				if (isFolderWithinDrive(deviceData, driveDeviceData)) {
					folders.addElement(deviceData);
				}
			}
		}
		
		return folders;
	}


	/**
	 * Accepts NULL driveData param
	 */
	public static boolean isFolderWithinDrive(DeviceData folderData, DeviceData driveData) {
		
		if(folderData == null) return false;
		if(driveData == null) return false;
		
		if (folderData.getDeviceType() != DeviceManager.DEVICE_TYPE_FOLDER) return false;
		if (driveData.getDeviceType() != DeviceManager.DEVICE_TYPE_DRIVE) return false;
		
		// Folder and drive must be on the same NodeData object.
		if (driveData.getNodeData() != folderData.getNodeData()) return false;
		
		String driveLocationStr = driveData.getLocationStr();
		String folderLocationStr = folderData.getLocationStr();
		
		return isSubdirectory(folderLocationStr, driveLocationStr);
	}

	/**
	 * @return the drive on the folder's node that contains the folder, or null
	 */
	public static DeviceData getDriveFromFolder(DeviceData folderDeviceData) {
		String folderLocationStr = folderDeviceData.getLocationStr();
		NodeData nodeData = folderDeviceData.getNodeData();
		return getDriveFromFolder(folderLocationStr, nodeData);
	}
	/**
	 * Returns the first drive in list order whose location is a prefix of the folder path. A drive
	 * with an empty location matches any folder.
	 */
	public static DeviceData getDriveFromFolder(String folderLocationStr, NodeData nodeData) {
		DeviceManager deviceManager = nodeData.getTableSetManager().getDeviceManager();
		
		Vector deviceList = deviceManager.find(nodeData);
		for (int i=0; i<deviceList.size(); i++) {
			DeviceData deviceData = (DeviceData) deviceList.elementAt(i);
			if (deviceData.getDeviceType() == DeviceManager.DEVICE_TYPE_DRIVE) {
				String driveLocationStr = deviceData.getLocationStr();

				if (isSubdirectory(folderLocationStr, driveLocationStr)) {
					return deviceData;
				}
			}
		}
		return null;
	}


	/**
	 * returns true if subDirStr and dirStr are equal or if dirStr is a prefix
	 * of subDirStr, ignoring case. "/" and "\" are treated alike.
	 * Calling with two equal paths will cause this to return true
	 * Calling with dirStr empty will cause this to return true;
	  */
	public static boolean isSubdirectory(String subDirStr, String dirStr) {
		if (subDirStr == null || dirStr == null) return false;
		
		int dirLen = dirStr.length();
		int subDirLen = subDirStr.length();
		
		// A path shorter than the directory cannot lie within it.
		if(subDirLen < dirLen) return false;
		
		// Only the prefix as long as dirStr is compared. Replacing "/" with "\" keeps the length,
		// so truncating first is fine. Example: "C:/Data/Photos" against "c:\data" compares
		// "C:\Data" with "c:\data" and returns true.
		subDirStr = subDirStr.substring(0, dirLen);
		
		subDirStr = StringFunctions.replaceAll(subDirStr, "/", "\\");
		dirStr = StringFunctions.replaceAll(dirStr, "/", "\\");
		
		return subDirStr.equalsIgnoreCase(dirStr);
	}
	
	
	// instances managed here are DeviceData
	public DataInstance getNewInstance(){
		return (new DeviceData());
	}
	
	public void displayDataReport() {
		int size = instanceVector.size();

		String[] columnTitles = {"ID", "DeviceType", "NodeID", "Name", "Description", "Flags", "Properties"};
				
		// Seven cells per row, in the order of columnTitles.
		String[][] cells = new String[size][7]; 
		for (int i=0; i<size; i++) {
			DeviceData instance = (DeviceData) instanceVector.elementAt(i);
			
			cells[i][0] = getFormattedReference(instance);
			cells[i][1] = ""+instance.getDeviceType();
			cells[i][2] = getFormattedReference(instance.getNodeData());
			cells[i][3] = instance.getName();
			cells[i][4] = instance.getDescription();
			cells[i][5] = ""+instance.getFlags();
			cells[i][6] = instance.getProperties();
		}	
		displayAlignedData("DEVICE DATA", columnTitles, cells);
	}
	

	public static DeviceData getUserDeviceData(int deviceID) {
		TableSetManager userItemTableSetManager = TableSetManager.getUserTableSetManager();	
		// Returns null when there is no user table set manager.
		if (userItemTableSetManager == null) return null;
		return userItemTableSetManager.getDeviceManager().findDevice(deviceID);
	}
}
