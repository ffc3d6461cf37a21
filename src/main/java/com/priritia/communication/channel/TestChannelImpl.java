/*
 * Measures and checks a channel between the fixed participants "EchoClient" and "EchoServer". A
 * static initializer starts the communication layer with EchoChannelMock's config, waits for a
 * connection and opens the shared channel through sendMessage. sendMessage also starts a
 * background loop that keeps sending indexed messages until the shutdown flag is set. The speed
 * tests send five messages, print the channel's speed readings and then replace the channel with a
 * fresh one, while testIsEncrypted and testIsOnLAN set the shutdown flag after their checks.
 */
package com.priritia.communication.channel;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.CommunicationInitializer;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.security.Authentication;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;
import junit.framework.TestCase;

public class TestChannelImpl extends TestCase {

    private static Logger log = LoggerFactory.getLogger(TestChannelImpl.class);

    private static String userName = "EchoClient";
    private static String friendName = "EchoServer";
    /**
     * Stop signal for the background sending loop; sendMessage clears it and testIsEncrypted and
     * testIsOnLAN set it.
     */
    private static AtomicBoolean shutdown = new AtomicBoolean(false);
    /**
     * Channel shared by all tests; the speed tests close it and assign a new one.
     */
    private static Channel channel;
    
    static {
        // Runs once when the class loads, before any test; a failure is only logged, which leaves
        // channel null.
        try {
            CommunicationInitializer.startForUnitTest(EchoChannelMock.createConfig(), 1000);
            CommunicationInitializer.waitForConnection(5000);
            
            channel = sendMessage(userName, friendName);
        }
        catch (Exception e){
            log.error("", e);
        }
    }

    public TestChannelImpl() {
        log.debug("TestChannelImpl");
    }

    protected void setUp() throws Exception {
        super.setUp();
        log.debug("setUp");
    }

    protected void tearDown() throws Exception {
        log.debug("tearDown");
        super.tearDown();
    }
  
    public void testGetSpeed() throws Exception {
        // The 30 s wait happens only when the "Protocols" resource of "priritia4" is "udp".
        boolean isUdp = ("udp".equalsIgnoreCase(ResourceUtilities.getResourceString("priritia4", "Protocols")) ? true : false);
        if (isUdp) {
            Thread.sleep(30000);
        }
        
        Message message = null;
        // Five sends one second apart, with the speed read after each wait.
        for (int i = 0; i < 5; i++) {
            message = EchoChannelMock.createMessage();
            channel.sendMessage(message);
            
            Thread.sleep(1000);
            
            int speed = channel.getSpeed(new ParticipantId(friendName));
            System.out.println("speed=" + speed);
        }
        
        // Closes the shared channel and opens a new one for later tests.
        channel.closeChannel();
        channel = sendMessage(userName, friendName);
    }
    
    public void testGetSendSpeed() throws Exception {
        Message message = null;
        for (int i = 0; i < 5; i++) {
            message = EchoChannelMock.createMessage();
            channel.sendMessage(message);
            
            // Unlike testGetSpeed, this reads the speed right after the send, before the
            // one-second wait.
            int speed = channel.getSendSpeed(new ParticipantId(friendName));
            
            Thread.sleep(1000);
            
            System.out.println("SendSpeed=" + speed);
        }
        
        channel.closeChannel();
        channel = sendMessage(userName, friendName);
    }
    
    public void testReceiveSpeed() throws Exception {
        Message message = null;
        for (int i = 0; i < 5; i++) {
            message = EchoChannelMock.createMessage();
            channel.sendMessage(message);
            
            int speed = channel.getReceiveSpeed(new ParticipantId(friendName));
            
            Thread.sleep(1000);
            
            System.out.println("ReceiveSpeed=" + speed);
        }
        
        channel.closeChannel();
        channel = sendMessage(userName, friendName);
    }
    
    public void testIsEncrypted() throws Exception {
        boolean encrypted = channel.isEncrypted();
        Assert.assertEquals(encrypted, false);

        // Ends the background sending loop; the next sendMessage call clears the flag again.
        shutdown.set(true);
    }
    
    public void testIsOnLAN() throws Exception {
        boolean result = false;
        // Queries five times 200 ms apart; only the last result is asserted.
        for (int i = 0; i < 5; i++) {
            result = channel.isOnLAN(new ParticipantId(friendName));
            
            Thread.sleep(200);
        }
        Assert.assertEquals(result, true);

        shutdown.set(true);
    }

    /**
     * Clears the shutdown flag, registers the user, attaches a MockMessageListener for the friend
     * and creates the channel, then starts a loop that sends on it until shutdown is set.
     */
    private static Channel sendMessage(String userName, String friendName) throws Exception {
        shutdown.set(false);

        LocalParticipant user = CommunicationFactory.getSingleton().createLocalParticipant(userName, new Authentication());
        CommunicationFactory.getSingleton().getParticipantManagerSingleton().registerParticipant(user);
        ParticipantId friend = CommunicationFactory.getSingleton().createParticipantId(friendName);
        CommunicationFactory.getSingleton().getChannelManagerSingleton().addMessageListener(friend, new MockMessageListener());
        final Channel channel = CommunicationFactory.getSingleton().createChannel(user, friend);
        
        Runnable work = new Runnable() {
            public void run() {
                int index = 0;

                // Each message carries an "index" counting up from 0, with a 1 ms pause between
                // sends; an interrupt also ends the loop.
                while (shutdown.get() == false) {
                    Message message = EchoChannelMock.createMessage();
                    message.addAttribute("index", index++);
                    channel.sendMessage(message);
                    
                    try {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e) {
                        break;
                    }
                }
            }
        };
        
        // Hands the sending loop to the shared WorkDistributor, and the channel is returned to the
        // caller.
        WorkDistributor.getWorkDistributorSingleton().doWork(1, work);

        return channel;
    }
    
    /**
     * Logs the "index" attribute of each received message and logs exceptions as warnings.
     */
    private static class MockMessageListener implements MessageListener {

        public void handleException(Exception exception) {
            log.warn(exception);
        }

        public void receiveMessage(Message message, Channel assocChannel) {
            log.debug("index=" + message.getIntegerAttribute("index"));
        }
        
    }
}
