/*
 * Times cryptographic work through the JCA and JCE APIs: MD5 hashing, block encryption and
 * decryption through the CryptixCrypto provider, seeded SecureRandom output and DSA signing. The
 * static tables are indexed by a test ID. Entry n of CIPHER_STR, MODE_STR, PADDING_STR, PROVIDER
 * and KEY_LENGTH together describe one cipher setup. Input bytes and keys come from
 * Manager.getData, so every run works on the same data. Setup that must stay outside the timing
 * goes in initTest, which runs before the timed doTest.
 */
package lorlelin.embedded.test;


import cryptix.jce.provider.CryptixCrypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptoTests {
	public final static String messagedigestStr = "MD5";
		public EmbeddedTest[] getTests() {
		    return new EmbeddedTest[] {
              new SignatureTest(),
              new EncryptTest(1),
              new SecureRandomTest(),
              new MessageDigestTest(),
              new MessageDigestTest(),
              new EncryptTest(1),
              new EncryptTest(1),
              new DecryptTest(1),
              new DecryptTest(1),
		    };
		}
		/**
		 * Index 0 selects triple DES and index 1 selects Rijndael; getTests uses only index 1.
		 */
		public static final String[] CIPHER_STR = {"DESede", "Rijndael" };
		public static final String[] MODE_STR = {"ECB", "ECB"};
		public static final String[] PADDING_STR = {"PKCS#5", "PKCS#5", "PKCS5Padding"};
		public static final String[] PROVIDER = {"CryptixCrypto", "CryptixCrypto"};
		/**
		 * Key sizes in bytes for the matching CIPHER_STR entry: 24 bytes make a three-key DESede
		 * key and 16 bytes a 128-bit Rijndael key.
		 */
		public static final int[] KEY_LENGTH = {24, 16};
        public static final int BLOCK_LENGTH =  16 * 1024; // length of encryption data
        public static final int SIZE = 1024 * 1024; // size of entire data
        public static final int TEST_COUNT = 64; // size should be equal to TEST_COUNT * BLOCK_LENGTH
        /**
         * Joins algorithm, mode and padding with slashes and leaves out any null part. testID 1
         * gives "Rijndael/ECB/PKCS#5" and testID 0 gives "DESede/ECB/PKCS#5".
         */
        public static String getFullCipherStr(int testID) {
        	String result = CIPHER_STR[testID];
            if (MODE_STR[testID] != null) result += "/" + MODE_STR[testID];
            if (PADDING_STR[testID] != null) result += "/" + PADDING_STR[testID];
            return result;
        }
		
		public class MessageDigestTest extends EmbeddedTest {
		    byte[] blockData;
		    MessageDigest messageDigest;
		    public MessageDigestTest() {
		    }
			public String getName() {
				// BLOCK_LENGTH * TEST_COUNT / 1024 is 16384 * 64 / 1024 = 1024, so the name reads
				// "MessageDigest 1024K: MD5".
				return "MessageDigest " + (BLOCK_LENGTH * TEST_COUNT / 1024) + "K: " + CryptoTests.messagedigestStr;
			}
			public void initTest() throws Throwable {
			    blockData = Manager.getData(BLOCK_LENGTH);
		    	messageDigest = MessageDigest.getInstance(CryptoTests.messagedigestStr);
			}
			public boolean doTest() throws Throwable {
			    byte[] messageDigestData = null;
			    for (int i = 0; i < TEST_COUNT; i++) {
			        // digest() finishes the hash and resets the MessageDigest, so each pass hashes
			        // one 16 KB block on its own, not the whole 1 MB; only the last digest is
			        // kept.
			        messageDigest.update(blockData, 0, blockData.length);
                    messageDigestData = messageDigest.digest();
			    }
			    result = "Result Len = " + messageDigestData.length + ", " + messageDigestData[0];
				return (messageDigestData != null);
			}
		}
		private static byte[] getEncryptedData(byte[] blockData, byte[] keyData, int testID) throws Throwable {
	        String fullCipherStr = getFullCipherStr(testID);
	        // A new Cipher is looked up and initialised on every call, so provider lookup and key
	        // setup are part of each timed pass. Asking for a named provider needs that provider
	        // registered first, which the encrypt and decrypt tests do in initTest.
	        Cipher cipher =  (PROVIDER[testID] == null ? 
	        		Cipher.getInstance(fullCipherStr) : 
	        		Cipher.getInstance(fullCipherStr, PROVIDER[testID]));
		    SecretKeySpec secretKey = new SecretKeySpec(keyData, CIPHER_STR[testID]);
		    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		    return cipher.doFinal(blockData);
		}
		private static byte[] getDecryptedData(byte[] blockData, byte[] keyData, int testID) throws Throwable {
	        String fullCipherStr = getFullCipherStr(testID);
	        Cipher cipher =  (PROVIDER[testID] == null ? 
	        		Cipher.getInstance(fullCipherStr) : 
	        		Cipher.getInstance(fullCipherStr, PROVIDER[testID]));
		    SecretKeySpec secretKey = new SecretKeySpec(keyData, CIPHER_STR[testID]);
		    cipher.init(Cipher.DECRYPT_MODE, secretKey);
		    return cipher.doFinal(blockData);
		}

		public class EncryptTest extends EmbeddedTest {
		    byte[] blockData;
		    byte[] keyData;
		    int testID;
			public String getName() {
				return "Encrypt " + (BLOCK_LENGTH * TEST_COUNT / 1024) + "K: " + CIPHER_STR[testID];
			}
		    public EncryptTest(int testID) {
		        this.testID = testID;
		    }
			public void initTest() throws Throwable {
	            // Security.addProvider returns -1 and changes nothing when a provider of that name
	            // is already installed, so repeating this in each test instance has no further
	            // effect.
	            Security.addProvider(Security.getProvider("SunJCE"));
	            Provider cryptix_provider = new CryptixCrypto();
	            Security.addProvider(cryptix_provider);
			    blockData = Manager.getData(BLOCK_LENGTH);
			    keyData = Manager.getData(KEY_LENGTH[testID]);
			}
			public boolean doTest() throws Throwable {
				byte cipherData[] = null;
			    for (int i = 0; i < TEST_COUNT; i++) {
			    	cipherData = CryptoTests.getEncryptedData(blockData, keyData, testID);
			    }
			    result = "Result Len = " + cipherData.length + ", " + cipherData[0] + ", " + cipherData[1] + ", "
			        + cipherData[2];
			    return (cipherData != null);
			}
		}
		public class DecryptTest extends EmbeddedTest {
		    byte[] blockData;
		    byte[] keyData;
		    byte[] cipherData;
		    int testID;
			public String getName() {
				return "Decrypt " + (BLOCK_LENGTH * TEST_COUNT / 1024) + "K: " + CIPHER_STR[testID];
			}
		    public DecryptTest(int testID) {
		        this.testID = testID;
		    }
			public void initTest() throws Throwable {
	            Security.addProvider(Security.getProvider("SunJCE"));
	            Provider cryptix_provider = new CryptixCrypto();
	            Security.addProvider(cryptix_provider);
			    blockData = Manager.getData(BLOCK_LENGTH);
			    keyData = Manager.getData(KEY_LENGTH[testID]);
	            // The ciphertext is produced here, before timing starts, so doTest measures only
	            // decryption.
	            cipherData = CryptoTests.getEncryptedData(blockData, keyData, testID);
			}
			public boolean doTest() throws Throwable {
				byte decryptedData[] = null;
			    for (int i = 0; i < TEST_COUNT; i++) {
			        // Decrypting with the same key gives back the 16 KB getData block, so the
			        // reported first bytes are 0, 1 and 2.
			        decryptedData = CryptoTests.getDecryptedData(cipherData, keyData, testID);
			    }
			    result = "Result Len = " + decryptedData.length + ", " + decryptedData[0] + ", " + decryptedData[1] + ", "+ decryptedData[2];
			    return (cipherData != null);
			}
		}
		public class SecureRandomTest extends EmbeddedTest {
		    public SecureRandomTest() {
		    }
			public String getName() {
				return "Secure Random";
			}
			public boolean doTest() throws Throwable {
				int seedByteCount = 10;
				SecureRandom secureRandom = new SecureRandom();
				// generateSeed draws 10 bytes from the seed source, and setSeed adds them to the
				// generator's existing seed rather than replacing it.
				byte[] seed = secureRandom.generateSeed(seedByteCount);
				secureRandom.setSeed(seed);
				int resultInt = secureRandom.nextInt();
				result = "Random Int: " + resultInt;
				return true;
			}
		}
		public class SignatureTest extends EmbeddedTest {
		    public SignatureTest() {
		    }
			public String getName() {
				return "Signature";
			}
			public boolean doTest() throws Throwable {
				KeyPairGenerator keyGen =
				    KeyPairGenerator.getInstance("DSA");
				// The 1024-bit DSA key pair is generated inside doTest, so key generation counts
				// toward the measured time along with signing.
				keyGen.initialize(1024);
				KeyPair keypair = keyGen.genKeyPair();
				PrivateKey privateKey = keypair.getPrivate();
				keypair.getPublic();
				
				/*
				 * Create a Signature object and initialize it with the chosen key
				 */
				Signature dsig =
				    Signature.getInstance(privateKey.getAlgorithm());
				dsig.initSign(privateKey);
				for (int i = 0; i < 100; i++) {
				    dsig.update("hello world".getBytes());
				}
				byte[] signedData = dsig.sign();
				result = "Got Data: " + signedData.length;
				return true;
			}
		}
}
