/*
 * Shows an admin password form to a user who is already logged in, and on a correct password marks
 * the session as an admin session. After the session check and the non-admin check, the password
 * request parameter is compared with the admin password stored for the session's user ID. A match
 * sets session flags, allows message management and redirects to the Admin servlet. Otherwise the
 * AdminLogin.html body is rendered inside Template.html, with a switch that gets 0 when no
 * password was sent and 1 when a wrong one was sent.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.marketingSystem.beanManagers.AdminManager;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.message.MessageManager;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;

public class AdminLogin extends HttpServlet
{	
	//The title string var is defined at top of the file so it can be set to anything desired independent
	//of where it appears in the code.
	public static final String TITLE_STRING = "MioNe Admin Login";
	/**
	 * Holds the name of the request parameter that carries the submitted password, not a password
	 * value.
	 */
	public static final String PASSWORD = "password";
	
	//Templates for the page body and the surrounding site template
	private HtmlTemplate bodyHtmlMakerTemplate;			//Html with calls to output methods
	private HtmlTemplate templateHtmlMakerTemplate;		//stub for template html template
             
	/**
	 * The servlet init calls the super.init(), which stores the servletconfig so getServletConfig()
	 * can be called. The code loads the body and site templates.
	 */
	public void init(ServletConfig config) throws ServletException
  	{
  		super.init(config);

  		bodyHtmlMakerTemplate = new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) + "AdminLogin.html");
  		templateHtmlMakerTemplate = new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) + "Template.html");
  	}
  	
	
	/**
	 * The doPost always calls doGet. 
	 */	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doGet(request,response);   		
	}//end doPost()


	/**
	 * Creates a session object and if the session is valid checks the admin password.
	 * On success the admin flags are set and the user is redirected to the Admin servlet,
	 * otherwise the login page is shown.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		//***Security*** - Get the sessionID and make sure the session is valid
		SessionManager mgr = new SessionManager(request);
		//This is the case that user not logged in, and not a valid existing user
		if(mgr.doFailedLoginForwarding(request,response))return;
		
		//Check to see if the user exists as an admin
		//If the user is not an admin, forward them to a non-admin's homepage.
		//The non admins should never get to the admin's login pages from LINKS!
		//This redundant check covers requests made without following links.
		if(mgr.doNonAdminForwarding(mgr.getUserItemID(),request,response))return;
		
		//If the admin is logged in OK to proceed
		UserStatus status = new UserStatus(mgr.getUserItemStatus());
		
		//The loginError field will be set by a password error
		//and is used to determine what message to print in the switch in the html		
		int loginError = 0;
		String password = lorlelin.servlet.util.RequestParams.getParameterString(PASSWORD,"",request);
		// The stored password is fetched even when no password was sent, but it is only compared
		// when the parameter is non-empty.
		String pw = AdminManager.getAmdinPassword( mgr.getUserItemID() );
		// An empty or missing password never counts as a match, so a first visit with no parameter
		// skips both branches and keeps loginError at 0.
		if(!StringFunctions.isEmpty(password) && password.equals( pw ) )
		{
			mgr.setSessionBoolean("IsLoggedIn",true);
			// Full admin status wins over view-only status. A user with neither still gets
			// IsLoggedIn set and the redirect.
			if( status.hasAdminStatus() ){
				mgr.setSessionBoolean("IsAdminLoggedIN",true);
			}else if( status.hasViewAOnlyAdminStatus() ){
				mgr.setSessionBoolean("IsViewOnlyAdminLoggedIN",true);
			}
			// Message management is allowed through this request only on a successful admin login.
			MessageManager.setIsMessageManagementAllowed(request, true );
			
			response.sendRedirect( "/servlet/lorlelin.webTop.server.webPage.servlet.Admin" );
			// Returning right after the redirect keeps the login page from being written to a
			// response that has already been redirected.
			return;
		}
		else if(!StringFunctions.isEmpty(password) && !password.equals( pw ))loginError = 1;
		
		//Instantiate an object of class HtmlMaker to do the filling in for this template
		HtmlMaker bodyHtmlMaker = new HtmlMaker(bodyHtmlMakerTemplate);
		//Instantiate an object of class HtmlMaker to do the filling in for templateHtml
		HtmlMaker templateHtmlMaker = new HtmlMaker(templateHtmlMakerTemplate);	
			
		//Set the parameters for the response object
		response.setContentType("text/html"); //MIME Type
		lorlelin.servlet.util.RequestParams.setNoCaching(response);
		
		//Create a string buffer to hold the body html, which later replaces
		//the body marker in the site template.
		//Start the bufferSize at 4K because a page is over 1k and the buffer
		//doubles each time
		StringBuffer bodyContents = new StringBuffer(4096);
		bodyHtmlMaker.reset(bodyContents);
		// The switch in the body template picks its branch from this text: 0 for the plain form
		// and 1 for the wrong-password message.
		bodyHtmlMaker.doSwitchDecision(loginError + "");
		bodyHtmlMaker.close();
			
		//Get menu string based on user status and populate the menuMarker in templateHtmlMaker
		StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(60,mgr.getIsLoggedIn(),mgr.getUserItemStatus());		
		// The menu is copied into its own buffer before the site template is bound to the
		// response. It fills the left side bar only after focus is set.
		StringBuffer leftSideContents = new StringBuffer(4096);
		leftSideContents.append(menuContents.toString());
		
		//Link templateHtmlMaker to servlet's OutputStream Object so html get's sent back
		//NOTE - Only link templateHtmlMaker to servlet output stream when done
		//this way if there are any errors servlet can do error forwarding without closing it.		
		templateHtmlMaker.reset(response);	

		//Populate templateHtml titleMarker
		templateHtmlMaker.doReplace(TITLE_STRING);		//Get title marker string
	
		//Update focus
		lorlelin.webTop.server.webPage.WebPageConstants.setFocus(templateHtmlMaker,bodyHtmlMaker);	
		
		//Now that focus is updated populate left side bar menu
		templateHtmlMaker.doReplace(leftSideContents);
		//Fill templateHtmlMakerTemplate bodyMarker with html that the body template has generated
		templateHtmlMaker.doReplace(bodyContents);

		//Close the templateHtmlMaker file. This causes html to be written to the response object outputStream
		templateHtmlMaker.close();
	}//end doGet()


}//end public class AdminLogin extends HttpServlet
