package lorlelin.webTop.server.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.security.Authentication;
import com.priritia.util.XStreamUtil;

import lorlelin.util.io.HttpUtil;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.DefaultApp;
import lorlelin.webTop.client.AuthenticationInfo;
import lorlelin.webTop.client.gui3.registrationWizard.a.UserItemCreationInfo;
import lorlelin.webTop.client.registration.NodeCreation;
import lorlelin.webTop.client.registration.NodeResponse;
import lorlelin.webTop.server.WebSite;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The desktop client's create-user and authenticate calls against the running web
 * application (CreateUserItem and Authenticate servlets, MariaDB); a log-in, then a node
 * made through NodeCreation.
 */
public class RegistrationServletsTest {

	private static String username;
	private static int userItemID;

	@BeforeClass
	public static void createUser() throws Exception {
		username = "p11u" + System.currentTimeMillis();
		WebSite.users.add(username);
		UserItemCreationInfo reply = create(username, username + "@example.com");
		assertFalse(reply.isUsernameAlreadyTaken());
		userItemID = reply.getUserItemID();
		assertTrue(userItemID > 0);
	}

	@AfterClass
	public static void removeUsers() throws Exception {
		WebSite.removeUsers();
	}

	private static UserItemCreationInfo create(String name, String email) throws Exception {
		UserItemCreationInfo info = new UserItemCreationInfo(name, "secret11", email, "Ann", "Lee", "A1");
		info.setLocaleInfo("en_US");
		info.setAllowEmails(true);
		return new UserItemCreationInfo(new WebSite().postBytes(
				"servlet/lorlelin.webTop.server.registration.CreateUserItem", info.getByteArray()));
	}

	/** NodeCreationServlet's answer to the test user's request for a node of the given application and name. */
	private static DataInputStream requestNode(String password, int application, String name) throws Exception {
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(request);
		out.writeInt(1);
		out.writeUTF(username);
		out.writeUTF(password);
		out.writeInt(application);
		out.writeUTF(name);
		out.writeUTF(name);
		out.writeInt(0);
		return new DataInputStream(new ByteArrayInputStream(new WebSite().postBytes(
				"servlet/lorlelin.webTop.server.registration.NodeCreationServlet", request.toByteArray())));
	}

	/** A second user with the test user's password, removed with the others. */
	private static String anotherUser(String prefix) throws Exception {
		String other = prefix + System.currentTimeMillis();
		WebSite.users.add(other);
		create(other, other + "@example.com");
		return other;
	}

	@Test
	public void theNewUserAuthenticatesThroughTheClient() throws Exception {
		assertEquals(username.toUpperCase(), WebSite.query("select username from useritem where useritemid=?", userItemID));
		AuthenticationInfo.setServerUrl(WebSite.URL);
		assertTrue(AuthenticationInfo.authenticateVerifiedByServlet(username, "secret11"));
		assertEquals(userItemID, AuthenticationInfo.getAuthenticatedUserItemID());
		assertEquals(username + "@example.com", WebSite.query("select email from useritem where useritemid=?", userItemID));
	}

	@Test(timeout = 60000)
	public void aLoggedInUserCreatesANode() throws Exception {
		AuthenticationInfo.setServerUrl(WebSite.URL);
		AppRegistry.setTopLevelClass(new DefaultApp() {
			public String getSecurityServerURL() {
				return WebSite.URL;
			}
		});
		assertTrue(AuthenticationInfo.authenticateVerifiedByServlet(username, "secret11"));
		CommunicationFactory.getSingleton().createSecurityAgent().authenticate(new Authentication(username, "secret11"));
		// a NAS node (application 20) sharing one folder
		int nodeID = NodeCreation.createNode("p19-nas", new String[] {"/home/ann/Photos"}, 20);
		assertTrue(nodeID > 0);
		assertEquals(userItemID, ((Number) WebSite.query("select ownerID from node where nodeID=?", nodeID)).intValue());
		assertEquals("Photos", WebSite.query("select name from deviceitem where nodeID=?", nodeID));
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		AuthenticationInfo.setServerUrl(WebSite.URL);
		assertFalse(AuthenticationInfo.authenticateVerifiedByServlet(username, "secret12"));
		assertEquals(AuthenticationInfo.AUTH_ERROR_BAD_USERNAME_OR_PASSWORD, AuthenticationInfo.getAuthenticationErrorCode());
	}

	@Test
	public void aWrongPasswordMakesNoNode() throws Exception {
		DataInputStream reply = requestNode("secret12", 20, "p19-wrong");
		WebSite.execute("delete n, c from node n left join `connection` c on c.ConnectionID = n.connectionID"
				+ " where n.Name = ? and n.OwnerID < 0", "p19-wrong");
		assertEquals(-2, reply.readInt());
	}

	@Test
	public void aNodeIsRegisteredOnlyForItsOwner() throws Exception {
		DataInputStream created = requestNode("secret11", 1, "p21-pc");
		assertEquals(1, created.readInt());
		int nodeID = created.readInt();
		String other = anotherUser("p21o");
		String register = "servlet/lorlelin.webTop.server.registration.RegisterSingleNode?password=secret11&nodeID=" + nodeID + "&username=";
		assertFalse(new DataInputStream(new ByteArrayInputStream(new WebSite().get(register + other))).readBoolean());
		assertTrue(new DataInputStream(new ByteArrayInputStream(new WebSite().get(register + username))).readBoolean());
	}

	@Test
	public void aNodesNotificationParticipantsGoOnlyToItsOwner() throws Exception {
		DataInputStream created = requestNode("secret11", 1, "p42-pc");
		assertEquals(1, created.readInt());
		int nodeID = created.readInt();
		String other = anotherUser("p42o");
		String participants = "servlet/lorlelin.webTop.server.registration.GetNotificationParticipantsServlet?password=secret11&nodeid=" + nodeID + "&username=";
		NodeResponse refused = (NodeResponse) XStreamUtil.fromXML(new String(new WebSite().get(participants + other)));
		assertEquals(-1, refused.getRespondCode());
		assertNull(refused.getNotificationParticipants());
		NodeResponse owner = (NodeResponse) XStreamUtil.fromXML(new String(new WebSite().get(participants + username)));
		assertEquals(1, owner.getRespondCode());
		assertFalse(owner.getNotificationParticipants().isEmpty());
	}

	@Test
	public void aTakenUsernameIsReported() throws Exception {
		assertTrue(create(username.toLowerCase(), "other" + username + "@example.com").isUsernameAlreadyTaken());
	}

	@Test(timeout = 10000)
	public void aBodyEndingBeforeItsLengthIsReadWithoutHanging() throws Exception {
		byte[] read = HttpUtil.readBytes(new ByteArrayInputStream(new byte[] {1, 2, 3}), 10);
		assertEquals(3, read[2]);
	}
}
