/*
 * Logs the session in as the user named by an encrypted ID in the encuid parameter, then sends the
 * browser to the MIAAT tools. The parameter is a hex string that is turned into bytes and
 * DES-decrypted to an int user ID, which is looked up with a pooled connection. A known ID leads
 * to a session login with that user's stored name and password, while an unknown ID redirects to
 * the main site URL instead. Without the parameter, or after an SQL error, no login happens and
 * the request still ends at /miaat/miaat.do.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.summit.util.ServerConfig;
import lorlelin.util.PropertyFile;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.webPage.SessionManager;

public class Admin extends HttpServlet
{
	public static String TITLE_STRING = "PririTia Internal Administration and Analysis Tools (MIAAT)";
	
	/**
	 * servlet init is called after the servlet is instantiated
	 */
	public void init(ServletConfig config) throws ServletException
  	{
  		super.init(config);
	}	

	/**
	 * Called when the servlet is taken out of service; there is nothing to release.
	 */
	public void destroy()
   	{
	}//end public void destroy()


	/**
	 * Logs in the user given by the encrypted "encuid" parameter, if any, and
	 * redirects to the MIAAT tools.
	 */	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		System.out.println("***Enter Admin.java doGet()***");
		
		SessionManager mgr = new SessionManager(request);
  		
    	String encryptedUid = lorlelin.servlet.util.RequestParams.getParameterString("encuid","",request);
		System.out.println("***encryptedUid: " + encryptedUid);
         
		int	useritemID = -1;         
		if(!StringFunctions.isEmpty(encryptedUid))          
		{
			
			// The hex text becomes bytes first, and those bytes are decrypted to the int ID used
			// by every lookup below.
			useritemID = PropertyFile.desDecryptInt(PropertyFile.getDataFromHexString(encryptedUid));
			System.out.println("***useritemID: " + useritemID);
			
			//Get a connection from the connection pool
			Connection con = null;
			boolean userExists;
			String username;
			String password;
			
			try{
				con = ConnectionPools.getConnection();
				userExists = lorlelin.webTop.server.UserItemQueries.doesUserExist(useritemID,con);
				if(userExists)
				{
					System.out.println("***User exists***" + "useritemID: " + useritemID);
					// Only the existence check takes the pooled connection; the password and name
					// lookups are given just the ID.
					password = lorlelin.webTop.server.UserItemQueries.getPassword(useritemID);
					username = lorlelin.webTop.server.UserItemQueries.getUsername(useritemID);
					
					//Log in as the decrypted user
					mgr.login( username, password );
				}else{
					//Unknown user, e.g. a tampered URL: send back to the main site
					response.sendRedirect( ServerConfig.getPririTiaURL() );
					// This branch returns early, so it must close the connection itself; the close
					// after the if/else is never reached here.
					ConnectionPools.closeConnection(con);
					return;
				}
				ConnectionPools.closeConnection(con);
			}
			catch ( SQLException  se )
	        {				
	       		se.printStackTrace();
	       		// The error is only printed. Flow then falls through to the MIAAT redirect with
	       		// the session not logged in.
	       		ConnectionPools.closeConnectionAndCatchExceptions( con );
	        }
		}

		response.sendRedirect( "/miaat/miaat.do" );
		
	}//end doGet()
	
	/**
	 * The doPost always calls doGet. 
	 */	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doGet(request,response);   		
	}//end doPost()

}//end public class Admin extends HttpServlet
