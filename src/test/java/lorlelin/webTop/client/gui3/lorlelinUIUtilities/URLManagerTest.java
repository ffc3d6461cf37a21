package lorlelin.webTop.client.gui3.lorlelinUIUtilities;

import static org.junit.Assert.assertEquals;

import lorlelin.webTop.client.apps.App;
import lorlelin.webTop.client.apps.AppRegistry;

import org.junit.After;
import org.junit.Test;

/**
 * The shipped URL file puts every page on the web application of the app's security server.
 */
public class URLManagerTest {

	@After
	public void unregister() {
		AppRegistry.setTheApp(null);
		AppRegistry.setAlliance(null);
	}

	@Test
	public void urlsPointAtTheSecurityServer() {
		AppRegistry.setTopLevelClass(new App() {
			// a port nothing listens on: the web overload page is not reached
			public String getSecurityServerURL() { return "http://127.0.0.1:1/"; }
			public boolean isExitPending() { return false; }
			public int getApplicationType() { return AppRegistry.APPLICATION_TYPE_NAS; }
			public String getInitialAlliance() { return "A1"; }
		});
		URLManager.setupURLs();

		assertEquals("http://127.0.0.1:1/", URLManager.getURL(URLManager.URL_SECURITY_SERVER));
		assertEquals("http://127.0.0.1:1/servlet/lorlelin.webTop.server.webPage.servlet.Profile",
				URLManager.getURL(URLManager.URL_EDIT_PROFILE));
	}
}
