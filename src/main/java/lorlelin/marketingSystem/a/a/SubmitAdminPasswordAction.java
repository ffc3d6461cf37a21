/*
 * Struts action that applies an admin password change submitted from the edit page. It only
 * requires a logged-in session and does not check admin status. It rebuilds the form bean with
 * EditAdminPasswordAction.loadBean and reads any ActionErrors stored under the request attribute
 * errors. If there are no errors, it writes the new password for the session's user item through
 * AdminManager and forwards to success. Otherwise it forwards to failure, the same forward used
 * for a session that is not logged in.
 */
package lorlelin.marketingSystem.a.a;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.marketingSystem.beanManagers.AdminManager;

public class SubmitAdminPasswordAction extends Action {

	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		System.out.println("***SubmitAdminPasswordAction.execute()***");
		// check if user is loggedin
		lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		if (!mgr.getIsLoggedIn()) {
			return mapping.findForward("failure");
		}
		// obtain the client info
		int useritemID = mgr.getUserItemID();
		lorlelin.marketingSystem.c.a.EditAdminPasswordBean passwordBean = new lorlelin.marketingSystem.c.a.EditAdminPasswordBean();
		passwordBean = EditAdminPasswordAction.loadBean(passwordBean, request);
		// The bean is stored before the branch, so it is in the request on both the success and
		// the failure forward.
		request.setAttribute("varEditAdminPasswordBean",passwordBean);
		
		ActionErrors errors = null;
		if(request.getAttribute("errors") != null) {
			errors = (ActionErrors)request.getAttribute("errors");
		}
		
		// A missing errors attribute counts the same as an empty ActionErrors and allows the
		// update.
		if (errors == null || errors.isEmpty()) {
			System.out.println("***Edit password no errors. Update database***");
			// update password in database
			AdminManager.updateAdminPassword(useritemID,
				passwordBean.getNewAdminPassword());
			// This flag is set on the same object already stored in the request, so pages after
			// the success forward see it.
			passwordBean.setSuccessfulUpdate(1);
			// forward to success
			return mapping.findForward("success");
		} else {
			// forward to failure
			return mapping.findForward("failure");
		}
	}
}
