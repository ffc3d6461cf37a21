/*
 * Servlet that runs the virtual user item ETL synchronously within the request for logged-in
 * sessions. It writes a start line and a completion line with the elapsed time to the response.
 */
package lorlelin.marketingSystem.etl;

import java.io.IOException;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RunETL extends HttpServlet
{

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
                    throws ServletException, IOException
    {
        // POST requests take the same path as GET.
        doGet (req,resp);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
                    throws ServletException, IOException
    {
        try
        {
            Boolean isLoggedIn = (Boolean) request.getSession().getAttribute ("isLoggedIn");
            // The flag comes from the login servlet. A missing or false value, including one from
            // a freshly created session, gets a 401 before any ETL work runs.
            if (!Boolean.TRUE.equals(isLoggedIn))
            {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            long t1 = System.currentTimeMillis();
            response.getOutputStream().println ("v 2.00 Running ETL Operation... (Started On: " + new Date(t1) + ")");
            FastMarkETL.runVirtualUserItemETL();
            long t2 = System.currentTimeMillis();
            double  timeDelta = (t2 - t1)/ 1000;
            response.getOutputStream().println ("Running ETL Operation... Done. (Took: " + timeDelta + " sec)");
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        
    }

}
