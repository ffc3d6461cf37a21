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
		UserApp userApp = (UserApp) java.lang.reflect.Proxy.newProxyInstance(UserApp.class.getClassLoader(),
				new Class[] {UserApp.class}, new java.lang.reflect.InvocationHandler() {
					public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) {
						return m.getName().equals("getApplicationType")
								? Integer.valueOf(AppRegistry.APPLICATION_TYPE_USER_APP) : null;
					}
				});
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
