package lorlelin.webTop.server.billingSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import lorlelin.webTop.server.WebSite;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * An order through the order pages is charged through the payment gateway's stand-in,
 * which declines it: the decline is logged and the account stays unpaid.
 */
public class DeclinedChargeTest {

	private static final String ORDER = "servlet/lorlelin.webTop.server.webPage.servlet.OrderForm";

	@AfterClass
	public static void removeUsers() throws Exception {
		WebSite.removeUsers();
	}

	@Test
	public void aDeclinedChargeLeavesTheAccountUnpaid() throws Exception {
		int id = 710000000 + (int) (System.currentTimeMillis() % 100000000);
		String username = "p11b" + id;
		WebSite.users.add(username);
		WebSite.execute("insert into useritem (userItemID, username, password, firstName, lastName, email, status) "
				+ "values (?, ?, ?, ?, ?, ?, ?)", id, username.toUpperCase(), "pw1234", "Bo", "Kay", username + "@example.com", 0);
		WebSite browser = new WebSite();
		browser.post("servlet/lorlelin.webTop.server.webPage.servlet.LoginForm", "username", username, "password", "pw1234",
				"nextscreen", "12");
		assertEquals(302, browser.status);

		String[] address = { "address", "1 Main St", "city", "Springfield", "state", "CA", "zipcode", "94000", "country",
				"United States", "phone_number", "5550100", "payment_option_id", "1" };
		browser.post(ORDER, concat(new String[] { "PAGE_ID", "ORDERFORM_ADDRESS" }, address));
		assertEquals(browser.body, 200, browser.status);
		assertTrue(browser.body, browser.body.contains("name=\"PAGE_ID\" value=\"ORDERFORM_CHECKOUT\""));
		Object subscription = WebSite.query("select subscriptionID from usersubscriptioninfo where useritemID=?", id);
		assertNotNull(subscription);

		browser.post(ORDER, concat(new String[] { "PAGE_ID", "ORDERFORM_CHECKOUT", "cc_type", "Visa", "cc_num",
				"4111111111111111", "exp_month", "12", "exp_year", "30", "name_on_card", "Bo Kay", "cvv_value", "123" },
				address));
		assertEquals(browser.body, 200, browser.status);

		assertEquals("12", WebSite.query("select result from transactioninfo where subscriptionid=?", subscription));
		int status = ((Number) WebSite.query("select status from useritem where useritemid=?", id)).intValue();
		assertEquals("the account must not be active (paid)", 0, status & 0x40);
		assertTrue(browser.body, browser.body.contains("id=\"status\">Membership: Evaluator"));
	}

	private static String[] concat(String[] a, String[] b) {
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
