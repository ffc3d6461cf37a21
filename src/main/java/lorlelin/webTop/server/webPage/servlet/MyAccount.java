package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;

public class MyAccount extends HttpServlet
{
	// Storage for title string
	public static String TITLE_STRING = "PririTia My Account";

	// Storage for html maker classes
	private HtmlTemplate bodyHtmlMakerTemplate;
	/**
	 * These are built once in init and shared by all requests; each request creates its own maker
	 * from them.
	 */
	private HtmlTemplate templateHtmlMakerTemplate;
	private HtmlTemplate includeHtmlMakerTemplate;

	// Parameter types
	public static final int MESSAGE_NONE = 0;
	/**
	 * These values arrive in the "message" parameter and select the matching section of the body.
	 */
	public static final int MESSAGE_EDIT_DONE = 1;
	public static final int MESSAGE_PASSWORD_DONE = 2;

	// Parameter names
	public static final String PARAM_NAME_MESSAGE_ID = "message";

	public static final String EMAIL = "Email"; 
	public static final String PENDING_EMAIL = "Pending Email"; 

  /**
   * Initializes the servlet.
   *
   */
	public void init(ServletConfig config) throws ServletException
	{
		// super.init must run first so the servlet keeps its config.
		super.init(config);
	
		// Setup the body html maker template
  	bodyHtmlMakerTemplate = 
  		new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(
  																																						1) 
  															+ "MyAccount.html");

		// Setup the template html maker template
  	templateHtmlMakerTemplate = 
  			new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(
  																														1) 
  															+ "Template.html");

		// Setup the include html maker template
  	includeHtmlMakerTemplate = 
  			new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(
  																														1) 
  															+ "Includes/PendingEmail.html");
	}

  /**
   * Processes post method requests.
   *
   * @param  request  An HttpServletRequest object containing the request
   *                  the client has made of the servlet.
   * @param  response  An HttpServletResponse object that contains the response
   *                  the servlet sends to the client.
   * @exception IOException If an input or output error is detected when the
   *                        servlet handles the request.
   * @exception ServletException If the request for the POST could not be
   *                             handled.
   */
	public void doPost(HttpServletRequest request, HttpServletResponse response) 
																				throws ServletException, IOException
	{
		// POST requests are handled exactly like GET, so form posts and links reach the same page.
		doGet(request, response);
		return;
	}

  /**
   * Processes get method requests.
   *
   * @param  request  An HttpServletRequest object containing the request
   *                  the client has made of the servlet.
   * @param  response  An HttpServletResponse object that contains the response
   *                  the servlet sends to the client.
   * @exception IOException If an input or output error is detected when the
   *                        servlet handles the request.
   * @exception ServletException If the request for the GET could not be
   *                             handled.
   */
	public void doGet(HttpServletRequest request, HttpServletResponse response) 
																				throws ServletException, IOException
	{
		// Get the session manager for this authentication.
		SessionManager sessionManager = 
																new SessionManager(
																														request);
	
		// When this forwards to the login servlet, the response is already used, so nothing more
		// may be written to it.
		if (sessionManager.doFailedLoginForwarding(request, response, 
							4,
							"/servlet/lorlelin.webTop.server.webPage.servlet.Login"))
		{
			return;
		}

		// Get this request
  	boolean isWelcome = 
  			lorlelin.servlet.util.RequestParams.getParameterBoolean("welcome", false, request);

		// Create the bodyHtmlMaker
		HtmlMaker bodyHtmlMaker = new HtmlMaker(bodyHtmlMakerTemplate);
	
		// Create the templateHtmlMaker
		HtmlMaker templateHtmlMaker = new HtmlMaker(templateHtmlMakerTemplate);

		// Create the includeHtmlMaker
		HtmlMaker includeHtmlMaker = new HtmlMaker(includeHtmlMakerTemplate);

		int userItemID = sessionManager.getUserItemID();

		// Set the variables
		String email = "";
		String unverifiedEmail = "";
		String username = "";
		String firstname = "";
		String lastname = "";
	
		// Get the user info
		String sql = "select username, firstname, lastname, email, unverifiedemail from useritem where useritemid=?";
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try 
		{
			con = ConnectionPools.getConnection();
			ps = con.prepareStatement(sql);	
			ps.setInt(1, userItemID);
			rs = ps.executeQuery();
			// If no row matches, every field keeps its empty-string default and the page still
			// renders.
			if (rs != null && rs.next()) 
			{
				username = rs.getString(1);
				firstname = rs.getString(2);
				lastname = rs.getString(3);
				// Any value StringFunctions.isEmpty rejects is stored as "", so the later checks
				// and replacements on email and unverifiedEmail compare against one form of empty.
				email = !StringFunctions.isEmpty(rs.getString(4)) ? rs
						.getString(4) : "";
				unverifiedEmail = !StringFunctions.isEmpty(rs.getString(5)) ? rs
						.getString(5) : "";
			}
			ps.close();
			ps = null;
			rs.close();
			rs = null;
	    ConnectionPools.closeConnection(con);
			con = null;
		} 
	  catch (SQLException se) 
	 	{
	 		// On a database error the page is still built, using whatever defaults the fields hold
	 		// at that point.
	 		ConnectionPools.closeAndCatch(rs, ps, con);
			System.out
					.println("Error getting username, first, last names and email in MyAccount.java!!!!!");
			se.printStackTrace();
		}

		// Get the message id
		int messageID = 
																				lorlelin.servlet.util.RequestParams.getParameterInt(
																						PARAM_NAME_MESSAGE_ID, MESSAGE_NONE, request);

		// Set the content type for the output stream
  	response.setContentType("text/html");

  	// Set the response not to cache.
  	lorlelin.servlet.util.RequestParams.setNoCaching(response);

    // Create a StringBuffer for the body contents and an html maker to format the output
  	StringBuffer bodyContents = new StringBuffer(4096);
  	// The body is built into a buffer first, so it can be inserted whole after the template has
  	// written its title and menu.
  	bodyHtmlMaker.reset(bodyContents);
    
  	// Format the body contents to replace place holders with appropriate data 
  	bodyHtmlMaker.doReplace(firstname);
  	bodyHtmlMaker.doSwitchDecision(isWelcome ? "welcome" : "none");
  	// The message id is used as a decimal switch key, e.g. 2 becomes "2" for
  	// MESSAGE_PASSWORD_DONE; a value matching no key is passed through unchanged.
  	bodyHtmlMaker.doSwitchDecision(Integer.valueOf(messageID).toString());

  	bodyHtmlMaker.doReplace(username);
  	
  	UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus(userItemID);

  	bodyHtmlMaker.doReplace(status.hasEmailVerifiedStatus() ? EMAIL : PENDING_EMAIL);
  	
  	// The verified address wins; the pending one is shown only when no verified address exists,
  	// and both empty yields an empty field.
  	bodyHtmlMaker.doReplace(!StringFunctions.isEmpty(email) ? email : unverifiedEmail );

  	// Create a StringBuffer for the include contents and an html maker to format the output
  	StringBuffer includeContents = new StringBuffer();

  	// The pending-email block is filled only when a pending address exists; otherwise
  	// includeContents stays empty and an empty string is inserted below.
  	if (!StringFunctions.isEmpty(unverifiedEmail))
  	{
  		// Reset to use this maker
  		includeHtmlMaker.reset(includeContents);
  		includeHtmlMaker.doReplace(unverifiedEmail);
  		includeHtmlMaker.close();
  	}
  	
  	// The verification notice is shown while the account is unverified or while an address change
  	// is still pending.
  	boolean showEmailVerificationMessage = !status.hasEmailVerifiedStatus() || !StringFunctions.isEmpty(unverifiedEmail);
  	
  	bodyHtmlMaker.doReplace(includeContents);
  	
  	bodyHtmlMaker.doSwitchDecision( showEmailVerificationMessage ? "1" : "0");
  	
  	// Close the body html maker
  	bodyHtmlMaker.close();
  	
  	// Reset the maker to write to the response
  	templateHtmlMaker.reset(response);

  	// Set the title for the template
  	templateHtmlMaker.doReplace(TITLE_STRING);

  	// sets all focuses that will be needed on the body
  	// tag
  	lorlelin.webTop.server.webPage.WebPageConstants
  			.setFocus(
  					templateHtmlMaker,
  					bodyHtmlMaker);

  	// Get the menu and write it to the template
  	StringBuffer menuContents = MenuMaker
  			.getMenuMaker().getMenu(
  					4,
  					sessionManager
  							.getIsLoggedIn(), sessionManager.getUserItemStatus());

  	// The menu goes in before the body.
  	templateHtmlMaker.doReplace(menuContents
  			.toString());

  	// Write the body contents to the template
  	templateHtmlMaker.doReplace(bodyContents
  			.toString());

  	// Close the template html maker
  	templateHtmlMaker.close();
  
		return;
	}

}
