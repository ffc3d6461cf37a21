/*
 * Callbacks through which SimpleList passes clicks, popup menu choices, drag sources and drop
 * decisions to its owner. The object is the model element, or null when the index is -1, and
 * processDrop runs only after isDropAcceptable returns true.
 */
package lorlelin.webTop.device.webDisk.user.frameUI.list;

import java.awt.datatransfer.Transferable;

import javax.swing.JMenuItem;

public interface SimpleListListener {
	public void itemClicked (Object object, 
		int index, 
		int button);

	public void itemDoubleClicked (Object object, 
		int index, 
		int button);

	public void popupMenuItemClicked (JMenuItem menuItem, int menuItemIndex,
	Object object, 
		int objectIndex);

	/**
	 * Returning null shows no popup menu.
	 */
	public JMenuItem[] getPopupMenuItems (Object object, 
		int objectIndex);

	public Transferable getDragAndDropSource
			(Object object, int objectIndex);
	public boolean isDropAcceptable
			(Transferable transferable, Object userObject, int objectIndex);
	public void processDrop (Transferable transferable, 
		Object userObject, 
			int objectIndex);

}
