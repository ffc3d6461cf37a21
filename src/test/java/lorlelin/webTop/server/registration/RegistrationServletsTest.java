package lorlelin.webTop.server.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lorlelin.webTop.client.k;
import lorlelin.webTop.client.gui3.registrationWizard.a.UserItemCreationInfo;
import lorlelin.webTop.server.WebSite;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * S10: the desktop client's create-user and authenticate calls against the running web
 * application (CreateUserItem and Authenticate servlets, MariaDB).
 */
public class RegistrationServletsTest {

	private static String username;
	private static int userItemID;

	@BeforeClass
	public static void createUser() throws Exception {
		username = "p11u" + System.currentTimeMillis();
		UserItemCreationInfo reply = create(username, username + "@example.com");
		assertFalse(reply.isUsernameAlreadyTaken());
		userItemID = reply.getUserItemID();
		assertTrue(userItemID > 0);
	}

	private static UserItemCreationInfo create(String name, String email) throws Exception {
		UserItemCreationInfo info = new UserItemCreationInfo(name, "secret11", email, "Ann", "Lee", "A1");
		info.setLocaleInfo("en_US");
		info.setAllowEmails(true);
		return new UserItemCreationInfo(new WebSite().postBytes(
				"servlet/lorlelin.webTop.server.registration.CreateUserItem", info.getByteArray()));
	}

	@Test
	public void theNewUserAuthenticatesThroughTheClient() throws Exception {
		assertEquals(username.toUpperCase(), WebSite.query("select username from useritem where useritemid=?", userItemID));
		k.setServerUrl(WebSite.URL);
		assertTrue(k.authenticateVerifiedByServlet(username, "secret11"));
		assertEquals(userItemID, k.getAuthenticatedUserItemID());
		assertEquals(username + "@example.com", WebSite.query("select email from useritem where useritemid=?", userItemID));
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		k.setServerUrl(WebSite.URL);
		assertFalse(k.authenticateVerifiedByServlet(username, "secret12"));
		assertEquals(k.AUTH_ERROR_BAD_USERNAME_OR_PASSWORD, k.getAuthenticationErrorCode());
	}

	@Test
	public void aTakenUsernameIsReported() throws Exception {
		assertTrue(create(username.toLowerCase(), "other" + username + "@example.com").isUsernameAlreadyTaken());
	}
}
