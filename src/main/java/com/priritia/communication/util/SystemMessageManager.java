/*
 * Marks messages as system messages, routes them directly between routing agents, and hands
 * incoming system messages to listeners registered by type. sendSystemMessage stamps a message
 * with high priority, the secure flag, its type number and the source and destination routing
 * agent ids, then gives it to the shared routing agent. processSystemMessage reads the type number
 * back and calls each listener registered for it in registration order. Listeners must therefore
 * be registered before messages of their type arrive; otherwise those messages are logged as
 * errors and dropped. The static helpers read and write the attributes that carry the type and the
 * secure, request and response flags.
 */
package com.priritia.communication.util;

import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.routing.RoutingAgent;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Used to send and receive system messages.
 *
 */
public class SystemMessageManager {
    public static final int DEFAULT_SEND_SYNC_TIMEOUT = 400;

    /**
     * Values stored under ATTRIBUTE_SYSTEM_MESSAGE; processSystemMessage uses them to pick which
     * listeners to call.
     */
    public static final int TYPE_SYSTEM_MESSAGE_DISCOVERY = 1;
    public static final int TYPE_SYSTEM_MESSAGE_CHANNEL_PROCESSOR = 2;
    public static final int TYPE_SYSTEM_MESSAGE_KEEPALIVE = 3;
    public static final int TYPE_SYSTEM_MESSAGE_PARTICIPANT = 4;
    public static final int TYPE_SYSTEM_MESSAGE_SUBSCRIPTION = 5;
    public static final int TYPE_SYSTEM_MESSAGE_PRESENCE = 6;
    public static final int TYPE_SYSTEM_MESSAGE_SECURITY = 7;
    public static final int TYPE_SYSTEM_MESSAGE_CONFIRM_RECEIVED = 8;
    public static final int TYPE_SYSTEM_MESSAGE_AUTHORIZATION = 9;
    public static final int TYPE_SYSTEM_MESSAGE_REMOTE_IP = 10;

    /**
     * The presence of this attribute marks a system message, and its integer value is the type.
     */
    public static final String ATTRIBUTE_SYSTEM_MESSAGE = "SystemMessage";
    public static final String ATTRIBUTE_SECURE = "SystemSecure";

    private static final String ATTRIBUTE_SYSTEM_MESSAGE_REQUEST = "SysMsgRequest";
    private static final String ATTRIBUTE_SYSTEM_MESSAGE_RESPONSE = "SysMsgResponse";

    // singleton
    protected static SystemMessageManager systemMessageManagerSingleton;

    private static Logger log = LoggerFactory.getLogger(SystemMessageManager.class);
    /**
     * Read once at class load, so later changes to the logger level do not turn debug logging of
     * sends and processing on or off.
     */
    private static boolean DEBUG = log.isDebugEnabled();

    /** Key is the system message type and the value is a list of messageListeners waiting for that type of message. */
    protected Map<Integer, List<MessageListener>> messageListeners = new Hashtable();

    /**
     * Also read once at class load. When true, processSystemMessage logs a one-line summary of
     * each system message except receipt confirmations.
     */
    protected static boolean logSystemMessage = ResourceUtilities.getResourceBoolean("priritia4", "DebugSystemMessage");

    private SystemMessageManager() {}

    /**
     * Synchronized so that concurrent first calls create only one manager.
     */
    public static synchronized SystemMessageManager getSystemMessageManagerSingleton() {
        if(systemMessageManagerSingleton == null) {
            systemMessageManagerSingleton = new SystemMessageManager();
        }

        return systemMessageManagerSingleton;
    }

    /**
     * Add this message listener to the list of listeners intereted in the given type of system message.
     *
     * @param systemMessageType - The type of system message this listener is interested in.
     * @param messageListener   - The message listener to send the appropriate system message to.
     */
    public void registerSystemMessageListener(final int systemMessageType, final MessageListener messageListener) {
        // The first registration for a type creates its list. A Vector allows duplicates, so a
        // listener registered twice receives each message twice.
        if(messageListeners.get(new Integer(systemMessageType)) == null) {
            messageListeners.put(new Integer(systemMessageType), new Vector());
        }

        messageListeners.get(new Integer(systemMessageType)).add(messageListener);
    }

    /**
     * Send any system message.
     *
     * @param systemMessageType
     * @param dest
     * @param message
     * @param isSecure
     */
    public void sendSystemMessage(final int systemMessageType, final RoutingAgentId dest, final Message message, final boolean isSecure) {
        // The message goes out through the one shared routing agent, whose id also becomes the
        // source.
        RoutingAgent routingAgent = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();

        // system message always high priority
        message.setPriority(Message.PRIORITY_HIGH);

        setSecure(message, isSecure);

        setSystemMessageType(message, systemMessageType);

        // now adjust source and destination to send message directly
        CommunicationUtility.setSourceRoutingAgent(message, routingAgent.getRoutingAgentId());
        CommunicationUtility.setDestinationRoutingAgent(message, dest);

        // Keep-alive messages are left out of the debug log.
        boolean iskeepAlive = CommunicationUtility.isKeepAliveMessage(message);
        if(!iskeepAlive && DEBUG) {
            log.debug("SEND SYSTEM MSG:\n" + message);
        }

        // System sends the message directly to the destination:
        routingAgent.routeMessage(message);
    }

    public static int getSystemMessageType(final Message message) {
        return message.getIntegerAttribute(ATTRIBUTE_SYSTEM_MESSAGE);
    }

    public static boolean isSystemMessage(final Message message) {
        return message.attributeExists(ATTRIBUTE_SYSTEM_MESSAGE);
    }

    public static boolean isSecure(final Message message) {
        return message.getBooleanAttribute(ATTRIBUTE_SECURE);
    }

    public static void setSecure(final Message message, final boolean isSecure) {
        message.addAttribute(ATTRIBUTE_SECURE, isSecure);
    }

    private static void setSystemMessageType(final Message message, final int systemMessageType) {
        message.addAttribute(ATTRIBUTE_SYSTEM_MESSAGE, systemMessageType);
    }

    /**
     * True once any listener has been registered for the message's type number.
     */
    public boolean isListenerRegistered(final Message message) {
        List listeners = (List) messageListeners.get(new Integer(getSystemMessageType(message)));
        return listeners != null;
    }

    public void processSystemMessage(final Message message) {
        final int messageType = getSystemMessageType(message);
        List<MessageListener> listeners = messageListeners.get(new Integer(messageType));

        // This summary is logged before the listener check, so it appears even when no listener
        // exists.
        if(logSystemMessage && messageType != TYPE_SYSTEM_MESSAGE_CONFIRM_RECEIVED) {
            log.info(logSystemMessage(message));
        }

        if(DEBUG)
            log.debug("Process system message: " + message);

        if(listeners == null) {
            log.error("== no listener for system msg=" + getSystemMessageType(message));
            return;
        }

        for(final MessageListener listener : listeners) {
            // Listeners receive a null channel, so they cannot use the channel argument for system
            // messages.
            listener.receiveMessage(message, null);
        }
    }

    public static void setSystemRequestMessage(final Message message) {
        message.addAttribute(ATTRIBUTE_SYSTEM_MESSAGE_REQUEST, true);
    }

    public static void setSystemResponseMessage(final Message message) {
        message.addAttribute(ATTRIBUTE_SYSTEM_MESSAGE_RESPONSE, true);
    }

    /**
     * Returns false when the attribute is absent instead of reading a missing value.
     */
    public static boolean isSystemRequestMessage(final Message message) {
        if(!message.attributeExists(ATTRIBUTE_SYSTEM_MESSAGE_REQUEST))
            return false;

        return message.getBooleanAttribute(ATTRIBUTE_SYSTEM_MESSAGE_REQUEST);
    }

    public static boolean isSystemResponseMessage(final Message message) {
        return message.getBooleanAttribute(ATTRIBUTE_SYSTEM_MESSAGE_RESPONSE);
    }

    /**
     * Builds a summary from the type number, the SYNCH_ID attribute that synchronous requests and
     * responses carry, and the request flag.
     */
    public static String logSystemMessage(final Message message) {
        return "Messege type:" + getSystemMessageType(message) + ", synId:" + message.getIntegerAttribute("SYNCH_ID") + ", isSystemRequestMessage:" + isSystemRequestMessage(message);
    }
}
