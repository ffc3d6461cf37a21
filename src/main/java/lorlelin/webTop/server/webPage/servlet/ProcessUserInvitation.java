/*
 * Authenticates an invitation link from its query parameters: p1 is parsed as a user item id and
 * p2 is compared with the password stored for that id. A failed parse or lookup, a missing p2 or a
 * mismatch redirects through InvitationSystem and stops. On success the id goes to SignupForm's
 * processRequiredInfo with false as its flag.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.invitationSystem.InvitationSystem;
import lorlelin.webTop.server.webPage.SessionManager;

public class ProcessUserInvitation extends SignupForm
{
	public static final String SESSION_KEY_TEMP_USERNAME = "tempUsername";		
    public static final int MESSAGE_USERNAME_EMPTY = 10;
    public static final int MESSAGE_USERNAME_TAKEN = 11;
    public static final int MESSAGE_PASSWORD_CONFIRM_ERROR = 20;
    public static final int MESSAGE_PASSWORD_SHORT = 21;
    public static final int MESSAGE_PASSWORD_INCORRECT_OLD = 22;
    public static final int MESSAGE_FIRST_EMPTY = 30;
    public static final int MESSAGE_LAST_EMPTY = 40;
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// Authenticate based on parameters, will redirect if there is an error
        int incomingUserItemID;
        String incomingTempUserPassword;
        String dbTempUserPassword;
        try
        {
            // A missing or non-numeric p1 throws here, and so does a failing password lookup; both
            // are caught below.
            incomingUserItemID = Integer.parseInt(req.getParameter("p1"));
            incomingTempUserPassword = req.getParameter("p2");
            dbTempUserPassword = UserItemQueries.getPassword(incomingUserItemID);
		}
        catch(Exception ex)
		{
			InvitationSystem.redirectOnInvalidUrlParams(resp);
			return;
		}
			
        // A null p2 is rejected outright. equals also returns false when the stored password is
        // null, so that case fails as well.
        if (incomingTempUserPassword == null || !incomingTempUserPassword.equals(dbTempUserPassword))
        {
			InvitationSystem.redirectOnInvalidUrlParams(resp);
			return;        	
        }
                
		int authenticatedUserItemID = incomingUserItemID;
			
		SessionManager sessionManager = new SessionManager(req);
        processRequiredInfo(sessionManager, req, resp, false, authenticatedUserItemID);
	}
}
