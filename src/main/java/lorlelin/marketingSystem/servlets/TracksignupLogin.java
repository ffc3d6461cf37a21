/*
 * Renders a login page from an HTML template and picks one switch case in it from an error code in
 * the request. init loads the template once. Each GET or POST then wraps it in a fresh HtmlMaker,
 * sets the content type and no-cache headers, writes the page and closes the maker. A logout
 * request clears the LOGGED_IN session flag and is shown as error code 2.
 */
package lorlelin.marketingSystem.servlets;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.HtmlMaker;
import lorlelin.webTop.server.webPage.SessionManager;

public class TracksignupLogin extends HttpServlet
{
   /**
    * Loaded once in init and shared by every request; each request wraps it in its own HtmlMaker,
    * so the maker's output state is never shared between requests.
    */
   private HtmlTemplate bodyHtmlMakerTemplate;

   public void init ( ServletConfig config ) throws ServletException
   {
      super.init(config);
      bodyHtmlMakerTemplate = new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) + "/backend/TracksignupLogin.html");
   }

   public void doPost ( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
   {
      doGet(request, response);
   }

   public void doGet ( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
   {
      SessionManager sessionManager = new SessionManager(request);
      HtmlMaker bodyHtmlMaker = new HtmlMaker(this.bodyHtmlMakerTemplate);
      
      int loginError    = lorlelin.servlet.util.RequestParams.getParameterInt("error",  0, request);
      int logout        = lorlelin.servlet.util.RequestParams.getParameterInt("logout", 0, request);
      
      // If logging out, this is similar to an error condition.
      if( logout == 1 ) { loginError = 2; sessionManager.setSessionBoolean("LOGGED_IN", false); }
      
      response.setContentType("text/html");
      lorlelin.servlet.util.RequestParams.setNoCaching(response);
      // The content type and no-cache headers are set before reset hands the response to the
      // maker, so headers are in place before any body output.
      bodyHtmlMaker.reset(response);
      lorlelin.webTop.server.webPage.WebPageConstants.setFocus( bodyHtmlMaker, bodyHtmlMaker );
      
      // The code is passed as text: error=1 selects case "1", and logout=1 overrides any error and
      // selects case "2".
      bodyHtmlMaker.doSwitchDecision( "" + loginError );
   
      bodyHtmlMaker.close();
   }


}
