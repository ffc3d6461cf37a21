/*
 * Unit tests for the server security agent that repeat each operation or do a round trip, then
 * compare the results with Arrays.equals or assertEquals. The server agent and the client security
 * agent both come from singletons, so every test shares them. Each test builds its own inputs, and
 * setUp and tearDown only defer to TestCase.
 */
package com.priritia.communication.security;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.security.ServerSecurityAgent;
import com.priritia.util.Converter;
import com.priritia.util.StringUtil;

import java.security.KeyPair;
import java.util.Arrays;

import javax.crypto.SecretKey;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestServerSecurityAgent extends TestCase {
    ServerSecurityAgent serverSecurityAgent = ServerSecurityAgent
            .getServerAuthenticationAgentSingleton();
    private static SecurityAgent securityAgent = CommunicationFactory
            .getSingleton().createSecurityAgent();
    /**
     * Iteration count passed to both getHash calls of a test; the two hashes only match if they
     * use the same count.
     */
    private int ITERATION_NUMBER = 1000;

    /*
     * @see TestCase#setUp()
     */
    protected void setUp() throws Exception {
        super.setUp();
    }

    /*
     * @see TestCase#tearDown()
     */
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testEncryptPasswdWithSalt() throws Exception {
        String password = "happynewyear";
        // One fresh salt feeds both hashes, so the test checks that equal password, salt and
        // iteration count always give equal bytes.
        byte[] salt = serverSecurityAgent.nextSalt();
        byte[] digestedPasswd = serverSecurityAgent.getHash(ITERATION_NUMBER,
                password, salt);
        byte[] proposedDigestedPasswd = serverSecurityAgent.getHash(
                ITERATION_NUMBER, password, salt);

        System.out.println("digestedPasswd        :"
                + StringUtil.byteToHex(digestedPasswd));
        System.out.println("proposedDigestedPasswd:"
                + StringUtil.byteToHex(proposedDigestedPasswd));

        boolean isMatched = Arrays.equals(digestedPasswd,
                proposedDigestedPasswd);

        Assert.assertTrue(isMatched);
    }

    public void testEncryptPrivateKeyWithSalt() throws Exception {
        KeyPair keyPair = securityAgent.generateKeyPair();
        NodeItem node = new NodeItem(new Long(1000),
                "testnode-1245656-dffffsdhjftjs", new Long(100));
        // The key used to encrypt the private key is derived from node id 1000 and the node name,
        // and the same hash must be given to decrypt.
        byte[] hash = serverSecurityAgent.getHash(node.getNodeId().longValue(),
                node.getNodeName());
        byte[] pkData = serverSecurityAgent.encryptPrivateKey(Converter
                .getBytes(keyPair.getPrivate()), hash);
        byte[] proposedpkData = serverSecurityAgent.decryptPrivateKey(pkData,
                hash);

        // Passes only if decryption restores the exact serialized private key bytes.
        boolean isMatched = Arrays.equals(Converter.getBytes(keyPair
                .getPrivate()), proposedpkData);

        Assert.assertTrue(isMatched);
    }

    public void testGenerateServerSecretKey() throws Exception {
        SecretKey secretKey = serverSecurityAgent.getServerSecretKey();
        SecretKey secretKey1 = serverSecurityAgent.getServerSecretKey();
        // Passes when two calls yield equal keys, so the server key must stay stable between
        // calls.
        Assert.assertEquals(secretKey, secretKey1);
    }
}
