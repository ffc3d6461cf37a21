package com.priritia.communication.channel.scalability;

import com.priritia.communication.scalability.ScalabilityLogger;
import com.priritia.communication.util.AvailableTcpPortFinder;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.StringUtil;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.console.Console;
import com.priritia.util.console.MethodConsoleListener;
import com.priritia.util.console.MulticastConsole;
import com.priritia.util.console.MulticastController;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.Future;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.lang.StringUtils;

/**
 * This Class sends commands to all available SCALABILITYClients like rampUp,
 * presence, msg, sharing, authorization and rampDown.
 */
public class ScalabilityMain
{

    private static Logger log = LoggerFactory.getLogger(ScalabilityMain.class);

    public static final String SCALABILITY_RES_NAME = "priritia4_test_scalability";

    public static final String SCALABILITY_USER_NODE_RES = "user_node_res";

    public static final int DEFAULT_DEBUG_PORT = 9400;

    /*
     * ------------------------------------------
     * Scalability Test Parameters
     * ------------------------------------------
     */
    /**
     * This constant is to identify the controller's group. The clients must in
     * this group.
     */
    final static String TEST_GROUP = ResourceUtilities.getResourceString(SCALABILITY_RES_NAME,
            "TestGroup", "Scalability");

    /**
     * <code>PIPE_NUM</code> field is the number of pipe sockets of every
     * client machine.
     */
    final static int PIPE_NUM = ResourceUtilities.getResourceInt(SCALABILITY_RES_NAME, "PIPE_NUM", 1);

    /**
     * The starting load of node at the first.
     */
    final static int NODE_LOAD_START = ResourceUtilities.getResourceInt(SCALABILITY_RES_NAME, "node_load_start", 1);
    /**
     * The number of node at the first.
     */
    final static int NODE_LOAD_SIZE = ResourceUtilities.getResourceInt(SCALABILITY_RES_NAME, "node_load_size", 1);

    /**
     * The starting load of user at the first.
     */
    final static int USER_LOAD_START = ResourceUtilities.getResourceInt(SCALABILITY_RES_NAME, "user_load_start", 1);

    /**
     * These are null unless set by the constructor, and are passed to ScalabilityCache.loadCache
     * as given.
     */
    protected static String scalabilityUserIds = null;
    protected static String scalabilityNodeIds = null;

    /**
     * The number of user at the first.
     */
    final static int USER_LOAD_SIZE = ResourceUtilities.getResourceInt(SCALABILITY_RES_NAME, "user_load_size", 1);

    /**
     * The ramp up speed which is represented by the nodes' number per minute.
     */
    final static int RAMP_UP_SPEED = ResourceUtilities.getResourceInt(SCALABILITY_RES_NAME, "RAMP_UP_SPEED", 30);

    /**
     * The ramp down speed which is represented by the nodes' number per minute.
     */
    final static int RAMP_DOWN_SPEED = ResourceUtilities.getResourceInt(SCALABILITY_RES_NAME, "RAMP_DOWN_SPEED", 60);

    /**
     * When the nodes will goes offline, it need a waiting time, Controller will
     * kill all client JVMs after the waiting time.
     */
    final static int RAMP_DOWN_WAITING_TIME = ResourceUtilities.getResourceInt(SCALABILITY_RES_NAME,
            "RAMP_DOWN_WAITING_TIME", 10000);

    /**
     * The offline frequency which is represented by the nodes' number per
     * minute.
     */
    final static int OFFLINE_FREQUENCY = ResourceUtilities.getResourceInt(SCALABILITY_RES_NAME, "OFFLINE_FREQUENCY", 30);

    /**
     * The online frequency which is represented by the nodes' number per
     * minute.
     */
    final static int ONLINE_FREQUENCY = ResourceUtilities.getResourceInt(SCALABILITY_RES_NAME, "ONLINE_FREQUENCY", 60);

    /**
     * The authorization requesting frequency which is represented by the
     * nodes' number per minute.
     */
    final static int AUTHORIZATION_REQUEST_FREQUENCY = ResourceUtilities.getResourceInt(SCALABILITY_RES_NAME,
            "AUTHORIZATION_REQUEST_FREQUENCY", 60);

    /**
     * The authorization sharing frequency which is represented by the nodes'
     * number per minute.
     */
    final static int AUTHORIZATION_SHARING_FREQUENCY = ResourceUtilities.getResourceInt(SCALABILITY_RES_NAME,
            "AUTHORIZATION_SHARING_FREQUENCY", 60);

    /**
     * The size of message which is represented by the bytes' number.
     */
    final static int MESSAGE_SIZE = ResourceUtilities.getResourceInt(SCALABILITY_RES_NAME, "MESSAGE_SIZE", 1024 * 8);

    /**
     * The duration of sending message which is represented by the milliseconds.
     */
    final static int MESSAGE_DURATION = ResourceUtilities
            .getResourceInt(SCALABILITY_RES_NAME, "MESSAGE_DURATION", 60000);

    /**
     * The messaging frequency which is represented by the messages' number per
     * minute of each node.
     */
    final static int MESSAGE_FREQUENCY = ResourceUtilities.getResourceInt(SCALABILITY_RES_NAME, "MESSAGE_FREQUENCY", 120);

    /**
     * This constant is for JVM arguments, such as: "-Xms512m -Xmx1024m".
     */
    final static String JVM_ARGUMENTS = ResourceUtilities.getResourceString(SCALABILITY_RES_NAME, "JvmArguments", "");

    /**
     * The repeat times of the whole program.
     */
    final static int REPEATS = ResourceUtilities.getResourceInt(SCALABILITY_RES_NAME, "programRepeats", 1);

    /**
     * This constant is for using remote debugger. The default port is 9399, if
     * run several Clients in one machine, the port will be different with each
     * other automatically (every new Client's port is increased by one).
     */
    final static boolean openRemoteDebugger = ResourceUtilities
            .getResourceBoolean(SCALABILITY_RES_NAME, "openRemoteDebugger", false);

    /**
     * If this flag is true, the message is UDP message.
     */
    final static boolean USE_UDP = isUseUdp();

    /**
     * Only the exact value "udp" counts, after trimming and lower-casing, e.g. " UDP " is true but
     * "udp,tcp" is false.
     */
    private static boolean isUseUdp()
    {
        String protocols = ResourceUtilities.getResourceString("priritia4", "Protocols").trim().toLowerCase();
        if (protocols != null && protocols.equals("udp"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The Remote Client Machine's node load start.
     */
    final static int REMOTE_NODE_LOAD_START = ResourceUtilities.getResourceInt(SCALABILITY_RES_NAME,
            "remote_node_load_start", 1);

    /**
     * The Remote Client Machine's node load size.
     */
    final static int REMOTE_NODE_LOAD_SIZE = ResourceUtilities.getResourceInt(SCALABILITY_RES_NAME,
            "remote_node_load_size", 1);

    /**
     * The deviation for each rampup count.
     */
    final static double RAMP_UP_COUNT_DEVIATION = ResourceUtilities.getResourceDouble(SCALABILITY_RES_NAME,
            "rampUpCountDeviation", 0.0);

    /**
     * The deviation for each rampup fail count.
     */
    final static double RAMP_UP_FAIL_COUNT_DEVIATION = ResourceUtilities.getResourceDouble(SCALABILITY_RES_NAME,
            "rampUpFailCountDeviation", 0.0);

    /**
     * The deviation for each rampdown count.
     */
    final static double RAMP_DOWN_COUNT_DEVIATION = ResourceUtilities.getResourceDouble(SCALABILITY_RES_NAME,
            "rampDownCountDeviation", 0.0);

    /**
     * The deviation for each rampdown fail count.
     */
    final static double RAMP_DOWN_FAIL_COUNT_DEVIATION = ResourceUtilities.getResourceDouble(SCALABILITY_RES_NAME,
            "rampDownFailCountDeviation", 0.0);

    /**
     * The deviation for each online count.
     */
    final static double ONLINE_COUNT_DEVIATION = ResourceUtilities.getResourceDouble(SCALABILITY_RES_NAME,
            "onlineCountDeviation", 0.0);

    /**
     * The deviation for each online fail count.
     */
    final static double ONLINE_FAIL_COUNT_DEVIATION = ResourceUtilities.getResourceDouble(SCALABILITY_RES_NAME,
            "onlineFailCountDeviation", 0.0);

    /**
     * The deviation for each offline count.
     */
    final static double OFFLINE_COUNT_DEVIATION = ResourceUtilities.getResourceDouble(SCALABILITY_RES_NAME,
            "offlineCountDeviation", 0.0);

    /**
     * The deviation for each offline fail count.
     */
    final static double OFFLINE_FAIL_COUNT_DEVIATION = ResourceUtilities.getResourceDouble(SCALABILITY_RES_NAME,
            "offlineFailCountDeviation", 0.0);

    /**
     * The deviation for each authorization count.
     */
    final static double AUTHORIZATION_COUNT_DEVIATION = ResourceUtilities.getResourceDouble(SCALABILITY_RES_NAME,
            "authorizationCountDeviation", 0.0);

    /**
     * The deviation for each authorization fail count.
     */
    final static double AUTHORIZATION_FAIL_COUNT_DEVIATION = ResourceUtilities.getResourceDouble(SCALABILITY_RES_NAME,
            "authorizationFailCountDeviation", 0.0);

    /**
     * The deviation for each authorizationUpdate count.
     */
    final static double AUTHORIZATION_UPDATE_COUNT_DEVIATION = ResourceUtilities.getResourceDouble(SCALABILITY_RES_NAME,
            "authorizationUpdateCountDeviation", 0.0);

    /**
     * The deviation for each authorizationUpdate fail count.
     */
    final static double AUTHORIZATION_UPDATE_FAIL_COUNT_DEVIATION = ResourceUtilities.getResourceDouble(
            SCALABILITY_RES_NAME, "authorizationUpdateFailCountDeviation", 0.0);

    final static String SMTP_HOST_NAME = ResourceUtilities.getResourceString(SCALABILITY_RES_NAME, "smtp_host_name");

    final static String SMTP_AUTH_USER = ResourceUtilities.getResourceString(SCALABILITY_RES_NAME, "smtp_auth_user");

    final static String SMTP_AUTH_PWD = ResourceUtilities.getResourceString(SCALABILITY_RES_NAME, "smtp_auth_pwd");

    /**
     * This is a comma-separated list of recipient addresses.
     */
    final static String EMAILS = ResourceUtilities.getResourceString(SCALABILITY_RES_NAME, "Emails");

    /**
     * This holds the text of the last notification mail.
     */
    private String emailMsgTxt = null;

    final static String EMAIL_FROM_ADDRESS = ResourceUtilities.getResourceString(SCALABILITY_RES_NAME,
            "email_from_address");

    /**
     * This port is used only when the host is smtp.gmail.com.
     */
    final static String GMAIL_SMTP_PORT = "465";

    final static String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";

    /** This field is the java command which is used to run Client. */
    private String cmd;

    /** The id of this controller. */
    private final String id;

    /** The MulticastController for this controller. */
    private MulticastController controller;

    /** The multicastConsole for g-group. */
    private Console console;

    /** A map for node future distributor. */
    private Map nodeHandlers = new HashMap();

    /** A map for user future distributor. */
    private Map userHandlers = new HashMap();

    /** A variable for the client JVM total count. */
    private AtomicInteger clientCount = new AtomicInteger(0);

    /** A variable for the log file order number. */
    private int logCount = 0;

    /** A variable for the control methods of the scalability testing. */
    private List actions = new ArrayList();

    /** A variable for indication whether the system is rampuped. */
    private AtomicBoolean isRampuped = new AtomicBoolean(false);

    /** A variable for indication whether the system is shutting down. */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);

    /** A variable for indication whether it starts to test. */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /** A variable for the beginning debug port of a client. */
    private int debugPort = 9399;

    /**
     * This is the current repeat, 1-based, set by fireActions and shown in ramp logs. It is 0
     * before the test starts.
     */
    private int loopIndex;

    /**
     * Constructor.
     */
    public ScalabilityMain()
        throws IOException
    {
        try
        {
            // The ids are read only when ManualCreateUserAndNode is true. Any error while reading
            // leaves both null.
            boolean isManualCreateUserAndNode = ResourceUtilities.getResourceBoolean(SCALABILITY_RES_NAME,
                    "ManualCreateUserAndNode", false);
            if (isManualCreateUserAndNode)
            {
                scalabilityUserIds = ResourceUtilities.getResourceString(SCALABILITY_USER_NODE_RES, "userIds",
                        null);
                scalabilityNodeIds = ResourceUtilities.getResourceString(SCALABILITY_USER_NODE_RES, "nodeIds",
                        null);
            }
        }
        catch (Exception x)
        {
        }
        // The id names this controller and is passed to every client as args[3].
        id = "SCALA-CTL-" + CommunicationUtility.getLocalHostName();

        controller = new MulticastController(id);
        controller.setSleepingTime(50L);

        console = new MulticastConsole(6121, TEST_GROUP);

        // Receiving console and controller input line.
        MethodConsoleListener listener = new MethodConsoleListener()
        {
            public void start(String line)
            {
                // The wait is a whole number of seconds from 0 to 60, i.e. 0 to 60000 ms.
                long waitingTime = Math.round(Math.random() * 60) * 1000L;
                WorkDistributor.sleep(waitingTime);
                startWork();
            }

            public void qstart(String line)
            {
                startWork();
            }

            public void shutdown(String line)
            {
                log.info("\r\n\r\n\r\n\r\nReceived SHUTDOWN command!\r\n\r\n\r\n");
                quit();
            }
        };
        controller.getConsole().addListener(listener);
        controller.addCmdInfo("start", "Start the test and Ramp up connection, but need waiting random seconds.");
        controller.addCmdInfo("qstart", "Quick start the test and Ramp up connection.");
        controller.addCmdInfo("shutdown", "Ramp down and shutdown the system.");
        controller.startWork();

        log.info("\nCommand info:\n" + controller.getCmdInfo());
        log.info("\nYou can wait for the controler's command, \nalso you can type command in the console.");
        // The same listener serves both console and controller, so a command behaves the same from
        // either source.
        console.addListener(listener);

        // Generate java command line of the Client JVM process.
        String javaHome = System.getProperty("java.home");
        String classpath = System.getProperty("java.class.path");
        String jvmArguments = (JVM_ARGUMENTS == null ? "" : JVM_ARGUMENTS);
        // [DEBUG_PORT] is replaced per client in rampUp with the next free port.
        String remoteDebuggerOptions = openRemoteDebugger ? " -Xrunjdwp:transport=dt_socket,server=y,"
                + "suspend=n," + "address=[DEBUG_PORT]" : "";
        // The classpath is quoted so that a path with spaces stays one argument when
        // CommandLine.parse splits the line.
        cmd = javaHome + File.separatorChar + "bin" + File.separatorChar + "java "
        + jvmArguments + remoteDebuggerOptions + " -cp \"" + classpath + "\"" + " "
                + ScalabilityClient.class.getName();
    }

    /**
     * Scalability Test method ---- rampUp.
     */
    private void rampUp(final String type, final long delay, final boolean logRamping)
    {
        boolean isNode = ScalabilityClient.TYPE_NODE.equals(type);
        int start = isNode ? NODE_LOAD_START : USER_LOAD_START;
        int size = isNode ? NODE_LOAD_SIZE : USER_LOAD_SIZE;
        Map handlers = isNode ? nodeHandlers : userHandlers;
        // rampDown locks the same map, so spawning and shutting down clients of one type never
        // interleave. The lock is held for about size times delay.
        synchronized (handlers)
        {
            for (int i = start; i < start + size; i++)
            {
                // The check comes before the increment, so clientCount matches the processes
                // actually spawned.
                if (isClosed.get()) return; // Quick Exit.

                clientCount.incrementAndGet();

                // Output command
                String myCmd = StringUtils.replace(cmd, "[COUNT]", "_" + logCount++);

                StringBuffer command = new StringBuffer();
                if (openRemoteDebugger)
                {
                    command.append(StringUtils.replace(myCmd, "[DEBUG_PORT]", String.valueOf(getDebugPort())))
                            .append(' ');
                }
                else
                {
                    command.append(myCmd).append(' ');
                }
                command.append(i).append(' '); // ScalabilityClient's args[0]: load
                // number
                command.append(type).append(' '); // ScalabilityClient's args[1]: client type
                command.append(logRamping).append(' '); // ScalabilityClient's args[2]: log flag.
                command.append(id).append(' '); // ScalabilityClient's args[3]: controller's id.

                ScalabilityCommand task = new ScalabilityCommand(command.toString());
                Future future = WorkDistributor.getWorkDistributorSingleton().doWork(2, task);
                // Keys are load numbers. A later rampUp of the same type replaces the entry for
                // each number.
                handlers.put(new Integer(i), future);
                sleepWithoutException(delay);
            }
        }
        try
        {
            long startTime = System.currentTimeMillis();
            int count;
            do
            {
                // The first ramp-count check happens only after 3 s, then every 3 s.
                WorkDistributor.sleep(3000L);
                count = ScalabilityCache.getRampCount();
                if (isClosed.get())
                {
                    log.info("======== rampUp CLOSED =========");
                    return;
                }

                // The 10 minutes count from the end of the spawning loop. On timeout the cache is
                // forced to clientCount, so later phases treat every client as up.
                if ((System.currentTimeMillis() - startTime) >= 600000L)
                {
                    // If there's no response from servers in 10 mins, it
                    // believes that the server offline automatically.
                    ScalabilityCache.setRampCount(clientCount.get());
                    break;
                }
                log.info("rampUp count: " + count + " ========{" + loopIndex + "}" + "======= clientCount: "
                        + clientCount.get());
            } while (count < clientCount.get());
        }
        catch (IOException e)
        {
            log.error("", e);
            quit();
        }
    }

    /**
     * Scalability Test method ---- rampDown.
     */
    private void rampDown(final String type, final long delay, final boolean logRamping)
    {
        boolean isNode = ScalabilityClient.TYPE_NODE.equals(type);
        Map handlers = isNode ? nodeHandlers : userHandlers;
        synchronized (handlers)
        {
            try
            {
                int count = clientCount.get();
                for (Iterator iterator = handlers.keySet().iterator(); iterator.hasNext();)
                {
                    // The count is decremented before the shutdown is sent, so it is the number of
                    // clients still expected after this one goes down.
                    clientCount.decrementAndGet();
                    Integer key = (Integer) iterator.next();

                    log.info(clientCount.get() + ") Shutdown " + type + ": " + key);
                    String line = "shutdown " + type + " " + key;
                    controller.send(line);
                    sleepWithoutException(delay);
                    // count is overwritten on every shutdown, so after the loop it holds the
                    // cache's latest ramp count. With an empty map it keeps the clientCount read
                    // above, and the extra wait is skipped.
                    count = ScalabilityCache.getRampCount();
                    log.info("rampDown count: " + count + " =========" + "{" + loopIndex + "}=========" + " clientCount: "
                            + clientCount.get());
                }
                // The ramp count reported through the cache is still above the clients that should
                // remain, so the clients get RAMP_DOWN_WAITING_TIME (default 10000 ms) before
                // their futures are cancelled.
                if (count > clientCount.get())
                {
                    // Waiting the clients to process.
                    WorkDistributor.sleep(RAMP_DOWN_WAITING_TIME);
                }
                for (Iterator iterator = handlers.entrySet().iterator(); iterator.hasNext();)
                {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    Integer key = (Integer) entry.getKey();
                    Future future = (Future) entry.getValue();
                    if (!future.isDone())
                    {
                        // Cancelling interrupts the thread that is blocked running the client
                        // process. Each cancelled client is logged as RAMPDOWN weighted by
                        // PIPE_NUM, or as OFFLINE weighted by 1 during the presence test.
                        future.cancel(true);
                        log.info(key + ") future is canceled.");
                        if (logRamping)
                        {
                            ScalabilityLogger.log("RAMPDOWN", true, 0L, PIPE_NUM);
                        }
                        else
                        {
                            ScalabilityLogger.log("OFFLINE", true, 0L, 1);
                        }
                    }
                    else
                    {
                        log.info(key + ") future is done.");
                    }
                    iterator.remove();
                }
                // The cache is set to the remaining client count whatever the clients themselves
                // reported.
                ScalabilityCache.setRampCount(clientCount.get());
            }
            catch (IOException e)
            {
                log.error("", e);
                // quit ramps down only while isRampuped is still set
                if (!isRampuped.get())
                {
                    cancelHandlers(nodeHandlers);
                    cancelHandlers(userHandlers);
                }
                quit();
            }
        }
    }

    /**
     * Cancels every future in the given map and removes its entries.
     */
    private void cancelHandlers(Map handlers)
    {
        synchronized (handlers)
        {
            for (Iterator iterator = handlers.values().iterator(); iterator.hasNext();)
            {
                ((Future) iterator.next()).cancel(true);
                iterator.remove();
            }
        }
    }

    /**
     * Scalability Test method.
     */
    private void sendAction(final String type, final String action, final long delay)
    {
        boolean isNode = ScalabilityClient.TYPE_NODE.equals(type);
        Map handlers = isNode ? nodeHandlers : userHandlers;
        for (Iterator iterator = handlers.keySet().iterator(); iterator.hasNext();)
        {
            // This is checked before each send, so a stop leaves the remaining keys unsent. Keys
            // come in HashMap order, not load-number order.
            if (!isRampuped.get() || isClosed.get()) return;
            Integer key = (Integer) iterator.next();
            String line = action + " " + type + " " + key;
            controller.send(line);
            log.debug("SEND: " + line);
            sleepWithoutException(delay);
        }
    }

    /**
     * Start to test rampUp and rampDown only. It is recommended to be ran as
     * the first test.
     */
    public void testRampUp()
    {
        if (isRampuped.compareAndSet(false, true))
        {
            // This is the pause between two spawned clients. RAMP_UP_SPEED is spread over
            // PIPE_NUM, e.g. speed 30 and PIPE_NUM 1 give 60/30*1000 = 2000 ms, and PIPE_NUM 3
            // gives 60/(30/3)*1000 = 6000 ms. A speed of 0 divides to Infinity, which Math.round
            // turns into Long.MAX_VALUE.
            long delay = Math.round(60.0 / ((RAMP_UP_SPEED + 0.0) / (PIPE_NUM)) * 1000);
            log.info("RampUp delay=" + delay);
            this.rampUp(ScalabilityClient.TYPE_NODE, delay, true);
            this.rampUp(ScalabilityClient.TYPE_USER, delay, true);
            sleepWithoutException(10000L);
        }
    }

    /**
     * RampDown after test. It is recommended to be ran at the last test after
     * running other tests.
     */
    public void testRampDown()
    {
        // The compare-and-set makes a second call a no-op, so quit may call this even when nothing
        // was ramped up.
        if (isRampuped.compareAndSet(true, false))
        {
            // Set all clients' logRamping to true first.
            controller.send("logRamp true");

            long delay = Math.round(60.0 / ((RAMP_DOWN_SPEED + 0.0) / (PIPE_NUM)) * 1000);
            log.info("tRampDown delay=" + delay);
            // Users go down before nodes, the reverse of ramp-up order.
            this.rampDown(ScalabilityClient.TYPE_USER, delay, true);
            this.rampDown(ScalabilityClient.TYPE_NODE, delay, true);
        }
    }

    /**
     * Presence test.
     */
    public void testPresence()
    {
        if (!isRampuped.get())
        {
            log.error("Need ramp up first!");
            return;
        }
        // Clients are switched out of ramp logging for the offline and online cycle. testRampDown
        // switches it back on.
        controller.send("logRamp false");
        // Register presence.
        log.info("\n\n******  Register Presence  ******");
        // A fixed 40 ms separates presence registrations and is not configurable.
        this.sendAction(ScalabilityClient.TYPE_USER, "addPresence", 40);
        sleepWithoutException(5000L);

        // Offline
        log.info("\n\n******  OFFLINE  ******");
        long offlineDelay = Math.round(60.0 / ((OFFLINE_FREQUENCY + 0.0)) * 1000);
        controller.send("logRamp false");
        // clientCount is shared by nodes and users, so after this offline pass it counts only
        // users, and the cache's ramp count is set to that. The rampUp below adds the nodes back
        // under the same load numbers and keys.
        this.rampDown(ScalabilityClient.TYPE_NODE, offlineDelay, false);

        // Online
        log.info("\n\n******  ONLINE  ******");
        long onlineDelay = Math.round(60.0 / ((ONLINE_FREQUENCY + 0.0)) * 1000);
        this.rampUp(ScalabilityClient.TYPE_NODE, onlineDelay, false);
    }

    /**
     * Authorization test.
     */
    public void testAuthorization()
    {
        if (!isRampuped.get())
        {
            log.error("Need first ramp up!");
            return;
        }
        log.info("\n\n******  Authorization  ******");
        long delay = Math.round(60.0 / ((AUTHORIZATION_REQUEST_FREQUENCY + 0.0)) * 1000);
        // Nodes go first, then users, at the same delay, e.g. 60 per minute gives 1000 ms between
        // sends.
        this.sendAction(ScalabilityClient.TYPE_NODE, "authorization", delay);
        this.sendAction(ScalabilityClient.TYPE_USER, "authorization", delay);
    }

    /**
     * Start to test authorization update. It is recommended to be ran after
     * running testAuthorization.
     */
    public void testSharing()
    {
        if (!isRampuped.get())
        {
            log.error("Need first ramp up!");
            return;
        }
        log.info("\n\n******  Test authorization update  ******");
        long delay = Math.round(60.0 / ((AUTHORIZATION_SHARING_FREQUENCY + 0.0)) * 1000);
        this.sendAction(ScalabilityClient.TYPE_USER, "authorizationUpdate", delay);
    }

    /**
     * Test the direct tcp message.
     */
    public void testDirectTcpMsg()
    {
        if (!isRampuped.get())
        {
            log.error("Need first ramp up!");
            return;
        }
        controller.send("directTcpMsg");
        // The end time is fixed when the broadcast is sent. Checks every 5 s can overrun
        // MESSAGE_DURATION (default 60000 ms) by up to 5 s.
        final long end = System.currentTimeMillis() + MESSAGE_DURATION;
        while (System.currentTimeMillis() < end)
        {
            if (isClosed.get()) break;
            sleepWithoutException(5000L);
        }
    }

    /**
     * Start the test.
     */
    public void startWork()
    {
        // Only the first of start, qstart or the "qstart" argument runs the test. Later ones are
        // ignored.
        if (running.compareAndSet(false, true))
        {
            Runnable work = new Runnable()
            {
                public void run()
                {
                    initActions();
                    fireActions();
                    // quit runs even when initActions found no program, so an empty program ramps
                    // nothing and exits.
                    quit();
                }
            };
            WorkDistributor.getWorkDistributorSingleton().doWork(2, work);
        }
    }

    private void quit()
    {
        // Only the first caller ramps down and exits. A later shutdown returns at once.
        if (isClosed.compareAndSet(false, true))
        {
            // Do ramp down.
            testRampDown();

            // Waiting for all client to offline.
            while (!nodeHandlers.isEmpty())
            {
                // rampDown removes every entry it visits. If another thread is already ramping
                // down, testRampDown returns at once and these loops wait for that thread to empty
                // the maps.
                sleepWithoutException(3000L);
            }
            while (!userHandlers.isEmpty())
            {
                sleepWithoutException(3000L);
            }
            sleepWithoutException(3000L);

            log.info("\r\n\r\n\r\n\r\n" + "======== TEST OVER ========");
            sleepWithoutException(3000L);
            ScalabilityCache.release();
            // The JVM ends here even after a run with no actions, which also ends the thread that
            // called quit.
            System.exit(0);
        }
    }

    private void initActions()
    {
        // Loading config
        String value = ResourceUtilities.getResourceString(SCALABILITY_RES_NAME, "program");
        // With no program, no actions are added and no data is loaded.
        if (StringUtils.isEmpty(value))
        {
            log.error("program field is null!");
            return;
        }
        // Loading data
        log.info("Loading data");
        try
        {
            // A load failure is logged and the test continues with whatever was loaded.
            ScalabilityCache.loadCache(ScalabilityClient.TYPE_USER, USER_LOAD_START, USER_LOAD_SIZE,
                    scalabilityUserIds, false);
        }
        catch (IOException e1)
        {
            log.error("", e1);
        }
        try
        {
            ScalabilityCache.loadCache(ScalabilityClient.TYPE_NODE, NODE_LOAD_START, NODE_LOAD_SIZE,
                    scalabilityNodeIds, false);
        }
        catch (IOException e1)
        {
            log.error("", e1);
        }

        if (USE_UDP)
        {
            try
            {
                // Remote nodes are loaded only for UDP, with the remote flag set.
                ScalabilityCache.loadCache(ScalabilityClient.TYPE_NODE, REMOTE_NODE_LOAD_START,
                        REMOTE_NODE_LOAD_SIZE, scalabilityNodeIds, true);
            }
            catch (IOException e)
            {
                log.error("load remote node error:", e);
            }
        }

        // Initialing every test action.
        log.info("Scalability will test items: ");
        // Private methods count too, and names match case-insensitively against "test" plus the
        // entry. Every declared method that matches gets its own Action, and unknown entries are
        // dropped silently.
        Method[] methods = ScalabilityMain.class.getDeclaredMethods();

        // The format is comma-separated entries of "Name [count]". For example, "RampUp, Presence
        // 3, RampDown" runs testRampUp once, testPresence three times, then testRampDown once.
        String[] actions = StringUtils.split(value, ',');
        for (int i = 0; i < actions.length; i++)
        {
            String field = actions[i].trim();
            String[] values = StringUtils.split(field, ' ');
            if (values.length >= 1)
            {
                String action = values[0].trim();
                int count = 1;

                if (values.length >= 2)
                {
                    try
                    {
                        // A non-numeric count logs a warning and leaves the count at 1.
                        count = Integer.parseInt(values[1]);
                    }
                    catch (NumberFormatException e)
                    {
                        log.warn(e);
                    }
                }

                String actionMethodName = "test" + action;
                for (int j = 0; j < methods.length; j++)
                {
                    String methodName = methods[j].getName();
                    if (actionMethodName.equalsIgnoreCase(methodName))
                    {
                        log.info("\t\t" + action + "==>" + methodName + "()");
                        this.actions.add(new Action(methods[j], count));
                    }
                }
            }
        }
    }

    /**
     * Calling the action one by one.
     */
    private void fireActions()
    {
        log.info("start testing ...");
        final String separator = "\r\n\r\n\r\n\r\n\r\n";
        final Object[] noArgs = new Object[0];
        loopIndex = 1;
        while (loopIndex <= REPEATS)
        {
            log.info(separator + "=============================== " + loopIndex
                    + " ===============================" + separator);
            // The file in the working directory is overwritten with the current 1-based repeat
            // number. Write errors are printed, not thrown.
            storeCurrentRepeat(loopIndex);
            int actionIndex = 0;
            for (Iterator iterator = actions.iterator(); iterator.hasNext();)
            {
                actionIndex++;
                // firstly, check whether the system is shutting down.
                if (isClosed.get())
                {
                    // Shutdown is checked only between actions. A running action notices it
                    // through its own isClosed checks.
                    return;
                }
                Action action = (Action) iterator.next();
                Method method = action.method;
                // The original accessibility is restored in the finally block below.
                boolean accessible = method.isAccessible();
                try
                {
                    method.setAccessible(true);

                    String actionName = StringUtil.getSimpleClassName(method.getDeclaringClass()) + "."
                            + method.getName() + "()";
                    for (int i = 0; i < action.count; i++)
                    {
                        String stepLabel = loopIndex + "." + actionIndex;
                        log.info(separator + ">>>>>> " + stepLabel + " >>>>>> Enter " + actionName);
                        method.invoke(this, noArgs);
                        // There is a fixed 10 s pause after every invocation, before any
                        // notification mail.
                        Thread.sleep(10000L);
                        // The literal "[RESOURCE NOT FOUND]" is treated as no recipients. An empty
                        // host also turns mail off.
                        if (!"[RESOURCE NOT FOUND]".equals(EMAILS) && StringUtils.isNotEmpty(EMAILS)
                                && StringUtils.isNotEmpty(SMTP_HOST_NAME))
                        {
                            try
                            {
                                String[] ss = StringUtils.split(EMAILS, ",");

                                if (ss == null || ss.length == 0) continue;

                                // substring(4) drops the "test" prefix, which every selected
                                // method has, e.g. testRampUp on repeat 2 gives "RampUp operation
                                // is done for #2 iteration".
                                emailMsgTxt = method.getName().substring(4) + " operation is done for #"
                                        + loopIndex + " iteration";
                                // Mail failures are logged and never stop the test.
                                postMail(ss, "Scalability test notification", emailMsgTxt, EMAIL_FROM_ADDRESS);
                                log.info("Sucessfully Sent mail to All Users");
                            }
                            catch (Exception ex)
                            {
                                log.info(ex);
                            }
                        }
                        log.info("\r\n<<<<<< " + stepLabel + " <<<<<< Exit  " + actionName);
                    }
                }
                catch (IllegalArgumentException e)
                {
                    // Any failure ends the remaining repetitions of this action only. It is
                    // logged, and the loop goes on with the next action.
                    log.error("", e);
                }
                catch (IllegalAccessException e)
                {
                    log.error("", e);
                }
                catch (InvocationTargetException e)
                {
                    log.error("", e);
                }
                catch (InterruptedException e)
                {
                    log.error("", e);
                }
                finally
                {
                    method.setAccessible(accessible);
                }
            }
            loopIndex++;
        }
    }

    private void storeCurrentRepeat(int currentRepeat)
    {
        File f = new File("tmp_repeat.txt");
        BufferedWriter bw = null;
        try
        {
            bw = new BufferedWriter(new FileWriter(f, false));
            bw.write(String.valueOf(currentRepeat));
            bw.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (bw != null)
            {
                try
                {
                    bw.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This returns false when interrupted. The thread's interrupted status stays cleared.
     */
    protected boolean sleepWithoutException(long millis)
    {
        boolean withoutException = false;
        try
        {
            Thread.sleep(millis);
            withoutException = true;
        }
        catch (InterruptedException e)
        {
            log.warn(e);
        }
        return withoutException;
    }

    /**
     * Calc the delay time between two operations with a specified frequency the
     * frequency is in operations/min.
     * @param frequency
     *            the number of operations a min should proceed
     * @return the delay in millis seconds
     */
    static long calcDelay(int frequency)
    {
        // For example, 120 per minute gives 500 ms and 60 gives 1000 ms. A frequency of 0 yields
        // Long.MAX_VALUE.
        return Math.round(60.0 / ((frequency + 0.0)) * 1000);

    }

    /**
     * Get the next available debug port, wrapping back to 9400 above 49151.
     * @return the debug port
     */
    private synchronized int getDebugPort()
    {
        // The search runs over 9400 to 49151, the top of the registered port range. Ports in use
        // are skipped. debugPort starts at 9399, so the first port tried is 9400.
        do
        {
            debugPort++;
            if (debugPort > 49151)
            {
                debugPort = DEFAULT_DEBUG_PORT;
            }
        }
        while (!AvailableTcpPortFinder.available(debugPort));
        return debugPort;

    }

    private void postMail(String recipients[], String subject, String message, String from)
        throws MessagingException
    {
        boolean debug = false;

        // Set the host smtp address
        Properties props = new Properties();
        props.put("mail.smtp.host", SMTP_HOST_NAME);

        props.put("mail.smtp.auth", "true");

        // The comparison is exact and case-sensitive. Other hosts get no port or SSL socket
        // factory set here.
        if (SMTP_HOST_NAME.equals("smtp.gmail.com"))
        {
            props.put("mail.smtp.port", GMAIL_SMTP_PORT);
            props.put("mail.smtp.socketFactory.class", SSL_FACTORY);
        }

        Authenticator smtpAuthenticator = new SMTPAuthenticator();
        // getDefaultInstance returns the session made by the first call, so properties passed on
        // later calls do not replace it.
        Session session = Session.getDefaultInstance(props, smtpAuthenticator);

        session.setDebug(debug);

        // create a message
        Message msg = new MimeMessage(session);

        // set the from and to address
        InternetAddress addressFrom = new InternetAddress(from);
        msg.setFrom(addressFrom);

        // Recipients are parsed one by one. A malformed address throws before anything is sent, so
        // nobody gets the mail.
        InternetAddress[] addressTo = new InternetAddress[recipients.length];
        for (int i = 0; i < recipients.length; i++)
        {
            addressTo[i] = new InternetAddress(recipients[i]);
        }
        msg.setRecipients(Message.RecipientType.TO, addressTo);

        // Setting the Subject and Content Type
        msg.setSubject(subject);
        msg.setContent(message, "text/plain");
        Transport.send(msg);
    }

    /**
     * Definition for SMTP Authentication.<br>
     */
    private class SMTPAuthenticator
        extends Authenticator
    {
        /**
         * The configured user and password are returned for every authentication request.
         */
        public PasswordAuthentication getPasswordAuthentication()
        {
            String username = SMTP_AUTH_USER;
            String password = SMTP_AUTH_PWD;
            return new PasswordAuthentication(username, password);
        }
    }

    /**
     * @param args
     *            args array; "qstart" as first argument starts the test at once
     */
    public static void main(String[] args)
    {
        System.out.println("|----------------------------------------|");
        System.out.println("|        Priritia4 Scalability Test        |");
        System.out.println("|----------------------------------------|");
        System.out.println();

        try
        {
            ScalabilityMain ctl = new ScalabilityMain();
            // Only the first argument is examined, case-insensitively. Otherwise the controller
            // waits for start or qstart.
            if (args.length > 0)
            {
                if ("qstart".equalsIgnoreCase(args[0]))
                {
                    ctl.startWork();
                }
            }
        }
        catch (Exception ex)
        {
            // If the constructor fails, it is logged and main returns without starting.
            log.error("", ex);
        }
    }

    /**
     * The class represents a control method of scalabilit testing. It has two
     * member fields: Method method -- the method of the control.<br>
     * int count -- the method run times during the test<br>
     */
    private class Action
    {

        /** A variable for the method of the control. */
        Method method;

        /** A variable for the method run times during the test. */
        int count = 1;

        /**
         * Constructor.
         * @param method
         *            the method of the control
         * @param count
         *            the method run times during the test;
         *            if count <=0, then it is 1
         */
        Action(Method method, int count)
        {
            this.method = method;
            // A count of 0 or less falls back to 1.
            if (count > 0)
            {
                this.count = count;
            }
        }
    }

    /**
     * Runs a client JVM command line as a local process.
     */
    private class ScalabilityCommand
        implements Runnable
    {

        private final String command;

        public ScalabilityCommand(String cmd)
        {
            command = cmd;
        }

        public void run()
        {
            log.debug("Command line: " + command);
            // CommandLine.parse splits on whitespace but keeps quoted parts together.
            CommandLine commandLine = CommandLine.parse(command);
            DefaultExecutor executor = new DefaultExecutor();
            try
            {
                // This call blocks until the client process exits. A nonzero exit value raises
                // ExecuteException.
                int exitValue = executor.execute(commandLine);
                log.debug("OVER Command: " + exitValue);
            }
            catch (ExecuteException e)
            {
                // A nonzero exit is only warned about, not logged as an error.
                log.warn("Maybe a shutdowned client.\n" + command);
            }
            catch (IOException e)
            {
                log.error(command, e);
            }
        }
    }
}
