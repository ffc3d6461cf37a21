/*
 * Renders the signup form, redisplaying it with error markers and the user's earlier input when
 * validation flags are present. init loads four HTML templates once and stores them in fields that
 * every request reuses. Each request then reads error flags from request attributes and the
 * submitted values from request parameters. It builds the login box, the password-error fragment
 * and the form body into separate buffers. buildHTML finally writes the outer page template
 * directly to the response, with the title, the menu and that body. POST requests go through
 * exactly the same path as GET.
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
import lorlelin.util.DataFormatCheck;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;

public class Signup extends HttpServlet

{

	/**
	 * Static, yet assigned in init, so every instance of this servlet writes the same value into
	 * it.
	 */
	private	static	String	TITLE_STRING;

	/**
	 * The template fields are built once in init and shared by all requests; each request wraps
	 * them in its own HtmlMaker.
	 */
	protected HtmlTemplate loginHtmlMakerTemplate;
	private HtmlTemplate bodyHtmlMakerTemplate;
	protected HtmlTemplate templateHtmlMakerTemplate;
	protected HtmlTemplate passwordErrorsIncludeTemplate;

	/**
	 * Names of request parameters read by doGet to refill the form. They are instance fields, so a
	 * subclass can override them.
	 */
	protected   String	USERNAME       	=	"username";
	protected   String	PASSWORD       	=	"password";
	protected   String	CONFIRM	       	=	"confirm";
	protected   String	FIRST	       		=	"first";
	protected   String	LAST	       		=	"last";
	protected   String	EMAIL	       		=	"email";
	protected   String	CONFIRM_EMAIL	  	=	"confirm_email";
	
	/**
	 * The referral parameter name is upper-case, unlike the other parameter names.
	 */
	protected   String	REFERRAL	  			=	"REFERRAL";

	protected	  String	MESSAGE					=	"message";

	protected		String	ALLOW_EMAILS			=	"allow_emails";


	static final int INVALID_ID =  -1;

	public static final String ERRORS_EXIST = "ERRORS_EXIST";
	public static final String INCOMING_USERITEMID = "INCOMING_USERITEMID";

	public static final String PASSWORD_PLACEHOLDER = "previous";
	public static final String TEMP_PASSWORD = "tempPassword";
	public static final String TEMP_CONFIRM = "tempConfirm";

	/**
	 * Initializes the servlet.
	 */
	public void init(ServletConfig config) throws ServletException 
	{
		super.init(config);

		TITLE_STRING = "PririTia Signup";
		
		// Every template path comes from the same root directory (argument 1) joined to a file
		// name. A template that cannot be found surfaces here, when the servlet starts, rather
		// than during a request.
		loginHtmlMakerTemplate = new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) + "LoginTable.html");
		bodyHtmlMakerTemplate = new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) + "Signup.html");
		templateHtmlMakerTemplate = new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) + "Template.html");
		passwordErrorsIncludeTemplate = new HtmlTemplate(lorlelin.webTop.server.webPage.WebPageConstants.getRootTemplateDirectory(1) + "/Includes/PasswordErrorInclude.html");
	}


	/**
	 * Services a HTTP POST request.
	 * @param	request	a request object encapsulating the communication from the client.
	 * @param	response	a response object that assists in replying to the client
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		// POST carries the same form fields as GET, so it is simply rendered by doGet.
		doGet(request, response);

	} /* doPost() */



	/**
	* Services a HTTP GET request.
	* @param	request	a request object encapsulating the communication from the client.
	* @param	response	a response object that assists in replying to the client
	*/
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{

		//Initialization
		SessionManager sessionManager = new SessionManager(request);

		/* All Boolean fields represent Error Conditions
		 * read from request attributes, defaulting to false */

		//Username Errors
		boolean isUsernameEmpty = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message1", false ,request);
		boolean isUsernameTaken = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message2", false ,request);
		boolean isUsernameInvalid = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message4", false ,request);
		boolean isUsernameTooLong = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message8", false ,request);

		//Firstname Errors
		boolean isFirstnameInvalid = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message512", false ,request);
		boolean isFirstnameTooLong = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message1024", false ,request);
		
		//Lastname Errors
		boolean isLastnameInvalid = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message4096", false ,request);
		boolean isLastnameTooLong = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message8192", false ,request);

		//Password Errors
		boolean isPasswordConfirmError = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message16", false ,request);
		boolean isPasswordShort = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message32", false ,request); 
		boolean isPasswordInvalid = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message64", false ,request);
		boolean isPasswordTooLong = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message128", false ,request);

		boolean isFirstEmpty = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message256", false ,request);
		boolean isLastEmpty = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message2048", false ,request);

		boolean isEmailEmpty = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message16384", false ,request);
		boolean isEmailInvalid = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message32768", false ,request);
		boolean isEmailTaken = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message65536", false ,request);
		boolean isEmailTooLong = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message131072", false ,request);
		boolean emailContainsInvalidChars = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message262144", false ,request);		
		boolean isEmailConfirmError = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message524288", false, request);

		// Read as a string with default "0" and passed unchanged as the body's first replacement.
		String isTestAccount = lorlelin.servlet.util.RequestParams.getAttributeString("IS_TEST_ACCOUNT", "0", request);

		//Resubmission Parameters Space 
		String referral = lorlelin.servlet.util.RequestParams.getParameterString(REFERRAL, "", request);
		// An empty referral parameter falls back to the session value "AllianceID". Example: no
		// REFERRAL parameter and a session value of 42 gives referral "42". If both are missing,
		// the result is "".
		if(StringFunctions.isEmpty(referral))
		{
			referral = sessionManager.getSessionString("AllianceID", "");
		}
		String username = lorlelin.servlet.util.RequestParams.getParameterString(USERNAME, "", request);
		String first = lorlelin.servlet.util.RequestParams.getParameterString(FIRST, "", request);
		String last = lorlelin.servlet.util.RequestParams.getParameterString(LAST, "", request);
		String email = lorlelin.servlet.util.RequestParams.getParameterString(EMAIL, "", request);
		String confirmEmail = lorlelin.servlet.util.RequestParams.getParameterString(CONFIRM_EMAIL, "", request);
		String allowEmails = lorlelin.servlet.util.RequestParams.getParameterString(ALLOW_EMAILS, "", request);
		
		
		//Password Space
		String password = "";
		String confirm = "";
		// Only this attribute fills the password fields, and then only with the placeholder
		// "previous", never with the submitted text.
		boolean isPasswordOK = lorlelin.servlet.util.RequestParams.getAttributeBoolean("message1048576", false ,request);

		if(isPasswordOK)
		{
			//If confirmation was successful, use PASSWORD_PLACEHOLDER value for password in the text fields
			password = PASSWORD_PLACEHOLDER;
			confirm = PASSWORD_PLACEHOLDER;
		}

		//HTML Maker Initialization
		HtmlMaker loginHtmlMaker = new HtmlMaker(loginHtmlMakerTemplate);
		HtmlMaker bodyHtmlMaker = new HtmlMaker(bodyHtmlMakerTemplate);
		HtmlMaker templateHtmlMaker = new HtmlMaker(templateHtmlMakerTemplate);
		HtmlMaker passwordErrorsIncludeHTMLMaker = new HtmlMaker(passwordErrorsIncludeTemplate);
		
		//Password Errors Space
		StringBuffer passwordErrorMessages = buildPasswordErrorIncludeHTML(passwordErrorsIncludeHTMLMaker, isPasswordConfirmError, isPasswordShort, isPasswordInvalid, isPasswordTooLong);

		//Contents Space
		response.setContentType("text/html");
		// No-caching headers stop the browser from showing a stale form that still holds earlier
		// errors or input.
		lorlelin.servlet.util.RequestParams.setNoCaching(response);
		StringBuffer loginContents = buildLoginBox(request, loginHtmlMaker, 1);
		StringBuffer bodyContents = new StringBuffer(4096);
		
		//Body Template Construction
		bodyHtmlMaker.reset(bodyContents);
		bodyHtmlMaker.doReplace(isTestAccount);
			
		bodyHtmlMaker.doSwitchDecision( (isUsernameEmpty)?"Error":"None" );
		bodyHtmlMaker.doSwitchDecision( (isUsernameTaken)?"Error":"None" );
		bodyHtmlMaker.doSwitchDecision( (isUsernameInvalid)?"Error":"None" );
		bodyHtmlMaker.doSwitchDecision( (isUsernameTooLong)?"Error":"None" );
		// The length value is supplied only when the too-long flag is set; otherwise no doReplace
		// is issued for it.
		if(isUsernameTooLong)
		{
			bodyHtmlMaker.doReplace(214 + 36);	
		}
		System.out.println("***referral: " + referral);
		
		// Values taken from the request are escaped before they go into the page, so input such as
		// <script> appears as text. The username is also lower-cased, so "Bob" is shown as "bob".
		bodyHtmlMaker.doReplace(escapeHtml(referral));
		bodyHtmlMaker.doReplace(escapeHtml(username.toLowerCase()));

		// Inserts the finished password-error fragment, which was built by its own maker before
		// the body.
		bodyHtmlMaker.doReplace(passwordErrorMessages);

		bodyHtmlMaker.doReplace(password);
		bodyHtmlMaker.doReplace(confirm);

		bodyHtmlMaker.doSwitchDecision( (isFirstEmpty)?"Error":"None" );
		bodyHtmlMaker.doSwitchDecision( (isFirstnameInvalid)?"Error":"None" );
		bodyHtmlMaker.doSwitchDecision( (isFirstnameTooLong)?"Error":"None" );
		if(isFirstnameTooLong)
		{
			bodyHtmlMaker.doReplace(32);
		}
		bodyHtmlMaker.doReplace(escapeHtml(first));


		bodyHtmlMaker.doSwitchDecision( (isLastEmpty)?"Error":"None" );
		bodyHtmlMaker.doSwitchDecision( (isLastnameInvalid)?"Error":"None" );
		bodyHtmlMaker.doSwitchDecision( (isLastnameTooLong)?"Error":"None" );
		if(isLastnameTooLong)
		{
			bodyHtmlMaker.doReplace(32);
		}
		bodyHtmlMaker.doReplace(escapeHtml(last));

		bodyHtmlMaker.doSwitchDecision( (isEmailEmpty)?"Error":"None" );
		bodyHtmlMaker.doSwitchDecision( (isEmailInvalid)?"Error":"None" );
		bodyHtmlMaker.doSwitchDecision( (isEmailTaken)?"Error":"None" );
		bodyHtmlMaker.doSwitchDecision( (isEmailTooLong)?"Error":"None" );
		if(isEmailTooLong)
		{
			bodyHtmlMaker.doReplace(250);	
		}
		bodyHtmlMaker.doSwitchDecision( (emailContainsInvalidChars)?"Error":"None" );
		// The restricted e-mail characters are quoted by DataFormatCheck and inserted only when
		// this error is set.
		if(emailContainsInvalidChars)
		{
			StringBuffer restrictedEmailChars = DataFormatCheck.getQuotedRestrictedChars(DataFormatCheck.EMAIL_RESTRICTED_CHARS);
			bodyHtmlMaker.doReplace( restrictedEmailChars );
		}

		bodyHtmlMaker.doSwitchDecision( (isEmailConfirmError)?"Error":"None" );
		bodyHtmlMaker.doReplace(escapeHtml(email));
		bodyHtmlMaker.doReplace(escapeHtml(confirmEmail));
		// The box is checked only for an exact "Y". Absent, "y" and "N" all leave it unchecked.
		bodyHtmlMaker.doReplace( "Y".equals(allowEmails) ? "checked" : "" );

		// Closes the body maker so that bodyContents is complete before buildHTML reads it.
		bodyHtmlMaker.close();

		buildHTML(templateHtmlMaker, bodyHtmlMaker, sessionManager,loginContents, bodyContents, response, 1);

	} /* doGet() */


	/**
	 * Escapes the five characters that can break out of HTML text or a quoted attribute, so values
	 * echoed from the request stay literal. Null yields "". Example: a"b becomes a&quot;b.
	 */
	private static String escapeHtml(String value)
	{
		if(value == null)
		{
			return "";
		}
		// Reserves 16 extra characters of capacity because each escaped character grows to between
		// four and five characters.
		StringBuffer escaped = new StringBuffer(value.length() + 16);
		for(int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch(c)
			{
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}


	/**
	 * Fills the login-table template into a new buffer. The integer loginError parameter (default
	 * 0) is converted to a string to choose a switch branch, and a hidden ID field carrying pageID
	 * is added so the login form submits it.
	 */
	protected StringBuffer buildLoginBox(HttpServletRequest request, HtmlMaker loginHtmlMaker, int pageID)
	{
		int  loginError  			=  lorlelin.servlet.util.RequestParams.getParameterInt("loginError", 0, request);
		
		StringBuffer loginContents = new StringBuffer(4096);

		loginHtmlMaker.reset(loginContents);
		// A non-numeric or missing loginError becomes 0, which selects the "0" branch.
		loginHtmlMaker.doSwitchDecision("" + loginError);
		
		//hidden ID tag carrying the page ID in the login form
		StringBuffer pageIDHiddenTag = HtmlTemplate.constructHiddenTag("ID", String.valueOf(pageID));
		loginHtmlMaker.doReplace(pageIDHiddenTag);
		loginHtmlMaker.close();

		return loginContents;
	}


	/**
	 * Unlike the other builders, this one resets the maker onto the response itself, so the page
	 * is written straight to the client. It must run last, after bodyContents is complete and the
	 * response content type has been set.
	 */
	protected void buildHTML(HtmlMaker templateHtmlMaker, HtmlMaker bodyHtmlMaker, SessionManager sessionManager, StringBuffer loginContents, StringBuffer bodyContents, HttpServletResponse response,int pageID)throws IOException
	{

		templateHtmlMaker.reset(response);
		templateHtmlMaker.doReplace(TITLE_STRING);

		// Runs after the title replacement and before the menu and body, so its place in the
		// sequence of template fills stays fixed.
		lorlelin.webTop.server.webPage.WebPageConstants.setFocus(templateHtmlMaker, bodyHtmlMaker);
		
		// The menu depends on the page ID and on whether the session is logged in. The left column
		// holds only this menu.
		StringBuffer menuContents = MenuMaker.getMenuMaker().getMenu(pageID, sessionManager.getIsLoggedIn(), 0);
		StringBuffer leftSideContents = new StringBuffer(4096);
		leftSideContents.append(menuContents.toString());	
		
		templateHtmlMaker.doReplace(leftSideContents.toString());

		templateHtmlMaker.doReplace(bodyContents.toString());
		templateHtmlMaker.close();
	}
	/**
	 * Builds the password-error fragment into a new buffer and returns it. It takes one yes/no
	 * decision per password error, in a fixed order, and it is static, so other pages can reuse it
	 * with their own maker.
	 */
	public static StringBuffer buildPasswordErrorIncludeHTML(HtmlMaker passwordErrorsIncludeHTMLMaker, 
																									 boolean isPasswordConfirmError,
																									 boolean isPasswordShort,
																									 boolean isPasswordInvalid,
																									 boolean isPasswordTooLong)
	{
		StringBuffer contents = new StringBuffer();

		passwordErrorsIncludeHTMLMaker.reset(contents);

		passwordErrorsIncludeHTMLMaker.doSwitchDecision( (isPasswordConfirmError)?"Error":"None" );
		passwordErrorsIncludeHTMLMaker.doSwitchDecision( (isPasswordShort)?"Error":"None" );
		
		passwordErrorsIncludeHTMLMaker.doSwitchDecision( (isPasswordInvalid)?"Error":"None" );
		// When the password is invalid, the quoted restricted characters are followed by closing
		// div, td and tr tags before insertion.
		if(isPasswordInvalid)
		{
			StringBuffer restrictedPasswordChars = DataFormatCheck.getQuotedRestrictedChars(DataFormatCheck.PASSWORD_RESTRICTED_CHARS);
			passwordErrorsIncludeHTMLMaker.doReplace(restrictedPasswordChars.append("</div></td></tr>"));
		}
		else
		{
			// An empty value is passed here so a doReplace call happens on both branches of the
			// invalid-password flag.
			passwordErrorsIncludeHTMLMaker.doReplace("");
		}

		passwordErrorsIncludeHTMLMaker.doSwitchDecision( (isPasswordTooLong)?"Error":"None" );
		// The length value 8+12 is passed only when the too-long flag is set.
		if(isPasswordTooLong)
		{
			passwordErrorsIncludeHTMLMaker.doReplace(8+12);
		}

		// Closing completes the buffer before it is returned and placed into the body template.
		passwordErrorsIncludeHTMLMaker.close();

		return contents;

	}
}
