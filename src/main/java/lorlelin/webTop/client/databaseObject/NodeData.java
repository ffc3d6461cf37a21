package lorlelin.webTop.client.databaseObject;

import java.util.Vector;

import lorlelin.service.device.DeviceRegistry;
import lorlelin.webTop.client.Transaction;
import lorlelin.webTop.client.AuthenticationInfo;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.main.UserAppCommunicator;
import lorlelin.webTop.comm.GlobalIds;

/**************************************************************************/
public class NodeData extends DataInstance {

	// Constants.
	public static final int FLAG_IS_INSTALLED = 4;
	/**
	 * The node type occupies the bits of NODE_FLAG_MASK (56 = 8|16|32). Types are tested by
	 * equality after masking because they overlap bitwise: NAS_NG is 24 = 8|16, so a plain bit
	 * test for 2NC or 4NC would also match NG.
	 */
	public static final int NODE_FLAGS_NAS_2NC = 8;
	public static final int NODE_FLAGS_NAS_4NC = 16;
	public static final int NODE_FLAGS_NAS_NG = 24;
	/**
	 * 32 lies inside the mask, so isNAS is true for this value.
	 */
	public static final int NODE_TO_BE_DETERMINED = 32;
	public static final int NODE_FLAGS_PC = 0;
	/**
	 * 40 = 32|8. 41 additionally sets 0x01, the bit isShared reads. 41 masked with 56 gives 40, so
	 * isNAS_3G also holds for NAS_HP.
	 */
	public static final int NODE_FLAGS_NAS_3G = 40;
	public static final int NODE_FLAGS_NAS_HP = 41;
	public static final int NODE_FLAG_MASK = 56;

	/*
	 * Database table data items.
	 */
	protected UserData ownerData;
	protected String name;
	protected String description;
	protected int connectionID;
	protected int authCode;
	protected int versionNumber;
	protected int flags;
	protected String attributesXml;

	/*
	 * Retrieves the value for the owner user data.
	 */
	public UserData getOwnerData()
	{
		return ownerData;
	}
	
	/*
	 * Retrieves the value for the name.
	 */
	public String getName()
	{
		return name;
	}

	/*
	 * Retrieves the value for the description.
	 */
	public String getDescription()
	{
		return description;
	}

	/*
	 * Retrieves the value for the connection ID.
	 */
	public int getConnectionID()
	{
		return connectionID;
	}

	/*
	 * Retrieves the value for the auth code.
	 */
	public int getAuthCode()
	{
		return authCode;
	}

	/*
	 * Retrieves the value for the version number.
	 */
	public int getVersionNumber()
	{
		return versionNumber;
	}

	/*
	 * Retrieves the value for the flags.
	 */
	public int getFlags()
	{
		return flags;
	}

	/*
	 * Flag data
	 */
	/*
	 * Retrieves whether or not is shared.
	 */
	public boolean isShared()
	{
		// Bits outside the type mask: 0x01 shared, 0x02 connected, 4 installed, 0x100 group node.
		return ((flags & 0x01) != 0);
	}

	public boolean isGroupNode()
	{
		return ((flags & 0x100) != 0);
	}

	public boolean isNAS()
	{
		return isNAS(flags);
	}
	
	public boolean isNASWhichSupportsSamba()
	{
		// Only the 2NC type qualifies here.
		return isNAS_2NC();
	}

	public static boolean isNAS(int nodeFlag)
	{
		// Any nonzero type counts as NAS, since PC is 0.
		return (nodeFlag & NODE_FLAG_MASK) != 0;
	}

	public boolean isNAS_4NC()
	{
		return (flags & NODE_FLAG_MASK) == NODE_FLAGS_NAS_4NC;
	}

	public boolean isNAS_2NC()
	{
		return (flags & NODE_FLAG_MASK) == NODE_FLAGS_NAS_2NC;
	}

	public boolean isNAS_NG()
	{
		return (flags & NODE_FLAG_MASK) == NODE_FLAGS_NAS_NG;
	}

	public boolean isNAS_3G()
	{
		return (flags & NODE_FLAG_MASK) == NODE_FLAGS_NAS_3G;
	}

	public boolean isPC()
	{
		return (flags & NODE_FLAG_MASK) == NODE_FLAGS_PC;
	}

	/**
	 * Always false.
	 * @return boolean
	 */
	public boolean isPririTiaDisabledNasOnLAN()
	{
		return false;
	}
	
	/**
	 * Always false.
	 * @return boolean
	 */
	public boolean isOnLAN()
	{
		return false;
	}
	
	/**
	 * 
	 * @return whether this node is a NAS or has a device that is upgrade-need immune
	 */
	public boolean containsUpgradeImmuneDevice(){
		// A NAS answers true without its devices being examined.
		if (isNAS())
			return true;
		else {
			Vector devices = getDevices();
			for (int i = 0; i < devices.size(); i++) {
				DeviceData deviceData = (DeviceData) devices.elementAt(i);
				if (deviceData.isUpgradeNeedImmune())
					return true;
			}
			return false;
		}
	}

	public boolean isConnected()
	{
		// For the root node the 0x02 flag is ignored in favor of the live internal-device state.
		if (instanceID == TableSetManager.getRootNodeID())
			// The local node reports the internal device's connection state.
			return AuthenticationInfo.getIsInternalDeviceConnected();
		return ((flags & 0x02) != 0);
	}

	public boolean isInstalled()
	{
		return ((flags & FLAG_IS_INSTALLED) != 0);
	}

	public Vector getDevices()
	{
		return tableSetManager.getDeviceManager().find(this);
	}

	/**********************************************************************/
	/*
	 * Modifiers.
	 */
	/**********************************************************************/

	/*
	 * Transactional.
	 */
	public void setName(String newName)
	{
		// Create and initialize transaction (table 1, name field).
		Transaction transaction = tableSetManager.getClientTransaction();
		// Field indices of table 1 used in this class: 0 name, 1 description, 5 flags, 6
		// attributes.
		transaction.appendUpdate(DatabaseConstants.TABLE_NODE, this,
			new byte[] { 0 });

		// Put data into transaction.
		transaction.appendDataValue(newName);

		// Update local data in client cache.
		this.name = newName;
	}

	/*
	 * Transactional.
	 */
	public void setDescription(String newDescription)
	{
		// Create and initialize transaction (table 1, description field).
		Transaction transaction = tableSetManager.getClientTransaction();
		transaction.appendUpdate(DatabaseConstants.TABLE_NODE, this,
			new byte[] { 1 });

		// Put data into transaction.
		transaction.appendDataValue(newDescription);

		// Update local data in client cache.
		this.description = newDescription;
	}

	/*
	 * Transactional.
	 */
	public void setAttributesXml(String newAttributesXml)
	{
		// Create and initialize transaction (table 1, attributes field).
		Transaction transaction = tableSetManager.getClientTransaction();
		transaction.appendUpdate(DatabaseConstants.TABLE_NODE, this,
			new byte[] { 6 });

		// Put data into transaction.
		transaction.appendDataValue(newAttributesXml);

		// Update local data in client cache.
		this.attributesXml = newAttributesXml;
	}

	/*
	 * Transactional.
	 */
	private void setFlags(int newFlags)
	{
		// Create and initialize transaction (table 1, flags field).
		Transaction transaction = tableSetManager.getClientTransaction();
		transaction.appendUpdate(DatabaseConstants.TABLE_NODE, this,
			new byte[] { 5 });

		// Put data into transaction.
		transaction.appendDataValue(newFlags);

		// Update local data in client cache.
		this.flags = newFlags;
	}

	/**********************************************************************/
	/*
	 * Equality checking.
	 */
	/**********************************************************************/

	public boolean equals(Object object)
	{
		// If not an instance of this class, then not equal.
		if (!(object instanceof NodeData))
			return false;

		// If the instance IDs are equal, then equal.
		NodeData nodeData2 = (NodeData) object;
		// Equality is by instance ID alone.
		return (instanceID == nodeData2.instanceID);
	}

	/**
	 * Determines whether this node is local or reachable in peer-to-peer mode.
	 * 
	 * @return - true if this node is local or peer-to-peer mode with it is possible.
	 */
	public boolean isWithinLAN()
	{
		if (this.isLocal())
			return true;

		// The registry is keyed by the global form of this node's ID.
		return DeviceRegistry.getDeviceRegistry().isPeerToPeerModePossible(GlobalIds.getGlobalNodeID(instanceID));
	}

	/**
	 * Determines if the node is local or no.
	 */
	public boolean isLocal()
	{
		if (AppRegistry.isApplet() || AppRegistry.isPortable())
			// The applet and portable versions never treat a node as local.
			return false;

		// Get the ID of this machine's node.
		int localComputerNodeID = TableSetManager.getRootNodeID();

		// -1 means the session has no root node ID. The application's node ID is used instead,
		// narrowed from long to int.
		if (localComputerNodeID == -1) {
			// Fall back to the node ID known to the application.
			localComputerNodeID = (int) UserAppCommunicator.getSingleton().getNodeID(-1L);
		}

		return getInstanceID() == localComputerNodeID;
	}
}
