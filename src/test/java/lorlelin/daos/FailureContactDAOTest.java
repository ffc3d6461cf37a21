package lorlelin.daos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Iterator;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.resilientefforts.beans.ListBean;
import org.resilientefforts.dataaccess.DAO;
import org.resilientefforts.exceptions.WrappedException;

import lorlelin.beans.FailureContactBean;
import lorlelin.communication.databasecentral.server.CentralServer;

/**
 * The failure contacts the failover console keeps and the dispatcher mails, through the Hibernate
 * DAO, its connections from the site's master-slave pool (hibernate.cfg.xml), against MariaDB on
 * this machine.
 */
public class FailureContactDAOTest {

	/** The database central server that names the pool's database (CentralDatabaseSetting.txt). */
	@BeforeClass
	public static void startDatabaseCentral() {
		Thread server = new Thread() {
			public void run() {
				CentralServer.main(new String[0]);
			}
		};
		server.setDaemon(true);
		server.start();
	}

	private DAO dao = new FailureContactDAO();

	@Before
	@After
	public void emptyTable() throws WrappedException {
		ListBean all = (ListBean) dao.getNamedQueryList("AllFailureContactsOrderByFirstName", new FailureContactBean());
		for (Iterator i = all.iterator(); i.hasNext();)
			dao.executeDelete(i.next());
	}

	private FailureContactBean contact(String firstName, String email, boolean enabled) {
		FailureContactBean contact = new FailureContactBean();
		contact.setFirstName(firstName);
		contact.setLastName("Doe");
		contact.setEmail(email);
		contact.setEnabled(enabled);
		return contact;
	}

	@Test
	public void contactsAreStoredListedAndRemoved() throws WrappedException {
		FailureContactBean zed = (FailureContactBean) dao.executeInsert(contact("Zed", "zed@example.com", true));
		dao.executeInsert(contact("Amy", "amy@example.com", false));
		assertNotNull(zed.getContactId());

		ListBean all = (ListBean) dao.getNamedQueryList("AllFailureContactsOrderByFirstName", new FailureContactBean());
		assertEquals(2, all.size());
		assertEquals("Amy", ((FailureContactBean) all.getChild(0)).getFirstName());
		assertEquals("Zed", ((FailureContactBean) all.getChild(1)).getFirstName());

		// the dispatcher mails the enabled contacts only
		FailureContactBean criteria = new FailureContactBean();
		criteria.setEnabled(true);
		ListBean enabled = (ListBean) dao.getList(criteria);
		assertEquals(1, enabled.size());
		assertEquals("zed@example.com", ((FailureContactBean) enabled.getChild(0)).getEmail());

		FailureContactBean byId = new FailureContactBean();
		byId.setContactId(zed.getContactId());
		assertEquals("Zed", ((FailureContactBean) dao.getSingle(byId)).getFirstName());

		dao.executeDelete(zed);
		assertEquals(null, dao.getSingle(byId));
	}

	@Test
	public void aFailedInsertIsReportedAndRolledBack() throws WrappedException {
		try {
			dao.executeInsert(contact("NoMail", null, true));
			fail("a contact without an e-mail address was stored");
		} catch (WrappedException e) {
			assertTrue(e.getCause() != null);
		}
		dao.executeInsert(contact("Bob", "bob@example.com", true));
		ListBean all = (ListBean) dao.getNamedQueryList("AllFailureContactsOrderByFirstName", new FailureContactBean());
		assertEquals(1, all.size());
		assertFalse("NoMail".equals(((FailureContactBean) all.getChild(0)).getFirstName()));
	}
}
