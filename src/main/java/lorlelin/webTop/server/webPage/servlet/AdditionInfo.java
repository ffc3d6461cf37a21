/*
 * Serves a login-protected page by rendering the AdditionInfo.html body and wrapping it in the
 * shared Template.html site layout. Both templates are loaded once in init and reused by every
 * request, while each request builds its own pair of HtmlMaker objects over them. The body is
 * rendered first into a StringBuffer. Only then is the site template bound to the response and
 * filled with the title, focus, menu and body. doReplace names no marker, so the order of those
 * calls decides which marker each string fills.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;

/**
 * An AdditionInfo servlet outputs the AdditionInfo.html page inside the site template.
 */
public class AdditionInfo extends HttpServlet
{	
	//Templates for the page body and the surrounding site template
	private HtmlTemplate bodyHtmlMakerTemplate;			//Html with calls to output methods
	/**
	 * Both templates are set once in init and then only read, so they are shared by every request
	 * the servlet handles.
	 */
	private HtmlTemplate templateHtmlMakerTemplate;		//stub for template html template
             
	/**
	 * The servlet init calls the super.init(), which stores the servletconfig so getServletConfig()
	 * can be called. The code loads the body and site templates.
	 */
	public void init(ServletConfig config) throws ServletException
  	{
  		super.init(config);
  		bodyHtmlMakerTemplate = new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) + "AdditionInfo.html");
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
	 * Creates a session object and if the session is valid writes the page into the site template.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		//***Security*** - Get the sessionID and make sure the session is valid
		SessionManager sessionManager = new SessionManager(request);
		// A true result means the request was already forwarded for a failed login, so nothing
		// more may be written to the response.
		if(sessionManager.doFailedLoginForwarding(request,response))return;
		
		//Instantiate an object of class HtmlMaker to do the filling in for this template
		HtmlMaker bodyHtmlMaker = new HtmlMaker(bodyHtmlMakerTemplate);
		//Instantiate an object of class HtmlMaker to do the filling in for templateHtml
		HtmlMaker templateHtmlMaker = new HtmlMaker(templateHtmlMakerTemplate);	
					
		//Set the parameters for the response object
		response.setContentType("text/html"); //MIME Type
		// Headers are set before any output is bound to the response, since they cannot change
		// once the body has started going out.
		lorlelin.servlet.util.RequestParams.setNoCaching(response);
			
		//Create a string buffer to hold the body html, which later replaces
		//the body marker in the site template.
		//Start the bufferSize at 4K because a page is over 1k and the buffer
		//doubles each time
		StringBuffer bodyContents = new StringBuffer(4096);
		// Nothing is filled in between reset and close, so the body template is written into
		// bodyContents without any replacements. close must run before bodyContents is read
		// further down.
		bodyHtmlMaker.reset(bodyContents);
		bodyHtmlMaker.close();
				
		//Link templateHtmlMaker to servlet's OutputStream Object so html get's sent back
		//NOTE - Only link templateHtmlMaker to servlet output stream when done
		//this way if there are any errors servlet can do error forwarding without closing it.		
		templateHtmlMaker.reset(response);	
	
		//Populate templateHtml titleMarker
		String titleStr = "Add Computer";
		templateHtmlMaker.doReplace(titleStr);		//Get title marker string
		
		//Update focus
		lorlelin.webTop.server.webPage.WebPageConstants.setFocus(templateHtmlMaker,bodyHtmlMaker);	
		
		//Get menu string based on user status and populate the menuMarker in templateHtmlMaker
		StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(5,sessionManager.getIsLoggedIn(),sessionManager.getUserItemStatus());
		// The menu is chosen from the logged-in flag and status bits held by the session, so it
		// differs between users.
		templateHtmlMaker.doReplace(menuContents.toString());
		
		//Fill templateHtmlMakerTemplate bodyMarker with html that the body template has generated
		templateHtmlMaker.doReplace(bodyContents.toString());

		//Close the templateHtmlMaker file. This causes html to be written to the response object outputStream
		templateHtmlMaker.close();
	}//end doGet()
	

}//end public class AdditionInfo extends HttpServlet
