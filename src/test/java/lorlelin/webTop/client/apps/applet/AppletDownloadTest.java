package lorlelin.webTop.client.apps.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import static lorlelin.webTop.client.ClientTestObjects.device;
import static lorlelin.webTop.client.ClientTestObjects.user;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;

import java.io.File;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import lorlelin.webTop.client.ClientTestObjects;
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

	@Test(timeout = 60000)
	public void theDevicePanelListsTheUsersDevices() throws Exception {
		ClientTestObjects.setUpClient();
		ClientUserItem me = user(1, "me");
		device(30, "Photos", me, me, true);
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
		assertEquals("Photos computer - Photos", list[0].getModel().getElementAt(0));
	}

	@Test
	public void aShareNotYetAcceptedIsNotTakenForAccepted() throws Exception {
		ClientUserItem me = user(1, "me");
		ClientDeviceItem device = device(30, "Photos", user(2, "friend"), me, false);
		assertFalse(new PririTiaApplet().isShareAlreadyAccepted(device, me));
	}
}
