/*
 * Groups are stored as devices that sit under a per-user group management node, and each GroupData
 * is obtained by wrapping such a device through GroupData.findOrCreateGroupData. Lookup by
 * instance ID goes through the TableSetManager held in the field, which must be set first, while
 * creation and listing use the TableSetManager reached from the given UserData. Creating a group
 * adds a device, then a grant to the owner, then a grant permission on that grant. Listing and
 * creating both first find the user's group node and create it when absent.
 */
package lorlelin.webTop.client.databaseObject;

import java.util.Vector;

public class GroupManager
{
	public static final String DEFAULT_GROUP_NAME = "Main Group"; 
	public static final String DEFAULT_GROUP_DESCRIPTION = ""; 

	public static final String groupNodeName = "Virtual Group Node";
	
	/**
	 * Only findGroup reads this field, and it dereferences it, so setTableSetManager must be
	 * called before findGroup.
	 */
	TableSetManager tableSetManager; 

    public TableSetManager getTableSetManager()
    {
	    return tableSetManager;
    }

    public void setTableSetManager(TableSetManager tableSetManager)
    {
	    this.tableSetManager = tableSetManager;
    }

    public GroupData findGroup(int instanceID)
	{
		//since group is represented by a device
		DeviceData deviceData = tableSetManager.getDeviceManager().findDevice(instanceID);
		// An unknown instance ID yields null rather than an exception.
		if (deviceData == null) return null;
		
		return GroupData.findOrCreateGroupData(deviceData);
	}

	private GroupData transactionCreateGroup(UserData groupOwner)
	{
		// Uses the default name and an empty description; findDefaultGroup later recognises the
		// default group only by this name.
		return transactionCreateGroup(groupOwner, DEFAULT_GROUP_NAME, DEFAULT_GROUP_DESCRIPTION);
	}

	public GroupData transactionCreateGroup(UserData groupOwner, String name, String description)
	{
		//note this must be invoked within transaction.

		TableSetManager tsm = groupOwner.getTableSetManager();
		
		DeviceManager deviceManager = tsm.getDeviceManager();
		GrantTable grantManager = tsm.getGrantManager();
		GrantPermissionManager grantPermissionManager = tsm.getGrantPermissionManager();

		// The group node is created here if the owner has none, so the new device always gets a
		// parent node.
		NodeData groupManagementNode = findOrCreateGroupManagementNode(groupOwner);
			
		DeviceData deviceData = 
			deviceManager.transactionCreateDevice(
				//fake device type for group
				100,	
				groupManagementNode,
				name,
				description,
				true, //allow others to created subgroup
				true, //allow users to publish
				true, //allow others to link devices to the group
				"");	//no reseller code
				
		//creating grant data 
		GrantData grantData =
			grantManager.transactionCreateGrant(deviceData, groupOwner);            

		// Device, grant and permission are made in this order because each step takes the result
		// of the one before it.
		grantPermissionManager.transactionCreateGrantPermission(grantData,  0);
		
		return GroupData.findOrCreateGroupData(deviceData);	
	}

	private NodeData findOrCreateGroupManagementNode(UserData userData)
	{
		NodeTable nodeManager = userData.getTableSetManager().getNodeManager();
		// Null here means the user has no group node yet.
		NodeData nodeData = nodeManager.findGroupNode(userData);
		if (nodeData != null) return nodeData;
		
		return createGroupManagementNode(userData);
	}
	
	private NodeData createGroupManagementNode(UserData userData)
	{
		NodeTable nodeManager = userData.getTableSetManager().getNodeManager();
		return nodeManager.transactionCreateNode(
				userData, 
				groupNodeName,
				"", //no description
				256, 
				"");
	}

	/**
	 * A second call returns the group made by the first, since that group carries
	 * DEFAULT_GROUP_NAME and findDefaultGroup matches it.
	 */
	public GroupData findOrCreateDefaultGroup(UserData userData)
	{
		GroupData groupData = findDefaultGroup(userData);
		if (groupData != null)
		{
			System.out.println("Defualt group found: " + groupData.getInstanceID());
			return groupData;
		}
		
		groupData = transactionCreateGroup(userData);
		System.out.println("Defualt group created: " + groupData.getInstanceID());
		return groupData;
	}

	public GroupData findDefaultGroup(UserData userData)
	{
		// Goes through find, so even this lookup creates the group node when it is missing.
		Vector allGroups = find(userData);
		for (int i=0; i<allGroups.size(); i++)
		{
			GroupData groupData = (GroupData)allGroups.elementAt(i);
			// The first group whose name equals DEFAULT_GROUP_NAME exactly wins; the match is
			// case-sensitive.
			if (groupData.getName().equals(DEFAULT_GROUP_NAME))
				return groupData;
		}
		return null;		
	}

	public Vector find(UserData userData)
	{
		// Every device under the user's group node is treated as a group; a node with no devices
		// gives an empty Vector.
		NodeData groupNode = findOrCreateGroupManagementNode(userData);
		Vector devices = groupNode.getDevices();
		int size = devices.size();
		Vector groups = new Vector(size);
		for (int i=0; i<size; i++)
		{
			DeviceData deviceData = (DeviceData) devices.elementAt(i);
			groups.addElement(GroupData.findOrCreateGroupData(deviceData));			
		}
		return groups;
	}
}
