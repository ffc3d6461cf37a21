/*
 * Serves the admin page that lists the users matched by a search whose flags, queries and time
 * ranges earlier requests stored in the session, and runs bulk actions on those users. doGet first
 * makes sure the caller is a logged-in admin. It then applies any submitted action: marking test
 * accounts, adding ids to the session's excluded list, extending trial expirations or creating
 * support accounts. Next it calls checkAndReloadData, which reruns the session's stored queries
 * for any result vector the request lacks. Finally it does one of three things: stores the
 * search's where clauses and redirects to the mass mailer, streams the first displayed section as
 * a CSV file, or fills UserSearchResults.html through an HtmlMaker whose unnamed slots the
 * populate helpers must fill in template order.
 */
package lorlelin.marketingSystem.servlets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.marketingSystem.beanManagers.AdminManager;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.summit.util.ServerConfig;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.billingSystem.BillingStatusManager;
import lorlelin.webTop.server.message.MessageManager;
import lorlelin.webTop.server.support.SingleSignOn;
import lorlelin.webTop.server.webPage.SessionManager;

/**
 * One instance serves every request. The only instance field is the template set in init; all
 * other state is static or lives in the request and the session.
 */
public class UserSearchResults extends HttpServlet {
  public static final String TITLE_STRING = "User Search Results";

  /**
   * Names of the request attributes that carry result vectors. doGet and checkAndReloadData read
   * them through string literals with the same values, so renaming one of these requires changing
   * those literals too.
   */
  public static final String DATES = "DATES";
  public static final String INFO_DATA = "INFO_DATA";
  public static final String SUBSCRIPTION_DATA = "SUBSCRIPTION_DATA";
  public static final String TOTAL_SIGNUPS = "TOTAL_SIGNUPS";
  public static final String CONNECTION_DATA = "CONNECTION_DATA";
  public static final String VERIFICATION_DATA = "VERIFICATION_DATA";
  public static final String NAVIGATION_DATA = "NAVIGATION_DATA";
  /**
   * Number of dates, and of counts, shown per row of the counts table. For example, 23 dates give
   * 23 / 10 = 2 full rows plus a remainder of 3, so the table has 3 rows.
   */
  public static final int DISPLAY_COLUMN_COUNT = 10;
  public static final int MIN_INCREMENT = 5;
  /**
   * Column titles for the user-info table and for its CSV header. The render loop reads one row
   * cell per title, in this order, so each info row must hold at least these 19 cells in the same
   * order.
   */
  public static final String[] INFO_ITEMS = {"UseritemID", "Username", "First Name", "Last Name", "Email", "AllianceID", "Locale", "Referral",
                                             "Generation", "Server Name", "Signup Date", "Trial Expired Date", "Registered Computers",
                                             "# of PririTia Login", "1st PririTia Login", "Last PririTia Login", "Grants Received", "Grants Given",
                                             "Grants Accepted"};

  /**
   * The same titles as INFO_ITEMS, with Status inserted after Signup Date, which makes 20 entries.
   */
  public static final String[] INFO_DATA_ITEMS = {"UseritemID", "Username", "First Name", "Last Name", "Email", "AllianceID", "Locale", "Referral",
                                                   "Generation", "Server Name", "Signup Date", "Status", "Trial Expired Date", "Registered Computers",
                                                   "# of PririTia Login", "1st PririTia Login", "Last PririTia Login", "Grants Received", "Grants Given",
                                                   "Grants Accepted"};

  /**
   * Subscription columns, 21 in all. Country, State and City sit between Locale and Referral, so
   * the row cells must follow that order.
   */
  public static final String[] SUBSCRIPTION_ITEMS = {"UseritemID", "Username", "First Name", "Last Name", "Email", "AllianceID", "Locale",
                                                     "Country", "State", "City", "Referral",
                                                     "Generation", "Server Name", "Signup Date", "Subscription Date", "Product Name",
                                                     "Cancel Effective Date", "Registered Computers", "Grants Received", "Grants Given",
                                                     "Grants Accepted"};

  /**
   * Verification columns. When the sort arrows are drawn, the last title, Verification Link, is
   * dropped.
   */
  public static final String[] VERIFICATION_ITEMS = {"UseritemID", "Username", "First Name", "Last Name", "Email", "Verification Link"};

  /**
   * Connection columns: 11 text cells followed by six traffic figures. The render loop treats any
   * of those last six that hold a Long as a number.
   */
  public static final String[] CONNECTION_ITEMS = {"UseritemID", "Username", "First Name", "Last Name", "Email", "AllianceID", "Locale", "Referral",
                                                    "Generation", "Server Name", "Signup Date",
                                                    "Filtered KB Sent", "KB Sent", "Filtered KB Received", "KB Received", "Filtered Total KB Transferred", "Total KB Transferred"};

  /**
   * Site-tracking columns for the all-rows view, 16 entries, with Timestamp last.
   */
  public static final String[] DOWNLOAD_ITEMS = {"UseritemID", "Username", "First Name", "Last Name", "Email", "AllianceID", "Locale", "Referral",
                                                  "Generation", "Signup Date", "Registered Computers", "Grants Received", "Grants Given", "Grants Accepted",
                                                  "Navigation Type", "Timestamp"};

  /**
   * Site-tracking columns for the distinct-users view. It also has 16 entries, so it fits the
   * array populateNavigationData sizes from DOWNLOAD_ITEMS. Here the entry count replaces
   * Timestamp and Navigation Type moves to the end.
   */
  public static final String[] DISTINCT_DOWNLOAD_ITEMS = {"UseritemID", "Username", "First Name", "Last Name", "Email", "AllianceID", "Locale", "Referral",
                                                          "Generation", "Signup Date", "Registered Computers", "Grants Received", "Grants Given", "Grants Accepted",
                                                          "# Entries", "Navigation Type"};

  /**
   * Prefix of the row checkbox names. Rendering writes select.1, select.2 and so on, and doGet
   * gathers ids from every parameter that starts with this prefix.
   */
  public static final String SELECT = "select.";
  public static final String ADMIN_MASS_MAILER = "Admin Mass Mailer";
  /**
   * Submit label that selects the mass-mailer branch. ADMIN_MASS_MAILER is the messageset row
   * name, and the count query in updateMessageSetUserWhereClause repeats it as a literal, so the
   * two must stay equal.
   */
  public static final String SEND_USER_LIST_TO_MASS_MAILER = "Send User List to Admin Mass Mailer";

  public static final String[] ACTIVITY_LEVELS = {"0 - 50 KB", "51 - 100 KB", "101 - 500 KB", "501 - 1000 KB", "1001 - 5000 KB",
                                                  "5001 - 10000 KB", "10000+ KB"};

  /**
   * Parsed once in init and shared by all requests. Each request builds its own HtmlMaker from it.
   */
  private HtmlTemplate bodyHtmlMakerTemplate;

  /**
   * Only the keys are consulted in this class: an orderby parameter is accepted only if it is one
   * of them.
   */
  public static Hashtable orderByOptions = new Hashtable();
  /**
   * Maps a column title to the orderby key that sorts by it. populateOrderByArrow uses it to
   * decide which column gets the arrow.
   */
  public static Hashtable columnOrderbyTable;
  /**
   * Maps a navigation activity to the column name written into the Navigation Type header slot.
   */
  public static Hashtable trackingTypeLookUp;

  /**
   * Section codes. getDataVector returns these same values as literals, and both export lookups
   * are keyed by them.
   */
  public static final String USER_INFO = "1";
  public static final String SUBSCRIPTION_INFO = "2";
  public static final String ACTIVITIES = "3";
  public static final String VERIFICATION_LINK = "4";
  public static final String SITE_TRACKING = "5";

  /**
   * Section code to CSV header array.
   */
  public static Hashtable exportHeaderLookUp;

  public static final String USER_INFO_FILENAME = "UserInfo_";
  public static final String SUBSCRIPTION_INFO_FILENAME = "SubscriptionInfo_";
  public static final String CONNECTION_DATA_FILENAME = "ConnectionData_";
  public static final String VERIFICATION_LINK_FILENAME = "VerificationLink_";
  public static final String SITE_TRACKING_FILENAME = "SiteTracking_";

  /**
   * Section code to file-name prefix. getFileNameExtension supplies the date suffix.
   */
  public static Hashtable exportFileNameLookUp;

  static {
    orderByOptions.put("useritemid", " order by uid");
    orderByOptions.put("username", " order by username");
    orderByOptions.put("firstname", " order by firstname");
    orderByOptions.put("lastname", " order by lastname");
    orderByOptions.put("email", " order by email");
    orderByOptions.put("signupdate", " order by signupdate");
    orderByOptions.put("trialexpireddate", " order by trialexpireddate");
    orderByOptions.put("subscriptiondate", " order by subscriptiondate");
    orderByOptions.put("productname", " order by productname");
    orderByOptions.put("cancellationdate", " order by cancellationdate");
    orderByOptions.put("kbsf", " order by kbsf");
    orderByOptions.put("kbrf", " order by kbrf");
    orderByOptions.put("kbtf", " order by kbtf");
    orderByOptions.put("kbs", " order by kbs");
    orderByOptions.put("kbr", " order by kbr");
    orderByOptions.put("kbt", " order by kbt");
    // Both timestamp keys sort by the same column. columnOrderbyTable maps Timestamp to
    // dtimestamp, and populateOrderByArrow also treats qtimestamp as a match for that column.
    orderByOptions.put("dtimestamp", " order by timestamp");
    orderByOptions.put("qtimestamp", " order by timestamp");
    orderByOptions.put("gr", " order by gr");
    orderByOptions.put("gg", " order by gg");
    orderByOptions.put("ga", " order by ga");
    orderByOptions.put("generation", " order by generation");
    orderByOptions.put("allianceid", " order by allianceid");
    orderByOptions.put("locale", " order by locale");
    orderByOptions.put("country", " order by country");
    orderByOptions.put("city", " order by city");
    orderByOptions.put("state", " order by state");
    orderByOptions.put("referral", " order by referral");
    orderByOptions.put("csname", " order by csname");
    orderByOptions.put("nc", " order by nc");
    orderByOptions.put("downloadtype", " order by downloadtype");
    orderByOptions.put("requesttype", " order by requesttype");
    orderByOptions.put("fl", " order by fl");
    orderByOptions.put("ll", " order by ll");
    orderByOptions.put("nl", " order by nl");
    orderByOptions.put("ne", " order by ne");

    columnOrderbyTable = new Hashtable();
    columnOrderbyTable.put("UseritemID", "useritemid");
    columnOrderbyTable.put("Username", "username");
    columnOrderbyTable.put("First Name", "firstname");
    columnOrderbyTable.put("Last Name", "lastname");
    columnOrderbyTable.put("Email", "email");
    columnOrderbyTable.put("Signup Date", "signupdate");
    columnOrderbyTable.put("Trial Expired Date", "trialexpireddate");
    columnOrderbyTable.put("Subscription Date", "subscriptiondate");
    columnOrderbyTable.put("Product Name", "productname");
    columnOrderbyTable.put("Cancel Effective Date", "cancellationdate");
    columnOrderbyTable.put("Filtered KB Sent", "kbsf");
    columnOrderbyTable.put("Filtered KB Received", "kbrf");
    columnOrderbyTable.put("Filtered Total KB Transferred", "kbtf");
    columnOrderbyTable.put("KB Sent", "kbs");
    columnOrderbyTable.put("KB Received", "kbr");
    columnOrderbyTable.put("Total KB Transferred", "kbt");
    columnOrderbyTable.put("Timestamp", "dtimestamp");
    columnOrderbyTable.put("Grants Received", "gr");
    columnOrderbyTable.put("Grants Given", "gg");
    columnOrderbyTable.put("Grants Accepted", "ga");
    columnOrderbyTable.put("Generation", "generation");
    columnOrderbyTable.put("AllianceID", "allianceid");
    columnOrderbyTable.put("Locale", "locale");
    columnOrderbyTable.put("Country", "country");
    columnOrderbyTable.put("City", "city");
    columnOrderbyTable.put("State", "state");
    columnOrderbyTable.put("Referral", "referral");
    columnOrderbyTable.put("Server Name", "csname");
    columnOrderbyTable.put("Registered Computers", "nc");
    columnOrderbyTable.put("Download Type", "downloadtype");
    columnOrderbyTable.put("Navigation Type", "requesttype");
    columnOrderbyTable.put("1st PririTia Login", "fl");
    columnOrderbyTable.put("Last PririTia Login", "ll");
    columnOrderbyTable.put("# of PririTia Login", "nl");
    columnOrderbyTable.put("# of Entries", "ne");

    trackingTypeLookUp = new Hashtable();
    // The two download-click activities label the column downloadtype. Every other listed activity
    // uses requesttype.
    trackingTypeLookUp.put("CLICKED_DOWNLOAD", "downloadtype");
    trackingTypeLookUp.put("ADD_DESKTOP_DOWNLOAD", "downloadtype");
    trackingTypeLookUp.put("DOWNLOAD_COMPLETED", "requesttype");
    trackingTypeLookUp.put("SIGNUP_FROM_WEB_SITE", "requesttype");
    trackingTypeLookUp.put("SUBMIT_TRY_MARKETING", "requesttype");
    trackingTypeLookUp.put("NEW_ACCOUNT_VISIT_MY_ACCOUNT", "requesttype");
    trackingTypeLookUp.put("VISIT_MY_ACCOUNT", "requesttype");
    trackingTypeLookUp.put("PRIRITIA_AUTH_BY_SERVLET", "requesttype");
    trackingTypeLookUp.put("PRIRITIA_LOGIN", "requesttype");
    trackingTypeLookUp.put("PRIRITIA_LOGIN_BLOCKED", "requesttype");
    trackingTypeLookUp.put("PRIRITIA_WEB_LOGIN", "requesttype");
    trackingTypeLookUp.put("PRIRITIA_WEB_LOGOUT", "requesttype");

    exportHeaderLookUp = new Hashtable();
    exportHeaderLookUp.put(USER_INFO, INFO_ITEMS);
    exportHeaderLookUp.put(SUBSCRIPTION_INFO, SUBSCRIPTION_ITEMS);
    exportHeaderLookUp.put(ACTIVITIES, CONNECTION_ITEMS);
    exportHeaderLookUp.put(VERIFICATION_LINK, VERIFICATION_ITEMS);
    exportHeaderLookUp.put(SITE_TRACKING, DOWNLOAD_ITEMS);

    exportFileNameLookUp = new Hashtable();
    exportFileNameLookUp.put(USER_INFO, USER_INFO_FILENAME);
    exportFileNameLookUp.put(SUBSCRIPTION_INFO, SUBSCRIPTION_INFO_FILENAME);
    exportFileNameLookUp.put(ACTIVITIES, CONNECTION_DATA_FILENAME);
    exportFileNameLookUp.put(VERIFICATION_LINK, VERIFICATION_LINK_FILENAME);
    exportFileNameLookUp.put(SITE_TRACKING, SITE_TRACKING_FILENAME);
  }

  /**
   * Loads the results template once per servlet instance. A failure here happens at startup rather
   * than on each request.
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    bodyHtmlMakerTemplate = new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) + "backend/UserSearchResults.html");
  }

  /**
   * POST and GET share one handler, so form posts and links reach the same logic.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    doGet(request, response);
  }

  /**
   * The order of steps matters here. Actions run first, so their session changes (excluded ids,
   * extension form values) are in place before the data reload. The request attributes are read
   * only after checkAndReloadData, so anything it stores there is picked up. All template calls
   * come last, in slot order.
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    SessionManager webPage = new SessionManager(request);
    // Each forwarding check that returns true ends the request here, before any output is written.
    if (webPage.doFailedLoginForwardingAdmin(request, response)) {
      return;
    } //if
    if (webPage.doNonAdminForwarding(webPage.getUserItemID(), request, response)) {
      return;
    } //if
    if (webPage.doFailedAdminForwarding(request, response)) {
      return;
    } //if


    // Chooses the template's message branch at doSwitchDecision(error). The value is "0" when no
    // action problem or result applies, and each action below sets its own code.
    String error = "0";

    boolean viewOnlyAdmin = false;
    String submit = lorlelin.servlet.util.RequestParams.getParameterString("submit", "", request);
    // View-only admins cannot mark test accounts, set expirations or create support accounts. They
    // see plain values where full admins get links.
    if (new UserStatus(webPage.getUserItemStatus()).hasViewAOnlyAdminStatus()) {
      viewOnlyAdmin = true;
    }

    StringBuffer uIDs = new StringBuffer();

    // collect the user ids of the selected rows
    String enumStr = null;
    // Joins every select.* value that isIdList accepts into a single comma list. For example,
    // select.3=1234 and select.7=5678 give "1234,5678"; a value that is itself "11,12" is added
    // whole.
    Enumeration requestEnum = request.getParameterNames();
    while (requestEnum.hasMoreElements()) {
      String name = (String) requestEnum.nextElement();
      enumStr = lorlelin.servlet.util.RequestParams.getParameterString(name, "", request);
      if (name.startsWith(SELECT) && !StringFunctions.isEmpty(enumStr) && isIdList(enumStr)) {
        if (uIDs.length() > 0) {
          uIDs.append(",");
        }
        uIDs.append(enumStr);
      }
    }



    // Remove From List is not gated by viewOnlyAdmin, since it only changes the session.
    if ((submit.equals("Set To Test Account") && !viewOnlyAdmin) || submit.equals("Remove From List")) {

     System.out.println("***uIDs: " + uIDs);
     // Error 1 means no row was selected.
     if (StringFunctions.isEmpty(uIDs.toString())) {
       error = "1";
     }
     else {

       // isIdList accepts a value such as "12," because split drops trailing empty parts. Such a
       // value can leave the buffer ending in a comma, which is removed here.
       if (uIDs.toString().endsWith(",")) {
           uIDs = uIDs.deleteCharAt(uIDs.length() - 1);
       }

       if (submit.equals("Remove From List")) {
        //remove from list the selected users
       StringBuffer excluded_uIDs = new StringBuffer(webPage.getSessionString("excluded_uids", ""));
       if (excluded_uIDs.length() > 0) {
         excluded_uIDs.append(",");
       }
       webPage.setSessionString("excluded_uids", excluded_uIDs.append(uIDs).toString());
       System.out.println("***excluded_uids: " + excluded_uIDs.append(uIDs).toString());
       }
       else {
        //mark all the selected users as test accounts
        String[] uIDList = uIDs.toString().split(",");
        StringBuffer placeholders = new StringBuffer();
        for (int i = 0; i < uIDList.length; i++) {
          if (i > 0) {
            placeholders.append(",");
          }
          placeholders.append("?");
        }
        // ORs 1024 into status, which sets that bit for each listed user and leaves the other bits
        // unchanged.
        String sqlstr = "update useritem set status=status|1024 where useritemid in (" + placeholders.toString() + ")";

        Connection connection = null;
        PreparedStatement statement = null;
        try {
          connection = ConnectionPools.getConnection();
          statement = connection.prepareStatement(sqlstr);
          for (int i = 0; i < uIDList.length; i++) {
            statement.setString(i + 1, uIDList[i]);
          }
          System.out.println("***Update query: " + statement.toString());
          statement.execute();
          // Commits the update before the connection returns to the pool.
          connection.commit();
          statement.close();
          ConnectionPools.closeConnection(connection);
        }
        catch (Throwable t) {
          System.out.println("***Update didn't go well!!!");
          t.printStackTrace();
          // A failure is only logged and no error code is set, so the page still shows branch "0".
          ConnectionPools.closeAndCatch(statement, connection);
        }

    }
       }
    }
   else if (submit.equals("Set Expiration Date") && !viewOnlyAdmin) {
     // Both form values are saved in the session so the extension form redisplays them when the
     // page is rendered below.
     String daysExtended = lorlelin.servlet.util.RequestParams.getParameterString("days_extended", "", request);
     String startingDate = lorlelin.servlet.util.RequestParams.getParameterString("starting_date", "", request);
     String approve_exe_username = lorlelin.servlet.util.RequestParams.getParameterString("approve_exe_username", "", request);

     webPage.setSessionString("days_extended", daysExtended);
     webPage.setSessionString("starting_date", startingDate);


     // Stays -1 unless the parse below succeeds.
     int days = -1;
     if (StringFunctions.isEmpty(daysExtended)) {
       error = "2";
     }
     else if (StringFunctions.isEmpty(approve_exe_username)) {
       error = "8";
     }
     else {
       boolean isApproverAdmin = false;
       int approverItemid = -1;
       // Resolves the approver by username. An id of 0 or less counts as not found, and the
       // approver must also pass AdminManager.isAdminType(4, id); otherwise the error is 9.
       approverItemid = lorlelin.webTop.server.UserItemQueries.getUserItemID(approve_exe_username);
       if (approverItemid > 0) {
         isApproverAdmin = AdminManager.isAdminType(4, approverItemid);
       }
       if (isApproverAdmin == false) {
         error = "9";
       }

       // The parse runs even after error 9, and a bad number then replaces 9 with 3. Either way
       // the error is no longer "0", so no expiration is changed.
       try {
         days = Integer.parseInt(daysExtended);
       }
       catch (NumberFormatException ne) {
         ne.printStackTrace();
         error = "3";
       }


       // The extension applies to the IntVector stored under included_uids. If it is missing or
       // empty, the error is 4.
       if (error.equals("0") && (webPage.getSessionObject("included_uids") == null || ((lorlelin.util.b.IntVector) webPage.getSessionObject("included_uids")).isEmpty())) {
         error = "4";
       }
       else if (error.equals("0")) {
         // A return of 1 sets error 5 and sends the two notification emails. A return of 0 sets
         // error 6 and sends no email.
         int rval = setMassExpirationDate(days, (lorlelin.util.b.IntVector) webPage.getSessionObject("included_uids"), startingDate);
         if ( rval == 1) {
           error = "5";
           int[] admin_status_array = {9};
           int[] admin_type_array = {1};
           // Set to 1 only when startingDate is exactly "expire_date". The same flag goes to both
           // emails.
           int isStartingDateSignup = 0;
           System.out.println("***send admin notification email startingDate: " + startingDate);

           if ("expire_date".equals(startingDate)) {
            isStartingDateSignup = 1;
           }
           // Notifies the admins selected by the status array about the extension and names the
           // approver.
           AdminManager.sendAdminNotificationEmail(webPage.getUserItemID(), "7", admin_status_array, webPage.getSessionObject("included_uids"), days, isStartingDateSignup, approve_exe_username);


           // Sends a separate notice to the approving admin.
           AdminManager.sendApproveAdminNotifEmail(webPage.getUserItemID(), "7", approverItemid, webPage.getSessionObject("included_uids"), days, isStartingDateSignup);
         }
         else {
           error = "6";
         }
       }
     }

   }

    // Must run before the attributes are read below, so that sections missing from the request are
    // rebuilt first.
    checkAndReloadData(webPage, request);

    // Each result vector is null when the request has no attribute for it. The section checks
    // below treat null and empty alike.
    Vector dateVector = request.getAttribute("DATES") != null ? (Vector) request.getAttribute("DATES") : (Vector) null;
    Vector totalSignupVector = request.getAttribute("TOTAL_SIGNUPS") != null ? (Vector) request.getAttribute("TOTAL_SIGNUPS") : (Vector) null;

   Vector infoVector = request.getAttribute("INFO_DATA") != null ? (Vector) request.getAttribute("INFO_DATA") : (Vector) null;
   Vector subscriptionVector = request.getAttribute("SUBSCRIPTION_DATA") != null ? (Vector) request.getAttribute("SUBSCRIPTION_DATA") : (Vector) null;
   Vector connectionVector = request.getAttribute("CONNECTION_DATA") != null ? (Vector) request.getAttribute("CONNECTION_DATA") : (Vector) null;
   Vector verificationVector = request.getAttribute("VERIFICATION_DATA") != null ? (Vector) request.getAttribute("VERIFICATION_DATA") : (Vector) null;
  Vector downloadVector = request.getAttribute("NAVIGATION_DATA") != null ? (Vector) request.getAttribute("NAVIGATION_DATA") : (Vector) null;
  boolean displayCounts = webPage.getSessionBoolean("display_counts", false);

  boolean displayInfo = webPage.getSessionBoolean("display_info", false);
  boolean displaySubscription = webPage.getSessionBoolean("display_subscription", false);
  boolean displayActivities = webPage.getSessionBoolean("display_activities", false);
  boolean displayVerificationLink = webPage.getSessionBoolean("display_verification_link", false);

  boolean displaySiteTracking = webPage.getSessionBoolean("display_site_tracking", false);

  // A non-empty distinct_users parameter overrides the session flag: "Y" gives true and any other
  // value gives false. An empty parameter falls back to the session value.
  boolean displayDistinctUsers = StringFunctions.isEmpty(lorlelin.servlet.util.RequestParams.getParameterString("distinct_users","",request))?webPage.getSessionBoolean("display_distinct_users", false):lorlelin.servlet.util.RequestParams.getParameterString("distinct_users","",request).equals("Y");



  String orderByParam = lorlelin.servlet.util.RequestParams.getParameterString("orderby","",request);
  // Only keys from orderByOptions are accepted. Otherwise the session value is used, with a
  // default of " uid", which matches no columnOrderbyTable value, so no arrow is shown.
  String orderBy = (StringFunctions.isEmpty(orderByParam) || !orderByOptions.containsKey(orderByParam))?webPage.getSessionString("orderby", " uid"):orderByParam;

  StringBuffer strBuff = null;
 // Sends the current search to the mass mailer instead of rendering the page.
 if (submit.equals(SEND_USER_LIST_TO_MASS_MAILER)) {
      String userQueryWhereClause = webPage.getSessionString("MASS_MAIL_WHERE_CLAUSE", "");
      String maintenanceUserQueryWhereClause = webPage.getSessionString("MASS_MAIL_WHERE_CLAUSE2", "");
      System.out.println("***userQueryWhereClause: " + userQueryWhereClause.toString());
      if (!StringFunctions.isEmpty(userQueryWhereClause)) {

      String mass_mailer_excluded_uids = webPage.getSessionString("mass_mailer_excluded_uids", "");

      // Excluded ids are spliced into SQL text, and only after isIdList has confirmed the string
      // is a comma list of integers.
      if (!StringFunctions.isEmpty(mass_mailer_excluded_uids) && isIdList(mass_mailer_excluded_uids)) {

        // For example, with excluded ids "4,9", an empty second clause becomes " m3.useritemid not
        // in (4,9)", and a clause X becomes "X and m3.useritemid not in (4,9)".
        if (StringFunctions.isEmpty(maintenanceUserQueryWhereClause.toString())) {
          maintenanceUserQueryWhereClause = " m3.useritemid not in (" + mass_mailer_excluded_uids + ")";
        }
        else {
          maintenanceUserQueryWhereClause = maintenanceUserQueryWhereClause + " and m3.useritemid not in (" + mass_mailer_excluded_uids + ")";
        }

      }

      // The messageset row is written only when the first clause is non-empty. The redirect below
      // happens either way.
      updateMessageSetUserWhereClause(userQueryWhereClause, maintenanceUserQueryWhereClause);
      }
        // Message management is enabled for this request before the redirect.
        MessageManager.setIsMessageManagementAllowed(request, true);
        response.sendRedirect(lorlelin.marketingSystem.beanManagers.SiteUrls.getMessageUrl(ServerConfig.getServerURL()) + "/MessageSets.jsp");

    }
 else {
   // Export writes a CSV file in place of the HTML page.
   if (submit.equals("ExportData")) {

     try {
            System.out.println("***Export data***");


            String filename = "";
            Vector dataVector = null;
            Vector csvVector = null;
            String infoType = "";


            // Picks the first section that is both selected and non-empty, checking info,
            // subscription, activities, verification and site tracking in that order.
            Vector rVector = getDataVector(displayInfo, infoVector,
                                          displaySubscription, subscriptionVector,
                                          displayActivities, connectionVector,
                                          displayVerificationLink, verificationVector,
                                          displaySiteTracking, downloadVector);
            // If no section has rows, rVector is empty and elementAt(0) throws. The catch below
            // prints it, and the method returns without sending a file.
            infoType = (String) rVector.elementAt(0);
            csvVector = (Vector) rVector.elementAt(1);

            // The whole file is built in memory so its exact byte length can be set as
            // Content-Length before any byte is sent.
            ByteArrayOutputStream outtxt = new ByteArrayOutputStream();

            // For example, the user-info section gives "UserInfo_" followed by a date in MMDDYYYY
            // form and ".csv".
            filename = (String) exportFileNameLookUp.get(infoType) + getFileNameExtension();
            System.out.println("***filename: " + filename);
            PrintWriter outColFile = new PrintWriter(outtxt);
            String[] header = (String[])exportHeaderLookUp.get(infoType);
            String row = "";

            int limit = header.length;

            // Both sides are the compile-time literal "5", which Java interns, so this reference
            // test matches exactly when getDataVector chose site tracking.
            if (infoType == SITE_TRACKING && displayDistinctUsers) {
              // With distinct users the header is DISTINCT_DOWNLOAD_ITEMS, matching the
              // distinct rows.
              header = DISTINCT_DOWNLOAD_ITEMS;
              limit = header.length;
            }

             for (int i = 0; i < limit; i++) {
               if (i != 0) {
                 outColFile.write(",");
               }
               outColFile.write(header[i] );
             }

             outColFile.println();




             // Each row writes its own cells in order, each one passed through toCsvField. The
             // row's length is not compared with the header's.
             for (int i = 0; csvVector != null && i < csvVector.size(); i++) {
               Vector targetData = (Vector) csvVector.elementAt(i);
               row = "";

               for (int j = 0; j < targetData.size(); j++) {

                if (j != 0) {
                  outColFile.write(",");
                }
                outColFile.write(StringFunctions.toCsvField(targetData.elementAt(j)));
               }

               outColFile.println();


             }

             System.out.println("***before output flush***");
             outColFile.flush();
             byte[] content = outtxt.toByteArray();
             // The headers are set before getOutputStream is called and before any content is
             // written.
             response.setContentType("application/x-download");
             response.setHeader("Content-Disposition", "attachment; filename=" + filename);

             ServletOutputStream sos = response.getOutputStream();

             response.setContentLength(content.length);
             sos.write(content);

             sos.flush();
            }
            catch (Throwable t) {
              t.printStackTrace();
            }
      // Returns so that no HTML is appended after the CSV bytes.
      return;
      } //export data

     // Requires the same non-empty included_uids list as the expiration action, and error 4 when
     // it is missing.
     if (submit.equals("Create Support Force Accounts") && !viewOnlyAdmin) {
       if (error.equals("0") && (webPage.getSessionObject("included_uids") == null || ((lorlelin.util.b.IntVector) webPage.getSessionObject("included_uids")).isEmpty())) {
         error = "4";
       }
       else if (error.equals("0")) {
         createSupportForceAccount((lorlelin.util.b.IntVector) webPage.getSessionObject("included_uids"));
         // Error 7 is set once the call returns, because createSupportForceAccount catches each
         // user's failure itself.
         error = "7";
       }

     }
 }
  // The HtmlMaker calls below name no slots, so their order must match the slots of
  // UserSearchResults.html exactly. Adding or skipping a single call shifts every later value.
  HtmlMaker outputStream = new HtmlMaker(bodyHtmlMakerTemplate);
  response.setContentType("text/html");
  lorlelin.servlet.util.RequestParams.setNoCaching(response);
  System.out.println("***start rendering search result page***");
  outputStream.reset(response);
  lorlelin.webTop.server.webPage.WebPageConstants.setFocus(outputStream, outputStream);

  String isBulk = webPage.getSessionString("bulk_search", "");
  String isSingle = webPage.getSessionString("single_criteria", "");
  String action = webPage.getSessionString("action", "");
  String billingStatuses = webPage.getSessionString("all_billing_statuses","");

  // Heading text: multi-criteria when bulk_search is "Y", single criterion otherwise.
  outputStream.doReplace(isBulk.equals("Y")?"Multi-Criteria Search":"Single Criterion Search");

  outputStream.doReplace(action);

  // Branch "1" shows the criteria block that populateCriteria fills; branch "0" leaves it out.
  outputStream.doSwitchDecision(isBulk.equals("Y")?"1":"0");

  if (isBulk.equals("Y")) {
      populateCriteria(outputStream, webPage);
  }

  // Navigation activity used for the site-tracking labels, with SIGNUP_FROM_WEB_SITE as the
  // default.
  String navigationActivity = webPage.getSessionString("navigation_activity", "SIGNUP_FROM_WEB_SITE");

  System.out.println("***start populating query results***");

  // The counts table appears only when both the date and count vectors are non-empty. Dates and
  // counts are paired by position.
  if (totalSignupVector != null && totalSignupVector.size() > 0 && dateVector != null && dateVector.size() > 0) {
    System.out.println("***totalSignups Vector is not null***");
    outputStream.doSwitchDecision("1");

  // Rounds up: 23 dates give 2 rows, and the remainder 3 adds a third.
  int totalPage = (dateVector.size())/DISPLAY_COLUMN_COUNT;
  if ((dateVector.size())%DISPLAY_COLUMN_COUNT > 0) {
    totalPage++;
  }

  // The two enumerations advance separately. Each table row takes up to ten dates and then up to
  // ten counts, so the last row of the 23-date example holds 3 of each.
  Enumeration myDateEnum = dateVector.elements();
  Enumeration myNumEnum = totalSignupVector.elements();


  int i = 0;
  while (outputStream.doContinueLoop(i < totalPage)) {

    for (int j = 0; outputStream.doContinueLoop(j < DISPLAY_COLUMN_COUNT && myDateEnum.hasMoreElements()); j++) {
      outputStream.doReplace( (String) myDateEnum.nextElement());
    }

    for (int l = 0; outputStream.doContinueLoop(l < DISPLAY_COLUMN_COUNT && myNumEnum.hasMoreElements()); l++) {
      outputStream.doReplace( (String) myNumEnum.nextElement());
    }


      i++;
  } //while
}
else { //if
   outputStream.doSwitchDecision("0");
}

   System.out.println("***error: " + error);
   // The error branch is chosen after the counts table, matching the slot order.
   outputStream.doSwitchDecision(error);


   // Each section's branch follows one pattern: "1" renders its rows, "0" means it was selected
   // but has no rows, and "2" means it was not selected.
   if (displayInfo && infoVector != null && infoVector.size() > 0) {
     System.out.println("***infoData Vector is not null***");
     outputStream.doSwitchDecision("1");
     outputStream.doReplace(infoVector.size());
     if (infoVector.size() == 1) {
       outputStream.doReplace("user");
     } //if
     else {
       outputStream.doReplace("users");
     }

     // Full admins get the extension form; view-only admins get a different block.
     outputStream.doSwitchDecision(!viewOnlyAdmin?"admin":"viewOnly");

     if (!viewOnlyAdmin) {
       String start_time2 = "0";
       String end_time2 = "0";
       // Redisplays the values saved when the expiration action ran. A blank starting date falls
       // back to expire_date.
       start_time2 = webPage.getSessionString("days_extended", "");
       end_time2 = webPage.getSessionString("starting_date", "expire_date");

       if (end_time2 == null || StringFunctions.isEmpty(end_time2)) {
         end_time2 = "expire_date";
       }
       System.out.println("***startingDate: " + end_time2);
       outputStream.doReplace(start_time2);

       // Marks the matching starting-date radio button. A value that starts with neither "expire"
       // nor "signup" leaves both unchecked.
       if (end_time2.startsWith("expire")) {
         outputStream.doReplace("checked");
         System.out.println("***startingDate is expiration date***");
       }
       else {
         outputStream.doReplace("");
       }

       if (end_time2.startsWith("signup")) {
         outputStream.doReplace("checked");
         System.out.println("***startingDate is signup date***");
       }
       else {
         outputStream.doReplace("");
       }


     }
     // The template has separate admin and view-only switches here and just below, and each one
     // needs its own decision.
     outputStream.doSwitchDecision(!viewOnlyAdmin?"admin":"viewOnly");

     outputStream.doSwitchDecision(!viewOnlyAdmin?"admin":"viewOnly");
     if (!viewOnlyAdmin) {
       outputStream.doReplace(infoVector.size());
     }

     // No requestType is passed because INFO_ITEMS has no Navigation Type column.
     populateOrderByArrow(outputStream, orderBy, INFO_ITEMS, null);

     Enumeration myEnum = infoVector.elements();
     Vector eachVector = null;
     String porf = null;
     String element = null;
     int iter = 0;
     // Rows are numbered from 1. Each number feeds both the row label and its select.N checkbox
     // name, which doGet scans on the next submit.
     while (outputStream.doContinueLoop(myEnum.hasMoreElements())) {
       iter++;
       outputStream.doReplace(iter);
       outputStream.doReplace(SELECT + iter);
       eachVector = (Vector) myEnum.nextElement();
       int j = 0;
       // Walks the row cells in INFO_ITEMS order. A UseritemID cell fills two or three slots
       // depending on admin level; every other column fills one.
       for (int i = 0; i < INFO_ITEMS.length; i++) {
         porf = (String) eachVector.elementAt(j);
         if (INFO_ITEMS[i].equals("UseritemID") && !StringFunctions.isEmpty(porf)) {
           outputStream.doReplace(porf);

           outputStream.doSwitchDecision((!viewOnlyAdmin)?"admin":"viewOnly");
           if (!viewOnlyAdmin) {
             outputStream.doReplace(porf);
           }

           outputStream.doReplace(porf);
         }
         else if (INFO_ITEMS[i].equals("Server Name") && !StringFunctions.isEmpty(porf) && porf.indexOf('.') > 0) {
           // Keeps the text before the first dot, so "node7.host.local" becomes "node7". A name
           // with no dot, or one that starts with a dot, falls through to the escaped branch.
           porf = porf.substring(0,porf.indexOf('.'));
           outputStream.doReplace(porf);
         }
         else if (INFO_ITEMS[i].equals("Referral") && !StringFunctions.isEmpty(porf)) {
           // Referral "-1" and all view-only output are written plainly. For full admins any other
           // referral becomes a link to UserInfo for that id.
           if (porf.equals("-1") || viewOnlyAdmin) {
             outputStream.doReplace(porf);
           }
           else {
             outputStream.doReplace("<a class=\"admin_a\" href=\"/servlet/lorlelin.marketingSystem.servlets.UserInfo?UID=" + porf + "\"><font size=2>" + porf + "</font></a>");
           }
         }
         else {
           // Empty cells become a non-breaking space so the table cell keeps its shape. Other text
           // is escaped before output.
           outputStream.doReplace((StringFunctions.isEmpty(porf))?"&nbsp;":TotalSignupTracking.escapeHtml(porf));
         }
         j++;
       } //inner for

     } //while



   } //if
   else if (displayInfo) {
    // Selected, but the query returned no rows.
    outputStream.doSwitchDecision("0");
   }
   else {
     // Not selected.
     outputStream.doSwitchDecision("2");
   }

  if (displaySubscription && subscriptionVector != null && subscriptionVector.size() > 0) {
    System.out.println("***subscriptionData Vector is not null***");
    outputStream.doSwitchDecision("1");
    outputStream.doReplace(subscriptionVector.size());
    if (subscriptionVector.size() == 1) {
      outputStream.doReplace("user");
    }
    else {
      outputStream.doReplace("users");
    }

    populateOrderByArrow(outputStream, orderBy, SUBSCRIPTION_ITEMS, null);


    Enumeration myEnum = subscriptionVector.elements();
    Vector eachVector = null;
    String porf = null;
    String element = null;
    int iter = 0;
    while (outputStream.doContinueLoop(myEnum.hasMoreElements())) {
      iter++;
      outputStream.doReplace(iter);
      eachVector = (Vector) myEnum.nextElement();
      // Subscription rows are read by index in SUBSCRIPTION_ITEMS order, so each row needs at
      // least 21 cells.
      for (int i = 0; i < SUBSCRIPTION_ITEMS.length; i++) {
        porf = (String) eachVector.elementAt(i);

        if (SUBSCRIPTION_ITEMS[i].equals("UseritemID") && !StringFunctions.isEmpty(porf)) {
          if (viewOnlyAdmin) {
            outputStream.doSwitchDecision("viewOnly");
          }
          else {

            outputStream.doSwitchDecision("admin");
            outputStream.doReplace(porf);
          }
         outputStream.doReplace(porf);
        }
        else if (SUBSCRIPTION_ITEMS[i].equals("Server Name") && !StringFunctions.isEmpty(porf) && porf.indexOf('.') > 0) {
          porf = porf.substring(0,porf.indexOf('.'));
          outputStream.doReplace(porf);
        }
        else if (SUBSCRIPTION_ITEMS[i].equals("Referral") && !StringFunctions.isEmpty(porf)) {
          if (porf.equals("-1") || viewOnlyAdmin) {
            outputStream.doReplace(porf);
          }
          else {
            outputStream.doReplace("<a class=\"admin_a\" href=\"/servlet/lorlelin.marketingSystem.servlets.UserInfo?UID=" + porf + "\"><font size=2>" + porf + "</font></a>");
          }
        }
        else {
          outputStream.doReplace((StringFunctions.isEmpty(porf))?"&nbsp;":TotalSignupTracking.escapeHtml(porf));
        }

      } //inner for

    }
  } //if
  else if (displaySubscription) {
   outputStream.doSwitchDecision("0");
  }
  else {
    outputStream.doSwitchDecision("2");
  }

  if (displayActivities && connectionVector != null && connectionVector.size() > 0) {
    System.out.println("***connectionData Vector is not null***");
    outputStream.doSwitchDecision("1");
    // Every selected activity must have an Integer entry in both count tables. A missing entry
    // makes intValue throw on null.
    Vector myVector = (Vector) webPage.getSessionObject("selected_activities");
    Hashtable sizeTable = (Hashtable) webPage.getSessionObject("user_counts");
    Hashtable sizeTable2 = (Hashtable) webPage.getSessionObject("filtered_user_counts");
    String filterlevel = webPage.getSessionString("ACTIVITY_FILTER_LEVEL", "100");
    System.out.println("***filterLevel: " + filterlevel);
    Enumeration myEnum = myVector.elements();
    String porf = null;
    int index = -1;
    int activityIndex = -1;
    int iter = 0;

    while ( outputStream.doContinueLoop(myEnum.hasMoreElements())) {
       porf = (String) myEnum.nextElement();
       int userCount2 = ((Integer)sizeTable2.get(porf)).intValue();
       int userCount = ((Integer) sizeTable.get(porf)).intValue();;
       outputStream.doReplace(porf); //activity

       outputStream.doReplace(userCount2); //filtered user count
       outputStream.doReplace(userCount); //user count

       iter++;
      }//while porf

      // Filter level shown with the counts, defaulting to "100".
      outputStream.doReplace(filterlevel);

      outputStream.doReplace(connectionVector.size());
      if (connectionVector.size() == 1) {
        outputStream.doReplace("user");
      }
      else {
        outputStream.doReplace("users");
      }

      populateOrderByArrow(outputStream, orderBy, CONNECTION_ITEMS, null);


      myEnum = connectionVector.elements();
      Vector eachVector = null;
      porf = null;
      String element = null;
      iter = 0;
      while (outputStream.doContinueLoop(myEnum.hasMoreElements())) {
        iter++;
        outputStream.doReplace(iter);
        eachVector = (Vector) myEnum.nextElement();
        for (int i = 0; i < CONNECTION_ITEMS.length; i++) {

          // the last six columns may hold Long traffic values
          if(i < CONNECTION_ITEMS.length-6 || !(eachVector.elementAt(i) instanceof Long)) {
            // The first 11 cells are Strings. Any of the last six that is not a Long is also
            // treated as a String here.
            porf = (String) eachVector.elementAt(i);
            if (CONNECTION_ITEMS[i].equals("UseritemID") && !StringFunctions.isEmpty(porf)) {
              if (viewOnlyAdmin) {
                outputStream.doSwitchDecision("viewOnly");
              }
              else {
                outputStream.doSwitchDecision("admin");
                outputStream.doReplace(porf);
              }
              outputStream.doReplace(porf);
            }
            else if (CONNECTION_ITEMS[i].equals("Server Name") && !StringFunctions.isEmpty(porf) && porf.indexOf('.') > 0) {
              porf = porf.substring(0,porf.indexOf('.'));
              outputStream.doReplace(porf);
            }
            else if (CONNECTION_ITEMS[i].equals("Referral") && !StringFunctions.isEmpty(porf)) {
              if (porf.equals("-1") || viewOnlyAdmin) {
                outputStream.doReplace(porf);
              }
              else {
                outputStream.doReplace("<a class=\"admin_a\" href=\"/servlet/lorlelin.marketingSystem.servlets.UserInfo?UID=" + porf + "\"><font size=2>" + porf + "</font></a>");
              }
            }
            else {
              outputStream.doReplace((StringFunctions.isEmpty(porf))?"&nbsp;":TotalSignupTracking.escapeHtml(porf));
            }

          }
          else {
            // Traffic figures held as Long are written as numbers and skip the text formatting.
            outputStream.doReplace(((Long)eachVector.elementAt(i)).longValue());
          }
        } //inner for

      }
    }
    else if (displayActivities) {
     outputStream.doSwitchDecision("0");
    }
    else {
      outputStream.doSwitchDecision("2");
    }

    if (displayVerificationLink && verificationVector != null && verificationVector.size() > 0) {
      System.out.println("***verificationData Vector is not null***");
      outputStream.doSwitchDecision("1");
      outputStream.doReplace(verificationVector.size());
      if (verificationVector.size() == 1) {
        outputStream.doReplace("user");
      } //if
      else {
        outputStream.doReplace("users");
      }


      outputStream.doSwitchDecision(!viewOnlyAdmin?"admin":"viewOnly");
      outputStream.doSwitchDecision(!viewOnlyAdmin?"admin":"viewOnly");

      // the verification link column has no sort arrow
      String[] verification_items_array = new String[VERIFICATION_ITEMS.length - 1];
      // Copies all titles except the last, so the sort-arrow slots stop before Verification Link.
      for (int i = 0; i < (VERIFICATION_ITEMS.length - 1); i++) {
        verification_items_array[i] = VERIFICATION_ITEMS[i];
      }

      populateOrderByArrow(outputStream, orderBy, verification_items_array, null);



      Enumeration myEnum = verificationVector.elements();
      Vector eachVector = null;
      String porf = null;
      String element = null;
      int iter = 0;
      while (outputStream.doContinueLoop(myEnum.hasMoreElements())) {
        iter++;
        outputStream.doReplace(iter);
        outputStream.doReplace(SELECT + iter);
        eachVector = (Vector) myEnum.nextElement();
        for (int i = 0; i < VERIFICATION_ITEMS.length; i++) {
          porf = (String) eachVector.elementAt(i);

          if (VERIFICATION_ITEMS[i].equals("UseritemID") && !StringFunctions.isEmpty(porf)) {
           outputStream.doReplace(porf);
          if (viewOnlyAdmin) {
            outputStream.doSwitchDecision("viewOnly");
          }
          else {

            outputStream.doSwitchDecision("admin");
            outputStream.doReplace(porf);
          }
           outputStream.doReplace(porf);
          }
          else {
            // Verification cells, including the link, are written as stored, without the
            // escapeHtml step used by the other sections.
            outputStream.doReplace((StringFunctions.isEmpty(porf))?"&nbsp;":porf);
          }

        } //inner for

      }
    } //if
    else if (displayVerificationLink) {
      outputStream.doSwitchDecision("0");
    }
    else {
      outputStream.doSwitchDecision("2");
    }

    // Site tracking has two template blocks, all rows first and distinct users second, and each
    // one takes a decision. In both branches below, exactly one block receives "1".
    if (displaySiteTracking && downloadVector != null && downloadVector.size() > 0) {
      System.out.println("***downloadData Vector is not null***");

      if (!displayDistinctUsers) {
        System.out.println("***display all***");

        outputStream.doSwitchDecision("1");

        populateNavigationData(outputStream, downloadVector, displayDistinctUsers, orderBy, navigationActivity, viewOnlyAdmin);
        outputStream.doSwitchDecision("2");

      } //if

      else {
        System.out.println("***display distinct users***");
        outputStream.doSwitchDecision("2");
        outputStream.doSwitchDecision("1");

        populateNavigationData(outputStream, downloadVector, displayDistinctUsers, orderBy, navigationActivity, viewOnlyAdmin);
      } //else



  } //if
  else if (displaySiteTracking && displayDistinctUsers) {
    // Distinct view selected with no rows: the all-rows block is hidden and the distinct block
    // shows its empty message.
    outputStream.doSwitchDecision("2");
    outputStream.doSwitchDecision("0");
  }
  else if (displaySiteTracking) {
   // All-rows view selected with no rows: the empty message goes in the first block and the
   // distinct block is hidden.
   outputStream.doSwitchDecision("0");
   outputStream.doSwitchDecision("2");
  }
  else {
    // Site tracking not selected: both blocks are hidden.
    outputStream.doSwitchDecision("2");
    outputStream.doSwitchDecision("2");
  }

 System.out.println("***before closing html maker***");
  // Closes the HtmlMaker once every slot has been filled.
  outputStream.close();
 } //method doGet


 /**
  * Returns a two-element vector of section code and row vector for the first section that is
  * selected and has rows. If none qualifies it returns an empty vector, which callers must check
  * before indexing.
  */
 public static Vector getDataVector(boolean displayInfo, Vector infoVector, boolean displaySubscription, Vector subscriptionVector,
                                    boolean displayActivities, Vector connectionVector, boolean displayVerificationLink, Vector verificationVector,boolean displaySiteTracking, Vector downloadVector) {
   Vector retVector = new Vector();

   System.out.println("***getDataVector()***");

   String retVal = "1";
   Vector dataVector = null;
   if (displayInfo && infoVector != null && infoVector.size() > 0) {
     System.out.println("***totalSignups Vector is not null***");
     retVector.add("1");
     retVector.add(infoVector);
   }

   else if (displaySubscription && subscriptionVector != null && subscriptionVector.size() > 0) {
     System.out.println("***displaySubscription Vector is not null***");
     retVector.add("2");
     retVector.add(subscriptionVector);
   }

   else if (displayActivities && connectionVector != null && connectionVector.size() > 0) {
         System.out.println("***connectionData Vector is not null***");
         retVector.add("3");
         retVector.add(connectionVector);
    } //if

    else if (displayVerificationLink && verificationVector != null && verificationVector.size() > 0) {
      System.out.println("***verificationData Vector is not null***");
      retVector.add("4");
      retVector.add(verificationVector);

    }

    else if (displaySiteTracking && downloadVector != null && downloadVector.size() > 0) {
      System.out.println("***downloadData Vector is not null***");
      retVector.add("5");
      retVector.add(downloadVector);
    }



    return retVector;
 }

   /**
    * Returns a new vector holding the same inner vectors. The retVector argument is replaced
    * locally, so the caller's vector is left untouched. An element that is not a Vector throws
    * ClassCastException.
    */
   public static Vector copyVector(Vector retVector, Vector vector) {
   retVector = new Vector();
   for (int i = 0; vector != null && i < vector.size(); i++) {
     System.out.println("***object type: " + vector.elementAt(i));
     retVector.add((Vector) vector.elementAt(i));
   } //for
   return retVector;
 } //method copyVector


  /**
   * Builds the MMDDYYYY.csv suffix from the current time in the PST zone.
   */
  public static String getFileNameExtension() {
   long millis = System.currentTimeMillis();
   String timezone = "PST";
   String extension = "";
   String monthStr = String.valueOf(SimpleDateFunctions.getField(millis, timezone, Calendar.MONTH) + 1);
   String day = String.valueOf(SimpleDateFunctions.getField(millis, timezone, Calendar.DAY_OF_MONTH));
   String year = String.valueOf(SimpleDateFunctions.getField(millis, timezone, Calendar.YEAR));

   // Calendar.MONTH starts at 0, hence the +1 above. Month index 2 becomes "3" and then "03", and
   // day 5 becomes "05".
   monthStr = ((Integer.parseInt(monthStr) < 10)?"0" + monthStr:monthStr);
   day = ((Integer.parseInt(day) < 10)?"0" + day:day);

   extension = monthStr + day + year + ".csv";

   return extension;
 }


 /**
  * For each id, loads name, email and locale and calls SingleSignOn.getSFUserName with true. A
  * failure for one user is logged and the loop continues with the next.
  */
 public static void createSupportForceAccount (lorlelin.util.b.IntVector uids) {
   Vector x = null;

   Connection connection = null;
   PreparedStatement statement = null;
   ResultSet rs = null;
   int uid = -1;

   String firstname = "";
   String lastname = "";
   String email = "";
   String locale = "";

   int num = -1;
   for (int i = 0; i < uids.size(); i++) {
     uid = uids.getInt(i);
     firstname = lorlelin.webTop.server.UserItemQueries.getFirstName(uid);
     lastname = lorlelin.webTop.server.UserItemQueries.getLastName(uid);
     email = lorlelin.webTop.server.UserItemQueries.getEmail(uid);
     locale = lorlelin.webTop.server.UserItemQueries.getLocale(uid);

     // Only "en-US" is rewritten, to "en_US". Other locales pass through unchanged.
     if ("en-US".equals(locale)) {
       locale = "en_US";
     }

      try {
      SingleSignOn.getSFUserName(uid, firstname, lastname, email, locale, true);
      }
      catch (Exception e) {
        System.out.println("***Supportforce is throwing an exception***uid: " + uid);
        e.printStackTrace();
      }
    }//for, support
  }//support force


    /**
     * Writes the stored search criteria back into the criteria block, one slot per call in
     * template order.
     */
    public static void populateCriteria(HtmlMaker outputStream, SessionManager webPage) {

      System.out.println("***populateCriteria***");

      String action = webPage.getSessionString("action", "");

      String start_month = webPage.getSessionString("start_month", "");
      String start_day = webPage.getSessionString("start_day", "");
      String start_year = webPage.getSessionString("start_year", "");
      String start_hour = webPage.getSessionString("start_hour", "");
      String start_min = webPage.getSessionString("start_min", "");

      String end_month = webPage.getSessionString("end_month", "");
      String end_day = webPage.getSessionString("end_day", "");
      String end_year = webPage.getSessionString("end_year", "");
      String end_hour = webPage.getSessionString("end_hour", "");
      String end_min = webPage.getSessionString("end_min", "");
      String displayMode = webPage.getSessionString("display_mode", "");

      String start_month2 = webPage.getSessionString("start_month2", "");
      String start_day2 = webPage.getSessionString("start_day2", "");
      String start_year2 = webPage.getSessionString("start_year2", "");
      String start_hour2 = webPage.getSessionString("start_hour2", "");
      String start_min2 = webPage.getSessionString("start_min2", "");

      String end_month2 = webPage.getSessionString("end_month2", "");
      String end_day2 = webPage.getSessionString("end_day2", "");
      String end_year2 = webPage.getSessionString("end_year2", "");
      String end_hour2 = webPage.getSessionString("end_hour2", "");
      String end_min2 = webPage.getSessionString("end_min2", "");


      String exclude_invitees = webPage.getSessionString("exclude_invitees","");
      String philips_users = webPage.getSessionString("philips_users","");
      String lorlelin_users = webPage.getSessionString("lorlelin_users", "");
      String select_generation = webPage.getSessionString("select_generation", "");
      String selected_generations = webPage.getSessionString("selected_generations", "");
      String exclude_test_accounts = webPage.getSessionString("exclude_test_accounts", "");
      String email_verified = webPage.getSessionString("email_verified", "");
      String allow_emails = webPage.getSessionString("allow_emails", "");

      String email_optout = webPage.getSessionString("email_optout", "");
      String priritia_optout = webPage.getSessionString("priritia_optout", "");

      String billing_statuses = webPage.getSessionString("all_billing_statuses", "");
      String selected_statuses = webPage.getSessionString("selected_statuses", "");

      String desktop_beta_only = webPage.getSessionString("desktop_beta_only", "");
      String admin_only = webPage.getSessionString("admin_only", "");
      String lorlelin_emp_only = webPage.getSessionString("lorlelin_emp_only", "");
      String download_master_only = webPage.getSessionString("download_master_only", "");



      // Actions whose name ends in "Period" label the date range Subscription; all others label it
      // Signup.
      if (action.endsWith("Period")) {
        outputStream.doReplace("Subscription");
      }
      else {
        outputStream.doReplace("Signup");
      }




      outputStream.doReplace(start_month);
      outputStream.doReplace(start_day);
      outputStream.doReplace(start_year);
      outputStream.doReplace(start_hour);
      outputStream.doReplace(start_min);


      if (action.endsWith("Period")) {
        outputStream.doReplace("Subscription");
      }
      else {
        outputStream.doReplace("Signup");
      }
      outputStream.doReplace(end_month);
      outputStream.doReplace(end_day);
      outputStream.doReplace(end_year);
      outputStream.doReplace(end_hour);
      outputStream.doReplace(end_min);
      outputStream.doReplace(displayMode);



      // Each flag is shown through getCase: "Y" gives the first label, "N" the second, and
      // anything else "No Filter".
      outputStream.doReplace(getCase(exclude_invitees, "Exclude", "Select"));
      outputStream.doReplace(getCase(philips_users, "Philips Users Only", "Exclude Philips Users"));
      outputStream.doReplace(getCase(lorlelin_users, "Lorlelin Referred Only", "Exclude Lorlelin Referred Users"));

      outputStream.doReplace(getCase(select_generation, "Select Generations: ", "No Filter"));
      // The generation list fills its slot only when generation filtering is on. Otherwise an
      // empty string keeps the slot count steady.
      if (select_generation.equals("Y")) {
        outputStream.doReplace(selected_generations);
      }
      else {
        outputStream.doReplace("");
      }
      outputStream.doReplace(getCase(allow_emails, "Opt Out Users", "Opt In Users"));
      outputStream.doReplace(getCase(email_optout, "Opt Out Users", "Opt In Users"));
      outputStream.doReplace(getCase(priritia_optout, "Opt Out Users", "Opt In Users"));



      outputStream.doReplace(getCase(exclude_test_accounts, "Exclude Test Accounts", "Test Accounts Only"));
      outputStream.doReplace(getCase(email_verified, "Email verified", "Email not verified"));


      // For billing, "Y" means all statuses. The selected list is printed only for "N".
      outputStream.doReplace(getCase(billing_statuses, "All statuses", "Select statuses: "));
      if (billing_statuses.equals("N")) {
        outputStream.doReplace(selected_statuses);
      }
      else {
        outputStream.doReplace("");
      }
    System.out.println("***");

    outputStream.doReplace(getCase(desktop_beta_only, "Select", "Exclude"));
    outputStream.doReplace(getCase(admin_only, "Select", "Exclude"));
    outputStream.doReplace(getCase(lorlelin_emp_only, "Select", "Exclude"));
    outputStream.doReplace(getCase(download_master_only, "Select", "Exclude"));

      outputStream.doReplace(start_month2);
      outputStream.doReplace(start_day2);
      outputStream.doReplace(start_year2);
      outputStream.doReplace(start_hour2);
      outputStream.doReplace(start_min2);

      outputStream.doReplace(end_month2);
      outputStream.doReplace(end_day2);
      outputStream.doReplace(end_year2);
      outputStream.doReplace(end_hour2);
      outputStream.doReplace(end_min2);


    }

    /**
     * Maps a Y/N flag to a label. For example, ("Y", "Exclude", "Select") gives "Exclude", ("N",
     * ...) gives "Select", and "" gives "No Filter".
     */
    public static String getCase(String status, String yes, String no) {
     String retVal = "No Filter";
     if (status.equals("Y")) {
        retVal  = yes;
     }
     else if (status.equals("N")) {
       retVal = no;
     }
     return retVal;
    }


  /**
   * Fills one slot per column, or two for Navigation Type and Timestamp, with a down arrow only on
   * the column currently sorted. For example, orderBy "lastname" puts the arrow on Last Name and
   * nothing on the others.
   */
  public static void populateOrderByArrow(HtmlMaker outputStream, String orderBy, String[] items, String requestType) {
     for (int i = 0;  i < items.length; i++) {
       System.out.println("***populateOrderByArrow()***INFO_ITEMS[i]: " + items[i] + " navigationType: " + requestType + " orderBy: " + orderBy);

       // Only populateNavigationData passes a requestType, and only its column lists contain
       // Navigation Type, so this Hashtable lookup never receives the null that the other callers
       // pass.
       if (items[i].equals("Navigation Type")) {
           System.out.println("***replace navigation type***" + trackingTypeLookUp.get(requestType));
           outputStream.doReplace( (String) trackingTypeLookUp.get(requestType));
       }
       else if (items[i].equals("Timestamp")) {
         // The Timestamp column also receives the current orderBy value in an extra slot.
         outputStream.doReplace(orderBy);
       }

       // A column matches when its orderby key equals orderBy. Timestamp, whose key is dtimestamp,
       // also matches qtimestamp.
       if (orderBy.equals( (String) columnOrderbyTable.get(items[i])) || (items[i].equals("Timestamp") && orderBy.equals("qtimestamp"))) {
            outputStream.doReplace("<div><img src=\"/s_images/common/arrow.plain.down.gif\"></div>");
          }
          else {
            outputStream.doReplace("");
          }

      }
      System.out.println("***End populateOrderByArrow()***");
  } //method populateOrderByArrow


  /**
   * Fills the site-tracking block: row count, label, radio states, header arrows and then one line
   * per row, with the columns chosen by displayDistinctUsers.
   */
  public static void populateNavigationData(HtmlMaker outputStream, Vector downloadVector, boolean displayDistinctUsers, String orderBy, String navigationActivity, boolean viewOnlyAdmin) {

      System.out.println("***populateNavigationData() displayDistinctUsers: " + displayDistinctUsers);

      outputStream.doReplace(downloadVector.size());


      if (downloadVector.size() == 1) {
        outputStream.doReplace("user");
      } //if
      else {
        outputStream.doReplace("users");
      }

      // Label for the current navigation activity, taken from
      // TotalSignupTracking.NAVIGATION_LOOKUP.
      outputStream.doReplace((String)TotalSignupTracking.NAVIGATION_LOOKUP.get(navigationActivity));
      // Exactly one of the two radio slots, distinct or all, is checked.
      outputStream.doReplace(displayDistinctUsers?"checked":"");
      outputStream.doReplace(displayDistinctUsers?"":"checked");

      outputStream.doSwitchDecision(!viewOnlyAdmin?"admin":"viewOnly");

      // Both column lists have 16 entries, so this array is filled completely whichever list is
      // copied.
      String[] download_items_array = new String[DOWNLOAD_ITEMS.length];
      if (displayDistinctUsers) {
        for (int i = 0; i < DISTINCT_DOWNLOAD_ITEMS.length; i++) {
          download_items_array[i] = DISTINCT_DOWNLOAD_ITEMS[i];
        }
      }
      else {
        for ( int i = 0; i < DOWNLOAD_ITEMS.length; i++) {
          download_items_array[i] = DOWNLOAD_ITEMS[i];
        }
      }

      populateOrderByArrow(outputStream, orderBy, download_items_array, navigationActivity);

      try {
        Enumeration myEnum = downloadVector.elements();
        Vector eachVector = null;
        String porf = null;
        String element = null;
        int iter = 0;

        while (outputStream.doContinueLoop(myEnum.hasMoreElements())) {
          iter++;
          outputStream.doReplace(iter);

          outputStream.doReplace(SELECT + iter);

          eachVector = (Vector) myEnum.nextElement();
          // Row cells are read by index in the chosen column order.
          for (int i = 0; i < download_items_array.length; i++) {
            porf = (String) eachVector.elementAt(i);


            if (download_items_array[i].equals("UseritemID") && !StringFunctions.isEmpty(porf)) {
             outputStream.doReplace(porf);
            if (viewOnlyAdmin) {
              outputStream.doSwitchDecision("viewOnly");
            }
            else {

              outputStream.doSwitchDecision("admin");
              outputStream.doReplace(porf);
            }
             outputStream.doReplace(porf);
            }
            else if (download_items_array[i].equals("Referral") && !StringFunctions.isEmpty(porf)) {
              if (porf.equals("-1") || viewOnlyAdmin) {
                outputStream.doReplace(porf);
              }
              else {
                 outputStream.doReplace("<a class=\"admin_a\" href=\"/servlet/lorlelin.marketingSystem.servlets.UserInfo?UID=" + porf + "\"><font size=2>" + porf + "</font></a>");
              }
            }
            else if (download_items_array[i].equals("Navigation Type")) {
               // A null navigation type is shown as "MIONETPUBLIC". An empty one is shown as
               // "&nbsp;".
               if (porf == null) porf = "MIONETPUBLIC";
               outputStream.doReplace((StringFunctions.isEmpty(porf))?"&nbsp;":porf);

            }
            else {
              outputStream.doReplace((StringFunctions.isEmpty(porf))?"&nbsp;":TotalSignupTracking.escapeHtml(porf));
            }
          } //for

        } //while
      } catch (Throwable t) {
                // A failure part-way through the rows is only printed. Rendering of the page then
                // carries on after this call.
                t.printStackTrace();
       } //catch


    } //method populateNavigationData


  /**
   * Reruns the session's stored queries for any displayed section the request lacks, using the
   * current sort. The counts and info block is checked on its own. After it, at most one of
   * subscription, activities, verification and site tracking is reloaded, because those four form
   * an else-if chain.
   */
  public static void checkAndReloadData(SessionManager webPage, HttpServletRequest request) {
    Vector dateVector = request.getAttribute("DATES") != null?(Vector) request.getAttribute("DATES"):(Vector) null;
    Vector totalSignupVector = request.getAttribute("TOTAL_SIGNUPS") != null?(Vector) request.getAttribute("TOTAL_SIGNUPS"):(Vector) null;
    Vector infoVector = request.getAttribute("INFO_DATA") != null?(Vector) request.getAttribute("INFO_DATA"):(Vector) null;
    Vector subscriptionVector = request.getAttribute("SUBSCRIPTION_DATA") != null?(Vector) request.getAttribute("SUBSCRIPTION_DATA"):(Vector) null;
    Vector connectionVector = request.getAttribute("CONNECTION_DATA") != null?(Vector) request.getAttribute("CONNECTION_DATA"):(Vector) null;
    Vector verificationVector = request.getAttribute("VERIFICATION_DATA") != null?(Vector) request.getAttribute("VERIFICATION_DATA"):(Vector) null;
    Vector downloadVector = request.getAttribute("NAVIGATION_DATA") != null?(Vector) request.getAttribute("NAVIGATION_DATA"):(Vector) null;

    boolean displayCounts = webPage.getSessionBoolean("display_counts", false);

    boolean displayInfo = webPage.getSessionBoolean("display_info", false);
    boolean displaySubscription = webPage.getSessionBoolean("display_subscription", false);
    boolean displayActivities = webPage.getSessionBoolean("display_activities", false);
    boolean displayVerificationLink = webPage.getSessionBoolean("display_verification_link", false);

    boolean displaySiteTracking = webPage.getSessionBoolean("display_site_tracking", false);

    String orderByFromScreen = lorlelin.servlet.util.RequestParams.getParameterString("orderby","",request);
    // Same sort rule as doGet: an unknown or empty parameter falls back to the session value.
    String orderBy = (StringFunctions.isEmpty(orderByFromScreen) || !orderByOptions.containsKey(orderByFromScreen))?webPage.getSessionString("orderby", " uid"):orderByFromScreen;

    System.out.println("***checkAndReloadData() orderByFromScreen: " + orderByFromScreen + " orderBy: " + orderBy);


    boolean selectAlliances = webPage.getSessionBoolean("select_alliances", false);
    // Alliance ids are split from a comma string; empty tokens are skipped.
    Vector alliance_params = convertStringToVector(webPage.getSessionString("alliance_params",""));

    String navigationActivity = webPage.getSessionString("navigation_activity", "SIGNUP_FROM_WEB_SITE");

    // Seven activity-level flags, passed to the connection query in the same order as
    // ACTIVITY_LEVELS.
    String x1 = webPage.getSessionString("0_50kb", "");
    String x2 = webPage.getSessionString("51_100kb", "");
    String x3 = webPage.getSessionString("101_500kb", "");
    String x4 = webPage.getSessionString("501_1000kb", "");
    String x5 = webPage.getSessionString("1001_5000kb", "");
    String x6 = webPage.getSessionString("5001_10000kb", "");
    String x7 = webPage.getSessionString("10000+kb", "");

    // && binds tighter than ||, so this reads (counts shown and no dates) or (info shown and no
    // info rows).
    if (displayCounts && dateVector == null || displayInfo && infoVector == null) {
      String str = webPage.getSessionString("bulk_search", "");
      String str2 = webPage.getSessionString("single_criteria", "");
      String cquery = webPage.getSessionString("count_query", "");
      String iquery = webPage.getSessionString("info_query", "");

      long start_long = webPage.getSessionLong("start_time",0);
      long end_long = webPage.getSessionLong("end_time",0);
      long interval = webPage.getSessionLong("duration",0);
      String info_param = webPage.getSessionString("info_param","");

      Connection connection = null;

      try {
        // The count and info queries run on a connection from getConnectionSlave; the
        // subscription, activity and verification reloads below use getConnection.
        connection = ConnectionPools.getConnectionSlave();

        // Bulk and single flags are checked separately, so both queries run if both flags are "Y".
        if (str.equals("Y")) {
          System.out.println("***bulk search***");
          TotalSignupTrackingForm.executeCountQueries(cquery, start_long, end_long, interval, selectAlliances, webPage,
                                           request, connection, alliance_params
                                           );
          if (displayInfo) {
            TotalSignupTrackingForm.executeInfoQuery(iquery, start_long, end_long, selectAlliances, webPage.getSessionBoolean("infoWhereClause2Empty", false), alliance_params, orderBy, webPage, request, connection);
          } //if
        } //if

        if (str2.equals("Y")) {
          System.out.println("***Single criterion***");
          TotalSignupTrackingForm.executeInfoQuery(iquery, orderBy, webPage, request, connection);

        } //if

        // Closed here on success. Only SQLException reaches the catch below, which closes the
        // connection.
        ConnectionPools.closeConnection(connection);
      }
      catch (SQLException t) {
        System.out.println("***Re run search queries didn't go well!!!");
        t.printStackTrace();
        ConnectionPools.closeConnectionAndCatchExceptions(connection);
       }
  } //main if

    // Subscription reload uses the start and end times as strings, while the activity reload below
    // reads them as longs.
    if (displaySubscription && subscriptionVector == null) {
      String squery = webPage.getSessionString("subscription_query", "");
      String start_time1b = webPage.getSessionString("start_time", "");
      String end_time1b = webPage.getSessionString("end_time", "");

      Connection connection = null;


       try {
           connection = ConnectionPools.getConnection();
           TotalSignupTrackingForm.executeSubscriptionQuery(squery, start_time1b, end_time1b, selectAlliances, alliance_params, orderBy, webPage, request,connection);
           ConnectionPools.closeConnection(connection);
      } //try
      catch (SQLException t) {
        System.out.println("***Re run subscription query didn't go well!!!");
        t.printStackTrace();
        ConnectionPools.closeConnectionAndCatchExceptions(connection);
      }

    }
    else if (displayActivities && connectionVector == null) {
        long start_time1b = webPage.getSessionLong("start_time", 0);
        long end_time1b = webPage.getSessionLong("end_time", 0);
        String start_time2 = webPage.getSessionString("start_time2", "");
        String end_time2 = webPage.getSessionString("end_time2", "");
        String cquery = webPage.getSessionString("connection_query", "");

       Connection connection = null;

       try {
           connection = ConnectionPools.getConnection();
           // The activity flags are passed as one array, in level order.
           TotalSignupTrackingForm.executeConnectionQuery(cquery, start_time1b, end_time1b, start_time2, end_time2, selectAlliances, alliance_params, new String[] {x1, x2, x3, x4, x5, x6, x7}, orderBy, webPage, request, connection);
           ConnectionPools.closeConnection(connection);
      } //try
      catch (Throwable t) {
        System.out.println("***Re run connection query didn't go well!!!");
        t.printStackTrace();
        ConnectionPools.closeConnectionAndCatchExceptions(connection);
      }

    }
    else if (displayVerificationLink && verificationVector == null) {
      String bulk = webPage.getSessionString("bulk_search", "");

      String single_criteria = webPage.getSessionString("single_criteria", "");

      String vquery = webPage.getSessionString("verification_query", "");

      long start_long2 = webPage.getSessionLong("start_time",0);
      long end_long2 = webPage.getSessionLong("end_time",0);
      String info_param2 = webPage.getSessionString("info_param","");

      Connection connection = null;

      try {
        connection = ConnectionPools.getConnection();

        if (bulk.equals("Y")) {
           TotalSignupTrackingForm.executeVerificationQuery(vquery, start_long2, end_long2, selectAlliances, alliance_params, orderBy, webPage, request,connection);
        } //if

        if (single_criteria.equals("Y")) {
          TotalSignupTrackingForm.executeVerificationQuery(vquery, orderBy, webPage, request, connection);
        } //if
        ConnectionPools.closeConnection(connection);

      } //try verification data
      catch (Throwable t) { //catch
        System.out.println("***Re run verification queries didn't go well!!!");
        t.printStackTrace();
        ConnectionPools.closeConnectionAndCatchExceptions(connection);
      }

    } //if verification data
    else if (displaySiteTracking && downloadVector == null) {
      System.out.println("***rerun download users query***");
      try {
        String dquery = webPage.getSessionString("download_query", "");
        String dquery2 = webPage.getSessionString("distinct_navigation_query", "");
        long start_long3 = webPage.getSessionLong("start_time", 0);
        long end_long3 = webPage.getSessionLong("end_time", 0);
        String start_time3 = webPage.getSessionString("start_time2", "");
        String end_time3 = webPage.getSessionString("end_time2", "");

        // Same distinct-users rule as doGet, so the reload and the rendering agree on which view
        // is shown.
        boolean displayDistinctUsers = StringFunctions.isEmpty(lorlelin.servlet.util.RequestParams.getParameterString("distinct_users","",request))?webPage.getSessionBoolean("display_distinct_users", false):lorlelin.servlet.util.RequestParams.getParameterString("distinct_users","",request).equals("Y");

        Connection connection = null;

      try {
        // Both the plain and the distinct navigation queries are passed, along with the chosen
        // view.
        connection = ConnectionPools.getConnectionSlave();
        TotalSignupTrackingForm.executeNavigationQuery(dquery, dquery2, start_long3, end_long3, start_time3, end_time3, selectAlliances, alliance_params, orderBy, displayDistinctUsers, navigationActivity, webPage, request,connection);
        ConnectionPools.closeConnection(connection);
      } //try download data
      catch (Throwable t) { //catch
        System.out.println("***Re run download query didn't go well!!!");
        t.printStackTrace();
        ConnectionPools.closeConnectionAndCatchExceptions(connection);
      }

    }
      catch (Throwable z) {
        // Catches anything thrown while reading the session values for this block.
        z.printStackTrace();
       }
    } //if download data
}


 /**
  * Splits on commas and drops empty tokens. For example, "a,,b" gives [a, b] and "" gives an empty
  * vector.
  */
 public static Vector convertStringToVector(String str) {

    StringTokenizer st = new StringTokenizer(str, ",");
    Vector retVector = new Vector();

    while (st.hasMoreTokens()) {
      String token = st.nextToken();

      if (!StringFunctions.isEmpty(token)) {
       retVector.add(token);
      }
    }
    return retVector;
 }

 /**
  * True only when every comma part, trimmed, is an optional minus sign followed by digits. "1, 2"
  * passes, "1,,2" and "" fail, and "1,2," passes because split drops trailing empty parts; ","
  * splits to nothing and fails.
  */
 private static boolean isIdList(String value) {
    String[] parts = value.split(",");
    if (parts.length == 0) {
      return false;
    }
    for (int i = 0; i < parts.length; i++) {
      if (!parts[i].trim().matches("-?\\d+")) {
        return false;
      }
    }
    return true;
 }



 public void updateMessageSetUserWhereClause(String userWhereClause, String userWhereClause2) {
    Connection connection = null;
    PreparedStatement statement = null;
    ResultSet rs = null;

    try {
      connection = ConnectionPools.getConnection();


      // This literal must match ADMIN_MASS_MAILER, which the insert and update below bind.
      String sql_str_insert2 = "select count(*) from messageset where name='Admin Mass Mailer'";
      statement = connection.prepareStatement(sql_str_insert2);
      System.out.println("***select admin mailer message sql: " + statement.toString());
      rs = statement.executeQuery();
      if (rs != null && rs.next()) {
        int count = rs.getInt(1);
        // Creates the messageset row only when none with this name exists, so repeated sends reuse
        // one row.
        if (count <= 0) {
          //insert
          sql_str_insert2 = "insert into messageset (messagesetid,name,messagetype) values(null, ?, 1)";
          statement = connection.prepareStatement(sql_str_insert2);
          statement.setString(1, ADMIN_MASS_MAILER);
          statement.execute();

        }
      }





      // Updates every row with this name and overwrites both clauses each time.
      String sql_str_insert = "update messageset set userwhereclause=?, userwhereclause2 = ? where name=?";
      statement = connection.prepareStatement(sql_str_insert);
      statement.setString(1, userWhereClause);
      statement.setString(2, userWhereClause2);
      statement.setString(3, ADMIN_MASS_MAILER);
      System.out.println("***Before executing the update, sql: " + statement.toString() );
      statement.executeUpdate();
      // One commit covers the optional insert and the update together.
      connection.commit();


      rs.close();
      statement.close();
      ConnectionPools.closeConnection(connection);
    }
    catch (Throwable t) {
      t.printStackTrace();
      ConnectionPools.closeAndCatch(rs, statement, connection);
    }

 }


 /**
  * Extends trial expirations for the listed users. Returns 1 when the loop finishes and 0 when
  * anything throws. doGet calls it only after checking that the list is non-empty.
  */
 public static int setMassExpirationDate(int days, lorlelin.util.b.IntVector uids, String startingDate) {
   System.out.println("***setMassExpirationDate***days=" + days + " # users: " + uids.size());
   int useritemid = -1;
   Connection connection = null;
   PreparedStatement statement = null;
   long extend_time = 0;
   long currentExpireTime = 0;
   long currentSignupTime = 0;
   long currentSignupTime2 = 0;

   try {
       connection = ConnectionPools.getConnection();
      long newtrialexpire = 0;
      UserStatus userStatus = null;
      String sqlstr = "update useritem set expiration = ? where useritemid = ? ";
     for (int i = 0; i < uids.size(); i++) {
       statement = connection.prepareStatement(sqlstr);
       useritemid = uids.getInt(i);
       System.out.println("***#" + (i+1) + " Useritem ID: " + useritemid);
       currentSignupTime = lorlelin.webTop.server.UserItemQueries.getSignupDate(useritemid);
       userStatus = lorlelin.webTop.server.UserItemQueries.getUserStatus(useritemid);
       // Users who are not in trial are skipped, so they still count toward a return of 1.
       if (BillingStatusManager.isTrial(userStatus)) {
         currentExpireTime =  lorlelin.webTop.server.billingSystem.b.getTrialExpireTime(currentSignupTime, userStatus, useritemid);

         // The long literal keeps the product from overflowing int. For example, 30 days is
         // 2,592,000,000 ms, which is above int's 2,147,483,647; 14 days is 1,209,600,000 ms.
         extend_time = days * 86400000L;
         System.out.println("***time extended: " + extend_time);

         System.out.println("***#" + (i+1) + " Useritem ID: " + useritemid +
                            " current trial expiration date: " + currentExpireTime +
                            "***" + SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", currentExpireTime));
         // Values starting with "expire" extend from the current trial expiry; anything else
         // extends from the signup time. For example, 14 days from the signup time gives signup +
         // 1,209,600,000.
         if (startingDate.startsWith("expire")) {
           System.out.println("***extend from current expiration date***");
           newtrialexpire = currentExpireTime + extend_time;
         }
         else {
           System.out.println("***extend from current signup date***");
           newtrialexpire = currentSignupTime + extend_time;
         }
         System.out.println("***newExpirationDate: " + newtrialexpire + "***" + SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", newtrialexpire));


         statement.setLong(1, newtrialexpire);
         statement.setInt(2, useritemid);
         statement.execute();
         // Commits after each user, so users handled before a failure keep their new expiration.
         connection.commit();
       }
     } //for
       statement.close();
       ConnectionPools.closeConnection(connection);
       return 1;
   }
   catch (Throwable t) {
   t.printStackTrace();
   ConnectionPools.closeAndCatch(statement, connection);
   // Earlier commits remain even when 0 is returned, and doGet then reports error 6.
   return 0;
   }

 }
}
