package lorlelin.webTop.client.gui3.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import lorlelin.webTop.client.PropertyInterfaceHolder;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.DefaultApp;
import lorlelin.webTop.client.WebtopProperties;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.StringTable;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;

import org.junit.Before;
import org.junit.Test;

/**
 * The home frame's "their stuff" tab lists the device another user shares with the logged-in
 * user, from the user's data objects (the authorization agent's cache), and not the user's own;
 * its rows are drawn disabled when offline.
 */
public class TheirStuffPanelTest {

	private static ClientUserItem user(long id, String name) {
		ClientUserItem user = new ClientUserItem();
		user.setUserItemId(new Long(id));
		user.setUserName(name);
		return user;
	}

	private static ClientDeviceItem device(long id, String name, ClientUserItem owner, ClientUserItem grantee) {
		ClientNodeItem node = new ClientNodeItem();
		node.setNodeId(new Long(id));
		node.setNodeName(name + " computer");
		node.setOwner(owner);
		node.setOwnerId(owner.getUserItemId());
		ClientDeviceItem device = new ClientDeviceItem();
		device.setDeviceItemId(new Long(id));
		device.setName(name);
		device.setType(new Integer(11));
		device.setNode(node);
		device.setNodeId(node.getNodeId());
		ClientGrantItem grant = new ClientGrantItem();
		grant.setGrantItemId(new Long(id));
		grant.setDeviceItem(device);
		grant.setDeviceItemId(device.getDeviceItemId());
		grant.setUserItem(grantee);
		grant.setUserItemId(grantee.getUserItemId());
		grant.setAccepted(true);
		device.addGrantItem(grant);
		grantee.addGrant(grant);
		return device;
	}

	private static JTable findTable(Container container) {
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component component = container.getComponent(i);
			if (component instanceof JTable)
				return (JTable)component;
			if (component instanceof Container) {
				JTable found = findTable((Container)component);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Before
	public void setUpClient() throws Exception {
		PropertyInterfaceHolder.setPropertyInterface(WebtopProperties.getWebtopProperties());
		AppRegistry.setTopLevelClass(new DefaultApp());
		SVStyle.setupStyle();
		// no missing-font warning (a modal dialog) on a machine without the style's fonts
		SVStyle.fontNotFound = null;
		StringTable.setupStringTable();
		URLManager.setupURLs();
		ImageUtilities.setupImageLoader();
	}

	/**
	 * Opens the panel on the event thread and waits up to 10 s until its table shows the given
	 * number of rows.
	 */
	private static JTable openPanel(final TheirStuffPanel[] panel, int rows) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel[0] = new TheirStuffPanel(null);
				panel[0].notifyAuthorizationChanged();
			}
		});
		final JTable[] table = new JTable[1];
		for (int i = 0; i < 100; i++) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					table[0] = findTable(panel[0]);
				}
			});
			if (table[0] != null && table[0].getRowCount() >= rows)
				break;
			Thread.sleep(100);
		}
		return table[0];
	}

	@Test(timeout = 60000)
	public void listsTheSharedDevice() throws Exception {
		ClientUserItem me = user(1, "me");
		ClientUserItem friend = user(2, "friend");
		device(10, "Friend's photos", friend, me);
		device(11, "My music", me, me);
		CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().addClientDataObject(me);

		final TheirStuffPanel[] panel = new TheirStuffPanel[1];
		final JTable[] table = { openPanel(panel, 1) };
		assertEquals(1, table[0].getRowCount());
		String listed = ((UserEntry)table[0].getModel().getValueAt(0, 2)).getText();
		assertTrue(listed, listed.indexOf("Friend's photos") >= 0);
		panel[0].close();
	}

	@Test(timeout = 60000)
	public void keepsTheSelectedDeviceWhenTheListIsResorted() throws Exception {
		ClientUserItem me = user(1, "me");
		ClientUserItem friend = user(2, "friend");
		// the sort's tie-break compares owner names, so the owner needs one
		friend.setFirstName("Friend");
		device(20, "A music", friend, me);
		device(21, "B photos", friend, me);
		CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().addClientDataObject(me);

		final TheirStuffPanel[] panel = new TheirStuffPanel[1];
		final JTable[] table = { openPanel(panel, 2) };
		// "A music" is selected, then the name column is sorted ascending and then descending,
		// which moves it to the other row.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				table[0].setRowSelectionInterval(0, 0);
				int x = table[0].getTableHeader().getHeaderRect(2).x + 1;
				for (int i = 0; i < 2; i++)
					panel[0].mouseClicked(new MouseEvent(table[0].getTableHeader(), MouseEvent.MOUSE_CLICKED,
							0, 0, x, 5, 1, false, MouseEvent.BUTTON1));
			}
		});
		final String[] selected = new String[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				selected[0] = ((UserEntry)table[0].getValueAt(table[0].getSelectedRow(), 2)).getText();
			}
		});
		assertTrue(selected[0], selected[0].indexOf("A music") >= 0);
		panel[0].close();
	}

	@Test(timeout = 60000)
	public void anOfflineAndPendingEntryIsDrawnDisabled() throws Exception {
		ClientUserItem me = user(1, "me");
		ClientUserItem friend = user(2, "friend");
		device(30, "Friend's music", friend, me);
		CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().addClientDataObject(me);

		final TheirStuffPanel[] panel = new TheirStuffPanel[1];
		final JTable[] table = { openPanel(panel, 1) };
		final boolean[] enabled = new boolean[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				UserEntry entry = (UserEntry)table[0].getValueAt(0, 2);
				UserEntry normal = new UserEntry(entry.rowIBelongTo, "Normal", "", UserEntry.STATE_NORMAL);
				// the renderer is one label for every cell: an enabled cell is drawn first
				enabled[0] = table[0].getCellRenderer(0, 2).getTableCellRendererComponent(table[0], normal, false, false, 0, 2).isEnabled();
				entry.setOffline(true);
				entry.setPending(true);
				enabled[1] = table[0].getCellRenderer(0, 2).getTableCellRendererComponent(table[0], entry, false, false, 0, 2).isEnabled();
			}
		});
		assertTrue(enabled[0]);
		assertFalse(enabled[1]);
		panel[0].close();
	}
}
