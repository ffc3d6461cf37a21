package lorlelin.marketingSystem.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import lorlelin.a.f.AccountSiteTest;
import lorlelin.marketingSystem.beanManagers.QueryResults;
import lorlelin.marketingSystem.c.RowData;
import lorlelin.webTop.server.WebSite;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The marketing admin site through the running web application: an administrator logs in
 * with the admin password, searches the sign-ups and exports the results as CSV.
 */
public class SignupTrackingTest {

	@AfterClass
	public static void removeUsers() throws Exception {
		WebSite.removeUsers();
	}

	/** Signs a new user up on site with the given status bits and the admin password adminpw1; gives the user name. */
	private static String signUpAdministrator(WebSite site, String prefix, int status) throws Exception {
		String admin = AccountSiteTest.unique(prefix);
		AccountSiteTest.signUp(site, admin, admin + "@mail.example", "secret123");
		WebSite.execute("update useritem set status = status | ? where username=?", status, admin.toUpperCase());
		WebSite.execute("insert into adminuser (useritemid, password, pwupdatetimestamp) select useritemid, ?, now()"
				+ " from useritem where username=?", "adminpw1", admin.toUpperCase());
		return admin;
	}

	/** A new marketing administrator, logged in with the admin password. */
	public static WebSite administrator() throws Exception {
		WebSite site = new WebSite();
		signUpAdministrator(site, "madm", 8);

		site.get("miaat/signupTracking.do");
		assertTrue("admin password first", site.body.contains("<h1>adminLogin</h1>"));
		site.post("miaat/adminLogin.do", "password", "wrongpw");
		assertTrue(site.body.contains("Incorrect password."));
		site.post("miaat/adminLogin.do", "password", "adminpw1");
		assertTrue(site.body, site.body.contains("<h1>signupTracking</h1>"));
		return site;
	}

	@Test
	public void aViewOnlyAdministratorLogsInAsViewOnly() throws Exception {
		WebSite site = new WebSite();
		// the view-only admin status bit (UserStatus.STATUS_VIEW_ONLY_ADMIN), no admin bit
		String admin = signUpAdministrator(site, "mvad", 0x8000);
		Object id = WebSite.query("select useritemid from useritem where username=?", admin.toUpperCase());

		site.post("miaat/adminLogin.do", "password", "adminpw1");
		assertTrue(site.body, site.body.contains("<h1>signupTracking</h1>"));
		// the user page is for full administrators: a view-only one is sent to the Admin page
		site.get("servlet/lorlelin.marketingSystem.servlets.UserInfo?UID=" + id);
		assertEquals(302, site.status);
		assertTrue(site.location, site.location.endsWith("/servlet/lorlelin.webTop.server.webPage.servlet.Admin"));
	}

	@Test
	public void aUserWhoIsNoAdministratorIsSentToTheAccountPage() throws Exception {
		int id = 730000000 + (int) (System.currentTimeMillis() % 10000000);
		WebSite.execute("insert into useritem (userItemID, username, password, email, status) values (?, ?, ?, ?, ?)",
				id, "MNAD" + id, "pw123456", "mnad" + id + "@example.com", 0);
		try {
			WebSite site = new WebSite();
			site.post("myAccount/login.do", "username", "mnad" + id, "password", "pw123456");
			site.get("miaat/miaat.do");
			assertEquals("https://" + new URL(WebSite.URL).getAuthority() + "/myAccount/myAccount.do", site.location);
		} finally {
			WebSite.execute("delete from userrequest where useritemid=?", id);
			WebSite.execute("delete from useritem where useritemid=?", id);
		}
	}

	@Test
	public void administratorSearchesSignupsAndExportsThem() throws Exception {
		String tracked = AccountSiteTest.unique("trck");
		AccountSiteTest.signUp(new WebSite(), tracked, tracked + "@mail.example", "secret123");
		// signed up yesterday: the search ends at the current minute
		WebSite.execute("update userreferralinfo set signupdate = signupdate - 86400000 where useritemid ="
				+ " (select useritemid from useritem where username=?)", tracked.toUpperCase());

		WebSite site = administrator();

		// the day before: only the tracked sign-up, not those of the tests running now
		Calendar from = Calendar.getInstance(TimeZone.getTimeZone("PST"));
		from.add(Calendar.HOUR_OF_DAY, -25);
		Calendar to = Calendar.getInstance(TimeZone.getTimeZone("PST"));
		to.add(Calendar.HOUR_OF_DAY, -23);
		site.post("miaat/signupTrackingSearch.do", "submit1", "Search", "searchButton1Type", "2", "dateRange1Type", "1",
				"startYear1", "" + from.get(Calendar.YEAR), "startMonth1", "" + (from.get(Calendar.MONTH) + 1),
				"startDay1", "" + from.get(Calendar.DAY_OF_MONTH), "startHour1", "" + from.get(Calendar.HOUR_OF_DAY),
				"startMin1", "" + from.get(Calendar.MINUTE),
				"endYear1", "" + to.get(Calendar.YEAR), "endMonth1", "" + (to.get(Calendar.MONTH) + 1),
				"endDay1", "" + to.get(Calendar.DAY_OF_MONTH), "endHour1", "" + to.get(Calendar.HOUR_OF_DAY),
				"endMin1", "" + to.get(Calendar.MINUTE),
				"startYear2", "2006", "startMonth2", "1", "startDay2", "1", "startHour2", "0", "startMin2", "0",
				"endYear2", "2006", "endMonth2", "1", "endDay2", "1", "endHour2", "0", "endMin2", "0",
				"selectGeneration", "true");
		assertTrue(site.body, site.body.contains("<h1>results</h1>"));
		assertTrue(site.body.contains(tracked.toUpperCase()));

		site.get("miaat/signupTrackingExport.do");
		assertEquals(200, site.status);
		String[] lines = site.body.split("\r?\n");
		String[] header = lines[0].split(";", -1);
		assertEquals("UserItem ID;Username;Email", lines[0].substring(0, 26));
		// the Generation column chosen alone: it is there, Referral is not
		int generation = Arrays.asList(header).indexOf("Generation");
		assertTrue(lines[0], generation > 0 && !Arrays.asList(header).contains("Referral"));
		String trackedGeneration = String.valueOf(WebSite.query("select r.generation from userreferralinfo r join useritem u"
				+ " on u.useritemid = r.useritemid where u.username=?", tracked.toUpperCase()));
		boolean found = false;
		for (int i = 1; i < lines.length; i++) {
			String[] fields = lines[i].split(";", -1);
			assertEquals("a value under each heading: " + lines[i], header.length, fields.length);
			found |= fields[1].equals(tracked.toUpperCase()) && fields[2].equals(tracked + "@mail.example")
					&& fields[generation].equals(trackedGeneration);
		}
		assertTrue(site.body, found);
	}

	@Test
	public void anEmptyHourIsAFormError() throws Exception {
		WebSite site = administrator();
		site.post("miaat/signupTrackingSearch.do", "submit1", "Search", "searchButton1Type", "2", "dateRange1Type", "1",
				"startYear1", "2006", "startMonth1", "1", "startDay1", "1", "startHour1", "", "startMin1", "0",
				"endYear1", "2006", "endMonth1", "2", "endDay1", "1", "endHour1", "0", "endMin1", "0",
				"startYear2", "2006", "startMonth2", "1", "startDay2", "1", "startHour2", "0", "startMin2", "0",
				"endYear2", "2006", "endMonth2", "1", "endDay2", "1", "endHour2", "0", "endMin2", "0");
		assertEquals(site.body, 200, site.status);
		assertTrue(site.body, site.body.contains("Date must be a whole number."));
	}

	@Test
	public void administratorSearchesTheTrackedSignupsOfATimeRange() throws Exception {
		// the database stamps the sign-up's request row in this machine's time
		Calendar from = Calendar.getInstance();
		from.add(Calendar.HOUR_OF_DAY, -1);
		String tracked = AccountSiteTest.unique("trkq");
		AccountSiteTest.signUp(new WebSite(), tracked, tracked + "@mail.example", "secret123");
		Calendar to = Calendar.getInstance();
		to.add(Calendar.HOUR_OF_DAY, 1);
		WebSite site = administrator();

		// the second search (no submit1): sign-ups from the web site (6) in the range, with their
		// request rows' time and type shown
		site.post("miaat/signupTrackingSearch.do", "dateRange1Type", "1", "dateRange2Type", "6",
				"searchButton2Type", "1", "selectTrackingType", "true",
				"startYear2", "" + from.get(Calendar.YEAR), "startMonth2", "" + (from.get(Calendar.MONTH) + 1),
				"startDay2", "" + from.get(Calendar.DAY_OF_MONTH), "startHour2", "" + from.get(Calendar.HOUR_OF_DAY),
				"startMin2", "" + from.get(Calendar.MINUTE),
				"endYear2", "" + to.get(Calendar.YEAR), "endMonth2", "" + (to.get(Calendar.MONTH) + 1),
				"endDay2", "" + to.get(Calendar.DAY_OF_MONTH), "endHour2", "" + to.get(Calendar.HOUR_OF_DAY),
				"endMin2", "" + to.get(Calendar.MINUTE),
				// the sign-up range ends there too: its default end, this minute's second 59, leaves
				// out a sign-up made later in that second
				"endYear1", "" + to.get(Calendar.YEAR), "endMonth1", "" + (to.get(Calendar.MONTH) + 1),
				"endDay1", "" + to.get(Calendar.DAY_OF_MONTH), "endHour1", "" + to.get(Calendar.HOUR_OF_DAY),
				"endMin1", "" + to.get(Calendar.MINUTE));
		assertTrue(site.body, site.body.contains("<h1>results</h1>"));
		assertTrue(site.body, site.body.contains(tracked.toUpperCase()));
		assertTrue(site.body.contains("<td class=\"trackingType\">SIGNUP_FROM_WEB_SITE</td>"));
	}

	@Test
	public void aSecondSearchWithoutASecondDateTypeGoesBackToTheForm() throws Exception {
		WebSite site = administrator();
		// results to refetch first: the web site sign-ups (6) of January 2006
		site.post("miaat/signupTrackingSearch.do", "dateRange1Type", "1", "dateRange2Type", "6", "searchButton2Type", "1",
				"startYear2", "2006", "startMonth2", "1", "startDay2", "1", "startHour2", "0", "startMin2", "0",
				"endYear2", "2006", "endMonth2", "2", "endDay2", "1", "endHour2", "0", "endMin2", "0");
		assertTrue(site.body, site.body.contains("<h1>results</h1>"));
		// no submit1 and no dateRange2Type: the second search of no case
		site.post("miaat/signupTrackingSearch.do", "dateRange1Type", "1", "searchButton2Type", "1",
				"startYear2", "2006", "startMonth2", "1", "startDay2", "1", "startHour2", "0", "startMin2", "0",
				"endYear2", "2006", "endMonth2", "2", "endDay2", "1", "endHour2", "0", "endMin2", "0");
		assertEquals(site.body, 200, site.status);
		assertTrue(site.body, site.body.contains("<h1>signupTracking</h1>"));
		// a refetch now runs the search of no case again
		site.get("miaat/signupTrackingRefetchResults.do");
		assertEquals(site.body, 200, site.status);
		assertTrue(site.body, site.body.contains("<h1>signupTracking</h1>"));
	}

	/** A row of the given user with the given tracking type. */
	private static RowData row(long user, String trackingType) {
		RowData row = new RowData();
		row.setUseritemID(user);
		row.setTrackingType(trackingType);
		return row;
	}

	@Test
	public void aUserOfOneRowMergedWithTwoRequestRowsGetsARowForEach() {
		QueryResults main = new QueryResults();
		main.setIsDistinctUser(true);
		HashMap users = new HashMap();
		users.put(7L, row(7, null));
		users.put(8L, row(8, null)); // no request rows: kept as it was
		main.setResults(users);
		HashMap requests = new HashMap();
		requests.put(1, row(7, "SIGNUP_FROM_WEB_SITE"));
		requests.put(2, row(7, "REGISTER_NODE"));
		QueryResults source = new QueryResults();
		source.setResults(new HashMap(Collections.singletonMap(7L, requests)));

		b.mergeTableResults(source, main, b.USERREQUEST_TABLE_ID);
		Set<String> rows = new HashSet<String>();
		for (Object row : main.getDisplayRowData())
			rows.add(((RowData) row).getUseritemID() + " " + ((RowData) row).getTrackingType());
		assertEquals(new HashSet<String>(Arrays.asList("7 SIGNUP_FROM_WEB_SITE", "7 REGISTER_NODE", "8 null")), rows);
	}

	@Test
	public void theOlderTrackingServletsFindAndShowAUser() throws Exception {
		String tracked = AccountSiteTest.unique("trco");
		AccountSiteTest.signUp(new WebSite(), tracked, tracked + "@mail.example", "secret123");
		Object id = WebSite.query("select useritemid from useritem where username=?", tracked.toUpperCase());
		WebSite site = administrator();
		String servlets = "servlet/lorlelin.marketingSystem.servlets.";

		// the single criterion search, test accounts included
		site.get(servlets + "TotalSignupTracking");
		assertTrue(site.body, site.body.contains("<h1>Track Signed Up Users</h1>"));
		site.post(servlets + "TotalSignupTrackingForm", "single_criteria", "Y", "search_by", "useritemid",
				"search_useritemid", "" + id, "include_test_accounts", "Y", "submit", "Search");
		assertTrue(site.body, site.body.contains("<h3>Verification links</h3>"));
		assertTrue(site.body.contains(tracked.toUpperCase()));

		// the user's page names the alliance sign-up stored (A1)
		site.get(servlets + "UserInfo?UID=" + id);
		assertEquals(site.body, 200, site.status);
		assertTrue(site.body, site.body.contains("<tr><td>Alliance</td><td>Lorlelin (A1)</td></tr>"));
		// without a user: back to the search page
		site.get(servlets + "UserInfo");
		String back = "servlet/lorlelin.webTop.server.backend.TotalSignupTracking?error=7";
		assertTrue(site.location, site.location.endsWith(back));
		site.get(back);
		assertTrue(site.body, site.body.contains("<h1>Track Signed Up Users</h1>"));
	}
}
