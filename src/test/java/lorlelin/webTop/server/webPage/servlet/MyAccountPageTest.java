package lorlelin.webTop.server.webPage.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import lorlelin.webTop.server.WebSite;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A template page filled from the database. The account page of a signed-in user shows
 * that user's record; without a sign-in it sends the browser to the log-in page. The payment
 * step of the log-in and sign-up forms sends a user of an alliance with a pricing page to that page.
 */
public class MyAccountPageTest {

	private static String username;

	@BeforeClass
	public static void addUser() throws Exception {
		int id = 700000000 + (int) (System.currentTimeMillis() % 100000000);
		username = "p11p" + id;
		WebSite.users.add(username);
		WebSite.execute("insert into useritem (userItemID, username, password, firstName, lastName, email, status) "
				+ "values (?, ?, ?, ?, ?, ?, 0)", id, username.toUpperCase(), "pw1234", "Ada", "Byron", username + "@example.com");
	}

	@AfterClass
	public static void removeUsers() throws Exception {
		WebSite.removeUsers();
	}

	@Test
	public void theSignedInUsersRecordFillsTheAccountPage() throws Exception {
		WebSite browser = new WebSite();
		browser.post("servlet/lorlelin.webTop.server.webPage.servlet.LoginForm", "username", username, "password", "pw1234",
				"nextscreen", "4");
		assertEquals(302, browser.status);
		browser.get("servlet/lorlelin.webTop.server.webPage.servlet.MyAccount");
		assertEquals(200, browser.status);
		assertTrue(browser.body, browser.body.contains("Hello Ada."));
		assertTrue(browser.body, browser.body.contains("<td id=\"username\">" + username.toUpperCase() + "</td>"));
		// the address is not verified yet (status 0)
		assertTrue(browser.body, browser.body.contains("<td>Pending Email</td><td id=\"email\">" + username + "@example.com</td>"));
	}

	@Test
	public void thePricingStepOfLogInAndSignUpGoesToTheAlliancesPricingPage() throws Exception {
		String pricing = WebSite.URL + "products/philipsPricing.jsp?hadditional2=";
		int id = 720000000 + (int) (System.currentTimeMillis() % 100000000);
		String member = "p11a" + id;
		WebSite.users.add(member);
		WebSite.execute("insert into useritem (userItemID, username, password, firstName, lastName, email, status) "
				+ "values (?, ?, ?, ?, ?, ?, 0)", id, member.toUpperCase(), "pw1234", "Al", "Lee", member + "@example.com");
		WebSite.execute("insert into userreferralinfo (userItemID, allianceID) values (?, ?)", id, "AP");
		WebSite browser = new WebSite();
		browser.post("servlet/lorlelin.webTop.server.webPage.servlet.LoginForm", "username", member, "password", "pw1234",
				"destu", "x", "phpu", "http://pricing.example/page");
		assertEquals(302, browser.status);
		assertTrue(browser.location, browser.location.startsWith(pricing));

		String newcomer = "p11n" + id;
		WebSite.users.add(newcomer);
		browser = new WebSite();
		browser.post("servlet/lorlelin.webTop.server.webPage.servlet.PririTiaSignup", "username", newcomer, "password",
				"secret123", "confirm", "secret123", "first", "Al", "last", "Lee", "email", newcomer + "@example.com",
				"confirm_email", newcomer + "@example.com", "AllianceID", "AP", "page_id", "buy", "IS_TEST_ACCOUNT", "1",
				"destu", "x", "phpu", "http://pricing.example/page");
		assertEquals(302, browser.status);
		assertTrue(browser.location, browser.location.startsWith(pricing));
	}

	@Test
	public void withoutSignInTheAccountPageSendsToTheLogInPage() throws Exception {
		WebSite browser = new WebSite();
		browser.get("servlet/lorlelin.webTop.server.webPage.servlet.MyAccount");
		assertEquals(302, browser.status);
		assertTrue(browser.location, browser.location.contains("/servlet/lorlelin.webTop.server.webPage.servlet.Login"));
	}
}
