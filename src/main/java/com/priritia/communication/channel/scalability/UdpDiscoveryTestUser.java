/*
 * User side of the test: init creates the user participant and the id of the node it talks to, and
 * startup polls presence every five seconds until the node is present, then runs discovery rounds
 * forever. Each round reuses one channel and sends messages at the configured frequency for the
 * configured duration, then a final shutdown message. It then records whether the active
 * connection was UDP, closes the current pipes and resets the discovery agent. The channel field
 * is shared across rounds and created only once.
 */
package com.priritia.communication.channel.scalability;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.channel.ChannelManager;
import com.priritia.communication.channel.ParticipantManager;
import com.priritia.communication.presence.PresenceManager;
import com.priritia.communication.routing.discovery.DiscoveryAgentImpl;
import com.priritia.communication.scalability.ScalabilityLogger;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

public class UdpDiscoveryTestUser extends UdpDiscoveryTest {

    private final static transient Logger log = LoggerFactory.getLogger(UdpDiscoveryTestUser.class);

    
    /**
     * Node participant id derived from the cached node item; it is the target of the channel, the
     * presence check and each pipe close.
     */
    private ParticipantId remoteNodeParticipant = null;
    
    /**
     * Created in the first round and kept afterwards; between rounds only the pipes under it are
     * closed.
     */
    private Channel channel = null;
    
    protected void init() throws Exception {
        super.init();

        ParticipantId participantId = CommunicationUtility.generateUserParticipantId(userItem.getUserItemId().longValue());
        localParticipant = CommunicationFactory.getSingleton().createLocalParticipant(participantId.getName(), new Authentication());
        
        remoteNodeParticipant = CommunicationUtility.generateNodeParticipantId(nodeItem.getNodeId());

        ChannelManager cm = CommunicationFactory.getSingleton().getChannelManagerSingleton();
        // Also listens for messages keyed by the remote node id, which receiveMessage here
        // ignores.
        cm.addMessageListener(remoteNodeParticipant, this);
    }

    protected void startup() {
        super.startup();

        PresenceManager pm = CommunicationFactory.getSingleton().getPresenceManagerSingleton();
        // Polling interval in milliseconds while waiting for the node: 1000 * 5 = 5000.
        int delay = 1000 * 5;
        int isPresent = 0;
        for (;;) {
            log.info("check remote node is present...");
            isPresent = pm.isPresent(remoteNodeParticipant);

            // 1: remote node is present
            if (isPresent == 1) {
                log.info("start discovery....");
                // Once the node is present this inner loop never ends, so presence is not checked
                // again and startup never returns to main.
                for (long i = 0;; i++) {
                    log.info("start discovery " + i + " time...");
                    testDiscovery();
                    // Waits DISC_INTERVAL after each round, 30000 ms with the fallback value.
                    WorkDistributor.sleep(DISC_INTERVAL);
                }
            }
            WorkDistributor.sleep(delay);
        }
    }

    public void receiveMessage(Message message, Channel assocChannel) {
        //nothing
    }
    
    private void testDiscovery() {
        startDiscovery();
        sendMessage();
        // endDiscovery runs after the shutdown message has been sent, so both sides close pipes
        // and reset their agents for the same round.
        endDiscovery();
    }

    private void startDiscovery() {
        if (channel == null) {
            log.info("Create channel for start discovery test...");
            channel = CommunicationFactory.getSingleton().createChannel(localParticipant, remoteNodeParticipant);
        }
    }

    private void sendMessage() {
        // The sleep comes before each send, so the first message waits one delay, and the loop can
        // run past end by up to one delay plus a send.
        long delay = ScalabilityMain.calcDelay(UdpDiscoveryTest.MESSAGE_FREQUENCY);
        long end = System.currentTimeMillis() + UdpDiscoveryTest.MESSAGE_DURATION;
        try {
            while (System.currentTimeMillis() < end) {
                WorkDistributor.sleep(delay);
                Message message = createMessage(false);
                log.info("Send message to " + remoteNodeParticipant.getName());
                channel.sendMessage(message);
            }
        } catch (Exception e) {
            log.error("send message error.", e);
        }finally {
            // In finally, so the node gets the shutdown message even if a regular send threw.
            try {
                log.info("Send shutdown message to " + remoteNodeParticipant.getName());
                channel.sendMessage(createMessage(true));
            } catch (Exception e) {
                log.error("Send shutdown message to " + remoteNodeParticipant.getName(), e);
            }
        }
    }

    private Message createMessage(boolean isShutdown) {
        Message message = CommunicationFactory.getSingleton().createMessage();
        message.addAttribute(MESSAGE_FLAG, "Message is used to test udp discovery.");
        // The node reads this boolean to decide whether to close pipes and reset its agent.
        message.addAttribute(SHUTDOWN_FLAG, isShutdown);
        return message;
    }

    private void endDiscovery() {
        if (channel != null) {
            
            boolean isUdp = false;
            try {
                //check whether the current pipe is UDP (connection types 3 and 4).
                int connectionType = CommunicationFactory.getSingleton().getParticipantManagerSingleton().getActiveConnectionType(remoteNodeParticipant);
                // Read before the pipes are closed, because the active connection type is what
                // this round records.
                if (connectionType == ParticipantManager.TYPE_ACTIVE_CONNECTION_UDP_LAN || connectionType == ParticipantManager.TYPE_ACTIVE_CONNECTION_UDP_WAN) {
                    isUdp = true;
                }
                CommunicationFactory.getSingleton().getParticipantManagerSingleton().closeCurrentPipes(remoteNodeParticipant);
            }catch(Exception e) {
                log.error("When end this time discovery test error.", e);
                e.printStackTrace();
            }finally {
                //when stop sending message, should reset discovery agen of client side.
                log.info("Reset discovery agen in end this time discovery test.....");
                DiscoveryAgentImpl discoveryAgent = (DiscoveryAgentImpl) InternalCommunicationFactory.getSingleton().getDiscoveryAgentSingleton();
                // Reset even when the type check or the pipe close threw, so the next round starts
                // discovery again from scratch.
                discoveryAgent.reset();
                
                // Records one UDP_DISCOVER entry with isUdp, which stays false if the type lookup
                // threw.
                ScalabilityLogger.log("UDP_DISCOVER", isUdp, 0, 1);
            }
        }
    }

}
