/*
 * Handles the submit step of a web signup. It reads the alliance ID from the session and `page_id`
 * from the request. For the corporate alliance it requires a logged-in user who holds that
 * alliance's permission. It stops if the request already carries errors, then fills a signup bean
 * from the request through `loadBean` and creates the user item. Only residential-page signups
 * then log the new user in. The result is one of the forwards `failure`, `noAuth`, `error` or
 * `success`, in that order of checks.
 */
package lorlelin.a.a;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.webTop.server.UserRequests;
import lorlelin.webTop.server.registration.CreateUserItem;

/**
 * Signup successfully, now create user item.
 */
public class b extends Action {

	Log log = LogFactory.getLog(b.class);

	public static final String ALLIANCE_ID = "AllianceID";

	// request parameters
	public static final String PAGE_ID = "page_id";
	// values for page id
	public static final String HGC_RESIDENTIAL = "hcr";
	public static final String HGC_CORPORATE = "hcc";
	public static final String HGC_RESIDENTIAL_ALLIANCE_ID = "AHCR";
	/**
	 * The only alliance ID that `execute` checks. A session alliance equal to it needs both a
	 * logged-in session and the alliance permission before an account can be created.
	 */
	public static final String HGC_CORPORATE_ALLIANCE_ID = "AHCC";

	public static final int MY_ACCOUNT_PAGE = 1;

	/**
	 * Each early return happens before `CreateUserItem.createUser`, so a failed login, permission
	 * or error check never creates an account.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		System.out.println("***SubmitSignupAction.execute()***");

		// get request parameters
		lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		// The session key defaults to the empty string. A missing value therefore matches no
		// alliance constant, skips both authentication checks and is passed to `createUser` as an
		// empty alliance ID.
		String allianceID = mgr.getSessionString("CreateAccountAllianceID", "");
		// A missing `page_id` gives the empty string. Any value other than `hcr` takes the
		// form-locale branch and skips the automatic login at the end.
		String pageID = lorlelin.servlet.util.RequestParams.getParameterString(PAGE_ID, "", request);

		// check authentication for certain alliances
		if (allianceID.equals(HGC_CORPORATE_ALLIANCE_ID) && !mgr.getIsLoggedIn()) {
			// Login is checked first, so the permission check below only asks the session for a
			// username and user item ID once a user is logged in.
			return mapping.findForward("failure");
		}
		// The permission lookup uses the logged-in user's username, the password stored for their
		// user item, the corporate alliance ID and the fixed arguments 2 and 1. A false result
		// sends the user to `noAuth`.
		if (allianceID.equals(HGC_CORPORATE_ALLIANCE_ID)
				&& !lorlelin.webTop.server.allianceManagement.AllianceFunctions.hasAlliancePermission(mgr.getUsername(),
						lorlelin.webTop.server.UserItemQueries.getPassword(mgr.getUserItemID()), HGC_CORPORATE_ALLIANCE_ID,
						2,
						1)) {
			// user doesn't have the create accounts permission for the alliance
			System.out.println("***failed log in or doesn not have create accounts right for "
					+ HGC_CORPORATE_ALLIANCE_ID + "***");
			return mapping.findForward("noAuth");
		}

		ActionErrors errors = null;
		// If the `errors` attribute holds anything other than `ActionErrors`, the cast throws
		// `ClassCastException`.
		if (request.getAttribute("errors") != null) {
			errors = (ActionErrors) request.getAttribute("errors");
		}

		// check for errors
		if ((errors != null) && !errors.isEmpty()) {
			// Only a non-null, non-empty error set stops here. A null or empty set lets the signup
			// go on.
			return mapping.findForward("failure");
		}
		System.out.println("***signup no errors***pageID: " + pageID);

		lorlelin.beans.b.d signupBean = new lorlelin.beans.b.d();
		// `loadBean` fills the bean it is given and returns that same bean, so the reassignment
		// keeps the same object.
		signupBean = loadBean(signupBean, request, mgr);

		// create account and go to home page
		String localeInfo = null;
		// Residential signups take the browser's request locale, for example `en_US` from
		// `Locale.toString`. All other pages use the form's `locale` parameter, which is empty
		// when absent.
		if (pageID.equals(HGC_RESIDENTIAL)) {
			localeInfo = request.getLocale().toString();
		} else {
			System.out.println("***AHCC locale: " + signupBean.getLocale());
			localeInfo = signupBean.getLocale();
		}

		// create account
		int userItemID = -1;

		String referral = allianceID;
		System.out.println("***allianceID: " + allianceID);
		boolean setUsedProductBeforeStatus = true;
		boolean createSFAccount = false;

		// Emails are allowed only when the parameter is exactly `Y`. A missing parameter becomes
		// `""` and gives false. The username passed here is the email address, copied in
		// `loadBean`.
		userItemID = CreateUserItem.createUser(signupBean.getUsername(), signupBean.getPassword(),
				signupBean.getFirstname(), signupBean.getLastname(), signupBean.getPhoneNumber(), signupBean.getEmail(), allianceID, localeInfo,
				signupBean.getAllowEmails().equals("Y"),setUsedProductBeforeStatus, createSFAccount);
		
		// A negative ID from `createUser` means creation failed. Only a successful ID is recorded
		// as a `SIGNUP_FROM_WEB_SITE` request.
		if (userItemID < 0) {
			// call failed, go to previous page
			return mapping.findForward("error");
		} else {
			// log request
			UserRequests.updateUserRequest("SIGNUP_FROM_WEB_SITE", userItemID);

		}

		// Only the residential page sets the welcome flag and logs in with the just-submitted
		// credentials. Other pages create the account without changing who the session is logged
		// in as.
		if (pageID.equals(HGC_RESIDENTIAL)) {
			// set welcome message
			request.setAttribute("welcome", "1");
			mgr.login(signupBean.getUsername(), signupBean.getPassword());
		}

		return mapping.findForward("success");

	}

	/**
	 * Load request parameters into the sign up bean
	 * 
	 * @param signupBean bean to fill
	 * @param request request holding the parameters
	 * @param mgr page manager
	 * @return the filled bean
	 */
	public static lorlelin.beans.b.d loadBean(lorlelin.beans.b.d signupBean, HttpServletRequest request,
			lorlelin.webTop.server.webPage.SessionManager mgr) {

		// get request parameters
		String password = lorlelin.servlet.util.RequestParams.getParameterString("password", "", request);
		// Every field defaults to the empty string when its parameter is missing. No checks are
		// done here, so the confirm fields are only stored for later comparison.
		String confirmPassword = lorlelin.servlet.util.RequestParams.getParameterString("confirmPassword", "", request);
		String firstname = lorlelin.servlet.util.RequestParams.getParameterString("firstname", "", request);
		String lastname = lorlelin.servlet.util.RequestParams.getParameterString("lastname", "", request);
		String email = lorlelin.servlet.util.RequestParams.getParameterString("email", "", request);
		String phoneNumber = lorlelin.servlet.util.RequestParams.getParameterString("phoneNumber", "", request);
		String confirmEmail = lorlelin.servlet.util.RequestParams.getParameterString("confirmEmail", "", request);
		String locale = lorlelin.servlet.util.RequestParams.getParameterString("locale", "", request);
		String allowEmails = lorlelin.servlet.util.RequestParams.getParameterString("allowEmails", "", request);
		// The username is always the email parameter, so the account's login name is its email
		// address.
		String username = email;

		// populate signup bean
		signupBean.setEmail(email);
		signupBean.setConfirmEmail(confirmEmail);
		signupBean.setUsername(username);
		signupBean.setPassword(password);
		signupBean.setConfirmPassword(confirmPassword);
		signupBean.setFirstname(firstname);
		signupBean.setLastname(lastname);
		signupBean.setPhoneNumber(phoneNumber);
		signupBean.setLocale(locale);
		signupBean.setAllowEmails(allowEmails);

		return signupBean;
	}
}
