/*
 * Saves a new password at the end of the forgot-password flow. It fills a PasswordResetForm from
 * the request and takes the user item ID from the ResetForgotPswdUserItemID value stored by
 * ForgotPasswordAction. It forwards "failure" when a non-empty ActionErrors sits in the request
 * attribute "errors" or the session user has demo status. Otherwise it updates the password, calls
 * updateTempPassword with an empty string and 0L, marks the bean successful and clears the reset
 * state.
 */
package lorlelin.a.f;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.webPage.servlet.PririTiaForgotPassword;

public class SubmitResetPasswordAction extends Action{

  public SubmitResetPasswordAction()
  {
  }


  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
      throws Exception
  {
	System.out.println("***SubmitResetPasswordAction.execute()***");  
    lorlelin.beans.c.PasswordResetForm passwordBean = null;
    if (request.getAttribute("varResetPasswordBean") != null)
    {
      passwordBean = (lorlelin.beans.c.PasswordResetForm) request.getAttribute(
          "varResetPasswordBean");
    }
    else
    {
      passwordBean = new lorlelin.beans.c.PasswordResetForm();
    }
    passwordBean = ForgotPasswordAction.loadBean(passwordBean, request);

    lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
    UserStatus us = new UserStatus(mgr.getUserItemStatus());
    // -1 when no valid reset link was opened in this session, or after a reset has completed or
    // failed.
    int userItemID = mgr.getSessionInt("ResetForgotPswdUserItemID", -1);
    String username = mgr.getUsername();
    
    passwordBean.setUserItemID(userItemID);
    passwordBean.setUsername(username);
    request.setAttribute("varResetPasswordBean", passwordBean);

    ActionErrors errors = null;

    if (request.getAttribute("errors") != null)
    {
      errors = (ActionErrors) request.getAttribute("errors");
    }

    if ( (errors != null && !errors.isEmpty())
        || us.hasDemoStatus())
    {
      return mapping.findForward("failure");
    }

    //If valid, update password.
    lorlelin.webTop.server.DatabaseAction.updatePassword(userItemID, passwordBean.getNewPassword(), 
                          passwordBean.getUsername());
    PririTiaForgotPassword.updateTempPassword("", passwordBean.getUserItemID(),
                                            0L);

    passwordBean.setSuccessfulUpdate(1);
    passwordBean.setUserMessageType(0);

    // Clears the same session values that the failure branch of ForgotPasswordAction clears.
    mgr.setSessionInt("ResetForgotPswdUserItemID", -1);
    mgr.setSessionString("Username", null);

    return mapping.findForward("success");
  }
}
