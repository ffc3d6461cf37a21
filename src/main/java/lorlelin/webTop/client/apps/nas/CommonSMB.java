/*
 * Derives the SMB username, password, share name and NAS device prefix used to reach a user's NAS
 * shares from the user record. A configured forcedPassword property overrides both the username
 * and the password. Otherwise the username comes from the account name and the password from an
 * MD5 hash of the name and user item id. main reads a property file named by its first argument
 * and prints the resulting pair.
 */
package lorlelin.webTop.client.apps.nas;

import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.util.List;

import lorlelin.communication.security.fastMD5.MD5;
import lorlelin.util.PropertyFile;
import lorlelin.webTop.client.apps.nas.a.NASDeviceRegistrationLogic;
import lorlelin.webTop.client.PropertyInterfaceHolder;

// contains common SMB functions

public class CommonSMB
{
	// prefix for the generated SMB usernames
	private static final String usernamePrefix = "priritia-";
	
	public static final int MAX_PASSWORD_LENGTH = 16;
	
	public static String getSMBUsername(String priritiaUsername)
	{
		// if a forced password is configured, the username is root
		try {
			// Any exception while reading the property is swallowed and the generated name is
			// used, e.g. "Alice" becomes "priritia-alice".
			if(getForcedPassword() != null)
				return "root";
		}
		catch (Exception e) { }
	
		return usernamePrefix + priritiaUsername.toLowerCase();
	}
	
	// count the number of NAS devices for this user
	public static int getNASDeviceCount(UserItem userData)
	{
		int nasCount = 0;
		
		 // Get the list of nodes
		List nodes = userData.getNodes();
		
		for(int i=0; i<nodes.size(); i++)
		{
			NodeItem nodeData = (NodeItem) nodes.get(i);
			
			if(nodeData.isNAS())
				nasCount++;
		}
		return nasCount;
	}
	
	public static String getSMBUsernameNASDevicePrefix(UserItem userData)
	{
		// Get the list of nodes
		List nodes = userData.getNodes();
		
		for(int i=0; i<nodes.size(); i++)
		{
			NodeItem nodeData = (NodeItem) nodes.get(i);
			
			if(nodeData.isNAS())
			{
				String nodeName = nodeData.getNodeName();
				
				if (NASDeviceRegistrationLogic.doesHostnameContainIllegalCharacters(nodeName))
					nodeName = NASDeviceRegistrationLogic.getHostnameWithoutIllegalCharacters(nodeName);
				
				// Only the first NAS node counts; a node named "nas1" gives "NAS1\" once illegal
				// characters are removed, and a user without a NAS node gets an empty string.
				return nodeName.toUpperCase()+"\\";
			}
		}
		
		return "";
	}
	
	public static String getSMBUsername(UserItem userData)
	{
		return getSMBUsername(userData.getUserName());
	}
	
	public static String getForcedPassword()
	{
		lorlelin.webTop.client.PropertyInterface pi = PropertyInterfaceHolder.getPropertyInterface();
		return pi.getStringValue("forcedPassword", null);
	}
	
	public static String getSMBPassword(UserItem userData)
	{
		// a forced password, if configured, is used as is
		try {
			if(getForcedPassword() != null)
				return getForcedPassword();
		}
		catch (Exception e) { }
	
		try {
			// the password is the first 16 characters
			// of the hex version of the MD5 hash of the username
			// concatenated with the userItemID.
			String dataStr = userData.getUserName() + userData.getUserItemId();
			// Example: name "BOB" with id 42 hashes the bytes of "BOB42", so the result depends on
			// the exact case of the name; main uppercases it before calling.
			byte[] data = dataStr.getBytes("UTF-8");

			// compute the MD5
			MD5 test = new MD5();
		    test.Update(data, 0, data.length);
		    byte[] md5Data = test.Final();
		    
		    // convert it to hex
		    String hexStr = PropertyFile.getHexStringFromData(md5Data);
		    
		    // At most MAX_PASSWORD_LENGTH characters are kept; any failure while hashing or
		    // encoding is printed and the method returns null.
		    if(hexStr.length() > CommonSMB.MAX_PASSWORD_LENGTH)
		    	hexStr = hexStr.substring(0,CommonSMB.MAX_PASSWORD_LENGTH);
		    
		    return hexStr;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static String getSMBShareName(GrantItem grantData)
	{
		// Grant id 7 gives the share name "ID7".
		return "ID" + grantData.getGrantItemId();
	}
	
	public static void main(String args[])
	{
		// load property file
		PropertyFile propertyFile = null;
		try {
			propertyFile = new PropertyFile(args[0]);
		}
		catch (Exception e) {
			System.out.println("could not load property file");
		}
		
		// The encrypted id is preferred; the plain userItemID key is read only when that lookup
		// yields -1.
		int userItemID = propertyFile.getDecryptedIntValue("encryptedUserItemID", -1);
		if (userItemID == -1) {
			// if we don't have an encrypted userItemID available,
			// get the cleartext version.
			userItemID = propertyFile.getIntValue("userItemID", -1);
		}
		if (userItemID == -1) { System.out.println("ERROR: could not find encryptedUserItemID"); }
		
		String username = propertyFile.getStringValue("username", null);
		if (username == null) { System.out.println("ERROR: could not find username"); }
		
		username = username.toUpperCase();
		
		UserItem userData = new UserItem();
		userData.setUserName(username);
		userData.setUserItemId(new Long(userItemID));
		
		String password = CommonSMB.getSMBPassword(userData);
		String smbUsername = CommonSMB.getSMBUsername(userData);
		
		System.out.println("Username: \"" + smbUsername + "\"   Password: \"" + password + "\"");
		
	}
}
