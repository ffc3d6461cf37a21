package lorlelin.webTop.client.gui3.registrationWizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import lorlelin.webTop.client.PropertyInterfaceHolder;
import lorlelin.webTop.client.apps.AppRegistry;
import lorlelin.webTop.client.apps.DefaultApp;
import lorlelin.webTop.client.WebtopProperties;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.ImageUtilities;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.SVStyle;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.StringTable;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;
import lorlelin.webTop.client.AuthenticationInfo;
import lorlelin.webTop.server.WebSite;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The registration wizard's new-user page creates the user item on the running web
 * application (-Dlorlelin.webapp, default http://localhost:8080/) and signs it in; needs a
 * display (Xvfb).
 */
public class UserCreatePanelTest {

	private static final String URL = System.getProperty("lorlelin.webapp", "http://localhost:8080/");

	private static void type(UserCreatePanel panel, String fieldName, String text) throws Exception {
		Field field = UserCreatePanel.class.getDeclaredField(fieldName);
		field.setAccessible(true);
		((JTextComponent)field.get(panel)).setText(text);
	}

	@AfterClass
	public static void removeUsers() throws Exception {
		WebSite.removeUsers();
	}

	@Test(timeout = 120000)
	public void createsTheUserItem() throws Exception {
		PropertyInterfaceHolder.setPropertyInterface(WebtopProperties.getWebtopProperties());
		// the client of this machine: its security server is the web application under test
		AppRegistry.setTopLevelClass(new DefaultApp() {
			public String getSecurityServerURL() {
				return URL;
			}
		});
		SVStyle.setupStyle();
		// no missing-font warning (a modal dialog) on a machine without the style's fonts
		SVStyle.fontNotFound = null;
		StringTable.setupStringTable();
		URLManager.setupURLs();
		ImageUtilities.setupImageLoader();

		final String username = "wizard" + (System.currentTimeMillis() % 100000000);
		WebSite.users.add(username);
		final UserCreatePanel panel = new UserCreatePanel(new WizardManager());
		type(panel, "editUsername", username);
		type(panel, "editPassword", "secret11");
		type(panel, "editPassword2", "secret11");
		type(panel, "editEmail", username + "@example.com");
		type(panel, "editEmail2", username + "@example.com");
		type(panel, "editFirst", "Ann");
		type(panel, "editLast", "Lee");
		final boolean[] result = new boolean[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				result[0] = panel.doNextAction();
			}
		});
		assertTrue(result[0]);
		assertTrue(AuthenticationInfo.getIsAuthenticated());
		assertEquals(username, AuthenticationInfo.getAuthenticatedUsername());
	}
}
