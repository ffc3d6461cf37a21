/*
 * Publisher-side dispatcher: each instance wraps one PublisherChannel and registers itself in a
 * static map under that channel's publisher id when constructed. Incoming subscription system
 * messages passed to processMessage are routed by their request-type attribute to every registered
 * PublisherListener. The subscriber id list and the listener list are plain per-instance
 * ArrayLists without locking.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;


public class SubscriptionManager {
	
	private static Logger log = LoggerFactory.getLogger( SubscriptionManager.class );
	private static final boolean DEBUG = log.isDebugEnabled();
	
	/**
	 * Shared by all instances; every access synchronizes on the map itself.
	 */
	private static final Map subscriptionManagers = new HashMap(5);
	
	
	private List subscribers = new ArrayList();
	
	private List listeners = new ArrayList();
	
	private  PublisherChannel publisherChannel = null;
	
	protected SubscriptionManager( PublisherChannel channel ) {
		
		this.publisherChannel = channel;
		// Registering in the constructor makes the instance available through
		// getSubscriptionManager right away; a later manager with the same publisher id replaces
		// this one.
		this.registerSubscriptionManager ( 
				this.publisherChannel.getPublisherId() );
	}
	
	void registerSubscriptionManager ( String publisherId ) {
		synchronized ( SubscriptionManager.subscriptionManagers ) {
			SubscriptionManager.subscriptionManagers.put( 
					publisherId , this );
		}
	}
	
	void unregisterSubscriptionManager ( String publisherId ) {
		synchronized ( SubscriptionManager.subscriptionManagers ) {
			SubscriptionManager.subscriptionManagers.remove( 
					publisherId );
		}
	}
	
	/**
	 * Returns the manager for publisherId; for a null or unknown id it returns any registered
	 * manager, whichever the HashMap yields first, and null only when none is registered.
	 */
	public static SubscriptionManager getSubscriptionManager( String publisherId ) {
		SubscriptionManager subManager = null;
		synchronized ( SubscriptionManager.subscriptionManagers ) {
			if ( null != publisherId && SubscriptionManager.subscriptionManagers.containsKey( publisherId ) ) {
				subManager = (SubscriptionManager) 
								SubscriptionManager.subscriptionManagers.get( publisherId );
			} else if ( SubscriptionManager.subscriptionManagers.size() > 0 ) {
				
				subManager = (SubscriptionManager) 
							SubscriptionManager.subscriptionManagers.values().iterator().next();
			}
		}
		return subManager;
	}
	
	void removeSubscriber( ParticipantId objectId ) {
		this.subscribers.remove ( objectId );
	}
	
	
	void addSubscriber( ParticipantId objectId ) {
		this.subscribers.add ( objectId );
	}
	
	/**
	 * Returns the internal list itself, so callers see and can change the live set of subscribers.
	 */
	public List getSubscribers() {
		return this.subscribers;
	}
	
	
	public void processMessage ( Message message ) {
		if(DEBUG) log.debug(message);
		
		notifyListener(message);
	}
	
	public void addPublisherListener( PublisherListener listener ) {
		this.listeners.add ( listener );
	}
	
	public void removePublisherListener( PublisherListener listener ) {
		this.listeners.remove ( listener );
	}
	
	/**
	 * Exceptions are only logged; listeners are not told.
	 */
	public void handleException( Exception exception ) {
		log.error(exception);
	}
	


	public PublisherChannel getPublisherChannel() {
		return this.publisherChannel;
	}
	

	/**
	 * For each listener, type 1 calls subscriberAdded and type 2 calls subscriberRemoved with the
	 * subscriber id, type 4 calls receiveSubscriberMessage, and any other type logs an error, once
	 * per listener.
	 */
	private void notifyListener( Message message ) {
		ParticipantId sub = (ParticipantId) message.getAttribute(
				SubscriptionConstants.ATTRIBUTE_SUBSCRIBER_ID );
		
		int msgType = message.getIntegerAttribute( SubscriptionConstants.
				SUBSCRIPTION_SYSTEM_MESSAGE_REQUEST_TYPE ) ;
		
		Iterator itIter = this.listeners.iterator();
		while ( itIter.hasNext() ) {
			PublisherListener publisherListener = (PublisherListener)
				itIter.next();
			if(msgType == SubscriptionConstants.TYPE_REQUEST_SUBSCRIPTION_START) {
				publisherListener.subscriberAdded( sub, message );
			} else if(msgType == SubscriptionConstants.TYPE_REQUEST_SUBSCRIPTION_STOP) {
				publisherListener.subscriberRemoved( sub, message );
			} else if(msgType == SubscriptionConstants.TYPE_REQUEST_PUBLISHER_CONTROL_MSG) {
				publisherListener.receiveSubscriberMessage(message);
			} else {
				log.error("wrong message: " + message);
			}
		}
	}
}
