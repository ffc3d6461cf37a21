/*
 * Holds one node's settings as read by NodeInfoLoader; the fields keep -1 or null until the loader
 * fills them.
 */
package lorlelin.webTop.comm.example.multican;

public class NodeInfo {
	private int					nodeInfoID				= -1;
	public int					connectionID			= -1;
	public int					canID					= -1;
	public long					internalDeviceID		= -1;
	public long					userID					= -1;

	public long[]				deviceIDs				= null;


	public NodeInfo(int nodeInfoID) {
		this.nodeInfoID					= nodeInfoID;
	}

	public int getNodeInfoID() { return nodeInfoID; }
}
