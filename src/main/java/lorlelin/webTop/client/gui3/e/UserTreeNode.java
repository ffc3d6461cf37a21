/*
 * Holds a UserItem for a tree node; a null item from the no-argument constructor renders as the
 * not-shared placeholder row.
 */
package lorlelin.webTop.client.gui3.e;

import com.priritia.communication.server.database.hibernate.UserItem;

/**
 * Stores User or other User-level information
 */
public class UserTreeNode extends StateTreeNode {

	private UserItem userItem;
	
	public UserTreeNode() { 
		super();
		userItem = null;
	}
	
	public UserTreeNode(UserItem newUserItem) {
		super(); 
		userItem = newUserItem;
		hash = userItem.hashCode();
	}
	
	public UserItem getAssociatedUserItem() {
		return userItem;
	}	
}
