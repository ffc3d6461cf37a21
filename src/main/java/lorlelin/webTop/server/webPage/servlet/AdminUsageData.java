/*
 * Returns the hourly traffic history of one connection server to admin users as plain
 * comma-separated lines. After the session and admin-bit checks, a single grouped query works per
 * date and hour, ordered by timestamp. It sums the bytes received and sent and averages the can
 * and connection counts. Each result row is printed straight to the response output stream, which
 * is closed at the end whether or not the query failed.
 */
package lorlelin.webTop.server.webPage.servlet;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.webTop.server.webPage.MenuMaker;
import lorlelin.webTop.server.webPage.SessionManager;

public class AdminUsageData extends HttpServlet
{
	/**
	 * servlet init is called after the servlet is instantiated
	 */
	public void init(ServletConfig config) throws ServletException
  	{
  		super.init(config);
	}//end public void init(ServletConfig config) throws ServletException

	/**
	 * Called when the servlet is taken out of service; there is nothing to release.
	 */
	public void destroy(){}


	/**
	 * Writes hourly usage counters of a connection server as comma separated lines.
	 * Only users with admin status get any output.
	 */	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		//***Security*** - Get the sessionID and make sure the session is valid
		SessionManager sessionManager = new SessionManager(request);
		if(sessionManager.doFailedLoginForwarding(request,response))return;

		//Check the status and make sure they have access to these pages
		int status = sessionManager.getUserItemStatus();
		// STATUS_ADMIN is tested as a bit in the status value. When that bit is clear the method
		// returns with an empty response and no redirect.
		if((status & MenuMaker.STATUS_ADMIN) == 0) return;
		
		// A request without serverID reports on server 100.
		int serverID = lorlelin.servlet.util.RequestParams.getParameterInt("serverID",100,request);
		
		//Set the parameters for the response object
		response.setContentType("text/html"); //MIME Type
		lorlelin.servlet.util.RequestParams.setNoCaching(response);
		
		OutputStream os = response.getOutputStream();
		// ps itself is never closed or flushed; its prints go straight through to os, and closing
		// os at the end finishes the response.
		PrintStream ps = new PrintStream(os);

		PreparedStatement pstmt = null;
		ResultSet rset = null;
		Connection con = null;
		
		//Get the hourly traffic totals for the given connection server
		String queryString = "select DATE_FORMAT(timestamp, '%m/%e/%y') Date, DATE_FORMAT(timestamp, '%H') Hour, "+
							 "SUM(total_bytes_received) ByteCountReceived , "+
							 "SUM(total_bytes_sent) ByteCountSent, "+
							 "AVG(can_count), "+
							 "AVG(connection_count) "+
							 "from pm_connectionservercounters where "+
							 "connectionserverid = " +  serverID + 
							 " group by DATE_FORMAT(timestamp, '%m/%e/%y %H') order by timestamp";
		
		try
		{	
			con = ConnectionPools.getConnection();
			pstmt = con.prepareStatement(queryString);
			rset = pstmt.executeQuery();
			String dateString,hourString;
			int bytesReceived,bytesSent,cans,connections;
			
			while(rset.next())
			{
				 // Columns are read by position, so they must stay in the order of the select
				 // list.
				 dateString= rset.getString(1);
				 hourString= rset.getString(2);
				 bytesReceived = rset.getInt(3);
				 bytesSent = rset.getInt(4);
				 cans = rset.getInt(5);
				 connections = rset.getInt(6);

				 // Each row becomes one CRLF-ended line: date, hour, bytes received, bytes sent,
				 // average can count, average connection count.
				 ps.print(dateString + ", " + hourString + ", "+
						  bytesReceived + ", " + 
						  bytesSent + ", " + cans + ", "+
						  connections + "\r\n");
			}//end while(rset.next())

			//Close the resultset 
			rset.close();
			// Each object is set to null right after it is closed, so if a later close throws, the
			// catch block is not handed an object that was already closed.
			rset = null;
			//Close the prepared statement
			pstmt.close();
			pstmt = null;
			//Close the connection
			ConnectionPools.closeConnection( con );
			con = null;

		}//end try
		catch  ( SQLException  e )  
		{
			//If an exception occurs close any open objects and catch any additional exceptions.
			ConnectionPools.closeAndCatch(rset,pstmt,con);
		}//end catch (SQLException e)
		
		// This line is also reached after a caught SQLException. The error is not reported, and
		// the client just gets whatever lines were printed before it.
		os.close();
		
	}//end doGet()
	
	/**
	 * The doPost always calls doGet. 
	 */	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doGet(request,response);   		
	}//end doPost()

}//end public class AdminUsageData extends HttpServlet
