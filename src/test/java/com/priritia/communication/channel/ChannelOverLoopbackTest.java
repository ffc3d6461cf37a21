package com.priritia.communication.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.server.servlet.CentralServerDiscoveryServlet;
import com.priritia.communication.util.HttpClientUtility;
import com.priritia.util.exception.ConnectionException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The communication library of a client program. The central connection server runs as its
 * own process (ConnectionServer's console form or the web application); this JVM is a client
 * routing agent that finds it through the central server discovery servlet (here served by the
 * JDK's HTTP server) and connects over loopback. A channel then carries a message between two of
 * its participants.
 */
public class ChannelOverLoopbackTest {

    private static Process server;

    private static HttpServer web;

    @BeforeClass
    public static void startServerAndClient() throws Exception {
        // unless this machine's connection server already runs (the web application that .ci/run
        // starts in Jetty), one is started here
        if (!listening(9900)) {
            File log = File.createTempFile("connection-server", ".log");
            server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                    System.getProperty("java.class.path"), "com.priritia.communication.server.ConnectionServer")
                    .redirectErrorStream(true).redirectOutput(log).start();
            long deadline = System.currentTimeMillis() + 60000;
            while (!listening(9900)) {
                assertTrue("the connection server did not start, see " + log, System.currentTimeMillis() < deadline);
                Thread.sleep(500);
            }
            // ServerInitWaitTime passes before the server is handed out to clients
            Thread.sleep(7000);
        }

        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/servlet/CentralServerDiscoveryServlet", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    StringWriter body = new StringWriter();
                    new CentralServerDiscoveryServlet().doGet(request(exchange.getRequestURI().getRawQuery()), response(body));
                    byte[] bytes = body.toString().getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, bytes.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(bytes);
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    exchange.close();
                }
            }
        });
        web.start();

        Map config = new HashMap();
        config.put("routingAgentIdFileName", File.createTempFile("routingAgentId", ".txt").getPath() + ".new");
        config.put("InitParameterUrlPath", "http://127.0.0.1:" + web.getAddress().getPort()
                + "/servlet/CentralServerDiscoveryServlet");
        CommunicationInitializer.startForUnitTest(config, 60000);
    }

    @AfterClass
    public static void stop() throws InterruptedException {
        if (web != null) {
            web.stop(0);
        }
        if (server != null) {
            server.destroy();
            // its ports are free for the next test class once it has ended
            server.waitFor(30, TimeUnit.SECONDS);
        }
    }

    @Test
    public void aChannelCarriesAMessageBetweenTwoParticipants() throws Exception {
        CommunicationFactory factory = CommunicationFactory.getSingleton();
        LocalParticipant alice = factory.createLocalParticipant("p4-alice", new Authentication());
        LocalParticipant bob = factory.createLocalParticipant("p4-bob", new Authentication());
        factory.getParticipantManagerSingleton().registerParticipant(alice);
        factory.getParticipantManagerSingleton().registerParticipant(bob);
        ParticipantId bobId = factory.createParticipantId("p4-bob");
        BlockingQueue received = receivedBy(bobId, "text");
        Channel channel = factory.createChannel(alice, bobId);
        Message message = factory.createMessage();
        message.addAttribute("text", "hello bob");

        long start = System.currentTimeMillis();
        channel.sendMessage(message);

        assertEquals("hello bob", received.poll(30, TimeUnit.SECONDS));
        // the handshake with a participant of the same routing agent is answered at once; a lost
        // answer costs the handshake's 20 s time-out
        assertTrue(System.currentTimeMillis() - start < 10000);
        channel.closeChannel();
    }

    private static boolean listening(int port) {
        try {
            new Socket("127.0.0.1", port).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static HttpServletRequest request(String query) throws Exception {
        final Map parameters = new HashMap();
        if (query != null) {
            String[] pairs = query.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                if (eq > 0) {
                    parameters.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
                }
            }
        }
        return (HttpServletRequest) Proxy.newProxyInstance(ChannelOverLoopbackTest.class.getClassLoader(),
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

    private static HttpServletResponse response(StringWriter body) {
        final PrintWriter writer = new PrintWriter(body);
        return (HttpServletResponse) Proxy.newProxyInstance(ChannelOverLoopbackTest.class.getClassLoader(),
                new Class[] {HttpServletResponse.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getWriter")) {
                            return writer;
                        }
                        return null;
                    }
                });
    }

    @Test
    public void aLargeMessageCrossesAChannelWithoutReliability() throws Exception {
        CommunicationFactory factory = CommunicationFactory.getSingleton();
        LocalParticipant carol = factory.createLocalParticipant("p4-carol", new Authentication());
        factory.getParticipantManagerSingleton().registerParticipant(carol);
        factory.getParticipantManagerSingleton().registerParticipant(
                factory.createLocalParticipant("p4-dave", new Authentication()));
        ParticipantId daveId = factory.createParticipantId("p4-dave");
        BlockingQueue received = receivedBy(daveId, "data");
        ChannelProcessorDescriptor descriptor = new ChannelProcessorDescriptor();
        descriptor.setEnableReliability(false);
        Channel channel = factory.createChannel(carol, daveId, descriptor);
        // random bytes do not compress, so the message is cut into fragments
        byte[] data = new byte[20000];
        new Random(1).nextBytes(data);
        Message message = factory.createMessage();
        message.addAttribute("data", data);
        channel.sendMessage(message);

        Object got = received.poll(30, TimeUnit.SECONDS);
        channel.closeChannel();
        assertTrue(got instanceof byte[] && Arrays.equals(data, (byte[]) got));
    }

    @Test
    public void aSecuredRequestGoesToThePortAskedFor() throws Exception {
        final ServerSocket asked = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int urlPort = closed.getLocalPort();
        closed.close();
        final BlockingQueue accepted = new ArrayBlockingQueue(1);
        new Thread() {
            public void run() {
                try {
                    Socket socket = asked.accept();
                    // no TLS is spoken here: the handshake fails once the port has been reached
                    asked.close();
                    socket.close();
                    accepted.add(Boolean.TRUE);
                } catch (Exception e) {
                    accepted.add(e);
                }
            }
        }.start();
        try {
            HttpClientUtility.executeHttpsGet("https://127.0.0.1:" + urlPort + "/servlet/VersionInfo", asked.getLocalPort());
        } catch (ConnectionException expected) {
        }
        // ends the wait when the request went elsewhere
        asked.close();
        assertEquals(Boolean.TRUE, accepted.poll(10, TimeUnit.SECONDS));
    }

    /** The given attribute of each message that reaches the participant, or the exception. */
    private static BlockingQueue receivedBy(ParticipantId participant, final String attribute) {
        final BlockingQueue received = new ArrayBlockingQueue(10);
        CommunicationFactory.getSingleton().getChannelManagerSingleton().addMessageListener(participant,
                new MessageListener() {
            public void receiveMessage(Message message, Channel channel) {
                received.add(message.getAttribute(attribute));
            }

            public void handleException(Exception exception) {
                received.add(exception);
            }
        });
        return received;
    }
}
