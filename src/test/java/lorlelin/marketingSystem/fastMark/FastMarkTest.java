package lorlelin.marketingSystem.fastMark;

import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import lorlelin.a.f.AccountSiteTest;
import lorlelin.c.EtlSessions;
import lorlelin.marketingSystem.a.SignupTrackingTest;
import lorlelin.webTop.server.WebSite;

import org.hibernate.Session;
import org.junit.Test;

/**
 * The ad-hoc reports (S15) through the running web application: a site account logs in to the report
 * form; an administrator's reports filter and group the rows of virtualuseritem by the form's columns.
 */
public class FastMarkTest {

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
	public void reportsFilterAndGroupByTheFormsColumns() throws Exception {
		// a row as FastMarkETL writes it
		String username = AccountSiteTest.unique("fmrp").toUpperCase();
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
	}
}
