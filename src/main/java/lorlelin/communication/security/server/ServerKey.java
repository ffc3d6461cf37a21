/*
 * Reads and writes key rows in the KeyItem table, storing the key and spec bytes as hex text. One
 * constructor reserves a new ID from a database sequence without writing a row. The other loads an
 * existing row by ID and gets its key type from KeyCache, or loads it directly through
 * ServerKeyType. save replaces the row for this ID in a single commit, using the hex helpers to
 * convert the byte arrays.
 */
package lorlelin.communication.security.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lorlelin.communication.security.b.Key;
import lorlelin.communication.security.b.KeyType;
import lorlelin.db.connection.ConnectionPools;

public class ServerKey extends Key
{
	public ServerKey(KeyType keyType) throws Exception
	{
		boolean isSuccessful = true;
		Connection conn = null;
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		try
		{
			//Setup keyType to newly requested KeyType
			this.keyType = keyType;

			//access new keyID value
			int newKeyID = -1;

			conn = ConnectionPools.getConnection();
			preparedStatement = conn.prepareStatement("Select KeyIDSequence.NextVal from dual");
			rs = preparedStatement.executeQuery();
			// If the sequence returns no row, the ID stays -1 and the constructor throws after
			// cleanup.
			if (rs.next())
			{
				newKeyID = rs.getInt(1);
			}
                        else
                        {
                                isSuccessful = false;
                        }

			//Set keyID to the newly obtained key ID
			this.keyID = newKeyID;

			rs.close();
			rs = null;
			preparedStatement.close();
			preparedStatement = null;
			// Byte and spec data are not set here; only the ID and key type are filled until the
			// caller supplies data and calls save.
			ConnectionPools.closeConnection(conn);
		}
		catch (Exception e)
		{
			isSuccessful = false;
			ConnectionPools.closeAndCatch(rs, preparedStatement, conn);
		}
                if (!isSuccessful)
                {
                    throw new Exception("Could not create ID for new key.");
                }
	}

	public ServerKey(int keyID) throws Exception
	{
		String hexString = "";
		this.keyID = keyID;
		boolean isSuccessful = false;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			conn = ConnectionPools.getConnection();
			stmt = conn.prepareStatement("Select KeyByteData,KeySpecData,KeyTypeID from KeyItem where KeyID=?");
			stmt.setInt(1, this.keyID);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				isSuccessful = true;
				hexString = rs.getString(1);
				this.byteData = ServerKey.hexStringToByteArray(hexString);

				hexString = rs.getString(2);
				this.specData = ServerKey.hexStringToByteArray(hexString);

				int keyTypeID = rs.getInt(3);
				this.keyType = KeyCache.getKeyTypeFromCache(keyTypeID); //First, try cache

				if(this.keyType == null) //Nothing in cache, we need to load from database
				{
                                    //This will load key type data from the database
				    this.keyType = new ServerKeyType(keyTypeID, conn);
                                    KeyCache.addKeyTypeToCache(this.keyType);
				}
			}
			ConnectionPools.closeAndCatch(rs, stmt, conn);
		}
		catch (Exception e)
		{
			ConnectionPools.closeAndCatch(rs, stmt, conn);
                        System.out.println("Server Key Failed: " + e);
                        e.printStackTrace();
		}

		if (!isSuccessful)
		{
			throw new Exception("Could not find key with specified ID");
		}
	}

	private static String byteArrayToHexString(byte[] byteArray)
	{
		int len = byteArray.length;
		StringBuffer hexString = new StringBuffer((len * 2) + 2);
		for (int i = 0; i < len; i++)
		{
			// A negative byte is shifted into 0..255, so -1 becomes 255 and prints as "ff".
			// Single-digit results get a leading zero, so 10 becomes "0a" and every byte takes two
			// characters.
			int val = byteArray[i];

			//Handle negative values
			if (val < 0)
				val += 256;

			String hexByteString = Integer.toHexString(val);
			if (hexByteString.length() < 2)
				hexByteString = "0" + hexByteString;

			hexString.append(hexByteString);
		}

		return hexString.toString();
	}

	public static byte[] hexStringToByteArray(String hexString)
	{
		int len = hexString.length();
		byte[] byteArray = new byte[len / 2];

		for (int i = 0; i < len; i += 2)
		{
			// Each pair of hex digits becomes one byte: "ff" parses to 255 and the cast wraps it
			// to -1. The string must have even length, because an odd final digit makes substring
			// throw.
			byteArray[i / 2] = (byte)Integer.parseInt(hexString.substring(i, i + 2), 16);
		}

		return byteArray;
	}

	/**
	* save
	* Saves this key to the database
	*/
	public void save() throws Exception
	{
		Connection conn = null;
		try
		{
			conn = ConnectionPools.getConnection();

			//get rid of any existing key of same ID
			PreparedStatement delStmt = conn.prepareStatement("Delete from KeyItem where KeyID=?");
			delStmt.setInt(1, this.keyID);
			delStmt.execute();
			delStmt.close();

			PreparedStatement stmt = conn.prepareStatement("insert into KeyItem (keyID, KeyTypeID, KeyByteData, KeySpecData) values(?, ?, ?, ?)");
			stmt.setInt(1, keyID);
			stmt.setInt(2, keyType.getKeyTypeID());
			stmt.setString(3, ServerKey.byteArrayToHexString(byteData));
			stmt.setString(4, ServerKey.byteArrayToHexString(specData));
			stmt.execute();
			stmt.close();

			conn.commit();
		}
		finally
		{
			ConnectionPools.closeConnection(conn);
		}
	}
}
