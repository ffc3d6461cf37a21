/*
 * A Struts action that reruns the stored signup tracking search, after the same three checks
 * (login, admin status, admin login) and the same forwards as the tracking page. If the session
 * holds "SignupTrackingResultsBean", it works out the distinct-users flag, builds fresh input
 * beans, has b load them from the session, the results bean and the request, then has b process
 * them into a results bean. A non-null result is put on the request together with a new update
 * bean, and the action forwards to "success"; with no stored results, or a null result, it
 * forwards to "failure".
 */
package lorlelin.marketingSystem.a;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.marketingSystem.c.DisplayFieldsBean;
import lorlelin.marketingSystem.c.UserRequestFilterBean;
import lorlelin.marketingSystem.c.UserItemReferralFilterBean;
import lorlelin.marketingSystem.c.NodeFilterBean;
import lorlelin.marketingSystem.c.SearchResults;
import lorlelin.marketingSystem.c.TransactionInfoFilterBean;
import lorlelin.marketingSystem.c.SubscriptionFilterBean;
import lorlelin.marketingSystem.c.x;
import lorlelin.webTop.client.databaseObject.UserStatus;

/**
 * The Class SignupTrackingRefetchResultsAction.
 */
public class SignupTrackingRefetchResultsAction extends Action {

	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(ActionMapping mapping,
			final ActionForm form,
			final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {

		System.out.println("***enter SignupTrackingRefetchResultsAction***");

		// Get user item ID and status
		final lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		int userItemID = mgr.getUserItemID();
		UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus(userItemID);

		// See if user logged in
		boolean success = mgr.getIsLoggedIn();
		if (success == false) {
			System.out.println("***failed log in, forward to login***");
			return mapping.findForward("notloggedin");
		}

		// See if user has admin status
		success = (status.hasAdminStatus() || status.hasViewAOnlyAdminStatus());
		if (success == false) {
			System.out.println("***not admin, forward to home***");
			return mapping.findForward("nonadmin");
		}

		// See if user logged in as admin. If not, then forward to timeout page.
		success = (mgr.getIsAdminLoggedIn() || mgr.getIsViewOnlyAdminLoggedIn());
		if (success == false) {
			System.out.println("***failed admin log in, forward to admin login***");
			return  mapping.findForward("timeout");
		}

		SearchResults resultsBean = null;

		if (mgr.getSessionObject("SignupTrackingResultsBean") != null) {
			System.out.println("***found signup tracking results bean***");

			resultsBean = (SearchResults) mgr.getSessionObject("SignupTrackingResultsBean");

			// The flag is taken from the request parameter if getParameterBoolean finds one,
			// otherwise from the session, otherwise from the stored results bean. For example,
			// with no session value and a results bean holding true, an absent parameter gives
			// true.
			boolean displayDistinctUser = mgr.getSessionBoolean("displayDistinctUsers", resultsBean.getDisplayDistinctUsers());			
			boolean displayDistinctUsersFromRequest = lorlelin.servlet.util.RequestParams.getParameterBoolean("displayDistinctUsers", displayDistinctUser,request);

			// Get input beans
			x signupTrackingBean = new x();
			UserItemReferralFilterBean userItemReferralFilterBean = new UserItemReferralFilterBean();
			// nodeFilterBean is not passed to the load call, so it reaches processing with a new
			// bean's defaults.
			NodeFilterBean nodeFilterBean = new NodeFilterBean();
			SubscriptionFilterBean subscriptionFilterBean = new SubscriptionFilterBean();
			TransactionInfoFilterBean transactionInfoFilterBean = new TransactionInfoFilterBean();
			UserRequestFilterBean userRequestFilterBean = new UserRequestFilterBean();
			DisplayFieldsBean displayFieldsBean = new DisplayFieldsBean();

			b.loadResultsBeanFromSession(signupTrackingBean, 
					resultsBean,
					userItemReferralFilterBean, 
					subscriptionFilterBean, 
					transactionInfoFilterBean, 
					userRequestFilterBean,
					displayFieldsBean,
					mgr, request);

			//Reset values that remain in the displayed results
			displayFieldsBean.setSelectDisplayDistinctUsers(displayDistinctUsersFromRequest);
			// The override comes after the load call, so the request's choice is the last value
			// set before processing; writing it to the session makes it the default for the next
			// request.
			mgr.setSessionBoolean("displayDistinctUsers",displayDistinctUsersFromRequest);

			// Call bean process to create results bean
			resultsBean = b.processQueriesAndResults(signupTrackingBean,
					resultsBean,
					userItemReferralFilterBean,
					nodeFilterBean,
					subscriptionFilterBean,
					transactionInfoFilterBean,
					userRequestFilterBean,
					displayFieldsBean,
					mgr);

			// The session's range types match no case (a search that went back to the form).
			if (resultsBean == null) {
				return mapping.findForward("failure");
			}

			request.setAttribute("varSignupTrackingResultsBean", resultsBean);

			// Create new update bean
			lorlelin.marketingSystem.c.a_2 updateBean = new lorlelin.marketingSystem.c.a_2();
			// The update bean copies the flag from the returned results bean, not from the request
			// value.
			updateBean.setDisplayDistinctUsers(resultsBean.getDisplayDistinctUsers());

			request.setAttribute("varSignupTrackingUpdateBean", updateBean);

			return mapping.findForward("success");

		} else {

			// Without stored results there is nothing to refetch, so this takes the same "failure"
			// forward as a null processing result.
			return mapping.findForward("failure");
		}

	}

}
