/*
 * Receives authorization system messages and passes replies of type 1, with the channel they
 * arrived on, to the shared SystemSynchronizingAgent singleton; every other type is logged as an
 * error.
 */
package com.priritia.communication.server.messageManager;

import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.SystemSynchronizingAgent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthorizationSystemMessageManager implements MessageListener {

	private static final Log log = LogFactory
			.getLog(AuthorizationSystemMessageManager.class);

	public void receiveMessage(Message receivedMsg, Channel assocChannel) {
		int msgType = receivedMsg
				.getIntegerAttribute("authrizationSystemMessageType");
		switch (msgType) {
		case 1:
			// A type-1 message that is not a system response reaches the break and is dropped
			// without any log entry.
			if (SystemMessageManager.isSystemResponseMessage(receivedMsg)) {
				SystemSynchronizingAgent handler = SystemSynchronizingAgent
						.getSingleton();
				handler.receiveMessage(receivedMsg, assocChannel);
			}
			break;
		default:
			log.error("unhandled message:" + receivedMsg.toString());
		}
	}

	public void handleException(Exception exception) {
		log.error(exception);
	}

}
