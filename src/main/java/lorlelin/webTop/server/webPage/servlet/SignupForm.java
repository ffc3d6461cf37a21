/*
 * Handles both steps of the signup form and writes the results to the database. doGet reads the
 * SIGN_UP parameter and picks a step. The required-info step validates the account fields, then
 * either inserts a new user or updates an invited one, logs the user in and forwards to the
 * account page. The optional-info step saves the survey answers and redirects to the same page.
 * The steps share state only through the session (tempPassword, tempConfirm, Username,
 * UserItemID). Any database failure redirects to Home with an error flag.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Connection;
import java.util.Locale;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.util.DataFormatCheck;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.client.databaseObject.UserStatus;
import lorlelin.webTop.server.UserRequests;
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.support.SingleSignOn;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.webTop.server.webPage.WebPageConstants;

/**
 * This class processes the signup form and enters the information
 * into the database
 *
 *
 */
public class SignupForm extends Signup {
    /**
     * doGet compares the SIGN_UP parameter against these two values to choose a step.
     */
    public static final String SIGNUP_PAGE1 = "SIGNUP_PAGE1";
    public static final String SIGNUP_PAGE2 = "SIGNUP_PAGE2";

    public static final int VISITED_SIGNUP_PAGE2 = 1;
    
    public static final int QA_REFERRAL_ID = -100;

    public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
	// POST is treated exactly like GET.
	doGet(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
	lorlelin.webTop.server.webPage.SessionManager sessionManager = new lorlelin.webTop.server.webPage.SessionManager(request);

	System.out.println("Enter SignupForm.doGet() Signup tag: " + request.getParameter("SIGN_UP"));

	// The constant is on the left of equals, so a missing SIGN_UP parameter (null) just fails the
	// test. That request, like any unknown value, falls through to the Home redirect with
	// loginError=1.
	if(SIGNUP_PAGE1.equals(request.getParameter("SIGN_UP")))
            processRequiredInfo(sessionManager, request, response, true, -1);
	else if(SIGNUP_PAGE2.equals(request.getParameter("SIGN_UP")))
	    processOptionalInfo(sessionManager, request, response);
	else 
	    response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Home?loginError=1"); 
    } // end doGet

    /**
       Returns the stack trace of this exception for printing

       @param ex the "exception or error" to process

       @return the stack trace
    */
    public static String getStackTrace(Throwable ex)
    {
        // Stays empty if flushing or converting the buffer throws, so callers get "" rather than
        // an exception.
        String traceStr = "";

        // The trace is printed into this in-memory buffer and turned into text with the platform
        // default charset.
        ByteArrayOutputStream outt = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(outt);

        ex.printStackTrace(ps);

        try
        {
            ps.flush();
            traceStr = outt.toString();
            ps.close();
        }
        catch (Exception e)
        {
            System.out.println("ThreadUtil.getStackTrace failed with exception " + e);
            e.printStackTrace();
        }

        return traceStr;
    }



    /**
       Check if the email is invalid
    */
    public static boolean isEmailInvalid(String emailStr) {
        // Gives true exactly when DataFormatCheck flags the value under its "EMAIL" rule.
        if (DataFormatCheck.checkInvalidEntry("EMAIL", emailStr))
            return true;

        return false;
    }

    /**
     * processEmail true means a new signup: read referral and email, insert a user, and ignore
     * userItemID until it is looked up. False means an existing userItemID is updated instead, and
     * its email is marked verified.
     */
    protected void processRequiredInfo(SessionManager sessionManager, HttpServletRequest request, HttpServletResponse response, boolean processEmail, int userItemID)
      throws IOException {
        System.out.println("***Entering SignupForm.processRequiredInfo() ***");

        // The username is upper-cased before validation and storage, so "alice" and "ALICE" name
        // the same account.
        String username = lorlelin.servlet.util.RequestParams.getParameterString(USERNAME, "", request).toUpperCase();
        String password = lorlelin.servlet.util.RequestParams.getParameterString(PASSWORD, "", request);
        String confirm =  lorlelin.servlet.util.RequestParams.getParameterString(CONFIRM, "", request);
        String first =    lorlelin.servlet.util.RequestParams.getParameterString(FIRST, "", request);
        String last =     lorlelin.servlet.util.RequestParams.getParameterString(LAST, "", request);
        String email=     null;
	String confirmEmail = null;
        String allowEmails = lorlelin.servlet.util.RequestParams.getParameterString(ALLOW_EMAILS, "", request);
        // Defaults to "0"; only the exact string "1" is treated as a test account later.
        String isTestAccountString = lorlelin.servlet.util.RequestParams.getParameterString("IS_TEST_ACCOUNT", "0", request);
        String referral = null;
	
        // Each check below only sets this flag, so every check still runs after an earlier one
        // fails.
        boolean errorsExist = false;
	boolean isPasswordOK = true;

	// The literal "previous" stands for the password kept in the session by the last failed
	// attempt. If nothing was kept, it resolves to "".
	if(password.equals("previous"))
	    password = sessionManager.getSessionString("tempPassword", "");

	if(confirm.equals("previous"))
	    confirm = sessionManager.getSessionString("tempConfirm", "");

	if(lorlelin.servlet.util.RequestParams.hasUsernameError(username, request))
	    errorsExist = true;

	// The password result is tracked on its own because only it decides whether message1048576 is
	// set below.
	if(lorlelin.servlet.util.RequestParams.hasPasswordError(password, confirm, request)) {
	    errorsExist = true;
	    isPasswordOK = false;
	}

	if(lorlelin.servlet.util.RequestParams.hasNameError(first, last, request)) 
	    errorsExist = true;

	// only check referral and email when a new user signs up
	if(processEmail) {
	    // An empty referral field falls back to the session's AllianceID, or "" if there is none.
	    referral = lorlelin.servlet.util.RequestParams.getParameterString(REFERRAL, "", request);
	    if(StringFunctions.isEmpty(referral)) 
		referral = sessionManager.getSessionString("AllianceID", "");
	    email = lorlelin.servlet.util.RequestParams.getParameterString(EMAIL, "", request);
	    confirmEmail = lorlelin.servlet.util.RequestParams.getParameterString(CONFIRM_EMAIL, "", request);

            boolean isTestAccount = isTestAccountString.equals("1");
	    if(lorlelin.servlet.util.RequestParams.hasEmailError(email, confirmEmail, -1, request, isTestAccount))
		errorsExist = true;
	}

        // Set the attribute that we have processed password fields
	if(isPasswordOK)
	    lorlelin.servlet.util.RequestParams.setAttributeString("message1048576", "1", request);

        // If no errors were found, store the user and log in;
        // otherwise send the user back to the form below
	if(!errorsExist && !lorlelin.servlet.util.RequestParams.getAttributeString("message2097152", "", request).equals("1")) {
	    // The kept passwords are cleared as soon as the input is accepted, before the database
	    // write. A later "previous" will then resolve to "".
	    sessionManager.setSessionString("tempPassword", "");
	    sessionManager.setSessionString("tempConfirm", "");

	    boolean isLoginSuccessful = false;
            // The request locale's string form is stored with the user and also passed to
            // SingleSignOn.
            Locale localeInfo = request.getLocale();

	    Connection con = null;
	    try {
		System.err.println("SignupForm being called for username: " + username);

		con = ConnectionPools.getConnection();
		// insert a new user
		if(processEmail) {
                    // The insert uses the session AllianceID directly, while the referral row gets
                    // the form value or its fallback.
                    String allianceID = sessionManager.getSessionString("AllianceID", "");
 
                    DatabaseAction.insertUserItem(username, password, first, last, email, null, 0L, WebPageConstants.maxNodes, WebPageConstants.maxPermittedUsers, allowEmails,
                                    localeInfo.toString(), con, null, allianceID);
                    DatabaseAction.insertReferralInfo(username, referral, con); 
        	    // Commits the user row and the referral row together. Then the new id is read back
        	    // by the upper-cased username and replaces the -1 passed in.
        	    con.commit();
                    userItemID = lorlelin.webTop.server.UserItemQueries.getUserItemID(username, con);
                    UserRequests.updateUserRequest("SIGNUP_FROM_WEB_SITE", userItemID);
		}
		else {
		    // update UserItem with the infromation we have so far
		    DatabaseAction.updateUserInfo(userItemID, username.toUpperCase(), password, first, last, allowEmails, localeInfo.toString(), null);
		    
		    // also mark the email as verified
                    lorlelin.webTop.client.databaseObject.UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus(userItemID);
                    // The status is read, the email-verified flag is set, and the whole status
                    // value is written back.
                    status.setEmailVerifiedStatus(true);
		    DatabaseAction.updateUserStatus(userItemID, status.getStatus());
		    
		    con.commit();
		}

                // On the update path email is still null here, because it is only read when
                // processEmail is true.
                SingleSignOn.getSFUserName(userItemID,  first,  last,  email, localeInfo.toString(), true);

		// The connection is closed on this success path; the catch below closes it while
		// swallowing any close errors.
		ConnectionPools.closeConnection(con);
	    }
	    catch(Throwable e)
	      {
		// Any Throwable from the connection, the writes or SingleSignOn ends the request with the
		// Home error redirect.
		ConnectionPools.closeConnectionAndCatchExceptions(con);

		response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Home?loginError=1");
		return;
	      }

            // Login uses the password as entered. The id is then taken from the session, which
            // replaces the local value.
            isLoginSuccessful = sessionManager.login(username, password);
            userItemID = sessionManager.getUserItemID();

            // Only the exact "1" marks a test account. The status is read, changed and written
            // back for the session's id.
            if(isTestAccountString.equals("1")) { 
                System.out.println("***This is a test account***userItemID: " + userItemID);
                lorlelin.webTop.client.databaseObject.UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus(userItemID);
		status.setTestAccountStatus(true);
                DatabaseAction.updateUserStatus(userItemID, status.getStatus());
            }

	    // The error redirect happens only when login fails and the session also has no Username. A
	    // failed login with a Username already in the session still reaches the welcome path.
	    if (!isLoginSuccessful && (sessionManager.getSessionString("Username", "").equals(""))) {
		System.out.println("***redirect to home page with error SESSION_KEY_USERNAME: " + sessionManager.getSessionString("Username", "")); 
		response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Home?loginError=1"); 
	    }
	    else {
                // The verification email goes to the id the session now holds.
                lorlelin.webTop.server.verificationSystem.EmailVerification.sendVerificationEmail(sessionManager.getUserItemID());

                
	        // welcome message
	        request.setAttribute("welcome", "1");
            	// A forward, unlike a redirect, keeps the "welcome" request attribute visible to
            	// the account page.
            	String myAccountUrl = "/myAccount/myAccount.do";

        	RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(myAccountUrl);
        	try {
    			dispatcher.forward(request, response);
        	} catch(ServletException se) {
	  		se.printStackTrace(); 
	  		System.out.println("Cannot dispatch request to: " + myAccountUrl + " !!!"); }
	     }  
	    // Stops the success path from falling into the error handling below.
	    return;
	}

	// Reached when a check failed or when the request attribute message2097152 is "1".
	System.out.println("***Entering SignupForm.java errors exist or email is an invitee email***");

	// keep the entered passwords and send the user back to the form
	sessionManager.setSessionString("tempPassword", password);
	sessionManager.setSessionString("tempConfirm", confirm);

	RequestDispatcher dispatcher = null;
	// A new signup goes back to the Signup servlet with its test flag kept. The invitation flow
	// goes to UserInvitation with ERRORS_EXIST and the incoming id, so that page knows which user
	// to show.
	if(processEmail) {
	    dispatcher = getServletContext().getRequestDispatcher("/servlet/lorlelin.webTop.server.webPage.servlet.Signup");
	    lorlelin.servlet.util.RequestParams.setAttributeString("IS_TEST_ACCOUNT", isTestAccountString, request);
	}
	else {
	    dispatcher = getServletContext().getRequestDispatcher("/servlet/lorlelin.webTop.server.webPage.servlet.UserInvitation");
	    lorlelin.servlet.util.RequestParams.setAttributeString("ERRORS_EXIST", "1", request);
	    lorlelin.servlet.util.RequestParams.setAttributeInt("INCOMING_USERITEMID", userItemID, request);
	}
	System.out.println("***Entering SignupForm.java got dispatcher***");

	try {
    	    dispatcher.forward(request, response);
    	} catch(ServletException se) {
            se.printStackTrace();
            System.out.println("Cannot dispatch request to: " + (processEmail ? "/servlet/lorlelin.webTop.server.webPage.servlet.Signup" : "/servlet/lorlelin.webTop.server.webPage.servlet.UserInvitation") + " !!!"); }
    }

    /**
      * Process the optional info in the signup form
      */
        protected void processOptionalInfo(lorlelin.webTop.server.webPage.SessionManager sessionManager, HttpServletRequest request, HttpServletResponse response)
	  throws IOException {
        System.out.println("***Entering SignupForm.processOptionalInfo() ***");

        // Missing fields default to "". The value of the "zip" parameter is held in state.
        String ageGroup = lorlelin.servlet.util.RequestParams.getParameterString("age_group", "", request);
    	String gender = lorlelin.servlet.util.RequestParams.getParameterString("gender", "", request);
	String country = lorlelin.servlet.util.RequestParams.getParameterString("country", "", request);
	String state =  lorlelin.servlet.util.RequestParams.getParameterString("zip", "", request);
	String numComputer =  lorlelin.servlet.util.RequestParams.getParameterString("num_computer", "", request);
	String occupation =  lorlelin.servlet.util.RequestParams.getParameterString("occupation", "", request);
        String companyType =  lorlelin.servlet.util.RequestParams.getParameterString("company_type", "", request);
	String numEmpLocal =  lorlelin.servlet.util.RequestParams.getParameterString("num_emp_local", "", request);
	String numEmpTotal =  lorlelin.servlet.util.RequestParams.getParameterString("num_emp_total", "", request);
	String media = lorlelin.servlet.util.RequestParams.getParameterString("media", "", request);

	// The params array is passed to updateOptionalUserInfo by position, so its order matters. The
	// names array runs parallel to it and is used only for the log lines.
	String[] params = {ageGroup, gender, country, state, numComputer, occupation, companyType, numEmpLocal, numEmpTotal, media};
	String[] names = {"agegroup", "gender", "country", "zip", "numcomputer", "occupation", "companytype", "numemplocal", "numemptotal", "media"};
        for(int i=0; i<params.length; i++)
            System.out.println(names[i] + ": " + params[i]);

	int userItemID = sessionManager.getUserItemID();
	System.out.println("userItemID: " + userItemID);

	// Continues only when the session has either a user id or a Username; with neither, it
	// redirects with loginError=1.
	if(userItemID == -1 && StringFunctions.isEmpty(sessionManager.getSessionString("Username", ""))) {
	    response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Home?loginError=1");
	    return;
	}

	Connection con = null;
	boolean isSuccessful = false;
	try {
	    con = ConnectionPools.getConnection();

            // no user item id in the session: look it up by the session's username
            if(userItemID == -1) {
                // Without an id, the user is found by the session Username, and the id is then
                // written to the session's UserItemID.
                String username = sessionManager.getSessionString("Username", "");
                userItemID = lorlelin.webTop.server.UserItemQueries.getUserItemID(username, con); // try to get userID one more
                sessionManager.setSessionString("Username", username);
 		sessionManager.setSessionInt("UserItemID", userItemID);
                System.out.println("userItemID: " + userItemID);
            } 

	    // Writes the answers and commits. The 1 is passed through as given.
	    DatabaseAction.updateOptionalUserInfo(userItemID, 1, params, con);
            con.commit();
	 
	    ConnectionPools.closeConnection(con);
	}
	catch(Throwable e) {
	    ConnectionPools.closeConnectionAndCatchExceptions(con);
	    // isSuccessful is never changed in this method, so this redirect always carries false.
	    response.sendRedirect("/servlet/lorlelin.webTop.server.webPage.servlet.Home?isSuccessful=" + isSuccessful);
	    return;
	}

	// Recorded only after the write has succeeded.
	UserRequests.updateUserRequest("SUBMIT_TRY_MARKETING", sessionManager.getUserItemID());

	// Both flags are set only after a successful save.
	sessionManager.setSessionBoolean("IsLoggedIn", true);
	sessionManager.setSessionBoolean("IsSignupPage2Visited", true);

	//Get the preferred name
	String preferredName = lorlelin.webTop.server.UserItemQueries.getPreferredName(userItemID);
	sessionManager.setSessionString("PrefName", preferredName);
	
	// if the email is not verified yet, send the verification email
        UserStatus status = lorlelin.webTop.server.UserItemQueries.getUserStatus(userItemID);
        // Invited users whose email was marked verified in processRequiredInfo skip this email.
        if(!status.hasEmailVerifiedStatus()) {
            lorlelin.webTop.server.verificationSystem.EmailVerification.sendVerificationEmail(sessionManager.getUserItemID());
        }

	// A redirect, so the welcome flag travels as a query parameter rather than a request
	// attribute.
	response.sendRedirect("/myAccount/myAccount.do?welcome=1");
    }
} // end SignupForm
