package lorlelin.webTop.client.apps.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import lorlelin.webTop.client.PropertyInterfaceHolder;
import lorlelin.webTop.client.WebtopProperties;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.DefaultApp;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.StringTable;
import lorlelin.webTop.server.WebSite;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The browser applet's loader fetches its files from the running site and starts the applet from
 * them; the applet lists the user's devices and accepts a share it opens that is not yet accepted
 * (these two from the user's data objects, the authorization agent's cache; a display, Xvfb).
 */
public class AppletDownloadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theLoaderDownloadsItsFilesAndLoadsTheAppletFromThem() throws Exception {
		final File storage = folder.getRoot();
		AppletLoader loader = new AppletLoader() {
			String getLocalStorageDir() {
				return storage.getPath() + File.separator;
			}
		};
		loader.setStub(new AppletHost(new URL(WebSite.URL), new HashMap()));

		assertTrue(loader.downloadCurrentVersion());
		for (int i = 0; i < AppletLoader.jarFiles.length; i++)
			assertTrue(AppletLoader.jarFiles[i], new File(storage, AppletLoader.jarFiles[i]).length() > 0);

		// The applet and the libraries its logger needs come from the downloaded files alone.
		Class applet = loader.getStartClass();
		assertNotSame(PririTiaApplet.class, applet);
		Class.forName(applet.getName(), true, applet.getClassLoader());
	}

	/** A folder of the given owner's computer, shared with the user through a grant in both lists. */
	private static ClientDeviceItem folder(ClientUserItem owner, ClientUserItem user, boolean accepted) {
		ClientNodeItem node = new ClientNodeItem();
		node.setNodeId(new Long(30));
		node.setNodeName("Office");
		node.setOwner(owner);
		node.setOwnerId(owner.getUserItemId());
		ClientDeviceItem device = new ClientDeviceItem();
		device.setDeviceItemId(new Long(30));
		device.setName("Photos");
		device.setType(new Integer(11));
		device.setNode(node);
		device.setNodeId(node.getNodeId());
		ClientGrantItem grant = new ClientGrantItem();
		grant.setGrantItemId(new Long(30));
		grant.setDeviceItem(device);
		grant.setDeviceItemId(device.getDeviceItemId());
		grant.setUserItem(user);
		grant.setUserItemId(user.getUserItemId());
		grant.setAccepted(accepted);
		device.addGrantItem(grant);
		user.addGrant(grant);
		return device;
	}

	private static ClientUserItem user(long id) {
		ClientUserItem user = new ClientUserItem();
		user.setUserItemId(new Long(id));
		user.setUserName("user" + id);
		return user;
	}

	@Test(timeout = 60000)
	public void theDevicePanelListsTheUsersDevices() throws Exception {
		PropertyInterfaceHolder.setPropertyInterface(WebtopProperties.getWebtopProperties());
		AppRegistry.setTopLevelClass(new DefaultApp());
		SVStyle.setupStyle();
		// no missing-font warning (a modal dialog) on a machine without the style's fonts
		SVStyle.fontNotFound = null;
		StringTable.setupStringTable();
		ImageUtilities.setupImageLoader();
		ClientUserItem me = user(1);
		folder(me, me, true);
		CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().addClientDataObject(me);

		final JList[] list = new JList[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DevicePanel panel = new DevicePanel();
				panel.initialize(null);
				panel.updateDisplayedData();
				JScrollPane scrollPane = (JScrollPane)panel.getComponent(1);
				list[0] = (JList)scrollPane.getViewport().getView();
			}
		});
		assertEquals(1, list[0].getModel().getSize());
		assertEquals("Office - Photos", list[0].getModel().getElementAt(0));
	}

	@Test
	public void aShareNotYetAcceptedIsNotTakenForAccepted() throws Exception {
		ClientUserItem me = user(1);
		ClientDeviceItem device = folder(user(2), me, false);
		assertFalse(new PririTiaApplet().isShareAlreadyAccepted(device, me));
	}
}
