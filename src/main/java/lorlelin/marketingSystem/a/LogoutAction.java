/*
 * Ends the current login through SessionManager.logout() and then always forwards to "success",
 * whatever state the session was in.
 */
package lorlelin.marketingSystem.a;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.webTop.server.webPage.SessionManager;

public class LogoutAction extends Action {
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SessionManager mgr = new SessionManager(request);
		// The manager wraps this request, so logout acts on this request's session before the
		// forward is returned.
		mgr.logout();
		
		return mapping.findForward("success");
	}

}
