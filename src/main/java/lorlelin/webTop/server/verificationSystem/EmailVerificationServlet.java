/*
 * Looks up a user from the username and password request parameters, sends that user a
 * verification email, and writes a plain-text reply. The reply is the user's email address on
 * success, or "false" if no user matched or sending threw. POST requests take the same path as
 * GET.
 */
package lorlelin.webTop.server.verificationSystem;

import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EmailVerificationServlet extends HttpServlet {
	

	private static Logger m_log = LoggerFactory.getLogger(EmailVerificationServlet.class);
	
	//constructor
	public EmailVerificationServlet() {
		super();
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
            
		//username and password from authentication-----------------------------------------
		String username = request.getParameter("username");
		String password = request.getParameter("password");
		
		int userItemId = lorlelin.webTop.server.UserItemQueries.getUserItemID(username, password);
		String email;
		email = lorlelin.webTop.server.UserItemQueries.getEmail(userItemId);
		String retVal = null;
		//-4 marks a user that could not be found
		if (userItemId != -4)
		{
                    try {
			EmailVerification.sendVerificationEmail(userItemId);
			// The email is returned only after sending has finished without an exception.
			retVal = email;
                    } catch (Exception e) {                        
                        //log the failure and report "false" to the client
                        //so that the user may know that the email message was not sent
                        m_log.error("email message sending failure for userItemId:"+userItemId, e);
                        retVal = "false";
                    }
		}
		else
		{
                    m_log.error("no user "+username+" found to send email verification to.");
                    retVal = "false";
		}
		// Every branch above sets retVal, so it is never null here. getBytes() encodes it with the
		// platform default charset.
		OutputStream os = response.getOutputStream();
		os.write(retVal.getBytes());			
		os.flush();
	}

}
