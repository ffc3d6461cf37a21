/*
 * Keeps the cached user records for a table set and fills them from three paths: temporary
 * placeholders, locally created invitations, and server change messages read column by column.
 * Every path goes through findOrCreate, so a record that already has the same instance ID is
 * reused rather than added twice. An invitation both fills a local record and appends an insert to
 * the client transaction, while processChanges only overwrites cached fields and clears the
 * temporary and uncommitted-invitation marks. The rest sorts users by full name, prints a report
 * table and finds devices one user shares with another.
 */
package lorlelin.webTop.client.databaseObject;

import java.util.Vector;

/**
 * Holds the user records (UserData) and turns server change notes and local invitations into them.
 */
public class UserManager extends InstanceManager
{
	public UserData findUser(int instanceID)
	{
		return (UserData)find(instanceID);
	}
	
	public UserData findOrCreateUser(int instanceID)
	{
		return (UserData)findOrCreate(instanceID, tableSetManager);
	}

	/**
	 * An existing record is returned unchanged even if the given names differ; for a new one, null
	 * first and last names become empty strings while email and username are stored as given.
	 */
	public UserData createTemporaryUser(int instanceID, String firstName, String lastName, String email, String username)
	{
		// Return the existing user if there is one
		UserData existingUserData = findUser(instanceID);
		if (existingUserData != null)
			return existingUserData;
		
		// Create the new user
		if (firstName == null)
			firstName = "";
		if (lastName == null)
			lastName = "";
		UserData userData = findOrCreateUser(instanceID);
		userData.firstName = firstName;
		userData.lastName = lastName;
		userData.email = email;
		userData.username = username;
		userData.isTempororary = true;
		return userData;
	}

	public UserData createInvitedUser(String emailAddress, String emailSubject, String invitationMessage, DeviceData deviceData)
	{
		return createInvitedUser(emailAddress, emailSubject, invitationMessage, "", "", deviceData);
	}

	public UserData createInvitedUser(String emailAddress, String emailSubject, String invitationMessage, String firstName, String lastName, DeviceData deviceData)
	{
		// Use the client's temporary ID and inviter user
		lorlelin.webTop.client.Transaction transaction = tableSetManager.getClientTransaction();
		// The record is keyed by a temporary ID and stays marked as an uncommitted invitation
		// until processChanges updates a record with that ID.
		int tempUserItemID = TableSetManager.getTemporaryID();
		
		// Set the source data that will be sent to the server
		UserData invitedUser = findOrCreateUser(tempUserItemID);
		invitedUser.email = emailAddress;
		invitedUser.invitationMessage = invitationMessage;
		invitedUser.firstName = firstName;
		invitedUser.lastName = lastName;
		invitedUser.username = "INVITEE";
		invitedUser.isUncommitedInvitation = true;
		invitedUser.parentUserItemID = TableSetManager.getRootUserItemID();
		
		// Server data elements (not stored in the local data)
		UserData loggedInUser = TableSetManager.getRootUserData();

		// Use the Invitee parameters to populate the database
		transaction.appendInsert(DatabaseConstants.TABLE_USER, tempUserItemID);
		// These values form the body of the insert in a fixed order (email, message, first name,
		// last name, inviter ID, device ID, message again, subject), so adding or reordering one
		// shifts every later field.
		transaction.appendDataValue(invitedUser.email);
		transaction.appendDataValue(invitedUser.invitationMessage);
		transaction.appendDataValue(invitedUser.firstName);
		transaction.appendDataValue(invitedUser.lastName);
		transaction.appendDataValue(loggedInUser.getInstanceID());
		// With no device, -2 is sent in the device ID's place.
		transaction.appendDataValue((deviceData != null) ? deviceData.getInstanceID() : -2);
		transaction.appendDataValue(invitationMessage);
		transaction.appendDataValue(emailSubject);
		
		// Return the invited user
		return invitedUser;
	}

	/**
	 * Linear scan with a case-insensitive match that returns the first hit, or null when none
	 * matches; a null argument matches nothing.
	 */
	public UserData find(String username)
	{
		for (int i=0; i < instanceVector.size(); i++)
		{
			UserData instance = (UserData)instanceVector.elementAt(i);
			if (instance.getUsername().equalsIgnoreCase(username))
				return instance;
		}
		return null;
	}

	
	/**
	 * Reads parameters from indexStart onward and returns the index just past what it consumed, so
	 * the caller can read the next table's section from there. If the first flag is false only one
	 * parameter is used: indexStart 3 returns 4. Otherwise fifteen are used: indexStart 3 returns
	 * 18.
	 */
	public int processChanges(lorlelin.service.b.Message note, int indexStart)
	{
		int indexNext = indexStart;
		
		// Stop if nothing changed
		boolean isChanged = note.getParameterBoolean(indexNext++);
		if (!isChanged)
			return indexNext;

		// Get the arrays for all properties
		int[] instanceIDs = note.getParameterIntArray(indexNext++);
		// The fourteen arrays are read in this exact order and treated as parallel columns; the
		// loop runs over instanceIDs.length, so a shorter array throws out of bounds.
		String[] usernames = note.getParameterStringArray(indexNext++);
		int[] versionNumbers = note.getParameterIntArray(indexNext++);
		int[] canIDs = note.getParameterIntArray(indexNext++);
		int[] connectionIDs = note.getParameterIntArray(indexNext++);
		String[] firstNames = note.getParameterStringArray(indexNext++);
		String[] lastNames = note.getParameterStringArray(indexNext++);
		String[] emails = note.getParameterStringArray(indexNext++);
		String[] csNames = note.getParameterStringArray(indexNext++);
		int[] ports = note.getParameterIntArray(indexNext++);
		int[] authCodes = note.getParameterIntArray(indexNext++);
		int[] keyIDs = note.getParameterIntArray(indexNext++);
		String[] attributesXmls = note.getParameterStringArray(indexNext++);
		int[] statuses = note.getParameterIntArray(indexNext++);
		
		// For all users
		int size = instanceIDs.length;
		for (int i=0; i < size; i++)
		{
			// Get the properties
			int instanceID = instanceIDs[i];
			String username = usernames[i];
			int versionNumber = versionNumbers[i];
			int canID = canIDs[i];
			int connectionID = connectionIDs[i];
			String firstName = firstNames[i];
			String lastName = lastNames[i];
			String email = emails[i];
			String csName = csNames[i];
			int port = ports[i];
			int authCode = authCodes[i];
			int keyID = keyIDs[i];
			String attributesXml = attributesXmls[i];
			int status = statuses[i];
			
			// Find or create the user
			UserData instance = findOrCreateUser(instanceID);
			
			// Set the properties

			// Cached attributes
			instance.isOldData = false;
			instance.username = username;
			instance.versionNumber = versionNumber;
			instance.canID = canID;
			instance.connectionID = connectionID;
			instance.firstName = firstName;
			instance.lastName = lastName;
			instance.email = email;
			instance.csName = csName;
			instance.port = port;
			instance.authCode = authCode;
			instance.keyID = keyID;
			instance.attributesXml = attributesXml;
			instance.status = status;
			
			// Temporary attributes
			instance.isTempororary = false;
			instance.isUncommitedInvitation = false;
		}
		return indexNext;
	}

	
	public DataInstance getNewInstance()
	{
		return new UserData();
	}
	
	public static void sortByFullName(Vector userDataVector, boolean isAscending)
	{
		int size = userDataVector.size();
		// The names are collected at the same indices as the users, so the sort can keep each name
		// tied to its user.
		lorlelin.util.b.StringVector sortByData = new lorlelin.util.b.StringVector(size, 10);
		for (int i=0; i < userDataVector.size(); i++)
		{
			UserData userData = (UserData)userDataVector.elementAt(i);
			sortByData.add(userData.getFullName());
		}
		InstanceManager.sortVectorByStrings(userDataVector, sortByData, isAscending);
	}
	
	public void displayDataReport()
	{
		int size = instanceVector.size();
		
		// Setup the column headings
		String[] columnTitles = {"ID", "Username", "Version", "First", "Last", "Email", "CanID",
		        "KeyID", "CSName", "CSPort", "ConnectionID", "AuthCode", "Attributes", "Status"};
		
		// Place all the table data into the array
		String[][] cells = new String[size][14];
		
		for (int i=0; i < size; i++)
		{
			// Get the properties
			UserData instance = (UserData)instanceVector.elementAt(i);
			cells[i][0] = getFormattedReference(instance);
			cells[i][1] = instance.getUsername();
			cells[i][2] = ""+instance.versionNumber;
			cells[i][3] = instance.getFirstName();
			cells[i][4] = instance.getLastName();
			cells[i][5] = instance.getEmail();
			cells[i][6] = ""+instance.getCanID();
			cells[i][7] = ""+instance.getKeyID();
			cells[i][8] = instance.getConnectionServerName();
			cells[i][9] = ""+instance.getPort();
			cells[i][10] = ""+instance.getConnectionID();
			cells[i][11] = ""+instance.getAuthCode();
			cells[i][12] = ""+instance.getAttributesXml();
			cells[i][13] = ""+instance.getStatus();
		}

		// Display the list
		this.displayAlignedData("USER DATA", columnTitles, cells);
	}

	
	public Vector getAllDevicesUserBSharesWithUserA(UserData userA, UserData userB)
	{
		Vector sharedResources = new Vector(0, 1);
		
		// Devices are checked one by one; owner identity is compared by key ID rather than by
		// record equality, and devices on group nodes are skipped even when their owner matches.
		Vector allDevicesSharedWithA = userA.getAllDevicesSharedWithThisUserExcludingThisUsersResources();
		for (int i=0; i < allDevicesSharedWithA.size(); i++)
		{
			// If this device is one owned by userB, then include it
			DeviceData deviceData = (DeviceData)allDevicesSharedWithA.elementAt(i);
			NodeData nodeData = deviceData.getNodeData();

			// Ignore group nodes
			if (nodeData.isGroupNode())
				continue;
			
			// Include this if it's a device owned by B
			if (nodeData.getOwnerData().getKeyID() == userB.getKeyID())
				sharedResources.add(deviceData);
		}
		return sharedResources;
	}
}
