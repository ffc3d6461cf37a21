/*
 * Exercises the SecurityAgent supplied by CommunicationFactory: key pair creation and
 * serialization, a symmetric round trip, asymmetric encryption of secret key bytes, signing and
 * verification, server-issued key pairs and key store lookup. Each test runs a forward step
 * (encrypt, sign) followed by its inverse (decrypt, verify) and compares the outcome with the
 * original bytes. testDecryptUsePrivateKey depends on getKeyPairFromServer answering for fixed
 * node ids and auth codes.
 */
package com.priritia.communication.security;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.ParticipantId;
import com.priritia.util.Converter;
import com.priritia.util.XStreamUtil;
import com.priritia.util.compression.DeflaterCompression;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.SecretKey;

import junit.framework.Assert;
import junit.framework.TestCase;

/**
 * This is the test class of SecurityAgent.
 * 
 * 
 */
public class TestSecurityAgent extends TestCase {

	SecurityAgent securityAgent;

	/**
	 * JUnit 3 builds one instance per test method, so each test gets an agent created here.
	 */
	public TestSecurityAgent() {
		super();
		securityAgent = CommunicationFactory.getSingleton()
				.createSecurityAgent();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#setUp()
	 */
	protected void setUp() throws Exception {
		super.setUp();
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see junit.framework.TestCase#tearDown()
	 */
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	/**
	 * generate key pair.
	 * 
	 * @throws Exception
	 */
	public void testgenerateKeyPair() throws Exception {
		KeyPair keyPair = securityAgent.generateKeyPair();

		Assert.assertNotNull(keyPair);
		Assert.assertNotNull(keyPair.getPublic());
		Assert.assertNotNull(keyPair.getPrivate());
		
		System.out.println(keyPair.toString());
		
		// Serializing and then deserializing the pair checks that a KeyPair survives the same
		// Converter path used for other key data.
		byte[] data = Converter.getBytes(keyPair);
		System.out.println(data.length);
		
		Object obj = Converter.getObject(data);
		Assert.assertTrue(obj instanceof KeyPair);
	}

	/*
	 * Test method for
	 * 'com.priritia.communication.security.TestSecurityAgent.authUser()'
	 */
	public void testAuthUser() {
	}

	public void testSymmetricEncryptionDecryption() throws Exception {
		final String content = "I am a hero!";
		// Passing false leaves persistence on, so the key is also written to the key store.
		SecretKey secretKey = securityAgent.generateSecretKey(
				new ParticipantId("ab"), false);
		
		byte[] encryptData = securityAgent.encryptData(content.getBytes(), secretKey);
		byte[] decryptData = securityAgent.decryptData(encryptData, secretKey);
		
		Assert.assertEquals(content, new String(decryptData));
		
		System.out.println(byte2hex(content.getBytes()));
		System.out.println(byte2hex(decryptData));
		System.out.println(new String(decryptData));
	}
	
	/**
	 * Test Decrypt using right private key from getKeyPairFromServer and wrong
	 * private key of another node from getKeyPairFromServer.
	 * 
	 * <p>
	 * Test1 encrypt the test data using the public key from getKeyPairFromServer,
	 * decrypt the test data using the matching private key. No Exception invoked.
	 * </p>
	 * 
	 * <p>
	 * Test2 encrypt the test data using the same public key, decrypt the
	 * test data using the private key of another node. An Exception invoked.
	 * </p>
	 * 
	 */
	public void testDecryptUsePrivateKey() throws Exception {
	
		Authentication authentication = new Authentication();
		AuthenticationResponse auresponse = null;
		
		authentication.setNodeId(1812);
		authentication.setAuthCode(-1541117358);
		// The response supplies both halves of this node's pair, so the test needs no locally
		// generated keys.
		auresponse = securityAgent.getKeyPairFromServer(authentication);
		PublicKey sourcePublicKey = auresponse.getPublicKey();
		PrivateKey sourcePrivateKey = auresponse.getPrivateKey();

		// prepare test data.
		byte[] testData = new String("just a test").getBytes();		
		byte[] encryptedData = securityAgent.encryptSecretKey(testData, 
										sourcePublicKey);
		byte[] decryptData = null;
		
		// The correct key.
		try {
			decryptData = securityAgent.decryptSecretKey(encryptedData,
					sourcePrivateKey);
			// A failed assertion throws AssertionFailedError, which is an Error, so the catch
			// below does not swallow it.
			assertTrue(
					"decrypt using correct private key unsuccessfully!", 
					Arrays.equals(testData, decryptData));
		} catch (Exception e) {
			fail("Unexcepted exception thrown when using correct private key!");
		} 
		
		// The incorrect key.
		encryptedData = securityAgent.encryptSecretKey(testData, 
				sourcePublicKey);
		
		// The same Authentication object is reused; only node id and auth code change to fetch a
		// second node's pair.
		authentication.setNodeId(1692);
		authentication.setAuthCode(1351759436);
		auresponse = securityAgent.getKeyPairFromServer(authentication);
		PrivateKey destPrivateKey = auresponse.getPrivateKey();
		try {
			decryptData = securityAgent.decryptSecretKey(encryptedData,
					destPrivateKey);
			// Reached only if decryption with the other node's private key returns normally; fail
			// throws an Error that escapes the Exception catch.
			fail("No excepted exception thrown when using error private key!");
		} catch (Exception e) {
			System.out.println("decrypt using incorrect private key unsuccessfully!");
		} 
	}
	
	/**
	 * get byte string representing the input.
	 * 
	 * @param b input data.
	 * @return string for byte array.
	 */
	private String byte2hex(byte[] b) {
		String hs="";
		String stmp="";
		for (int n=0;n<b.length;n++) {
			// Masking with 0xFF turns a negative byte into 0..255 before hex conversion, so -1
			// gives "ff" and not "ffffffff".
			stmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
			// Single-digit values are padded, so bytes {10, 255} become "0a:ff" and finally
			// "0A:FF".
			if (stmp.length()==1) {
				hs = hs + "0" + stmp;
			}
			else {
				hs = hs + stmp;
			}
			if (n<b.length-1) {
				hs = hs + ":";
			}
		}
		return hs.toUpperCase();
	}

	public void testAsymmetricEncryptionDecryptionXML() throws Exception {
		KeyPair keyPair = securityAgent.generateKeyPair();
		SecretKey secretKey = securityAgent.generateSecretKey(
				new ParticipantId("ab"), false);
		
		final String xmlSecretKey = XStreamUtil.toXML(secretKey);
		System.out.println(xmlSecretKey);
		
		// Compressing before encryption reduces the bytes handed to encryptSecretKey, so
		// decompression must follow decryption.
		byte[] originalData = DeflaterCompression.compress(xmlSecretKey.getBytes("UTF-8"));
		
		System.out.println("size of xmlSecretKey:" + originalData.length);
		
		byte[] encryptData = securityAgent.encryptSecretKey(originalData, keyPair.getPublic());
		byte[] descryptData = securityAgent.decryptSecretKey(encryptData, keyPair.getPrivate());
		byte[] deCompressData = DeflaterCompression.decompress(descryptData);
		
		System.out.println(new String(descryptData));
		// The comparison uses the decompressed text, checking that the XML survives compress,
		// encrypt, decrypt and decompress in that order.
		Assert.assertEquals(xmlSecretKey, new String(deCompressData, "UTF-8"));
	}
	
	public void testAsymmetricEncryptionDecryption() throws Exception {
		KeyPair keyPair = securityAgent.generateKeyPair();
		
		SecretKey secretKey = securityAgent.generateSecretKey(
				new ParticipantId("ab"), false);
		
		byte[] originalData = Converter.getBytes(secretKey);
		System.out.println("size of serializedSecretKey:" + originalData.length);
		
		// Only the first 100 serialized bytes are encrypted and the rest travel unencrypted, as
		// with the SHARE_KEY and SHARE_KEY_REST split; the serialized key must be at least 100
		// bytes long or the next allocation throws NegativeArraySizeException.
		byte[] skData = new byte[100];
		byte[] skDataRest = new byte[originalData.length - 100];
		System.arraycopy(originalData, 0, skData, 0, 100);
		System.arraycopy(originalData, 100, skDataRest, 0, skDataRest.length);
		System.out.println("size of serializedSecretKey compressData:" + skData.length);		
		byte[] encryptData = securityAgent.encryptSecretKey(skData, keyPair.getPublic());
		byte[] descryptData = securityAgent.decryptSecretKey(encryptData, keyPair.getPrivate());
		
		
		
		System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>   : " + descryptData.length);
		
		// Decrypted head and plain tail are joined in their original order; Arrays.equals then
		// requires the decrypted head to be exactly 100 bytes.
		byte[] descryptSecretKey = new byte[descryptData.length + skDataRest.length];
		System.arraycopy(descryptData, 0, descryptSecretKey, 0, descryptData.length);
		System.arraycopy(skDataRest, 0, descryptSecretKey, descryptData.length, skDataRest.length);
		
		Assert.assertTrue(Arrays.equals(originalData, descryptSecretKey));
		
		// Deserializing the rebuilt bytes confirms they form a usable SecretKey object again.
		SecretKey recoveredSecretKey = (SecretKey)Converter.getObject(descryptSecretKey);
	}
	
	public void testSignature() throws Exception {
		KeyPair keyPair = securityAgent.generateKeyPair();
		final String content = "I am a hero!";
		
		byte[] signedData = securityAgent.signSignature(content.getBytes(), keyPair.getPrivate());
		// Verification uses the public half of the same pair and the unchanged content bytes, so
		// any mismatch would make this return false.
		boolean verified = securityAgent.verifySignature(content.getBytes(), signedData, keyPair.getPublic());
		
		Assert.assertTrue(verified);
	}

	public void testKeyStore() throws Exception {
		// Passes only if getSecretKey can supply a key for "ab", for example one stored earlier by
		// generateSecretKey with persistence on.
		SecretKey secretKey = securityAgent.getSecretKey(new ParticipantId("ab"));
		Assert.assertNotNull(secretKey);
	}

}
