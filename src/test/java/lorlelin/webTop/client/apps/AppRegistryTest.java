package lorlelin.webTop.client.apps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The registry hands back the app that registered itself, and answers the type questions from it.
 */
public class AppRegistryTest {

	@After
	public void unregister() {
		AppRegistry.setTheApp(null);
	}

	@Test
	public void userAppThatRegisteredIsHandedBack() {
		UserApp userApp = new UserApp() {
			public String getSecurityServerURL() { return ""; }
			public boolean isExitPending() { return false; }
			public int getApplicationType() { return AppRegistry.APPLICATION_TYPE_USER_APP; }
			public String getInitialAlliance() { return "A1"; }
			public void openDevice(com.priritia.communication.authorization.dataObject.ClientDeviceItem device) { }
			public java.awt.Frame getTopLevelFrame() { return null; }
			public java.awt.Window getTopLevelWindow() { return null; }
			public void openURL(String url, boolean topFlag) { }
			public void openHelp() { }
			public void startUI() { }
			public void restartUI() { }
			public String getMarketingURL() { return ""; }
			public void openMyComputer(boolean doExplore) { }
			public void doLogout(boolean keepLocalData, boolean startupLoginWindow) { }
		};
		AppRegistry.setTopLevelClass(userApp);
		assertSame(userApp, AppRegistry.getTheApp());
		assertSame(userApp, AppRegistry.getTheAppUser());
		assertTrue(AppRegistry.isUserApp());
	}

	@Test
	public void nasSubtypesCountAsNas() {
		App nasHp = new App() {
			public String getSecurityServerURL() { return ""; }
			public boolean isExitPending() { return false; }
			public int getApplicationType() { return AppRegistry.APPLICATION_TYPE_NAS_HP; }
			public String getInitialAlliance() { return "A1"; }
		};
		AppRegistry.setTheApp(nasHp);
		assertSame(nasHp, AppRegistry.getTheApp());
		// an app that is no user app hands out no user app
		assertNull(AppRegistry.getTheAppUser());
		assertTrue(AppRegistry.isNAS());
		assertFalse(AppRegistry.isApplication());
		assertFalse(AppRegistry.isPortable());
	}
}
