/*
 * Declares the subscriber side of a subscription channel. It covers registering listeners and
 * starting or stopping a subscription with a participant by sending a message. It also covers
 * synchronous, system synchronous and asynchronous sends to a publisher, answering a received
 * message, and closing.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;

public interface SubscriberChannel {

	public void addSubscriberListener(SubscriberListener listener);

	public void removeSubscriberListener(SubscriberListener listener);

	public void startSubscription(ParticipantId participantId,
			Message subscriptionMessage) throws Exception;

	public void stopSubscription(ParticipantId participantId,
			Message unsubscriptionMessage) throws Exception;

	public Message sendSyncMessage(Message message, ParticipantId publisherId)
			throws Exception;

	public Message sendSysSyncMessage(Message message, ParticipantId publisherId)
			throws Exception;

	public void sendASyncMessage(Message message, ParticipantId publisherId)
			throws Exception;

	public void sendResponseMessage(Message message, Message systemMessage);
	
	public void close();
	
}
