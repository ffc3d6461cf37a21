package lorlelin.webTop.client.gui3.i;

import com.priritia.communication.server.database.hibernate.UserItem;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Data structure for an individual user tree node.
 * 
 */
public class UserTreeNode extends DefaultMutableTreeNode {

  // ***** PRIVATE FIELDS *****

  private UserItem userData;

  // ***** CONSTRUCTOR METHODS *****

  public UserTreeNode() {
    super();
    // With no user, the renderer keeps the label's previous text and icon but still sets a
    // tooltip.
    userData = null;
  }

  public UserTreeNode(final UserItem newUserData) {
    super();
    userData = newUserData;
  }

  //***** PUBLIC METHODS ***** 

  public UserItem getAssociatedUserData() {
    return userData;
  }

}
