/*
 * Holds one user type's name, level, password and subject type, read from a join of the UserType
 * and LevelList tables, and checks a password attempt against it. Every getter and isPasswordValid
 * call loadInfo only while isInfoLoaded is false. setUserTypeID clears the flag, so the next
 * access reloads the data for the new ID. A failed or empty lookup leaves the flag false, so each
 * later access runs the query again, and meanwhile getters return null or -1 and password checks
 * fail.
 */
package lorlelin.summit.appLogic;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lorlelin.db.connection.ConnectionPools;
import lorlelin.db.util.CommonDBMethods;

/**
 *
 * This class represents the password validation for each possible user type.
 * The user type's name, level, password and subject type are loaded lazily
 * from the UserType and LevelList tables.
 *
 */
public class UserType
{
	private int userTypeID;
	/**
	 * Set to true only by a successful loadInfo and cleared by setUserTypeID.
	 */
	private boolean isInfoLoaded;
	private String userTypeName, levelName;
	private int levelID, subjectType;
	private String password;
	
	public UserType()
	{
		isInfoLoaded = false;
		userTypeName = "";
		levelName = "";
		password = "XXX";
		levelID = -1;
		subjectType = -1;
	}
	
	public UserType( int userTypeID)
	{
		isInfoLoaded = false;
		userTypeName = "";
		levelName = "";
		password = "XXX";	// placeholder until the real password is loaded
		levelID = -1;
		subjectType = -1;

		setUserTypeID( userTypeID);
	}
	
	public int getUserTypeID()
	{
		return userTypeID;
	}
	
	public void setUserTypeID( int userTypeID)
	{
		this.userTypeID = userTypeID;
		isInfoLoaded = false;
	}
	
	public String getUserTypeName()
	{
		// Returns null rather than the empty default when loading fails, so callers can tell "not
		// found" from a blank name.
		if ( !isInfoLoaded && !loadInfo())
			return null;
		return userTypeName;
	}
	
	public String getLevelName()
	{
		if ( !isInfoLoaded && !loadInfo())
			return null;
		return levelName;
	}
	
	public int getLevelID()
	{
		if ( !isInfoLoaded && !loadInfo())
			return -1;
		return levelID;
	}

	public int getSubjectType()
	{
		if ( !isInfoLoaded && !loadInfo())
			return -1;
		return subjectType;
	}
	
	/**
	 * Binds the ID as the single query parameter and reads only the first row; the join means a
	 * user type whose LevelID has no LevelList row counts as not found. Any exception is printed
	 * and swallowed, and the method then returns false.
	 */
	private boolean loadInfo()
	{
		String queryString = "select UserTypeName, LevelName, Password, UserType.LevelID, SubjectType from UserType, LevelList where UserType.UserTypeID=? AND UserType.LevelID=LevelList.LevelID";
		Connection conn = null;
		try
		{
	System.out.println ("Loading info for userType=" + getUserTypeID());


			conn = ConnectionPools.getConnection();

			PreparedStatement ps = conn.prepareStatement( queryString);
			

			ps.setInt( 1, getUserTypeID());
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				userTypeName = rs.getString( 1);
				levelName    = rs.getString( 2);
				// The stored password is passed through reformatStringResult before it is kept, so
				// isPasswordValid compares against that form.
				password     = CommonDBMethods.reformatStringResult( rs.getString( 3));
				levelID      = rs.getInt(4);
				subjectType  = rs.getInt(5);
				System.out.println( "SubjectType for usertype " + getUserTypeID() + " is:" + subjectType);
				
				// The flag is set only after every column has been read, so a failure part-way
				// through leaves it false.
				isInfoLoaded = true;
			}
			rs.close();
			rs = null;
		
			ps.close();
			ps = null;
		
			ConnectionPools.closeConnection(conn);
			conn = null;
		}catch (Exception e)
		{
			System.out.println( e);
			e.printStackTrace();
			if (conn != null)
			{
				try
				{
					ConnectionPools.closeConnection(conn);
				}catch (Exception e1)
				{
				}
			}
		}
		return isInfoLoaded;
	}
	
	public boolean isPasswordValid( String passwordAttempt)
	{
		if ( !isInfoLoaded && !loadInfo())
			return false;
		
		// The comparison is exact and case-sensitive. passwordAttempt must not be null, because
		// equals is called on it.
		return passwordAttempt.equals( password);
	}
	
	public static void main( String[] args)
	{
		// Building the object runs no query; getLevelID triggers the load for user type 1.
		UserType x = new UserType( 1);
		x.getLevelID();
	}
}
