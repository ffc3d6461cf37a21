/*
 * Holds a DeviceItem for a tree node; the no-argument form leaves it null, which the sharing tree
 * renderer draws as a hidden placeholder row.
 */
package lorlelin.webTop.client.gui3.e;

import com.priritia.communication.server.database.hibernate.DeviceItem;

/**
 * Stores Device or other Device-level information
 */
public class DeviceTreeNode extends StateTreeNode {

	private DeviceItem deviceData;	
	
	public DeviceTreeNode() {
		super();
		deviceData = null;
	}
	
	public DeviceTreeNode(DeviceItem newDeviceItem) {
		super();
		 
		deviceData = newDeviceItem;		
		// This constructor dereferences its argument, so a node without a device must use the
		// no-argument constructor.
		hash = deviceData.hashCode();
		setState(deviceData);
	}
	
	public DeviceItem getAssociatedDeviceItem() {
		return deviceData;
	}
}
