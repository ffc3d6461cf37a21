/*
 * Manages per-participant RSA key pairs and Rijndael secret keys, and exchanges them with remote
 * participants. Authentication either downloads a key pair from an HTTPS authentication server or
 * generates one locally, then derives the participant id, caches the pair and creates a secret
 * key. A secret key reaches a peer in two steps: a type-2 security request fetches the peer's
 * public key, then part of the serialized key is RSA-encrypted and sent as a type-1 request;
 * receiveSecretKey reverses this. Keys live in static maps keyed by participant name and shared by
 * all instances, every lookup first resolves participant aliases, and ciphers are cached per key
 * and mode.
 */
package com.priritia.communication.security;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.channel.ParticipantManager;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.DiscoveryAgentImpl;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.HttpClientUtility;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.SystemSynchronizingAgent;
import com.priritia.util.CollectionUtil;
import com.priritia.util.Converter;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.XStreamUtil;
import com.priritia.util.exception.ConnectionException;
import com.priritia.util.exception.PririTiaAuthenticationException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.StopWatch;

import cryptix.jce.provider.CryptixCrypto;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Instances hold only the cipher caches; the key maps and the alias map are static, so keys stored
 * through one instance are visible through every other.
 */
public class SecurityAgentImpl implements SecurityAgent {

    private static final String PUBLIC_KEY_ALIAS_PREFIX = "PublicKey-";

    private static final String PRIVATE_KEY_ALIAS_PREFIX = "PrivateKey-";

    private static final String SECRET_KEY_ALIAS_PREFIX = "SecretKey-";

    /**
     * Key type codes passed to convertToKeyIdentifier to choose the keystore alias prefix.
     */
    private static final int PUBLIC_KEY = 1;

    private static final int PRIVATE_KEY = 2;

    private static final int SECRET_KEY = 3;

    private static final String KEYSTORE_TYPE = "JCEKS";

    /**
     * Cipher transformations are built from these with the CryptixCrypto provider; the symmetric
     * form uses no IV, so cipher.init needs only the key.
     */
    private static String symmetricAlgorithm = "Rijndael";
    private static String symmetricForm = "Rijndael/ECB/PKCS5Padding";

    private static String asymmetricAlgorithm = "RSA";
    private static String asymmetricForm = "RSA/ECB/PKCS#1";

    private boolean keystoreInitialFailed = true;

    private static Logger log = LoggerFactory.getLogger(SecurityAgentImpl.class);
    /**
     * Read once at class load, so raising the log level later does not turn on the output guarded
     * by this flag.
     */
    private static final boolean DEBUG = log.isDebugEnabled();

    /**
     * The keystore file sits in the JVM's working directory as it was when the class loaded.
     */
    private static final String keystoreFile = System.getProperty("user.dir") + File.separator +
    "priritia4Keystore.jks";
    private static final String keystorePwd = "KEYSTORE_PASSWORD";

    // Add the mapping based on aliasing of user participant (based on user item ID)
    // with the original participant
    private static final ConcurrentHashMap userParticipantExtMap = new ConcurrentHashMap();

    /**
     * Cached ciphers keyed by the Key object itself, one map per mode and algorithm family;
     * entries are created lazily in symmetricProcessData and asymmetricProcessData and dropped by
     * removeCache or clearCache.
     */
    private final Map encrypt_cipherMap = new ConcurrentHashMap();

    private final Map encrypt_cipherAsymetricMap = new ConcurrentHashMap();

    private final Map decrypt_cipherMap = new ConcurrentHashMap();

    private final Map decrypt_cipherAsymetricMap = new ConcurrentHashMap();

    /**
     * Read once at class load from the resource key as spelled; when true, public keys are also
     * written to and looked up from the keystore file.
     */
    private static final boolean persistentKey = ResourceUtilities.getResourceBoolean("priritia4",
        "persitentKey",false);

    private static String provider = "CryptixCrypto";

    /**
     * Shared 128-bit Rijndael generator; if the provider lookup fails the error is only logged and
     * keygen stays null, so generateSecretKey then throws NullPointerException when it
     * synchronizes on it.
     */
    private static KeyGenerator keygen = null;
    static {
        // Registers CryptixCrypto so that the provider name used in every getInstance call below
        // resolves.
        Security.addProvider(new CryptixCrypto());
        try {
            keygen = KeyGenerator.getInstance(symmetricAlgorithm, provider);
            keygen.init(128, new SecureRandom());
        }catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Key caches keyed by participant name, not by ParticipantId; Hashtable makes each single put
     * or get thread-safe.
     */
    private static Map publickeyMap = null;
    private static Map privatekeyMap = null;
    private static Map secretkeyMap = null;
    static {
        publickeyMap = new Hashtable();
        privatekeyMap = new Hashtable();
        secretkeyMap = new Hashtable();
    }

    /**
     * Each call builds a new instance, but because key state is static the instances share keys
     * and differ only in their cipher caches.
     */
    public synchronized static SecurityAgent createSecurityAgent() {
        return new SecurityAgentImpl();
    }

    protected SecurityAgentImpl() {
    }

    // Map to the aliasing particpant used for authentication only. It is not used in routing,
    // and to avoid confusion of the alias with the original participant.
    public void putUserParticipantExtMap(ParticipantId userPartcipantExt,
        ParticipantId userPartcipant) {
        // Maps an alias id to the original user id; getAliasKey reads it back so that key lookups
        // for the alias reach the original's keys.
        userParticipantExtMap.put(userPartcipantExt, userPartcipant);
    }

    // Map to the aliasing particpant used for authentication only. It is not used in routing,
    // and to avoid confusion of the alias with the original participant.
    public ParticipantId getUserParticipantExtMap(ParticipantId userPartcipantExt) {
        return (ParticipantId) userParticipantExtMap.get(userPartcipantExt);
    }

    /**
     * Produces a fresh 1024-bit RSA pair on every call; authenticate uses it when authentication
     * is off, and nothing is cached here.
     */
    public KeyPair generateKeyPair() throws Exception {
        KeyPairGenerator genKeyPair = KeyPairGenerator.getInstance(asymmetricAlgorithm, provider);
        genKeyPair.initialize(1024, new SecureRandom());
        // 取得密钥对
        return genKeyPair.generateKeyPair();
    }

    /**
     * With regenerated false, an existing key is returned as is, found through getAliasKey and,
     * when persistentKey is set, the keystore. With true, a new key replaces the cached entry
     * under pid's own name.
     */
    public SecretKey generateSecretKey(ParticipantId pid, boolean regenerated) throws Exception {
        SecretKey secretKey = null;
        if (!regenerated) {
            secretKey = getSecretKey(pid);
            if (null != secretKey) { return secretKey; }
        }

        // The KeyGenerator is shared static state, so generation is serialized on it.
        synchronized(keygen) {
           secretKey = keygen.generateKey();
        }

        // Stored under pid's name as given, while getSecretKey resolves the alias first; for an
        // aliased pid a later lookup reads the alias target's entry instead.
        addSecretKeyToMap(pid, secretKey);
        return secretKey;
    }

    // 查找public key，找不到，就向对方请求
    public PublicKey fetchPublicKey(ParticipantId source, ParticipantId destPid) throws Exception {
        // A cached key wins. Otherwise a type-2 request goes through the routing agent serving
        // destPid, and the returned PUB_KEY attribute is cached with addPublicKey, which also
        // writes it to the keystore when persistentKey is set. An ERROR responseStatus yields
        // null, which sendSecretKey counts as a failed participant.
        PublicKey publicKey = getPublicKey(destPid);
        if (publicKey != null) { return publicKey; }

        Message msg = CommunicationFactory.getSingleton().createMessage();
        msg.setSource(source);
        msg.setDestination(destPid);

        msg.addAttribute("SECURITY_SYSTEM_MESSAGE_REQUEST_TYPE", 2);

        ParticipantManager pm = CommunicationFactory.getSingleton().getParticipantManagerSingleton();
        log.info("Source pid:" + msg.getSource().getName() + " Dest pid:" + destPid.getName());
        RoutingAgentId rid = pm.getRoutingAgentId(destPid);
        log.info("Dest pid: " + destPid.getName() + " RA id:" + rid.getName());
        // sendMessage tries up to three times and rethrows the last failure, so a send failure
        // reaches the caller as an exception.
        Message response = sendMessage(msg, rid);
        if ("ERROR".equals(response.getAttribute("responseStatus"))) {
            log.warn("fetchPublicKey failed for " + destPid);
            return null;
        }

        publicKey = (PublicKey) response.getAttribute("PUB_KEY");
        addPublicKey(destPid, publicKey);

        if (DEBUG) {
            log.debug("fetchPublicKey Dest pid: " + destPid.getName() + " publickey:" + publicKey);
        }

        return publicKey;
    }

    /**
     * 发送密钥
     * @param secretKey
     * @param source
     * @param participantIds
     * @return the participants the key could not be sent to
     * @throws Exception
     */
    public List sendSecretKey(SecretKey secretKey, ParticipantId source, List participantIds) throws Exception {
        // Participants are handled one at a time. A missing public key or an ERROR reply only adds
        // that participant to the returned list, but any exception is logged and rethrown, which
        // ends the loop and leaves later participants unsent.
        List failedParticipants = new ArrayList(participantIds.size());

        for(int j=0; j<participantIds.size(); j++) {
            try {
                ParticipantId destPid = (ParticipantId) participantIds.get(j);

                log.info("Send secret from " + source.getName() +
                    " to participant.. pid=" + destPid.getName() );

                PublicKey destpk = fetchPublicKey(source, destPid);
                if (destpk == null) {
                    log.warn("public key is null for " + destPid);
                    failedParticipants.add(destPid);
                    continue;
                }

                // The receiver rejoins these bytes and reads them with ObjectInputStream. With
                // fewer than 100 bytes the skDataRest length below is negative and
                // NegativeArraySizeException is thrown.
                byte[] secretkeyData = Converter.getBytes(secretKey);

                // only the first 100 bytes are RSA-encrypted, the rest is sent as is
                byte[] skData = new byte[100];
                byte[] skDataRest = new byte[secretkeyData.length - skData.length];
                System.arraycopy(secretkeyData, 0, skData, 0, skData.length);
                System.arraycopy(secretkeyData, skData.length, skDataRest, 0,
                    skDataRest.length);
                // With a 1024-bit key, PKCS#1 RSA can encrypt at most 128 minus 11 padding bytes,
                // so 117, and the 100-byte chunk fits.
                Object encryptedData = encryptSecretKey(skData, destpk);

                Message msg = CommunicationFactory.getSingleton().createMessage();
                msg.setSource(source);
                msg.setDestination(destPid);
                // Type 1 marks a key delivery, as opposed to the type-2 public key request in
                // fetchPublicKey.
                msg.addAttribute("SECURITY_SYSTEM_MESSAGE_REQUEST_TYPE", 1);
                msg.addAttribute("SHARE_KEY", (Serializable) encryptedData);
                msg.addAttribute("SHARE_KEY_REST", skDataRest);

                // The receiver reads the same resource in receiveSecretKey and, when it is true
                // there, verifies SHARE_KEY_SIGNATURE over the decrypted 100-byte chunk, so both
                // ends need matching settings.
                boolean needSignature = ResourceUtilities.
                    getResourceBoolean("priritia4", "EnableSignature",false);

                if(needSignature){
                    if (DEBUG) {
                        log.debug("sign secretkey");
                    }

                    PrivateKey privateKey = getPrivateKey(source);
                    if (privateKey == null) {
                        log.warn(source + "'s privatekey is " + privateKey);
                    }

                    // sign the rawSecretkey
                    byte[] signedData = signSignature(skData, privateKey);
                    // The sender's own public key travels as PUB_KEY next to the signature over
                    // skData.
                    msg.addAttribute("PUB_KEY",
                        getPublicKey(source));
                    msg.addAttribute("SHARE_KEY_SIGNATURE",
                        signedData);
                }

//              发送密钥信息
                ParticipantManager pm = CommunicationFactory.getSingleton()
                    .getParticipantManagerSingleton();

                // Both this call and fetchPublicKey send through the routing agent for destPid,
                // using the shared retry in sendMessage.
                RoutingAgentId rid = pm.getRoutingAgentId(destPid);

                Message result = sendMessage(msg, rid);

                if ("ERROR"
                    .equals(result
                        .getAttribute("responseStatus"))) {
                    log.error("failed in sending secretkey to " + destPid.getName());
                    failedParticipants.add(destPid);
                } else {
                    log.info("successed in sending secretkey to " +
                        destPid.getName());
                }
            } catch(Exception e) {
                log.error("sendSecretKey failed", e);
                throw e;
            }
        }

        return failedParticipants;
    }

    /**
     * Inverse of sendSecretKey: data is the RSA-encrypted 100-byte chunk, dataRest is the plain
     * remainder, and signed is the optional signature. The rebuilt key is cached under remotePid's
     * name, replacing any key held for it.
     */
    public void receiveSecretKey(ParticipantId localParticipant,
        ParticipantId remotePid, byte[] data, byte[] dataRest, byte[] signed,
        PublicKey remotePublicKey) throws Exception {
        if (DEBUG) {
            log.debug("Recieve secretkey of " + remotePid.getName());
        }

        try {
            // The private key is looked up through the alias of localParticipant, so a device id
            // can decrypt with its node's key when aliasing applies.
            PrivateKey privateKey = getPrivateKey(localParticipant);
            byte[] inpBytes = decryptSecretKey(data, privateKey);

            boolean needSignature = ResourceUtilities.
                    getResourceBoolean("priritia4", "EnableSignature", false);

            // 解密，验证，存
            if(needSignature){
                if (DEBUG) {
                    log.debug("verify signed data");
                }
                // The signature is checked over the decrypted chunk, which is what sendSecretKey
                // signed as skData, and against the caller-supplied remotePublicKey rather than a
                // cached one.
                boolean verified = verifySignature(inpBytes, signed,
                    remotePublicKey);
                if (!verified) { throw new Exception("the signature is not verified"); }
            }

            // Example: a 100-byte decrypted chunk and a 150-byte rest give a 250-byte array with
            // the bytes in their original order.
            byte[] secretKey = new byte[inpBytes.length + dataRest.length];
            System.arraycopy(inpBytes, 0, secretKey, 0, inpBytes.length);
            System.arraycopy(dataRest, 0, secretKey, inpBytes.length,
                dataRest.length);
            SecretKey sk = readSecretKey(secretKey);
            addSecretKeyToMap(remotePid, sk);
        } catch (Exception e) {
            log.error(e);
            throw e;
        }
    }

    /**
     * Deserializes with a class filter: array types are unwrapped to their component type, and
     * only primitives, String and Key implementations are accepted. Anything else raises
     * InvalidClassException before the object is built; a non-SecretKey result fails at the cast.
     */
    private static SecretKey readSecretKey(byte[] data) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
            protected Class resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
                Class cls = super.resolveClass(desc);
                Class type = cls;
                // Example: a byte[] resolves to byte, a primitive, and passes; an Object[]
                // resolves to Object, which is neither String nor a Key, and is rejected.
                while (type.isArray()) {
                    type = type.getComponentType();
                }
                if (type.isPrimitive() || type == String.class || Key.class.isAssignableFrom(type)) {
                    return cls;
                }
                throw new InvalidClassException(desc.getName(), "unexpected class in secret key data");
            }
        };
        try {
            // Closing in finally releases the stream even when the filter or the cast throws.
            return (SecretKey) in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * These four public helpers route RSA work on key material and Rijndael work on data through
     * the cached-cipher methods below.
     */
    public byte[] encryptSecretKey(byte[] inpBytes, PublicKey key) throws Exception {
        return asymmetricProcessData(inpBytes, key, Cipher.ENCRYPT_MODE);
    }

    public byte[] encryptData(byte[] inpBytes, SecretKey key) throws Exception {
        return symmetricProcessData(inpBytes, key, Cipher.ENCRYPT_MODE);
    }

    public byte[] decryptSecretKey(byte[] inpBytes, PrivateKey key) throws Exception {
        return asymmetricProcessData(inpBytes, key, Cipher.DECRYPT_MODE);
    }

    public byte[] decryptData(byte[] data, SecretKey key) throws Exception {
        return symmetricProcessData(data, key, Cipher.DECRYPT_MODE);
    }

    // 认证
    public ParticipantId authenticate(Authentication account, String middleName) throws Exception {
        // With EnableAuthentication the key pair comes from the server, and the response's item id
        // feeds the user participant id. Without it, a local pair is generated and the item id is
        // fixed at 0. Callers must pass either a user name with node id -1 or a node id other than
        // -1; otherwise participantId stays null and addKeyPairToMap throws NullPointerException.
        KeyPair kp = null;
        AuthenticationResponse response = null;

        StopWatch watchAuthentication = new StopWatch("Authentication.2(factory)");
        watchAuthentication.begin();

        if (ResourceUtilities.getResourceBoolean("priritia4", "EnableAuthentication")) {
            StopWatch watchGetKey = new StopWatch("Authentication.2.1(getKeyPair)");
            watchGetKey.begin();

            response = getKeyPairFromServer(account);

            watchGetKey.end();

//              得到公钥/私钥
            if (response.getPublicKey() != null && response.getPrivateKey() != null) {
                log.info("successfully download key for " + account.getParticipantName());
            }
            // The KeyPair is built even when either key is null; the log line above reports only
            // the case where both are present.
            kp = new KeyPair(response.getPublicKey(), response.getPrivateKey());
        } else {
            // If non-authentication, use local key generation capability to simulate as usual.
            kp = generateKeyPair();
            response = new AuthenticationResponse();
            response.setItemId(new Long(0));
        }

        boolean isScalability = ResourceUtilities.
            getResourceBoolean("priritia4", "ScalabilityStatistic",false);

        ParticipantId participantId = null;
        DiscoveryAgentImpl discoveryAgentImpl =
            (DiscoveryAgentImpl) DiscoveryAgentImpl.getDiscoveryAgentSingleton();

        // A user login is recognized by a user name together with node id -1. A node login is any
        // other node id, and it registers the node id with discovery instead of the user item id.
        if ( account.getUserName() != null &&
                account.getNodeId() == -1 ) {

            if (isScalability) {
                participantId = CommunicationUtility.
                    generateUserParticipantIdForScalabilityTest(response.getItemId());
            } else {
                // When middleName is given it goes into the generated user participant id; the
                // one-argument authenticate passes null.
                if (middleName == null)
                    participantId = CommunicationUtility.
                        generateUserParticipantId(response.getItemId().longValue());
                else
                    participantId = CommunicationUtility.
                        generateUserParticipantId(response.getItemId().longValue(), middleName);
            }
            discoveryAgentImpl.setUserItemId(response.getItemId());
        } else {

            if (account.getNodeId() != -1) {

                if (isScalability) {
                    participantId = CommunicationUtility.
                        generateNodeParticipantIdForScalabilityTest(account.getNodeId());
                } else {
                    participantId = CommunicationUtility.generateNodeParticipantId(account.getNodeId());
                }

                discoveryAgentImpl.setNodeId(new Long(account.getNodeId()));
            }
        }

        // response is assigned in both branches above, so here it is only the item id rendered as
        // a label for the timing entry.
        String userOrNodeId = (response == null) ? "" : "" + response.getItemId();
        watchAuthentication.end(userOrNodeId);

        StopWatch watchgenerateKey = new StopWatch("Authentication.generateSecretKey");
        watchgenerateKey.begin();

        // generateSecretKey with false reuses a secret key already cached for this participant, so
        // authenticating the same id again replaces the key pair but keeps the existing secret
        // key.
        addKeyPairToMap(participantId, kp);

        generateSecretKey(participantId, false);

        watchgenerateKey.end(participantId.getName());

        return participantId;
    }

    public ParticipantId authenticate(Authentication account) throws Exception {
        return authenticate(account, null);
    }

    /**
     * Posts the account as XML in the Authentication form field over HTTPS to the configured path
     * and port, then converts the returned bytes to an AuthenticationResponse. ConnectionException
     * passes through unchanged. Every other failure, and a response whose login did not succeed,
     * becomes PririTiaAuthenticationException.
     */
    public AuthenticationResponse getKeyPairFromServer(Authentication account) throws Exception {
        String url = ResourceUtilities.getResourceString("priritia4", "AuthenticationUrlPath");
        int port = ResourceUtilities.getResourceInt("priritia4","SecuredServletPort");

        Map parameters = new HashMap();

        String xmlAccount = XStreamUtil.toXML(account);
        // Only the participant name is logged here, not the XML itself.
        if (DEBUG) { log.debug("-------  xmlAccount  :\n" + account.getParticipantName()); }

        parameters.put("Authentication", xmlAccount);

        // 认证
        AuthenticationResponse authResult = null;

        try {
            StopWatch getKeyPairFromServerHttpClient = new StopWatch("Authentication.2.1.1(http)");
            getKeyPairFromServerHttpClient.begin();

            byte[] data = HttpClientUtility.executeHttpsPost(url, port, parameters);

            getKeyPairFromServerHttpClient.end();

            log.info("getKeyPairFromServerHttpClient data.size = " + data.length);

            StopWatch converterSer = new StopWatch("Authentication.2.1.2(converterSer)");
            converterSer.begin();

            authResult = (AuthenticationResponse) Converter.getObject(data);

            converterSer.end();

            if (DEBUG) { log.debug("-------  authResult :\n" + authResult.isLoginSuccessed()); }

        } catch (ConnectionException e) {
            throw e;
        } catch (Exception e) {
            // the parameters carry the account credentials and are not logged
            log.error("url=" + url, e);
            throw new PririTiaAuthenticationException(e);
        }

        if (!authResult.isLoginSuccessed()) {
            throw new PririTiaAuthenticationException("login failed");
        }

        return authResult;
    }

    /**
     * Uses SHA1withRSA from the CryptixCrypto provider, matching signSignature; a new Signature
     * object per call means threads share no signing state.
     */
    public boolean verifySignature(byte[] data, byte[] signed, PublicKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA", provider);

        signature.initVerify(key);
        signature.update(data);
        return signature.verify(signed);
    }

    public byte[] signSignature(byte[] data, PrivateKey key) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA", provider);
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    /**
     * The private key goes straight into the map, while the public key goes through addPublicKey
     * and so also to the keystore when persistentKey is set; both are keyed by the unaliased name.
     */
    private void addKeyPairToMap(ParticipantId participantId, KeyPair keyPair) throws Exception {
        privatekeyMap.put(participantId.getName(), keyPair.getPrivate());
        addPublicKey(participantId, keyPair.getPublic());
    }

    public PrivateKey getPrivateKey(ParticipantId localParticipantId) throws Exception {
        localParticipantId = getAliasKey(localParticipantId);
        return (PrivateKey) privatekeyMap.get(localParticipantId.getName());
    }

    /**
     * Resolves whose keys to use, and only when EnableAuthentication is set. A device id maps to
     * its node's participant id when this process has a node authorization root but no user
     * authorization root, and the device's local reference carries a node id. A user participant
     * name maps through userParticipantExtMap. In every other case, and on any exception, the
     * input id comes back.
     */
    public ParticipantId getAliasKey(ParticipantId participantId) {
        ParticipantId key = participantId;

        if (ResourceUtilities.getResourceBoolean("priritia4", "EnableAuthentication")) {
            try {
                if (CommunicationUtility.isDeviceParticipantId(participantId)) {
                    // Use the aliasing participant for node owner
                    long deviceId = CommunicationUtility.getDeviceItemId(participantId);
                    // A ClientDeviceItem carrying only the device item id serves as the probe for
                    // getLocalReference.
                    ClientDeviceItem clientDeviceItem = new ClientDeviceItem();
                    clientDeviceItem.setDeviceItemId(new Long(deviceId));

                    Object object = CommunicationFactory.getSingleton()
                        .getUserAuthorizationAgentSingleton().getRootDataObject();

                    // Aliasing participant only for priritia node
                    if (object == null &&
                        CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton()
                        .getRootDataObject() != null) {
                        clientDeviceItem = (ClientDeviceItem)CommunicationFactory.getSingleton()
                            .getNodeAuthorizationAgentSingleton()
                            .getLocalReference(clientDeviceItem);

                        if (clientDeviceItem != null && clientDeviceItem.getNodeId() != null) {
                            key = CommunicationUtility.generateNodeParticipantId(clientDeviceItem.getNodeId());
                        }
                    }
                } else if (CommunicationUtility.isUserParticipantName(participantId.getName())) {
                    ParticipantId originalUserParticipant = getUserParticipantExtMap(participantId);
                    if (originalUserParticipant != null) {
                        key = originalUserParticipant;
                    }
                }
            } catch (Exception e) {
                log.error(e);
            }
        }

        if (DEBUG) { log.debug(participantId + " alias to " + key); }

        return key;
    }

    /**
     * Looks in memory first, then in the keystore when persistentKey is set; returns null when
     * neither has an entry.
     */
    public PublicKey getPublicKey(ParticipantId pid) throws Exception {
        pid = getAliasKey(pid);

        PublicKey publicKey = (PublicKey) publickeyMap.get(pid.getName());
        if (publicKey == null && persistentKey) {
            publicKey = getPublicKeyFromKeyStore(pid);
        }
        return publicKey;
    }

    /**
     * Keyed by pid's own name, without alias resolution.
     */
    public void addPublicKey(ParticipantId pid, PublicKey publicKey) throws Exception {
        publickeyMap.put(pid.getName(), publicKey);
        if (persistentKey) {
            addKeyToKeyStore(pid, (Key)publicKey);
        }
    }

    public SecretKey getSecretKey(ParticipantId participantId) throws Exception {
        participantId = getAliasKey(participantId);

        SecretKey sk = (SecretKey) secretkeyMap.get(participantId.getName());
        if (sk == null && persistentKey) {
            sk = getSecretKeyFromKeyStore(participantId);
        }
        return sk;
    }

    private void addSecretKeyToMap(ParticipantId participantId, SecretKey secretKey) throws Exception {
        secretkeyMap.put(participantId.getName(), secretKey);
    }

    /**
     * Example: PUBLIC_KEY with name n1 gives PublicKey-n1; an unknown type code gives null.
     */
    private String convertToKeyIdentifier(ParticipantId pid, int keyType) {
        if (PUBLIC_KEY == keyType) {
            return PUBLIC_KEY_ALIAS_PREFIX + pid.getName();
        } else if (PRIVATE_KEY == keyType) {
            return PRIVATE_KEY_ALIAS_PREFIX + pid.getName();
        } else if (SECRET_KEY == keyType) {
            return SECRET_KEY_ALIAS_PREFIX + pid.getName();
        }

        return null;
    }

    /**
     * Each keystore read or write reloads the whole file through initKeyStore; any load failure is
     * logged and treated as having no key.
     */
    private SecretKey getSecretKeyFromKeyStore(ParticipantId participantId) throws Exception {
        if (keystoreInitialFailed) { return null; }

        KeyStore keystoreInstance = null;
        try {
            keystoreInstance = initKeyStore(keystoreFile, keystorePwd, KEYSTORE_TYPE);
        } catch (Exception e) {
            log.error(e);
            return null;
        }

        char[] passphrase = keystorePwd.toCharArray();

        return (SecretKey) keystoreInstance.getKey(convertToKeyIdentifier(participantId, SECRET_KEY), passphrase);
    }

    // 取公钥
    private PublicKey getPublicKeyFromKeyStore(ParticipantId participantId) throws Exception {
        if (keystoreInitialFailed) { return null; }

        KeyStore keystoreInstance = null;
        try {
            keystoreInstance = initKeyStore(keystoreFile, keystorePwd, KEYSTORE_TYPE);
        } catch (Exception e) {
            log.error(e);
            return null;
        }

        char[] passphrase = keystorePwd.toCharArray();

        PublicKey pubkey = (PublicKey) keystoreInstance.getKey(convertToKeyIdentifier(participantId, PUBLIC_KEY), passphrase);

        return pubkey;
    }

    // 存储某ParticipantId的密钥
    private synchronized void addKeyToKeyStore(ParticipantId participantId, Key key)
        throws Exception {
        // Synchronized so that two writers do not interleave their load, modify and store of the
        // same file. Only public and secret keys get an entry; for any other key type the store is
        // loaded and written back unchanged.
        if (keystoreInitialFailed) { return; }

        KeyStore keystoreInstance = null;
        try {
            keystoreInstance = initKeyStore(keystoreFile, keystorePwd, KEYSTORE_TYPE);
        } catch (Exception e) {
            log.error(e);
            return;
        }

        char[] passphrase = keystorePwd.toCharArray();
        if (key instanceof PublicKey) {
            keystoreInstance.setKeyEntry(convertToKeyIdentifier(participantId, PUBLIC_KEY), key, passphrase, null);
        }
        else if (key instanceof SecretKey) {
            keystoreInstance.setKeyEntry(convertToKeyIdentifier(participantId, SECRET_KEY), key, passphrase,  null);
        }

        stroreKeyStore(keystoreInstance, keystorePwd);
    }

    /**
     * One Cipher per key and mode is built on first use and then reused. doFinal returns the
     * cipher to its initialized state, and the lock keeps concurrent callers from sharing its
     * internal buffers. Two threads meeting an uncached key may each build a cipher; the later put
     * replaces the earlier and both results are valid. Any failure is logged and rethrown as
     * SecurityException carrying only the message text.
     */
    private byte[] symmetricProcessData(byte[] inpBytes, Key key, int type) throws Exception {
        try {
            Cipher cipher = null;

            Map cipherMap = (type == Cipher.ENCRYPT_MODE)? encrypt_cipherMap : decrypt_cipherMap;

            cipher = (Cipher) cipherMap.get(key);
            if (cipher == null) {
                cipher = Cipher.getInstance(symmetricForm, provider);
                cipher.init(type, key);
                cipherMap.put(key, cipher);
            }
            synchronized(cipher) {
                return cipher.doFinal(inpBytes);
            }
        } catch (Exception ex) {
            log.error(ex);
            throw new SecurityException(ex.toString());
        }
    }

    /**
     * Same caching and locking as symmetricProcessData, with the RSA transformation and separate
     * maps, so a key used in both modes gets two ciphers.
     */
    private byte[] asymmetricProcessData(byte[] inpBytes, Key key, int type) throws Exception {
        try {
            Cipher cipherAsymetric = null;
            Map cipherAsymetricMap = (type == Cipher.ENCRYPT_MODE)? encrypt_cipherAsymetricMap : decrypt_cipherAsymetricMap;

            cipherAsymetric = (Cipher) cipherAsymetricMap.get(key);
            if (cipherAsymetric == null) {
                cipherAsymetric = Cipher.getInstance(asymmetricForm, provider);
                cipherAsymetric.init(type, key);
                cipherAsymetricMap.put(key, cipherAsymetric);
            }
            synchronized(cipherAsymetric) {
                return cipherAsymetric.doFinal(inpBytes);
            }
        } catch (Exception ex) {
            log.error(ex);
            throw new SecurityException(ex.toString());
        }
    }

    /**
     * Makes up to three attempts, with the wait argument growing to 10000, 20000 and then 30000.
     * An exception on the first two attempts is logged and retried; on the third it is rethrown.
     * The first attempt that returns ends the loop, and its response is returned without being
     * inspected.
     */
    private Message sendMessage(Message message, RoutingAgentId rid) throws Exception {
        Message response = null;
        for (int i = 1; i <= 3; i++) {
            try {
                if (DEBUG) {
                    log.debug("send security message: " + message);
                }

                // The outgoing message is registered with SystemMessageManager before every
                // attempt, including retries.
                SystemMessageManager.setSystemRequestMessage(message);
                response = SystemSynchronizingAgent.getSingleton().sendSynchronous
                    (SystemMessageManager.TYPE_SYSTEM_MESSAGE_SECURITY, rid, message, true, 10000*i);
            } catch (Exception ex) {
                if (i < 3) {
                    log.info("\ntry to get public key and send secretkey again.");
                } else {
                    log.error(ex);
                    throw ex;
                }
                continue;
            }
            break;
        }

        return response;
    }

    /**
     * Always writes to the static keystoreFile path, whatever path initKeyStore was given;
     * failures are logged and rethrown.
     */
    private void stroreKeyStore(KeyStore keystore, String password) throws Exception {
        try {
            char[] passphrase = password.toCharArray();
            FileOutputStream outputStream = new FileOutputStream(keystoreFile);
            keystore.store(outputStream, passphrase);
            outputStream.close();
        } catch (Exception e) {
            log.error(e);
            throw e;
        }
    }

    /**
     * Creates and saves an empty keystore when the file is missing, then loads it from disk; every
     * failure sets keystoreInitialFailed and is wrapped in a plain Exception.
     */
    private synchronized KeyStore initKeyStore(String keystore, String password, String keystoreType) throws Exception {
        if (keystoreInitialFailed) { return null; }

        KeyStore keystoreInstance = null;
        FileInputStream inputStream = null;
        try {

            keystoreInstance = KeyStore.getInstance(keystoreType);
            char[] passphrase = (password != null)? password.toCharArray() : null;

            File keystoreFile = new File(keystore);
            if (!keystoreFile.exists()) {
                keystoreInstance.load(null, passphrase);
                stroreKeyStore(keystoreInstance, password);
            }

            inputStream = new FileInputStream(keystore);

            keystoreInstance.load(inputStream, passphrase);

            inputStream.close();
            keystoreInitialFailed = true;
        }catch(FileNotFoundException ex){
            keystoreInitialFailed = false;
            throw new Exception(ex);
        }catch(IOException ex){
            keystoreInitialFailed = false;
            throw new Exception(ex);
        }catch(CertificateException ex){
            keystoreInitialFailed = false;
            throw new Exception(ex);
        }catch(Exception ex){
            keystoreInitialFailed = false;
            throw new Exception(ex);
        } finally {
            try {
                if(inputStream != null) inputStream.close();
            }catch(IOException ex){
                keystoreInitialFailed = false;
                ex.printStackTrace();
            }
        }

        return keystoreInstance;
    }

    // residental cache
    public void removeCache(ParticipantId localParticipant) {

        // Drops the participant's cached keys by name, together with the ciphers built for those
        // exact key objects. The name is used as given, without alias resolution, and keystore
        // entries are untouched.
        log.info("removeCache for " + localParticipant);

        PublicKey pubkey = (PublicKey) publickeyMap.remove(localParticipant.getName());
        PrivateKey prikey = (PrivateKey) privatekeyMap.remove(localParticipant.getName());
        SecretKey secretkey = (SecretKey) secretkeyMap.remove(localParticipant.getName());

        if (pubkey != null) {
            encrypt_cipherAsymetricMap.remove(pubkey);
        }

        if (prikey != null) {
            decrypt_cipherAsymetricMap.remove(prikey);
        }

        if (secretkey != null) {
            encrypt_cipherMap.remove(secretkey);
            decrypt_cipherMap.remove(secretkey);
        }

        // The alias map is keyed by ParticipantId, so this removes the entry whose alias is
        // localParticipant, not entries that point to it.
        userParticipantExtMap.remove(localParticipant);
    }

    /**
     * Empties the static key maps for every instance but only this instance's cipher maps; the
     * keystore file is untouched.
     */
    public void clearCache() {
        log.info("clear security Cache");

        publickeyMap.clear();
        privatekeyMap.clear();
        secretkeyMap.clear();

        encrypt_cipherAsymetricMap.clear();
        decrypt_cipherAsymetricMap.clear();

        encrypt_cipherMap.clear();
        decrypt_cipherMap.clear();

        userParticipantExtMap.clear();
    }

    /**
     * Logs the sizes first, then the full contents of every map, key objects included.
     */
    public void dumpCache() {
        log.info("userParticipantExtMap.size=" + userParticipantExtMap.size());
        log.info("publickeyMap.size=" + publickeyMap.size());
        log.info("privatekeyMap.size=" + privatekeyMap.size());
        log.info("secretkeyMap.size=" + secretkeyMap.size());

        log.info("encrypt_cipherAsymetricMap.size=" + encrypt_cipherAsymetricMap.size());
        log.info("decrypt_cipherAsymetricMap.size=" + decrypt_cipherAsymetricMap.size());
        log.info("encrypt_cipherMap.size=" + encrypt_cipherMap.size());
        log.info("decrypt_cipherMap.size=" + decrypt_cipherMap.size());

        log.info("userParticipantExtMap" + CollectionUtil.toDescription(userParticipantExtMap));
        log.info("publickeyMap" + CollectionUtil.toDescription(publickeyMap));
        log.info("privatekeyMap" + CollectionUtil.toDescription(privatekeyMap));
        log.info("secretkeyMap" + CollectionUtil.toDescription(secretkeyMap));

        log.info("encrypt_cipherAsymetricMap"
            + CollectionUtil.toDescription(encrypt_cipherAsymetricMap));
        log.info("decrypt_cipherAsymetricMap"
            + CollectionUtil.toDescription(decrypt_cipherAsymetricMap));
        log.info("encrypt_cipherMap" + CollectionUtil.toDescription(encrypt_cipherMap));
        log.info("decrypt_cipherMap" + CollectionUtil.toDescription(decrypt_cipherMap));
    }

}
