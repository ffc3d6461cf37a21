/*
 * Hands every subscription system message, whatever its content or channel, to the routing agent
 * singleton for delivery, and logs any exception passed to the listener.
 */
package com.priritia.communication.server.messageManager;

import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

public class SubscriptionSystemMessageManager implements MessageListener {

	private static Logger log = LoggerFactory.getLogger(SubscriptionSystemMessageManager.class);
	
	public SubscriptionSystemMessageManager(){
	}
	
	/**
	 * No attribute of the message is read, so the routing agent alone decides where it goes.
	 */
	public void receiveMessage(Message message, Channel assocChannel) {
		// just need to send it
		InternalCommunicationFactory
			.getSingleton()
			.getRoutingAgentSingleton()
			.routeMessage(message);
	}

	public void handleException(Exception exception) {
		log.error(exception);
	}

}
