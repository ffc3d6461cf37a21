/*
 * Serves an admin search form and turns each submission into a QA login hand-off, a bulk report
 * over signup date ranges, or a single-field user lookup. In bulk mode doGet validates two date
 * ranges and folds dozens of tri-state form filters into shared SQL fragments. It nests those
 * fragments into one query per report and passes it to the execute method for that report. Each
 * execute method binds the date and alliance parameters group by group, in the same order the
 * fragments were nested, and stores the result rows as request attributes. Form values, query text
 * and mass-mail clauses go into the session. Every path ends in one forward, either to the results
 * servlet or back to the form page with error codes.
 */
package lorlelin.marketingSystem.servlets;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.servlet.util.RequestParams;
import lorlelin.summit.util.ServerConfig;
import lorlelin.util.DataFormatCheck;
import lorlelin.util.StringFunctions;
import lorlelin.util.b.IntVector;
import lorlelin.util.debug.JVMMemoryLogger;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.billingSystem.b;
import lorlelin.webTop.server.billingSystem.BillingStatusManager;
import lorlelin.webTop.server.verificationSystem.EmailVerification;
import lorlelin.webTop.server.webPage.SessionManager;

/**
 * Handles GET and POST the same way. Per-request data lives in locals and in the session; the
 * static members hold constants, the status-name table and one lazily loaded date that all
 * requests share.
 */
public class TotalSignupTrackingForm extends HttpServlet{
	/**
	 * Error codes for the date-range checks, sent to the form page as the error, error1 and error3
	 * parameters. The single-criterion codes below reuse the same numbers, so a code only has
	 * meaning together with the parameter that carries it.
	 */
	public final static int NO_ENTRY_ERROR = 1;
	public final static int FUTURE_DATE_ERROR = 2;
	public final static int STARTDATE_LATER_THAN_ENDDATE_ERROR = 3;
	public final static int NUMBER_FORMAT_ERROR = 4;
	public final static int CALENDAR_ERROR = 5;
	public final static int EARLY_DATE_ERROR = 6;
	
	/* single criterion search error codes */
	public final static int NO_CRITERIA_ERROR = 1;
	/**
	 * Each *_EMPTY code is set when search_by picks a field but the matching search box is blank.
	 * INVALID_USERITEMID covers both the useritemid search and the referral search, because both
	 * values must name an existing user.
	 */
	public final static int USERNAME_EMPTY = 2;
	public final static int EMAIL_EMPTY  = 3;
	public final static int FIRSTNAME_EMPTY = 4;
	public final static int LASTNAME_EMPTY = 5;
	public final static int USERITEMID_EMPTY = 6;
	public final static int INVALID_USERITEMID = 7;
	public final static int CSNAME_EMPTY = 8;
	public final static int ORDERNUMBER_EMPTY = 9;
	/**
	 * Set only when the order-number lookup returns no row, after the other single-criterion
	 * checks have passed.
	 */
	public final static int ORDERNUMBER_DOES_NOT_EXIST = 10;
	
	/* early date threshold */
	public final static long THRESHOLD_TIME
		= SimpleDateFunctions.getTimeInMilliSeconds("PST", 2004, 7, 31, 23, 59, 59);
	
	public final static String ALL_USERS = "All current users";
	public final static String TEST_ACOUNTS = "All current test accounts";
	
	/**
	 * Request attribute names that carry the comma-separated field list built by
	 * populateDateErrors: FORMAT_ERROR_FIELDS for the first date range, FORMAT_ERROR_FIELDS1 for
	 * the second.
	 */
	public final static String FORMAT_ERROR_FIELDS = "FORMAT_ERROR_FIELDS";
	public final static String FORMAT_ERROR_FIELDS1 = "FORMAT_ERROR_FIELDS1";
	public final static String FORMAT_ERROR_FIELDS2 = "FORMAT_ERROR_FIELDS2";
	/**
	 * The screenID value that turns the request into a login attempt; doGet checks it before
	 * reading any search parameter.
	 */
	public final static String LOGIN = "LOGIN";
	/**
	 * search_by value for an id search. The id must parse as an int and resolve to a username
	 * through invalidUseritemID, because it is then written into the SQL without quotes.
	 */
	public final static String USERITEMID = "useritemid";
	/**
	 * Used both as the login form's username parameter and as the search_by value for a username
	 * search.
	 */
	public final static String USERNAME = "username";
	public final static String PASSWORD = "password";
	public final static String ADMIN_USERNAME = "example_admin";
	public final static String ADMIN_PASSWORD = "ADMIN_PASSWORD_PLACEHOLDER";
	/**
	 * The only pair the login branch accepts. Any other username and password go back to the login
	 * servlet with error=1.
	 */
	public final static String QA_USERNAME = "example_qa";
	public final static String QA_PASSWORD = "QA_PASSWORD_PLACEHOLDER";
	/**
	 * Request attribute set to "1" before a QA login is forwarded to the signup servlet, so the
	 * flag travels with that one request rather than the session.
	 */
	public final static String IS_TEST_ACCOUNT = "IS_TEST_ACCOUNT";
	
	public final static String PHILIPS_ALLIANCEID = "AP";
	public final static String PHILIPS2_ALLIANCEID = "AP2";
	public final static String LORLELIN_ALLIANCEID = "A1";

	/**
	 * More search_by values. Each one makes the single-criterion branch read its own search_*
	 * parameter and build a clause on the matching column.
	 */
	public final static String EMAIL = "email";
	public final static String FIRSTNAME = "firstname";
	public final static String LASTNAME = "lastname";
	public final static String REFERRAL = "referral";
	public final static String CSNAME = "csname";
	public final static String ORDERNUMBER = "ordernumber";
	
	/**
	 * These names serve as parameter names, session keys or both. BULK_SEARCH and SINGLE_CRITERIA
	 * pick the search mode, and doGet writes "Y" under the chosen key in the session.
	 */
	public final static String BULK_SEARCH = "bulk_search";
	public final static String SINGLE_CRITERIA = "single_criteria";
	/**
	 * Session keys under which doGet stores the SQL text of each report query it builds, next to
	 * the flags that say which report was produced.
	 */
	public final static String COUNT_QUERY = "count_query";
	public final static String START_TIME = "start_time";
	public final static String END_TIME = "end_time";
	public final static String START_TIME2 = "start_time2";
	public final static String END_TIME2 = "end_time2";
	/**
	 * Session key for the period length in milliseconds that executeCountQueries uses to split the
	 * signup range.
	 */
	public final static String DURATION = "duration";
	/**
	 * In bulk mode the stored INFO_QUERY text still contains ? parameters for the dates and
	 * alliances, so anyone running it again has to bind the same six date groups and alliance
	 * lists.
	 */
	public final static String INFO_QUERY = "info_query";
	public final static String INFO_PARAM = "info_param";
	public final static String SUBSCRIPTION_QUERY = "subscription_query";
	public final static String CONNECTION_QUERY = "connection_query";
	public final static String VERIFICATION_QUERY = "verification_query";
	public final static String NAVIGATION_QUERY = "download_query";
	public final static String DISTINCT_NAVIGATION_QUERY = "distinct_navigation_query";
	/**
	 * Session flag set to true only when at least one alliance checkbox was checked. Every bulk
	 * execute method reads it to decide whether to bind the alliance values after each date group.
	 */
	public final static String SELECT_ALLIANCES = "select_alliances";
	/**
	 * Session key for the comma-joined alliance list written by saveAllianceParamsinSession.
	 */
	public final static String ALLIANCE_PARAMS = "alliance_params";
	/**
	 * Session flags naming the report just produced. Each report branch in doGet sets its own flag
	 * to true.
	 */
	public final static String DISPLAY_INFO = "display_info";
	public final static String DISPLAY_ACTIVITIES = "display_activities";
	public final static String DISPLAY_SUBSCRIPTION = "display_subscription";
	public final static String DISPLAY_VERIFICATION_LINK = "display_verification_link";
	public final static String DISPLAY_SITE_TRACKING = "display_site_tracking";
	public final static String DISPLAY_DISTINCT_USERS = "display_distinct_users";
	public final static String DISPLAY_COUNTS = "display_counts";
	
	public final static String SEARCH_BY_USERITEMID = "select_referral";
	/**
	 * Session key for the order-by option name. Each execute method stores it here and appends
	 * UserSearchResults.orderByOptions.get(orderBy) to its SQL.
	 */
	public final static String ORDER_BY = "orderby";
	public final static String SEND_EMAIL_USER_LIST = "SEND_EMAIL_USER_LIST";
	/**
	 * Session keys for the mass-mail where clauses. The first holds the user filters written
	 * against the ui and uri aliases; the second holds the computer-count and grant-range filters.
	 * Both leave this request as plain text, so every value in them is a literal rather than a
	 * bound parameter.
	 */
	public final static String MASS_MAIL_WHERE_CLAUSE = "MASS_MAIL_WHERE_CLAUSE";
	public final static String MASS_MAIL_WHERE_CLAUSE2 = "MASS_MAIL_WHERE_CLAUSE2";
	/**
	 * Session key for the per-connection traffic threshold from the form. doGet multiplies it by
	 * 1000 before comparing it with byte counts.
	 */
	public final static String ACTIVITY_FILTER_LEVEL = "ACTIVITY_FILTER_LEVEL";
	public final static String DOWNLOADMASTER = "DOWNLOADMASTER";
	/**
	 * LIKE pattern and exact value that the exclude_bad_emails filter looks for. With "Y" users
	 * matching either are excluded; with "N" only those users are kept.
	 */
	public final static String BAD_EMAIL = "noemail%@product.example";
	public final static String NO_EMAIL = "noemail@product.example";
	
	/* hashtable that holds correspondence between status bit values and status names */
	public static Hashtable STATUS_TABLE = new Hashtable();
	
	static {
		// Keys are the status values the billing-status checkboxes submit. doGet parses each
		// checked value into an Integer to look up the display name for the selected_statuses
		// session string, so the keys must stay Integer objects.
		STATUS_TABLE.put(new Integer(2), "Trial");
		STATUS_TABLE.put(new Integer(4096), "Trial45");
		STATUS_TABLE.put(new Integer(8192), "Trial60");
		STATUS_TABLE.put(new Integer(16384), "Trial90");
		STATUS_TABLE.put(new Integer(16), "Evaluator");
		STATUS_TABLE.put(new Integer(64), "Active");
		STATUS_TABLE.put(new Integer(128), "Life Time");
		STATUS_TABLE.put(new Integer(256), "VIP");
		STATUS_TABLE.put(new Integer(32), "Limited");
	}
	/**
	 * Cache for getPririTiaPreferredEndDate. Zero means not loaded yet. Because the field is
	 * static, all requests share it.
	 */
	public static long PRIRITIA_PREFERRED_EXPIRATION_DATE = 0;
	
	/**
	 * Delegates to doGet, so the form behaves the same whether it is submitted by GET or by POST.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
				throws ServletException, IOException
	{
		doGet(request, response);
	}
	
	/**
	 * Runs one of three exclusive paths picked by request parameters: login when screenID is
	 * LOGIN, bulk search when bulk_search is Y, or single-criterion search when single_criteria is
	 * Y. The login path forwards and returns by itself. The other two only record error codes, and
	 * the common tail at the end forwards exactly once. Database exceptions are printed and
	 * swallowed, so they never change an error code.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
							throws ServletException, IOException
	{
		SessionManager session = new SessionManager(request);
		// error and error1 hold codes for the first and second date ranges, error2 for the
		// single-criterion search and error3 for the activity filter. Each goes to the form page
		// as its own query parameter.
		int error = 0;
		int error1 = 0;
		int error2 = 0;
		int error3 = 0;
		// screenID alone decides whether this is a login request; it is read before anything else.
		String screenId = RequestParams.getParameterString("screenID", "", request);
		
		/* if the request contains login info, handle it here */
		if (!StringFunctions.isEmpty(screenId) && screenId.equals(LOGIN)) {
			// Cleared on every login attempt; nothing in this servlet sets it back to true.
			session.setSessionBoolean("LOGGED_IN", false);
			
			String loginUsername = RequestParams.getParameterString(USERNAME, "", request);
			String loginPassword = RequestParams.getParameterString(PASSWORD, "", request);
			
			// Both fields must match the QA pair exactly. The isEmpty checks run before equals, so
			// a blank field fails immediately.
			if (!StringFunctions.isEmpty(loginUsername) && loginUsername.equals(QA_USERNAME) &&
				!StringFunctions.isEmpty(loginPassword) && loginPassword.equals(QA_PASSWORD)) {
				/* since this is a QA account, they can create test accounts from the front web pages */
				request.setAttribute(IS_TEST_ACCOUNT, "1");
				// Forwards to the signup servlet with IS_TEST_ACCOUNT already set on the request.
				// A ServletException from the forward is only printed.
				RequestDispatcher rd =
					getServletContext().getRequestDispatcher("/servlet/lorlelin.webTop.server.webPage.servlet.Signup");
				try {
					rd.forward(request, response);
				} catch(ServletException e) {
					e.printStackTrace();
				}
			} else {
				// Any other credentials go back to the login servlet with error=1 in the
				// dispatcher path.
				RequestDispatcher rd =
					getServletContext().getRequestDispatcher("/servlet/lorlelin.marketingSystem.servlets.TracksignupLogin?error=1");
				try {
					rd.forward(request, response);
				} catch(ServletException e) {
					e.printStackTrace();
				}
			}
			
			// Stops here so that the search code and the final forward never run for a login
			// request.
			return;
		}
		
		/* otherwise we know we are setting data in session; handle it here */
		String bulkSearch = RequestParams.getParameterString(BULK_SEARCH, "", request);
		String singleCriteria = RequestParams.getParameterString(SINGLE_CRITERIA, "", request);

		// The label of the pressed submit button picks the report. Later code tests how the label
		// ends (Info, Counts, Dates, Period, Activities, Link) or its exact text, so renaming a
		// button changes which query runs.
		String action = RequestParams.getParameterString("submit", "", request);
		
		/* put data into Request */
		RequestParams.setAttributeString(BULK_SEARCH, bulkSearch, request);
		RequestParams.setAttributeString(SINGLE_CRITERIA, singleCriteria, request);
		RequestParams.setAttributeString("action", action, request);
		
		System.out.println("***Action: " + action);
		
		// The info and count queries are nested selects built from these pieces. The innermost
		// layer joins useritem to userreferralinfo and adds gr. Each outer layer (main, main2,
		// main3, main4) left-joins one more per-user aggregate: gg, ga, nc, then the login count
		// nl with fl and ll. This outermost head then exposes all of them, so one trailing where
		// can filter on computed columns.
		StringBuffer sqlSelectHead = new StringBuffer("select uid, username, firstname, lastname, email, allianceid,locale, referral, generation, csname, signupdate,status, expiration, nc, nl, fl, ll, gr, gg, ga from(");
		// The layer just inside sqlSelectHead. It selects nc, gr, gg and ga but not nl, fl or ll,
		// because those only appear once the login join wraps it.
		StringBuffer sqlSelectHeadCounts = new StringBuffer("select uid, username, firstname, lastname, email, allianceid,locale, referral, generation, csname, signupdate,status, expiration, nc, gr, gg, ga from(");
		StringBuffer countSqlBase = new StringBuffer("select count(*) from ( ");
		// Outermost wrapper of the count query. It keeps only uid and signupdate, so
		// executeCountQueries can read the signup time from column 2.
		StringBuffer countSqlBase1 = new StringBuffer("select uid,signupdate from ( ");
		// The three innermost selects. The deepest joins useritem and userreferralinfo and picks
		// up gr from the left join that follows. The two layers around it pass gr through and make
		// room for gg and ga, which the later join fragments attach.
		StringBuffer sqlFromSubquery = new StringBuffer("select uid, username, firstname, lastname, email, allianceid, locale, referral, generation, csname, signupdate,status, expiration, gr, gg, ga from (select uid, username, firstname, lastname, email, allianceid, locale, referral, generation, csname, signupdate, status, expiration, gr, gg from (select u.useritemid as uid, u.username, u.firstname, u.lastname, u.email, r.allianceid, u.locale, r.referral, r.generation, u.csname,  r.signupdate, u.status, u.expiration, gr from useritem u inner join userreferralinfo r on u.useritemid=r.useritemid ");
		// Left join computing gr: the number of distinct g.deviceitemid per g.useritemid where the
		// node owner is not that user. Its where part is left open so the date pair and
		// whereClause can be appended before countSql1 closes it with the group by.
		StringBuffer countSql0 = new StringBuffer(" left join (select g.useritemid, count(distinct(g.deviceitemid)) gr from deviceitem d, grantitem g, node n, useritem u, userreferralinfo r where u.useritemid=r.useritemid and g.useritemid=u.useritemid  and g.DeviceItemID=d.deviceItemID and d.nodeid=n.nodeid and n.flags != 256 and n.ownerid != g.useritemid ");
		// The signup-date pair of parameters. Each join subquery repeats it together with
		// whereClause, so every aggregate covers only users in the same range and filters. Each
		// copy adds one date group that the execute methods bind in order.
		StringBuffer countSqlStart = new StringBuffer("and r.signupdate >= ? and r.signupdate <= ? ");
		StringBuffer countSql1 = new StringBuffer("group by g.useritemid) gtrc on u.useritemid=gtrc.useritemid ");
		// Closes the innermost layer as main and opens the gg join: distinct granted devices on
		// nodes the user owns, where the grantee is someone else.
		StringBuffer countSql2 = new StringBuffer(") main left join (select n.ownerid,count(distinct(g.deviceitemid)) gg from grantitem g, deviceitem d, node n, useritem u, userreferralinfo r where u.useritemid=r.useritemid and n.ownerid=u.useritemid and g.DeviceItemID=d.deviceItemID and d.nodeid=n.nodeid and n.flags != 256 and n.ownerid != g.useritemid ");
		StringBuffer countSql3 = new StringBuffer("group by n.ownerid ) gtgv on uid=gtgv.ownerid ");
		// ga repeats the gr count with the extra condition g.status = 0.
		StringBuffer countSql4 = new StringBuffer(") main2 left join (select g.useritemid, count(distinct(g.deviceitemid)) ga from deviceitem d, grantitem g, node n, useritem u, userreferralinfo r where u.useritemid=r.useritemid and g.useritemid=u.useritemid and g.DeviceItemID=d.deviceItemID and d.nodeid=n.nodeid and n.flags != 256 and n.ownerid != g.useritemid and g.status = 0 ");
		StringBuffer countSql5 = new StringBuffer("group by g.useritemid) gtac on main2.uid=gtac.useritemid ");
		// nc counts the distinct nodes the user owns, with the same n.flags exclusion as the grant
		// joins.
		StringBuffer countSql6 = new StringBuffer(") main3 left join (select n.ownerid, count(distinct n.nodeid) as nc from node n, useritem u, userreferralinfo r where u.useritemid=r.useritemid and u.useritemid=n.ownerid and n.flags != 256 ");
		StringBuffer countSql7 = new StringBuffer("group by n.ownerid ) ncount on ncount.ownerid=uid ");
		// Same layering as the info query, but the innermost select also inner-joins the
		// subscription, billing and payment-option tables. A user therefore appears once per
		// matching subscription and billing row, and every date parameter compares
		// s.subscriptiondate instead of the signup date.
		StringBuffer subscriptionSelectHead = new StringBuffer("select uid, username, firstname, lastname, email, allianceid, locale, country, state, city, referral, generation, csname, signupdate, subscriptiondate, productname, cancellationdate,nc, gr, gg, ga  from (select uid, username, firstname, lastname, email, allianceid, locale, country, state, city, referral, generation, csname, signupdate, subscriptiondate, productname, cancellationdate,gr, gg, ga from (select uid, username, firstname, lastname, email, allianceid, locale, country, state, city, referral, generation, csname, signupdate, subscriptiondate, productname, cancellationdate, gr, gg from (select u.useritemid as uid, u.username as username, u.firstname as firstname, u.lastname as lastname, u.email as email, r.allianceid as allianceid, u.locale as locale, b.country as country, b.city as city, b.state as state, r.referral as referral, r.generation as generation, u.csname as csname, r.signupdate as signupdate, s.subscriptiondate as subscriptiondate, s.cancellationdate as cancellationdate, o.optionname as productname, gr from useritem u inner join userreferralinfo r on u.useritemid=r.useritemid inner join usersubscriptioninfo s on u.useritemid=s.useritemid inner join billinginfo b on s.subscriptionid=b.subscriptionid inner join paymentoptions o on s.paymentoptionid=o.paymentoptionid ");
		// Subscription-date parameter pair reused in each of the four join subqueries. Together
		// with countSqlDateRange in the main where, it makes the five date groups that
		// executeSubscriptionQuery binds as strings.
		StringBuffer subCountSql0 = new StringBuffer("and s.subscriptiondate >= ? and s.subscriptiondate <= ? ");
		StringBuffer subCountSql1 = new StringBuffer(" left join (select g.useritemid, count(distinct(g.deviceitemid)) gr from deviceitem d, grantitem g, node n, useritem u, userreferralinfo r, usersubscriptioninfo s where u.useritemid=r.useritemid and u.useritemid=s.useritemid and g.useritemid=u.useritemid and g.DeviceItemID=d.deviceItemID and d.NodeID = n.NodeID and d.nodeid=n.nodeid and n.flags != 256 and n.ownerid != g.useritemid ");
		StringBuffer subCountSql2 = new StringBuffer("group by g.useritemid) gtrc on u.useritemid=gtrc.useritemid ");
		StringBuffer subCountSql3 = new StringBuffer(") main left join (select n.ownerid, count(distinct(g.deviceitemid)) gg from grantitem g, deviceitem d, node n, useritem u, userreferralinfo r, usersubscriptioninfo s where u.useritemid=r.useritemid and u.useritemid=s.useritemid and n.ownerid=u.useritemid and g.DeviceItemID=d.deviceItemID and d.NodeID = n.NodeID and d.nodeid=n.nodeid and n.flags != 256 and n.ownerid != g.useritemid ");
		StringBuffer subCountSql4 = new StringBuffer("group by n.ownerid ) gtgv on uid=gtgv.ownerid ");
		StringBuffer subCountSql5 = new StringBuffer(") main2 left join (select g.useritemid, count(distinct(g.deviceitemid)) ga from deviceitem d, grantitem g, node n, useritem u, userreferralinfo r, usersubscriptioninfo s where u.useritemid=r.useritemid and u.useritemid=s.useritemid and g.useritemid=u.useritemid and g.DeviceItemID=d.deviceItemID and d.NodeID = n.NodeID and d.nodeid=n.nodeid and n.flags != 256 and n.ownerid != g.useritemid and g.status = 0 ");
		StringBuffer subCountSql6 = new StringBuffer("group by g.useritemid) gtac on main2.uid=gtac.useritemid ");
		StringBuffer subCountSql7 = new StringBuffer(") main3 left join (select n.ownerid, count(distinct n.nodeid) as nc from node n, useritem u, userreferralinfo r, usersubscriptioninfo s where u.useritemid=r.useritemid and u.useritemid=s.useritemid and u.useritemid=n.ownerid and n.flags != 256 ");
		StringBuffer subCountSql8 = new StringBuffer("group by n.ownerid ) ncount on ncount.ownerid=uid ");
		// Base of the email verification query; it returns only the id, username, names and email.
		// Its where part comes from countSqlWhere1 in bulk mode and from singleWhereClause in
		// single-criterion mode.
		StringBuffer distributionSearchSelect = new StringBuffer("select u.useritemid as uid, u.username as username, u.firstname as firstname, u.lastname as lastname, u.email as email from useritem u, userreferralinfo r ");
		
		/* if it's bulk search, process data in the form of start date/time and end date/time */
		if (!StringFunctions.isEmpty(bulkSearch) && bulkSearch.equals("Y")) {	
			// Bulk mode. It reads two date ranges and the period settings, stores them, validates
			// them, and only when everything passes builds and runs one report query.
			session.setSessionString(BULK_SEARCH, "Y");
			
			String startMonth = RequestParams.getParameterString("start_month", "", request);
			String startDay = RequestParams.getParameterString("start_day", "", request);
			String startYear = RequestParams.getParameterString("start_year", "", request);
			// Blank hours and minutes are replaced with "0" just below. The emptiness check
			// further down can therefore only fail on month, day or year, and an empty time means
			// the start of the day.
			String startHour = RequestParams.getParameterString("start_hour", "0", request);
			String startMin = RequestParams.getParameterString("start_min", "0", request);
			
			/* set hour and minutes to 0 if an empty String is returned from above */
			if (StringFunctions.isEmpty(startHour))
				startHour = "0";
			if (StringFunctions.isEmpty(startMin))
				startMin = "0";
			
			String endMonth = RequestParams.getParameterString("end_month", "", request);
			String endDay = RequestParams.getParameterString("end_day", "", request);
			String endYear = RequestParams.getParameterString("end_year", "", request);
			String endHour = RequestParams.getParameterString("end_hour", "0", request);
			String endMin = RequestParams.getParameterString("end_min", "0", request);
			
			/* set hour and minutes to 0 if an empty String is returned from above */
			if (StringFunctions.isEmpty(endHour))
				endHour = "0";
			if (StringFunctions.isEmpty(endMin))
				endMin = "0";
			
			/* get the period params (period length, start and end time) */
			String displayMode = RequestParams.getParameterString("display_mode", "7", request);
			
			// The second range feeds only the connection-activity and navigation reports, where it
			// bounds the connection-counter and request/download timestamps.
			String startMonth2 = RequestParams.getParameterString("start_month2", "", request);
			String startDay2 = RequestParams.getParameterString("start_day2", "", request);
			String startYear2 = RequestParams.getParameterString("start_year2", "", request);
			String startHour2 = RequestParams.getParameterString("start_hour2", "0", request);
			String startMin2 = RequestParams.getParameterString("start_min2", "0", request);
			
			/* set hour and minutes to 0 if an empty String is returned from above */
			if (StringFunctions.isEmpty(startHour2))
				startHour2 = "0";
			if (StringFunctions.isEmpty(startMin2))
				startMin2 = "0";
			
			String endMonth2 = RequestParams.getParameterString("end_month2", "", request);
			String endDay2 = RequestParams.getParameterString("end_day2", "", request);
			String endYear2 = RequestParams.getParameterString("end_year2", "", request);
			String endHour2 = RequestParams.getParameterString("end_hour2", "0", request);
			String endMin2 = RequestParams.getParameterString("end_min2", "0", request);
			
			/* set hour and minutes to 0 if an empty String is returned from above */
			if (StringFunctions.isEmpty(endHour2))
				endHour2 = "0";
			if (StringFunctions.isEmpty(endMin2))
				endMin2 = "0";
			
			/* get the activity filter level that the admin chose */
			String activityFilterLevel = RequestParams.getParameterString("activity_filter", "50", request);
			
			/* put all the parameter in data in the session */
			session.setSessionString("action", action);
			
			// All raw date fields are stored in the session before validation, so the form can be
			// refilled with what was typed even when a check below fails.
			session.setSessionString("start_month", startMonth);
			session.setSessionString("start_day", startDay);
			session.setSessionString("start_year", startYear);
			session.setSessionString("start_hour", startHour);
			session.setSessionString("start_min", startMin);
			
			session.setSessionString("end_month", endMonth);
			session.setSessionString("end_day", endDay);
			session.setSessionString("end_year", endYear);
			session.setSessionString("end_hour", endHour);
			session.setSessionString("end_min", endMin);
			
			session.setSessionString("display_mode", displayMode);
			
			session.setSessionString("start_month2", startMonth2);
			session.setSessionString("start_day2", startDay2);
			session.setSessionString("start_year2", startYear2);
			session.setSessionString("start_hour2", startHour2);
			session.setSessionString("start_min2", startMin2);
			
			session.setSessionString("end_month2", endMonth2);
			session.setSessionString("end_day2", endDay2);
			session.setSessionString("end_year2", endYear2);
			session.setSessionString("end_hour2", endHour2);
			session.setSessionString("end_min2", endMin2);			
			
			/* check to make sure all fields have been populated */
			if (StringFunctions.isEmpty(startMonth) || StringFunctions.isEmpty(startDay) || StringFunctions.isEmpty(startYear) || StringFunctions.isEmpty(startHour) || StringFunctions.isEmpty(startMin) ||
					StringFunctions.isEmpty(endMonth) || StringFunctions.isEmpty(endDay) || StringFunctions.isEmpty(endYear) || StringFunctions.isEmpty(endHour) || StringFunctions.isEmpty(endMin)) {
				// The checks form one if/else-if chain, so only the first failing check is
				// reported. Problems in the second range show up only once the first range passes.
				// Example: a blank start_day gives error=NO_ENTRY_ERROR even when end_year is also
				// non-numeric.
				error = NO_ENTRY_ERROR;
			} 
			/* check to make sure none of the fields have invalid data */
			else if (DataFormatCheck.checkInvalidEntry("NUMBER", startMonth)
				|| DataFormatCheck.checkInvalidEntry("NUMBER", startDay)
				|| DataFormatCheck.checkInvalidEntry("NUMBER", startYear)
				|| DataFormatCheck.checkInvalidEntry("NUMBER", startHour)
				|| DataFormatCheck.checkInvalidEntry("NUMBER", startMin)
				|| DataFormatCheck.checkInvalidEntry("NUMBER", endMonth)
				|| DataFormatCheck.checkInvalidEntry("NUMBER", endDay)
				|| DataFormatCheck.checkInvalidEntry("NUMBER", endYear)
				|| DataFormatCheck.checkInvalidEntry("NUMBER", endHour)
				|| DataFormatCheck.checkInvalidEntry("NUMBER", endMin)) {
				// Also records which fields are not numeric. Example: letters in start month and
				// end year give the attribute text "start month, end year, ".
				error = NUMBER_FORMAT_ERROR;
				//this holds all the number format errors
				RequestParams.setAttributeString(FORMAT_ERROR_FIELDS, populateDateErrors(startMonth, startDay, startYear, startHour, startMin, endMonth, endDay, endYear, endHour, endMin).toString(), request);
			} 
			/* if action is activities or number of hits, make sure second start date/time and second end date/time are filled in */
			else if ((action.equals("Display Connection Activities") || action.equals("Users Clicked Download Link During Selected Period")) 
				&& (StringFunctions.isEmpty(startMonth2) || StringFunctions.isEmpty(startDay2) || StringFunctions.isEmpty(startYear2) || 
					StringFunctions.isEmpty(startHour2) || StringFunctions.isEmpty(startMin2) || StringFunctions.isEmpty(endMonth2) || 
					StringFunctions.isEmpty(endDay2) || StringFunctions.isEmpty(endYear2) || StringFunctions.isEmpty(endHour2) || StringFunctions.isEmpty(endMin2))) {
				// Only these two actions require the second range to be filled in; every other
				// action skips this check and the next one.
				error1 = NO_ENTRY_ERROR;
			} 
			/* if action is activities, make sure second start date, second end date and activity filter are of the correct format */
			else if ((action.equals("Display Connection Activities") || action.equals("Users Clicked Download Link During Selected Period")) 
				&& (DataFormatCheck.checkInvalidEntry("NUMBER", startMonth2)
					|| DataFormatCheck.checkInvalidEntry("NUMBER", startDay2)
					|| DataFormatCheck.checkInvalidEntry("NUMBER", startYear2)
					|| DataFormatCheck.checkInvalidEntry("NUMBER", startHour2)
					|| DataFormatCheck.checkInvalidEntry("NUMBER", startMin2)
					|| DataFormatCheck.checkInvalidEntry("NUMBER", endMonth2)
					|| DataFormatCheck.checkInvalidEntry("NUMBER", endDay2)
					|| DataFormatCheck.checkInvalidEntry("NUMBER", endYear2)
					|| DataFormatCheck.checkInvalidEntry("NUMBER", endHour2)
					|| DataFormatCheck.checkInvalidEntry("NUMBER", endMin2))) {
					// The same field list is built for the second range and stored under
					// FORMAT_ERROR_FIELDS1, so the form can mark those fields separately from the
					// first range.
					error1 = NUMBER_FORMAT_ERROR;
					//this holds all the number format errors
					RequestParams.setAttributeString(FORMAT_ERROR_FIELDS1, populateDateErrors(startMonth2, startDay2, startYear2, startHour2, startMin2, endMonth2, endDay2, endYear2, endHour2, endMin2).toString(), request);
					
					// error3 is checked only here, after the second range has already failed the
					// number check, and only for the connection-activity action.
					if (action.equals("Display Connection Activities") && DataFormatCheck.checkInvalidEntry("NUMBER", activityFilterLevel)) {
						error3 = NO_ENTRY_ERROR;
					}
			}
			/* otherwise no errors */
			else {				
				// Millisecond timestamps of the first range. They bind the signup-date parameters
				// of every bulk query except the subscription query, which uses the string forms.
				long startDateLong = 0;  // timestamp
				long endDateLong = 0;	// timestamp
				long today = 0;
				
				/* perform date checking */
				try {	
					/* check all dates so they are valid */	
					startDateLong = SimpleDateFunctions.getTimeInMilliSeconds("PST", Integer.parseInt(startYear), 
							Integer.parseInt(startMonth) - 1, Integer.parseInt(startDay), Integer.parseInt(startHour), 
							Integer.parseInt(startMin), 0);
					// Form months are 1-based and are reduced by one before the call, as for the
					// start date above. Example: end_month=12 is passed as 11.
					endDateLong = SimpleDateFunctions.getTimeInMilliSeconds("PST", Integer.parseInt(endYear), 
							Integer.parseInt(endMonth) - 1, Integer.parseInt(endDay), Integer.parseInt(endHour), 
							Integer.parseInt(endMin), 0);
					
					// Taken once, so both ranges are compared against the same instant.
					today = System.currentTimeMillis();

				} catch(Throwable e) {      // calendar problem
					// Any Throwable from parseInt or getTimeInMilliSeconds lands here. The error
					// page is forwarded at once and the method returns, skipping the common
					// dispatch and any error1 or error2 value.
					error = CALENDAR_ERROR;
					
					RequestDispatcher rd =
					getServletContext().getRequestDispatcher("/servlet/lorlelin.webTop.server.backend.TotalSignupTracking?error=" + error);
					try {
						rd.forward(request, response);
					} catch(ServletException e2) {
						e2.printStackTrace();
					}
					return;
				}
				
				/* check to see if there are any invalid dates.  Application admin cannot enter dates earlier than THRESHOLD_TIME */
				if (startDateLong < THRESHOLD_TIME || endDateLong < THRESHOLD_TIME) {
					// THRESHOLD_TIME is fixed at class load in PST. If either endpoint falls
					// before it, the search stops before the future-date check runs.
					error = EARLY_DATE_ERROR;
				} else {
					System.out.println(" startDateLong: " + startDateLong);
					System.out.println(" endDateLong: " + endDateLong);
					System.out.println(" today: " + System.currentTimeMillis());
					
					/* check to see if there are any dates later than now */
					if (startDateLong > today || endDateLong > today) {
						// Example: an end minute later than the current time makes endDateLong >
						// today and gives FUTURE_DATE_ERROR even when the start is valid.
						error = FUTURE_DATE_ERROR;
					}
					/* check to make sure starting date is not later than the ending date */
					else if (startDateLong > endDateLong) {
						// Equal start and end pass this check, which gives a zero-length range.
						error = STARTDATE_LATER_THAN_ENDDATE_ERROR;
					} 
					/* otherwise no date error */
					else {
						/* construct start and end date string so they can be read by admin */
						String startDateString = startYear + "-" + startMonth + "-" + startDay + " " + startHour
							+ ":" + startMin + ":00";
						// The fields are not zero-padded, so month 3 and minute 5 appear as -3-
						// and :5:. These strings bind the subscription query's date parameters as
						// text and are stored for display.
						String endDateString = endYear + "-" + endMonth + "-" + endDay + " " + endHour
							+ ":" + endMin + ":00";
						 
						// The second-range strings stay null and their longs stay 0 unless the
						// action below parses the second range.
						String startDate1 = null;
						String endDate1 = null;
						long startDate1Long = 0;  // timestamp
						long endDate1Long = 0;	 // timestamp

						/* if the action is activities or navigation tracking, check the second set of dates */
						if (action.equals("Display Connection Activities") || action.equals("User Web/Application Navigation Tracking")) {
							/* construct second start and end date string so they can be read by admin */
							startDate1 = startYear2 + "-" + startMonth2 + "-" + startDay2 + " " + startHour2
								+ ":" + startMin2 + ":00";
							// The second range is parsed only for "Display Connection Activities"
							// and "User Web/Application Navigation Tracking". The earlier fill and
							// number checks apply to "Display Connection Activities" and the
							// download-link action instead, so the two lists overlap only in the
							// activities action.
							endDate1 = endYear2 + "-" + endMonth2 + "-" + endDay2 + " " + endHour2
								+ ":" + endMin2 + ":00";
							
							/* perform date checking */
							try {	
								/* check all dates so they are valid */	
								startDate1Long = SimpleDateFunctions.getTimeInMilliSeconds("PST", Integer.parseInt(startYear2), 
										Integer.parseInt(startMonth2) - 1, Integer.parseInt(startDay2), Integer.parseInt(startHour2), 
										Integer.parseInt(startMin2), 0);
								endDate1Long = SimpleDateFunctions.getTimeInMilliSeconds("PST", Integer.parseInt(endYear2), 
										Integer.parseInt(endMonth2) - 1, Integer.parseInt(endDay2), Integer.parseInt(endHour2), 
										Integer.parseInt(endMin2), 0);
								
							} catch(Throwable e) {      // calendar problem
								// A bad second date is also reported as CALENDAR_ERROR through
								// error, not error1, and returns at once.
								error = CALENDAR_ERROR;
								
								RequestDispatcher rd =
								getServletContext().getRequestDispatcher("/servlet/lorlelin.webTop.server.backend.TotalSignupTracking?error=" + error);
								try {
									rd.forward(request, response);
								} catch(ServletException e2) {
									e2.printStackTrace();
								}
								return;
							}
						}
						
						/* check to make sure there are no future dates */
						if (startDate1Long > today || endDate1Long > today) { 
							// When the second range was not parsed both longs are 0, so neither
							// check can fire: 0 > today and 0 > 0 are both false.
							error1 = FUTURE_DATE_ERROR;
						} 
						/* check to make sure starting date is not later than the ending date */
						else if (startDate1Long > endDate1Long) {
							error1 = STARTDATE_LATER_THAN_ENDDATE_ERROR;
						} else {		
							/* get the duration of the display_mode */
							long duration = 86400000 * 7; //by default 1 week 
							
							// Both operands are int, so the product is exact only while
							// display_mode is at most 24 (86400000 × 24 = 2073600000); larger
							// values wrap before the result reaches the long. Example: "7" gives
							// 604800000. A non-numeric value makes parseInt throw
							// NumberFormatException out of doGet.
							if (!StringFunctions.isEmpty(displayMode))
								duration = 86400000 * Integer.parseInt(displayMode);
							
							/* get all the other params required by the query */
							String navigationActivity = RequestParams.getParameterString("navigation_activity", "", request);
							// Most filter parameters below are tri-state: "Y" and "N" add opposite
							// conditions, and any other value, blank included, adds none.
							String excludeInvitees = RequestParams.getParameterString("exclude_invitees", "", request);						
							String selectAlliance = RequestParams.getParameterString("select_all_alliances", "", request);
							String allianceid1 = RequestParams.getParameterString("alliance_1", "", request);						
							String allianceid2 = RequestParams.getParameterString("alliance_2", "", request);
							String allianceid3 = RequestParams.getParameterString("alliance_3", "", request);
							String allianceid4 = RequestParams.getParameterString("alliance_4", "", request);
							String allianceid5 = RequestParams.getParameterString("alliance_5", "", request);
							String allianceid6 = RequestParams.getParameterString("alliance_6", "", request);
							String allianceid7 = RequestParams.getParameterString("alliance_7", "", request);
							String allianceid8 = RequestParams.getParameterString("alliance_8", "", request);
							String allianceid9 = RequestParams.getParameterString("alliance_9", "", request);
							String allianceid10 = RequestParams.getParameterString("alliance_10", "", request);
							String allianceid11 = RequestParams.getParameterString("alliance_11", "", request);
							String allianceid12 = RequestParams.getParameterString("alliance_12", "", request);
							String allianceid13 = RequestParams.getParameterString("alliance_13", "", request);
							String allianceid14 = RequestParams.getParameterString("alliance_14", "", request);
							String selectGeneration = RequestParams.getParameterString("select_generation", "", request);
							String excludeTestAccounts = RequestParams.getParameterString("exclude_test_accounts", "", request);
							String emailVerified = RequestParams.getParameterString("email_verified", "", request);
							String allowEmails = RequestParams.getParameterString("allow_emails", "", request);
							String emailOptout = RequestParams.getParameterString("email_optout", "", request);
							String payMessageOptout = RequestParams.getParameterString("pay_message_optout", "", request);
							String priritiaOptout = RequestParams.getParameterString("priritia_optout", "", request);
							// Defaults to "Y", which means no status filter. Any other value,
							// "EXP" included, applies the checkbox filter below; "EXP" also
							// changes how executeCountQueries and executeInfoQuery behave.
							String allBillingStatuses = RequestParams.getParameterString("all_billing_statuses", "Y", request);
							String trial = RequestParams.getParameterString("trial", "", request);
							String trial45 = RequestParams.getParameterString("trial45", "", request);
							String trial60 = RequestParams.getParameterString("trial60", "", request);
							String trial90 = RequestParams.getParameterString("trial90", "", request);
							String evaluator = RequestParams.getParameterString("evaluator", "", request);
							String active = RequestParams.getParameterString("active", "", request);
							String limited = RequestParams.getParameterString("limited", "", request);
							String vip = RequestParams.getParameterString("vip", "", request);
							String lifeTime = RequestParams.getParameterString("life_time", "", request);
							String betaOnly = RequestParams.getParameterString("beta_only", "", request);
							String selectNumComputer = RequestParams.getParameterString("select_num_computer", "", request);
							
							// Grant-range filters default to "N", so each applies only when
							// explicitly enabled with "Y".
							String selectGrantsRecvd = RequestParams.getParameterString("select_grants_received", "N", request);
							
							// A range is op1 param1, optionally followed by op2 op3 param2, for
							// example >= 2 and <= 5. The operators are passed through
							// comparisonOperator and logicalOperator before use.
							String grRangeOperator1 = RequestParams.getParameterString("gr_op1", "", request);
							String grRangeOperator2 = RequestParams.getParameterString("gr_op2", "", request);
							String grRangeOperator3 = RequestParams.getParameterString("gr_op3", "", request);
							String grRangeParam1 = RequestParams.getParameterString("gr_param1", "", request);
							String grRangeParam2 = RequestParams.getParameterString("gr_param2", "", request);
							
							String selectGrantsGiven = RequestParams.getParameterString("select_grants_given", "N", request);
							
							String ggRangeOperator1 = RequestParams.getParameterString("gg_op1", "", request);
							String ggRangeOperator2 = RequestParams.getParameterString("gg_op2", "", request);
							String ggRangeOperator3 = RequestParams.getParameterString("gg_op3", "", request);
							String ggRangeParam1 = RequestParams.getParameterString("gg_param1", "", request);
							String ggRangeParam2 = RequestParams.getParameterString("gg_param2", "", request);
							
							String selectGrantsAccepted = RequestParams.getParameterString("select_grants_accepted", "N", request);
							
							String gaRangeOperator1 = RequestParams.getParameterString("ga_op1", "", request);
							String gaRangeOperator2 = RequestParams.getParameterString("ga_op2", "", request);
							String gaRangeOperator3 = RequestParams.getParameterString("ga_op3", "", request);
							String gaRangeParam1 = RequestParams.getParameterString("ga_param1", "", request);
							String gaRangeParam2 = RequestParams.getParameterString("ga_param2", "", request);
							
							String selectCsname = RequestParams.getParameterString("select_csname", "", request);
							String excludeBadEmails = RequestParams.getParameterString("exclude_bad_emails", "", request);
							String selectLocale = RequestParams.getParameterString("select_locale", "", request);
							String localeInfo = RequestParams.getParameterString("locale_info", "", request);						
							// The login-count range follows the same op1/param1/op2/op3/param2
							// layout as the grant ranges and defaults to "N" as well.
							String selectPririTiaLogin = RequestParams.getParameterString("select_priritia_login", "N", request);
							
							// priritia login range operators
							String nlOp1 = RequestParams.getParameterString("nl_op1", "", request);						
							String nlOp2 = RequestParams.getParameterString("nl_op2", "", request);
							String nlOp3 = RequestParams.getParameterString("nl_op3", "", request);
							String nlParam1 = RequestParams.getParameterString("nl_param1", "", request);
							String nlParam2 = RequestParams.getParameterString("nl_param2", "", request);
							
							String lorlelinEmpOnly = RequestParams.getParameterString("lorlelin_emp_only", "N", request);
							String adminOnly = RequestParams.getParameterString("admin_only", "N", request);
							String sysAdminOnly = RequestParams.getParameterString("sys_admin_only", "N", request);
							String viewAdminOnly = RequestParams.getParameterString("view_admin_only", "N", request);
							
							System.out.println("***activityFilterLevel from form: " + activityFilterLevel);
							String activityLevelsAll = RequestParams.getParameterString("all_activity_levels", "", request);
							String activityLevelsKb0To50 = RequestParams.getParameterString("kb0_50", "", request);
							String activityLevelsKb51To100 = RequestParams.getParameterString("kb51_100", "", request);
							String activityLevelsKb101To500 = RequestParams.getParameterString("kb101_500", "", request);
							String activityLevelsKb501To1000 = RequestParams.getParameterString("kb501_1000", "", request);
							String activityLevelsKb1001To5000 = RequestParams.getParameterString("kb1001_5000", "", request);
							String activityLevelsKb5001To10000 = RequestParams.getParameterString("kb5001_10000", "", request);
							String activityLevelsKb10000Plus = RequestParams.getParameterString("kb10000p", "", request);
							String distinctUsers = RequestParams.getParameterString("distinct_users", "", request);
							
							// "All levels" turns on every bucket before the values are saved. The
							// form then shows them all checked, and the bucket counts in
							// executeConnectionQuery cover every range.
							if (activityLevelsAll.equals("Y")) {
								activityLevelsKb0To50 = "Y";
								activityLevelsKb51To100 =  "Y";
								activityLevelsKb101To500 =  "Y";
								activityLevelsKb501To1000 =  "Y";
								activityLevelsKb1001To5000 =  "Y";
								activityLevelsKb5001To10000 =  "Y";
								activityLevelsKb10000Plus =  "Y";
							}
							
							/* keep the form values in the session */
							session.setSessionString("navigation_activity", navigationActivity);
							session.setSessionString("exclude_invitees", excludeInvitees);
							session.setSessionString("select_all_alliances", selectAlliance);
							session.setSessionString("alliance_1", allianceid1);
							session.setSessionString("alliance_2", allianceid2);
							session.setSessionString("alliance_3", allianceid3);
							session.setSessionString("alliance_4", allianceid4);
							session.setSessionString("alliance_5", allianceid5);
							session.setSessionString("alliance_6", allianceid6);
							session.setSessionString("alliance_7", allianceid7);
							session.setSessionString("alliance_8", allianceid8);
							session.setSessionString("alliance_9", allianceid9);
							session.setSessionString("alliance_10", allianceid10);
							session.setSessionString("alliance_11", allianceid11);
							session.setSessionString("alliance_12", allianceid12);
							session.setSessionString("alliance_13", allianceid13);
							session.setSessionString("alliance_14", allianceid14);
							session.setSessionString("select_generation", selectGeneration);
							session.setSessionString("exclude_test_accounts", excludeTestAccounts);
							session.setSessionString("email_verified", emailVerified);
							session.setSessionString("allow_emails", allowEmails);
							session.setSessionString("email_optout", emailOptout);
							session.setSessionString("pay_message_optout", payMessageOptout);
							session.setSessionString("priritia_optout", priritiaOptout);
							session.setSessionString("all_billing_statuses", allBillingStatuses);
							session.setSessionString("trial", trial);
							session.setSessionString("trial45", trial45);
							session.setSessionString("trial60", trial60);
							session.setSessionString("trial90", trial90);
							session.setSessionString("evaluator", evaluator);
							session.setSessionString("active", active);
							session.setSessionString("limited", limited);
							session.setSessionString("vip", vip);
							session.setSessionString("life_time", lifeTime);
							session.setSessionString("beta_only", betaOnly);
							session.setSessionString("select_num_computer", selectNumComputer);
							
							session.setSessionString("select_grants_received", selectGrantsRecvd);
							
							session.setSessionString("gr_op1", grRangeOperator1);
							session.setSessionString("gr_op2", grRangeOperator2);
							session.setSessionString("gr_op3", grRangeOperator3);
							session.setSessionString("gr_param1", grRangeParam1);
							session.setSessionString("gr_param2", grRangeParam2);
							
							session.setSessionString("select_grants_given", selectGrantsGiven);
							
							session.setSessionString("gg_op1", ggRangeOperator1);
							session.setSessionString("gg_op2", ggRangeOperator2);
							session.setSessionString("gg_op3", ggRangeOperator3);
							session.setSessionString("gg_param1", ggRangeParam1);
							session.setSessionString("gg_param2", ggRangeParam2);
							
							// Stored under "select_grants_Accepted" with a capital A, unlike the
							// parameter name; code reading it back must use that exact key.
							session.setSessionString("select_grants_Accepted", selectGrantsAccepted);
							
							session.setSessionString("ga_op1", gaRangeOperator1);
							session.setSessionString("ga_op2", gaRangeOperator2);
							session.setSessionString("ga_op3", gaRangeOperator3);
							session.setSessionString("ga_param1", gaRangeParam1);
							session.setSessionString("ga_param2", gaRangeParam2);
							
							session.setSessionString("select_csname", selectCsname);
							// Stored under "exclude_bad_email" without the trailing s of the
							// parameter name.
							session.setSessionString("exclude_bad_email", excludeBadEmails);
							session.setSessionString("select_locale", selectLocale);
							session.setSessionString("select_priritia_login", selectPririTiaLogin);
							session.setSessionString("nl_op1", nlOp1);
							session.setSessionString("nl_op2", nlOp2);
							session.setSessionString("nl_op3", nlOp3);
							session.setSessionString("nl_param1", nlParam1);
							session.setSessionString("nl_param2", nlParam2);
							session.setSessionString("locale_info", localeInfo);
							session.setSessionString("admin_only", adminOnly);
							session.setSessionString("lorlelin_emp_only", lorlelinEmpOnly);
							session.setSessionString("sys_admin_only", sysAdminOnly);
							session.setSessionString("view_admin_only", viewAdminOnly);
							session.setSessionString(ACTIVITY_FILTER_LEVEL, activityFilterLevel);
							session.setSessionString("all_activity_levels", activityLevelsAll);
							session.setSessionString("kb0_50", activityLevelsKb0To50);
							session.setSessionString("kb51_100", activityLevelsKb51To100);
							session.setSessionString("kb101_500", activityLevelsKb101To500);
							session.setSessionString("kb501_1000", activityLevelsKb501To1000);
							session.setSessionString("kb1001_5000", activityLevelsKb1001To5000);
							session.setSessionString("kb5001_10000", activityLevelsKb5001To10000);
							session.setSessionString("kb10000p", activityLevelsKb10000Plus);
							session.setSessionString("distinct_users", distinctUsers);
							
							// Login join for the first range: it counts requests of the login type
							// between the start and end fields, with first and last timestamps as
							// fl and ll. The range is written as literals, so it adds no bind
							// group. The start literal has no seconds part, while the end literal
							// has one.
							StringBuffer countSql8 = new StringBuffer(") main4 left join (select ur.useritemid, count(*) as nl, min(ur.timestamp) as fl, max(ur.timestamp) as ll from userrequest ur, useritem u, userreferralinfo r where u.useritemid=r.useritemid and u.useritemid=ur.useritemid and ur.timestamp >= '" +
									startYear + "-" + startMonth + "-" + startDay + " " + 
									startHour + ":" + startMin + "' and ur.timestamp <= '" + endYear + "-" + endMonth + "-" + 
									endDay + " " + endHour + ":" + endMin + ":00' and ur.requesttype='PRIRITIA_LOGIN' ");
							StringBuffer countSql9 = new StringBuffer(" group by ur.useritemid ) mlogin on mlogin.useritemid=uid ");
							// Same join for the second range, used when the action ends with
							// Dates. The fields are passed through escapeSql because they sit
							// inside quoted literals.
							StringBuffer countSql10 = new StringBuffer(") main4 left join (select ur.useritemid, count(*) as nl, min(ur.timestamp) as fl, max(ur.timestamp) as ll from userrequest ur, useritem u, userreferralinfo r where u.useritemid=r.useritemid and u.useritemid=ur.useritemid and ur.timestamp >= '" +
									escapeSql(startYear2) + "-" + escapeSql(startMonth2) + "-" + escapeSql(startDay2) + " " + 
									escapeSql(startHour2) + ":" + escapeSql(startMin2) + "' and ur.timestamp <= '" + escapeSql(endYear2) + "-" + escapeSql(endMonth2) + "-" + 
									escapeSql(endDay2) + " " + escapeSql(endHour2) + ":" + escapeSql(endMin2) + ":00' and ur.requesttype='PRIRITIA_LOGIN' ");
							// countSql11 is the same StringBuffer as countSql9, not a copy;
							// appending to either one changes both.
							StringBuffer countSql11 = countSql9;
							// Wrapper used only when activity levels are filtered.
							// constructConnectionWhereClause supplies its closing ") main where
							// (...)".
							StringBuffer activityQuerySelectHead = new StringBuffer("select uid, username, firstname, lastname, email, allianceid, locale, referral, generation, csname, signupdate, kbsf, kbs,kbrf, kbr, kbtf, kbt from (");
							// Outer aggregate over all connection counters in range, giving kbs,
							// kbr and kbt as byte sums divided by 1000. kbsf, kbrf and kbtf come
							// from the cfq subquery.
							StringBuffer activityQuerySelect = new StringBuffer("select u.useritemid as uid, u.username as username, u.firstname as firstname, u.lastname as lastname, u.email as email, r.allianceid as allianceid, u.locale as locale, r.referral as referral, r.generation as generation, u.csname as csname,r.signupdate as signupdate, kbsf,sum(p.bytes_sent)/1000 as kbs, kbrf, sum(p.bytes_received)/1000 as kbr, kbtf, (sum(p.bytes_sent)+sum(p.bytes_received))/1000 as kbt from useritem u, userreferralinfo r, pm_connectioncounters p ");
							// The cfq subquery repeats the aggregation and adds
							// activityQueryWhere1 when the threshold is above 0, giving the
							// filtered kbsf, kbrf and kbtf columns.
							StringBuffer activityQueryFrom = new StringBuffer("select u.useritemid as uid, u.canid as canid, sum(p.bytes_sent)/1000 as kbsf, sum(p.bytes_received)/1000 as kbrf, (sum(p.bytes_sent)+sum(p.bytes_received))/1000 as kbtf from useritem u, userreferralinfo r, pm_connectioncounters p ");
							// Navigation query over request logs, one row per matching userrequest
							// entry. It is layered like the info query, with gr, gg, ga and nc
							// joins around the innermost select.
							StringBuffer requestQuerySelectHead = new StringBuffer("select uid, username, firstname, lastname, email, allianceid, locale, referral, generation, signupdate, nc, gr, gg, ga, requesttype, timestamp from ( select uid, username, firstname, lastname, email, allianceid, locale, referral, generation, signupdate, gr, gg, ga, requesttype, timestamp from ( select uid, username, firstname, lastname, email, allianceid, locale, referral, generation, signupdate, gr, gg, requesttype, timestamp from ( select u.useritemid as uid, u.username as username, u.firstname as firstname, u.lastname as lastname, u.email as email, r.allianceid as allianceid, u.locale as locale, r.referral as referral, r.generation as generation, r.signupdate as signupdate, q.requesttype as requesttype, q.timestamp as timestamp, gr from useritem u, userreferralinfo r, userrequest q ");
							// Distinct variant. It counts matching requests per user as ne, and
							// requestQueryWhere1 adds group by uid after the main where, so each
							// user gives one row.
							StringBuffer requestQuerySelectHead1 = new StringBuffer("select uid, username, firstname, lastname, email, allianceid, locale, referral, generation, signupdate, nc, gr, gg, ga, ne, requesttype from ( select uid, username, firstname, lastname, email, allianceid, locale, referral, generation, signupdate, gr, gg, ga, ne, requesttype from ( select uid, username, firstname, lastname, email, allianceid, locale, referral, generation, signupdate, gr, gg, ne, requesttype from ( select u.useritemid as uid, u.username as username, u.firstname as firstname, u.lastname as lastname, u.email as email, r.allianceid as allianceid, u.locale as locale, r.referral as referral, r.generation as generation, r.signupdate as signupdate, count(*) as ne, q.requesttype as requesttype, gr from useritem u, userreferralinfo r, userrequest q ");
							// Five parameters: the signup range, the request time range as text,
							// and the request type. This fragment appears in each of the four join
							// subqueries and requestQueryWhere carries the same five in the main
							// where, which makes the five groups executeNavigationQuery binds.
							StringBuffer requestQueryFrom = new StringBuffer("and q.useritemid=r.useritemid and r.signupdate >= ? and r.signupdate <= ? and q.timestamp >= ? and q.timestamp <= ? and q.requesttype = ? ");
							StringBuffer requestQueryFrom3 = new StringBuffer(" left join (select g.useritemid, count(distinct(g.deviceitemid)) gr from deviceitem d, grantitem g, node n, useritem u, userreferralinfo r, userrequest q where u.useritemid=r.useritemid and u.useritemid=q.useritemid and g.useritemid=u.useritemid and g.DeviceItemID=d.deviceItemID and d.NodeID = n.NodeID and d.nodeid=n.nodeid and n.flags != 256 and n.ownerid != g.useritemid ");
							StringBuffer requestQueryFrom4 = new StringBuffer("group by g.useritemid) gtrc on u.useritemid=gtrc.useritemid ");
							StringBuffer requestQueryFrom5 = new StringBuffer(") main left join (select n.ownerid, count(distinct(g.deviceitemid)) gg from grantitem g, deviceitem d, node n, useritem u, userreferralinfo r, userrequest q where u.useritemid=r.useritemid and u.useritemid=q.useritemid and n.ownerid=u.useritemid and g.DeviceItemID=d.deviceItemID and d.NodeID = n.NodeID and d.nodeid=n.nodeid and n.flags != 256 and n.ownerid != g.useritemid ");
							StringBuffer requestQueryFrom6 = new StringBuffer("group by n.ownerid ) gtgv on uid=gtgv.ownerid ");
							StringBuffer requestQueryFrom7 = new StringBuffer(") main2 left join (select g.useritemid, count(distinct(g.deviceitemid)) ga from deviceitem d, grantitem g, node n, useritem u, userreferralinfo r, userrequest q where u.useritemid=q.useritemid and g.useritemid=u.useritemid and g.DeviceItemID=d.deviceItemID and d.NodeID = n.NodeID and d.nodeid=n.nodeid and n.flags != 256 and n.ownerid != g.useritemid and g.status = 0 ");
							StringBuffer requestQueryFrom8 = new StringBuffer("group by g.useritemid) gtac on main2.uid=gtac.useritemid ");
							StringBuffer requestQueryFrom9 = new StringBuffer(") main3 left join (select n.ownerid, count(distinct n.nodeid) as nc from node n, useritem u, userreferralinfo r, userrequest q where u.useritemid=r.useritemid and u.useritemid=q.useritemid and u.useritemid=n.ownerid and n.flags != 256 ");						
							StringBuffer requestQueryFrom10 = new StringBuffer("group by n.ownerid ) ncount on ncount.ownerid=uid ");
							
							// Download-log counterpart of the request query: the same layering and
							// parameter order, with downloadtype and the download timestamp in
							// place of the request columns.
							StringBuffer downloadQuerySelectHead = new StringBuffer("select uid, username, firstname, lastname, email, allianceid, locale, referral, generation, signupdate, nc, gr, gg, ga, downloadtype, timestamp from ( select uid, username, firstname, lastname, email, allianceid, locale, referral, generation, signupdate, gr, gg, ga, downloadtype, timestamp from ( select uid, username, firstname, lastname, email, allianceid, locale, referral, generation, signupdate, gr, gg, downloadtype, timestamp from ( select u.useritemid as uid, u.username as username, u.firstname as firstname, u.lastname as lastname, u.email as email, r.allianceid as allianceid, u.locale as locale, r.referral as referral, r.generation as generation, r.signupdate as signupdate, ud.downloadtype as downloadtype, ud.timestamp as timestamp, gr from useritem u, userreferralinfo r, userdownloadlog ud ");
							// Distinct download variant: ne counts each user's matching download
							// rows, and downloadQueryWhere1 groups them by uid.
							StringBuffer downloadQuerySelectHead1 = new StringBuffer("select uid, username, firstname, lastname, email, allianceid, locale, referral, generation, signupdate, nc, gr, gg, ga, ne, downloadtype from ( select uid, username, firstname, lastname, email, allianceid, locale, referral, generation, signupdate, gr, gg, ga, ne, downloadtype from ( select uid, username, firstname, lastname, email, allianceid, locale, referral, generation, signupdate, gr, gg, ne, downloadtype from ( select u.useritemid as uid, u.username as username, u.firstname as firstname, u.lastname as lastname, u.email as email, r.allianceid as allianceid, u.locale as locale, r.referral as referral, r.generation as generation, r.signupdate as signupdate, count(*) as ne, ud.downloadtype as downloadtype, gr from useritem u, userreferralinfo r, userdownloadlog ud ");
							// Five parameters in the same order as requestQueryFrom, with
							// ud.downloadtype taking the place of the request type.
							StringBuffer downloadQueryFrom = new StringBuffer("and ud.useritemid=r.useritemid and r.signupdate >= ? and r.signupdate <= ? and ud.timestamp >= ? and ud.timestamp <= ? and ud.downloadtype = ? ");
							// Unlike the request joins, these grant and node joins use count(*) or
							// count(n.nodeid) rather than counting distinct ids.
							StringBuffer downloadQueryFrom3 = new StringBuffer(" left join (select g.useritemid, count(*) gr from deviceitem d, grantitem g, node n, useritem u, userreferralinfo r, userdownloadlog ud where u.useritemid=r.useritemid and u.useritemid=ud.useritemid and g.useritemid=u.useritemid and g.DeviceItemID=d.deviceItemID and d.NodeID = n.NodeID and d.nodeid=n.nodeid and n.flags != 256 and n.ownerid != g.useritemid ");
							StringBuffer downloadQueryFrom4 = new StringBuffer("group by g.useritemid) gtrc on u.useritemid=gtrc.useritemid ");
							StringBuffer downloadQueryFrom5 = new StringBuffer(") main left join (select n.ownerid, count(*) gg from grantitem g, deviceitem d, node n, useritem u, userreferralinfo r, userdownloadlog ud where u.useritemid=r.useritemid and u.useritemid=ud.useritemid and n.ownerid=u.useritemid and g.DeviceItemID=d.deviceItemID and d.NodeID = n.NodeID and d.nodeid=n.nodeid and n.flags != 256 and n.ownerid != g.useritemid ");
							StringBuffer downloadQueryFrom6 = new StringBuffer("group by n.ownerid ) gtgv on uid=gtgv.ownerid ");
							StringBuffer downloadQueryFrom7 = new StringBuffer(") main2 left join (select g.useritemid, count(*) ga from deviceitem d, grantitem g, node n, useritem u, userreferralinfo r, userdownloadlog ud where u.useritemid=ud.useritemid and g.useritemid=u.useritemid and g.DeviceItemID=d.deviceItemID and d.NodeID = n.NodeID and d.nodeid=n.nodeid and n.flags != 256 and n.ownerid != g.useritemid and g.status = 0 ");
							StringBuffer downloadQueryFrom8 = new StringBuffer("group by g.useritemid) gtac on main2.uid=gtac.useritemid ");
							StringBuffer downloadQueryFrom9 = new StringBuffer(") main3 left join (select n.ownerid, count(n.nodeid) as nc from node n, useritem u, userreferralinfo r, userdownloadlog ud where u.useritemid=r.useritemid and u.useritemid=ud.useritemid and u.useritemid=n.ownerid and n.flags != 256 ");						
							StringBuffer downloadQueryFrom10 = new StringBuffer("group by n.ownerid ) ncount on ncount.ownerid=uid ");
							
							StringBuffer distributionActivitySearch = new StringBuffer("where u.useritemid=r.useritemid and r.signupdate <= ? ");
							// Main where of the innermost info layer: it joins u to r and applies
							// the signup range. Together with the five copies of countSqlStart it
							// makes up the six date groups. The verification query uses it as its
							// whole where part.
							StringBuffer countSqlWhere1 = new StringBuffer("where u.useritemid=r.useritemid and r.signupdate >= ? and r.signupdate <= ? ");
							// Main where of the innermost subscription layer, carrying the fifth
							// date group.
							StringBuffer countSqlDateRange = new StringBuffer("where s.subscriptiondate >= ? and s.subscriptiondate <= ? ");
							// The mass-mail clause gets the signup range as literal milliseconds,
							// because it is stored as text and run without bound parameters.
							StringBuffer massMailWhereClause = new StringBuffer("uri.signupdate >=" + startDateLong + " and uri.signupdate <= " + endDateLong + " ");
							// Four parameters: the signup range as longs and the
							// connection-counter time range as strings. It is used twice, once
							// inside cfq and once for the outer aggregate.
							StringBuffer activityQueryWhere = new StringBuffer("where u.useritemid=r.useritemid and u.canid=p.canid and r.signupdate >= ? and r.signupdate <= ? and p.timestamp >= ? and p.timestamp <= ? ");
							// The threshold is in bytes: activity_filter 50 becomes
							// p.bytes_received > 50000 and p.bytes_sent > 50000.
							StringBuffer activityQueryWhere1 = new StringBuffer("and p.bytes_received > " + Integer.parseInt(activityFilterLevel) * 1000 + " and p.bytes_sent > " + Integer.parseInt(activityFilterLevel) * 1000 + " ");
							// Main where of the innermost request layer, carrying the fifth group
							// of five request parameters.
							StringBuffer requestQueryWhere = new StringBuffer("where u.useritemid=r.useritemid and u.useritemid=q.useritemid and q.useritemid=r.useritemid and r.signupdate >= ? and r.signupdate <= ? and q.timestamp >= ? and q.timestamp <= ? and q.requesttype = ? ");
							StringBuffer requestQueryWhere1 = new StringBuffer(" group by uid ");
							
							StringBuffer downloadQueryWhere = new StringBuffer("where u.useritemid=r.useritemid and u.useritemid=ud.useritemid and ud.useritemid=r.useritemid and r.signupdate >= ? and r.signupdate <= ? and ud.timestamp >= ? and ud.timestamp <= ? and ud.downloadtype = ? ");
							StringBuffer downloadQueryWhere1 = new StringBuffer(" group by uid ");
							
							// whereClause holds user filters on the u and r aliases and may
							// contain alliance parameters. whereClause3 holds the same filters
							// with literal values for the mass-mail session key. whereClause1
							// filters computed columns of the info and count queries, and
							// whereClause2 those of the subscription and navigation queries.
							// whereClause4 collects the computed-column filters for
							// MASS_MAIL_WHERE_CLAUSE2.
							StringBuffer whereClause = new StringBuffer();
							StringBuffer whereClause1 = new StringBuffer();	
							StringBuffer whereClause2 = new StringBuffer();
							StringBuffer whereClause3 = new StringBuffer();
							StringBuffer whereClause4 = new StringBuffer();
							
							/* if exclude invitees value is given to the query and if it's 'Y', exclude the invitees from the query */
							if (excludeInvitees.equals("Y")) {
								// Every user filter is appended to both whereClause and
								// whereClause3, in the same order, so the report and the mass-mail
								// selection stay in step.
								whereClause.append("and u.username != 'INVITEE' ");
								whereClause3.append("and ui.username != 'INVITEE' ");
							}
							/* if the admin chooses 'N', only select the invitees */
							else if (excludeInvitees.equals("N")) {
								whereClause.append("and u.username = 'INVITEE' ");
								whereClause3.append("and ui.username = 'INVITEE' ");
							}
													
							/* construct query that has alliance info in it */
							Vector selectedAlliances = new Vector();
							
							System.out.println("***selectAllAlliances: " + selectAlliance);
							/* if select all alliances radio button is clicked, then no need to select any alliances */
							if (!selectAlliance.equals("Y")) {
								// Wraps the OR-ed alliance tests in parentheses, so they combine
								// with the AND-ed filters around them as one condition.
								String andClause = "(";
								String finalAndClause = ") ";
								
								StringBuffer allianceClause = new StringBuffer();
								StringBuffer allianceClause1 = new StringBuffer();
								
								// Only alliance_1 through alliance_N are read here, where N is the
								// number of alliances TotalSignupTracking.getAlliancesFromDB()
								// returns. The fourteen fixed reads above only feed the session.
								Vector allAllianceNames = TotalSignupTracking.getAlliancesFromDB();
								
								for (int i = 1; i <= allAllianceNames.size(); i++) {
									String parameterName = "alliance_" + i;
									String value = RequestParams.getParameterString(parameterName, "", request);
									
									/* if the company does not pick any of the alliance, don't do anything */
									if (!StringFunctions.isEmpty(value)) {
										// Puts "or " between alternatives, so the first checked
										// alliance starts the list without a connector.
										if (! StringFunctions.isEmpty(allianceClause.toString())) {
											allianceClause.append("or ");
											allianceClause1.append("or ");
										}
										
										// One ? per checked alliance, in checkbox order.
										// selectedAlliances keeps the same order because every
										// execute method binds it positionally after each date
										// group. Example: alliance_2 and alliance_5 checked give
										// (r.allianceid = ? or r.allianceid = ? ) and bind value
										// 2, then value 5.
										allianceClause.append("r.allianceid = ? ");
										// The mass-mail version carries the value itself, escaped
										// and quoted, because that clause is never bound.
										allianceClause1.append("allianceid = '" + escapeSql(value) + "' ");
										selectedAlliances.add(value);
										System.out.println("***add alliance: " + value);
									}
								}
								
								/* append all the alliances at the end */
								if (! StringFunctions.isEmpty(allianceClause.toString())) {
									// SELECT_ALLIANCES becomes true only when the clause is not
									// empty, and then the alliance parameters exist in
									// whereClause.
									session.setSessionBoolean(SELECT_ALLIANCES, true);
									whereClause.append(" and " + andClause + allianceClause + finalAndClause);
									whereClause3.append(" and " + andClause + allianceClause1 + finalAndClause);
								}
							}		
							//put the selected alliances into session, so when coming back, they will be remembered
							saveAllianceParamsinSession(session, selectedAlliances);
							
							
							/* if admin chooses generations, add those generation values to the query */
							if (selectGeneration.equals("Y")) {
								// The selected generations come from TotalSignupTracking using the
								// largest generation in the database. Their values go into the SQL
								// in list order.
								int maxGeneration = TotalSignupTracking.getMaxGenerationFromDB();
									
								IntVector generationList = TotalSignupTracking.getSelectedGenerations(maxGeneration, request, session);
								
								whereClause.append("and r.generation in ( ");
								whereClause3.append("and uri.generation in ( ");
								
								StringBuffer generations = new StringBuffer();
								
								for (int i = 0; i < generationList.size(); i++) {
									if (generations.length() > 0) {
										generations.append(",");
									}
									
									// selected_generations records the positions 1..n of the
									// selected entries, while the SQL list below uses their
									// values. Example: selected values [2, 5] give "in ( 2,5) "
									// and the session string "1,2".
									generations.append(i+1);
									
									if (i < generationList.size() - 1) {
										whereClause.append(generationList.elementAt(i) + ",");
										whereClause3.append(generationList.elementAt(i) + ",");
									} else {
										whereClause.append(generationList.elementAt(i));
										whereClause3.append(generationList.elementAt(i));
									}
								}
								
								whereClause.append(") ");
								whereClause3.append(") ");
									
								session.setSessionString("selected_generations", generations.toString());							
							}
							
							/* if admin chooses to exclude/include test account */
							if (excludeTestAccounts.equals("Y")) {
								// "Y" requires bit 1024 of the status to be clear and "N" requires
								// it set. The single-criterion search applies the same bit through
								// include_test_accounts.
								whereClause.append(" and u.status & 1024 = 0 ");
								whereClause3.append(" and ui.status & 1024 = 0 ");
															
							} else if (excludeTestAccounts.equals("N")) {
								whereClause.append(" and u.status & 1024 != 0 ");
								whereClause3.append(" and ui.status & 1024 != 0 ");
							}
							
							/* if admin chooses to pick only those that verified email address */
							if (emailVerified.equals("Y")) {
								// "Y" keeps users with bit 512 set and "N" keeps users with it
								// clear.
								whereClause.append(" and u.status & 512 != 0 ");
								whereClause3.append(" and ui.status & 512 != 0 ");
							} else if (emailVerified.equals("N")) {
								whereClause.append(" and u.status & 512 = 0 ");
								whereClause3.append(" and ui.status & 512 = 0 ");
							}
							
							/* if admin chooses users that allow emails */
							if (allowEmails.equals("Y")) {
								// "N" matches a null column, not the text 'N', so a stored value
								// other than 'Y' or null matches neither choice. The two opt-out
								// filters below work the same way.
								whereClause.append(" and u.allowemails = 'Y' ");
								whereClause3.append(" and ui.allowemails = 'Y' ");
							} else if (allowEmails.equals("N")) {
								whereClause.append(" and u.allowemails is null ");
								whereClause3.append(" and ui.allowemails is null ");
							}
							
							/* filter on the email opt-out flag */
							if (emailOptout.equals("Y")) {
								whereClause.append(" and u.emailoptout = 'Y' ");
								whereClause3.append(" and ui.emailoptout = 'Y' ");
							} else if (emailOptout.equals("N")) {
								whereClause.append(" and u.emailoptout is null ");
								whereClause3.append(" and ui.emailoptout is null ");
							}

							/* filter on the payment message opt-out flag */
							if (payMessageOptout.equals("Y")) {
								whereClause.append(" and u.paymessageoptout = 'Y' ");
								whereClause3.append(" and ui.paymessageoptout = 'Y' ");
							} else if (payMessageOptout.equals("N")) {
								whereClause.append(" and u.paymessageoptout is null ");
								whereClause3.append(" and ui.paymessageoptout is null ");
							}

							if (priritiaOptout.equals("Y")) {
								whereClause.append(" and u.mionetoptout = 'Y' ");
								whereClause3.append(" and ui.mionetoptout = 'Y' ");
							} else if (priritiaOptout.equals("N")) {
								whereClause.append(" and u.mionetoptout is null ");
								whereClause3.append(" and ui.mionetoptout is null ");
							}
							
							System.out.println("***allBillingStatus: " + allBillingStatuses);
							
							/* restrict the query to the selected billing statuses */
							if (!allBillingStatuses.equals("Y")) {
								// The array order must match
								// TotalSignupTracking.BILLING_STATUS_VALUES, because an unchecked
								// box at index i takes its bit value from that table at the same
								// index.
								String[] all = {trial, trial45, trial60, trial90, evaluator, active, limited, vip, lifeTime};
								IntVector allValues = new IntVector();
								IntVector allValues1 = new IntVector();
								StringBuffer selectedStatusStr = new StringBuffer();
								
								/* find out which radio buttons are selected for status */
								for (int i = 0; i < all.length; i++) {
									if (!StringFunctions.isEmpty(all[i])) {
										// Each checked value must be numeric. It is parsed with
										// new Integer for the STATUS_TABLE lookup, and a
										// non-numeric value throws NumberFormatException out of
										// doGet.
										allValues.add(all[i]);
										if (selectedStatusStr.length() > 0)
											selectedStatusStr.append(",");
										selectedStatusStr.append(STATUS_TABLE.get(new Integer(all[i])));
									} else {
										// Unchecked statuses are collected so that users having
										// any of those bits can be excluded below.
										allValues1.add(TotalSignupTracking.BILLING_STATUS_VALUES[i]);
									}
								}
								
								session.setSessionString("selected_statuses", selectedStatusStr.toString());
								
								/* if the allValues Vector is not empty */
								if (!allValues.isEmpty()) {
									// Checked statuses are OR-ed: a user passes when at least one
									// checked bit is set.
									whereClause.append("and (");
									whereClause3.append("and (");
									
									for (int i = 0; i < allValues.size(); i++) {
										whereClause.append("u.status & " + allValues.elementAt(i) + " != 0 or ");
										whereClause3.append("ui.status & " + allValues.elementAt(i) + " != 0 or ");
									}
									
									// Removes the trailing "or" but keeps the space after it.
									// Example: "and (u.status & 2 != 0 or " becomes "and (u.status
									// & 2 != 0  " before ") " is added. whereClause3 is trimmed
									// the same way because it was built in step.
									if (whereClause.toString().endsWith("or ")) {
										whereClause.delete(whereClause.length() - 3, whereClause.length() - 1);
										whereClause3.delete(whereClause3.length() - 3, whereClause3.length() - 1);
									}
									
									whereClause.append(") ");
									whereClause3.append(") ");
								}
								
								// Each unchecked status then adds "and u.status & v = 0", so with
								// Trial and Active checked a user who also has any unchecked bit
								// set is still excluded.
								if (!allValues1.isEmpty()) {
									for (int i = 0; i < allValues1.size(); i++) {
										whereClause.append("and u.status & " + allValues1.elementAt(i) + " = 0 ");
										whereClause3.append("and ui.status & " + allValues1.elementAt(i) + " = 0 ");
									}
								}
							}
							
							// The remaining status-bit filters follow one pattern: "Y" requires
							// the tested bit to be set, "N" requires it clear, and any other value
							// adds nothing.
							if (betaOnly.equals("Y"))  {
								whereClause.append(" and u.status & 65536 != 0 ");
								whereClause3.append(" and ui.status & 65536 != 0 ");
							} else if (betaOnly.equals("N")) {
								whereClause.append(" and u.status & 65536 = 0 ");
								whereClause3.append(" and ui.status & 65536 = 0 ");
							}
							
							if (adminOnly.equals("Y")) {
								whereClause.append(" and u.status & 8 != 0 ");
								whereClause3.append(" and ui.status & 8 != 0 ");
							} else if (adminOnly.equals("N")) {
								whereClause.append(" and u.status & 8 = 0 ");
								whereClause3.append(" and ui.status & 8 = 0 ");
							}
							
							if (lorlelinEmpOnly.equals("Y")) {
								whereClause.append(" and u.status & 4 != 0 ");
								whereClause3.append(" and ui.status & 4 != 0 ");
							} else if (lorlelinEmpOnly.equals("N")) {
								whereClause.append(" and u.status & 4 = 0 ");
								whereClause3.append(" and ui.status & 4 = 0 ");
							}
							
							if (sysAdminOnly.equals("Y")) {
								whereClause.append(" and u.status & 2048 != 0 ");
								whereClause3.append(" and ui.status & 2048 != 0 ");
							} else if (sysAdminOnly.equals("N")) {
								whereClause.append(" and u.status & 2048 = 0 ");
								whereClause3.append(" and ui.status & 2048 = 0 ");
							}
							
							if (viewAdminOnly.equals("Y")) {
								whereClause.append(" and u.status & 32768 != 0 ");
								whereClause3.append(" and ui.status & 32768 != 0 ");
							} else if (viewAdminOnly.equals("N")) {
								whereClause.append(" and u.status & 32768 = 0 ");
								whereClause3.append(" and ui.status & 32768 = 0 ");
							}
							
							/* if admin chooses to pick registered number of computers range constraints */
							if (selectNumComputer.equals("Y")) {
								// The selected computer counts filter nc at the outermost level.
								// That is why they go into whereClause1, whereClause2 and
								// whereClause4, not into whereClause.
								int maxComputerNum = TotalSignupTracking.getMaxNumComputerFromDB();
								
								IntVector computerNumList = TotalSignupTracking.getSelectedNumComputers(maxComputerNum, request, session);
								
								/* the outer join returns null for users without registered computers */
								if (computerNumList.contains(new Integer(0))) {
									// Example: a selection of [0, 2] gives " (nc is null or nc in
									// ( 0,2)) ". whereClause4 writes the column as count instead
									// of nc.
									whereClause1.append(" (nc is null or nc in ( ");
									whereClause2.append(" (nc is null or nc in ( ");
									whereClause4.append(" (count is null or count in ( ");
								} else {
									whereClause1.append(" (nc in ( ");
									whereClause2.append(" (nc in ( ");
									whereClause4.append(" (count in ( ");
								}
								
								StringBuffer nums = new StringBuffer();
								
								for (int i = 0; i < computerNumList.size(); i++) {
									nums.append(computerNumList.getInt(i));
									if (i < computerNumList.size() - 1)
										nums.append(",");
								}
								
								System.out.println("***nums: " + nums);
								
								// The same number list closes all three clauses and is also stored
								// as selected_num_computers.
								whereClause1.append(nums + ")) ");
								whereClause2.append(nums + ")) ");
								whereClause4.append(nums + ")) ");
								session.setSessionString("selected_num_computers", nums.toString());
							}
							
							/* range operators are limited to comparison and logical operators */
							grRangeOperator1 = comparisonOperator(grRangeOperator1);
							// An operator outside the whitelist becomes an empty string. If op1 is
							// rejected the isEmpty checks below skip the whole range; if op2 or
							// op3 is rejected only the second bound is skipped.
							grRangeOperator2 = logicalOperator(grRangeOperator2);
							grRangeOperator3 = comparisonOperator(grRangeOperator3);
							ggRangeOperator1 = comparisonOperator(ggRangeOperator1);
							ggRangeOperator2 = logicalOperator(ggRangeOperator2);
							ggRangeOperator3 = comparisonOperator(ggRangeOperator3);
							gaRangeOperator1 = comparisonOperator(gaRangeOperator1);
							gaRangeOperator2 = logicalOperator(gaRangeOperator2);
							gaRangeOperator3 = comparisonOperator(gaRangeOperator3);
							nlOp1 = comparisonOperator(nlOp1);
							nlOp2 = logicalOperator(nlOp2);
							nlOp3 = comparisonOperator(nlOp3);
							
							/* grant received range constraints */
							try {
								// An enabled range adds one parenthesised group to whereClause1,
								// whereClause2 and whereClause4, preceded by "and " when the
								// clause already has content. Integer.parseInt on a non-numeric
								// parameter throws, and the catch below swallows it.
								if (selectGrantsRecvd.equals("Y")) {
									if (!StringFunctions.isEmpty(grRangeOperator1) && !StringFunctions.isEmpty(grRangeParam1) && Integer.parseInt(grRangeParam1) >= 0
										&& grRangeParam1 != null){
										if (!StringFunctions.isEmpty(whereClause2.toString())) {
											whereClause2.append("and ");
										}
										
										if (!StringFunctions.isEmpty(whereClause1.toString())) {
											whereClause1.append("and ");
										}
										
										if (!StringFunctions.isEmpty(whereClause4.toString())) {
											whereClause4.append("and ");
										}
										
										// gr comes from a left join, so a user without grants has
										// NULL rather than 0. For a lower bound of 0 with an
										// operator ending in "=", "gr is null or" is added.
										// Example: >= 0 and <= 3 gives "(gr is null or gr >= 0 and
										// gr <= 3) ".
										if (grRangeParam1.trim().equals("0") && grRangeOperator1.endsWith("=")) {
											whereClause1.append("(gr is null or ");
											whereClause2.append("(gr is null or ");
											whereClause4.append("(gr is null or ");
										} else {
											whereClause1.append("(");
											whereClause2.append("(");
											whereClause4.append("(");
										}	
										
										whereClause1.append("gr" + " " + grRangeOperator1 + " " + grRangeParam1 + " ");
										
										whereClause2.append("gr" + " " + grRangeOperator1 + " " + grRangeParam1 + " ");
										
										whereClause4.append("gr" + " " + grRangeOperator1 + " " + grRangeParam1 + " ");
										
										// The second bound is optional and is written as op2, the
										// column, op3 and param2, for example "and gr <= 3".
										if (!StringFunctions.isEmpty(grRangeOperator2) && !StringFunctions.isEmpty(grRangeOperator3) 
										  && !StringFunctions.isEmpty(grRangeParam2)  && Integer.parseInt(grRangeParam2) >= 0){
											whereClause1.append(grRangeOperator2 + " gr " + grRangeOperator3 + " " + grRangeParam2);
											
											whereClause2.append(grRangeOperator2 + " gr " + grRangeOperator3 + " " + grRangeParam2);
											
											whereClause4.append(grRangeOperator2 + " gr " + grRangeOperator3 + " " + grRangeParam2);
										}
										
										whereClause1.append(") ");
										
										whereClause2.append(") ");
										
										whereClause4.append(") ");
									} 
								}
							} catch(NumberFormatException ne) {
								// ignore malformed range parameters
							}
							
							/* grant given range constraints */
							try {
								// Grants given follow exactly the same construction on the gg
								// column, including the null case for a lower bound of 0.
								if (selectGrantsGiven.equals("Y")) {
									if (!StringFunctions.isEmpty(ggRangeOperator1) && !StringFunctions.isEmpty(ggRangeParam1) && Integer.parseInt(ggRangeParam1) >= 0
										&& ggRangeParam1 != null){
										if (!StringFunctions.isEmpty(whereClause2.toString())) {
											whereClause2.append("and ");
										}
										if (!StringFunctions.isEmpty(whereClause1.toString())) {
											whereClause1.append("and ");
										}
										if (!StringFunctions.isEmpty(whereClause4.toString())) {
											whereClause4.append("and ");
										}
										
										if (ggRangeParam1.trim().equals("0") && ggRangeOperator1.endsWith("=")) {
											whereClause1.append("(gg is null or ");
											whereClause2.append("(gg is null or ");
											whereClause4.append("(gg is null or ");
										} else {
											whereClause1.append("(");
											whereClause2.append("(");
											whereClause4.append("(");
										}
										
										whereClause1.append("gg" + " " + ggRangeOperator1 + " " + ggRangeParam1 + " ");
										
										whereClause2.append("gg" + " " + ggRangeOperator1 + " " + ggRangeParam1 + " ");
										
										whereClause4.append("gg" + " " + ggRangeOperator1 + " " + ggRangeParam1 + " ");
										
										if (!StringFunctions.isEmpty(ggRangeOperator2) && !StringFunctions.isEmpty(ggRangeOperator3) 
										  && !StringFunctions.isEmpty(ggRangeParam2) && Integer.parseInt(ggRangeParam2) >= 0){
											whereClause1.append(ggRangeOperator2 + " gg " + ggRangeOperator3 + " " + ggRangeParam2);
											
											whereClause2.append(ggRangeOperator2 + " gg " + ggRangeOperator3 + " " + ggRangeParam2);
											
											whereClause4.append(ggRangeOperator2 + " gg " + ggRangeOperator3 + " " + ggRangeParam2);
										}
										
										whereClause1.append(") ");
										
										whereClause2.append(") ");
										
										whereClause4.append(") ");
									} 
								}
							} catch(NumberFormatException ne) {
								// ignore malformed range parameters
							}
							
							/* grant accepted range constraints */
							try {
								// Grants accepted follow the same construction on the ga column.
								if (selectGrantsAccepted.equals("Y")) {
									if (!StringFunctions.isEmpty(gaRangeOperator1) && !StringFunctions.isEmpty(gaRangeParam1) && Integer.parseInt(gaRangeParam1) >= 0
										&& gaRangeParam1 != null){
										if (!StringFunctions.isEmpty(whereClause2.toString())) {
											whereClause2.append("and ");
										}
										if (!StringFunctions.isEmpty(whereClause1.toString())) {
											whereClause1.append("and ");
										}
										if (!StringFunctions.isEmpty(whereClause4.toString())) {
											whereClause4.append("and ");
										}
										
										if (gaRangeParam1.trim().equals("0") && gaRangeOperator1.endsWith("=")) {
											whereClause1.append("(ga is null or ");
											whereClause2.append("(ga is null or ");
											whereClause4.append("(ga is null or ");
										} else {
											whereClause1.append("(");
											whereClause2.append("(");
											whereClause4.append("(");
										}
										
										whereClause1.append("ga" + " " + gaRangeOperator1 + " " + gaRangeParam1 + " ");
										
										whereClause2.append("ga" + " " + gaRangeOperator1 + " " + gaRangeParam1 + " ");
										
										whereClause4.append("ga" + " " + gaRangeOperator1 + " " + gaRangeParam1 + " ");
										
										if (!StringFunctions.isEmpty(gaRangeOperator2) && !StringFunctions.isEmpty(gaRangeOperator3) 
										  && !StringFunctions.isEmpty(gaRangeParam2)  && Integer.parseInt(gaRangeParam2) >= 0){
											whereClause1.append(gaRangeOperator2 + " ga " + gaRangeOperator3 + " " + gaRangeParam2);
											
											whereClause2.append(gaRangeOperator2 + " ga " + gaRangeOperator3 + " " + gaRangeParam2);
											
											whereClause4.append(gaRangeOperator2 + " ga " + gaRangeOperator3 + " " + gaRangeParam2);
										}
										
										whereClause1.append(") ");
										
										whereClause2.append(") ");
										
										whereClause4.append(") ");
									} 
								}
							} catch(NumberFormatException ne) {
								// ignore malformed range parameters
							}
							
							
							/* if admin chooses csname */
							if (selectCsname.equals("Y")) {	
								// Names are escaped and quoted in whereClause and whereClause3.
								// selected_csnames keeps them unquoted and comma-joined for the
								// form.
								Vector allCsName = TotalSignupTracking.getSelectedCsNames(request, session);

								whereClause.append("and u.csname in ( ");
								whereClause3.append("and ui.csname in ( ");
								whereClause4.append("and csname in ( ");
								
								StringBuffer csnames = new StringBuffer();
								
								for (int i = 0; i < allCsName.size(); i++) {
									if (csnames.length() > 0) {
										csnames.append(",");
									}
									
									csnames.append(allCsName.elementAt(i));
									
									if (i < allCsName.size() - 1) {
										whereClause.append("'" + escapeSql(String.valueOf(allCsName.elementAt(i))) + "'" + ",");
										whereClause3.append("'" + escapeSql(String.valueOf(allCsName.elementAt(i))) + "'" + ",");
									} else {
										whereClause.append("'" + escapeSql(String.valueOf(allCsName.elementAt(i))) + "'");
										whereClause3.append("'" + escapeSql(String.valueOf(allCsName.elementAt(i))) + "'");
									}
								}
								
								whereClause.append(") ");
								whereClause3.append(") ");
								session.setSessionString("selected_csnames", csnames.toString());
							}
							
							/* exclude (or only select) placeholder email addresses */
							if (excludeBadEmails.equals("Y")) {
								// BAD_EMAIL is used as a LIKE pattern and NO_EMAIL as an exact
								// match, on both aliases.
								whereClause.append(" and u.email not like '" + BAD_EMAIL + "' and u.email != '" + NO_EMAIL + "' ");
								whereClause3.append(" and ui.email not like '" + BAD_EMAIL + "' and ui.email != '" + NO_EMAIL + "' ");
							} else if (excludeBadEmails.equals("N")) {
								whereClause.append(" and (u.email like '" + BAD_EMAIL + "' or u.email = '" + NO_EMAIL + "') ");
								whereClause3.append(" and (ui.email like '" + BAD_EMAIL + "' or ui.email = '" + NO_EMAIL + "') ");
							}
							
							
							/* if admin chooses to narrow down to only a certain locale */
							if (selectLocale.equals("Y") && !StringFunctions.isEmpty(localeInfo)) {
								// whereClause3 names the locale column without an alias, unlike
								// the u.locale test in whereClause.
								whereClause.append(" and u.locale = '" + escapeSql(localeInfo) + "' ");
								whereClause3.append(" and locale = '" + escapeSql(localeInfo) + "' ");
							}
							
							/* priritia login range constraints */
							try {
								// The login range goes only into whereClause1, because nl exists
								// only in the login join of the info and count queries.
								if (selectPririTiaLogin.equals("Y")) {
									if (!StringFunctions.isEmpty(nlOp1) && !StringFunctions.isEmpty(nlParam1) && Integer.parseInt(nlParam1) >= 0
										&& nlParam1 != null){
										if (!StringFunctions.isEmpty(whereClause1.toString())) {
											whereClause1.append("and ");
										}
										
										if (nlParam1.trim().equals("0") && nlOp1.endsWith("=")) {
											whereClause1.append("(nl is null or ");
										} else {
											whereClause1.append("(");
										}
										
										whereClause1.append("nl" + " " + nlOp1 + " " + nlParam1 + " ");
										
										if (!StringFunctions.isEmpty(nlOp2) && !StringFunctions.isEmpty(nlOp3) 
										  && !StringFunctions.isEmpty(nlParam2)  && Integer.parseInt(nlParam2) >= 0){
											whereClause1.append(nlOp2 + " nl " + nlOp3 + " " + nlParam2);
										}
										
										whereClause1.append(") ");
									}
								}
							} catch(NumberFormatException ne) {
								// ignore malformed range parameters
							}
							
							/* if admin chooses activity level constraints */
							StringBuffer activityLevelsWhereClause = constructConnectionWhereClause(activityLevelsAll, activityLevelsKb0To50, activityLevelsKb51To100, activityLevelsKb101To500, activityLevelsKb501To1000, activityLevelsKb1001To5000, activityLevelsKb5001To10000, activityLevelsKb10000Plus, session);

							System.out.println("***connectionCategoriesWhereClause: " + activityLevelsWhereClause);
							
							// These are keys into UserSearchResults.orderByOptions. The execute
							// methods append the text found there to their SQL and store the key
							// under ORDER_BY.
							String orderByUseritemid = "useritemid";
							String orderBySubscriptionDate = "subscriptiondate";
							// Used only by the connection query, where kb sums are aggregated per
							// username both inside cfq and in the outer select.
							String groupByUsername = " group by u.username ";
							String orderByKbtf = "kbtf";
							String orderByDownloadTimestamp = "dtimestamp";
							String orderByRequestTimestamp = "qtimestamp";

							// append changes massMailWhereClause itself, so the stored text is the
							// literal signup range followed directly by whereClause3.
							session.setSessionString(MASS_MAIL_WHERE_CLAUSE, massMailWhereClause.append(whereClause3).toString());
							session.setSessionString(MASS_MAIL_WHERE_CLAUSE2, whereClause4.toString());					

							System.out.println("***Mass Mail where clause: " + massMailWhereClause.toString() + whereClause3.toString());

							/* construct the count query */
							StringBuffer countSql = countSqlBase1.append(sqlSelectHead).append(sqlSelectHeadCounts).append(sqlFromSubquery).append(countSql0).append(countSqlStart).append(whereClause)
								.append(countSql1).append(countSqlWhere1).append(whereClause).append(countSql2).append(countSqlStart).append(whereClause).append(countSql3)
								.append(countSql4).append(countSqlStart).append(whereClause).append(countSql5).append(countSql6).append(countSqlStart).append(whereClause).append(countSql7)
								.append(countSql8).append(countSqlStart).append(whereClause).append(countSql9);
							// The count query is assembled first because sqlSelect1 below appends
							// onto sqlSelectHead itself. StringBuffer.append(StringBuffer) copied
							// the head's text into countSql, so that later growth does not reach
							// it. countSql carries six date groups, matching the six rounds
							// executeCountQueries binds.
							if (!StringFunctions.isEmpty(whereClause1.toString())) {
								countSql.append("where ").append(whereClause1);
							}
							
							// Closes the wrapper and sorts by signupdate. executeCountQueries
							// relies on that order to assign signups to periods in one pass.
							countSql.append(") main4 order by signupdate");
							
							System.out.println("***countSql: " + countSql);
							
							/* construct query that returns all users between start date and end date */
							StringBuffer sqlSelect1 = sqlSelectHead.append(sqlSelectHeadCounts).append(sqlFromSubquery).append(countSql0).append(countSqlStart).append(whereClause)
								.append(countSql1).append(countSqlWhere1).append(whereClause).append(countSql2).append(countSqlStart).append(whereClause).append(countSql3)
								.append(countSql4).append(countSqlStart).append(whereClause).append(countSql5).append(countSql6).append(countSqlStart).append(whereClause).append(countSql7);
							
							// Only Info and Dates actions add the login join, for the first or the
							// second range, and either join brings the sixth date group.
							// sqlSelect1 is run only for those two endings.
							if (action.endsWith("Info"))
								sqlSelect1.append(countSql8).append(countSqlStart).append(whereClause).append(countSql9);
							else if (action.endsWith("Dates"))
								sqlSelect1.append(countSql10).append(countSqlStart).append(whereClause).append(countSql11);
							
							if (!StringFunctions.isEmpty(whereClause1.toString())) {
								sqlSelect1.append("where ").append(whereClause1);
							}
								
							// Records whether sqlSelect1 already ends in a where clause.
							// executeInfoQuery uses this to choose between "where" and "and" when
							// it appends the excluded uids.
							session.setSessionBoolean("infoWhereClause2Empty", StringFunctions.isEmpty(whereClause1.toString()));
							
							/* construct query that returns all subscriptions between start date and end date */
							StringBuffer subscriptionSql0 = subscriptionSelectHead.append(subCountSql1).append(subCountSql0).append(whereClause).append(subCountSql2).append(countSqlDateRange).append(whereClause).append(subCountSql3).append(subCountSql0).append(whereClause).append(subCountSql4).append(subCountSql5).append(subCountSql0).append(whereClause).append(subCountSql6).append(subCountSql7).append(subCountSql0).append(whereClause).append(subCountSql8);
							
							// The subscription query filters computed columns through
							// whereClause2, the same clause the navigation queries use.
							if (!StringFunctions.isEmpty(whereClause2.toString())) {
								subscriptionSql0.append("where ").append(whereClause2);
							}
							
							/* construct the connection activity query */
							StringBuffer activityQuery = activityQuerySelect.append("left join (").append(activityQueryFrom).append(activityQueryWhere);
							
							// activityQueryWhere is appended twice, inside cfq and again for the
							// outer aggregate, so its four date parameters and the alliance
							// parameters each appear twice. That matches the two binding passes in
							// executeConnectionQuery.
							if (Integer.parseInt(activityFilterLevel) > 0) {
								activityQuery.append(activityQueryWhere1);
							}
							
							activityQuery.append(whereClause).append(groupByUsername)
								.append(") cfq on u.useritemid=cfq.uid and r.useritemid=cfq.uid and p.canid=cfq.canid and u.canid=cfq.canid ")
								.append(activityQueryWhere).append(whereClause).append(groupByUsername);
							
							// The levels clause closes the wrapper's parenthesis, so the head is
							// prepended only when that clause exists.
							if (!StringFunctions.isEmpty(activityLevelsWhereClause.toString())) {
								activityQuery = activityQuerySelectHead.append(activityQuery).append(activityLevelsWhereClause);
							}
							
							/* construct the navigation queries */
							StringBuffer navigationQuery;
							StringBuffer distinctNavigationQuery;
							String navigationOrderBy;
							
							// CLICKED_DOWNLOAD selects the download-log query and orders by
							// download timestamp. Any other navigation_activity value is bound as
							// the request type in the request-log query.
							if (navigationActivity.equals("CLICKED_DOWNLOAD")) {
								navigationQuery = downloadQuerySelectHead.append(downloadQueryFrom3).append(downloadQueryFrom).append(whereClause).append(downloadQueryFrom4)
									.append(downloadQueryWhere).append(whereClause).append(downloadQueryFrom5).append(downloadQueryFrom).append(whereClause)
									.append(downloadQueryFrom6).append(downloadQueryFrom7).append(downloadQueryFrom).append(whereClause).append(downloadQueryFrom8)
									.append(downloadQueryFrom9).append(downloadQueryFrom).append(whereClause).append(downloadQueryFrom10);
								if (!StringFunctions.isEmpty(whereClause2.toString())) {
									navigationQuery.append("where ").append(whereClause2);
								}
								
								// The distinct variant shares every join fragment with the plain
								// query and differs only in its head and the group by after the
								// main where.
								distinctNavigationQuery = downloadQuerySelectHead1.append(downloadQueryFrom3).append(downloadQueryFrom).append(whereClause).append(downloadQueryFrom4)
									.append(downloadQueryWhere).append(whereClause).append(downloadQueryWhere1).append(downloadQueryFrom5).append(downloadQueryFrom)
									.append(whereClause).append(downloadQueryFrom6).append(downloadQueryFrom7).append(downloadQueryFrom).append(whereClause)
									.append(downloadQueryFrom8).append(downloadQueryFrom9).append(downloadQueryFrom).append(whereClause).append(downloadQueryFrom10);
								if (!StringFunctions.isEmpty(whereClause2.toString())) {
									distinctNavigationQuery.append("where ").append(whereClause2);
								}
								
								navigationOrderBy = orderByDownloadTimestamp;
							} else {
								navigationQuery = requestQuerySelectHead.append(requestQueryFrom3).append(requestQueryFrom).append(whereClause).append(requestQueryFrom4)
									.append(requestQueryWhere).append(whereClause).append(requestQueryFrom5).append(requestQueryFrom).append(whereClause)
									.append(requestQueryFrom6).append(requestQueryFrom7).append(requestQueryFrom).append(whereClause).append(requestQueryFrom8)
									.append(requestQueryFrom9).append(requestQueryFrom).append(whereClause).append(requestQueryFrom10);
								if (!StringFunctions.isEmpty(whereClause2.toString())) {
									navigationQuery.append("where ").append(whereClause2);
								}
								
								distinctNavigationQuery = requestQuerySelectHead1.append(requestQueryFrom3).append(requestQueryFrom).append(whereClause).append(requestQueryFrom4)
									.append(requestQueryWhere).append(whereClause).append(requestQueryWhere1).append(requestQueryFrom5).append(requestQueryFrom)
									.append(whereClause).append(requestQueryFrom6).append(requestQueryFrom7).append(requestQueryFrom).append(whereClause)
									.append(requestQueryFrom8).append(requestQueryFrom9).append(requestQueryFrom).append(whereClause).append(requestQueryFrom10);
								if (!StringFunctions.isEmpty(whereClause2.toString())) {
									distinctNavigationQuery.append("where ").append(whereClause2);
								}
								
								navigationOrderBy = orderByRequestTimestamp;
							}
							
							/* construct the email verification query */
							String verificationSql = distributionSearchSelect.append(countSqlWhere1).append(whereClause).toString();
							
							// On success the connection is closed after the chosen report runs.
							// Any failure is caught below, where the connection is closed and
							// nothing else is recorded.
							Connection connection = null;
							
							try {
								connection = ConnectionPools.getConnectionSlave();
								
								// Info, Counts and Dates go to the count branch; every other
								// action runs exactly one report here.
								if (!action.endsWith("Info") && !action.endsWith("Counts") && !action.endsWith("Dates")) {
									// Period is tested before Link, so an action whose label ends
									// with Period goes to the subscription report even if it
									// mentions a link.
									if (action.endsWith("Period")) {
										session.setSessionString(START_TIME, startDateString);
										session.setSessionString(END_TIME, endDateString);
										session.setSessionString(SUBSCRIPTION_QUERY, subscriptionSql0.toString());
										session.setSessionBoolean(DISPLAY_SUBSCRIPTION, true);
										executeSubscriptionQuery(subscriptionSql0.toString(), startDateString, endDateString,
												session.getSessionBoolean(SELECT_ALLIANCES, false), selectedAlliances, orderBySubscriptionDate,
												session, request, connection);
									} else {
										// The non-subscription reports store the first range as
										// longs, whereas the subscription branch stores the
										// display strings.
										session.setSessionLong(START_TIME, startDateLong);
										session.setSessionLong(END_TIME, endDateLong);
										
										if (action.endsWith("Activities")) {
											session.setSessionString(START_TIME2, startDate1);
											session.setSessionString(END_TIME2, endDate1);
											session.setSessionBoolean(DISPLAY_ACTIVITIES, true);
											session.setSessionObject(CONNECTION_QUERY, activityQuery.toString());
											
											// The order must match the
											// UserSearchResults.ACTIVITY_LEVELS indices used in
											// executeConnectionQuery's switch.
											String[] activityLevels = {activityLevelsKb0To50, activityLevelsKb51To100, activityLevelsKb101To500,
													activityLevelsKb501To1000, activityLevelsKb1001To5000, activityLevelsKb5001To10000,
													activityLevelsKb10000Plus};
											
											executeConnectionQuery(activityQuery.toString(), startDateLong, endDateLong, startDate1, endDate1,
													session.getSessionBoolean(SELECT_ALLIANCES, false), selectedAlliances, activityLevels,
													orderByKbtf, session, request, connection);
										} else if (action.endsWith("Link")) {
											// The verification report binds only the signup range
											// and alliances, so the second range plays no part
											// here.
											session.setSessionLong(START_TIME, startDateLong);
											session.setSessionLong(END_TIME, endDateLong);
											session.setSessionBoolean(DISPLAY_VERIFICATION_LINK, true);
											session.setSessionObject(VERIFICATION_QUERY, verificationSql);
											executeVerificationQuery(verificationSql, startDateLong, endDateLong,
													session.getSessionBoolean(SELECT_ALLIANCES, false), selectedAlliances, orderByUseritemid,
													session, request, connection);
										} else {
											// Any remaining action is treated as navigation
											// tracking and uses the query chosen by
											// navigation_activity.
											session.setSessionString(START_TIME2, startDate1);
											session.setSessionString(END_TIME2, endDate1);
											session.setSessionBoolean(DISPLAY_SITE_TRACKING, true);
											session.setSessionObject(NAVIGATION_QUERY, navigationQuery.toString());
											session.setSessionObject(DISTINCT_NAVIGATION_QUERY, distinctNavigationQuery.toString());
											
											boolean displayDistinctUsers = distinctUsers.equals("Y");
											session.setSessionBoolean(DISPLAY_DISTINCT_USERS, displayDistinctUsers);
											
											executeNavigationQuery(navigationQuery.toString(), distinctNavigationQuery.toString(), startDateLong,
													endDateLong, startDate1, endDate1, session.getSessionBoolean(SELECT_ALLIANCES, false),
													selectedAlliances, navigationOrderBy, displayDistinctUsers, navigationActivity, session,
													request, connection);
										}
									}
								} else {
									// Count, Info and Dates actions all run the count query first,
									// so their result pages get DATES and TOTAL_SIGNUPS; Info and
									// Dates then also run the user listing.
									session.setSessionLong(START_TIME, startDateLong);
									session.setSessionLong(END_TIME, endDateLong);
									session.setSessionString(COUNT_QUERY, countSql.toString());
									session.setSessionLong(DURATION, duration);
									
									executeCountQueries(countSql.toString(), startDateLong, endDateLong, duration,
											session.getSessionBoolean(SELECT_ALLIANCES, false), session, request, connection, selectedAlliances);
									
									// True only for actions ending in Counts; those show the
									// period counts without a user list.
									if (!action.endsWith("Info") && !action.endsWith("Dates")) {
										session.setSessionBoolean(DISPLAY_COUNTS, true);
									} else {
										session.setSessionBoolean(DISPLAY_INFO, true);
										session.setSessionObject(INFO_QUERY, sqlSelect1.toString());
										System.out.println("user info sql: " + session.getSessionObject(INFO_QUERY));
										executeInfoQuery(sqlSelect1.toString(), startDateLong, endDateLong,
												session.getSessionBoolean(SELECT_ALLIANCES, false),
												StringFunctions.isEmpty(whereClause1.toString()), selectedAlliances, orderByUseritemid,
												session, request, connection);
									}
								}
								
								// Reached only when every query succeeded; a failure skips to the
								// catch, which closes the connection itself.
								ConnectionPools.closeConnection(connection);
							} catch(Throwable e) {
								// The failure is only printed. No error code is set, so the common
								// tail still forwards to the results servlet.
								System.out.println("Oops, queries to get user counts and user info didn't go well!!! ");
								ConnectionPools.closeConnectionAndCatchExceptions(connection);
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		/* single criterion search */
		else if (!StringFunctions.isEmpty(singleCriteria) && singleCriteria.equals("Y")) {
			// Single-criterion mode. It builds one literal match clause for the chosen field, with
			// no ? parameters, except for the order-number lookup, which is bound.
			session.setSessionString(SINGLE_CRITERIA, "Y");
			
			// search_by names the field. Only the search_* box for that field is used; the others
			// are read but ignored.
			String searchBy = RequestParams.getParameterString("search_by", "", request);
			String searchUseritemid = RequestParams.getParameterString("search_useritemid", "", request);
			String searchUsername = RequestParams.getParameterString("search_username", "", request);
			String searchEmail = RequestParams.getParameterString("search_email", "", request);
			String searchFirstname = RequestParams.getParameterString("search_firstname", "", request);
			String searchLastname = RequestParams.getParameterString("search_lastname", "", request);
			String searchReferral = RequestParams.getParameterString("search_referral", "", request);
			String searchCsname = RequestParams.getParameterString("search_csname", "", request);
			String searchOrderNumber = RequestParams.getParameterString("search_ordernumber", "", request);
			String includeTestAccounts = RequestParams.getParameterString("include_test_accounts", "", request);
			
			// A missing search_by stops here with NO_CRITERIA_ERROR, and no query is run.
			if (StringFunctions.isEmpty(searchBy)) {
				error2 = NO_CRITERIA_ERROR;
			} else {
				// Joins u and r for the verification query, which has no where part of its own in
				// this mode.
				StringBuffer singleWhereClause = new StringBuffer("where u.useritemid=r.useritemid ");
				StringBuffer criteriaClause = new StringBuffer();
				String orderNumberSql = null;
				boolean searchByOrderNumber = false;
				StringBuffer massMailClause = new StringBuffer();
				StringBuffer massMailClause2 = new StringBuffer();
				
				// This test stands apart from the else-if chain below. Because search_by holds one
				// value, at most one of them matches.
				if (searchBy.equals(USERITEMID)) {
					if (StringFunctions.isEmpty(searchUseritemid)) {
						error2 = USERITEMID_EMPTY;
					} else if (invalidUseritemID(searchUseritemid)) {
						error2 = INVALID_USERITEMID;
					} else {
						// Written unquoted. Only a value that parses as an int and has a username
						// reaches this line.
						criteriaClause.append(" (u.useritemid=" + searchUseritemid + ") ");
						massMailClause.append("(ui.useritemid=" + searchUseritemid + ") ");
					}
				}
				
				if (searchBy.equals(USERNAME)) {
					if (StringFunctions.isEmpty(searchUsername)) {
						error2 = USERNAME_EMPTY;
					} else {
						// utf8_general_ci makes the comparison case-insensitive. The four tests
						// cover exact, prefix, suffix and substring matches, so the term ann
						// matches Ann, Anne, Joann and Joanna. The same shape is repeated for
						// email, names and csname.
						String term = escapeSql(searchUsername);
						criteriaClause.append(" (u.username COLLATE utf8_general_ci = '" + term
							+ "' or u.username COLLATE utf8_general_ci like '" + term
							+ "%' or u.username COLLATE utf8_general_ci like '%" + term
							+ "' or u.username COLLATE utf8_general_ci like '%" + term + "%') ");
						massMailClause.append("(ui.username COLLATE utf8_general_ci = '" + term
							+ "' or ui.username COLLATE utf8_general_ci like '" + term
							+ "%' or ui.username COLLATE utf8_general_ci like '%" + term
							+ "' or ui.username COLLATE utf8_general_ci like '%" + term + "%') ");
					}
				} else if (searchBy.equals(EMAIL)) {
					if (StringFunctions.isEmpty(searchEmail)) {
						error2 = EMAIL_EMPTY;
					} else {
						String term = escapeSql(searchEmail);
						criteriaClause.append(" (u.email COLLATE utf8_general_ci = '" + term
							+ "' or u.email COLLATE utf8_general_ci like '" + term
							+ "%' or u.email COLLATE utf8_general_ci like '%" + term
							+ "' or u.email COLLATE utf8_general_ci like '%" + term + "%') ");
						massMailClause.append("(ui.email COLLATE utf8_general_ci = '" + term
							+ "' or ui.email COLLATE utf8_general_ci like '" + term
							+ "%' or ui.email COLLATE utf8_general_ci like '%" + term
							+ "' or ui.email COLLATE utf8_general_ci like '%" + term + "%') ");
					}
				} else if (searchBy.equals(FIRSTNAME)) {
					if (StringFunctions.isEmpty(searchFirstname)) {
						error2 = FIRSTNAME_EMPTY;
					} else {
						String term = escapeSql(searchFirstname);
						criteriaClause.append(" (u.firstname COLLATE utf8_general_ci = '" + term
							+ "' or u.firstname COLLATE utf8_general_ci like '" + term
							+ "%' or u.firstname COLLATE utf8_general_ci like '%" + term
							+ "' or u.firstname COLLATE utf8_general_ci like '%" + term + "%' ) ");
						massMailClause.append("(ui.firstname COLLATE utf8_general_ci = '" + term
							+ "' or firstname COLLATE utf8_general_ci like '" + term
							+ "%' or firstname COLLATE utf8_general_ci like '%" + term
							+ "' or firstname COLLATE utf8_general_ci like '%" + term + "%' ) ");
					}
				} else if (searchBy.equals(LASTNAME)) {
					if (StringFunctions.isEmpty(searchLastname)) {
						error2 = LASTNAME_EMPTY;
					} else {
						String term = escapeSql(searchLastname);
						criteriaClause.append(" (u.lastname COLLATE utf8_general_ci = '" + term
							+ "' or u.lastname COLLATE utf8_general_ci like '" + term
							+ "%' or u.lastname COLLATE utf8_general_ci like '%" + term
							+ "' or u.lastname COLLATE utf8_general_ci like '%" + term + "%') ");
						massMailClause.append("(ui.lastname COLLATE utf8_general_ci = '" + term
							+ "' or ui.lastname COLLATE utf8_general_ci like '" + term
							+ "%' or ui.lastname COLLATE utf8_general_ci like '%" + term
							+ "' or ui.lastname COLLATE utf8_general_ci like '%" + term + "%') ");
					}
				} else if (searchBy.equals(REFERRAL)) {
					System.out.println("***searchReferral: " + searchReferral);
					
					if (StringFunctions.isEmpty(searchReferral)) {
						error2 = USERITEMID_EMPTY;
					} else if (invalidUseritemID(searchReferral)) {
						error2 = INVALID_USERITEMID;
					} else {
						// The referral value gets the same numeric and existing-user check as a
						// useritemid search and is written unquoted.
						criteriaClause.append(" r.referral= " + searchReferral + " ");
						massMailClause.append("uri.referral=" + searchReferral + " ");
					}
				} else if (searchBy.equals(CSNAME)) {
					if (StringFunctions.isEmpty(searchCsname)) {
						error2 = CSNAME_EMPTY;
					} else {
						String term = escapeSql(searchCsname);
						criteriaClause.append(" (u.csname COLLATE utf8_general_ci = '" + term
							+ "' or u.csname COLLATE utf8_general_ci like '" + term
							+ "%' or u.csname COLLATE utf8_general_ci like upper('%" + term
							+ "') or u.csname COLLATE utf8_general_ci like '%" + term + "%' ) ");
						massMailClause.append("(ui.csname COLLATE utf8_general_ci = '" + term
							+ "' or ui.csname COLLATE utf8_general_ci like '" + term
							+ "%' or ui.csname COLLATE utf8_general_ci like '%" + term
							+ "' or ui.csname COLLATE utf8_general_ci like '%" + term + "%' ) ");
					}
				} else if (searchBy.equals(ORDERNUMBER)) {
					if (StringFunctions.isEmpty(searchOrderNumber)) {
						error2 = ORDERNUMBER_EMPTY;
					} else {
						// The order number is the only search value bound through a ?. The
						// statement runs later, once the connection is open.
						orderNumberSql = "select u.useritemid from useritem u, usersubscriptioninfo s, transactioninfo t where u.useritemid=s.useritemid and s.subscriptionid=t.subscriptionid and t.rpref COLLATE utf8_general_ci = ?";
						searchByOrderNumber = true;
					}
				}
				
				System.out.println("***includeTestAccounts: " + includeTestAccounts);
				
				if (error2 == 0) {
					// The connector is added only when a criterion was written. For an
					// order-number search the clause is still empty here, so it starts with the
					// status test, and the looked-up id is appended later with its own "and ".
					if (!StringFunctions.isEmpty(criteriaClause.toString()) && !includeTestAccounts.equals("Y")) {
						criteriaClause.append("and ");
						massMailClause.append("and ");
					}
					
					if (!includeTestAccounts.equals("Y")) {
						criteriaClause.append(" u.status & 1024 = 0 ");
						massMailClause.append(" ui.status & 1024 = 0 ");
					}
					
					// MASS_MAIL_WHERE_CLAUSE2 is set to an empty string, which overwrites any
					// value a previous bulk search left in the session.
					session.setSessionString(MASS_MAIL_WHERE_CLAUSE, massMailClause.toString());
					session.setSessionString(MASS_MAIL_WHERE_CLAUSE2, massMailClause2.toString());
					
					System.out.println("***Mass Mail where clause1: " + massMailClause + " mgr.getSessionString(MASS_MAIL_WHERE_CLAUSE): "
						+ session.getSessionString(MASS_MAIL_WHERE_CLAUSE, ""));
					
					/* current date/time fields (year, month, day, hour, minute) */
					long now = System.currentTimeMillis();
					// The field numbers are passed as shown. The month gets +1, which mirrors the
					// -1 applied to form months before getTimeInMilliSeconds in bulk mode.
					int year = SimpleDateFunctions.getField(now, "PST", 1);
					int month = SimpleDateFunctions.getField(now, "PST", 2) + 1;
					int day = SimpleDateFunctions.getField(now, "PST", 5);
					int hour = SimpleDateFunctions.getField(now, "PST", 11);
					int minute = SimpleDateFunctions.getField(now, "PST", 12);
					
					Connection connection = null;
					PreparedStatement ps = null;
					ResultSet rs = null;
					
					try {
						connection = ConnectionPools.getConnectionSlave();
						
						// Resolves the order number to a useritemid before any report query is
						// built; without a match the report is skipped.
						if (searchByOrderNumber) {
							ps = connection.prepareStatement(orderNumberSql);
							ps.setString(1, searchOrderNumber);
							rs = ps.executeQuery();
							
							// Only the first matching row is used. Its id is appended as a literal
							// to both clauses, and the mass-mail session value is rewritten to
							// include it.
							if (rs != null && rs.next()) {
								String uid = String.valueOf(rs.getInt(1));
								criteriaClause.append("and (u.useritemid=" + uid + ") ");
								massMailClause.append((massMailClause.length() > 0 ? "and " : "") + "(ui.useritemid=" + uid + ") ");
								session.setSessionString(MASS_MAIL_WHERE_CLAUSE, massMailClause.toString());
							} else {
								error2 = ORDERNUMBER_DOES_NOT_EXIST;
							}
						}
						
						if (error2 == 0) {
							// Counts login-type requests up to the current PST minute, with no
							// lower bound, written as a literal, so this join adds no parameters.
							StringBuffer loginSql = new StringBuffer(") main4 left join (select ur.useritemid, count(*) as nl, min(ur.timestamp) as fl, max(ur.timestamp) as ll from userrequest ur, useritem u, userreferralinfo r where u.useritemid=r.useritemid and u.useritemid=ur.useritemid and ur.timestamp <= '"
								+ year + "-" + month + "-" + day + " " + hour + ":" + minute + ":00' and ur.requesttype='PRIRITIA_LOGIN' ");
							StringBuffer loginSql1 = new StringBuffer(" group by ur.useritemid ) mlogin on mlogin.useritemid=uid ");
							StringBuffer where = new StringBuffer("where ");
							
							// criteriaClause is pasted into every layer, so each aggregate covers
							// only the matched users. It contains no ? parameters, which is why
							// the five-argument executeInfoQuery binds nothing. After countSql1 it
							// follows a bare "where " because the innermost layer has no other
							// where in this mode.
							StringBuffer infoSql = sqlSelectHead.append(sqlSelectHeadCounts).append(sqlFromSubquery).append(countSql0)
								.append(" and ").append(criteriaClause).append(countSql1).append(where)
								.append(criteriaClause).append(countSql2).append(" and ").append(criteriaClause)
								.append(countSql3).append(countSql4).append(" and ").append(criteriaClause)
								.append(countSql5).append(countSql6).append(" and ").append(criteriaClause)
								.append(countSql7).append(loginSql).append(" and ").append(criteriaClause)
								.append(loginSql1);
							// distributionSearchSelect gets singleWhereClause plus the criteria,
							// so the verification query also carries no parameters.
							String verificationSql = distributionSearchSelect.append(singleWhereClause).append(" and ").append(criteriaClause).toString();
							String orderBy = "useritemid";
							
							session.setSessionString(INFO_QUERY, infoSql.toString());
							session.setSessionString(VERIFICATION_QUERY, verificationSql);
							
							// Info actions list users; every other action in this mode produces
							// the verification-link report.
							if (action.endsWith("Info")) {
								session.setSessionBoolean(DISPLAY_INFO, true);
								executeInfoQuery(infoSql.toString(), orderBy, session, request, connection);
							} else {
								session.setSessionBoolean(DISPLAY_VERIFICATION_LINK, true);
								executeVerificationQuery(verificationSql, orderBy, session, request, connection);
							}
						}
						
						// Closes the order-number statement and result set together with the
						// connection. For other searches rs and ps are still null here.
						ConnectionPools.closeAndCatch(rs, ps, connection);
					} catch(Throwable e) {
						System.out.println("***Oops, single criterion query didn't go well!");
						e.printStackTrace();
						ConnectionPools.closeConnectionAndCatchExceptions(connection);
					}
				}
			}
		}
		
		System.out.println("***error: " + error + " error1: " + error1 + " error2: " + error2);
		
		RequestDispatcher rd;
		
		// Any non-zero code sends the user back to the form page; otherwise the results servlet
		// renders whatever attributes and session data the chosen branch produced.
		if (error == 0 && error1 == 0 && error2 == 0 && error3 == 0) {
			System.out.println("***send to result screen***");
			rd = getServletContext().getRequestDispatcher("/servlet/lorlelin.marketingSystem.servlets.UserSearchResults");
		} else {
			System.out.println("***send to error screen***");
			// All four codes are passed separately, so the form can mark each section on its own.
			rd = getServletContext().getRequestDispatcher("/servlet/lorlelin.webTop.server.backend.TotalSignupTracking?error=" + error
				+ "&error1=" + error1 + "&error2=" + error2 + "&error3=" + error3);
		}
		
		try {
			rd.forward(request, response);
		} catch(ServletException e) {
			e.printStackTrace();
		}
	}
	
	/* escape a value placed inside a quoted SQL literal */
	private static String escapeSql(String value)
	{
		// Doubles backslashes, then single quotes, for values written inside quoted SQL literals.
		// Example: O'Brien becomes O''Brien and a\b becomes a\\b.
		return value.replace("\\", "\\\\").replace("'", "''");
	}
	
	/* return the operator if it is an SQL comparison operator, otherwise an empty string */
	private static String comparisonOperator(String op)
	{
		// A null or unknown operator becomes an empty string, which the range builders treat as
		// "not given".
		if (op == null)
			return "";
		String value = op.trim();
		// The trimmed form is returned, so " >= " comes back as ">=". Only these seven exact
		// spellings pass.
		if (value.equals("<") || value.equals("<=") || value.equals("=") || value.equals(">=")
				|| value.equals(">") || value.equals("!=") || value.equals("<>"))
			return value;
		return "";
	}
	
	/* return the operator if it is an SQL logical operator, otherwise an empty string */
	private static String logicalOperator(String op)
	{
		if (op == null)
			return "";
		String value = op.trim();
		// The comparison ignores case but returns the caller's spelling, so "OR" stays "OR".
		if (value.equalsIgnoreCase("and") || value.equalsIgnoreCase("or"))
			return value;
		return "";
	}
	
	/* build the where clause restricting users to the selected connection activity levels */
	private StringBuffer constructConnectionWhereClause(String all, String kb0To50, String kb51To100, String kb101To500,
			String kb501To1000, String kb1001To5000, String kb5001To10000, String kb10000Plus, SessionManager session)
	{
		// head and tail stay null when all levels are selected. The clause is then empty, and the
		// wrap below never touches them.
		StringBuffer whereClause = new StringBuffer("");
		StringBuffer head = null;
		StringBuffer tail = null;
		
		// Example: with the 0–50 and 101–500 boxes checked, the result is " ) main where ( (kbt <
		// 50) or (kbt > 100 and kbt <= 500) ) ". The leading " ) main" closes the wrapper that
		// activityQuerySelectHead opened.
		if (!all.equals("Y")) {
			head = new StringBuffer(" ) main where (");
			tail = new StringBuffer(" ) ");
			
			if (kb0To50.equals("Y"))
				whereClause.append(" (kbt < 50) or");
			if (kb51To100.equals("Y"))
				whereClause.append(" (kbt > 50 and kbt <= 100) or");
			if (kb101To500.equals("Y"))
				whereClause.append(" (kbt > 100 and kbt <= 500) or");
			if (kb501To1000.equals("Y"))
				whereClause.append(" (kbt > 500 and kbt <= 1000) or");
			if (kb1001To5000.equals("Y"))
				whereClause.append(" (kbt > 1000 and kbt <= 5000) or");
			if (kb5001To10000.equals("Y"))
				whereClause.append(" (kbt > 5000 and kbt <= 10000) or");
			if (kb10000Plus.equals("Y"))
				whereClause.append(" (kbt > 10000)");
		}
		
		// Stores the same flags under a second set of keys, in addition to the kb… keys doGet
		// saved earlier.
		session.setSessionString("0_50kb", kb0To50);
		session.setSessionString("51_100kb", kb51To100);
		session.setSessionString("101_500kb", kb101To500);
		session.setSessionString("501_1000kb", kb501To1000);
		session.setSessionString("1001_5000kb", kb1001To5000);
		session.setSessionString("5001_10000kb", kb5001To10000);
		session.setSessionString("10000+kb", kb10000Plus);
		
		// Removes the dangling "or" left when the 10000+ box, the only term without one, is not
		// checked.
		if (whereClause.toString().endsWith("or")) {
			whereClause = whereClause.delete(whereClause.length() - 2, whereClause.length());
		}
		
		// Returns an empty buffer when nothing is selected, and then doGet leaves the connection
		// query unwrapped.
		if (!StringFunctions.isEmpty(whereClause.toString())) {
			whereClause = head.append(whereClause).append(tail);
		}
		
		return whereClause;
	}
	
	/* list the date fields that are not valid numbers */
	public static StringBuffer populateDateErrors(String startMonth, String startDay, String startYear, String startHour,
			String startMin, String endMonth, String endDay, String endYear, String endHour, String endMin)
	{
		// Builds text such as "start month, end day, ", with a trailing comma and space, for the
		// form's error message.
		StringBuffer errors = new StringBuffer();
		
		if (DataFormatCheck.checkInvalidEntry("NUMBER", startMonth))
			errors.append("start month, ");
		if (DataFormatCheck.checkInvalidEntry("NUMBER", startDay))
			errors.append("start day, ");
		if (DataFormatCheck.checkInvalidEntry("NUMBER", startYear))
			errors.append("start year, ");
		// Hour and minute are checked only when non-empty, because blank values mean 0 elsewhere.
		if (!StringFunctions.isEmpty(startHour) && DataFormatCheck.checkInvalidEntry("NUMBER", startHour))
			errors.append("start hour, ");
		if (!StringFunctions.isEmpty(startMin) && DataFormatCheck.checkInvalidEntry("NUMBER", startMin))
			errors.append("start minute, ");
		if (DataFormatCheck.checkInvalidEntry("NUMBER", endMonth))
			errors.append("end month, ");
		if (DataFormatCheck.checkInvalidEntry("NUMBER", endDay))
			errors.append("end day, ");
		if (DataFormatCheck.checkInvalidEntry("NUMBER", endYear))
			errors.append("end year, ");
		if (!StringFunctions.isEmpty(endHour) && DataFormatCheck.checkInvalidEntry("NUMBER", endHour))
			errors.append("end hour, ");
		if (!StringFunctions.isEmpty(endMin) && DataFormatCheck.checkInvalidEntry("NUMBER", endMin))
			errors.append("end minute, ");
		
		return errors;
	}
	
	/* count the signups per period between the start and end time */
	public static void executeCountQueries(String sql, long startTime, long endTime, long duration, boolean selectAlliances,
			SessionManager session, HttpServletRequest request, Connection connection, Vector alliances) throws SQLException
	{
		// With "EXP" the query is skipped, and DATES and TOTAL_SIGNUPS are set to empty lists.
		String allBillingStatuses = session.getSessionString("all_billing_statuses", "");
		Vector dates = new Vector();
		Vector dateLongs = new Vector();
		Vector totalSignups = new Vector();
		
		if (!allBillingStatuses.equals("EXP")) {
			// Builds one entry per period start, and the last entry is clipped to endTime.
			// Example: a 10-day range with a 7-day duration gives offsets 0, 7 and 10 days. When
			// start equals end, both entries hold the same instant.
			int pass = 0;
			long date = startTime;
			
			/* one entry per period; the last period is clipped to the end time */
			while (date <= endTime && pass < 2) {
				dates.add(SimpleDateFunctions.getFormattedDate("MM/dd/yy", "PST", date));
				dateLongs.add(new Long(date));
				totalSignups.add(String.valueOf(0));
				date += duration;
				
				if (date >= endTime && pass == 0) {
					date = endTime;
					pass++;
				}
			}
			
			// The SQL was assembled in doGet with six date groups; this method binds them and does
			// not change the text.
			PreparedStatement ps = connection.prepareStatement(sql);
			int index = 0;
			
			// Six groups, each made of start, end and then every selected alliance. With two
			// alliances that is 24 parameters, and group k starts at index 4k+1.
			for (int k = 0; k < 6; k++) {
				System.out.println("***k: " + k + " j: " + index);
				index++;
				ps.setLong(index, startTime);
				index++;
				ps.setLong(index, endTime);
				
				if (selectAlliances) {
					for (int i = 0; i < alliances.size(); i++) {
						index++;
						ps.setString(index, (String) alliances.elementAt(i));
						System.out.println("***alliance: " + (String) alliances.elementAt(i));
					}
				}
			}
			
			System.out.println("***countSql: " + ps.toString() + "***selectAlliances: " + selectAlliances);
			JVMMemoryLogger.logMemoryStats("Before Executing Count Queries");
			
			try {
				System.out.println("***execute count query***");
				ResultSet rs = ps.executeQuery();
				int count = 0;
				// Entry 0 stays 0 because it stands for the range start.
				totalSignups.set(0, String.valueOf(count));
				
				// The count is never reset, so each entry is a running total up to that period's
				// end. Example: signups on days 1, 3 and 9 of a 0–10 day range with a 7-day
				// duration give 0, 2 and 3.
				for (int i = 1; i < dateLongs.size(); i++) {
					long periodEnd = ((Long) dateLongs.elementAt(i)).longValue();
					
					while (rs != null && rs.next()) {
						if (rs.getLong(2) > periodEnd) {
							// Steps back one row so that the row past this period's end is read
							// again by the next period's loop.
							rs.previous();
							break;
						}
						count++;
					}
					
					// A failure while reading is printed inside this try; the dates already built
					// and the counts filled so far are still published below.
					totalSignups.set(i, String.valueOf(count == 0 ? 0 : count));
					System.out.println("***date: " + SimpleDateFunctions.getFormattedDate("yyyy-MM-dd hh:mm:ss", "PST",
						((Long) dateLongs.elementAt(i)).longValue()) + " count: " + count);
				}
			} catch(Throwable e) {
				e.printStackTrace();
			}
			
			JVMMemoryLogger.logMemoryStats("After Executing Count Query");
		}
		
		// Always set, even for "EXP", so the result page always finds both attributes.
		request.setAttribute("DATES", dates);
		request.setAttribute("TOTAL_SIGNUPS", totalSignups);
	}
	
	public static void executeInfoQuery(String sql, long startTime, long endTime, boolean selectAlliances, boolean whereClauseEmpty,
			Vector alliances, String orderBy, SessionManager session, HttpServletRequest request, Connection connection) throws SQLException
	{
		// excluded_uids is a comma-separated id list from the session, inserted into the SQL
		// unquoted.
		String excludedUids = session.getSessionString("excluded_uids", "");
		String allBillingStatuses = session.getSessionString("all_billing_statuses", "Y");
		StringBuffer massMailerExcludedUids = new StringBuffer(excludedUids);
		IntVector includedUids = new IntVector();
		
		session.setSessionString(ORDER_BY, orderBy);
		
		StringBuffer massMailWhereClause2 = new StringBuffer(session.getSessionString(MASS_MAIL_WHERE_CLAUSE2, ""));
		PreparedStatement ps;
		
		if (StringFunctions.isEmpty(excludedUids)) {
			// With no exclusions the SQL runs as built, plus the order-by text.
			ps = connection.prepareStatement(sql + UserSearchResults.orderByOptions.get(orderBy));
		} else {
			// When whereClause1 was empty, sqlSelect1 ends with the login join and needs its own
			// "where". Otherwise it already ends in a where clause and is extended with "and".
			if (whereClauseEmpty) {
				ps = connection.prepareStatement(sql + " where uid not in (" + excludedUids + ") "
					+ UserSearchResults.orderByOptions.get(orderBy));
			} else {
				ps = connection.prepareStatement(sql + " and uid not in (" + excludedUids + ") "
					+ UserSearchResults.orderByOptions.get(orderBy));
			}
			
			if (StringFunctions.isEmpty(massMailWhereClause2.toString())) {
				massMailWhereClause2.append(" useritemid not in (" + excludedUids + ")");
			} else {
				massMailWhereClause2.append(" and useritemid not in (" + excludedUids + ")");
			}
		}
		
		// Binds the same six groups of start, end and alliances as executeCountQueries, because
		// sqlSelect1 carries the same nested date groups.
		int index = 0;
		
		for (int k = 0; k < 6; k++) {
			System.out.println("***k: " + k + " j: " + index);
			index++;
			ps.setLong(index, startTime);
			index++;
			ps.setLong(index, endTime);
			
			if (selectAlliances) {
				for (int i = 0; i < alliances.size(); i++) {
					index++;
					ps.setString(index, (String) alliances.elementAt(i));
					System.out.println("***alliance: " + (String) alliances.elementAt(i));
				}
			}
		}
		
		System.out.println("***before execute info query, sql: " + ps.toString());
		
		Vector rows = new Vector();
		JVMMemoryLogger.logMemoryStats("Before Executing Multi-Criteria Info Query");
		ResultSet rs = ps.executeQuery();
		
		while (rs != null && rs.next()) {
			Vector row = new Vector();
			int uid = -1;
			long signupDate = 0;
			long expiration = 0;
			// With "EXP" only users whose computed expiration is already past are kept; the others
			// are dropped and remembered for the mass mailer.
			boolean expiredOnly = allBillingStatuses.equals("EXP");
			
			for (int i = 1; i <= UserSearchResults.INFO_DATA_ITEMS.length; i++) {
				String item = UserSearchResults.INFO_DATA_ITEMS[i - 1];
				
				if (!item.equals("Status")) {
					if (item.equals("UseritemID")) {
						// Kept separately from the row so the id can go into included_uids or the
						// excluded list.
						uid = Integer.parseInt(rs.getString(i));
						row.add(StringFunctions.isEmpty(rs.getString(i)) ? "" : rs.getString(i));
					} else if (item.equals("Signup Date")) {
						if (StringFunctions.isEmpty(rs.getString(i))) {
							row.add("");
						} else {
							signupDate = rs.getLong(i);
							row.add(SimpleDateFunctions.getFormattedDate("MM/dd/yy HH:mm:ss", "PST", rs.getLong(i)));
						}
					} else if (item.equals("Trial Expired Date")) {
						/* the status column precedes the expiration column */
						UserStatus status = new UserStatus(rs.getInt(i - 1));
						
						// The status column comes just before the expiration column. Only trial,
						// evaluator and limited users show an expiration; the rest get a blank and
						// keep expiration 0.
						if (!BillingStatusManager.isTrial(status) && !status.hasLorlelinEvaluatorStatus() && !status.hasLimitedStatus()) {
							row.add("");
						} else {
							expiration = rs.getLong(i);
							
							// A zero expiration for a non-evaluator is derived from the signup
							// date read earlier in the row plus the trial length in days looked up
							// in b.TRIAL_LENGTH_LOOKUP. Example: a lookup of 45 gives signup +
							// 3888000000. A zero expiration for an evaluator uses
							// getPririTiaPreferredEndDate.
							if (expiration == 0 && !status.hasLorlelinEvaluatorStatus()) {
								expiration = signupDate + 86400000L
									* ((Integer) b.TRIAL_LENGTH_LOOKUP.get(new Integer(BillingStatusManager.getTrialType(status)))).intValue();
							} else if (expiration == 0) {
								expiration = getPririTiaPreferredEndDate();
							}
							
							row.add(SimpleDateFunctions.getFormattedDate("MM/dd/yy HH:mm:ss", "PST", expiration));
						}
					} else if (!item.equals("Grants Received") && !item.equals("Grants Given") && !item.equals("Grants Accepted")
							&& !item.equals("Registered Computers") && !item.equals("# of PririTia Login")) {
						row.add(StringFunctions.isEmpty(rs.getString(i)) ? "" : rs.getString(i));
					} else {
						row.add(StringFunctions.isEmpty(rs.getString(i)) ? "0" : rs.getString(i));
					}
				}
			}
			
			// Reads as (expiredOnly && expiration < now) || !expiredOnly. Under "EXP" a user
			// without a computed expiration keeps 0, which is in the past, so that user is kept.
			if (expiredOnly && expiration < System.currentTimeMillis() || !expiredOnly) {
				rows.add(row);
				includedUids.add(uid);
				continue;
			}
			
			// Rows skipped under "EXP" are appended to the mass-mailer exclusion list, after any
			// ids excluded earlier.
			if (!StringFunctions.isEmpty(massMailerExcludedUids.toString())) {
				massMailerExcludedUids.append(",");
			}
			
			massMailerExcludedUids.append(String.valueOf(uid));
		}
		
		JVMMemoryLogger.logMemoryStats("After Executing Multi-Criteria Info Query");
		request.setAttribute("INFO_DATA", rows);
		// The result page and the mass mailer read these two session values to know which users
		// were kept and which were left out.
		session.setSessionString("mass_mailer_excluded_uids", massMailerExcludedUids.toString());
		session.setSessionObject("included_uids", includedUids);
	}
	
	/* cached preferred end date, loaded on first use */
	public static long getPririTiaPreferredEndDate()
	{
		// Zero also means "not loaded", so a zero result from b.getPririTiaPreferredEndDate is
		// fetched again on the next call.
		if (PRIRITIA_PREFERRED_EXPIRATION_DATE == 0) {
			PRIRITIA_PREFERRED_EXPIRATION_DATE = b.getPririTiaPreferredEndDate();
		}
		
		return PRIRITIA_PREFERRED_EXPIRATION_DATE;
	}
	
	public static void executeSubscriptionQuery(String sql, String startTime, String endTime, boolean selectAlliances, Vector alliances,
			String orderBy, SessionManager session, HttpServletRequest request, Connection connection) throws SQLException
	{
		session.setSessionString(ORDER_BY, orderBy);
		
		// The order-by text is appended before parameters are bound; it adds no parameters.
		PreparedStatement ps = connection.prepareStatement(sql + UserSearchResults.orderByOptions.get(orderBy));
		System.out.println("***executeSubscriptionQuery() sql: " + ps.toString());
		
		int index = 0;
		
		// Five groups of start, end and alliances, bound as strings because subscriptiondate is
		// compared with the formatted date text from doGet.
		for (int k = 0; k < 5; k++) {
			System.out.println("***k: " + k + " j: " + index);
			index++;
			ps.setString(index, startTime);
			index++;
			ps.setString(index, endTime);
			
			if (selectAlliances) {
				for (int i = 0; i < alliances.size(); i++) {
					index++;
					ps.setString(index, (String) alliances.elementAt(i));
					System.out.println("***alliance: " + (String) alliances.elementAt(i));
				}
			}
		}
		
		System.out.println("***before execute subscription query, sql: " + ps.toString());
		JVMMemoryLogger.logMemoryStats("Before Executing Subscription Query");
		
		Vector rows = new Vector();
		ResultSet rs = ps.executeQuery();
		
		while (rs != null && rs.next()) {
			Vector row = new Vector();
			
			for (int i = 1; i <= UserSearchResults.SUBSCRIPTION_ITEMS.length; i++) {
				String item = UserSearchResults.SUBSCRIPTION_ITEMS[i - 1];
				
				if (item.equals("Signup Date")) {
					if (StringFunctions.isEmpty(rs.getString(i))) {
						row.add("");
					} else {
						row.add(SimpleDateFunctions.getFormattedDate("MM/dd/yy HH:mm:ss", "PST", rs.getLong(i)));
					}
				} else if (!item.equals("Grants Received") && !item.equals("Grants Given") && !item.equals("Grants Accepted")
						&& !item.equals("Registered Computers") && !item.equals("# of PririTia Login")) {
					row.add(StringFunctions.isEmpty(rs.getString(i)) ? "" : rs.getString(i));
				} else {
					row.add(StringFunctions.isEmpty(rs.getString(i)) ? "0" : rs.getString(i));
				}
			}
			
			rows.add(row);
		}
		
		JVMMemoryLogger.logMemoryStats("After Executing Subscription Query");
		request.setAttribute("SUBSCRIPTION_DATA", rows);
	}
	
	public static void executeVerificationQuery(String sql, long startTime, long endTime, boolean selectAlliances, Vector alliances,
			String orderBy, SessionManager session, HttpServletRequest request, Connection connection) throws SQLException
	{
		session.setSessionString(ORDER_BY, orderBy);
		
		// No exclusion list applies here, unlike the info query.
		PreparedStatement ps = connection.prepareStatement(sql + UserSearchResults.orderByOptions.get(orderBy));
		System.out.println("***before execute verification query, sql: " + ps.toString());
		
		// Only one date group exists here (countSqlWhere1), so the alliances start at index 3.
		// With two alliances they take indexes 3 and 4.
		ps.setLong(1, startTime);
		ps.setLong(2, endTime);
		
		if (selectAlliances) {
			for (int i = 0; i < alliances.size(); i++) {
				// Alliances follow the signup range without a loop over groups, because
				// whereClause appears once in this query.
				ps.setString(i + 3, (String) alliances.elementAt(i));
			}
		}
		
		JVMMemoryLogger.logMemoryStats("Before Executing Verification Query");
		
		Vector rows = new Vector();
		ResultSet rs = ps.executeQuery();
		
		while (rs != null && rs.next()) {
			Vector row = new Vector();
			
			for (int i = 1; i <= UserSearchResults.VERIFICATION_ITEMS.length; i++) {
				/* the last column holds the verification link */
				if (i == UserSearchResults.VERIFICATION_ITEMS.length) {
					// The last column is produced here rather than read. It is built from the id
					// in column 1 and the value in the column just before it, and the cell holds
					// escaped anchor markup text.
					row.add("&lt;a href=\"" + getEmailVerificationLink(rs.getInt(1), rs.getString(i - 1)) + "\">click here&lt;/a>");
				} else {
					row.add(StringFunctions.isEmpty(rs.getString(i)) ? "" : rs.getString(i));
				}
			}
			
			rows.add(row);
		}
		
		JVMMemoryLogger.logMemoryStats("After Executing Verification Query");
		request.setAttribute("VERIFICATION_DATA", rows);
	}
	
	public static void executeInfoQuery(String sql, String orderBy, SessionManager session, HttpServletRequest request, Connection connection)
			throws SQLException
	{
		// In single-criterion mode the mass-mailer exclusion list is exactly the session's
		// excluded_uids; no rows are dropped here.
		String excludedUids = session.getSessionString("excluded_uids", "");
		session.setSessionString("mass_mailer_excluded_uids", excludedUids);
		session.setSessionString(ORDER_BY, orderBy);
		IntVector includedUids = new IntVector();
		PreparedStatement ps;
		
		if (StringFunctions.isEmpty(excludedUids)) {
			ps = connection.prepareStatement(sql + UserSearchResults.orderByOptions.get(orderBy));
		} else {
			// Always uses "where", because the single-criterion info SQL ends with the login join
			// and has no outer where.
			ps = connection.prepareStatement(sql + " where uid not in (" + excludedUids + ") "
				+ UserSearchResults.orderByOptions.get(orderBy));
		}
		
		System.out.println("***sql: " + sql);
		System.out.println("***before execute info query, sql: " + ps.toString());
		JVMMemoryLogger.logMemoryStats("Before Executing Single Criterion Info Query");
		
		Vector rows = new Vector();
		ResultSet rs = ps.executeQuery();
		
		while (rs != null && rs.next()) {
			Vector row = new Vector();
			int uid = -1;
			long signupDate = 0;
			
			for (int i = 1; i <= UserSearchResults.INFO_DATA_ITEMS.length; i++) {
				String item = UserSearchResults.INFO_DATA_ITEMS[i - 1];
				
				if (!item.equals("Status")) {
					if (item.equals("UseritemID")) {
						uid = Integer.parseInt(rs.getString(i));
						row.add(StringFunctions.isEmpty(rs.getString(i)) ? "" : rs.getString(i));
					} else if (item.equals("Signup Date")) {
						if (StringFunctions.isEmpty(rs.getString(i))) {
							row.add("");
						} else {
							row.add(SimpleDateFunctions.getFormattedDate("MM/dd/yy HH:mm:ss", "PST", rs.getLong(i)));
							signupDate = rs.getLong(i);
						}
					} else if (item.equals("Trial Expired Date")) {
						/* the status column precedes the expiration column */
						UserStatus status = new UserStatus(rs.getInt(i - 1));
						
						if (!BillingStatusManager.isTrial(status) && !status.hasLorlelinEvaluatorStatus() && !status.hasLimitedStatus()) {
							row.add("");
						} else {
							long expiration = rs.getLong(i);
							
							if (expiration == 0 && !status.hasLorlelinEvaluatorStatus()) {
								expiration = signupDate + 86400000L
									* ((Integer) b.TRIAL_LENGTH_LOOKUP.get(new Integer(BillingStatusManager.getTrialType(status)))).intValue();
							} else if (expiration == 0) {
								expiration = getPririTiaPreferredEndDate();
							}
							
							row.add(SimpleDateFunctions.getFormattedDate("MM/dd/yy HH:mm:ss", "PST", expiration));
						}
					} else if (!item.equals("Grants Received") && !item.equals("Grants Given") && !item.equals("Grants Accepted")
							&& !item.equals("Registered Computers") && !item.equals("# of PririTia Login")) {
						row.add(StringFunctions.isEmpty(rs.getString(i)) ? "" : rs.getString(i));
					} else {
						row.add(StringFunctions.isEmpty(rs.getString(i)) ? "0" : rs.getString(i));
					}
				}
			}
			
			JVMMemoryLogger.logMemoryStats("After Executing Single Criterion Info Query");
			rows.add(row);
			// Every row is kept, so included_uids lists each returned user in result order.
			includedUids.add(uid);
		}
		
		request.setAttribute("INFO_DATA", rows);
		session.setSessionObject("included_uids", includedUids);
	}
	
	public static void executeVerificationQuery(String sql, String orderBy, SessionManager session, HttpServletRequest request,
			Connection connection) throws SQLException
	{
		session.setSessionString(ORDER_BY, orderBy);
		
		// The single-criterion verification SQL has no ? parameters, so nothing is bound.
		PreparedStatement ps = connection.prepareStatement(sql + UserSearchResults.orderByOptions.get(orderBy));
		System.out.println("***before execute verification query, sql: " + ps.toString());
		JVMMemoryLogger.logMemoryStats("Before Executing Single Criterion Verification Query");
		
		Vector rows = new Vector();
		ResultSet rs = ps.executeQuery();
		
		while (rs != null && rs.next()) {
			Vector row = new Vector();
			
			for (int i = 1; i <= UserSearchResults.VERIFICATION_ITEMS.length; i++) {
				/* the last column holds the verification link */
				if (i == UserSearchResults.VERIFICATION_ITEMS.length) {
					row.add("&lt;a href=\"" + getEmailVerificationLink(rs.getInt(1), rs.getString(i - 1)) + "\">click here&lt;/a>");
				} else {
					row.add(StringFunctions.isEmpty(rs.getString(i)) ? "" : rs.getString(i));
				}
			}
			
			rows.add(row);
		}
		
		JVMMemoryLogger.logMemoryStats("After Executing Single Criterion Verification Query");
		request.setAttribute("VERIFICATION_DATA", rows);
	}
	
	public static void executeConnectionQuery(String sql, long startTime, long endTime, String startTime2, String endTime2,
			boolean selectAlliances, Vector alliances, String[] activityLevels, String orderBy, SessionManager session,
			HttpServletRequest request, Connection connection) throws SQLException
	{
		session.setSessionString(ORDER_BY, orderBy);
		
		// The SQL contains two blocks: cfq's four date parameters and alliances, then the outer
		// four and alliances again.
		PreparedStatement ps = connection.prepareStatement(sql + UserSearchResults.orderByOptions.get(orderBy));
		ps.setLong(1, startTime);
		ps.setLong(2, endTime);
		ps.setString(3, startTime2);
		ps.setString(4, endTime2);
		
		// index counts how many parameters the first block used. Example: with two alliances,
		// indexes 1–4 hold dates and 5–6 alliances, so index ends at 6.
		int index = 4;
		
		if (selectAlliances) {
			for (int i = 0; i < alliances.size(); i++) {
				ps.setString(i + 5, (String) alliances.elementAt(i));
				index++;
			}
		}
		
		// The second block continues from there. In the example, 7–10 hold dates and 11–12
		// alliances.
		index++;
		ps.setLong(index, startTime);
		index++;
		ps.setLong(index, endTime);
		index++;
		ps.setString(index, startTime2);
		index++;
		ps.setString(index, endTime2);
		
		if (selectAlliances) {
			for (int i = 0; i < alliances.size(); i++) {
				ps.setString(i + index + 1, (String) alliances.elementAt(i));
			}
		}
		
		System.out.println("***before execute connection query, sql: " + ps.toString());
		JVMMemoryLogger.logMemoryStats("Before Executing Connection Query");
		
		Vector rows = new Vector();
		Vector totalKbs = new Vector();
		Vector filteredTotalKbs = new Vector();
		ResultSet rs = ps.executeQuery();
		
		while (rs != null && rs.next()) {
			Vector row = new Vector();
			
			// The columns are read in the order of UserSearchResults.CONNECTION_ITEMS, which must
			// match the select list of the query.
			for (int i = 1; i <= UserSearchResults.CONNECTION_ITEMS.length; i++) {
				if (UserSearchResults.CONNECTION_ITEMS[i - 1].equals("Signup Date")) {
					if (StringFunctions.isEmpty(rs.getString(i))) {
						row.add("");
					} else {
						row.add(SimpleDateFunctions.getFormattedDate("MM/dd/yy HH:mm:ss", "PST", rs.getLong(i)));
					}
				}
				/* the traffic columns are at the end of the row */
				else if (i >= UserSearchResults.CONNECTION_ITEMS.length - 5) {
					// The last six columns hold the traffic figures. A null figure from the left
					// join becomes "0" and is not added to either total list.
					if (rs.getObject(i) == null) {
						row.add("0");
					} else {
						row.add(new Long(rs.getLong(i)));
						
						// The last column (kbt) feeds the unfiltered bucket counts and the one
						// before it (kbtf) the threshold-filtered counts.
						if (i == UserSearchResults.CONNECTION_ITEMS.length) {
							totalKbs.add(new Long(rs.getLong(i)));
						} else if (i == UserSearchResults.CONNECTION_ITEMS.length - 1) {
							filteredTotalKbs.add(new Long(rs.getLong(i)));
						}
					}
				} else {
					row.add(StringFunctions.isEmpty(rs.getString(i)) ? "" : rs.getString(i));
				}
			}
			
			rows.add(row);
		}
		
		Vector selectedActivities = new Vector();
		Hashtable filteredUserCounts = new Hashtable();
		Hashtable userCounts = new Hashtable();
		
		boolean kb0To50 = false;
		boolean kb51To100 = false;
		boolean kb101To500 = false;
		boolean kb501To1000 = false;
		boolean kb1001To5000 = false;
		boolean kb5001To10000 = false;
		boolean kb10000Plus = false;
		
		int count0To50 = 0;
		int count51To100 = 0;
		int count101To500 = 0;
		int count501To1000 = 0;
		int count1001To5000 = 0;
		int count5001To10000 = 0;
		int count10000Plus = 0;
		int filteredCount0To50 = 0;
		int filteredCount51To100 = 0;
		int filteredCount101To500 = 0;
		int filteredCount501To1000 = 0;
		int filteredCount1001To5000 = 0;
		int filteredCount5001To10000 = 0;
		int filteredCount10000Plus = 0;
		
		// activityLevels is indexed like UserSearchResults.ACTIVITY_LEVELS, so position i switches
		// on bucket i.
		for (int i = 0; i < activityLevels.length; i++) {
			if (activityLevels[i].equals("Y")) {
				switch (i) {
					case 0:
						selectedActivities.add(UserSearchResults.ACTIVITY_LEVELS[0]);
						kb0To50 = true;
						break;
					case 1:
						selectedActivities.add(UserSearchResults.ACTIVITY_LEVELS[1]);
						kb51To100 = true;
						break;
					case 2:
						selectedActivities.add(UserSearchResults.ACTIVITY_LEVELS[2]);
						kb101To500 = true;
						break;
					case 3:
						selectedActivities.add(UserSearchResults.ACTIVITY_LEVELS[3]);
						kb501To1000 = true;
						break;
					case 4:
						selectedActivities.add(UserSearchResults.ACTIVITY_LEVELS[4]);
						kb1001To5000 = true;
						break;
					case 5:
						selectedActivities.add(UserSearchResults.ACTIVITY_LEVELS[5]);
						kb5001To10000 = true;
						break;
					case 6:
						selectedActivities.add(UserSearchResults.ACTIVITY_LEVELS[6]);
						kb10000Plus = true;
						break;
					default:
						break;
				}
			}
		}
		
		// Buckets include their upper bound: 50 counts as 0–50 and 51 as 51–100. Only checked
		// buckets are counted.
		for (int i = 0; i < totalKbs.size(); i++) {
			long kb = ((Long) totalKbs.elementAt(i)).longValue();
			
			if (kb0To50 && kb <= 50L)
				count0To50++;
			if (kb51To100 && kb > 50L && kb <= 100L)
				count51To100++;
			if (kb101To500 && kb > 100L && kb <= 500L)
				count101To500++;
			if (kb501To1000 && kb > 500L && kb <= 1000L)
				count501To1000++;
			if (kb1001To5000 && kb > 1000L && kb <= 5000L)
				count1001To5000++;
			if (kb5001To10000 && kb > 5000L && kb <= 10000L)
				count5001To10000++;
			if (kb10000Plus && kb > 10000L)
				count10000Plus++;
		}
		
		// The same bucketing applied to the filtered totals; users missing from cfq have no
		// filtered total and are not counted.
		for (int i = 0; i < filteredTotalKbs.size(); i++) {
			long kb = ((Long) filteredTotalKbs.elementAt(i)).longValue();
			
			if (kb0To50 && kb <= 50L)
				filteredCount0To50++;
			if (kb51To100 && kb > 50L && kb <= 100L)
				filteredCount51To100++;
			if (kb101To500 && kb > 100L && kb <= 500L)
				filteredCount101To500++;
			if (kb501To1000 && kb > 500L && kb <= 1000L)
				filteredCount501To1000++;
			if (kb1001To5000 && kb > 1000L && kb <= 5000L)
				filteredCount1001To5000++;
			if (kb5001To10000 && kb > 5000L && kb <= 10000L)
				filteredCount5001To10000++;
			if (kb10000Plus && kb > 10000L)
				filteredCount10000Plus++;
		}
		
		// Only selected buckets get entries, so the result page iterates selected_activities to
		// read both tables.
		if (kb0To50) {
			userCounts.put(UserSearchResults.ACTIVITY_LEVELS[0], new Integer(count0To50));
			filteredUserCounts.put(UserSearchResults.ACTIVITY_LEVELS[0], new Integer(filteredCount0To50));
		}
		if (kb51To100) {
			userCounts.put(UserSearchResults.ACTIVITY_LEVELS[1], new Integer(count51To100));
			filteredUserCounts.put(UserSearchResults.ACTIVITY_LEVELS[1], new Integer(filteredCount51To100));
		}
		if (kb101To500) {
			userCounts.put(UserSearchResults.ACTIVITY_LEVELS[2], new Integer(count101To500));
			filteredUserCounts.put(UserSearchResults.ACTIVITY_LEVELS[2], new Integer(filteredCount101To500));
		}
		if (kb501To1000) {
			userCounts.put(UserSearchResults.ACTIVITY_LEVELS[3], new Integer(count501To1000));
			filteredUserCounts.put(UserSearchResults.ACTIVITY_LEVELS[3], new Integer(filteredCount501To1000));
		}
		if (kb1001To5000) {
			userCounts.put(UserSearchResults.ACTIVITY_LEVELS[4], new Integer(count1001To5000));
			filteredUserCounts.put(UserSearchResults.ACTIVITY_LEVELS[4], new Integer(filteredCount1001To5000));
		}
		if (kb5001To10000) {
			userCounts.put(UserSearchResults.ACTIVITY_LEVELS[5], new Integer(count5001To10000));
			filteredUserCounts.put(UserSearchResults.ACTIVITY_LEVELS[5], new Integer(filteredCount5001To10000));
		}
		if (kb10000Plus) {
			userCounts.put(UserSearchResults.ACTIVITY_LEVELS[6], new Integer(count10000Plus));
			filteredUserCounts.put(UserSearchResults.ACTIVITY_LEVELS[6], new Integer(filteredCount10000Plus));
		}
		
		JVMMemoryLogger.logMemoryStats("After Executing Connection Query");
		// Both count tables go into the session while the rows go into the request, so the counts
		// can still be read after this request ends.
		session.setSessionObject("selected_activities", selectedActivities);
		session.setSessionObject("user_counts", userCounts);
		session.setSessionObject("filtered_user_counts", filteredUserCounts);
		request.setAttribute("CONNECTION_DATA", rows);
	}
	
	public static void executeNavigationQuery(String sql, String distinctSql, long startTime, long endTime, String startTime2,
			String endTime2, boolean selectAlliances, Vector alliances, String orderBy, boolean displayDistinctUsers,
			String navigationActivity, SessionManager session, HttpServletRequest request, Connection connection)
			throws SQLException
	{
		System.out.println("***executeNavigationQuery()***orderBy: " + orderBy);
		session.setSessionBoolean(DISPLAY_DISTINCT_USERS, displayDistinctUsers);
		session.setSessionString(ORDER_BY, orderBy);
		
		// Sized for the plain column list; the distinct branch fills it from
		// DISTINCT_DOWNLOAD_ITEMS instead.
		String[] columns = new String[UserSearchResults.DOWNLOAD_ITEMS.length];
		PreparedStatement ps;
		
		if (displayDistinctUsers) {
			/* the distinct query has no timestamp column to order by */
			if (orderBy.indexOf("timestamp") > -1) {
				// A timestamp ordering is replaced by useritemid ordering in distinct mode.
				ps = connection.prepareStatement(distinctSql + UserSearchResults.orderByOptions.get("useritemid"));
			} else {
				ps = connection.prepareStatement(distinctSql + UserSearchResults.orderByOptions.get(orderBy));
			}
			
			System.out.println("***orderBy: " + orderBy);
			
			// Column labels decide how each cell is formatted below, so this array must match the
			// select list of the query being run.
			for (int i = 0; i < UserSearchResults.DISTINCT_DOWNLOAD_ITEMS.length; i++) {
				columns[i] = UserSearchResults.DISTINCT_DOWNLOAD_ITEMS[i];
			}
		} else {
			ps = connection.prepareStatement(sql + UserSearchResults.orderByOptions.get(orderBy));
			
			for (int i = 0; i < UserSearchResults.DOWNLOAD_ITEMS.length; i++) {
				columns[i] = UserSearchResults.DOWNLOAD_ITEMS[i];
			}
		}
		
		System.out.println("***ps: " + ps.toString());
		
		int index = 0;
		
		// Five groups of signup start and end, second-range start and end as strings, activity
		// type, then alliances. With one alliance a group has six parameters, and group k starts
		// at 6k+1.
		for (int k = 0; k < 5; k++) {
			System.out.println("***k: " + k + " j: " + index);
			index++;
			ps.setLong(index, startTime);
			index++;
			ps.setLong(index, endTime);
			index++;
			ps.setString(index, startTime2);
			index++;
			ps.setString(index, endTime2);
			index++;
			ps.setString(index, navigationActivity);
			
			if (selectAlliances) {
				for (int i = 0; i < alliances.size(); i++) {
					index++;
					ps.setString(index, (String) alliances.elementAt(i));
					System.out.println("***alliance: " + (String) alliances.elementAt(i));
				}
			}
		}
		
		System.out.println("***before executing download query, sql: " + ps.toString());
		JVMMemoryLogger.logMemoryStats("Before Executing Download Query");
		
		Vector rows = new Vector();
		ResultSet rs = ps.executeQuery();
		
		while (rs != null && rs.next()) {
			Vector row = new Vector();
			
			for (int i = 1; i <= columns.length; i++) {
				// Signup dates are stored as milliseconds and formatted in PST.
				if (columns[i - 1].equals("Signup Date")) {
					if (StringFunctions.isEmpty(rs.getString(i))) {
						row.add("");
					} else {
						row.add(SimpleDateFunctions.getFormattedDate("MM/dd/yy HH:mm:ss", "PST", rs.getLong(i)));
					}
				} else if (!columns[i - 1].equals("Grants Received") && !columns[i - 1].equals("Grants Given")
						&& !columns[i - 1].equals("Grants Accepted") && !columns[i - 1].equals("Registered Computers")
						&& !columns[i - 1].equals("# Entries")) {
					// Counts and "# Entries" default to "0" when the left join gives null; the
					// other columns default to a blank.
					row.add(StringFunctions.isEmpty(rs.getString(i)) ? "" : rs.getString(i));
				} else {
					row.add(StringFunctions.isEmpty(rs.getString(i)) ? "0" : rs.getString(i));
				}
			}
			
			rows.add(row);
		}
		
		JVMMemoryLogger.logMemoryStats("Before Executing Download Query");
		request.setAttribute("NAVIGATION_DATA", rows);
	}
	
	/* a useritemid is invalid if it is not a number or does not belong to a user */
	public static boolean invalidUseritemID(String uID)
	{
		int useritemid = -1;
		
		try {
			// A value that does not parse as an int is invalid, and the stack trace is printed.
			useritemid = Integer.parseInt(uID);
		} catch(NumberFormatException nfe) {
			nfe.printStackTrace();
			return true;
		}
		
		// The id must also resolve to a username through UserItemQueries; a null result counts as
		// invalid.
		if (UserItemQueries.getUsername(useritemid) == null) {
			return true;
		}
		
		return false;
	}
	
	public static String getEmailVerificationLink(int useritemid, String value)
	{
		// The link is built from ServerConfig's server URL, which is expected to end with a slash.
		String serverURL = ServerConfig.getServerURL();
		
		// A URL with the staging prefix is replaced by a fixed public URL, so the links work
		// outside the staging host.
		if (serverURL.startsWith("https://staging")) {
			serverURL = "http://www.service.example/";
		}
		
		// g1 carries the useritemid and g2 carries the value passed through
		// EmailVerification.getMd5EncryptedString.
		return serverURL + "servlet/lorlelin.webTop.server.webPage.servlet.EmailVerificationProcessor" + "?" + "g1" + "=" + useritemid
			+ "&" + "g2" + "=" + EmailVerification.getMd5EncryptedString(value);
	}
	
	public static void saveAllianceParamsinSession(SessionManager session, Vector alliances)
	{
		// Each alliance is followed by a comma, so values x and y are stored as "x,y," and an
		// empty selection is stored as an empty string.
		StringBuffer allianceParams = new StringBuffer();
		
		for (int i = 0; i < alliances.size(); i++) {
			System.out.println("***saveAllianceParamsinSession() i: " + i + " alliance: " + (String) alliances.elementAt(i));
			// The values are cast to String, so the vector must contain only strings, as doGet
			// builds it.
			allianceParams.append((String) alliances.elementAt(i) + ",");
		}
		
		session.setSessionString(ALLIANCE_PARAMS, allianceParams.toString());
	}
}
