package lorlelin.webTop.client.databaseObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import lorlelin.service.b.Message;
import lorlelin.service.b.MessageFactory;

import org.junit.Test;

/**
 * The client's data-object tables take the server's user data message (protocol 10) and keep,
 * after each message, exactly the rows it lists.
 */
public class TableSetManagerTest {

	/** A user data message listing the given users and nodes (no grants, devices or notes). */
	private static Message userMessage(int[] userIDs, String[] usernames, int[] nodeIDs, int[] nodeOwners) {
		Message m = MessageFactory.createOutputMessage();
		m.addParameterInt(TableSetManager.messageProtocolID);
		m.addParameterBoolean(true);
		addUsers(m, userIDs, usernames);
		m.addParameterBoolean(false); // grants
		m.addParameterBoolean(false); // grant permissions
		m.addParameterBoolean(false); // devices
		m.addParameterBoolean(true);  // nodes
		int n = nodeIDs.length;
		m.addParameterIntArray(nodeIDs);
		m.addParameterIntArray(new int[n]);
		m.addParameterStringArray(names("node", nodeIDs));
		m.addParameterStringArray(names("description", nodeIDs));
		m.addParameterIntArray(nodeOwners);
		m.addParameterIntArray(new int[n]);
		m.addParameterIntArray(new int[n]);
		m.addParameterIntArray(new int[n]);
		m.addParameterBoolean(false); // grants again
		m.addParameterBoolean(false); // grant permissions again
		m.addParameterBoolean(false); // users again
		m.addParameterBoolean(false); // notes
		return m;
	}

	private static void addUsers(Message m, int[] ids, String[] usernames) {
		int n = ids.length;
		m.addParameterBoolean(true);
		m.addParameterIntArray(ids);
		m.addParameterStringArray(usernames);
		m.addParameterIntArray(new int[n]);
		m.addParameterIntArray(new int[n]);
		m.addParameterIntArray(new int[n]);
		m.addParameterStringArray(names("first", ids));
		m.addParameterStringArray(names("last", ids));
		m.addParameterStringArray(names("mail", ids));
		m.addParameterStringArray(names("cs", ids));
		m.addParameterIntArray(new int[n]);
		m.addParameterIntArray(new int[n]);
		m.addParameterIntArray(new int[n]);
		m.addParameterStringArray(names("", ids));
		m.addParameterIntArray(new int[n]);
	}

	private static String[] names(String prefix, int[] ids) {
		String[] s = new String[ids.length];
		for (int i = 0; i < ids.length; i++) s[i] = prefix + ids[i];
		return s;
	}

	@Test
	public void userMessageFillsTheTables() {
		TableSetManager tables = TableSetManager.getUserTableSetManager();
		tables.processUserMessage(userMessage(new int[] {7, 8}, new String[] {"alice", "bob"},
				new int[] {70}, new int[] {7}));

		UserData alice = tables.getUserManager().findUser(7);
		assertNotNull(alice);
		assertEquals("alice", alice.getUsername());
		assertSame(tables.getUserManager().findUser(8), tables.getUserManager().find("bob"));
		assertEquals(2, tables.getUserManager().findAllInstances().size());
		assertNotNull(tables.getNodeManager().find(70));
	}

	@Test
	public void nextMessageKeepsListedRowsAndDropsTheOthers() {
		TableSetManager tables = TableSetManager.getUserTableSetManager();
		tables.processUserMessage(userMessage(new int[] {7, 8}, new String[] {"alice", "bob"},
				new int[] {70}, new int[] {7}));
		UserData alice = tables.getUserManager().findUser(7);

		tables.processUserMessage(userMessage(new int[] {7}, new String[] {"alice2"}, new int[0], new int[0]));

		assertSame(alice, tables.getUserManager().findUser(7));
		assertEquals("alice2", alice.getUsername());
		assertNull(tables.getUserManager().findUser(8));
		assertNull(tables.getNodeManager().find(70));
		assertEquals(1, tables.getUserManager().findAllInstances().size());
	}

	@Test
	public void otherProtocolIsIgnored() {
		TableSetManager tables = TableSetManager.getUserTableSetManager();
		tables.processUserMessage(userMessage(new int[] {7}, new String[] {"alice"}, new int[0], new int[0]));
		Message other = MessageFactory.createOutputMessage();
		other.addParameterInt(TableSetManager.messageProtocolID + 1);
		other.addParameterBoolean(true);
		tables.processUserMessage(other);
		assertNotNull(tables.getUserManager().findUser(7));
		assertTrue(!TableSetManager.isNewData(other));
	}

	@Test
	public void nodeMessageOfOtherProtocolLeavesTheTablesReadable() {
		TableSetManager tables = TableSetManager.getNodeTableSetManager();
		Message other = MessageFactory.createOutputMessage();
		other.addParameterInt(TableSetManager.messageProtocolID + 1);
		other.addParameterBoolean(true);
		tables.processNodeMessage(other);
		assertTrue(tables.beginReading(1000));
		tables.endReading();
	}
}
