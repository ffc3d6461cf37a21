/*
 * Gates and prepares sign up under an alliance. The alliance ID comes from the aid parameter or,
 * failing that, from the CreateAccountAllianceID session value, and any non-empty ID is written
 * back to the session so later requests keep it. For b.HGC_CORPORATE_ALLIANCE_ID the user must be
 * logged in and pass a permission check, otherwise "failure" is returned; every other case places
 * a bean under varHGCSignupBean and returns "success".
 */
package lorlelin.a.a;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.util.StringFunctions;

/**
 * Forward to sign up page for alliance
 */
public class HGCSignupAction extends Action {

	// parameters
	public static final String ALLIANCE_ID = "aid";

	/**
	 * Forward to sign up page for alliance
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		System.out.println("***HGCSignupAction.execute()***");

		// get request parameters
		String allianceID = lorlelin.servlet.util.RequestParams.getParameterString(ALLIANCE_ID, "", request);
		lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);

		// A non-empty aid parameter wins over the session: with aid=X and Y stored, the session is
		// not read and X overwrites Y in the next step.
		if (StringFunctions.isEmpty(allianceID)) {
			// fall back to the alliance ID stored in the session
			allianceID = mgr.getSessionString("CreateAccountAllianceID", "");
		}
		if (!StringFunctions.isEmpty(allianceID)) {
			// set allianceID as session variable
			mgr.setSessionString("CreateAccountAllianceID", allianceID);

			// if creating account under alliance, check authentication for certain alliances
			if (allianceID.equals(b.HGC_CORPORATE_ALLIANCE_ID)
					&& (!mgr.getIsLoggedIn() || !lorlelin.webTop.server.allianceManagement.AllianceFunctions
							.hasAlliancePermission(mgr.getUsername(),
									lorlelin.webTop.server.UserItemQueries.getPassword(mgr.getUserItemID()), b.HGC_CORPORATE_ALLIANCE_ID,
									2,
									1))) {
				// user is not logged in or doesn't have the create accounts permission for the alliance
				System.out.println("***failed log in or doesn not have create accounts right for "
						+ b.HGC_CORPORATE_ALLIANCE_ID + "***");
				return mapping.findForward("failure");
			}
		}

		// check bean for parameters
		lorlelin.beans.b.d signupBean = null;
		if (request.getAttribute("varHGCSignupBean") != null) {
			signupBean = (lorlelin.beans.b.d) request.getAttribute("varHGCSignupBean");
		} else {
			signupBean = new lorlelin.beans.b.d();
		}

		request.setAttribute("varHGCSignupBean", signupBean);

		return mapping.findForward("success");

	}
}
