/*
 * Handles the login form: it reads the posted credentials and routing parameters, scores them with
 * loginErrors, and redirects the browser to one of several destinations. On failure, the errors
 * value, next screen, payment URL and visited-pricing flag are sent back to the login page so it
 * can show and resubmit them. The exception is a session that already holds a user item ID but has
 * not visited signup page 2; that user goes back to the marketing page instead. On success,
 * updateExpirationValue runs before routing, so an over-long trial expiration is cleared before
 * the user reaches payment, a numbered page or the account page.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.summit.util.ServerConfig;
import lorlelin.util.PropertyFile;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.billingSystem.Element5Entry;
import lorlelin.webTop.server.webPage.SessionManager;
import lorlelin.webTop.server.webPage.WebPageConstants;
import lorlelin.servlet.util.RequestParams;
import lorlelin.webTop.server.UserItemQueries;

public class PririTiaLogin extends HttpServlet {
  public static String USER_NAME = "username";
  public static String PASSWORD = "password";
  /**
   * The error codes are distinct powers of two added into one int, so each can be tested with a
   * bitwise AND; a form with both fields empty gives 2 + 4 = 6.
   */
  public static int USERNAME_EMPTY = 2;
  public static int PASSWORD_EMPTY = 4;
  public static int INCORRECT_LOGIN = 8;

  /**
   * These request parameter names are written back into the failure redirect, so the login page
   * receives them again; PAYMENT_URL and PHILIPS_PRICING_URL are also read by PririTiaSignup.
   */
  public static String NEXT_SCREEN = "nextscreen";
  public static String PAYMENT_URL = "destu";
  public static String PHILIPS_PRICING_URL = "phpu";
  public static String LOGIN_URL = "loginurl";
  public static String DEFAULT_LOGIN_URL = "support/myAccountLogin.jsp";
  public static String VISITED_ALLIANCE_PRICING = "vap"; // visited alliance pricing
  

  public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    doGet(request,response);
  }

  public void doGet(HttpServletRequest request, HttpServletResponse
      response) throws ServletException, IOException {

    SessionManager session = new SessionManager(request);
    String usernameFromScreen = RequestParams.getParameterString(USER_NAME, "",
        request);
    String passwordFromScreen = RequestParams.getParameterString(PASSWORD, "",
        request);
    // A value of -1 means no next screen was requested; it is echoed back on failure and skipped
    // on success.
    int nextScreenID = RequestParams.getParameterInt(NEXT_SCREEN, -1,
        request);
    String loginUrl = RequestParams.getParameterString(LOGIN_URL, DEFAULT_LOGIN_URL,
        request);
    int errors = loginErrors(usernameFromScreen,passwordFromScreen,session);
    String element5Url = RequestParams.getParameterString(PAYMENT_URL, "",
        request);
    
    String alliancePricingUrl = null;
    String visitedAlliancePricing = RequestParams.getParameterString(VISITED_ALLIANCE_PRICING, "",
        request);

    System.out.println("***LoginForm element5Url: " + element5Url);

    // Any nonzero value is a failure, since loginErrors only ever adds positive codes.
    if (errors > 0) {
      // if there is only one error and that is incorrect login
      // AND the user has not finished the try marketing page then they should
      // be redirected back to the try marketing page
      if((errors & INCORRECT_LOGIN) != 0 && session.getSessionInt("UserItemID", -1) !=
          -1 &&
          !session.
          getSessionBoolean("IsSignupPage2Visited", false)) {
        String username = session.getSessionString("Username", "");
        response.sendRedirect(ServerConfig.getServerURL()+"get/tryMarketing.jsp?"
            +"username="+username.toUpperCase());
      } else {
        // The payment URL and visited flag are URL-encoded because they are full values that may
        // contain characters such as & or ? inside a query string; for an empty form this yields
        // errors=6.
        response.sendRedirect(ServerConfig.getServerURL() + loginUrl + "?errors="
            + errors + "&" + NEXT_SCREEN + "=" + nextScreenID + "&" + PAYMENT_URL
            + "=" + URLEncoder.encode(element5Url, "UTF-8") + "&" + VISITED_ALLIANCE_PRICING + "="
            + URLEncoder.encode(visitedAlliancePricing, "UTF-8"));
      }
      return;
    }

    // SignOutAllianceID is cleared on every successful login, as PririTiaSignup also does after a
    // signup.
    session.setSessionString("SignOutAllianceID",null);
    updateExpirationValue(session);

    if (!StringFunctions.isEmpty(element5Url)) {
      String allianceId = UserItemQueries.getUserAllianceID(session.getUserItemID());
      
      // These four alliances see their alliance pricing page first; once the vap parameter is
      // non-empty, the pricing step is skipped and the normal payment URL is used.
      if((allianceId.equals("AP") || allianceId.equals("AP2") || allianceId.equals("AWDNAS") || allianceId.equals("AWDMBOFFICE")) && StringFunctions.isEmpty(visitedAlliancePricing)) {
        alliancePricingUrl = Element5Entry.getPricingUrl(allianceId);
        // The pricing page receives the user item ID DES-encrypted and hex-encoded in
        // hadditional2, the same token that is appended to payment URLs below.
        response.sendRedirect(alliancePricingUrl + "?hadditional2="+PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt(session.getUserItemID())));
      } else {
        element5Url = Element5Entry.getFinalPaymentUrl(element5Url,
                                                        allianceId);
        // The token is appended directly to the URL from getFinalPaymentUrl, with no separator or
        // parameter name added here.
        response.sendRedirect(element5Url + PropertyFile.getHexStringFromData(PropertyFile.desEncryptInt(session.getUserItemID())));
      }
    } else if (nextScreenID != -1) {
        response.sendRedirect(WebPageConstants.getPageURL(nextScreenID));
    } else {
        response.sendRedirect("/myAccount/myAccount.do");  // go to the My Account page after login.
    }
  }

  /**
   * Returns 0 on success. session.login is called only when both fields are non-empty, so
   * INCORRECT_LOGIN never combines with the empty-field codes and the result is always 0, 2, 4, 6
   * or 8.
   */
  public static int loginErrors(String username, String passowrd, SessionManager
                                 session) {
    int errors = 0;
    if (StringFunctions.isEmpty(username)) {
      errors += USERNAME_EMPTY;
    }
    if (StringFunctions.isEmpty(passowrd)) {
      errors += PASSWORD_EMPTY;
    }
    if (errors <= 0) {
      if (!session.login(username,passowrd)) {
        errors +=INCORRECT_LOGIN;
      }
    }

    return errors;
  }

  /**
   * Clears the trial expiration for the session's user when it lies more than 1456 days after
   * signup; both values are compared as milliseconds against the constant below.
   */
  public static void updateExpirationValue(SessionManager session) {

      int useritemId = session.getUserItemID();
      long expiration = UserItemQueries.getTrialExpirationTime(useritemId);
      long signup = UserItemQueries.getSignupDate(useritemId);
      // trial longer than 1456 days: clear the expiration
      if(expiration-signup > 1456L*1000*60*60*24) {
        Connection con = null;
        PreparedStatement ps = null;
        try {
          con = ConnectionPools.getConnection();
          String sql = "update useirtem set expiration = null where useritemid = ?";
          ps = con.prepareStatement(sql);
          ps.setInt(1,useritemId);
          ps.execute();
          // The update is committed before the connection returns to the pool; the statement and
          // connection are closed here only on success, while the catch block closes them after a
          // failure.
          con.commit();
          ps.close();
          ConnectionPools.closeConnection(con);
     } catch (SQLException se) {
         // A failed update is only logged, and login still proceeds to routing.
         se.printStackTrace();
         ConnectionPools.closeAndCatch(ps,con);
     }
   }  
  }
}
