/*
 * Opens a password-reset link. p1 and p2 carry the temporary password and the user item ID, each
 * DES-encrypted and hex-encoded, and p3 carries the plain username.
 * PririTiaForgotPassword.getTempPasswordError checks the pair: a positive code clears the reset
 * state and forwards "failure". Otherwise the ID, username and temporary password are stored in
 * the session for SubmitResetPasswordAction. Either way, the bean with the code as its message
 * type is left under varResetPasswordBean.
 */
package lorlelin.a.f;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.util.PropertyFile;
import lorlelin.webTop.server.webPage.servlet.PririTiaForgotPassword;

public class ForgotPasswordAction extends Action{

  public ForgotPasswordAction()
  {

  }


  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
      throws Exception
  {
    String hashedTmpPsw = lorlelin.servlet.util.RequestParams.getParameterString("p1", "", request);
    String hashedUserItemID = lorlelin.servlet.util.RequestParams.getParameterString("p2", "", request);

    // Reverses the hex-then-DES encoding, the same scheme BillingInfoAction uses for the IDs in
    // its pricing URLs.
    int userItemID = PropertyFile.desDecryptInt(PropertyFile.
                                                getDataFromHexString(hashedUserItemID));
    String tmpPsw = PropertyFile.desDecryptString(PropertyFile.
        getDataFromHexString(hashedTmpPsw));

    String username = lorlelin.servlet.util.RequestParams.getParameterString("p3", "", request);

    int tmpPswError = PririTiaForgotPassword.getTempPasswordError(tmpPsw,
        userItemID);

    lorlelin.beans.c.PasswordResetForm resetPswBean = null;
    // A bean already in the request is reused rather than replaced, so fields set earlier survive.
    if(request.getAttribute("varResetPasswordBean") != null)
    {
      resetPswBean = (lorlelin.beans.c.PasswordResetForm)request.getAttribute("varResetPasswordBean");
    }
    else
    {
      resetPswBean = new lorlelin.beans.c.PasswordResetForm();
    }

    resetPswBean.setUserItemID(userItemID);
    resetPswBean.setUsername(username);
    resetPswBean.setTempPassword(tmpPsw);

    lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);

    resetPswBean = this.loadBean(resetPswBean, request);
    resetPswBean.setUserMessageType(tmpPswError);
    request.setAttribute("varResetPasswordBean", resetPswBean);

    // Zero or negative codes count as success. On failure, -1 and null overwrite any reset state
    // left in the session by an earlier link.
    if (tmpPswError > 0)
    {
      mgr.setSessionInt("ResetForgotPswdUserItemID", -1);
      mgr.setSessionString("Username", null);
      request.getSession().removeAttribute("userItemId");
      request.getSession().removeAttribute("tempPassword");
      return mapping.findForward("failure");
    }

    mgr.setSessionInt("ResetForgotPswdUserItemID", userItemID);
    mgr.setSessionString("Username", username);
    
    request.getSession().setAttribute("userItemId", Integer.toString(userItemID));
    request.getSession().setAttribute("tempPassword", tmpPsw);

    return mapping.findForward("success");
  }


  /**
   * Reads only newPassword and confirmPassword, each defaulting to empty;
   * SubmitResetPasswordAction reuses this to fill its bean.
   */
  public static lorlelin.beans.c.PasswordResetForm loadBean(lorlelin.beans.c.PasswordResetForm passwordBean,
                                       HttpServletRequest request)
  {

    String newPassword = lorlelin.servlet.util.RequestParams.getParameterString(
        "newPassword", "", request);
    String confirmPassword = lorlelin.servlet.util.RequestParams.getParameterString(
        "confirmPassword", "", request);

    passwordBean.setNewPassword(newPassword);
    passwordBean.setConfirmPassword(confirmPassword);
    return passwordBean;
  }
}
