/*
 * Keeps the client-side table of grant records, each linking a UserData to a DeviceData with an
 * attributes string and an integer status. Grants enter the table in two ways.
 * transactionCreateGrant queues an insert on the client transaction and builds a local GrantData
 * under a temporary ID. processChanges reads server update messages and fills or refreshes records
 * by ID. The find methods scan the inherited instanceVector linearly; the node and owner queries
 * follow the grant to device to node to owner links. displayDataReport prints the same records as
 * an aligned text table.
 */
package lorlelin.webTop.client.databaseObject;

import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import lorlelin.service.b.Message;
import lorlelin.webTop.client.Transaction;

import java.util.Vector;

public class GrantTable extends InstanceManager
{
	public static final int NO_ID = -1;
	
	//*******************************
	// Public DataTable methods
	//*******************************
	
	public GrantData findGrant(int instanceID)
	{
		return (GrantData)find(instanceID);
	}
	
	public GrantData findOrCreateGrant(int instanceID)
	{
		return (GrantData)findOrCreate(instanceID, tableSetManager);
	}
	
	/**
	 * Creates a grant with empty attributes and status 2, through the same insert path as the
	 * public transactionCreateGrant.
	 */
	public GrantData transactionCreateUnapprovedGrant(DeviceData deviceData, UserData userData)
	{
		return transactionCreateGrant(deviceData, userData, "", 2);
	}
	
	/**
	 * Queues the insert of a new grant item on the server and creates the matching
	 * GrantData object in the local client table set under a temporary ID.
	 * The created GrantData object is returned.
	 */
	public GrantData transactionCreateGrant(DeviceData deviceData, UserData userData)
	{
		return transactionCreateGrant(deviceData, userData, "", 0);
	}

	/**
	 * The local GrantData is created under the same temporary ID that the queued insert carries,
	 * so both refer to one record, and it is filled at once so the client can use it before any
	 * server reply.
	 */
	private GrantData transactionCreateGrant(DeviceData deviceData, UserData userData, 
			String attributesXml, int status)
	{
		Transaction transaction = 
			tableSetManager.getClientTransaction();
		
		int grantItemID = TableSetManager.getTemporaryID();

		//this information is necessary for creating an instance with this ID on the server
		transaction.appendInsert(DatabaseConstants.TABLE_GRANT, grantItemID);
		transaction.appendDataValue(userData);
		transaction.appendDataValue(deviceData);
		transaction.appendDataValue(attributesXml);
		transaction.appendDataValue(status);
		
		GrantData grantData = findOrCreateGrant(grantItemID);
		grantData.userData = userData;
		grantData.deviceData = deviceData;
		grantData.attributesXml = attributesXml;
		grantData.status = status;
		
		return grantData;
	}
	
	/**
	 * Matches by reference (==), so only grants holding this exact UserData object are returned;
	 * when none match, the result is an empty Vector.
	 */
	public Vector find(UserData userData)
	{
		Vector result = new Vector(10, 10);
		
		for (int i=0; i < instanceVector.size(); i++)
		{
			GrantData grantData = (GrantData)instanceVector.elementAt(i);
			if  (grantData.getUserData() == userData)
				result.add(grantData);
		}

		return result;
	}
	
	public Vector find(DeviceData deviceData)
	{
		Vector result = new Vector(10, 10);
		
		for (int i=0; i < instanceVector.size(); i++)
		{
			GrantData grantData = (GrantData)instanceVector.elementAt(i);
			if  (grantData.getDeviceData() == deviceData)
				result.add(grantData);
		}

		return result;
	}
	
	/**
	 * Unlike the single-argument finds, this compares with equals. It returns only the first grant
	 * in table order that matches both user and device, or null if none does.
	 */
	public GrantData find(UserData userData, DeviceData deviceData)
	{
		for (int i=0; i < instanceVector.size(); i++)
		{
			GrantData grantData = (GrantData)instanceVector.elementAt(i);
			if  (grantData.getUserData().equals(userData) && 
					grantData.getDeviceData().equals(deviceData))
				return grantData;
		}

		return null;
	}
	
	/**
	 * Collects the distinct users of the given grants in first-seen order; indexOf compares with
	 * equals, so a user shared by three grants appears once.
	 */
	public Vector findUserDataVector(Vector grantDataVector)
	{
		Vector userDataVector = new Vector(10, 10);
		
		for (int i=0; i < grantDataVector.size(); i++)
		{
			GrantData grantData = (GrantData)grantDataVector.elementAt(i);
			UserData userData = grantData.getUserData();
			if (userDataVector.indexOf(userData) == -1)
				userDataVector.addElement(userData);
		}
		
		return userDataVector;
	}

	/**
	 * Vector.contains compares with equals, whereas findFromDevice below compares by reference.
	 */
	public Vector findFromDevices(Vector deviceDataVector)
	{
		Vector result = new Vector(10, 10);
		
		for (int i=0; i < instanceVector.size(); i++)
		{
			GrantData grantData = (GrantData)instanceVector.elementAt(i);
			DeviceData deviceData = grantData.getDeviceData();
			if (deviceDataVector.contains(deviceData))
				result.addElement(grantData);
		}
		
		return result;
	}

	public Vector findFromDevice(DeviceData deviceData)
	{
		Vector result = new Vector(10, 10);
		
		for (int i=0; i < instanceVector.size(); i++)
		{
			GrantData grantData = (GrantData)instanceVector.elementAt(i);
			if (deviceData == grantData.getDeviceData())
				result.addElement(grantData);
		}
		
		return result;
	}

	/**
	 * Goes from each grant to its device and then to that device's node, so every grant in the
	 * table needs a device with a node for this scan to complete.
	 */
	public Vector findFromNodes(Vector nodeDataVector)
	{
		Vector result = new Vector(10, 10);
		
		for (int i=0; i < instanceVector.size(); i++)
		{
			GrantData grantData = (GrantData)instanceVector.elementAt(i);
			NodeData nodeData = grantData.getDeviceData().getNodeData();
			if (nodeDataVector.contains(nodeData))
				result.addElement(grantData);
		}
		
		return result;
	}

	public Vector findFromNode(NodeData nodeData)
	{
		Vector result = new Vector(10, 10);
		
		for (int i=0; i < instanceVector.size(); i++)
		{
			GrantData grantData = (GrantData)instanceVector.elementAt(i);
			if (nodeData == grantData.getDeviceData().getNodeData())
				result.addElement(grantData);
		}
		
		return result;
	}

	/**
	 * Selects grants whose device's node is owned by one of the given users, following grant,
	 * device, node, owner for every record.
	 */
	public Vector findFromOwningUsers(Vector userDataVector)
	{
		Vector result = new Vector(10, 10);
		
		for (int i=0; i < instanceVector.size(); i++)
		{
			GrantData grantData = (GrantData)instanceVector.elementAt(i);
			UserData ownerData = grantData.getDeviceData().getNodeData().getOwnerData();
			if (userDataVector.contains(ownerData))
				result.addElement(grantData);
		}
		
		return result;
	}

	public Vector findFromOwningUser(UserData userData)
	{
		Vector result = new Vector(10, 10);
		
		for (int i=0; i < instanceVector.size(); i++)
		{
			GrantData grantData = (GrantData)instanceVector.elementAt(i);
			if (userData == grantData.getDeviceData().getNodeData().getOwnerData())
				result.addElement(grantData);
		}
		
		return result;
	}

	public Vector findDeviceDataVector(Vector grantDataVector)
	{
		Vector deviceDataVector = new Vector(10, 10);
		
		for (int i=0; i < grantDataVector.size(); i++)
		{
			GrantData grantData = (GrantData)grantDataVector.elementAt(i);
			DeviceData deviceData = grantData.getDeviceData();
			if (deviceDataVector.indexOf(deviceData) == -1)
				deviceDataVector.addElement(deviceData);
		}
		
		return deviceDataVector;
	}

	/**
	 * Reads this table's block of a server message starting at currentMsgElement and returns the
	 * position just after it, so the caller can hand the result to the next reader. A leading
	 * boolean says whether the block holds data. When it is false only that flag is consumed, so a
	 * start of 7 returns 8. Otherwise five parallel arrays follow (id, user ID, device ID,
	 * attributes, status), and a start of 7 returns 13.
	 */
	public int processChanges(Message message, int currentMsgElement)
	{
		int p = currentMsgElement;
		
		boolean isChanged = message.getParameterBoolean(p++);
		if (isChanged == false)
			return p;
		
		int[] id = message.getParameterIntArray(p++);
		int[] userItemID = message.getParameterIntArray(p++);
		int[] deviceItemID = message.getParameterIntArray(p++);
		String[] attributesXML = message.getParameterStringArray(p++);
		int[] status = message.getParameterIntArray(p++);

		int numberOfRecords = id.length;
		
		// A null device array makes the loop skip every record, though all five arrays have
		// already been consumed and p still moves past them.
		if (deviceItemID == null)
			numberOfRecords = 0;
		
		for (int i=0; i < numberOfRecords; i++)
		{
			int xID = id[i];
			int xUserItemID = userItemID[i];
			int xDeviceItemID = deviceItemID[i];
			String xAttributesXML = attributesXML[i];
			int xStatus = status[i];

			// A grant with this ID is updated in place, or created if absent; isOldData is cleared
			// on every record this message names.
			GrantData grantData = findOrCreateGrant(xID);
			grantData.isOldData = false;
			UserManager userManager = tableSetManager.getUserManager();
			// User and device IDs are turned into objects through findOrCreate on the user and
			// device managers rather than stored as raw IDs.
			UserData userData = userManager.findOrCreateUser(xUserItemID);
			grantData.userData = userData;
			DeviceManager instanceManager = tableSetManager.getDeviceManager();
			DeviceData deviceData = instanceManager.findOrCreateDevice(xDeviceItemID);
			grantData.deviceData = deviceData;
			grantData.attributesXml = xAttributesXML;
			grantData.status = xStatus;
		}
		
		return p;
	}


	//*******************************
	// DataTable methods
	//*******************************
	
	public DataInstance getNewInstance()
	{
		// Every instance this table holds is a GrantData, which the casts throughout the find
		// methods rely on.
		return new GrantData();
	}
	
	
	//*******************************
	// Internal data report
	//*******************************

	public void displayDataReport()
	{
		int rows = instanceVector.size();
		String[] columnHeadings = 
		{
			"ID",
			"UserItemID",
			"DeviceItemID",
			"AttributesXML",
			"Status"
		};
		// One row per grant, with five columns matching the headings; status becomes text through
		// string concatenation.
		String[][] data = new String[rows][5];

		for (int i=0; i<rows; i++)
		{
			GrantData instance = (GrantData)instanceVector.elementAt(i);
			data[i][0] = getFormattedReference(instance);
			data[i][1] = getFormattedReference(instance.getUserData());
			data[i][2] = getFormattedReference(instance.getDeviceData());
			data[i][3] = instance.getAttributesXml();
			data[i][4] = "" + instance.getStatus();
		}
		
		displayAlignedData("GRANT DATA", columnHeadings, data);
	}

	public static GrantItem getHighestGrantIDThisUserHasGiven(UserItem thisUser)
	{
		return null;
	}
}
