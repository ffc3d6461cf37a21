/*
 * Completes a web signup: it reads signup fields and routing parameters, creates the user account,
 * sets its initial status, logs the user in, then picks where to send them. Errors already stored
 * in the errors request attribute skip all of this and lead to the failure forward. The alliance
 * ID comes from the request or, failing that, from the session. The page_id parameter can either
 * record an alliance in the session or choose among the account page, the payment pages and two
 * named forwards. If creating or logging in the user fails, the browser is redirected to the
 * overview page with error=1.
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
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.b_2;
import lorlelin.webTop.server.billingSystem.Element5Entry;
import lorlelin.webTop.server.registration.CreateUserItem;
import lorlelin.webTop.server.webPage.servlet.PririTiaLogin;

public class SubmitSignupAction extends Action
{

	Log log = LogFactory.getLog(b.class);
	/**
	 * Request parameter names and page id values
	 */
	public static final String ALLIANCE_ID="AllianceID";
	/**
	 * The page_id values below are compared with equals, so matching is exact and case-sensitive.
	 */
	public static final String PAGE_ID = "page_id";
	public static final String REAL_ESTATE = "re";
	public static final String AWDNAS = "awdnas";
	public static final String AWD4NC = "awd4nc";

	//buy page id
	public static final String BUY_PRIRITIA = "buy";
	public static final String OHIO_STATE_UNIVERSITY = "osu";

	//page id,redirect
	public static final String REAL_ESTATE_ALLIANCE_ID = "ARE";
	public static final String OSU_ALLIANCE_ID = "EOSU";

	/**
	 * Internal codes read by the switch in execute; MY_ACCOUNT_PAGE is used when page_id is empty
	 * or unrecognised.
	 */
	public static final int  MY_ACCOUNT_PAGE = 1;
	public static final int  ELEMENT_5_PAGE = 2;
	public static final int  AWDNAS_PRIRITIA_WEB = 3;
	public static final int  AWD4NC_PRIRITIA_WEB = 4;

	//Passed on to the created user
	public static final String REFERER_URL = "refURL";
	/**
	 * REFERER_URL and KEY_WORDS are read with a null default, so absent parameters reach
	 * createUser as null rather than empty strings.
	 */
	public static final String KEY_WORDS = "keyWords";
    /**
     * This is the main action called from the Struts framework.
     * @param mapping The ActionMapping used to select this instance.
     * @param form The optional ActionForm bean for this request.
     * @param request The HTTP Request we are processing.
     * @param response The HTTP Response we are processing.
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
    throws Exception
	{
        System.out.println("***SubmitSignupAction.execute()***");

		ActionErrors errors = null;

		// Errors may be attached as a request attribute before this action runs; a non-empty set
		// skips signup entirely.
		if (request.getAttribute("errors") != null)
			errors = (ActionErrors) request.getAttribute("errors");

		if (null == errors || errors.isEmpty())
		{

			System.out.println("***signup no errors***");
			lorlelin.webTop.server.webPage.a_2 mgr = new lorlelin.webTop.server.webPage.a_2(request);

			String pageID = lorlelin.servlet.util.a_2.getParameterString(PAGE_ID, "", request);

			//Save the allianceID in the session, if this is supplied
			String allianceID = lorlelin.servlet.util.a_2.getParameterString(ALLIANCE_ID, "", request);

			//PririTia signUp from web is redirect even if signing up fails.
			String element5Url = lorlelin.servlet.util.a_2.getParameterString(PririTiaLogin.PAYMENT_URL, "", request);
			lorlelin.servlet.util.a_2.getParameterString(PririTiaLogin.PHILIPS_PRICING_URL, "", request);
			String visitedAlliancePricingPage = lorlelin.servlet.util.a_2.getParameterString(PririTiaLogin.VISITED_ALLIANCE_PRICING, "", request);

			String refererUrl = lorlelin.servlet.util.a_2.getParameterString(REFERER_URL, null, request);
			String keyWords = lorlelin.servlet.util.a_2.getParameterString(KEY_WORDS, null, request);

			// A supplied alliance ID is saved in the session only if its check returns true;
			// otherwise signup stops and the download forward is used.
			if(!StringFunctions.isEmpty(allianceID))
			{
				if(i.checkAllianceID(allianceID))
					mgr.setSessionString(ALLIANCE_ID, allianceID);
				else
					return mapping.findForward("download");
			}

			//use default main menu for success forwarding
			int nextPageID = MY_ACCOUNT_PAGE;
			// re and osu only record an alliance in the session and keep the account page as the
			// target, while buy, awdnas and awd4nc only change the target. For example,
			// page_id=buy keeps whatever alliance is already set and leads to the payment branch.
			if(!StringFunctions.isEmpty(pageID))
			{
				if(pageID.equals(REAL_ESTATE))
				{
					mgr.setSessionString(ALLIANCE_ID, REAL_ESTATE_ALLIANCE_ID);
				}
				else if(pageID.equals(OHIO_STATE_UNIVERSITY))
				{
					mgr.setSessionString(ALLIANCE_ID, OSU_ALLIANCE_ID);
				}
				else if(pageID.equals(BUY_PRIRITIA))
				{
					nextPageID = ELEMENT_5_PAGE;
				}
				else if(pageID.equals(AWDNAS))
					nextPageID =  AWDNAS_PRIRITIA_WEB;
				else if(pageID.equals(AWD4NC))
					nextPageID =  AWD4NC_PRIRITIA_WEB;
			}

			//Create a blank signupBean
			lorlelin.beans.b.f signupBean = new lorlelin.beans.b.f();

			//Load the bean from the request
			loadBean(signupBean, request, mgr);

			Locale localeInfo = request.getLocale();

			int userItemID = -1;
			String allianceIDFromSession = mgr.getSessionString(ALLIANCE_ID, "");

			String referral = null;
			// With no alliance ID in the request, the session value is used instead, which may be
			// one just set by page_id, or the empty default. referral is set only in this case.
			if (StringFunctions.isEmpty(allianceID))
				referral = allianceID = allianceIDFromSession;

			System.out.println("***allianceID: " + allianceID);

			//Save the password temporarily in the session
			request.getSession().setAttribute("userSignupPassword", signupBean.getPassword());

			//Create the user from the web site
			boolean setUsedProductBeforeStatus=true;
      		boolean createSFAccount=false;
			// createUser returns a negative ID on failure. The request locale's string form is
			// passed along, and allowEmails counts as true only when it equals Y, so the empty
			// default means false.
			userItemID = CreateUserItem.createUser(
								signupBean.getUsername(),
								signupBean.getPassword(),
								signupBean.getFirstname(),
								signupBean.getLastname(),
								null,
								signupBean.getEmail(),
								allianceID,
								localeInfo.toString(),
								signupBean.getAllowEmails().equals("Y") ? true : false,
								setUsedProductBeforeStatus,
								createSFAccount, refererUrl, keyWords);

			//if userItemID < 0, redirect to priritia home page
			if(userItemID < 0)
			{
				// The redirect commits the response, so returning null keeps Struts from
				// forwarding as well.
				response.sendRedirect(lorlelin.summit.util.c.getPririTiaURL() + "/get/overview.jsp?error=1");
				return null;
			}
			else
			{
				//Set the initial user status
				lorlelin.webTop.server.c.updateUserStatus(userItemID, UserStatus.getInitialStatus(allianceID) + 65536);
			}
			// Runs only after creation succeeded and the status was set, so the user ID is valid
			// here.
			b_2.updateUserRequest("SIGNUP_FROM_WEB_SITE", userItemID);

			//Login this user
			boolean isLoginSuccessful = mgr.login(
								signupBean.getUsername(),
								signupBean.getPassword());

			// Signup fails only if login returns false and the session holds no Username; a
			// session that already has a Username still continues to the next page.
			if(!isLoginSuccessful && mgr.getSessionString("Username", "").equals(""))
			{
				System.out.println("***redirect to PririTia home page ");
				response.sendRedirect(lorlelin.summit.util.c.getPririTiaURL() + "/get/overview.jsp?error=1");
				return null;
			}
			else
			{//login successful, forward to myAccount page or buy PririTia page or MyBook page

				switch (nextPageID)
				{
					// The four listed alliances go to their own pricing page unless the
					// visited-pricing parameter is Y; everyone else goes to the final payment URL.
					// Both paths append the user ID, passed through desEncryptInt then
					// getHexStringFromData, and redirect the browser rather than forward.
					case ELEMENT_5_PAGE:
					//if web signup with alliance, forward to pricing page from the last visited provider
					//only alliances with preferred pricing pages
						if ((allianceID.equals("AP") || allianceID.equals("AP2") || allianceID.equals("APW") || allianceID.equals("AWDNAS") )
						    && !visitedAlliancePricingPage.equals("Y"))
						{
							String alliancePricingURL = Element5Entry.getPricingUrl(allianceID);

							return new ActionForward(alliancePricingURL + "?hadditional2=" + PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt(mgr.getUserItemID())), true);
						}

						return new ActionForward(Element5Entry.getFinalPaymentUrl(element5Url, allianceID) + PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt(mgr.getUserItemID())), true);
					case AWDNAS_PRIRITIA_WEB:
						return mapping.findForward("mybook");
					case AWD4NC_PRIRITIA_WEB:
						return mapping.findForward("mysharespace");
					// The default covers the account page and sets welcome=1 for the success view.
					default:
                              //signal success
							request.setAttribute("welcome","1");
							return mapping.findForward("success");
				}
			}
		} //This is the end of the 'if errors' block
		// Reached only when errors were present, since every path inside the block returns.
		return mapping.findForward("failure");
	} //This is the end of the method

	/**
	 * Load all the data into the bean that cam from the request object
	 * @param signupBean lorlelin.beans.b.f
	 * @param request HttpServletRequest
	 * @param mgr lorlelin.webTop.server.webPage.a_2
	 */
	public static void loadBean(lorlelin.beans.b.f signupBean,
            HttpServletRequest request,
            lorlelin.webTop.server.webPage.a_2 mgr)
	{
		//Read data from the request
		String username = lorlelin.servlet.util.a_2.getParameterString("username", "", request);
		// Each read passes an empty-string default for a missing parameter.
		String password = lorlelin.servlet.util.a_2.getParameterString("password", "", request);
		String confirmPassword = lorlelin.servlet.util.a_2.getParameterString("confirmPassword", "", request);
		String firstname = lorlelin.servlet.util.a_2.getParameterString("firstname", "", request);
		String lastname = lorlelin.servlet.util.a_2.getParameterString("lastname", "", request);
		String email = lorlelin.servlet.util.a_2.getParameterString("email", "", request);
		String confirmEmail = lorlelin.servlet.util.a_2.getParameterString("confirmEmail", "", request);
		String allowEmails = lorlelin.servlet.util.a_2.getParameterString("allowEmails", "", request);

		// Values are copied as read; whether the confirmation fields match is not checked in this
		// method.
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
