/*
 * Serves an admin-only page for one connection server, identified by csId. It shows a date range
 * form, navigation links, an uptime table and six GraphGenerator images. Uptimes come from
 * extractElapsedTimes, which reads the newest process and system counter rows for csId through the
 * slave connection pool. That method returns a Hashtable keyed by process name plus "TOTAL".
 * genElapsedTimeString turns each seconds value into a days, hours, minutes and seconds string.
 * Templates are built once in init and reused by every request, POST is routed through GET, and
 * main runs the uptime query once outside a servlet container.
 */
package lorlelin.communication.perfmon.servlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.webTop.server.webPage.MenuMaker;

public class ProcessView extends HttpServlet {
	
    
    /**
     * Template HTML for formatting the GUI
     */
    private lorlelin.servlet.util.HtmlTemplate bodyHtmlMakerTemplate = null;
    
    /**
     * Template HTML for formatting the template
     */
    private lorlelin.servlet.util.HtmlTemplate templateHtmlMakerTemplate = null;
    
    
    /****************************** doGet ***************************************/	
    /** 
	 *  Forwards the request away if the user is not logged in or is not an admin.
	 *  Otherwise renders the process view page: the date range form, the
	 *  navigation links, the uptime table and the process graphs, wrapped in the
	 *  page template together with the user menu.
	 *
	 * @param request  The servlet request we are processing
	 * @param response The servlet response we are producing
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		lorlelin.webTop.server.webPage.SessionManager sessionManager = new lorlelin.webTop.server.webPage.SessionManager(request);
		// A true result from either check ends the request before anything is written; login is
		// checked before admin rights.
		if (sessionManager.doFailedLoginForwarding(request, response)) return;
		if (sessionManager.doFailedAdminForwarding(request, response)) return;
				
		// Each request gets its own makers around the shared templates from init.
		lorlelin.servlet.util.HtmlMaker bodyHtmlMaker = new lorlelin.servlet.util.HtmlMaker(bodyHtmlMakerTemplate);
		lorlelin.servlet.util.HtmlMaker templateHtmlMaker = new lorlelin.servlet.util.HtmlMaker(templateHtmlMakerTemplate);
			
	    response.setContentType("text/html");
	    
	    StringBuffer bodyContents = new StringBuffer(4096);
	    // The body maker writes into bodyContents and is closed before the hand-built table is
	    // appended after its output.
	    bodyHtmlMaker.reset(bodyContents);
	    bodyHtmlMaker.close();
	    
	    bodyContents.append("<table width=\"100%\" height=\"100%\"  cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
	    bodyContents.append("  <tr>");
	    bodyContents.append("    <td>");
	    
	    String startDateStr = request.getParameter("startDate");
        String endDateStr = request.getParameter("endDate");
        
        
       // A missing csName stays null and is printed as "null" once concatenated into the page.
       String csName = (request.getParameter("csName") != null) ? request.getParameter("csName") : null;
		
		String csIdStr = (request.getParameter("csId") != null) ? request.getParameter("csId") : null;
		// Missing ids become -1, and a non-numeric id throws NumberFormatException from parseInt.
		// canId and connId are used only by the date range form on this page.
		int csId = (csIdStr != null) ? Integer.parseInt(csIdStr) : -1;
		String canIdStr = (request.getParameter("canId") != null) ? request.getParameter("canId") : null;
		int canId = (canIdStr != null) ? Integer.parseInt(canIdStr) : -1;
		String connIdStr = (request.getParameter("connId") != null) ? request.getParameter("connId") : null;
		int connId = (connIdStr != null) ? Integer.parseInt(connIdStr) : -1;
		
		String startyear = request.getParameter("startyear");
        String startmonth = request.getParameter("startmonth");
        String startday = request.getParameter("startday");
        String starthour = request.getParameter("starthour");
        String endyear =  request.getParameter("endyear");
        String endmonth =  request.getParameter("endmonth");
        String endday =  request.getParameter("endday");
        String endhour =  request.getParameter("endhour");
        
        // Only startyear is tested; the split fields then override startDate and endDate as
        // year-month-day.hour. For example, startday 5 and starthour 13 give a value ending
        // "-5.13", and a missing part reads "null".
        if (startyear != null) {
            // Get the translated date range
		    startDateStr = startyear + "-" + startmonth + "-" + startday+ "." + starthour; 
		    endDateStr = endyear + "-" + endmonth + "-" +  endday+ "." + endhour; 
       }
	    
		// Add in the date range form
		
		bodyContents.append(DateRangeForm.genDateRangeForm("/servlet/lorlelin.communication.perfmon.servlet.ProcessView", startDateStr, endDateStr, csId, csName, canId, connId));
		// Escaped values go into both text and link attributes, while the date range form above is
		// given the raw ones.
		String startDateHtml = escapeHtml(startDateStr);
		String endDateHtml = escapeHtml(endDateStr);
		String csNameHtml = escapeHtml(csName);
		
	    bodyContents.append(">>> graph from [" + startDateHtml + "] to [" + endDateHtml + "]<br><p>");
    	
	    bodyContents.append("<table border=\"1\" width=\"100%\"><tr>");
   	    
	    bodyContents.append("<td align=\"left\" width=\"20%\"><a href=\"/servlet/lorlelin.communication.perfmon.servlet.SystemView?startDate=" + startDateHtml + "&" + "endDate=" + endDateHtml + "\">[System Overview]</a></td>");
	    // The current process is shown as plain text, not a link. The two empty cells keep the row
	    // at five 20% columns like the other views.
	    bodyContents.append("<td align=\"center\" width=\"20%\">[" + csNameHtml + "]</td>");
	    bodyContents.append("<td align=\"center\" width=\"20%\"><a href=\"/servlet/lorlelin.communication.perfmon.servlet.ConnectionServerView?startDate=" + startDateHtml + "&" + "endDate=" + endDateHtml + "&" + "csId=" + csId + "&" + "csName=" + csNameHtml + "\">[csId:&nbsp;" + csId + "]</a></td>");
	    bodyContents.append("<td width=\"20%\">&nbsp;</td>");
	    bodyContents.append("<td width=\"20%\">&nbsp;</td>");
	    
	    bodyContents.append("</tr></table><br><p>");
	    // The header labels line up with the TOTAL, CONNECTIONSERVER and HTTPSERVER cells in the
	    // row below.
	    bodyContents.append("<table border=\"1\" width=\"100%\"><tr>");
	    bodyContents.append("<td>&nbsp;</td>");
	    bodyContents.append("<td align=\"center\"><b>System</b></td>");
	    bodyContents.append("<td align=\"center\"><b>Connection Server</b></td>");
	    bodyContents.append("<td align=\"center\"><b>HTTP Server</b></td>");
	    bodyContents.append("</tr><tr>");
	    // Get the elapsed times for: TOTAL, CONNECTIONSERVER, HTTPSERVER
	    Hashtable elapsedTimes = extractElapsedTimes(csId);
	    // extractElapsedTimes catches any exception from its queries and returns what it gathered
	    // so far. A database failure therefore shows "n/a" cells instead of an error page.
	    bodyContents.append("<td align=\"center\"><b>Uptime (sec)</b></td>");
	    // A missing key yields null, which genElapsedTimeString shows as "n/a". TOTAL comes from
	    // the system counters.
	    // The other two keys must match process names stored in PM_PROCESSTYPE exactly.
	    bodyContents.append("<td align=\"center\">" + genElapsedTimeString((Integer)elapsedTimes.get("TOTAL")) + "</td>");
	    bodyContents.append("<td align=\"center\">" + genElapsedTimeString((Integer)elapsedTimes.get("CONNECTIONSERVER")) + "</td>");
	    bodyContents.append("<td align=\"center\">" + genElapsedTimeString((Integer)elapsedTimes.get("HTTPSERVER")) + "</td>");
	    bodyContents.append("</tr></table><br><p>");
	    
	    // The six images differ only in graphType and pass just the date range, csId and csName.
	    bodyContents.append("<img src=\"/servlet/lorlelin.communication.perfmon.servlet.GraphGenerator?graphType=20&startDate=" + startDateHtml + "&" + "endDate=" + endDateHtml + "&"+ "csId=" + csId + "&" + "csName=" + csNameHtml + "\"/><br><p>");
	    bodyContents.append("<img src=\"/servlet/lorlelin.communication.perfmon.servlet.GraphGenerator?graphType=21&startDate=" + startDateHtml + "&" + "endDate=" + endDateHtml + "&"+ "csId=" + csId + "&" + "csName=" + csNameHtml + "\"/><br><p>");
	    bodyContents.append("<img src=\"/servlet/lorlelin.communication.perfmon.servlet.GraphGenerator?graphType=23&startDate=" + startDateHtml + "&" + "endDate=" + endDateHtml + "&"+ "csId=" + csId + "&" + "csName=" + csNameHtml + "\"/><br><p>");
	    bodyContents.append("<img src=\"/servlet/lorlelin.communication.perfmon.servlet.GraphGenerator?graphType=24&startDate=" + startDateHtml + "&" + "endDate=" + endDateHtml + "&"+ "csId=" + csId + "&" + "csName=" + csNameHtml + "\"/><br><p>");
	    bodyContents.append("<img src=\"/servlet/lorlelin.communication.perfmon.servlet.GraphGenerator?graphType=25&startDate=" + startDateHtml + "&" + "endDate=" + endDateHtml + "&"+ "csId=" + csId + "&" + "csName=" + csNameHtml + "\"/><br><p>");
	    bodyContents.append("<img src=\"/servlet/lorlelin.communication.perfmon.servlet.GraphGenerator?graphType=26&startDate=" + startDateHtml + "&" + "endDate=" + endDateHtml + "&"+ "csId=" + csId + "&" + "csName=" + csNameHtml + "\"/><br><p>");
       
        bodyContents.append("<br><p>");
        
	    bodyContents.append("    </td>");
	    bodyContents.append("  </tr>");
	    bodyContents.append("  <tr><td height=\"100%\" colspan=\"2\">&nbsp;<br></td></tr>");
	    bodyContents.append("</table>");
	    		   
		// The page template is written to the response, after the content type was set above.
		templateHtmlMaker.reset(response);
	    
	    String titleStr = "Process View";
	    // Title, focus, menu and body are supplied one after another in this fixed order.
	    templateHtmlMaker.doReplace(titleStr);    
    	lorlelin.webTop.server.webPage.WebPageConstants.setFocus(templateHtmlMaker,bodyHtmlMaker);
    	      
	    // Ask for the menu
	    
	    StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(60,
			sessionManager.getIsLoggedIn(),
			sessionManager.getUserItemStatus());
	    // The menu text is built from this request's session state before being placed into the
	    // template.
	    templateHtmlMaker.doReplace(menuContents.toString());
	    
	    templateHtmlMaker.doReplace(bodyContents.toString());
	    // Closing the template maker finishes the page.
	    templateHtmlMaker.close();
	}


	/****************************** doPost ***************************************/
	/*  This method passes POST requests to the GET method
	*/
	public void doPost(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		
		doGet(request, response);
	}

	/********************************* init *************************************/
	/* Standard servlet method
	*/
	public void init(ServletConfig config) throws ServletException {
		// super.init keeps the ServletConfig; both templates are built once from the root template
		// directory and shared by all requests.
		super.init(config);
		
		// Initialize the html
		
		bodyHtmlMakerTemplate = new lorlelin.servlet.util.HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) + "perfmon/ProcessView.html");
	     
	    templateHtmlMakerTemplate = new lorlelin.servlet.util.HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) + "Template.html");
	      
	}
	/*********************************** destroy ******************************************/
	public void destroy() { }

	/**
	 * Replaces &, <, >, double and single quotes with entities and copies everything else, so a<b
	 * becomes a&lt;b. A null input returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * A null argument gives "n/a".
	 */
	public static String genElapsedTimeString(Integer elapsedTime) {
	    // Unwraps the boxed value and delegates to the int version.
	    if (elapsedTime == null) return "n/a";
	    return genElapsedTimeString(elapsedTime.intValue());
	}
	/**
	 * Splits a count of seconds into days, hours, minutes and seconds. For example, 90061 gives 1
	 * day (86400), leaving 3661, which gives 1 hour, leaving 61, which gives 1 minute and 1
	 * second: "1d.1h.1m.1s". Integer division truncates toward zero, so a negative input yields
	 * negative parts, such as -61 giving "0d.0h.-1m.-1s".
	 */
	public static String genElapsedTimeString(int elapsed) {
	    int days = 0;
	    int hours = 0;
	    int minutes = 0;
	    int seconds = 0;
	    // Each unit is taken by integer division, and its share is then subtracted so the next
	    // smaller unit sees only the remainder.
	    days = (elapsed / (24 * 60 * 60));
	    elapsed = elapsed - (days * 24 * 60 * 60);
	    hours = (elapsed / (60 * 60));
	    elapsed = elapsed - (hours * 60 * 60);
	    minutes = (elapsed / 60);
	    elapsed = elapsed - (minutes * 60);
	    seconds = elapsed;
	    return new String(days + "d." + hours + "h." + minutes + "m." + seconds + "s");
	}
	/**
	 * Builds a map from process name to the newest ELAPSED_TIME for csId, and adds "TOTAL" from
	 * the newest UPTIME row. Both queries sort newest first, and the results are not time-limited
	 * by the page's date range.
	 */
	private Hashtable extractElapsedTimes(int csId) {
	    // This is a hash from the process name String (i.e. CONNECTIONSERVER) to int elapsed time in seconds
	    
	    Hashtable elapsedTimes = new Hashtable();
	    
	    Connection conn = null;
	    PreparedStatement ps = null;
	    ResultSet result = null;
	    try {
	        // The connection is borrowed from the slave pool and returned through ConnectionPools
	        // on both the success and the failure path.
	        conn = ConnectionPools.getConnectionSlave();
	        conn.setAutoCommit(false);

	        // First, we want the elapsed times for each process, most recent logged record is fine.
	      
            ps = conn.prepareStatement("SELECT PC.TIMESTAMP, PT.NAME, PC.ELAPSED_TIME FROM PM_PROCESSTYPE PT, PM_PROCESSCOUNTERS PC " +
                                           " WHERE PT.PROCESSTYPEID = PC.PROCESSTYPEID " +
            		                           " AND CONNECTIONSERVERID = ? " +
            		                           " ORDER BY PC.TIMESTAMP DESC");
            
            // A csId that defaulted to -1 is bound as is, so the queries look for rows with that
            // id.
            ps.setInt(1, csId);
            result = ps.executeQuery();
            
            // Rows come newest first, so only the first row seen for each process is kept
            while (result.next()) {
                String pName = result.getString(2);
                // JDBC getInt returns 0 for SQL NULL, so a NULL ELAPSED_TIME is stored as 0 and
                // shows as "0d.0h.0m.0s", not "n/a".
                int eTime = result.getInt(3);
                if (!elapsedTimes.containsKey(pName)) {
                    elapsedTimes.put(pName, new Integer(eTime));
                }
            }
            result.close();
            ps.close();
            
            // Now get the total elapsed time as the System UPTIME, most recent logged value
            
            ps = conn.prepareStatement("SELECT TIMESTAMP, UPTIME FROM PM_SYSTEMCOUNTERS " +
            	                           " WHERE CONNECTIONSERVERID = ? " +
            	                           " ORDER BY TIMESTAMP DESC");
             ps.setInt(1, csId);
             result = ps.executeQuery();
             // Only the newest system row is read. With no rows, "TOTAL" is never put, and the
             // page shows "n/a" for it.
             if (result.next()) {
                 int upTime = result.getInt(2);
                 elapsedTimes.put("TOTAL", new Integer(upTime));
             }
             result.close();
             // Each reference is nulled right after it is closed, so if a later step throws, the
             // catch block only gets the objects still open.
             result = null;
             ps.close();
             ps = null;
           
             ConnectionPools.closeConnection(conn);
             conn = null;
       } catch (Exception e) {
            // Safe closing of objects
            ConnectionPools.closeAndCatch(result, ps, conn);
       }
       // After a failure the map holds whatever entries were put before the exception, possibly
       // none.
       return elapsedTimes;
	}
	
	/**
	 * Runs the uptime query once for a fixed id and discards the map. Exceptions inside
	 * extractElapsedTimes are already caught there, so this handler sees only failures outside
	 * that method.
	 */
	public static void main(String[] args) {
	    try {
	        ProcessView view = new ProcessView();
	        view.extractElapsedTimes(123);
	        
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
}
