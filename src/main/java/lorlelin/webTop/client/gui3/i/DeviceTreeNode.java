package lorlelin.webTop.client.gui3.i;

import com.priritia.communication.server.database.hibernate.DeviceItem;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Data structure for an individual device tree node.
 * 
 */
public class DeviceTreeNode extends DefaultMutableTreeNode {

  // ***** PRIVATE FIELDS *****

  private DeviceItem deviceData;

  // ***** CONSTRUCTOR METHODS *****

  public DeviceTreeNode() {
    super();
    // The dialog uses this form as its hidden root. With null data the renderer leaves the label
    // unchanged.
    deviceData = null;
  }

  public DeviceTreeNode(final DeviceItem newDeviceData) {
    super();
    deviceData = newDeviceData;
  }

  //***** PUBLIC METHODS ***** 

  public DeviceItem getAssociatedDeviceData() {
    return deviceData;
  }

}
