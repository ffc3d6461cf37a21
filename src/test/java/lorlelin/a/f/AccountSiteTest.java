package lorlelin.a.f;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lorlelin.webTop.server.WebSite;

import org.junit.AfterClass;
import org.junit.Test;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/**
 * The account site through the running web application and its database: sign up, change
 * the password, log out and in again, see the account; the sign-up form's validation; the link of the
 * verification mail; its opt-out link; a forgotten password reset through the mailed link.
 */
public class AccountSiteTest {

	public static String unique(String prefix) {
		return prefix + Long.toString(System.currentTimeMillis() % 2176782336L, 36);
	}

	public static void signUp(WebSite site, String username, String email, String password) throws Exception {
		WebSite.users.add(username);
		site.post("get/submitSignup.do", "username", username, "email", email, "confirmEmail", email,
				"password", password, "confirmPassword", password, "firstname", "Ann", "lastname", "Lee",
				"allowEmails", "Y");
	}

	@AfterClass
	public static void removeUsers() throws Exception {
		WebSite.removeUsers();
	}

	@Test
	public void signUpChangePasswordLogInAndSeeTheAccount() throws Exception {
		WebSite site = new WebSite();
		String username = unique("acct");
		String email = username + "@mail.example";
		signUp(site, username, email, "secret123");
		assertEquals(200, site.status);
		assertTrue(site.body, site.body.contains("<h1>myAccount</h1>"));
		assertTrue(site.body.contains(email));
		assertNotNull(WebSite.query("select useritemid from useritem where username=?", username.toUpperCase()));

		site.post("myAccount/submitEditPassword.do", "oldPassword", "wrong1234", "newPassword", "newsecret1",
				"confirmPassword", "newsecret1");
		assertTrue(site.body, site.body.contains("<h1>editPassword</h1>"));
		assertTrue(site.body.contains("Password incorrect."));
		site.post("myAccount/submitEditPassword.do", "oldPassword", "secret123", "newPassword", "newsecret1",
				"confirmPassword", "newsecret1");
		assertTrue(site.body, site.body.contains("<h1>myAccount</h1>"));

		site.get("myAccount/logout.do");
		site.get("myAccount/myAccount.do");
		assertTrue("logged out: the log-in page", site.body.contains("<h1>login</h1>"));
		site.post("myAccount/login.do", "username", username, "password", "secret123");
		assertTrue(site.body, site.body.contains("<h1>login</h1>"));
		assertFalse(site.body.contains(email));
		site.post("myAccount/login.do", "username", username, "password", "newsecret1");
		assertTrue(site.body, site.body.contains("<h1>myAccount</h1>"));
		site.get("myAccount/myAccount.do");
		assertTrue(site.body.contains(email));
		assertTrue(site.body.contains(username.toUpperCase()));
	}

	@Test
	public void signUpRefusesTakenNamesAndMismatchedEntries() throws Exception {
		String username = unique("dupe");
		signUp(new WebSite(), username, username + "@mail.example", "secret123");

		WebSite site = new WebSite();
		String other = unique("othr");
		signUp(site, username, other + "@mail.example", "secret123");
		assertTrue(site.body, site.body.contains("<h1>signup</h1>"));
		assertTrue(site.body.contains("Username taken."));

		// an address is taken once another account has verified it (UserStatus.STATUS_EMAILVERIFIED)
		signUp(site, other, username + "@mail.example", "secret123");
		assertFalse(site.body.contains("Email taken."));
		WebSite.execute("update useritem set status = status | ? where username=?", 512, username.toUpperCase());
		String third = unique("thrd");
		signUp(site, third, username + "@mail.example", "secret123");
		assertTrue(site.body, site.body.contains("Email taken."));
		assertNull(WebSite.query("select useritemid from useritem where username=?", third.toUpperCase()));
		other = unique("frth");

		site.post("get/submitSignup.do", "username", other, "email", other + "@mail.example", "confirmEmail",
				other + "@mail.example", "password", "secret123", "confirmPassword", "secret124", "firstname", "Ann",
				"lastname", "Lee");
		assertTrue(site.body.contains("Passwords not matched."));
		assertNull(WebSite.query("select useritemid from useritem where username=?", other.toUpperCase()));
	}

	@Test
	public void aReferralEnteredAtSignUpIsKept() throws Exception {
		String username = unique("refr");
		WebSite.users.add(username);
		new WebSite().post("servlet/lorlelin.webTop.server.webPage.servlet.SignupForm", "SIGN_UP", "SIGNUP_PAGE1",
				"username", username, "password", "secret123", "confirm", "secret123", "first", "Ann", "last", "Lee",
				"email", username + "@mail.example", "confirm_email", username + "@mail.example", "REFERRAL", "4242");
		assertEquals(4242, ((Number) WebSite.query("select r.referral from userreferralinfo r join useritem u"
				+ " on u.useritemid = r.useritemid where u.username=?", username.toUpperCase())).intValue());
	}

	@Test
	public void anEmptySignUpIsSentBackAndMakesNoAccount() throws Exception {
		WebSite site = new WebSite();
		site.post("get/submitSignup.do", "username", "", "email", "", "confirmEmail", "", "password", "",
				"confirmPassword", "", "firstname", "", "lastname", "", "allowEmails", "Y");
		assertTrue(site.body, site.body.contains("<h1>signup</h1>"));
		assertTrue(site.body.contains("Username is required.") && site.body.contains("Password is required."));
		// a co-brand sign-up (the e-mail is the username), empty but for the phone number
		site.post("get/submitCorporateSignup.do", "page_id", "hcr", "email", "", "confirmEmail", "", "password", "",
				"confirmPassword", "", "firstname", "", "lastname", "", "phoneNumber", "5550100");
		assertTrue(site.body, site.body.contains("E-mail is required.") && site.body.contains("Last name is required."));
		assertNull(WebSite.query("select useritemid from useritem where username=?", ""));

		// an invitation sign-up leaves the invited row as it is; the old-account log-in through the same
		// form needs only username and password
		int invitee = 740000000 + (int) (System.currentTimeMillis() % 10000000);
		WebSite.execute("insert into useritem (userItemID, username, password, email, status) values (?, ?, ?, ?, ?)",
				invitee, "INVITEE", "tmp12345", "inv" + invitee + "@mail.example", 0);
		try {
			site.post("get/submitInvitationSignup.do", "p1", String.valueOf(invitee), "p2", "tmp12345", "username", "",
					"password", "", "confirmPassword", "", "firstname", "", "lastname", "");
			assertTrue(site.body, site.body.contains("Username is required.") && site.body.contains("Last name is required."));
			assertEquals("INVITEE", WebSite.query("select username from useritem where useritemid=?", invitee));
			site.post("get/submitInvitationOldAccountLogin.do", "p1", String.valueOf(invitee), "p2", "tmp12345",
					"currentUserLogin", "Y", "username", "", "password", "");
			assertTrue(site.body, site.body.contains("Username is required."));
			assertFalse(site.body.contains("Last name is required."));
		} finally {
			WebSite.execute("delete from useritem where useritemid=?", invitee);
		}
	}

	@Test
	public void anInvalidInvitationLinkLeadsToTheLogInForm() throws Exception {
		WebSite site = new WebSite();
		site.get("servlet/lorlelin.webTop.server.webPage.servlet.ProcessUserInvitation?p1=x");
		site.get(site.location.substring(WebSite.URL.length()));
		assertEquals(200, site.status);
		assertTrue(site.body, site.body.contains("action=\"/pririTiaWeb/login.do\""));
	}

	@Test
	public void theWebLogInRefusesAWrongPassword() throws Exception {
		String username = unique("webl");
		signUp(new WebSite(), username, username + "@mail.example", "secret123");
		WebSite site = new WebSite();
		site.post("pririTiaWeb/login.do", "username", username, "password", "wrong1234", "deviceItemID", "");
		assertEquals(200, site.status);
		assertTrue(site.body, site.body.contains("<h1>login</h1>"));
		site.post("pririTiaWeb/login.do", "username", username, "password", "secret123", "deviceItemID", "");
		assertTrue(site.location, site.location.endsWith("support/pririTiaWeb/index.jsp?p3="));
	}

	@Test
	public void theVerificationLinkVerifiesTheAddress() throws Exception {
		WebSite site = new WebSite();
		String username = unique("vrfy");
		String email = username + "@mail.example";
		signUp(site, username, email, "secret123");
		Object id = WebSite.query("select useritemid from useritem where username=?", username.toUpperCase());
		String link = "servlet/lorlelin.webTop.server.webPage.servlet.EmailVerificationProcessor?g1=" + id + "&g2=";

		site.get(link + "1-2-3");
		assertTrue(site.body, site.body.contains("<td class=\"authenticationFailed\">true</td>"));
		assertEquals(0, ((Number) WebSite.query("select status & 512 from useritem where useritemid=?", id)).intValue());

		site.get(link + lorlelin.webTop.server.verificationSystem.EmailVerification.getMd5EncryptedString(email));
		assertTrue(site.body, site.body.contains("<td class=\"isVerificationSuccessful\">true</td>"));
		assertTrue(site.body.contains("<td class=\"verifiedEmail\">" + email + "</td>"));
		assertEquals(512, ((Number) WebSite.query("select status & 512 from useritem where useritemid=?", id)).intValue());
	}

	@Test
	public void anEmptyPendingAddressLeavesTheSignUpAddressToVerify() throws Exception {
		WebSite site = new WebSite();
		String username = unique("vrfe");
		String email = username + "@mail.example";
		signUp(site, username, email, "secret123");
		Object id = WebSite.query("select useritemid from useritem where username=?", username.toUpperCase());
		WebSite.execute("update useritem set unverifiedemail='' where useritemid=?", id);

		site.get("servlet/lorlelin.webTop.server.webPage.servlet.EmailVerificationProcessor?g1=" + id + "&g2="
				+ lorlelin.webTop.server.verificationSystem.EmailVerification.getMd5EncryptedString(email));
		assertTrue(site.body, site.body.contains("<td class=\"isVerificationSuccessful\">true</td>"));
		assertEquals(email, WebSite.query("select email from useritem where useritemid=?", id));
	}

	@Test
	public void theOptOutLinkOfTheVerificationMailOptsOut() throws Exception {
		WebSite site = new WebSite();
		String username = unique("optt");
		String email = username + "@mail.example";
		signUp(site, username, email, "secret123");
		Object id = WebSite.query("select useritemid from useritem where username=?", username.toUpperCase());

		String link = lorlelin.webTop.server.verificationSystem.EmailVerification.getPririTiaOptOutLink(((Number) id).intValue(), email);
		site.get(link.substring(link.indexOf("support/")));
		assertTrue(site.body, site.body.contains("<input type=\"hidden\" name=\"userItemID\" value=\"" + id + "\"/>"));
		String token = link.substring(link.indexOf("g2=") + 3);
		assertTrue(site.body, site.body.contains("<input type=\"hidden\" name=\"encryptedEmail\" value=\"" + token + "\"/>"));
		// the form sent with a user item id only, without the link's token, changes nothing
		new WebSite().post("support/submitPririTiaOptOut.do", "userItemID", "" + id);
		assertEquals(email, WebSite.query("select email from useritem where useritemid=?", id));
		assertNull(WebSite.query("select mionetoptout from useritem where useritemid=? and mionetoptout='Y'", id));
		site.post("support/submitPririTiaOptOut.do", "userItemID", "" + id, "encryptedEmail", token);
		assertTrue(site.body, site.body.contains("<td class=\"optoutSuccessful\">Y</td>"));
		assertEquals("YY", WebSite.query("select concat(emailoptout, mionetoptout) from useritem where useritemid=?", id));
	}

	@Test
	public void aForgottenPasswordIsResetThroughTheMailedLink() throws Exception {
		String username = unique("frgt");
		signUp(new WebSite(), username, username + "@mail.example", "secret123");
		// an account that keeps only its password's hash (as sign-up makes it with hashedPasswordOnly=true)
		WebSite.execute("update useritem set password=? where username=?", "", username.toUpperCase());

		Wiser smtp = new Wiser();
		smtp.setPort(Integer.getInteger("lorlelin.smtp.port", 2525).intValue());
		smtp.start();
		Matcher link = null;
		try {
			WebSite site = new WebSite();
			site.post("servlet/lorlelin.webTop.server.webPage.servlet.PririTiaForgotPassword", "username", username);
			assertTrue(site.location, site.location.endsWith("/get/forgotPassword.jsp?found=1"));
			for (int i = 0; i < 300 && link == null; i++) {
				Thread.sleep(100);
				for (WiserMessage message : smtp.getMessages()) {
					Matcher m = Pattern.compile("myAccount/forgotPassword\\.do\\?\\S+").matcher(String.valueOf(message.getMimeMessage().getContent()));
					if (m.find())
						link = m;
				}
			}
		} finally {
			smtp.stop();
		}
		assertNotNull("no mail with the reset link", link);

		WebSite browser = new WebSite();
		browser.get(link.group());
		assertTrue(browser.body, browser.body.contains("action=\"/myAccount/submitResetPassword.do\""));
		browser.post("myAccount/submitResetPassword.do", "newPassword", "fresh1234", "confirmPassword", "fresh1234");
		browser.post("myAccount/login.do", "username", username, "password", "fresh1234");
		assertTrue(browser.body, browser.body.contains("<h1>myAccount</h1>"));
	}
}
