/*
 * Holds the cipher settings of one key type: algorithm, digest, padding and mode names plus three
 * lengths. An instance is either loaded from the KeyType table by ID or built through the
 * all-fields constructor or setters, and nothing reaches the database until save. save replaces
 * the row that has the same ID and commits. Key reads getKeyByteLength and getKeySpecLength to
 * size its random byte and spec arrays, so those two lengths must be set before a Key is built
 * from this type.
 */
package lorlelin.db.entity;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lorlelin.db.connection.ConnectionPools;

public class KeyType
{
	/**
	 * Holds the value 1, the same ID that makeKeyTypeDemo and Key.keyCreationDemo load.
	 */
	public static final int KEY_TYPE_BLOWFISH_168 = 1;

	//actual attributes 
	private int KeyTypeID = -1;
	/**
	 * The loading constructor does not treat a missing row as an error, so these empty strings and
	 * -1 lengths are what such an object keeps.
	 */
	private String CipherAlgorithm = "";
	private String MessageDigest = "";
	private String Padding = "";
	/**
	 * Stored in the ModeName column, both when read and when saved.
	 */
	private String Mode = "";
	private int MessageDigestLength = -1;
	private int KeyByteLength = -1;
	private int KeySpecLength = -1;

	/**
	 * Loads type 1, changes only its digest length to 50 and writes the whole row back. Any
	 * exception is reduced to a printed message.
	 */
	public static void makeKeyTypeDemo()
	{
	   try
	   {
	     KeyType keyType = new KeyType(1);
	     keyType.setMessageDigestLength(50);
	     keyType.save();
       	   }
           catch(Exception e)
	   {
	      System.out.println("Exception during key demo");
	   }	     
	}
	
	/**
	 * create new keyType
	 */
	public static KeyType makeKeyTypeDemo2()
	{
	   // Stays null if the load at the next step throws. If only save fails, the populated but
	   // unsaved object is returned.
	   KeyType keyType = null;
	   try
	   {
		   // ID 0 is loaded first. If no row exists, the defaults are overwritten by the setters
		   // below and save then writes a row with ID 0.
		   keyType = new KeyType(0);
		   keyType.setCipherAlgorithm("myGoodAlgorithm");
		   keyType.setMessageDigest("myMessageDigest");
		   keyType.setPadding("myPad");
		   keyType.setMode("myMode");
		   keyType.setMessageDigestLength(43);
		   keyType.setKeyByteLength(42);
		   keyType.setKeySpecLength(41);
		   
		   keyType.save();
	   }
	   catch(Exception e)
	   {
	      System.out.println("Exception during key demo");
	   }
       
       return keyType;

	}

	/**
	 *  Constructor that sets all attributes.
	 */
	public KeyType(int KeyTypeID, String CipherAlgorithm, String MessageDigest, String Padding, String Mode, int MessageDigestLength, int KeyByteLength, int KeySpecLength)
	{
		// Does no database access, so values set here exist only in memory until save is called.
		this.KeyTypeID = KeyTypeID;
		this.CipherAlgorithm = CipherAlgorithm;
		this.MessageDigest = MessageDigest;
		this.Padding = Padding;
		this.Mode = Mode;
		this.MessageDigestLength = MessageDigestLength;
		this.KeyByteLength = KeyByteLength;
		this.KeySpecLength = KeySpecLength;
	}

	/**
	 * load the KeyType with the given ID from the database
	 */
	public KeyType( int KeyTypeID ) throws Exception
	{
		// Set before the query runs, so the object keeps the requested ID even when no row
		// matches.
		this.KeyTypeID = KeyTypeID;
		Connection conn = null;
		try
		{
			conn	= ConnectionPools.getConnection();

			PreparedStatement stmt = conn.prepareStatement(
				"Select KeyTypeID,CipherAlgorithm,MessageDigest,Padding,ModeName,MessageDigestLength,KeyByteLength,KeySpecLength from KeyType where KeyTypeID=?");
			stmt.setInt(1,KeyTypeID);
			ResultSet rs = stmt.executeQuery();

			// If no row matches, the other fields keep their defaults and no exception is raised,
			// unlike Key(int), which throws.
			if( rs.next() )
			{
				KeyTypeID = rs.getInt(1);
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
		finally
		{
			// Runs even when the query throws, so the pooled connection is always handed back.
			ConnectionPools.closeConnection(conn);
		}
	}

	/**
	 *  save the KeyType.
	 * @throws Exception
	 */
	public void save() throws Exception
	{
			Connection conn = null;
			try
			{
				conn = ConnectionPools.getConnection();

				// Deleting any row with this ID before the insert makes save a replace: calling it
				// twice still leaves one row.
				PreparedStatement delStmt = conn.prepareStatement("Delete from KeyType where KeyTypeID=?");
				delStmt.setInt(1,KeyTypeID);
				delStmt.execute();
				delStmt.close();

				PreparedStatement stmt = conn.prepareStatement(
				"insert into KeyType(KeyTypeID,CipherAlgorithm,MessageDigest,Padding,ModeName,MessageDigestLength,KeyByteLength,KeySpecLength)" + 
				" values(?, ?, ?, ?, ?, ?, ?, ?)");
				
				stmt.setInt(1,KeyTypeID);
				stmt.setString(2,CipherAlgorithm);
				stmt.setString(3,MessageDigest);
				stmt.setString(4,Padding);
				stmt.setString(5,Mode);
				stmt.setInt(6,MessageDigestLength);
				stmt.setInt(7,KeyByteLength);
				stmt.setInt(8,KeySpecLength);
				stmt.execute();
				stmt.close();

				// The delete and the insert are committed together here. If the insert throws,
				// this commit is skipped and finally still returns the connection.
				conn.commit();
			}
			finally
			{
				ConnectionPools.closeConnection(conn);
			}	
	}

	/**
	 * @return: KeyTypeId
	 */
	public int getKeyTypeID()
	{
		return KeyTypeID;
	}

	/**
	 * @return: MessageDigestLength
	 */
	public int getMessageDigestLength()
	{
		return MessageDigestLength;
	}
	
	/**
	 * @return: KeyByteLength
	 */
	public int getKeyByteLength()
	{
		return KeyByteLength;
	}
	
	/**
	 * @return :KeySpecLength
	 */
	public int getKeySpecLength()
	{
		return KeySpecLength;
	}
	
	/**
	 * @return :CipherAlgorithm
	 */
	public String getCipherAlgorithm()
	{
		return CipherAlgorithm;
	}
	
	/**
	 * @return :MessageDigest
	 */
	public String getMessageDigest()
	{
		return MessageDigest;
	}
	
	/**
	 * @return :Padding
	 */
	public String getPadding()
	{
		return Padding;
	}
	
	/**
	 * @return :Mode
	 */
	public String getMode()
	{
		return Mode;
	}
	
	/**
	 *@param: MessageDigestLength
	 */
	public void setMessageDigestLength(int MessageDigestLength)
	{
		this.MessageDigestLength = MessageDigestLength;
	}
	
	public void setKeyByteLength(int KeyByteLength)
	{
		this.KeyByteLength = KeyByteLength;
	}
	
	public void setKeySpecLength(int KeySpecLength)
	{
		this.KeySpecLength = KeySpecLength;
	}
		
	public void setCipherAlgorithm(String CipherAlgorithm)
	{
		this.CipherAlgorithm = CipherAlgorithm;
	}
	
	public void setMessageDigest(String MessageDigest)
	{
		this.MessageDigest = MessageDigest;
	}
	
	public void setPadding( String  Padding )
	{
		this.Padding = Padding;
	}
	
	public void setMode( String Mode )
	{
		this.Mode = Mode;
	}
}
