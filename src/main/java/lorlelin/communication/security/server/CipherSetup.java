/*
 * Checks cipher settings and writes them onto an existing key's key type, then gives the key fresh
 * random data and stores both. A key is first loaded by ID through ServerKey and set as the
 * current key via setLorlelinKey. The settings are checked against fixed byte-size rules for each
 * algorithm, and the digest length is derived from the digest name. Any failure while loading or
 * saving is replaced by a generic exception with a fixed message.
 */
package lorlelin.communication.security.server;

import lorlelin.communication.security.KeyCipher;
import lorlelin.communication.security.b.Key;
import lorlelin.communication.security.b.KeyType;

public class CipherSetup extends KeyCipher
{
		/**
		 * The ID argument is not used; loading happens only in getSetupParameters or the save
		 * methods.
		 */
		public CipherSetup(int ID)
		{
		}

		/**
		 * Sizes are in bytes: Blowfish accepts 5 to 56, CAST5 5 to 16, and Rijndael only 16, 24 or
		 * 32. Any algorithm name not listed is rejected for every size.
		 */
		private boolean isValidKeysize(String algorithm, int keysize)
		{
				return (algorithm.equals("Blowfish") && (keysize <= 56 && keysize >= 5)) || (algorithm.equals("CAST5") && (keysize <= 16 && keysize >= 5)) || (algorithm.equals("DES") && keysize == 8) || (algorithm.equals("TripleDES") && keysize == 24) || (algorithm.equals("DESede") && keysize == 24) || (algorithm.equals("Rijndael") && (keysize == 32 || keysize == 24 || keysize == 16)) || (algorithm.equals("SKIPJACK") && keysize == 10) || (algorithm.equals("Square") && keysize == 16);
		}

		private byte generateMessageDigestLength(String mdigest)
		{
				// Names not matched below keep 20, so for example "SHA-1" or an unknown name
				// yields 20.
				byte mdigestLength = 20;
				if(mdigest.equals("MD2") || mdigest.equals("MD4") || mdigest.equals("MD5") || mdigest.equals("RIPEMD128"))
				{
						mdigestLength = 16;
				}
				else if(mdigest.equals("SHA-256") || mdigest.equals("SHA256"))
				{
						mdigestLength = 32;
				}
				else if(mdigest.equals("SHA-512") || mdigest.equals("SHA512"))
				{
						mdigestLength = 64;
				}
				return mdigestLength;
		}

		public int getMaxKeysize(String algorithm)
		{
				//return maximum keySize in bytes
				int maxKeysize = 0;
				if(algorithm.equals("Blowfish"))
				{
						maxKeysize = 56;
				}
				else if(algorithm.equals("CAST5"))
				{
						maxKeysize = 16;
				}
				else if(algorithm.equals("DES"))
				{
						maxKeysize = 8;
				}
				else if(algorithm.equals("TripleDES") || algorithm.equals("DESede"))
				{
						maxKeysize = 24;
				}
				else if(algorithm.equals("Rijndael"))
				{
						maxKeysize = 32;
				}
				else if(algorithm.equals("SKIPJACK"))
				{
						maxKeysize = 10;
				}
				else if(algorithm.equals("Square"))
				{
						maxKeysize = 16;
				}
				// An unknown name returns 0, which isValidKeysize always rejects, so
				// saveSetupParametersWithoutKeysize then throws.
				return maxKeysize;
		}

		public void getSetupParameters(int ID) throws Exception
		{
				try
				{
						setLorlelinKey(new ServerKey(ID));
				}
				catch(Exception e)
				{
                    throw new Exception("LORLELIN: Cannot get Key Information from database");
				}
		}

		public void saveSetupParametersWithoutKeysize(int ID, String cipherAlgorithm, String messageDigest, String padd, String mode) throws Exception
		{
				saveSetupParametersWithKeysize(ID,cipherAlgorithm,messageDigest, padd,mode,getMaxKeysize(cipherAlgorithm));
		}
		public int saveSetupParametersWithKeysize(int ID, String cipherAlgorithm, String messageDigest, String padd, String mode, int keyByteLength) throws Exception
		{
				//check if keysize is valid
				if(!isValidKeysize(cipherAlgorithm, keyByteLength))
				{
						throw new Exception("LORLELIN: The key size " + keyByteLength + " is not valid");
				}
				int mdigestLength = generateMessageDigestLength(messageDigest);


						try
						{
								// Loading by ID throws if no stored key has this ID, so this
								// method only updates keys that already exist. The key type
								// obtained may be the instance held in KeyCache, so the changes
								// below are seen by later cached lookups even before the save
								// completes.
								Key newKey = new ServerKey(ID);
								setLorlelinKey(newKey); //Make sure lorlelinKey is set
								KeyType keyType = newKey.getKeyType();
								keyType.setCipherAlgorithm(cipherAlgorithm);
								keyType.setMessageDigest(messageDigest);
								keyType.setPadding(padd);
								keyType.setMode(mode);
								keyType.setMessageDigestLength(mdigestLength);
								keyType.setKeyByteLength(keyByteLength);
								keyType.setKeySpecLength(keySpecLength);
								keyType.save();
								newKey.setRandomData();
								newKey.save();
						}
						catch(Exception e)
						{
                                throw new Exception("LORLELIN: Cannot save Key Information");
						}
				System.out.println("save keyID= " + ID);
				System.out.println("save algo = " + cipherAlgorithm);
				System.out.println("save message Digest= " + messageDigest);
				System.out.println("save padding= " + padd);
				System.out.println("save mode= " + mode);
				return 1;
		}
}
