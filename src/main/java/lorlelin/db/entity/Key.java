package lorlelin.db.entity;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lorlelin.db.connection.ConnectionPools;

/**
 * Holds one KeyItem row, found by keyID. Byte and spec data are stored in the database as
 * lowercase hex text, two characters per byte.
 */
public class Key
{
        private KeyType keyType;         // The keyType to which the byte data refers
	private int keyID;	       // the key ID
	private byte[] byteData;       // secret key byte data
	private byte[] specData;       // secret key specification data

	/** 
	 *  set random keyByte and keySpecData
	 *
	 */
	public void setRandomData()
	{
           // keyType must be set before this call. A KeyType loaded from an ID with no matching
           // row keeps lengths of -1, and new byte[-1] throws NegativeArraySizeException.
           this.setByteData(getRandomByteArray(keyType.getKeyByteLength()));
           this.setSpecData(getRandomByteArray(keyType.getKeySpecLength()));
	}

        /**
	 *  create a array of bytes of random
	 *  @arraySize : the length of the array
	 */
         private byte[] getRandomByteArray(int arraySize)
	 {
           byte[] byteArray = new byte[arraySize];
 
           SecureRandom sr = new SecureRandom();
           sr.nextBytes(byteArray);

           return byteArray;
	 }

	/**
	 *  Constructor to set key and keyType values.
	 *  @keyID : keyID
	 *  @keyType : keyType
	 */	 
	public Key(int keyID, KeyType keyType)
	{
		this.keyID = keyID;
		this.keyType = keyType;
	}

        /**
	 *  Constructor to set the keyType, obtain a new unique keyID and fill the key with random data.
	 *  @keyType: keyType
	 */	 
	public Key(KeyType keyType) throws Exception
	{
		this.keyType = keyType;
		// getUniqueId returns -1 on failure instead of throwing, and this constructor keeps that
		// value as the ID.
		this.keyID = lorlelin.db.util.UniqueIds.getUniqueId();
                this.setRandomData();
		
	}

	/**
	 *  Query the database to get the key data and keyType based on its keyID.
	 *  Place the result in the instance variables.
	 *  @keyID
	 */	 
	public Key( int keyID ) throws Exception
	{
		// The flag lets the missing-row exception be thrown only after the finally block has
		// closed the connection.
		boolean isSuccessful = true;
		String hexString = "";
		this.keyID = keyID;
		
		Connection conn = null;
		try
		{
			conn = ConnectionPools.getConnection();
			PreparedStatement stmt = conn.prepareStatement("Select KeyByteData,KeySpecData,KeyTypeID from KeyItem where KeyID=?");
			stmt.setInt(1,keyID);
			ResultSet rs = stmt.executeQuery();
			if( rs.next() )
			{
				hexString = rs.getString(1);
				byteData = hexStringToByteArray(hexString);
				hexString = rs.getString(2);
				specData = hexStringToByteArray(hexString);
				int keyTypeID = rs.getInt(3);
				// The KeyType constructor opens its own connection while this one is still held.
				keyType = new KeyType(keyTypeID);
			}
			else
			{
				isSuccessful = false;
			}
			rs.close();
			stmt.close();
		}
		finally
		{
			ConnectionPools.closeConnection(conn);
		}


		if(!isSuccessful)
		{

			throw new Exception("Could not find key with specified ID");
		}
	}
	
	/**
	 *  save the key by replacing its KeyItem row in the database.
	 */	 
	public void save() throws Exception 
	{
	
			Connection conn = null;
			try
			{
				conn = ConnectionPools.getConnection();

				// The row is replaced by a delete and then an insert, so save works for both new
				// and existing IDs. The final commit covers both statements only when the
				// connection is not in auto-commit mode.
				PreparedStatement delStmt = conn.prepareStatement("Delete from KeyItem where KeyID=?");
				delStmt.setInt(1,keyID);
				delStmt.execute();
				delStmt.close();

				PreparedStatement stmt = conn.prepareStatement("insert into KeyItem (keyID, KeyTypeID, KeyByteData, KeySpecData) values(?, ?, ?, ?)");
				stmt.setInt(1,keyID);
				stmt.setInt(2,keyType.getKeyTypeID());
				// byteData and specData must be non-null here. A key built with Key(int, KeyType)
				// has neither until the setters are called.
				stmt.setString(3, Key.byteArrayToHexString(byteData));
				stmt.setString(4, Key.byteArrayToHexString(specData));
				stmt.execute();
				stmt.close();
				conn.commit();
			}
			finally
			{
				ConnectionPools.closeConnection(conn);
			}
	}
	
        /**
         *  set the byteData of keyItem
         * @byteData : byteData
        */
       public void setByteData(byte[] byteData)
       {
          // The array is stored as given, so later changes by the caller show up in this key.
          this.byteData = byteData;
       }
       
      /**
       *  set the specData
       * @specData : specData
       */
      public void setSpecData(byte[] specData)
      {
           this.specData = specData;
      }
      
      /**
       * @return : keyID
       */
      public int getKeyID()
      {
        return keyID;
      }
      
      /**
       * @return : keyType 
       */
      public KeyType getKeyType()
      {
        return keyType;
      }
      
      /**
       * @return: ByteData
       */
      public byte[] getByteData()
      {
        return byteData;
      }
      
      /**
       * @return: SpecData
       */
     public byte[] getSpecData()
     {
       return specData;
     }


	 //=====================
	 // CONVERSION UTILITIES
	 //=====================

	/**
	 *  test to make sure that byteArrayToHexString works properly.  Will also
	 *  exercise hexStringToByteArray.
	 */
	public static void testConversion()
	{
		// Negative values and zeros exercise the +256 adjustment and the zero padding.
		byte[] x = {2, -127, -13, 7, 0, 0, 5};
		String xs = byteArrayToHexString(x);
		byte[] x2 = hexStringToByteArray( xs );

		Key.displayByteArray("Original array", x);
		System.out.println("String version" + xs );
		Key.displayByteArray("Reformed array", x2);

	}
	 
	/**
	 * @arrayName: name of the array
	 * @arrayData: byte array
	 */
	public static void displayByteArray(String arrayName, byte[] arrayData)
	{
		System.out.print(arrayName + ": ");

		for(int i = 0; i < arrayData.length; i++)
		{
			System.out.print(" " + arrayData[i]);
		}

		System.out.println("");
	}


	/**
	 *  private method to convert a byte array into a hex string.
	 */
	private static String byteArrayToHexString(byte[] byteArray)
	{
		int len = byteArray.length;
		// Two hex characters per byte. The capacity is only a size hint.
		StringBuffer hexString = new StringBuffer(2*len+2);
		for (int i = 0; i < len; i++)
		{
			int val = (int) byteArray[i];
			if(val < 0)
			{
				// This maps the signed range -128..-1 to 128..255. For example, -127 + 256 = 129,
				// which becomes "81".
				val = val + 256;
			}

			String hexByteString = Integer.toHexString(val);
			if(hexByteString.length() < 2)
			{
				// Single-digit values are padded, so 7 becomes "07" and every byte takes exactly
				// two characters.
				hexByteString = "0" + hexByteString;
			}

			hexString.append(hexByteString);

		}
		return hexString.toString();
	}

	/*
	 *  private method to convert an appropriately formatted hex string into the 
	 *  byte array that it represents.
	 */
	private static byte[] hexStringToByteArray(String hexString)
	{
		int len = hexString.length();
		// An odd-length string makes the last substring run past the end and throw. Non-hex
		// characters throw NumberFormatException.
		byte[] byteArray = new byte[ len/2 ];

		for( int i=0; i<len; i +=2 )
		{
			// The cast restores the sign: "81" parses to 129, which becomes (byte) -127.
			byteArray[i/2] = (byte)Integer.parseInt( hexString.substring(i, i+2), 16);
		}

		return byteArray;
	}



	 //==============
	 // DEMO METHODS
	 //==============


	/*
	 *  Creates keys of key type 1 and saves the last one to the database.
	 */
	public static void keyCreationDemo()
	{
		try
		{

			Key key=null;
			KeyType keyType = new KeyType(1);
			
			System.out.println("Getting key");
			// Each of the 100 keys takes a new unique ID, but only the last one is saved.
			for (int i = 0; i < 100; i++)   
			{
				key = new Key(keyType);
			}

			key.save();
			System.out.println("Got new key with ID: " + key.getKeyID());

		}
		catch(Exception e)
		{
			System.out.println("Couldn't create key" );
		}

	}
	
		/**
		 * Save new key with new keyType.
		 */
		public static void keyDemo()
		{
			try
			{
				// keyType is null if makeKeyTypeDemo2 failed. The resulting exception is caught
				// below.
				KeyType keyType = KeyType.makeKeyTypeDemo2();
				Key key = new Key(keyType);
				byte[] byteData = {1,2,3,4};
				byte[] specData = {-1,-2,-3,-4,-5};
				// These fixed arrays replace the random data the constructor filled in, and their
				// lengths need not match the type's lengths.
				key.setByteData(byteData);
				key.setSpecData(specData);
				key.save();
			}
			catch(Exception e)
			{
				System.out.println("Exception in demo");
			}
		}
		
		/**
		 * Retrieve key and all its related attributes.
		 */
		public static void keyDemo2()
		{
			try
			{
				Key key = new Key(26);
				byte[] byteData = key.getByteData();
				byte[] specData = key.getSpecData();
				String algorithm = key.getKeyType().getCipherAlgorithm();
				System.out.println("Algorithm: " + algorithm);
				displayByteArray("ByteData", byteData);
				displayByteArray("SpecData", specData);
			}
			catch(Exception e)
			{
				System.out.println("Exception in demo" + e.getLocalizedMessage());
			}
		}
		 
		/**
		 * Retrieve and display key based on specified keyID.
		 */
                public static void keyReadDemo()
		{
		    try
		    {
			Key key = new Key(1391);
			System.out.println("Got key: " + key.getKeyType());
		    }
                    catch(Exception e)
		    {
			System.out.println("Got Exception" + e);
		    }
		}

        /**
         *  main program.
         */
	public static void main(String[] args)
	{
	   Key.keyReadDemo();
	}

	
}
