package com.priritia.communication.server.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.routing.RoutingAgent;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.security.AuthenticationResponse;
import com.priritia.communication.security.SecurityAgent;
import com.priritia.communication.server.database.DatabaseAgentImpl;
import com.priritia.communication.server.database.hibernate.IdTable;
import com.priritia.communication.server.database.hibernate.LoginItem;
import com.priritia.communication.server.messageManager.SecuritySystemMessageManager;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.ResourceUtilities;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

import lorlelin.util.encryption.PasswordHashing;
import lorlelin.webTop.server.WebSite;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A user's log-in through the server's security agent against the database (MariaDB, see the
 * README), and the key pair it hands out.
 */
public class ServerSecurityAgentTest {

    private static final ServerSecurityAgent agent = ServerSecurityAgent.getServerAuthenticationAgentSingleton();

    private static String userName;

    private static Long userItemId;

    @BeforeClass
    public static void createUser() throws Exception {
        userName = "p4user" + System.currentTimeMillis();
        WebSite.users.add(userName);
        userItemId = DatabaseAgentImpl.getDatabaseAgentSingleton().getUniqueId(new IdTable());
        LoginItem login = new LoginItem(userName, "secret");
        login.setUserItemId(userItemId);
        agent.createUser(login);
    }

    @AfterClass
    public static void removeUsers() throws Exception {
        WebSite.removeUsers();
    }

    @Test
    public void logInGivesTheUsersIdAndAWorkingKeyPair() throws Exception {
        AuthenticationResponse response = agent.authenticate(new Authentication(userName, "secret"));

        assertTrue(response.isLoginSuccessed());
        assertEquals(userItemId, response.getItemId());
        SecurityAgent securityAgent = CommunicationFactory.getSingleton().createSecurityAgent();
        byte[] encrypted = securityAgent.encryptSecretKey("shared key".getBytes("UTF-8"), response.getPublicKey());
        assertEquals("shared key", new String(securityAgent.decryptSecretKey(encrypted, response.getPrivateKey()), "UTF-8"));
        // the same key pair on every log-in
        assertEquals(response.getPublicKey(), agent.authenticate(new Authentication(userName, "secret")).getPublicKey());
    }

    @Test
    public void wrongPasswordAndUnknownUserAreRefused() throws Exception {
        AuthenticationResponse wrong = agent.authenticate(new Authentication(userName, "Secret"));
        assertFalse(wrong.isLoginSuccessed());
        assertNull(wrong.getPrivateKey());
        assertFalse(agent.authenticate(new Authentication(userName + "x", "secret")).isLoginSuccessed());
        assertFalse(agent.verifyUserInfomation(userName, "wrong"));
        assertTrue(agent.verifyUserInfomation(userName, " secret "));
    }

    @Test
    public void aUserNameIsTakenOnce() throws Exception {
        LoginItem again = new LoginItem(userName, "other");
        again.setUserItemId(DatabaseAgentImpl.getDatabaseAgentSingleton().getUniqueId(new IdTable()));
        try {
            agent.createUser(again);
            fail("a second user of the same name was created");
        } catch (Exception expected) {
            assertTrue(agent.checkExist(userName));
        }
    }

    @Test
    public void anAccountWithOnlyAPasswordHashLogsIn() throws Exception {
        String hashedName = userName + "h";
        Long id = createHashOnlyAccount(hashedName);

        AuthenticationResponse response = agent.authenticate(new Authentication(hashedName, "secret"));
        assertTrue(response.isLoginSuccessed());
        assertEquals(id, response.getItemId());
    }

    /**
     * The connection server's answer to a peer's user/password message (request type 3), for an
     * account whose record keeps only the password hash, as the site writes it when hashedPasswordOnly
     * is set.
     */
    @Test
    public void anAccountWithOnlyAPasswordHashPassesTheConnectionServersCheck() throws Exception {
        String hashedName = userName + "m";
        createHashOnlyAccount(hashedName);

        Map settings = ResourceUtilities.getPropertiesMap();
        settings.put("RoutingAgentImpl", SentMessages.class.getName());
        settings.put("CentralServerRoutingAgentImpl", SentMessages.class.getName());
        try {
            Message answer = askTheConnectionServer(hashedName, "secret");
            assertEquals("OK", answer.getAttribute(SecurityAgent.DATA_USER_AUTHENTICATION));
            assertNull(answer.getAttribute("responseStatus"));

            assertEquals("ERROR", askTheConnectionServer(hashedName, "wrong").getAttribute("responseStatus"));
        } finally {
            settings.remove("RoutingAgentImpl");
            settings.remove("CentralServerRoutingAgentImpl");
        }
    }

    /** An account whose record keeps only the hash of the password "secret" (an empty password column). */
    private static Long createHashOnlyAccount(String name) throws Exception {
        WebSite.users.add(name);
        Long id = DatabaseAgentImpl.getDatabaseAgentSingleton().getUniqueId(new IdTable());
        LoginItem login = new LoginItem(name, "");
        login.setUserItemId(id);
        agent.createUser(login);
        WebSite.execute("update useritem set pswdhash=? where useritemid=?", PasswordHashing.hash256("secret", id.intValue()), id);
        return id;
    }

    private static Message askTheConnectionServer(String name, String password) {
        Message request = CommunicationFactory.getSingleton().createMessage();
        request.addAttribute(SecurityAgent.SECURITY_SYSTEM_MESSAGE_REQUEST_TYPE, SecurityAgent.TYPE_AUTH);
        request.addAttribute(SecurityAgent.DATA_USER_NAME, name);
        request.addAttribute(SecurityAgent.DATA_PASSWORD, password);
        CommunicationUtility.setSourceRoutingAgent(request, new RoutingAgentId("RA-p4-peer"));
        SentMessages.last = null;
        new SecuritySystemMessageManager().receiveMessage(request, null);
        assertNotNull("no answer was sent", SentMessages.last);
        return SentMessages.last;
    }

    /** A routing agent that keeps the last message it is given to route, in place of the network. */
    public static class SentMessages {

        static Message last;

        public static RoutingAgent getRoutingAgentSingleton() {
            return (RoutingAgent) Proxy.newProxyInstance(SentMessages.class.getClassLoader(),
                    new Class[] {RoutingAgent.class}, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method.getName().equals("routeMessage")) {
                                last = (Message) args[0];
                            }
                            if (method.getName().equals("getRoutingAgentId")) {
                                return new RoutingAgentId("RA-p4-server");
                            }
                            return null;
                        }
                    });
        }
    }
}
