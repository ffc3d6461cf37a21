/*
 * Keeps process-wide lookup tables of keys and key types so repeated requests can skip the
 * database. The first call to getKeyFromCache loads every key type row once under a lock. Keys are
 * added one at a time by callers after a miss, and key types are added by ServerKey when a type is
 * missing. Both tables are static Hashtables, whose single operations are synchronized, and
 * entries are never removed.
 */
package lorlelin.communication.security.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import lorlelin.communication.security.b.Key;
import lorlelin.communication.security.b.KeyType;
import lorlelin.db.connection.ConnectionPools;

public class KeyCache
{
	private static Object creationLock = new Object();
	private static Hashtable cachedKeys = new Hashtable(50000);
	private static Hashtable cachedKeyTypes = new Hashtable(100);
	/**
	 * Set after the first load attempt whether it succeeded or not, so a failed load is not
	 * retried.
	 */
	private static boolean isInitialized = false;

	private static void initializeKeyTables()
	{
		// The flag is read only inside the lock, so every call takes the lock, but the load itself
		// runs at most once.
		synchronized(creationLock) //Only allow one thread to initialize at a time
		{
			if (isInitialized) //Initialization on other thread finished already
				return; //nothing to do if it is already loaded
			
			loadKeyTypesFromDatabase(); //Load all key type data from database
			
			isInitialized = true;
		}
	}
	
	/** loadKeyTypesFromDatabase
	* Stores KeyType data for all key types found in the database
	*/
	private static void loadKeyTypesFromDatabase()
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			conn = ConnectionPools.getConnection();
			//access new key type object from ID value
			stmt = conn.prepareStatement("Select KeyTypeID,CipherAlgorithm,MessageDigest,Padding,ModeName,MessageDigestLength,KeyByteLength,KeySpecLength from KeyType");
			rs = stmt.executeQuery();
			while (rs.next())
			{
				KeyType keyType = new KeyType();
				keyType.KeyTypeID = rs.getInt(1);
				keyType.CipherAlgorithm = rs.getString(2);
				keyType.MessageDigest = rs.getString(3);
				keyType.Padding = rs.getString(4);
				keyType.Mode = rs.getString(5);
				keyType.MessageDigestLength = rs.getInt(6);
				keyType.KeyByteLength = rs.getInt(7);
				keyType.KeySpecLength = rs.getInt(8);
				
				//Put the key type in this table for future use
				cachedKeyTypes.put(new Integer(keyType.getKeyTypeID()), keyType);
			}

			rs.close();
			stmt.close();			
		}
		catch (Exception e)
		{
			// Errors are swallowed, so the type table may be partly filled or empty; ServerKey
			// then loads missing types one by one.
			ConnectionPools.closeAndCatch(rs, stmt);
		}
	}
	
       /** 
	* loadKeysFromDatabase
	* Stores Key data for the keys of the users selected by the query below
	*/
	private static void loadKeysFromDatabase()
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			conn = ConnectionPools.getConnection();

			//Find all the keys that are assigned to users of nodes with flag 2 set
			stmt = conn.prepareStatement("Select k.KeyID, KeyByteData, KeySpecData, KeyTypeID from KeyItem k, node n, useritem u, can c where n.flags&2=2 and n.ownerid=u.useritemid and u.canid=c.canid and c.keyid=k.keyid ");
			rs = stmt.executeQuery();

			while(rs.next())
			{
				int keyID = rs.getInt(1);
				byte[] byteData = ServerKey.hexStringToByteArray(rs.getString(2));
				byte[] specData = ServerKey.hexStringToByteArray(rs.getString(3));
				int keyTypeID = rs.getInt(4);
				Key key = new Key();
				key.keyID = keyID;
				key.byteData = byteData;
				key.specData = specData;
				//Use KeyType from previously loaded table
				key.keyType = (KeyType)cachedKeyTypes.get(new Integer(keyTypeID));

				//Put key into lookup table
				cachedKeys.put(new Integer(keyID), key);
			}//get next ID and loop again
			ConnectionPools.closeAndCatch(rs, stmt, conn);
		}
		catch (Exception e)
		{
			ConnectionPools.closeAndCatch(rs, stmt, conn);
                        System.out.println("Server Key Failed: " + e);
                        e.printStackTrace();
		}
	}
	
	/**
     * getKeyFromCache
     * Returns the key found with the specified ID (KeyTable primary key)
     * Returns null IF specified key is not cached
     */
	public static Key getKeyFromCache(int keyID)
	{
		// Only key types are loaded here, not keys, so a fresh cache always misses and callers
		// must load and add the key themselves.
		initializeKeyTables(); //First, make sure the table is ready for use
		Key key = null;
		if (cachedKeys.get(new Integer(keyID)) != null)
			key = (Key)cachedKeys.get(new Integer(keyID));
		return key;
	}

	/**
     * getKeyTypeFromCache
     * Returns the key type found with the specified ID (KeyTypeTable primary key)
     * Returns null IF specified key type is not cached
     */
	public static KeyType getKeyTypeFromCache(int keyTypeID)
	{
		// Does not trigger initialization, so before the first getKeyFromCache call this can
		// return null for a type that exists in the database.
		KeyType keyType = null;
		if (cachedKeyTypes.get(new Integer(keyTypeID)) != null)
			keyType = (KeyType)cachedKeyTypes.get(new Integer(keyTypeID));
		return keyType;
	}

	/**
     * addKeyToCache
     * Adds a key to this list of cached keys.
     */
	public static void addKeyToCache(Key key)
	{
		// A key with the same ID replaces the earlier entry.
		cachedKeys.put(new Integer(key.getKeyID()), key);
	}

	/**
     * addKeyTypeToCache
     * Adds a key type to this list of cached key types.
     */
	public static void addKeyTypeToCache(KeyType keyType)
	{
		// Replaces any earlier entry with the same ID.
		cachedKeyTypes.put(new Integer(keyType.getKeyTypeID()), keyType);
	}
}
