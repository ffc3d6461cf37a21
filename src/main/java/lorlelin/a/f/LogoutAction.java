/*
 * Logs the user out through SessionManager and forwards "success", or "success_awd" for the AWDNAS
 * alliance.
 */
package lorlelin.a.f;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LogoutAction extends Action{

  public LogoutAction()
  {

  }


  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
      throws Exception
  {
    lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
    // Read before logout() so the value is at hand afterwards.
    String allianceID = mgr.getSessionString("AllianceID", "");
    System.out.println("***LogoutAction.java allianceID: " + allianceID);
    
    mgr.logout();

    if (allianceID.equals("AWDNAS")){
      // Stored after logout as SignOutAllianceID, so the login and login-required actions can
      // still send this user to failure_awd.
      mgr.setSessionString("SignOutAllianceID", allianceID);
      return mapping.findForward("success_awd");
    }
    else
    {
      return mapping.findForward("success");
    }
  }
}
