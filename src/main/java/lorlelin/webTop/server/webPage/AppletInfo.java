/*
 * Loads the connection-server name and port, the referral alliance ID and generation, the stored
 * password and a hash of it for one user, and exposes them through getters. Both constructors
 * resolve a userItemID and a username, from a logged-in SessionManager or from a username/password
 * lookup, and then call initialize. initialize runs one query joining userItem and
 * userreferralinfo and fills the fields from its first row. Fields that no row fills keep their -1
 * or null defaults.
 */
package lorlelin.webTop.server.webPage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.util.encryption.PasswordHashing;

public class AppletInfo
{
    private static Log log = LogFactory.getLog(AppletInfo.class);
	/**
	 * Stays -1 when no user was resolved; initialize then skips the query, so every other field
	 * keeps its default.
	 */
	private int userItemID = -1;
	private String connectionServerName = null;
	private int csPort = -1;
	private int generation = -1;
	private String allianceID = null;
	private String hash = null;
	/**
	 * Followed by a userItemID to form a per-user connection username, such as WebtopUser42 for
	 * userItemID 42.
	 */
	public static final String USER_CONENCTION_PREFIX = "WebtopUser";
	public String userName = null;
	public String password = null;
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	//
	// Construction methods
	//
	public AppletInfo(SessionManager session_)
	{
		// Throws Error rather than an Exception, so callers that catch only Exception will not
		// intercept it.
		if (session_.getIsLoggedIn() == false) throw new Error("Not logged In");

		int userItemID = session_.getUserItemID();
        userName = session_.getUsername();
		initialize(userItemID);
	}

	public AppletInfo(String username, String password)
	{
		// The password argument is used only for this lookup; the password field is later filled
		// from the database row.
		int userItemID = lorlelin.webTop.server.UserItemQueries.getUserItemID(username, password);
        userName = username;
		initialize(userItemID);
	}

	/**
	 *<p>loads the connection server, port, referral info, password hash and password<br>
	 * of the user with the given userItemID
	 */
	private void initialize(int userItemID)
	{
		log.info("***AppletInfo.initialize() userItemID: "+userItemID);
		this.userItemID = userItemID;

		if (userItemID == -1) return;

		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rset = null;

		String userConnectionUsername = USER_CONENCTION_PREFIX+userItemID;
		String sql = "select ui.csName, ui.port, uri.allianceID, uri.generation, ui.password from userItem ui, userreferralinfo uri "+
		     		 "where ui.UserItemID = ? and ui.userItemID=uri.userItemID";
		try
		{
			con = ConnectionPools.getConnection();

			ps = con.prepareStatement(sql);
			ps.setInt(1, userItemID);

			log.info("***AppletInfo.initialize() sql: "+ps.toString());
			
			rset = ps.executeQuery();

			// Only the first row is read; if the join finds no row, for example when there is no
			// userreferralinfo entry, every field keeps its default.
			if(rset != null  && rset.first() != false)
			{
				connectionServerName = rset.getString(1);
				csPort = rset.getInt(2);
				allianceID = rset.getString(3);
				generation = rset.getInt(4);
				// The hash is computed from the stored password column and the userItemID; setHash
				// can replace it later.
				hash = PasswordHashing.hash(rset.getString(5), userItemID);
                password = rset.getString(5);
			}

			// Closes everything on the success path; the catch block does its own cleanup because
			// a failure may leave any of the three open.
			ConnectionPools.closeAndCatch(rset, ps, con);
		}
		catch(Throwable e)
		{
			// Failures are printed and never rethrown, so the constructor always returns, and
			// fields assigned before the failure stay set.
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
		System.out.println("Applet Info");
		System.out.println("  ConnServer  : "+connectionServerName);
		System.out.println("  CS Port     : "+csPort);
		System.out.println("  allianceID    : "+allianceID);
		System.out.println("  generation    : "+generation);
		// Prints a mask instead of the password, or null when none was loaded.
		System.out.println("  password     : "+(password == null ? null : "********"));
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
