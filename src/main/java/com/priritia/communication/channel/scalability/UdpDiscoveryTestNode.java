/*
 * Node side of the test: after the base init it creates its local participant from the node id,
 * then reacts to each message the user side sends. Ordinary messages are only logged. A message
 * whose shutdown attribute is true makes it close the current pipes to the sender and reset the
 * discovery agent, so the user's next round has to discover the node again.
 */
package com.priritia.communication.channel.scalability;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.routing.discovery.DiscoveryAgentImpl;
import com.priritia.communication.security.Authentication;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

public class UdpDiscoveryTestNode extends UdpDiscoveryTest {

    private final static transient Logger log = LoggerFactory.getLogger(UdpDiscoveryTestNode.class);

    protected void init() throws Exception {
        // Must run first, since the base init sets nodeItem.
        super.init();
        
        ParticipantId participantId = CommunicationUtility.generateNodeParticipantId(nodeItem.getNodeId());
        localParticipant = CommunicationFactory.getSingleton().createLocalParticipant(participantId.getName(), new Authentication());
        
    }
    
    protected void startup() {
        super.startup();
    }
    
    public void receiveMessage(Message message, Channel assocChannel) {
        // Reads both keys that the user side's createMessage always sets.
        boolean isShutdown  = message.getBooleanAttribute(SHUTDOWN_FLAG);
        String msg = message.getStringAttribute(MESSAGE_FLAG);
        
        // The channel's source is the participant whose pipes are closed on shutdown.
        ParticipantId source = assocChannel.getSource();
        log.info("Receive message form "+source+". \n message:"+msg);
        
        if (isShutdown) {
            try {
                CommunicationFactory.getSingleton().getParticipantManagerSingleton().closeCurrentPipes(source);
            }catch(Exception e) {
                log.error("Handle shutdown message error.", e);
                e.printStackTrace();
            }finally {
                //when receive shutdown message, should reset discovery agen of node side.
                log.info("Reset discovery agen when receive shutdown message.........");
                // In finally, so the agent is reset even when closing the pipes throws; the cast
                // requires the singleton to be a DiscoveryAgentImpl.
                DiscoveryAgentImpl discoveryAgent = (DiscoveryAgentImpl) InternalCommunicationFactory.getSingleton().getDiscoveryAgentSingleton();
                discoveryAgent.reset();
            }
        }

    }

    
}
