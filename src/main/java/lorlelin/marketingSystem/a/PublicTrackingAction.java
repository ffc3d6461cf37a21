/*
 * Struts action that shows the public-site tracking page to administrators. execute runs three
 * access checks in order, each failure forwarding to its own view, then reuses a tracking bean
 * already on the request or builds one from session values. The bean goes on the request under
 * varPublicSiteTrackingBean for the success view. With no saved range in the session, the date
 * range runs from the start of 2006 to the current time in the PST zone.
 */
package lorlelin.marketingSystem.a;

import java.util.Calendar;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.marketingSystem.c.w;
import lorlelin.webTop.client.databaseObject.UserStatus;

public class PublicTrackingAction extends Action {

   /**
    * This is the main action called from the Struts framework.
    */
   public ActionForward execute(
      ActionMapping mapping,
      ActionForm form, //ActionForm is the corresponding ActionForm bean
      HttpServletRequest request,
      HttpServletResponse response)throws Exception {

      System.out.println("***PublicTrackingAction.execute()***");

      //*****Check User Status*****
      lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
      // The status is loaded before the login check, so the lookup runs even for visitors who are
      // not logged in.
      int userItemID = mgr.getUserItemID();
      UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus(userItemID);

      // Checks run in this order: not logged in goes to notloggedin, an account with neither admin
      // flag goes to nonadmin, and no active admin session goes to timeout.
      if (!mgr.getIsLoggedIn()){
         System.out.println("***failed log in, forward to login***");
         return mapping.findForward("notloggedin");
      }
      if (!status.hasAdminStatus() && !status.hasViewAOnlyAdminStatus()){
         System.out.println("***not admin, forward to home***");
         return mapping.findForward("nonadmin");
      }
      if (!mgr.getIsAdminLoggedIn() && !mgr.getIsViewOnlyAdminLoggedIn()) {
         System.out.println("***failed admin log in, forward to admin login***");
         return mapping.findForward("timeout");
      }

      //*****Initialize Bean*****
      w trackingBean = null;

      // A bean already on this request is kept as is, so its values are not rebuilt from the
      // session.
      if (request.getAttribute("varPublicSiteTrackingBean") != null) {
         trackingBean = (w) request.getAttribute("varPublicSiteTrackingBean");
      }
      else{
         trackingBean = new w();
         trackingBean = initializeBean(trackingBean,mgr);
      }

      request.setAttribute("varPublicSiteTrackingBean", trackingBean);
      System.out.println("***PublicTrackingAction forward to publicSiteTracking.jsp***");
      return mapping.findForward("success");
   }

   /**
    * Initialize a new tracking bean
    */
   public w initializeBean(w trackingBean, lorlelin.webTop.server.webPage.SessionManager mgr){
      System.out.println("***PublicTrackingAction.initializeBeans()***");

      long now = System.currentTimeMillis();
      // Calendar.MONTH is zero-based, so the end-month default below adds 1: March gives 2, stored
      // as "3".
      int year = SimpleDateFunctions.getField(now, "PST", Calendar.YEAR);
      int month = SimpleDateFunctions.getField(now, "PST", Calendar.MONTH);
      int day = SimpleDateFunctions.getField(now, "PST", Calendar.DATE);
      int hour = SimpleDateFunctions.getField(now, "PST", Calendar.HOUR_OF_DAY);
      int min = SimpleDateFunctions.getField(now, "PST", Calendar.MINUTE);

      // Saved session strings win over these defaults; the start defaults to January 1, 2006 at
      // 0:00.
      String startYear = mgr.getSessionString("startYear", "2006");
      String startMonth = mgr.getSessionString("startMonth", "1");
      String startDay = mgr.getSessionString("startDay", "1");
      String startHour = mgr.getSessionString("startHour", "0");
      String startMin = mgr.getSessionString("startMin", "0");

      String endYear = mgr.getSessionString("endYear", String.valueOf(year));
      String endMonth = mgr.getSessionString("endMonth", String.valueOf(month+1));
      String endDay = mgr.getSessionString("endDay", String.valueOf(day));
      String endHour = mgr.getSessionString("endHour", String.valueOf(hour));
      String endMin = mgr.getSessionString("endMin", String.valueOf(min));

      // Integer.parseInt throws NumberFormatException when a session value is not a decimal
      // integer, and that propagates out of execute.
      trackingBean.setStartYear(Integer.parseInt(startYear));
      trackingBean.setStartMonth(Integer.parseInt(startMonth));
      trackingBean.setStartDay(Integer.parseInt(startDay));
      trackingBean.setStartHour(Integer.parseInt(startHour));
      trackingBean.setStartMin(Integer.parseInt(startMin));

      trackingBean.setEndYear(Integer.parseInt(endYear));
      trackingBean.setEndMonth(Integer.parseInt(endMonth));
      trackingBean.setEndDay(Integer.parseInt(endDay));
      trackingBean.setEndHour(Integer.parseInt(endHour));
      trackingBean.setEndMin(Integer.parseInt(endMin));

      // Both lists are filled before the selection lookups, which receive them through the
      // getters.
      trackingBean.setPublicDownloads();
      trackingBean.setTrackedSites();

      trackingBean.setSelectedDownloadTypes(getSelectedDownloadTypesFromSession(trackingBean.getPublicDownloads(), mgr));
      trackingBean.setSelectedRequestTypes(getSelectedRequestTypesFromSession(trackingBean.getTrackedSites(), mgr));

      return trackingBean;
   }

   /**
    * Returns the session's saved selection of download types, or a new empty Vector when none is
    * stored; a stored value that is not a Vector causes a ClassCastException.
    */
   public Vector getSelectedDownloadTypesFromSession(Vector allTypes, lorlelin.webTop.server.webPage.SessionManager mgr){
      Vector selectedTypesFromSession = new Vector();

      if (mgr.getSessionObject("selectedDownloadTypes") != null) {
         selectedTypesFromSession = (Vector) mgr.getSessionObject("selectedDownloadTypes");
      }
      return selectedTypesFromSession;
   }

   /**
    * Same lookup as the download types, but keyed on selectedRequestTypes.
    */
   public Vector getSelectedRequestTypesFromSession(Vector allTypes, lorlelin.webTop.server.webPage.SessionManager mgr){
      Vector selectedTypesFromSession = new Vector();

      if (mgr.getSessionObject("selectedRequestTypes") != null) {
         selectedTypesFromSession = (Vector) mgr.getSessionObject("selectedRequestTypes");
      }
      return selectedTypesFromSession;
   }
}
