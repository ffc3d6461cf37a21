package lorlelin.webTop.server.support;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.RequestParams;
import lorlelin.summit.util.ServerConfig;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.webTop.server.webPage.servlet.PririTiaLogin;

/**
 * Servlet that will be the entry door to forward support users to supportforce
 * portal. Depending on the login state and the request parameters, users are
 * sent to the self-service portal, web-to-case, the public knowledgebase or
 * a warning page.
 */
public class SupportLogin extends HttpServlet 
{		
	public static final String supportLoginPath = "support/supportLogin.jsp";
	public static final String supportPath = "support/support.jsp";
	public static final String webToCasePath = "support/webtocase.jsp";
	public static final String knowledgebasePath = "/support/kbase.jsp";
	public static final String overviewPath = "/support/overview.jsp";
	public static final String SUPPORT_FORCE_CSS_AVAILABLE = "SUPPORT_FORCE_CSS_AVAILABLE";
	public static final String SUPPORT_FORCE_KBASE_AVAILABLE = "SUPPORT_FORCE_KBASE_AVAILABLE";
	public static final String SUPPORT_FORCE_WTC_AVAILABLE = "SUPPORT_FORCE_WTC_AVAILABLE";
	public static final String USER_SUPPORT_WARNING_URL = "USER_SUPPORT_WARNING_URL";
	public static final String KNOWLEDGE_BASE_WARNING_URL = "KNOWLEDGE_BASE_WARNING_URL";
	public static final String WEBTOCASE_WARNING_URL = "WEBTOCASE_WARNING_URL";
	public static boolean sfCssAvailable;


	public SupportLogin() 
	{
		super();		
	}

	public void init(ServletConfig config) throws ServletException{
		super.init(config);
	}

	/**
	 * POST delegates to GET, so both methods route users the same way.
	 */
	public void doPost(HttpServletRequest request,	HttpServletResponse response) throws ServletException, IOException
	{		
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)	throws ServletException, IOException
	{
		//first we have to decide whether to ask for user login
		System.out.println("***Enter SupportEntry.java*** ");
		// An empty-string default keeps the equals checks below from seeing null.
		String usernameFromScreen = RequestParams.getParameterString("username","",request);
		String passwordFromScreen = RequestParams.getParameterString("password","",request);
		String fromSupportLogin = RequestParams.getParameterString("support_login","",request);
		String registered = RequestParams.getParameterString("registered","",request);
		String logout = RequestParams.getParameterString("logout","",request);

		SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
		

		if(fromSupportLogin.equals("Y")){
			
			// A positive count sends the user back to the login page with the count as the errors
			// parameter. Zero falls through to the self-service login.
			int errors = PririTiaLogin.loginErrors(usernameFromScreen, passwordFromScreen, mgr);
			System.out.println("***from login errors: "+errors);
			if(errors > 0){
				
				//if there are errors, loop them back into the support login
				response.sendRedirect(ServerConfig.getServerURL() + supportLoginPath+"?errors="+errors);
				return;
			}else{
				//else drop into code below for logging in the user
			}
		}else{
			// Order matters here. The registered=1 and registered=0 checks must come before the
			// general not-logged-in check, or both would land on the public knowledgebase. Logout
			// is only reached by a logged-in user.
			if(!mgr.getIsLoggedIn() && registered.equals("1")){
				System.out.println("***NOt logged in, request registered users support, send to support login***");
					//get to the registered user support screen
					if(getSalesForceServerAvailable(SUPPORT_FORCE_CSS_AVAILABLE)){
						
						response.sendRedirect(ServerConfig.getServerURL()+supportLoginPath);
					}else{
						System.out.println("***Supportforce self service portal is not available. Forward to :"+ServerConfig.getPririTiaURL()+getSupportWarningUrl(USER_SUPPORT_WARNING_URL)+"***");
						response.sendRedirect(ServerConfig.getPririTiaURL()+getSupportWarningUrl(USER_SUPPORT_WARNING_URL));
					}
				return;
			}else if(!mgr.getIsLoggedIn() && registered.equals("0")){
				System.out.println("***Not logged in, request web to case, send to webtocase***");
				if(getSalesForceServerAvailable(SUPPORT_FORCE_WTC_AVAILABLE)){
					response.sendRedirect(ServerConfig.getServerURL()+webToCasePath);
				}else{
					System.out.println("***Supportforce webtocase is not available. Forward to :"+ServerConfig.getPririTiaURL()+getSupportWarningUrl(WEBTOCASE_WARNING_URL)+"***");
					response.sendRedirect(ServerConfig.getPririTiaURL()+getSupportWarningUrl(WEBTOCASE_WARNING_URL));
				}
				return;
			}else if(!mgr.getIsLoggedIn()){
				System.out.println("***Not logged in, send to public kbase***");
				if(getSalesForceServerAvailable(SUPPORT_FORCE_KBASE_AVAILABLE)){
				//if not logged in forward to public knowledgebase
					response.sendRedirect(ServerConfig.getPririTiaURL()+knowledgebasePath);
				}else{
					System.out.println("***Supportforce public knowledgebase is not available. Forward to :"+ServerConfig.getPririTiaURL()+getSupportWarningUrl(KNOWLEDGE_BASE_WARNING_URL)+"***");
					response.sendRedirect(ServerConfig.getPririTiaURL()+getSupportWarningUrl(KNOWLEDGE_BASE_WARNING_URL));
				}
				return;
			}else if(logout.equals("1")){
				System.out.println("***logout***");
				mgr.logout();
				response.sendRedirect(ServerConfig.getPririTiaURL()+overviewPath);
				return;
			}else{
			  //we should now have a loggedin user - drop into self-service
			  //code below
			}
		}
		// A user reaches this point either by a clean login on the support form or by an existing
		// session without logout=1.
		if(getSalesForceServerAvailable(SUPPORT_FORCE_CSS_AVAILABLE)){
			//we have a logged in user, log them in to the self-service portal
			 System.out.println("***start logging in self-service user***");
			 int useritemId = mgr.getUserItemID();
			 //test that class exists...
			 SingleSignOn.getComplexPassword();
			 System.out.println("***test SingleSignOn class exists***");
			 try{
				 String sfUsername = SingleSignOn.getSFUserName(
					 useritemId, //useritemId
					 lorlelin.webTop.server.UserItemQueries.getFirstName(useritemId),  //first name
					 lorlelin.webTop.server.UserItemQueries.getLastName(useritemId),  //last name
					 lorlelin.webTop.server.UserItemQueries.getEmail(useritemId),  //email
					 request.getLocale().toString(),  //languageLocaleKey
					 false //isSysAdmin
				 );
				 
			 	String cssUrl=SingleSignOn.loginCssUser(sfUsername, request);
				// An empty cssUrl, like any exception below, falls through to the warning page.
				if(!StringFunctions.isEmpty(cssUrl)){
					System.out.println("***SupportLogin.java cssUrl: "+cssUrl);
					cssUrl = convertSpecialCharacters(cssUrl);
					// The cssUrl parameter carries the substituted form, not the original URL.
					response.sendRedirect(ServerConfig.getServerURL()+supportPath+"?cssUrl="+cssUrl);
					return;
				}
			 }catch(Exception ex){
				 System.out.println("***Supportforce is throwing an exception***");
				 ex.printStackTrace();
			 }
			 //self service portal log in failed. Forward the user to the warning page.
			 System.out.println("***Supportforce self service portal log in failed. Forward to :"+ServerConfig.getPririTiaURL()+getSupportWarningUrl(USER_SUPPORT_WARNING_URL)+"***");
			 response.sendRedirect(ServerConfig.getPririTiaURL()+getSupportWarningUrl(USER_SUPPORT_WARNING_URL));
		}else{
			System.out.println("***Supportforce self service portal not available. Forward to :"+ServerConfig.getPririTiaURL()+getSupportWarningUrl(USER_SUPPORT_WARNING_URL)+"***");
			response.sendRedirect(ServerConfig.getPririTiaURL()+getSupportWarningUrl(USER_SUPPORT_WARNING_URL));
		}
		
	}
	
	/**
	 * Swaps each '&', '?' and '=' for '!', '^' and '@' so a full URL can travel as the single
	 * cssUrl query value without its own separators splitting it. For example, "a?b=1&c=2" becomes
	 * "a^b@1!c@2". Each swap is one character for one, so the length never changes and the index
	 * loop stays valid.
	 */
	public static String convertSpecialCharacters(String url){
		StringBuffer retUrl = new StringBuffer(url);
		for(int i=0 ; i<retUrl.length(); i++){
			if(retUrl.charAt(i)=='&')
				retUrl.replace(i,i+1,"!");
			else if(retUrl.charAt(i)=='?')
				retUrl.replace(i,i+1,"^");
			else if(retUrl.charAt(i)=='=')
				retUrl.replace(i,i+1,"@");
		}
		return retUrl.toString();
	}
		
	
	/**
	 * The page key picks which availability flag is read, for example SUPPORT_FORCE_WTC_AVAILABLE
	 * for web-to-case.
	 */
	public static boolean getSalesForceServerAvailable(String page)
	{
		return lorlelin.webTop.server.UserItemQueries.getSalesForceServerAvailable(page);
	}
	
	/**
	 * The key picks which warning URL is used. The result is appended to the PririTia base URL.
	 */
	public static String getSupportWarningUrl(String page)
	{
		return lorlelin.webTop.server.UserItemQueries.getUserSupportWarningUrl(page);
	}
		
}
