/*
 * Struts action that refreshes the signup tracking results view for an administrator. After the
 * same three access checks as the other admin pages, it applies the displayDistinctUsers request
 * flag (default false) to the results bean held in the session. It then recounts the bean's rows,
 * saves the bean back to the session and exposes it on the request. It also puts a new update bean
 * with the same flag on the request for the success view.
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

public class SignupTrackingResultsAction extends Action {
   public SignupTrackingResultsAction() {
      super();
   }


   public ActionForward execute(
      ActionMapping mapping,
      ActionForm form, //ActionForm is the corresponding ActionForm bean
      HttpServletRequest request,
      HttpServletResponse response)
         throws Exception {

      //*****Setup*****
      lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
      int userItemID = mgr.getUserItemID();
      UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus(userItemID);

      //*****Security*****
      if (!mgr.getIsLoggedIn()){
         System.out.println("***failed log in, forward to login***");
         return mapping.findForward("notloggedin");
      }
      // An account needs either full or view-only admin status; this is separate from the admin
      // session check that follows.
      if (!status.hasAdminStatus() && !status.hasViewAOnlyAdminStatus()){
         System.out.println("***not admin, forward to home***");
         return mapping.findForward("nonadmin");
      }
      if (!mgr.getIsAdminLoggedIn() && !mgr.getIsViewOnlyAdminLoggedIn()){
         System.out.println("***failed admin log in, forward to admin login***");
         return mapping.findForward("timeout");
      }

      //*****Update Results Bean*****
      boolean displayDistinctUsers = lorlelin.servlet.util.RequestParams.getParameterBoolean("displayDistinctUsers",false, request);
      System.out.println("***SignupTrackingResultsAction***displayDistinctUsers: "+displayDistinctUsers);

      // The results bean must already be in the session; if it is absent, the null leads to a
      // NullPointerException on the next line.
      SearchResults resultsBean = (SearchResults) mgr.getSessionObject("SignupTrackingResultsBean");
      resultsBean.setDisplayDistinctUsers(displayDistinctUsers);

      // Called after the flag is set, so any count it computes sees the new display mode.
      resultsBean.setTotalRowCount();
      mgr.setSessionObject("SignupTrackingResultsBean", resultsBean);
      request.setAttribute("varSignupTrackingResultsBean", resultsBean);

      //*****Update Update Bean*****
      lorlelin.marketingSystem.c.a_2 updateBean = new lorlelin.marketingSystem.c.a_2();
      // The update bean is created fresh on every request, so the flag is the only state it
      // carries over.
      request.setAttribute("varSignupTrackingUpdateBean", updateBean);
      updateBean.setDisplayDistinctUsers(displayDistinctUsers);

      return mapping.findForward("success");
   }
}
