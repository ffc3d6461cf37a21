package lorlelin.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import lorlelin.a.f.AccountSiteTest;
import lorlelin.webTop.server.WebSite;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * The failover console through the running web application: a system administrator lists
 * the workers and adds one (Hibernate DAO on the worker table), and a connection server submitted
 * from its page keeps its state; others are sent to log in.
 */
public class FailoverConsoleTest {

	@AfterClass
	public static void removeUsers() throws Exception {
		WebSite.removeUsers();
	}

	private String mac;

	@After
	public void removeWorker() throws Exception {
		// the dispatcher gives connection servers to the workers of the table
		WebSite.execute("delete from worker where macaddress=?", mac);
	}

	private static String signUpSystemAdministrator(WebSite site) throws Exception {
		String username = AccountSiteTest.unique("sysa");
		AccountSiteTest.signUp(site, username, username + "@mail.example", "secret123");
		// the system administrator status bit (UserStatus.STATUS_SYSTEM_ADMIN)
		WebSite.execute("update useritem set status = status | ? where username=?", 2048, username.toUpperCase());
		return username;
	}

	@Test
	public void systemAdministratorListsAndAddsAWorker() throws Exception {
		WebSite site = new WebSite();
		String username = signUpSystemAdministrator(site);
		mac = "02-12-" + username.substring(4).toUpperCase();

		site.get("failover/listWorkers.do");
		assertEquals(200, site.status);
		assertTrue(site.body, site.body.contains("<h1>workers</h1>"));
		site.post("failover/submitWorker.do", "macAddress", mac, "ipAddress", "127.0.0.2", "hostName", "worker-" + username,
				"maxPowerUnits", "50", "submitFlag", "Add");
		assertTrue(site.body, site.body.contains("<h1>workers</h1>"));
		assertEquals("worker-" + username, WebSite.query("select hostname from worker where macaddress=?", mac));
		site.get("failover/listWorkers.do");
		assertTrue(site.body.contains(mac));

		site.get("failover/worker.do?macAddress=" + mac);
		assertTrue(site.body, site.body.contains("<h1>worker</h1>"));
		assertTrue(site.body.contains("worker-" + username));
	}

	@Test
	public void aConnectionServerSubmittedFromItsPageStaysOperational() throws Exception {
		WebSite site = new WebSite();
		signUpSystemAdministrator(site);
		WebSite.execute("insert into connectionserver (CONNECTIONSERVERID, NAME, ISOPERATIONAL, IPADDRESS, PORT, MAXPOWERUNITS,"
				+ " LOCALIPADDRESS, UPDATING) values (?, ?, ?, ?, ?, ?, ?, ?)", 990005, "failover-test-cs", 1, "127.0.0.1", 15000, 100,
				"127.0.0.1", 0);
		try {
			// the page carries every field that the submit (or the worker, on Start) writes back
			site.get("failover/connectionServer.do?connectionServerId=990005");
			assertTrue(site.body, site.body.contains("name=\"operational\" value=\"true\""));
			site.post("failover/submitConnectionServer.do", "updating", "false", "connectionServerId", "990005",
					"name", "failover-test-cs", "ipAddress", "127.0.0.1", "localIpAddress", "127.0.0.1", "port", "15000",
					"macAddress", "", "maxPowerUnits", "200", "operational", "true", "submitFlag", "submitFlag");
			assertEquals("200", String.valueOf(WebSite.query("select MAXPOWERUNITS from connectionserver where CONNECTIONSERVERID=?", 990005)));
			assertEquals("1", String.valueOf(WebSite.query("select ISOPERATIONAL+0 from connectionserver where CONNECTIONSERVERID=?", 990005)));
		} finally {
			WebSite.execute("delete from connectionserver where CONNECTIONSERVERID=?", 990005);
		}
	}

	@Test
	public void strangersAreSentToLogIn() throws Exception {
		WebSite site = new WebSite();
		site.get("failover/worker.do?macAddress=none");
		assertEquals(302, site.status);
		assertTrue(site.location, site.location.endsWith("/get/add.jsp"));
	}

	@Test
	public void theAuthoritativeDispatcherMadeAuthorityAgainStaysAuthority() throws Exception {
		WebSite site = new WebSite();
		String username = signUpSystemAdministrator(site);
		mac = "02-13-" + username.substring(4).toUpperCase();
		WebSite.execute("insert into dispatcher (MACADDRESS, IPADDRESS, AUTHORITY) values (?, ?, ?)", mac, "127.0.0.3", 1);
		try {
			site.post("failover/submitDispatcher.do", "macAddress", mac, "makeAuthorityFlag", "makeAuthorityFlag");
			assertEquals("1", String.valueOf(WebSite.query("select AUTHORITY+0 from dispatcher where MACADDRESS=?", mac)));
		} finally {
			WebSite.execute("delete from dispatcher where MACADDRESS=?", mac);
		}
	}
}
