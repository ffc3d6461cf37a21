/*
 * Replacement for the Cryptix JCE provider, which no package registry serves. It is a JCE
 * provider named "CryptixCrypto" that offers, under the names and padding names the project's
 * code uses ("Rijndael", "TripleDES", "PKCS#5", "PKCS#1", ...), the algorithms of the other
 * installed providers: it hands each call on to the JDK's own provider (or to any other installed
 * provider that serves the algorithm). No cryptography of its own.
 */
package cryptix.jce.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public final class CryptixCrypto extends Provider {

    public static final String NAME = "CryptixCrypto";

    private static final String[] SYMMETRIC = {"Rijndael", "Blowfish", "DES", "DESede", "TripleDES",
        "CAST5", "SKIPJACK", "Square"};

    public CryptixCrypto() {
        super(NAME, 1.0, "CryptixCrypto names, served by the installed providers");
        for (int i = 0; i < SYMMETRIC.length; i++) {
            putService(new Delegating(this, "Cipher", SYMMETRIC[i]));
            putService(new Delegating(this, "KeyGenerator", SYMMETRIC[i]));
        }
        putService(new Delegating(this, "Cipher", "RSA"));
        putService(new Delegating(this, "KeyPairGenerator", "RSA"));
        putService(new Delegating(this, "Signature", "SHA1withRSA"));
    }

    /** The name the other providers know an algorithm by. */
    static String algorithm(String name) {
        if (name.equalsIgnoreCase("Rijndael")) return "AES";
        if (name.equalsIgnoreCase("TripleDES")) return "DESede";
        return name;
    }

    /** The name the other providers know a padding by ("PKCS#5" is "PKCS5Padding"). */
    static String padding(String name) {
        if (name == null || name.length() == 0) return null;
        String n = name.toUpperCase();
        if (n.equals("PKCS#5") || n.equals("PKCS#7") || n.equals("PKCS7PADDING")) return "PKCS5Padding";
        if (n.equals("PKCS#1")) return "PKCS1Padding";
        if (n.equals("NONE")) return "NoPadding";
        return name;
    }

    /** The first installed provider other than this one that serves the type and algorithm. */
    static Provider server(String type, String algorithm) throws NoSuchAlgorithmException {
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i] instanceof CryptixCrypto) continue;
            if (providers[i].getService(type, algorithm) != null) return providers[i];
        }
        throw new NoSuchAlgorithmException(type + " " + algorithm + " is served by no installed provider");
    }

    private static final class Delegating extends Provider.Service {
        Delegating(Provider provider, String type, String algorithm) {
            super(provider, type, algorithm, CryptixCrypto.class.getName() + "$" + type, null, null);
        }

        public Object newInstance(Object constructorParameter) throws NoSuchAlgorithmException {
            String type = getType();
            String algorithm = algorithm(getAlgorithm());
            Provider server = server(type, algorithm);
            if (type.equals("Cipher")) return new DelegatingCipher(algorithm, server);
            if (type.equals("KeyGenerator")) return new DelegatingKeyGenerator(KeyGenerator.getInstance(algorithm, server));
            if (type.equals("KeyPairGenerator")) return new DelegatingKeyPairGenerator(KeyPairGenerator.getInstance(algorithm, server));
            return new DelegatingSignature(Signature.getInstance(algorithm, server));
        }

        public boolean supportsParameter(Object parameter) {
            return true;
        }
    }

    /** A cipher whose mode and padding are set before its key; the real one is made at init. */
    static final class DelegatingCipher extends CipherSpi {
        private final String algorithm;
        private final Provider server;
        private String mode;
        private String padding;
        private Cipher cipher;

        DelegatingCipher(String algorithm, Provider server) {
            this.algorithm = algorithm;
            this.server = server;
        }

        private Cipher cipher() {
            if (cipher == null) {
                String transformation = algorithm;
                if (mode != null || padding != null) {
                    transformation += "/" + (mode == null ? "ECB" : mode) + "/" + (padding == null ? "PKCS5Padding" : padding);
                }
                try {
                    cipher = Cipher.getInstance(transformation, server);
                } catch (Exception e) {
                    throw new IllegalStateException(transformation + ": " + e.getMessage(), e);
                }
            }
            return cipher;
        }

        private Key key(Key key) {
            if (key instanceof SecretKey && !algorithm.equalsIgnoreCase(key.getAlgorithm()) && key.getEncoded() != null) {
                return new SecretKeySpec(key.getEncoded(), algorithm);
            }
            return key;
        }

        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            this.mode = mode;
            cipher = null;
        }

        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            this.padding = padding(padding);
            cipher = null;
        }

        protected int engineGetBlockSize() {
            return cipher().getBlockSize();
        }

        protected int engineGetOutputSize(int inputLen) {
            return cipher().getOutputSize(inputLen);
        }

        protected byte[] engineGetIV() {
            return cipher().getIV();
        }

        protected AlgorithmParameters engineGetParameters() {
            return cipher().getParameters();
        }

        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher().init(opmode, key(key), random);
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher().init(opmode, key(key), params, random);
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher().init(opmode, key(key), params, random);
        }

        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return cipher().update(input, inputOffset, inputLen);
        }

        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException {
            return cipher().update(input, inputOffset, inputLen, output, outputOffset);
        }

        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
            return cipher().doFinal(input, inputOffset, inputLen);
        }

        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return cipher().doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }

    static final class DelegatingKeyGenerator extends KeyGeneratorSpi {
        private final KeyGenerator generator;

        DelegatingKeyGenerator(KeyGenerator generator) {
            this.generator = generator;
        }

        protected void engineInit(SecureRandom random) {
            generator.init(random);
        }

        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            generator.init(params, random);
        }

        protected void engineInit(int keysize, SecureRandom random) {
            generator.init(keysize, random);
        }

        protected SecretKey engineGenerateKey() {
            return generator.generateKey();
        }
    }

    static final class DelegatingKeyPairGenerator extends KeyPairGeneratorSpi {
        private final KeyPairGenerator generator;

        DelegatingKeyPairGenerator(KeyPairGenerator generator) {
            this.generator = generator;
        }

        public void initialize(int keysize, SecureRandom random) {
            generator.initialize(keysize, random);
        }

        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            generator.initialize(params, random);
        }

        public KeyPair generateKeyPair() {
            return generator.generateKeyPair();
        }
    }

    static final class DelegatingSignature extends SignatureSpi {
        private final Signature signature;

        DelegatingSignature(Signature signature) {
            this.signature = signature;
        }

        protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
            signature.initVerify(publicKey);
        }

        protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
            signature.initSign(privateKey);
        }

        protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws InvalidKeyException {
            signature.initSign(privateKey, random);
        }

        protected void engineUpdate(byte b) throws SignatureException {
            signature.update(b);
        }

        protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
            signature.update(b, off, len);
        }

        protected byte[] engineSign() throws SignatureException {
            return signature.sign();
        }

        protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
            return signature.verify(sigBytes);
        }

        protected void engineSetParameter(String param, Object value) {
            throw new InvalidParameterException(param);
        }

        protected Object engineGetParameter(String param) {
            throw new InvalidParameterException(param);
        }
    }
}
