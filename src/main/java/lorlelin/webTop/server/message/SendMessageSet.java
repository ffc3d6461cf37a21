/*
 * Servlet that, after a permission check, loads the message set named by the request through
 * MessageSetDAO and hands it to MessageManager for immediate delivery. The browser then returns to
 * /MessageSets.jsp.
 */
package lorlelin.webTop.server.message;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.daos.message.MessageSetDAO;

public class SendMessageSet extends HttpServlet {

	public void doPost(
	HttpServletRequest request,
	HttpServletResponse response)
	throws ServletException, IOException {

		if (!MessageManager.getIsMessageManagementAllowed(request)) {
			response.sendRedirect("/MessageSets.jsp");
			return;
		}
		try
		{
			MessageSetDAO dao = new MessageSetDAO();
			lorlelin.beans.message.MessageSet foundMessageSet = dao.getMessageSetBean(request);

			MessageManager.deliveryNow(foundMessageSet);
			
		}
		catch(Exception e)
		{
			// Failures are only logged, so the user gets the same redirect below with no error
			// shown.
			System.out.println(e);
			e.printStackTrace();
		}
		response.sendRedirect("/MessageSets.jsp");
	}
}
