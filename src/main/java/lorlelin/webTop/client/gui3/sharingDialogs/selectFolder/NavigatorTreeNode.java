/*
 * Wraps a NavigatorNode as a Swing tree node and fills in its Swing children lazily. The first
 * isLeaf or getChildCount call on a root or node entry asks the NavigatorNode for its children. It
 * then adds a tree node for each child that is not a group node.
 */
package lorlelin.webTop.client.gui3.sharingDialogs.selectFolder;

import javax.swing.tree.DefaultMutableTreeNode;

public class NavigatorTreeNode extends DefaultMutableTreeNode 
{
	private NavigatorNode navigatorNode;
    
	public NavigatorTreeNode(NavigatorNode navigatorNode) 
	{
		super(navigatorNode.getName());
		this.navigatorNode = navigatorNode;
	}

	public NavigatorNode getNavigatorNode()
	{
		return navigatorNode;
	}

	public boolean isLeaf() 
	{		
		int type = navigatorNode.getType();

		// Device and directory entries report non-leaf while online without loading children, so
		// the tree shows an expand handle before anything is fetched; error and offline entries
		// are leaves.
		if((type != NavigatorNode.TYPE_ROOT) && (type != NavigatorNode.TYPE_NODE))
		{
			if(type == NavigatorNode.TYPE_ERROR)
			{
				return true;
			}
			if(navigatorNode.isOnline())
			{
				return(false);
			}
			else
			{
				return true;
			}
		}
		addChildrenIfNeeded();
		return(false);
	}

	private synchronized void addChildrenIfNeeded() 
	{
		// The guard relies on the NavigatorNode's cache, so Swing children are added only on the
		// first call that finds the cache empty.
		if (navigatorNode.areChildrenDefined()) return;

		NavigatorNode[] navigatorNodes = navigatorNode.getChildren();
		int childCount = navigatorNodes == null ? 0 : navigatorNodes.length;
		for (int i = 0; i < childCount; i++) 
		{
			NavigatorNode childNavigatorNode = navigatorNodes[i];
			// Children whose node item is a group node are kept out of the Swing tree, though they
			// stay in the NavigatorNode's cached array.
			if(!childNavigatorNode.getNode().isGroupNode())
			{
				add(new NavigatorTreeNode(childNavigatorNode));
			}
		}
	}

	public synchronized int getChildCount() 
	{
		addChildrenIfNeeded();
		return super.getChildCount();
	}

	public String toString()
	{
		return navigatorNode == null? "" : (navigatorNode.toString() == null? "" : navigatorNode.toString());
	}
}
