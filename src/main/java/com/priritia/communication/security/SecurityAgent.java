package com.priritia.communication.security;

import com.priritia.communication.ParticipantId;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;

import javax.crypto.SecretKey;

/**
 * Create a SecurityAgent instance through <code>CommunicationFactory</code>.
 * The runtime security includes authentication for user and node/device,
 * confidentiality, integrity, non-repudiation and key management. This
 * interface defines many of the base security operations and the specific
 * security APIs for readers:<code>ReceiverPortSystem</code> and  
 * writer: <code>SenderPortSystem</code>.
 * 
 * <pre>
 * Security API Table for read/Write:
 * Command		 | Direction      | Responsibility
 * REQ_PUB_KEY	   Device->Server   ReadPort requests Server for a PubKey.
 * PUB_KEY      	Server->Device   Server replies to ReadPort with its PubKey. 
 * READ_AUTH        Device->Device   ReadPort requests authorization of 
 *                                   WritePort. The key of use for encryption 
 *                                   is the ReadPort Public Key. 
 * REG_USER         Device->Server   WritePort requests User regstration
 *                                   through a Server.  The key of use for 
 *                                   encryption is the ReadPort Public Key. 
 * UPD_AUTH         Device->Server   ReadPort sends new user authorization
 *                                   to Server. 
 * SHARE_KEY_REST   Device->Device   WritePort sends SK (byte 101 to end) 
 *                                   to ReadPort. The key of use for encryption 
 *                                   is the ReadPort Public Key.
 * WRITE_AUTH       Device->Device   WritePort sends its Secret Key (bytes 1-100)
 *                                   to ReadPort. The key of use for encryption 
 *                                   is the ReadPort Public Key.
 * GRANT_REJECT     Device->Device   ReadPort notifies WritePort of granted or 
 *                                   or rejected request.
 * SHARE_KEY        Server->Device   Server sends updated Secret Key to ReadPort.
 *                                   The key of use for encryption is the ReadPort
 *                                   Public Key.
 * UPD_USER         Server->Device   Server sends new authorized user list to  
 *                                   ReadPort. The key of use for encryption 
 *                                   is the ReadPort Public Key.
 * UPD_USER_REST    Server->Device   Server sends new authorized user list after 
 *                                   addition to end of the list to ReadPort. The 
 *                                   key of use for encryption is the ReadPort Public Key.
 * ACK              Server->Device   Server acknowledges updates to the ReadPort.
 * 
 * </pre>
 * 
 */
public interface SecurityAgent {
	
	/** System message request type code for Send Secret Key */
	public static final int TYPE_SEND_SECRET_KEY = 1;
	
	/** System message request type code for Request Public Key */
	public static final int TYPE_REQUEST_PUB_KEY = 2;
	
	/** System message request type code for Authenticate a Participant */
	public static final int TYPE_AUTH = 3;

	/** System message request type code for Register a User */
	public static final int TYPE_REG_USER = 4;
		
	/** System message property key for the request type */
	public static final String SECURITY_SYSTEM_MESSAGE_REQUEST_TYPE = "SECURITY_SYSTEM_MESSAGE_REQUEST_TYPE";
	
	/** System message property key for data of public key */
	public static final String DATA_PUBLIC_KEY = "PUB_KEY";
	
	/** System message property key for data of secret key(sk) */
	public static final String DATA_SHARE_KEY = "SHARE_KEY";
	
	/** System message property key for the rest data of secret key(sk) except the sk data */
	public static final String DATA_SHARE_KEY_REST = "SHARE_KEY_REST";
	
	/** System message property key for the signature info of secret key(sk) */
	public static final String DATA_SHARE_KEY_SIGNATURE = "SHARE_KEY_SIGNATURE";
	
	/** System message property key for the Asymmetric encryption key pair */
	public static final String DATA_KEY_PAIR = "KEY_PAIR";
	
	
	/** System message property key for user name */
	public static final String DATA_USER_NAME = "DATA_USER_NAME";
	
	/** System message property key for node id */
	public static final String DATA_NODE_ID = "DATA_NODE_ID";
	
	/** System message property key for password */
	public static final String DATA_PASSWORD = "DATA_PASSWORD";
	
	/** System message property key for client user account */
	public static final String DATA_USER_ACCOUNT = "DATA_USER_ACCOUNT";
	
	/** System message property key for all additional user information */
	public static final String DATA_USER_INFO = "DATA_USER_INFO";
	
	/** System message property key for user authentication data */
	public static final String DATA_USER_AUTHENTICATION = "DATA_USER_AUTHENTICATION";
	
	/** System message property key for user registration data */
	public static final String DATA_USER_REGISTRATION = "DATA_USER_REGISTRATION";
	
	
	/**
	 * Generate a pair of keys for asymmetric encryption
	 *  
	 * @return the generated KeyPair
	 */
	public KeyPair generateKeyPair() throws Exception;

	/**
	 * Generate a secret key that can be used to encrypt a message
     * between the destination of a ReadSystem and the WriteSystem 
     * that sends this message. The key is also saved into a key store.
	 * 
	 * @param remoteId a <code>ParticipantId</code> uniquely identifies the destination of 
     *                 a ReadSystem that is playing the receiver role to communicate with 
     *                 current writePortSystem
     * @param disablePersistent to disable persistence of storing secret key
     *                          If true, means disable to store the secret key into key store.
	 * @return the generated SecretKey 
	 * @exception Exception
	 */
	public SecretKey generateSecretKey(ParticipantId remoteId, boolean disablePersistent) throws Exception;
	
	/**
	 * Send the secret key to received ReadPorts
	 * 
	 * @param sharedKey the SecretKey that needs to be sent out
	 * @param correlationId the send attempt correlationId
	 * @param receivers the list of <code>ParticipantId</code> to receive the key
	 * @return
	 * @throws Exception
	 */
	public List sendSecretKey(SecretKey sharedKey, ParticipantId correlationId, List receivers) throws Exception;
	
	/**
	 * Encrypt a shared key using an asymmetric encryption algorithm
	 * uses with Public Key of WritePort for independence.
	 *  
	 * @param sharedKey the code of shared key to be encrypted
	 * @param destPublicKey the Public Key of a WritePort to be used in encrypting a shared key 
	 * @return the encrypted shared key code in byte form
	 * @throws Exception
	 */
	public byte[] encryptSecretKey(byte[] sharedKey, PublicKey destPublicKey) throws Exception; 
	
	/**
	 * Encrypt a ReadSystem message using a secret key using the symmetric algorithm.
	 * 
	 * @param dataToEncrypt the message to be encrypted in byte form
	 * @param sharedKey the shared key to be used as source of encryption algorithm parameters
	 * @return the encrypted ReadSystem message
	 * @throws Exception
     * 
     * // TODO choose proper parameters for this method
	 */
	public byte[] encryptData(byte[] dataToEncrypt, SecretKey sharedKey) throws Exception; 
	
	/**
	 * Decrypt a secret key using an asymmetric encryption algorithm that
	 * uses the Private Key of the original encryptor for independence.
	 *  
	 * @param encryptedData the data to be decrypted in byte form
	 * @param privateKey the Private Key to be used in decrypting a shared key 
	 * @return the decrypted shared key code in byte form
	 * @throws Exception
	 */
	public byte[] decryptSecretKey(byte[] encryptedData, PrivateKey privateKey) throws Exception; 
	
	/**
	 * Decrypt an encrypted ReadSystem message using the shared secret for the Symmetric algorithm
	 * 
	 * @param dataToDecrypt the encrypted ReadSystem message in byte form
	 * @param sharedSecret the shared secret to be used as source of encryption algorithm parameters
	 * @return the decrypted ReadSystem message
	 * @throws Exception
     * 
     * // TODO choose proper parameters for this method
	 */
	public byte[] decryptData(byte[] dataToDecrypt, SecretKey sharedSecret) throws Exception;
	
	/**
	 * Sign the data with the private key of the sender. This
	 * step follows the message encryption.
	 * 
	 * To do: add signature algorithm ID
	 * 
	 * @param data the message to sign
	 * @param key the WritePort private key to used to sign the message 
	 * @return the signed data
	 */
	public byte[] signSignature(byte[] data, PrivateKey key) throws Exception;
	
	/**
	 * Verify the signature and authenticate the originator of a secret message.
	 * The receiver uses the public key of the sender.
	 * 
	 * To do: add signature algorithm ID
	 * 
	 * @param data the message signed
	 * @param signature the sender WritePort key signature 
	 * @param key the WritePort public key used to verify the signature
	 * @return true if signature original and genuine, else false 
	 */
	public boolean verifySignature(byte[] data, byte[] signature, PublicKey key) throws Exception;

	/**
	 * Authenticate a user or node with the given credentials.
	 * 
	 * @param authentication the credentials to authenticate
	 * @return the authenticated ParticipantId
	 * @throws Exception
	 */
	public ParticipantId authenticate(Authentication authentication) throws Exception;
	
	/**
	 * for some case which need to register node. you needn't find the associate ParticipantId, the participantName means
	 * the SecurityPlace itself.
	 * @param authentication
	 * @param participantName
	 * @return
	 * @throws Exception
	 */
	public ParticipantId authenticate(Authentication authentication, String participantName) throws Exception;
	
	/**
	 * Retrieve a Public Key for a ReadSystem. The method either
	 * has it prestored, or it requests the key from its storage unit 
	 * on the BSS by passing it the Correlation ID and the ReadSystem 
	 * Listener nodeId to use in retrieval.
	 * 
	 * @param nodeId The nodeId of the owner of the pair
	 * @return the PubKey
	 * @throws Exception
	 */
	public PublicKey getPublicKey(ParticipantId nodeId) throws Exception;	
	
	
	/**
	 * Counterpart of getPublicKey for the same node. A key from here is what decryptSecretKey and
	 * signSignature take, and it only works on data encrypted with the matching public key.
	 */
	public PrivateKey getPrivateKey(ParticipantId nodeId) throws Exception;	
	
	
	/**
	 * In the shown tests, only nodeId and authCode are set on the Authentication. The response
	 * carries both the public and private key of that node. A private key from one node's response
	 * cannot decrypt data encrypted with another node's public key.
	 */
	public AuthenticationResponse getKeyPairFromServer(Authentication authentication) throws Exception;
	
	/**
	 * Fetch A PublicKey from Keystore for a ReadSystem. The method  
	 * has it prestored.
	 * 
	 * @param remoteId the nodeId of a ReadSystem owning the public key
	 * @param privateKeyId the nodeId of private key owner, it deference to sourceId
	 * @return the PublicKey
	 */
	public PublicKey fetchPublicKey(ParticipantId remoteId, ParticipantId privateKeyId) throws Exception;
	
	/**
	 * Receive a shared Key from the ReadSystem after the Client is authenticated for
     * new user registration.
     * 
     * We don't define the method to receive the KeyStore, because the following two
     * steps are separate controls in separate threads, It requires the intermediate
     * results to be stored.
	 * 
	 * @param sourceId The owner of the public key used to encrypt the keyData
	 * @param targetId The owner of the private used to decrypt the keyData
	 * @param keyData The encrypted part of the key data to be decrypted
	 * @param remainKeyData The remaining part of the key data
	 * @param signature The signature of the data
	 * @param publicKey The public key used to verify the signature
	 * @throws Exception
	 */
	public void receiveSecretKey(ParticipantId sourceId, ParticipantId targetId, byte[] keyData,
			byte[] remainKeyData, byte[] signature, PublicKey publicKey) throws Exception;

	/**
	 * Get Secret Key from Cache or Secret Keystore for this ReadSystem. 
	 * The method either returns the Secret Key if already available 
	 * or stages a request to the ReadSystem and stashes the completion 
	 * correlationId.
	 * 
	 * @param remoteId the nodeId of a ReadSystem owner to use to recover the Secret Key
	 * @return the Secret Key
	 */
	public SecretKey getSecretKey(ParticipantId remoteId) throws Exception; 
	
	
	/**
	 * Remove cached key for a specific ReadSystem.
	 * @param remoteId the destination ReadSystem nodeId of the
	 * key to remove
	 */
	public void removeCache(ParticipantId remoteId);
	
}// end interface SecurityAgent
