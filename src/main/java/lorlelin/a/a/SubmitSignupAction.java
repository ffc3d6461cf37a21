/*
 * Handles the general signup form. When no validation errors are present, it validates an optional
 * AllianceID parameter and stores it in the session, and maps page_id either to a session alliance
 * or to a destination after signup. It then creates the user through CreateUserItem from the form
 * fields, records a signup request and logs the new user in. Depending on the destination, it
 * redirects to a payment or alliance pricing URL carrying the hex DES-encrypted user item ID,
 * forwards to a named page, or forwards to "success" with a welcome flag. A failed creation, or a
 * failed login with no username in the session, redirects to overview.jsp?error=1.
 */
package lorlelin.a.a;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.util.PropertyFile;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.UserRequests;
import lorlelin.webTop.server.billingSystem.Element5Entry;
import lorlelin.webTop.server.registration.CreateUserItem;
import lorlelin.webTop.server.webPage.servlet.PririTiaLogin;

public class SubmitSignupAction extends Action {
	
	// member variables
	Log log = LogFactory.getLog(SubmitSignupAction.class);
	
	public static final String ALLIANCE_ID = "AllianceID";
	/**
	 * page_id is the request parameter whose value is compared with the co-branding codes below.
	 */
	public static final String PAGE_ID = "page_id";
	
	// these strings are used by different co-branding companies
	public static final String REAL_ESTATE = "re";
	public static final String AWDNAS = "awdnas";
	public static final String AWDNG = "awdng";
	public static final String AWD4NC = "awd4nc";
	public static final String BUY_PRIRITIA = "buy";
	public static final String OHIO_STATE_UNIVERSITY = "osu";
	public static final String REAL_ESTATE_ALLIANCE_ID = "ARE";
	public static final String OSU_ALLIANCE_ID = "EOSU";
	
	// these integers are used as forward action of a successful signup
	public static final int MY_ACCOUNT_PAGE = 1;
	/**
	 * These values only feed the switch that runs after login; MY_ACCOUNT_PAGE is the default and
	 * falls to the switch's default case.
	 */
	public static final int ELEMENT_5_PAGE = 2;
	public static final int AWDNAS_PRIRITIA_WEB = 3;
	public static final int AWD4NC_PRIRITIA_WEB = 4;
	public static final int AWDNG_PRIRITIA_WEB = 5;
	
	/**
	 * These two parameters are passed through to createUser unchanged.
	 */
	public static final String REFERER_URL = "refURL";
	public static final String KEY_WORDS = "keyWords";

	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		
		throws Exception 
		{
		System.out.println("***SubmitSignupAction.execute()***");
		ActionErrors errors = null;
		if (request.getAttribute("errors") != null) {
			errors = (ActionErrors) request.getAttribute("errors");
		}
		// Signup runs only when the errors attribute is absent or holds an empty ActionErrors;
		// otherwise the method forwards to "failure".
		if (errors == null || errors.isEmpty()) {
			System.out.println("***signup no errors***");
			
			lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);	
			String pageID = lorlelin.servlet.util.RequestParams.getParameterString(PAGE_ID, "", request);
			String allianceID = lorlelin.servlet.util.RequestParams.getParameterString(ALLIANCE_ID, "", request);
			String element5Url = 
				lorlelin.servlet.util.RequestParams.getParameterString(PririTiaLogin.PAYMENT_URL, "", request);
			lorlelin.servlet.util.RequestParams.getParameterString(PririTiaLogin.PHILIPS_PRICING_URL, "", request);
			String visitedAlliancePricingPage =
				lorlelin.servlet.util.RequestParams.getParameterString(PririTiaLogin.VISITED_ALLIANCE_PRICING, "", request);
			// A null default means absent parameters reach createUser as null rather than "".
			String refererUrl = lorlelin.servlet.util.RequestParams.getParameterString(REFERER_URL, null, request);
			String keyWords = lorlelin.servlet.util.RequestParams.getParameterString(KEY_WORDS, null, request);
			String referral = null;
				
			// A non-empty AllianceID is stored only when TryAction.checkAllianceID accepts it. An
			// unrecognised one ends at "download" before any account is created, and an empty one
			// leaves the session unchanged.
			if (!StringFunctions.isEmpty(allianceID)
				&& TryAction.checkAllianceID(allianceID)) {
				mgr.setSessionString(ALLIANCE_ID, allianceID);	
			}
			else if (!StringFunctions.isEmpty(allianceID)
				&& !TryAction.checkAllianceID(allianceID)) {
					// can't find reference to the alliance partner, redirect to download page
					return mapping.findForward("download");
					
			}
			
			// the page id decides the alliance and the page shown after signup
			int nextPageID = MY_ACCOUNT_PAGE;
			// "re" and "osu" overwrite the session alliance, while "buy" and the awd codes choose
			// the destination. Any other value keeps MY_ACCOUNT_PAGE.
			if (!StringFunctions.isEmpty(pageID)) {
				if (pageID.equals(REAL_ESTATE)) {
					mgr.setSessionString(ALLIANCE_ID, REAL_ESTATE_ALLIANCE_ID);
				}
				else if (pageID.equals(BUY_PRIRITIA)) {
					nextPageID = ELEMENT_5_PAGE;
				}
				else if (pageID.equals(OHIO_STATE_UNIVERSITY)) {
					mgr.setSessionString(ALLIANCE_ID, OSU_ALLIANCE_ID);
				}
				else if (pageID.equals(AWDNAS)) {
					nextPageID = AWDNAS_PRIRITIA_WEB;
				}
				else if (pageID.equals(AWD4NC)) {
					nextPageID = AWD4NC_PRIRITIA_WEB;
				}
				else if (pageID.equals(AWDNG)) {
					nextPageID = AWDNG_PRIRITIA_WEB;
				}
			}
									
			lorlelin.beans.b.f signupBean = new lorlelin.beans.b.f();
			// load data into the bean
			loadBean(signupBean, request, mgr);
			
			Locale localeInfo = request.getLocale();
			int userItemID = -1;
			String allianceIDFromSession = 
				mgr.getSessionString(ALLIANCE_ID, "");
			// When no AllianceID parameter arrived, the session value is used instead. For
			// example, page_id=re gives "ARE".
			if (StringFunctions.isEmpty(allianceID)) {
				referral = allianceIDFromSession;
				allianceID = allianceIDFromSession;
			}
			System.out.println("***allianceID: " + allianceID);
			
			// call the createUser method from CreateUserItem class
			boolean setUsedProductBeforeStatus = true;
			
			boolean createSFAccount = false;
			// allowEmails becomes true only for exactly "Y"; anything else, including the empty
			// default, is false.
			userItemID = 
				CreateUserItem.createUser(
					signupBean.getUsername(),
					signupBean.getPassword(),
					signupBean.getFirstname(),
					signupBean.getLastname(),
					null,
					signupBean.getEmail(),
					allianceID,
					localeInfo.toString(),
					signupBean.getAllowEmails().equals("Y"),
					setUsedProductBeforeStatus,
					createSFAccount,
					refererUrl,
					keyWords
				);
				
			// userItemID < 0 means the user could not be created,
			// send the user to the overview page with an error message
			if (userItemID < 0) {
				response.sendRedirect(
					lorlelin.summit.util.ServerConfig.getPririTiaURL()
					 	+ "/get/overview.jsp?error=1"
				);
				return null;
			}
			
			// update user's transaction log
			UserRequests.updateUserRequest("SIGNUP_FROM_WEB_SITE", userItemID);
			boolean isLoginSuccessful = mgr.login(signupBean.getUsername(), signupBean.getPassword());
			
			// if login is not successful and no username is in the session,
			// end the signup flow by redirecting to PririTia home page
			if (isLoginSuccessful || (!mgr.getSessionString("Username", "").equals(""))) {
				switch (nextPageID) {
					case ELEMENT_5_PAGE:
						// alliances with their own pricing page go there first,
						// unless the customer has already visited it
						if ((!allianceID.equals("AP")
							&& !allianceID.equals("AP2")
							&& !allianceID.equals("APW")
							&& !allianceID.equals("AWDNAS"))
							|| visitedAlliancePricingPage.equals("Y")) {
							return new ActionForward(Element5Entry.getFinalPaymentUrl(element5Url, allianceID)
								+ PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt(
									mgr.getUserItemID() )),
								true);
						}
						else {
							String alliancePricingURL = Element5Entry.getPricingUrl(allianceID);
							return new ActionForward(alliancePricingURL
								+ "?"
								+ "hadditional2"
								+ "="
								+ PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt(mgr.getUserItemID()) ),
								true);
						}
					// AWD4NC and AWDNG share the "mysharespace" forward, while AWDNAS uses
					// "mybook".
					case AWDNAS_PRIRITIA_WEB:
							return mapping.findForward("mybook");
					case AWD4NC_PRIRITIA_WEB:
							return mapping.findForward("mysharespace");
					case AWDNG_PRIRITIA_WEB:
							return mapping.findForward("mysharespace");
					default:
							// Only the default my-account destination sets the welcome flag for
							// the greeting.
							request.setAttribute("welcome", "1");
							return mapping.findForward("success");
				}
			}
			
			// This point is reached only when login failed and the session holds no username.
			System.out.println("***redirect to PririTia home page ");
			response.sendRedirect(
				lorlelin.summit.util.ServerConfig.getPririTiaURL()
				 	+ "/get/overview.jsp?error=1"
			);
			return null;
		}
		
		return mapping.findForward("failure");
	}
	
	/**
	 * Copies the eight form fields with "" defaults. Unlike the invitation version, the email
	 * comes from the form, no user item ID is set, and mgr is not read.
	 */
	public static void loadBean(lorlelin.beans.b.f signupBean,
	HttpServletRequest request, lorlelin.webTop.server.webPage.SessionManager mgr) {
		
		String username   = lorlelin.servlet.util.RequestParams.getParameterString("username", "", request);
		String password   = lorlelin.servlet.util.RequestParams.getParameterString("password", "", request);
		String confirmPassword = lorlelin.servlet.util.RequestParams.getParameterString("confirmPassword", "", request);
		String firstname = lorlelin.servlet.util.RequestParams.getParameterString("firstname", "", request);
		String lastname  = lorlelin.servlet.util.RequestParams.getParameterString("lastname", "", request);
		String email = lorlelin.servlet.util.RequestParams.getParameterString("email", "", request);
		String confirmEmail = lorlelin.servlet.util.RequestParams.getParameterString("confirmEmail", "", request);
		String allowEmails = lorlelin.servlet.util.RequestParams.getParameterString("allowEmails", "", request);
		
		signupBean.setEmail(email);
		signupBean.setConfirmEmail(confirmEmail);
		signupBean.setUsername(username);
		signupBean.setPassword(password);
		signupBean.setConfirmPassword(confirmPassword);
		signupBean.setFirstname(firstname);
		signupBean.setLastname(lastname);
		signupBean.setAllowEmails(allowEmails);
		
	}
	
	
	
}
