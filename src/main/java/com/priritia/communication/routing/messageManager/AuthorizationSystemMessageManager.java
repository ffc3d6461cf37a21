/*
 * Answers authorization system messages and turns them into change notifications. A request of
 * type 1 in "authrizationSystemMessageType" gets a response sent back to its source routing agent.
 * After that, the user authorization agent, the node authorization agent or both are told their
 * data changed. A response of that type is handed to the synchronizing agent instead. Both agents
 * are fetched from the communication factory when the class loads and are shared by every
 * instance.
 */
package com.priritia.communication.routing.messageManager;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.authorization.AbstractAuthorizationAgent;
import com.priritia.communication.authorization.AuthorizationAgent;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.SystemSynchronizingAgent;
import com.priritia.util.logger.Log;
import com.priritia.util.logger.LogFactory;

public class AuthorizationSystemMessageManager implements MessageListener {

   private static final Log log = 
      LogFactory.getLog(AuthorizationSystemMessageManager.class);

   private final static boolean DEBUG = log.isDebugEnabled();

   /**
    * These are read once at class load, so the communication factory singleton must already
    * provide both agents when this class is first used. receiveAuthorization later casts both to
    * AbstractAuthorizationAgent, so they must be of that type.
    */
   private final static AuthorizationAgent userAuthorizationAgent =
      CommunicationFactory.getSingleton().getUserAuthorizationAgentSingleton();
   private final static AuthorizationAgent nodeAuthorizationAgent =
      CommunicationFactory.getSingleton().getNodeAuthorizationAgentSingleton();

   public void receiveMessage(Message receivedMsg, Channel assocChannel) {
      int msgType = receivedMsg.getIntegerAttribute(
                        "authrizationSystemMessageType");
      // Only type 1 is handled, and any other value leaves the message unprocessed. The request
      // check and the response check are independent, so a message that is both would be answered
      // and then also forwarded.
      switch(msgType) {
          case 1:
              if(SystemMessageManager.isSystemRequestMessage(receivedMsg)) receiveAuthorization(receivedMsg);
              if(SystemMessageManager.isSystemResponseMessage(receivedMsg)) {
                  if (DEBUG) {
                      log.debug("Sender received authorization responded sys message: " + receivedMsg);
                  }
                  SystemSynchronizingAgent.getSingleton().receiveMessage(receivedMsg, null);
                  return;
              }
      }
   }

   private void receiveAuthorization(Message message) {
       String xmlAuthorization = message.
              getStringAttribute("authorizationMessage");
       // The reply carries the same type code and is marked as a system response. A peer running
       // this listener therefore forwards it to the synchronizing agent rather than answering it
       // again.
       Message result = SystemSynchronizingAgent.getSingleton().createResponseMessage(message);
       result.addAttribute("authrizationSystemMessageType", 1);
       result.setDestination(message.getSource());
       SystemMessageManager.setSystemResponseMessage(result);

       RoutingAgentId sourceRoutingAgentId = CommunicationUtility.getSourceRoutingAgent(message);
       SystemMessageManager systemMessageManager = InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
       // The reply is sent before any notification, so the requester is answered even if notifying
       // an agent below throws.
       systemMessageManager.sendSystemMessage(SystemMessageManager.TYPE_SYSTEM_MESSAGE_AUTHORIZATION, sourceRoutingAgentId, result, true);

       if (DEBUG) {
            log.debug("Receive Authorization and Response to dest:"+sourceRoutingAgentId+"\n"+xmlAuthorization);
       }

       //notify authorization agent of authorization change
       if(userAuthorizationAgent.getRootDataObject() == null &&
          nodeAuthorizationAgent.getRootDataObject() == null) {
           //no authorization data loaded yet, so there is nothing to notify
           return;
       }
       // Type 1 selects the user agent and 2 the node agent. Any other value logs an error and
       // notifies both agents.
       int authorizationType = message.
               getIntegerAttribute("authorizationType");
       if(authorizationType == 1) {
           ((AbstractAuthorizationAgent)userAuthorizationAgent).notifyAuthorizationChanged();
       }
       else if(authorizationType == 2) {
           ((AbstractAuthorizationAgent)nodeAuthorizationAgent).notifyAuthorizationChanged();
       }
       else {
           log.error("all the notification message should be specify the type.");
           ((AbstractAuthorizationAgent)userAuthorizationAgent).notifyAuthorizationChanged();
           ((AbstractAuthorizationAgent)nodeAuthorizationAgent).notifyAuthorizationChanged();
       }
   }

    /**
     * Notification that the MessageListener threw an exception
     * when handling a call to receiveMessage.
     */
    public void handleException(Exception exception) {
        log.error(exception);
    }
}
