/*
 * Handles a public tracking search submission under Struts. execute forwards to failure when an
 * errors attribute is present. Otherwise it fills a PublicTrackingResultsBean through
 * loadResultsBean and forwards to success with it under varTrackingResultsBean. loadResultsBean
 * copies the raw date and time parameters into the session and into start and end time strings,
 * gets every download type and tracked site from a w instance, and filters each list by request
 * flags before passing both to the results bean. No login check runs before the search.
 */
package lorlelin.marketingSystem.a;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

import lorlelin.marketingSystem.c.w;

public class SubmitPublicTrackingAction extends Action {

  public ActionForward execute(ActionMapping mapping,
                               ActionForm form,
                               HttpServletRequest request,
                               HttpServletResponse response)
    throws Exception {

    System.out.println("***SubmitPublicTrackingAction.execute()***");

    lorlelin.marketingSystem.c.PublicTrackingResultsBean resultsBean = new lorlelin.marketingSystem.c.PublicTrackingResultsBean();
    ActionErrors errors = null;

    // ******* error handling ********
    if(request.getAttribute("errors")!= null)
    {
      // Only the presence of the attribute matters; the cast errors object is not used afterwards.
      errors = (ActionErrors)request.getAttribute("errors");
      return mapping.findForward("failure");
    }
    else // no errors
    {
      System.out.println("***no errors***");
      // The session manager is created only on the success path, the only path that writes to the
      // session.
      lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
      resultsBean = this.loadResultsBean(resultsBean, request, mgr);
      request.setAttribute("varTrackingResultsBean", resultsBean);
      return mapping.findForward("success");
    }
  }

  private lorlelin.marketingSystem.c.PublicTrackingResultsBean loadResultsBean(lorlelin.marketingSystem.c.PublicTrackingResultsBean resultsBean,
                                              HttpServletRequest request,
                                              lorlelin.webTop.server.webPage.SessionManager mgr)
  {
    w publicTrackingBean = new w();
    // get html input parameters
    String startDay = lorlelin.servlet.util.RequestParams.getParameterString("startDay", "", request);
    String startMonth = lorlelin.servlet.util.RequestParams.getParameterString("startMonth", "", request);
    String startYear = lorlelin.servlet.util.RequestParams.getParameterString("startYear", "", request);
    String startHour = lorlelin.servlet.util.RequestParams.getParameterString("startHour", "", request);
    String startMin = lorlelin.servlet.util.RequestParams.getParameterString("startMin", "", request);

    String endDay = lorlelin.servlet.util.RequestParams.getParameterString("endDay", "", request);
    String endMonth = lorlelin.servlet.util.RequestParams.getParameterString("endMonth", "", request);
    String endYear = lorlelin.servlet.util.RequestParams.getParameterString("endYear", "", request);
    String endHour = lorlelin.servlet.util.RequestParams.getParameterString("endHour", "", request);
    String endMin = lorlelin.servlet.util.RequestParams.getParameterString("endMin", "", request);

    // set session variables
    mgr.setSessionString("startDay", startDay);
    mgr.setSessionString("startMonth", startMonth);
    mgr.setSessionString("startYear", startYear);
    mgr.setSessionString("startHour", startHour);
    mgr.setSessionString("startMin", startMin);

    mgr.setSessionString("endDay", endDay);
    mgr.setSessionString("endMonth", endMonth);
    mgr.setSessionString("endYear", endYear);
    mgr.setSessionString("endHour", endHour);

    mgr.setSessionString("endMin", endMin);

    // fill in the bean
    resultsBean.setStartTime(startYear+"-"+startMonth+"-"+startDay+" "+startHour+":"+startMin+":00");
    resultsBean.setEndTime(endYear+"-"+endMonth+"-"+endDay+" "+endHour+":"+endMin+":00");

    // all public downloads and tracked sites are selected
    publicTrackingBean.setPublicDownloads();
    Vector allDownloadTypes = publicTrackingBean.getPublicDownloads();
    publicTrackingBean.setTrackedSites();
    Vector allRequestTypes = publicTrackingBean.getTrackedSites();
    publicTrackingBean.setSelectedDownloadTypes(allDownloadTypes);
    publicTrackingBean.setSelectedRequestTypes(allRequestTypes);
    mgr.setSessionObject("selectedDownloadTypes", publicTrackingBean.getSelectedDownloadTypes(mgr));
    mgr.setSessionObject("selectedRequestTypes", publicTrackingBean.getSelectedRequestTypes(mgr));
    // The search uses only the types whose flag parameter is Y, so the selection in the session
    // and the one searched can differ. Request types are passed first.
    resultsBean.setSearchResults(getSelectedRequestTypesFromRequest(allRequestTypes, request),
                                 getSelectedDownloadTypesFromRequest(allDownloadTypes, request));

    return resultsBean;
  }

  /**
   * Each type name is itself the request parameter name, and only the exact value Y selects it.
   * The result keeps the order of allTypes, and every element must be a String.
   */
  public static Vector getSelectedDownloadTypesFromRequest(Vector allTypes, HttpServletRequest request)
  {
    Vector selectedDownloadTypes = new Vector();
    for (int i = 0; i < allTypes.size(); i++)
    {
      String typeFlag = lorlelin.servlet.util.RequestParams.getParameterString((String)allTypes.elementAt(i), "", request);
      if(typeFlag.equals("Y")) {selectedDownloadTypes.add(allTypes.get(i));}
    }
    return selectedDownloadTypes;
  }

  /**
   * Same rule as the download filter, applied to the tracked request types.
   */
  public static Vector getSelectedRequestTypesFromRequest(Vector allTypes, HttpServletRequest request)
  {
    Vector selectedRequestTypes = new Vector();
    for (int i = 0; i < allTypes.size(); i++)
    {
      String typeFlag = lorlelin.servlet.util.RequestParams.getParameterString((String)allTypes.elementAt(i), "", request);
      if(typeFlag.equals("Y")) {selectedRequestTypes.add(allTypes.get(i));}
    }
    return selectedRequestTypes;
  }

}
