/*
 * Struts action that logs a user in from the username and password parameters and, while the
 * system-wide beta flag is on, adds the beta bit to that user's stored status. The status is read
 * and written only after a successful login; empty fields or a failed login return the failure
 * forward.
 */
package lorlelin.a.d;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;

public class BetaLoginAction extends Action{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		System.out.println("***BetaAction.execute()***");
		lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		String username = lorlelin.servlet.util.RequestParams.getParameterString("username", "", request);
		String password = lorlelin.servlet.util.RequestParams.getParameterString("password", "", request);
		
		System.out.println("***username: "+username);
		if(!StringFunctions.isEmpty(username) && 
				!StringFunctions.isEmpty(password) &&
				mgr.login(username, password)){
			UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus(mgr.getUserItemID());
			// The hasBetaStatus guard stops the bit from being added a second time, so repeated
			// logins leave the stored status unchanged; with the system flag off, the status is
			// never touched.
			if(!status.hasBetaStatus() && lorlelin.summit.util.ServerConfig.isSystemBetaFlag()){
				// 65536 is the beta status bit
				lorlelin.webTop.server.DatabaseAction.updateUserStatus(mgr.getUserItemID(), status.getStatus()+65536);
			}
			return mapping.findForward("success");
		}
		System.out.println("***login failed***");
		return mapping.findForward("failure");
	}
	
}
