package lorlelin.db.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lorlelin.db.connection.ConnectionPools;

/**
 * This class is intended to provide unique ids to allow identification of entities.
 * In many cases, primary keys are available.  Yet in many cases, the identifier is
 * a composite key.  Instead, a unique number is provided as an identifier to allow
 * an SQL composite key to be only rarely used.
 */
public class UniqueIds
{
	public static final int SQL_ERROR = -1;

	/**
	 * Obtain a unique ID from the id table in its own transaction.
	 * Returns SQL_ERROR on failure.
	 */
        public static int getUniqueId()
	{
		Connection conn = null;
		int result = SQL_ERROR;
		try
		{
			conn = ConnectionPools.getConnection();
			// The insert and the LAST_INSERT_ID read run on this one connection and are committed
			// together.
			conn.setAutoCommit(false);
		
			result = getUniqueId( conn );

			conn.commit();
			ConnectionPools.closeConnection(conn);
			conn = null;
		}
		catch(Exception e)
		{
			ConnectionPools.closeConnectionAndCatchExceptions(conn);
			e.printStackTrace();
			// Any failure gives SQL_ERROR. This method never throws.
			result = SQL_ERROR;
		}
		return result;
	}
	
			
	/**
	 * Insert a row into idtable and return the generated id, or SQL_ERROR on failure.
	 */
	public static int getUniqueId(Connection conn)
	{
		PreparedStatement ps = null;
		int result = SQL_ERROR;
		try
		{
			ps = conn.prepareStatement( "INSERT INTO idtable (id) VALUES (NULL)" );
			// The update count is overwritten below and not used.
			result = ps.executeUpdate( );
			ps.close();
			ps = null;
			// LAST_INSERT_ID() is tracked per connection in MySQL, so it must be read on the same
			// connection that did the insert.
			result = getLastInsertId( conn );
		}
		catch(Exception e)
		{	
			ConnectionPools.closeAndCatch(ps);
			e.printStackTrace();
			result = SQL_ERROR;

		}

		return result;
	}



	/**
	 * Return the value of MySQL's LAST_INSERT_ID(), or SQL_ERROR on failure.
	 */
	public static int getLastInsertId(Connection conn)
	{
		PreparedStatement ps = null;
		ResultSet rs = null;
		int result = SQL_ERROR;
		try
		{
			ps = conn.prepareStatement( "SELECT LAST_INSERT_ID()" );
			rs = ps.executeQuery( );
			// With no row, result stays SQL_ERROR.
			if(rs.next())
			{
				result = rs.getInt(1);
			}

			rs.close();
			rs = null;
			ps.close();
			ps = null;
		}
		catch(Exception e)
		{	
			ConnectionPools.closeAndCatch(rs, ps);
			e.printStackTrace();
			result = SQL_ERROR;

		}

		return result;
	}

}
