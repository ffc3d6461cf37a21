package lorlelin.marketingSystem.fastMark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import lorlelin.a.f.AccountSiteTest;
import lorlelin.c.EtlSessions;
import lorlelin.marketingSystem.a.SignupTrackingTest;
import lorlelin.webTop.server.WebSite;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * The ad-hoc reports through the running web application: a site account logs in to the report
 * form; RunETL loads the site's accounts into virtualuseritem; an administrator's reports filter and group
 * its rows by the form's columns.
 */
public class FastMarkTest {

	@AfterClass
	public static void removeUsers() throws Exception {
		WebSite.removeUsers();
	}

	@Test
	public void aSiteAccountLogsInToTheReportForm() throws Exception {
		WebSite site = new WebSite();
		String username = AccountSiteTest.unique("fmlg");
		AccountSiteTest.signUp(site, username, username + "@mail.example", "secret123");
		String login = "servlet/lorlelin.marketingSystem.fastMark.FastMarkLogin";

		site.post(login, "u", username, "p", "secret124");
		assertTrue(site.location, site.location.endsWith("/login.jsp"));
		site.get("login.jsp");
		assertTrue(site.body, site.body.contains(login));
		site.post(login, "u", username, "p", "secret123");
		assertTrue(site.location, site.location.endsWith("/servlet/fastMark.html"));
		site.get("servlet/fastMark.html");
		assertTrue(site.body, site.body.contains("lorlelin.marketingSystem.fastMark.FastMarkServer"));
	}

	@Test
	public void runETLLoadsTheAccountsMadeThroughTheSite() throws Exception {
		String username = AccountSiteTest.unique("fmet");
		AccountSiteTest.signUp(new WebSite(), username, username + "@mail.example", "secret123");
		// a row with NULL canID and status, which the ETL's source mapping reads as ints
		String other = AccountSiteTest.unique("fmnl");
		AccountSiteTest.signUp(new WebSite(), other, other + "@mail.example", "secret123");
		WebSite.execute("update useritem set canid = null, status = null where username=?", other.toUpperCase());
		// and a referral row without a referral or a sign-up date (j holds them as an int and a long too)
		WebSite.execute("update userreferralinfo set referral = null, signupdate = null where useritemid ="
				+ " (select useritemid from useritem where username=?)", other.toUpperCase());

		WebSite site = new WebSite();
		// RunETL runs for a session that logged in to the report form
		site.post("servlet/lorlelin.marketingSystem.fastMark.FastMarkLogin", "u", username, "p", "secret123");
		site.get("servlet/lorlelin.marketingSystem.etl.RunETL");
		assertTrue(site.body, site.body.contains("Done."));
		assertEquals(username + "@mail.example",
				WebSite.query("select email from virtualuseritem where username=?", username.toUpperCase()));
		assertEquals(other + "@mail.example",
				WebSite.query("select email from virtualuseritem where username=?", other.toUpperCase()));
	}

	@Test
	public void runETLLoadsAUserWhoseIdLiesPastTheFirstChunk() throws Exception {
		// the lowest id past the first chunk of 50000 ids
		String username = AccountSiteTest.unique("fmck").toUpperCase();
		WebSite.users.add(username);
		WebSite.execute("insert into useritem (userItemID, username, password, email, status) values (?, ?, ?, ?, ?)",
				50001, username, "pw123456", username + "@mail.example", 0);

		lorlelin.marketingSystem.etl.FastMarkETL.runVirtualUserItemETL();
		assertEquals(username + "@mail.example",
				WebSite.query("select email from virtualuseritem where useritemid=?", 50001));
	}

	@Test
	public void reportsFilterAndGroupByTheFormsColumns() throws Exception {
		// a row as FastMarkETL writes it
		String username = AccountSiteTest.unique("fmrp").toUpperCase();
		WebSite.users.add(username);
		lorlelin.marketingSystem.c.u row = new lorlelin.marketingSystem.c.u();
		row.setUserItemId((int) (System.currentTimeMillis() % 1000000000L) + 1000000000);
		row.setUsername(username);
		row.setNumNodesOwned(3);
		row.setPayMessageOptout("Y");
		Session session = EtlSessions.getETLDestSession();
		session.saveOrUpdate(row);
		session.flush();
		session.connection().commit();
		EtlSessions.closeSession(session);
		WebSite site = SignupTrackingTest.administrator();
		String report = "servlet/lorlelin.marketingSystem.fastMark.FastMarkServer?csv=1&wc0="
				+ URLEncoder.encode("Username,=," + username, "UTF-8");

		site.get(report + "&isGB=f&p=Username&nwc=2&wc1=" + URLEncoder.encode("I Own - # of PCs,=,3", "UTF-8"));
		assertTrue(site.body, site.body.contains("\n" + username));
		site.get(report + "&isGB=t&ngbi=0&nwc=1&gbcol=" + URLEncoder.encode("Payment Message Optout", "UTF-8"));
		assertTrue(site.body, site.body.contains("\n1,Y"));
		// grouped with an aggregate of a column the form names
		site.get(report + "&isGB=t&ngbi=1&nwc=1&gbcol=" + URLEncoder.encode("Payment Message Optout", "UTF-8")
				+ "&gbi0=" + URLEncoder.encode("UserItemID,max", "UTF-8"));
		assertTrue(site.body, site.body.contains("\n1,Y," + row.getUserItemId()));
	}
}
