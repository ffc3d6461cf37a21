/*
 * Queues an online/offline report job built from the request parameters, then forwards to the
 * status page. The job carries the raw data and datatype parameters, the report generator's class
 * name, and the session's username and user item ID. JobRunner.addJob takes it from there.
 */
package lorlelin.marketingSystem.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.marketingSystem.d.Job;
import lorlelin.marketingSystem.d.JobRunner;
import lorlelin.webTop.server.webPage.SessionManager;

public class OnlineOfflineItemServlet extends GenericServlet
{

    public void process ( HttpServletRequest request, HttpServletResponse response ) throws ServletException,
            IOException
    {
        String data = request.getParameter("data");
        String dataType = request.getParameter("datatype");
        SessionManager mgr = new SessionManager(request);
        
        // When datatype is missing or empty, nothing is queued, yet the forward below still shows
        // the queued message.
        if (dataType != null && dataType.length() > 0)
        {
           // The third argument is the report generator's fully qualified class name.
           Job job = new Job(
                  data,
                  dataType,
                  "lorlelin.marketingSystem.d.OnlineOfflineReportGenerator",
                  mgr.getUsername(),
                  mgr.getUserItemID());
    
           JobRunner.addJob(job);
        }
        doForward(request, response,
                "/miaat/operation/onlineOfflineStatus.jsp?message_alert=Online/Offline report job has been queued. An email result will be sent shortly.");
    }
}
