/*
 * Shows the logged-in user's profile. After the login check it reads the username, first name,
 * last name and email by user item id, each with a "" fallback, and formats the signup date. These
 * values fill the body template in fixed order, together with a message switch chosen by the
 * optional "message" parameter. The body is then wrapped in the outer template with the title
 * "Profile" and the menu.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.util.PreparedStatements;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.RequestParams;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.WebPageConstants;
import lorlelin.webTop.server.webPage.SessionManager;

public class Profile extends HttpServlet
{
	private HtmlTemplate bodyHtmlMakerTemplate;
	private HtmlTemplate templateHtmlMakerTemplate;
	/**
	 * The message ids are sent in the "message" parameter; a missing parameter means MESSAGE_NONE,
	 * so the template's "0" branch is chosen.
	 */
	public static final int MESSAGE_NONE = 0;
	public static final int MESSAGE_EDIT_DONE = 1;
	public static final int MESSAGE_PASSWORD_DONE = 2;
	public static final String PARAM_NAME_MESSAGE_ID = "message";

	public void init(ServletConfig config)  throws ServletException
	{
		super.init(config);
		bodyHtmlMakerTemplate = new HtmlTemplate(WebPageConstants.getRootTemplateDirectory(WebPageConstants.LANGUAGE_ID_ENG_US)+"Profile.html");
		templateHtmlMakerTemplate = new HtmlTemplate(WebPageConstants.getRootTemplateDirectory(WebPageConstants.LANGUAGE_ID_ENG_US)+"Template.html");
	}
		
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		doGet(req,resp);
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		SessionManager sessionManager = new SessionManager(req);
		if (sessionManager.doFailedLoginForwarding(req, resp) == true)
			return;
	
		int messageID = RequestParams.getParameterInt(PARAM_NAME_MESSAGE_ID, MESSAGE_NONE, req);	

		int userItemID = sessionManager.getUserItemID();
        // Each field is a separate query; the trailing "" is the fallback passed to each lookup.
        String username = PreparedStatements.getString("select username from useritem where useritemID=?", userItemID, "");
        String first = PreparedStatements.getString("select firstname from useritem where useritemID=?", userItemID, "");
        String last = PreparedStatements.getString("select lastname from useritem where useritemID=?", userItemID, "");
        String email = PreparedStatements.getString("select email from useritem where useritemID=?", userItemID, "");
        String signupDate = null;
        try
        {
        	// The date is formatted in the fixed "PST" zone as two-digit month/day/year, then " at
        	// ", then 24-hour time with seconds.
        	String timeZoneStr = "PST";

        	System.out.println("DatabaseInfo.getSignupDate(userItemID): "+UserItemQueries.getSignupDate(userItemID));
            signupDate = SimpleDateFunctions.getFormattedDate("MM/dd/yy 'at' HH:mm:ss", timeZoneStr, UserItemQueries.getSignupDate(userItemID));
        } 
        catch (NumberFormatException nfe)
        {
        	nfe.printStackTrace();
        	System.out.println("Signup date is empty. Set it to empty String.");
            signupDate = "";    	
        }
        
		HtmlMaker bodyHtmlMaker = new HtmlMaker(bodyHtmlMakerTemplate);
		HtmlMaker templateHtmlMaker = new HtmlMaker(templateHtmlMakerTemplate);
		resp.setContentType("text/html");
		RequestParams.setNoCaching(resp);

		StringBuffer bodyContents = new StringBuffer(4096);
		bodyHtmlMaker.reset(bodyContents);

		bodyHtmlMaker.doReplace(username.toLowerCase());
		// The message id is turned into a string to pick the switch branch, so the template's
		// branches are keyed by these numbers.
		bodyHtmlMaker.doSwitchDecision(messageID+"");
		bodyHtmlMaker.doReplace(first);
		bodyHtmlMaker.doReplace(last);
		bodyHtmlMaker.doReplace(email);
		bodyHtmlMaker.doReplace(signupDate);

		bodyHtmlMaker.close();

		templateHtmlMaker.reset(resp);
		String titleStr = "Profile";
			
		templateHtmlMaker.doReplace(titleStr);

		WebPageConstants.setFocus(templateHtmlMaker, bodyHtmlMaker);
		
		// create menu
		StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(8, sessionManager.getIsLoggedIn(), sessionManager.getUserItemStatus());
		
		templateHtmlMaker.doReplace(menuContents.toString());
		
		templateHtmlMaker.doReplace(bodyContents.toString());
		templateHtmlMaker.close();		
	}
}
