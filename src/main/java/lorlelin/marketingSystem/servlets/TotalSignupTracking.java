/*
 * Renders an admin page of search panels for tracking signed-up users. doGet first checks admin
 * access, then clears the session entries that hold earlier query results. It then fills an HTML
 * template with the form values saved in the session, or, for the single-user search, with those
 * sent in the request. Helpers build the checkbox, dropdown and operator lists from database rows
 * (alliances, referral generations, registered-computer counts, connection-server names) or from
 * the static arrays, and mark the entries the session records as chosen. The public getSelected
 * methods come in pairs: one reads a submission and writes each value back to the session, the
 * other reads those same keys, so the page redraws what was last sent. doReplace and
 * doSwitchDecision take no slot name, so the template is filled by call order and every helper
 * emits its values in a fixed sequence.
 */
package lorlelin.marketingSystem.servlets;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.webPage.SessionManager;

/**
 * The only instance state is the loaded template; every other shared field is static and therefore
 * common to all requests and instances.
 */
public class TotalSignupTracking extends HttpServlet {

    public static final String TITLE_STRING = "Track Signed Up Users";
    public static final String[] USER_GROUPS_VALUES =   {"0",	    "1",	"2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16"};
    /**
     * BILLING_NAMES, BILLING_STATUSES and BILLING_STATUS_VALUES are parallel arrays: index i gives
     * the form field name, the label shown and the value of one billing status. All three must be
     * edited together and kept in the order populateBillingStatusCheckbox builds its selected
     * list.
     */
    public static final String[] BILLING_NAMES = {"trial", "trial45", "trial60", "trial90", "evaluator", "active", "limited", "vip", "life_time"};
    public static final String[] BILLING_STATUSES = {"Trial", "Trial 45", "Trial 60", "Trial 90", "PririTia Preferred", "Active", "Limited", "VIP", "Life Time"};
    /**
     * Values are kept as text because they are compared with session strings through equals; the
     * trial45 box is checked when the session holds "4096", the same text as
     * BILLING_STATUS_VALUES[1].
     */
    public static final String[] BILLING_STATUS_VALUES = {String.valueOf(2), String.valueOf(4096), String.valueOf(8192), String.valueOf(16384), String.valueOf(16), String.valueOf(64), String.valueOf(32), String.valueOf(256), String.valueOf(128)};
    public static final int DISPLAY_COLUMN_COUNT = 10;
    public static final int MIN_INCREMENT = 5;
    public static final String IS_LOGGED_IN = "LOGGED_IN";
    /**
     * Request parameter names for the single-user search panel; doGet reads these from the
     * request, never from the session.
     */
    public static final String SEARCH_BY = "search_by";
    public static final String SEARCH_USERITEMID = "search_useritemid";
    public static final String SEARCH_USERNAME = "search_username";
    public static final String SEARCH_EMAIL = "search_email";
    public static final String SEARCH_FIRSTNAME = "search_firstname";
    public static final String SEARCH_LASTNAME = "search_lastname";
    public static final String SEARCH_REFERRAL = "search_referral";
    public static final String SEARCH_CSNAME = "search_csname";
    public static final String SEARCH_ORDER_NUMBER = "search_ordernumber";
    public static final String INCLUDE_TEST_ACCOUNTS = "include_test_accounts";
    /**
     * Overwritten by getMaxGenerationFromDB on every call; -1 before the first call and again
     * after a failed query.
     */
    public static int MAX_GENERATION = -1;
    /**
     * Overwritten by getMaxNumComputerFromDB on every call, with the same -1 rule on failure.
     */
    public static int MAX_REGISTERED_COMPUTERS = -1;
    public static final String CLICKED_DOWNLOAD = "CLICKED_DOWNLOAD";
    public static final String DOWNLOAD_COMPLETED = "DOWNLOAD_COMPLETED";
    public static final String ADD_DESKTOP_DOWNLOAD = "ADD_DESKTOP_DOWNLOAD";
    
    /**
     * Activities offered in the navigation dropdown, in display order. Each entry needs a key in
     * NAVIGATION_LOOKUP, because populateNavigationActivityDropdown takes its label from there and
     * the lookup returns null for a missing key.
     */
    public static final String[] NAVIGATION_ACTIVITIES = {	"SIGNUP_FROM_WEB_SITE", 
															"NEW_ACCOUNT_VISIT_MY_ACCOUNT", 
															"VISIT_MY_ACCOUNT", 
															CLICKED_DOWNLOAD, 
															DOWNLOAD_COMPLETED, 
															"PRIRITIA_LOGIN", 
															"PRIRITIA_AUTH_BY_SERVLET", 
															"PRIRITIA_WEB_LOGIN", 
															"PRIRITIA_WEB_LOGOUT"
														};
    /**
     * Holds more keys than the dropdown lists; in this class only the codes in
     * NAVIGATION_ACTIVITIES are looked up.
     */
    public static Hashtable NAVIGATION_LOOKUP = new Hashtable(); // Maps NAVIGATION_ACTIVITIES to names
    static {
        NAVIGATION_LOOKUP.put("SIGNUP_FROM_WEB_SITE", "Signup From Web Site (10/6/05-)");
        NAVIGATION_LOOKUP.put("SUBMIT_TRY_MARKETING", "Visited Signup Page 2 (9/9/05-10/6/05)");
        NAVIGATION_LOOKUP.put("NEW_ACCOUNT_VISIT_MY_ACCOUNT", "1st Time Visited Download Page (10/16/05-)");
        NAVIGATION_LOOKUP.put("VISIT_MY_ACCOUNT", "Visited Download Page (9/9/05-)");
        NAVIGATION_LOOKUP.put("CLICKED_DOWNLOAD", "Clicked Download Now (8/31/05-)");
        NAVIGATION_LOOKUP.put("DOWNLOAD_COMPLETED", "Completed Download (11/18/05-)");
        NAVIGATION_LOOKUP.put("PririTia User", "Clicked Download Now (8/31/05-)");
        NAVIGATION_LOOKUP.put("DOWNLOADDOTCOM", "Download.com");
        NAVIGATION_LOOKUP.put("MIONETPUBLIC", "PririTia Public Download");
        NAVIGATION_LOOKUP.put("PRIRITIA_AUTH_BY_SERVLET", "Register Computer (8/12/05-)");
        NAVIGATION_LOOKUP.put("PRIRITIA_LOGIN", "PririTia Login (9/28/05-)");
		NAVIGATION_LOOKUP.put("PRIRITIA_LOGIN_BLOCKED", "PririTia Login Blocked By Unverified Email (9/28/05-10/6/05)");
        NAVIGATION_LOOKUP.put("CAMERA_SHARE", "Camera Share (12/24/05-)");
        NAVIGATION_LOOKUP.put("TERMINATE_CAMERA_SHARE", "Terminate Camera Share (12/24/05-)");
        NAVIGATION_LOOKUP.put("PRIRITIA_WEB_LOGIN", "PririTia Web Login (06/07/06-)");
        NAVIGATION_LOOKUP.put("PRIRITIA_WEB_LOGOUT", "PririTia Web Logout (06/07/06-)");
    }
    /**
     * Maps activity codes to shorter labels, without the parenthesised suffix that
     * NAVIGATION_LOOKUP adds, and includes the public-download variants.
     */
    public static Hashtable NAVIGATION_TYPE_LOOKUP = new Hashtable();
    static {
        NAVIGATION_TYPE_LOOKUP.put("SIGNUP_FROM_WEB_SITE", "Signup From Web Site");
        NAVIGATION_TYPE_LOOKUP.put("SUBMIT_TRY_MARKETING", "Visited Signup Page 2");
        NAVIGATION_TYPE_LOOKUP.put("NEW_ACCOUNT_VISIT_MY_ACCOUNT", "1st Time Visited Download Page");
        NAVIGATION_TYPE_LOOKUP.put("VISIT_MY_ACCOUNT", "Visited Download Page");
        NAVIGATION_TYPE_LOOKUP.put("CLICKED_DOWNLOAD", "Clicked Download Now");
        NAVIGATION_TYPE_LOOKUP.put("DOWNLOAD_COMPLETED", "Completed Download");
        NAVIGATION_TYPE_LOOKUP.put("PririTia User", "Clicked Download Now");
        NAVIGATION_TYPE_LOOKUP.put("DOWNLOADDOTCOM", "Download.com");
        NAVIGATION_TYPE_LOOKUP.put("MIONETPUBLIC", "PririTia Public Download");
        NAVIGATION_TYPE_LOOKUP.put("MIONETPUBLIC_SMC", "PririTia Public Download SMC");
        NAVIGATION_TYPE_LOOKUP.put("MIONETPUBLIC_AG", "PririTia Public Download Google");
        NAVIGATION_TYPE_LOOKUP.put("MIONETPUBLIC_APW", "PririTia Public Download APW");
        NAVIGATION_TYPE_LOOKUP.put("PRIRITIA_AUTH_BY_SERVLET", "Register Computer");
        NAVIGATION_TYPE_LOOKUP.put("PRIRITIA_LOGIN", "PririTia Login");
        NAVIGATION_TYPE_LOOKUP.put("PRIRITIA_LOGIN_BLOCKED", "PririTia Login Blocked By Unverified Email (9/28/05-10/6/05)");
        NAVIGATION_TYPE_LOOKUP.put("CAMERA_SHARE", "Camera Share");
        NAVIGATION_TYPE_LOOKUP.put("TERMINATE_CAMERA_SHARE", "Terminate Camera Share");
    }

    /**
     * Connection-server names and their display forms, filled lazily by getCsNamesFromDb and then
     * cached for the life of the class; index i of one vector matches index i of the other.
     */
    public static Vector csnames = null;
    public static Vector csDisplayNames = null;
	/**
	 * The empty first entry stands for no operator, so a blank saved value selects it;
	 * AND_OR_OPERATORS joins the two comparisons of a range condition.
	 */
	public static final String[] OPERATORS = {"", ">", "=", ">=", "<", "<="};
	public static final String[] AND_OR_OPERATORS = {"", "and", "or"};

    // Template for the page body
    private HtmlTemplate bodyHtmlMakerTemplate;

    /**
     * Loads the page template once per servlet instance; doGet wraps it in a new HtmlMaker on each
     * request, so concurrent requests share this one template.
     */
    public void init(ServletConfig conf) throws ServletException {
        super.init(conf);

        bodyHtmlMakerTemplate =
            new HtmlTemplate(
                lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1)
                    + "backend/TotalSignup.html");

    }

    /**
     * POST renders exactly the same page as GET, so a form posting here just redraws the panels.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }
    
    /**
     * Builds the whole page in one pass: access checks, session reset, reading saved values, then
     * filling each panel in template order. Panels keyed by error codes are switched before their
     * fields are filled.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Get manager information
        SessionManager mgr = new SessionManager(request);
        
        // Has this user logged in with the right password?
		if(mgr.doFailedLoginForwardingAdmin(request, response))
			return;
		// The checks run in this order and each returns true once it has sent the request
		// elsewhere, so doGet must stop at once rather than write a second response.
		if(mgr.doNonAdminForwarding(mgr.getUserItemID(), request, response))
			return;
		if(mgr.doFailedAdminForwarding(request, response))
			return;

		// Clears the session entries that hold previous query text, display flags, mass-mail
		// clauses and uid lists, so each visit to the form starts without stale results. The form
		// inputs themselves, such as start_month, are left alone and are read back below.
		mgr.setSessionString("bulk_search", "");
		mgr.setSessionString("single_criteria", "");
        mgr.setSessionString("count_query", "");
        mgr.setSessionObject("info_query", "");
        mgr.setSessionObject("verification_query", "");
        mgr.setSessionObject("download_query", "");
        mgr.setSessionObject("distinct_navigation_query", "");
        mgr.setSessionLong("start_time", 0);
        mgr.setSessionLong("end_time", 0);
		mgr.setSessionLong("duration", 0);
		mgr.setSessionString("start_time2", "");
        mgr.setSessionString("end_time2", "");
        mgr.setSessionString("info_param", "");
        mgr.setSessionBoolean("display_info", false);
        mgr.setSessionBoolean("display_subscription", false);
        mgr.setSessionBoolean("display_counts", false);
        mgr.setSessionBoolean("display_activities", false);
        mgr.setSessionBoolean("display_verification_link", false);
        mgr.setSessionBoolean("display_site_tracking", false);
        mgr.setSessionBoolean("select_alliances", false);
        mgr.setSessionString("alliance_params", "");
        mgr.setSessionString("orderby", "");
        mgr.setSessionBoolean("display_distinct_users", false);
        mgr.setSessionString("SEND_EMAIL_USER_LIST", "");
        mgr.setSessionBoolean("count0_50", false);
        mgr.setSessionBoolean("count51_100", false);
        mgr.setSessionBoolean("count101_500", false);
        mgr.setSessionBoolean("count501_1000", false);
        mgr.setSessionBoolean("count1001_5000", false);
		mgr.setSessionBoolean("count5001_10000", false);
		mgr.setSessionBoolean("count10000p", false);
		mgr.setSessionString("MASS_MAIL_WHERE_CLAUSE","");
		mgr.setSessionString("MASS_MAIL_WHERE_CLAUSE2","");
		mgr.setSessionString("excluded_uids","");
		mgr.setSessionObject("included_uids", new Vector());
		mgr.setSessionString("days_extended", "");
		mgr.setSessionString("starting_date", "");
		mgr.setSessionString("mass_mailer_excluded_uids", "");
		mgr.setSessionBoolean("infoWhereClause2Empty", false);

        // Each code picks a branch of a different panel through doSwitchDecision: error for the
        // first panel, error1 for the second date range, error3 for site tracking and error2 for
        // the single-user search. "0" is used when the parameter is absent.
        String errorCode = lorlelin.servlet.util.RequestParams.getParameterString("error","0",request);
        String errorCode1 = lorlelin.servlet.util.RequestParams.getParameterString("error1","0",request); // Info tracking
        String errorCode2 = lorlelin.servlet.util.RequestParams.getParameterString("error2","0",request); // Single User Search
        String errorCode3 = lorlelin.servlet.util.RequestParams.getParameterString("error3","0",request); // Site tracking

		
		// First Panel
		String startMonth = mgr.getSessionString("start_month", "1");
		// First-panel values come from the session, where an earlier submission stored them. The
		// start fields default to a fixed month, day and year, and an empty end month is replaced
		// with the current time below.
		String startDay = mgr.getSessionString("start_day", "1");
		String startYear = mgr.getSessionString("start_year", "2005");
		String startHour = mgr.getSessionString("start_hour", "0");
		String startMin = mgr.getSessionString("start_min", "0");		
		String endMonth = mgr.getSessionString("end_month", "");
		String endDay = mgr.getSessionString("end_day", "");
		String endYear = mgr.getSessionString("end_year","");
		String endHour = mgr.getSessionString("end_hour", "0");
		String endMin = mgr.getSessionString("end_min", "0");
		// Must hold an integer from 1 to 7 as text; it is parsed below to mark one of seven
		// options.
		String displayMode = mgr.getSessionString("display_mode", "7"); // Display all the options		
		
		
		// Second Panel
		String startMonth2 = mgr.getSessionString("start_month2", "1");
		String startDay2 = mgr.getSessionString("start_day2", "1");
		String startYear2 = mgr.getSessionString("start_year2", "2005");
		String startHour2 = mgr.getSessionString("start_hour2", "0");
		String startMin2 = mgr.getSessionString("start_min2", "0");		
		String endMonth2 = mgr.getSessionString("end_month2", "");
		String endDay2 = mgr.getSessionString("end_day2", "");
		String endYear2 = mgr.getSessionString("end_year2","");
		String endHour2 = mgr.getSessionString("end_hour2", "0");
		String endMin2 = mgr.getSessionString("end_min2", "0");
		// Y/N flags fall back to the default shown when the session has no value. An empty string
		// means no choice, which the tri-state radio groups render as their third option.
		String excludeInvitees = mgr.getSessionString("exclude_invitees", "Y");
		String selectAllAlliances = mgr.getSessionString("select_all_alliances", "Y");
		System.out.println("***selectAllAlliances: " + selectAllAlliances);
		String selectGeneration = mgr.getSessionString("select_generation", "N");
		// Defaults to the first entry of NAVIGATION_ACTIVITIES, so the dropdown has a selection on
		// the first visit.
		String navigationActivity = mgr.getSessionString("navigation_activity", "SIGNUP_FROM_WEB_SITE");
		String excludeTestAccounts = mgr.getSessionString("exclude_test_accounts", "Y");

		// User status panel
		String emailVerified = mgr.getSessionString("email_verified", "");
		String allowEmails = mgr.getSessionString("allow_emails", "");
		String emailOptout = mgr.getSessionString("email_optout", "");
		String payMessageOptout = mgr.getSessionString("pay_message_optout", "");
		String priritiaOptout = mgr.getSessionString("priritia_optout", "");
		String allBillingStatuses = mgr.getSessionString("all_billing_statuses", "Y");
		String trial = mgr.getSessionString("trial", "");
		String trial45 = mgr.getSessionString("trial45", "");
		String trial60 = mgr.getSessionString("trial60", "");
		String trial90 = mgr.getSessionString("trial90", "");
		String evaluator = mgr.getSessionString("evaluator", "");
		String active = mgr.getSessionString("active", "");
		String limited = mgr.getSessionString("limited", "");
		String vip = mgr.getSessionString("vip", "");
		String lifeTime = mgr.getSessionString("life_time", "");
		String betaOnly = mgr.getSessionString("beta_only", "");
		// Each grant and login filter has a select flag, two comparison operators joined by an
		// and/or operator, and two parameters. Together they form a range such as "> 5 and <= 10".
		String selectNumComputer = mgr.getSessionString("select_num_computer", "N");
		String selectGrantsReceived = mgr.getSessionString("select_grants_received", "N");
		String grOp1 = mgr.getSessionString("gr_op1", "");
		String grOp2 = mgr.getSessionString("gr_op2", "");
		String grOp3 = mgr.getSessionString("gr_op3", "");
		String grParam1 = mgr.getSessionString("gr_param1", "");
		String grParam2 = mgr.getSessionString("gr_param2", "");
		String selectGrantsGiven = mgr.getSessionString("select_grants_given", "N");
		String ggOp1 = mgr.getSessionString("gg_op1", "");
		String ggOp2 = mgr.getSessionString("gg_op2", "");
		String ggOp3 = mgr.getSessionString("gg_op3", "");
		String ggParam1 = mgr.getSessionString("gg_param1", "");
		String ggParam2 = mgr.getSessionString("gg_param2", "");
		String selectGrantsAccepted = mgr.getSessionString("select_grants_Accepted", "N");
		String gaOp1 = mgr.getSessionString("ga_op1", "");
		String gaOp2 = mgr.getSessionString("ga_op2", "");
		String gaOp3 = mgr.getSessionString("ga_op3", "");
		String gaParam1 = mgr.getSessionString("ga_param1", "");
		String gaParam2 = mgr.getSessionString("ga_param2", "");	
		String selectCsName = mgr.getSessionString("select_csname", "N");
		String excludeBadEmail = mgr.getSessionString("exclude_bad_email", "");
		String selectLocale = mgr.getSessionString("select_locale", "N");
		String localeInfo = mgr.getSessionString("locale_info", "");
		String selectPriritiaLogin = mgr.getSessionString("select_priritia_login", "N");
		String nlOp1 = mgr.getSessionString("nl_op1", "");
		String nlOp2 = mgr.getSessionString("nl_op2", "");
		String nlOp3 = mgr.getSessionString("nl_op3", "");
		String nlParam1 = mgr.getSessionString("nl_param1", "");
		String nlParam2 = mgr.getSessionString("nl_param2", "");
		String lorlelinEmpOnly = mgr.getSessionString("lorlelin_emp_only", "N");
		String adminOnly = mgr.getSessionString("admin_only", "N");
		String sysAdminOnly = mgr.getSessionString("sys_admin_only", "N");
		String viewAdminOnly = mgr.getSessionString("view_admin_only", "N");
		
		// Info tracking
		String activityFilterLevel = mgr.getSessionString("ACTIVITY_FILTER_LEVEL", "50"); // Default cut off for activity levels
		String allActivityLevels =  mgr.getSessionString("all_activity_levels", "Y");
		// Size-band checkboxes: only the exact value "Y" marks a band as checked.
		String kb0_50 = mgr.getSessionString("kb0_50", "");
		String kb51_100 = mgr.getSessionString("kb51_100", "");
		String kb101_500 = mgr.getSessionString("kb101_500", "");
		String kb501_1000 = mgr.getSessionString("kb501_1000", "");
		String kb1001_5000 = mgr.getSessionString("kb1001_5000", "");
		String kb5001_10000 = mgr.getSessionString("kb5001_10000", "");
        String kb10000p = mgr.getSessionString("kb10000p", "");
       	String distinctUsers = mgr.getSessionString("distinct_users", "");

		// Read as request attributes, not parameters, so they exist only when another servlet set
		// them before forwarding here. Each is used only when its panel's error code is "4".
		String formatErrorFields = lorlelin.servlet.util.RequestParams.getAttributeString("FORMAT_ERROR_FIELDS","", request);
		String formatErrorFields1 = lorlelin.servlet.util.RequestParams.getAttributeString("FORMAT_ERROR_FIELDS1","", request);
		
		// One timestamp serves every end field, so the parts cannot straddle a minute or day
		// boundary between calls.
		long currentTimeMillis = System.currentTimeMillis();
		// Only the end month is tested; when it is empty, all five end fields are replaced with
		// the current time in the "PST" zone.
		if(StringFunctions.isEmpty(endMonth)) {
			// Calendar.MONTH is zero-based, so March yields 2 and the +1 makes the form value "3".
			endMonth = String.valueOf(SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.MONTH) + 1);
			endDay = String.valueOf(SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.DAY_OF_MONTH));
			endYear = String.valueOf(SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.YEAR));
			endHour = String.valueOf(SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.HOUR_OF_DAY));
			endMin = String.valueOf(SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.MINUTE));
		}
		System.out.println("***endMonth: " + endMonth + " endDay: " + endDay + " endYear: " + endYear + " endHour: " + endHour + " endMin: " + endMin);
		// The second panel uses the same rule with its own session keys.
		if(StringFunctions.isEmpty(endMonth2)) {
			endMonth2 = String.valueOf(SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.MONTH) + 1);
			endDay2 = String.valueOf(SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.DAY_OF_MONTH));
			endYear2 = String.valueOf(SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.YEAR));
			endHour2 = String.valueOf(SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.HOUR_OF_DAY));
			endMin2 = String.valueOf(SimpleDateFunctions.getField(currentTimeMillis, "PST", Calendar.MINUTE));
		}
		System.out.println("***endMonth2: " + endMonth2 + " endDay2: " + endDay2 + " endYear2: " + endYear2 + " endHour2: " + endHour2 + " endMin2: " + endMin2);

        System.out.println("Enter TotalSignupTracking.doGet() error: " + errorCode);

        // Creates output stream writer
        HtmlMaker bodyHTMLMaker = new HtmlMaker(bodyHtmlMakerTemplate);

        // Content type and no-cache headers are set before the maker is given the response,
        // because headers can no longer change once body output has started.
        response.setContentType("text/html");
        lorlelin.servlet.util.RequestParams.setNoCaching(response);

        bodyHTMLMaker.reset(response);

        // Set focus of body elements
		lorlelin.webTop.server.webPage.WebPageConstants.setFocus(bodyHTMLMaker, bodyHTMLMaker);
		
		
		// Populate the Statistics fields
		
        bodyHTMLMaker.doSwitchDecision(errorCode);
		// Error "4" has one extra slot for the list of badly formatted fields; other codes skip
		// it.
		if(errorCode.equals(String.valueOf(4))) {
			bodyHTMLMaker.doReplace(formatErrorFields);
		}	
		// Start Date
		bodyHTMLMaker.doReplace(escapeHtml(startMonth));
		bodyHTMLMaker.doReplace(escapeHtml(startDay));
		bodyHTMLMaker.doReplace(startYear);				
		bodyHTMLMaker.doReplace(escapeHtml(startHour));
		bodyHTMLMaker.doReplace(escapeHtml(startMin));
		// End Date
		bodyHTMLMaker.doReplace(escapeHtml(endMonth));
		bodyHTMLMaker.doReplace(escapeHtml(endDay));
		bodyHTMLMaker.doReplace(endYear);				
		bodyHTMLMaker.doReplace(escapeHtml(endHour));
		bodyHTMLMaker.doReplace(escapeHtml(endMin));
		
		// Display Mode
		bodyHTMLMaker.doReplace(escapeHtml(displayMode));
		// Text that is not a number throws NumberFormatException here, before any of the page is
		// closed.
		int displayModeInt = Integer.parseInt(displayMode);
		// Seven slots are always emitted, with "selected" only at the matching position. Mode "3"
		// gives "", "", "selected", "", "", "", "", and a value outside 1 to 7 marks none.
		for (int i = 1; i <= 7; i++) { // Mark the selected one among the display mode options 1-7
			if(i == displayModeInt)
				bodyHTMLMaker.doReplace("selected");
			else
				bodyHTMLMaker.doReplace("");
		}
				
		// Tri-state radio group: one slot each for Y, N and empty, so exactly one is checked for
		// those three values and none for any other. The same pattern repeats for the flags below.
		bodyHTMLMaker.doReplace(excludeInvitees.equals("Y") ? "checked" : "");
		bodyHTMLMaker.doReplace(excludeInvitees.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(StringFunctions.isEmpty(excludeInvitees) ? "checked" : "");
			
		// Alliances, generations and registered computers are read from the database on every request
		StringBuffer allianceScript = new StringBuffer();		
		// Ids and company names come from two separate queries and are paired by position, so this
		// relies on both queries returning the alliance rows in the same order.
		Vector alliances = getAlliancesFromDB();
		Vector allianceNames = getAllianceNamesFromDB();

		System.out.println("***selectAllAlliances: " + selectAllAlliances);			
		bodyHTMLMaker.doReplace(selectAllAlliances.equals("Y") ? "checked" : "");				
		// Builds script that clears every alliance box; two alliances give
		// "alliance_1.checked=false;alliance_2.checked=false;". Numbering starts at 1 to match the
		// names used in populateAllianceCheckboxes.
		for (int i = 1; i <= alliances.size(); i++) {  // Initialize the value in the allianceScript
				allianceScript.append("alliance_" + i + ".checked=false;");
		}
		
		// The script slot sits between the all-alliances and the chosen-alliances radio slots, so
		// these three calls must keep this order.
		bodyHTMLMaker.doReplace(allianceScript);
		bodyHTMLMaker.doReplace(selectAllAlliances.equals("N") ? "checked" : "");
		populateAllianceCheckboxes(bodyHTMLMaker, alliances, allianceNames, mgr);
		
			

		StringBuffer generationScript = new StringBuffer();		
		// Also updates MAX_GENERATION. A result of -1 from a failed query, or 0 from an empty
		// table, gives an empty script and no checkboxes.
		int maxGeneration = getMaxGenerationFromDB();
		// Here the N radio comes first and Y after, the reverse of the alliance group; the emit
		// order follows the template.
		bodyHTMLMaker.doReplace(selectGeneration.equals("N") ? "checked" : "");				
		for (int i = 1; i <= maxGeneration; i++) {  // Initialize the value in the generationScript
			generationScript.append("generation_" + i + ".checked=false;");
		}
		
		bodyHTMLMaker.doReplace(generationScript);
		bodyHTMLMaker.doReplace(selectGeneration.equals("Y") ? "checked" : "");
		populateGenerationCheckboxes(bodyHTMLMaker, maxGeneration, mgr);
		
		bodyHTMLMaker.doReplace(allowEmails.equals("Y") ? "checked" : "");
        bodyHTMLMaker.doReplace(allowEmails.equals("N") ? "checked" : "");
        bodyHTMLMaker.doReplace(StringFunctions.isEmpty(allowEmails) ? "checked" : "");
		bodyHTMLMaker.doReplace(emailOptout.equals("Y") ? "checked" : "");
		bodyHTMLMaker.doReplace(emailOptout.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(StringFunctions.isEmpty(emailOptout) ? "checked" : "");
		bodyHTMLMaker.doReplace(payMessageOptout.equals("Y") ? "checked" : "");
		bodyHTMLMaker.doReplace(payMessageOptout.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(StringFunctions.isEmpty(payMessageOptout) ? "checked" : "");
		bodyHTMLMaker.doReplace(priritiaOptout.equals("Y") ? "checked" : "");
		bodyHTMLMaker.doReplace(priritiaOptout.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(StringFunctions.isEmpty(priritiaOptout) ? "checked" : "");
		bodyHTMLMaker.doReplace(excludeTestAccounts.equals("Y") ? "checked" : "");
		bodyHTMLMaker.doReplace(excludeTestAccounts.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(StringFunctions.isEmpty(excludeTestAccounts) ? "checked" : "");

		bodyHTMLMaker.doReplace(emailVerified.equals("Y") ? "checked" : "");
		bodyHTMLMaker.doReplace(emailVerified.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(StringFunctions.isEmpty(emailVerified) ? "checked" : "");

		bodyHTMLMaker.doReplace(betaOnly.equals("Y") ? "checked" : "");
		bodyHTMLMaker.doReplace(betaOnly.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(StringFunctions.isEmpty(betaOnly) ? "checked" : "");

		// The billing group is Y, then N, then the per-status checkboxes, then the EXP option, so
		// the checkbox block must be emitted between the N and EXP slots.
		bodyHTMLMaker.doReplace(allBillingStatuses.equals("Y") ? "checked" : "");
		bodyHTMLMaker.doReplace(allBillingStatuses.equals("N") ? "checked" : "");
		populateBillingStatusCheckbox(bodyHTMLMaker, trial, evaluator, active, limited, vip, lifeTime, trial45, trial60, trial90);
		bodyHTMLMaker.doReplace(allBillingStatuses.equals("EXP") ? "checked" : "");
 
		bodyHTMLMaker.doReplace(lorlelinEmpOnly.equals("Y") ? "checked" : "");
		bodyHTMLMaker.doReplace(lorlelinEmpOnly.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(StringFunctions.isEmpty(lorlelinEmpOnly) ? "checked" : "");

		bodyHTMLMaker.doReplace(adminOnly.equals("Y") ? "checked" : "");
		bodyHTMLMaker.doReplace(adminOnly.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(StringFunctions.isEmpty(adminOnly) ? "checked" : "");

		bodyHTMLMaker.doReplace(sysAdminOnly.equals("Y") ? "checked" : "");
		bodyHTMLMaker.doReplace(sysAdminOnly.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(StringFunctions.isEmpty(sysAdminOnly) ? "checked" : "");

		bodyHTMLMaker.doReplace(viewAdminOnly.equals("Y") ? "checked" : "");
		bodyHTMLMaker.doReplace(viewAdminOnly.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(StringFunctions.isEmpty(viewAdminOnly) ? "checked" : "");
		
		// Computer counts start at 0, unlike generations, so a comp_0 box exists. The script, the
		// checkboxes and both readers use 0 to maxComputer inclusive.
		bodyHTMLMaker.doReplace(selectNumComputer.equals("N") ? "checked" : "");				
		StringBuffer compScript= new StringBuffer();
		int maxComputer = getMaxNumComputerFromDB();
		for (int i = 0; i <= maxComputer; i++) {  // Initialize the value in the computer script
			compScript.append("comp_" + i + ".checked=false;");
		}
		bodyHTMLMaker.doReplace(compScript);
		bodyHTMLMaker.doReplace(selectNumComputer.equals("Y") ? "checked" : "");
		populateNumComputerCheckboxes(bodyHTMLMaker, maxComputer, mgr);
		bodyHTMLMaker.doReplace(selectGrantsReceived.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(selectGrantsReceived.equals("Y") ? "checked" : "");
		// Range condition slots in order: first operator, first value, and/or joiner, second
		// operator, second value.
		populateOperator(bodyHTMLMaker, grOp1, OPERATORS);
		bodyHTMLMaker.doReplace(escapeHtml(grParam1));
		populateOperator(bodyHTMLMaker, grOp2, AND_OR_OPERATORS);
		populateOperator(bodyHTMLMaker, grOp3, OPERATORS);
		bodyHTMLMaker.doReplace(escapeHtml(grParam2));
		
		bodyHTMLMaker.doReplace(selectGrantsGiven.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(selectGrantsGiven.equals("Y") ? "checked" : "");
		populateOperator(bodyHTMLMaker, ggOp1, OPERATORS);
		bodyHTMLMaker.doReplace(escapeHtml(ggParam1));
		populateOperator(bodyHTMLMaker, ggOp2, AND_OR_OPERATORS);
		populateOperator(bodyHTMLMaker, ggOp3, OPERATORS);
		bodyHTMLMaker.doReplace(escapeHtml(ggParam2));

		bodyHTMLMaker.doReplace(selectGrantsAccepted.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(selectGrantsAccepted.equals("Y") ? "checked" : "");
		populateOperator(bodyHTMLMaker, gaOp1, OPERATORS);
		bodyHTMLMaker.doReplace(escapeHtml(gaParam1));
		populateOperator(bodyHTMLMaker, gaOp2, AND_OR_OPERATORS);
		populateOperator(bodyHTMLMaker, gaOp3, OPERATORS);
		bodyHTMLMaker.doReplace(escapeHtml(gaParam2));

		bodyHTMLMaker.doReplace(selectCsName.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(selectCsName.equals("Y") ? "checked" : "");
		populateCsNameCheckboxes(bodyHTMLMaker, mgr);

		bodyHTMLMaker.doReplace(selectLocale.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(selectLocale.equals("Y") ? "checked" : "");
		// Locale options are filled by UserInfo, which marks the saved locale.
		UserInfo.populateLocalesDropdown(bodyHTMLMaker, localeInfo);

		bodyHTMLMaker.doReplace(excludeBadEmail.equals("Y") ? "checked" : "");
		bodyHTMLMaker.doReplace(excludeBadEmail.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(StringFunctions.isEmpty(excludeBadEmail) ? "checked" : "");
		bodyHTMLMaker.doReplace(selectPriritiaLogin.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(selectPriritiaLogin.equals("Y") ? "checked" : "");
		populateOperator(bodyHTMLMaker, nlOp1, OPERATORS);
		bodyHTMLMaker.doReplace(escapeHtml(nlParam1));
		populateOperator(bodyHTMLMaker, nlOp2, AND_OR_OPERATORS);
		populateOperator(bodyHTMLMaker, nlOp3, OPERATORS);
		bodyHTMLMaker.doReplace(escapeHtml(nlParam2));
		
		// Incase somehow there are missing field, this remembers what the user has entered
		bodyHTMLMaker.doSwitchDecision(errorCode1);
		// Branch of the second date panel; the same "4" rule applies, with its own field list.
		if(errorCode1.equals(String.valueOf(4))) {
			bodyHTMLMaker.doReplace(formatErrorFields1);
		}	
		bodyHTMLMaker.doReplace(escapeHtml(startMonth2));
		bodyHTMLMaker.doReplace(escapeHtml(startDay2));
		bodyHTMLMaker.doReplace(startYear2);				
		bodyHTMLMaker.doReplace(escapeHtml(startHour2));
		bodyHTMLMaker.doReplace(escapeHtml(startMin2));
		bodyHTMLMaker.doReplace(escapeHtml(endMonth2));
		bodyHTMLMaker.doReplace(escapeHtml(endDay2));
		bodyHTMLMaker.doReplace(endYear2);				
		bodyHTMLMaker.doReplace(escapeHtml(endHour2));
		bodyHTMLMaker.doReplace(escapeHtml(endMin2));
		
		// Site-tracking panel branch, chosen by error3 before its fields are filled.
		bodyHTMLMaker.doSwitchDecision(errorCode3);
		bodyHTMLMaker.doReplace(escapeHtml(activityFilterLevel));
		bodyHTMLMaker.doReplace(allActivityLevels.equals("Y") ? "checked" : "");
		bodyHTMLMaker.doReplace(allActivityLevels.equals("N") ? "checked" : "");
		bodyHTMLMaker.doReplace(kb0_50.equals("Y") ? "checked": "");
		bodyHTMLMaker.doReplace(kb51_100.equals("Y") ? "checked": "");
		bodyHTMLMaker.doReplace(kb101_500.equals("Y") ? "checked": "");
		bodyHTMLMaker.doReplace(kb501_1000.equals("Y") ? "checked": "");
		bodyHTMLMaker.doReplace(kb1001_5000.equals("Y") ? "checked": "");
		bodyHTMLMaker.doReplace(kb5001_10000.equals("Y") ? "checked": "");
		bodyHTMLMaker.doReplace(kb10000p.equals("Y") ? "checked": "");
		populateNavigationActivityDropdown(bodyHTMLMaker, navigationActivity);
		bodyHTMLMaker.doReplace(distinctUsers.equals("Y") ? "checked" : "");
		
		// Retrieve parameters for SEARCH_BY
		String searchBy = lorlelin.servlet.util.RequestParams.getParameterString(SEARCH_BY, "", request);
		// Search fields come straight from the request, not the session, so they are refilled only
		// when the request that shows this page carries them.
		String searchUserItemId = lorlelin.servlet.util.RequestParams.getParameterString(SEARCH_USERITEMID, "", request);
		String searchUserName = lorlelin.servlet.util.RequestParams.getParameterString(SEARCH_USERNAME, "", request);
		String searchEmail = lorlelin.servlet.util.RequestParams.getParameterString(SEARCH_EMAIL, "", request);
		String searchFirstName = lorlelin.servlet.util.RequestParams.getParameterString(SEARCH_FIRSTNAME, "", request);
		String searchLastName = lorlelin.servlet.util.RequestParams.getParameterString(SEARCH_LASTNAME, "", request);
		String searchReferral = lorlelin.servlet.util.RequestParams.getParameterString(SEARCH_REFERRAL, "", request);
		String searchCsName = lorlelin.servlet.util.RequestParams.getParameterString(SEARCH_CSNAME, "", request);
		String searchOrderNumber = lorlelin.servlet.util.RequestParams.getParameterString(SEARCH_ORDER_NUMBER, "", request);
		String includeTestAccounts = lorlelin.servlet.util.RequestParams.getParameterString(INCLUDE_TEST_ACCOUNTS, "", request);
		// The single-user search panel uses error2. Each radio is checked when search_by names its
		// field, and is followed by that field's own text.
		bodyHTMLMaker.doSwitchDecision(errorCode2);
		System.out.println("***searchBy: " + searchBy);
		bodyHTMLMaker.doReplace(searchBy.equals("useritemid") ? "checked" : "");
		bodyHTMLMaker.doReplace(escapeHtml(searchUserItemId));
		bodyHTMLMaker.doReplace(searchBy.equals("username") ? "checked" : "");
		bodyHTMLMaker.doReplace(escapeHtml(searchUserName));
		bodyHTMLMaker.doReplace(searchBy.equals("email") ? "checked" : "");
		bodyHTMLMaker.doReplace(escapeHtml(searchEmail));
		bodyHTMLMaker.doReplace(searchBy.equals("firstname") ? "checked" : "");
		bodyHTMLMaker.doReplace(escapeHtml(searchFirstName));
		bodyHTMLMaker.doReplace(searchBy.equals("lastname") ? "checked" : "");
		bodyHTMLMaker.doReplace(escapeHtml(searchLastName));
		bodyHTMLMaker.doReplace(searchBy.equals("referral") ? "checked" : "");
		bodyHTMLMaker.doReplace(escapeHtml(searchReferral));
		bodyHTMLMaker.doReplace(searchBy.equals("csname") ? "checked" : "");
		// The connection-server search is a dropdown, so it emits a list of options rather than
		// one escaped value.
		populateCsNameDropdown(bodyHTMLMaker, searchCsName);
		bodyHTMLMaker.doReplace(searchBy.equals("ordernumber") ? "checked" : "");
		bodyHTMLMaker.doReplace(escapeHtml(searchOrderNumber));
		if(includeTestAccounts.equals("Y"))
			bodyHTMLMaker.doReplace("checked");
		else
			bodyHTMLMaker.doReplace("");
		bodyHTMLMaker.close();
    }
    
    /**
     * Escapes the five characters that matter in HTML text and quoted attributes, one at a time,
     * so an existing "&amp;" becomes "&amp;amp;". For example, a<b "c" gives a&lt;b &quot;c&quot;,
     * and null is returned as null.
     */
    public static String escapeHtml(String s) {
    	if(s == null)
    		return null;
    	StringBuffer sb = new StringBuffer(s.length());
    	for(int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		switch(c) {
    			case '&': sb.append("&amp;"); break;
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    /**
     * For each cached name, emits the value, the selected flag and the label. The label is the
     * full name, not the shorter display form the checkboxes use.
     */
    private void populateCsNameDropdown(HtmlMaker bodyHTMLMaker, String searchCsName) {	
		// Loads the names on first use only; later calls reuse the static cache even if the table
		// has changed.
		if(csnames == null)			
			getCsNamesFromDb();
		System.out.println("***csnames: " + csnames);
		if(csnames.size() > 0) {
			// The loop test is passed through doContinueLoop and its result decides whether
			// another row follows, so each repeated block in this class calls it once per pass
			// plus once at the end.
			for (Enumeration e = csnames.elements(); bodyHTMLMaker.doContinueLoop(e.hasMoreElements());) {
				String csname = (String)e.nextElement();
				bodyHTMLMaker.doReplace(csname);
				if(csname.equals(searchCsName))
					bodyHTMLMaker.doReplace("selected");
				else
					bodyHTMLMaker.doReplace("");
				bodyHTMLMaker.doReplace(csname);
			}
		} else {
			// With no names the loop never runs, yet doContinueLoop is still called once with
			// false, the same single failing test a for-loop would make.
			bodyHTMLMaker.doContinueLoop(false);
		}    	
    }

	private void populateBillingStatusCheckbox(HtmlMaker bodyHTMLMaker, String trial, String evaluator, String active, String limited, String vip, String lifeTime, String trial45, String trial60, String trial90) 
	{
		// Built in the order of the BILLING_ arrays, which differs from the parameter order
		// (evaluator is fifth here but second among the parameters), so index i lines up with
		// BILLING_NAMES[i].
		String[] selectedStatuses = { trial, trial45, trial60, trial90, evaluator, active, limited, vip, lifeTime };
		for(int i = 0; bodyHTMLMaker.doContinueLoop(i < BILLING_STATUSES.length); i++) {
			bodyHTMLMaker.doReplace(BILLING_NAMES[i]);
			bodyHTMLMaker.doReplace(BILLING_STATUS_VALUES[i]);
			// Checked only when the saved value equals the status value text; an empty saved value
			// never matches.
			if(selectedStatuses[i].equals(BILLING_STATUS_VALUES[i]))
				bodyHTMLMaker.doReplace("checked");
			else
				bodyHTMLMaker.doReplace("");
			bodyHTMLMaker.doReplace(BILLING_STATUSES[i]);
		}//for

	}//populateBillingStatusCheckbox

    /**
     * For each generation from 1 to maxGeneration, emits the field name, the value, the checked
     * flag and the label. A maxGeneration of -1 makes the first loop test false.
     */
    private void populateGenerationCheckboxes(HtmlMaker bodyHTMLMaker, int maxGeneration, SessionManager mgr) {
    	lorlelin.util.b.IntVector generationSelected = getSelectedGenerationsFromSession(maxGeneration, mgr);
		for(int i = 1; bodyHTMLMaker.doContinueLoop(maxGeneration != -1 && i <= maxGeneration); i ++) {
			bodyHTMLMaker.doReplace("generation_" + i);
			bodyHTMLMaker.doReplace(i);
			if(generationSelected.contains(new Integer(i))) 
				bodyHTMLMaker.doReplace("checked");
			else
				bodyHTMLMaker.doReplace("");
			bodyHTMLMaker.doReplace(i);
		}
    }
    
    /**
     * The same layout as the generation boxes, but it counts from 0 with comp_ names; a
     * maxComputer of -1 makes the first loop test false.
     */
    private void populateNumComputerCheckboxes(HtmlMaker bodyHTMLMaker, int maxComputer, SessionManager mgr) {
    	lorlelin.util.b.IntVector numbersSelected = getSelectedNumComputersFromSession(maxComputer, mgr);
		for(int i = 0; bodyHTMLMaker.doContinueLoop(maxComputer != -1 && i <= maxComputer); i ++) {
			bodyHTMLMaker.doReplace("comp_" + i);
			bodyHTMLMaker.doReplace(i);
			if(numbersSelected.contains(new Integer(i))) 
				bodyHTMLMaker.doReplace("checked");
			else
				bodyHTMLMaker.doReplace("");
			bodyHTMLMaker.doReplace(i);
		}
    }
    
    /**
     * For each cached server, emits the name twice (field name and value), the checked flag, and
     * the display name taken from the parallel vector.
     */
    public static void populateCsNameCheckboxes(HtmlMaker bodyHTMLMaker, SessionManager mgr) {
		if(csnames == null)			
			getCsNamesFromDb();
    	Vector selectedCsNames = getSelectedCsNamesFromSession(mgr);
		for(int i = 0; bodyHTMLMaker.doContinueLoop(i < csnames.size()); i ++) {
			String csName = (String)csnames.elementAt(i);
			String displayName = (String)csDisplayNames.elementAt(i);
			bodyHTMLMaker.doReplace(csName);
			bodyHTMLMaker.doReplace(csName);
			if(selectedCsNames.contains(csName)) 
				bodyHTMLMaker.doReplace("checked");
			else
				bodyHTMLMaker.doReplace("");
			bodyHTMLMaker.doReplace(displayName);
		}
    }


    /**
     * The session key is the server name itself. A name counts as chosen when its stored value
     * equals it, which is what getSelectedCsNames writes for a checked box.
     */
    public static Vector getSelectedCsNamesFromSession(SessionManager mgr) {
    	Vector selectedCsNames = new Vector();
		if(csnames == null)			
			getCsNamesFromDb();
    	String csName = null;
		for(int i = 0; i < csnames.size(); i++) {
			csName = mgr.getSessionString((String)csnames.get(i), "");
			if(csName.equals((String)csnames.get(i)))
				selectedCsNames.add(csName);
		}
		return selectedCsNames;
    }


    /**
     * Reads one request parameter per cached name and keeps those whose value equals the name.
     * Every value, chosen or not, is written to the session, so a.sen sent as "a.sen" with b.sen
     * absent gives [a.sen] and stores "a.sen" and "".
     */
    public static Vector getSelectedCsNames(HttpServletRequest request, SessionManager mgr) {
    	Vector selectedCsNames = new Vector();
		if(csnames == null)			
			getCsNamesFromDb();
    	String csName = null;
		for(int i = 0; i < csnames.size(); i++) {
			csName = lorlelin.servlet.util.RequestParams.getParameterString((String)csnames.get(i), "", request);
			if(csName.equals((String)csnames.get(i)))
				selectedCsNames.add(csName);
			mgr.setSessionString((String)csnames.get(i), csName);
		}
		return selectedCsNames;
    }
    
    
    /**
     * Replaces both caches before querying, so after a failed query they stay non-null and hold
     * only the rows read before the error; later calls do not reload them.
     */
    private static void getCsNamesFromDb() {
    	csnames = new Vector();
    	csDisplayNames = new Vector();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			conn = ConnectionPools.getConnectionSlave();
			pstmt = conn.prepareStatement("select name from connectionserver");
			rs = pstmt.executeQuery();
			String displayName = null;
			// The counter i is never read. Null or empty names are skipped in both vectors, which
			// keeps the two vectors parallel.
			for(int i = -1; rs != null && rs.next(); i++){
				if(!StringFunctions.isEmpty(rs.getString(1))) { 
					csnames.add(rs.getString(1));
					// Display name is the part before ".sen"
					int indexofPeriod = rs.getString(1).indexOf(".sen");
					if(indexofPeriod > 0) {
						displayName = rs.getString(1).substring(0,indexofPeriod);
					} else {
						displayName = rs.getString(1);
					}
					csDisplayNames.add(displayName);
				}
			}
			// On success the resources are closed in this order. On any Throwable, closeAndCatch
			// closes whatever was opened and the error is only printed.
			rs.close();
			pstmt.close();
			ConnectionPools.closeConnection(conn);
		}
		catch(Throwable e)
		{
			ConnectionPools.closeAndCatch(rs, pstmt, conn);
			e.printStackTrace();	
		}		
    	
    }

    /**
     * For each operator, emits the value, the selected flag and the label. An op of ">=" selects
     * the fourth entry, and an empty op selects the blank first entry.
     */
    private void populateOperator(HtmlMaker bodyHTMLMaker, String op, String[] operators) {
		for(int i = 0; bodyHTMLMaker.doContinueLoop(i < operators.length); i ++) {
			bodyHTMLMaker.doReplace(operators[i]);
			if(operators[i].equals(op)) 
				bodyHTMLMaker.doReplace("selected");
			else
				bodyHTMLMaker.doReplace("");
			bodyHTMLMaker.doReplace(operators[i]);
		}

    }
    
    /**
     * Checks generation_1 through generation_maxGeneration; a box counts only if its value is its
     * own number. Every raw value is saved, so generation_2="2" and generation_3="x" give {2} and
     * store both "2" and "x".
     */
    public static lorlelin.util.b.IntVector getSelectedGenerations(int maxGeneration, HttpServletRequest request, SessionManager mgr) {
    	lorlelin.util.b.IntVector generationSelected = new lorlelin.util.b.IntVector();
		for(int i = 1; i <= maxGeneration; i++) {
			String tempString = lorlelin.servlet.util.RequestParams.getParameterString("generation_" + i, "", request);
			if(tempString.equals(String.valueOf(i))) {
				generationSelected.add(i);
			}
			mgr.setSessionString("generation_" + i, tempString);
		}
		return generationSelected;
    }//getSelectedGenerations
    
    /**
     * Session twin of getSelectedGenerations, using the same keys and the same number rule; with
     * maxGeneration of -1 or 0 it returns an empty set.
     */
    public static lorlelin.util.b.IntVector getSelectedGenerationsFromSession(int maxGeneration, SessionManager mgr) {
    	lorlelin.util.b.IntVector generationSelected = new lorlelin.util.b.IntVector();
		for(int i = 1; i <= maxGeneration; i++) {
			String tempString = mgr.getSessionString("generation_" + i, "");
			if(tempString.equals(String.valueOf(i))) {
				generationSelected.add(i);
			}
		}
		return generationSelected;

    }//getSelectedGenerationsFromSession
    
    /**
     * Works like getSelectedGenerations but uses comp_ keys and starts at 0, matching the computer
     * checkboxes.
     */
    public static lorlelin.util.b.IntVector getSelectedNumComputers(int maxNumComputers, HttpServletRequest request, SessionManager mgr) {
    	lorlelin.util.b.IntVector numSelected = new lorlelin.util.b.IntVector();
		for(int i = 0; i <= maxNumComputers; i++) {
			String tempString = lorlelin.servlet.util.RequestParams.getParameterString("comp_" + i, "", request);
			if(lorlelin.servlet.util.RequestParams.getParameterString("comp_" + i, "", request).equals(String.valueOf(i))) {
				numSelected.add(i);
			}
			mgr.setSessionString("comp_" + i, tempString);
		}
		return numSelected;
    }
    
    /**
     * Session twin of getSelectedNumComputers; an absent key yields "", which never equals a
     * number's text.
     */
    public static lorlelin.util.b.IntVector getSelectedNumComputersFromSession(int maxNumComputers, SessionManager mgr) {
    	lorlelin.util.b.IntVector numSelected = new lorlelin.util.b.IntVector();
		for(int i = 0; i <= maxNumComputers; i++) {
			if(String.valueOf(i).equals(mgr.getSessionString("comp_" + i, ""))) {
				numSelected.add(i);
			}
		}
		return numSelected;    	
    }

    /**
     * Returns the highest referral generation and stores it in MAX_GENERATION. An empty table
     * gives SQL NULL, which getInt reads as 0; a failure leaves -1.
     */
    public static int getMaxGenerationFromDB() {
    	int maxGeneration = -1;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			conn = ConnectionPools.getConnectionSlave();
			pstmt = conn.prepareStatement("select max(generation) from userreferralinfo");
			rs = pstmt.executeQuery();
			if(rs != null && rs.next()){
				maxGeneration = rs.getInt(1);
			}
			rs.close();
			pstmt.close();
			ConnectionPools.closeConnection(conn);
		}
		catch(Throwable e)
		{
			ConnectionPools.closeAndCatch(rs, pstmt, conn);
			e.printStackTrace();	
		}
		MAX_GENERATION = maxGeneration;
		return MAX_GENERATION;
    }
    
    /**
     * The inner query counts each owner's nodes whose flags are not 256, and the outer query takes
     * the largest count. Owners with 3 and 1 such nodes give 3, so boxes comp_0 to comp_3 are
     * drawn; a failure leaves -1.
     */
    public static int getMaxNumComputerFromDB() {
    	int maxNumComputerRegistered = -1;
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			conn = ConnectionPools.getConnectionSlave();
			pstmt = conn.prepareStatement("select max(count) from (select count(*) as count from useritem u, node n where u.useritemid=n.ownerid and n.flags != 256 group by u.useritemid) nc");
			rs = pstmt.executeQuery();
			if(rs != null && rs.next()){
				maxNumComputerRegistered = rs.getInt(1);
			}
			rs.close();
			pstmt.close();
			ConnectionPools.closeConnection(conn);
		}
		catch(Throwable e)
		{
			ConnectionPools.closeAndCatch(rs, pstmt, conn);
			e.printStackTrace();	
		}
		MAX_REGISTERED_COMPUTERS = maxNumComputerRegistered;
		return MAX_REGISTERED_COMPUTERS;    	
    }
    
    /**
     * Returns every allianceid as text in the order the database returns it, or an empty vector on
     * failure; entry i pairs with entry i of getAllianceNamesFromDB.
     */
    public static Vector getAlliancesFromDB() {
    	Vector alliances = new Vector();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			conn = ConnectionPools.getConnectionSlave();
			pstmt = conn.prepareStatement("select allianceid from alliance");
			rs = pstmt.executeQuery();
			for(int i = -1; rs != null && rs.next(); i++){
				alliances.add(rs.getString(1));
			}
			rs.close();
			pstmt.close();
			ConnectionPools.closeConnection(conn);
		}
		catch(Throwable e)
		{
			ConnectionPools.closeAndCatch(rs, pstmt, conn);
			e.printStackTrace();	
		}
		return alliances;
    }

    /**
     * Company names for the alliances, read by a separate query; populateAllianceCheckboxes shows
     * entry i as the label for allianceid i.
     */
    public static Vector getAllianceNamesFromDB() {
		Vector allianceNames = new Vector();
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try
		{
			conn = ConnectionPools.getConnectionSlave();
			pstmt = conn.prepareStatement("select companyname from alliance");
			rs = pstmt.executeQuery();
			for(int i = -1; rs != null && rs.next(); i++){
				allianceNames.add(rs.getString(1));
			}
			rs.close();
			pstmt.close();
			ConnectionPools.closeConnection(conn);
		}
		catch(Throwable e)
		{
			ConnectionPools.closeAndCatch(rs, pstmt, conn);
			e.printStackTrace();	
		}
		return allianceNames;

    }

    
    /**
     * Looks up alliance_1 through alliance_n in the session and keeps each non-empty value. That
     * value is the alliance id, not its index, and populateAllianceCheckboxes matches it against
     * the ids.
     */
    public static Vector getSelectedAlliances(Vector alliances, SessionManager mgr) {
	// Collect the alliances stored in the session
    	Vector alliancesSelected = new lorlelin.util.b.IntVector();
		String selectedAlliance = null;
		for(int i = 1; i <= alliances.size(); i ++) {
			selectedAlliance = mgr.getSessionString("alliance_" + i, "");
			if(!StringFunctions.isEmpty(selectedAlliance))
				alliancesSelected.add(selectedAlliance);
		}
		return alliancesSelected;
    }//getSelectedAlliances
    
    /**
     * For each alliance, emits the field name alliance_(i+1), the id as the value, the checked
     * flag, the company name, and the id again.
     */
    private void populateAllianceCheckboxes(HtmlMaker bodyHTMLMaker, Vector alliances, Vector allianceNames, SessionManager mgr) {
    	// Mark the alliances selected in the session
    	Vector alliancesSelected = getSelectedAlliances(alliances, mgr);
		for(int i = 0; bodyHTMLMaker.doContinueLoop(i < alliances.size()); i ++) {
			bodyHTMLMaker.doReplace("alliance_" + (i+1));
			bodyHTMLMaker.doReplace((String)alliances.elementAt(i));
			if(alliancesSelected.contains((String)alliances.elementAt(i))) 
				bodyHTMLMaker.doReplace("checked");
			else
				bodyHTMLMaker.doReplace("");
			bodyHTMLMaker.doReplace((String)allianceNames.elementAt(i));
			bodyHTMLMaker.doReplace((String)alliances.elementAt(i));
		}
    }//populateAllianceCheckboxes
    
    /**
     * For each entry of NAVIGATION_ACTIVITIES, emits the code, the selected flag, and the label
     * looked up in NAVIGATION_LOOKUP.
     */
    private void populateNavigationActivityDropdown(HtmlMaker bodyHTMLMaker, String navigationType) {
		for(int i = 0; bodyHTMLMaker.doContinueLoop(i < NAVIGATION_ACTIVITIES.length); i ++) {
			bodyHTMLMaker.doReplace(NAVIGATION_ACTIVITIES[i]);
			if(navigationType.equals(NAVIGATION_ACTIVITIES[i])) 
				bodyHTMLMaker.doReplace("selected");
			else
				bodyHTMLMaker.doReplace("");
			bodyHTMLMaker.doReplace((String)NAVIGATION_LOOKUP.get(NAVIGATION_ACTIVITIES[i]));
		}
    }
}
