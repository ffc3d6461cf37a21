/*
 * Callbacks a publisher channel makes when a subscriber joins or leaves, and when a subscriber
 * sends it a message.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;

public interface PublisherListener {
	 public void subscriberAdded(ParticipantId subscriber,Message message);
	public void subscriberRemoved(ParticipantId subscriber, Message message);
	public void receiveSubscriberMessage(Message message);
}
