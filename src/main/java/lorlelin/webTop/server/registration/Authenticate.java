/*
 * Checks a username and password and replies with a fixed binary record. The record holds the user
 * ID as a long, the alliance string, the email-verified flag and the email address, in that order.
 * A positive ID also records the request through UserRequests and fetches the email details.
 * Otherwise the reply carries the raw ID with empty strings and false. The alliance comes from the
 * userreferralinfo table through getAllianceStr.
 */
package lorlelin.webTop.server.registration;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.util.PreparedStatements;
import lorlelin.servlet.util.RequestParams;
import lorlelin.util.StringFunctions;
import lorlelin.util.io.ServletBinaryResponse;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.UserRequests;

public class Authenticate extends HttpServlet {

    public void doPost(final HttpServletRequest request,
                       final HttpServletResponse response)
        throws ServletException, IOException {
        doGet(request, response);
    }

    public void doGet(final HttpServletRequest request,
                      final HttpServletResponse response)
        throws ServletException, IOException {
        String username = RequestParams.getParameterString("username", null, request);
        String password = RequestParams.getParameterString("password", null, request);
        username = StringFunctions.urlDecode(username);
        password = StringFunctions.urlDecode(password);

        // Unlike AddNode, there is no retry treating the password as a hash, so only a plain
        // password can succeed here.
        int userItemID = UserItemQueries.getUserItemID(username, password);
        if (userItemID > 0) {
            UserRequests.updateUserRequest("PRIRITIA_AUTH_BY_SERVLET",
                                           userItemID);
        }

        // Zero passes getAllianceStr's "< 0" check but fails the "> 0" checks around it. So an ID
        // of 0 still runs the alliance query while getting no email details.
        String alliance = getAllianceStr(userItemID);
        
        String email = "";
        boolean isEmailVerified = false;
        if (userItemID > 0) {
        	isEmailVerified = UserItemQueries.isEmailAddressVerified(userItemID);
        	email = UserItemQueries.getEmail(userItemID);
        }
        
        ServletBinaryResponse servletDataStream = new ServletBinaryResponse(response);
        DataOutputStream dos = servletDataStream.getDataOutputStream();
        // The int ID is widened and written as an 8-byte long, so the client must read a long even
        // though IDs are ints.
        dos.writeLong(userItemID);
        dos.writeUTF(alliance);
        dos.writeBoolean(isEmailVerified);
        dos.writeUTF(email);
        servletDataStream.close();
    }
    
    /**
     * Negative IDs return "" without running the query. Otherwise the single allianceID for the
     * user is read with the ID bound to the placeholder.
     */
    private static String getAllianceStr(final int userItemID) {
        if (userItemID < 0)
            return "";

        final String queryStr =
            "select allianceID"
            + " from userreferralinfo uri"
            + " where uri.useritemid=?"
            ;

        return PreparedStatements.getString(queryStr, userItemID, "");
    }

    /**
     * Runs getAllianceStr for one fixed ID outside a servlet container and prints the result.
     */
    public static void main(final String[] args) {
        final int id = 1045;
        System.out.println("got alliance for " + id + " of "
                + getAllianceStr(id));
    } 
}
