/*
 * Home page variant that sets the inherited bodyTemplate to its own body file before calling
 * Home's init. On every GET it stores a fixed alliance id in the session under "AllianceID" and
 * then lets Home render the page.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.webTop.server.webPage.SessionManager;

public class PhHome extends Home
{
	private static String TITLE_STRING = "Partnerco Home";
    public static String PHILIPS_ALLIANCEID = "AP";
	
	public void init(ServletConfig config)  throws ServletException
	{
		bodyTemplate = "PhHome.html";
   		super.init(config);
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
            SessionManager sessionManager = new SessionManager(req);
            // The session value is written before super.doGet, so it is already present while Home
            // renders.
            sessionManager.setSessionString("AllianceID", PHILIPS_ALLIANCEID);
	    super.doGet(req,resp);
    }
}
