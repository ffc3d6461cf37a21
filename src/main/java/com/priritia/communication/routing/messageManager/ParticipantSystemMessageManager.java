/*
 * Forwards system response messages to the synchronizing agent with no channel. Every other
 * message is only logged at debug level and is otherwise ignored. Exceptions raised while handling
 * a message are logged as errors.
 */
package com.priritia.communication.routing.messageManager;

import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.SystemSynchronizingAgent;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

public class ParticipantSystemMessageManager implements MessageListener {

   private static Logger log =
      LoggerFactory.getLogger(ParticipantSystemMessageManager.class);
   private final static boolean DEBUG = log.isDebugEnabled();

   public void receiveMessage(Message message, Channel assocChannel) {
      if(DEBUG)
      {
         log.debug(message);
      }
      if(SystemMessageManager.isSystemResponseMessage(message)) {
         SystemSynchronizingAgent.getSingleton().receiveMessage(message, null);
         return;
      }
   }

    public void handleException(Exception exception) {
        log.error(exception);
    }
}
