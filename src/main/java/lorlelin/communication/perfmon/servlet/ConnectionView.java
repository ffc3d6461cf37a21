/*
 * Serves an admin-only page for a single connection. After the session checks, it reads a date
 * range and the csId, canId and connId identifiers from the request. It then adds a date range
 * form, a row of links to the wider perfmon views, and two GraphGenerator images for that
 * connection. The body is collected in a StringBuffer. The shared page template is then written to
 * the response with the title, focus, menu and body filled in, in that order. Both templates are
 * built once in init and shared by all requests, while each request creates its own HtmlMaker
 * pair.
 */
package lorlelin.communication.perfmon.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.webTop.server.webPage.MenuMaker;

public class ConnectionView extends HttpServlet {
	
    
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
	*  Otherwise renders the connection view page: the date range form,
	*  the navigation links and the connection graphs, wrapped in the page template
	*  together with the user menu.
	*
	* @param request  The servlet request we are processing
	* @param response The servlet response we are producing
	*/
	public void doGet(HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException {
		lorlelin.webTop.server.webPage.SessionManager sessionManager = new lorlelin.webTop.server.webPage.SessionManager(request);
		// A true result from either check ends the request before any page markup is written; the
		// login check runs before the admin check.
		if (sessionManager.doFailedLoginForwarding(request, response)) return;
		if (sessionManager.doFailedAdminForwarding(request, response)) return;
				
		// The makers wrap the templates created in init, so a request served before init has run
		// would pass null templates here.
		lorlelin.servlet.util.HtmlMaker bodyHtmlMaker = new lorlelin.servlet.util.HtmlMaker(bodyHtmlMakerTemplate);
		lorlelin.servlet.util.HtmlMaker templateHtmlMaker = new lorlelin.servlet.util.HtmlMaker(templateHtmlMakerTemplate);
			
	    response.setContentType("text/html");
	    
	    StringBuffer bodyContents = new StringBuffer(4096);
	    // The body maker is pointed at bodyContents and closed before any hand-built markup is
	    // appended, so whatever it writes there comes first.
	    bodyHtmlMaker.reset(bodyContents);
	    bodyHtmlMaker.close();
	    
	    bodyContents.append("<table width=\"100%\" height=\"100%\"  cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
	    bodyContents.append("  <tr>");
	    bodyContents.append("    <td>");
	    
	    String startDateStr = request.getParameter("startDate");
        String endDateStr = request.getParameter("endDate");
        // An absent csName stays null; escapeHtml then returns null, and string concatenation
        // prints it as the text "null" in the links.
        String csName = (request.getParameter("csName") != null) ? request.getParameter("csName") : null;
		String csIdStr = (request.getParameter("csId") != null) ? request.getParameter("csId") : null;
		// An absent id defaults to -1; a present but non-numeric value makes Integer.parseInt
		// throw NumberFormatException out of doGet.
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
        
        // Only startyear is tested, and then the eight split fields replace startDate and endDate.
        // The parts are joined as year-month-day.hour, so startday 5 and starthour 13 end in
        // "-5.13". Any missing part appears as "null" in the string.
        if (startyear != null) {
            // Get the translated date range
		    startDateStr = startyear + "-" + startmonth + "-" + startday+ "." + starthour; 
		    endDateStr = endyear + "-" + endmonth + "-" +  endday+ "." + endhour; 
       }
	    
		// Add in the date range form
		
		bodyContents.append(DateRangeForm.genDateRangeForm("/servlet/lorlelin.communication.perfmon.servlet.ConnectionView", startDateStr, endDateStr, csId, csName, canId, connId));
		// The escaped copies are used for every value written into the page, both as visible text
		// and inside href and src attributes; the form above receives the raw values.
		String startDateHtml = escapeHtml(startDateStr);
		String endDateHtml = escapeHtml(endDateStr);
		String csNameHtml = escapeHtml(csName);
		
	    bodyContents.append(">>> graph from [" + startDateHtml + "] to [" + endDateHtml + "]<br><p>");
	
	    bodyContents.append("<table border=\"1\" width=\"100%\"><tr>");
	    
	    // Five equal cells lead back up the hierarchy. Each link carries only the parameters its
	    // target is given here, and the last cell, the current connection, is plain text.
	    bodyContents.append("<td align=\"left\" width=\"20%\"><a href=\"/servlet/lorlelin.communication.perfmon.servlet.SystemView?startDate=" + startDateHtml + "&" + "endDate=" + endDateHtml + "\">[System Overview]</a></td>");
	    bodyContents.append("<td align=\"center\" width=\"20%\"><a href=\"/servlet/lorlelin.communication.perfmon.servlet.ProcessView?startDate=" + startDateHtml + "&" + "endDate=" + endDateHtml + "&" + "csId=" + csId + "&" + "csName=" + csNameHtml + "\">[" + csNameHtml + "]</a></td>");
	    bodyContents.append("<td align=\"center\" width=\"20%\"><a href=\"/servlet/lorlelin.communication.perfmon.servlet.ConnectionServerView?startDate=" + startDateHtml + "&" + "endDate=" + endDateHtml + "&" + "csId=" + csId + "&" + "csName=" + csNameHtml + "\">[csId:&nbsp;" + csId + "]</a></td>");
	    bodyContents.append("<td align=\"center\" width=\"20%\"><a href=\"/servlet/lorlelin.communication.perfmon.servlet.CanView?startDate=" + startDateHtml + "&" + "endDate=" + endDateHtml + "&" + "csId=" + csId + "&" + "csName=" + csNameHtml + "&" + "canId=" + canId + "\">[canId:&nbsp;" + canId + "]</a></td>");
	    bodyContents.append("<td align=\"right\" width=\"20%\">[connId:&nbsp;" + connId + "]</td>");
	    
	    bodyContents.append("</tr></table><br><p>");
	 
	    // The two images differ only in graphType and carry the date range and all three ids.
	    bodyContents.append("<img src=\"/servlet/lorlelin.communication.perfmon.servlet.GraphGenerator?graphType=41&startDate=" + startDateHtml + "&" + "endDate=" + endDateHtml + "&" + "csId=" + csId + "&" + "csName=" + csNameHtml + "&" + "canId=" + canId + "&" + "connId=" + connId + "\"/><br><p>");
	    bodyContents.append("<img src=\"/servlet/lorlelin.communication.perfmon.servlet.GraphGenerator?graphType=42&startDate=" + startDateHtml + "&" + "endDate=" + endDateHtml + "&" + "csId=" + csId + "&" + "csName=" + csNameHtml + "&" + "canId=" + canId + "&" + "connId=" + connId + "\"/><br><p>");
        bodyContents.append("<br><p>");
	    
	    bodyContents.append("    </td>");
	    bodyContents.append("  </tr>");
	    bodyContents.append("  <tr><td height=\"100%\" colspan=\"2\">&nbsp;<br></td></tr>");
	    bodyContents.append("</table>");
    		
    
		// The template output goes to the response, so the content type is already set above
		// before anything is written.
		templateHtmlMaker.reset(response);
		
	    String titleStr = "Connection View";
	    // The title, the focus set by setFocus, the menu and the body are supplied one after
	    // another, and this order is kept for every request.
	    templateHtmlMaker.doReplace(titleStr);    
    	lorlelin.webTop.server.webPage.WebPageConstants.setFocus(templateHtmlMaker,bodyHtmlMaker);
    	  	
	    // Ask for the menu
	    
	    StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(60,
		    sessionManager.getIsLoggedIn(),
		    sessionManager.getUserItemStatus());

		templateHtmlMaker.doReplace(menuContents.toString());
	    templateHtmlMaker.doReplace(bodyContents.toString());
	    // Closing the template maker finishes the page written to the response.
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
		// super.init keeps the ServletConfig for getServletConfig. The two templates are then read
		// once per servlet instance from the root template directory.
		super.init(config);
		
		// Initialize the html
		
		bodyHtmlMakerTemplate = new lorlelin.servlet.util.HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) + "perfmon/ConnectionView.html");
	     
	    templateHtmlMakerTemplate = new lorlelin.servlet.util.HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) + "Template.html");
	}
	/*********************************** destroy ******************************************/
	public void destroy() { }

	/**
	 * Swaps the five HTML-special characters for entities and copies every other character, so
	 * a<b&"c" becomes a&lt;b&amp;&quot;c&quot;. A null input returns null rather than an empty
	 * string. The extra 16 chars of capacity only reduce regrowth when a few entities are added.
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
}
