package lorlelin.webTop.client.gui3.g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static lorlelin.webTop.client.ClientTestObjects.device;
import static lorlelin.webTop.client.ClientTestObjects.find;
import static lorlelin.webTop.client.ClientTestObjects.user;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.dataObject.ClientUserItem;

import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import lorlelin.webTop.client.ClientTestObjects;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;

import org.junit.Before;
import org.junit.Test;

/**
 * The home frame's "their stuff" tab lists the device another user shares with the logged-in
 * user, from the user's data objects (the authorization agent's cache), and not the user's own;
 * its rows are drawn disabled when offline.
 */
public class TheirStuffPanelTest {

	@Before
	public void setUpClient() throws Exception {
		ClientTestObjects.setUpClient();
		URLManager.setupURLs();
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
					table[0] = (JTable)find(panel[0], JTable.class);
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
		device(10, "Friend's photos", friend, me, true);
		device(11, "My music", me, me, true);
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
		device(20, "A music", friend, me, true);
		device(21, "B photos", friend, me, true);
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
		device(30, "Friend's music", friend, me, true);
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
