/*
 * Serves the same login page as the Login servlet, built from the same Login.html and
 * Template.html files, except that the left menu is the one for page 18. The hidden form field
 * still carries page ID 3, so LoginForm sends a failed attempt to page 3's URL rather than to page
 * 18. Per-request HtmlMaker objects fill the shared templates: first the body into a buffer, then
 * the whole page into the response.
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

/**
 * Servlet that displays the login page together with the menu of page 18.
 */
public class LoginAdmin extends HttpServlet 
{
    // The string that appears at the top of the resulting html page
    public static String TITLE_STRING = "PririTia Login";
    
    // ===== HTML text that is common to every page =====
    // These objects accept page-specific html and then dumps
    // common text header and footer around it.
    private HtmlTemplate bodyHtmlMakerTemplate;
    private HtmlTemplate templateHtmlMakerTemplate;
    
 	public void init(ServletConfig config) throws ServletException
    {
        // Calling super.init keeps the ServletConfig available; the templates are then created
        // once and shared by all requests.
        super.init(config);
        bodyHtmlMakerTemplate =
            new HtmlTemplate(WebPageConstants.getRootTemplateDirectory(WebPageConstants.LANGUAGE_ID_ENG_US) + "Login.html");
        templateHtmlMakerTemplate =
            new HtmlTemplate(WebPageConstants.getRootTemplateDirectory(WebPageConstants.LANGUAGE_ID_ENG_US) + "Template.html");
    } 
    /**
     * doPost: uses doGet
     * @param request
     * @param response
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException 
    {
        // Both methods produce the same output, so a POST forwarded from elsewhere renders
        // normally.
        doGet(request, response);
	}
    /** 
     * doGet: produces a login page
     * @param request
     * @param response
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException 
    {
        SessionManager session = new SessionManager(request);
        
        // these are only valid for element5 login processes
        String nextScreen = RequestParams.getParameterString(LoginForm.NEXT_SCREEN, "", request);
        // Each of these is an empty string when its parameter is missing; for example, a direct
        // visit without destu gives "" for element5Url.
        String element5Url = RequestParams.getParameterString(LoginForm.PAYMENT_URL, "", request);
        String phPricingUrl = RequestParams.getParameterString(LoginForm.PHILIPS_PRICING_URL, "", request);
        System.out.println("***login element5Url: " + element5Url + " phPricingUrl: " + phPricingUrl);
        
        // Set up an html maker for the body section of this page
        HtmlMaker bodyHtmlMaker =
            new HtmlMaker(bodyHtmlMakerTemplate);
            
        // Make the html maker for the whole page
        HtmlMaker templateHtmlMaker =
            new HtmlMaker(templateHtmlMakerTemplate);
    
        // is there an error condition that needs to be displayed to the user?
        int loginError =
            RequestParams.getParameterInt("loginError", 0, request);
        // ===== default content type is text/html =====
        response.setContentType("text/html");
        // This is set before any output is written, because headers cannot change once the
        // response is committed.
        RequestParams.setNoCaching(response);
        
        // ===== Page content goes here =====
        StringBuffer bodyContents = new StringBuffer(4096);
        // Body output collects in bodyContents, which is later inserted into the page template.
        bodyHtmlMaker.reset(bodyContents);
        // == Client-error or login attempt failed
        bodyHtmlMaker.doSwitchDecision(loginError + "");
        // Update the IDHiddenTag (page ID 3)
        String pageIDString = String.valueOf(3);
        // Page ID 3 is used here even though the menu below is for page 18. LoginForm reads this
        // as ID and forwards failed logins to getPageURL(3).
        StringBuffer pageIDHiddenTag = 
            HtmlTemplate.constructHiddenTag("ID", pageIDString);
        // insert the link that the login screen will return the user to
        // when the user successfully logs in.
        bodyHtmlMaker.doReplace(pageIDHiddenTag);
        // A failed login forwards the same request, so these echoed request values are still
        // present when the form is shown again.
        bodyHtmlMaker.doReplace(UserInvitation.escapeHtml(nextScreen));
        bodyHtmlMaker.doReplace(UserInvitation.escapeHtml(element5Url));
        bodyHtmlMaker.doReplace(UserInvitation.escapeHtml(phPricingUrl));
        // The body maker is closed before setFocus runs and before bodyContents is inserted, in
        // the same order as in Login.
        bodyHtmlMaker.close();

        // ===== Create the left side contents
        // get the appropriate menu        
        StringBuffer menuContents = 
           MenuMaker.getMenuMaker().getMenu(18, session.getIsLoggedIn(), session.getUserItemStatus());
        
        // The page-18 menu, chosen by login state and user item status, is copied into a fresh
        // buffer for the left side.
        StringBuffer leftSideContents = new StringBuffer(4096);
        leftSideContents.append(menuContents.toString());
            
        // From here on, output goes to the response: title, focus, menu, then body.
        templateHtmlMaker.reset(response);
        templateHtmlMaker.doReplace(TITLE_STRING);
        WebPageConstants.setFocus(templateHtmlMaker, bodyHtmlMaker);
        templateHtmlMaker.doReplace(leftSideContents);
        templateHtmlMaker.doReplace(bodyContents);
        templateHtmlMaker.close();
    }
    
}
