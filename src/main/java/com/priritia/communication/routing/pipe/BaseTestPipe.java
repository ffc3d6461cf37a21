/*
 * Shared fixture for pipe tests. setUp builds NUM messages with ids "0" to "9", each carrying a
 * random seed and a repeated-letter string, and starts an EchoServer on port handlerPort + 1. The
 * server gives each accepted socket a SocketHandler thread that copies every byte back to the same
 * socket. All handlers share one Timer that flushes a handler's buffered output once its input has
 * been idle for over 100 ms. tearDown closes the server socket, which ends the accept loop, and
 * then joins the server thread. checkSum folds seeds together with XOR for comparing what was sent
 * against what was received.
 */
package com.priritia.communication.routing.pipe;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.routing.RoutingAgentId;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;

/**
 * Base Pipe test 
 * 
 */
public class BaseTestPipe extends TestCase {

    /**
     * Number of test messages 
     */
    protected final int NUM = 10;
    
    /**
     * Number of max repeats in test messages 
     */
    protected final int REPEATS = 10;
    
    /**
     * Random object shared in pipes
     */
    protected final Random random = new Random(System.currentTimeMillis());
    
    /**
     * List of send messages
     */
    protected final List sendMessages = new ArrayList();
    
    /**
     * Checksum for detecting changed order of messages  
     */
    protected volatile long checkSendSum = 0;
    
    /**
     * Checksum for detecting changed order of messages
     */
    protected volatile long checkReceiveSum = 0;
    
    public BaseTestPipe() {
    }

    public BaseTestPipe(String name) {
        super(name);
    }

    protected void setUp() throws Exception {
        super.setUp();

        // Generate test messages 
        for (int i = 0; i < NUM; i++) {
            Message message = CommunicationFactory.getSingleton().createMessage();
            String id = String.valueOf(i);
            message.setMessageId(id);
            message.addAttribute(TEST_MSG_ATTR_NAME, TEST_MSG);
            message.addAttribute("seed", random.nextLong());
            // The letter cycles with the message index: i = 0 gives "AAAAAAAAAA" and i = 9 gives
            // "JJJJJJJJJJ", since REPEATS is 10.
            message.addAttribute("TEST_STRING", getString((char)('A'+i%26), REPEATS));
            sendMessages.add(message);
        }
        
        this.echoServer = new EchoServer();
        // The server socket is bound in the constructor, so a port already in use fails setUp with
        // an IOException before the thread starts.
        echoServer.start();
    }
    
    protected void tearDown() throws Exception {
        echoServer.shutdown();
        // Joining ensures the accept thread has left its loop and cancelled its timer before the
        // next test binds the same port.
        echoServer.join();
        
        super.tearDown();
    }
      
    /**
     * Construct string of the character repeated
     * the given number of times
     * @param achar - character
     * @param repeats - number of repeats
     * @return string
     */
    protected String getString(char achar, int repeats) {
        String str = String.valueOf(achar);
        return StringUtils.repeat(str, repeats);
    }
 
    protected void sendMessage(Socket socket, Message data) {
        try {
            // A new ObjectOutputStream is created on every call, so each message is preceded by
            // its own stream header. IO errors are printed, not thrown, and the socket is left
            // open for the caller.
            ObjectOutputStream dataOutStream = new ObjectOutputStream(socket.getOutputStream());
            dataOutStream.writeObject(data);
            dataOutStream.flush();
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }
    
    /**
     * Placeholder test
     */
    public void testAllPipes() {
    }
    
    /**
     * Calculate checksum
     * @param sum - old checksum
     * @param seed - value for calculation
     * @return new checksum
     */
    public static final long checkSum(long sum, long seed) {
        // XOR with the seed: checkSum(0, 5) = 5 and checkSum(5, 3) = 6; applying the same seed
        // twice returns the previous sum.
        return sum ^ seed;
    }
    
    private EchoServer echoServer;
    
    protected static final int handlerPort = 1234;

    protected static final String CENTRAL_SERVER = "CentralServer";
    protected static final String REMOTE_SERVER = "RemoteServer";
    protected static final String LOCAL_SERVER = "LocalServer";

    /**
     * Created through the factory singleton during class initialization; the static block below
     * adds its test attribute.
     */
    protected static final Message MSG = CommunicationFactory.getSingleton().createMessage();
    protected static final String TEST_MSG = "testMsg";
    protected static final String TEST_MSG_ATTR_NAME = "testMsgname"; 
    protected static final RoutingAgentId localRoutingAgentId;
    static {
        MSG.addAttribute(TEST_MSG_ATTR_NAME, TEST_MSG);
        localRoutingAgentId = new RoutingAgentId(LOCAL_SERVER);
    }
    
    /**
     * Receive data from socket and write it back immediately to the same socket.
     * Prints stats after input stream close. 
     */
    protected class EchoServer extends Thread {

        /**
         * One Timer thread runs the flush tasks of every connection this server accepts.
         */
        private final Timer timer = new Timer();
        
        private final ServerSocket serverSocket;

        public EchoServer() throws IOException {
            // Listens on handlerPort + 1, that is 1235.
            serverSocket = new ServerSocket(handlerPort+1);
        }
        
        public void run()  {
            try {
                // The loop only ends when accept throws, which happens after shutdown closes the
                // server socket; the timer and its flush tasks are then cancelled.
                while (true) {
                    Socket socket = serverSocket.accept();
                    System.out.println("EchoServer connected:" + socket + "..." + socket.getLocalPort());
                    
                    SocketHandler handler = new SocketHandler(socket);
                    handler.start();
                    // Starts after 100 ms and repeats every 100 ms for as long as the timer runs,
                    // including after the handler has finished.
                    timer.scheduleAtFixedRate(handler.createTimerTask(), 100, 100);
                }
            } 
            catch (IOException e) {
                timer.cancel();
            }
        }

        public void shutdown() throws IOException {
            serverSocket.close();
        }
        
        private class SocketHandler extends Thread {
            private final Socket socket;
            private final AtomicLong count = new AtomicLong();
            private InputStream in = null;
            private OutputStream out = null;
            long start;
            long end;

            public SocketHandler(Socket s) {
                this.socket = s;
            }
            
            public TimerTask createTimerTask() {
                return new TimerTask() {
                    public void run() {
                        // Flushes only after more than 100 ms without a new byte, so a steady
                        // stream stays buffered and the echo of a burst is sent once the sender
                        // pauses.
                        if (out != null && System.currentTimeMillis() - end > 100) {
                            try {
                                out.flush();
                            } 
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }  
                };
            }
            
            public void run() {
                start = end = System.currentTimeMillis();
                try {
                    in = socket.getInputStream();
                    out = new BufferedOutputStream(socket.getOutputStream());
    
                    int value;
                    // Echoes one byte at a time until read returns -1 at end of stream.
                    while ((value = in.read()) >= 0) {
                        out.write(value);
                        end = System.currentTimeMillis();
                        count.incrementAndGet();
                        // Prints progress once for every 20000 bytes echoed.
                        if (count.get() % 20000 == 0) {
                            System.out.println("\t" + count.get());
                        }
                    }
                } 
                catch (IOException e) {
                    e.printStackTrace();
                } 
                finally {
                    if (in != null) {
                        try {
                            in.close();
                        } 
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
    
                    if (out != null) {
                        try {
                            out.close();
                            // Clearing out turns this handler's still-scheduled flush task into a
                            // no-op after the stream is closed.
                            out = null;
                        } 
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
    
                    try {
                        socket.close();
                    } 
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    
                    System.out.println("DATA SIZE = " + count.get());
                    // Run time spans from the handler start to the last byte received. For
                    // example, 40000 bytes in 2000 ms gives 20000 B/s. If no byte arrives, the run
                    // time is 0, 0.0 / 0 is NaN, and Math.round prints 0.
                    long runTime = (end - start);
                    System.out.println("RUN TIME  = " + runTime);
                    System.out.println("AVG       = " + Math.round((count.get() + 0.0) / runTime * 1000) + "B/s");
                }
            }        
        }
    }    
}
