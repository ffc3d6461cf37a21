package lorlelin.a.e;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.webTop.server.b_2;

public class PririTiaWebLogoutAction extends Action{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		lorlelin.webTop.server.webPage.a_2 mgr = new lorlelin.webTop.server.webPage.a_2(request);
		int userItemID = mgr.getUserItemID();
		String allianceID = mgr.getSessionString("AllianceID","");
		mgr.logout();
		
		b_2.updateUserRequest("PRIRITIA_WEB_LOGOUT", userItemID);
		
		if(allianceID.equals("AWDNAS")){
			mgr.setSessionString("SignOutAllianceID",allianceID);
			return mapping.findForward("success_awd");
		}
		return mapping.findForward("success");
	}
}
