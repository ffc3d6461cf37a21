package lorlelin.webTop.client.gui3.e;

import com.priritia.communication.server.database.hibernate.GrantItem;

//-------------------------------------------------------------------------------------------------
// tree node for a grant; knows whether its device or its user aspect is to be rendered.
//-------------------------------------------------------------------------------------------------

public class GrantTreeNode extends DeviceTreeNode
{
	public static final int NOT_DEFINED = -1;
	
	public static final int DEVICE = 0;				// render the device aspect
	public static final int USER = 1;	// render the user aspect

	/**
	 * Holds DEVICE or USER, or NOT_DEFINED when built by the default constructor.
	 */
	private int renderDeviceOrUser;   // and will tell how we are being rendered.

	private GrantItem grantItem;
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public GrantTreeNode()
	{
		this.renderDeviceOrUser = NOT_DEFINED;
		// With this constructor the grant stays null and hash stays HASH_UNDEFINED.
		grantItem = null;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public int getWhichAspectToRender()
	{
		return renderDeviceOrUser;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public GrantTreeNode(int newRenderDeviceOrUser, GrantItem _grantItem)
	{
		renderDeviceOrUser = newRenderDeviceOrUser;

		grantItem = _grantItem;
        // The node's hashCode follows the grant item's hash. A null grant throws
        // NullPointerException here.
        hash = grantItem.hashCode();
				
		// set on/offline status for device, and connecting.
		setState(grantItem.getDeviceItem());
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////
	public GrantItem getAssociatedGrantItem()
	{
		return grantItem;
	}
}
