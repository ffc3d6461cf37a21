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
    lorlelin.webTop.server.webPage.a_2 mgr = new lorlelin.webTop.server.webPage.a_2(request);
    String allianceID = mgr.getSessionString("AllianceID", "");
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

    lorlelin.beans.c.d passwordBean = new lorlelin.beans.c.d();
    passwordBean = this.loadBean(passwordBean, request);

    request.setAttribute("varEditPasswordBean", passwordBean);

    return mapping.findForward("success");
  }


  public static lorlelin.beans.c.d loadBean(lorlelin.beans.c.d passwordBean,
                                       HttpServletRequest request)
  {

    String oldPassword = lorlelin.servlet.util.a_2.getParameterString(
        "oldPassword", "", request);
    String newPassword = lorlelin.servlet.util.a_2.getParameterString(
        "newPassword", "", request);
    String confirmPassword = lorlelin.servlet.util.a_2.getParameterString(
        "confirmPassword", "", request);

    passwordBean.setOldPassword(oldPassword);
    passwordBean.setNewPassword(newPassword);
    passwordBean.setConfirmPassword(confirmPassword);
    return passwordBean;
  }
}
