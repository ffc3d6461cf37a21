/*
 * Its process body is empty, so once GenericServlet's access checks pass, this class writes
 * nothing to the response.
 */
package lorlelin.marketingSystem.servlets;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserFinderServlet extends GenericServlet{

	
	 public void process ( HttpServletRequest request, HttpServletResponse response ) throws ServletException,
     IOException
	 
	 {}
}
