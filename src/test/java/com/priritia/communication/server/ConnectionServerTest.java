package com.priritia.communication.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.priritia.communication.Message;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.discovery.udpTraversal.UdpTraversalDiscoveryPacket;
import com.priritia.communication.routing.discovery.udpTraversal.UdpTraversalNetInfo;
import com.priritia.communication.routing.pipe.udpTraversal.BlockingUdpPipeImpl;
import com.priritia.communication.server.database.CentralserverServiceImpl;
import com.priritia.communication.server.database.DatabaseAgentImpl;
import com.priritia.communication.server.database.hibernate.Centralserver;
import com.priritia.communication.server.database.hibernate.CentralserverHome;
import com.priritia.communication.server.servlet.CentralServerDiscoveryServlet;
import com.priritia.communication.server.servlet.InitServlet;
import com.priritia.communication.util.AvailableUdpPortFinder;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.jmx.JMXInitiatorServlet;
import com.priritia.jmx.a.UserMBeanRegistry;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lorlelin.webTop.server.WebSite;

import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One central connection server with its discovery and monitoring servlets, the server started
 * the way the web application starts it (InitServlet) unless the web application already runs it
 * on this machine, against MariaDB on this machine (see the README).
 */
public class ConnectionServerTest {

    private static String serverRoutingAgentId;

    @BeforeClass
    public static void startServer() throws Exception {
        if (listening(9900)) {
            // this machine's connection server already runs (the web application that .ci/run
            // starts in Jetty): a second one would take its row and find its ports taken
            InternalCommunicationFactory.setCentralServer(true);
        } else {
            new InitServlet().init(null);
        }
        serverRoutingAgentId = CentralserverServiceImpl.getServerRoutingAgentId();
    }

    private static boolean listening(int port) {
        try {
            new Socket("127.0.0.1", port).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The host is registered in the database and becomes active; its TCP port takes connections. */
    @Test
    public void theServerRegistersItselfAndListens() throws Exception {
        Centralserver centralserver = CentralserverServiceImpl.getCentralserverServiceSingleton().get(serverRoutingAgentId);
        assertNotNull(centralserver);
        assertTrue(centralserver.getInitString(), centralserver.getInitString().endsWith(":9900"));
        long deadline = System.currentTimeMillis() + 20000;
        while (centralserver.getActive() != 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            centralserver = CentralserverServiceImpl.getCentralserverServiceSingleton().get(serverRoutingAgentId);
        }
        assertEquals(1, centralserver.getActive());
        new Socket("127.0.0.1", 9900).close();
    }

    /** The Hibernate home finds this host's row by its routing agent id (with the connection server's session factory, as no JNDI names one). */
    @Test
    public void theHomeFindsTheServerById() throws Exception {
        CentralserverHome home = new CentralserverHome() {
            protected SessionFactory getSessionFactory() {
                return DatabaseAgentImpl.getInstance();
            }
        };
        Transaction tx = DatabaseAgentImpl.getInstance().getCurrentSession().beginTransaction();
        try {
            Centralserver centralserver = home.findById(serverRoutingAgentId);
            assertNotNull(centralserver);
            assertEquals(serverRoutingAgentId, centralserver.getRoutingagentId());
        } finally {
            tx.rollback();
        }
    }

    /** The UDP discovery server answers a UDP pipe with the endpoint it came from. */
    @Test
    public void theUdpDiscoveryServerEchoesTheSendersEndpoint() throws Exception {
        int localPort = AvailableUdpPortFinder.getNextAvailable(20000);
        RoutingAgentId self = new RoutingAgentId("RA-p4-udp-test");
        BlockingUdpPipeImpl pipe = new BlockingUdpPipeImpl(
                new UdpTraversalNetInfo(self, "127.0.0.1", localPort, "127.0.0.1", 3478), true);
        try {
            UdpTraversalDiscoveryPacket echo = new UdpTraversalDiscoveryPacket();
            echo.setMessageType(UdpTraversalDiscoveryPacket.ECHOREQUEST);
            echo.setSrcRoutingAgentId(self);
            echo.setRoutingAgentId(self);
            echo.setTransactionId(UdpTraversalDiscoveryPacket.buildTransactionId());

            Message answer = pipe.sendMessageAndWaitResponse(UdpTraversalDiscoveryPacket.encodeMessage(echo), 5000, true);

            assertNotNull("no answer from the UDP discovery server", answer);
            UdpTraversalDiscoveryPacket response = UdpTraversalDiscoveryPacket.decodeMessage(answer);
            assertEquals(UdpTraversalDiscoveryPacket.ECHORESPONSE, response.getMessageType());
            assertEquals(echo.getTransactionId(), response.getTransactionId());
            assertEquals(localPort, response.getPort());
        } finally {
            pipe.close();
        }
    }

    /** A client asking the discovery servlet for a central server is sent this one. */
    @Test
    public void theDiscoveryServletNamesThisServer() throws Exception {
        Map parameters = new HashMap();
        parameters.put("version", "4.0");
        parameters.put("uniqueMark", "p4-test-host");
        StringWriter body = new StringWriter();

        new CentralServerDiscoveryServlet().doGet(request(parameters), response(body));

        assertTrue(body.toString(), body.toString().indexOf("RoutingAgentId=" + serverRoutingAgentId) >= 0);
    }

    /** The monitoring servlet registers its MBeans. */
    @Test
    public void theMonitoringServletRegistersItsMBeans() throws Exception {
        new JMXInitiatorServlet().init();

        MBeanServer server = MBeanServerFactory.findMBeanServer(null).get(0);
        assertTrue(server.isRegistered(new ObjectName("priritia:type=WebServer,name=statistic")));
        assertTrue(server.isRegistered(new ObjectName("priritia:type=users,name=search")));
        assertTrue(server.isRegistered(new ObjectName("priritia:type=CentralServer,name=" + 
                CentralserverServiceImpl.getCentralserverServiceSingleton().get(serverRoutingAgentId).getHostName())));
        assertNotNull(server.getAttribute(new ObjectName("priritia:type=ThreadPool-General,name=statistic"), "ActiveCount"));
    }

    private static HttpServletRequest request(final Map parameters) {
        return (HttpServletRequest) Proxy.newProxyInstance(ConnectionServerTest.class.getClassLoader(),
                new Class[] {HttpServletRequest.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getParameter")) {
                            return parameters.get(args[0]);
                        }
                        if (method.getName().equals("getRemoteAddr")) {
                            return "127.0.0.1";
                        }
                        return null;
                    }
                });
    }

    private static HttpServletResponse response(final StringWriter body) {
        final PrintWriter writer = new PrintWriter(body);
        return (HttpServletResponse) Proxy.newProxyInstance(ConnectionServerTest.class.getClassLoader(),
                new Class[] {HttpServletResponse.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getWriter")) {
                            return writer;
                        }
                        return null;
                    }
                });
    }

    /** The user search shows a user whose computer and folder names have a comma. */
    @Test
    public void theUserSearchShowsNamesWithAComma() throws Exception {
        long user = 742000000L + System.currentTimeMillis() % 1000000L;
        WebSite.execute("insert into useritem (userItemID, username, password, email, status) values (?, ?, ?, ?, ?)",
                user, "JMX" + user, "secret123", "jmx" + user + "@mail.example", 0);
        WebSite.execute("insert into node (NodeID, Name, OwnerID) values (?, ?, ?)", user, "Ann's PC, upstairs", user);
        WebSite.execute("insert into deviceitem (DeviceItemID, NodeID, DeviceType, Name) values (?, ?, ?, ?)",
                user, user, 1, "Photos, 2008");
        try {
            assertEquals("search success ", new UserMBeanRegistry().searchUserByUseId(user));
        } finally {
            WebSite.execute("delete u, n, d from useritem u left join node n on n.OwnerID = u.userItemID"
                    + " left join deviceitem d on d.NodeID = n.NodeID where u.userItemID = ?", user);
        }
    }
}
