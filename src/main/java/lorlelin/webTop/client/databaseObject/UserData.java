/*
 * Holds one user's database fields and builds views of that user's nodes, devices and grants by
 * asking the managers reached through tableSetManager. The attribute setters and
 * setUsedProductBefore change the local field and also append an update with one data value to the
 * client transaction. The sharing queries go from the user's grants, or from the nodes the user
 * owns, to devices through the device manager, then back to grants or users through the grant
 * manager. getFullName depends on a static last-name-first switch shared by every instance.
 */
package lorlelin.webTop.client.databaseObject;

import java.util.Vector;

import lorlelin.webTop.parser.SimpleXML;

/**A UserData object represents a user.   
  */
public class UserData extends DataInstance {
	
	/**Username that marks an invited user
	 */
	public static final String TEMP_INVITEE_DB_USERNAME = "INVITEE";
	
	protected int versionNumber, status, canID;	
	protected String username, firstName, lastName,  email, attributesXml, csName;
	protected int connectionID;
	protected int port, authCode;
	protected int keyID;  // The unique ID (KeyID in the database) of this user.
	protected String invitationMessage;  // message sent to a new member
	protected int parentUserItemID;

	protected boolean isTempororary=false;
	protected boolean isUncommitedInvitation = false;

	/**Sets the instance ID of this UserData*/
	public void setUserID(int itemID) {
		instanceID=itemID;
	}

	public void setInfo(int itemID, String username) {
		instanceID=itemID;
		this.username = username;
	}
	
	public String getUsername() {
		return username;
	}
		
	public int getCanID() {
		return canID;
	}
	
	public int getConnectionID() {
		return connectionID;
	}
	
	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}
	
	/**
	 * Returns -1 for every user; no field feeds it.
	 */
	public int getRestrictionType() {
		return -1;
	}
		
	public boolean getIsTemporary() {
		return isTempororary;
	}
	
	
	public boolean getIsUncommitedInvitation() {
		return isUncommitedInvitation;
	}
	
	/**Quote is stored in attributes.<br>Example of Quote: "Lord Byron"; "Alexander Pope"
	 */
	public static final String ATTRIBUTE_QUOTE = "QUOTE";
    /**
     * The quote is stored in the attributes XML under the key QUOTE. The setter rewrites the whole
     * XML string through setAttributesXml, so a quote change is also recorded in the client
     * transaction.
     */
    public String getQuoteAttribute() {
        return SimpleXML.getString(getAttributesXml(), ATTRIBUTE_QUOTE, null);
    }
    public void setQuoteAttribute(String newQuoteStr) {
        setAttributesXml(SimpleXML.setString(getAttributesXml(), ATTRIBUTE_QUOTE, newQuoteStr, null));
    }
    

	public static final String ATTRIBUTE_ICON_ID = "ICONID";
    /**
     * Works like the quote pair but uses the int helpers under the key ICONID.
     */
    public int getIconIDAttribute() {
        return SimpleXML.getInt(getAttributesXml(), ATTRIBUTE_ICON_ID, null);
    }
    public void setIconIDAttribute(int newIconID) {
        setAttributesXml(SimpleXML.setInt(getAttributesXml(), ATTRIBUTE_ICON_ID, newIconID, null));
    }
    /**
     * A set 0x40000 bit means the user has never used the product, so the result is its inverse.
     * For example, status 0x40200 gives false and 0x200 gives true.
     */
    public boolean hasUsedProductBefore(){
    	return (this.status & 0x40000)==0;  // 0x40000: has never used the product
    }
    /**
     * Sets or clears the "has never used the product" status flag and
     * records the update in the client transaction.
     */
    public void setUsedProductBefore(boolean usedProductBefore){
		// Only bit 0x40000 is touched, so other bits such as STATUS_EMAILVERIFIED are kept. For
		// example, clearing turns 0x40200 into 0x200.
		if (usedProductBefore)
			this.status &= ~0x40000;
		else
			this.status |= 0x40000;
		lorlelin.webTop.client.Transaction T = tableSetManager.getClientTransaction();
		// Uses the byte array {1} where setAttributesXml uses {0}. Each update here is followed by
		// exactly one data value, the new status.
		T.appendUpdate(DatabaseConstants.TABLE_USER, this, new byte[] {1});
		T.appendDataValue(this.status);
    }
    
	/**Attribute xml contains key-value pair.<br><br>Example: 
	 * <br> &lt;XML KEY1=""string1" KEY2=""string2"&gt;&lt;/XML&gt;"
	 * <br>
	 * @see #ATTRIBUTE_QUOTE
	 */
	public void setAttributesXml(String newAttributesXmlStr) {
		// The update and its value are appended before the field is assigned, so the transaction
		// already holds the new string by the time getAttributesXml returns it.
		lorlelin.webTop.client.Transaction T = tableSetManager.getClientTransaction();
		T.appendUpdate(DatabaseConstants.TABLE_USER, this, new byte[] {0});
		T.appendDataValue(newAttributesXmlStr);
		attributesXml = newAttributesXmlStr;
	}
	/**See function setAttributesXml()
	 * @return attributes defined in attribute xml
	 * @see #setAttributesXml(String)
	 */
	public String getAttributesXml() {
		return attributesXml;
	}

	public int getStatus() {
		return status;
	}
	
	/**
	 * Builds a new UserStatus from the current status on each call, so later status changes are
	 * not reflected in earlier results.
	 */
	public UserStatus getUserStatus() {
		return new UserStatus(status);
	}
	
	public String getCsName() {
		return csName;
	}
	
	/**
	 * Static, so setIsLastNameFirst changes how getFullName formats every user, not just one.
	 */
	private static boolean isLastNameFirst = false;
	public static void setIsLastNameFirst(boolean isLastNameFirstValue) {
		isLastNameFirst = isLastNameFirstValue;
	}
	
	/**
	 * Compares the username with "INVITEE". getFullName checks for a null username before calling
	 * this.
	 */
	public boolean isInvitee() {
		return username.equals(TEMP_INVITEE_DB_USERNAME);
	}
	
	/**@return FullName of user. It takes into account the status of the user and isLastNameFirst
	 */
	public String getFullName() {
		// Cases are checked in order: a null username gives a UI string, an invitee gives the
		// email, and empty first and last names give the email. Otherwise the isLastNameFirst
		// switch decides, so first "A" and last "B" give "B, A" or "A B".
		if (username == null)
			return lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_NULL_USERNAME).toString();

		if (isInvitee())
			return email;
	
		if (firstName.length() == 0 && lastName.length() == 0)
			return email;

		if (isLastNameFirst)
			return (lastName + ", " + firstName);
		else
			return (firstName+" "+lastName);
	}	
	
	/**
	 * Appends the username in parentheses. For example, "A B" with username "ab" gives "A B (ab)".
	 */
	public String getLongName(){
		return getFullName()+" ("+username+")";
	}

	public String getEmail(){
		return email;
	}
	
	public static int STATUS_EMAILVERIFIED = 0x200;
	/**
	 * Tests bit 0x200 of status.
	 */
	public boolean isEmailVerified() {
		return (status & STATUS_EMAILVERIFIED) != 0;
	}
	
	public int getVersionNumber() {
		return versionNumber;
	}
	
	public String getConnectionServerName() {
		return csName;
	}
	
	public int getPort() {
		return port;
	}
	
	public int getAuthCode() {
		return authCode;
	}
	
	public Vector getNodes() {
		return tableSetManager.getNodeManager().find(this);
	}
	
	public Vector getDevices() {
		// Returns the devices on every node that the node manager finds for this user.
		return tableSetManager.getDeviceManager().find(getNodes());
	}
	
	public Vector getGrants() {	
		return tableSetManager.getGrantManager().find(this);
	}

	public int getNumberOfCamerasThisUserAdministers() {
		int cameraCount=0;
		DeviceManager deviceManager = tableSetManager.getDeviceManager();			
		// findAdminDevices lists each device once and skips devices on group nodes. A camera
		// reached through several admin grants therefore counts once.
		Vector devicesThatIAdminister = deviceManager.findAdminDevices(this);
		for (int i=0; i<devicesThatIAdminister.size(); i++) {
			DeviceData deviceData = (DeviceData) devicesThatIAdminister.elementAt(i);
			if (deviceData.deviceType == DeviceManager.DEVICE_TYPE_VIDEO)
				cameraCount++;
		}
		return cameraCount;
	}
	
	public int getNumberOfDesktopsThisUserAdministers() {
		int desktopCount=0;
		DeviceManager deviceManager = tableSetManager.getDeviceManager();			
		Vector devicesThatIAdminister = deviceManager.findAdminDevices(this);
		for (int i=0; i<devicesThatIAdminister.size(); i++) {
			DeviceData deviceData = (DeviceData) devicesThatIAdminister.elementAt(i);
			if (deviceData.deviceType == DeviceManager.DEVICE_TYPE_DESKTOP)
				desktopCount++;
		}
		return desktopCount;
	}

	/** 
	 * @return Vector of DeviceData
	 */
	public Vector getAllDevicesSharedWithThisUser() {
		Vector sharedResources = new Vector(0, 1);
		// findDeviceDataVector is called on a new GrantTable, not on tableSetManager's grant
		// manager. It is passed the grants already found through getGrants.
		GrantTable grantManager = new GrantTable();
		Vector allDevicesGrantedToThisUser = grantManager.findDeviceDataVector(getGrants());
		for (int i=0; i<allDevicesGrantedToThisUser.size(); i++) {			
			DeviceData deviceData = (DeviceData) allDevicesGrantedToThisUser.elementAt(i);		
			sharedResources.addElement(deviceData);
		}
		return sharedResources;
	}
	
	/** 
	 * @return Vector of DeviceData
	 */
	public Vector getAllDevicesSharedWithThisUserExcludingThisUsersResources() {
		Vector sharedResources = new Vector(0, 1);
		GrantTable grantManager = new GrantTable();
		Vector allDevicesGrantedToThisUser = grantManager.findDeviceDataVector(getGrants());
		for (int i=0; i<allDevicesGrantedToThisUser.size(); i++) {			
			DeviceData deviceData = (DeviceData) allDevicesGrantedToThisUser.elementAt(i);			
			// Compares owners by key ID, not by object identity, to drop devices on nodes this
			// user owns.
			if (deviceData.getNodeData().getOwnerData().getKeyID() != getKeyID())
				sharedResources.addElement(deviceData);
		}
		return sharedResources;
	}

	/** 
	 * @return UserData Vector
	 */
	public Vector getAllUsersSharingDevicesWithThisUser() {
		Vector allUsersSharingWithThisUser = new Vector(0, 1);
		GrantTable grantManager = new GrantTable();
		Vector allDevicesGrantedToThisUser = grantManager.findDeviceDataVector(getGrants());
		for (int i=0; i<allDevicesGrantedToThisUser.size(); i++) {			
			DeviceData deviceData = (DeviceData) allDevicesGrantedToThisUser.elementAt(i);
			UserData deviceOwnerData = deviceData.getNodeData().getOwnerData();			
			int deviceOwnerUserID = deviceOwnerData.getKeyID();
			int thisUsersID = getKeyID();
			// Owners are collected once each, checked by identity against the vector built so far.
			// Two shared devices from the same owner give one entry.
			if (deviceOwnerUserID != thisUsersID) {
				boolean userAlreadyInVector = false;
				for (int j=0; j<allUsersSharingWithThisUser.size(); j++) {
					if (deviceOwnerData == (UserData) allUsersSharingWithThisUser.elementAt(j))
						userAlreadyInVector = true;
				}
				if (!userAlreadyInVector)
					allUsersSharingWithThisUser.addElement(deviceOwnerData);				
			}
		}

		return allUsersSharingWithThisUser;
	}
	
	/** 
	 * @return Vector of UserData
	 */
	public Vector getAllUsersThisUserIsSharingWith() {		
		// Nodes lead to devices, devices to the grants on them, and grants to their users. The
		// result can include this user, which getAllGrantsThisUserHasGivenOut filters out.
		Vector allMyNodes = tableSetManager.getNodeManager().find(this);
		Vector allMyDevices = tableSetManager.getDeviceManager().find(allMyNodes);
		Vector allGrantsIveGiven = tableSetManager.getGrantManager().findFromDevices(allMyDevices);		
		return tableSetManager.getGrantManager().findUserDataVector(allGrantsIveGiven);
	}
	
	/** 
	 * @return Vector of UserData
	 */
	public Vector getAllUsersThisUserAdministers() {
		Vector allMyDevices = tableSetManager.getDeviceManager().findAdminDevices(this);
		Vector allGrantsIveGiven = tableSetManager.getGrantManager().findFromDevices(allMyDevices);		
		return tableSetManager.getGrantManager().findUserDataVector(allGrantsIveGiven);
	}
	
	/** Vector of GrantData
	 */
	public Vector getAllGrantsThisUserHasGivenOut() {
		Vector allGrantsGivenOut = new Vector(0, 1);
		// The same node, device and grant chain as getAllUsersThisUserIsSharingWith, reused below
		// to match grants to each recipient.
		Vector allGrantsIveGiven = tableSetManager.getGrantManager().findFromDevices(tableSetManager.getDeviceManager().find(tableSetManager.getNodeManager().find(this)));
		Vector allUsersIveGivenGrantsTo = getAllUsersThisUserIsSharingWith();		
		for (int i=0; i<allUsersIveGivenGrantsTo.size(); i++) {
			UserData userData = (UserData) allUsersIveGivenGrantsTo.elementAt(i);
			// Only grants on this user's devices are added for each of those users.
			if (userData != this) // do not include grants to this user
				for (int j=0; j<allGrantsIveGiven.size(); j++) {
					GrantData grantData = (GrantData) allGrantsIveGiven.elementAt(j);
					if (grantData.getUserData() == userData)
						allGrantsGivenOut.addElement(grantData);
				}
		}
		return allGrantsGivenOut;
	}
	
	/**@return Vector of GrantData
	 */
	public Vector getAllGrantsGivenToUserAThatIAdminister(UserData userA) {
		Vector results = new Vector(0, 1);		
		// Only grants on devices this user administers count. They are then filtered by identity
		// to those held by userA.
		Vector devicesThatIAdminister = tableSetManager.getDeviceManager().findAdminDevices(this);		
		Vector grantsThatIAdminister = tableSetManager.getGrantManager().findFromDevices(devicesThatIAdminister);		
	
		for (int i=0; i<grantsThatIAdminister.size(); i++) {			
			GrantData grantData = (GrantData) grantsThatIAdminister.elementAt(i);
			if (grantData.getUserData() == userA) {
				results.addElement(grantData);
			}
		}
		return results;
	}
	
	/** Unique key in database
	 * @return key ID of this UserData. 
	 */
	public int getKeyID() {
		return keyID;
	}
	

    public boolean equals(Object object) {
    		// Two UserData objects with the same instanceID are equal even when other fields
    		// differ. Vector.contains and indexOf rely on this, while several methods here compare
    		// with == instead.
    		if (!(object instanceof UserData)) return false;
    		
    		UserData other = (UserData) object;
    		
    		return (instanceID == other.instanceID);
    }

	public boolean ownsRootNode(){
		boolean ownsRootNode = false;
		// The value from getNodeID(-1L) is cast to int. The user owns the root node when any node
		// the node manager finds for this user has that instance ID.
		int rootNodeID = (int) lorlelin.webTop.client.apps.main.UserAppCommunicator.getSingleton().getNodeID(-1L);

		Vector myNodes = getTableSetManager().getNodeManager().find(this);
		for(int i=0; i< myNodes.size(); i++){
			NodeData nodeData = (NodeData) myNodes.elementAt(i);
			if(nodeData.getInstanceID() == rootNodeID ){ // i am the owner
				ownsRootNode = true;  
				break;
			}
		} 
		return ownsRootNode;
	}
}
