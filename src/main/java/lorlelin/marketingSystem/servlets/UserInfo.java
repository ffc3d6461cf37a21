/*
 * Serves an admin-only page that shows one user's account, billing and referral details and
 * applies at most one edit per request. doGet first runs the session access checks, then reads
 * every form flag, loads the user's status and, for active subscribers, the subscription details.
 * When edit_info is Y it turns each requested change into an error code and edits the in-memory
 * UserStatus. Only if every error code is zero does it save one change through a pooled connection
 * and send admin notification emails. It then fills the backend/UserInfo.html template through one
 * HtmlMaker, so every doReplace, doSwitchDecision and doContinueLoop call must stay in the
 * template's order. The static helpers read lookup data from a slave connection and fill dropdown
 * loops.
 */
package lorlelin.marketingSystem.servlets;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.marketingSystem.beanManagers.AdminManager;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.billingSystem.BillingStatusManager;
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.webPage.SessionManager;

/**
 * Admin page for viewing and editing a single user's account, status, billing and referral information.
 */

public class UserInfo extends HttpServlet {

	/**
	 * Parsed once in init and shared by every request; each request wraps it in its own HtmlMaker,
	 * so per-request output state never lives in this field.
	 */
	private HtmlTemplate bodyHtmlMakerTemplate;

	/**
	 * Names a request attribute, not a parameter, whose value drives the first template switch. It
	 * starts as the attribute or "0", becomes "" when an edit is attempted, "1" after a successful
	 * write and "2" when the write throws.
	 */
	public static final String UPDATE = "update";
	/**
	 * The status form values below also key STATUS_VALUE_LOOKUP, so renaming one means renaming
	 * its lookup entry and its dropdown entry too.
	 */
	public static final String STATUS = "status";
	/**
	 * Names the parameter holding a status to take away; only the values handled in doGet's
	 * removal chain have any effect.
	 */
	public static final String REMOVE_STATUS = "remove_status";
	public static final String ALLOW_EMAILS = "allow_emails";
	public static final String EMAIL_OPTOUT = "email_optout";
	public static final String PRIRITIA_OPTOUT = "priritia_optout";
	public static final String PAY_MESSAGE_OPTOUT = "pay_message_optout";
	/**
	 * doGet compares submitted values against these with equals, so they must match STATUS_VALUES
	 * and REMOVE_STATUS_VALUES exactly.
	 */
	public static final String TRIAL = "trial";
	public static final String TRIAL45 = "trial45";
	public static final String TRIAL60 = "trial60";
	public static final String TRIAL90 = "trial90";
	public static final String TRIAL365 = "trial365";
	public static final String EVALUATOR = "evaluator";
	public static final String ACTIVE = "active";
	public static final String LIMITED = "limited";
	public static final String VIP = "vip";
	public static final String LIFE_TIME = "life_time";
	public static final String VIEW_ONLY_ADMIN = "view_only_admin";
	public static final String BETA_USER = "beta_user";
	public static final String LORLELIN_EMPLOYEE = "lorlelin_employee";
	public static final String TEST_ACCOUNT = "test_account";
	public static final String ADMIN = "admin";
	public static final String SYSTEM_ADMIN = "system_admin";

	/**
	 * Labels shown on the page; STATUS_NAME_LOOKUP maps status bits to them, and NO_BILLING_STATUS
	 * is shown when no billing flag matches.
	 */
	public static final String NO_BILLING_STATUS = "No Billing Status";
	public static final String TRIAL_30 = "Trial";
	public static final String TRIAL_45 = "Trial 45";
	public static final String TRIAL_60 = "Trial 60";
	public static final String TRIAL_90 = "Trial 90";
	public static final String TRIAL_365 = "Trial 365";
	public static final String PRIRITIA_PREFERRED = "PririTia Preferred";
	public static final String ACTIVE_USER = "Active";
	public static final String LIMITED_USER = "Limited";
	public static final String VIP_USER = "VIP";
	public static final String LIFE_TIME_USER = "Life Time";
	public static final String VIEW_ONLY_ADMIN_USER = "View Only Admin";
	public static final String BETA = "Beta User";
	public static final String LORLELIN_EMP = "Lorlelin Employee";
	public static final String TEST_ACCOUNT_USER = "Test Account";
	public static final String ADMIN_USER = "Admin";
	public static final String SYSTEM_ADMIN_USER = "System Admin";

	/**
	 * Parallel to STATUS_DISPLAY_VALUES: index i gives the submitted value and its label. The
	 * leading empty entry lets the form submit no status. The last three entries are the admin
	 * statuses, which doGet cuts from the rendered list for viewers without admin type 1, so they
	 * must stay at the end.
	 */
	public static final String[] STATUS_VALUES = new String[]{"", TRIAL, TRIAL45, TRIAL60, TRIAL90, TRIAL365, LIMITED, VIP, LIFE_TIME, BETA_USER, LORLELIN_EMPLOYEE, TEST_ACCOUNT, VIEW_ONLY_ADMIN, ADMIN, SYSTEM_ADMIN};
	public static final String[] STATUS_DISPLAY_VALUES = new String[]{"", TRIAL, TRIAL45, TRIAL60, TRIAL90, TRIAL365, LIMITED_USER, VIP_USER, LIFE_TIME_USER, BETA, LORLELIN_EMP, TEST_ACCOUNT_USER, VIEW_ONLY_ADMIN_USER, ADMIN_USER, SYSTEM_ADMIN_USER};
	/**
	 * Parallel arrays for the remove dropdown, also starting with an empty no-op choice; every
	 * non-empty value has a branch in doGet's removal chain.
	 */
	public static final String[] REMOVE_STATUS_VALUES = new String[]{"", VIP, BETA_USER, LORLELIN_EMPLOYEE, TEST_ACCOUNT, VIEW_ONLY_ADMIN, ADMIN, SYSTEM_ADMIN};
	public static final String[] REMOVE_STATUS_DISPLAY_VALUES = new String[]{"", VIP_USER, BETA, LORLELIN_EMP, TEST_ACCOUNT_USER, VIEW_ONLY_ADMIN_USER, ADMIN_USER, SYSTEM_ADMIN_USER};

	/**
	 * Must equal Y for doGet to validate and save anything; without it the page is only displayed.
	 */
	public static final String EDIT_INFO = "edit_info";

	/**
	 * Each SET_ and UPDATE_ parameter is a Y flag selecting one edit. When several are Y,
	 * validation runs for all of them, but the write chain saves only the first in its priority
	 * order.
	 */
	public static final String SET_LOCALE = "set_locale";
	public static final String SET_ALLIANCE_ID = "set_alliance_id";
	public static final String SET_REFERRAL = "set_referral";
	public static final String SET_GENERATION = "set_generation";
	public static final String LOCALE_INFO = "locale_info";
	public static final String SET_TO_NOEMAIL = "set_to_noemail";
	public static final String SET_EXPIRATION_DATE = "set_expiration_date";
	public static final String SET_CANCELLATION_DATE = "set_cancellation_date";

	/**
	 * Date parts for the expiration and cancellation forms, chosen from the MONTHS, DAYS and YEARS
	 * dropdowns.
	 */
	public static final String EXPIRE_MONTH = "expire_month";
	public static final String EXPIRE_DAY = "expire_day";
	public static final String EXPIRE_YEAR = "expire_year";
	public static final String CANCEL_MONTH = "cancel_month";
	public static final String CANCEL_DAY = "cancel_day";
	public static final String CANCEL_YEAR = "cancel_year";
	public static final String UPDATE_ALLOW_EMAILS = "update_allow_emails";
	public static final String UPDATE_EMAIL_OPTOUT = "update_email_optout";
	public static final String UPDATE_PRIRITIA_OPTOUT = "update_priritia_optout";
	public static final String UPDATE_PAY_MESSAGE_OPTOUT = "update_pay_message_optout";
	/**
	 * Carries the user item id of the user being viewed; doGet redirects back to
	 * TotalSignupTracking when it is missing.
	 */
	public static final String USERITEM_ID = "UID";

	/**
	 * Fixed set of user item ids, filled once by the static block below.
	 */
	public static final Vector SUPER_ADMIN_USERITEMIDS = new Vector();
	static {
		SUPER_ADMIN_USERITEMIDS.add(new Integer(1456));
	}

	public static final String ALLIANCE_ID = "alliance_id";
	public static final String ALLIANCE = "alliance";
	public static final String REFERRAL = "referral";
	public static final String GENERATION = "generation";

	/**
	 * Maps each single-bit status value to its label, both for the billing status line and for
	 * naming a notification's old and new values. Every key is a distinct power of two, e.g. 4096
	 * gives Trial 45.
	 */
	public static Hashtable STATUS_NAME_LOOKUP;
  static {
  	STATUS_NAME_LOOKUP = new Hashtable();
    STATUS_NAME_LOOKUP.put(new Integer(2), TRIAL_30);
    STATUS_NAME_LOOKUP.put(new Integer(4096), TRIAL_45);
    STATUS_NAME_LOOKUP.put(new Integer(8192), TRIAL_60);
    STATUS_NAME_LOOKUP.put(new Integer(16384), TRIAL_90);
    STATUS_NAME_LOOKUP.put(new Integer(524288), TRIAL_365);
    STATUS_NAME_LOOKUP.put(new Integer(16), PRIRITIA_PREFERRED);
    STATUS_NAME_LOOKUP.put(new Integer(64), ACTIVE_USER);
    STATUS_NAME_LOOKUP.put(new Integer(32), LIMITED_USER);
    STATUS_NAME_LOOKUP.put(new Integer(128), LIFE_TIME_USER);
    STATUS_NAME_LOOKUP.put(new Integer(256), VIP_USER);
    STATUS_NAME_LOOKUP.put(new Integer(65536), BETA);
    STATUS_NAME_LOOKUP.put(new Integer(32768), VIEW_ONLY_ADMIN_USER);
    STATUS_NAME_LOOKUP.put(new Integer(4), LORLELIN_EMP);
    STATUS_NAME_LOOKUP.put(new Integer(8), ADMIN_USER);
    STATUS_NAME_LOOKUP.put(new Integer(2048), SYSTEM_ADMIN_USER);
    STATUS_NAME_LOOKUP.put(new Integer(1024), TEST_ACCOUNT_USER);
  }

  /**
   * Maps a submitted status value to its bit, so doGet turns a form value into a label in two
   * lookups: trial60 gives 8192, which STATUS_NAME_LOOKUP turns into Trial 60. Evaluator maps to
   * 16, which STATUS_NAME_LOOKUP labels PririTia Preferred.
   */
  public static Hashtable STATUS_VALUE_LOOKUP;
  static {
  	STATUS_VALUE_LOOKUP = new Hashtable();
    STATUS_VALUE_LOOKUP.put(TRIAL, new Integer(2));
    STATUS_VALUE_LOOKUP.put(TRIAL45, new Integer(4096));
    STATUS_VALUE_LOOKUP.put(TRIAL60, new Integer(8192));
    STATUS_VALUE_LOOKUP.put(TRIAL90, new Integer(16384));
    STATUS_VALUE_LOOKUP.put(TRIAL365, new Integer(524288));
    STATUS_VALUE_LOOKUP.put(EVALUATOR, new Integer(16));
    STATUS_VALUE_LOOKUP.put(ACTIVE_USER, new Integer(64));
    STATUS_VALUE_LOOKUP.put(LIMITED, new Integer(32));
    STATUS_VALUE_LOOKUP.put(LIFE_TIME, new Integer(128));
    STATUS_VALUE_LOOKUP.put(VIP, new Integer(256));
    STATUS_VALUE_LOOKUP.put(BETA_USER, new Integer(65536));
    STATUS_VALUE_LOOKUP.put(VIEW_ONLY_ADMIN, new Integer(32768));
    STATUS_VALUE_LOOKUP.put(LORLELIN_EMPLOYEE, new Integer(4));
    STATUS_VALUE_LOOKUP.put(ADMIN, new Integer(8));
    STATUS_VALUE_LOOKUP.put(TEST_ACCOUNT, new Integer(1024));
    STATUS_VALUE_LOOKUP.put(SYSTEM_ADMIN, new Integer(2048));

  }

	/**
	 * The empty first entry means not chosen. The expiration check rejects it, and the
	 * cancellation check reads all three parts empty as clearing the date.
	 */
	public static final String[] MONTHS = new String[] {"", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11" , "12"};
	public static final String[] DAYS = new String[] {"", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11" , "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31"};
	/**
	 * YEARS holds NUM_YEARS consecutive years starting with the current year, filled by init;
	 * being static, every servlet instance shares and rewrites it.
	 */
	public static final int NUM_YEARS = 10;
	public static final int[] YEARS = new int[NUM_YEARS];

	public static final String NOEMAIL_ADDRESS = "noemail";

	/**
	 * Lists all order numbers of a subscription; doGet appends subscID to it for active users.
	 */
	public static final String ALL_ORDER_NUMBERS_URL = "/miaat/signupTracking/paymentOrderNumbers.jsp";
	public static final String SUBSC_ID = "subscID";

	/**
	 * Largest extension, in whole days past the computed trial expiry, that may be set without an
	 * approver; 61 days or more needs an admin-type-4 approver.
	 */
	public static final int TRAIL_EXTENTION_THRESHOLD = 60;
	/**
	 * Upper end of the generation dropdown, which lists 1 through this value.
	 */
	public static final int MAX_DISPLAY_GENERATION = 10;

	/**
	 * Loads the template and fills YEARS, so if the current year is Y the year dropdown offers Y
	 * through Y plus nine. super.init must run first so the servlet keeps its config.
	 */
	public void init(ServletConfig config) throws ServletException
	{
		System.out.println("***Enter UserInfo.init()***");
		super.init(config);
		String templateName = "backend/UserInfo.html";
		bodyHtmlMakerTemplate = new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) + templateName);
		GregorianCalendar now = new GregorianCalendar();
		// The year is taken in the PST zone, matching the PST used for every date read and written
		// on this page.
		int year = SimpleDateFunctions.getField(System.currentTimeMillis(), "PST", GregorianCalendar.YEAR);
		for (int i=0; i< UserInfo.YEARS.length; i++) {
			UserInfo.YEARS[i] = year + i;
		}
	}

	/**
	 * Posts take the same path as gets, so form submissions and plain links share one handler.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  	{
  		doGet(req, resp);
  	}

  	/**
  	 * Handles both viewing and editing in a fixed order: access checks, reading parameters,
  	 * loading the user, validating the edit, writing at most one change, sending notifications,
  	 * then rendering. Rendering rereads most fields from the database, so the page shows any saved
  	 * change.
  	 */
  	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
  	{
  		System.out.println("***Enter UserInfo.doGet()***");

  		// Each forwarding check returns true once it has already redirected, so doGet must return
  		// at once to avoid writing a second response. The checks run from not logged in, to
  		// non-admin, view-only admin and failed admin.
  		SessionManager pageAccess = new SessionManager(req);
		if (pageAccess.doFailedLoginForwarding(req, resp))
		  return;

		// The viewer's own id. pageAccess.getUserItemID is read again later for admin-type checks
		// and as the sender of notification emails, while useritemId below is the user being
		// shown.
		int userid = pageAccess.getUserItemID() ;
	    if (pageAccess.doNonAdminForwarding(userid, req, resp)) return;
		if (pageAccess.doViewOnlyAdminForwarding(req, resp))
		  return;
		if (pageAccess.doFailedAdminForwarding(req, resp)) return;

		// Read as a request attribute, so only a forwarding servlet can set it; a plain request
		// starts at "0".
		String update = lorlelin.servlet.util.RequestParams.getAttributeString(UPDATE, "0", req);

		String status = lorlelin.servlet.util.RequestParams.getParameterString(STATUS, "", req);
		String removeStatus = lorlelin.servlet.util.RequestParams.getParameterString(REMOVE_STATUS, "", req);

		String editInfo = lorlelin.servlet.util.RequestParams.getParameterString(EDIT_INFO, "", req);

		String expirationDate = lorlelin.servlet.util.RequestParams.getParameterString(SET_EXPIRATION_DATE, "", req);
		String cancallationDate = lorlelin.servlet.util.RequestParams.getParameterString(SET_CANCELLATION_DATE, "", req);
		String reSetLocale = lorlelin.servlet.util.RequestParams.getParameterString(SET_LOCALE, "", req);
		String reSetToNoEmail = lorlelin.servlet.util.RequestParams.getParameterString(SET_TO_NOEMAIL, "", req);
		String reSetAllianceID = lorlelin.servlet.util.RequestParams.getParameterString(SET_ALLIANCE_ID, "", req);
		String reSetReferral = lorlelin.servlet.util.RequestParams.getParameterString(SET_REFERRAL, "", req);
		String reSetGeneration = lorlelin.servlet.util.RequestParams.getParameterString(SET_GENERATION, "", req);
		String localeInfo = lorlelin.servlet.util.RequestParams.getParameterString(LOCALE_INFO, "", req);

		String expirationYear = lorlelin.servlet.util.RequestParams.getParameterString(EXPIRE_YEAR, "", req);
		String expirationMonth = lorlelin.servlet.util.RequestParams.getParameterString(EXPIRE_MONTH, "", req);
		String expirationDay = lorlelin.servlet.util.RequestParams.getParameterString(EXPIRE_DAY, "", req);

		String allianceId = lorlelin.servlet.util.RequestParams.getParameterString(ALLIANCE_ID, "", req);
		String referral = lorlelin.servlet.util.RequestParams.getParameterString(REFERRAL, "", req);
		String generation = lorlelin.servlet.util.RequestParams.getParameterString(GENERATION, "", req);

		String cancellationYear = lorlelin.servlet.util.RequestParams.getParameterString(CANCEL_YEAR, "", req);
		String cancellationMonth = lorlelin.servlet.util.RequestParams.getParameterString(CANCEL_MONTH, "", req);
		String cancellationDay = lorlelin.servlet.util.RequestParams.getParameterString(CANCEL_DAY, "", req);

		String updateAllowedEmails = lorlelin.servlet.util.RequestParams.getParameterString(UPDATE_ALLOW_EMAILS, "", req);
		String updateEmailOptout = lorlelin.servlet.util.RequestParams.getParameterString(UPDATE_EMAIL_OPTOUT, "", req);
		String updatePriritiaOptout = lorlelin.servlet.util.RequestParams.getParameterString(UPDATE_PRIRITIA_OPTOUT, "", req);
		String updatePayMessageOptout = lorlelin.servlet.util.RequestParams.getParameterString(UPDATE_PAY_MESSAGE_OPTOUT, "", req);

		//get useritemID for this user
		int useritemId = lorlelin.servlet.util.RequestParams.getParameterInt(USERITEM_ID, -1, req);
		// These carry the new opt-in and opt-out values, while the matching UPDATE_ flags say
		// which one to save; an empty value is written as SQL null.
		String allowedEmails = lorlelin.servlet.util.RequestParams.getParameterString(ALLOW_EMAILS, "", req);
		String emailOptout = lorlelin.servlet.util.RequestParams.getParameterString(EMAIL_OPTOUT, "", req);
		String priritiaOptout = lorlelin.servlet.util.RequestParams.getParameterString(PRIRITIA_OPTOUT, "", req);
		String payMessageOptout = lorlelin.servlet.util.RequestParams.getParameterString(PAY_MESSAGE_OPTOUT, "", req);


        System.out.println("***Useritemid for this user: " + useritemId);

		// -1 is the default passed to getParameterInt, so this catches a request without UID and
		// redirects with error code 7.
		if (useritemId == -1) {
		  resp.sendRedirect("/servlet/lorlelin.webTop.server.backend.TotalSignupTracking?error=7");
		  return;
		}

		// Loaded before any edit; the edit branches below change this object in place, and the
		// status write saves its getStatus value.
		UserStatus uStatus = lorlelin.webTop.server.UserItemQueries.getUserStatus(useritemId);

		long signupTime = lorlelin.webTop.server.UserItemQueries.getSignupDate(useritemId);

		// These stay at their defaults unless the user has active status, and they are only
		// rendered in the active payment block.
		int subscriptionId = -1;
		int billingInfoId = -1;
		String subscriptionDate = null;
		String firstOrderNum  = "";
		String paymentOrdersUrl = "";
		int paycode = -1;
		String paymentSystem = "";
		String paymentOptionName = "";
		String lastTranxDate = "";
		String cancellationDate = "";

		// Only active subscribers have their subscription read. subscriptionDate is also needed
		// later to build a new cancellation date.
		if (uStatus.hasActiveStatus()) {
		  subscriptionId = lorlelin.webTop.server.UserItemQueries.getSubscriptionID(useritemId);
		  subscriptionDate = lorlelin.webTop.server.UserItemQueries.getSubscriptionDate(subscriptionId);
		  paymentSystem = lorlelin.webTop.server.UserItemQueries.getPaymentSytsem(subscriptionId);
		  int paymentoptionId = lorlelin.webTop.server.UserItemQueries.getPaymentOptionID(subscriptionId);
		  paymentOptionName = lorlelin.webTop.server.UserItemQueries.getPaymentOptionName(paymentoptionId);
		  paycode = lorlelin.webTop.server.UserItemQueries.getProductID(paymentoptionId);
		  firstOrderNum = lorlelin.webTop.server.UserItemQueries.get1stOrderNumber(subscriptionId);
		  paymentOrdersUrl = ALL_ORDER_NUMBERS_URL+"?"+SUBSC_ID+"="+subscriptionId;
		  lastTranxDate = lorlelin.webTop.server.UserItemQueries.getLastTransactionDate(subscriptionId);
		  cancellationDate = lorlelin.webTop.server.UserItemQueries.getCancellationDate(subscriptionId);
		}

		// Read once before the edit, so both the no-email notification's old value and the page
		// show the address as it was when the request arrived.
		String userEmail = lorlelin.webTop.server.UserItemQueries.getEmail(useritemId);

		// Each error code stays 0 when its check passes. Any non-zero code blocks the write and
		// feeds its own template switch, so the page shows the matching message.
		int resetLocaleError = 0;
		int resetAllianceIdError = 0;
		int resetReferralError = 0;
		int resetGenerationError = 0;
		int expirationDateError = 0;
		int cancellationDateError = 0;
		int approveError = 0;
		// Milliseconds of the new trial expiry, set only by the expiration branch and written as a
		// long.
		long expiration = 0l;
		String updateCancellationDate = null;
		// These ints act as booleans. needSendEmail and isNeedSendApproveEmail ask for the two
		// emails after a successful write; needNotifyParser is cleared only for limited status, so
		// notifyOfChangedUser is skipped.
		int needSendEmail = 0;
		int inspectorId = -1;
		int needNotifyParser = 1;
		int isNeedSendApproveEmail = 0;
		// Username of the approving admin typed into the form. It is required for 90 and 365 day
		// trials, VIP, life time and long trial extensions, and must belong to admin type 4.
		String approveByUsername = lorlelin.servlet.util.RequestParams.getParameterString("approve_exe_username", "", req);

		// Describe the change for the admin notification email. Each edit branch overwrites them,
		// so when several flags are set, the last branch run decides what the email reports.
		String notificationType = null;
		Object oldValue = null;
		Object newValue = null;

		// Validation phase. Setting update to empty marks that an edit was attempted, which later
		// lets a successful write set it to 1 and send the emails.
		if (editInfo.equals("Y")) {
			update="";
			// the current billing status is the default old value for the notification
			oldValue = STATUS_NAME_LOOKUP.get(new Integer(AdminManager.getCustomerBillingStatus(uStatus)));

			// only admins of type 1 may grant the admin statuses
			boolean mayGrantAdminStatus = AdminManager.getAdminTypes(pageAccess.getUserItemID()).contains(new Integer(1));

			// Viewers without admin type 1 may not grant the three admin statuses; such a request
			// gets approveError 2 and no grant branch runs. An empty status skips the whole grant
			// chain.
			if (!mayGrantAdminStatus && (status.equals(VIEW_ONLY_ADMIN) || status.equals(ADMIN) || status.equals(SYSTEM_ADMIN))) {
				approveError = 2;
			} else if (!StringFunctions.isEmpty(status)) {
				// Billing statuses are exclusive: each branch clears every other trial, VIP, life
				// time, limited, active, employee and evaluator flag before setting its own, so
				// only the chosen one of these remains set.
				if (status.equals(TRIAL)) {
					uStatus.setTrial45Status(false);
					uStatus.setTrial60Status(false);
					uStatus.setTrial90Status(false);
					uStatus.setTrial365Status(false);
					uStatus.setVIPStatus(false);
					uStatus.setLifeTimeStatus(false);
					uStatus.setLimitedStatus(false);
					uStatus.setActiveStatus(false);
					uStatus.setLorlelinEmpStatus(false);
					uStatus.setLorlelinEvaluatorStatus(false);
					uStatus.setTrialStatus(true);
				}	else if (status.equals(TRIAL45)) {
					uStatus.setTrialStatus(false);
					uStatus.setTrial60Status(false);
					uStatus.setTrial90Status(false);
					uStatus.setTrial365Status(false);
					uStatus.setVIPStatus(false);
					uStatus.setLifeTimeStatus(false);
					uStatus.setLimitedStatus(false);
					uStatus.setActiveStatus(false);
					uStatus.setLorlelinEmpStatus(false);
					uStatus.setLorlelinEvaluatorStatus(false);
					uStatus.setTrial45Status(true);
				} else if (status.equals(TRIAL60)) {
					uStatus.setTrial45Status(false);
					uStatus.setTrialStatus(false);
					uStatus.setTrial90Status(false);
					uStatus.setTrial365Status(false);
					uStatus.setVIPStatus(false);
					uStatus.setLifeTimeStatus(false);
					uStatus.setLimitedStatus(false);
					uStatus.setActiveStatus(false);
					uStatus.setLorlelinEmpStatus(false);
					uStatus.setLorlelinEvaluatorStatus(false);
					uStatus.setTrial60Status(true);
				}	else if (status.equals(TRIAL90) || status.equals(TRIAL365)) {
					if (StringFunctions.isEmpty(approveByUsername)) {
						approveError = 1;
					} else {
						inspectorId = lorlelin.webTop.server.UserItemQueries.getUserItemID(approveByUsername);
						boolean isApprove = false;
						if (inspectorId > 0)
							isApprove = AdminManager.isAdminType(4, inspectorId);
						if (!isApprove) {
							approveError = 2;
						} else {
							isNeedSendApproveEmail = 1;
							if (status.equals(TRIAL90))	{
								uStatus.setTrial90Status(true);
								uStatus.setTrial365Status(false);
							} else {
								uStatus.setTrial90Status(false);
								uStatus.setTrial365Status(true);
							}
							uStatus.setTrial45Status(false);
							uStatus.setTrial60Status(false);
							uStatus.setTrialStatus(false);
							uStatus.setVIPStatus(false);
							uStatus.setLifeTimeStatus(false);
							uStatus.setLimitedStatus(false);
							uStatus.setActiveStatus(false);
							uStatus.setLorlelinEmpStatus(false);
							uStatus.setLorlelinEvaluatorStatus(false);
						}
					}
				} else if (status.equals(EVALUATOR)) {
					uStatus.setTrialStatus(false);
					uStatus.setTrial45Status(false);
					uStatus.setTrial60Status(false);
					uStatus.setTrial90Status(false);
					uStatus.setTrial365Status(false);
					uStatus.setVIPStatus(false);
					uStatus.setLifeTimeStatus(false);
					uStatus.setLimitedStatus(false);
					uStatus.setLorlelinEmpStatus(false);
					uStatus.setActiveStatus(false);
					uStatus.setLorlelinEvaluatorStatus(true);
				} else if (status.equals(LIMITED)) {
					uStatus.setActiveStatus(false);
					uStatus.setTrialStatus(false);
					uStatus.setTrial45Status(false);
					uStatus.setTrial60Status(false);
					uStatus.setTrial90Status(false);
					uStatus.setTrial365Status(false);
					uStatus.setLorlelinEvaluatorStatus(false);
					uStatus.setLorlelinEmpStatus(false);
					uStatus.setVIPStatus(false);
					uStatus.setLifeTimeStatus(false);
					uStatus.setLimitedStatus(true);
					needNotifyParser = 0;
				} else if (status.equals(VIP) || status.equals(LIFE_TIME)) {
					if (StringFunctions.isEmpty(approveByUsername)) {
						approveError = 1;
					} else {
						inspectorId = lorlelin.webTop.server.UserItemQueries.getUserItemID(approveByUsername);
						boolean isApprove = false;
						if (inspectorId > 0)
							isApprove = AdminManager.isAdminType(4, inspectorId);
						if (!isApprove) {
							approveError = 2;
						} else {
							isNeedSendApproveEmail = 1;
							if (status.equals(VIP))	{
								uStatus.setVIPStatus(true);
								uStatus.setLifeTimeStatus(false);
							} else {
								uStatus.setLifeTimeStatus(true);
								uStatus.setVIPStatus(false);
							}
							uStatus.setActiveStatus(false);
							uStatus.setTrialStatus(false);
							uStatus.setTrial45Status(false);
							uStatus.setTrial60Status(false);
							uStatus.setTrial90Status(false);
							uStatus.setTrial365Status(false);
							uStatus.setLimitedStatus(false);
							uStatus.setLorlelinEvaluatorStatus(false);
							uStatus.setLorlelinEmpStatus(false);
						}
					}
				} else if (status.equals(BETA_USER)) {
					uStatus.setBetaStatus(true);
				} else if (status.equals(VIEW_ONLY_ADMIN)) {
					uStatus.setViewOnlyAdminStatus(true);
				} else if (status.equals(LORLELIN_EMPLOYEE)) {
					uStatus.setActiveStatus(false);
					uStatus.setTrialStatus(false);
					uStatus.setTrial45Status(false);
					uStatus.setTrial60Status(false);
					uStatus.setTrial90Status(false);
					uStatus.setTrial365Status(false);
					uStatus.setLimitedStatus(false);
					uStatus.setVIPStatus(false);
					uStatus.setLifeTimeStatus(false);
					uStatus.setLorlelinEvaluatorStatus(false);
					uStatus.setLorlelinEmpStatus(true);
				}	else if (status.equals(TEST_ACCOUNT)) {
					uStatus.setTestAccountStatus(true);
				} else if (status.equals(ADMIN)) {
					uStatus.setAdminStatus(true);
				} else if (status.equals(SYSTEM_ADMIN)) {
					uStatus.setSysAdminStatus(true);
				}
				// Reached for every non-empty status that passed the admin check, even when an
				// approval failed; the approveError then stops the write, so no email goes out.
				// The new value becomes a label through both lookups, e.g. vip gives 256, then
				// VIP.
				needSendEmail = 1;
				notificationType = "5";
				newValue = STATUS_NAME_LOOKUP.get((STATUS_VALUE_LOOKUP.get(status)));
			}

			// Removals run after any grant in the same request. Removing VIP falls back to the 30
			// day trial flag, so the user keeps a billing state; the other removals clear only
			// their own flag.
			if (!StringFunctions.isEmpty(removeStatus)) {
				if (removeStatus.equals(BETA_USER)) {
					uStatus.setBetaStatus(false);
				} else if (removeStatus.equals(VIEW_ONLY_ADMIN)) {
					uStatus.setViewOnlyAdminStatus(false);
				} else if (removeStatus.equals(LORLELIN_EMPLOYEE)) {
					uStatus.setLorlelinEmpStatus(false);
				}	else if (removeStatus.equals(TEST_ACCOUNT)) {
					uStatus.setTestAccountStatus(false);
				} else if (removeStatus.equals(ADMIN)) {
					uStatus.setAdminStatus(false);
				} else if (removeStatus.equals(SYSTEM_ADMIN)) {
					uStatus.setSysAdminStatus(false);
				} else if (removeStatus.equals(VIP)) {
					uStatus.setVIPStatus(false);
					uStatus.setTrialStatus(true);
				}
				needSendEmail = 1;
				notificationType = "6";
				// The notification reports the removed status through its bit from
				// STATUS_VALUE_LOOKUP, while newValue keeps whatever a grant set.
				oldValue= STATUS_VALUE_LOOKUP.get(removeStatus);
			}

			// A locale reset needs a non-empty locale_info, else resetLocaleError is 1. The old
			// locale is read now, before the write replaces it.
			if (reSetLocale.equals("Y")) {
				if (StringFunctions.isEmpty(localeInfo)) {
					resetLocaleError = 1;
				}
				needSendEmail = 1;
				notificationType = "1";
				oldValue = lorlelin.webTop.server.UserItemQueries.getLocale(useritemId);
			}

			// The no-email reset needs no validation; the current address becomes the
			// notification's old value.
			if (reSetToNoEmail.equals("Y")) {
				needSendEmail = 1;
				notificationType = "4";
				oldValue = userEmail;
			}

			// Sets the expiry to 23:59:59 PST on the chosen day, passing the month minus one, so
			// form month 1 goes in as 0. All three parts must be chosen, else error 1; a parse or
			// date failure gives error 2.
			if (expirationDate.equals("Y")) {
				System.out.println("***set expiration date***");
				if (StringFunctions.isEmpty(expirationYear) || StringFunctions.isEmpty(expirationMonth) || StringFunctions.isEmpty(expirationDay)) {
					expirationDateError = 1;
				} else {
					try {
						expiration = SimpleDateFunctions.getTimeInMilliSeconds("PST", Integer.parseInt(expirationYear), Integer.parseInt(expirationMonth)-1, Integer.parseInt(expirationDay), 23, 59, 59);
					} catch (Exception e) {
						expirationDateError = 2;
						e.printStackTrace();
					}
					// The extension is measured against the computed trial expiry in whole days,
					// truncated: 60.9 days later counts as 60 and needs no approver, while 61
					// does. With no approver the error is 3; an approver who is not admin type 4
					// gives 4.
					long originalTrialExpirationTime = lorlelin.webTop.server.billingSystem.b.getTrialExpireTime(signupTime, uStatus, useritemId);
					long extentionTime = expiration - originalTrialExpirationTime ;
					int extentionLength = (int) (extentionTime/86400000L) ;
				  	System.out.println("***extentionLength: "+ extentionLength);
				  	if (extentionLength > TRAIL_EXTENTION_THRESHOLD) {
				  		if (StringFunctions.isEmpty(approveByUsername)) {
							expirationDateError = 3;
					  	} else {
							inspectorId = lorlelin.webTop.server.UserItemQueries.getUserItemID(approveByUsername);
							boolean isApprove = false;
							if (inspectorId > 0)
								isApprove = AdminManager.isAdminType(4, inspectorId);
							if (!isApprove) {
								expirationDateError = 4;
							} else {
								isNeedSendApproveEmail = 1;
							}
						}
					}
					needSendEmail = 1;
					notificationType = "3";
					// The notification shows the date as entered, without zero padding, so month 3
					// and day 7 appear as -3-7.
					newValue = expirationYear + "-" + expirationMonth + "-" + expirationDay + " 23:59:59";
				}
			}

			// An empty alliance id gives error 1; otherwise the old id is read before the write
			// replaces it.
			if (reSetAllianceID.equals("Y")) {
				if (StringFunctions.isEmpty(allianceId)) {
					resetAllianceIdError = 1;
				} else {
					needSendEmail = 1;
					notificationType = "9";
					oldValue = lorlelin.webTop.server.UserItemQueries.getUserAllianceID(useritemId);
					newValue = allianceId;
				}
			}

			// newReferral starts at -2, so it cannot be mistaken for -1, which means no referrer.
			// -1 is accepted without a lookup and clears the referral; any other id must parse and
			// resolve to an existing username, else error 2. The old referral is read before the
			// write.
			if (reSetReferral.equals("Y")) {
				int newReferral = -2;
				if (StringFunctions.isEmpty(referral)) {
					resetReferralError = 1;
				} else {
					try {
						newReferral = Integer.parseInt(referral) ;
					}	catch (NumberFormatException e) {
						e.printStackTrace();
						resetReferralError = 2;
					}
					if (resetReferralError == 0 && newReferral != -1) {
						String username = lorlelin.webTop.server.UserItemQueries.getUsername(newReferral);
						if (username == null) {
							resetReferralError = 2;
						} else {
							needSendEmail = 1;
							notificationType = "10";
							oldValue = new Integer(lorlelin.webTop.server.UserItemQueries.getUserReferral(useritemId));
							newValue = new Integer(newReferral);
						}
					} else if (resetReferralError== 0 && newReferral == -1) {
						needSendEmail = 1;
						notificationType = "10";
						oldValue = new Integer(lorlelin.webTop.server.UserItemQueries.getUserReferral(useritemId));
						newValue = new Integer(newReferral);
					}
				}
			}

			// An empty generation gives error 1. The old generation is read from the database and
			// the new one parsed from the form for the notification.
			if (reSetGeneration.equals("Y")) {
				if (StringFunctions.isEmpty(generation)) {
					resetGenerationError = 1;
				}
				needSendEmail = 1;
				notificationType = "11";
				oldValue = new Integer(lorlelin.webTop.server.UserItemQueries.getUserGeneration(useritemId));
				newValue = StringFunctions.isEmpty(generation) ? null : new Integer(generation);
			}

			// All three cancellation parts empty means clear the date, stored as null. Only some
			// parts empty gives error 2, as does a date that does not parse.
			if (cancallationDate.equals("Y")) {
				if (StringFunctions.isEmpty(cancellationMonth) && StringFunctions.isEmpty(cancellationYear) && StringFunctions.isEmpty(cancellationDay)){
				  	updateCancellationDate = null;
				} else if (StringFunctions.isEmpty(cancellationMonth) || StringFunctions.isEmpty(cancellationYear) ||StringFunctions.isEmpty(cancellationDay)) {
					cancellationDateError = 2;
				} else {
			    	try {
			    		SimpleDateFunctions.getTimeInMilliSeconds("PST", Integer.parseInt(cancellationYear), Integer.parseInt(cancellationMonth)-1, Integer.parseInt(cancellationDay), 23, 59, 59);
			    	} catch (Exception e) {
			    		cancellationDateError = 2;
			    		e.printStackTrace();
			    	}
			    	needSendEmail = 1;
					notificationType = "2";
					// Pads month and day to two digits, so 3 becomes 03. It copies the time of day
					// from subscriptionDate's characters 11 to 13, 14 to 16 and 17 onward, which
					// for a yyyy-MM-dd HH:mm:ss string are its hour, minute and seconds.
					if ( Integer.parseInt(cancellationMonth) < 10)
						cancellationMonth = "0" + cancellationMonth;
					if (Integer.parseInt(cancellationDay)< 10)
						cancellationDay = "0" + cancellationDay;
					updateCancellationDate = cancellationYear + '-' + cancellationMonth + '-' + cancellationDay + " " +
						subscriptionDate.substring(11,13) + ":" + subscriptionDate.substring(14,16) + ":" +subscriptionDate.substring(17);
			  	}
				// For a cancellation, the notification carries the new date as old value and the
				// first order number as new value.
				oldValue = updateCancellationDate;
				newValue = firstOrderNum;
			  }
		}

		// The write phase runs only when an edit was requested and every error code is zero;
		// otherwise nothing is saved or emailed.
		if (!editInfo.equals("Y") || expirationDateError !=0 || resetLocaleError != 0 || cancellationDateError != 0 || approveError !=0 || resetAllianceIdError != 0 || resetReferralError != 0 || resetGenerationError != 0) {/* do nothing*/}
		else {
						Connection con = null;
						PreparedStatement ps = null;

					try {
						// Exactly one change is saved per request. The else-if chain takes the
						// first Y flag in this order and falls through to writing the whole status
						// when no other flag is set, which also covers grants and removals.
						con = ConnectionPools.getConnection();
						if (reSetLocale.equals("Y")) {
							System.out.println("***re-set locale***");
							ps = con.prepareStatement("update useritem set locale=? where useritemid=?");
							ps.setString(1, localeInfo);
							ps.setInt(2, useritemId);
							ps.execute();
						}	else if (reSetToNoEmail.equals("Y")) {
							// The replacement address is noemail followed by the user item id at a
							// fixed host, so it differs for each user.
							System.out.println("***set email to noemail[useritemid]@mailhost.example***");
							String sql = "update useritem set email=? where useritemid=?";
							String tempEmail = NOEMAIL_ADDRESS + useritemId + "@mailhost.example";
							ps = con.prepareStatement(sql);
							ps.setString(1, tempEmail);
							ps.setInt(2, useritemId);
							ps.execute();
						} else if (reSetAllianceID.equals("Y")) {
							System.out.println("***re-set allianceID***");
							ps = con.prepareStatement("update userreferralinfo set allianceid=? where useritemid=?");
							ps.setString(1, allianceId);
							ps.setInt(2, useritemId);
							ps.execute();
						} else if (reSetReferral.equals("Y")) {
							System.out.println("***re-set referral***");
							ps = con.prepareStatement("update userreferralinfo set referral=? where useritemid=?");
							ps.setString(1, referral);
							ps.setInt(2, useritemId);
							ps.execute();
						} else if (reSetGeneration.equals("Y")) {
							System.out.println("***re-set generation***");
							ps = con.prepareStatement("update userreferralinfo set generation=? where useritemid=?");
							ps.setString(1, generation);
							ps.setInt(2, useritemId);
							ps.execute();
						} else if (updateAllowedEmails.equals("Y")) {
							System.out.println("***update allow emails***");
							ps = con.prepareStatement("update useritem set allowEmails=? where useritemid=?");
							if (StringFunctions.isEmpty(allowedEmails))
								ps.setString(1, null);
							else
								ps.setString(1, allowedEmails);
							ps.setInt(2, useritemId);
							ps.execute();
						} else if (updateEmailOptout.equals("Y")) {
						  	System.out.println("***update email opt out***");
							ps = con.prepareStatement("update useritem set emailoptout=? where useritemid=?");
							if (StringFunctions.isEmpty(emailOptout))
							  	ps.setString(1, null);
							else
								ps.setString(1, emailOptout);
							ps.setInt(2, useritemId);
							ps.execute();
					  	} else if (updatePriritiaOptout.equals("Y")) {
						  	System.out.println("***update Priritia opt out***");
						  	// Only setting the PririTia opt-out to Y triggers a notification, of
						  	// type 8; clearing it saves without one.
						  	if (!StringFunctions.isEmpty(priritiaOptout) && priritiaOptout.equals("Y")) {
							  	needSendEmail = 1;
							  	notificationType = "8";
						  	}
							ps = con.prepareStatement("update useritem set mionetoptout=? where useritemid=?");
							if (StringFunctions.isEmpty(priritiaOptout))
								ps.setString(1, null);
							else
								ps.setString(1, priritiaOptout);
							ps.setInt(2, useritemId);
							ps.execute();
					  	} else if (updatePayMessageOptout.equals("Y")) {
						  	System.out.println("***update Payment message opt out***payMessageOptOut: " + payMessageOptout);
							ps = con.prepareStatement("update useritem set paymessageoptout=? where useritemid=?");
							if (StringFunctions.isEmpty(payMessageOptout))
							  	ps.setString(1, null);
							else
								ps.setString(1, payMessageOptout);
							ps.setInt(2, useritemId);
							System.out.println("***sql: "+ps.toString());
							ps.execute();
					  	} else if (expirationDate.equals("Y")) {
						  	// Stored as epoch milliseconds, not as a formatted date.
						  	ps = con.prepareStatement("update useritem set expiration=? where useritemid=?");
						  	ps.setLong(1, expiration);
						  	ps.setInt(2, useritemId);
						  	System.out.println("***update expiration date***ssql: " + ps.toString());
						  	ps.execute();
					  	} else if (cancallationDate.equals("Y")) {
						  	// A null here clears the cancellation date when all three parts were
						  	// left empty.
						  	ps = con.prepareStatement("update usersubscriptioninfo set cancellationdate=? where useritemid=?");
						  	ps.setString(1, updateCancellationDate);
						  	ps.setInt(2, useritemId);
						  	System.out.println("***update cancellation date new cancellation date: " + updateCancellationDate + " sql: " + ps.toString());
						  	ps.execute();
					  	} else {
						  	System.out.println("***update status***");
					  		DatabaseAction.updateUserStatus(useritemId, uStatus.getStatus(), con);
					  		if (needNotifyParser != 0) {
							  	lorlelin.webTop.server.a.TransactionProcessor.getTransactionProcessor().notifyOfChangedUser(useritemId, con);
					  		}
					  	}
						// commit runs only after the chosen write succeeded. Any throwable before
						// it closes ps and con quietly and sets update to 2, which also suppresses
						// the emails.
						con.commit();
						if (ps != null)
							ps.close();
						ConnectionPools.closeConnection(con);
					} catch (Throwable t) {
						t.printStackTrace();
						ConnectionPools.closeAndCatch(ps, con);
						update = "2";
					}
					// update is empty only when an edit passed validation and the write did not
					// throw, so it becomes 1 for the success message and the emails go out.
					if (StringFunctions.isEmpty(update)) {
						update = "1";
						if (needSendEmail != 0) {
							System.out.println("***send notification email***notificationType: "+ notificationType + " admin type: " + 9);
							// The notification goes to admin type 1, naming the viewer as actor
							// along with the approver username. A second email goes to the
							// approving inspector only when an approval was checked and passed.
							int[] adminTypes = new int[]{1};
							int[] ccAdminTypes = new int[]{1, 13, 12};
							int[] ccAdminTypes1 = new int[]{9};
							AdminManager.sendAdminNotificationEmail(pageAccess.getUserItemID(), useritemId, notificationType, adminTypes, oldValue, newValue,
								approveByUsername);
							if (isNeedSendApproveEmail != 0)
								AdminManager.sendApproveAdminNotifEmail(pageAccess.getUserItemID(), useritemId,  notificationType, inspectorId, oldValue, newValue);
						}
					}
						}

			// Admins of type 4 get their own username prefilled in the approver fields of the
			// expiration and status forms.
			boolean isSuperAdmin = AdminManager.isAdminType(4, pageAccess.getUserItemID());
            // Each request gets its own HtmlMaker over the shared template, and reset binds it to
            // the response. The values carry no names, so the calls below must follow the
            // template's placeholder order exactly.
            HtmlMaker bodyHtmlMaker = new HtmlMaker(bodyHtmlMakerTemplate);
            resp.setContentType("text/html");
            lorlelin.servlet.util.RequestParams.setNoCaching(resp);
            bodyHtmlMaker.reset(resp);

			lorlelin.webTop.server.webPage.WebPageConstants.setFocus(bodyHtmlMaker, bodyHtmlMaker);
  			// Selects the first template branch by update's value: 0, 1, 2, or empty after a
  			// blocked edit.
  			bodyHtmlMaker.doSwitchDecision(update);
  			bodyHtmlMaker.doReplace(useritemId);

  			// Read after the write, so the page shows the saved names, referral data, opt-outs and
  			// locale. userEmail and the billing details were read earlier and show the state at
  			// request start.
  			String username = lorlelin.webTop.server.UserItemQueries.getUsername(useritemId);
  			String firstName = lorlelin.webTop.server.UserItemQueries.getFirstName(useritemId);
  			String lastName = lorlelin.webTop.server.UserItemQueries.getLastName(useritemId);
            Hashtable referralInfo = getReferralInfo(useritemId);
			String _allowedEmails = lorlelin.webTop.server.UserItemQueries.getAllowEmails(useritemId);
			String _emailOptout = lorlelin.webTop.server.UserItemQueries.getEmailOptOut(useritemId);
			String _priritiaOptout = lorlelin.webTop.server.UserItemQueries.getPriritiaOptOut(useritemId);
			String _payMessageOptout = lorlelin.webTop.server.UserItemQueries.getPayMessageOptOut(useritemId);
			String customerLocale = lorlelin.webTop.server.UserItemQueries.getLocale(useritemId);

  			// Names and email are HTML-escaped before output; empty or null ones become an empty
  			// string.
  			bodyHtmlMaker.doReplace(TotalSignupTracking.escapeHtml(username));
  			bodyHtmlMaker.doReplace(!StringFunctions.isEmpty(firstName)?TotalSignupTracking.escapeHtml(firstName):"");
  			bodyHtmlMaker.doReplace(!StringFunctions.isEmpty(lastName)?TotalSignupTracking.escapeHtml(lastName):"");
  			bodyHtmlMaker.doReplace(!StringFunctions.isEmpty(userEmail)?TotalSignupTracking.escapeHtml(userEmail):"");
  			bodyHtmlMaker.doReplace(useritemId);
  			bodyHtmlMaker.doReplace(SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", signupTime));
  			bodyHtmlMaker.doReplace(!StringFunctions.isEmpty(customerLocale)? customerLocale: "");
  			// Each error code selects its message branch just before the form it belongs to.
  			bodyHtmlMaker.doSwitchDecision(String.valueOf(resetLocaleError));
  			bodyHtmlMaker.doReplace(useritemId);
  			// The locale dropdown preselects the locale just submitted, not the stored one.
  			populateLocalesDropdown(bodyHtmlMaker, localeInfo);

  			bodyHtmlMaker.doSwitchDecision(String.valueOf(expirationDateError));
  			// The expiration form is shown only for trial users. Its branch takes, in order, the
  			// computed trial expiry, the user id, the date dropdowns and the approver field.
  			if (BillingStatusManager.isTrial(uStatus)) {
  				long trialExpireTime = lorlelin.webTop.server.billingSystem.b.getTrialExpireTime(signupTime, uStatus, useritemId);
				String formatedExpirationTime = SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", trialExpireTime);
				bodyHtmlMaker.doSwitchDecision("1");
				bodyHtmlMaker.doReplace(formatedExpirationTime);
				bodyHtmlMaker.doReplace(useritemId);
		  		populateSetNewDateFields(bodyHtmlMaker);
  				if (isSuperAdmin)
  					bodyHtmlMaker.doReplace(pageAccess.getUsername());
  				else
   					bodyHtmlMaker.doReplace("");
			} else {
				bodyHtmlMaker.doSwitchDecision("0");
			}

			// getReferralInfo returns an empty table when the user has no referral row with a
			// matching alliance; the referral then shows as -1 and the generation as empty.
			bodyHtmlMaker.doReplace((String)referralInfo.get(ALLIANCE));
			bodyHtmlMaker.doReplace((String)referralInfo.get(ALLIANCE_ID));
			String referralStr = null;
			// A referrer other than -1 is shown as a link that opens this same page for that
			// user's id.
			if(referralInfo.get(REFERRAL) == null || ((Integer)referralInfo.get(REFERRAL)).intValue() == -1) {
  				referralStr = "-1";
  			} else {
				int referralIDVal = ((Integer)referralInfo.get(REFERRAL)).intValue();
  				referralStr = "<a href=\"/servlet/lorlelin.marketingSystem.servlets.UserInfo?"
                + USERITEM_ID + "=" + referralIDVal + "\"><span class=\"BLUEMED\">" + referralIDVal + "</font></span>";
  			}
  			bodyHtmlMaker.doReplace(referralStr);

  			bodyHtmlMaker.doSwitchDecision(String.valueOf(resetReferralError));
  			bodyHtmlMaker.doReplace(useritemId);
			bodyHtmlMaker.doReplace(referralInfo.get(GENERATION) == null ? "" : String.valueOf(((Integer)referralInfo.get(GENERATION)).intValue()));

  			bodyHtmlMaker.doSwitchDecision(String.valueOf(resetGenerationError));
  			bodyHtmlMaker.doReplace(useritemId);
	  		// The generation dropdown preselects the submitted generation.
	  		populateGenerationsDropdown(bodyHtmlMaker, generation);

  			//payment info
  			String isActive = "0";
  			// The billing status has a fixed priority: limited, then any trial, evaluator, active,
  			// VIP, life time, employee, else No Billing Status. Only active sets isActive, which
  			// alone shows the payment block.
  			String billingStatusString = null;
			System.out.println("***UserStatus BillingStatusManager.isTrial(uStatus): " + BillingStatusManager.isTrial(uStatus));
			if (uStatus.hasLimitedStatus()) {
				Object billingStatus = STATUS_NAME_LOOKUP.get(new Integer(32));
				billingStatusString = (String)billingStatus;
			} else if (BillingStatusManager.isTrial(uStatus)) {
				// The value from getTrialType is used directly as a STATUS_NAME_LOOKUP key, so it
				// must be one of the trial bits for a label to appear.
				int days= BillingStatusManager.getTrialType(uStatus);
				Object billingStatus = STATUS_NAME_LOOKUP.get(new Integer(days));
		  	billingStatusString = (String)billingStatus;
			} else if (uStatus.hasLorlelinEvaluatorStatus()) {
				Object billingStatus = STATUS_NAME_LOOKUP.get(new Integer(16));
				billingStatusString = (String)billingStatus;
		  } else if (uStatus.hasActiveStatus()) {
		  	isActive = "1";
				Object billingStatus = STATUS_NAME_LOOKUP.get(new Integer(64));
				billingStatusString = (String)billingStatus;
		  } else if (uStatus.hasVIPStatus()) {
		  	Object billingStatus = STATUS_NAME_LOOKUP.get(new Integer(256));
				billingStatusString = (String)billingStatus;
		  } else if (uStatus.hasLifeTimeStatus()) {
		  	Object billingStatus = STATUS_NAME_LOOKUP.get(new Integer(128));
				billingStatusString = (String)billingStatus;
		  } else if (uStatus.hasLorlelinEmpStatus()) {
		  	Object billingStatus = STATUS_NAME_LOOKUP.get(new Integer(4));
				billingStatusString = (String)billingStatus;
		  } else {
		  		billingStatusString = NO_BILLING_STATUS;
		  }

		  // The payment branch takes its values in this order: subscription date, first order,
		  // orders link, paycode, payment system, option name and last transaction, then the
		  // address parts, cancellation date, its error switch, user id and date dropdowns.
		  bodyHtmlMaker.doSwitchDecision(isActive);
		  if (isActive.equals("1")) {
		  	bodyHtmlMaker.doReplace(subscriptionDate);
		  	bodyHtmlMaker.doReplace(firstOrderNum);
		  	bodyHtmlMaker.doReplace(paymentOrdersUrl);
		  	bodyHtmlMaker.doReplace(paycode);
		  	bodyHtmlMaker.doReplace(paymentSystem);
		  	bodyHtmlMaker.doReplace(paymentOptionName);
		  	bodyHtmlMaker.doReplace(lastTranxDate);
			// The billing address uses the subscription's billing info id and a slave connection.
			// On SQLException the table stays empty and every field prints as empty.
			billingInfoId = lorlelin.webTop.server.UserItemQueries.getBillingInfoID(subscriptionId);
		  	System.out.println("***billingInfoId: " + billingInfoId);
			String address = null;
			String city = null;
			String zipCode = null;
			String state = null;
			String country = null;
			String phone = null;
			String fax = null;
			Connection con = null;

			Hashtable userAddressInfo = new Hashtable();
			try{
			  con = ConnectionPools.getConnectionSlave();
			  userAddressInfo = lorlelin.webTop.server.UserItemQueries.getUserAddressInfo(con, useritemId, billingInfoId);
			  ConnectionPools.closeConnection(con);
			}
			catch(SQLException sqle)
			{
			  sqle.printStackTrace();
			  ConnectionPools.closeConnectionAndCatchExceptions(con);
			}
			// Missing keys become empty strings, so the template never receives null.
			if (userAddressInfo.get("ADDRESS") != null)
			  address = (String)userAddressInfo.get("ADDRESS");
			else
			  address = "";
			if (userAddressInfo.get("CITY") != null)
			  city = (String)userAddressInfo.get("CITY");
			else
			  city = "";
			if (userAddressInfo.get("ZIPCODE") != null)
			  zipCode = (String)userAddressInfo.get("ZIPCODE");
			else
			  zipCode = "";
			if (userAddressInfo.get("STATE") != null)
			  state = (String)userAddressInfo.get("STATE");
			else
			  state = "";
			if (userAddressInfo.get("COUNTRY") != null)
			  country = (String)userAddressInfo.get("COUNTRY");
			else
			  country = "";
			if (userAddressInfo.get("PHONENUMBER") != null)
			  phone = (String)userAddressInfo.get("PHONENUMBER");
			else
			  phone = "";
			if (userAddressInfo.get("FAXNUMBER") != null)
			  fax = (String)userAddressInfo.get("FAXNUMBER");
			else
			  fax = "";

			bodyHtmlMaker.doReplace(address);
			bodyHtmlMaker.doReplace(city);
			bodyHtmlMaker.doReplace(state);
			bodyHtmlMaker.doReplace(zipCode);
			bodyHtmlMaker.doReplace(country);
			bodyHtmlMaker.doReplace(phone);
			bodyHtmlMaker.doReplace(fax);
			bodyHtmlMaker.doReplace(!StringFunctions.isEmpty(cancellationDate) ? cancellationDate : "");
			bodyHtmlMaker.doSwitchDecision(String.valueOf(cancellationDateError));
			bodyHtmlMaker.doReplace(useritemId);
		  	populateSetNewDateFields(bodyHtmlMaker);
		  }
		  // The billing label is followed by the verified-email line and one line per extra flag.
		  // An off flag emits an empty string, so the placeholder count stays fixed.
		  bodyHtmlMaker.doReplace(billingStatusString);
		  if (uStatus.hasEmailVerifiedStatus())
			bodyHtmlMaker.doReplace("<br>Email Verified");
		  else
			bodyHtmlMaker.doReplace("<br>Email Not Verified");
		  if (uStatus.hasBetaStatus())
			bodyHtmlMaker.doReplace("<br>Beta User");
		  else
			bodyHtmlMaker.doReplace("");
		  if (uStatus.hasTestAccountStatus())
			bodyHtmlMaker.doReplace("<br>Test Account");
		  else
			bodyHtmlMaker.doReplace("");
		  if (uStatus.hasViewAOnlyAdminStatus())
			bodyHtmlMaker.doReplace("<br>View Only Admin");
		  else
			bodyHtmlMaker.doReplace("");
		  if (uStatus.hasSysAdminStatus())
			bodyHtmlMaker.doReplace("<br>System Admin");
		  else
			bodyHtmlMaker.doReplace("");
		  if (uStatus.hasAdminStatus())
			bodyHtmlMaker.doReplace("<br>Admin");
		  else
			bodyHtmlMaker.doReplace("");

		  // admins of type 1 see all statuses, others not the last three admin ones
		  int removeStatusNum = 3;
		  // Viewers with admin type 1 see all 15 status choices. Others see 15 minus 3, the first
		  // 12 entries ending at test_account, so the admin statuses are not offered.
		  if (AdminManager.getAdminTypes(pageAccess.getUserItemID()).contains(new Integer(1)))
			removeStatusNum = 0;

		  bodyHtmlMaker.doSwitchDecision(String.valueOf(approveError));
		  bodyHtmlMaker.doReplace(useritemId);
  		  // doContinueLoop receives the loop condition, keeping the template's repeated option
  		  // block in step with the loop; each pass emits the value, then the label.
  		  for(int i=0; bodyHtmlMaker.doContinueLoop(i < STATUS_DISPLAY_VALUES.length - removeStatusNum); i++){
					bodyHtmlMaker.doReplace(STATUS_VALUES[i]);
		  			bodyHtmlMaker.doReplace(STATUS_DISPLAY_VALUES[i]);
		  }

		  // The remove list is shown in full to every admin who reaches the page.
		  for(int i=0; bodyHtmlMaker.doContinueLoop(i < REMOVE_STATUS_DISPLAY_VALUES.length); i++){
					bodyHtmlMaker.doReplace(REMOVE_STATUS_VALUES[i]);
		  			bodyHtmlMaker.doReplace(REMOVE_STATUS_DISPLAY_VALUES[i]);
		  }
		  // Approver field of the status form, prefilled for admin type 4 as above.
		  if (isSuperAdmin)
			bodyHtmlMaker.doReplace(pageAccess.getUsername());
		  else
		  	bodyHtmlMaker.doReplace("");

			bodyHtmlMaker.doReplace(useritemId);
		  // Each opt-in or opt-out select gets the user id, then the selected marker: on its first
		  // option when the stored value is non-empty, on its second when it is empty.
		  bodyHtmlMaker.doReplace(StringFunctions.isEmpty(_allowedEmails)? "" :"selected");
		  bodyHtmlMaker.doReplace(StringFunctions.isEmpty(_allowedEmails)? "selected" :"");

		  bodyHtmlMaker.doReplace(useritemId);
		  bodyHtmlMaker.doReplace(StringFunctions.isEmpty(_emailOptout)? "" :"selected");
		  bodyHtmlMaker.doReplace(StringFunctions.isEmpty(_emailOptout)? "selected" :"");

		  bodyHtmlMaker.doReplace(useritemId);
		  bodyHtmlMaker.doReplace(StringFunctions.isEmpty(_priritiaOptout)? "" :"selected");
		  bodyHtmlMaker.doReplace(StringFunctions.isEmpty(_priritiaOptout)? "selected" :"");

		  bodyHtmlMaker.doReplace(useritemId);
		  bodyHtmlMaker.doReplace(StringFunctions.isEmpty(_payMessageOptout)? "" :"selected");
		  bodyHtmlMaker.doReplace(StringFunctions.isEmpty(_payMessageOptout)? "selected" :"");

  			bodyHtmlMaker.close();
	  	}

		/**
		 * Reads alliance id, company name, referral and generation for one user from a slave
		 * connection. Because of the inner join with alliance, a user whose allianceid has no
		 * alliance row yields an empty table. Any throwable is printed and the partial or empty
		 * table is returned, never null.
		 */
		public static Hashtable getReferralInfo(int userItemId) {

		      PreparedStatement pstmt = null;
		      ResultSet rs = null;
		      Connection conn = null;
		      Hashtable hash = new Hashtable();

		      try{
		        conn = ConnectionPools.getConnectionSlave();
		        pstmt = conn.prepareStatement("select r.allianceid, a.companyname, r.referral, r.generation from userreferralinfo r, alliance a where r.allianceid=a.allianceid and r.useritemid=?");
		        pstmt.setInt(1, userItemId);
		        rs = pstmt.executeQuery();
		        if(rs != null && rs.next()){
		          hash.put(ALLIANCE_ID, rs.getString(1));
		          hash.put(ALLIANCE, rs.getString(2));
		          hash.put(REFERRAL, new Integer(rs.getInt(3)));
		          hash.put(GENERATION, new Integer(rs.getInt(4)));
		        }
		        rs.close();
		        pstmt.close();
		        ConnectionPools.closeConnection(conn);
		      }
		      catch(Throwable t){
		      	ConnectionPools.closeAndCatch(rs, pstmt, conn);
		        t.printStackTrace();
		      }
		      return hash;
	 	}


  		/**
  		 * Fills one month, one day and one year dropdown, giving each option the same string as
  		 * value and text. The expiration and cancellation forms both call it, so the template
  		 * needs three loops for each.
  		 */
  		public static void populateSetNewDateFields(HtmlMaker bodyHtmlMaker) {
  			for(int i=0; bodyHtmlMaker.doContinueLoop(i < MONTHS.length); i++){
		  		bodyHtmlMaker.doReplace(MONTHS[i]);
		  		bodyHtmlMaker.doReplace(MONTHS[i]);
		  	}

		  	for(int i=0; bodyHtmlMaker.doContinueLoop(i < DAYS.length); i++){
		  		bodyHtmlMaker.doReplace(DAYS[i]);
		  		bodyHtmlMaker.doReplace(DAYS[i]);
		  	}

		  	for(int i=0; bodyHtmlMaker.doContinueLoop(i < YEARS.length); i++){
		  		bodyHtmlMaker.doReplace(YEARS[i]);
		  		bodyHtmlMaker.doReplace(YEARS[i]);
		  	}
  		}

  /**
   * Lists every stored locale as an option: the value, a selected marker when it equals
   * selectedLocale, then the label. A null selectedLocale matches nothing.
   */
  public static void populateLocalesDropdown(HtmlMaker bodyHtmlMaker, String selectedLocale) {
	  Vector locales = getAllLocalesFromDB();
	  Object locale = null;
	  for(int i=0; bodyHtmlMaker.doContinueLoop(i < locales.size()); i++){
		locale = locales.elementAt(i);
		bodyHtmlMaker.doReplace((String)locale);
		if(((String)locale).equals(selectedLocale))
		  bodyHtmlMaker.doReplace("selected");
		else
		  bodyHtmlMaker.doReplace("");
		bodyHtmlMaker.doReplace((String)locale);
	  }
  }

  /**
   * Returns each distinct non-null locale from useritem, grouped so each appears once. On any
   * failure it returns whatever was collected, possibly nothing.
   */
  public static Vector getAllLocalesFromDB() {

	PreparedStatement pstmt = null;
	ResultSet rs = null;
	Connection conn = null;
	Vector allLocales = new Vector();

	try{
	  conn = ConnectionPools.getConnectionSlave();
	  pstmt = conn.prepareStatement("select locale from useritem where locale is not null group by locale");
	  rs = pstmt.executeQuery();
	  while(rs != null && rs.next()){
		allLocales.add(rs.getString(1));
	  }
	  rs.close();
	  pstmt.close();
	  ConnectionPools.closeConnection(conn);
	}
	catch(Throwable t){
	  t.printStackTrace();
	  ConnectionPools.closeAndCatch(rs, pstmt, conn);
	}

	return allLocales;
  }

  /**
   * Same three-part option format as the locale dropdown, over every alliance id.
   */
  public static void populateAllianceIDsDropdown(HtmlMaker bodyHtmlMaker, String selectedAllianceID) {
	  Vector allianceIDs = getAllAllianceIDsFromDB();
	  Object allianceID = null;
	  for(int i=0; bodyHtmlMaker.doContinueLoop(i < allianceIDs.size()); i++){
		allianceID = allianceIDs.elementAt(i);
		bodyHtmlMaker.doReplace((String)allianceID);
		if(((String)allianceID).equals(selectedAllianceID))
		  bodyHtmlMaker.doReplace("selected");
		else
		  bodyHtmlMaker.doReplace("");
		bodyHtmlMaker.doReplace((String)allianceID);
	  }
  }

  /**
   * Emits options 1 through MAX_DISPLAY_GENERATION and marks the one equal to selectedGeneration.
   * Empty input leaves gen at -1, so none is selected; a non-numeric value makes parseInt throw
   * NumberFormatException.
   */
  public static void populateGenerationsDropdown(HtmlMaker bodyHtmlMaker, String selectedGeneration) {
	  int gen = -1;
	  if (!StringFunctions.isEmpty(selectedGeneration))
	  	gen = Integer.parseInt(selectedGeneration);

	  for(int i=1; bodyHtmlMaker.doContinueLoop(i <= MAX_DISPLAY_GENERATION); i++){
		bodyHtmlMaker.doReplace(i);
		if(i == gen)
		  bodyHtmlMaker.doReplace("selected");
		else
		  bodyHtmlMaker.doReplace("");
		bodyHtmlMaker.doReplace(i);
	  }
  }

  /**
   * Returns every allianceid from alliance in query order, or whatever was read before a failure.
   */
  public static Vector getAllAllianceIDsFromDB() {

	PreparedStatement pstmt = null;
	ResultSet rs = null;
	Connection conn = null;
	Vector allAllianceIDs = new Vector();

	try{
	  conn = ConnectionPools.getConnectionSlave();
	  pstmt = conn.prepareStatement("select allianceid from alliance");
	  rs = pstmt.executeQuery();
	  while(rs != null && rs.next()){
		allAllianceIDs.add(rs.getString(1));
	  }
	  rs.close();
	  pstmt.close();
	  ConnectionPools.closeConnection(conn);
	}
	catch(Throwable t){
	  t.printStackTrace();
	  ConnectionPools.closeAndCatch(rs, pstmt, conn);
	}

	return allAllianceIDs;
  }
}
