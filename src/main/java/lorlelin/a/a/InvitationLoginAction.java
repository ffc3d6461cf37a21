/*
 * Validates an invitation link and prepares the invitation login page. The user item ID (p1) and
 * temporary password (p2) are checked by looking up the user item matching both; any exception on
 * the way or a negative result returns "failure". On a match a new bean gets the ID and password,
 * SubmitInvitationSignupAction.loadBean completes it from the request and session, and it is
 * stored under varInvitationLoginBean before "success" is returned.
 */
package lorlelin.a.a;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Login from an invitation link with a temporary password
 */
public class InvitationLoginAction extends Action {

	/**
	 * Execute action. Check the user item id and temporary password from the
	 * URL. If they match, forward to the invitation login page with a loaded
	 * bean. Else, forward to failure.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		System.out.println("***InvitationLoginAction.execute()***");

		// get input parameters
		lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);

		int userItemID = -1;
		int userItemID_fromPassword = -1;

		String tempPassword;
		try {
			// A missing or non-numeric p1 makes parseInt throw, which the catch turns into the
			// failure forward.
			userItemID = Integer.parseInt(request.getParameter("p1"));
			tempPassword = request.getParameter("p2");
			userItemID_fromPassword = lorlelin.webTop.server.UserItemQueries.getUserItemID(userItemID, tempPassword);
		} catch (Exception ex) {
			System.out.println("***ActionForward.execute() something is wrong, forward to home page***");
			return mapping.findForward("failure");
		}
		// A negative lookup result means the pair did not match; on success the ID used afterwards
		// is still the one parsed from p1.
		if (userItemID_fromPassword < 0) {
			System.out.println("***ActionForward.execute() passwords don't match from URL***");
			return mapping.findForward("failure");
		}

		lorlelin.beans.b.e invitationBean = new lorlelin.beans.b.e();

		invitationBean.setUserItemID(userItemID);
		invitationBean.setTempPassword(tempPassword);

		// load up invitation signup bean
		String email = lorlelin.webTop.server.UserItemQueries.getEmail(userItemID);
		SubmitInvitationSignupAction.loadBean(invitationBean, request, mgr);

		System.out.println("***email: " + email + " email from bean: " + invitationBean.getEmail());

		request.setAttribute("varInvitationLoginBean", invitationBean);

		return mapping.findForward("success");

	}

}
