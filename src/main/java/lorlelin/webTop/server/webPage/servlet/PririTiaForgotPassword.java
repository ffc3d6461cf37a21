/*
 * Handles a forgotten-password request. It resolves a user item from the username or email, sends
 * a password message through MessageManager when allowed, and redirects to one of three JSP pages
 * with either found=1 or a bit-flag errors value. Lookup tries the username first and falls back
 * to email; when several accounts share an address, a single verified match is used. Accounts with
 * a hashed password get a random temporary code stored with its send time, which
 * getTempPasswordError later checks against a one-hour limit.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.db.util.PreparedStatements;
import lorlelin.servlet.util.HtmlTemplate;
import lorlelin.servlet.util.RequestParams;
import lorlelin.util.b.IntVector;
import lorlelin.util.StringFunctions;
import lorlelin.webTop.server.UserItemQueries;
import lorlelin.webTop.server.DatabaseAction;
import lorlelin.webTop.server.UserRequests;
import lorlelin.webTop.server.message.MessageManager;
import lorlelin.webTop.server.webPage.WebPageConstants;

public class PririTiaForgotPassword extends HttpServlet {
	/**
	 * These bit flags are summed into the redirect's errors parameter; for example, an empty
	 * username and email gives 2, plus 4 for not found, so errors=6.
	 */
	public static final int USERNAME_OR_EMAIL_REQUIRED = 2;
	public static final int NOT_FOUND = 4;
	public static final int DUPLICATE_EMAILS = 8;
	public static final int MAX_ATTEMPTS_REACHED = 16;

	public static final String TEMP_PASSSWORD = "p1";
	public static final String HASHED_USERITEM_ID = "p2";
	public static final String USERNAME = "p3";	
	
	/**
	 * One hour in milliseconds: 60*60*1000 = 3,600,000.
	 */
	public static final long TEMP_PSW_VALID_AGE = 60 * 60 * 1000; // 1 hour
	
	/**
	 * These are the results of getTempPasswordError, tested in this order: DB failure 4, missing
	 * code or send time 3, mismatch 1, too old 2, otherwise 0.
	 */
	public static final int VALID_TEMP_PASSWORD = 0;
	public static final int TEMP_PASSWORD_NOT_MATCHED = 1;
	public static final int TEMP_PASSWORD_EXPIRED = 2;
	public static final int TEMP_PASSWORD_INVALID = 3;
	public static final int DB_EXCEPTION_TMP_PASSWORD = 4;
	public static final int DB_EXCEPTION_RESET_PASSWORD = 5;
	
	public static final int PASSWORD_UPDATE_SUCCESSFUL = 0;
	
	
	private static Log log = LogFactory.getLog(PririTiaForgotPassword.class);
	
	/**
	 * Built lazily by getEmailHtmlMaker under the class lock.
	 */
	private static HtmlTemplate emailHtmlMaker = null;
	
	public void doPost(HttpServletRequest request, 
					   HttpServletResponse response) 
			throws ServletException, IOException
	{
		doGet(request, response);
	}

	public void doGet(HttpServletRequest request,
	 				  HttpServletResponse response)
			throws ServletException, IOException
	{
		String username = RequestParams.getParameterString("username", "", request);
		String email = RequestParams.getParameterString("email", "", request);
		String pririTiaWeb = RequestParams.getParameterString("pririTiaWeb", "", request);
		String myAccount = RequestParams.getParameterString("myAccount", "", request);
		// This is the default target page. pririTiaWeb=Y and then myAccount=Y override it, so
		// myAccount wins when both are Y.
		String forgotPasswordUrl = "/get/forgotPassword.jsp";
		if (pririTiaWeb.equals("Y"))
		{
			forgotPasswordUrl = "/support/pririTiaWeb/MWForgotPassword.jsp";
		}
		if (myAccount.equals("Y"))
		{
			forgotPasswordUrl = "/support/forgotPassword.jsp";
		}
		
		System.out.println("***Enter PririTiaForgotPassword.java***username: " + username + " email: " + email);
		// -1 means no account has been resolved, and any ID at or below 0 counts as not found.
		int userItemID = -1;
		boolean maxAttemptsReached = false;
		int errors = 0;
		
		// check for null username and email
		if (StringFunctions.isEmpty(username) && StringFunctions.isEmpty(email))
			errors += USERNAME_OR_EMAIL_REQUIRED;
		
		// check based on username first then emails as backup
		if (username.trim().length() > 0)
		{ 
			// If the username matches nothing, a supplied email is tried instead.
			userItemID = getUserItemIDFromUsername(username);
			if (userItemID <= 0 && !StringFunctions.isEmpty(email))
				userItemID = getUserItemIDFromEmail(email);
		}
		else if (email.trim().length() > 0)
		{
			// count accounts using the same email
			int counts = UserItemQueries.getNumAccountsUsingSameEmail(email);
			int verifiedCounts = UserItemQueries.getNumAccountsUsingSameVerifiedEmail(email);
			
			// Exactly one account has this email, so it is taken directly.
			if (counts > 0 && counts == 1)
			{
				userItemID = getUserItemIDFromEmail(email);
			}
			// several accounts share the email but only one of them is verified
			else if (counts > 1 && verifiedCounts == 1)
			{
				// Several accounts share the email but only one has it verified; for example,
				// counts=3 and verifiedCounts=1 picks that one.
				userItemID = getUserItemIDFromVerifiedEmail(email);
			}
			else if (counts > 1)
			{
				// With no unique match and no uniquely verified match, DUPLICATE_EMAILS is flagged
				// and NOT_FOUND is later suppressed, giving errors=8.
				errors += DUPLICATE_EMAILS;
			}
			
		}
			
		boolean isFound = (userItemID > 0);
		if (isFound)
		{
			// Demo accounts are never sent a password message.
			if (UserItemQueries.isDemoUser(userItemID))
				errors += DB_EXCEPTION_RESET_PASSWORD;
			else
			{
				// remember whether the account still has a plain-text password
	            if(DatabaseAction.hasPlainTextPassword(userItemID))
	            {
	            	// The session attribute paswordTest records, as "true" or "false", whether
	            	// this account stores a plain-text password.
	            	request.getSession().setAttribute("paswordTest", "true");
	            }
	            else
	            {
	            	request.getSession().setAttribute("paswordTest", "false");
	            }
	            
				
				// requests sent within the last 10 minutes
				int numRequests = UserRequests.getNumRequestsSentInPeriod("FORGOT_PASSWORD", userItemID, 10*60*1000);
				// allow at most 6 requests in that period
				if (numRequests < 6)
				{
					// Sending is allowed while fewer than 6 FORGOT_PASSWORD requests are recorded
					// in the last 600,000 ms. With 5 recorded another send goes out; with 6
					// recorded the attempt gets errors=16.
					boolean isSuccessfullySent = sendPassword(userItemID, username);
					if (isSuccessfullySent)
					{
						// Only successful sends are recorded, so failed sends do not count toward
						// the limit.
						UserRequests.updateUserRequest("FORGOT_PASSWORD", userItemID);
					}
				}
				else
				{
					maxAttemptsReached = true;
					errors += MAX_ATTEMPTS_REACHED;
				}
			}
		}
		else
			if ((errors & DUPLICATE_EMAILS) == 0)
				errors += NOT_FOUND;
				
		// A found account that was not stopped by the rate limit gets found=1; every other case
		// gets the accumulated errors value.
		if (isFound && !maxAttemptsReached)
			response.sendRedirect(forgotPasswordUrl + "?found=1");
		else
			response.sendRedirect(forgotPasswordUrl + "?errors="+ errors);
	}
	   
   
	public int getUserItemIDFromUsername(String username)
	{
		String sql = "select userItemID from userItem where username=?";
		// Only the parameter is upper-cased; unlike the email queries, the username column is
		// compared as stored.
		int userItemID = PreparedStatements.getInt(sql, username.toUpperCase(), 0);
		
		return userItemID;
	}
	
	/**
	 * Matches the email case-insensitively, skips rows whose username is INVITEE, and requires
	 * status bit 512 to be set.
	 */
	public int getUserItemIDFromVerifiedEmail(String email)
	{
		// status bit 512 marks a verified email
		String sql = "select userItemID from userItem where upper(email)=upper(?) "
			+ "and upper(username) != upper(?) "
			+ "and status & 512 != 0";
		
		String inviteeUsername = "INVITEE";
		
		int userItemID = PreparedStatements.getInt(sql, email, inviteeUsername, 0);
		
		return userItemID;
	}
	
	public int getUserItemIDFromEmail(String email)
	{
		String sql = "select userItemID from userItem where upper(email)=upper(?) "
			+ "and upper(username) != upper(?) ";
		
		String inviteeUsername = "INVITEE";
		
		int userItemID = PreparedStatements.getInt(sql, email, inviteeUsername, 0);
		
		return userItemID;
	}
	
	/**
	 * Sends only when the account has a password, a preferred name and an email; otherwise it
	 * returns false without sending.
	 */
	public boolean sendPassword(int userItemID, String username)
	{
		String password = UserItemQueries.getPassword(userItemID);
		String preferredName = UserItemQueries.getPreferredName(userItemID);
		String emailAddress = UserItemQueries.getEmail(userItemID);
		if (StringFunctions.isEmpty(username))
			username = UserItemQueries.getUsername(userItemID);
		if (password != null && preferredName != null && emailAddress != null)
		{
			return sendPassword(userItemID);
		}
		else
			return false;
	}
	

	/**
	 * Wraps the ID in an IntVector for MessageManager; any exception is printed, logged with its
	 * stack trace and reported as false.
	 */
	public static boolean sendPassword(int userItemID)
	{
		System.out.println("***PririTiaForgotPasswprd.java sendPassword***");
		IntVector userItemIDs = new IntVector();
		userItemIDs.add(userItemID);
		try
		{
			MessageManager.sendEventDrivenMessages(getPasswordEventType(userItemID), userItemIDs);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			StringWriter stringWriter = new StringWriter();
			PrintWriter  printWriter  = new PrintWriter(stringWriter);
			e.printStackTrace(printWriter);
			log.info("==== Oops, send Forgot Password email throws an Exception: " + stringWriter.toString());
			
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Plain-text accounts get event type 10; other accounts first get a new temporary code stored
	 * and then event type 11.
	 */
	private static int getPasswordEventType(int userItemID)
	{
		// plain text passwords 
		if (DatabaseAction.hasPlainTextPassword(userItemID))
			return 10;
		// hashed password: a temporary password is sent instead
		else 
		{
            // SecureRandom.nextInt(1000000) gives a value from 0 to 999999, written without
            // leading zeros; for example, 4521 becomes "4521".
            String tmpPsw = Integer.toString(new SecureRandom().nextInt(1000000));
             // update password into DB
            updateTempPassword(tmpPsw, userItemID,  System.currentTimeMillis());
            
            return 11;
		}
	}
	
	
	/**
	 * Synchronized so that concurrent callers create the template at most once.
	 */
	private static synchronized HtmlTemplate getEmailHtmlMaker()
	{
		if (emailHtmlMaker == null)
			emailHtmlMaker = new HtmlTemplate(WebPageConstants.getRootTemplateDirectory(WebPageConstants.LANGUAGE_ID_ENG_US) + "ForgotPasswordEmail.txt");
		return emailHtmlMaker;
	}
	
	/**
	 * Stores the code and its send time in milliseconds; getTempPasswordError later reads both
	 * back.
	 */
	public static void updateTempPassword(String tmpPsw, 
										  int userItemID,
										  long tampPswSentTime)
	{
		Connection con = null;
		String sql = "update useritem set TEMPPSWDCODE = ?, " +
							 "FORGOTPSWDSENTDATE = ? " +
					 "where useritemid = ?";
		
		PreparedStatement ps = null;
		
		try
		{
			con = ConnectionPools.getConnection();
			ps = con.prepareStatement(sql);
			ps.setString(1, tmpPsw);
			ps.setLong(2, tampPswSentTime);
			ps.setInt(3, userItemID);
			
			System.out.println("PririTiaForgotPassword.updateTempPassword sql: " + sql);
			
			ps.execute();
			// The update is committed explicitly before the statement and connection are closed.
			con.commit();
			ConnectionPools.closeAndCatch(ps, con);
		}
		catch(Throwable t)
		{
			System.out.println("PririTiaForgotPassword.updateTempPassword update temp password query threw an exception");
			t.printStackTrace();
			// On failure only the connection is closed and the error printed; no failure is passed
			// back to the caller.
			ConnectionPools.closeConnectionAndCatchExceptions(con);
		}
	}
	
	
	public static int getTempPasswordError(String tmpPsw, 
								 int userItemID)
	{
		String tmpPswFromDb = null;
		long forgotPswSentTime = 0;
		
		Connection con = null;
		String sql = "select TEMPPSWDCODE, FORGOTPSWDSENTDATE " +
					 "from useritem " +
					 "where useritemid = ?";
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			con = ConnectionPools.getConnection();
			ps = con.prepareStatement(sql);
			ps.setInt(1, userItemID);
			rs = ps.executeQuery();
			
			if (rs != null && rs.next())
			{
				tmpPswFromDb = rs.getString(1);
				// getLong returns 0 for a NULL send time, which the check below treats as no code
				// pending.
				forgotPswSentTime = rs.getLong(2);
			}
			
			ConnectionPools.closeAndCatch(ps, con);
		}
		catch(Throwable t)
		{
			ConnectionPools.closeConnectionAndCatchExceptions(con);
			return DB_EXCEPTION_TMP_PASSWORD;
		}
		
		// A missing code or a zero send time means no temporary password is pending.
		if (StringFunctions.isEmpty(tmpPswFromDb) || forgotPswSentTime == 0)
			return TEMP_PASSWORD_INVALID;
		
		if (!StringFunctions.isEmpty(tmpPswFromDb) && !tmpPswFromDb.equals(tmpPsw))
			return TEMP_PASSWORD_NOT_MATCHED;
		
		// For example, a code sent at T and checked at T+3,600,001 ms is expired, while a check at
		// exactly T+3,600,000 is still valid.
		long tmpPswAge = System.currentTimeMillis() - forgotPswSentTime;
		if (tmpPswAge > TEMP_PSW_VALID_AGE) 
			return TEMP_PASSWORD_EXPIRED;
        
        return VALID_TEMP_PASSWORD;
	}
	
	/**
	 * Runs sendPassword for a fixed user item ID and prints the result.
	 */
	public static void main(String[] args)
	{
		int userItemID = 1456;
		boolean success = sendPassword(userItemID);
		System.out.println("Success: " + success);
	}
}
