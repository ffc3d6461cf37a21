/*
 * Shows administrators the total download count and the number of distinct users who downloaded.
 * doGet first runs three session guards and stops if any of them handles the request. It then
 * reads both counts through one pooled connection and fills them into the Admin.html body. The
 * body is then wrapped in Template.html with the title, focus, menu and body, written straight to
 * the response.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;

public class SystemAdmin extends HttpServlet {

    private HtmlTemplate bodyHtmlMakerTemplate = null;
    private HtmlTemplate templateHtmlMakerTemplate = null;

    public static String TITLE_STRING = "Example Internal Analysis Tool (SIAT)"; 
    
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
	// Both templates are loaded once in init and shared by every request.
	bodyHtmlMakerTemplate = new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) +"Admin.html");
	templateHtmlMakerTemplate = new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) +"Template.html");
    }

    public void destroy() {
    }
	
    public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
	
	// The three guards below run in this order. Any one that returns true ends the request before
	// any output is written.
	SessionManager sessionManager = new SessionManager(request);

	// redirect if login failed. 
	if(sessionManager.doFailedLoginForwarding(request,response)) {
		return;
	}

	// Check if this is the admin
	if (sessionManager.doNonAdminForwarding(sessionManager.getUserItemID(),request,response)) {
		return;
	}

        // Check if this page is accessible
        if(sessionManager.doFailedAdminForwarding(request,response)) {
                        return;
                }


	// maker object for body contents
	HtmlMaker bodyHtmlMaker = new HtmlMaker(bodyHtmlMakerTemplate);				
	// maker object for html template
	HtmlMaker templateHtmlMaker = new HtmlMaker(templateHtmlMakerTemplate);
		
	response.setContentType("text/html");

	lorlelin.servlet.util.RequestParams.setNoCaching(response);
		
	// fill the body html 
	StringBuffer bodyContents = new StringBuffer(4096);
	  
	bodyHtmlMaker.reset(bodyContents);
	
        // Setup variables for screen
	int count = -1;
	// Both counts start at -1. If the connection or a query throws, the rest keep -1; if only the
	// second query fails, the total is real and the distinct count shows -1.
	int distinctUsersCount = -1;

	// Open connection
	Connection con = null;
	// The connection is closed with close errors swallowed on both paths, so a database failure
	// never reaches the user as an error page.
	try{
		// Connect to database
		con = ConnectionPools.getConnection();

		// Get download count
		count = lorlelin.webTop.server.UserItemQueries.getTotalDownloadCount(con);
		distinctUsersCount = lorlelin.webTop.server.UserItemQueries.getDistinctUserDownloadCount(con);
		
		// We're done
		ConnectionPools.closeConnectionAndCatchExceptions(con);
	}catch(Throwable e) {
		// Clean up the bad or unfinished connection
		ConnectionPools.closeConnectionAndCatchExceptions(con);
	}

	// Set variables on the screen
	bodyHtmlMaker.doReplace(count);
	// Filled in template order: the total count first, then the distinct-user count.
	bodyHtmlMaker.doReplace(distinctUsersCount);

	// The body is finished before the template is built because its text is inserted at the end.
	bodyHtmlMaker.close();
  
	// Build the html
	templateHtmlMaker.reset(response);
 
	// title
	String titleStr = TITLE_STRING;
	// The template is filled in order: title, focus, menu, then body.
	templateHtmlMaker.doReplace(titleStr);
	
	lorlelin.webTop.server.webPage.WebPageConstants.setFocus(templateHtmlMaker, bodyHtmlMaker);
		
	//get the menu	
	StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(63, sessionManager.getIsLoggedIn(), sessionManager.getUserItemStatus());
	// The menu depends on the session's login state and user status; 63 is passed as given.
	templateHtmlMaker.doReplace(menuContents.toString());
			
	// replace the body in the template
	templateHtmlMaker.doReplace(bodyContents.toString());
	// The template maker was reset onto the response, so closing it completes the page output.
	templateHtmlMaker.close();

    } // End doGet 
	
    public void doPost(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException {
	doGet(request, response);
    }
	
} // End the SystemAdmin class
