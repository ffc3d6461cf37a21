/*
 * Implements the publisher end of a subscription as one encrypted, reliable Channel whose
 * destinations are the subscribers. A SubscriptionManager list is kept in step with those
 * destinations and also serves as the lock for adding and removing. The instance registers itself
 * for messages addressed to the publisher and for each subscriber's presence, so an offline event
 * and an accepted unsubscribe request both end in removeSubscriber. Messages that pass
 * receiveMessage's checks go to every PublisherListener, and system requests and responses go to
 * the target participant's routing agent.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.channel.ChannelImpl;
import com.priritia.communication.channel.ChannelProcessorDescriptor;
import com.priritia.communication.channel.MessageBacklogManager;
import com.priritia.communication.channel.ParticipantManager;
import com.priritia.communication.presence.PresenceListener;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.SystemSynchronizingAgent;
import com.priritia.util.exception.NoReliabilityChannelProcesserException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PublisherChannelImpl implements MessageListener,PresenceListener,PublisherChannel {
	private static Logger log =  LoggerFactory.getLogger(PublisherChannelImpl.class); 

	private SubscriptionManager subManager ;
    private Channel channel;
	private ChannelProcessorDescriptor desc;
	private LocalParticipant publisher;
	private List publisherListenerList = new ArrayList();

	public PublisherChannelImpl(LocalParticipant publisher){
		this(publisher,null);

	}

	public PublisherChannelImpl(LocalParticipant publisher, ChannelProcessorDescriptor channelProperties) {

		this.publisher = publisher;
		if (channelProperties != null){
			this.desc = channelProperties;
		}else{
			this.desc = ChannelProcessorDescriptor.getDefaultDescriptor();
	    }

		// Encryption and reliability are forced on in whichever descriptor is used, including a
		// caller's. receiveMessage ignores unencrypted channels, and getMessagebacklogManager
		// expects a backlog manager.
		desc.setEnableEncryption(true);
		desc.setEnableReliability(true) ;

    	// The channel starts with no destinations; addSubscriber and the targeted publish methods
    	// add them later.
    	channel =CommunicationFactory.getSingleton().createChannel(
    					publisher,
    					new ArrayList(), //subscribers list
    					desc);

        subManager= new SubscriptionManager(this);

        CommunicationFactory.getSingleton().getChannelManagerSingleton().addMessageListener(publisher.getParticipantId(), this) ;


	}

	/**
	 * Called by offline and by unsubscribe requests. Holding the list's lock keeps the
	 * destinations, the subscription list and presence registration changing together with
	 * addSubscriber.
	 */
	public void removeSubscriber(ParticipantId participantId) {

		synchronized(subManager.getSubscribers()){

			channel.removeDestination(participantId);
			subManager.removeSubscriber(participantId);
		    CommunicationFactory.getSingleton().getPresenceManagerSingleton().removePresenceListener(this, participantId);
		    
            // When the last subscriber leaves, for example one subscriber going offline, the size
            // becomes 0 and the channel is reset. The cast requires the channel to be a
            // ChannelImpl.
            if (subManager.getSubscribers().size() == 0) {
			    ((ChannelImpl) channel).reset();
			    log.info( "no subscriber and do reset in channel");
            }
		}

	}

	public void addSubscriber(ParticipantId participantId) {

		synchronized(subManager.getSubscribers()){
		  // An id already in the list is skipped, so adding the same subscriber twice leaves one
		  // destination and one presence listener.
		  if (!subManager.getSubscribers().contains(participantId)) {
	        channel.addDestination(participantId);
	        subManager.addSubscriber(participantId);
		    //add Presence Listener
		    CommunicationFactory.getSingleton().getPresenceManagerSingleton().addPresenceListener(this, participantId);
	      }
		}	
	}

   
	public List getSubscribers() {
		return subManager.getSubscribers();
	}

	public List getChannelDestinations() {
		return channel.getDestinations();
	}

	/**
	 * The id becomes a channel destination but is not put in the subscription list. Nothing here
	 * removes it, so later broadcasts reach it too.
	 */
	public void publish(Message message, ParticipantId subscriberId) {
		channel.addDestination(subscriberId);
		channel.sendMessage(message);

	}

	/**
	 * Each listed id becomes a destination before a single send. An empty list sends only to the
	 * existing destinations.
	 */
	public void publish(Message message, List subscribersParticipantIdList) {

		for (Iterator iterator = subscribersParticipantIdList.iterator(); iterator
				.hasNext();) {
			ParticipantId subscriberId = (ParticipantId) iterator.next();
			channel.addDestination(subscriberId);
		}
		;
		channel.sendMessage(message);

	}


	public void publish(Message message) {

		// Sends only when there is at least one subscriber and one destination; otherwise the
		// message is dropped without error, as happens for every publish before the first
		// subscriber joins.
		if ((subManager.getSubscribers().size() > 0 ) && (channel.getDestinations().size() > 0)){
		   channel.sendMessage(message);
		}

	}

	/**
	 * Finds the participant's routing agent and marks the message as a system request with request
	 * type 3 and SubscriberID set to that participant. It then returns the reply from
	 * sendSynchronous. A failed send is logged and rethrown.
	 */
	public Message sendSyncMessage(Message message, ParticipantId participantId) throws Exception {
		ParticipantManager pm = CommunicationFactory.getSingleton().getParticipantManagerSingleton();

		RoutingAgentId rid = pm.getRoutingAgentId(participantId);

		SystemMessageManager.setSystemRequestMessage(message);
        message.addAttribute("subscriptionSystemMessageRequestType",
			    Integer.valueOf(3));
		message.addAttribute("SubscriberID", participantId);

		Message msg = null;
		try{
			msg = SystemSynchronizingAgent.getSingleton().sendSynchronous(SystemMessageManager.TYPE_SYSTEM_MESSAGE_SUBSCRIPTION,
	                           rid, message,
	                        		true,
	                              30000);
		}catch(Exception ex){
			log.error(ex);
			throw ex;
		}

		return msg;

	}

	/**
	 * Sets the same attributes as sendSyncMessage but does not wait for a reply. A send failure is
	 * only logged, though a failing routing agent lookup still propagates.
	 */
	public void sendASyncMessage(Message message, ParticipantId participantId) throws Exception {
		ParticipantManager pm = CommunicationFactory.getSingleton().getParticipantManagerSingleton();

		RoutingAgentId rid = pm.getRoutingAgentId(participantId);

		SystemMessageManager.setSystemRequestMessage(message);
        message.addAttribute("subscriptionSystemMessageRequestType",
			    Integer.valueOf(3));
		message.addAttribute("SubscriberID", participantId);

		try{
			SystemMessageManager systemMessageManager = InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
			systemMessageManager.sendSystemMessage(SystemMessageManager.TYPE_SYSTEM_MESSAGE_SUBSCRIPTION,
	                           rid, message,
	                        		true);
		}catch(Exception ex){
			log.error(ex);
		}

	}
	
	/**
	 * When the request carries CHANNEL_SYNCH_ID, copies it into the response along with the
	 * request's source as SubscriberID. The response then gets request type 4 and is linked to the
	 * request. It is marked as a system response and sent to the routing agent of the request's
	 * source, with failures only logged.
	 */
	public void sendResponseMessage(Message message, Message systemMessage) {
	          
	    if (message.attributeExists(
	        "CHANNEL_SYNCH_ID")) {
	      int synchId = message
	        .getIntegerAttribute(
	          "CHANNEL_SYNCH_ID");
	      systemMessage.addAttribute(
	    		  "CHANNEL_SYNCH_ID",
	          synchId);
	      
	      systemMessage.addAttribute("SubscriberID",message.getSource());
	      
	    }
	    
	    systemMessage.addAttribute("subscriptionSystemMessageRequestType",
			    Integer.valueOf(4));

	    SystemSynchronizingAgent systemSynchronizingAgent = SystemSynchronizingAgent.getSingleton();
	    systemSynchronizingAgent.createResponseMessage(message, systemMessage);
	    
	    SystemMessageManager.setSystemResponseMessage(systemMessage);

	    try
	    {
	      RoutingAgentId sourceRoutingAgentId = CommunicationUtility.getSourceRoutingAgent(message);
	      SystemMessageManager systemMessageManager = InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
	      systemMessageManager.sendSystemMessage(
	    		  SystemMessageManager.TYPE_SYSTEM_MESSAGE_SUBSCRIPTION,
	          sourceRoutingAgentId,                  
	          systemMessage, 
	          true);
	    }
	    catch (Exception ex)
	    {
	      log.error(ex);
	    }
	}	
	
	
	/**
	 * Listeners go both into this list, which receiveMessage notifies, and into the subscription
	 * manager; removal mirrors this.
	 */
	public void addPublisherListener(PublisherListener listener) {
		publisherListenerList.add(listener);
		subManager.addPublisherListener(listener);
	}

	public void removePublisherListener(PublisherListener listener) {
		publisherListenerList.remove(listener);
		subManager.removePublisherListener(listener);
	}

	/**
	 * Unregisters the subscription manager by channel id before closing the channel. With no
	 * channel, nothing happens.
	 */
	public void close() {
		  if (channel != null) {
		    subManager.unregisterSubscriptionManager(channel.getChannelId());
		    channel.closeChannel();
		  }
	}

	public String getPublisherId() {
		return publisher.getParticipantId().getName();
	}

	public MessageBacklogManager getMessagebacklogManager() {
		MessageBacklogManager messageBacklogManager = channel.getMessageBacklogManager();
		//reliability is enabled on the channel, so a backlog manager is expected
		if (messageBacklogManager == null) {
			throw new NoReliabilityChannelProcesserException();
		}

		return messageBacklogManager;
	}

	// =============== PresenceListener ================================
	public void online(ParticipantId participantId) {
		//do nothing
	}

	public void offline(ParticipantId participantId) {
		removeSubscriber(participantId);
	}

	public void handleException(Exception exception) {
	}

	 public void receiveMessage(Message message, Channel assocChannel)
	  {

	    // A message is processed only if its channel is encrypted, the sender is one of the
	    // destinations, and it is addressed to the channel's source. That source must also be this
	    // publisher, and the channel this instance's own. Anything else returns silently.
	    if (!assocChannel.isEncrypted()) {
	      return;
	    }

	    List destIds = message.getDestinations();

	    if (!assocChannel.getDestinations().contains(message.getSource())) {
	      return;
	    }

	    if (!destIds.contains(assocChannel.getSource()))
	    {
	      return;
	    }

	    if (!assocChannel.getSource().equals(publisher.getParticipantId()))
	    {
	      return;
	    }

	    if (!(assocChannel.equals(channel)))
	    {
	      return;
	    }
	    
	    int msgType = message.getIntegerAttribute("subscriptionSystemMessageRequestType");
	    
	    // type 2: unsubscribe request
	    if (msgType == 2){
	    	ParticipantId sub = (ParticipantId)message.getAttribute("SubscriberID");
	    	// a subscriber may only unsubscribe itself
	    	if (sub == null || !sub.equals(message.getSource())) {
	    		return;
	    	}
	    	log.info( "unSubscribe by "+sub.getName());
	    	removeSubscriber(sub);
	    	
	    }

	    // For an accepted type 2 request, each listener gets subscriberRemoved after the removal.
	    // Every message that got this far also goes to receiveSubscriberMessage.
	    for (Iterator iterator = publisherListenerList.iterator(); iterator
				.hasNext();) {
			PublisherListener listener = (PublisherListener) iterator.next();
			
			if (msgType == 2){
			    ParticipantId sub = (ParticipantId)message.getAttribute("SubscriberID");
		    	listener.subscriberRemoved(sub, message);
			}
			listener.receiveSubscriberMessage(message);
		}	
	    

	  }	
	 
}
