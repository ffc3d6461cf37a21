/*
 * Readies the beta sign up page: ensures an InvitationTryBetaBean is stored under
 * varInternalBetaSignupBean, then returns the mapping's "success" forward, leaving the target page
 * to the configuration.
 */
package lorlelin.a.a;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Forward to sign up bean for beta sign up
 */
public class BetaSignupAction extends Action {

	/**
	 * Put the beta sign up bean on the request, reusing an existing one, and
	 * forward to success
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		System.out.println("***BetaSignupAction.execute()***");

		// reuse the bean from the request if present
		lorlelin.beans.b.InvitationTryBetaBean signupBean = null;
		// Reuse happens only when code earlier in this same request stored the bean, so any values
		// it already carries are passed along unchanged.
		if (request.getAttribute("varInternalBetaSignupBean") != null) {
			signupBean = (lorlelin.beans.b.InvitationTryBetaBean) request.getAttribute("varInternalBetaSignupBean");
		} else {
			signupBean = new lorlelin.beans.b.InvitationTryBetaBean();
		}

		request.setAttribute("varInternalBetaSignupBean", signupBean);

		return mapping.findForward("success");

	}
}
