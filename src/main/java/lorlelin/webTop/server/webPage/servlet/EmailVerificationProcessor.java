package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.RequestParams;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.verificationSystem.EmailVerification;

/**
 * The target of the link in the verification e-mail (EmailVerification.getEmailVerificationLink):
 * g1 = the user item id, g2 = the MD5 string of the e-mail address the mail went to.
 * Marks the address verified when they match and hands the outcome, as request
 * attributes, to the account site's e-mail verification page (EmailVerificationAction).
 */
public class EmailVerificationProcessor extends HttpServlet {

    public static final String VERIFICATION_SUCCESSFUL = "isVerificationSuccessful";
    public static final String UNVERIFIED_EMAIL = "unverifiedEmail";
    public static final String NEW_ACCOUNT = "isNewAccount";
    public static final String VERIFIED_EMAIL = "verifiedEmail";
    public static final String EMAIL_EXISTS = "emailExists";
    public static final String AUTHENTICATION_FAILED = "authenticationFailed";

    public static final String VERIFICATION_PAGE = "/support/emailVerification.do";

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doGet(request, response);
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        int userItemID = RequestParams.getParameterInt(EmailVerification.SERVLET_URL_PARAM_USER_ITEM_ID, -1, request);
        String md5Email = RequestParams.getParameterString(EmailVerification.SERVLET_URL_PARAM_MD5_EMAIL, "", request);

        String unverifiedEmail = userItemID > 0 ? UserItemQueries.getUnverifiedEmail(userItemID) : null;
        String email = userItemID > 0 ? UserItemQueries.getEmail(userItemID) : null;
        // an account without a pending address change verifies the address it signed up with
        boolean newAccount = StringFunctions.isEmpty(unverifiedEmail);
        String pendingEmail = newAccount ? email : unverifiedEmail;

        boolean verified = userItemID > 0 && EmailVerification.updateIsVerifiedUserStateInDB(userItemID, md5Email);
        if (verified) {
            request.setAttribute(VERIFICATION_SUCCESSFUL, "1");
            request.setAttribute(VERIFIED_EMAIL, pendingEmail);
            if (isEmailOfOtherUser(userItemID, pendingEmail)) {
                request.setAttribute(EMAIL_EXISTS, "1");
            }
        } else {
            request.setAttribute(AUTHENTICATION_FAILED, "1");
            if (pendingEmail != null) {
                request.setAttribute(UNVERIFIED_EMAIL, pendingEmail);
            }
        }
        if (newAccount) {
            request.setAttribute(NEW_ACCOUNT, "1");
        }

        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher(VERIFICATION_PAGE);
        dispatcher.forward(request, response);
    }

    /** Whether another account holds the same e-mail address. */
    private static boolean isEmailOfOtherUser(int userItemID, String email) {
        if (StringFunctions.isEmpty(email)) {
            return false;
        }
        return lorlelin.db.util.PreparedStatements.getInt(
                "select count(*) from useritem where lower(email)=lower(?) and useritemid<>?", email, userItemID, 0) > 0;
    }

    /**
     * The address now belongs (verified) to userItemID, or was disowned by it: every other
     * account that holds it loses its e-mail verified status until that account verifies again.
     * Commits on the given connection.
     */
    public static void setNonVerifiedEmail(int userItemID, String email, Connection con) throws SQLException {
        if (StringFunctions.isEmpty(email)) {
            return;
        }
        PreparedStatement ps = con.prepareStatement(
                "update useritem set status = status & ~? where lower(email)=lower(?) and useritemid<>?");
        ps.setInt(1, lorlelin.webTop.client.databaseObject.UserStatus.STATUS_EMAILVERIFIED);
        ps.setString(2, email);
        ps.setInt(3, userItemID);
        ps.executeUpdate();
        ps.close();
        con.commit();
    }
}
