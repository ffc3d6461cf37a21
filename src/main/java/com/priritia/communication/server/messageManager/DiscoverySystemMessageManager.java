/*
 * Passes every discovery system message unchanged to the routing agent singleton from
 * InternalCommunicationFactory and ignores the channel it came on; exceptions reported to the
 * listener are only logged.
 */
package com.priritia.communication.server.messageManager;

import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

public class DiscoverySystemMessageManager implements MessageListener {
	private static Logger log = LoggerFactory.getLogger(DiscoverySystemMessageManager.class);
	public DiscoverySystemMessageManager() {
	}
	
	public void receiveMessage(Message message, Channel assocChannel) {
		// No type attribute is read, so every message is routed.
		InternalCommunicationFactory.getSingleton()
			.getRoutingAgentSingleton()
			.routeMessage(message);
	}

	public void handleException(Exception exception) {
		log.error(exception);
	}

}
