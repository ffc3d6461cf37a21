/*
 * Lets a permitted user run MessageManager.doGrantsTermination from a request. Any exception it
 * throws is printed, and the user is redirected to the set list whether or not it succeeded.
 */
package lorlelin.webTop.server.message;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DoGrantTermination extends HttpServlet {             

  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	if (!MessageManager.getIsMessageManagementAllowed(request)) {
		response.sendRedirect("/MessageSets.jsp");
		return;
	}
	System.out.println("***DoGrantTermination.doPost()***");
	try {
		MessageManager.doGrantsTermination();		
	}
	catch (Exception e) {
		e.printStackTrace();
  	}	
	response.sendRedirect("/MessageSets.jsp");    
  }             
}
