/*
 * Prepares the edit-password page. execute checks the session login, copies oldPassword,
 * newPassword and confirmPassword from the request into a new PasswordChangeForm, and forwards
 * "success" with it under varEditPasswordBean. Nothing is validated or saved here.
 */
package lorlelin.a.f;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.util.StringFunctions;

public class EditPasswordAction extends Action{

  public EditPasswordAction()
  {

  }


  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
      throws Exception
  {
    lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
    String allianceID = mgr.getSessionString("AllianceID", "");
    // A user who just logged out has only SignOutAllianceID, which LogoutAction sets for the
    // AWDNAS alliance, so failure_awd is still chosen.
    if(StringFunctions.isEmpty(allianceID))
      allianceID = mgr.getSessionString("SignOutAllianceID", "");
    
    //Validate login.
    if (!mgr.getIsLoggedIn()){
        if (allianceID.equals("AWDNAS"))
        {
          return mapping.findForward("failure_awd");
        }
        else
        {
          return mapping.findForward("failure");
        }
    }
    
    mgr.getUserItemID();

    lorlelin.beans.c.PasswordChangeForm passwordBean = new lorlelin.beans.c.PasswordChangeForm();
    passwordBean = this.loadBean(passwordBean, request);

    request.setAttribute("varEditPasswordBean", passwordBean);

    return mapping.findForward("success");
  }


  /**
   * Missing parameters become empty strings. The bean passed in is filled and the same object is
   * returned, so callers may ignore the return value.
   */
  public static lorlelin.beans.c.PasswordChangeForm loadBean(lorlelin.beans.c.PasswordChangeForm passwordBean,
                                       HttpServletRequest request)
  {

    String oldPassword = lorlelin.servlet.util.RequestParams.getParameterString(
        "oldPassword", "", request);
    String newPassword = lorlelin.servlet.util.RequestParams.getParameterString(
        "newPassword", "", request);
    String confirmPassword = lorlelin.servlet.util.RequestParams.getParameterString(
        "confirmPassword", "", request);

    passwordBean.setOldPassword(oldPassword);
    passwordBean.setNewPassword(newPassword);
    passwordBean.setConfirmPassword(confirmPassword);
    return passwordBean;
  }
}
