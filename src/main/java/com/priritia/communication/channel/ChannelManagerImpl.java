/*
 * Keeps one process-wide registry of channels keyed by channel ID, and of message listeners keyed
 * by participant ID, and sits between the channels and the routing agent. An outgoing message from
 * a channel is stamped with that channel's ID and handed to the routing agent. An incoming message
 * arrives through receiveMessage, which either passes it to the channel found under its ID or, for
 * an unknown ID carrying a handshake request, builds a new ChannelImpl, registers it under the
 * sender's ID, attaches the destinations' listeners and notifies the channel listeners. The two
 * maps are shared across threads; compound updates lock the map object itself.
 */
package com.priritia.communication.channel;

import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.routing.RoutingAgent;
import com.priritia.communication.util.ChannelSynchronizingAgent;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.uuid.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ChannelManagerImpl implements ChannelManager {    
    
	/**
	 * Pairs a channel with its ID; the constructor draws a fresh UUID, which receiveMessage
	 * overwrites with the sender's ID for channels created from a handshake.
	 */
	private class ChannelInfo{
        public Channel channel;
        public String channelId;
        public int messageCount;

        public ChannelInfo(Channel channel){
            this.channel = channel;
            this.channelId = getNextUniqueChannelId();
            this.messageCount = 0;
        }
    }
    
    
    private static final int DEFAULT_CHANNEL_HASHTABLE_SIZE = 100;
    
    private static final int DEFAULT_PARTICIPANT_HASHTABLE_SIZE = 32;
    
    private static final int DEFAULT_LISTENER_LIST_SIZE = 8;

    /**
     * Attribute name used to identify the Channels. It is used when added to a
     * Message.
     */
    public static final String ATTRIBUTE_CHANNEL_ID = "AttrChannelId";

    /**
     * Maps a ParticipantId to a List of MessageListeners; lists are created on first add and
     * removed when they become empty, and hasMessageListener relies on a present key meaning
     * listeners exist.
     */
    private Map participantListeners = new Hashtable(DEFAULT_PARTICIPANT_HASHTABLE_SIZE);   
    				
    /**
     * Maps a channel ID to its ChannelInfo; single calls rely on Hashtable's own locking, while
     * multi-step updates synchronize on this map.
     */
    private Map channelInfoMap = new Hashtable(DEFAULT_CHANNEL_HASHTABLE_SIZE);      
    
    private List channelListeners = new Vector();
    
    /**
     * Resolved during field initialization, which runs before the constructor body, so it is
     * already set when the constructor registers this manager with it.
     */
    private RoutingAgent routingAgent = 
    	InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();       
    
    private static ChannelManager channelManagerSingleton = null;

    /**
     * The static synchronized method means concurrent first calls still create only one instance.
     */
    public synchronized static ChannelManager getChannelManagerSingleton() {
        if (channelManagerSingleton == null)
            channelManagerSingleton = new ChannelManagerImpl();

        return channelManagerSingleton;
    }
    
    private ChannelManagerImpl() {
        routingAgent.addMessageListener(this);
    }

    /**
     * The ID must be set on the channel before the put, because the map key is read back from
     * channel.getChannelId().
     */
    void registerChannel(Channel channel) {
        synchronized(channelInfoMap){
            ChannelInfo info = new ChannelInfo(channel); 
            channel.setChannelId(info.channelId);
            channelInfoMap.put(channel.getChannelId(), info);
        }
    }

    /**
     * The map entry is removed under the lock, but listeners are notified after it is released, so
     * their callbacks never run while holding the map lock.
     */
    void unregisterChannel(Channel channel) {
        synchronized(channelInfoMap){
            channelInfoMap.remove(channel.getChannelId());
            
        }
        for (Iterator channelListenerIterator = channelListeners.iterator(); channelListenerIterator
                .hasNext();) {
            ChannelListener channelListener = (ChannelListener) channelListenerIterator
                    .next();
            channelListener.channelDestroyed(channel);
        }
    }

    public Channel getChannel(String channelId) {
        ChannelInfo info = (ChannelInfo)channelInfoMap.get(channelId);
        if (info != null)
            return info.channel;

        return null;
    }

    public int getChannelCount() {
        return channelInfoMap.size();
    }

    /**
     * Returns the live key-set view of the Hashtable, so later registrations and removals show
     * through it.
     */
    public Collection getChannelIds() {
       return channelInfoMap.keySet();
    }

    public Set getRegisteredChannels() {
        return channelInfoMap.keySet();
    }

    public void addChannelListener(ChannelListener channelListener) {
        channelListeners.add(channelListener);
    }

    public void removeChannelListener(ChannelListener channelListener) {
        channelListeners.remove(channelListener);
    }

    /**
     * Returns the live Vector itself rather than a copy.
     */
    public List getChannelListeners() {
        return this.channelListeners;
    }

    /**
     * ArrayList.add accepts duplicates, so adding the same listener twice stores it twice and it
     * takes two removals to drop it.
     */
    public void addMessageListener(ParticipantId destinationParticipantId,
            MessageListener messageListener) {
        synchronized(participantListeners){
            List listeners = (List)participantListeners.get(destinationParticipantId);
            if (listeners == null){
                listeners = new ArrayList(DEFAULT_LISTENER_LIST_SIZE);
                participantListeners.put(destinationParticipantId, listeners);
            }
            listeners.add(messageListener);
        }
    }

    /**
     * Removes one occurrence; deleting the key once the list is empty keeps hasMessageListener's
     * presence check accurate.
     */
    public void removeMessageListener(
            ParticipantId destinationParticipantId,
            MessageListener messageListener) {
        synchronized(participantListeners){
            List listeners = (List)participantListeners.get(destinationParticipantId);
            if (listeners == null)
                return;
            listeners.remove(messageListener);
            if (listeners.isEmpty())
                participantListeners.remove(destinationParticipantId);
        }
    }
    
    /**
     * Checks the source first, then each destination in order, and stops at the first hit; e.g.
     * source A unregistered and destinations [B, C] with only C registered returns true at C.
     */
    public boolean hasMessageListener(Message message){
        synchronized(participantListeners){
            Object listeners = participantListeners.get(message.getSource());
            
            if (listeners != null)
                return true;
            
            for (Iterator destIterator =  message.getDestinations().iterator(); destIterator.hasNext();){
                Object key = destIterator.next();
                listeners = participantListeners.get(key);
                if (listeners != null)
                    return true;
            }
            
            return false;
        }
    }

    public List getMessageListeners(ParticipantId destinationParticipantId) {
        return (List)participantListeners.get(destinationParticipantId);
    }

    /**
     * The channel ID attribute is what lets the receiving side's receiveMessage find the matching
     * channel.
     */
    void sendMessage(Message message, Channel channel) {        
        message.addAttribute(ATTRIBUTE_CHANNEL_ID, channel.getChannelId());
        routingAgent.routeMessage(message);
    }

    /**
     * The channel ID is read from the message attribute; the branch taken depends on whether a
     * channel is already registered under it.
     */
    public void receiveMessage(Message message, Channel assocChannel) {
        String channelId      = message.getStringAttribute(ATTRIBUTE_CHANNEL_ID);
        ChannelInfo channelInfo     =  (ChannelInfo)channelInfoMap.get(channelId);
        List destPids         = message.getDestinations();
        ParticipantId sourceId= message.getSource();
        
        
        if (channelInfo != null){
            // A repeated handshake request for a known channel only goes to the synchronizing
            // agent and is not delivered to the channel.
            if (ChannelSynchronizingAgent.isHandshakeRequestMessage(message)) { // CPD Exchange
                ChannelProcessorDescriptor desc = 
                    (ChannelProcessorDescriptor)message.getAttribute(ChannelLayerConstants.CHANNEL_PROCESSOR_DESCRIPTOR);            
                ChannelSynchronizingAgent.getSingleton().handleHandshakeMessage(message);
            }
            else             
                if (ChannelSynchronizingAgent.isNoHandshakeMessage(message)) {   
                    // Only a channel with exactly one destination is reset, since the notification
                    // comes from its sole peer; channels with several destinations are left as
                    // they are, and the message is not delivered either way.
                    if(channelInfo.channel.getDestinations().size()==1){
                        ((ChannelImpl)channelInfo.channel).reset();                        
                        if(DEBUG)
                            log.debug("no handshake in destination, force to close channel");
                    }
                    return; // destination does not know cpd, do not handle it;
                } else {
                    // Messages with an empty destination list are dropped here.
                    if (message.getDestinations().size() > 0)
                        channelInfo.channel.receiveMessage(message);
                }
                
        }else{            
            
            // With no registered channel and no listener for the source or any destination, the
            // message is silently dropped.
            if(!hasMessageListener(message))
                //no listener for this message, just return
               return;
            
            ChannelProcessorDescriptor desc = 
                (ChannelProcessorDescriptor)message.getAttribute(ChannelLayerConstants.CHANNEL_PROCESSOR_DESCRIPTOR);
            
            // A plain message for an unknown channel is answered with a no-handshake notification,
            // but a notification is never answered, so two peers lacking the channel do not bounce
            // notifications back and forth.
            if(!ChannelSynchronizingAgent.isHandshakeRequestMessage(message)){
                //not handshake info, return directly;
                if(!ChannelSynchronizingAgent.isNoHandshakeMessage(message)){
                    if(DEBUG)
                        log.debug("not handshake info, return directly.");
                    ChannelSynchronizingAgent.getSingleton().sendNoHandshakeNotification(message);                
                }
                return;}
            
            // The handshake is handed to the agent before the descriptor check, so a request
            // without a descriptor is still handled but creates no channel.
            ChannelSynchronizingAgent.getSingleton().handleHandshakeMessage(message);
            
            if (desc == null) {
               
                if (DEBUG)
                    log.error("\nCPD is null in handshaking message");                
                return;
            }
            
            if (DEBUG) {
                log.debug("Received ChannelProcessorDescriptor:"+desc.toString());            
            }
        	
            // The new channel is keyed by the sender's channel ID, replacing the UUID from
            // ChannelInfo, so both ends share one ID.
            Channel channel = new ChannelImpl(sourceId, destPids, this, desc);
            synchronized(channelInfoMap){
                channelInfo = new ChannelInfo(channel);
                channel.setChannelId(channelId);
                channelInfo.channelId = channelId;
                channelInfoMap.put(channel.getChannelId(), channelInfo);
            }            
            
            if (DEBUG)
            	log.debug("New channel:\n" + channel);
            
	        // Listeners are copied into the channel at creation; listeners registered for these
	        // participants afterwards are not added by this code.
	        for (Iterator destIterator =  destPids.iterator(); destIterator.hasNext();){
	            Object key = destIterator.next();
	            List listeners = (List)participantListeners.get(key);
	            if ( listeners != null){
		            for (Iterator iterator = listeners.iterator(); iterator.hasNext();) {
		                MessageListener listener = (MessageListener) iterator.next();
		                ((ChannelImpl)channel).addParticipantListeners (listener );
		            }
	            }
	        }
	        // Channel listeners are notified only after the channel is in the map, so getChannel
	        // already finds it from inside channelCreated.
	        for (Iterator channelListenerIterator = channelListeners.iterator(); channelListenerIterator
	                .hasNext();) {
	            ChannelListener channelListener = (ChannelListener) channelListenerIterator
	                    .next();
	            channelListener.channelCreated(channel);            
	        }
	        
	        if (!ChannelSynchronizingAgent.isHandshakeRequestMessage(message)) { // CPD Exchange
                channelInfo.channel.receiveMessage(message);
	        }
        }
    }

    public void handleException(Exception exception) {
        log.error (exception);
    }

    /**
     * Called from ChannelInfo's constructor while registerChannel or receiveMessage may already
     * hold this lock; Java monitors are reentrant, so the nested lock does not block.
     */
    private String getNextUniqueChannelId(){
        synchronized(channelInfoMap){
            return (new UUID()).getUUID();
        }
    }

    /**
     * Message listeners are cleared first, while channel listeners are cleared last, so they stay
     * registered while the channels close.
     */
    public void removeAllChannelsandAllListeners() {
        participantListeners.clear();
        synchronized (channelInfoMap) {
            for(Iterator it = channelInfoMap.values().iterator(); it.hasNext();){
				ChannelInfo channelInfo = (ChannelInfo)it.next();
				// Entries are removed through the iterator itself, the only structural change the
				// fail-fast Hashtable iterator permits mid-iteration.
				it.remove();
				try{
				    channelInfo.channel.closeChannel();
				}catch(Exception e){
				    log.error("",e);
				}
			}
		}
		channelListeners.clear();		
	}
    
    /**
     * This field contains the local logger constant for the class.
     */
    private static Logger log = 
    	LoggerFactory.getLogger(ChannelManagerImpl.class);
    
    /**
     * Contains the simplified debugging flag for this class.
     */
    private static boolean DEBUG = log.isDebugEnabled(); 
    
}
