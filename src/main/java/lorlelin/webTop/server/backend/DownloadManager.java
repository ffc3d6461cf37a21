/*
 * Servlet that answers every GET with a redirect to the download JSP. It passes the aid parameter
 * on as AllianceID, using an empty value when aid is absent, and adds status only when that
 * parameter is present.
 */
package lorlelin.webTop.server.backend;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirects download requests to the downloadPriritia jsp
 */
public class DownloadManager extends HttpServlet {
	
	public static final int DOWNLOAD_ADMIN_UID = 72787;
	
	public void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException
			{
		
            //use an empty alliance id if the parameter is missing
            String status = request.getParameter("status");
            String allianceId = request.getParameter("aid");
            
            if(allianceId == null ){
            	allianceId ="";
            }
           
           // A null or empty status is left out of the redirect. For example, aid=7 with status=ok
           // gives ?status=ok&AllianceID=7, and aid=7 alone gives ?AllianceID=7.
           if(status != null && status.length() > 0){
        	   response.sendRedirect("/get/downloadPriritia.jsp?status="+status+"&AllianceID="+allianceId);
        	    
        	    return;
           }
            
    	   response.sendRedirect("/get/downloadPriritia.jsp?AllianceID="+allianceId);
    	    
			}

}
