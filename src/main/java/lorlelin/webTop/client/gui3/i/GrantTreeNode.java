package lorlelin.webTop.client.gui3.i;

import com.priritia.communication.server.database.hibernate.GrantItem;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Data structure for an individual grant tree node, rendered either by its
 * device or by its user.
 * 
 */
public class GrantTreeNode extends DefaultMutableTreeNode {

  // ***** PUBLIC SUPPORTING DATA TYPES *****

  public static final int NOT_DEFINED = -1;
  public static final int DEVICE = 0;
  public static final int USER = 1;

  // ***** PRIVATE FIELDS *****

  private GrantItem grantData;
  private int renderDeviceOrUser;

  // ***** CONSTRUCTOR METHODS *****

  public GrantTreeNode() {
    super();
    // NOT_DEFINED matches neither DEVICE nor USER, so the renderer draws nothing new for this
    // node.
    renderDeviceOrUser = NOT_DEFINED;
    grantData = null;
  }

  public int getWhichAspectToRender() {
    return renderDeviceOrUser;
  }

  public GrantTreeNode(final int newRenderDeviceOrUser, final GrantItem newGrantData) {
    super();
    // The aspect is stored unchecked. Any value other than DEVICE or USER renders like
    // NOT_DEFINED.
    renderDeviceOrUser = newRenderDeviceOrUser;
    grantData = newGrantData;
  }

  //***** PUBLIC METHODS ***** 

  public GrantItem getAssociatedGrantData() {
    return grantData;
  }

}
