/*
 * Shows the reset-password form. A PasswordResetForm already in the request under
 * varResetPasswordBean is kept; otherwise an empty one is created and stored there. "success" is
 * always returned, and no login or session check is made.
 */
package lorlelin.a.f;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ResetPasswordFormAction extends Action{

  public ResetPasswordFormAction()
  {
  }


  public ActionForward execute(ActionMapping mapping, ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
      throws Exception
  {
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

    // This only matters for a newly created bean; a bean taken from the request is simply bound
    // again under the same name.
    request.setAttribute("varResetPasswordBean",
                         passwordBean);

    return mapping.findForward("success");
  }
}
