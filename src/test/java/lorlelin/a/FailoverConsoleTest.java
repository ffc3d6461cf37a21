package lorlelin.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import lorlelin.a.f.AccountSiteTest;
import lorlelin.webTop.server.WebSite;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * The failover console (S16) through the running web application: a system administrator lists
 * the workers and adds one (Hibernate DAO on the worker table); others are sent to log in.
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

	@Test
	public void systemAdministratorListsAndAddsAWorker() throws Exception {
		WebSite site = new WebSite();
		String username = AccountSiteTest.unique("sysa");
		AccountSiteTest.signUp(site, username, username + "@mail.example", "secret123");
		// the system administrator status bit (UserStatus.STATUS_SYSTEM_ADMIN)
		WebSite.execute("update useritem set status = status | 2048 where username=?", username.toUpperCase());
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
	public void strangersAreSentToLogIn() throws Exception {
		WebSite site = new WebSite();
		site.get("failover/worker.do?macAddress=none");
		assertEquals(302, site.status);
		assertTrue(site.location, site.location.endsWith("/get/add.jsp"));
	}
}
