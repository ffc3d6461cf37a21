package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.RequestParams;
import lorlelin.util.PropertyFile;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.billingSystem.Element5Entry;
import lorlelin.webTop.server.webPage.WebPageConstants;
import lorlelin.webTop.server.webPage.SessionManager;

/**
 * LoginForm: a servlet that checks the username and password from the login form.
 * On failure the request is forwarded back to the calling page with a login error;
 * on success the user is redirected to the payment page, the requested next screen
 * or the admin page.
 */
public class LoginForm extends HttpServlet 
{
    public static String USER_NAME = "username";
	public static String PASSWORD = "password";
	public static String NEXT_SCREEN = "nextscreen";
	public static String PAYMENT_URL = "destu";
	public static String PHILIPS_PRICING_URL = "phpu";

	public void doPost(
        HttpServletRequest request, 
        HttpServletResponse response)
    throws ServletException, IOException 
    {
        doGet(request, response);
	}
    public void doGet(
        HttpServletRequest request, 
        HttpServletResponse response)
    throws ServletException, IOException 
    {
        SessionManager session = new SessionManager(request);

        // Log the current user out.
        session.setSessionBoolean("IsSignupPage2Visited", false);
        session.logout();

        String username = RequestParams.getParameterString(USER_NAME, "", request);
        String password = RequestParams.getParameterString(PASSWORD, "", request);
        int nextScreenID = RequestParams.getParameterInt(NEXT_SCREEN, -1, request);
        
        // these are only valid for element5 login processes
        String element5Url = RequestParams.getParameterString(PAYMENT_URL, "", request);
        String philipsPricingUrl = RequestParams.getParameterString(PHILIPS_PRICING_URL, "", request);
        System.out.println("***LoginForm element5Url: " + element5Url);

        boolean isLoginSuccessful = 
			session.login(username, password);
        int pageID =
            RequestParams.getParameterInt("ID", 1, request);  
        
        // if the login failed
		if (isLoginSuccessful == false && session.getSessionString("Username", "").trim().length() == 0)
        {
            RequestDispatcher dispatcher = null;
            if (WebPageConstants.getPageURL(pageID).indexOf("?") > 0)
            {
                // forward back to the calling page with a login error flag
                dispatcher = getServletContext().
		            getRequestDispatcher(WebPageConstants.getPageURL(pageID) + "&loginError=1");
            }
            else
            {
                // forward back to the calling page with a login error flag
                dispatcher = getServletContext().
		            getRequestDispatcher(WebPageConstants.getPageURL(pageID) + "?loginError=1");
            }

			try 
            {
                dispatcher.forward(request, response);
			} 
            catch (ServletException se) 
            {
				se.printStackTrace();
			}
			catch (IOException ioe)
            {
				ioe.printStackTrace();
			}
		}
        else
        {
            PririTiaLogin.updateExpirationValue(session);
            
            if (!StringFunctions.isEmpty(element5Url))
            {
            	String allianceId = UserItemQueries.getUserAllianceID(session.getUserItemID());
            	// if a philips pricing user, send them to the philips payment url
            	if (allianceId.equals("AP") && !StringFunctions.isEmpty(philipsPricingUrl))
            	{
	            	response.sendRedirect(Element5Entry.getPricingUrl(allianceId) 
	            			+ "?hadditional2=" 
	                		+ PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt(session.getUserItemID())));
            	}
            	else
            	{
	            	response.sendRedirect(Element5Entry.getFinalPaymentUrl(element5Url, allianceId)
	                		+ PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt(session.getUserItemID())));
            	}
            }
            else if (nextScreenID != -1)
            {
	            response.sendRedirect(WebPageConstants.getPageURL(nextScreenID));
            }
            else
            {
                response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Admin");
            }
        }
    }
    
}
