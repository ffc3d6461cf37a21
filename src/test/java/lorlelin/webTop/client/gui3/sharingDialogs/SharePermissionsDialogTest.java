package lorlelin.webTop.client.gui3.sharingDialogs;

import static org.junit.Assert.assertFalse;

import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;

import javax.swing.SwingUtilities;

import lorlelin.webTop.client.PropertyInterfaceHolder;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.DefaultApp;
import lorlelin.webTop.client.WebtopProperties;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.StringTable;

import org.junit.Test;

/**
 * The share permissions dialog leaves a grant alone when the user presses OK without changing
 * a box; needs a display (Xvfb).
 */
public class SharePermissionsDialogTest {

	@Test(timeout = 60000)
	public void anImpliedPermissionIsNoChange() throws Exception {
		PropertyInterfaceHolder.setPropertyInterface(WebtopProperties.getWebtopProperties());
		AppRegistry.setTopLevelClass(new DefaultApp());
		SVStyle.setupStyle();
		// no missing-font warning (a modal dialog) on a machine without the style's fonts
		SVStyle.fontNotFound = null;
		StringTable.setupStringTable();
		ImageUtilities.setupImageLoader();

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
}
