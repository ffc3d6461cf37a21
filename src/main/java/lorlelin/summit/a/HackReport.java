/*
 * Reports a suspected hack attempt. The request-based overload reads the username from the session
 * and hands it, with the servlet name and problem text, to the string overload, which prints a
 * banner to standard output. It then sets the hack-attempt error code on the request and forwards
 * to the login servlet.
 */
package lorlelin.summit.a;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.servlet.util.RequestParams;
import lorlelin.summit.util.ErrorMessage;
import lorlelin.summit.util.SessionInfo;

public class HackReport
{
	// Logs the attempt and forwards to the login page with the hack-attempt error set
	public static void postHackReport( HttpServletRequest request, HttpServletResponse response, String servletName, String problemDescription) throws ServletException, IOException
	{
		SessionInfo sessionInfo = new SessionInfo( request);
		// When no username is stored in the session, this prints an empty name.
		HackReport.postHackReport( sessionInfo.getUsername(), servletName, problemDescription);
		// The code is set on the request before forwarding so that the same request object carries
		// it to the login servlet.
		RequestParams.setErrorCode( ErrorMessage.ERROR_CODE_HACK_ATTEMPT, request);
		String dest = "lorlelin.summit.servlet.manageClasses.Login";
		RequestDispatcher dispatcher = request.getRequestDispatcher( dest);
		dispatcher.forward( request, response);
		// forward commits the response, so nothing may be written to it after this point.
		return;
	}
	

	/**
	 * Writes only to standard output, and nothing is persisted.
	 */
	public static void postHackReport( String username, String servletName, String problemDescription)
	{
		System.out.println( "********  HACK ATTEMPT ********");
		System.out.println( "User    Name: " + username);
		System.out.println( "Servlet Name: " + servletName);
		System.out.println( "Problem     : " + problemDescription);
	}
}
