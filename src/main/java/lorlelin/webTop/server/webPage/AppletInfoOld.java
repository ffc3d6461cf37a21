/*
 * Resolves a user's offline webtop connection and its details, creating a new connection record
 * when none exists. The constructors turn a logged-in session or a username/password pair into a
 * userItemID and pass it to initialize. initialize first looks for a connection whose username is
 * the prefix followed by the userItemID and whose isOnline is 0. If none is found, it reads the
 * highest connection index for that username, creates a connection one index higher, and reads the
 * joined row again by the new connectionID. The first row of whichever query ran last fills the
 * fields that the getters expose.
 */
package lorlelin.webTop.server.webPage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.util.encryption.PasswordHashing;

public class AppletInfoOld
{
    private static Log log = LogFactory.getLog(AppletInfoOld.class);
	private int userItemID = -1;
	private String connectionServerName = null;
	private int csPort = -1;
	/**
	 * These connection fields are filled from the joined connection row, and each stays -1 if no
	 * row is read.
	 */
	private int canID = -1;
	private int canUserTypeID = -1;
	private int connectionID = -1;
	private int keyID = -1;
	private int authCode = -1;
	private int generation = -1;
	private String allianceID = null;
	private String hash = null;
	public static final String USER_CONENCTION_PREFIX = "WebtopUser";

	//
	// Construction methods
	//
	public AppletInfoOld(SessionManager session_)
	{
		if (session_.getIsLoggedIn() == false) throw new Error("Not logged In");

		int userItemID = session_.getUserItemID();
		initialize(userItemID);
	}

	/**
	 * Neither the username nor the password is stored; they serve only to find the userItemID.
	 */
	public AppletInfoOld(String username, String password)
	{
		int userItemID = lorlelin.webTop.server.UserItemQueries.getUserItemID(username, password);
		initialize(userItemID);
	}

	/**
	 *<p>loads the connection info of the user with the given userItemID<br>
	 * it needs a userItemID in order to search for a connectionID
	 */
	private void initialize(int userItemID)
	{
		log.info("***AppletInfo.initialize() userItemID: "+userItemID);
		this.userItemID = userItemID;

		if (userItemID == -1) return;

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;

		// Used both to match an existing connection and as the username of a created one, for
		// example WebtopUser42 for userItemID 42.
		String userConnectionUsername = USER_CONENCTION_PREFIX+userItemID;

		String sql = "select ui.csName, ui.port, ui.canID, c.canUserTypeID, c.connectionID, ui.keyID, c.authCode, uri.allianceID, uri.generation, ui.password from userItem ui, userreferralinfo uri, `connection` c "+
		 	 		 "where ui.UserItemID = ? and ui.userItemID=uri.userItemID and ui.canID = c.canID and c.username = ? and c.isOnline = 0";

		try
		{
			con = ConnectionPools.getConnection();

			ps = con.prepareStatement(sql);
			ps.setInt(1, userItemID);
			ps.setString(2, userConnectionUsername);

			log.info("***AppletInfo.initialize() sql: "+ps.toString());
			
			rset = ps.executeQuery();

			// No offline connection with this username was found, so a new one is created below.
			if(rset == null || rset.next() == false)
			{
				/**
				 * no offline webtop connection was found, so a new connection entry
				 * is created for the given user
				 */

				String indexSQL = "select max(connectionindex), c.canid, c.canusertypeid from userItem ui, userreferralinfo uri, `connection` c where ui.UserItemID = ? and ui.userItemID=uri.userItemID and ui.canID = c.canID and c.username = ? group by c.username";

				// This query has no isOnline filter, so max(connectionindex) covers all of the
				// user's connections, online or not; it also supplies canID and canUserTypeID for
				// the new record.
				ps = con.prepareStatement(indexSQL);
				ps.setInt(1, userItemID);
				ps.setString(2, userConnectionUsername);

				// Stays 0 when the user has no connection rows, so the created connection gets
				// index 1; if the highest existing index is 3, the new one gets 4.
				int connectionIndex = 0;

				rset = ps.executeQuery();

				if(rset != null && rset.next())
				{
					connectionIndex = rset.getInt(1);
					canID = rset.getInt(2);
					canUserTypeID = rset.getInt(3);
				}

				// 10*(60*1000) = 600000 ms, subtracted from the current time to give the start
				// time passed to the create call.
				int startEarlyOffset = 10*(60*1000);

				// creates a webtop user connection that starts ten minutes in the past
				connectionID = lorlelin.appLogic.server.Connections.createWebTopUserConnection(canID, canUserTypeID, (System.currentTimeMillis()-startEarlyOffset), WebPageConstants.defaultDuration, userConnectionUsername, ++connectionIndex, 0);

				// gets the new connection from the DB
				sql = "select ui.csName, ui.port, ui.canID, c.canUserTypeID, c.connectionID, ui.keyID, c.authCode, uri.allianceID, uri.generation, ui.password from userItem ui, userreferralinfo uri, `connection` c "+
			          "where c.connectionID = ? and ui.userItemID=uri.userItemID and ui.canID = c.canID";
				// Looks up by connectionID alone, so the username and isOnline filters of the
				// first query do not apply here.
				ps = con.prepareStatement(sql);
				ps.setInt(1, connectionID);

				rset = ps.executeQuery();
			}

			// Reads the first row of the current result set, which is either the original match or
			// the newly created connection.
			if(rset != null  && rset.first() != false)
			{
				connectionServerName = rset.getString(1);
				csPort = rset.getInt(2);
				canID = rset.getInt(3);
				canUserTypeID = rset.getInt(4);
				connectionID = rset.getInt(5);
				keyID = rset.getInt(6);
				authCode = rset.getInt(7);
				allianceID = rset.getString(8);
				generation = rset.getInt(9);
				// Only the hash derived from the password column and the userItemID is kept; the
				// plain password is not stored.
				hash = PasswordHashing.hash(rset.getString(10), userItemID);
			}

			ConnectionPools.closeAndCatch(rset, ps, con);
		}
		catch(Throwable e)
		{
			// Errors are printed and swallowed, so fields assigned before the failure keep their
			// values and the others stay -1 or null.
			e.printStackTrace();

			try
			{
				if(rset != null)
					rset.close();

				if(ps != null)
					ps.close();
			}
			catch(Exception e1){}

			ConnectionPools.closeConnectionAndCatchExceptions(con);
		}
	}

	/**
	 * prints the information found by initialize() to the screen
	 */
	public void showReport()
	{
		// Prints the connection fields only; the alliance ID, generation and hash are left out.
		System.out.println("Applet Info");
		System.out.println("  ConnServer  : "+connectionServerName);
		System.out.println("  CS Port     : "+csPort);
		System.out.println("  Can ID      : "+canID);
		System.out.println("  CanUserType : "+canUserTypeID);
		System.out.println("  Conn ID     : "+connectionID);
		System.out.println("  Key ID      : "+keyID);
		System.out.println("  Auth Code   : "+authCode);
	}

	//
	// Selector methods
	//
	public int getUserItemID()
	{		return userItemID;	}
	public String getConnectionServerName() 
	{		return connectionServerName;	}
	public int getCSPort()  
	{		return csPort; 	}
	public int getConnectionID() 
	{		return connectionID; }
	public int getCanID()
	{		return canID; }
	public int getCanUserTypeID()
	{		return canUserTypeID;	}
	public int getKeyID()
	{		return keyID;	}
	public int getAuthCode()
	{		return authCode;	}
	public int getGeneration()
	{		return generation;	}
	public void setGeneration(int generation)
    {       this.generation = generation;   }
    public String getAllianceID()
	{		return allianceID;	}
	public void setAllianceID(String allianceID)
	{		this.allianceID = allianceID;	}
	public String getHash()
	{		return hash;	}
	public void setHash(String hash)
    {       this.hash = hash;	}
 }
