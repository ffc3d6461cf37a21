/*
 * Renders a fixed page for logged-in users. The body template has no placeholders filled: it is
 * reset and closed at once. The outer template then gets the title, focus, menu and body in that
 * order. Requests that fail the login check return before any HtmlMaker is built.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.HtmlMaker;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.RequestParams;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.WebPageConstants;
import lorlelin.webTop.server.webPage.SessionManager;

public class SelectPaymentSystem extends HttpServlet
{
	/**
	 * This is the title text placed in the outer template's first placeholder.
	 */
	public static final String TITLE_STRING = "Select Payment System";	
	private HtmlTemplate bodyHtmlMakerTemplate;
	private HtmlTemplate templateHtmlMakerTemplate;
        
	public void init(ServletConfig config)  throws ServletException
	{
		super.init(config);
		bodyHtmlMakerTemplate = new HtmlTemplate(WebPageConstants.getRootTemplateDirectory(1)+"SelectPaymentSystem.html");
		templateHtmlMakerTemplate = new HtmlTemplate(WebPageConstants.getRootTemplateDirectory(1)+"Template.html");
	}
		
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		doGet(req,resp);
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		SessionManager sessionManager = new SessionManager(req);
		// A true result means the login forwarding has already handled the response.
		if (sessionManager.doFailedLoginForwarding(req, resp) == true)
			return;
				
		HtmlMaker bodyHtmlMaker = new HtmlMaker(bodyHtmlMakerTemplate);
		HtmlMaker templateHtmlMaker = new HtmlMaker(templateHtmlMakerTemplate);
		resp.setContentType("text/html");
		RequestParams.setNoCaching(resp);

		StringBuffer bodyContents = new StringBuffer(4096);
		bodyHtmlMaker.reset(bodyContents);
		
		// No values are replaced in this body, so it is closed right after reset.
		bodyHtmlMaker.close();
		templateHtmlMaker.reset(resp);
		
		templateHtmlMaker.doReplace(TITLE_STRING);
		
		// setFocus runs after the title and before the menu. The outer template is filled by
		// position, so this order must be kept.
		WebPageConstants.setFocus(templateHtmlMaker, bodyHtmlMaker);
		
		// create menu
		StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(12, sessionManager.getIsLoggedIn(), sessionManager.getUserItemStatus());
		templateHtmlMaker.doReplace(menuContents.toString());

		templateHtmlMaker.doReplace(bodyContents.toString());
		templateHtmlMaker.close();
	}
}
