/*
 * Readies the sign up page: ensures an InvitationTryFormBean is stored under the
 * varAWD4NCSignupBean request attribute, then returns the "success" forward whose target comes
 * from the action mapping.
 */
package lorlelin.a.a;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Display sign up page
 */
public class AWD4NCSignupAction extends Action {

	/**
	 * Put the sign up bean on the request, reusing an existing one, and
	 * forward to the sign up page
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		System.out.println("***AWD4NCSignupAction.execute()***");

		// reuse the bean from the request if present
		lorlelin.beans.b.InvitationTryFormBean signupBean = null;
		// A bean is present only if something earlier in this same request stored it; reusing it
		// keeps the values it already holds.
		if (request.getAttribute("varAWD4NCSignupBean") != null) {
			// If the attribute holds another type, the cast throws and execute passes the
			// exception on.
			signupBean = (lorlelin.beans.b.InvitationTryFormBean) request.getAttribute("varAWD4NCSignupBean");
		} else {
			signupBean = new lorlelin.beans.b.InvitationTryFormBean();
		}

		request.setAttribute("varAWD4NCSignupBean", signupBean);

		return mapping.findForward("success");

	}

}
