/*
 * Builds the folder-selection tree on a hidden root NavigatorNode, expands its first visible rows,
 * and listens to its own selection events to reject the selection of node entries.
 * createFolderNavigator is the factory, and doDemo and main show the tree in a plain frame.
 */
package lorlelin.webTop.client.gui3.sharingDialogs.selectFolder;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import lorlelin.webTop.client.gui3.lorlelinUIPrimitives.SVTransparentTree;

public class SelectFolderTree extends SVTransparentTree implements TreeSelectionListener
{
	public static void doDemo()
	{
		SelectFolderTree tree = createFolderNavigator();
		JFrame frame = new JFrame("Demo");		
		frame.setSize(300, 300);
		
		tree.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		frame.getContentPane().add(new JScrollPane(tree));
		frame.setVisible(true);
	}
	
	public static SelectFolderTree createFolderNavigator()
	{
		NavigatorNode rootTreeNode = new NavigatorNode();
		return new SelectFolderTree(rootTreeNode);
	}
	
	private SelectFolderTree(NavigatorNode root)
	{
		super(new NavigatorTreeNode(root));						

		// The root placeholder is hidden, so the first visible level is the root user's nodes,
		// each shown with a handle.
		setRootVisible(false);
		setShowsRootHandles(true);
		addTreeSelectionListener(this);

		// Rows are expanded from last to first, so expanding a row inserts its children below it
		// without shifting the rows still to be expanded; only rows present at this point are
		// expanded.
		int rowCount = this.getRowCount();
		for (int i = rowCount - 1; i >= 0; i--)
		{
			this.expandRow(i);
		}
	}
	
	public static void main(String[] args) 
	{
		String nativeLF = UIManager.getSystemLookAndFeelClassName();
		
		// A failure to set the system look and feel is logged, and the demo goes on with the
		// default.
		try{UIManager.setLookAndFeel(nativeLF);}
		catch (Exception e){System.out.println("Initialization Error");e.printStackTrace();};
    
		SelectFolderTree tree = createFolderNavigator();
		JFrame frame = new JFrame("Demo");		
		frame.setSize(300, 300);
		
		tree.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));
		frame.getContentPane().add(new JScrollPane(tree));
		frame.setVisible(true);
	}

	public void valueChanged(TreeSelectionEvent e) 
	{		
		TreePath newLeadPath = e.getNewLeadSelectionPath();
		if(null == newLeadPath) return;
		Object lastComponent = newLeadPath.getLastPathComponent();
		// Only NavigatorTreeNode components are checked; any other component keeps its selection.
		if((null == lastComponent) || !(lastComponent instanceof NavigatorTreeNode)) return;
		NavigatorNode cast = ((NavigatorTreeNode) lastComponent).getNavigatorNode();
		// node entries are not selectable, undo the selection change
		if(cast.getType() == NavigatorNode.TYPE_NODE)
		{
			TreePath[] addedOrRemovedTreePaths = e.getPaths();
			// getPaths holds both the added and the removed paths of this event, and all of them
			// are taken out of the selection.
			removeSelectionPaths(addedOrRemovedTreePaths);
		}
	}
}
