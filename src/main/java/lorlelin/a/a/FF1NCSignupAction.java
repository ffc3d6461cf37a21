/*
 * Readies a sign up page by putting an InvitationTryBean under the varFF1NCSignupBean request
 * attribute and returning the "success" forward from the action mapping.
 */
package lorlelin.a.a;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Forward to sign up bean
 */
public class FF1NCSignupAction extends Action {

	/**
	 * Put the sign up bean on the request, reusing an existing one, and
	 * forward to success
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		System.out.println("***FF1NCSignupAction.execute()***");

		// check bean for parameters
		lorlelin.beans.b.InvitationTryBean signupBean = null;
		// An existing bean is taken over as is, so values set on it earlier in this request are
		// kept; otherwise an empty one is made.
		if (request.getAttribute("varFF1NCSignupBean") != null) {
			signupBean = (lorlelin.beans.b.InvitationTryBean) request.getAttribute("varFF1NCSignupBean");
		} else {
			signupBean = new lorlelin.beans.b.InvitationTryBean();
		}

		// Set on both paths so whatever handles the "success" forward always finds a bean under
		// this name.
		request.setAttribute("varFF1NCSignupBean", signupBean);

		return mapping.findForward("success");

	}
}
