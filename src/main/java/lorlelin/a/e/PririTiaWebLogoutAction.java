/*
 * Struts action that logs the session out, records a PRIRITIA_WEB_LOGOUT request for that user,
 * and chooses the AWDNAS success page when the session carried that alliance.
 */
package lorlelin.a.e;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.webTop.server.UserRequests;

public class PririTiaWebLogoutAction extends Action{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		// The user id and AllianceID are read before logout so they are still available for the
		// request record and the alliance branch afterwards.
		int userItemID = mgr.getUserItemID();
		String allianceID = mgr.getSessionString("AllianceID","");
		mgr.logout();
		
		UserRequests.updateUserRequest("PRIRITIA_WEB_LOGOUT", userItemID);
		
		if(allianceID.equals("AWDNAS")){
			// SignOutAllianceID carries the alliance past logout. MyAccountAction and
			// EditProfileAction fall back to it, and PririTiaWebAction clears it on the next
			// logged-in visit.
			mgr.setSessionString("SignOutAllianceID",allianceID);
			return mapping.findForward("success_awd");
		}
		return mapping.findForward("success");
	}
}
