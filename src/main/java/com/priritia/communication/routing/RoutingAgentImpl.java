package com.priritia.communication.routing;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.MessageImpl;
import com.priritia.communication.MessageListener;
import com.priritia.communication.channel.ParticipantManager;
import com.priritia.communication.routing.discovery.DiscoveryAgent;
import com.priritia.communication.routing.discovery.DiscoveryAgentImpl;
import com.priritia.communication.routing.discovery.DiscoveryEvent;
import com.priritia.communication.routing.discovery.DiscoveryListener;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.routing.pipe.PipeImpl;
import com.priritia.communication.routing.pipe.PipeListener;
import com.priritia.communication.routing.pipe.PipeState;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.util.CollectionUtil;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.CopyOnWriteArrayList;
import edu.emory.mathcs.backport.java.util.concurrent.Semaphore;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

public abstract class RoutingAgentImpl implements RoutingAgent, DiscoveryListener, PipeListener
{
	/**
	 * Key in the init parameters whose String value becomes this agent's RoutingAgentId.
	 */
	private static final String ROUTING_AGENT_ID_KEY = "RoutingAgentId";
    
    /** keep alive message attributes */
    public static final String KEEP_ALIVE_REQUEST = "KeepAliveRequest";
    public static final String KEEP_ALIVE_RESPONSE = "KeepAliveResponse";
    public static final String KEEP_ALIVE_TIMESTAMP = "KeepAliveTimestamp";
    public static final String KEEP_ALIVE_CS_TIMESTAMP = "KeepAliveCSTimestamp";

    /** 
     * keep alive interval in ms, 15s by default 
     */
    protected static final int KEEP_ALIVE_INTERVAL = 
        ResourceUtilities.getResourceInt("priritia4", "KeepAliveInterval", 15000);
    
    /**
     * keep alive threshhold in ms, 2 minutes by default 
     */
    protected static final int KEEP_ALIVE_THRESHHOLD = 
        ResourceUtilities.getResourceInt("priritia4", "KeepAliveThreshhold", 2 * 60 * 1000);
    
    /**
     * keep alive first execution delay in ms.
     */
    protected static final int KEEP_ALIVE_INIT_DELAY = 
        ResourceUtilities.getResourceInt("priritia4", "KeepAliveInitialDelay", 30000);
    
    /**
     * Enable keep alive
     */
    protected static final boolean ENABLE_KEEP_ALIVE = 
        ResourceUtilities.getResourceBoolean("priritia4", "EnableKeepAlive", true);
    
                          
    /** type of pipe encapsulated through TCP */
    protected static final Integer TYPE_TCP_DIRECT = new Integer(1);
    
    /** type of pipe encapsulated through UDP hole punching */
    protected static final Integer TYPE_UDP_TRAVERSAL = new Integer(2);
    
    /**type of pipe encapsulated through TCP relay */
	protected static final Integer TYPE_TCP_RELAY = new Integer(3);
    
    /** type of pipe encapsulated through HTTP relay */
    protected static final Integer TYPE_HTTP_RELAY = new Integer(4);
    
    /** pipe types in order of preference, TCP relay is not used */
    private static final Integer[] TYPES_SPEED = new Integer[] {
        TYPE_TCP_DIRECT, 
        TYPE_UDP_TRAVERSAL,
        TYPE_HTTP_RELAY,        
    };

	/**
	 * singleton RoutingAgent instance.
	 */
	protected static RoutingAgent routingAgentSingleton = null;

    private Random random = new Random();
    
    /**
     * define static log variable
     */
    private static Logger log = LoggerFactory.getLogger(RoutingAgentImpl.class);
    
    /*
     * DEBUG: does logger log at debug level?
     */
    private static final boolean DEBUG = log.isDebugEnabled();
    
    /** id information for the local RoutingAgent */
    protected RoutingAgentId routingAgentId;
    
	/**
	 * Those pipes ******have connection established****** directly with other party.
	 * <RoutingAgentId, PipeContainer>
	 */
    protected final ConcurrentHashMap directRoutingAgentToPipeMap = new ConcurrentHashMap();
    
	/**
	 * Those pipes ******have connection established****** with central server forwarding.
	 * <RoutingAgentId, PipeContainer>
	 */
    protected final ConcurrentHashMap centralRoutingAgentToPipeMap = new ConcurrentHashMap();
	
    /** listener for changes in the central server's communication's status */
    protected final List centralCommStatusListeners = new CopyOnWriteArrayList();
    
    /** listener for any pipes online/offline status change */
    protected final List pipeCommunicationStatusListeners = new Vector();

    /* listeners for messages received by this routing agent */
    protected final List messageListeners = new Vector();
    
    /** whether keep alives should be executed */
    private boolean enableKeepAlive = ENABLE_KEEP_ALIVE;
    
    /** has the current routing agent been closed? */
    private AtomicBoolean closed = new AtomicBoolean(false);
    
	/**
	 * routingAgent properties.
	 */
    private Map routingAgentProperties = null;
    
    /** whether the current thread is already trying to re-discovery the central server. */
    private final Semaphore rediscovering = new Semaphore(1);
	
    /**
	 * Constructor
	 */
	protected RoutingAgentImpl() 
	{
	}
	
	public RoutingAgentId getRoutingAgentId() {
		return routingAgentId;
	}
	
    /**
     * Returns the fastest central Pipe for the destination of the given message,
     * or of a randomly chosen central connection.
     * 
	 * @param message     The message whose destination routing agents are used to look up the central Pipe.
	 * @return The fastest central Pipe, or null if none is available.
     */
    public Pipe getCentralPipe(Message message) 
	{
        if(centralRoutingAgentToPipeMap.isEmpty()) {
            startRediscoverCentralPipe();
            return null;
        }
        
        PipeContainer pipeContainer = null;
        
		List destRaIds = CommunicationUtility.getDestinationRoutingAgents(message);
		
		// Only a message with exactly one destination uses that destination's own central
		// container. Zero or several destinations fall through to a randomly chosen central
		// container.
		if(destRaIds.size() == 1) {
			RoutingAgentId destRaId = (RoutingAgentId) destRaIds.get(0);
			pipeContainer= (PipeContainer) centralRoutingAgentToPipeMap.get(destRaId);
		}
		
        if (pipeContainer == null) {
            // Get random pipe container, to dispatch the whole message
            // traffic between all central pipe
        	int size = centralRoutingAgentToPipeMap.size();
            // Checked again because another thread may empty the map after the isEmpty check
            // above. random.nextInt(0) would throw IllegalArgumentException.
            if(size <= 0) {
    			startRediscoverCentralPipe();
            	return null;
            }
            
        	// With size 3, nextInt gives 0, 1 or 2, and index 2 stops on the third container in
        	// the map's iteration order. If the map shrinks during the loop, the last container
        	// reached is used. If the map is empty by then, pipeContainer stays null and null is
        	// returned.
        	int pipeIndex = random.nextInt(size);
        	int i = 0;
        	for (Iterator iterator = centralRoutingAgentToPipeMap.values().iterator(); iterator.hasNext();) {
        		pipeContainer = (PipeContainer) iterator.next();
        		if(i++ == pipeIndex) 
        			break;
			}
        }

        return (pipeContainer == null) ? null : pipeContainer.getFastestPipe();
    }

    protected Integer[] getTypes() {
        return TYPES_SPEED;
    }
    
    public void setRoutingAgentId(RoutingAgentId routingAgentId) {
        this.routingAgentId = routingAgentId;
    }

    /**
     * Checks if the routing agent is authenticated.
     * 
     * @return true if the routing agent is authenticated.
     */
    protected abstract boolean isAuthenticationed();

    /**
     * Determines if this routing agent has a direct pipe to the specified
     * routing agent.
     * 
	 * @param remoteRoutingAgentId     The destination {@link RoutingAgentId} which the {@link PipeImpl} use to connect to.
     * @return <code>true</code> if there exists a usable pipe in the 
     * {@link #directRoutingAgentToPipeMap direct routing-agent-to-pipe map},
     * <code>false</code> otherwise.
     */
    public boolean hasDirectPipe(RoutingAgentId remoteRoutingAgentId)
    {
        boolean result = false;

        if (directRoutingAgentToPipeMap.containsKey(remoteRoutingAgentId)) {
			PipeContainer pipeContainer = (PipeContainer) directRoutingAgentToPipeMap.get(remoteRoutingAgentId);
            result = (pipeContainer.getFastestPipe() != null) ? true : false;
        }

        return result;
    }
	
	/**
	 * Determines if this RoutingAgent has an online pipe
	 * to the specified RoutingAgent.
	 * 
	 * @param remoteRoutingAgentId		the remote RoutingAgent
	 * @return <code>true</code> if there exists a pipe in either
	 * the directRoutingAgentToPipeMap or the
	 * centralRoutingAgentToPipeMap.  <code>false</code>
	 * otherwise.
	 */
	public boolean hasPipe(RoutingAgentId remoteRoutingAgentId)
	{
		// Because the direct container takes precedence, a direct container with no usable pipe
		// gives false even if a central one has a usable pipe.
		PipeContainer pipeContainer = findPipeContainer(remoteRoutingAgentId);
		return pipeContainer == null ? false : pipeContainer.getFastestPipe() != null;
	}
	
	protected PipeContainer findDirectPipes(RoutingAgentId routingAgentId) {
	    return (PipeContainer) directRoutingAgentToPipeMap.get(routingAgentId);
	}

	protected PipeContainer findPipeContainer(RoutingAgentId routingAgentId) {
		Map routingAgentToPipes = findRoutingAgentToPipeMap(routingAgentId);
	    
		 if(routingAgentToPipes == null)
		 	return null;
		 
		 return (PipeContainer) routingAgentToPipes.get(routingAgentId);
	}
	
	protected Map findRoutingAgentToPipeMap(RoutingAgentId routingAgentId) {
		Map routingAgentToPipeMap = null;
		// When both maps hold the agent, the direct map wins, so the central container is not
		// consulted.
		if (directRoutingAgentToPipeMap.containsKey(routingAgentId)) {
			routingAgentToPipeMap = directRoutingAgentToPipeMap;
		}
		else if (centralRoutingAgentToPipeMap.containsKey(routingAgentId)) {
			routingAgentToPipeMap = centralRoutingAgentToPipeMap;
		}
		return routingAgentToPipeMap;
	}
	
	/**
	 * Handle Discovery Event
	 */
    public void handleDiscovery(DiscoveryEvent event)
	{
		int eventType = event.getType();
		// 3: direct pipe available, 4: pipe through central server available
		if(eventType == 3 || eventType == 4)
		{
			Pipe pipe = event.getPipe();

			// A pipe that closed before its discovery event was handled is not registered, so it
			// never enters either map.
			if(((PipeImpl)pipe).isClosed()) {
				log.warn(">>>CurrentLoadIssue: pipe have been closed! pipe=" + pipe.hashCode());
				return; //already been closed!
			}

			RoutingAgentId remoteRaId = pipe.getRemoteRoutingAgentId();
			
			boolean isDirected = (eventType == 3);
			Map routingAgentToPipeMap = isDirected ? directRoutingAgentToPipeMap : centralRoutingAgentToPipeMap;
	
			// set pipe listener
			pipe.addPipeListener(this);
	
			// add pipe to the routing-agent-to-pipe map		
			synchronized (routingAgentToPipeMap) {
				PipeContainer pipeContainer = (PipeContainer) routingAgentToPipeMap.get(remoteRaId);
				if(pipeContainer == null) {
					pipeContainer = new PipeContainer(remoteRaId);
					routingAgentToPipeMap.put(remoteRaId, pipeContainer);
				}
				pipeContainer.addPipe(pipe);
			}
			
			//trigger the pipe online status change listener
			updatePipeCommunicationStatus(pipe, true);
		}
	}
	
	/**
	 * Adds a listener for when the communication status of the central server
	 * changes.
	 * 
	 * @param communicationStatusListener The listener to add.
	 */
	public void addCommunicationStatusListener(CommunicationStatusListener communicationStatusListener)
	{
		centralCommStatusListeners.add(communicationStatusListener);
	}

	/**
	 * Removes a listener for when the communication status of the central server
	 * changes.
	 * 
	 * @param communicationStatusListener The listener to remove.
	 */
	public void removeCommunicationStatusListener(CommunicationStatusListener communicationStatusListener)
	{
		centralCommStatusListeners.remove(communicationStatusListener);
	}

	/**
	 * Adds a listener for when the pipe's online/offline status change
	 * changes.
	 * 
	 * @param communicationStatusListener The listener to add.
	 */
	public void addPipeCommunicationStatusListener(PipeListener communicationStatusListener)
	{
	    pipeCommunicationStatusListeners.add(communicationStatusListener);
	}
	
	/**
	 * Removes a listener for when the pipe's online/offline status
	 * changes.
	 * 
	 * @param communicationStatusListener The listener to remove.
	 */
	public void removePipeCommunicationStatusListener(PipeListener communicationStatusListener)
	{
	    pipeCommunicationStatusListeners.remove(communicationStatusListener);
	}
    
    /**
     * Updates all listeners with the new communication status of the central server.
     * 
     * @param commStatus The new communication status of the central server.
     */
    protected void updateCentralServerCommunicationStatus(boolean commStatus)
    {
        // 1: online, 3: offline
        int status = (commStatus) ? 1 : 3;
        CommunicationStatusListener listener = null;
        
        // The copy-on-write list iterates over a snapshot, so listeners may add or remove
        // themselves during notification.
        for (Iterator iterator = centralCommStatusListeners.iterator();
        iterator.hasNext(); )
        {
            listener = (CommunicationStatusListener) iterator.next();
            if(DEBUG) {
            	log.debug("== Notify central server status change: " + status);
            }
            listener.notifyCommunicationStatus(status);
        }
    }
    
    protected void updatePipeCommunicationStatus(Pipe pipe, boolean isConnected)
    {
        String status = (isConnected) ? "online" : "offline";
        
        if(DEBUG) {
        	log.debug("=== Send pipe " + status + " status changes.");
        }
        PipeListener pipeListener = null;
        
        for (Iterator iterator = pipeCommunicationStatusListeners.iterator();
        iterator.hasNext(); )
        {
            pipeListener = (PipeListener) iterator.next();
            log.debug("== notify pipeListener=" + pipeListener 
					+ "; status=" + status 
                    + "; pipe=" + pipe);
            if(isConnected) {
                pipeListener.handlePipeConnected(pipe);
            } else {
                pipeListener.handlePipeClosed(pipe);
            }
        }
        
    }

    /**
	 * Adds a listener for messages.
	 * 
	 * @param messageListener The listener to add.
	 */
	public void addMessageListener(MessageListener messageListener) {
		messageListeners.add(messageListener);
	}

	/**
	 * Removes a message listener.
	 * 
	 * @param messageListener The listener to remove.
	 */
	public void removeMessageListener(MessageListener messageListener) {
		messageListeners.remove(messageListener);
	}
	
    /**
     * Gets the communication status with central server.
     * 
     * @return The communication status with central server.
     */
    public abstract boolean getCommunicationStatus();
    
    /**
     * Relays the message to the specified routing agent.
     * 
     * @param message The message to relay.
     * @param destRoutingAgentId The routing agent to which to relay the message.
     */
    protected abstract void relayMessage(Message message, RoutingAgentId destRoutingAgentId);
    /**
	 * Initiates the RoutingAgent.
	 * 
	 * @param parameters The parameters used to initiate the RoutingAgent.
	 */
	public void init(Map parameters) {
		//keep the properties.
		routingAgentProperties = parameters;
		
		if( parameters != null && parameters.containsKey(ROUTING_AGENT_ID_KEY)) {
			RoutingAgentId routingAgentId = new RoutingAgentId((String)parameters.get(ROUTING_AGENT_ID_KEY));
			setRoutingAgentId(routingAgentId);
		}
	}
	
	/**
	 * Gets the RoutingAgent properties.
	 * 
	 * @return The RoutingAgent properties. May be null.
	 */
	public Map getRoutingAgentProperties() {
		return routingAgentProperties;
	}

	/**
	 * Starts the RoutingAgent.  This method should be called only after
	 * the RoutingAgent is initiated.
	 */
	public void start() {
		
		DiscoveryAgentImpl discoveryAgent = (DiscoveryAgentImpl) InternalCommunicationFactory.getSingleton().getDiscoveryAgentSingleton();
		discoveryAgent.addDiscoveryListener(this);

		// Get nodeId and userItemId from this.routingAgentProperties and push them into DiscoveryAget
		if (routingAgentProperties.containsKey("nodeId")) {
			Long nodeId = (Long) routingAgentProperties.get("nodeId");
			discoveryAgent.setNodeId(nodeId);
		}

		if (routingAgentProperties.containsKey("userItemId")) {
			Long userItemId = (Long) routingAgentProperties.get("userItemId");
			discoveryAgent.setUserItemId(userItemId);
		}
				
		discoveryAgent.start(routingAgentId);
		
		// If discovery fails to start, keep alives are never scheduled.
		if (!discoveryAgent.isStarted()) {
			log.error("discovrey agent has not stated.");
            return;
		}
		//set the enableKeepAlive thread
		enableKeepAlive = ENABLE_KEEP_ALIVE;
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                 //check if we should still be running
                if (RoutingAgentImpl.this.enableKeepAlive) 
                {
                    //then execute at fixed rate
                    try
                    {
                        generateAndCheckKeepAlives();
                    }
                    catch (Throwable ex)
                    {
                        // Every Throwable is caught so that a failing keep alive run does not
                        // propagate out of the scheduled task.
                        log.info(ex);
                    }
                }
            }
        };

        if (enableKeepAlive) {
            // Scheduled once with a default initial delay of 30000 ms and a default interval of
            // 15000 ms. The task is never cancelled here; clearing enableKeepAlive only makes
            // later runs do nothing.
            WorkDistributor.getWorkDistributorSingleton().doWorkAtFixedRate(
                    1, runnable, KEEP_ALIVE_INIT_DELAY, KEEP_ALIVE_INTERVAL);
        }
	}
	
    /**
     * clear all the discovered and existing pipes and reset the discovery agent.
     */
    public void clearAllPipes() {
		//close both direct and central pipes
		disconnectPipes(directRoutingAgentToPipeMap);
		disconnectPipes(centralRoutingAgentToPipeMap);
		// Unlike stop, this does not mark the agent closed, so routing and keep alives continue
		// after the discovery agent is reset.
		updateCentralServerCommunicationStatus(false);
	    DiscoveryAgent  discoveryAgent = InternalCommunicationFactory.getSingleton().getDiscoveryAgentSingleton();
	    ((DiscoveryAgentImpl)discoveryAgent).reset();
	    log.info("((DiscoveryAgentImpl)discoveryAgent).reset()");
    }
	/**
	 * Stops the RoutingAgent.
	 */
	public void stop() {
		// make sure stop() is only executed once
		if(closed.compareAndSet(false, true)) {
			DiscoveryAgent discoveryAgent = InternalCommunicationFactory.getSingleton().getDiscoveryAgentSingleton();
			((DiscoveryAgentImpl) discoveryAgent).addDiscoveryListener(this);
			discoveryAgent.stop();
			
			//turn off execution of keep alive thread
			enableKeepAlive = false;

			//close both direct and central pipes
			disconnectPipes(centralRoutingAgentToPipeMap);
			disconnectPipes(directRoutingAgentToPipeMap);
			// Central status listeners are told the server is offline after all pipes have been
			// closed.
			updateCentralServerCommunicationStatus(false);
		}
	}

	/**
	 * Disconnects all current pipes.
	 * 
	 * @param routingAgetnToPipeMap The routing-agent-to-pipe map to use.
	 */
	private void disconnectPipes(Map routingAgetnToPipeMap)
	{
		// Every PipeState is closed, but containers are not removed from the map here.
		for (Iterator iter = routingAgetnToPipeMap.values().iterator();
		iter.hasNext(); )
		{
			PipeContainer pipeContainer = (PipeContainer) iter.next();

			for(Iterator iterator = pipeContainer.pipeMap.values().iterator(); iterator.hasNext();) {
				PipeState pipeState = (PipeState) iterator.next();
				pipeState.closePipe();
			}
		}
	}
	
    protected int getDestParticipantsLimt() {
        // Read on each call, with a default of 15 direct sends per message.
        return ResourceUtilities.getResourceInt("priritia4", "DESTINATION_PARTICIPANTS_COUNT_LIMIT", 15);
    }

	/**
	 * Routes a message generated by a Channel.
	 * 
	 * @param message The message to route.
	 */
	public void routeMessage(Message message) {
		// Messages routed before authentication are silently dropped.
		if(!isAuthenticationed())
		    return ;

		try {
		    final int destinationParticipantsCountLimit = getDestParticipantsLimt();
			List destParticipantIds = message.getDestinations();
			
            List destRoutingAgentIds = getDestinationRoutingAgents(message);
            if (destRoutingAgentIds == null || destRoutingAgentIds.isEmpty()) {
                if (DEBUG) {
                    log.debug("look up routing agent by participant: " + destParticipantIds);
                }
                
                // On the server side, the destination routing agents must already be in the
                // message. Otherwise the message is logged and dropped rather than looked up by
                // participant.
                if (!CommunicationUtility.isClientSide()) {
                    log.error("=================================================== wrong routing relay logic happen on central server side!! \n" + message.debug());
                    return;
                }
                
                destRoutingAgentIds = getDestRoutingAgentIds(destParticipantIds);
                
                // The looked-up agents are written back into the message, so later hops can read
                // them from the message.
                if (destRoutingAgentIds != null && !destRoutingAgentIds.isEmpty()) {
                    //put the destination routing agents into the message
                    CommunicationUtility.setDestinationRoutingAgents(message, destRoutingAgentIds);
                }
            }
						
			if (destRoutingAgentIds == null || destRoutingAgentIds.isEmpty()) {
				log.warn(CollectionUtil.toDescription(destParticipantIds) + "'s destRoutingAgentIds is null/empty. message source=" + message.getSource());
				return;
			}
			
			//now, try to send the message to all routing agents
            int directSendCount = 0;
            
            boolean isFirstRelayMsg = true;
            
            for (Iterator iter = destRoutingAgentIds.iterator(); iter.hasNext(); ) {
			    //now send the message to each destination routing agent
				RoutingAgentId destRoutingAgentId = (RoutingAgentId) iter.next();

				if (destRoutingAgentId == null) {
					continue;
				}
				
				// message addressed to this routing agent is delivered locally
				if (routingAgentId.equals(destRoutingAgentId)) {
					receiveMessage(message);
					continue;
				}
				
				PipeContainer directPipeContainer = findPipeContainer(destRoutingAgentId);
                // try to send directly to the destination participant based on the 
                // source routing agent, and if not possible then relay the message
                Pipe fastestPipe = (directPipeContainer == null) ? null : directPipeContainer.getFastestPipe();
                // Direct sends are capped per message. With the default limit of 15 and 20
                // reachable destinations, the first 15 go over pipes and the other 5 are relayed.
                // The container may come from the central map as well as the direct map.
                if (fastestPipe != null && directSendCount < destinationParticipantsCountLimit) {
                    // re-init the routing table for the outgoing message
                    CommunicationUtility.removeSourcePipe(message);
                    CommunicationUtility.removeIntermediaryRoutingAgent(message);
                    CommunicationUtility.addRoutingTableList(message, getRoutingAgentId());
                    fastestPipe.sendMessage(message);
                    
                    directSendCount++;
                    
                } else {
                    //relay the message to the remote routing agent
                    Message relayMessage = message;
                    
                    // The first relay gets the original message. Each later relay gets its own
                    // clone, so relays to different agents do not share one message object.
                    if(isFirstRelayMsg) {
                        isFirstRelayMsg = false;
                        
                    } else{
                        // only the first relay uses the original message, later ones use a clone
                        relayMessage = (Message) ((MessageImpl)message).clone();
                    }
                    
                    relayMessage(relayMessage, destRoutingAgentId);
                }
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}
    private List getDestinationRoutingAgents(Message message) {
        List destinationRoutingAgents;
        
        // an intermediary routing agent takes precedence over the destinations
        RoutingAgentId rid = CommunicationUtility.getIntermediaryRoutingAgent(message);
        // An intermediary routing agent overrides the destination list. The message then goes only
        // to that intermediary.
        if(rid != null) {
            destinationRoutingAgents = new ArrayList();
            destinationRoutingAgents.add(rid);
        } else {
            destinationRoutingAgents = CommunicationUtility.getDestinationRoutingAgents(message);
        }
        
        return destinationRoutingAgents;
    }


	/**
	 * get destination routing agent id from participant manager.
	 * it is running at client side.
	 *
	 * @param destParticipantIds the destination participants
	 * @return the routing agent ids of the participants
	 * @throws Exception
	 */
	protected List getDestRoutingAgentIds(List destParticipantIds) throws Exception {
		ParticipantManager participantManager = CommunicationFactory.getSingleton().getParticipantManagerSingleton();
		return participantManager.getRoutingAgentIds(destParticipantIds);
	}

    protected DiscoveryAgent getDiscoveryAgent() {
        return InternalCommunicationFactory.getSingleton().getDiscoveryAgentSingleton();
    }


    /**
     * Sends keep alive messages over all direct and central pipes and closes
     * those whose keep alives are missing; starts re-discovery of the central
     * server if there is no central pipe.
     * 
     */
	protected void generateAndCheckKeepAlives() {
		// Keep alives are neither sent nor checked before authentication.
		if(!isAuthenticationed()) {
		    return ;
		}
        //get all pipes currently present in the direct routing-agent-to-pipe map
        generateAndCheckKeepAlives(directRoutingAgentToPipeMap);
        
        // check all central server connection
        if(centralRoutingAgentToPipeMap.isEmpty()) {
            
            CommunicationUtility.debugTrace("*** generateAndCheckKeepAlives:: centralRoutingAgentToPipeMap is empty, will do startRediscoverCentralPipe", getClass());
            
            startRediscoverCentralPipe();
            
        } else {
            generateAndCheckKeepAlives(centralRoutingAgentToPipeMap);
        }
    }
    
	protected void generateAndCheckKeepAlives(Map routingAgentToPipeMap) {
		
	    SystemMessageManager systemMessageManager = 
	        InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
	    boolean isSecure = false;
	    
		for (Iterator iter = routingAgentToPipeMap.values().iterator();
		iter.hasNext(); ) {
            PipeContainer pipeContainer = (PipeContainer)iter.next();
            
            // A failure is caught per container, so one broken container does not skip keep alives
            // for the rest.
            try{
                for(Iterator iterator = pipeContainer.pipeMap.values().iterator(); iterator.hasNext();) {
                    PipeState pipeState = (PipeState) iterator.next();
                    
                    PipeImpl pipe = pipeState.getPipe();
                    if(pipe != null) {
                        
                        //keep alive timestamp
                        Message keepAliveReqMessage = CommunicationFactory.getSingleton().createMessage();
                        keepAliveReqMessage.addAttribute(KEEP_ALIVE_REQUEST, true);
                        keepAliveReqMessage.addAttribute(KEEP_ALIVE_TIMESTAMP, System.currentTimeMillis());
                        
                        //send the keep alive (system message type 3)
                        systemMessageManager.sendSystemMessage(
                            SystemMessageManager.TYPE_SYSTEM_MESSAGE_KEEPALIVE, pipe.getRemoteRoutingAgentId(), keepAliveReqMessage, isSecure);
                        
                        long lastIoTime = pipeState.getReceiveLastTime();
                        
                        // Despite the name, this is the time since anything was last received on
                        // the pipe, not a measured round trip. For example, a last receive 130000
                        // ms ago exceeds the default threshold of 120000 and closes the pipe. The
                        // request sent just above cannot prevent that within the same run.
                        long roundtrip = System.currentTimeMillis() - lastIoTime;
                        
                        if (roundtrip > KEEP_ALIVE_THRESHHOLD) {
                            String str = "***** Keep alive is missing or delayed, closing pipe. " 
                                + pipe.getDescription()
                                + "\n roundtrip=" + roundtrip
                                + ", KEEP_ALIVE_THRESHHOLD=" +  KEEP_ALIVE_THRESHHOLD;  
                            log.info(str);
                            
                            CommunicationUtility.debugTrace(str, getClass());
                            
                            pipeState.closePipe();
                        }
                        
                    } else {
                        CommunicationUtility.debugTrace("**** check keepalive:: pipeState.getPipe is null, will close this pipe.", getClass());
                        
                        pipeState.closePipe();
                    }
                
                }
                
           }catch(Exception e) {
               
                CommunicationUtility.debugTrace("**** check keepalive has error." + e, getClass());
                log.error("", e);
            
           }
        }
	}    

	/**
	 * Processes a keep alive message.
	 * 
	 * @param message The message received.
	 */
	protected void processKeepAlive(Message message) {
	    
        SystemMessageManager systemMessageManager = 
	        InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
        boolean isSecure = false;

		RoutingAgentId sourceRoutingAgentId = CommunicationUtility.getSourceRoutingAgent(message);

		boolean isRequest = message.getBooleanAttribute(KEEP_ALIVE_REQUEST);

		if (isRequest)
		{
			//set up the reply message
			Message keepAliveResponseMessage = CommunicationFactory.getSingleton().createMessage();
			keepAliveResponseMessage.addAttribute(KEEP_ALIVE_RESPONSE, true);
			// The request's timestamp is echoed back unchanged, so the requester can time the
			// exchange with its own clock.
			long timestamp = message.getLongAttribute(KEEP_ALIVE_TIMESTAMP);
			keepAliveResponseMessage.addAttribute(KEEP_ALIVE_TIMESTAMP, timestamp);
			
			//send the reply
			RoutingAgentId destRoutingAgentId = sourceRoutingAgentId;
            systemMessageManager.sendSystemMessage(
                    SystemMessageManager.TYPE_SYSTEM_MESSAGE_KEEPALIVE, destRoutingAgentId, keepAliveResponseMessage, isSecure);
		}

		// Request and response flags are checked independently, so a message carrying both is
		// answered and also recorded.
		boolean isResponse = message.getBooleanAttribute(KEEP_ALIVE_RESPONSE);

		if (isResponse) {
			
			PipeContainer pipeContainer = findPipeContainer(sourceRoutingAgentId);
			
            if (pipeContainer == null) {
                return;
            }
            
			Pipe sourcePipe = CommunicationUtility.getSourcePipe(message);
			int pipeType = sourcePipe.getPipeType();			
			// The PipeState is chosen by the type of the pipe the response arrived on, so only
			// that pipe type's timestamps are updated.
			PipeState pipeState = pipeContainer.getPipeState(pipeType);
			if(pipeState != null) {
			    
	            pipeState.setLastKeepAliveResponse(System.currentTimeMillis());
	            
	            //Update pipe speed.
	            long startTime = message.getLongAttribute(KEEP_ALIVE_TIMESTAMP);
	            // For a request stamped 1000 and a response handled at 1080, the pipe speed is
	            // computed from 80 ms.
	            pipeState.calculatePipeSpeed(System.currentTimeMillis() - startTime );
	            
	            if (DEBUG) {
	                log.debug("response keep-alive:" + pipeState);
	            }
	            
			} else {
                log.warn("== processKeepAlive() get PipeState is null!" + message.debug());
            }
		}
	}

	public boolean checkDirectPipeAvailable(RoutingAgentId rid)
	{
		// Checks only that the key exists. Unlike hasDirectPipe, it does not check whether a
		// usable pipe is present.
		if(directRoutingAgentToPipeMap.containsKey(rid))
			return true;
		else
			return false;
	}

	/**
	 * Processes a received message from Pipe.
	 * 
	 * @param message The message to receive.
	 */
	public void receiveMessage(Message message) {
		
        // System messages run on work queue 1. All other messages are delivered to the listeners
        // on the calling thread.
        if(SystemMessageManager.isSystemMessage(message)) {
            
            Runnable work = new SystemMessageWork(message);
            
            WorkDistributor.getWorkDistributorSingleton().doWork(
                    1, work);
            
        } else {
            handleIncommingMessage(message);	
        }
	}

    protected void handleIncommingMessage(Message message) {
        notifyListeners(message);	
    }
    
    protected void handleUnregisteredSystemMessage(Message message) {
        message.setDebug(true);
        log.warn("handleUnregisteredSystemMessage" + message);
    }

	/**
	 * Notifies the MessageListeners that a message has been received.
	 * 
	 * @param message The message to broadcast.
	 */
	protected void notifyListeners(Message message) {
		for (Iterator iterator = messageListeners.iterator(); iterator.hasNext();)
		{
			MessageListener listener = (MessageListener) iterator.next();
			listener.receiveMessage(message, null);
		}
	}
	
	/**
	 * Removes the pipe from the routing-agent-to-pipe map when it is closed.
	 * 
	 * @param pipe The pipe that was closed.
	 */
    public void handlePipeClosed(Pipe pipe)
	{
		RoutingAgentId routingAgentId = pipe.getRemoteRoutingAgentId();
		log.info(routingAgentId + " in handlePipeClosed()");
		
		CommunicationUtility.debugTrace(routingAgentId + " in handlePipeClosed()", getClass());
		
		DiscoveryAgentImpl discoveryAgent = (DiscoveryAgentImpl)DiscoveryAgentImpl.getDiscoveryAgentSingleton();
		// The discovery entry for the remote agent is removed before the map entry.
		discoveryAgent.removeDiscoveryToRoutingAgent(routingAgentId);

        Integer pipeType = new Integer(pipe.getPipeType());
        PipeState pipeState = null;            

        Map routingAgentToPipeMap = findRoutingAgentToPipeMap(routingAgentId);
        if (routingAgentToPipeMap != null) {
			// Synchronizes on the same map object that handleDiscovery locks when adding pipes.
			synchronized(routingAgentToPipeMap) {
				//Remove pipe from the map
				PipeContainer pipeContainer = (PipeContainer) routingAgentToPipeMap.get(routingAgentId);
				if(pipeContainer != null) 
				{
					pipeState = pipeContainer.getPipeState(pipeType);
					if(pipeState != null) {
						pipeState.closePipe(pipe);
						// The PipeState is dropped only when its last pipe of this type is gone.
						// The container is dropped only when no pipe type remains, so other pipe
						// types to the same agent stay usable.
						if(pipeState.size() == 0) {
							pipeContainer.removePipe(pipeType);
							if(pipeContainer.size() == 0) 
								routingAgentToPipeMap.remove(routingAgentId);
						}
					}
				}
			}
        }
        
        // Listeners are told the pipe is offline even when it was not found in either map.
        updatePipeCommunicationStatus(pipe, false);    
	}

	/**
	 * Return the state of the current connected pipe, direct pipe (TCP, UDP) or indirect pipe (HTTP)
	 * 
	 * @see PipeState
	 * 
	 * @param remoteRoutingAgentId The routing agent of the remote RoutingAgent.
	 * @return The state of the current connected pipe.
	 */
	public PipeState getCurrentConnectedPipeState(RoutingAgentId remoteRoutingAgentId) {
		
        PipeState pipeState = null;

		if (directRoutingAgentToPipeMap.containsKey(remoteRoutingAgentId)) {
			PipeContainer pipeContainer = (PipeContainer)directRoutingAgentToPipeMap.get(remoteRoutingAgentId);
			// find the fastest pipe in top down order: tcp direct -> udp traveral->  http relay
			pipeState = pipeContainer.getPipeState(TYPE_TCP_DIRECT);
            if (pipeState == null)
                pipeState = pipeContainer.getPipeState(TYPE_UDP_TRAVERSAL);
            
            if (pipeState == null) {
                pipeState = pipeContainer.getPipeState(TYPE_HTTP_RELAY);
            }
            
		} else {
			if (centralRoutingAgentToPipeMap.containsKey(remoteRoutingAgentId)) {
				PipeContainer pipeContainer = (PipeContainer)centralRoutingAgentToPipeMap.get(remoteRoutingAgentId);
				pipeState = pipeContainer.getPipeState(TYPE_TCP_DIRECT);
				if (pipeState == null)
					pipeState = pipeContainer.getPipeState(TYPE_HTTP_RELAY);
			}
		}

		return pipeState;
	}
    
    public PipeState getCurrentCentralServerPipeState() {
        PipeState pipeState = null;
        // Only the last container in iteration order decides the result, and null is returned when
        // the map is empty.
        for (Iterator iterator = centralRoutingAgentToPipeMap.values().iterator(); iterator.hasNext();) {
            PipeContainer pipeContainer = (PipeContainer) iterator.next();
            pipeState = pipeContainer.getPipeState(TYPE_TCP_DIRECT);
            if (pipeState == null)
                pipeState = pipeContainer.getPipeState(TYPE_HTTP_RELAY);
        }
        return pipeState;
    }
	
	/**
	 * Determines if the message is delivered to this RoutingAgent.
	 * @throws NullPointerException if an error occurs. 		
	 */
	protected boolean isMessageDeliveredToMe(Message message) throws NullPointerException {
        // Throws NullPointerException if the message carries no destination list.
        List destRoutingAgentIds = CommunicationUtility.getDestinationRoutingAgents(message);
		for (Iterator iterator = destRoutingAgentIds.iterator(); iterator.hasNext(); ) {
            RoutingAgentId destRoutingAgentId = (RoutingAgentId) iterator.next();
            if(routingAgentId.equals(destRoutingAgentId)) {
                return true;
            }
        }
        return false;
	}

	protected void startRediscoverCentralPipe() {
        // The semaphore has a single permit and tryAcquire does not block, so at most one
        // rediscovery runs at a time and further calls only log. The permit is released on the
        // worker thread, which a Semaphore allows, unlike a lock.
        if (rediscovering.tryAcquire()) {
            
            CommunicationUtility.debugTrace("***** try to start RediscoverCentralPipe thread...", getClass());

            Runnable work = new Runnable() {
                public void run() {
                    try {
                        
                        CommunicationUtility.debugTrace("***** start RediscoverCentralPipe thread...", getClass());

                        DiscoveryAgentImpl da = (DiscoveryAgentImpl) InternalCommunicationFactory.getSingleton().getDiscoveryAgentSingleton();
                        da.discoverCentralServer();

                        log.info("Discover central server connection is done.");

                    } finally {
                        // Released in finally so that a failing discovery does not block every
                        // later rediscovery attempt.
                        rediscovering.release();
                    }
                }
            };

            WorkDistributor.getWorkDistributorSingleton().doWork(2, work);

        } else {
            CommunicationUtility.debugTrace("Routing agent has already re-discovering central server status!", getClass());
            log.info("Routing agent is re-discovering central server!");
        }
    }

	/**
	 * Find whether there is a central Pipe to the given routing agent.
	 * @param routingAgentId The routing agent of the destination RoutingAgent.
	 * @return whether there is a central Pipe to the given routing agent
	 */
    protected boolean isCentralConnection(RoutingAgentId routingAgentId) {
		return centralRoutingAgentToPipeMap.containsKey(routingAgentId);
	}

	public void closeUDPpipe(RoutingAgentId routingAgentId) {
		InternalCommunicationFactory.getSingleton().getDiscoveryAgentSingleton().removeDiscoveryToRoutingAgent(routingAgentId);
        log.info("closeUDPpipe and reove routingagent from map " + routingAgentId);
        
		Map routingAgentToPipeMap = findRoutingAgentToPipeMap(routingAgentId);
        if (routingAgentToPipeMap == null)
        	return;
        
		// Closed any related pipe in routing agent map:
		PipeContainer pipeContainer = (PipeContainer) routingAgentToPipeMap.get(routingAgentId);
		if (pipeContainer == null)
			return;
		
		for(Iterator iterator = pipeContainer.pipeMap.values().iterator(); iterator.hasNext();) {
			PipeState pipeState = (PipeState) iterator.next();
			// 2: UDP traversal pipe
			if(pipeState.getPipe().getPipeType() == Pipe.TYPE_UDP_TRAVERSAL) {
				// The values iterator of a ConcurrentHashMap supports remove while iterating.
				iterator.remove();
				
				pipeState.closePipe();
			}
		}
		if (pipeContainer.size() == 0)
			routingAgentToPipeMap.remove(routingAgentId);
	}
	
	/* holds the pipes to one remote routing agent, one PipeState per pipe type */
	protected class PipeContainer {

		private final RoutingAgentId routingAgentId;
		/**
		 * Keyed by pipe type, with one PipeState per type. The concurrent map lets keep alive and
		 * close loops iterate while pipes are added or removed.
		 */
		private final Map pipeMap = new ConcurrentHashMap(4);

		public PipeContainer(RoutingAgentId raId) {
			routingAgentId = raId;
		}

		public void addPipe(Pipe pipe) {
			Integer pipeType = new Integer(pipe.getPipeType());
			PipeState pipeState;
			// containsKey followed by put is not atomic on its own. handleDiscovery calls this
			// while holding the map monitor.
			if (pipeMap.containsKey(pipeType)) {
				pipeState = (PipeState) pipeMap.get(pipeType);
			} else {
				pipeState = new PipeState();
				pipeMap.put(pipeType, pipeState);
			}
			pipeState.addPipe(pipe);
		}

		public boolean closePipe(Pipe pipe) {
			Integer pipeType = new Integer(pipe.getPipeType());
			PipeState pipeState = (PipeState) pipeMap.get(pipeType);
			return (pipeState == null) ? false : pipeState.closePipe(pipe);
		}

		public void removePipe(Integer pipeType) {
			// Removing a type also closes every pipe still held in its state.
			PipeState pipeState = (PipeState) pipeMap.remove(pipeType);
			if (pipeState != null) {
				pipeState.closePipe();
			}
		}

		public void removePipe(int pipeType) {
			removePipe(new Integer(pipeType));
		}

		public PipeState getPipeState(Integer pipeType) {
			return (PipeState) pipeMap.get(pipeType);
		}

		public PipeState getPipeState(int pipeType) {
			return getPipeState(new Integer(pipeType));
		}

		public Pipe getPipe(Integer pipeType) {
			PipeState pipeState = getPipeState(pipeType);
			return (pipeState == null) ? null : pipeState.getPipe();
		}

		public Pipe getPipe(int pipeType) {
			return getPipe(new Integer(pipeType));
		}

		/**
		 * Returns the first available pipe in the order given by getTypes().
		 */
		public Pipe getFastestPipe() {
			// Uses the order from getTypes, which subclasses may override. By default the TCP
			// relay type is never returned, even if such a pipe is present.
			Integer[] types = getTypes();
			for (int i = 0; i < types.length; i++) {
				Integer type = types[i];
				PipeState pipeState = (PipeState) pipeMap.get(type);
				if (pipeState != null && pipeState.getPipe() != null) {
					return pipeState.getPipe();
				}
			}
			return null;
		}

		public RoutingAgentId getRoutingAgentId() {
			return routingAgentId;
		}

		public Map getPipeMap() {
			return pipeMap;
		}

		public int size() {
			return pipeMap.size();
		}
	}

	/* processes a received system message */ 
	protected class SystemMessageWork implements Runnable {

	    private Message message;
	    
	    public SystemMessageWork (Message msg) {
	        message = msg;
	    }

        public void run() {
            SystemMessageManager systemMessageManager = 
                InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
            
            int systemMessageType = SystemMessageManager.getSystemMessageType(message);
            
            // A registered listener takes precedence. Type 3 is processed as a keep alive here
            // only when no listener is registered for the message.
            if(systemMessageManager.isListenerRegistered(message)) {

                // A system message not addressed to this agent is forwarded with routeMessage
                // instead of being processed here.
                boolean bDeliverToMe = isMessageDeliveredToMe(message);                
				if (bDeliverToMe) {
					systemMessageManager.processSystemMessage(message);
				} else {
					// System Message from origin should be re-routed to destination
					routeMessage(message);
				}
				
				if(DEBUG) {
					log.debug("receive sys Message, isMessageDeliveredToMe = " + bDeliverToMe + ", process message: " + message);
                }
                
            } else {
                // 3: keep alive system message
                if (systemMessageType == SystemMessageManager.TYPE_SYSTEM_MESSAGE_KEEPALIVE) {
                    processKeepAlive(message);
                    
                } else {
                    handleUnregisteredSystemMessage(message);
                }
            }
        }
	}
}
