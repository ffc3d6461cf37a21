/*
 * Records answers from the firewall help pages' "was this helpful" survey, and sends the details
 * on to firewall support by email. A GET or POST first reads the form fields and works out the
 * answer. It then loads the firewall facts that earlier steps stored in the session, inserts one
 * usersurveyinfo row, sends up to two emails and redirects back to the page. The static
 * updateFirewallParams writes a separate row with those firewall facts, and getFirewallRedirectUrl
 * chooses the help page for a list of detected firewall codes. The static lookup tables built
 * below are shared by both paths, and init must run before doGet so that the survey master user ID
 * is set.
 */
package lorlelin.webTop.server.support;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.summit.util.ServerConfig;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.UserItemQueries;

public class WebSurveyTracking extends HttpServlet{
    /**
     * Bare JSP file names that getFirewallRedirectUrl returns; each non-English name is a key in
     * FIREWALL_EN_URL_MAP.
     */
    public static final String  FIREWALL_URL    			= "firewall.jsp";
    public static final String  FIREWALL_MCAFEE_URL     	= "firewall-mcafee.jsp";
    public static final String  FIREWALL_NORTONS_URL    	= "firewall-nortons.jsp";
    public static final String  FIREWALL_WIN2K_ICS_URL  	= "firewall-win2k-ics.jsp";
    public static final String  FIREWALL_WINXP_ICS_URL  	= "firewall-winxp-ics.jsp";
    public static final String  FIREWALL_WINXP_URL      	= "firewall-winxp.jsp";
    public static final String  FIREWALL_ZONELABS_URL   	= "firewall-zonelabs.jsp";
    public static final String  FIREWALL_EN_URL   			= "firewall_en.jsp";
    public static final String  FIREWALL_MCAFEE_EN_URL   	= "firewall-mcafee_en.jsp";
    public static final String  FIREWALL_NORTONS_EN_URL    	= "firewall-nortons_en.jsp";
    public static final String  FIREWALL_WIN2K_ICS_EN_URL    = "firewall-win2k-ics_en.jsp";
    public static final String  FIREWALL_WINXP_ICS_EN_URL    = "firewall-winxp-ics_en.jsp";
    public static final String  FIREWALL_WINXP_EN_URL    	= "firewall-winxp_en.jsp";
    public static final String  FIREWALL_ZONELABS_EN_URL     = "firewall-zonelabs_en.jsp";
    /**
     * Page keys without the ".jsp" extension; the page request parameter must be one of these so
     * that FILE_PATHS can resolve it for the forward and the redirect.
     */
    public static final String  FIREWALL_EN    				= "firewall_en";
    public static final String  FIREWALL_MCAFEE_EN    		= "firewall-mcafee_en";
    public static final String  FIREWALL_NORTONS_EN    		= "firewall-nortons_en";
    public static final String  FIREWALL_WIN2K_ICS_EN    	= "firewall-win2k-ics_en";
    public static final String  FIREWALL_WINXP_ICS_EN    	= "firewall-winxp-ics_en";
    public static final String  FIREWALL_WINXP_EN    		= "firewall-winxp_en";
    public static final String  FIREWALL_ZONELABS_EN     	= "firewall-zonelabs_en";
    public static final String  FIREWALL    			= "firewall";
    public static final String  FIREWALL_MCAFEE    		= "firewall-mcafee";
    public static final String  FIREWALL_NORTONS    	= "firewall-nortons";
    public static final String  FIREWALL_WIN2K_ICS    	= "firewall-win2k-ics";
    public static final String  FIREWALL_WINXP_ICS    	= "firewall-winxp-ics";
    public static final String  FIREWALL_WINXP    		= "firewall-winxp";
    public static final String  FIREWALL_ZONELABS     	= "firewall-zonelabs";

    
    public static final String  SURVEY_MASTER_USERNAME  = "SURVEYMASTER";
    public static final String  QUESTION                = "q";
    public static final String  ANSWER                  = "a";
    public static final String  PAGE                    = "page";
    public static final String  SUBMISSION_ID           = "submissionID";
    public static final String  SESSION_ID              = "sessionID";
    /**
     * Equals FIREWALL_EN, so a request with no page parameter still resolves in FILE_PATHS to the
     * English generic firewall page.
     */
    public static final String  DEFAULT_PAGE            = "firewall_en";
    public static final String  QUESTION_ANSWERED       = "qawred";
    /**
     * Image submit buttons send their click coordinates as name.x and name.y, so a non-empty ".x"
     * value shows which button was pressed.
     */
    public static final String  YES_BUTTON_NAME         = "yes_button.x";
    public static final String  NO_BUTTON_NAME          = "no_button.x";
    public static final String  GO_BUTTON_NAME          = "go_button.x";
    public static final String  COMMENTS                = "comments";
    public static final String  BROWSER_HEADERS		    = "browserHeaders";
    public static final String  EMAIL_OR_PHONE          = "emailOrPhone";
    public static final String  FORM_ERROR              = "formError";
    public static final int     USER_INFO_ERROR         = 1;
    public static final String  QUESTION_ID_1           = "infoHelpful";
    /**
     * Session keys that doGet reads with SessionManager.getSessionString, each with an
     * empty-string default.
     */
    public static final String  FIREWALLS    = "fw";
    public static final String  INTERNET_CONNECTION_SHARING    = "ic";
    public static final String  LORLELIN_PORTS_EXISTS    = "spe";
    public static final String  LORLELIN_PORTS_OPENS    = "spo";
    public static final String  SOURCE_OF_BROWSER_CALL    = "sc";
    public static final String  REGISTRATION_FIREWALL    = "gDRFRF";
    public static final String  NAT    = "gDRFN";
    public static final String  REGISTRATION_FIREWALL_NAME    = "Registration Firewall";
    public static final String  NAT_NAME    = "NAT";
    public static final String  LOCALE = "locale";
    public static final String  ICS_ON = "on";
    public static final String  ICS_OFF = "off";
    public static final String  ICS_UNKOWN = "unk";
    public static final String  FIREWALL_SUPPORT_EMAIL = "firewall-support@company.example";
    public static final String  DEFAULT_FROM = "users@product.example";
    public static final String  USER_COMMENTS = "User Comments From Firewall Pages";
    public static final String  USER_CONTACT_INFO = "User Contact Info From Firewall Pages";
    
    /**
     * Maps the short source code held in the session to the name stored in BROWSERCALLSOURCE; a
     * code not in the map yields a null display name.
     */
    public static Hashtable sourcesOfBrowserCall = new Hashtable();
    public static final String   URL_ENCODED_COMMA				= "%2C";
    static {
    	sourcesOfBrowserCall.put(REGISTRATION_FIREWALL,REGISTRATION_FIREWALL_NAME);
    	sourcesOfBrowserCall.put(NAT,NAT_NAME);
    }
    
    public static Hashtable QUESTIONS;
    static {
        QUESTIONS = new Hashtable();
        QUESTIONS.put(QUESTION_ID_1, "Was this solution helpful");
    }
    
    /**
     * Page key to context-relative JSP path, used both for the error forward and for the final
     * redirect in doGet.
     */
    public static Hashtable FILE_PATHS;
    static {
        FILE_PATHS = new Hashtable();
        FILE_PATHS.put(FIREWALL_EN, "/support/firewall_en.jsp");
        FILE_PATHS.put(FIREWALL_MCAFEE_EN, "/support/firewall-mcafee_en.jsp");
        FILE_PATHS.put(FIREWALL_NORTONS_EN, "/support/firewall-nortons_en.jsp");
        FILE_PATHS.put(FIREWALL_WIN2K_ICS_EN, "/support/firewall-win2k-ics_en.jsp");
        FILE_PATHS.put(FIREWALL_WINXP_ICS_EN, "/support/firewall-winxp-ics_en.jsp");
        FILE_PATHS.put(FIREWALL_WINXP_EN, "/support/firewall-winxp_en.jsp");
        FILE_PATHS.put(FIREWALL_ZONELABS_EN, "/support/firewall-zonelabs_en.jsp");
        FILE_PATHS.put(FIREWALL, "/support/firewall.jsp");
        FILE_PATHS.put(FIREWALL_MCAFEE, "/support/firewall-mcafee.jsp");
        FILE_PATHS.put(FIREWALL_NORTONS, "/support/firewall-nortons.jsp");
        FILE_PATHS.put(FIREWALL_WIN2K_ICS, "/support/firewall-win2k-ics.jsp");
        FILE_PATHS.put(FIREWALL_WINXP_ICS, "/support/firewall-winxp-ics.jsp");
        FILE_PATHS.put(FIREWALL_WINXP, "/support/firewall-winxp.jsp");
        FILE_PATHS.put(FIREWALL_ZONELABS, "/support/firewall-zonelabs.jsp");
    }
    
    /**
     * Maps a bare firewall page file name to its "_en" version; updateFirewallParams uses it for
     * any locale that contains "en".
     */
    public static Hashtable FIREWALL_EN_URL_MAP;
    static {
    	FIREWALL_EN_URL_MAP = new Hashtable();
    	FIREWALL_EN_URL_MAP.put(FIREWALL_URL, FIREWALL_EN_URL);
    	FIREWALL_EN_URL_MAP.put(FIREWALL_MCAFEE_URL, FIREWALL_MCAFEE_EN_URL);
    	FIREWALL_EN_URL_MAP.put(FIREWALL_NORTONS_URL, FIREWALL_NORTONS_EN_URL);
    	FIREWALL_EN_URL_MAP.put(FIREWALL_WIN2K_ICS_URL, FIREWALL_WIN2K_ICS_EN_URL);
    	FIREWALL_EN_URL_MAP.put(FIREWALL_WINXP_ICS_URL, FIREWALL_WINXP_ICS_EN_URL);
    	FIREWALL_EN_URL_MAP.put(FIREWALL_WINXP_URL, FIREWALL_WINXP_EN_URL);
    	FIREWALL_EN_URL_MAP.put(FIREWALL_ZONELABS_URL, FIREWALL_ZONELABS_EN_URL);
    }
    

    /**
     * Firewall ID codes matched as whole comma-separated tokens by getFirewallRedirectUrl, which
     * tests these lists in order: nortonStrings, then zoneAlarmStrings, then McAfeeStrings.
     */
    public static Vector nortonStrings   = new Vector();
    public static Vector zoneAlarmStrings = new Vector();
    public static Vector McAfeeStrings   = new Vector();
    
    static {
    	nortonStrings.add("04");
    	nortonStrings.add("08");
    	nortonStrings.add("09");
    	nortonStrings.add("17");
    	nortonStrings.add("18");
    	
    	zoneAlarmStrings.add("06");
    	
    	McAfeeStrings.add("03");
    	McAfeeStrings.add("16");
    }
    
    /**
     * Filled by init, then used as the default user for rows written by doGet when the session has
     * no user.
     */
    public static int SURVEY_MASTER_USERID;
    
    public void init(){
    	SURVEY_MASTER_USERID = UserItemQueries.getUserItemID(SURVEY_MASTER_USERNAME);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
       throws ServletException,IOException {


	       doGet(request,response);
	
	}


	/**
	 * The answer comes from whichever of the yes, no or go buttons is present; go is the
	 * contact-info form. It writes one survey row, then emails the comments and the contact info
	 * to support when they are given, and redirects to the page with the submission ID.
	 */
	public void doGet(HttpServletRequest  request,
		        HttpServletResponse response)
		        throws ServletException,IOException {


        String questionID       = lorlelin.servlet.util.RequestParams.getParameterString(QUESTION,QUESTION_ID_1,request);
        // An unknown q value gives a null question, which is then stored and emailed as is.
        String question         = (String)QUESTIONS.get(questionID);
        String comments         = lorlelin.servlet.util.RequestParams.getParameterString(COMMENTS,"",request);
		String yesAnswer        = lorlelin.servlet.util.RequestParams.getParameterString(YES_BUTTON_NAME,"",request);
		String noAnswer        	= lorlelin.servlet.util.RequestParams.getParameterString(NO_BUTTON_NAME,"",request);
		String goButtonSumit 	= lorlelin.servlet.util.RequestParams.getParameterString(GO_BUTTON_NAME,"",request);
		String page          	= lorlelin.servlet.util.RequestParams.getParameterString(PAGE,DEFAULT_PAGE,request);
		String locale          	= lorlelin.servlet.util.RequestParams.getParameterString(LOCALE,"en_US",request);
		// When the form sends no submission ID, the current time in milliseconds is used; the
		// value must parse as a long further down.
		String submissionID     = lorlelin.servlet.util.RequestParams.getParameterString(SUBMISSION_ID,String.valueOf(System.currentTimeMillis()),request);
		// getSession(true) creates a session if none exists, so there is always a fallback ID.
		String sessionID     	= lorlelin.servlet.util.RequestParams.getParameterString(SESSION_ID,request.getSession(true).getId(),request);
		String emailOrPhone		= lorlelin.servlet.util.RequestParams.getParameterString(EMAIL_OR_PHONE, "", request );
        System.out.println("***WebSurveyTracking.java yesAnswer: "+yesAnswer+" noAnswer: "+noAnswer+" page: "+page+" comments: "+comments);
        String answer           = "";
        boolean submitUserContactInfo = false;
        // The checks run in order, so yes wins over no and no wins over go; if no button is
        // present, the answer stays "" and a row is still recorded.
        if (!StringFunctions.isEmpty(yesAnswer))
            answer = "y";
        else if (!StringFunctions.isEmpty(noAnswer))
            answer = "n";
        else if (!StringFunctions.isEmpty(goButtonSumit)) {
        	submitUserContactInfo = true;
        	// The go button with no email or phone sends the request back to the same page with
        	// formError set to 1, and returns before anything is recorded or emailed.
        	if (StringFunctions.isEmpty(emailOrPhone)) {
        		RequestDispatcher dispatcher = getServletContext().getRequestDispatcher((String)FILE_PATHS.get(page));
        		lorlelin.servlet.util.RequestParams.setAttributeInt(FORM_ERROR, USER_INFO_ERROR, request);
        		try {
					dispatcher.forward(request,response);
				} catch (ServletException se)   {
					se.printStackTrace();
					System.out.println("Cannot dispatch request to: "+(String)FILE_PATHS.get(page)+" !!!");
				}

        	return;
        	}
        }
        
        // A logged-in session user (any ID other than -1) replaces the survey master as the owner
        // of the row.
        int userItemID = SURVEY_MASTER_USERID;
        lorlelin.webTop.server.webPage.SessionManager  mgr = new lorlelin.webTop.server.webPage.SessionManager(request);

        String firewalls = mgr.getSessionString(FIREWALLS, "");
        String ics = mgr.getSessionString(INTERNET_CONNECTION_SHARING, "");
        String spe = mgr.getSessionString(LORLELIN_PORTS_EXISTS, "");
        String spo = mgr.getSessionString(LORLELIN_PORTS_OPENS, "");
        String sc = mgr.getSessionString(SOURCE_OF_BROWSER_CALL, "");
        String browserHeaders = mgr.getSessionString(BROWSER_HEADERS, "");
    	String scDisplayName = "";
        // An empty source code leaves the display name as "", and an unknown code makes it null.
        if (!StringFunctions.isEmpty(sc))
        	scDisplayName = (String)sourcesOfBrowserCall.get(sc);
       if (mgr.getUserItemID()!=-1)
        	userItemID = mgr.getUserItemID();
        
        System.out.println("***doGet() firewallNames: " +firewalls+" ics: "+ics+" spe: "+spe+" spo: "+spo+" sc: "+sc+" locale: "+locale+" submissionID: "+submissionID);

            Connection              con   = null;
            PreparedStatement       ps    = null;
            
            // The surveyinfoid and timestamp columns are given literal null and the other 15
            // columns are bound in order; a change to the column list must keep the parameter
            // numbers in step.
            String sql = "insert into usersurveyinfo (surveyinfoid, useritemid, submissionid, page,question,answer,comments,FIREWALLS,ICS,SENVIDPORTSEXISTS,SENVIDPORTSOPEN,BROWSERCALLSOURCE,LOCALE,SESSIONID,EMAIL,BROWSERHEADERS,timestamp)" +
				       " values(" +  
				        "null" + ",?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,null )";
		try {

		    con = ConnectionPools.getConnection ();
		    ps = con.prepareStatement (sql);			
	            ps.setInt(1,userItemID);
		    // A non-numeric submissionID throws here; the catch-all below then logs the error and
		    // no row is written, but the emails and the redirect still go ahead.
		    ps.setLong(2,Long.parseLong(submissionID));
		    ps.setString(3,page);
		    ps.setString(4,question);
		    ps.setString(5,answer);
		    ps.setString(6,comments);
		    ps.setString(7,firewalls);
		    ps.setString(8,ics);
		    ps.setString(9,spe);
		    ps.setString(10,spo);
		    ps.setString(11,scDisplayName);
		    ps.setString(12,locale);
		    ps.setString(13, sessionID);
		    ps.setString(14, emailOrPhone);
		    ps.setString(15, browserHeaders);
		    ps.executeUpdate();
		    // An explicit commit is made, so the pooled connection is expected to have auto-commit
		    // off.
		    con.commit();
		    ConnectionPools.closeAndCatch (ps,con);
	        } catch (Throwable t) {
		    t.printStackTrace();
	            ConnectionPools.closeConnectionAndCatchExceptions (con);
	        }
        // Common body shared by both emails; each email is later built from its own copy of this
        // text.
        StringBuffer supportEmailContent = new StringBuffer();
        supportEmailContent.append("Domain: " + ServerConfig.getServerURL() + "\n");
        supportEmailContent.append("Page: " + page + "\n");
        supportEmailContent.append("Question: " + question + "\n");
        supportEmailContent.append("Answer: " + answer + "\n");
        supportEmailContent.append("Firewalls: " + firewalls + "\n");
        supportEmailContent.append("Ics: " + ics + "\n");
        supportEmailContent.append("Lorlelin Ports Exists: " + spe + "\n");
        supportEmailContent.append("Lorlelin Ports Open: " + spo + "\n");
        supportEmailContent.append("Locale: " + locale + "\n");
        supportEmailContent.append("Browser Headers: " + browserHeaders +"\n");

        // Two separate copies keep the comments line out of the contact-info email and the contact
        // line out of the comments email.
        StringBuffer commentsContent = new StringBuffer(supportEmailContent.toString());;
        StringBuffer contactInfoContent = new StringBuffer(supportEmailContent.toString());;
        
        // Each email is sent only when its field is non-empty, so a plain yes or no click with
        // neither field sends no email at all.
        if (!StringFunctions.isEmpty(comments)) {
        	commentsContent.append("Comments: " + comments + "\n");
            lorlelin.webTop.server.message.EmailSender emailInfo = new lorlelin.webTop.server.message.EmailSender(FIREWALL_SUPPORT_EMAIL,DEFAULT_FROM,"PririTia","Users",USER_COMMENTS,commentsContent.toString(),locale);
            emailInfo.sendOnSeparateThread();
        }
        
    	if (!StringFunctions.isEmpty(emailOrPhone)) {
    		contactInfoContent.append("User's Contact Info: " + emailOrPhone + "\n");
        	lorlelin.webTop.server.message.EmailSender emailInfo = new lorlelin.webTop.server.message.EmailSender(FIREWALL_SUPPORT_EMAIL,DEFAULT_FROM,"PririTia","Users",USER_CONTACT_INFO,contactInfoContent.toString(),locale);
        	emailInfo.sendOnSeparateThread();
        }
        
        // Redirects to the page's JSP with the answered marker and the submission ID. Example:
        // page firewall-winxp_en, submission 42 gives
        // /support/firewall-winxp_en.jsp?n3=qawred&submissionID=42.
        String pageUrl = (String)FILE_PATHS.get(page) + "?n3=" + QUESTION_ANSWERED+ "&"+SUBMISSION_ID+"="+submissionID;
        System.out.println("***WebSurveyTracking.java redirect to url: "+pageUrl);
        response.sendRedirect(pageUrl);

    }
    
    /**
     * Returns the help page file name for a comma-separated list of firewall codes and an ICS
     * state; ics must be non-null because equals is called on it. Example: ics "on" gives the win
     * XP ICS page; "08" gives the nortons page; "08,06" or "" gives the generic page.
     */
    public static String getFirewallRedirectUrl(String firewallIDs,String ics)
    {
	System.out.println("***getFirewallRedirectUrl() firewallIDs: "+firewallIDs+" ics: "+ics);
	String url = FIREWALL_URL;
	
       if (!ics.equals(ICS_ON))
        	{
    		// count is raised before each token is read, so the loop returns the generic page as
    		// soon as a second token exists; only a single recognised code picks a vendor page.
    		StringTokenizer tokens = new StringTokenizer(firewallIDs,",");
    		String t = null;
    		int count = 0;
    		while ((tokens!=null) && tokens.hasMoreTokens()) {
    			count++;
    			if (count==2) {
    				url = FIREWALL_URL;
    				return url;
    			}
    			t = tokens.nextToken();
    			// An unrecognised single code leaves url at the generic FIREWALL_URL.
    			if (nortonStrings.contains(t))
    				url = FIREWALL_NORTONS_URL;
    			else if (zoneAlarmStrings.contains(t))
    				url = FIREWALL_ZONELABS_URL;
    			else if (McAfeeStrings.contains(t))
    				url =FIREWALL_MCAFEE_URL;
    		}
        	}
        else
        	url = FIREWALL_WINXP_ICS_URL;
        
        return url;
    }
    
    /**
     * Writes one survey row holding the detected firewall facts and the page the user was sent to;
     * unlike doGet, it leaves the question, answer, comments and submission columns out.
     */
    public static void updateFirewallParams(int userItemID,String firewallNames, String ics, 
			   String spe, String spo, String sc, String locale, String sessionID, String finalUrl, 
			   String browserHeaders)
    {
        System.out.println("***updateFirewallParams() firewallNames: " +firewallNames+" ics: "+ics+" spe: "+spe+" spo: "+spo+" sc: "+sc+" locale: "+locale+" sessionID: "+sessionID);
	Connection              con   = null;
	PreparedStatement       ps    = null;


	// This insert binds 10 parameters and sets surveyinfoid and timestamp to null, as the doGet
	// insert does.
	String sql = "insert into usersurveyinfo (surveyinfoid, useritemid, sessionid, firewalls,ics,PAGE, SENVIDPORTSEXISTS,SENVIDPORTSOPEN, BROWSERCALLSOURCE, LOCALE, BROWSERHEADERS, timestamp)" +
				       " values(" +  
				        "null" + ",?,?,?,?,?,?,?,?,?,?, null )";

	String scDisplayName = "";
	
        // The same source-code lookup as in doGet: "" for no code, and null for an unknown one.
        if (!StringFunctions.isEmpty(sc))
        	scDisplayName = (String)sourcesOfBrowserCall.get(sc);
	try {
	       // A userItemID of -1 means no user, so the survey master ID is looked up again here
	       // instead of reading the static field.
	       if (userItemID==-1)
	        	    userItemID = UserItemQueries.getUserItemID(SURVEY_MASTER_USERNAME);
	    		        
		    con = ConnectionPools.getConnection ();
		    ps = con.prepareStatement (sql);					   		   		    
	            ps.setInt(1,userItemID);
		    ps.setString(2, sessionID);
		    ps.setString(3,firewallNames);
		    ps.setString(4,ics);
                    // Any locale that contains "en" stores the English page name. Example: "en_US"
                    // with "firewall-winxp.jsp" stores "firewall-winxp_en.jsp", while a finalUrl
                    // that is not in the map stores null.
                    if (!StringFunctions.isEmpty(locale) && locale.indexOf("en") >= 0)
        		    ps.setString(5, (String)FIREWALL_EN_URL_MAP.get(finalUrl));
        	    else
        		ps.setString(5, finalUrl);
		    ps.setString(6,spe);
		    ps.setString(7,spo);		    
		    ps.setString(8,scDisplayName);
		    ps.setString(9,locale);
                    ps.setString(10, browserHeaders);
                    System.out.println("***updateFirewallParams() sql: "+ps.toString());
		    ps.executeUpdate();
		    con.commit();
		    ConnectionPools.closeAndCatch (ps,con);
	        } catch (Throwable t) {
		    t.printStackTrace();
	            ConnectionPools.closeConnectionAndCatchExceptions (con);
	        }

    }


}
