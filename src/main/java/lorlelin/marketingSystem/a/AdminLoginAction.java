/*
 * Routes an admin login request by reading flags already in the session: it forwards to "success"
 * when either the full admin flag or the view-only admin flag is set, and otherwise to "failure".
 */
package lorlelin.marketingSystem.a;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.webTop.server.webPage.SessionManager;

public class AdminLoginAction extends Action {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		
		System.out.println("***SubmitAdminLoginAction.execute()***");
		SessionManager mgr = new SessionManager(request);
		
		// A flag that was never set counts as false, and no credentials are checked at this point.
		if (mgr.getSessionBoolean("IsAdminLoggedIN",false) || mgr.getSessionBoolean("IsViewOnlyAdminLoggedIN",false)) {
			System.out.println("***admin login successful***");
			return mapping.findForward("success");
		} else
			return mapping.findForward("failure");
	}

}
