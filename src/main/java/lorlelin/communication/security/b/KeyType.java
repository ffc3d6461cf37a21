/*
 * Holds one set of cipher settings (algorithm, digest, padding, mode and byte lengths) under a
 * database ID. The fields are public and are filled directly by database loaders elsewhere in the
 * program as well as through the setters. A new instance starts with empty strings and -1 lengths,
 * which mark values not yet loaded. Storing is left to subclasses, since save here does nothing.
 */
package lorlelin.communication.security.b;

public class KeyType
{
	public static final int KEY_TYPE_BLOWFISH_168 = 1;

	/**
	 * Stays -1 until loaded or assigned; the key type caches use this value as their lookup key.
	 */
	public int KeyTypeID = -1; //A database key for this keyType which corresponds to this particular set of encryption properties

	//Cipher-related properties
	public String CipherAlgorithm = ""; //Examples:  "Blowfish", "Rijndael", etc.
	public String MessageDigest = ""; //Example: "SHA-256", "SHA-512", etc.
	public String Padding = ""; //Example: "PKCS7Padding", etc.
	public String Mode = ""; //Example: "ECB"
	public int MessageDigestLength = -1; //Length of the MD data in bytes
	public int KeyByteLength = -1; //Number of bytes, should match KeyType
	public int KeySpecLength = -1; //Number of bytes required (i.e. vector length)

	public KeyType()
	{
	}

	public int getKeyTypeID()
	{
		return KeyTypeID;
	}

	public int getMessageDigestLength()
	{
		return MessageDigestLength;
	}

	public int getKeyByteLength()
	{
		return KeyByteLength;
	}

	public int getKeySpecLength()
	{
		return KeySpecLength;
	}

	public String getCipherAlgorithm()
	{
		return CipherAlgorithm;
	}

	public String getMessageDigest()
	{
		return MessageDigest;
	}

	public String getPadding()
	{
		return Padding;
	}

	public String getMode()
	{
		return Mode;
	}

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
		this.CipherAlgorithm = CipherAlgorithm; //Examples:  "Blowfish", "Rijndael", etc.
	}

	public void setMessageDigest(String MessageDigest)
	{
		this.MessageDigest = MessageDigest; //Example: "SHA-256", "SHA-512", etc.
	}

	public void setPadding(String Padding)
	{
		this.Padding = Padding; //Example: "PKCS7Padding", etc.
	}

	public void setMode(String Mode)
	{
		this.Mode = Mode; //Example: "ECB"
	}

	/**
	 * Does nothing here; a subclass that writes to the database overrides it, so calling it on a
	 * plain instance stores nothing.
	 */
	public void save() throws Exception
	{
	}
}
