/*
 * Readies the sign up page: ensures a bean is stored under the varSignupBean request attribute and
 * returns the "success" forward from the action mapping.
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
public class SignupAction extends Action {

	/**
	 * Put the sign up bean on the request, reusing an existing one, and
	 * forward to success
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		System.out.println("***SignupAction.execute()***");

		// reuse the bean from the request if present
		lorlelin.beans.b.f signupBean = null;
		// Only a bean stored earlier in this same request is reused, keeping its values; otherwise
		// a fresh one is made.
		if (request.getAttribute("varSignupBean") != null) {
			signupBean = (lorlelin.beans.b.f) request.getAttribute("varSignupBean");
		} else {
			signupBean = new lorlelin.beans.b.f();
		}

		request.setAttribute("varSignupBean", signupBean);

		return mapping.findForward("success");

	}

}
