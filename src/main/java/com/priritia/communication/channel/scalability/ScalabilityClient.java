/*
 * Runs one load-test client process. main reads a load row, a client type, a ramp-logging flag and
 * a controller id, then builds a user or node client and subscribes it to connection-status
 * changes. getLocalParticipant then picks the matching cached user or node record, starts the
 * communication layer on a random TCP port, waits for the connection and registers the
 * participant, plus one device participant per device of a node. notifyCommunicationStatus raises
 * a shared ramp count on the first online status, and a console listener lowers it and exits the
 * JVM when a shutdown message names this client's type and load row. doMessage finds an online
 * receiver and sends random text to it until a deadline. Helpers fetch client data over HTTPS,
 * read device and grant lists from the authorization agents, change grants through cloned agents
 * and time HTTP round trips, while a shared counter triggers System.gc every 100 units of
 * activity.
 */
package com.priritia.communication.channel.scalability;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.authorization.dataObject.ClientGrantItem;
import com.priritia.communication.authorization.dataObject.ClientNodeItem;
import com.priritia.communication.authorization.dataObject.ClientUserItem;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.presence.PresenceManager;
import com.priritia.communication.routing.CommunicationStatusListener;
import com.priritia.communication.routing.RoutingAgentImpl;
import com.priritia.communication.routing.pipe.PipeState;
import com.priritia.communication.scalability.ScalabilityLogger;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.server.database.hibernate.DeviceItem;
import com.priritia.communication.server.database.hibernate.NodeItem;
import com.priritia.communication.server.database.hibernate.UserItem;
import com.priritia.communication.util.AvailableTcpPortFinder;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.HttpClientUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.CollectionUtil;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.StringUtil;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.console.Console;
import com.priritia.util.console.MethodConsoleListener;
import com.priritia.util.console.MulticastConsole;
import com.priritia.util.exception.ConnectionException;
import com.priritia.util.exception.HandshakeException;
import com.priritia.util.exception.PririTiaAuthenticationException;
import com.priritia.util.exception.PririTiaAuthorizationException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.StopWatch;
import com.priritia.util.uuid.UUID;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

/**
 * 负载测试客户端 包含用户类和节点类
 */
public abstract class ScalabilityClient implements MessageListener, CommunicationStatusListener {
    private static Logger log = LoggerFactory.getLogger(ScalabilityClient.class);
    /**
     * Used only to build the entered/exited lines logged by the grant and sharing helpers.
     */
    private static String className = StringUtil.getSimpleClassName(ScalabilityClient.class);

    /**
     * Type labels come from a resource bundle; main and getLocalParticipant only test for
     * TYPE_USER, so any other type string is handled as a node client.
     */
    public final static String TYPE_NODE = ResourceUtilities.getResourceString( "JUnit", "SCALABILITYCLIENT_TYPE_NODE"); //$NON-NLS-1$
    public final static String TYPE_USER = ResourceUtilities.getResourceString( "JUnit", "SCALABILITYCLIENT_TYPE_USER"); //$NON-NLS-1$
    public final static String TYPE_DEVICE = ResourceUtilities.getResourceString( "JUnit", "SCALABILITYCLIENT_TYPE_DEVICE"); //$NON-NLS-1$

    /**
     * HTTP/HTTPS 常规轮询的配置
     */
    public final static String TEST_HTTP_ROUNDTRIP = ResourceUtilities.getResourceString("JUnit", "SCALABILITYCLIENT_TEST_HTTP_ROUNDTRIP", "webserver1.loadtest.example");
    private static final String AUTHENTICATION_URL = ResourceUtilities.getResourceString("priritia4", "AuthenticationUrlPath");
    public final static boolean testHttp = AUTHENTICATION_URL.toLowerCase().startsWith("http://");
    public final static String testHttpRoundTripProtocol = ResourceUtilities.getResourceString("priritia4_test_scalability", "HTTP_ROUNDTRIP_PROTOCOL", "");
    /**
     * Passed as the start delay and the repeat period to doWorkAtFixedRate in
     * scheduleHttpRoundtrip, with defaults of 5000 and 15000.
     */
    public final static int TEST_HTTP_DELAY = ResourceUtilities.getResourceInt("priritia4_test_scalability", "HTTP_ROUNDTRIP_DELAY", 5000);
    public final static int TEST_HTTP_INTERVAL = ResourceUtilities.getResourceInt("priritia4_test_scalability", "HTTP_ROUNDTRIP_INTERVAL", 15000);
    /**
     * Read once by main; when false, no round-trip task is scheduled.
     */
    public final static boolean ENABLE_HTTP_ROUNDTRIP_TEST = ResourceUtilities.getResourceBoolean("priritia4_test_scalability", "ENABLE_HTTP_ROUNDTRIP_TEST", false);

    /**
     * Factory methods used by main; each builds a subclass that passes its own type to the
     * protected constructor.
     */
    public static ScalabilityNode createScalabilityNode(int loadRow, String mainId) throws IOException {
        return new ScalabilityNode(loadRow, mainId);
    }

    public static ScalabilityUser createScalabilityUser(int loadRow, String mainId) throws IOException {
        return new ScalabilityUser(loadRow, mainId);
    }

    /**
     * Fixed at construction; together with loadRow it is what ClientMark matches a shutdown
     * message against.
     */
    protected final String type;
    /**
     * Row of this client in the load plan, offset by USER_LOAD_START or NODE_LOAD_START to give
     * the index into the cached user or node list.
     */
    protected final int loadRow;
    protected final Console console;

    /**
     * Only one of these is set, by getLocalParticipant, depending on whether this is a user or a
     * node client; nodeItem stays null for users.
     */
    protected NodeItem nodeItem;
    protected UserItem userItem;

    /**
     * Created lazily by getLocalParticipant and then reused; it stays null while no cached records
     * exist.
     */
    protected LocalParticipant localParticipant;
    /**
     * Overwritten by doMessage on each search for an online receiver.
     */
    protected ParticipantId receiver;
    /**
     * Held only so releaseAuthorization can clear its cache and drop it.
     */
    protected AuthorizationAgent agent;
    /**
     * Lazily filled from ScalabilityCache; after an IOException each list stays null, so the next
     * getter call tries again.
     */
    private List nodeItems;
    private List remoteNodeItems;
    private List userItems;
    /**
     * Seeded with the current time, so each process gets a different sequence.
     */
    protected Random random;

    /**
     * Weighted activity count: sends add 1, logRamp adds 5 and releaseAuthorization adds 40;
     * lastGcCounter is the base that advances by 100 each time gcIncrement collects.
     */
    private final AtomicInteger gcCounter = new AtomicInteger();
    private int lastGcCounter = gcCounter.get();

    /**
     * Starts true but main always overwrites it with the command-line value, and a logRamp console
     * message can change it later.
     */
    protected boolean logRamping = true;
    /**
     * Turns true on the first online status and is never reset, so the ramp count is raised at
     * most once per process.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Set by the first matching shutdown message so the shutdown steps run only once.
     */
    private AtomicBoolean isClosed = new AtomicBoolean(false);

    /**
     * Registers a console listener on a multicast console keyed by mainId; its logRamp and
     * shutdown methods handle the controller's messages.
     */
    protected ScalabilityClient(String type, int loadRow, String mainId) throws IOException {
        random = new Random(System.currentTimeMillis());

        this.type = type;
        this.loadRow = loadRow;
        this.console = new MulticastConsole(mainId);
        MethodConsoleListener listener = new MethodConsoleListener() {

            // Applies to every client, not only the one named: the flag becomes true when "true"
            // appears anywhere in the text, and false for a null message or any other text.
            public void logRamp(String message) {
                ScalabilityClient.this.setLogRamping(message != null && message.indexOf("true") >= 0);
                ScalabilityClient.this.gcIncrement(5);
            }

            // Ignores shutdown messages whose first token is not this type or whose second token
            // is not this loadRow; for a client of row 7, the message must be this type, a space
            // and 7.
            public void shutdown(String message) {
                if (!isForMe(message))
                    return;

                // compareAndSet lets duplicate shutdown messages through without repeating the
                // ramp update, the log line or the exit.
                if (isClosed.compareAndSet(false, true)) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(type).append(":").append(localParticipant);

                    // For a node client, the device lines are added to the log so the shutdown
                    // record shows every participant this process registered.
                    if (nodeItem != null) {
                        Iterator iterator = nodeItem.getDeviceItems().iterator();
                        while (iterator.hasNext()) {
                            DeviceItem di = (DeviceItem) iterator.next();
                            buffer.append("\n  ").append(TYPE_DEVICE).append(":").append(di.getDeviceItemId()).append("/").append(di.getName());
                        }
                    }

                    log.info(new StringBuffer().append("SHUTDOWN!\n").append(buffer).append("\n\n").toString());
                    try {
                        // Undoes the increment made in notifyCommunicationStatus; a cache failure
                        // is only logged so the shutdown still finishes.
                        ScalabilityCache.updateRampCount(-1);
                    } catch (IOException e) {
                        log.error("", e);
                    }

                    if (isLogRamping()) {
                        RoutingAgentImpl routingAgent = (RoutingAgentImpl) InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();
                        PipeState pipeState = routingAgent.getCurrentCentralServerPipeState();
                        // Uses the size of the central server pipe state, or PIPE_NUM when no
                        // state is present yet.
                        int pipeNum = pipeState == null ? ScalabilityMain.PIPE_NUM : pipeState.size();
                        ScalabilityLogger.log("RAMPDOWN", true, 0L, pipeNum);

                    } else {
                        ScalabilityLogger.log("OFFLINE", true, 0L, 1);
                    }

                    // The communication layer is stopped before System.exit so its own shutdown
                    // runs first; nothing after exit is reached.
                    CommunicationInitializer.stop();
                    System.exit(0);
                }
            }
        };

        console.addListener(listener);

    }

    /**
     * Generate a registerd ParticipantId to send message to, if no such ParticipantId, returns null
     *
     * @param useUdp
     */
    protected abstract ParticipantId generateParticipantId(boolean useUdp);

    /**
     * Synchronized so concurrent callers create and register the participant only once; later
     * calls return the stored participant.
     */
    protected synchronized LocalParticipant getLocalParticipant(boolean useUdp) {
        if (localParticipant == null) {
            List deviceLocalParticipants = null;
            ParticipantId participantId = null;
            try {
                Authentication auth = null;

                StringBuffer buffer = new StringBuffer();

                // A user client signs in with name and password, and a node client with node id
                // and auth code; the two branches differ only in credentials and in the device
                // participants.
                if (TYPE_USER.equals(type)) {
                    if (CollectionUtil.isEmpty(getUserItems())) {
                        // With no cached records this returns null without starting communication,
                        // and a later call tries again.
                        return localParticipant;
                    }

                    // loadRow must lie in the cached list's range after the offset; for example,
                    // loadRow 12 with USER_LOAD_START 10 selects index 2.
                    int i = loadRow - ScalabilityMain.USER_LOAD_START;
                    userItem = (UserItem) getUserItems().get(i);
                    participantId = CommunicationUtility.generateUserParticipantIdForScalabilityTest(userItem.getUserItemId());
                    auth = new Authentication(userItem.getUserName(), userItem.getPassword(), -1L);
                    localParticipant = CommunicationFactory.getSingleton().createLocalParticipant(participantId.getName(), auth);
                    buffer.append(type).append(":").append(userItem.getUserItemId() + "/" + userItem.getUserName());

                } else {
                    if (CollectionUtil.isEmpty(getNodeItems())) {
                        return localParticipant;
                    }

                    int i = loadRow - ScalabilityMain.NODE_LOAD_START;
                    nodeItem = (NodeItem) getNodeItems().get(i);
                    participantId = CommunicationUtility.generateNodeParticipantIdForScalabilityTest(nodeItem.getNodeId());
                    auth = new Authentication(null, null, nodeItem.getNodeId().longValue(), nodeItem.getAuthCode().longValue());
                    localParticipant = CommunicationFactory.getSingleton().createLocalParticipant(participantId.getName(), auth);
                    buffer.append(type).append(":").append(nodeItem.getNodeId() + "/" + nodeItem.getNodeName());

                    // Each device gets its own participant with a default Authentication,
                    // registered later in a single batch after the node itself.
                    deviceLocalParticipants = new ArrayList();

                    Iterator iterator = nodeItem.getDeviceItems().iterator();
                    while (iterator.hasNext()) {
                        DeviceItem di = (DeviceItem) iterator.next();
                        // The useUdp flag goes into the device id, so the devices' ids depend on
                        // the transport chosen by the caller.
                        ParticipantId deviceParticipantId = CommunicationUtility.generateDeviceParticipantIdForScalabilityTest(di.getDeviceItemId(), useUdp);
                        LocalParticipant deviceLocalParticipant = CommunicationFactory.getSingleton()
                            .createLocalParticipant(deviceParticipantId.getName(), new Authentication());
                        deviceLocalParticipants.add(deviceLocalParticipant);
                        buffer.append("\n  ").append(TYPE_DEVICE).append(":").append(di.getDeviceItemId()).append("/").append(di.getName());
                    }
                }

                // These settings configure the communication layer started below; the routing
                // agent id and the port are new for each process.
                Map configs = new HashMap();
                String routingAgentid = createRoutingAgentId();
                configs.put("RoutingAgentId", routingAgentid);
                Integer port = null;
                // Picks random free ports again and again until one is 1700 or higher.
                do {
                    port = new Integer(AvailableTcpPortFinder.getRandomAvailable());
                } while (port.intValue() < 1700); // skip low port numbers
                log.info(new StringBuffer().append("\nNew client: [").append(routingAgentid).append("]'s tcp-pipe-handler run at ")
                        .append(port).append("\n").append(buffer.toString()).append("\n\n").toString());
                configs.put("TcpDiscoveryHandlerPort", port);
                configs.put("PipeNum", new Integer(ScalabilityMain.PIPE_NUM));
                // a load-test client signs in by registering its participant below, after discovery
                configs.put("FORCE_AUTHENTICATION", Boolean.FALSE);
                // Copies the statistics flag that main put into the properties map, so start sees
                // the value from the load-test resource.
                configs.put("ScalabilityStatistic", ResourceUtilities.getPropertiesMap().get("ScalabilityStatistic"));

                // start must come before waitUntilConnected and before any registration, which
                // needs a running routing agent.
                CommunicationInitializer.start(configs);

                try {
                    // A failure while waiting is only printed, and registration still goes ahead.
                    CommunicationInitializer.waitUntilConnected();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The stopwatch is ended in finally, so a failed registration is timed too,
                // labelled with this process's routing agent id.
                StopWatch stopWatchLocalParticipant = new StopWatch("RegisterLocalParticipant");
                stopWatchLocalParticipant.begin();

                try {
                    CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(localParticipant);
                } finally {
                    stopWatchLocalParticipant.end(InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton()
                        .getRoutingAgentId().toString());
                }

                // The listener is attached after registration, so receiveMessage sees messages
                // addressed to this participant id.
                CommunicationFactory.getSingleton().getChannelManagerSingleton().addMessageListener(participantId, this);

                // Only node clients with at least one device reach this batch; user clients leave
                // the list null.
                if (!CollectionUtil.isEmpty(deviceLocalParticipants)) {
                    StopWatch stopWatchDeviceParticipant = new StopWatch("RegisterDeviceParticipant");
                    stopWatchDeviceParticipant.begin();

                    try {
                        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipants(deviceLocalParticipants);
                    } finally {
                        stopWatchDeviceParticipant.end(new StringBuffer().append("count:").append(deviceLocalParticipants.size())
                            .append(", ").append(InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId())
                            .toString());
                    }
                }
            } catch (PririTiaAuthenticationException e) {
                log.error("", e);
            }
        }

        return localParticipant;
    }

    /**
     * One deadline bounds both loops, so time spent looking for an online receiver comes out of
     * the sending time.
     */
    protected void doMessage() {
        long frequency = ScalabilityMain.calcDelay(ScalabilityMain.MESSAGE_FREQUENCY);
        long target = System.currentTimeMillis() + ScalabilityMain.MESSAGE_DURATION;

        while (System.currentTimeMillis() < target) {
            // A new candidate is drawn on every attempt; a null candidate ends the whole method
            // without sending anything.
            receiver = generateParticipantId(ScalabilityMain.USE_UDP);

            if (receiver == null) {
                return;
            }

            PresenceManager pm = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
            int presence = pm.isPresent(receiver);

            // 1 means the receiver is online
            if (presence == 1) {
                break;
            }

            log.debug("Receiver is offline.");
            // Waits one send interval before trying another candidate.
            WorkDistributor.sleep(frequency);
        }

        // If the deadline passes before an online receiver is found, a channel is still opened to
        // the last candidate, but the send loop does not run.
        log.debug("Got the online receiver.");

        // Creates and registers this process's participant if that has not happened yet.
        LocalParticipant localParticipant = getLocalParticipant(ScalabilityMain.USE_UDP);
        Channel channel = CommunicationFactory.getSingleton().createChannel(localParticipant, receiver);

        try {
            // Sleeps before each send, so the count is about the duration divided by the delay;
            // for example, 60000 and 1000 give about 60 messages.
            while (System.currentTimeMillis() < target) {
                WorkDistributor.sleep(frequency);
                Message message = CommunicationFactory.getSingleton().createMessage();
                String info = StringUtil.randomString(ScalabilityMain.MESSAGE_SIZE);
                message.addAttribute("info", info); //$NON-NLS-1$
                channel.sendMessage(message);

                // Each send adds 1, so with no other increments a collection runs every 100
                // messages.
                gcIncrement(1);
            }
        } catch (HandshakeException e) {
            log.debug("", e);
        } finally {
            if (channel != null) {
                channel.closeChannel();
            }
        }
    }

    /**
     * True only when the message names both this client's type and its load row.
     */
    protected boolean isForMe(String message) {
        ClientMark clientMark = new ClientMark(message);
        return clientMark.isSame();
    }

    /**
     * Incoming messages are only logged at debug level; the test measures traffic and does not
     * process content.
     */
    public void receiveMessage(Message m, Channel c) {
        log.debug(m); //$NON-NLS-1$
    }

    public void handleException(Exception e) {
        log.warn("", e); //$NON-NLS-1$
    }

    /**
     * The request fields depend on type: a device request sends begin as nodeId, a "grant" request
     * sends begin as grantId, and any other type sends either the begin/length range or, when
     * userOrNodeIds is not empty, that id list instead.
     */
    public static String loadClientXml(String type, long begin, long len, String userOrNodeIds) {
        String result = null;

        String urlPath = ResourceUtilities.getResourceString("priritia4", "ScalabilityUrlPath"); //$NON-NLS-1$
        int port = ResourceUtilities.getResourceInt("priritia4", "SecuredServletPort"); //$NON-NLS-1$

        Map params = new HashMap();
        params.put("ScalabilityType", type); //$NON-NLS-1$

        if (TYPE_DEVICE.equals(type)) {
            params.put("nodeId", String.valueOf(begin)); //$NON-NLS-1$
        } else if("grant".equals(type)) {
            params.put("grantId", String.valueOf(begin)); //$NON-NLS-1$
        } else {
            if (StringUtil.isEmpty(userOrNodeIds)) {
                params.put("ScalabilityBegin", String.valueOf(begin)); //$NON-NLS-1$
                params.put("ScalabilityLength", String.valueOf(len)); //$NON-NLS-1$
            } else {
                params.put("ScalabilityUserOrNodes", userOrNodeIds); //$NON-NLS-1$
            }
        }
        byte[] bytes;
        try {
            // The response body is decoded as UTF-8, falling back to the platform charset; on a
            // ConnectionException the result stays null.
            bytes = HttpClientUtility.executeHttpsPost(urlPath, port, params);
            try {
                result = new String(bytes, "UTF-8"); //$NON-NLS-1$
            } catch (UnsupportedEncodingException e) {
                result = new String(bytes);
            }
        } catch (ConnectionException e) {
            log.warn("", e); //$NON-NLS-1$
        }

        return result;
    }

    /**
     * Implemented by each subclass; nothing in this class calls it.
     */
    public abstract void authorization();

    /**
     * Type 2 reads the node agent's root device list; type 1 scans the user's nodes and keeps the
     * devices of the last node owned by that user; any other type, or no owned node, gives null.
     */
    protected List getDevicesFromAuthorization(int dataObjectType) {
        List result = null;
        if (dataObjectType == 2) {
            AuthorizationAgent nodeAuthorizationAgent = CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton();
            ClientNodeItem nodeItem = (ClientNodeItem) nodeAuthorizationAgent.getRootDataObject();
            result = nodeItem.getDeviceItems();
        } else if (dataObjectType == 1) {
            AuthorizationAgent userAuthorizationAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
            ClientUserItem userItem = (ClientUserItem) userAuthorizationAgent.getRootDataObject();
            if (userItem != null && userItem.getNodes() != null) {
                Iterator nodes = userItem.getNodes().iterator();
                while (nodes.hasNext()) {
                    ClientNodeItem row = (ClientNodeItem) nodes.next();
                    if (row.getOwnerId().longValue() == userItem.getUserItemId().longValue()) {
                        result = row.getDeviceItems();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Synchronized with the other state accessors; it clears the agent's cache before dropping it,
     * and counts as 40 toward the next collection.
     */
    public synchronized void releaseAuthorization() {
        if (agent != null) {
            agent.clearCache();
            agent = null;
        }

        gcIncrement(40);
    }

    /**
     * Lazy, synchronized load shared by getLocalParticipant and subclasses; the list is fetched
     * from ScalabilityCache only once unless the fetch fails.
     */
    public synchronized List getNodeItems() {
        if (nodeItems == null) {
            try {
                nodeItems = ScalabilityCache.getNodeItems();
            } catch (IOException e) {
                log.error("", e);
                nodeItems = null;
            }
        }
        return nodeItems;
    }

    /**
     * Same lazy, retry-on-failure loading as getNodeItems, for the remote node list.
     */
    public synchronized List getRemoteNodeItems() {
        if (remoteNodeItems == null) {
            try {
                remoteNodeItems = ScalabilityCache.getRemoteNodeItems();
            } catch (IOException e) {
                log.error("[getRemoteNodeItems] error:", e); //$NON-NLS-1$
                remoteNodeItems = null;
            }
        }
        return remoteNodeItems;
    }

    /**
     * Same lazy loading, for user records; getLocalParticipant indexes this list by loadRow minus
     * USER_LOAD_START.
     */
    public synchronized List getUserItems() {
        if (userItems == null) {
            try {
                userItems = ScalabilityCache.getUserItems();
            } catch (IOException e) {
                log.error("", e);
                userItems = null;
            }
        }
        return userItems;
    }

    /**
     * The lock keeps the add, the compare and the update of lastGcCounter together; for example,
     * with lastGcCounter 0 and the counter at 95, adding 5 reaches 100, runs System.gc and moves
     * the base to 100.
     */
    protected void gcIncrement(int n) {
        synchronized (gcCounter) {
            // Only one collection runs per call even for a big jump: from 0, adding 250 collects
            // once and sets the base to 100, so the next single increment (251 minus 100) collects
            // again.
            if ((gcCounter.addAndGet(n) - lastGcCounter) >= 100) {
                System.gc();
                lastGcCounter += 100;
            }
        }
    }

    /**
     * Status 1 means online; only the first online status raises the ramp count, and later
     * reconnects are not counted.
     */
    public void notifyCommunicationStatus(int status) {
        // 1 means the connection is online
        if (1 == status) {
            if (isRunning.compareAndSet(false, true)) {
                log.info(new StringBuffer().append("CONNECTION: loadRow=").append(loadRow).append(",type=").append(type)
                        .append(",logRamping=").append(logRamping).toString());
                try {
                    ScalabilityCache.updateRampCount(1);
                } catch (IOException e) {
                    log.error("", e);
                }
            }
        }
    }

    public boolean isLogRamping() {
        return logRamping;
    }

    /**
     * Also sets the process-wide flag in ScalabilityLogger, which decides between RAMPDOWN and
     * OFFLINE records at shutdown.
     */
    public void setLogRamping(boolean logRamping) {
        this.logRamping = logRamping;
        ScalabilityLogger.setLogRamping(logRamping);
    }

    /**
     * The id has the form SCALA-, a new UUID, a dash and the local IP, so clients on one host
     * differ by the UUID.
     */
    public static String createRoutingAgentId() {
        return new StringBuffer().append("SCALA-").append(new UUID().getUUID()).append("-")
                .append(CommunicationUtility.getLocalIP()).toString();
    }

    /**
     * 返回客户端的授权列表
     */
    protected List getClientGrantItemFromAuthorization(int userOrNodeType) {
        // Type 2 returns the node agent's root grants; type 1 returns the grants of the last node
        // in the user's list that this user owns; other types give null.
        log.info(new StringBuffer().append("entered ").append(className).append(".getClientGrantItemFromAuthorization").toString());

        List result = null;
        AuthorizationAgent agent = null;
        if (userOrNodeType == 2) {
            agent = CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton();
            ClientNodeItem item = (ClientNodeItem) agent.getRootDataObject();
            result = item.getClientGrantItems();
        } else if (userOrNodeType == 1) {
            agent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
            ClientUserItem userItem = (ClientUserItem) agent.getRootDataObject();

            if (userItem != null && userItem.getNodes() != null) {
                Iterator nodes = userItem.getNodes().iterator();
                while (nodes.hasNext()) {
                    ClientNodeItem row = (ClientNodeItem) nodes.next();
                    if (row.getOwnerId().longValue() == userItem.getUserItemId().longValue()) {
                        result = row.getClientGrantItems();
                    }
                }
            }
        }

        log.info(new StringBuffer().append("exited ").append(className).append(".getClientGrantItemFromAuthorization").toString());
        return result;
    }

    /**
     * 返回客户端的授权列表
     */
    protected List getSharedClientGrantItemFromAuthorization(int userOrNodeType, long otherUserItemId) {
        // Picks the grant list by the same rules as getClientGrantItemFromAuthorization: the node
        // root's grants for type 2, or the grants of the user's last owned node for type 1.
        log.info(new StringBuffer().append("entered ").append(className).append(".getClientGrantItemFromAuthorization").toString());

        List result = null;
        AuthorizationAgent agent = null;
        if (userOrNodeType == 2) {
            agent = CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton();
            ClientNodeItem item = (ClientNodeItem) agent.getRootDataObject();
            result = item.getClientGrantItems();
        } else if (userOrNodeType == 1) {
            agent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
            ClientUserItem userItem = (ClientUserItem) agent.getRootDataObject();

            if (userItem != null && userItem.getNodes() != null) {
                Iterator nodes = userItem.getNodes().iterator();
                while (nodes.hasNext()) {
                    ClientNodeItem row = (ClientNodeItem) nodes.next();
                    if (row.getOwnerId().longValue() == userItem.getUserItemId().longValue()) {
                        result = row.getClientGrantItems();
                    }
                }
            }
        }

        log.info(new StringBuffer().append("exited ").append(className).append(".getClientGrantItemFromAuthorization").toString());
        return result;
    }

    /**
     * Sets the grant's transmit permission codes to 1002 and 1003 through a cloned agent.
     */
    protected void updateSharedGrant(ClientGrantItem grantItem, int type) {
        // Type 2 selects the node agent, and any other value selects the user agent.
        AuthorizationAgent agent = null;
        if (type == 2) {
            agent = CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton();
        } else {
            agent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
        }

        AuthorizationAgent cloneAgent = null;
        try {
            cloneAgent = agent.getClone();
        } catch (PririTiaAuthorizationException e) {
            log.info("Clone authorization agent failed! "); //$NON-NLS-1$
        }

        List permissionCodes = new ArrayList();
        permissionCodes.add(new Integer(1002));
        permissionCodes.add(new Integer(1003));
        // The grant is looked up again through the clone so the change joins the clone's
        // transaction; a failed commit is only logged.
        grantItem = (ClientGrantItem) cloneAgent.getLocalReference(grantItem);
        grantItem.setTransmitPermissionCodes(permissionCodes);
        grantItem.update();

        try {
            cloneAgent.commitTransaction();
        } catch (PririTiaAuthorizationException e) {
            log.error("", e);
        }
    }

    /**
     * Deletes the grant through a cloned agent.
     */
    protected void removeGrant(ClientGrantItem grantItem, int type) {
        // Selects the agent like updateSharedGrant does, but catches any exception both while
        // cloning and while deleting and committing, so a failure here is only logged.
        AuthorizationAgent agent = null;
        if (type == 2) {
            agent = CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton();
        } else {
            agent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
        }

        AuthorizationAgent cloneAgent = null;
        try {
            cloneAgent = agent.getClone();
        } catch (Exception e) {
            log.warn("Clone authorization agent failed! ", e); //$NON-NLS-1$
        }

        try {
            grantItem = (ClientGrantItem) cloneAgent.getLocalReference(grantItem);
            grantItem.delete();
            cloneAgent.commitTransaction();
        } catch (Exception e) {
            log.warn("", e);
        }

    }

    /**
     * Always works through the user agent, whatever this client's type, and builds a new grant
     * that links the given device to the given user.
     */
    protected void shareDevice(DeviceItem deviceItem, Long userItemId) {
        log.info(new StringBuffer().append("entered ").append(className).append(".shareDevice()").toString());

        AuthorizationAgent userAuthAgent = CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
        AuthorizationAgent cloneAgent = null;
        try {
            cloneAgent = userAuthAgent.getClone();
        } catch (PririTiaAuthorizationException e) {
            log.info("Clone authorization agent failed! "); //$NON-NLS-1$
        }

        ClientGrantItem grantItem = new ClientGrantItem();
        grantItem.setDeviceItemId(deviceItem.getDeviceItemId());
        grantItem.setDeviceItem(deviceItem);
        grantItem.setUserItemId(userItemId);

        List permissionCodes = new ArrayList();
        permissionCodes.add(new Integer(2000));
        permissionCodes.add(new Integer(2001));

        grantItem.setTransmitPermissionCodes(permissionCodes);
        // The grant is bound to the clone before create, so committing the clone stores it.
        grantItem.setAuthorizationAgent(cloneAgent);
        grantItem.create();

        log.info(grantItem);
        try {
            cloneAgent.commitTransaction();
        } catch (PririTiaAuthorizationException e) {
            log.warn("", e);
        }

        try {
            // The shared user agent is reloaded after the commit so its view includes the grant
            // made through the clone.
            userAuthAgent.reload();
        } catch (PririTiaAuthorizationException e) {
            log.warn("", e);
        }

        log.info(new StringBuffer().append("exited ").append(className).append(".shareDevice()").toString());

    }

    public static void testHttpRoundtrip() {
        String watchName = "";
        if (testHttpRoundTripProtocol != null && testHttpRoundTripProtocol.length() > 0) {
            if (testHttpRoundTripProtocol.equalsIgnoreCase("http") || testHttpRoundTripProtocol.equalsIgnoreCase("https")) {
                watchName = testHttpRoundTripProtocol;
            } else {
                watchName = testHttp ? "Http" : "Https";
            }
        } else {
            watchName = testHttp ? "Http" : "Https";
        }

        StopWatch roundtripStopWatch = new StopWatch(new StringBuffer().append(watchName).append("Roundtrip").toString());

        roundtripStopWatch.begin();
        try {
            // The target is used as is when it holds a scheme separator after its first character;
            // otherwise the chosen name and :// are put in front.
            String path = TEST_HTTP_ROUNDTRIP.indexOf("://") > 0? TEST_HTTP_ROUNDTRIP : new StringBuffer().append(watchName).append("://").append(TEST_HTTP_ROUNDTRIP).toString();
            HttpClientUtility.executeHttpsPost(path, ResourceUtilities.getResourceInt("priritia4", "SecuredServletPort"), new HashMap());
        } catch (ConnectionException e) {
            log.warn("", e);
        } finally {
            // The response is discarded; only the time is recorded, and it is recorded even when
            // the request fails.
            roundtripStopWatch.end();
        }
    }

    public static void scheduleHttpRoundtrip() {
        Runnable work = new Runnable() {
            public void run() {
                ScalabilityClient.testHttpRoundtrip();
            }
        };

        // TEST_HTTP_DELAY is the wait before the first run and TEST_HTTP_INTERVAL the wait between
        // runs.
        WorkDistributor.getWorkDistributorSingleton().doWorkAtFixedRate(2, work, TEST_HTTP_DELAY, TEST_HTTP_INTERVAL);
    }

    public static void main(String[] args) {
        try {
            // the load test's settings turn the communication layer's statistics on (ScalabilityLogger, PipeImpl)
            ResourceUtilities.getPropertiesMap().put("ScalabilityStatistic", Boolean.valueOf(
                ResourceUtilities.getResourceBoolean(ScalabilityMain.SCALABILITY_RES_NAME, "ScalabilityStatistic", false)));
            // Logged after the statistics flag is set, so the logger sees the configured value.
            ScalabilityLogger.log("TEST-STARTED", true, 0L, 0);

            if (ENABLE_HTTP_ROUNDTRIP_TEST) {
                scheduleHttpRoundtrip();
            }

            // Arguments are positional: load row (default 1), type (default TYPE_USER), ramp
            // logging (only the exact text "true" turns it on) and console id (default
            // MulticastController).
            int argsIndex = 0;

            int loadRow = 1;
            if (args.length > argsIndex) {
                // A load row that is not a number throws here and is logged by the outer catch,
                // and no client is built.
                loadRow = Integer.parseInt(args[argsIndex]);
            }
            argsIndex++;

            String type = TYPE_USER;
            if (args.length > argsIndex) {
                type = args[argsIndex];
            }
            argsIndex++;

            boolean logRamping = false;
            if (args.length > argsIndex) {
                logRamping = "true".equals(args[argsIndex]);
            }
            argsIndex++;

            String mainId = "MulticastController";
            if (args.length > argsIndex) {
                mainId = args[argsIndex];
            }
            argsIndex++;

            ScalabilityClient client;

            // Any type other than TYPE_USER builds a node client.
            if (TYPE_USER.equals(type)) {
                client = createScalabilityUser(loadRow, mainId);
            } else {
                client = createScalabilityNode(loadRow, mainId);
            }

            client.setLogRamping(logRamping);

            // When connection status became online, notifyIt! see notifyCommunicationStatus()
            CommunicationInitializer.addConnectionStatusChangeListener(client);

            // Starts the communication layer and registers this client; main then returns.
            client.getLocalParticipant(ScalabilityMain.USE_UDP);

        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Parses a console message of the form type, space, load row; split treats runs of spaces as
     * one separator.
     */
    protected class ClientMark {

        String type;
        int loadRow;

        public ClientMark(String message) {
            String[] strings = StringUtils.split(message, ' ');

            if (strings.length >= 1) {
                type = strings[0];
                if (strings.length >= 2) {
                    // A missing row leaves loadRow at 0, and text that is not a number throws
                    // NumberFormatException.
                    loadRow = Integer.parseInt(strings[1]);
                }
            }
        }

        public boolean isSameType() {
            // A message with no tokens leaves type null, so this comparison is false.
            return ScalabilityClient.this.type.equals(this.type);
        }

        public boolean isSameLoadRow() {
            return ScalabilityClient.this.loadRow == this.loadRow;
        }

        /**
         * Both the type and the row must match for a shutdown to apply.
         */
        public boolean isSame() {
            return isSameType() && isSameLoadRow();
        }
    }
}
