/*
 * Sets up one side of a UDP discovery test, chosen by a resource flag, and drives it through a
 * fixed sequence. init loads one user item and one node item from the scalability cache and starts
 * communication. registerParticipant then registers the local participant that the subclass init
 * creates, and startup attaches this object as message listener for it. The constructor starts a
 * console reader before any of this. The same object also listens for communication status changes
 * and registers the participant again when the connection returns after a disconnect, using a
 * field that holds the previous status.
 */
package com.priritia.communication.channel.scalability;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.MessageListener;
import com.priritia.communication.routing.CommunicationStatusListener;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.console.KeyConsole;
import com.priritia.util.console.MethodConsoleListener;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 *             Call flow:
 *
 *         USER                                                      NODE
 *            |                                                        |------>init
 *            |-------->init                                           |
 *            |                                                        |------>registerParticipant ------>
 *            |---------->registerParticipant ----->                   |
 *            |                                                        ^
 *            |                                                        |
 *            |                                                        |
 *            |---------->startup                                      |------>startup
 *            |                                                        |
 *            |-------------------------------------------->start discovery
 *            |                                                        |
 *            |------------------>sendMessage------------------------>|----------->receiveMessage
 *            |                                                        |
 *                                                                   end this discovery
 *
 *
 *   Note:
 *
 *   The user side waits until the node participant is present and then runs discovery rounds.
 *   In each round it sends messages to the node over a channel and finally a shutdown message.
 *   When the node side receives the shutdown message, it closes the current pipes to the user
 *   and resets its discovery agent. The user side also closes its current pipes and resets its
 *   discovery agent, so the next round has to discover the connection again.
 *
 */
public abstract class UdpDiscoveryTest implements MessageListener, CommunicationStatusListener {

    /**
     * Selects which subclass main builds, with true (the user side) as the fallback value.
     */
    static final boolean IS_USER_SIDE = ResourceUtilities.getResourceBoolean("priritia4_test_scalability", "UDP_DISC_USER_SIDE", true);

    /**
     * Passed by the user side to ScalabilityMain.calcDelay to get the pause between messages; the
     * fallback is 30.
     */
    static final int MESSAGE_FREQUENCY = ResourceUtilities.getResourceInt("priritia4_test_scalability", "UDP_DISC_MESSAGE_FREQUENCY", 30);

    /**
     * Length of each sending phase in milliseconds; the fallback 60 * 1000 gives one minute per
     * round.
     */
    static final int MESSAGE_DURATION = ResourceUtilities.getResourceInt("priritia4_test_scalability", "UDP_DISC_MESSAGE_DURATION", (60 * 1000));

    /**
     * Pause in milliseconds between discovery rounds on the user side; the fallback 30000 is 30
     * seconds.
     */
    static final int DISC_INTERVAL = ResourceUtilities.getResourceInt("priritia4_test_scalability", "UDP_DISC_INTERVAL", 30000);

    /**
     * Message attribute keys written by the user side and read by the node side, so both
     * subclasses must use these same constants.
     */
    static final String SHUTDOWN_FLAG = "shutdown";

    static final String MESSAGE_FLAG = "message";

    private final static transient Logger log = LoggerFactory.getLogger(UdpDiscoveryTest.class);

    /**
     * Built once when the class loads and passed to CommunicationInitializer.start, with a fresh
     * routing agent id per process and authentication not forced.
     */
    private static Map config;

    static {
        config = new HashMap();
        config.put("RoutingAgentId", CommunicationUtility.createRoutingAgentId());
        config.put("FORCE_AUTHENTICATION", Boolean.FALSE);
    }

    protected UserItem userItem;

    protected NodeItem nodeItem;

    protected LocalParticipant localParticipant;

    /**
     * Previous status seen by notifyCommunicationStatus; -1 means none seen yet, so a first
     * connected status does not count as a reconnect.
     */
    private int lastStatus = -1;

    public UdpDiscoveryTest() {
        // The console runs from construction onwards, so the shutdown command can end the process
        // at any later stage.
        startKeyConsole();
    }

    private void startKeyConsole() {
        final KeyConsole console = new KeyConsole();
        MethodConsoleListener listener = new MethodConsoleListener() {
            public void shutdown(String args) {
                // Exits the whole JVM at once, without closing pipes or unregistering the
                // participant.
                System.exit(0);
            }
        };
        console.addListener(listener);
        
        Runnable readLine = new Runnable() {
            public void run() {
                // Loops forever, echoing each console line, so it holds its worker for the life of
                // the process.
                while (true) {
                    String s = console.readLine();
                    System.out.println("Console read line: " + s);
                }
            }
        };
        WorkDistributor.getWorkDistributorSingleton().doWork(1, readLine);
    }

    public static void main(String[] args) {
        try {
            UdpDiscoveryTest udpDiscoveryTest = null;
            if (IS_USER_SIDE) {
                udpDiscoveryTest = new UdpDiscoveryTestUser();
            }else {
                udpDiscoveryTest = new UdpDiscoveryTestNode();
            }
            // Order matters: the subclass init sets localParticipant, which registerParticipant
            // and startup both use; on the user side startup never returns.
            udpDiscoveryTest.init();
            udpDiscoveryTest.registerParticipant();
            udpDiscoveryTest.startup();

        } catch (Exception e) {
            // A failure in any of the three steps is only logged, and the steps after it are
            // skipped.
            log.error("UdpdiscoveryTest error.", e);
        }
    }

    protected void init() throws Exception {
        log.info("load user..... ");
        // Loads one item of each type from the configured start offsets; the get(0) calls below
        // need each load to have produced at least one item.
        ScalabilityCache.loadCache(ScalabilityClient.TYPE_USER, ScalabilityMain.USER_LOAD_START, 1, false);
        
        log.info("load node..... ");
        ScalabilityCache.loadCache(ScalabilityClient.TYPE_NODE, ScalabilityMain.NODE_LOAD_START, 1, false);
        
        log.info("get user item..... ");
        userItem =(UserItem) ScalabilityCache.getUserItems().get(0);
        
        log.info("get node item..... ");
        nodeItem = (NodeItem) ScalabilityCache.getNodeItems().get(0);

        log.info("start communication...");
        // Added before start, so this object is already listening when communication starts.
        CommunicationInitializer.addConnectionStatusChangeListener(this);
        CommunicationInitializer.start(config);
    }

    /**
     * Also called from notifyCommunicationStatus on reconnect, so the same participant can be
     * registered more than once.
     */
    private void registerParticipant() {
        log.info("register participant:" + localParticipant);
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(localParticipant);
    }

    protected void startup() {
        // Routes messages addressed to the local participant to this object, where the subclass
        // receiveMessage handles them.
        CommunicationFactory.getSingleton().getChannelManagerSingleton().addMessageListener(localParticipant.getParticipantId(), this);
    }

    /**
     * Example: the sequence 1, 3, 1 logs a disconnect on the 3 and registers again on the last 1;
     * a 1 that follows -1 or another 1 does nothing.
     */
    public void notifyCommunicationStatus(int status) {
        // status 3: disconnected
        if (status == 3) {
            log.warn("Comunication status disconnected...");
        }
        // status 1: connected again after a disconnect
        if (status == 1 && lastStatus == 3) {
            log.info("Comunication status connected...");
            registerParticipant();
        }
        // Updated after both checks, so the reconnect test always compares against the status
        // before this one.
        lastStatus = status;
    }

    public void handleException(Exception exception) {
        // Only printed; the exception is not rethrown or logged.
        System.out.println("Exception occurred : " + exception.getMessage());
    }

}
