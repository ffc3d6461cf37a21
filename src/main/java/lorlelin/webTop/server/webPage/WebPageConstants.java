/*
 * Holds shared web-page settings: limits, the default duration for new webtop user connections,
 * servlet URL paths, and a table mapping page IDs to URLs. Its static helpers resolve a language's
 * template directory, write an ONLOAD focus attribute into a page template, look up and cache the
 * local connection server's address and name from the connectionServer table, and map a page ID to
 * its URL with the home page as fallback. Most URL constants join a servlet base path to a servlet
 * name. The static initializer fills the PAGE_URL table once from those constants.
 */
package lorlelin.webTop.server.webPage;

import java.util.Hashtable;

import lorlelin.db.util.PreparedStatements;

public class WebPageConstants {
	/**
	 * These are public and non-final, so any code can change them at runtime for every caller.
	 */
	public static int maxNodes = 5;
	public static int maxPermittedUsers = 10;
	
	// Duration in milliseconds given to new webtop user connections
	public static long defaultDuration = 157248000000L;
	
	public static int canUserTypeID = -1000700;
	
	/**
	 * The base paths end in a dot so a class name can be appended; URL_HOME, for example, becomes
	 * /servlet/lorlelin.webTop.server.webPage.servlet.Home.
	 */
	public final static String URL_BASE = "/servlet/lorlelin.webTop.server.webPage.servlet.";
	public final static String URL_ADMIN_BASE = "/servlet/lorlelin.communication.perfmon.servlet.";
	public final static String URL_BACKEND_BASE = "/servlet/lorlelin.webTop.server.backend.";
	public final static String URL_HOME = URL_BASE+"Home";
	/**
	 * Not built from URL_BASE; this and the other .do and .jsp constants point at pages instead of
	 * servlets.
	 */
	public final static String URL_MY_ACCOUNT = "/myAccount/myAccount.do";
	public final static String URL_SIGNUP = URL_BASE+"Signup";
	public final static String URL_SIGNUP_PAGE2 = URL_BASE+"SignupPage2";
	public final static String URL_LOGIN = "/get/add.jsp";
	public final static String URL_MY_ACCOUNT_LOGIN = "/support/myAccountLogin.jsp";
	public final static String URL_PRIRITIA_WEB_LOGIN = "/support/pririTiaWeb/pririTiaWebLogin.jsp";
	public final static String URL_LOGIN_GAUSS = URL_BASE+"Login";
	public final static String URL_LOGIN_GAUSS_ADMIN = URL_BASE+"LoginAdmin";
	public final static String URL_GAUSS_MIAAT = "/miaat/miaat.do";
	public final static String URL_SIGNUP_FORM = URL_BASE+"SignupForm";
	public final static String URL_USER_INVITATION = URL_BASE+"UserInvitation";
	public final static String URL_PROFILE = URL_BASE+"Profile";
	public final static String URL_EDIT_PROFILE = URL_BASE+"EditProfile";
	public final static String URL_EDIT_PASSWORD = URL_BASE+"EditPassword";
	public final static String URL_FORGOT_PASSWORD = URL_BASE+"ForgotPassword";
	/**
	 * Each Info?ID value matches the page ID under which the URL is registered in PAGE_URL; ID 21,
	 * for example, maps to URL_INFO_FEATURES.
	 */
	public final static String URL_INFO = URL_BASE+"Info?ID=20";
	public final static String URL_INFO_FEATURES = URL_BASE+"Info?ID=21";
	public final static String URL_INFO_DEMO = URL_BASE+"Info?ID=22";
	public final static String URL_INFO_COMPARISON = URL_BASE+"Info?ID=23";
	public final static String URL_INFO_PRICING = URL_BASE+"Info?ID=24";
	public final static String URL_SUPPORT = URL_BASE+"Info?ID=40";
	public final static String URL_ABOUT = URL_BASE+"Info?ID=50";
	public final static String URL_ABOUT_CORPORATE = URL_BASE+"Info?ID=51";
	public final static String URL_ABOUT_CONTACT = URL_BASE+"Info?ID=52";
	public final static String URL_ADMIN = URL_BASE+"Admin";
	public final static String URL_ADMIN_LOGIN = URL_BASE+"AdminLogin";
	public final static String URL_ADMIN_PERFMON = URL_ADMIN_BASE+"SystemView";
	public final static String URL_BILLING = URL_BASE+"Billing";
	public final static String URL_ORDER_ADDRESS = URL_BASE+"OrderFormAddress";
	public final static String URL_ORDER_CHECKOUT = URL_BASE+"OrderFormCheckout";
	public final static String URL_TRANS_HISTORY = URL_BASE+"ViewTransHistory";
	public final static String URL_TRANS_DETAILS = URL_BASE+"TransHistoryDetails";
	public final static String URL_UPDATE_ADDRESS = URL_BASE+"UpdateBillingAddress";
	public final static String URL_UPDATE_CCI = URL_BASE+"UpdateCCI";
	public final static String URL_CANCEL_SUBSCRIPTION = URL_BASE+"CancelSubscription";
	public final static String URL_EMAIL_VERIFIED = URL_BASE+"EmailVerifiedPage";
	
	/**
	 * These are built on URL_BACKEND_BASE and are not registered in PAGE_URL, so getPageURL never
	 * returns them.
	 */
	public final static String URL_TRACK_SIGNUP = URL_BACKEND_BASE+"TotalSignupTracking";
	public final static String URL_USER_INFO = URL_BACKEND_BASE+"UserInfo";
	public final static String URL_MASS_EMAIL_EDITOR = URL_BACKEND_BASE+"MassEmailEditor";
	
	public final static int LANGUAGE_ID_ENG_US = 1;
    // page ID -> page URL
    public static Hashtable PAGE_URL = new Hashtable<>();

	
	/**
	 * Both fields are filled on first use by the lookup getters below; null means not yet loaded,
	 * and a null query result keeps the field null, so the query runs again on the next call.
	 */
	private static String csIpAddress = null;
	private static String csName = null;

	static {
		// Keys are decimal strings, so every lookup must also use String.valueOf. Pages 8 and 9
		// both map to URL_EDIT_PROFILE, and page 61 maps to the perfmon view under URL_ADMIN_BASE.
		PAGE_URL.put(String.valueOf(0),URL_HOME);
		PAGE_URL.put(String.valueOf(4),URL_MY_ACCOUNT); 
		PAGE_URL.put(String.valueOf(12),URL_BILLING); 
		PAGE_URL.put(String.valueOf(1),URL_SIGNUP); 
		PAGE_URL.put(String.valueOf(2),URL_SIGNUP_PAGE2); 
		PAGE_URL.put(String.valueOf(3),URL_LOGIN); 
		PAGE_URL.put(String.valueOf(8),URL_EDIT_PROFILE); 
		PAGE_URL.put(String.valueOf(9),URL_EDIT_PROFILE); 
		PAGE_URL.put(String.valueOf(10),URL_EDIT_PASSWORD); 
		PAGE_URL.put(String.valueOf(30),URL_FORGOT_PASSWORD); 
		PAGE_URL.put(String.valueOf(20),URL_INFO); 
		PAGE_URL.put(String.valueOf(21),URL_INFO_FEATURES); 
		PAGE_URL.put(String.valueOf(22),URL_INFO_DEMO); 
		PAGE_URL.put(String.valueOf(23),URL_INFO_COMPARISON); 
		PAGE_URL.put(String.valueOf(24),URL_INFO_PRICING); 
		PAGE_URL.put(String.valueOf(40),URL_SUPPORT); 
		PAGE_URL.put(String.valueOf(50),URL_ABOUT);
		PAGE_URL.put(String.valueOf(51),URL_ABOUT_CORPORATE);
		PAGE_URL.put(String.valueOf(52),URL_ABOUT_CONTACT);
		PAGE_URL.put(String.valueOf(60),URL_ADMIN);
		PAGE_URL.put(String.valueOf(61),URL_ADMIN_PERFMON);
	}
	
	
	/**
	 * Only language 1 is handled, returning the configured root plus /english/. Every other ID
	 * returns null, so callers must check the result before building paths from it.
	 */
	public static String getRootTemplateDirectory(int languageID) {
		String rootDir = lorlelin.summit.util.ServerConfig.getWebtopRootDir();
		if(languageID == LANGUAGE_ID_ENG_US)
			return rootDir+"/english/";
			
		// there is no other languages implemented at this point
		return null;
	}
	
	
	
	// params: body - lorlelin.servlet.util.HtmlMaker object
	//         template - lorlelin.servlet.util.HtmlMaker object
	// input body is just the main template file for a given page, template is
	// the container or template for the entire page (includes header, footer, etc...)
	// result: replaces in template with an ONLOAD focus call if there is a body.getParameterString("focus"),
	// otherwise with an empty string
	public static void setFocus(lorlelin.servlet.util.HtmlMaker template, lorlelin.servlet.util.HtmlMaker body)
	{
		// Stays null when body is null, which leads to the empty replacement below.
		String focus = null;
		
		if(body != null)
			focus = body.getParameterString("focus");
		
		if(focus == null || focus.length() == 0)
		{
			// The placeholder is always replaced, with an empty string when there is no focus
			// target, so nothing is left in the template either way.
			template.doReplace("");
		}
		else
		{
			// For a focus value of form1.user, this produces "
			// ONLOAD=document.form1.user.focus();".
			String focusReplaceString = " ONLOAD=document."+focus+".focus();";
			template.doReplace(focusReplaceString);
		}
	}
	
	/**
	 * Delegates to BaseConnectionServer; the returned ID is the key for both connectionServer
	 * lookups below.
	 */
	public static int getLocalConnectionServerID() {
		return lorlelin.communication.server.BaseConnectionServer.getServerID();
	}
	
	public static String getLocalConnectionServerIpAddress() {
		
		// Queries the database only while the cached value is null, so later calls return the
		// cached address without touching the database.
		if(csIpAddress == null) {
			int csID = getLocalConnectionServerID();
			String sql = "select ipaddress from connectionServer cs where cs.connectionServerID=?";
			csIpAddress = PreparedStatements.getString(sql, csID, null);
		}
		
		return csIpAddress;
	}
	
	public static String getLocalConnectionServerName() {
		
		// Cached like the IP address; once a name is found, it is never reloaded.
		if(csName == null) {
			int csID = getLocalConnectionServerID();
			String sql = "select name from connectionServer cs where cs.connectionServerID=?";
			csName = PreparedStatements.getString(sql, csID, null);
		}
		
		return csName;
	}
	
	
	public static String getPageURL(int typeID)
	{
		// A missing ID falls back to URL_HOME: 10 gives URL_EDIT_PASSWORD, while 7, which has no
		// entry, gives URL_HOME.
		if(PAGE_URL.get(String.valueOf(typeID)) != null)
			return (String)PAGE_URL.get(String.valueOf(typeID));
		else return URL_HOME;
	}

}
