/*
 * Re-sorts the signup tracking results already held in the session for an admin or view-only
 * admin. Users who are not logged in, lack admin rights, or have no active admin session are sent
 * to separate forwards. Otherwise it reads the stored results bean, takes its sort field from the
 * "id" request parameter, re-sorts it and stores it back. It then passes that bean, and a new
 * update bean carrying its distinct-users setting, to the view as request attributes.
 */
package lorlelin.marketingSystem.a;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.marketingSystem.c.SearchResults;
import lorlelin.webTop.client.databaseObject.UserStatus;

public class SignupTrackingResortAction extends Action {

  public ActionForward execute(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
    throws Exception {

    lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
    int userItemID = mgr.getUserItemID();
    UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus(userItemID);

    // Checks run in a fixed order (login, then account admin rights, then active admin session),
    // and each failure returns its own forward.
    if (!mgr.getIsLoggedIn())
    {
      System.out.println("***failed log in, forward to login***");return mapping.findForward("notloggedin");
    }
    else if (!status.hasAdminStatus() && !status.hasViewAOnlyAdminStatus())
    {
      System.out.println("***not admin, forward to home***");return mapping.findForward("nonadmin");
    }
    else  if (!mgr.getIsAdminLoggedIn()&& !mgr.getIsViewOnlyAdminLoggedIn())
    {
      System.out.println("***failed admin log in, forward to admin login***");return mapping.findForward("timeout");
    }

    SearchResults resultsBean = null;

    // Without results from an earlier search there is nothing to re-sort, so the else branch
    // forwards to "error".
    if(mgr.getSessionObject("SignupTrackingResultsBean")!= null)
    {
      resultsBean = (SearchResults)mgr.getSessionObject("SignupTrackingResultsBean");
      // get information regarding sorting by field ID, resort the resultsList
      int sortByFieldID = resultsBean.getSortByFieldID();
      // When "id" is missing it reads as -1 and the previous sort field is kept; for example, id=3
      // sorts by field 3.
      int fieldID = lorlelin.servlet.util.RequestParams.getParameterInt("id", -1, request);
      if(fieldID != -1)
        sortByFieldID = lorlelin.servlet.util.RequestParams.getParameterInt("id", -1, request);
      resultsBean.setSortByFieldID(sortByFieldID);
      resultsBean.sortAndResetResults();
      // Stores the re-sorted bean back in the session, so a later request starts from this sort
      // field.
      mgr.setSessionObject("SignupTrackingResultsBean", resultsBean);
    }
    else   return mapping.findForward("error");

    // pass to jsp
    request.setAttribute("varSignupTrackingResultsBean", resultsBean);
    // Carries the bean's distinct-users flag forward, so the view keeps the current display mode.
    lorlelin.marketingSystem.c.a_2 updateBean = new lorlelin.marketingSystem.c.a_2();
    updateBean.setDisplayDistinctUsers(resultsBean.getDisplayDistinctUsers());
    request.setAttribute("varSignupTrackingUpdateBean", updateBean);
    return mapping.findForward("success");
  }
}
