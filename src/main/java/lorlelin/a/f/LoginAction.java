/*
 * Handles a login post. The username and password parameters, empty when missing, go to
 * SessionManager.login. A false result forwards "failure", or "failure_awd" for the AWDNAS
 * alliance. On success, SignOutAllianceID is cleared, so the sign-out fallback used by the other
 * actions no longer applies.
 */
package lorlelin.a.f;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.util.StringFunctions;

public class LoginAction extends Action
{

  public LoginAction()
  {
  }

  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response) throws Exception
  {
	System.out.println("***LoginAction.execute()***");
	  
    lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
    String username = lorlelin.servlet.util.RequestParams.getParameterString("username", "", request);
    String password = lorlelin.servlet.util.RequestParams.getParameterString("password", "", request);
    // The alliance is read before login, so a failed attempt after logout, when only
    // SignOutAllianceID is set, still picks failure_awd.
    String allianceID = mgr.getSessionString("AllianceID", "");
    if(StringFunctions.isEmpty(allianceID))
      allianceID = mgr.getSessionString("SignOutAllianceID", "");
    
    //Validate login.
    if (!mgr.login(username, password))
    {
      if (allianceID.equals("AWDNAS"))
      {
        return mapping.findForward("failure_awd");
      }
      else
      {
        return mapping.findForward("failure");
      }
    }

    //Successful login.
    mgr.setSessionString("SignOutAllianceID", null);
    System.out.println("***login successful***");
    return mapping.findForward("success");
  }
}
