/*
 * Encrypts and decrypts byte data with a key described by a key type: a digest of the plaintext is
 * appended before encryption, and after decryption the trailing digest is recomputed and compared,
 * so wrongly keyed or altered data raises an exception. setLorlelinKey derives the transformation
 * string, the mode flag and the digest length from the key type. generateSecretKey builds the
 * secret key from the key's byte data, and only after that can encrypt and decrypt run. Cipher and
 * MessageDigest instances come from static pools shared by all instances, and each pool serves
 * only the first description it sees. Crypto failures are printed and rethrown as generic
 * exceptions.
 */
package lorlelin.communication.security;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lorlelin.communication.security.b.Key;
import lorlelin.communication.security.fastMD5.MD5;

/**
 * encrypts / decrypts data.
 */

public class KeyCipher {

	/**
	 * Provider name passed to every Cipher.getInstance call; message digests are looked up without
	 * naming a provider.
	 */
	public static final String PROVIDER = "CryptixCrypto";

        public static final String ALGO_BLOWFISH = "Blowfish";
        public static final String ALGO_TRIPLEDES = "TripleDES";
        public static final String ALGO_DES = "DES";
        public static final String ALGO_CAST5 = "CAST5";
        public static final String ALGO_DESEDE = "DESede";
        public static final String ALGO_RIJNDAEL = "Rijndael";
        public static final String ALGO_SKIPJACK = "SKIPJACK";
        public static final String ALGO_SQUARE = "Square";

        /**
         * Key types whose digest name equals this string are hashed with the bundled MD5 class
         * rather than a MessageDigest.
         */
        public static final String MD5 = "MD5";
	public static final String PKCS5 = "PKCS#5";
        /**
         * Compared with the key type's mode; ECB is the only mode initialised without an initial
         * vector.
         */
        public static final String ECB = "ECB";
        public byte keySpecLength = 8;

	private Key lorlelinKey;
	/**
	 * Transformation string "algorithm/mode/padding" handed to obtainCipher, which also uses it to
	 * decide whether the cipher pool applies.
	 */
	private String cipherDesc;
	private boolean isECB;
	/**
	 * Number of trailing decrypted bytes taken as the digest; it must equal the length
	 * getMessageDigest returns for this key type, or the split between text and digest falls in
	 * the wrong place.
	 */
	private int messageDigestLength;

        /**
         * Set only by generateSecretKey and null until then, so encryption and decryption need
         * that call first.
         */
        private SecretKey secretKey;

	/**
	 * Derives every per-key cipher setting from the key type but does not rebuild secretKey; call
	 * generateSecretKey afterwards whenever the key changes.
	 */
	public void setLorlelinKey(Key lorlelinKey) {
		this.lorlelinKey = lorlelinKey;
		lorlelin.communication.security.b.KeyType keyType = lorlelinKey.getKeyType();

		String cipherAlgorithm = keyType.getCipherAlgorithm();
		String mode = keyType.getMode();
		String padding = keyType.getPadding();

		// For example, Blowfish, CBC and PKCS5Padding give "Blowfish/CBC/PKCS5Padding".
		cipherDesc = new StringBuffer().append(cipherAlgorithm).append("/").append(mode).
			append("/").append(padding).toString();

		// Exact, case-sensitive match; a mode written as "ecb" is initialised with an IV like any
		// other mode.
		isECB = mode.equals(ECB);
		messageDigestLength = keyType.getMessageDigestLength();
       	}


	public Key getLorlelinKey() {
		return lorlelinKey;
	}

        public void generateSecretKey() {
            // Reads whatever byte data the key holds at call time, so the key's byte data must be
            // set before this runs.
            secretKey =  new javax.crypto.spec.SecretKeySpec(lorlelinKey.getByteData(), lorlelinKey.getKeyType().getCipherAlgorithm());
        }

	/**
	 * Writes the encryption of data followed by its digest into output at outputOffset and returns
	 * the number of bytes written.
	 */
	public int encrypt(byte data[], int offset, int length, byte[] output, int outputOffset)
                throws NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException, Exception {
            int encryptFunc = 0;
          // The digest covers the plaintext only and is computed before any encryption.
          byte digest[] = getMessageDigest(data, offset, length);
          int encryptLength = length+digest.length;

	  // Reserves 8 bytes beyond text plus digest for what the cipher adds; e.g. 10 data bytes and
	  // a 16-byte digest give 26, so at least 34 bytes must be free past outputOffset, and an
	  // 8-byte block with PKCS#5 padding yields 32.
	  if (output.length-outputOffset < encryptLength + 8) {
               throw new Exception("KEYSAFE : The output buffer size is too small.");
          }


           try {
               // A pooled cipher is re-initialised below on every use, so state from the previous
               // message does not carry over.
               Cipher c = obtainCipher(cipherDesc);
               if (isECB) {
                   // ECB does not use an initial vector
                   c.init(Cipher.ENCRYPT_MODE, secretKey);
               } else {
                   // The IV is the first block-size bytes of the key's spec data, so the spec data
                   // must hold at least one cipher block, e.g. 8 bytes for an 8-byte block cipher,
                   // or IvParameterSpec throws.
                   c.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(lorlelinKey.getSpecData(),0, c.getBlockSize()));
               }
               // Bytes 0 to length-1 hold the data and the remaining bytes hold the digest, the
               // layout that decrypt splits apart again.
               byte[] textAndMessageDigest = new byte[encryptLength];
               System.arraycopy(data, offset, textAndMessageDigest, 0, length);
               System.arraycopy(digest, 0, textAndMessageDigest, length, digest.length);
               encryptFunc = c.doFinal(textAndMessageDigest, 0, encryptLength, output, outputOffset);

               releaseCipher(cipherDesc, c);
          } catch(InvalidKeyException ivke) {
                 ivke.printStackTrace();
                 throw new Exception("KEYSAFE: message cannot be encrypted.");
          } catch (BadPaddingException bpe) {
                 bpe.printStackTrace();
                 throw new Exception("KEYSAFE: message cannot be encrypted.");
          } catch(IllegalBlockSizeException ibse) {
                 ibse.printStackTrace();
                 throw new Exception("KEYSAFE: message cannot be encrypted.");
          } catch (InvalidAlgorithmParameterException iape) {
                 iape.printStackTrace();
                 throw new Exception("KEYSAFE: message cannot be encrypted.");
          } catch (NoSuchPaddingException nspe) {
                 nspe.printStackTrace();
                 throw new Exception("KEYSAFE: message cannot be encrypted.");
          }
	  return encryptFunc;
	}

	/**
	 * Same layout as the buffer version, but doFinal sizes the result itself, so no output-room
	 * check is needed.
	 */
	public byte[] encrypt(byte data[], int offset, int length)
		throws NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException, Exception {

          byte[] result = null;
          byte digest[] = getMessageDigest(data, offset, length);

          try {
              Cipher c = obtainCipher(cipherDesc);
              if (isECB) {
                   c.init(Cipher.ENCRYPT_MODE, secretKey);
              } else {
                   c.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(lorlelinKey.getSpecData(), 0, c.getBlockSize()));
              }
              byte[] textAndMessageDigest = new byte[length + digest.length];
              System.arraycopy(data, offset, textAndMessageDigest, 0, length);
              System.arraycopy(digest, 0, textAndMessageDigest, length, digest.length);
              // The result holds the whole ciphertext, e.g. 32 bytes for 10 data bytes, a 16-byte
              // digest and an 8-byte block with PKCS#5 padding.
              result = c.doFinal(textAndMessageDigest);
              releaseCipher(cipherDesc, c);
          } catch(InvalidKeyException ivke) {
                ivke.printStackTrace();
                throw new Exception("KEYSAFE: message cannot be encrypted.");
          } catch (BadPaddingException bpe) {
                bpe.printStackTrace();
                throw new Exception("KEYSAFE: message cannot be encrypted.");
          } catch(IllegalBlockSizeException ibse) {
                ibse.printStackTrace();
                throw new Exception("KEYSAFE: message cannot be encrypted.");
          } catch (InvalidAlgorithmParameterException iape) {
		iape.printStackTrace();
                throw new Exception("KEYSAFE: message cannot be encrypted.");
          } catch (NoSuchPaddingException nspe) {
                nspe.printStackTrace();
                throw new Exception("KEYSAFE: message cannot be encrypted.");
          }
          return result;
        }

	/**
	 * Decrypts into output and checks the trailing digest; it returns the plaintext length, and
	 * the digest bytes stay in output just past the plaintext.
	 */
	public int decrypt(byte[] data, int offset, int length, byte[] output, int outputOffset)
                throws NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException, Exception {

            int originalTextLength = 0;
            int outputLength = 0;
            // Requires room for data.length bytes past outputOffset, measured on the whole input
            // array.
            if (output.length-outputOffset <data.length) {
                throw new Exception("KEYSAFE : The output buffer size is too small.");
            }

            try {
                Cipher c = obtainCipher(cipherDesc);

                if (isECB) {
                    c.init(Cipher.DECRYPT_MODE, secretKey);
                } else {
	            c.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(lorlelinKey.getSpecData(),0, c.getBlockSize()));
                }
		outputLength = c.doFinal(data, offset, length, output, outputOffset);
                // For example, 32 ciphertext bytes that decrypt to 26, with a digest length of 16,
                // leave the first 10 bytes as the text.
                originalTextLength = outputLength - messageDigestLength;
		// The cipher is released before the digest check, so a digest mismatch still returns it to
		// the pool.
		releaseCipher(cipherDesc, c);
                byte[] messageDigest1 = getMessageDigest(output, outputOffset, originalTextLength);
		byte[] messageDigest2 = new byte[messageDigestLength];
		System.arraycopy(output, outputOffset+originalTextLength, messageDigest2, 0, messageDigestLength);
		// MessageDigest.isEqual also compares the two array lengths.
		if (!MessageDigest.isEqual(messageDigest1, messageDigest2)) {
                    // Thrown inside the try but not of a caught type, so it reaches the caller
                    // with this message.
                    throw new Exception("KEYSAFE: message digest does not match.");
                }
            } catch(InvalidKeyException ivke) {
                ivke.printStackTrace();
                throw new Exception("KEYSAFE: message cannot be decrypted.");
            } catch (BadPaddingException bpe) {
                bpe.printStackTrace();
                throw new Exception("KEYSAFE: message cannot be decrypted.");
            } catch(IllegalBlockSizeException ibse) {
                ibse.printStackTrace();
                throw new Exception("KEYSAFE: message cannot be decrypted.");
            } catch (InvalidAlgorithmParameterException iape) {
                iape.printStackTrace();
                throw new Exception("KEYSAFE: message cannot be decrypted.");
            } catch (NoSuchPaddingException nspe) {
                nspe.printStackTrace();
                throw new Exception("KEYSAFE: message cannot be decrypted.");
            }

            return originalTextLength;
        }

	/**
	 * Returns the whole decrypted buffer with the digest still at its end; returnLength[0]
	 * receives the plaintext length, so callers read only that many leading bytes, and
	 * returnLength needs at least one element.
	 */
	public byte[] decrypt(byte[] data, int offset, int length, int[] returnLength)
		throws NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException, Exception {

          int originalTextLength = 0;
	  byte[] decipherText = null;
          try {
            Cipher c = obtainCipher(cipherDesc);
            if (isECB) {
                c.init(Cipher.DECRYPT_MODE, secretKey);
            } else {
                c.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(lorlelinKey.getSpecData(),0, c.getBlockSize()));
            }
	    decipherText = c.doFinal(data, offset, length);
            originalTextLength = decipherText.length - messageDigestLength;
            byte[] checkMessageDigest = getMessageDigest(decipherText, 0, originalTextLength);
	    releaseCipher(cipherDesc, c);
	    int i = 0;
	    boolean messageDigestIsNotCorrupted = true;
            // Stops at the first differing byte and checks only messageDigestLength bytes of the
            // recomputed digest.
            while (messageDigestIsNotCorrupted && i < messageDigestLength) {
               if (checkMessageDigest[i] != decipherText[i+originalTextLength]) {
                    messageDigestIsNotCorrupted = false;
               }
               i++;
            }
            if (!messageDigestIsNotCorrupted) {
                throw new Exception("KEYSAFE: message digest does not match.");
            }
           } catch(InvalidKeyException ivke) {
                 ivke.printStackTrace();
                 throw new Exception("KEYSAFE: message cannot be decrypted.");
           } catch (BadPaddingException bpe) {
                  bpe.printStackTrace();
                  throw new Exception("KEYSAFE: message cannot be decrypted.");
           } catch(IllegalBlockSizeException ibse) {
                  ibse.printStackTrace();
                  throw new Exception("KEYSAFE: message cannot be decrypted.");
           } catch (InvalidAlgorithmParameterException iape) {
                  iape.printStackTrace();
                  throw new Exception("KEYSAFE: message cannot be decrypted.");
           } catch (NoSuchPaddingException nspe) {
                  nspe.printStackTrace();
                  throw new Exception("KEYSAFE: message cannot be decrypted.");
           }
           // Set only when decryption and the digest check both succeed.
           returnLength[0] = originalTextLength;
           return decipherText;
      }

        public byte[] encrypt(byte data[]) throws
               NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException, Exception {
               return encrypt(data, 0, data.length);
        }

        public byte[] decrypt(byte[] data) throws
		NoSuchProviderException, NoSuchAlgorithmException, NoSuchPaddingException, Exception {
                // The length is discarded here, so the returned array still ends with the digest
                // bytes.
                return decrypt(data, 0, data.length, new int[]{0});
        }

	/**
	 * The digest name is read from the key type on each call: MD5 uses a fresh bundled MD5 object,
	 * and any other name uses a pooled MessageDigest from the installed providers.
	 */
	public byte[] getMessageDigest(byte[] data, int offset, int lenght)
		throws NoSuchProviderException, NoSuchAlgorithmException {

          String messageDigestDesc = lorlelinKey.getKeyType().getMessageDigest();

          if (messageDigestDesc.equals(MD5)) {
              MD5 test = new MD5();
              test.Update(data, offset, lenght);
              return test.Final();
          } else {
	      MessageDigest mDInstance = obtainMessageDigest(messageDigestDesc);
              mDInstance.update(data, offset, lenght);

              byte[] result = mDInstance.digest();

	     releaseMessageDigest(messageDigestDesc, mDInstance);

             return result;
         }
       }


	// Message digest instances are pooled for the first digest description seen
	private static ArrayList messageDigestCache = new ArrayList(20);
        /**
         * Fixed by the first obtainMessageDigest call and never changed; digests with other names
         * bypass the pool.
         */
        private static String messageDigestDesc = null;

	/**
	 * Pops the most recently released instance, or creates one when the pool is empty; the pool
	 * has no upper bound, and 20 is only the list's initial capacity.
	 */
	private static MessageDigest obtainMessageDigest(String desc) throws NoSuchAlgorithmException {
                if (messageDigestDesc == null) {
                    messageDigestDesc = desc;
                }

		if (!messageDigestDesc.equals(desc)) return MessageDigest.getInstance(desc);
		synchronized (messageDigestCache) {
			int size = messageDigestCache.size();
			if (size != 0) {
				return (MessageDigest) messageDigestCache.remove(size - 1);
			}
  		}
		return MessageDigest.getInstance(messageDigestDesc);
	}

	private static void releaseMessageDigest(String desc, MessageDigest messageDigest) {
	        // Instances of other algorithms are dropped, matching obtainMessageDigest, which never
	        // pools them; this relies on obtainMessageDigest having set messageDigestDesc first.
	        if (!messageDigestDesc.equals(desc)) return;
           	// Reset so leftover input cannot reach the next caller's digest.
           	messageDigest.reset();
		synchronized (messageDigestCache) {
	        	messageDigestCache.add(messageDigest);
		}
        }


       	// Cipher instances are pooled for the first cipher description seen


	private static ArrayList cipherCache = new ArrayList(20);
        /**
         * Set by the first obtainCipher call for the whole class; any other transformation always
         * gets a new, unpooled cipher.
         */
        private static String singleDesc = null;


	/**
	 * Same pool scheme as obtainMessageDigest, except that every lookup names PROVIDER.
	 */
	private static Cipher obtainCipher(String desc) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException {
		if (singleDesc == null) {
			singleDesc = desc;
		}

		if (!singleDesc.equals(desc)) return Cipher.getInstance(desc, PROVIDER);
		synchronized (cipherCache) {
			int size = cipherCache.size();
			if (size != 0) {
				return (Cipher) cipherCache.remove(size - 1);
			}
  		}
		return Cipher.getInstance(desc, PROVIDER);
	}

	private static void releaseCipher(String desc, Cipher cipher) {
	        // The cipher is not reset here because every caller calls init before using a cipher.
	        if (!singleDesc.equals(desc)) return;
		synchronized (cipherCache) {
	        	cipherCache.add(cipher);
		}
        }

}
