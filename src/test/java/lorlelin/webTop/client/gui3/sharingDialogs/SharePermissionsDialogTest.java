package lorlelin.webTop.client.gui3.sharingDialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;

import java.awt.Window;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import lorlelin.webTop.client.ClientTestObjects;
import lorlelin.webTop.client.gui3.e.a.DevicePickerDialog;
import lorlelin.webTop.client.gui3.sharingDialogs.selectFolder.SelectFolderTree;

import org.junit.Before;
import org.junit.Test;

/**
 * The share permissions dialog leaves a grant alone when the user presses OK without changing
 * a box; the device picker opens for a type it names and lists the user's devices of that type;
 * the folder picker does not keep a computer selected. Needs a display (Xvfb).
 */
public class SharePermissionsDialogTest {

	@Before
	public void setUpClient() throws Exception {
		ClientTestObjects.setUpClient();
	}

	/** The logged-in user (status 0, full service), owner of a computer with one drive. */
	private static ClientDeviceItem myDrive() throws Exception {
		ClientUserItem me = new ClientUserItem();
		me.setUserItemId(new Long(1));
		me.setUserName("me");
		me.setStatus(new Integer(0));
		ClientNodeItem node = new ClientNodeItem();
		node.setNodeId(new Long(20));
		node.setNodeName("my computer");
		node.setOwner(me);
		node.setOwnerId(me.getUserItemId());
		me.addNode(node);
		ClientDeviceItem drive = new ClientDeviceItem();
		drive.setDeviceItemId(new Long(20));
		drive.setName("C:");
		drive.setType(new Integer(14));
		drive.setNode(node);
		drive.setNodeId(node.getNodeId());
		node.addDeviceItem(drive);
		ClientGrantItem grant = new ClientGrantItem();
		grant.setGrantItemId(new Long(20));
		grant.setDeviceItem(drive);
		grant.setDeviceItemId(drive.getDeviceItemId());
		grant.setUserItem(me);
		grant.setUserItemId(me.getUserItemId());
		grant.addTransmitPermissionCodes(AuthorizationUtil.PERMISSION_INDEX_GENERAL_OWNER);
		drive.addGrantItem(grant);
		me.addGrant(grant);
		CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().addClientDataObject(me);
		return drive;
	}

	@Test(timeout = 60000)
	public void anImpliedPermissionIsNoChange() throws Exception {
		ClientUserItem owner = new ClientUserItem();
		owner.setUserItemId(new Long(1));
		ClientUserItem friend = new ClientUserItem();
		friend.setUserItemId(new Long(2));
		friend.setUserName("friend");
		friend.setFirstName("Fred");
		friend.setLastName("Friend");
		ClientNodeItem node = new ClientNodeItem();
		node.setNodeId(new Long(10));
		node.setNodeName("owner's computer");
		node.setOwner(owner);
		node.setOwnerId(owner.getUserItemId());
		ClientDeviceItem folder = new ClientDeviceItem();
		folder.setDeviceItemId(new Long(10));
		folder.setName("Photos");
		folder.setType(new Integer(11));
		folder.setNode(node);
		folder.setNodeId(node.getNodeId());
		final ClientGrantItem grant = new ClientGrantItem();
		grant.setDeviceItem(folder);
		grant.setDeviceItemId(folder.getDeviceItemId());
		grant.setUserItem(friend);
		grant.setUserItemId(friend.getUserItemId());
		// read and write, which implies read
		grant.addTransmitPermissionCodes(AuthorizationUtil.PERMISSION_INDEX_FOLDER_READ_AND_WRITE);
		folder.addGrantItem(grant);

		final SharePermissionsDialog[] dialog = new SharePermissionsDialog[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				dialog[0] = SharePermissionsDialog.createSharePermissionsDialog(null, grant);
			}
		});
		assertFalse(dialog[0].isDataChanged());
		dialog[0].dispose();
	}

	@Test(timeout = 60000)
	public void theDevicePickerOpensForItsDriveType() throws Exception {
		ClientDeviceItem drive = myDrive();

		// The dialog is modal: its constructor returns when the dialog is closed.
		final Throwable[] failure = new Throwable[1];
		Thread opener = new Thread() {
			public void run() {
				try {
					new DevicePickerDialog(null, DevicePickerDialog.TYPE_DRIVE);
				} catch (Throwable e) {
					failure[0] = e;
				}
			}
		};
		opener.start();
		DevicePickerDialog dialog = null;
		while (dialog == null && opener.isAlive()) {
			Window[] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++)
				if (windows[i] instanceof DevicePickerDialog && windows[i].isShowing())
					dialog = (DevicePickerDialog)windows[i];
			Thread.sleep(100);
		}
		assertNull(failure[0]);
		assertNotNull(dialog);
		final DevicePickerDialog shown = dialog;
		final JList[] list = new JList[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				list[0] = (JList)ClientTestObjects.find(shown, JList.class);
				shown.dispose();
			}
		});
		opener.join();
		assertEquals(1, list[0].getModel().getSize());
		assertEquals(drive, list[0].getModel().getElementAt(0));
	}

	@Test(timeout = 60000)
	public void theFolderPickerDoesNotKeepAComputerSelected() throws Exception {
		myDrive();
		final boolean[] selected = new boolean[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// the root is hidden: row 0 is the computer, row 1 its drive
				SelectFolderTree tree = SelectFolderTree.createFolderNavigator();
				tree.setSelectionRow(1);
				selected[0] = !tree.isSelectionEmpty();
				tree.setSelectionRow(0);
				selected[1] = !tree.isSelectionEmpty();
			}
		});
		assertTrue("the drive", selected[0]);
		assertFalse("the computer", selected[1]);
	}
}
