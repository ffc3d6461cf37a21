/*
 * Forwards "success" only when the session is logged in; otherwise it forwards "failure_awd" for
 * the AWDNAS alliance and "failure" for all others. It reads no request parameters and changes no
 * session state.
 */
package lorlelin.a.f;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.util.StringFunctions;

public class LoginRequiredAction extends Action{

  public LoginRequiredAction()
  {

  }


  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
      throws Exception
  {
	System.out.println("***LoginRequiredAction.execute()***");  
    lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
    // An empty AllianceID falls back to SignOutAllianceID, set by LogoutAction, so users signed
    // out from that alliance keep its failure page.
    String allianceID = mgr.getSessionString("AllianceID", "");
    if(StringFunctions.isEmpty(allianceID))
      allianceID = mgr.getSessionString("SignOutAllianceID", "");
    
    //Validate login.
    if (!mgr.getIsLoggedIn())
    {
    	System.out.println("***login failed***");
        if (allianceID.equals("AWDNAS")){
        	return mapping.findForward("failure_awd");
        }
        else
        {
        	return mapping.findForward("failure");
        		
        }
    }
    
    //Successful login.
    return mapping.findForward("success");
  }
}
