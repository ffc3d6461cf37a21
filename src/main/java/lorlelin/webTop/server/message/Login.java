/*
 * Checks a username and password against userItem, passes the result to
 * MessageManager.setIsMessageManagementAllowed, and then redirects to the set list.
 */
package lorlelin.webTop.server.message;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.util.PreparedStatements;

public class Login extends HttpServlet {
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The username is upper-cased before the query, so it matches only rows whose stored
		// username equals that upper-case form.
		String username = request.getParameter("username").toUpperCase();
		String password = request.getParameter("password");
		System.out.println("Checking authentication for " + username);		
		// Counts the matching rows whose status has the bit with value 8 set.
		String queryStr = "select count(*) from userItem where username=? and password = ? and status&8!=0";
		int matchingCount = PreparedStatements.getInt(queryStr,username,password,0);
		System.out.println("Got count of "+matchingCount);		
		// Management is allowed only when exactly one row matches; zero or several matches set it
		// to false.
		MessageManager.setIsMessageManagementAllowed(request, (matchingCount==1));
		// The redirect happens whether or not the check succeeded.
		response.sendRedirect("/MessageSets.jsp");
	}
}
