package lorlelin.webTop.client.apps.portable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import lorlelin.util.io.HttpUtil;
import lorlelin.webTop.client.ClientTestObjects;
import lorlelin.webTop.client.gui.panel.AuthenticationCallback;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.URLManager;
import lorlelin.webTop.client.gui3.registrationWizard.a.UserItemCreationInfo;
import lorlelin.webTop.client.AuthenticationInfo;
import lorlelin.webTop.server.WebSite;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The log-in frame signs a user of the running web application in through `AuthenticationInfo`, and the
 * signed-in app asks the site for its applet parameters (the web application at -Dlorlelin.webapp, default
 * http://localhost:8080/; needs a display: Xvfb).
 */
public class PortableLoginPanelTest {

	private static final String URL = System.getProperty("lorlelin.webapp", "http://localhost:8080/");

	@AfterClass
	public static void removeUsers() throws Exception {
		WebSite.removeUsers();
	}

	@Test(timeout = 120000)
	public void logsInThroughTheFrame() throws Exception {
		// the resources DefaultApp.init sets up
		ClientTestObjects.setUpClient();
		URLManager.setupURLs();
		final String username = "login" + (System.currentTimeMillis() % 100000000);
		WebSite.users.add(username);
		final String password = "secret11";
		UserItemCreationInfo info = new UserItemCreationInfo(username, password, username + "@example.com", "Ann", "Lee", "A1");
		info.setLocaleInfo("en_US");
		HttpUtil.getPostResult(URL + "servlet/lorlelin.webTop.server.registration.CreateUserItem", info.getByteArray());

		final CountDownLatch done = new CountDownLatch(1);
		final boolean[] result = new boolean[1];
		final AuthenticationCallback callback = new AuthenticationCallback() {
			public void authenticationDone(boolean isSuccessful) {
				result[0] = isSuccessful;
				done.countDown();
			}
			public void authenticationAttemptedButFailed() {
			}
			public void authenticationNotAllowed() {
			}
		};
		final PortableLoginPanel[] frame = new PortableLoginPanel[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame[0] = new PortableLoginPanel();
				frame[0].setServerUrl(URL);
				frame[0].setDefaultUsername(username);
				frame[0].showGUI(callback);
				JPasswordField passwordField = (JPasswordField)ClientTestObjects.find(frame[0].getContentPane(), JPasswordField.class);
				passwordField.setText(password);
				passwordField.dispatchEvent(new KeyEvent(passwordField, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n'));
			}
		});
		assertTrue(done.await(60, TimeUnit.SECONDS));
		assertTrue(result[0]);
		assertTrue(AuthenticationInfo.getIsAuthenticated());
		assertEquals(username, AuthenticationInfo.getAuthenticatedUsername());
		assertTrue(isClosed(frame[0]));
	}

	@Test(timeout = 120000)
	public void theAppletParametersAreAskedForWithThePasswordOutOfTheAddress() throws Exception {
		final String username = "params" + (System.currentTimeMillis() % 100000000);
		WebSite.users.add(username);
		UserItemCreationInfo info = new UserItemCreationInfo(username, "secret11", username + "@example.com", "Ann", "Lee", "A1");
		info.setLocaleInfo("en_US");
		HttpUtil.getPostResult(URL + "servlet/lorlelin.webTop.server.registration.CreateUserItem", info.getByteArray());
		AuthenticationInfo.setServerUrl(URL);
		assertTrue(AuthenticationInfo.authenticateVerifiedByServlet(username, "secret11"));

		// a server that keeps the address each request names
		final List<String> addresses = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 5);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				addresses.add(exchange.getRequestURI().toString());
				exchange.sendResponseHeaders(200, 0);
				exchange.close();
			}
		});
		server.start();
		try {
			new AppletParameters("http://127.0.0.1:" + server.getAddress().getPort() + "/").fetchParametersFromServlet();
		} finally {
			server.stop(0);
		}
		assertEquals(1, addresses.size());
		assertFalse(addresses.get(0), addresses.get(0).contains("secret11"));

		AppletParameters parameters = new AppletParameters(URL);
		assertTrue(parameters.fetchParametersFromServlet());
		assertEquals(AuthenticationInfo.getAuthenticatedUserItemID(), parameters.getUserItemID());
	}

	private static boolean isClosed(PortableLoginPanel frame) {
		return !frame.isDisplayable() && lorlelin.webTop.client.gui.panel.AuthenticationFrame.getCurrentAuthenticationFrame() == null;
	}
}
