/*
 * Saves the optional marketing answers from the second signup page and finishes the try-button
 * signup. A session with no Username is sent back to the try page. Otherwise, the ten form fields
 * are written through DatabaseAction.updateOptionalUserInfo on one pooled connection, and the user
 * item ID is first looked up by username if the session lacks it. After the commit, the code
 * records the user request and marks the session logged in and page 2 visited, which stops
 * PririTiaLogin from sending this user back to the marketing page. It then sends the verification
 * email and forwards to the account page with a welcome flag.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.summit.util.ServerConfig;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.UserRequests;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.servlet.util.RequestParams;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.verificationSystem.EmailVerification;

public class PririTiaMarketingInfo extends HttpServlet {

  /**
   * This flag is passed with the answers to record that signup page 2 was visited.
   */
  public static final int VISITED_SIGNUP_PAGE2 = 0x01;

  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    doGet(request,response);
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    SessionManager session = new SessionManager(request);
    // A Username in the session is the precondition for everything below; without it there is no
    // user to attach the answers to.
    if (StringFunctions.isEmpty(session.getSessionString("Username",""))) {
      response.sendRedirect(ServerConfig.getServerURL()+ "get/try.jsp");
      return;
    }

    String ageGroup = RequestParams.getParameterString("age_group", "",
        request);

    String gender = RequestParams.getParameterString("gender", "",
        request);

    String country = RequestParams.getParameterString("country", "",
        request);

    String zip = RequestParams.getParameterString("zip", "",
        request);

    String numComputer = RequestParams.getParameterString("num_computer", "",
        request);

    String occupation = RequestParams.getParameterString("occupation", "",
        request);

    String companyType = RequestParams.getParameterString("company_type", "",
        request);

    String numEmpLocal = RequestParams.getParameterString("num_emp_local", "",
        request);

    String numEmpTotal = RequestParams.getParameterString("num_emp_total", "",
        request);

    String media = RequestParams.getParameterString("media", "",
        request);

    // Group all the params

    String[] params = {ageGroup, gender, country, zip, numComputer, occupation,
                       companyType, numEmpLocal, numEmpTotal, media};

    // The names array is used only for the log output and must stay in the same order as params.
    String[] names  = {"agegroup", "gender", "country", "zip", "numcomputer",
                       "occupation", "companytype", "numemplocal", "numemptotal",
                       "media"};

    for(int i = 0; i < params.length; i++) System.out.println(names[i] + ": " + params[i]);

    int userItemID = session.getUserItemID();
    System.out.println("userItemID: " + userItemID);
    Connection con = null;
    boolean isSuccessful = false;

    try {
      con = ConnectionPools.getConnection();

      // The user signup via try button
      if (userItemID == -1) {
	// The session has a username but no ID yet, so the ID is looked up on the same connection and
	// both values are stored in the session for the calls that follow.
	String username = session.getSessionString("Username", "");

	userItemID = UserItemQueries.getUserItemID(username, con);
	session.setSessionString("Username",username);
	session.setSessionInt("UserItemID",userItemID);
	System.out.println("userItemID: " + userItemID);
      }

      DatabaseAction.updateOptionalUserInfo(userItemID, VISITED_SIGNUP_PAGE2, params, con);

      // The commit comes before the connection is released. Any Throwable, including one from the
      // ID lookup, closes the connection and redirects to the error page without touching the
      // session flags below.
      con.commit();
      ConnectionPools.closeConnection(con);
    } catch(Throwable e) {
       ConnectionPools.closeConnectionAndCatchExceptions(con);
       response.sendRedirect(
		             ServerConfig.getServerURL() + "get/try.jsp?overview.jsp?error=" +
		             "1");
       return;
    } // catch (Throwable e)

    // update the user request

    UserRequests.updateUserRequest("SUBMIT_TRY_MARKETING",
                                     session.getUserItemID());

    // Make sure the people who goto signuppage2 won't be redirected to the oveview page again

    session.setSessionBoolean("IsLoggedIn", true);        // manually log user in
    // PririTiaLogin reads this flag to decide whether a failed login goes back to the marketing
    // page.
    session.setSessionBoolean("IsSignupPage2Visited", true);

    // Send the verification mail out.

    String preferredName = UserItemQueries.getPreferredName(userItemID);
    session.setSessionString("PrefName",preferredName);
    EmailVerification.sendVerificationEmail(session.getUserItemID());

    // This is the same request attribute that PririTiaSignup sets when it forwards a new user to
    // the account page.
    request.setAttribute("welcome", "1");
    String myAccountUrl = "/myAccount/myAccount.do";
    RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(myAccountUrl);
    try {
      // A forward is used rather than a redirect, so the welcome attribute survives; a dispatch
      // failure is only logged.
      dispatcher.forward(request, response);
    } catch (ServletException se) {
        se.printStackTrace();
        System.out.println("Cannot dispatch request to: /myAccount/myAccount.do !!!");
    }

  } // public void doGet()

} // public class PririTiaMarketingInfo()
