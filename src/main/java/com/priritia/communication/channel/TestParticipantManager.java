/*
 * Exercises the ParticipantManager singleton against a running communication stack. Each test
 * starts the stack for unit testing if it is not yet up, registers, unregisters or looks up
 * participants, and checks the result through PresenceManager or the returned routing agent ids.
 * Participant names are built from the local routing agent's name, so ids created later from the
 * same string refer back to the registered participants. The two connection tests go through
 * sendMessage, which opens a channel to the echo peer started when the class loads and keeps a
 * background sender running until the shared shutdown flag is set. tearDown stops the discovery
 * agent after every test.
 */
package com.priritia.communication.channel;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.authorization.dataObject.ClientDeviceItem;
import com.priritia.communication.presence.PresenceListener;
import com.priritia.communication.presence.PresenceManager;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.JavaExecutor;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

/**
 * Implements MessageListener so that messages on the channel opened by sendMessage reach
 * receiveMessage, and errors reach handleException.
 */
public class TestParticipantManager extends TestCase implements  MessageListener{
    
    private final static Logger log = LoggerFactory.getLogger(TestParticipantManager.class);
    /**
     * Static, so one runner for EchoChannelMock is shared by the whole class instead of one per
     * test instance.
     */
    private static final JavaExecutor executor = new JavaExecutor(EchoChannelMock.class);
    static {
        // Runs once, when the class loads and before any test method. executeNonblock returns
        // without waiting for the mock.
        executor.executeNonblock();
    }
    /**
     * sendMessage registers a local participant under this name and opens the channel from it to
     * friendName.
     */
    private String userName = "EchoClient";
    private String friendName = "EchoServer";
    /**
     * Shared between the test thread and the background sender loop in sendMessage. Setting it to
     * true ends the loop. Nothing resets it, so once a connection test has finished, a later loop
     * in the same instance exits at its first check without sending.
     */
    private AtomicBoolean shutdown = new AtomicBoolean(false);

    /*
     * (non-Javadoc)
     * 
     * @see junit.framework.TestCase#setUp()
     */
    protected void setUp() throws Exception {
        super.setUp();
    }

    /*
     * (non-Javadoc)
     * 
     * @see junit.framework.TestCase#tearDown()
     */
    protected void tearDown() throws Exception {
        // Only the discovery agent is stopped here. The stack itself is not shut down, which is
        // why every test checks isInitialized before starting it.
        InternalCommunicationFactory.getSingleton().getDiscoveryAgentSingleton().stop();
        super.tearDown();
    }
    
    
    public void testGetCentalServerRoutingAgentId() throws Exception {
        // Set timeout 1 min
        if(!CommunicationUtility.isInitialized()) {
            // The timeout is 1 * 60 * 1000 = 60000 ms. The null argument passes no config map,
            // unlike the receivers, which pass one with a RoutingAgentId entry.
            CommunicationInitializer.startForUnitTest(null, 1 * 60 * 1000);
        }
        ParticipantManager pm = CommunicationFactory.getSingleton().getParticipantManagerSingleton();
        // Passes as long as the manager returns any non-null id. The name is only printed.
        RoutingAgentId raid = pm.getCentalServerRoutingAgentId();
        assertNotNull(raid);
        System.out.println("RoutingAgentId.getName()" + raid.getName());
    }

    
    public void testGetCentalServerParticipantId() throws Exception {
        // Set timeout 1 min
        if(!CommunicationUtility.isInitialized()) {
            CommunicationInitializer.startForUnitTest(null, 1 * 60 * 1000);
        }
        ParticipantManager pm = CommunicationFactory.getSingleton().getParticipantManagerSingleton();
        ParticipantId pid = pm.getCentalServerParticipantId();
        assertNotNull(pid);
        System.out.println("ParticipantId.getName()" + pid.getName());
    }
    
    public void testRegisterParticipantForClientDeviceItem() throws Exception {
        // Set timeout 1 min
        if(!CommunicationUtility.isInitialized()) {
            CommunicationInitializer.startForUnitTest(null, 1 * 60 * 1000);
        }
        PresenceManager manager = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
        ParticipantManager pm = CommunicationFactory.getSingleton().getParticipantManagerSingleton();
        ClientDeviceItem deviceItem = new ClientDeviceItem();
        Authentication nodeAuthentication = new Authentication();
        // The id is derived from the same freshly built ClientDeviceItem before registration, so
        // the presence check below looks up the id this device should be registered under.
        ParticipantId participantId = CommunicationUtility.generateDeviceParticipantId(deviceItem);
        pm.registerParticipant(deviceItem, nodeAuthentication);
        int online = manager.isPresent(participantId);
        // The test expects isPresent to return 1 right after registration. Note that the actual
        // value is passed as the first argument.
        assertEquals(online, 1);
    }
    
    public void testRegisterParticipant() throws Exception {
        // Set timeout 1 min
        if(!CommunicationUtility.isInitialized()) {
            CommunicationInitializer.startForUnitTest(null, 1 * 60 * 1000);
        }
        PresenceManager manager = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
        ParticipantManager pm = CommunicationFactory.getSingleton().getParticipantManagerSingleton();
        RoutingAgentId rid = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId();
        // The name is the routing agent name with a prefix. For example, an agent named "ra1"
        // gives the participant name "part-ra1".
        LocalParticipant user = CommunicationFactory.getSingleton().createLocalParticipant("part-"+ rid.getName(), new Authentication());
        pm.registerParticipant(user);
        // This is a separate id built from the same string as the participant above. The presence
        // lookup only finds the participant if ids with equal names match.
        ParticipantId testParticipantId = CommunicationFactory.getSingleton().createParticipantId("part-" + rid.getName());
        int online = manager.isPresent(testParticipantId);
        assertEquals(online, 1);
    }
    
    public void testUnRegisterParticipant() throws Exception {
        // Set timeout 1 min
        if(!CommunicationUtility.isInitialized()) {
            CommunicationInitializer.startForUnitTest(null, 1 * 60 * 1000);
        }
        
        PresenceManager manager = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
        ParticipantManager pm = CommunicationFactory.getSingleton().getParticipantManagerSingleton();
        
        RoutingAgentId rid = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId();
        // A new LocalParticipant with the same name as in testRegisterParticipant is what gets
        // unregistered. The manager has to match it by name, not by object identity.
        LocalParticipant user = CommunicationFactory.getSingleton().createLocalParticipant("part-"+ rid.getName(), new Authentication());
        pm.unRegisterParticipant(user);
        ParticipantId testParticipantId = CommunicationFactory.getSingleton().createParticipantId("part-" + rid.getName());
        int online = manager.isPresent(testParticipantId);
        // After unregistration the test expects 2, the counterpart of the 1 asserted after
        // registration.
        assertEquals(online, 2);
    }
    public void testRegisterParticipants() throws Exception {
        // Set timeout 1 min
        if(!CommunicationUtility.isInitialized()) {
            CommunicationInitializer.startForUnitTest(null, 1 * 60 * 1000);
        }
        PresenceManager manager = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
        ParticipantManager pm = CommunicationFactory.getSingleton().getParticipantManagerSingleton();
        RoutingAgentId rid = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId();
        LocalParticipant userA = CommunicationFactory.getSingleton().createLocalParticipant("part-A-"+ rid.getName(), new Authentication());
        LocalParticipant userB = CommunicationFactory.getSingleton().createLocalParticipant("part-B-"+ rid.getName(), new Authentication());
        // A raw List holding LocalParticipant objects is what registerParticipants takes here.
        List participants = new ArrayList(2);
        participants.add(userA);
        participants.add(userB);
        pm.registerParticipants(participants);
        ParticipantId testA = CommunicationFactory.getSingleton().createParticipantId("part-A-" + rid.getName());
        ParticipantId testB = CommunicationFactory.getSingleton().createParticipantId("part-B-" + rid.getName());
        PresenceListener listenerA = new TestPresenceListener();
        PresenceListener listenerB = new TestPresenceListener();
        // The listeners are attached after registration, so they only print online or offline for
        // changes from this point on. The assertions rely on isPresent alone.
        manager.addPresenceListener(listenerA, testA);
        manager.addPresenceListener(listenerB, testB);
        int online = manager.isPresent(testA);
        assertEquals(online, 1);
        online = manager.isPresent(testB);
        assertEquals(online, 1);
    }
    
    public void testUnRegisterParticipants() throws Exception {
        // Set timeout 1 min
        if(!CommunicationUtility.isInitialized()) {
            CommunicationInitializer.startForUnitTest(null, 1 * 60 * 1000);
        }
        PresenceManager manager = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
        ParticipantManager pm = CommunicationFactory.getSingleton().getParticipantManagerSingleton();
        RoutingAgentId rid = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId();
        LocalParticipant userA = CommunicationFactory.getSingleton().createLocalParticipant("part-A-"+ rid.getName(), new Authentication());
        LocalParticipant userB = CommunicationFactory.getSingleton().createLocalParticipant("part-B-"+ rid.getName(), new Authentication());
        List participants = new ArrayList(2);
        participants.add(userA);
        participants.add(userB);
        // These are the same "part-A-" and "part-B-" names that testRegisterParticipants and
        // testGetRoutingAgentIds register.
        pm.unRegisterParticipants(participants);
        ParticipantId testA = CommunicationFactory.getSingleton().createParticipantId("part-A-" + rid.getName());
        ParticipantId testB = CommunicationFactory.getSingleton().createParticipantId("part-B-" + rid.getName());
        PresenceListener listenerA = new TestPresenceListener();
        PresenceListener listenerB = new TestPresenceListener();
        manager.addPresenceListener(listenerA, testA);
        manager.addPresenceListener(listenerB, testB);
        int online = manager.isPresent(testA);
        assertEquals(online, 2);
        online = manager.isPresent(testB);
        assertEquals(online, 2);
    }
    
    public void testGetRoutingAgentId() throws Exception {
        // Set timeout 1 min
        if(!CommunicationUtility.isInitialized()) {
            CommunicationInitializer.startForUnitTest(null, 1 * 60 * 1000);
        }
        ParticipantManager pm = CommunicationFactory.getSingleton().getParticipantManagerSingleton();
        RoutingAgentId rid = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId();
        LocalParticipant user = CommunicationFactory.getSingleton().createLocalParticipant("part-"+ rid.getName(), new Authentication());
        pm.registerParticipant(user);
        ParticipantId testParticipantId = CommunicationFactory.getSingleton().createParticipantId("part-" + rid.getName());
        // The lookup uses an id rebuilt from the name, not user.getParticipantId().
        RoutingAgentId raid = pm.getRoutingAgentId(testParticipantId);
        assertNotNull(raid);
        System.out.println("getRoutingAgentId=" + raid.getName());
     }
    
    public void testGetRoutingAgentIds() throws Exception {
        // Set timeout 1 min
        if(!CommunicationUtility.isInitialized()) {
            CommunicationInitializer.startForUnitTest(null, 1 * 60 * 1000);
        }
        ParticipantManager pm = CommunicationFactory.getSingleton().getParticipantManagerSingleton();
        RoutingAgentId rid = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton().getRoutingAgentId();
        LocalParticipant userA = CommunicationFactory.getSingleton().createLocalParticipant("part-A-"+ rid.getName(), new Authentication());
        LocalParticipant userB = CommunicationFactory.getSingleton().createLocalParticipant("part-B-"+ rid.getName(), new Authentication());
        List localParticipants = new ArrayList(2);
        localParticipants.add(userA);
        localParticipants.add(userB);
        pm.registerParticipants(localParticipants);
        ParticipantId testA = CommunicationFactory.getSingleton().createParticipantId("part-A-" + rid.getName());
        ParticipantId testB = CommunicationFactory.getSingleton().createParticipantId("part-B-" + rid.getName());
        List participantIDs = new ArrayList(2);
        participantIDs.add(testA);
        participantIDs.add(testB);
        // The test expects one RoutingAgentId per requested participant id, so the size must be 2.
        List raidList = pm.getRoutingAgentIds(participantIDs);
        assertEquals(2, raidList.size());
        // Index 0 is labelled A and index 1 is labelled B, following the order in which the ids
        // were added to participantIDs.
        System.out.println("testA RoutingAgentId=" + ((RoutingAgentId)raidList.get(0)).getName());
        System.out.println("testB RoutingAgentId=" + ((RoutingAgentId)raidList.get(1)).getName());
     }
    
    public void testGetActiveConnectionType() throws Exception {
       
        // The background loop started by sendMessage is already sending every 100 ms when the loop
        // below adds its own messages.
        Channel channel = sendMessage(userName, friendName);
        ParticipantManager pm = CommunicationFactory.getSingleton().getParticipantManagerSingleton();
        // Five rounds of 500 ms each take about 2.5 s. In that time the background loop adds
        // roughly 25 indexed messages on the same channel.
        for ( int i = 0; i < 5; i++ ) {
            Message message = CommunicationFactory.getSingleton().createMessage();
            channel.sendMessage(message);
            // This id is built with the ParticipantId constructor rather than createParticipantId.
            // The connection type is only printed, not asserted.
            int connType = pm.getActiveConnectionType(new ParticipantId(friendName));
            System.out.println("ActiveConnectionType=" + connType);
            Thread.sleep(500);
        }
        // The flag is set before the channel is closed, so the background loop stops on its next
        // check.
        shutdown.set(true);
        channel.closeChannel();
     }
    public void testGetActiveConnectionSpeed() throws Exception {
           
        Channel channel = sendMessage(userName, friendName);
        int speed = 0;
        ParticipantManager pm = CommunicationFactory.getSingleton().getParticipantManagerSingleton();
        for ( int i = 0; i < 5; i++ ) {
            Message message = CommunicationFactory.getSingleton().createMessage();
            channel.sendMessage(message);
            // Only the value from the last of the five rounds stays in speed, and it is only
            // printed.
            speed = pm.getActiveConnectionSpeed(new ParticipantId(friendName));
            System.out.println("speed=" + speed);
            Thread.sleep(500);
        }
        shutdown.set(true);
        channel.closeChannel();
     }
    
    /**
     * Starts the stack if needed, registers userName, and listens for messages from friendName. It
     * then opens a channel and starts a background loop that keeps sending on that channel until
     * shutdown is true. The open channel is returned so the caller can send on it and close it.
     */
    private Channel sendMessage(final String userName, final String friendName)
    throws Exception
    {
        if(!CommunicationUtility.isInitialized()) {
            CommunicationInitializer.startForUnitTest(null, 1 * 60 * 1000);
        }
        LocalParticipant user = CommunicationFactory.getSingleton().createLocalParticipant(userName, new Authentication());
        
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(user);
        ParticipantId friend = CommunicationFactory.getSingleton().createParticipantId(friendName);
        // The listener is keyed by the friend's id, so receiveMessage below gets the traffic from
        // friendName.
        CommunicationFactory.getSingleton().getChannelManagerSingleton().addMessageListener(friend, this);
        final Channel channel = CommunicationFactory.getSingleton().createChannel(user, friend);
        // The loop captures the final channel and reads the instance's shutdown flag on every
        // pass.
        Runnable work = new Runnable(){
            public void run() {
                int index = 0;
                while ( !shutdown.get() ) {
                    Message message = CommunicationFactory.getSingleton().createMessage();
                    // The index starts at 0 and grows by one per message (0, 1, 2, and so on).
                    // receiveMessage logs this attribute.
                    message.addAttribute("index", index++);
                    channel.sendMessage(message);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt during the 100 ms sleep ends the loop even if shutdown is
                        // still false.
                        break;
                    }
                }
            }
        };
        // Hands the loop to the shared WorkDistributor, with 1 as the first argument, so
        // sendMessage returns while the loop keeps running.
        WorkDistributor.getWorkDistributorSingleton().doWork(1, work);
        return channel;
    }
    public void handleException(Exception exception)
    {
        log.warn(exception);
    }


    public void receiveMessage(Message message, Channel assocChannel)
    {
        // Reads back the "index" attribute that the sender loop sets on each message.
        log.info("index=" + message.getIntegerAttribute("index"));
    }
    
    /**
     * Only prints on presence changes for the ids it is attached to. No test asserts on it.
     */
    class TestPresenceListener implements PresenceListener{
        public void online(ParticipantId participantId) {
            System.out.println("online");
            
        }
        public void offline(ParticipantId participantId) {
            System.out.println("offline");
        }
    }
    
}
