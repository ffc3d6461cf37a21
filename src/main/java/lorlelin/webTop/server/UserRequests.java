/*
 * Records user actions as rows in the userrequest table and answers timing questions about them.
 * updateUserRequest inserts one row per action, keyed by a request-type string and a user item ID;
 * getTimeSinceLastRequestSent and getNumRequestsSentInPeriod read rows back by the same pair.
 * Times travel as "yyyy-MM-dd HH:mm:ss" text in PST, both for the cutoff written in
 * getNumRequestsSentInPeriod and when parsed back by getTimeInMilliSeconds, so the two sides must
 * keep the same zone and layout. Every method takes and returns its own pooled connection and
 * prints failures instead of throwing them.
 */
package lorlelin.webTop.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lorlelin.db.SimpleDateFunctions;
import lorlelin.db.connection.ConnectionPools;
import lorlelin.util.StringFunctions;

public class UserRequests
{
	public static final int MAX_ATTEMPTS=6;
	/**
	 * Ten minutes in milliseconds (10*60*1000 = 600000), the same unit getNumRequestsSentInPeriod
	 * takes for its period argument.
	 */
	public static final long WITHIN_PERIOD=10*60*1000;

	/**
	 * Each value is stored verbatim in the requesttype column and matched verbatim when read, so
	 * changing a value's text leaves rows already written under the old text unmatched.
	 */
	public static final String EMAIL_VERIFICATION="EMAIL_VERIFICATION";
	public static final String FORGOT_PASSWORD="FORGOT_PASSWORD";
	public static final String CHANGE_EMAIL="CHANGE_EMAIL";
	public static final String PRIRITIA_LOGIN="PRIRITIA_LOGIN";
	public static final String PRIRITIA_WEB_LOGIN="PRIRITIA_WEB_LOGIN";
	public static final String PRIRITIA_WEB_LOGOUT="PRIRITIA_WEB_LOGOUT";
	public static final String PRIRITIA_LOGIN_BLOCKED="PRIRITIA_LOGIN_BLOCKED";
	public static final String PRIRITIA_AUTH_BY_SERVLET="PRIRITIA_AUTH_BY_SERVLET";
	public static final String VISIT_MY_ACCOUNT="VISIT_MY_ACCOUNT";
	
	public static final String NEW_ACCOUNT_VISIT_MY_ACCOUNT="NEW_ACCOUNT_VISIT_MY_ACCOUNT";
	public static final String SUBMIT_TRY_MARKETING="SUBMIT_TRY_MARKETING";

	public static final String SIGNUP_FROM_WEB_SITE="SIGNUP_FROM_WEB_SITE";
	public static final String DOWNLOAD_INITIATED="DOWNLOAD_INITIATED";
	public static final String DOWNLOAD_INITIATED_SMC="DOWNLOAD_INITIATED_SMC";
	public static final String DOWNLOAD_INITIATED_APW="DOWNLOAD_INITIATED_APW";
	
	public static final String DOWNLOAD_INITIATED_AG="DOWNLOAD_INITIATED_AG";
	public static final String DOWNLOAD_INITIATED_AHCC="DOWNLOAD_INITIATED_AHCC";
	public static final String DOWNLOAD_INITIATED_AHCR="DOWNLOAD_INITIATED_AHCR";
	
	public static final String DOWNLOAD_INITIATED_AWDNAS="DOWNLOAD_INITIATED_AWDNAS";
	public static final String DOWNLOAD_INITIATED_AWDMBOFFICE="DOWNLOAD_INITIATED_AWDMBOFFICE";
	public static final String DOWNLOAD_COMPLETED="DOWNLOAD_COMPLETED";
	public static final String DOWNLOAD_COMPLETED_SMC="DOWNLOAD_COMPLETED_SMC";
	
	public static final String DOWNLOAD_COMPLETED_APW="DOWNLOAD_COMPLETED_APW";
	
	public static final String DOWNLOAD_COMPLETED_AG="DOWNLOAD_COMPLETED_AG";
	public static final String DOWNLOAD_COMPLETED_AHCC="DOWNLOAD_COMPLETED_AHCC";
	public static final String DOWNLOAD_COMPLETED_AHCR="DOWNLOAD_COMPLETED_AHCR";
	
	public static final String DOWNLOAD_COMPLETED_AWDNAS="DOWNLOAD_COMPLETED_AWDNAS";
	public static final String DOWNLOAD_COMPLETED_AWDMBOFFICE="DOWNLOAD_COMPLETED_AWDMBOFFICE";
	public static final String VIEW_TUTORIAL_1="VIEW_TUTORIAL_1";
	public static final String VIEW_TUTORIAL_1c="VIEW_TUTORIAL_1c";
	public static final String VIEW_TUTORIAL_2="VIEW_TUTORIAL_2";
	public static final String VIEW_TUTORIAL_2c="VIEW_TUTORIAL_2c";
	public static final String VIEW_TUTORIAL_3="VIEW_TUTORIAL_3";
	public static final String VIEW_TUTORIAL_3c="VIEW_TUTORIAL_3c";
	public static final String VIEW_TUTORIAL_4="VIEW_TUTORIAL_4";
	public static final String VIEW_TUTORIAL_4c="VIEW_TUTORIAL_4c";
	public static final String VIEW_TUTORIAL_5="VIEW_TUTORIAL_5";
	public static final String VIEW_TUTORIAL_5c="VIEW_TUTORIAL_5c";
	public static final String VIEW_TUTORIAL_6="VIEW_TUTORIAL_6";
	public static final String VIEW_TUTORIAL_6c="VIEW_TUTORIAL_6c";
	public static final String VIEW_TUTORIAL_7="VIEW_TUTORIAL_7";
	public static final String VIEW_TUTORIAL_7c="VIEW_TUTORIAL_7c";
	public static final String VIEW_TUTORIAL_8="VIEW_TUTORIAL_8";
	public static final String VIEW_TUTORIAL_8c="VIEW_TUTORIAL_8c";
	public static final String VIEW_TUTORIAL_9="VIEW_TUTORIAL_9";
	public static final String VIEW_TUTORIAL_9c="VIEW_TUTORIAL_9c";
	public static final String VIEW_TUTORIAL_10="VIEW_TUTORIAL_10";
	public static final String VIEW_TUTORIAL_10c="VIEW_TUTORIAL_10c";
	public static final String VIEW_TUTORIAL_11="VIEW_TUTORIAL_11";
	public static final String VIEW_TUTORIAL_11c="VIEW_TUTORIAL_11c";
		
 
	/**
	 * Inserts one row for this action; the id and timestamp columns are sent as null, so their
	 * values come from the database, and the other methods rely on that stored timestamp. Failures
	 * are printed, not rethrown, so a caller cannot tell whether the row was saved.
	 */
	public static void updateUserRequest(String requestType, int useritemID) {
		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = ConnectionPools.getConnection();
			String sql = 
				"insert into userrequest(requestid,requesttype,useritemid,timestamp) " +
				"values(null, ?,?,null)";
			ps = con.prepareStatement(sql);
			ps.setString(1, requestType);
			ps.setInt(2, useritemID);
			
			ps.execute();
			
			// Commits explicitly so the insert is not left open when the connection is handed
			// back.
			con.commit();
			
			ps.close();

			ConnectionPools.closeConnection (con);
		}
		catch (Throwable t) {
			ConnectionPools.closeAndCatch (ps, con);
			t.printStackTrace();
		}
	}//end updateUserRequest()
	
	
	/**
	 * Returns milliseconds since the newest matching row: rows are sorted newest first and only
	 * the first is read, so a stored time parsing to T with the clock at T+90000 gives 90000. No
	 * row or any failure returns 0, the same value as a request made this instant.
	 */
	public static long getTimeSinceLastRequestSent (String requestType, int useritemID) {
		long timeSpan = 0;
		Connection con=null;
		PreparedStatement ps=null;

		try {
			con = ConnectionPools.getConnection();
			String sql = "select timestamp from userrequest where requesttype=? and useritemid=? order by timestamp desc";
			ps = con.prepareStatement (sql);
			ps.setString(1, requestType);
			ps.setInt(2, useritemID);
			ResultSet rs = ps.executeQuery();

			if (rs!=null && rs.next()) {				
				timeSpan = System.currentTimeMillis() - getTimeInMilliSeconds(rs.getString(1));				
			}
			
			ps.close ();
			ConnectionPools.closeConnection(con);
		}
		catch (Throwable t) {
			ConnectionPools.closeAndCatch(ps, con);
			t.printStackTrace();
		}
		return timeSpan;
	}//end getTimeSinceLastRequestSent()
	
	
	/*
	 * Given a period of time, find num of requests of the given type in that period
	 * time is in milli seconds 
	 */
	public static int getNumRequestsSentInPeriod(String requestType, int useritemID, long period) {
		// Cutoff is now minus period as PST text in the column's own layout; with period 600000
		// and the clock at 12:30:00 PST the cutoff reads 12:20:00, and only rows strictly later
		// are counted.
		String time = SimpleDateFunctions.getFormattedDate("yyyy-MM-dd HH:mm:ss", "PST", System.currentTimeMillis() - period);
		
		int count = 0;
		Connection con=null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		try{
			con=ConnectionPools.getConnection();
			String sql = "select count(*) from userrequest where requesttype=? and useritemid=? and timestamp > ?";
			ps=con.prepareStatement(sql);
			ps.setString(1,requestType);
			ps.setInt(2, useritemID);
			ps.setString(3,time);
			
			System.out.println("***query: " + ps.toString());
			rs=ps.executeQuery();
			if(rs!=null && rs.next()) {
				count=rs.getInt(1);
			}
			rs.close();
			ps.close();
			ConnectionPools.closeConnection(con);
		}//end try 
		catch (SQLException se) {
			// Only SQLException is handled here; other exceptions reach the caller. After a SQL
			// error the count stays 0.
			ConnectionPools.closeAndCatch(rs, ps, con);
			se.printStackTrace();
		}
		return count;
	}//end getNumRequestsSentInPeriod()
	
	
	/*
	 * Takes a time value in  the following string format and converts the *
	 * same to time in milliseconds. *
	 * Format: YYYY-MM-DD HH:MM:SS *
	 * The format for the date-time is returned by the database. *
	 */
	public static long getTimeInMilliSeconds(String date) {
		long retVal = 0; //return value
		
		// Null or empty input, as judged by StringFunctions.isEmpty, yields 0 instead of a parse
		// error.
		if( !StringFunctions.isEmpty(date) ) {
			//parse the date string
			int month = Integer.parseInt( date.substring (5, 7) ) - 1; //months are from 0-11
			int day   = Integer.parseInt( date.substring (8, 10) );
			int year  = Integer.parseInt( date.substring (0, 4) );
			int hour  = Integer.parseInt( date.substring (11, 13) );
			int minute= Integer.parseInt( date.substring (14, 16) );
			// Seconds run from index 17 to the end, so the text must stop right after the two
			// second digits; a trailing fraction such as ".0" makes parseInt throw
			// NumberFormatException.
			int sec  = Integer.parseInt ( date.substring (17) );
			
			// Fields are read as PST, matching the cutoff format above, so the difference taken
			// against System.currentTimeMillis is right only if stored times are PST.
			retVal = SimpleDateFunctions.getTimeInMilliSeconds("PST", year, month, day, hour, minute, sec);
		}
		
		return retVal;
	}//end getTimeInMilliSeconds()

	
}//end class UserRequests
