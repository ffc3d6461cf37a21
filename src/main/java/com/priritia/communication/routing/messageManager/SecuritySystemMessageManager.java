/*
 * Serves security system messages: handing over shared secret keys and looking up public keys.
 * Responses go to the synchronizing agent. A request is dispatched on its
 * SECURITY_SYSTEM_MESSAGE_REQUEST_TYPE attribute to receiveSecurityKey (1) or getPublicKey (2).
 * Both build a response from the request, address it to the requester and make it appear to come
 * from the request's first destination. Both mark it as a system response and send it as a
 * security system message to the requester's routing agent, with OK or ERROR. One SecurityAgent,
 * created when the class loads, is shared by every instance.
 */
package com.priritia.communication.routing.messageManager;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.security.SecurityAgent;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.SystemSynchronizingAgent;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import java.security.PublicKey;

public class SecuritySystemMessageManager
    implements MessageListener
{

    private static final Log log = LogFactory.getLog(com.priritia.communication.routing.messageManager.SecuritySystemMessageManager.class);
    /**
     * Set once in the static block when the class loads, so changing the log level later does not
     * switch these debug messages on or off.
     */
    private static final boolean DEBUG;
    private static SecurityAgent securityAgent = CommunicationFactory.getSingleton().createSecurityAgent();
    private SystemSynchronizingAgent systemSynchronizingAgent;

    public SecuritySystemMessageManager()
    {
        systemSynchronizingAgent = SystemSynchronizingAgent.getSingleton();
    }

    public void receiveMessage(Message message, Channel assocChannel)
    {
        if(DEBUG)
            log.debug((new StringBuffer("SecuritySystemMessageManager receive message ")).append(message).append("\nTYPE_REQUEST_PUB_KEY-request:").append(SystemMessageManager.isSystemRequestMessage(message)).append(", response:").append(SystemMessageManager.isSystemResponseMessage(message)).toString());
        // Responses are checked first. A message that is neither a response nor a request falls
        // through both branches and is dropped without a log entry.
        if(SystemMessageManager.isSystemResponseMessage(message))
        {
            systemSynchronizingAgent.receiveMessage(message, assocChannel);
        } else
        if(SystemMessageManager.isSystemRequestMessage(message))
        {
            int type = message.getIntegerAttribute("SECURITY_SYSTEM_MESSAGE_REQUEST_TYPE");
            switch(type)
            {
            case 1:
                receiveSecurityKey(message);
                break;

            case 2:
                getPublicKey(message);
                break;

            // An unknown request type is only logged, so the requester gets no reply at all for
            // it.
            default:
                log.error((new StringBuffer("unhandled message:")).append(message).toString());
                break;
            }
        }
    }

    public void handleException(Exception e)
    {
        log.error(e);
    }

    /**
     * Looks up the public key of the participant the request was addressed to. The reply goes out
     * with OK and PUB_KEY when a key is found. It goes out with ERROR and no key when the lookup
     * returns null or throws.
     */
    private void getPublicKey(Message receivedMsg)
    {
        Message response = SystemSynchronizingAgent.getSingleton().createResponseMessage(receivedMsg);
        response.setDestination(receivedMsg.getSource());
        PublicKey pubKey = null;
        ParticipantId participantId = null;
        try
        {
            // The first destination is the participant whose key is wanted. An empty destination
            // list throws here, and the catch turns that into an ERROR reply.
            participantId = (ParticipantId)receivedMsg.getDestinations().get(0);
            // The reply is sent as if from the queried participant, not from this manager.
            response.setSource(participantId);
            pubKey = securityAgent.getPublicKey(participantId);
            response.addAttribute("SECURITY_SYSTEM_MESSAGE_REQUEST_TYPE", 2);
            if(pubKey != null)
            {
                response.addAttribute("PUB_KEY", pubKey);
                response.addAttribute("responseStatus", "OK");
            } else
            {
                response.addAttribute("responseStatus", "ERROR");
            }
        }
        catch(Exception ex)
        {
            log.error(ex);
            response.addAttribute("responseStatus", "ERROR");
        }
        SystemMessageManager.setSystemResponseMessage(response);
        RoutingAgentId agentId = CommunicationUtility.getSourceRoutingAgent(receivedMsg);
        SystemMessageManager systemMessageManager = InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
        systemMessageManager.sendSystemMessage(SystemMessageManager.TYPE_SYSTEM_MESSAGE_SECURITY, agentId, response, true);
        if(DEBUG)
            log.debug((new StringBuffer("Send ")).append(participantId).append("'s public key:").append(pubKey).append(" to ").append(receivedMsg.getSource().getName()).toString());
    }

    /**
     * Passes an encrypted shared key to the SecurityAgent on behalf of the first destination.
     * Along with it go the key's remainder, its signature, the sender's public key and the message
     * source.
     */
    private void receiveSecurityKey(Message receivedMsg)
    {
        Message response = SystemSynchronizingAgent.getSingleton().createResponseMessage(receivedMsg);
        response.setDestination(receivedMsg.getSource());
        try
        {
            Object eSecretKey = receivedMsg.getAttribute("SHARE_KEY");
            Object eSecretKeyRest = receivedMsg.getAttribute("SHARE_KEY_REST");
            Object eSecretKeySignature = receivedMsg.getAttribute("SHARE_KEY_SIGNATURE");
            Object publicKey = receivedMsg.getAttribute("PUB_KEY");
            ParticipantId participantId = (ParticipantId)receivedMsg.getDestinations().get(0);
            response.setSource(participantId);
            // The casts run before the agent is called. An attribute of the wrong type throws
            // ClassCastException and yields an ERROR reply.
            securityAgent.receiveSecretKey(participantId, receivedMsg.getSource(), (byte[])eSecretKey, (byte[])eSecretKeyRest, (byte[])eSecretKeySignature, (PublicKey)publicKey);
            response.addAttribute("responseStatus", "OK");
        }
        catch(Exception ex)
        {
            log.error("receiveSecurityKey failed", ex);
            response.addAttribute("responseStatus", "ERROR");
        }
        SystemMessageManager.setSystemResponseMessage(response);
        // Added outside the try, so OK and ERROR replies both carry request type 1 for the
        // requester to match.
        response.addAttribute("SECURITY_SYSTEM_MESSAGE_REQUEST_TYPE", 1);
        RoutingAgentId agentId = CommunicationUtility.getSourceRoutingAgent(receivedMsg);
        SystemMessageManager systemMessageManager = InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
        systemMessageManager.sendSystemMessage(SystemMessageManager.TYPE_SYSTEM_MESSAGE_SECURITY, agentId, response, true);
        if(DEBUG)
            log.info("Received Security key");
    }

    static 
    {
        DEBUG = log.isDebugEnabled();
    }
}
