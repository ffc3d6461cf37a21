/*
 * Wraps the servlet HTTP session of one request and keeps login state, user ids and timing as
 * typed attributes under the string keys declared here. Building an instance fetches or creates
 * the session, applies idle timeouts against a stored last-access time, then stamps the current
 * time, so each request that builds one refreshes the clock. The login methods check credentials
 * through UserItemQueries, issue a new session id while carrying attributes across, and fill the
 * user attributes; logout resets those keys to sentinel values. The forwarding methods redirect
 * the response when a login, admin or permission check fails and return true so the caller can
 * stop handling the request.
 */
package lorlelin.webTop.server.webPage;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.message.MessageManager;
import lorlelin.webTop.server.webPage.servlet.PririTiaLogin;

public class SessionManager 
{
    /**
     * Idle limits are in milliseconds: 30*60*1000 = 1,800,000 ms is 30 minutes and 3*60*60*1000 =
     * 10,800,000 ms is three hours, both well inside int range.
     */
    private static final int MAX_IDLE_INTERVAL_BEFORE_LOGOUT    = 30* 60*1000;   // in ms
    private static final int ADMIN_MAX_IDLE_INTERVAL_BEFORE_LOGOUT    = 30* 60*1000;   // in ms
    private static final int MARKETING_ADMIN_MAX_IDLE_INTERVAL_BEFORE_LOGOUT    = 3*60* 60*1000;   // in ms
	/**
	 * Ceiling after which an admin is fully logged out, not just stripped of the admin flags.
	 */
	private static final int MAX_IDLE_INTERVAL_FOR_ADMIN_BEFORE_LOGOUT = 3*60*60*1000;
    /**
     * renewSession replaces this reference, so methods must read the field each time rather than
     * keep their own copy.
     */
    private HttpSession session;
    /**
     * Kept so renewSession can ask the request for a fresh session after invalidating the old one.
     */
    private HttpServletRequest request;
    
    /**
     * The getters cast to a fixed wrapper type (Integer, String, Boolean, Long), so a key must
     * always be written with the matching setter or reading it throws ClassCastException.
     */
    public final static String SESSION_KEY_LAST_ACCESSED_TIME = "LastAccessedTime";
    public final static String SESSION_KEY_IS_LOGGED_IN       = "IsLoggedIn";
    public final static String SESSION_KEY_USER_ITEM_ID       = "UserItemID";
    public final static String SESSION_KEY_USER_ITEM_STATUS   = "UserItemStatus";
    public final static String SESSION_KEY_USERNAME           = "Username";
    public final static String SESSION_KEY_PREFERRED_NAME     = "PrefName";
    public final static String SESSION_KEY_PREFERAL			  = "Referal";
    public final static String SIGNUP_PAGE2_VISIITED	 	  = "IsSignupPage2Visited";
    public final static String SESSION_KEY_SUBSCRIPTIONID     = "SubcriptionID";
    public final static String SESSION_KEY_BILLINGINFOID      = "BillingInfoID";
    public final static String SESSION_KEY_ALLIANCEID         = "AllianceID";
    public final static String SESSION_KEY_SIGN_OUT_ALLIANCEID= "SignOutAllianceID";
    public final static String SESSION_KEY_CREATE_ACCOUNT_ALLIANCEID  = "CreateAccountAllianceID";
    public final static String SESSION_KEY_PROFILEID		  = "ProfileID";
    public final static String SESSION_KEY_ORDER_SUBMITTED    = "OrderSubmitted"; 
    public final static String SESSION_OBJECT_TRANSACTIONS    = "Transactions"; 
    public final static String SESSION_KEY_OLD_SUBSCRIPTIONID = "OldSubscriptionID";
    public final static String SESSION_KEY_IS_ADIM_LOGGED_IN  = "IsAdminLoggedIN";
    public final static String SESSION_KEY_IS_VIEW_ONLY_ADIM_LOGGED_IN  = "IsViewOnlyAdminLoggedIN";
    public final static String SESSION_KEY_DEVICE_ITEM_ID     = "DeviceItemID"; 
    public final static String SESSION_KEY_RESET_PSWD_USER_ITEM_ID = "ResetForgotPswdUserItemID";
    
   
	public SessionManager(HttpServletRequest request) {

		System.out.println("===Enter SessionManager constructor===");
    	// retrieve the session given the HttpServletRequest.
		// Create a new session if none exists
		this.request = request;
		// Passing true makes getSession create a session when none exists, so session is not null
		// after this point.
		session = request.getSession(true);
    	
		// With no stored last-access time, getSessionLong falls back to the current time, so a
		// fresh session shows zero idle time and is never timed out on its first request.
		System.out.println("^^^^^^session.getLastAccessedTime(): " + 
		        SimpleDateFunctions.getFormattedDate("MM/dd/yy 'at' HH:mm:ss", "PST", 
		        getSessionLong(SESSION_KEY_LAST_ACCESSED_TIME, System.currentTimeMillis()) ));
		System.out.println("^^^^^^System.currentTimeMillis(): " + 
		        SimpleDateFunctions.getFormattedDate("MM/dd/yy 'at' HH:mm:ss", "PST", 
		        System.currentTimeMillis()) );		

		// The stored id is -1 when nobody is logged in, which the next condition checks.
		UserStatus userStatus = UserItemQueries.getUserStatus(this.getUserItemID());
		// Admin limits apply only to a logged-in user with admin or view-only admin status;
		// everyone else takes the else branch with the 30-minute limit.
		if (getUserItemID() != -1 &&
			(userStatus.hasAdminStatus() || userStatus.hasViewAOnlyAdminStatus()))
		{
			// Example: after 40 idle minutes a regular admin (30-minute limit) loses the admin
			// flags but stays logged in, since 40 minutes is below the three-hour check that
			// follows; one of the ids given the longer limit keeps both.
			int adminMaxIdelTime = getAdminSessionMaxIdleTime(getUserItemID());
	    	// if admin session logged in and idle for too long,
	    	//  only admin session logout
			if ( (System.currentTimeMillis() - 
		        getSessionLong(SESSION_KEY_LAST_ACCESSED_TIME, System.currentTimeMillis())) > adminMaxIdelTime)
	    	{
	    		System.out.println("^^^^^^Admin timeout from admin session due to inactivity^^^^^ ");
	    		adminLogout();
	    	}
		
			// if idle for too long,
	    	//  logout from both admin session and regular session
			if ( (System.currentTimeMillis() - 
		        getSessionLong(SESSION_KEY_LAST_ACCESSED_TIME, System.currentTimeMillis())) > MAX_IDLE_INTERVAL_FOR_ADMIN_BEFORE_LOGOUT)
			{
		    	System.out.println("^^^^^^Admin timeout from regular session due to inactivity^^^^^ ");
		    	logout();  
			}
		}
    	// else, for regular users, logout if idle for too long 
		else if ( (System.currentTimeMillis() - 
		           getSessionLong(SESSION_KEY_LAST_ACCESSED_TIME, System.currentTimeMillis())) > MAX_IDLE_INTERVAL_BEFORE_LOGOUT ) {
	    	System.out.println("^^^^^^timeout due to inactivity^^^^^ ");
	    	logout();
		}

		// Stamped after the checks so they compared against the previous request's time; logout
		// removes this key and this line puts it back.
		setSessionLong(SESSION_KEY_LAST_ACCESSED_TIME, System.currentTimeMillis());
	}
		
	// issue a new session id on login, keeping the attributes gathered so far
	private void renewSession() {
		// Attributes are copied to a local map first because invalidate discards them, and reading
		// an invalidated session throws IllegalStateException.
		Map attributes = new HashMap();
		Enumeration names = session.getAttributeNames();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			attributes.put(name, session.getAttribute(name));
		}
		session.invalidate();
		// Only after invalidate does getSession(true) hand out a new session with a new id; called
		// before it, the same session would come back.
		session = request.getSession(true);
		Iterator it = attributes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			session.setAttribute((String) entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Returns the three-hour limit for three specific user ids and the 30-minute admin limit for
	 * every other id.
	 */
	private int getAdminSessionMaxIdleTime(int userItemID)
	{
		// marketing admins get a longer session timeout
		if (userItemID == 12205 || userItemID == 23571 || userItemID==16617245)
		{
			System.out.println("***marketing admin***");
			return MARKETING_ADMIN_MAX_IDLE_INTERVAL_BEFORE_LOGOUT;
		}			
		return ADMIN_MAX_IDLE_INTERVAL_BEFORE_LOGOUT;
	}

    /**
     * Returns defaultValue when the key is absent.
     */
    public int getSessionInt(String name, int defaultValue) {
        int result = defaultValue;
        
        Integer ival = (Integer) session.getAttribute(name);
        if ( ival != null ) {
            result = ival.intValue();
        } 
            
        return result;
    }

    //take an integer object in request's session
    public void setSessionInt(String name, int value) {
        Integer valueInteger = new Integer(value);
        session.setAttribute( name, valueInteger );
    }

    /**
     * Both an absent key and a stored null yield defaultValue.
     */
    public String getSessionString(String name, String defaultValue) {
        String result = (String) session.getAttribute(name);
        
        if ( result == null ) {
            result = defaultValue;
        }            
        
        return result;
    }
        
	public void setSessionString( String name, String value ) {
	    session.setAttribute( name, value );
	}
	
    public boolean getSessionBoolean(String name, boolean defaultValue) {
        Boolean result = (Boolean) session.getAttribute(name);
        
        if ( result == null ) {
            return defaultValue;
        } 
        
        return result.booleanValue();
    } 
    
    //take a boolean object in request's session
	public void setSessionBoolean( String name, boolean value ) {
	    session.setAttribute( name, new Boolean( value ) );
	}

  	public void setSessionObject( String name, Object object ) {
	    session.setAttribute( name, object );
	}

	/**
	 * Has no default: returns null when the key is absent.
	 */
	public int[] getSessionIntArray(String name) {
	    return (int[]) session.getAttribute(name);
	 }
    
    public Object getSessionObject(String name) {
	    return session.getAttribute(name);
	}
	    
    /**
     * Callers in this class pass the current time as default, so a missing stamp reads as zero
     * idle time.
     */
    public long getSessionLong(String name, long defaultValue) {

        Object time = session.getAttribute(name);

        if ( time == null ) {
            return defaultValue;
        } else {
            return ( ( (Long) time ).longValue() );
        }  
    }
    
    //take a Long Obj in request's session
	public void setSessionLong( String name, long value ) {
	    session.setAttribute( name, new Long( value ) );
	}
	
  	/**
  	 * A negative id from getUserItemID means the credentials failed and nothing in the session
  	 * changes; on success the id is renewed and the user attributes written.
  	 */
  	public boolean login(String username, String password) {  

        // Upper-cased before both the lookup and the stored value, so getUsername returns the
        // upper-case form.
        username = username.toUpperCase();  

		int userItemID = -1; 

		UserItemQueries.getPassword(username);
        userItemID = UserItemQueries.getUserItemID(username, password);
        System.out.println("***SessionManager.login()***userItemID: " + userItemID);		
        // unsuccesfull login if the user item id < 0
        if ( userItemID < 0 ) {
            return false;
        } else {

    		// Renewing before the writes issues the new id while existing attributes, such as the
    		// last-access time, carry over into the new session.
    		renewSession();
    		setSessionInt(    SESSION_KEY_USER_ITEM_ID,       userItemID);
	    	setSessionString( SESSION_KEY_USERNAME,     	  username);
		    setSessionBoolean(SESSION_KEY_IS_LOGGED_IN,   true);
			//set allianceID in session
			String allianceID = UserItemQueries.getUserAllianceID(userItemID);
			setSessionString(SESSION_KEY_ALLIANCEID, allianceID);
			System.out.println("***AllianceID: " + allianceID);
	        
		    // Must follow the write of SESSION_KEY_USER_ITEM_ID, because it reads that id back
		    // from the session to load the preferred name and status.
		    updateVariableSessionAttributes();

    	    return true;
        }
	}
    /**
     * Same flow as the username login, except the stored username is fetched by id rather than
     * taken from the caller, and is not upper-cased.
     */
    public boolean login(int userItemId, String password) {  

		int userItemID = -1; 
		
        userItemID = UserItemQueries.getUserItemID(userItemId, password);
        System.out.println("***SessionManager.login()***userItemID: " + userItemID);		
        // unsuccesfull login if the user item id < 0
        if ( userItemID < 0 ) {
            return false;
        } else {

			String username = UserItemQueries.getUsername(userItemId);

			renewSession();

    		setSessionInt(    SESSION_KEY_USER_ITEM_ID,       userItemID);
	    	setSessionString( SESSION_KEY_USERNAME,     	  username);
		    setSessionBoolean(SESSION_KEY_IS_LOGGED_IN,   true);
			//set allianceID in session
			String allianceID = UserItemQueries.getUserAllianceID(userItemID);
			setSessionString(SESSION_KEY_ALLIANCEID, allianceID);
			System.out.println("***AllianceID: " + allianceID);
	        
		    updateVariableSessionAttributes();

    	    return true;
        }
	}
	
 	/**
 	 * Resets keys to sentinel values instead of destroying the session, so the session and its id
 	 * survive; -1 for the user id matches the default getUserItemID returns, which the constructor
 	 * treats as logged out.
 	 */
 	public void logout() {	
        //Init sessions keys. 
        setSessionInt(    SESSION_KEY_USER_ITEM_ID, -1);
        setSessionBoolean(SESSION_KEY_IS_LOGGED_IN, false);
		setSessionBoolean(SIGNUP_PAGE2_VISIITED,false);
		setSessionString( SESSION_KEY_USERNAME, "" );
		setSessionInt ( SESSION_KEY_SUBSCRIPTIONID, -1); 
		setSessionInt(    SESSION_KEY_BILLINGINFOID, -1);
		setSessionString( SESSION_KEY_ALLIANCEID, "" );	
		setSessionString( SESSION_KEY_PROFILEID, "" );	
		
    	// Removing the stamp lets getSessionLong's default apply next time; the constructor writes
    	// a fresh stamp right after its own logout calls.
    	session.removeAttribute(SESSION_KEY_LAST_ACCESSED_TIME);
    	//user status has to be refreshed after relogin
    	session.removeAttribute(SESSION_KEY_USER_ITEM_STATUS);
    	setSessionString( SESSION_KEY_ORDER_SUBMITTED, "" );
    	//transaction has to be refreshed after relogin
    	setSessionObject(SESSION_OBJECT_TRANSACTIONS, new Vector());
    	
    	setSessionInt(SESSION_KEY_OLD_SUBSCRIPTIONID, -1);
	    setSessionBoolean(SESSION_KEY_IS_ADIM_LOGGED_IN, false);
	    setSessionBoolean(SESSION_KEY_IS_VIEW_ONLY_ADIM_LOGGED_IN, false);
	    setSessionString(SESSION_KEY_DEVICE_ITEM_ID, "");
	    
	    // Under the servlet API, setAttribute with a null value removes the attribute, so these
	    // keys read back as the caller's default.
	    setSessionString("fw", null);
	    setSessionString("ic", null);
	    setSessionString("spe", null);
	    setSessionString("spo", null);
	    setSessionString("sc", null);
	    setSessionLong("sessionID", 0L);
	    setSessionBoolean("isVista", false);
	    setSessionString("refURL", null);
	}
 	
 	/**
 	 * Clears only the two admin flags; the regular login, user id and other attributes stay in
 	 * place.
 	 */
 	public void adminLogout() {	
	    setSessionBoolean(SESSION_KEY_IS_ADIM_LOGGED_IN, false);
	    setSessionBoolean(SESSION_KEY_IS_VIEW_ONLY_ADIM_LOGGED_IN, false);
	}
 	
	/**
	 * Uses the default login page.
	 */
	public boolean doFailedLoginForwarding(HttpServletRequest request, HttpServletResponse response) 
	{		
		return doFailedLoginForwarding(request,  response, "/get/add.jsp");
	}
	
	public boolean doFailedLoginForwardingAdmin(HttpServletRequest request, HttpServletResponse response) 
	{		
		return doFailedLoginForwarding(request,  response, "/servlet/lorlelin.webTop.server.webPage.servlet.LoginAdmin");
	}
	
	/**
	 * Returns false when logged in so the caller carries on; otherwise redirects to loginUrl and
	 * returns true even if sendRedirect throws, since the exception is only printed.
	 */
	public boolean doFailedLoginForwarding(HttpServletRequest request, HttpServletResponse response, String loginUrl) 
	{		
		System.out.println("***doFailedLoginForwarding loginUrl: " + loginUrl );
		if ( getIsLoggedIn() ) {    
	        return false;
		} else {
		    try {
					response.sendRedirect(loginUrl);
				}
            catch ( Exception e ) {
                    e.printStackTrace();
            }

        return true;

	    }
	}

	/**
	 * Users without admin or view-only admin status are redirected to the account page and true is
	 * returned; the server URL is swapped for a portal host when it starts with one of two backend
	 * prefixes and is used unchanged otherwise.
	 */
	public boolean doNonAdminForwarding(int useritemID, HttpServletRequest request, HttpServletResponse response) 
	{	
		UserStatus userstatus = UserItemQueries.getUserStatus(useritemID);
		if (!userstatus.hasAdminStatus() &&
			!userstatus.hasViewAOnlyAdminStatus()) {
		    try {
			    String aStr = lorlelin.summit.util.ServerConfig.getServerURL();
				if (aStr.startsWith("https://backend.example"))
				{
					aStr = "https://portal.example";		
				}
				else if (aStr.startsWith("https://stagingbackend.example"))
				{
					aStr = "https://stagingportal.example";
				}				
				response.sendRedirect(aStr + "/myAccount/myAccount.do");				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns false only for system admins; every other status is redirected to the Home servlet.
	 */
	public boolean doNonSysAdminForwarding(int useritemID, HttpServletRequest request, HttpServletResponse response) 
	{	
		UserStatus userstatus = UserItemQueries.getUserStatus(useritemID);
		if (userstatus.hasSysAdminStatus()) {
			return false;
		}
		else {
		   try {
				response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Home");
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}
	}

	
	/**
	 * Example: nextScreenID 7 redirects to /get/add.jsp?nextscreen=7, passing the next screen on
	 * to the login page.
	 */
	public boolean doFailedLoginForwarding(HttpServletRequest request, HttpServletResponse response, int nextScreenID) {		
		
		if ( getIsLoggedIn() ) {    
	        return false;
		} else { // not logged in, forward to login

		    try {
					response.sendRedirect("/get/add.jsp?nextscreen=" + nextScreenID);
			}
            catch ( Exception e ) {
					e.printStackTrace();
            }

        return true;

	    }
	}
	
	/**
	 * Like the overload above, but the caller chooses the login page, e.g. "/login.jsp" with 7
	 * gives /login.jsp?nextscreen=7.
	 */
	public boolean doFailedLoginForwarding(HttpServletRequest request, HttpServletResponse response, 
	                                       int nextScreenID, String loginScreen) {		
		
		if ( getIsLoggedIn() ) {    
	        return false;
		} else { // not logged in, forward to login

		    try {
					response.sendRedirect(loginScreen + "?nextscreen=" + nextScreenID);
			}
            catch ( Exception e ) {
					e.printStackTrace();
            }

        return true;

	    }
	}

	/**
	 * The alliance id is written through mgr, not through this instance. Example:
	 * visitedAWDNasPricing true sets "AWDNAS" and adds VISITED_ALLIANCE_PRICING=Y;
	 * visitedPhPricing alone keeps the stored alliance but still adds the flag; all three false
	 * sends only the payment parameter.
	 */
	public boolean doFailedLoginForwarding(HttpServletRequest request, HttpServletResponse response, 
		String nextScreen, boolean visitedPhPricing, boolean visitedAWDNasPricing, boolean visitedAWDMBOPricing, SessionManager mgr ) {		
		
		if ( getIsLoggedIn() ) {    
	        return false;
		} else { // not logged in, forward to login

		    try {
					if(visitedPhPricing || visitedAWDNasPricing || visitedAWDMBOPricing){
						// When both alliance flags are set, the NAS value wins.
						if (visitedAWDNasPricing) {
							mgr.setSessionString(SESSION_KEY_ALLIANCEID, "AWDNAS");
						}
						else if (visitedAWDMBOPricing) {
							mgr.setSessionString(SESSION_KEY_ALLIANCEID, "AWDMBOFFICE");
						}
						System.out.println("***doFailedLoginForwarding() allianceID: " + mgr.getSessionString(SESSION_KEY_ALLIANCEID, "")  );
			  					response.sendRedirect(lorlelin.summit.util.ServerConfig.getServerURL() + "get/buyLogin.jsp?" 
						+PririTiaLogin.PAYMENT_URL + "=" + nextScreen+"&"+PririTiaLogin.VISITED_ALLIANCE_PRICING+"=Y" );
					}else{
						System.out.println("***doFailedLoginForwarding sent to login screen element5Url: " + nextScreen );
					response.sendRedirect(lorlelin.summit.util.ServerConfig.getServerURL() + "get/buyLogin.jsp?" +
						PririTiaLogin.PAYMENT_URL + "=" + nextScreen);	                                               
					}
			}
            catch ( Exception e ) {
					e.printStackTrace();
            }

        return true;

	    }
	}
	/**
	 * Either admin flag is enough to pass; without one the request goes to the admin login
	 * servlet.
	 */
	public boolean doFailedAdminForwarding(HttpServletRequest request, HttpServletResponse response) {
		
		if ( getIsAdminLoggedIn() || getIsViewOnlyAdminLoggedIn()) {    
	        return false;
		} else { // not logged in, forward to login

		    try {
				response.sendRedirect(
                    "/servlet/lorlelin.webTop.server.webPage.servlet.AdminLogin");

			}
			catch ( Exception e ) {
				e.printStackTrace();
	        }

	        return true;

	    }
	}
	
	/**
	 * Reversed sense from the other checks: it redirects and returns true when the view-only admin
	 * flag is set, sending those users to the Admin servlet.
	 */
	public boolean doViewOnlyAdminForwarding(HttpServletRequest request, HttpServletResponse response) {
            if ( !getIsViewOnlyAdminLoggedIn()) {      	
		return false;
            }

            try {
			response.sendRedirect(
				"/servlet/lorlelin.webTop.server.webPage.servlet.Admin");
	    }
	    catch ( Exception e ) {
		e.printStackTrace();
            }
            return true;
	}
		
	/**
	 * Permission is decided by MessageManager from the request, not by this instance's flags.
	 */
	public boolean doFailedMessageSysForwarding(HttpServletRequest request, HttpServletResponse response) {
					
		if (MessageManager.getIsMessageManagementAllowed(request)) {	
			return false;
		}

		try {			
			 response.sendRedirect(
                "/servlet/lorlelin.webTop.server.webPage.servlet.AdminLogin");
				 
		}
		catch (Exception e) {
			e.printStackTrace();
		 }

		return true;
	}
	
	/**
	 * Takes the id from the session rather than a parameter, so it is correct only after login has
	 * stored the new id.
	 */
	private void updateVariableSessionAttributes() {

		int userItemID = getSessionInt(SESSION_KEY_USER_ITEM_ID, -1);

		String preferredName = UserItemQueries.getPreferredName(userItemID);

		setSessionString( SESSION_KEY_PREFERRED_NAME, preferredName );
		
		int userItemStatus = UserItemQueries.getUserItemStatus(userItemID);
		setSessionInt( SESSION_KEY_USER_ITEM_STATUS, userItemStatus );
	}
	
	public String getUsername() {
	    // Unset names come back as the placeholder strings "username" and "first last", never
	    // null.
	    return getSessionString(SESSION_KEY_USERNAME, "username");
	}

	public String getPreferredName() {
	    return getSessionString(SESSION_KEY_PREFERRED_NAME, "first last");
	}
	
	/**
	 * -1 is returned both before any login and after logout, since logout writes -1.
	 */
	public int getUserItemID() {
        return getSessionInt(SESSION_KEY_USER_ITEM_ID, -1 );
	}
	
	public int getUserItemStatus() {
        // 0 is returned until a login has stored a status, and again after logout removes it.
        return getSessionInt(SESSION_KEY_USER_ITEM_STATUS, 0 );
	}
	
	public boolean getIsLoggedIn() {
        // False until a login sets the flag; logout writes false again.
        return getSessionBoolean(SESSION_KEY_IS_LOGGED_IN, false );
	}
	
	public int getSubscriptionID() {
		return getSessionInt(SESSION_KEY_SUBSCRIPTIONID, -1);
	}
	
	public int getBillingInfoID() {
		return getSessionInt(SESSION_KEY_BILLINGINFOID,-1);
	}
	
	public boolean getIsAdminLoggedIn() {
		return getSessionBoolean(SESSION_KEY_IS_ADIM_LOGGED_IN, false);
	}
	
	public boolean getIsViewOnlyAdminLoggedIn() {
		return getSessionBoolean(SESSION_KEY_IS_VIEW_ONLY_ADIM_LOGGED_IN, false);
	}
}
