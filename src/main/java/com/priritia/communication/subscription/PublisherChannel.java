/*
 * Declares the publisher side of a subscription channel. It covers publishing to all current
 * subscribers or to named ones, and sending synchronous, asynchronous and response system messages
 * toward a participant. It also keeps the subscriber list and listeners, and exposes the backlog
 * manager and the publisher's name.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.MessageBacklogManager;

import java.util.List;

public interface PublisherChannel {

	public void publish(Message message, ParticipantId subscriberIdToAddAsDestination);

	public void publish(Message message, List subscribersList);

	public void publish(Message messageToBePublished);

	public Message sendSyncMessage(Message message, ParticipantId publisherId) throws Exception;

	public void sendASyncMessage(Message message, ParticipantId publisherId) throws Exception;

	public void sendResponseMessage(Message message, Message systemMessage);

	public List getSubscribers();

	public void addPublisherListener(PublisherListener listener);

	public void removePublisherListener(PublisherListener listener); 
	
	public void addSubscriber(ParticipantId subscriberParticipantId);

	public void removeSubscriber(ParticipantId subscriberParticipantId);
	
	public void close();

	public String getPublisherId();

	public MessageBacklogManager getMessagebacklogManager();
}
