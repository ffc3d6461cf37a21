package lorlelin.webTop.client.registration;

import lorlelin.webTop.client.databaseObject.NodeData;

/**
 * One node of a user's account as ServeNodeDataArray lists it: id, name, description and the
 * node's flags (connected bit 2, node type in NodeData.NODE_FLAG_MASK).
 */
public class NodeSummaryData
{
	private static final int FLAG_IS_CONNECTED = 2;

	int nodeID;
	String name;
	String description;
	int flags;

	public int getNodeID() { return nodeID; }
	public void setNodeID(int nodeIDIn) { nodeID = nodeIDIn; }
	public String getName() { return name; }
	public void setName(String nameIn) { name = nameIn; }
	public void setDescription(String descriptionIn) { description = descriptionIn; }
	public void setFlags(int flagsIn) { flags = flagsIn; }

	public boolean getIsConnected()
	{
		return (flags & FLAG_IS_CONNECTED) != 0;
	}

	public boolean getIsNAS()
	{
		return NodeData.isNAS(flags);
	}
}
