/*
 * Authenticates users and nodes against records read through the shared database agent, and
 * creates those records with a newly generated key pair. Each private key is stored encrypted by a
 * password-based cipher whose key is read from a serialized file. The cipher's salt is the first 8
 * bytes of a SHA-1 digest of an id and a name: the user item id and user name for users, the owner
 * id and node name for nodes. Writing and reading must use the same pair. A successful
 * authentication decrypts the stored private key and returns it with the public key in the
 * response.
 */
package com.priritia.communication.server.security;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.authorization.TransactionRequest;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.security.AuthenticationResponse;
import com.priritia.communication.security.SecurityAgent;
import com.priritia.communication.server.database.DatabaseAgent;
import com.priritia.communication.server.database.DatabaseAgentImpl;
import com.priritia.communication.server.database.hibernate.IdTable;
import com.priritia.communication.server.database.hibernate.LoginItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.SecurityNodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.util.Converter;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;
import com.priritia.util.performance.StopWatch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.hibernate.Hibernate;
import org.hibernate.Session;

import lorlelin.util.encryption.PasswordHashing;

import java.util.Base64;

/**
 * Authentication agent class. Authenticate user or node information through database
 *
 */
public class ServerSecurityAgent {
	private static final Log log = LogFactory.getLog(ServerSecurityAgent.class);
	// the password serverkey.dat is made from when it is missing (setting ServerKeyPassword in
	// priritia4.properties); once the file exists, the key in it is used
	private static final char[] serverPasswd = ResourceUtilities.getResourceString("priritia4",
			"ServerKeyPassword", "CHANGE_ME_SERVER_PASSWORD").toCharArray();
	/**
	 * Used here only to generate key pairs for new users and nodes.
	 */
	private static SecurityAgent securityAgent = CommunicationFactory
			.getSingleton().createSecurityAgent();
	/**
	 * Every lookup, insert and update in this class goes through this shared agent.
	 */
	private static DatabaseAgent databaseAgent = DatabaseAgentImpl
			.getDatabaseAgentSingleton();
	/**
	 * Relative path, so it resolves against the working directory of the running process.
	 */
	private static final String serverKey = "./serverkey.dat";
	/**
	 * Used for both encryption and decryption; changing it stops previously stored private keys
	 * from decrypting.
	 */
	private static final int ITERATION_NUMBER = 1000;
	private static ServerSecurityAgent serverAuthenticationAgentSingleton = null;

	/**
	 * Synchronized so that concurrent first calls still create exactly one instance.
	 */
	public static synchronized ServerSecurityAgent getServerAuthenticationAgentSingleton() {
		if (null == serverAuthenticationAgentSingleton)
			serverAuthenticationAgentSingleton = new ServerSecurityAgent();
		return serverAuthenticationAgentSingleton;
	}

	private ServerSecurityAgent() {
	}

	/**
	 * perform user or node authentication
	 * 
	 * @param auth
	 * @return
	 * @throws Exception
	 */
	public AuthenticationResponse authenticate(Authentication auth)
			throws Exception {
		// nodeId -1 means authenticate user information, otherwise node information
		return auth.getNodeId() == -1L ? authenticateUser(auth)
				: authenticateDevice(auth);
	}

	/**
	 * Returns null when type is neither "user" nor "node"; begin and len are passed straight to
	 * the database agent.
	 */
	public List getScalabilityData(int begin, int len, String type) {
		List result = null;
		if ("user".equals(type)) {
			result = databaseAgent.getUserList(begin, len);
		} else if ("node".equals(type)) {
			result = databaseAgent.getNodeList(begin, len);
		}
		return result;
	}

	/**
	 * Same selection as the paged overload: "user" or "node", else null.
	 */
	public List getScalabilityData(String userOrNodes, String type) {
		List result = null;
		if ("user".equals(type)) {
			result = databaseAgent.getUserList(userOrNodes);
		} else if ("node".equals(type)) {
			result = databaseAgent.getNodeList(userOrNodes);
		}
		return result;
	}

	/**
	 * verify user name and password
	 * 
	 * @param auth
	 * @return
	 * @throws Exception
	 */
	private AuthenticationResponse authenticateUser(Authentication auth)
			throws Exception {
		// Label for the stopwatch; the user id is appended to it only when the login matches.
		String userId = "userId:";
		StopWatch watchAuthUser = new StopWatch("Authentication.1.2.1(authUser)");
		watchAuthUser.begin();
		AuthenticationResponse result = new AuthenticationResponse();
		LoginItem userItem = null;
		boolean isMatched = false;
		// An invitee name with a positive id is looked up by id, and it matches only if the stored
		// record is also an invitee; no password is checked. An id of 0 or less falls through to
		// the name and password lookup.
		if(UserItem.isInvitee(auth.getUserName()) && auth.getUserItemId() > 0) {
			userItem = databaseAgent.findLoginUser(new Long(auth.getUserItemId()));
			isMatched = userItem != null && UserItem.isInvitee(userItem.getUserName());
		}
		else {
			// Only invitee records are marked matched here; a non-invitee record found this way is
			// re-checked against the password below.
			userItem = databaseAgent.findLoginByUserNameAndPassword(auth.getUserName(), auth.getPassword());
			if(userItem != null && UserItem.isInvitee(userItem.getUserName()))
				isMatched = true;
		}		
		// When no record was found, isMatched is still false on both paths, so the login fails.
		if (userItem == null){
			result.setLoginSuccessed(isMatched);
		}
		else {
			
			// Only a non-invitee request re-checks the password. Example: an invitee name with id
			// 0 takes the else branch, and if that finds a non-invitee record, isMatched stays
			// false and this block is skipped, so the login fails.
			if(!UserItem.isInvitee(auth.getUserName())) {
				// A non-empty plain stored password is compared with the trimmed input; otherwise
				// the trimmed input is hashed with the user item id and compared to pswdhash.
				if(userItem.getPassword() != null && userItem.getPassword().length()>0)
					isMatched = MessageDigest.isEqual(auth.getPassword().trim().getBytes("UTF-8"), userItem.getPassword().getBytes("UTF-8"));
				else {
					String hashedPassword = PasswordHashing.hash256(auth.getPassword().trim(), userItem.getUserItemId().intValue());
					isMatched = userItem.getPswdhash() != null && MessageDigest.isEqual(hashedPassword.getBytes("UTF-8"), userItem.getPswdhash().getBytes("UTF-8"));
				}
			}
				
			result.setLoginSuccessed(isMatched);		
			if (isMatched == true) {
				userId = new StringBuffer().append(userId).append(
						userItem.getUserItemId()).toString();
				result.setItemId(userItem.getUserItemId());
				
				// Records saved without keys get a key pair generated and persisted before the
				// keys are read back below.
				if(userItem.getPublicKey() == null) {			
					StopWatch watchOldData = new StopWatch("Authentication.1.2.1.1(oldData)");
					watchOldData.begin();
					addKeyPairForLoginItem(userItem);
					databaseAgent.updateUser(userItem);
					watchOldData.end(userId);
				}
				
				// The blob holds the public key as serialized bytes, and Converter turns them back
				// into an object.
				byte[] publicKeyData = readData(userItem.getPublicKey()
						.getBinaryStream());				
				result.setPublicKey((PublicKey) Converter
						.getObject(publicKeyData));

				byte[] encryptData = readData(userItem.getPrivateKey()
						.getBinaryStream());
				// Must be the same id and name used when the key was encrypted in
				// addKeyPairForLoginItem; if either changes, the stored key no longer decrypts.
				byte[] hash = getHash(userItem.getUserItemId().longValue(),
						userItem.getUserName());
				byte[] privateKeyData = decryptPrivateKey(encryptData, hash);
				result.setPrivateKey((PrivateKey) Converter
						.getObject(privateKeyData));
			}
		}					
		// Logged with the bare prefix when the login failed.
		watchAuthUser.end(userId);
		return result;
	}
	
	/**
	 * Type 1 checks a user name and password; any other type checks a node id and auth code.
	 */
	public boolean verifyInformation(TransactionRequest req) throws Exception {
		// authorization type 1 means user information
		if(req.getAuthorizationType() == 1)
			return verifyUserInfomation(req.getUserName(), req.getPasswd());
		else
			return verifyNodeInformation(req.getNodeId(), req.getAuthCode());
	}
	
	public boolean verifyNodeInformation(long nodeId, long authCode) {
		// -1 is treated as an absent value for either field.
		if(nodeId == -1 || authCode == -1) {
			log.info("the value of nodeId or authCode is -1. ");
			return false;
		}
		
		SecurityNodeItem node = databaseAgent.findNodeById(nodeId);
		if (node == null)
			return false; 
		if (node.getAuthCode() == null){
			return false;
		}	
		// The stored code is unboxed and compared numerically with the supplied one.
		if(authCode != node.getAuthCode().longValue())
			return false;
		return true;
	}
	
	/**
	 * Unlike authenticateUser, this looks the user up by name only and returns a boolean, with no
	 * keys.
	 */
	public boolean verifyUserInfomation(String userName, String password) throws Exception {		
		if(userName == null) {
			log.info("user name is null. ");
			return false;
		}		
		// An invitee may omit the password; for an invitee, finding a record by that name is
		// enough.
		if(password == null && !UserItem.isInvitee(userName)) {
			log.info("password is null. ");
			return false;
		}
		
		StopWatch watchLoginUser = new StopWatch("Authorization.3.2.1.5(findLoginUser)");
		watchLoginUser.begin();
		LoginItem userItem = databaseAgent.findLoginUser(userName);
		watchLoginUser.end();
		
		if (userItem == null)
			return false;
		
		if(UserItem.isInvitee(userName))
			return true;
		else {
			// Same two-way check as authenticateUser: a plain stored password if one is present,
			// otherwise the salted hash in pswdhash.
			if(userItem.getPassword() != null && userItem.getPassword().length()>0)
				return MessageDigest.isEqual(password.trim().getBytes("UTF-8"), userItem.getPassword().getBytes("UTF-8"));
			else {
				String hashedPassword = PasswordHashing.hash256(password.trim(), userItem.getUserItemId().intValue());
				return MessageDigest.isEqual(userItem.getPswdhash().getBytes("UTF-8"), hashedPassword.getBytes("UTF-8"));
			}
		}
	}

	/**
	 * verify node information
	 * 
	 * @param auth
	 * @return
	 * @throws Exception
	 */
	private AuthenticationResponse authenticateDevice(Authentication auth)
			throws Exception {
		String nodeId = "nodeId:";
		StopWatch watchAuthDev = new StopWatch("Authentication.1.2.2(authDevice)");
		watchAuthDev.begin();
		AuthenticationResponse result = new AuthenticationResponse();
		SecurityNodeItem node = databaseAgent.findNodeById(auth.getNodeId());

		// A missing node, or a node without an auth code, fails at once.
		if (node == null || node.getAuthCode() == null) {
			result.setLoginSuccessed(false);
		} else {
			boolean isMatched = false;

			// Given the check above, this reduces to comparing the stored auth code with the
			// supplied one.
			if (node == null || node.getAuthCode() == null
					|| node.getAuthCode().longValue() == auth.getAuthCode()) {

				isMatched = true;
			}

			if (!isMatched) {
				result.setLoginSuccessed(false);
			} else {
				result.setLoginSuccessed(true);
				result.setItemId(node.getNodeId());

				nodeId = new StringBuffer().append(nodeId).append(
						node.getNodeId()).toString();

				// Like the user path, a node without keys gets a pair generated and saved before
				// it is read. The salt comes from the owner id and node name.
				if (node.getPublicKey() == null) {
					KeyPair keyPair = securityAgent.generateKeyPair();
					node.setPublicKey(Hibernate.createBlob(Converter
							.getBytes(keyPair.getPublic())));
					byte[] hash = getHash(node.getOwnerId().longValue(), node
							.getNodeName());
					byte[] pkData = encryptPrivateKey(Converter.getBytes(keyPair
							.getPrivate()), hash);
					node.setPrivateKey(Hibernate.createBlob(pkData));
					databaseAgent.updateNode(node);
				}
				byte[] publicKeyData = readData(node.getPublicKey()
						.getBinaryStream());
				result.setPublicKey((PublicKey) Converter
						.getObject(publicKeyData));

				byte[] encryptData = readData(node.getPrivateKey()
						.getBinaryStream());
				// Must use the same owner id and node name as the encryption at creation, or
				// decryption fails.
				byte[] hash = getHash(node.getOwnerId().longValue(), node
						.getNodeName());
				byte[] privateKeyData = decryptPrivateKey(encryptData, hash);
				result.setPrivateKey((PrivateKey) Converter
						.getObject(privateKeyData));
			}
		}
		watchAuthDev.end(nodeId);
		return result;
	}

	/**
	 * check is user name exist in database
	 * 
	 * @param userName
	 * @return
	 */
	public boolean checkExist(String userName) {
		// True when a user record with this name exists.
		return (databaseAgent.findUser(userName) == null ? false : true);
	}

	/**
	 * check is node id exist in database
	 * 
	 * @param nodeId
	 * @return
	 */
	public boolean checkExist(long nodeId) {
		// True when a node record with this id exists.
		return (databaseAgent.findNodeById(nodeId) == null ? false : true);
	}

	/**
	 * create new account in database
	 * 
	 * @param auth
	 * @throws Exception
	 */
	public void createUser(LoginItem auth) throws Exception {
		// Duplicate names are rejected before anything is built.
		LoginItem userItem = databaseAgent
				.findLoginUser(auth.getUserName());
		if (userItem != null) {
			throw new Exception("User is already existing");
		}

		try {
			// The caller's id is copied in before keys are added, because the key salt is derived
			// from it.
			userItem = new LoginItem(auth.getUserName(), auth.getPassword());
			userItem.setUserItemId(auth.getUserItemId());
			addKeyPairForLoginItem(userItem);
			databaseAgent.createUser(userItem);
		} catch (Exception e) {
			log.error("", e);
			throw e;
		}
	}

	/**
	 * create a user as same as createUser method, but the inviter id will put
	 * in referral table with the same session
	 * @param auth user information
	 * @param inviter inviter info
	 * @param session session using to do database operation
	 */
	public void createUserWithSession(LoginItem auth, LoginItem inviter, Session session) throws Exception{
		// Invitee names skip the duplicate check, so several invitee accounts can share a name.
		if(!UserItem.isInvitee(auth.getUserName())) {	
			LoginItem userItem = databaseAgent.findLoginUser(auth.getUserName(), session);
			if(userItem != null) {
				throw new Exception ("User is already existing");
			}
		}
		try {
			//get a unique id for the current user
			Long id = databaseAgent.getUniqueId(new IdTable(), session);
			auth.setUserItemId(id);
			auth.setCanId(new Long(1003));
			auth.setKeyId(new Long(-1));
			auth.setConnectionId(new Long(1004));
			databaseAgent.createUser(auth, session);
			// Both ids are narrowed to int for the referral record.
			databaseAgent.createReferralInfo(id.intValue(), inviter.getUserItemId().intValue(), session);
			
			addKeyPairForLoginItem(auth);
			databaseAgent.updateUser(auth, session);
			
		} catch (Exception e) {
			log.error("", e);
			throw e;
		}
		
	}	
		
	/**
	 * Requires a non-null user item id and user name. The random salt is stored Base64-encoded (32
	 * bytes become 44 characters); the private key itself is encrypted with the id/name hash.
	 */
	private void addKeyPairForLoginItem(LoginItem loginItem) throws Exception{
		byte[] salt = nextSalt();
		loginItem.setSalt(byteToBase64(salt));
		KeyPair keyPair = securityAgent.generateKeyPair();
		loginItem.setPublicKey(Hibernate.createBlob(Converter.getBytes(keyPair.getPublic())));
		byte[] hash = getHash(loginItem.getUserItemId().longValue(), loginItem.getUserName());
		byte[] privatekeyData = encryptPrivateKey(Converter.getBytes(keyPair.getPrivate()), hash);
		loginItem.setPrivateKey(Hibernate.createBlob(privatekeyData));
		
		//special process for one-way invitee account
		if(loginItem.getUserName().equals("INVITEE")) {
			// Replaces pswdhash with the hash of its current value and the user id, so the field
			// must hold the raw value before this call.
			loginItem.setPswdhash(PasswordHashing.hash256(loginItem.getPswdhash(), loginItem.getUserItemId().intValue()));
		}		
	}

	/**
	 * create new node in database
	 * 
	 * @param auth
	 * @throws Exception
	 */
	public void createNode(SecurityNodeItem auth) throws Exception {
		// The node id must be non-null here, since it is unboxed for the lookup.
		SecurityNodeItem node = databaseAgent.findNodeById(auth
				.getNodeId().longValue());
		if (node != null) {
			throw new Exception("Node is already existing");
		}

		try {
			// The salt for the private key comes from the caller's owner id and node name, the
			// same values copied into the new node.
			node = new SecurityNodeItem(auth.getNodeId(),
					auth.getNodeName(), auth.getOwnerId());
			KeyPair keyPair = securityAgent.generateKeyPair();

			node.setPublicKey(Hibernate.createBlob(Converter.getBytes(keyPair
					.getPublic())));
			byte[] hash = getHash(auth.getOwnerId().longValue(),
					auth.getNodeName());
			byte[] pkData = encryptPrivateKey(Converter.getBytes(keyPair
					.getPrivate()), hash);
			node.setPrivateKey(Hibernate.createBlob(pkData));
			node.setFlags(auth.getFlags());
			databaseAgent.createNode(node);
		} catch (Exception e) {
			log.error("", e);
			throw e;
		}
	}
	
	/**
	 * create node as same as createNode method, group less with the same session
	 */
	public void createNodeWithSession(NodeItem auth, Session session) throws Exception {
		SecurityNodeItem node = null;		
		// A null node id skips the duplicate check; the id the database assigns is copied back to
		// auth after creation.
		if(auth.getNodeId() != null ) {
			node = databaseAgent.findNodeById(auth.getNodeId().longValue(), session);
			if(node != null) {
				throw new Exception("Node already exists. node id = " + auth.getNodeId().longValue());
			}
		}
		try {
			node = new SecurityNodeItem(auth.getNodeId(),
					auth.getNodeName(), auth.getOwnerId());
			KeyPair keyPair = securityAgent.generateKeyPair();

			node.setPublicKey(Hibernate.createBlob(Converter.getBytes(keyPair
					.getPublic())));
			byte[] hash = getHash(auth.getOwnerId().longValue(),
					auth.getNodeName());
			byte[] pkData = encryptPrivateKey(Converter.getBytes(keyPair
					.getPrivate()), hash);
			node.setPrivateKey(Hibernate.createBlob(pkData));
			node.setFlags(auth.getFlags());
			databaseAgent.createNode(node, session);
			
			//after create node, update node id to NodeItem object
			auth.setNodeId(node.getNodeId());
		} catch (Exception e) {
			log.error(e);
			throw e;
		}
	}	

	/**
	 * read data from data stream
	 * @param inputStream
	 * @return
	 * @throws Exception
	 */
	private byte[] readData(InputStream inputStream) throws Exception {
		// Copies the stream to its end in 512-byte chunks; an empty stream gives an empty array.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] data = new byte[512];
		int len;
		while ((len = inputStream.read(data)) != -1) {
			baos.write(data, 0, len);
		}
		return baos.toByteArray();
	}

	/**
	 * Encrypt private key data using server secret key
	 * 
	 * @param privateKeyData
	 * @param salt
	 * @return a byte array, which could be saved to DB
	 * @throws Exception 
	 */
	public byte[] encryptPrivateKey(byte[] privateKeyData, byte[] salt)
			throws Exception{
		// The salt is usually a 20-byte SHA-1 hash from getHash; processData keeps only its first
		// 8 bytes.
		return processData(Cipher.ENCRYPT_MODE, privateKeyData, salt);
	}

	/**
	 * Decrypt private key data using server secret key
	 * 
	 * @param privateKeyData
	 * @param salt
	 * @return
	 * @throws Exception 
	 */
	public byte[] decryptPrivateKey(byte[] privateKeyData, byte[] salt)
			throws Exception {
		return processData(Cipher.DECRYPT_MODE, privateKeyData, salt);
	}
	
	/**
	 * Run the server PBE cipher in the given mode, using the first 8 bytes of salt
	 */
	private byte[] processData(int mode,
			byte[] privateKeyData, byte[] salt) throws Exception{
		// The salt is truncated or zero-padded to exactly 8 bytes. A 20-byte hash keeps bytes 0 to
		// 7; a 5-byte salt keeps its 5 bytes followed by three zeros.
		byte[] result = null;
		SecretKey secretKey = getServerSecretKey();
		// Must be the same algorithm as the secret key factory in generateServerSecretKey.
		Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
		byte[] salt8 = new byte[8];
		int len = salt.length < salt8.length ? salt.length : salt8.length;
		System.arraycopy(salt, 0, salt8, 0, len);
		PBEParameterSpec parameterSpec = new PBEParameterSpec(salt8,
				ITERATION_NUMBER);
		// Both modes use the same key, salt and iteration count, so decryption inverts encryption.
		cipher.init(mode, secretKey, parameterSpec);
		result = cipher.doFinal(privateKeyData);
		return result;
	}
	
	/**
	 * Creates the key file on first use and then reads it back, so every later call, and every
	 * restart, uses the stored key.
	 */
	public synchronized SecretKey getServerSecretKey() throws Exception {
		try {
			File keyFile = new File(serverKey);
			if (!keyFile.exists()) {
				generateServerSecretKey();
			}
			ObjectInputStream input = new ObjectInputStream(new FileInputStream(
					serverKey));
			// The file holds exactly one serialized SecretKey object.
			SecretKey secretKey = (SecretKey) input.readObject();
			input.close();
			
			return secretKey;
		} catch (Exception e) {
			log.error(e);
			throw e;
		}		
	}

	
	public void generateServerSecretKey() throws Exception {
		try {
			// The key comes only from the configured password; the file is what keeps it stable.
			PBEKeySpec pbks = new PBEKeySpec(serverPasswd);
			SecretKeyFactory kf = SecretKeyFactory
					.getInstance("PBEWithMD5AndDES");
			SecretKey k = kf.generateSecret(pbks);
			
			File keyFile = new File(serverKey);
			// If the file already exists, createNewFile does nothing, but the output stream below
			// overwrites it. Calling this directly therefore replaces the key, and private keys
			// encrypted with the old key no longer decrypt.
			keyFile.createNewFile();
			ObjectOutputStream output = new ObjectOutputStream(
					new FileOutputStream(keyFile));				
			output.writeObject(k);
			output.flush();
			output.close();
		} catch (Exception e) {
			log.error(e);
			throw e;
		}
	}

	public byte[] getHash(long id, String name)
			throws Exception {
		// The id's decimal digits are followed directly by the name. For example, id 42 with name
		// "node" is hashed as "42node".
		StringBuffer sb = new StringBuffer();
		sb.append(id).append(name);		
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		// Reset the digest
		digest.reset();				
		// Encodes the text with the platform default charset, so non-ASCII names hash according to
		// that setting.
		return digest.digest(sb.toString().getBytes());
	}
	
	public byte[] getHash(int iterationNb, String password, byte[] salt)
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		// Hashes the salt followed by the UTF-8 password once, then re-hashes the result
		// iterationNb more times; with 0 iterations the single first digest is returned.
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		digest.reset();
		digest.update(salt);
		byte[] input = digest.digest(password.getBytes("UTF-8"));
		for (int i = 0; i < iterationNb; i++) {
			digest.reset();
			input = digest.digest(input);
		}
		return input;
	}

	public byte[] nextSalt() throws Exception {
		// Produces 32 random bytes for each call.
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		byte[] bSalt = new byte[32];
		random.nextBytes(bSalt);
		return bSalt;
	}

	public static byte[] base64ToByte(String data) throws IOException {
		// The MIME decoder skips line separators, and the basic encoder below writes none, so
		// values round-trip through the pair.
		Base64.Decoder decoder = Base64.getMimeDecoder();
		return decoder.decode(data);
	}

	public static String byteToBase64(byte[] data) {
		Base64.Encoder endecoder = Base64.getEncoder();
		return endecoder.encodeToString(data);
	}
	
	
	/**
	 * Looks up a single login by a fixed name and logs its user name.
	 */
	public static void main(String[] args) {
		LoginItem loginItem = databaseAgent.findLoginUser("sample_user");
		log.info(loginItem.getUserName());
	}	
}
