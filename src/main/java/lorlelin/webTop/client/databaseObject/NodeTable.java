/*
 * Keeps the client-side table of node records, each owned by a UserData and carrying a name,
 * description, flags and connection details. New nodes are queued as inserts on the client
 * transaction under a temporary ID and mirrored locally at once. processChanges applies server
 * update blocks to records by ID. Owner queries separate ordinary nodes from the owner's group
 * node.
 */
package lorlelin.webTop.client.databaseObject;

import lorlelin.service.b.Message;
import lorlelin.webTop.client.Transaction;

import java.util.Vector;

public class NodeTable extends InstanceManager
{
	//*******************************
	// Public DataTable methods
	//*******************************
	
	public NodeData findNode(int instanceID)
	{
		return (NodeData)find(instanceID);
	}
	
	public NodeData findOrCreateNode(int instanceID)
	{
		return (NodeData)findOrCreate(instanceID, tableSetManager);
	}
	
	/**
	 * Queues the insert of a new node item on the server and creates the matching
	 * NodeData object in the local client table set under a temporary ID.
	 * The created NodeData object is returned.
	 */
	public NodeData transactionCreateNode(UserData nodeOwner, String name, String description, 
			int flags, String xml)
	{
		Transaction transaction = 
			tableSetManager.getClientTransaction();
		
		int nodeItemID = TableSetManager.getTemporaryID();

		//this information is necessary for creating an instance with this ID on the server
		transaction.appendInsert(DatabaseConstants.TABLE_NODE, nodeItemID);
		transaction.appendDataValue(nodeOwner);
		transaction.appendDataValue(name);
		transaction.appendDataValue(description);
		transaction.appendDataValue(flags);
		transaction.appendDataValue(xml);
		
		NodeData nodeData = findOrCreateNode(nodeItemID);
		nodeData.ownerData = nodeOwner;
		nodeData.name = name;
		nodeData.description = description;
		nodeData.flags = flags;
		nodeData.attributesXml = xml;
		
		return nodeData;
	}
	
	/**
	 * Returns only the owner's ordinary nodes, matched by reference; group nodes are left out and
	 * are reached through findGroupNode instead.
	 */
	public Vector find(UserData ownerData)
	{
		Vector result = new Vector(10, 10);
		
		for (int i=0; i < instanceVector.size(); i++)
		{
			NodeData nodeData = (NodeData)instanceVector.elementAt(i);
			if  (nodeData.getOwnerData() == ownerData)
			{
				if (nodeData.isGroupNode() == false)
					result.add(nodeData);
			}
		}

		return result;
	}

	/**
	 * Package-private; returns the first group node of this owner in table order, or null when the
	 * owner has none.
	 */
	NodeData findGroupNode(UserData ownerData)
	{
		for (int i=0; i < instanceVector.size(); i++)
		{
			NodeData nodeData = (NodeData)instanceVector.elementAt(i);
			if  (nodeData.getOwnerData() == ownerData)
			{
				if (nodeData.isGroupNode())
					return nodeData;
			}
		}
		
		return null;
	}

	/**
	 * A boolean flag comes first. When it is true, eight parallel arrays follow (id, version,
	 * name, description, owner, connection ID, auth code, flags). The return value is the position
	 * after the last consumed parameter, so a start of 3 returns 4 when the flag is false and 12
	 * otherwise.
	 */
	public int processChanges(Message message, int currentMsgElement)
	{
		int p = currentMsgElement;
		
		boolean isChanged = message.getParameterBoolean(p++);
		if (isChanged == false)
			return p;
		
		int[] id = message.getParameterIntArray(p++);
		int[] version = message.getParameterIntArray(p++);
		String[] name = message.getParameterStringArray(p++);
		String[] description = message.getParameterStringArray(p++);

		int[] owner = message.getParameterIntArray(p++);
		int[] connectionID = message.getParameterIntArray(p++);
		int[] authCode = message.getParameterIntArray(p++);
		int[] flags = message.getParameterIntArray(p++);

		int numberOfRecords = id.length;
		for (int i=0; i < numberOfRecords; i++)
		{
			int xID = id[i];
			int xVersion = version[i];
			String xName = name[i];
			String xDescription = description[i];

			int xOwner = owner[i];
			int xConnectionID = connectionID[i];
			int xAuthCode = authCode[i];
			int xFlags = flags[i];

			// Version, connection ID and auth code are set only here, from the server;
			// transactionCreateNode never fills them locally.
			NodeData node = findOrCreateNode(xID);
			node.isOldData = false;
			node.versionNumber = xVersion;
			node.name = xName;
			node.description = xDescription;
			UserManager userManager = tableSetManager.getUserManager();
			// The owner ID is resolved to a UserData object through the user manager's
			// findOrCreateUser.
			UserData userData = userManager.findOrCreateUser(xOwner);
			node.ownerData = userData;
			node.connectionID = xConnectionID;
			node.authCode = xAuthCode;
			node.flags = xFlags;
		}
		
		return p;
	}


	//*******************************
	// DataTable methods
	//*******************************
	
	public DataInstance getNewInstance()
	{
		return new NodeData();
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
			"Name",
			"Description",
			"Version",
			"ConnectionID",
			"AuthCode",
			"Owner",
			"Flags"
		};
		// Eight columns per node, in heading order; the owner column shows the formatted reference
		// of the owner object.
		String[][] data = new String[rows][8];

		for (int i=0; i<rows; i++)
		{
			NodeData instance = (NodeData)instanceVector.elementAt(i);
			data[i][0] = getFormattedReference(instance);
			data[i][1] = instance.getName();
			data[i][2] = instance.getDescription();
			data[i][3] = "" + instance.versionNumber;
			data[i][4] = "" + instance.getConnectionID();
			data[i][5] = "" + instance.getAuthCode();
			data[i][6] = getFormattedReference(instance.getOwnerData());
			data[i][7] = "" + instance.getFlags();
		}
		
		displayAlignedData("NODE DATA", columnHeadings, data);
	}
}
