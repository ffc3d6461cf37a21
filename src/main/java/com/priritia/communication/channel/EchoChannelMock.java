/*
 * Runs a standalone echo peer: start brings up the communication layer, registers a local
 * participant under userName and listens for messages from friendName. Each incoming message is
 * cloned and sent back on the channel it came in on. That channel is also kept in a volatile
 * field, so a console thread can send typed lines over it. A message whose shutdown attribute is
 * true closes the channel and ends the process instead of being echoed. The static helpers build
 * the config map and the timestamped normal and shutdown messages that a peer can send to this
 * one.
 */
package com.priritia.communication.channel;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageImpl;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.util.ConsoleHandler;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.exception.PririTiaTimeoutException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

/**
 * Echoes every received message back over the channel it arrived on, and
 * exits when a shutdown message is received.
 */
public class EchoChannelMock implements MessageListener 
{
    /**
     * Shared by all instances; main also uses it to log a failed start.
     */
    private static transient Logger log = LoggerFactory.getLogger(EchoChannelMock.class); 
    
    /**
     * Constants
     */
    public static final String DEFUALT_USER_NAME = "EchoServer";

    public static final String DEFUALT_FRIEND_NAME = "EchoClient";

    public static final String KEY_SHUTDOWN = "shutdown";

    /**
     * Attribute key under which createMessage and createShutdownMessage store
     * System.currentTimeMillis().
     */
    public static final String KEY_TIMESTAMP = "timeStamp";

    /**
     * User name
     */
    private final String userName;

    /**
     * Friend name
     */
    private final String friendName;

    /**
     * The channel
     */
    private volatile Channel channel;

    /**
     * Counter
     */
    private final AtomicInteger count = new AtomicInteger(0);

    /**
     * Input from the console
     */
    private final ConsoleHandler console;

    /**
     * Main constructor
     * 
     * @param userName -
     *            user name
     * @param friendName -
     *            friend name
     */
    public EchoChannelMock(String userName, String friendName)
    {
        super();
        this.userName = userName;
        this.friendName = friendName;
        // Only the console thread started in start reads from this handler.
        console = new ConsoleHandler();
    }

    /**
     * Starts the EchoChannelMock for this user via the unit test interface.
     */
    public void start() throws Exception
    {
        // The layer is started and awaited before the factory calls below register the participant
        // and the listener.
        CommunicationInitializer.startForUnitTest(createConfig(), 10000);
        try
        {
            CommunicationInitializer.waitForConnection(10000);
        }
        catch (PririTiaTimeoutException ex)
        {
            // Assert.fail throws an AssertionFailedError, which ends start before any participant
            // is registered.
            Assert.fail(ex.toString());
        }

        ChannelManager cm = CommunicationFactory.getSingleton().getChannelManagerSingleton();
        LocalParticipant user = CommunicationFactory.getSingleton().createLocalParticipant(userName, new Authentication());
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(user);
        ParticipantId friend = CommunicationFactory.getSingleton().createParticipantId(friendName);
        // The listener is keyed on the friend's id, so receiveMessage is called for messages from
        // that participant.
        cm.addMessageListener(friend, this);

        // start a thread to input and send message
        Runnable work = new Runnable()
        {
            public void run()
            {
                while (true)
                {
                    System.out.println("Entry message('x' to exit):");
                    String line = console.readLine();
                    // 'x' in any letter case ends the whole process, not just this thread.
                    if ("x".equalsIgnoreCase(line))
                    {
                        System.out.println("Bye.");
                        System.exit(0);
                        continue;
                    }
                    // The volatile field is read once so the null check and the send use the same
                    // channel, even if receiveMessage replaces it meanwhile; until a first message
                    // arrives there is nothing to send on.
                    Channel current = channel;
                    if (current == null)
                    {
                        System.out.println("No channel yet.");
                        continue;
                    }
                    Message message = createMessage();
                    message.addAttribute("message", line);
                    current.sendMessage(message);
                }
            }
        };
        // The console loop runs through the shared WorkDistributor, so start returns while input
        // is still being read.
        WorkDistributor.getWorkDistributorSingleton().doWork(2, work);
    }

    public void handleException(Exception e)
    {
        log.warn(e);
    }

    /**
     * The Echo channel returns the message back to the requesting channel.
     * 
     * @param message
     * @param assocChannel
     */
    public void receiveMessage(Message message, Channel assocChannel)
    {
        // Running count of received messages, logged at debug level; for example, the third
        // arrival logs "received:3".
        log.debug("received:" + count.incrementAndGet());
        // The latest channel is remembered so typed console lines go to whichever peer sent a
        // message last.
        channel = assocChannel;
        boolean shutdown = message.getBooleanAttribute(KEY_SHUTDOWN);
        if (shutdown)
        {
            // First close channel
            if (channel != null)
            {
                channel.closeChannel();
            }
            System.exit(0);
        }
        else
        {
            // The echo is a clone of the received message, sent back on the same channel it
            // arrived on; the cast requires the received object to be a MessageImpl.
            Message echoMessage = (Message) ((MessageImpl)message).clone();

            log.debug("RCV : " + message.getSource());

            assocChannel.sendMessage(echoMessage);
        }
    }

    public static Map createConfig()
    {
        Map config = new HashMap();
        // The only entry is the routing agent id produced by
        // CommunicationUtility.createRoutingAgentId.
        config.put("RoutingAgentId", CommunicationUtility.createRoutingAgentId());
        return config;
    }

    public static Message createMessage()
    {
        Message message = CommunicationFactory.getSingleton().createMessage();
        message.addAttribute(KEY_TIMESTAMP, System.currentTimeMillis());
        return message;
    }
    
    public static Message createShutdownMessage()
    {
        Message message = CommunicationFactory.getSingleton().createMessage();
        message.addAttribute(KEY_TIMESTAMP, System.currentTimeMillis());
        // When an EchoChannelMock receives this message, it closes its channel and exits instead
        // of echoing.
        message.addAttribute(KEY_SHUTDOWN, true);
        return message;
    }

    public static void main(String[] args)
    {
        String userName = DEFUALT_USER_NAME;
        // The first argument is this peer's user name and the second is the friend it listens to;
        // for example, with no arguments EchoServer listens for EchoClient.
        if(args.length > 0)
        {
            userName = args[0];
        }
        String friendName = DEFUALT_FRIEND_NAME;
        if(args.length > 1)
        {
            friendName = args[1];
        }
        
        EchoChannelMock mock = new EchoChannelMock(userName,friendName);
        try
        {
            mock.start();
        }
        catch(Exception e)
        {
            log.error("",e);
            // Exit status 1 marks a failed start.
            System.exit(1);
        }
    }
}
