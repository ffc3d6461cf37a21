package lorlelin.webTop.client.databaseObject;

import java.util.Vector;

/**
 * This class is for objects representing a group. Each group is backed
 * by a DeviceData; group membership is stored as a grant permission
 * of type 80 on that device.
 */
public class GroupData extends DataInstance {
	private DeviceData deviceData;

  	public String getName() {
  		return deviceData.getName();
  	}

	public String getDescription() {
		return deviceData.getDescription();
	}


	public int getFlags() {
		return deviceData.getFlags();
	}
	
	public String getAttributesXml() {
		return deviceData.getProperties();
	}
	
    /**
     * Returns the GroupData already attached to the device, if any. Otherwise the constructor
     * attaches a new one, so a device never has more than one.
     */
    static GroupData findOrCreateGroupData(DeviceData gDeviceData) {
	    		if(gDeviceData.groupData != null) return gDeviceData.groupData;
	    	
	    		return new GroupData(gDeviceData);
    }
    
    private GroupData(DeviceData gDeviceData) {
    	deviceData = gDeviceData;
    	// findOrCreateGroupData checks this back reference.
    	gDeviceData.groupData = this;
    }
	
    /** @return true if transactions are successful */ 
	public boolean transactionAddGroupMembers(Vector userDatas) {
		// Starts as true, so an empty vector counts as success.
		boolean success = true;
		for(int i=0; i<userDatas.size(); i++){
			UserData user = (UserData) userDatas.elementAt(i);
			success &= transactionAddGroupMember(user);  // every member is added even after a failure
		}
		return success;
	}

	/**
	 * Creates a grant for this member (if needed) then gives the group
     * membership permission. If the member already has that permission
     * this function does nothing.
	 * 
	 * @return true if transactions are successful
	 */
	public boolean transactionAddGroupMember(UserData userData) {
		TableSetManager tsm = userData.getTableSetManager();
		GrantTable grantManager = tsm.getGrantManager();
		GrantPermissionManager grantPermissionManager = tsm.getGrantPermissionManager();

		if(isGroupMember(userData)) return true;  // if this guy is already on then we are all done and success.
		
		
		// An existing grant, for instance one with other permissions, is reused so the user keeps
		// a single grant on the group device.
		GrantData grantData = grantManager.find(userData, deviceData); // can be null 
		if(grantData == null) {// no grant found
			grantData = grantManager.transactionCreateGrant(deviceData, userData);
			if(grantData == null) return false; // failure creating the grant 
		}
		
		// now the grant exists. Now we need to give it the group membership permission
		GrantPermissionData grantPermissionData = grantPermissionManager.transactionCreateGrantPermission(grantData, 80);
		return (grantPermissionData != null);
	}

	/**
	 * Removes the group membership permission. If no grant exists
     * this function does nothing. If the permission being
     * deleted is the only permission for the found grant, then this grant is
     * also deleted.
	 * 
	 * @return true if transactions are successful
	 */
	public boolean transactionRemoveGroupMember(UserData userData) {
		TableSetManager tsm = userData.getTableSetManager();
		GrantTable grantManager = tsm.getGrantManager();
		GrantPermissionManager grantPermissionManager = tsm.getGrantPermissionManager();

		// Removing a user who is not a member counts as success.
		if(!isGroupMember(userData)) return true;  // if this guy is already off then we are all done and success.
		
		
		GrantData grantData = grantManager.find(userData, deviceData); // can be null 
		if(grantData == null) return true;  // no grant found -- no grant to delete
		/*
		 * Once we have found the grant the next step is to delete
		 * the group membership permission for that grant.
		 */
		GrantPermissionData grantPermissionData = grantPermissionManager.find(grantData, 80);
		if(grantPermissionData == null) return false; // membership permission not found
		
		grantPermissionData.delete();
		
		if(grantData.getGrantPermissions().size() == 0) // if there are no permissions left
			grantData.delete();											 // then get rid of the grant
		return true;
	}

	/**Returns userdata with the group membership permission for group deviceData
	 * @return Vector of UserData
	 */
	public Vector getGroupMembers() {
		TableSetManager tableSetManager = deviceData.getTableSetManager();
		GrantPermissionManager grantPermissionManger = tableSetManager.getGrantPermissionManager();
		
		Vector grants = deviceData.getGrants();
		// The capacity is the grant count, which is an upper bound on the number of members.
		Vector members = new Vector(grants.size());
		
		for(int i=0; i< grants.size(); i++){
			GrantData grantData = (GrantData) grants.elementAt(i);
			GrantPermissionData grantPermissionData = grantPermissionManger.find(grantData, 80);
			if(grantPermissionData != null)
				members.addElement(grantData.getUserData());				
		}
		return members;
	}

	private GrantPermissionData getMembershipGrantPermission(UserData userData){
		TableSetManager tableSetManager = userData.getTableSetManager();
		
		GrantData grantData = tableSetManager.getGrantManager().find(userData, deviceData);
		return tableSetManager.getGrantPermissionManager().find(grantData, 80);
	}
	
	/**
	 * A user is a member when their grant on the group device has a type-80 permission.
	 */
	public boolean isGroupMember(UserData userData) {
		GrantPermissionData grantPermissionData = getMembershipGrantPermission(userData);
		return (grantPermissionData != null);
	}


}
