/*
 * Holds per-session applet settings, starting from a security server address and placeholder
 * values. fetchParametersFromServlet posts the authenticated user's credentials to a servlet on
 * that server and fills the fields from the reply, which it parses as a property file. Callers
 * then read the results through the getters, and reportParameters prints them to standard output.
 */
package lorlelin.webTop.client.apps.portable;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Locale;

import lorlelin.util.PropertyFile;
import lorlelin.util.StringFunctions;
import lorlelin.util.UrlContentsFetcher;
import lorlelin.util.io.HttpUtil;
import lorlelin.webTop.client.gui3.lorlelinUIUtilities.UserPreferences;
import lorlelin.webTop.client.AuthenticationInfo;

public class AppletParameters {
	public int getUserItemID() {
		return userItemID;
	}

	public String getMarketingURL() {
		return marketingURL;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	private String securityServerURL;

	private int userItemID;

	private String marketingURL;

	private String locale;

	private String username;

	private String password;

	public AppletParameters(String securityServerURL) {
		// -1 is the same fallback used when the reply has no userItemID.
		userItemID = -1;
		marketingURL = "";
		locale = username = password = "";
		this.securityServerURL = securityServerURL;
	}

	public void reportParameters() {
		System.out.println("Applet Parameters:");
		System.out.println("   userItemID         : " + userItemID);
		System.out.println("   security Server URL: " + securityServerURL);
		System.out.println("   marketing URL      : " + marketingURL);
		// The password is left out of the printed report.
		System.out.println("   username           : " + username);
	}

	public boolean fetchParametersFromServlet() {
		try {
			// These locals come from AuthenticationInfo and shadow the fields of the same names,
			// so values given to setUsername and setPassword are not what gets sent.
			String username = AuthenticationInfo.getAuthenticatedUsername();
			String password = AuthenticationInfo.getAuthenticatedPassword();
			String encodedUsername = StringFunctions.urlEncode(username);
			String encodedPassword = StringFunctions.urlEncode(password);
			// securityServerURL needs a trailing slash, because "servlet/" is appended to it
			// directly.
			String url = securityServerURL
					+ "servlet/"
					+ "lorlelin.webTop.server.webPage.applet.SendAppletInfoServlet";

			// the credentials go in a POST body, kept out of the URL that logs and proxies keep
			URLConnection connection = UrlContentsFetcher.getURLConnectionWithStandardHeaders(url);
			// setDoOutput has to come before getOutputStream, or the request body cannot be
			// written; each timeout is 60 seconds.
			connection.setDoOutput(true);
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);
			OutputStream out = connection.getOutputStream();
			out.write(("username=" + encodedUsername + "&password=" + encodedPassword).getBytes());
			out.close();
			byte data[] = HttpUtil.readBytes(connection.getInputStream(), connection.getContentLength());
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			PropertyFile propertyFile = new PropertyFile(in);
			// A reply without mktURL sets marketingURL to null, not to the empty string the
			// constructor set.
			marketingURL = propertyFile.getStringValue("mktURL", null);
			userItemID = propertyFile.getIntValue("userItemID", -1);

			// When the server reports a locale, re-apply the preferred locale
			locale = propertyFile.getStringValue("locale", "");
			// With a non-empty locale, the stored preferred locale is read and written back
			// through setLocale.
			if ((locale != null) && (!locale.equals(""))) {
				Locale localeObject = UserPreferences.getUserPreferencesSingleton().getLocale(UserPreferences.NAME_PREFERED_LOCALE);
				UserPreferences.getUserPreferencesSingleton().setLocale(UserPreferences.NAME_PREFERED_LOCALE, localeObject);
			}

			in.close();
			return true;
		} catch (Exception e) {
			// Any network, timeout or parse failure is printed and reported as false; fields
			// assigned before the failure keep their new values.
			e.printStackTrace();
		}
		return false;
	}
}
