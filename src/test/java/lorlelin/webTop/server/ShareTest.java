package lorlelin.webTop.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationUtil;
import com.priritia.communication.authorization.UserFinder;
import com.priritia.communication.authorization.client.GrantItemUtil;
import com.priritia.communication.authorization.client.NoteUtil;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.UserItem;

import java.util.List;

import lorlelin.webTop.client.ClientTestObjects;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.DefaultApp;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;
import lorlelin.webTop.client.gui3.registrationWizard.a.UserItemCreationInfo;
import lorlelin.webTop.client.gui3.sharingDialogs.SelectDeviceDialog;
import lorlelin.webTop.client.gui35.mn123Dialog.WizardDialog;
import lorlelin.webTop.client.gui35.mn123Dialog.a.ShareNewPermissionsStep;
import lorlelin.webTop.client.AuthenticationInfo;
import lorlelin.webTop.client.registration.NodeCreation;

import org.junit.AfterClass;
import org.junit.Test;
import org.subethamail.wiser.Wiser;
import org.subethamail.wiser.WiserMessage;

/**
 * An owner shares a folder with a second user through the share dialog's classes (the user
 * search, the grant, its note and the share mail, committed in one transaction) against the running
 * web application; the mail goes to the SMTP server on lorlelin.smtp.port (default 2525). The share
 * wizard's last step does not report a share done that the server refused. Needs a display (Xvfb)
 * for the client's string tables.
 */
public class ShareTest {

	private static String newUser(String name) throws Exception {
		WebSite.users.add(name);
		UserItemCreationInfo info = new UserItemCreationInfo(name, "secret11", name + "@example.com", "Ann", "Lee", "A1");
		info.setLocaleInfo("en_US");
		assertTrue(new UserItemCreationInfo(new WebSite().postBytes(
				"servlet/lorlelin.webTop.server.registration.CreateUserItem", info.getByteArray())).getUserItemID() > 0);
		return name;
	}

	@AfterClass
	public static void removeUsers() throws Exception {
		WebSite.removeUsers();
	}

	/** The client of the owner, logged in, with a computer that shares one folder. */
	private static void logInWithAFolder(String owner) throws Exception {
		ClientTestObjects.setUpClient();
		AppRegistry.setTopLevelClass(new DefaultApp() {
			public String getSecurityServerURL() {
				return WebSite.URL;
			}
		});
		URLManager.setupURLs();
		AuthenticationInfo.setServerUrl(WebSite.URL);
		assertTrue(AuthenticationInfo.authenticateVerifiedByServlet(owner, "secret11"));
		assertTrue(NodeCreation.createNode("p19-pc", new String[] {"/home/ann/Photos"}, 20) > 0);
		// the agent's root user is then the owner alone, whichever case ran before
		CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton().clearCache();
	}

	@Test(timeout = 120000)
	public void anOwnerSharesAFolderWithAnotherUser() throws Exception {
		String owner = newUser("p19o" + System.currentTimeMillis());
		String friend = newUser("p19f" + System.currentTimeMillis());
		logInWithAFolder(owner);

		AuthorizationAgent transactionAuthAgent = AuthorizationUtil.getAuthorizationAgent(owner, "secret11").getClone();
		List found = UserFinder.createUserNameUserFinder(friend.toUpperCase()).getFoundClientDataObjects(transactionAuthAgent);
		transactionAuthAgent.addClientDataObject(found);
		ClientUserItem friendItem = (ClientUserItem) transactionAuthAgent.getLocalReference(found.get(0));
		ClientDeviceItem folder = (ClientDeviceItem) transactionAuthAgent.getLocalReference(
				AuthorizationUtil.getRootUser().getClientDeviceItems().get(0));
		SelectDeviceDialog.appendShareEmail(friendItem, folder, transactionAuthAgent);
		ClientGrantItem grant = GrantItemUtil.createUnapprovedGrant(folder, friendItem);
		grant.addTransmitPermissionCodes(AuthorizationUtil.getDefaultPermission(folder.getType()));
		NoteUtil.createGrantCreationNote(grant, "my photos");

		Wiser smtp = new Wiser();
		smtp.setPort(Integer.getInteger("lorlelin.smtp.port", 2525).intValue());
		smtp.start();
		try {
			transactionAuthAgent.commitTransaction();
			Object friendID = WebSite.query("select userItemID from useritem where username=?", friend.toUpperCase());
			assertEquals(folder.getDeviceItemId().longValue(),
					((Number) WebSite.query("select deviceItemID from grantitem where userItemID=?", friendID)).longValue());
			assertNotNull(WebSite.query("select noteID from note where userItemID=? and noteType=?", friendID, 100));
			List messages = smtp.getMessages();
			for (int i = 0; i < 300 && messages.isEmpty(); i++) {
				Thread.sleep(100);
				messages = smtp.getMessages();
			}
			assertEquals(1, messages.size());
			assertEquals(friend + "@example.com", ((WiserMessage) messages.get(0)).getEnvelopeReceiver());
		} finally {
			smtp.stop();
		}
	}

	/** The share wizard's last step, when the server refuses the commit (the password changed since the log-in). */
	@Test(timeout = 120000)
	public void aShareTheServerRefusesIsNotReportedDone() throws Exception {
		String owner = newUser("p46o" + System.currentTimeMillis());
		String friend = newUser("p46f" + System.currentTimeMillis());
		logInWithAFolder(owner);
		AuthorizationAgent transactionAuthAgent = AuthorizationUtil.getAuthorizationAgent(owner, "secret11").getClone();
		List found = UserFinder.createUserNameUserFinder(friend.toUpperCase()).getFoundClientDataObjects(transactionAuthAgent);
		transactionAuthAgent.addClientDataObject(found);

		WizardDialog wizard = new WizardDialog(null, "share");
		wizard.getWizardPayload().setAuthorizationAgent(transactionAuthAgent);
		wizard.getWizardPayload().setDeviceToShare((DeviceItem) AuthorizationUtil.getRootUser().getClientDeviceItems().get(0));
		wizard.getWizardPayload().addToUsersToShareWith((UserItem) transactionAuthAgent.getLocalReference(found.get(0)));
		ShareNewPermissionsStep step = new ShareNewPermissionsStep(wizard);
		step.initialize();
		WebSite.execute("update useritem set password = 'changed11' where username = ?", owner.toUpperCase());
		step.process();
		wizard.dispose();
		assertFalse(wizard.getWizardPayload().didWizardComplete());
	}
}
