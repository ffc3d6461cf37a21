/*
 * Loads one key type row from the KeyType table by ID and can write it back. The two-argument
 * constructor reuses a caller's connection and leaves closing it to the caller. The one-argument
 * constructor opens its own connection and closes it on both success and failure. Both hand off to
 * init, which fills the inherited fields.
 */
package lorlelin.communication.security.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lorlelin.communication.security.b.KeyType;
import lorlelin.db.connection.ConnectionPools;

public class ServerKeyType extends KeyType
{
	public ServerKeyType(int KeyTypeID, Connection conn) throws Exception
	{
		this.KeyTypeID = KeyTypeID;
		init(conn);
	}

	public ServerKeyType(int KeyTypeID) throws Exception
	{
		this.KeyTypeID = KeyTypeID;
		Connection conn = null;
		try
		{
			conn = ConnectionPools.getConnection();
			init(conn);
			ConnectionPools.closeConnection(conn);
		}
		catch (Exception e)
		{
		// The exception is rethrown after the connection is released, so callers still see the
		// original failure.
		ConnectionPools.closeConnectionAndCatchExceptions(conn);
		throw e;
		}
	}

	private void init(Connection conn) throws Exception
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = conn.prepareStatement("Select KeyTypeID,CipherAlgorithm,MessageDigest,Padding,ModeName,MessageDigestLength,KeyByteLength,KeySpecLength from KeyType where KeyTypeID=?");
			stmt.setInt(1, this.KeyTypeID);

			rs = stmt.executeQuery();
			// If no row matches, no error is raised: the ID stays as given and the other fields
			// keep their empty and -1 defaults.
			if(rs.next())
			{
				this.KeyTypeID = rs.getInt(1);
				this.CipherAlgorithm = rs.getString(2);
				this.MessageDigest = rs.getString(3);
				this.Padding = rs.getString(4);
				this.Mode = rs.getString(5);
				this.MessageDigestLength = rs.getInt(6);
				this.KeyByteLength = rs.getInt(7);
				this.KeySpecLength = rs.getInt(8);
			}
			rs.close();
			stmt.close();
		}
		catch(Exception e)
		{
			// Cleans up the statement and result set but leaves the connection to whoever supplied
			// it.
			ConnectionPools.closeAndCatch(rs, stmt);
      throw e;
		}
	}

    /**
     * save
     * Saves this key type to the database
     */
    @Override
    public void save() throws Exception
    {
      Connection conn = null;
      PreparedStatement deletePreparedStatement = null;
      PreparedStatement insertPreparedStatement = null;
      try
      {
				conn = ConnectionPools.getConnection();

        //get rid of any existing key of same ID
        deletePreparedStatement = conn.prepareStatement("Delete from KeyType where KeyTypeID=?");
        deletePreparedStatement.setInt(1, KeyTypeID);
        deletePreparedStatement.execute();
        deletePreparedStatement.close();
        deletePreparedStatement = null;

        insertPreparedStatement = conn.prepareStatement("insert into KeyType(KeyTypeID,CipherAlgorithm,MessageDigest,Padding,ModeName,MessageDigestLength,KeyByteLength,KeySpecLength) values(?, ?, ?, ?, ?, ?, ?, ?)");
        insertPreparedStatement.setInt(1, KeyTypeID);
        insertPreparedStatement.setString(2, CipherAlgorithm);
        insertPreparedStatement.setString(3, MessageDigest);
        insertPreparedStatement.setString(4, Padding);
        insertPreparedStatement.setString(5, Mode);
        insertPreparedStatement.setInt(6, MessageDigestLength);
        insertPreparedStatement.setInt(7, KeyByteLength);
        insertPreparedStatement.setInt(8, KeySpecLength);
        insertPreparedStatement.execute();
        insertPreparedStatement.close();
        insertPreparedStatement = null;

        conn.commit();
      }
      finally
      {
        ConnectionPools.closeConnection(conn);
      }
    }
}
