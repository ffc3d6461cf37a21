/*
 * Implements a channel from one source participant to a list of destination participants, with
 * four JobSequencer queues for handshakes, sending, receiving and listener delivery. A message to
 * be sent is addressed according to whether this side is the initiator or the passive side. It is
 * then queued and run through the channel processors in list order before the channel manager
 * sends it. A received message runs through the same processors in reverse order and is then
 * handed to the listeners that the channel manager holds for the source and every destination. The
 * sending queue forwards nothing until a handshake has succeeded: a descriptor exchange and, on
 * encrypted channels, a secret key exchange. When encryption and key regeneration are both
 * enabled, adding or removing destinations clears the handshaked flag.
 */
package com.priritia.communication.channel;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.LocalParticipant;
import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.channel.channelProcessor.CompressionChannelProcessor;
import com.priritia.communication.channel.channelProcessor.EncryptionChannelProcessor;
import com.priritia.communication.channel.channelProcessor.FragmentationChannelProcessor;
import com.priritia.communication.channel.channelProcessor.ReliabilityChannelProcessor;
import com.priritia.communication.routing.RoutingAgent;
import com.priritia.communication.security.SecurityAgent;
import com.priritia.communication.util.ChannelSynchronizingAgent;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.util.CollectionUtil;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.StringUtil;
import com.priritia.util.concurrent.JobSequencer;
import com.priritia.util.exception.HandshakeException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentLinkedQueue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.crypto.SecretKey;

import org.apache.commons.lang.ObjectUtils;

/**
 * This class implements the Channel interface.
 */
public class ChannelImpl implements Channel 
{
    private static final Logger log = LoggerFactory.getLogger(ChannelImpl.class);
    /**
     * Read once when the class loads, so changing the log level later does not turn the debug
     * output in this class on or off.
     */
    private static final boolean DEBUG = log.isDebugEnabled();
    /**
     * Initial capacity of the processor list, which holds at most four processors, and of the list
     * a received message starts in.
     */
    private static final int DEFAULT_CHANNEL_PROCESSOR_LIST_SIZE = 5;
    /**
     * Capacity passed to each of the four JobSequencer queues.
     */
    private static final int DEFAULT_MESSAGE_QUEUE_MAX_SIZE = 512;

    private ChannelManager channelManager;
    private ParticipantId source;
    /**
     * The caller's list is stored as given, not copied. It also serves as the lock object for
     * changes to the destinations.
     */
    private List destinationIds;
    /**
     * Every id passed to removeDestination is appended here. This class never takes anything out;
     * callers read it through getRemovedDestinationIds.
     */
    private ConcurrentLinkedQueue removedDestinationIds = new ConcurrentLinkedQueue();
    /**
     * Filled by addParticipantListeners. Message delivery does not read it; it asks the channel
     * manager for listeners instead.
     */
    private List participantListeners = new ArrayList();

    private String channelId;
    /**
     * Built once in init in a fixed order: compression, encryption, fragmentation, reliability.
     */
    private List channelProcessors;
    private ChannelProcessorDescriptor channelProcessorDescriptor;
    /**
     * Only the package-private constructor clears this. It does so before init runs, because init
     * reads it to decide whether to register the channel.
     */
    private boolean isInitiator = true;
    /**
     * Set by scheduleHandshake, or by init for a channel whose only destination is the source
     * itself. Cleared by checkRegenerateSecretKey.
     */
    private boolean isHandshaked = false;
    /**
     * Read and cleared by secretkeyExchange, and it only takes effect on the initiator.
     */
    private boolean needRegenerateSecretKey = false;
    /**
     * Makes handshakes run one at a time, whether they start from the handshake queue or from a
     * sendMessage call.
     */
    private Object handshakeLock = new Object();

    private JobSequencer participantHandshakeQueue;
    private JobSequencer receivingMessageQueue;
    private JobSequencer sendingMessageQueue;
    /**
     * Stays 0 until the first non-response message arrives. Response messages bypass the receiving
     * queue and do not update it.
     */
    private long lastReceiveTime = 0;
    private JobSequencer listenerDistributionQueue;
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString ()
    {
        StringBuffer         buffer      = new StringBuffer ();
        StringBuffer         dest        = new StringBuffer ();
        ParticipantId        participantId;

        // Builds a space-separated list of the destination ids for the debug text.
        for (Iterator iterator = destinationIds.iterator (); iterator.hasNext ();)
        {
            participantId = (ParticipantId) iterator.next ();
            dest.append (participantId.toString ()).append (" ");
        }

        buffer.append ("\nCHANNEL\n   [").append (channelId).append ("]:\n   ");
        buffer.append (source.getName ()).append ("===>").append (dest.toString ());
        buffer.append ("\n   ").append (isInitiator ? "initiator" : "passive");
        buffer.append (", ").append (isHandshaked ? "handshaked" : "no-handshak");
        // Reports the descriptor's encryption flag, not whether a key has been exchanged.
        buffer.append (", ").append (isEncrypted () ? "encrypted" : "disencrypted");
        buffer.append ("\n   channelProcessorDescriptor=").append (channelProcessorDescriptor);

        return buffer.toString ();
    }

    public ChannelImpl (LocalParticipant source, List destinations, ChannelManager channelManager,
                        ChannelProcessorDescriptor channelProperties)
    {
        // Public constructors leave isInitiator true, so init registers the channel with the
        // manager.
        init (source, destinations, channelManager, channelProperties);
    }

    public ChannelImpl (LocalParticipant source, List destinations, ChannelManager channelManager,
                        int channelType)
    {
        // The type number maps to a descriptor in getChannelProcessorDescriptor: 1 adds
        // encryption, 2 adds encryption and reliability, and 0 or any other value gives the
        // default descriptor.
        ChannelProcessorDescriptor channelProperties        = getChannelProcessorDescriptor (channelType);
        init (source, destinations, channelManager, channelProperties);
    }

    public ChannelImpl (LocalParticipant source, ParticipantId destination, ChannelManager channelManager,
                        ChannelProcessorDescriptor channelProperties)
    {
        // The single destination is wrapped in a new mutable list, because scheduleHandshake and
        // removeDestination later add to and remove from it.
        List dest = new ArrayList ();
        dest.add (destination);
        init (source, dest, channelManager, channelProperties);
    }

    public ChannelImpl (LocalParticipant source, ParticipantId destination, ChannelManager channelManager,
                        int channelType)
    {
        List                          dest                    = new ArrayList ();
        dest.add (destination);
        ChannelProcessorDescriptor    channelProperties       = getChannelProcessorDescriptor (channelType);
        init (source, dest, channelManager, channelProperties);
    }

    public ChannelImpl (LocalParticipant source, ParticipantId destination, ChannelManager channelManager)
    {
        List                          dest                    = new ArrayList ();
        dest.add (destination);
        // No descriptor or type was given, so the default descriptor decides which processors are
        // built.
        ChannelProcessorDescriptor    channelProperties       = ChannelProcessorDescriptor.getDefaultDescriptor ();
        init (source, dest, channelManager, channelProperties);
    }

    public ChannelImpl (LocalParticipant source, List destinations, ChannelManager channelManager)
    {
        ChannelProcessorDescriptor    channelProperties       = ChannelProcessorDescriptor.getDefaultDescriptor ();
        init (source, destinations, channelManager, channelProperties);
    }

    //*--> Package private
    ChannelImpl (ParticipantId source, List destinations, ChannelManager channelManager,
                 ChannelProcessorDescriptor channelProperties)
    {
        // Marks the passive side, which is created for an incoming channel. Init does not register
        // it, and its outgoing messages are addressed back to the source.
        isInitiator = false;
        init (source, destinations, channelManager, channelProperties);
    }

    public void setChannelId (String channelId)
    {
        // The id travels as the AttrChannelId attribute of the handshake request, so it should be
        // set before the first handshake.
        this.channelId = channelId;
    }

    public String getChannelId ()
    {
        return channelId;
    }

    public boolean getChannelInitiatorStatus()
    {
        return isInitiator;
    }

    private void initializeQueues()
    {
        // Each queue overrides processJob and catches Exception, so a failed job is logged and
        // does not reach the sequencer. An Error thrown by the process methods below is not caught
        // here.
        listenerDistributionQueue = new JobSequencer( DEFAULT_MESSAGE_QUEUE_MAX_SIZE, -1 )
        {
            public void processJob( Object job )
            {
                try
                {
                    processListenerDistributionMessage( (Message) job );
                }
                catch (Exception e)
                {
                    log.error(source+"===>"+StringUtil.toString(destinationIds), e);
                }
            }
        };

        // Takes raw incoming messages and runs them through the processors.
        receivingMessageQueue = new JobSequencer(DEFAULT_MESSAGE_QUEUE_MAX_SIZE, -1 )
        {
            public void processJob( Object job )
            {
                try
                {
                    processMessageReceiving( (Message) job );
                }
                catch( Exception e )
                {
                    log.error( e );
                }

            }
        };

        // Takes addressed outgoing messages and sends them once the processors have run.
        sendingMessageQueue = new JobSequencer( DEFAULT_MESSAGE_QUEUE_MAX_SIZE, -1 )
        {
            public void processJob( Object job )
            {
                // A job taken while the channel is not handshaked is dropped and not put back in
                // the queue.
                if( !isHandshaked() )
                {
                    return;
                }
                try
                {
                    processMessageSending( (Message) job );
                }
                catch( Exception e )
                {
                    log.error( e );
                }

            }
        };

        // Each job is a single ParticipantId from addDestination or addDestinations. It is passed
        // to scheduleHandshake in a one-element list with dynamicAdded set to true, so the id
        // joins the destination list only after its handshake succeeds.
        participantHandshakeQueue = new JobSequencer( DEFAULT_MESSAGE_QUEUE_MAX_SIZE, -1 )
        {
            public void processJob( Object job )
            {
                List jobs = new ArrayList(1);
                jobs.add( job );
                if( DEBUG )
                {
                    log.debug( "start handshake job for participant:"+job );
                }

                try
                {
                    scheduleHandshake( jobs, true );
                }
                catch (HandshakeException e)
                {
                    // After a failed handshake the participant is not added, and nothing queues it
                    // again.
                    log.error( "Handshake is faild! "+e.getMessage() );
                }
                catch( Exception e )
                {
                    log.error( e );
                }
            }
        };
    }

    public void addDestination( ParticipantId participantId )
    {
        // The id is not added here. The handshake thread adds it later, so an immediate
        // getDestinations call does not show it yet.
        synchronized (destinationIds)
        {
            if( !destinationIds.contains(participantId) )
            {
                //*--> do handshake with participant
                participantHandshakeQueue.addJob( participantId );
            }

            // Runs even when the id is already a destination, so on a regenerating encrypted
            // channel any call clears the handshaked flag.
            checkRegenerateSecretKey();
        }
    }

    public void addDestinations( List destinations )
    {
         synchronized (destinationIds)
         {
             for (Iterator iterator = destinations.iterator(); iterator.hasNext();)
             {
                 ParticipantId participantId = (ParticipantId) iterator.next();
                 if( !destinationIds.contains(participantId) )
                 {
                     participantHandshakeQueue.addJob( participantId );
                 }
             }

             checkRegenerateSecretKey();
         }
    }

    private void checkRegenerateSecretKey()
    {
        // Clearing the flag makes the sending queue drop messages until a new handshake succeeds.
        // The next sendMessage starts that handshake over all destinations, and secretkeyExchange
        // then creates a new key.
        if( isEncrypted() && channelProcessorDescriptor.isEnableRegenerateSecretKey() )
        {
            setNeedRegenerateSecretKey( true );
            setHandshaked( false );
        }
    }

    public void removeDestination( ParticipantId participantId )
    {
        synchronized (destinationIds)
        {
            // The id is recorded as removed even if it was not in the list.
            destinationIds.remove( participantId );
            removedDestinationIds.add( participantId );
            checkRegenerateSecretKey();
        }
    }

    public ConcurrentLinkedQueue getRemovedDestinationIds()
    {
        return removedDestinationIds;
    }

    public List getDestinations()
    {
        // Returns the live list, which handshakes and removals change.
        return destinationIds;
    }

    public ParticipantId getSource()
    {
        return source;
    }

    public Message sendSingleSynchronous( Message msg, int maxWaitTime) throws Exception
    {
    	// Only the message's own destination list is checked, not the channel's.
    	if(msg.getDestinations().size() > 1 )
    	{
    	   throw new Exception( "sendSingleSynchronous can only send to one destination."  );
    	}
    	
        // If the agent returns an empty list, the get call throws IndexOutOfBoundsException.
        List msgs = ChannelSynchronizingAgent.getSingleton().sendSynchronous( this, msg, maxWaitTime );
        // get the first message of msgs.
        return (Message)msgs.get( 0 );
    }

    public List sendSynchronous( Message msg, int maxWaitTime) throws Exception
    {
        // Waiting and reply matching are left to ChannelSynchronizingAgent. Replies come back
        // through receiveMessage.
        return ChannelSynchronizingAgent.getSingleton().sendSynchronous( this, msg, maxWaitTime );
    }

    public void closeChannel()
    {
        log.info("closeChannel and reset:"+source+"===>"+StringUtil.toString(destinationIds));
        // Each queue is null-checked before it is stopped. After the queues, the reliability
        // processor is stopped and the channel is unregistered.
        if( participantHandshakeQueue != null)
        {
            participantHandshakeQueue.stop();
        }

        if( sendingMessageQueue != null)
        {
            sendingMessageQueue.stop();
        }

        if( receivingMessageQueue != null)
        {
            receivingMessageQueue.stop();
        }

        if( listenerDistributionQueue != null)
        {
            listenerDistributionQueue.stop();
        }

        stopChannelProcessor();

        ((ChannelManagerImpl) channelManager).unregisterChannel( this );
    }

    public void sendMessage(Message message)
    {
        // The handshake runs on the caller's thread and holds handshakeLock, so the caller may
        // wait through the retry timeouts. A failure is only logged, and the message is still
        // queued, but it is dropped later if the flag is still false when the queue reaches it.
        if( !isHandshaked() )
        {
            try
            {
                scheduleHandshake(destinationIds, false);
            }
            catch (Exception e)
            {
                log.warn(source+"===>"+StringUtil.toString(destinationIds) + " handshake failed and retry later");
            }
        }

        // A channel with no destinations drops the message, after any handshake attempt.
        if( destinationIds.isEmpty() )
        {
            return;
        }

        if (!isInitiator)
        {
            // With several destinations, the source becomes the first one registered as a local
            // participant. If none is registered, the message keeps the source it already had.
            if (destinationIds.size() != 1)
            {
                List localParticipants = CommunicationFactory.getSingleton().getParticipantManagerSingleton().getLocalRegisteredParticipants();
                for (Iterator it = destinationIds.iterator(); it.hasNext();)
                {
                    ParticipantId dest = (ParticipantId) it.next();
                    if (localParticipants.contains(dest))
                    {
                        message.setSource(dest);

                        break;
                    }
                }
            }
            else
            {
                message.setSource((ParticipantId) destinationIds.get(0));
            }

            // On the passive side every message goes back to the channel's source.
            message.setDestination(source);
        }
        else
        {
            message.setSource(source);
            // The message is given the live destination list, not a copy.
            message.setDestinations(destinationIds);
        }

        RoutingAgent routingAgent = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();
        // Stamps the id of the local routing agent on the message before it is queued.
        CommunicationUtility.setSourceRoutingAgent(message, routingAgent.getRoutingAgentId());

        // Priority picks the queue call: above 0 uses cutInJob, exactly 0 uses addJob, and below 0
        // uses offerJob.
        if (message.getPriority() > 0)
        {
            sendingMessageQueue.cutInJob(message);
        }
        else if (message.getPriority() == 0)
        {
            sendingMessageQueue.addJob(message);
        }
        else
        {
            sendingMessageQueue.offerJob(message);
        }
    }

    public void setSystemReplyMessage( Message replyMessage )
    {
        // Addressing matches sendMessage, except that a passive channel with several destinations
        // sets a null source instead of searching the local participants.
        if( isInitiator )
        {
            replyMessage.setSource( source );
            replyMessage.setDestinations( destinationIds );
        }
        else
        {
            if( destinationIds.size() == 1 )
            {
                replyMessage.setSource( (ParticipantId) destinationIds.get( 0 ) );
            }
            else
            {
                replyMessage.setSource( null );
            }

            replyMessage.setDestination( source );
        }
    }

    public void receiveMessage(Message message)
    {
        // Response messages go to the synchronizing agent on the calling thread and skip the
        // processors and the queues.
        if( ChannelSynchronizingAgent.isResponseMessage( message ) )
        {
            ChannelSynchronizingAgent.getSingleton().receiveMessage( message, this );
        }
        else
        {

            // The receive time is set after the message is queued.
            receivingMessageQueue.addJob( message );
            lastReceiveTime = System.currentTimeMillis();
        }
    }

    void addParticipantListeners( MessageListener listener )
    {
        // Plain add with no duplicate check; the list is not synchronized.
        participantListeners.add( listener );
    }


    List getParticipantListeners()
    {
        return  participantListeners;
    }

    private List getMessageListeners()
    {
        // The set means a participant that is both source and destination is asked for listeners
        // only once. A listener registered for two participants still appears twice and is called
        // twice.
        List listeners = new ArrayList();
        Set participants = new HashSet();
        participants.add( getSource() );
        participants.addAll( getDestinations() );
        for( Iterator iter = participants.iterator(); iter.hasNext(); )
        {
            ParticipantId participantId = (ParticipantId)iter.next();
            List list = channelManager.getMessageListeners( participantId );
            if( list!= null )
            {
                listeners.addAll( list );
            }
        }

        return listeners;
    }

    private void processListenerDistributionMessage( Message message )
    {
        // This check runs after the receiving processors, so a message seen as a response at this
        // point goes to the agent instead of the listeners.
        if( ChannelSynchronizingAgent.isResponseMessage( message ) )
        {
            ChannelSynchronizingAgent.getSingleton().receiveMessage( message, this );
        }
        else
        {
            List listeners = getMessageListeners();
            // getMessageListeners always returns a new list, so this check never fails.
            if( listeners != null )
            {
                for (Iterator iterator = listeners.iterator(); iterator.hasNext();)
                {
                    MessageListener messageListener = (MessageListener) iterator.next();
                    // Listeners are called one after another on the distribution queue thread. An
                    // exception ends delivery of this message to the remaining listeners.
                    messageListener.receiveMessage( message, this );
                }
            }
        }
    }

    /**
     * Each processor takes a list and returns a list, so the number of messages can change along
     * the way. All remaining messages go to the distribution queue as one batch.
     */
    private void processMessageReceiving( Message message )
    {
        List messageList = new ArrayList( DEFAULT_CHANNEL_PROCESSOR_LIST_SIZE );
        messageList.add( message );

        try
        {
            // Reverse order undoes the sending order. With compression, encryption and reliability
            // enabled, sending runs compress, encrypt, reliability, and receiving runs
            // reliability, encryption, compression.
            for( int i = channelProcessors.size() - 1; i >= 0; i-- )
            {
                ChannelProcessor channelProcessor = (ChannelProcessor) channelProcessors.get( i );
                messageList = channelProcessor.processMessageReceiving( messageList );
            }

            listenerDistributionQueue.addBatchJobs( messageList );
        }
        catch( Exception e )
        {
            log.error(source+"===>"+StringUtil.toString(destinationIds), e );
            // This Error is not caught by the queue's catch of Exception, so it leaves processJob.
            throw new Error( "Channel processing problem" );
        }
    }

    private void processMessageSending( Message message )
    {
        // Starts with one message. Processors may turn it into several messages, and each result
        // is sent on its own.
        List messageList = new ArrayList( 1 );
        messageList.add( message );

        try
        {
            for (Iterator iterator = channelProcessors.iterator(); iterator.hasNext();)
            {
                ChannelProcessor channelProcessor = (ChannelProcessor) iterator.next();
                // Processors run in list order, the reverse of receiving.
                messageList = channelProcessor.processMessageSending( messageList );
            }

            for (Iterator iterator = messageList.iterator(); iterator.hasNext();)
            {
                Message msg = (Message) iterator.next();
                ((ChannelManagerImpl) channelManager).sendMessage( msg, this );
            }
        }
        catch (Exception e)
        {
            log.error(source+"===>"+StringUtil.toString(destinationIds), e );
            // As with receiving, the Error passes the queue's catch of Exception.
            throw new Error( "Channel processing problem" );
        }

    }

    //**********************************************************************
    // Channel Extension
    //**********************************************************************
    public void sendFastMessage( Message message )
    {
        // Fast sends skip the handshake check, the sending queue and every processor. The message
        // goes to the channel manager on the caller's thread without compression, encryption or
        // any other processing.
        if (destinationIds.isEmpty())
        {
            return;
        }

        try
        {
            // Addressing is the same as in sendMessage.
            if (!isInitiator)
            {
                if (destinationIds.size() != 1)
                {
                    List localParticipants = CommunicationFactory.getSingleton().getParticipantManagerSingleton().getLocalRegisteredParticipants();
                    for (Iterator it = destinationIds.iterator(); it.hasNext();)
                    {
                        ParticipantId dest = (ParticipantId) it.next();
                        if (localParticipants.contains(dest))
                        {
                            message.setSource(dest);

                            break;
                        }
                    }
                }
                else
                {
                    message.setSource((ParticipantId) destinationIds.get(0));
                }

                message.setDestination(source);
            }
            else
            {
                message.setSource(source);
                message.setDestinations(destinationIds);
            }

            RoutingAgent routingAgent = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();
            CommunicationUtility.setSourceRoutingAgent(message, routingAgent.getRoutingAgentId());

            ((ChannelManagerImpl) channelManager).sendMessage(message, this );
        }
        catch (Exception e)
        {
            log.error( e );
            // Any failure, including a failed manager send, is turned into an Error for the
            // caller.
            throw new Error( "Channel processing problem" );
        }
    }

    public void sendFastMessageToSpecifiedDest( Message message, List destList )
    {
        // A null or empty list returns quietly, even if the channel has destinations.
        if( destList == null || (destList.isEmpty()))
        {
            return;
        }

        try
        {
            // The passive side ignores destList and sends to the channel's source, so destList
            // only decides the destinations when this side is the initiator.
            if (!isInitiator)
            {
                if (destinationIds.size() != 1)
                {
                    List localParticipants = CommunicationFactory.getSingleton().getParticipantManagerSingleton().getLocalRegisteredParticipants();
                    for (Iterator it = destinationIds.iterator(); it.hasNext();)
                    {
                        ParticipantId dest = (ParticipantId) it.next();
                        if (localParticipants.contains(dest))
                        {
                            message.setSource(dest);

                            break;
                        }
                    }
                }
                else
                {
                    message.setSource((ParticipantId) destinationIds.get(0));
                }

                message.setDestination(source);
            }
            else
            {
                message.setSource(source);
                // The initiator sends to the given list, which need not be part of the channel's
                // destinations.
                message.setDestinations(destList);
            }

            RoutingAgent routingAgent = InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton();
            CommunicationUtility.setSourceRoutingAgent(message, routingAgent.getRoutingAgentId());

            ((ChannelManagerImpl) channelManager).sendMessage( message, this );
        }
        catch (Exception e)
        {
            log.error( e );
            throw new Error( "Channel processing problem" );
        }
    }

    public boolean isEncrypted()
    {
        // Reads the current descriptor, which setChannelProcessorDescriptor can replace.
        return channelProcessorDescriptor.isEnableEncryption();
    }

    public boolean isHandshaked()
    {
        return isHandshaked;
    }

    public void setHandshaked( boolean handshaked )
    {
        // Public, so outside code can also clear the flag and make the sending queue drop
        // messages.
        isHandshaked = handshaked;
    }

    private boolean isNeedRegenerateSecretKey()
    {
        return needRegenerateSecretKey;
    }

    private void setNeedRegenerateSecretKey( boolean needRegenerateSecretKey )
    {
        this.needRegenerateSecretKey = needRegenerateSecretKey;
    }

    public boolean isOnLAN( ParticipantId pid ) throws Exception
    {

        // first check if FORCE_WAN_CONNECTION is true or not
        boolean forceWanConnection = ResourceUtilities.getResourceBoolean("priritia4",
            "FORCE_WAN_CONNECTION");
        if (forceWanConnection)
        {
            return false;
        }

        ParticipantManager pm = CommunicationFactory.getSingleton().getParticipantManagerSingleton();

        int connType = pm.getActiveConnectionType( pid );

        // True only for the TCP LAN and UDP LAN connection types.
        return connType == ParticipantManager.TYPE_ACTIVE_CONNECTION_TCP_LAN || connType == ParticipantManager.TYPE_ACTIVE_CONNECTION_UDP_LAN;
    }

    public int getSpeed(ParticipantId pid) throws Exception
    {
        // The three speed getters ask the participant manager about the active connection and
        // return its answer unchanged.
        ParticipantManager pm = CommunicationFactory.getSingleton().getParticipantManagerSingleton();
        return pm.getActiveConnectionSpeed(pid);
    }

    public int  getSendSpeed(ParticipantId pid) throws  Exception
    {
        ParticipantManager pm = CommunicationFactory.getSingleton().getParticipantManagerSingleton();
        return pm.getActiveSendSpeed(pid);
    }

    public  int  getReceiveSpeed(ParticipantId pid) throws  Exception
    {
        ParticipantManager pm = CommunicationFactory.getSingleton().getParticipantManagerSingleton();
        return pm.getActiveReceiveSpeed(pid);
    }

    private void init( LocalParticipant source, List destinationIds, ChannelManager channelManager,
                       ChannelProcessorDescriptor channelProperties )
    {
        // Uses the participant's id as the channel source.
        init( source.getParticipantId(), destinationIds, channelManager, channelProperties );
    }

    private void init( ParticipantId source, List destinationIds, ChannelManager channelManager,
                       ChannelProcessorDescriptor channelProperties )
    {
        this.source = source;
        this.destinationIds = destinationIds;
        this.channelManager = channelManager;
        this.channelProcessorDescriptor = channelProperties;
        // Processors are built here, once, from the descriptor given to the constructor.
        this.channelProcessors = new ArrayList( DEFAULT_CHANNEL_PROCESSOR_LIST_SIZE );
        addChannelProcessor( channelProperties );

        // Only initiator channels register themselves here; the passive constructor skips it.
        if( isInitiator )
        {
           ((ChannelManagerImpl) channelManager).registerChannel( this );
        }

        // The queues exist only after this call, so addDestination or sendMessage would fail on a
        // null queue if called before init finished.
        initializeQueues();

        //  if the source is the same as in destination then it is already handshaked
        if( destinationIds.size() == 1 && ObjectUtils.equals( source, destinationIds.get( 0 ) ) )
        {
            // A channel whose only destination is the source itself needs no exchange, so it is
            // marked handshaked at once. ObjectUtils.equals also handles null ids.
            setHandshaked( true );
        }
    }

    //**********************************************************************
    // Handshake Section
    //**********************************************************************
    /**
     * Performs the handshake (and the secret key exchange for encrypted channels)
     * with the given participants.
     * 
     * @param participantIds
     * @param dynamicAdded whether the participants are added to the destinations afterwards
     * @throws HandshakeException 
     */
    public void scheduleHandshake( List participantIds, boolean dynamicAdded ) throws HandshakeException
    {
        // Handshakes share one lock, so a queued destination handshake and one started by
        // sendMessage never overlap.
        synchronized(handshakeLock)
        {

            if( isInitiator )
            {
                // This throws on the first participant that fails all three tries. Participants
                // handled before it stay handshaked, but the handshaked flag is not set.
                processorDescriptorHandShake( channelProcessorDescriptor, participantIds );

                if( isEncrypted() )
                {
                    secretkeyExchange( source, participantIds );
                }
            }
            else
            {
                // party 2 : receive handshaking message
                ParticipantId replySource = (ParticipantId) participantIds.get( 0 );
                // replySource is the first listed participant, so an empty list throws there. The
                // passive side sends no descriptor request and only sends its key back to the
                // channel's source.
                List replyDestinations = new ArrayList();
                replyDestinations.add( source );

                if( isEncrypted() )
                {
                    secretkeyExchange( replySource, replyDestinations );
                }
            }

            // The sendMessage path passes false, which leaves the destination list unchanged. True
            // appends the ids without checking for duplicates.
            if( dynamicAdded )
            {
                log.info( "new destination participant count:"+participantIds.size() );
                synchronized (destinationIds)
                {
                    destinationIds.addAll( participantIds );
                }
            }

            // Reached only if no step above threw. Even then it sets the flag for the whole
            // channel, not per participant.
            setHandshaked( true );

            if( DEBUG )
            {
                log.debug( "create channel"+toString() );
            }
        }
    }

    private void processorDescriptorHandShake( ChannelProcessorDescriptor channelProperties, List participantIds ) throws HandshakeException
    {
        // One request object is reused for every participant; only its destination changes from
        // one to the next.
        Message message = CommunicationFactory.getSingleton().createMessage();
        message.addAttribute( "handshakeRequest", "true" );
        message.addAttribute( "ChannelProcessorDescriptor", channelProperties );

        message.setPriority( Message.PRIORITY_HIGH );
        message.setSource( source );
        message.addAttribute( "AttrChannelId", getChannelId() );

        Message replyMsg = null;
        for (Iterator iterator = participantIds.iterator(); iterator.hasNext();)
        {
            ParticipantId participantId = (ParticipantId) iterator.next();
            message.setDestination( participantId );

            int tryCount = 1;
            // Up to three tries with growing waits: 20000, 40000 and 60000. A success on the
            // second try breaks with tryCount at 2. If every try fails, the loop ends with
            // tryCount at 4 and the check below throws.
            for (; tryCount <= 3 ; tryCount++)
            {
            	try
            	{
                    replyMsg = sendSingleSynchronous( message, 20000*tryCount );
                    // A reply without the handshakeReply attribute counts as a failed try, the
                    // same as an exception.
                    if( replyMsg != null && replyMsg.getAttribute( "handshakeReply" ) != null )
                    {
                        break;
                    }
            	}
            	catch(Exception ex)
            	{
            	    if (DEBUG)
            	    {
            	        log.debug( "tryCount="+tryCount+", failed message:\n"+message+"\nException: "+ex );
            	    }
            	}
            }

            //*--> throw Exception when loopCounter is over 3 times.
            if (tryCount > 3)
            {
                throw new HandshakeException("Channel handshake ["+participantId+"] failure");
            }
        }
    }

    private void secretkeyExchange( ParticipantId sourcePid, List participantIds ) throws HandshakeException
    {
        try
        {
            SecurityAgent securityAgent = CommunicationFactory.getSingleton().createSecurityAgent();
            // Regeneration happens only on the initiator and only when checkRegenerateSecretKey
            // set the flag.
            boolean regenerateSecretKey = isInitiator && isNeedRegenerateSecretKey();
            SecretKey secretKey = securityAgent.generateSecretKey( sourcePid, regenerateSecretKey );
            // The flag is cleared before the key is sent, so a failed send below does not
            // regenerate the key on the next try.
            setNeedRegenerateSecretKey( false );
            List targets = participantIds;
            // A new key has to reach everyone, so the targets are the current destinations plus
            // the new participants, each listed once. With destinations [A,B] and participants
            // [C], the targets are [A,B,C]. With participants [B], they stay [A,B].
            if( regenerateSecretKey )
            {
                synchronized (destinationIds)
                {
                    targets = new ArrayList( destinationIds );
                }
                targets.removeAll( participantIds );
                targets.addAll( participantIds );
            }
            List list = securityAgent.sendSecretKey( secretKey, sourcePid, targets );
            // The agent returns a list of failures. A non-empty list turns into the
            // HandshakeException below.
            if( !CollectionUtil.isEmptyList( list ) )
            {
                throw new Exception();
            }
        }
        catch (Exception e)
        {
            log.error(e);
            //*--> throw HandshakeException to callers.
            throw new HandshakeException("Secretkey exchange failure");
        }
    }

    public void setChannelProcessorDescriptor(ChannelProcessorDescriptor desc)
    {
        // Only the descriptor is replaced. The processor list built in init stays as it was, while
        // isEncrypted, reset, stopChannelProcessor and later handshake requests read the new
        // descriptor.
        this.channelProcessorDescriptor = desc;
    }

    private ChannelProcessorDescriptor getChannelProcessorDescriptor( int channelType )
    {
        ChannelProcessorDescriptor descriptor = null;
        // Types 0 and unknown both give the default descriptor. Types 1 and 2 start from a new
        // descriptor and enable only the features listed.
        switch( channelType )
        {
            case 0:
            {
                descriptor = ChannelProcessorDescriptor.getDefaultDescriptor();
                break;
            }
            case 1:
            {
                descriptor = new ChannelProcessorDescriptor();
                descriptor.setEnableEncryption( true );
                break;
            }
            case 2:
            {
                descriptor = new ChannelProcessorDescriptor();
                descriptor.setEnableEncryption( true );
                descriptor.setEnableReliability( true );
                break;
            }
            default:
            {
                descriptor = ChannelProcessorDescriptor.getDefaultDescriptor();
            }
        }

        return descriptor;
    }

    private void addChannelProcessor( ChannelProcessorDescriptor channelProperties )
    {
        // The order of these checks sets both the sending order and, reversed, the receiving
        // order.
        if( channelProperties.isEnableCompression())
        {
            channelProcessors.add( new CompressionChannelProcessor() );
        }

        if( channelProperties.isEnableEncryption() )
        {
            channelProcessors.add( new EncryptionChannelProcessor() );
        }

        if( channelProperties.isEnableFragmentation())
        {
            channelProcessors.add( new FragmentationChannelProcessor( channelProperties ) );
        }

        if( channelProperties.isEnableReliability())
        {
            // Only the reliability processor receives this channel, along with the descriptor.
            channelProcessors.add( new ReliabilityChannelProcessor( this, channelProperties));
        }
    }

    public MessageBacklogManager getMessageBacklogManager()
    {
        ReliabilityChannelProcessor reliabilityChannelProcessor = null;
        // Returns the first reliability processor, or null when reliability was not enabled when
        // the channel was built.
        for (Iterator iterator = channelProcessors.iterator(); iterator.hasNext();)
        {
            ChannelProcessor channelProcessor = (ChannelProcessor) iterator.next();
            if( channelProcessor instanceof ReliabilityChannelProcessor)
            {
                reliabilityChannelProcessor = (ReliabilityChannelProcessor) channelProcessor;
                break;
            }
        }

        return reliabilityChannelProcessor;
    }

    public void reset()
    {
        // The processor is reset only when the current descriptor enables reliability.
        if( channelProcessorDescriptor.isEnableReliability() )
        {
            for( Iterator iter = channelProcessors.iterator(); iter.hasNext(); )
            {
                ChannelProcessor channelProcessor = (ChannelProcessor) iter.next();
                if( channelProcessor instanceof ReliabilityChannelProcessor )
                {
                    ((ReliabilityChannelProcessor) channelProcessor).reset();
                    break;
                }
            }
        }

    }

    private void stopChannelProcessor()
    {
        // Called from closeChannel. Like reset, it uses the descriptor flag and the first
        // reliability processor in the list.
        if( channelProcessorDescriptor.isEnableReliability() )
        {
            for( Iterator iter = channelProcessors.iterator(); iter.hasNext(); )
            {
                ChannelProcessor channelProcessor = (ChannelProcessor) iter.next();
                if( channelProcessor instanceof ReliabilityChannelProcessor )
                {
                    ((ReliabilityChannelProcessor) channelProcessor).stop();
                    break;
                }
            }
        }

    }

    public long getLastReceiveTime()
    {
        // Milliseconds from System.currentTimeMillis of the last non-response receive, or 0 if
        // there has been none.
        return lastReceiveTime;
    }

	/**
	 * Returns the same flag as getChannelInitiatorStatus.
	 */
	public boolean isInitiator() {
		return isInitiator;
	}
}
