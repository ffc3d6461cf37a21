/*
 * A servlet that chooses the installer URL for the requesting user, logs that a download started,
 * and then redirects the browser to that URL. The alliance ID comes from the session, falling back
 * to the "aid" parameter with a default of A1. The status comes from the request parameter or else
 * from the session's user item status. Database failures during logging are caught, so the
 * redirect is always attempted.
 */
package lorlelin.webTop.server.backend;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.util.StringFunctions;

public class DownloadChooser extends HttpServlet
	{
	public static final String ALLIANCE_ID = "aid";
	public static final int DOWNLOAD_ADMIN_UID = 72787;//UserItemID logged for downloads by users who are not logged in
	//---------------------------------------------------------------------------------------
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException,IOException
    	{
    	// 64bitenable flag selects the 64bit build
    	boolean sixtyFourBitFlag = false;
    	String sixtyFourBitFlagStr = request.getParameter("64bitenable");
    	// Only the exact string "true" turns on the 64-bit build; any other value, or no value,
    	// leaves it off.
    	if ((sixtyFourBitFlagStr != null) && (sixtyFourBitFlagStr.equals( "true" ))) {
    		sixtyFourBitFlag = true;
    	}
    	
    	String status = request.getParameter("status");
    	lorlelin.webTop.server.webPage.SessionManager mgr = new lorlelin.webTop.server.webPage.SessionManager(request);
    	// The status is later passed to Integer.parseInt, so a non-numeric parameter throws before
    	// any log row is written.
    	if(status == null || status.length() == 0)
    		status = Integer.toString(mgr.getUserItemStatus());
    	
		String allianceID = mgr.getSessionString("AllianceID", "");
		if(StringFunctions.isEmpty(allianceID))
			allianceID = lorlelin.servlet.util.RequestParams.getParameterString(ALLIANCE_ID, "A1", request);

		String url = DownloadCounter.getInstallerUrl( allianceID, Integer.parseInt( status ), sixtyFourBitFlag );
		int userItemID = DOWNLOAD_ADMIN_UID;
		if(mgr.getIsLoggedIn())
			userItemID = mgr.getUserItemID();
		
		// This yields the alliance's entry in PUBLIC_DOWNLOAD_TYPES, or DOWNLOAD_INITIATED when
		// the alliance has no entry.
		String downloadType = DownloadCounter.getDownloaInitiatedType(allianceID);
		
		Connection con = null;
		try 
			{
			con = lorlelin.db.connection.ConnectionPools.getConnection();
			lorlelin.webTop.server.DatabaseAction.insertUserDownloadLog(userItemID, con, downloadType);			
			con.commit();
			lorlelin.db.connection.ConnectionPools.closeConnection(con);
			} 
		catch (Throwable t) 
			{
			// Any Throwable from logging is caught here so that the redirect below still runs.
			t.printStackTrace();
			lorlelin.db.connection.ConnectionPools.closeConnectionAndCatchExceptions(con);
			}

	    response.sendRedirect(url);
	    }	
	//-------------------------------------------------------------------------------------
	}
