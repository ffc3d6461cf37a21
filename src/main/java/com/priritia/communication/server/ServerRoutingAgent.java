/*
 * Server-side routing agent that delivers messages over direct pipes when it has one and otherwise
 * relays them through other central servers. A message with no usable direct pipe goes onto a
 * shared relay queue. There it is matched to the central server its destination client is
 * registered with (the match is cached for a configured time), tagged with that server as
 * intermediary, and put on a queue kept for that server, which routes it onward. Discovery events
 * and pipe closures keep those queues and the central-server pipes in step, and a static semaphore
 * lets only one thread at a time run central-server discovery. start() registers the listeners and
 * system message managers, discovers every known central server, and schedules keep-alive jobs
 * that close idle client pipes and repeat discovery.
 */
package com.priritia.communication.server;

import com.priritia.communication.Message;
import com.priritia.communication.routing.RoutingAgent;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.RoutingAgentImpl;
import com.priritia.communication.routing.discovery.DiscoveryAgentImpl;
import com.priritia.communication.routing.discovery.DiscoveryEvent;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.routing.pipe.PipeImpl;
import com.priritia.communication.routing.pipe.PipeState;
import com.priritia.communication.server.database.CentralserverService;
import com.priritia.communication.server.database.CentralserverServiceImpl;
import com.priritia.communication.server.database.DatabaseAgent;
import com.priritia.communication.server.database.DatabaseAgentImpl;
import com.priritia.communication.server.database.hibernate.Centralserver;
import com.priritia.communication.server.messageManager.AuthorizationSystemMessageManager;
import com.priritia.communication.server.messageManager.DiscoverySystemMessageManager;
import com.priritia.communication.server.messageManager.ParticipantSystemMessageManager;
import com.priritia.communication.server.messageManager.PresenceSystemMessageManager;
import com.priritia.communication.server.messageManager.SecuritySystemMessageManager;
import com.priritia.communication.server.messageManager.SubscriptionSystemMessageManager;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.communication.util.TcpAccess;
import com.priritia.util.CollectionUtil;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.concurrent.JobSequencer;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.Semaphore;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.StopWatch;

public class ServerRoutingAgent extends RoutingAgentImpl {

	/**
	 * Age limit in milliseconds for stamped messages; isTimeOut compares against it, and
	 * relayMessage and processRouteMessage drop messages older than this.
	 */
	public static final long MAX_RELAY_TIME = 5000;

	private static final int DEFAULT_MESSAGE_QUEUE_MAX_SIZE = 10000;

	/**
	 * Pause in milliseconds between passes of the client keep-alive loop started in start(), read
	 * from the resource bundle with 60000 as the default.
	 */
	private static final int CENTRALSERVER_KEEP_ALIVE_INTERVAL = ResourceUtilities.getResourceInt(
			"priritia4", "CentralServerKeepAliveInterval", 60000);

	/**
	 * Idle limit in milliseconds since a pipe last received data; checkKeepAlives closes a client
	 * pipe once this is exceeded.
	 */
	protected static final int KEEP_ALIVE_THRESHHOLD = ResourceUtilities.getResourceInt(
			"priritia4", "KeepAliveThreshhold", 120000);

	/**
	 * Lifetime of onlineCache entries, and also the period of the job that sweeps expired entries
	 * out of the cache.
	 */
	private final long CENTRALSERVER_CACHE_TIME = ResourceUtilities.getResourceLong(
			"priritia4", "ServerCacheTime", 30000);

	private static Logger log = LoggerFactory.getLogger(ServerRoutingAgent.class);

	/**
	 * Pipe types this agent reports through getTypes.
	 */
	private static final Integer[] TYPES_SPEED = { TYPE_TCP_DIRECT, TYPE_HTTP_RELAY };

	/**
	 * Shared queue of RelayMessage jobs holding up to 10000 pending entries; each job is handed to
	 * processRelayMessage.
	 */
	private final JobSequencer relayQueue;

	/**
	 * Maps a central server's RoutingAgentId to its RouteMessageSequencer; it is a plain HashMap,
	 * so getCentralQueue and closeCentralRelayQueue synchronize on it.
	 */
	private final Map centralRelayQueueMap;

	/**
	 * Largest relayQueue size seen when a job started; it only grows.
	 */
	private int relayQueueMaxSize = 0;

	/**
	 * Static fair single-permit semaphore shared by every instance; callers use tryAcquire, so a
	 * second caller returns at once instead of waiting for the running discovery.
	 */
	private static final Semaphore isDiscovering = new Semaphore(1, true);

	private final DiscoveryAgentImpl discoveryAgent;

	private final CentralserverService centralserverService;

	/**
	 * Maps a client RoutingAgentId to the central server id it was last resolved to, so repeated
	 * relays skip the database lookup.
	 */
	private final TimerCache onlineCache = new TimerCache(CENTRALSERVER_CACHE_TIME);

	/**
	 * Running total of pipes closed by checkKeepAlives across all passes.
	 */
	private static AtomicInteger closePipesCount = new AtomicInteger(0);

	public static int getClosePipesCount() {
		return closePipesCount.get();
	}

	/**
	 * Protected so that instances come from getRoutingAgentSingleton.
	 */
	protected ServerRoutingAgent() {

		// Periodic sweep; TimerCache.clear removes only expired entries, so live mappings survive
		// it.
		Runnable work = new Runnable() {

			public void run() {

				onlineCache.clear();

			}
		};

		WorkDistributor.getWorkDistributorSingleton().doWorkAtFixedRate(
				1, work, CENTRALSERVER_CACHE_TIME,
				CENTRALSERVER_CACHE_TIME);

		relayQueue = new JobSequencer(DEFAULT_MESSAGE_QUEUE_MAX_SIZE, 2) {

			public void processJob(Object obj) {

				try {
					// Records the queue's high-water mark before handling the job.
					int size = size();
					if (size > relayQueueMaxSize) {
						relayQueueMaxSize = size;
					}

					processRelayMessage((RelayMessage) obj);

				} catch (Exception e) {
					log.error("", e);
				}
			}
		};

		centralRelayQueueMap = new HashMap();
		
		centralserverService = CentralserverServiceImpl.getCentralserverServiceSingleton();

		discoveryAgent = (DiscoveryAgentImpl) InternalCommunicationFactory.getSingleton()
				.getServerDiscoveryAgentSingleton();

	}

	/**
	 * Lazily creates the inherited singleton; the method lock keeps two threads from building two
	 * agents.
	 */
	public static synchronized RoutingAgent getRoutingAgentSingleton() {

		if (routingAgentSingleton == null) {

			routingAgentSingleton = new ServerRoutingAgent();
		}

		return routingAgentSingleton;
	}

	/**
	 * Removes the queue while holding the map lock but stops it after releasing that lock, so
	 * stop() never runs while the map monitor is held.
	 */
	private void closeCentralRelayQueue(RoutingAgentId routingAgentId) {

		JobSequencer sequencer = null;
		synchronized (centralRelayQueueMap) {

			sequencer = (JobSequencer) centralRelayQueueMap.remove(routingAgentId);
		}

		if (sequencer != null) {

			sequencer.stop();
		}
	}

	protected boolean isAuthenticationed() {

		return true;
	}

	/**
	 * After the superclass handles the closure, a closed server pipe triggers the removal of that
	 * server's relay queue and a new discovery. When another thread holds the discovery semaphore,
	 * this returns without doing either.
	 */
	public void handlePipeClosed(Pipe pipe) {

		super.handlePipeClosed(pipe);

		RoutingAgentId routingAgentId = pipe.getRemoteRoutingAgentId();

		if (CommunicationUtility.isClientSide(routingAgentId.getName())) {

		} else {
			boolean getSemaphore = false;
			try {

			 
					getSemaphore = isDiscovering.tryAcquire();

					if (!getSemaphore) {

						log.info("*** CentralServer: another thread already started discovery all central servers process, return.");
						return;
					}
					
					log.warn("**** another central server pipe is close, it will be recreate! " + routingAgentId);
					
					closeCentralRelayQueue(routingAgentId);
					
					discoveryCentralserver(routingAgentId);
				

			} finally {

				if (getSemaphore) {

					isDiscovering.release();
				}

			}

		}

	}

	/**
	 * Only event types 3 and 4 get extra handling here, and only when the pipe is still open; a
	 * closed pipe returns before the superclass is called. Type 3 checks the direct map and type 4
	 * the central map. When a client without "SCALA-" in its name already has a container there,
	 * the pipe is given close event 4 and the container entry for that pipe type is removed. For a
	 * remote central server, its per-server queue is created up front.
	 */
	public void handleDiscovery(DiscoveryEvent event) {
		
		int eventType = event.getType();
		if (eventType == 3 || eventType == 4) {
			Pipe pipe = event.getPipe();
			if (((PipeImpl)pipe).isClosed()){
				log.warn(">>>CurrentLoadIssue: pipe have been closed! pipe=" + pipe.hashCode());				
				return;
			}
			log.info("** handle pipe discovery :: CentralServer eventType = " + eventType +" ; pipe=" + pipe);
			
			RoutingAgentId remoteRaId = pipe.getRemoteRoutingAgentId();
			
			if (remoteRaId.getName().indexOf("SCALA-") < 0){ /// disconnect old pipe to the same client. 
				boolean isDirected = (eventType == 3);
				Map routingAgentToPipeMap = isDirected ? directRoutingAgentToPipeMap : centralRoutingAgentToPipeMap ;
	
				synchronized (routingAgentToPipeMap) {
					PipeContainer pipeContainer = (PipeContainer) routingAgentToPipeMap.get(remoteRaId);
					if(pipeContainer != null){
						if(CommunicationUtility.isClientSide(remoteRaId.getName())){
							log.warn("reDiscovery and close old pipe, create new pipe" + pipe.getDescription());
							pipe.setCloseEvent(4);
							pipeContainer.removePipe(pipe.getPipeType());
						}else{
							log.info("** this central server have many pipe to me :" + remoteRaId  + " , my routingAgentid="+getRoutingAgentId());
						}
					}
				}
			}
			if(!CommunicationUtility.isClientSide(remoteRaId.getName())){
				log.info("**** another central server pipe is created: " + remoteRaId);
				getCentralQueue(remoteRaId);
			}
			 
		}

		log.info("====  before super.handleDiscovery");
		
		super.handleDiscovery(event);
		
		log.info("====  after super.handleDiscovery");

	}

	public boolean getCommunicationStatus() {

		return true;
	}

	/**
	 * Returns true only for stamped messages older than MAX_RELAY_TIME; a timestamp of zero or
	 * less counts as unstamped and never expires. Example: stamped at 1000 and checked at 6001
	 * gives 5001 > 5000, so it has timed out; checked at 6000 it has not.
	 */
	private boolean isTimeOut(Message message) {

		boolean result = false;

		long timestamp = CommunicationUtility.getTimeStamp(message);

		if (timestamp <= 0) {

			return false;
		}

		if (System.currentTimeMillis() - timestamp > MAX_RELAY_TIME) {

			result = true;
		}

		return result;
	}

	/**
	 * Checks the cache first. On a miss it walks the database list of central servers for the
	 * client, skips this agent's own id, and takes the first server that already has a central
	 * pipe or is being discovered. Only that accepted id is cached.
	 */
	private RoutingAgentId findDestCentralserverRoutingAgentId(RoutingAgentId clientRoutingAgentId) {

		RoutingAgentId destCsRoutingAgentId = (RoutingAgentId) onlineCache.get(clientRoutingAgentId);

		if (destCsRoutingAgentId == null) {

			List hosts = centralserverService.findCentralserversByClientRoutingAgentId(clientRoutingAgentId);

			if (!CollectionUtil.isEmpty(hosts)) {

				for (Iterator iterator = hosts.iterator(); iterator.hasNext();) {

					destCsRoutingAgentId = (RoutingAgentId) iterator.next();

					if (this.getRoutingAgentId().equals(destCsRoutingAgentId)) {

						log.info("Forward message to myself. destCsRoutingAgkkkkkentId=" + destCsRoutingAgentId);
						continue;
	
					} else if (centralRoutingAgentToPipeMap.containsKey(destCsRoutingAgentId) || discoveryAgent.isDiscovering(destCsRoutingAgentId)) {
						
						onlineCache.put( clientRoutingAgentId, destCsRoutingAgentId );
						
						return destCsRoutingAgentId;
					}
				}
			}
		}

		return destCsRoutingAgentId;
	}

	/**
	 * Messages that have already expired are dropped silently. Priority 10 jumps ahead with
	 * cutInJob and all others are appended with offerJob; a false result means the queue was full
	 * and the message is lost.
	 */
	protected void relayMessage(Message message, RoutingAgentId destRoutingAgentId) {

		if (isTimeOut(message)){

			return;
		}

		RelayMessage relayMessage = new RelayMessage(message, destRoutingAgentId);

		boolean seccess = false;

		if (10 == message.getPriority()) {

			seccess = relayQueue.cutInJob(relayMessage);

		} else {

			seccess = relayQueue.offerJob(relayMessage);
		}

		if (!seccess) {

			log.warn(destRoutingAgentId + "'s relay queue is full, drop it directly!" );
		}
	}

	/**
	 * Runs on the relay queue's workers. Messages whose previous hop is offline are dropped first.
	 */
	private void processRelayMessage(RelayMessage relayMessage) {

		Message message = relayMessage.message;
		RoutingAgentId destRoutingAgentId = relayMessage.routingAgentId;

		if (destRoutingAgentId == null) {

			log.error("destRoutingAgentId is empty!");

			return;
		}

		if (!isSourceOnLine(message)) {

			message.setDebug(true);

			log.warn("**** this message source is offline, drop message \n" + message);

			return;
		}

		RoutingAgentId destCentralServerRid = null;

		try {

			// An intermediary already on the message means the destination is itself a central
			// server. Otherwise the client's server is looked up and the message is stamped, so
			// the MAX_RELAY_TIME window starts here.
			if (CommunicationUtility.getIntermediaryRoutingAgent(message) != null) {

				destCentralServerRid = destRoutingAgentId;
			} else {

				destCentralServerRid = findDestCentralserverRoutingAgentId(destRoutingAgentId);
				
				CommunicationUtility.setTimeStamp(message);
			}
		} catch (Exception ex) {
			log.error("", ex);		
			return;
			
		}

		if (destCentralServerRid != null) {

			// Tagging the message with the intermediary makes routeMessage send it to that server
			// rather than to the client.
			CommunicationUtility.setIntermediaryRoutingAgent(message, destCentralServerRid);

			JobSequencer centralQueue = getCentralQueue(destCentralServerRid);

			boolean seccess = (message.getPriority() == 10) ? centralQueue.cutInJob(message) : centralQueue.offerJob(message);

			if (!seccess) {

				log.warn("Server[" + destCentralServerRid + "]'s relay queue is full, drop it directly!");
			}

		} else {

			log.warn(destRoutingAgentId + " is not registed to a central server.");
		}
	}

	/**
	 * Get-or-create runs entirely under the map lock, so concurrent callers for one server share a
	 * single sequencer.
	 */
	private JobSequencer getCentralQueue(RoutingAgentId centralServerRaId) {

		JobSequencer queue = null;

		synchronized (centralRelayQueueMap) {

			if (centralRelayQueueMap.containsKey(centralServerRaId)) {

				queue = (JobSequencer) centralRelayQueueMap.get(centralServerRaId);

			} else {

				queue = new RouteMessageSequencer(centralServerRaId);

				centralRelayQueueMap.put(centralServerRaId, queue);
			}

		}

		return queue;

	}

	/**
	 * Drops expired messages. When no central pipe exists but discovery of that server is running,
	 * it waits 200 ms once and then routes anyway; routeMessage relays again if still no pipe is
	 * found.
	 */
	private void processRouteMessage(RoutingAgentId centralServerRaId, Message message) {

		if (isTimeOut(message)) {

			log.error("**** " + centralServerRaId.getName() + " is timeout when forwarding the message: " + message);
			return;
		}

		if (!centralRoutingAgentToPipeMap.containsKey(centralServerRaId)){

			if (!discoveryAgent.isDiscovering(centralServerRaId)) {

				log.warn("There is no central pipe and no discovery central pipe for message! " + routingAgentId + ", centralServerRaId=" + centralServerRaId+" ,  message ="+message.debug());
				closeCentralRelayQueue(routingAgentId);
				return;
			} else {

				WorkDistributor.sleep(200);
			}
		}

		routeMessage(message);

	}

	/**
	 * Messages addressed to this agent go to the listeners; every other message is forwarded.
	 */
	protected void handleIncommingMessage(Message message) {

		if (isMessageDeliveredToMe(message)) {

			notifyListeners(message);

		} else {

			routeMessage(message);
		}

	}

	/**
	 * A system message with no registered handler is forwarded when it is meant for someone else,
	 * and logged as an error when it is meant for this agent.
	 */
	protected void handleUnregisteredSystemMessage(Message message) {

		if (isMessageDeliveredToMe(message)) {
			
			log.error("System message is not regiested." );

			return;
		}

		routeMessage(message);

		return;
	}

	/**
	 * Registers this agent as a discovery listener before starting the discovery agent, which runs
	 * under a fresh id carrying only this agent's name. Six system message types are then mapped
	 * to their managers. Every known central server is discovered synchronously before any
	 * keep-alive job is scheduled.
	 */
	public void start() {

		discoveryAgent.addDiscoveryListener(this);

		discoveryAgent.start(new RoutingAgentId(getRoutingAgentId().getName()));

		SystemMessageManager systemMessageManager = InternalCommunicationFactory.getSingleton()
				.getSystemMessageManagerSingleton();

		systemMessageManager.registerSystemMessageListener(SystemMessageManager.TYPE_SYSTEM_MESSAGE_PARTICIPANT,
				new ParticipantSystemMessageManager());

		systemMessageManager.registerSystemMessageListener(SystemMessageManager.TYPE_SYSTEM_MESSAGE_DISCOVERY,
				new DiscoverySystemMessageManager());

		systemMessageManager.registerSystemMessageListener(SystemMessageManager.TYPE_SYSTEM_MESSAGE_SUBSCRIPTION,
				new SubscriptionSystemMessageManager());

		systemMessageManager.registerSystemMessageListener(SystemMessageManager.TYPE_SYSTEM_MESSAGE_PRESENCE,
					new PresenceSystemMessageManager());

		systemMessageManager.registerSystemMessageListener(SystemMessageManager.TYPE_SYSTEM_MESSAGE_SECURITY,
					new SecuritySystemMessageManager());

		systemMessageManager.registerSystemMessageListener(SystemMessageManager.TYPE_SYSTEM_MESSAGE_AUTHORIZATION,
					new AuthorizationSystemMessageManager());
		

		super.updateCentralServerCommunicationStatus(true);

		StopWatch watch = new StopWatch();

		watch.start();

		discoveryCentralservers();

		watch.stop();

		if (ENABLE_KEEP_ALIVE) {

			Runnable work = new Runnable() {

				public void run() {

					// Runs as one long-lived job on worker 2, looping for as long as
					// ENABLE_KEEP_ALIVE stays true.
					while (ENABLE_KEEP_ALIVE) {
						try {

							checkKeepAlives();
						} catch (Throwable ex) {

							log.error("", ex);
							ex.printStackTrace();

						} finally {

							try {
								// The sleep sits in finally, so a failing check still pauses for
								// the full interval instead of spinning.
								Thread.sleep(CENTRALSERVER_KEEP_ALIVE_INTERVAL);
							} catch (Exception ex1) {
							}

						}

					}

				}
			};

			WorkDistributor.getWorkDistributorSingleton().doWork(2,
					work, KEEP_ALIVE_INIT_DELAY);

		}

		// A second, fixed-rate job repeats central-server discovery and central-pipe keep-alives
		// every KEEP_ALIVE_INTERVAL.
		if (ENABLE_KEEP_ALIVE) {

			Runnable work = new Runnable() {

				public void run() {

					checkCentralserverKeepAlives();
				}
			};

			WorkDistributor.getWorkDistributorSingleton().doWorkAtFixedRate(
					1, work, KEEP_ALIVE_INIT_DELAY,
					KEEP_ALIVE_INTERVAL);
		}
	}

	/**
	 * Attempts discovery of every server from the database; returns immediately when another
	 * thread holds the semaphore.
	 */
	public void discoveryCentralservers() {

		boolean getSemaphore = false;

		try {

		
				getSemaphore = isDiscovering.tryAcquire();

				if (!getSemaphore) {

					log.info("*** CentralServer: another thread already started discovery all central servers process.");
					return;
				}

				List servers = centralserverService.getAllCentralservers();
				Centralserver centralserver;
				// discovery other central servers.
				for (Iterator iterator = servers.iterator(); iterator.hasNext();) {

					centralserver = (Centralserver) iterator.next();
					
					discoveryCentralserver(centralserver);
				}
			 
		} finally {

			if (getSemaphore) {

				isDiscovering.release();
			}
		}

	}

	/**
	 * Resolves the id by name through the database; this agent's own id and unknown names do
	 * nothing.
	 */
	public void discoveryCentralserver(RoutingAgentId routingAgentId) {
		if(this.getRoutingAgentId().equals(routingAgentId)) return;
		Centralserver centralserver = centralserverService.getCentralserverByRoutingAgentId(routingAgentId.getName());
		if(centralserver != null){
			discoveryCentralserver(centralserver);		
		}
	}
	
	/**
	 * Acts only when there is neither a central pipe nor a discovery in progress for the server.
	 * Before queuing discovery it probes the host over TCP on the configured discovery port,
	 * default 1901, and gives up with a warning if the host is unreachable.
	 */
	public void discoveryCentralserver(Centralserver centralserver) {
		if(centralserver == null || this.getRoutingAgentId().equals(centralserver.toRoutingAgentId()))	return;
			
		if (!(centralRoutingAgentToPipeMap.containsKey(centralserver.toRoutingAgentId()) || discoveryAgent
				.isDiscovering(centralserver.toRoutingAgentId()))) {

			int port = ResourceUtilities.getResourceInt("priritia4",
					"ServerDiscoveryPort", 1901);

			if (!TcpAccess.access(centralserver.getHostName(), port)) {

				log.warn("*** CentralServer: " + centralserver.getHostName()
						+ " central server is not accessible! ");
				return;
			}

			String initParameters = centralserver.toServerQueryString();

			Map parameters = new HashMap();

			parameters.put("RAinitParameters", initParameters);

			log.info("*** CentralServer: discovery another central server: " + initParameters);

			discoveryAgent.addDiscoveryToRoutingAgent(centralserver.toRoutingAgentId(), parameters);

		}		
	}

	/**
	 * Refreshes discovery first, so servers missing a pipe are retried before the central pipes
	 * get their keep-alive check.
	 */
	private void checkCentralserverKeepAlives() {

		StopWatch watch = new StopWatch();
		watch.start();
		discoveryCentralservers();
		watch.stop();

		generateAndCheckKeepAlives(centralRoutingAgentToPipeMap);
		
	}

	/**
	 * Walks the direct map without locking it. Each pipe state whose pipe is null or idle beyond
	 * KEEP_ALIVE_THRESHHOLD is closed and removed, and a container left empty is then removed from
	 * the map. Example: with a 120000 ms threshold, a pipe last heard 130000 ms ago is closed with
	 * close event 5.
	 */
	private void checkKeepAlives() {

		StopWatch watch = new StopWatch();

		watch.start();

		int closedCount = 0;

		PipeContainer pipeContainer;

		Map.Entry entry;

		PipeState pipeState;

		Pipe pipe;

		int routingAgentCount = directRoutingAgentToPipeMap.size();
		boolean doClosePipeState = false;
		long lastIoTime;
		

		for (Iterator iter = directRoutingAgentToPipeMap.values().iterator(); iter.hasNext();) {

			pipeContainer = (PipeContainer) iter.next();

			try {
				for (Iterator iterator = pipeContainer.getPipeMap().entrySet().iterator(); iterator
						.hasNext();) {

					entry = (Map.Entry) iterator.next();
					pipeState = (PipeState) entry.getValue();
					pipe = pipeState.getPipe();
					doClosePipeState = false;
					if (pipe == null){
						doClosePipeState = true;
					}else{
						lastIoTime = pipeState.getReceiveLastTime(); 
						if (System.currentTimeMillis() - lastIoTime > KEEP_ALIVE_THRESHHOLD) {
							log.info( "====>> CheckKeepAlives: Pipe is closed by server: " + pipeState.getPipe() + ", Threshold=" + KEEP_ALIVE_THRESHHOLD );
							pipeState.getPipe().setCloseEvent(5);
							doClosePipeState = true;
						}
					}
					
					
					if (doClosePipeState) {
						log.info("== will invoke pipeState closePipe(), pipe="+pipeState.getPipe());
						pipeState.closePipe();
						iterator.remove();
 						closedCount++;
					}
				}
			} catch (Exception ex) {
				log.error("", ex);
			}
			
			if(pipeContainer != null && pipeContainer.getPipeMap() != null && pipeContainer.getPipeMap().isEmpty() && iter != null ){
				iter.remove();
			}
			

		}

		watch.stop();

		log.info(routingAgentCount + " checkKeepAlives used time: " + watch
				+ ", closed pipe count: " + closedCount);
		
		closePipesCount.set(closePipesCount.get() + closedCount);
	}

	/**
	 * Turns the participant lookup's routing agent names into RoutingAgentId objects, keeping
	 * their order.
	 */
	protected List getDestRoutingAgentIds(List destParticipantIds) throws Exception {
		DatabaseAgent dbAgent = DatabaseAgentImpl.getDatabaseAgentSingleton();

		List list = dbAgent.findRoutingAgentByParticipants(destParticipantIds);

		List routingAgentIdList = new ArrayList();

		for (Iterator iterator = list.iterator(); iterator.hasNext();) {

			String name = (String) iterator.next();

			routingAgentIdList.add(new RoutingAgentId(name));
		}

		return routingAgentIdList;

	}

	public void handlePipeConnected(Pipe pipe) {

	}

	protected Integer[] getTypes() {

		return TYPES_SPEED;
	}

	/**
	 * Places no limit on how many destination participants a message may have.
	 */
	protected int getDestParticipantsLimt() {

		return Integer.MAX_VALUE;
	}

	/**
	 * The intermediary server, when present, overrides the relay destination; with neither set,
	 * the superclass routes the message. With a direct pipe, the relay headers are stripped, this
	 * agent is appended to the routing table and the message is sent. Without one, it is queued
	 * for relay.
	 */
	public void routeMessage(Message message) {

		try {

			if (!isSourceOnLine(message)) {

				message.setDebug(true);

				log.warn("**** this message source is offline, drop message \n" + message);

				return;
			}

			RoutingAgentId destRoutingAgentId = CommunicationUtility.getRelayDestRoutingAgentId(message);

			RoutingAgentId serverDestRoutingAgentId = CommunicationUtility.getIntermediaryRoutingAgent(message);

			if (serverDestRoutingAgentId != null) {

				destRoutingAgentId = serverDestRoutingAgentId;
			}

			if (destRoutingAgentId == null) {

				super.routeMessage(message);

				return;
			}

			PipeContainer directPipeContainer = findPipeContainer(destRoutingAgentId);
			
			Pipe fastestPipe = directPipeContainer == null ? null : directPipeContainer.getFastestPipe();

			if (fastestPipe != null) {

				CommunicationUtility.removeSourcePipe(message);

				CommunicationUtility.removeIntermediaryRoutingAgent(message);
				
				CommunicationUtility.removeTimeStamp(message);

				// The relay destination is kept when an intermediary was present, because the
				// receiving server's routeMessage reads it to reach the client.
				if (serverDestRoutingAgentId == null) {

					CommunicationUtility.removeRelayDestRoutingAgentId(message);
				}

				CommunicationUtility.addRoutingTableList(message, this.getRoutingAgentId());
				
				fastestPipe.sendMessage(message);

			} else {
				
				relayMessage(message, destRoutingAgentId);
			}

		} catch (Exception e) {

			log.error("", e);
		}

	}

	/**
	 * The routing table's last entry is the previous hop. An empty table, or this agent as last
	 * hop, counts as online; any other hop needs a live pipe from this agent.
	 */
	protected boolean isSourceOnLine(Message message) {

		List routingTable = CommunicationUtility.getRoutingTableList(message);

		if (CollectionUtil.isEmpty(routingTable)) {

			return true;
		}

		RoutingAgentId previousRoutingAgentId = (RoutingAgentId) routingTable.get(routingTable.size() - 1);

		if (routingAgentId.equals(previousRoutingAgentId)) {

			return true;
		}

		return hasPipe(previousRoutingAgentId);
	}

	public int getRelayQueueStatSize() {

		return relayQueue.size();
	}

	public int getRelayQueueStatMaxSize() {

		return relayQueueMaxSize;
	}

	public Pipe getFastestPipe(RoutingAgentId remoteRoutingAgentId) {

		PipeContainer container = findPipeContainer(remoteRoutingAgentId);

		return container != null ? container.getFastestPipe() : null;
	}

	public final Map getDirectRoutingAgentToPipeMap() {
		return directRoutingAgentToPipeMap;
	}

	/**
	 * Builds text such as "RelayServer1:<id>\n\t>>RelayQueueSize:3\n" for each entry. It reads the
	 * map without its lock, and on an exception it logs it and returns what was built so far.
	 */
	public String getRelayServerInfo() {

		StringBuffer strBuffer = new StringBuffer();

		try {

			if (!centralRelayQueueMap.isEmpty()) {

				int count = 1;

				for (Iterator it = centralRelayQueueMap.entrySet().iterator(); it.hasNext();) {

					Map.Entry entry = (Map.Entry) it.next();
					Object rid = entry.getKey();
					Object queue = entry.getValue();
					int queueSize = queue == null ? 0 : ((JobSequencer) queue).size();

					strBuffer.append("RelayServer").append(count).append(":").append(rid).append("\n\t")
							.append(">>RelayQueueSize:").append(queueSize).append("\n");

					count++;
				}
			}
		} catch (Exception e) {

			log.error(e);
		}

		return strBuffer.toString();
	}

	/**
	 * Pairs a message with the destination id it was relayed for, as one relay-queue job.
	 */
	private class RelayMessage {

		final Message message;
		final RoutingAgentId routingAgentId;

		public RelayMessage(Message message, RoutingAgentId routingAgentId) {

			this.message = message;
			this.routingAgentId = routingAgentId;
		}
	}

	/**
	 * Entries expire timeout ms after put; get evicts an expired entry when it is read, and clear
	 * removes only expired entries. Example: with timeout 30000, a value put at t reads back as
	 * null from t+30000 on, since dt >= timeout.
	 */
	private class TimerCache {

		private final long timeout;

		private final Map map;

		public TimerCache(long timeout) {

			this.timeout = timeout;

			map = new ConcurrentHashMap();
		}

		public Object get(Object key) {

			CacheValue cacheValue = (CacheValue) map.get(key);

			if (cacheValue == null) {

				return null;
			}

			if (cacheValue.isTimeout()) {

				map.remove(key);

				return null;

			} else {

				return cacheValue.getValue();
			}

		}

		public void put(Object key, Object value) {

			map.put(key, new CacheValue(value));
		}

		public void remove(Object key) {

			map.remove(key);
		}

		public void clear() {

			for (Iterator iterator = map.values().iterator(); iterator.hasNext();) {

				CacheValue cacheValue = (CacheValue) iterator.next();

				if (cacheValue.isTimeout()) {

					iterator.remove();
				}
			}
		}

		private class CacheValue {

			private Object value;

			private long creationTime;

			public CacheValue(Object v) {
				creationTime = System.currentTimeMillis();
				value = v;
			}

			public synchronized Object getValue() {
				return value;
			}

			public synchronized boolean isTimeout() {

				long dt = System.currentTimeMillis() - creationTime;

				return dt >= timeout;
			}
		}

	}

	/**
	 * Per-central-server queue holding up to 2000 jobs (10000 / 5); each job is passed, together
	 * with its server id, to processRouteMessage.
	 */
	private class RouteMessageSequencer extends JobSequencer {

		private final RoutingAgentId centralServerRaId;

		public RouteMessageSequencer(RoutingAgentId raId) {

			super(DEFAULT_MESSAGE_QUEUE_MAX_SIZE / 5, 2);

			centralServerRaId = raId;
		}

		public void processJob(Object obj) {

			Message message = (Message) obj;

			processRouteMessage(centralServerRaId, message);
		}
	}

}
