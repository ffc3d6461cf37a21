/*
 * Subscriber side of a publish/subscribe link: it sends start and stop requests to one publisher,
 * blocks the starting thread until a reply from that publisher arrives, and passes channel
 * messages on to registered SubscriberListeners. The constructor registers it with the channel
 * manager for messages to its participant and for channel events, and startSubscription also
 * registers it for the publisher's presence. startSubscription must come first, because
 * channelCreated keeps a channel only when its source equals the stored publisher id, and the
 * channel send methods do nothing until that channel exists. A Hashtable of ThreadResult monitors
 * links the waiting caller with receiveMessage, which stores the reply.
 */
package com.priritia.communication.subscription;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.Channel;
import com.priritia.communication.channel.ChannelImpl;
import com.priritia.communication.channel.ChannelListener;
import com.priritia.communication.channel.ParticipantManager;
import com.priritia.communication.presence.PresenceListener;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.SystemSynchronizingAgent;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;


public class SubscriberChannelImpl implements MessageListener , ChannelListener ,
         PresenceListener , SubscriberChannel {
	
	private static Logger log = LoggerFactory.getLogger(SubscriberChannelImpl.class);
	
	private static final boolean DEBUG = log.isDebugEnabled();
	
	/**
	 * Plain ArrayList with no locking; it is iterated on every delivery, exception and offline
	 * event.
	 */
	private List subscriberListenerList = new ArrayList();
	
	private LocalParticipant subscriber = null;
	
	private Channel localChannel = null;
	
	/**
	 * Set by startSubscription; channelCreated and receiveMessage compare channel and message
	 * sources against it.
	 */
	private ParticipantId publisherId = null;
	
	/**
	 * Built lazily by the first sync or async channel send and dropped by stopSubscription.
	 */
	private ChannelSynchManager channelSynchManager = null;
	
	private static final int SYNCHMANAGER_NUMTHREADS = 8;
	
	/**
	 * Maps a publisher id to the ThreadResult that a startSubscription caller waits on; initial
	 * capacity 8.
	 */
	private final Hashtable waitingThreads;
	
	public SubscriberChannelImpl( LocalParticipant subscriber ) {
		this.subscriber = subscriber;
		
		CommunicationFactory.getSingleton().getChannelManagerSingleton()
			.addMessageListener( subscriber.getParticipantId(), this );
		
		CommunicationFactory.getSingleton().getChannelManagerSingleton()
			.addChannelListener( this );
			
		this.waitingThreads = new Hashtable( SYNCHMANAGER_NUMTHREADS );
		
	}
	
	public void addSubscriberListener( SubscriberListener listener ) {
		this.subscriberListenerList.add( listener );
	}
	
	public void removeSubscriberListener( SubscriberListener listener ) {
		this.subscriberListenerList.remove( listener );
	}
	
	public void startSubscription( ParticipantId publisherid, 
			Message message ) 
			throws Exception {
		// Must be stored before the request goes out so that channelCreated can recognise the
		// publisher's channel and receiveMessage can accept its reply.
		this.publisherId = publisherid;
		if ( message == null ) {
			message = 
				CommunicationFactory.getSingleton().createMessage();
		}
		
		// Request type 1 lets SubscriptionManager.notifyListener on the publisher side call
		// subscriberAdded.
		message.addAttribute ( SubscriptionConstants.SUBSCRIPTION_SYSTEM_MESSAGE_REQUEST_TYPE,
				SubscriptionConstants.TYPE_REQUEST_SUBSCRIPTION_START );
		
		message.addAttribute ( SubscriptionConstants.ATTRIBUTE_SUBSCRIBER_ID,
				subscriber.getParticipantId() );
		
		message.addAttribute ( SubscriptionConstants.ATTRIBUTE_PUBLISHER_ID,
				publisherid.getName() );
		
		message.setDestination( publisherid );
		message.setSource( subscriber.getParticipantId() );
		
		// The slot is created before sending, so a reply that arrives before getResponseMessage
		// starts waiting is still recorded.
		this.waitingThreads.put( publisherid, new ThreadResult() );
		this.sendMessage( message, publisherid );
		
		
		CommunicationFactory.getSingleton().getPresenceManagerSingleton()
			.addPresenceListener( this, publisherid );
		
		// Waits up to 30000 ms; null means no reply came in time or the wait was interrupted.
		Message responseM = this.getResponseMessage( 
				this.publisherId,
				SubscriptionConstants.ATTRIBUTE_WAIT_RESPONSE_TIMEOUT );
		
		if( responseM == null ) {
			throw new Exception( "Did not receive the data back!" );
		}
		
	}
	
	public void stopSubscription( ParticipantId publisherid, 
			Message message ) throws Exception {
		if ( message == null ) {
			message = 
				CommunicationFactory.getSingleton().createMessage();
		}
		
		message.addAttribute ( SubscriptionConstants.SUBSCRIPTION_SYSTEM_MESSAGE_REQUEST_TYPE,
				SubscriptionConstants.TYPE_REQUEST_SUBSCRIPTION_STOP );
		
		message.addAttribute ( SubscriptionConstants.ATTRIBUTE_SUBSCRIBER_ID,
				subscriber.getParticipantId() );
		
		message.addAttribute ( SubscriptionConstants.ATTRIBUTE_PUBLISHER_ID,
				publisherid.getName() );
		
		message.setDestination( publisherid );
		message.setSource( subscriber.getParticipantId() );
		// Goes over the local channel, so if no channel was adopted sendASyncMessage only logs and
		// the stop request is never sent.
		this.sendASyncMessage( message, publisherid );
		
		// The channel is reset and closed but the field keeps the reference; clearing the sync
		// manager makes the next channel send build and register a new one.
		if ( this.localChannel != null ) {
			((ChannelImpl)this.localChannel).reset();
			this.localChannel.closeChannel();
		}
		this.channelSynchManager = null;
	}
	
	private void sendMessage( Message message, ParticipantId publisherid ) 
		throws Exception {
		
		RoutingAgentId rid = null;
		
		ParticipantManager pm = 
			CommunicationFactory.getSingleton().getParticipantManagerSingleton();
		
		
		rid = pm.getRoutingAgentId( publisherid );
		// Attempt i waits ATTRIBUTE_PREDEFINED_TIMEOUT * i, so 30000, 60000 and 90000 ms; the
		// first success ends the loop.
		int retryNum = 3;
		for ( int i = 1 ; i <= retryNum ; i++ ) {
			try {
				if(DEBUG) log.debug("send security message: " + message);
				// The message is marked as a system request again before every attempt.
				SystemMessageManager.setSystemRequestMessage( message );
				SystemSynchronizingAgent.getSingleton().sendSynchronous(
						SystemMessageManager.TYPE_SYSTEM_MESSAGE_SUBSCRIPTION, rid, message, true, SubscriptionConstants.ATTRIBUTE_PREDEFINED_TIMEOUT * i );
				break;
				
			} catch ( Exception e ) {
				// The first two failures are logged at info and retried; the third is logged and
				// rethrown.
				if(i < retryNum) {
					log.info("\ntry to sendMessage again.");
				} else {
					log.error(e);
					throw e;
				}	
			}
		} 
	}
	
	/**
	 * A single synchronous attempt with a 30000 ms timeout, tagged as a publisher control message
	 * (type 4); its reply is returned and failures are rethrown after logging.
	 */
	public Message sendSysSyncMessage(Message message, ParticipantId publisherid) 
		throws Exception {
		
		ParticipantManager pm = 
			CommunicationFactory.getSingleton().getParticipantManagerSingleton();
		
		RoutingAgentId rid = pm.getRoutingAgentId( publisherid );
		
		Message responseMessage = null;
		
		SystemMessageManager.setSystemRequestMessage( message );
		
		message.addAttribute( SubscriptionConstants.SUBSCRIPTION_SYSTEM_MESSAGE_REQUEST_TYPE,
				SubscriptionConstants.TYPE_REQUEST_PUBLISHER_CONTROL_MSG );
		
		// Stores the ParticipantId object, whereas the start and stop requests store
		// publisherid.getName().
		message.addAttribute( SubscriptionConstants.ATTRIBUTE_PUBLISHER_ID,
				publisherid );
		
		try {
			responseMessage = 
				SystemSynchronizingAgent.getSingleton().sendSynchronous( 
						SystemMessageManager.TYPE_SYSTEM_MESSAGE_SUBSCRIPTION, 
						rid, message, true, SubscriptionConstants.ATTRIBUTE_PREDEFINED_TIMEOUT );
			
		} catch ( Exception e ) {
			log.error( e );
			throw e;
		}
		return responseMessage;
	}
	
	public Message sendSyncMessage( Message requestMessage, ParticipantId sourceId ) 
		throws Exception {
		// Without an adopted channel the caller gets a new empty message instead of an exception.
		if( localChannel == null ) {
			log.info ( "Channel did not create, so he can not send a message.");
			return CommunicationFactory.getSingleton().createMessage();
		}
		
		// Only the sourceId from the first call is registered; later calls with another id reuse
		// the same manager without registering it again.
		if ( this.channelSynchManager == null ) {
			this.channelSynchManager = new ChannelSynchManager( this.localChannel);
			CommunicationFactory.getSingleton().getChannelManagerSingleton()
				.addMessageListener( sourceId, this.channelSynchManager );
		}
		requestMessage.setSource( subscriber.getParticipantId() );
		requestMessage.setPriority( Message.PRIORITY_HIGH );
		CommunicationUtility.setSubscriberControlMsgFlag( requestMessage );
		return this.channelSynchManager.sendSyncMessage( requestMessage, 
				sourceId, SubscriptionConstants.ATTRIBUTE_PREDEFINED_TIMEOUT  );
	}
	
	public void sendASyncMessage( Message requestMessage, ParticipantId sourceId ) 
		throws Exception {
		if( localChannel == null ) {
			log.info ( "Channel did not create, so he can not send a message.");
			return;
		}
		
		if ( this.channelSynchManager == null ) {
			this.channelSynchManager = new ChannelSynchManager( this.localChannel);
			CommunicationFactory.getSingleton().getChannelManagerSingleton()
				.addMessageListener( sourceId, this.channelSynchManager );
		}
		requestMessage.setPriority( Message.PRIORITY_HIGH );
		CommunicationUtility.setSubscriberControlMsgFlag( requestMessage );
		this.localChannel.sendMessage( requestMessage );
	}
	
	
	/**
	 * Tags resultData as a subscriber control response (type 3), links it to the request, and
	 * sends it to the routing agent the request came from.
	 */
	public void sendResponseMessage( Message requestMessage, Message resultData ) {
		
		resultData.addAttribute ( SubscriptionConstants.SUBSCRIPTION_SYSTEM_MESSAGE_REQUEST_TYPE,
				SubscriptionConstants.TYPE_REQUEST_SUBSCRIBER_CONTROL_MSG );
		
		SystemSynchronizingAgent sa = SystemSynchronizingAgent.getSingleton();
		
		sa.createResponseMessage( requestMessage, resultData );
		SystemMessageManager.setSystemResponseMessage( resultData );
		try {
			RoutingAgentId ra = CommunicationUtility.getSourceRoutingAgent( requestMessage );
			
			SystemMessageManager sm = InternalCommunicationFactory.getSingleton().
				getSystemMessageManagerSingleton();
			sm.sendSystemMessage( SystemMessageManager.TYPE_SYSTEM_MESSAGE_SUBSCRIPTION , ra, resultData , true );
			
		} catch  ( Exception e ) {
			log.error( e );
		}
	}
	
	/**
	 * Undoes both constructor registrations, then closes and forgets the adopted channel.
	 */
	public void close() {
		
		CommunicationFactory.getSingleton().getChannelManagerSingleton()
			.removeMessageListener( subscriber.getParticipantId(), this );
		
		CommunicationFactory.getSingleton().getChannelManagerSingleton()
			.removeChannelListener( this );
		
		if ( this.localChannel != null ) {
			this.localChannel.closeChannel();
			this.localChannel = null;
		}
	}
	
	
	public void receiveMessage( Message message , Channel channel )  {
		
		// All checks run only for a non-null channel; with a null channel the message skips them
		// and goes straight to sync handling and the listeners.
		if( channel != null ) {
			boolean objectTrusted = true;
			
			boolean encrypt = channel.isEncrypted();
			if(!encrypt) return;
			
			List channelDes = channel.getDestinations();
			if(!channelDes.contains(subscriber.getParticipantId())) return;
			
			List messageDes = message.getDestinations();
			if(!messageDes.contains(subscriber.getParticipantId())) return;
			
			// refuse the message when none of its destinations belongs to the channel
			boolean flag = true;
			for (int i = 0; i < messageDes.size(); i++) {
				ParticipantId pt = (ParticipantId)(messageDes.get(i));
				if(channelDes.contains(pt)) {
					flag = false;
					break;
				}
			}
			
			// flag stays true only when none of the message's destinations appears in the
			// channel's destinations.
			if(flag) return;

			ParticipantId subid = message.getSource();
			
			ParticipantId trusted = channel.getSource();
			
			// The sender must be both the channel's source and the publisher stored by
			// startSubscription.
			if(!trusted.equals(subid)) {
				return;
			}
			

			if ( !subid.equals( this.publisherId ) ) {
				objectTrusted = false;
			}
			
			if ( !objectTrusted ) {
				log.info( "This message come from an untrusted publisher, so refuse it!" );
				return;
			}
			
			// Hands the message to a caller still waiting in getResponseMessage; a finished wait
			// (done true) is left alone, and delivery goes on to the listeners either way.
			ThreadResult o = (ThreadResult)this.waitingThreads.get( this.publisherId );
			if ( o != null  ) {
				synchronized ( o ) {
					if ( !o.done ) {
						o.message = message ;
						o.notify();
					}
				}
			}
		}
		
		// Replies to sync sends carry this attribute and go only to channelSynchManager, never to
		// the listeners.
		if( message.attributeExists( "CHANNEL_SYNCH_ID" ) ) {
			
			this.channelSynchManager.receiveMessage( message , channel );
			return;
		}
		
		Iterator itListener = this.subscriberListenerList.iterator();
		while ( itListener.hasNext() ) {
			SubscriberListener subscriberListener 
								= (SubscriberListener)itListener.next();
			
			subscriberListener.receiveMessage( message );
			
			// Each listener gets the message first and then, if the publisher marked it as a stop
			// message, subscriptionClosed.
			if ( message.attributeExists ( 
					SubscriptionConstants.ATTRIBUTE_PUBLISHER_STOP_MSG ) ) {
				subscriberListener.subscriptionClosed();
			}
		}
	}
	
	public void handleException( Exception e ) {
		Iterator itListener = this.subscriberListenerList.iterator();
		while ( itListener.hasNext() ) {
			SubscriberListener subscriberListener 
						= (SubscriberListener)itListener.next();
			subscriberListener.handleException( e );
		}
	}
	
	public void online( ParticipantId pubid ) {
		
	}
	
	/**
	 * The publisher going offline closes this endpoint first and then tells every listener that
	 * the subscription ended.
	 */
	public void offline( ParticipantId pubId ) {
		log.info( "publish is offline! ");
		this.close();
		Iterator itListener = this.subscriberListenerList.iterator();
		while ( itListener.hasNext() ) {
			SubscriberListener subscriberListener = 
					(SubscriberListener) itListener.next();
			subscriberListener.subscriptionClosed();
		}
	}
	
	
	/**
	 * Only a channel whose source is the current publisher is adopted; channels created before
	 * startSubscription sets publisherId are ignored.
	 */
	public void channelCreated( Channel channel ) {
		if( this.publisherId != null && this.publisherId.equals( channel.getSource() )) {
			log.info( "channel created: " + channel.getChannelId() );
			log.info( "channel getSource= " + channel.getSource() );
			this.localChannel = channel;
		}
	}
	
	public void channelDestroyed( Channel channel )  {
		log.info( "channel destroyed: " + channel.getChannelId() );
		// The destroyed channel is reset but stays referenced, so the send methods still treat it
		// as present.
		if(this.localChannel != null && this.localChannel.equals( channel )) {
			((ChannelImpl)localChannel).reset();
		}
	}
	
	/**
	 * Blocks on the ThreadResult for objectId until receiveMessage stores a message or wait ms
	 * pass, then removes the slot and returns the message or null.
	 */
	private Message getResponseMessage( ParticipantId objectId , long wait ) {
		ThreadResult waitingResult = (ThreadResult)this.waitingThreads.get( objectId );
		if ( waitingResult == null ) {
			waitingResult = new ThreadResult();
			this.waitingThreads.put( objectId, waitingResult );
		}
		synchronized( waitingResult ) {
			long end = System.currentTimeMillis() + wait;
			// The loop guards against early wakeups by recomputing the time left, e.g. waking
			// 12000 ms into a 30000 ms wait resumes with about 18000 ms.
			while ( waitingResult.message == null && System.currentTimeMillis() < end ) {
				try {
					long remaining = end - System.currentTimeMillis();
					if ( remaining <= 0 ) break;
					waitingResult.wait( remaining );
				} catch ( InterruptedException ie ) {
					// An interrupt ends the wait early and counts as no reply.
					break;
				}
			}
			if ( waitingResult.message != null ) {
				// done tells receiveMessage not to overwrite a reply that has already been taken.
				waitingResult.done = true;
			} else if ( waitingResult.message == null ) {
				waitingResult.done = false;
			}
		}
		
		// Removing the slot means later messages from the publisher no longer go to this waiter.
		this.waitingThreads.remove( objectId );
		return waitingResult.message;
		
	}
	
	/**
	 * Monitor shared by the waiting caller and receiveMessage; both read and write its fields only
	 * while holding its lock.
	 */
	private class ThreadResult {
		private boolean done = false;
		private Message message = null;
	}

}
