/*
 * Runs a web signup form from start to finish. It reads the form fields, then settles the alliance
 * ID and the next page from the request and the session. It validates the username, password, name
 * and email; on any error it keeps the typed passwords in the session and forwards back to a form
 * page. Otherwise it inserts the user and referral rows on one pooled connection, commits, logs
 * the new user in and registers them with single sign-on. It then updates status flags and sends
 * messages, and finally redirects to a payment page or forwards to the account page.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.a.a.TryAction;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.summit.util.ServerConfig;
import lorlelin.util.PropertyFile;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.UserRequests;
import lorlelin.webTop.server.billingSystem.Element5Entry;
import lorlelin.webTop.server.message.MessageManager;
import lorlelin.webTop.server.support.SingleSignOn;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.webTop.server.webPage.WebPageConstants;
import lorlelin.servlet.util.RequestParams;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.client.c.SignupValidator;
import lorlelin.util.b.IntVector;

public class PririTiaSignup extends HttpServlet {
  /**
   * Names of the request parameters that doGet reads; REFERRAL is the only upper-case one, so the
   * form must send it in that exact case.
   */
  public static final String USERNAME        = "username";
  public static final String PASSWORD        = "password";
  public static final String CONFIRM         = "confirm";
  public static final String FIRST           = "first";
  public static final String LAST            = "last";
  public static final String EMAIL           = "email";
  public static final String CONFIRM_EMAIL   = "confirm_email";
  public static final String REFERRAL        = "REFERRAL";
  public static final String MESSAGE         = "message";
  public static final String ALLOW_EMAILS    = "allow_emails";
  public static final String ALLIANCE_ID     = "AllianceID";
  public static final String PAGE_ID         = "page_id";
  public static final String REAL_ESTATE     = "re";
  public static final String BUY_PRIRITIA      = "buy";
  public static final String OHIO_STATE_UNIVERSITY     = "osu";

  /**
   * Alliance IDs written into the session when page_id is "re" or "osu"; they replace any alliance
   * ID stored from the AllianceID parameter.
   */
  public static final String REAL_ESTATE_ALLIANCE_ID = "ARE";
  public static final String OSU_ALLIANCE_ID = "EOSU";
  /**
   * A form that posts "previous" in either password field gets the real value back from the
   * TEMP_PASSWORD or TEMP_CONFIRM session string saved by the last failed attempt.
   */
  public static final String PASSWORD_PLACEHOLDER = "previous";
  public static final String TEMP_PASSWORD = "tempPassword";
  public static final String TEMP_CONFIRM = "tempConfirm";
  private static Log log = LogFactory.getLog(PririTiaSignup.class);

  /**
   * Codes for the page shown after a successful signup; the switch at the end acts on
   * ELEMENT_5_PAGE and sends every other value to the account page.
   */
  public static final int MY_ACCOUNT_PAGE   = 1;
  public static final int ELEMENT_5_PAGE    = 2;
  public static final int PRIRITIA_WEB_PAGE   = 3;

  /**
   * POST and GET share one flow, so the form may use either method.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    doGet(request,response);
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    SessionManager session = new SessionManager(request);
    System.out.println("***Entering PririTiaSignup.doGet()***");
    String username = RequestParams.getParameterString(USERNAME, "",
        request);
    String password = RequestParams.getParameterString(PASSWORD, "",
        request);
    String confirm = RequestParams.getParameterString(CONFIRM, "",
        request);
    String first = RequestParams.getParameterString(FIRST, "",
        request);
    String last = RequestParams.getParameterString(LAST, "",
        request);
    String email = RequestParams.getParameterString(EMAIL, "",
        request);
    String confirmEmail = RequestParams.getParameterString(CONFIRM_EMAIL, "",
        request);
    String allowEmails = RequestParams.getParameterString(ALLOW_EMAILS, "",
        request);
    String pageID = RequestParams.getParameterString(PAGE_ID, "",request);
    String allianceID = RequestParams.getParameterString(ALLIANCE_ID, "",request);
    String element5Url = RequestParams.getParameterString(PririTiaLogin.PAYMENT_URL, "", request);
    String philipsPricingUrl = RequestParams.getParameterString(PririTiaLogin.PHILIPS_PRICING_URL, "", request);
    // Only the exact string "1" marks a test account; a missing parameter defaults to "0".
    String isTestAccountString = RequestParams.getParameterString("IS_TEST_ACCOUNT", "0", request);
    String referral = null;

    System.out.println("***allianceID: "+allianceID);

    // An empty alliance ID leaves the session as it is, a valid one is stored, and an invalid one
    // ends the request with a redirect to the download page.
    if(!StringFunctions.isEmpty(allianceID) && TryAction.checkAllianceID(allianceID)) {
      session.setSessionString(PririTiaSignup.ALLIANCE_ID,allianceID);
    } else if(!StringFunctions.isEmpty(allianceID) && !TryAction.checkAllianceID(allianceID)) {
      response.sendRedirect(ServerConfig.getPririTiaURL() + "/download/");
      return;
    }

    // Only "buy" changes the next page; "re" and "osu" only set the session alliance ID, and any
    // other page_id is ignored.
    int nextPageID = MY_ACCOUNT_PAGE;
    if(!StringFunctions.isEmpty(pageID)) {
       if(pageID.equals(PririTiaSignup.REAL_ESTATE)) {
         session.setSessionString(PririTiaSignup.ALLIANCE_ID,REAL_ESTATE_ALLIANCE_ID);
       } else if (pageID.equals(PririTiaSignup.BUY_PRIRITIA)) {
         nextPageID = ELEMENT_5_PAGE;
       } 
       else if (pageID.equals(PririTiaSignup.OHIO_STATE_UNIVERSITY)) {
         session.setSessionString(PririTiaSignup.ALLIANCE_ID,OSU_ALLIANCE_ID);
       }
       
    }


    boolean errorsExist=false;

    boolean isPasswordOK =true;
    // This swap must run before validation, so a re-posted placeholder is checked as the password
    // the user typed earlier.
    if( password.equals( PASSWORD_PLACEHOLDER ) )
	password = session.getSessionString(TEMP_PASSWORD, "");
    if( confirm.equals( PASSWORD_PLACEHOLDER ) )
        confirm  = session.getSessionString(TEMP_CONFIRM, "");

    int usernameErrors = SignupValidator.hasUsernameError(username);
    // The name check is case-insensitive because names are stored upper-cased; a taken name adds 2
    // to whatever count the validator returned, so a valid but taken name gives 2.
    if(UserItemQueries.isUsernameTaken(username.toUpperCase())) {
      usernameErrors += 2;
      System.out.println("***username taken***");
    }

    int passwordErrors = SignupValidator.hasPasswordError(password,confirm);
    int nameErrors = SignupValidator.hasNameError(first, last);
    boolean isTestAccount = (isTestAccountString.equals("1") ? true : false);
    int emailErrors = RequestParams.hasEmailError(email, confirmEmail,-1,isTestAccount);

    if(usernameErrors>0) {
      errorsExist=true;
    }

    if (passwordErrors > 0) {
      errorsExist = true;
      isPasswordOK = false;
    }

    if(nameErrors>0) {
      errorsExist=true;
      System.out.println("***has name errors***"+
                         "nameErrors: "+nameErrors);
    }

    // An empty REFERRAL parameter falls back to the session alliance ID, which may come from
    // AllianceID or from page_id.
    referral = RequestParams.getParameterString(REFERRAL, "",
                                                    request);
    if(StringFunctions.isEmpty(referral)) {
      referral = session.getSessionString(PririTiaSignup.ALLIANCE_ID,"");
    }

    if (emailErrors > 0) {
      errorsExist = true;
    }

    // This is set whenever the password passes, even if other fields fail, so the error page can
    // see it.
    if( isPasswordOK ) {
      RequestParams.setAttributeString("message1048576",
                                         "1", request);
    }

    if (errorsExist) {
      System.out.println("***Entering PririTiaSignup.java errors exist***");
      // Saving both passwords lets the form re-post the placeholder instead of the real values.
      session.setSessionString(TEMP_PASSWORD, password);
      session.setSessionString(TEMP_CONFIRM, confirm);
      RequestDispatcher dispatcher = null;
      // The four counts are summed into one number for the error page, so the page sees only the
      // total.
      int errors = usernameErrors+passwordErrors+
          nameErrors+emailErrors;

      RequestParams.setAttributeString("errors", String.valueOf(errors),
                                       request);
      // The error page matches the entry page: "re" and "osu" get their own forms, and any other
      // page_id gets the default form.
      String errorPage = "/get/try.jsp";
      if(!StringFunctions.isEmpty(pageID)) {
        if(pageID.equals(PririTiaSignup.REAL_ESTATE)) {
          errorPage = "/get/tryRE.jsp";
        }
        else if(pageID.equals(PririTiaSignup.OHIO_STATE_UNIVERSITY)) {
          errorPage = "/get/tryUNIV.jsp";
        }
      }

      dispatcher = getServletContext().getRequestDispatcher(errorPage);
      // Only ServletException is caught and printed; an IOException from forward propagates, and
      // in both cases the method ends here.
      try {
        dispatcher.forward(request, response);
      } catch (ServletException se) {
        se.printStackTrace();
        System.out.println("Cannot dispatch request to: " + errorPage +
                             " !!!");
       }
      return;
    } // if(errorsExist)

    // Clearing these on success stops a later placeholder post from picking up this user's
    // password.
    session.setSessionString(TEMP_PASSWORD, "");
    session.setSessionString(TEMP_CONFIRM, "");

    Locale localeInfo = request.getLocale();
    Connection con = null;

    try {
      System.err.println("SignupForm being called for username: " + username);
      con = ConnectionPools.getConnection();
      
      String allianceIDFromSession = session.getSessionString(PririTiaSignup.ALLIANCE_ID,"");
      // When the request had no AllianceID, the session value replaces the referral chosen
      // earlier, which drops any REFERRAL parameter; the user row still gets the request's
      // AllianceID, which may be empty.
      if(StringFunctions.isEmpty(allianceID)) {
        referral = allianceIDFromSession;
      }
      
      // The user row stores the upper-cased username, while the referral insert and the ID lookup
      // below get the username as typed.
      DatabaseAction.insertUserItem(username.toUpperCase(),
                              password, first, last,
                              email, null,
                              0L,
                              WebPageConstants.maxNodes,
                              WebPageConstants.maxPermittedUsers,
                              allowEmails,
                              localeInfo.toString(),
                              con,
                              null,
                              allianceID); // allianceID
      DatabaseAction.insertReferralInfo(username,referral, con);
	// Both inserts are committed together here, so a failure after this point leaves the account
	// in place even though the user is sent to the error page.
	con.commit();

      int userItemID = UserItemQueries.getUserItemID(username, con);
      UserRequests.updateUserRequest("SIGNUP_FROM_WEB_SITE",
					 userItemID);
      ConnectionPools.closeConnection(con);
    } catch (Throwable e) {
      ConnectionPools.closeConnectionAndCatchExceptions(con);
      response.sendRedirect(ServerConfig.getPririTiaURL() + "/get/overview.jsp?error=" +
                            "1");
      return;
    } // catch (Throwable e)

    // Login runs only after the commit, using the plain password from the form.
    boolean isLoginSuccessful = session.login(username,password);
    int userItemID = session.getUserItemID();

    // A locale string of exactly "en-US" is replaced by a Locale built from "en_US", and only the
    // single sign-on call uses it.
    if(localeInfo.toString().equals("en-US")) localeInfo = new Locale("en_US");

    // A failure in single sign-on is printed and ignored, so signup goes on without it.
    try {
      SingleSignOn.getSFUserName(userItemID, first, last, email,
                                 localeInfo.toString(), true);
    } catch(Exception ex) {
      System.out.println("***Supportforce is throwing an exception***");
      ex.printStackTrace();
    }
	
   // Status is read, two flags are set on it, and the combined value is written back, so other
   // flags already set are kept.
   UserStatus status = UserItemQueries.getUserStatus(userItemID);
   status.setUsedProductBeforeStatus(true);
	
   if(isTestAccountString.equals("1")) {
     System.out.println("***This is a test account***"+
                        "userItemID: "+userItemID);
	status.setTestAccountStatus(true);
     }
	
   DatabaseAction.updateUserStatus(userItemID,
			  status.getStatus());

    // The failure redirect happens only when login failed and the session also has no Username; if
    // either holds, the user continues to messages and the next page.
    if (!isLoginSuccessful && session.getSessionString("Username", "").equals(""))
      {
        System.out.println("***redirect to PririTia home page ");
        response.sendRedirect(
                               ServerConfig.getPririTiaURL() + "/get/overview.jsp?error=" +
                               "1");
      } else
      {
        // Send message to the user for verifying email and telling the users we have their email.

        IntVector userItemIDs = new IntVector();
        // Message 9 is always attempted; the second message depends on the stored alliance ID. An
        // exception stops the remaining sends but not the redirect.
        userItemIDs.add(session.getUserItemID());
	try {
          MessageManager.sendEventDrivenMessages(9, userItemIDs);
          // allianceID now holds the stored value used by the switch below; if an exception is
          // thrown before this line, the request's AllianceID is used instead.
          allianceID = UserItemQueries.getUserAllianceID(session.getUserItemID());
          if(allianceID.equals("AP2")) 
	      MessageManager.sendEventDrivenMessages(8, userItemIDs);
	   else
	      MessageManager.sendEventDrivenMessages(6, userItemIDs);
	} catch (Exception e) {
          e.printStackTrace();
          StringWriter stringWriter = new StringWriter();
          PrintWriter printWriter = new PrintWriter(stringWriter);
          e.printStackTrace(printWriter);
          log.info("==== Oops, send Verification email throws an Exception: " +
                               stringWriter.toString());
	}

	session.setSessionString("SignOutAllianceID",null);
        
        switch( nextPageID ) {
          case ELEMENT_5_PAGE:
            // For AP or AP2 with a pricing URL, the hex of the DES-encrypted user item ID goes in
            // the hadditional2 parameter; otherwise the same hex is appended straight to the final
            // payment URL.
            if((allianceID.equals("AP") || allianceID.equals("AP2")) && !StringFunctions.isEmpty(philipsPricingUrl)) {
              response.sendRedirect(Element5Entry.getPricingUrl(allianceID) + "?hadditional2="+PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt(session.getUserItemID())));
            } else {
              response.sendRedirect(Element5Entry.getFinalPaymentUrl(element5Url,
                                                                     allianceID) + PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt(session.getUserItemID())));
            }
            break;
          case MY_ACCOUNT_PAGE:
          default:
            // The welcome flag tells the account action that this forward comes from a new signup.
            request.setAttribute("welcome", "1");
            String myAccountUrl = "/myAccount/myAccount.do";
            RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(myAccountUrl);
            try {
              dispatcher.forward(request, response);
            } catch (ServletException se) {
              se.printStackTrace();
              System.out.println("Cannot dispatch request to: /myAccount/myAccount.do !!!");
            }
        }
      } // else
  } // end doGet
} // class PririTiaSignup
