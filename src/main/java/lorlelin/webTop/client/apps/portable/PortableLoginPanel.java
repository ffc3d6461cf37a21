/*
 * Logs in for the portable launcher. doAuthentication points AuthenticationInfo at serverUrl,
 * shows a busy window while the servlet checks the credentials, and returns the result.
 */
package lorlelin.webTop.client.apps.portable;

import lorlelin.webTop.client.gui.panel.BusyFrame;
import lorlelin.webTop.client.gui.panel.AuthenticationFrame;
import lorlelin.webTop.client.AuthenticationInfo;

public class PortableLoginPanel extends AuthenticationFrame {

	String serverUrl = null;

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	/**
	 * serverUrl must be set through setServerUrl before this runs, or null is handed to
	 * AuthenticationInfo.
	 */
	protected boolean doAuthentication(String username, String password) {
		AuthenticationInfo.setServerUrl(serverUrl);
		BusyFrame busyFrame = BusyFrame.createBusyFrameSafely(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_REGISTRATION_AUTHENTICATION_CONNECTING).toString(), lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.getString(lorlelin.webTop.client.gui3.lorlelinUIUtilities.UIStrings.STRING_REGISTRATION_AUTHENTICATION_VERIFYING_ELLIPSIS).toString());
		boolean isAuthenticated = AuthenticationInfo.authenticateVerifiedByServlet(username, password);
		busyFrame.end();
		return isAuthenticated;
	}
}
