package lorlelin.marketingSystem.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.marketingSystem.d.d;
import lorlelin.marketingSystem.d.e;
import lorlelin.webTop.server.webPage.a_2;

public class OnlineOfflineItemServlet extends GenericServlet
{

    public void process ( HttpServletRequest request, HttpServletResponse response ) throws ServletException,
            IOException
    {
        String data = request.getParameter("data");
        String dataType = request.getParameter("datatype");
        a_2 mgr = new a_2(request);
        
        // A null or empty datatype queues nothing. The forward below runs either way. data is
        // passed on even when null.
        if (dataType != null && dataType.length() > 0)
        {
           // The third argument is a fully qualified class name given as a plain string, so
           // renaming that class won't update it.
           d job = new d(
                  data,
                  dataType,
                  "lorlelin.marketingSystem.util.FourPointOhPresenceUtil",
                  mgr.getUsername(),
                  mgr.getUserItemID());
    
           e.addJob(job);
        }
        doForward(request, response,
                "/miaat/operation/onlineOfflineStatus.jsp?message_alert=Online/Offline report job has been queued. An email result will be sent shortly.");
    }
}
