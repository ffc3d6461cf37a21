package com.priritia.communication.server.authorization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.priritia.communication.authorization.AuthorizationRequest;
import com.priritia.communication.authorization.AuthorizationResponse;
import com.priritia.communication.authorization.FinderRequest;
import com.priritia.communication.authorization.FinderResponse;
import com.priritia.communication.server.database.DatabaseAgent;
import com.priritia.communication.server.database.DatabaseAgentImpl;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.GrantItem;
import com.priritia.communication.server.database.hibernate.GrantPermission;
import com.priritia.communication.server.database.hibernate.IdTable;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.server.servlet.AuthorizationServlet;
import com.priritia.communication.server.servlet.DataObjectFinderServlet;
import com.priritia.util.XStreamUtil;
import com.priritia.util.compression.DeflaterCompression;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.webTop.server.WebSite;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A user asks the authorization servlet for its data and gets its devices and the grants on
 * them, read from the database (MariaDB, see the README). The user search finds that user.
 */
public class AuthorizationServletTest {

    private static final DatabaseAgent db = DatabaseAgentImpl.getDatabaseAgentSingleton();

    private static String ownerName;

    private static Long deviceItemId;

    @BeforeClass
    public static void shareAFolder() {
        ownerName = "p4owner" + System.currentTimeMillis();
        WebSite.users.add(ownerName);
        Session session = db.openSession();
        try {
            session.beginTransaction();
            UserItem owner = new UserItem();
            owner.setUserItemId(db.getUniqueId(new IdTable(), session));
            owner.setUserName(ownerName);
            owner.setEmail(ownerName + "@mail.example");
            owner.setPassword("secret");
            owner.setStatus(new Integer(0));
            session.save(owner);
            NodeItem node = new NodeItem();
            node.setNodeId(db.getUniqueId(new IdTable(), session));
            node.setNodeName("p4-pc");
            node.setOwnerId(owner.getUserItemId());
            node.setFlags(new Integer(0));
            session.save(node);
            DeviceItem folder = new DeviceItem();
            deviceItemId = db.getUniqueId(new IdTable(), session);
            folder.setDeviceItemId(deviceItemId);
            folder.setNodeId(node.getNodeId());
            folder.setName("Photos");
            folder.setType(new Integer(1));
            session.save(folder);
            GrantItem grant = new GrantItem();
            grant.setGrantItemId(db.getUniqueId(new IdTable(), session));
            grant.setUserItemId(owner.getUserItemId());
            grant.setDeviceItemId(deviceItemId);
            grant.setStatus(new Integer(0));
            session.save(grant);
            GrantPermission permission = new GrantPermission();
            permission.setGrantPermissionId(db.getUniqueId(new IdTable(), session));
            permission.setGrantItemId(grant.getGrantItemId());
            permission.setPermissionCode(new Integer(0));
            session.save(permission);
            session.getTransaction().commit();
        } finally {
            db.closeSession(session);
        }
    }

    @AfterClass
    public static void removeUsers() throws Exception {
        WebSite.removeUsers();
    }

    private static HttpServletRequest request(final String name, final String value) {
        return (HttpServletRequest) Proxy.newProxyInstance(AuthorizationServletTest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "getParameter".equals(method.getName()) && name.equals(args[0]) ? value : null;
                    }
                });
    }

    private static HttpServletResponse response(final Object body) {
        return (HttpServletResponse) Proxy.newProxyInstance(AuthorizationServletTest.class.getClassLoader(),
                new Class[] {HttpServletResponse.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals(body instanceof PrintWriter ? "getWriter" : "getOutputStream") ? body : null;
                    }
                });
    }

    private AuthorizationResponse ask(String userName, String password) throws Exception {
        AuthorizationRequest request = new AuthorizationRequest();
        request.setAuthorizationType(1);
        request.setUserName(userName);
        request.setPassword(password);
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        HttpServletRequest httpRequest = request("Authorization", XStreamUtil.toXML(request));
        HttpServletResponse httpResponse = response(new ServletOutputStream() {
            public void write(int b) {
                body.write(b);
            }
        });

        new AuthorizationServlet() {
            void post(HttpServletRequest q, HttpServletResponse r) throws Exception {
                doPost(q, r);
            }
        }.post(httpRequest, httpResponse);

        return (AuthorizationResponse) XStreamUtil.fromXML(new String(DeflaterCompression.decompress(body.toByteArray()), "UTF-8"));
    }

    @Test
    public void aUserGetsItsDevicesAndGrants() throws Exception {
        AuthorizationResponse response = ask(ownerName, "secret");

        assertEquals(2, response.getResponseCode());
        UserItem user = (UserItem) response.getMappedObjects().get(0);
        assertEquals(ownerName, user.getUserName());
        List grants = user.getGrants();
        assertEquals(1, grants.size());
        GrantItem grant = (GrantItem) grants.get(0);
        assertEquals(deviceItemId, grant.getDeviceItemId());
        assertEquals("Photos", grant.getDeviceItem().getName());
        assertEquals(new Integer(0), grant.getTransmitPermissionCodes().get(0));
    }

    @Test
    public void theUserSearchFindsTheUserByEmail() throws Exception {
        UserItem query = new UserItem();
        query.setEmail(ownerName + "@mail.example");
        FinderRequest finderRequest = new FinderRequest();
        finderRequest.setQueryObject(query);
        StringWriter body = new StringWriter();

        new DataObjectFinderServlet() {
            void post(HttpServletRequest q, HttpServletResponse r) throws Exception {
                doPost(q, r);
            }
        }.post(request("DataObjectFinder", XStreamUtil.toXML(finderRequest)), response(new PrintWriter(body)));

        FinderResponse found = (FinderResponse) XStreamUtil.fromXML(body.toString());
        assertEquals(2, found.getResponseCode());
        assertEquals(1, found.getReturnDataObjects().size());
        UserItem user = (UserItem) found.getReturnDataObjects().get(0);
        assertEquals(ownerName, user.getUserName());
        assertNull(user.getPassword());
    }

    @Test
    public void anUnknownUserOrAWrongPasswordGetsNothing() throws Exception {
        assertEquals(1, ask(ownerName + "-nobody", "secret").getResponseCode());
        assertEquals(1, ask(ownerName, "Secret").getResponseCode());
    }
}
