/*
 * Handles subscription system messages between publishers and subscribers. The
 * subscriptionSystemMessageRequestType attribute selects the kind: 1 start, 2 stop, 3 publisher
 * control, 4 subscriber control. For each kind, a request goes to the matching handler and a
 * response goes to the synchronizing agent. Every handler first builds a response marked as a
 * system response with the same type, so replies can be routed back the same way. Start and stop
 * always reply. The control handlers reply only on failure. Publishers are found through
 * SubscriptionManager lookups by name. Subscriber listeners are found through the ChannelManager.
 */
package com.priritia.communication.routing.messageManager;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.channel.ChannelManager;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.subscription.SubscriptionManager;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.SystemSynchronizingAgent;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

import java.util.Iterator;
import java.util.List;

public class SubscriptionSystemMessageManager
    implements MessageListener
{

    private static final Log log = LogFactory.getLog(com.priritia.communication.routing.messageManager.SubscriptionSystemMessageManager.class);
    private static final boolean DEBUG;
    private SystemSynchronizingAgent systemSynchronizingAgent;

    public SubscriptionSystemMessageManager()
    {
        systemSynchronizingAgent = SystemSynchronizingAgent.getSingleton();
    }

    /**
     * In every case a message that is neither a request nor a response is ignored. Any type
     * outside 1 to 4 is only logged as a warning.
     */
    public void receiveMessage(Message receivedMsg, Channel assocChannel)
    {
        int msgType = receivedMsg.getIntegerAttribute("subscriptionSystemMessageRequestType");
        switch(msgType)
        {
        case 1:
            if(SystemMessageManager.isSystemRequestMessage(receivedMsg))
            {
                if(DEBUG)
                    log.debug((new StringBuffer("receive subscription start request: ")).append(receivedMsg).toString());
                handleSubscriptionStartRequestion(receivedMsg);
            } else
            if(SystemMessageManager.isSystemResponseMessage(receivedMsg))
            {
                if(DEBUG)
                    log.debug((new StringBuffer("Sender received subscription responded sys message: ")).append(receivedMsg).toString());
                systemSynchronizingAgent.receiveMessage(receivedMsg, assocChannel);
            }
            break;

        case 2:
            if(SystemMessageManager.isSystemRequestMessage(receivedMsg))
            {
                if(DEBUG)
                    log.debug((new StringBuffer("receive subscription stop request: ")).append(receivedMsg).toString());
                handleSubscriptionStopRequestion(receivedMsg);
            } else
            if(SystemMessageManager.isSystemResponseMessage(receivedMsg))
            {
                if(DEBUG)
                    log.debug((new StringBuffer("Sender received unsubscription responded sys message: ")).append(receivedMsg).toString());
                systemSynchronizingAgent.receiveMessage(receivedMsg, assocChannel);
            }
            break;

        case 3:
            if(SystemMessageManager.isSystemRequestMessage(receivedMsg))
                handlePublisherControlMessage(receivedMsg, assocChannel);
            else
            if(SystemMessageManager.isSystemResponseMessage(receivedMsg))
                systemSynchronizingAgent.receiveMessage(receivedMsg, assocChannel);
            break;

        case 4:
            if(SystemMessageManager.isSystemRequestMessage(receivedMsg))
            {
                handleSubscriberControlMessage(receivedMsg);
            } else
            if(SystemMessageManager.isSystemResponseMessage(receivedMsg))
            {
                // A type 4 response that carries CHANNEL_SYNCH_ID is also handed to the
                // subscriber's listeners as publisher control, before the synchronizing agent
                // completes the waiting call.
                if(receivedMsg.attributeExists("CHANNEL_SYNCH_ID"))
                    handlePublisherControlMessage(receivedMsg, assocChannel);
                systemSynchronizingAgent.receiveMessage(receivedMsg, assocChannel);
            }
            break;

        default:
            log.warn((new StringBuffer("unhandled message:")).append(receivedMsg.toString()).toString());
            break;
        }
    }

    public void handleException(Exception e)
    {
        log.error(e);
    }

    /**
     * Registers a subscriber with a publisher. The subscriber is added to the publisher's channel,
     * then the SubscriptionManager processes the request. A reply is always sent. Failure shows up
     * only as an errorMessage attribute; unlike the other managers, no responseStatus is set.
     */
    public void handleSubscriptionStartRequestion(Message m)
    {
        Message result = systemSynchronizingAgent.createResponseMessage(m);
        result.setDestination(m.getSource());
        SystemMessageManager.setSystemResponseMessage(result);
        result.addAttribute("subscriptionSystemMessageRequestType", 1);
        try
        {
            // SubscriberID holds a ParticipantId object, while PublisherID here holds a plain name
            // string used for the manager lookup.
            ParticipantId subscriberId = (ParticipantId)m.getAttribute("SubscriberID");
            if(DEBUG)
                log.debug((new StringBuffer("Subscribe by ")).append(subscriberId.getName()).toString());
            String publisherId = m.getStringAttribute("PublisherID");
            SubscriptionManager subManager = SubscriptionManager.getSubscriptionManager(publisherId);
            if(subManager != null)
            {
                // The subscriber is added to the channel before processMessage runs, so the
                // processing already sees the new subscriber.
                subManager.getPublisherChannel().addSubscriber(subscriberId);
                subManager.processMessage(m);
            } else
            {
                // An unknown publisher gets an errorMessage but the reply is still sent, so the
                // requester is never left waiting.
                result.addAttribute("errorMessage", "can not find publisherId");
            }
        }
        catch(Exception ex)
        {
            log.error("", ex);
            result.addAttribute("errorMessage", ex.toString());
        }
        // A separate try, so a failed send is only logged. It cannot undo the subscription already
        // made above.
        try
        {
            RoutingAgentId agentId = CommunicationUtility.getSourceRoutingAgent(m);
            SystemMessageManager systemMessageManager = InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
            systemMessageManager.sendSystemMessage(SystemMessageManager.TYPE_SYSTEM_MESSAGE_SUBSCRIPTION, agentId, result, true);
        }
        catch(Exception ex)
        {
            log.error("", ex);
        }
    }

    /**
     * Mirrors the start request. The subscriber is removed from the publisher's channel first,
     * then the request is processed, and a reply is always sent, with errorMessage on failure.
     */
    public void handleSubscriptionStopRequestion(Message m)
    {
        Message result = systemSynchronizingAgent.createResponseMessage(m);
        result.setDestination(m.getSource());
        SystemMessageManager.setSystemResponseMessage(result);
        result.addAttribute("subscriptionSystemMessageRequestType", 2);
        try
        {
            ParticipantId subscriberId = (ParticipantId)m.getAttribute("SubscriberID");
            if(DEBUG)
                log.debug((new StringBuffer("unSubscribe by ")).append(subscriberId.getName()).toString());
            String publisherId = m.getStringAttribute("PublisherID");
            SubscriptionManager subManager = SubscriptionManager.getSubscriptionManager(publisherId);
            if(subManager != null)
            {
                subManager.getPublisherChannel().removeSubscriber(subscriberId);
                subManager.processMessage(m);
            } else
            {
                result.addAttribute("errorMessage", "can not find publisherId");
            }
        }
        catch(Exception ex)
        {
            log.error(ex);
            result.addAttribute("errorMessage", ex.toString());
        }
        try
        {
            RoutingAgentId agentId = CommunicationUtility.getSourceRoutingAgent(m);
            SystemMessageManager systemMessageManager = InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
            systemMessageManager.sendSystemMessage(SystemMessageManager.TYPE_SYSTEM_MESSAGE_SUBSCRIPTION, agentId, result, true);
        }
        catch(Exception ex)
        {
            log.error(ex);
        }
    }

    /**
     * Passes the request itself to every listener registered for the subscriber named in
     * SubscriberID. Nothing is sent back on success. A reply with errorMessage goes out only when
     * no listener list exists or delivery throws.
     */
    public void handlePublisherControlMessage(Message m, Channel assocChannel)
    {
        Message result = systemSynchronizingAgent.createResponseMessage(m);
        result.setDestination(m.getSource());
        SystemMessageManager.setSystemResponseMessage(result);
        result.addAttribute("subscriptionSystemMessageRequestType", 3);
        boolean success = true;
        try
        {
            ParticipantId subscriberId = (ParticipantId)m.getAttribute("SubscriberID");
            ChannelManager channelManager = CommunicationFactory.getSingleton().getChannelManagerSingleton();
            List listeners = channelManager.getMessageListeners(subscriberId);
            if(listeners != null)
            {
                MessageListener l;
                // The update clause calls receiveMessage after each listener is fetched, so
                // listeners are served in list order. An exception from one listener skips all the
                // rest and becomes an error reply.
                for(Iterator iter = listeners.iterator(); iter.hasNext(); l.receiveMessage(m, assocChannel))
                    l = (MessageListener)iter.next();

            } else
            {
                success = false;
                // A null list counts as failure, but an empty list is a success with no
                // deliveries.
                result.addAttribute("errorMessage", "can not find subscriberId");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            success = false;
            log.error(ex);
            result.addAttribute("errorMessage", ex.toString());
        }
        // The reply is sent only on failure, and a failed send is just logged.
        if(!success)
            try
            {
                RoutingAgentId agentId = CommunicationUtility.getSourceRoutingAgent(m);
                SystemMessageManager systemMessageManager = InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
                systemMessageManager.sendSystemMessage(SystemMessageManager.TYPE_SYSTEM_MESSAGE_SUBSCRIPTION, agentId, result, true);
            }
            catch(Exception ex)
            {
                log.error(ex);
            }
    }

    /**
     * Passes a subscriber's control request to the SubscriptionManager of the named publisher.
     * Here PublisherID holds a ParticipantId, and its name is used for the lookup. A reply is sent
     * only when the publisher is unknown or processing throws.
     */
    public void handleSubscriberControlMessage(Message m)
    {
        Message result = systemSynchronizingAgent.createResponseMessage(m);
        result.setDestination(m.getSource());
        SystemMessageManager.setSystemResponseMessage(result);
        result.addAttribute("subscriptionSystemMessageRequestType", 4);
        boolean success = true;
        try
        {
            ParticipantId publisherId = (ParticipantId)m.getAttribute("PublisherID");
            // A missing PublisherID throws here, and the catch turns it into an error reply.
            SubscriptionManager subManager = SubscriptionManager.getSubscriptionManager(publisherId.getName());
            if(subManager != null)
            {
                subManager.processMessage(m);
            } else
            {
                success = false;
                result.addAttribute("errorMessage", "can not find publisherId");
            }
        }
        catch(Exception ex)
        {
            success = false;
            log.error(ex);
            result.addAttribute("errorMessage", ex.toString());
        }
        if(!success)
            try
            {
                RoutingAgentId agentId = CommunicationUtility.getSourceRoutingAgent(m);
                SystemMessageManager systemMessageManager = InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
                systemMessageManager.sendSystemMessage(SystemMessageManager.TYPE_SYSTEM_MESSAGE_SUBSCRIPTION, agentId, result, true);
            }
            catch(Exception ex)
            {
                log.error(ex);
            }
    }

    /**
     * Reads the debug level once, so DEBUG is fixed for the life of the class.
     */
    static 
    {
        DEBUG = log.isDebugEnabled();
    }
}
