/*
 * Coordinates the discovery of pipes from the local routing agent to central servers and to other
 * routing agents. start() takes the local IP from the routing agent ID and calls init(), which
 * starts the TCP and UDP discovery handlers and schedules discoverCentralServer() on the
 * WorkDistributor. That loop waits for sign-in, fetches central-server endpoints over HTTPS, adds
 * HTTP relay variants and hands them to processInitParameter(), which starts one initiator per
 * usable pipe type. Handlers and initiators report back through handleDiscovery(), which forwards
 * successes to the registered listeners, resets protocol state and wakes waiters. The per-agent
 * map discoveryRoutingAgentStates is shared by all paths and stops a second discovery to the same
 * routing agent.
 */
package com.priritia.communication.routing.discovery;

import com.priritia.communication.CommunicationFactory;
import com.priritia.communication.Message;
import com.priritia.communication.ParticipantId;
import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.RoutingAgentImpl;
import com.priritia.communication.routing.discovery.httpRelay.HttpRelayPipeDiscoveryInitiator;
import com.priritia.communication.routing.discovery.niotcp.NioTcpPipeDiscoveryHandler;
import com.priritia.communication.routing.discovery.niotcp.NioTcpPipeDiscoveryInitiator;
import com.priritia.communication.routing.discovery.tcpDirect.TcpDirectPipeDiscoveryHandler;
import com.priritia.communication.routing.discovery.tcpDirect.TcpDirectPipeDiscoveryInitiator;
import com.priritia.communication.routing.discovery.udpTraversal.UdpPipeDiscoveryInitiatorImpl;
import com.priritia.communication.routing.discovery.udpTraversal.UdpTraversalPipeDiscoveryHandler;
import com.priritia.communication.routing.discovery.udpTraversal.UdpTraversalPipeDiscoveryInitiator;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.util.AvailableTcpPortFinder;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.HttpClientUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemSynchronizingAgent;
import com.priritia.communication.util.TcpAccess;
import com.priritia.util.CollectionUtil;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.StringUtil;
import com.priritia.util.concurrent.WorkDistributor;
import com.priritia.util.exception.ConnectionException;
import com.priritia.util.exception.DiscoveryException;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.priritia.util.performance.StopWatch;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentMap;
import edu.emory.mathcs.backport.java.util.concurrent.Semaphore;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicBoolean;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

import lorlelin.webTop.client.AuthenticationListener;
import lorlelin.webTop.client.AuthenticationInfo;

/**
 * Acts as the discovery agent and also as the listener of its own handlers and initiators. It also
 * listens for authentication changes, so a central-server discovery that is waiting for sign-in
 * can resume.
 */
public class DiscoveryAgentImpl
		implements DiscoveryAgent
		,
		DiscoveryListener
		, AuthenticationListener
{
	protected static Logger log = LoggerFactory.getLogger(com.priritia.communication.routing.discovery.DiscoveryAgentImpl.class);
	/**
	 * Read once when the class loads, so later changes to the logger level do not affect the debug
	 * branches.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();
	protected static final int MAX_RETRY_COUNT = ResourceUtilities.getResourceInt(
			"priritia4", "DefaultConnectionRetryCount", 3);
	/**
	 * Debug setting for relay testing; when set, no discovery to other routing agents is started.
	 */
	protected static final String DEBUG_RELAY = ResourceUtilities.getResourceString(
			"priritia4", "DebugRelay", null);
	/**
	 * Protocols are picked with an indexOf substring test. The default "tcp udp" starts both
	 * handlers, and any value containing "http" adds relay entries in
	 * discoverCentralServerConnections().
	 */
	protected static final String PROTOCOLS = ResourceUtilities.getResourceString(
			"priritia4", "Protocols", "tcp udp").toLowerCase();
	/**
	 * Relay path and port written into the cloned relay entries built in
	 * discoverCentralServerConnections().
	 */
	protected static final String HTTP_RELAY_URL = ResourceUtilities.getResourceString(
			"priritia4", "HttpRelayUrlPath");
	protected static final int HTTP_RELAY_PORT = ResourceUtilities.getResourceInt("priritia4",
			"ServletPort", 80);
	protected static final int ROUTINGAGENTIDIPSTART = ResourceUtilities.getResourceInt(
			"priritia4",
			"RA-id-ipaddress-start", 15);
	/**
	 * Sent as the "version" query parameter. A "no-server=version-error" reply makes
	 * getListOfAvailableCentralServers() throw a DiscoveryException.
	 */
	protected static final String PRIRITIA_VERSION = ResourceUtilities.getResourceString(
			"priritia4",
			"version", "4.0");
	protected static final int WAITING_SERVER_SECOND = 10;
	/**
	 * Used both as the step size of the retry backoff in discoverCentralServer() and as the wait
	 * in seconds passed to DiscoveryException when there is no server.
	 */
	protected static final int MAX_CONTINUE_RETRY = 10;
	protected static DiscoveryAgent discoveryAgentSingleton = null;
	/**
	 * Compared with candidate addresses so that UDP and HTTP relay pipes to the same host are
	 * skipped.
	 */
	protected static String localIP = CommunicationUtility.getLocalIPAddress();
	/**
	 * The TCP handler listens on this port and the UDP handler on this port + 2.
	 */
	protected final int listeningPort;
	protected final List listenerList;
	/**
	 * Flipped once in init(), so the handlers and central-server discovery start at most once per
	 * instance.
	 */
	protected final AtomicBoolean initialized = new AtomicBoolean(false);
	/**
	 * Released when a central server pipe has been found; discoverCentralServer() waits on it.
	 */
	private final Semaphore linkCentralServerSemaphore = new Semaphore(1);
	/**
	 * Keyed by RoutingAgentId in insertion order. The first value is what the getCentalServer*
	 * accessors return, and the map doubles as the monitor for waiting until an entry exists.
	 */
	protected final LinkedHashMap centralserverInfos = new LinkedHashMap();
	/**
	 * Holds one DiscoveryRoutingAgentState per routing agent. If a key is present,
	 * addDiscoveryToRoutingAgent() does not start a new discovery for that agent.
	 */
	protected final ConcurrentMap discoveryRoutingAgentStates;
	protected RoutingAgentId localRoutingAgentId;
	protected PipeDiscoveryHandler tcpPipeDiscoveryHandler;
	protected PipeDiscoveryHandler udpPipeDiscoveryHandler;
	protected Long userItemId;
	protected Long nodeId;
	/**
	 * discoverCentralServer() waits on this monitor while no user is signed in.
	 * authenticationInfoChanged(true) and stop() notify it.
	 */
	private Object authentication = new Object();
	protected String localRoutingAgentIdIP;
	/**
	 * Begun in discoverCentralServer() when the central pipe is not ready, and ended in
	 * handleDiscovery() when a central-server pipe arrives.
	 */
	private StopWatch discoveryWatch = new StopWatch("CentralServerDiscovery");
	protected String webUrl = null;
	/**
	 * When greater than zero, it is sent as the "serverNo" query parameter.
	 */
	private int centralserverNo = ResourceUtilities.getResourceInt("priritia4","CentralserverNo",0);
	private boolean isScalability = ResourceUtilities.getResourceBoolean("priritia4","ScalabilityStatistic",false);
	/**
	 * Number of synchronous send attempts in requestRoutingAgentInitParameter().
	 */
	static final int initParameterTryCount = 2;

	/**
	 * Protected so that instances come from getDiscoveryAgentSingleton(). Registering here means
	 * authentication changes reach the instance even before start().
	 */
	protected DiscoveryAgentImpl()
	{
		final int port = ResourceUtilities.getResourceInt("priritia4",
				"TcpDiscoveryHandlerPort", 1234);
		// Uses the first free TCP port at or above the configured port, which defaults to 1234.
		listeningPort = AvailableTcpPortFinder.getNextAvailable(port);
		discoveryRoutingAgentStates = new ConcurrentHashMap(32);
		listenerList = Collections.synchronizedList(new ArrayList());
		AuthenticationInfo.addAuthenticationListener(this);
	}

	/**
	 * The implementation class name comes from configuration and differs for a central server. The
	 * constructor is made accessible because subclasses may keep it protected. Any exception while
	 * loading or constructing, including a missing class name, falls back to a plain
	 * DiscoveryAgentImpl.
	 */
	public static synchronized DiscoveryAgent getDiscoveryAgentSingleton()
	{
		if (discoveryAgentSingleton == null)
		{
			final String discoveryAgentClassName = getDiscoveryAgentImplementation();
			try
			{
				final Class discoveryAgentClass = Class.forName(discoveryAgentClassName);
				final Constructor constructor = discoveryAgentClass.getDeclaredConstructor();
				final boolean oldAccessible = constructor.isAccessible();
				try
				{
					constructor.setAccessible(true);
					discoveryAgentSingleton = (DiscoveryAgent) constructor.newInstance();
				}
				finally
				{
					// Restores the previous accessibility flag whether or not construction
					// succeeded.
					constructor.setAccessible(oldAccessible);
				}
			}
			catch (Exception e)
			{
				log.error("", e);
				discoveryAgentSingleton = new DiscoveryAgentImpl();
			}
		}
		return discoveryAgentSingleton;
	}

	private static String getDiscoveryAgentImplementation()
	{
		return InternalCommunicationFactory.isCentralServer() ? ResourceUtilities.getResourceString(
				"priritia4", "CentralServerDiscoveryAgentImpl") : ResourceUtilities.getResourceString(
				"priritia4", "DiscoveryAgentImpl");
	}

	protected Map getDiscoveryRoutingAgentStates()
	{
		return discoveryRoutingAgentStates;
	}

	/**
	 * Blocks until getListOfAvailableCentralServers() has stored at least one entry, re-checking
	 * every 5 seconds. An interrupt leaves the loop, and if the map is still empty, next() throws
	 * NoSuchElementException.
	 */
	private RoutingAgentConnectionInfo getRoutingAgentConnectionInfo()
	{
		synchronized (centralserverInfos)
		{
			while (centralserverInfos.isEmpty())
			{
				try
				{
					centralserverInfos.wait(5000);
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
			return (RoutingAgentConnectionInfo) centralserverInfos.values().iterator().next();
		}
	}

	public RoutingAgentId getCentalServerRoutingAgentId()
	{
		return getRoutingAgentConnectionInfo().getRoutingAgentId();
	}

	public ParticipantId getCentalServerParticipantId()
	{
		return getRoutingAgentConnectionInfo().getParticipantId();
	}

	public String getCentalServerIP()
	{
		return getRoutingAgentConnectionInfo().getIPaddress();
	}

	public boolean isStarted()
	{
		return initialized.get();
	}

	public synchronized void start(RoutingAgentId localRoutingAgentId)
	{
		if (this.localRoutingAgentId != null)
		{
			// A second start() is rejected because the handlers and local IP are bound to the
			// first ID.
			throw new Error("Error to start discovery agent twice!");
		}
		this.localRoutingAgentId = localRoutingAgentId;
		final String str = this.localRoutingAgentId.getName();
		final int lastIndex = str.lastIndexOf('-');
		localRoutingAgentIdIP = str.substring(lastIndex + 1);
		try
		{
			InetAddress.getByName(localRoutingAgentIdIP);
		}
		catch (UnknownHostException e)
		{
			log.error("Routing agent ID:" + localRoutingAgentId
					+ " does not end in a valid IP address!");
			// With an empty suffix, endsWith("") is true for every name, so processInitParameter()
			// then creates no UDP traversal initiators.
			localRoutingAgentIdIP = "";
		}
		if (DEBUG)
		{
			log.debug(str + "'s localRoutingAgentIdIP=" + localRoutingAgentIdIP);
		}
		// init() runs inside this synchronized method, so its 3-second sleep delays start()'s
		// return.
		init();
	}

	/**
	 * Clears all per-agent state and stops the NIO handler's and UDP traversal's activity. It also
	 * wakes a discoverCentralServer() that is waiting for sign-in, so its loop can see the
	 * shutdown status.
	 */
	public void stop()
	{
		discoveryRoutingAgentStates.clear();
		if (tcpPipeDiscoveryHandler instanceof NioTcpPipeDiscoveryHandler)
		{
			NioTcpPipeDiscoveryHandler nioHandler
					= (NioTcpPipeDiscoveryHandler) tcpPipeDiscoveryHandler;
			nioHandler.stopAll();
		}
		UdpTraversalPipeDiscoveryInitiator.shutDown();
		synchronized (authentication)
		{
			authentication.notify();
		}
	}

	public void reset()
	{
		discoveryRoutingAgentStates.clear();
	}

	/**
	 * The guards run in order: relay debug mode, central pipe readiness, sign-in, an existing
	 * pipe, then an existing state. Each guard returns silently, so a caller gets no signal that
	 * nothing was started.
	 */
	public void addDiscoveryToRoutingAgent(RoutingAgentId routingAgentId,
			Map initParameters)
	{
		if (StringUtils.isNotEmpty(DEBUG_RELAY))
		{
			return;
		}
		if (!centralPipeIsReady())
		{
			if (DEBUG)
			{
				log.debug("Central server pipe is not ready! Please wait!");
			}
			CommunicationUtility.debugTrace("**** prepare start discovery to Rid: " + routingAgentId + ", but Central server pipe is not ready! Please wait!", getClass());
			return;
		}
		boolean forceAuthentication = ResourceUtilities.getResourceBoolean("priritia4",
				"FORCE_AUTHENTICATION", true);
		if (forceAuthentication && AuthenticationInfo.getAuthenticatedLocalParticipant() == null
				&& !AuthenticationInfo.getIsAuthenticated())
		{
			return;
		}
		final RoutingAgentImpl routingAgent
				= (RoutingAgentImpl) InternalCommunicationFactory.getSingleton().
						getRoutingAgentSingleton();
		if (routingAgent.hasPipe(routingAgentId))
		{
			return;
		}
		if (initDiscoveryRoutingAgentState(routingAgentId))
		{
			/*
			 * Discovery is only started when no state exists yet for this routing agent,
			 * so one discovery runs per routing agent at a time.
			 */
			log.info("------------Start discovery for routing agent: " + routingAgentId);
			// Runs on the WorkDistributor. If no init parameters can be obtained, the worker
			// removes the state again so that a later call can retry.
			new DiscoverRoutingAgentThread(routingAgentId, initParameters).startDiscovery();
		}
	}

	/* (non-Javadoc)
	 * @see
	 * com.priritia.communication.routing.discovery.DiscoveryAgent#addDiscoveryToRoutingAgent
	 * (com.priritia.communication.routing.RoutingAgentId) */
	public void addDiscoveryToRoutingAgent(RoutingAgentId routingAgentId)
	{
		addDiscoveryToRoutingAgent(routingAgentId, null);
	}

	/* (non-Javadoc)
	 * @see
	 * com.priritia.communication.routing.discovery.DiscoveryAgent#addDiscoveryToRoutingAgents
	 * (java.util.List, java.util.Map) */
	public void addDiscoveryToRoutingAgents(List routingAgentIdList, Map initParameters)
	{
		for (final Iterator iter = routingAgentIdList.iterator(); iter.hasNext();)
		{
			RoutingAgentId id = (RoutingAgentId) iter.next();
			addDiscoveryToRoutingAgent(id, initParameters);
		}
	}

	/* (non-Javadoc)
	 * @see
	 * com.priritia.communication.routing.discovery.DiscoveryAgent#removeDiscoveryToRoutingAgent
	 * (com.priritia.communication.routing.RoutingAgentId) */
	public void removeDiscoveryToRoutingAgent(RoutingAgentId routingAgentId)
	{
		discoveryRoutingAgentStates.remove(routingAgentId);
	}

	/* (non-Javadoc)
	 * @see com.priritia.communication.routing.discovery.DiscoveryAgent#removeDiscoveryToRoutingAgents
	 * (java.util.List) */
	public void removeDiscoveryToRoutingAgents(List routingAgentIdList)
	{
		for (final Iterator iter = routingAgentIdList.iterator(); iter.hasNext();)
		{
			RoutingAgentId id = (RoutingAgentId) iter.next();
			removeDiscoveryToRoutingAgent(id);
		}
	}

	/* (non-Javadoc)
	 * @see
	 * com.priritia.communication.routing.discovery.DiscoveryAgent#addDiscoveryListener(com
	 * .priritia.communication.routing.discovery.DiscoveryListener) */
	public void addDiscoveryListener(DiscoveryListener listener)
	{
		listenerList.add(listener);
	}

	/* (non-Javadoc)
	 * @see
	 * com.priritia.communication.routing.discovery.DiscoveryAgent#removeDiscoveryListener
	 * (com.priritia.communication.routing.discovery.DiscoveryListener) */
	public void removeDiscoveryListener(DiscoveryListener listener)
	{
		listenerList.remove(listener);
	}

	/**
	 * Called by handlers for incoming pipes and by initiators for outgoing attempts. The state is
	 * created first because a handler may report an agent this object never started a discovery
	 * for. A null pipe means the attempt failed.
	 */
	public void handleDiscovery(DiscoveryEvent event)
	{
		final int pipeType = event.getPipeType();
		RoutingAgentId agentid = event.getRoutingAgentId();
		if (agentid == null)
		{
			log.error("Routing agent id is null.");
			return;
		}
		initDiscoveryRoutingAgentState(agentid);
		final DiscoveryRoutingAgentState agentState = (DiscoveryRoutingAgentState) discoveryRoutingAgentStates.
				get(agentid);
		DiscoveryProtocolState protocolState = agentState.getDisoveryProtocolState(pipeType);
		if (event.getPipe() == null)
		{
			// A failed attempt against an offline agent drops the whole state, so a later add can
			// start over. For an online agent only this protocol's state is reset, and the agent's
			// entry stays.
			if (!CommunicationFactory.getSingleton().getParticipantManagerSingleton().routingAgentIsOnline(
					agentid))
			{
				log.info(
						"Remove routing agent from [discoveryRoutingAgentStates] if discover failed and the rount agent is offline."
						+
						"rid: " + agentid);
				discoveryRoutingAgentStates.remove(agentid);
			} else
			{
				protocolState.reset();
			}
			return;
		}
		// Event type 4 marks a central-server pipe and 3 marks any other routing agent. It is set
		// before listeners see the event.
		int type = 4;
		if (!agentState.getIsCentralServer())
		{
			type = 3;
		}
		event.setType(type);
		// Iterates over a copy of the synchronized list, so listeners can add or remove listeners
		// during the callback without breaking the iteration.
		for (final Iterator iter = new ArrayList(listenerList).iterator(); iter.hasNext();)
		{
			DiscoveryListener listener = (DiscoveryListener) iter.next();
			listener.handleDiscovery(event);
		}
		protocolState.reset();
		if (agentState.getIsCentralServer())
		{
			// Lets the tryAcquire in discoverCentralServer() return early instead of waiting out
			// its full timeout.
			linkCentralServerSemaphore.release();
			// stop stopWatch
			discoveryWatch.end(getEndStr());
		}
		synchronized (agentState)
		{
			// Wakes processInitParameter() when it is waiting on this agent state after starting a
			// TCP initiator.
			agentState.notifyAll();
		}
	}

	public void notifyPipeClosed(Pipe pipe)
	{
	}

	/**
	 * Returns null when no state exists for the agent.
	 */
	private DiscoveryProtocolState getDiscoveryProtocolState(RoutingAgentId agentid,
			int type)
	{
		final DiscoveryRoutingAgentState agentState = (DiscoveryRoutingAgentState) discoveryRoutingAgentStates.
				get(agentid);
		return null == agentState ? null : agentState.getDisoveryProtocolState(type);
	}

	private String getEndStr()
	{
		if (userItemId != null)
		{
			return "userId=" + userItemId;
		} else if (nodeId != null)
		{
			return "nodeId=" + nodeId;
		}
		return "";
	}

	/**
	 * Runs on a WorkDistributor thread scheduled by init(). It first waits for sign-in when
	 * FORCE_AUTHENTICATION is on, then loops until the routing agent reports a central pipe or the
	 * WorkDistributor shuts down.
	 */
	public synchronized void discoverCentralServer()
	{
		boolean forceAuthentication = ResourceUtilities.getResourceBoolean("priritia4",
				"FORCE_AUTHENTICATION", true);
		// Exits when a local participant or the authenticated flag is present, or on shutdown.
		// Between checks it waits 20 seconds or until notified.
		while (forceAuthentication && !WorkDistributor.getWorkDistributorSingleton().
				getShutdownStatus())
		{
			if (AuthenticationInfo.getAuthenticatedLocalParticipant() != null
					|| AuthenticationInfo.getIsAuthenticated())
			{
				break;
			}
			if (DEBUG)
			{
				log.debug(
						"user does not sign in yes, delay discoverCentralServer().");
			}
			synchronized (authentication)
			{
				try
				{
					authentication.wait(20000);
				}
				catch (InterruptedException e1)
				{
				}
			}
		}

		int retryCount = 0;
		final boolean isReady = centralPipeIsReady();
		if (!isReady)
		{
			// start Stopwatch
			discoveryWatch.begin();
		}
		CommunicationUtility.debugTrace("**** discovery central pipe, centralPipeIsReady?["
				+ isReady + "]", getClass());
		// confirm centralPipeIsReady again.
		while (!centralPipeIsReady())
		{
			if (WorkDistributor.getWorkDistributorSingleton().getShutdownStatus())
			{
				CommunicationUtility.debugTrace("*** WorkDistributor is shutdown status, exit central pipe discovery process.", getClass());
				log.warn("*** WorkDistributor is shutdown status, exit central pipe discovery process.");
				break;
			}
			retryCount++;
			// Backoff grows every 10 retries. Retries 1 to 9 wait 5000 ms, 10 to 19 wait 10000 ms,
			// and from retry 240 the 125000 ms result is capped at 120000.
			long waitingTime = 5000 * (retryCount / MAX_CONTINUE_RETRY + 1);
			if (waitingTime > 120000)
			{
				waitingTime = 120000;
			}
			StopWatch watchDiscoveryWait = new StopWatch("CentralServerDiscovery" +
					"-waitingCS");
			watchDiscoveryWait.begin();
			try
			{
				// Returns only the entries for which an initiator was started. The semaphore is
				// waited on only when at least one was started.
				final List centerServerInfo = discoverCentralServerConnections();
				if (!CollectionUtil.isEmpty(centerServerInfo))
				{
					try
					{
						// The semaphore starts with one permit, so the first tryAcquire returns at
						// once. On a timeout a permit is put back, so the next round can also pass
						// immediately.
						if (!linkCentralServerSemaphore.tryAcquire(waitingTime, TimeUnit.MILLISECONDS))
						{
							if (DEBUG)
							{
								log.debug("(" + retryCount + ") Failed discover server.");
							}
							linkCentralServerSemaphore.release();
						}
					}
					catch (InterruptedException e)
					{
						linkCentralServerSemaphore.release();
						break;
					}
				}
			} catch (ConnectionException e1)
			{
				log.warn("ConnectionException:" + e1);
				// No server list was fetched. Retries that are not a multiple of 10 loop again at
				// once without sleeping, and every 10th retry waits 10000 ms.
				if (retryCount % MAX_CONTINUE_RETRY != 0)
				{
					continue;
				}
				waitingTime = 10000;
			} catch (DiscoveryException ex)
			{
				// The exception carries seconds. A "waiting-server-time=30" reply gives 30000 ms,
				// and a no-server reply gives 10 s.
				waitingTime = ex.getWaitingTime() * 1000L;
			}
			// Sleeps 1 s before re-checking readiness, then sleeps the rest of waitingTime, so a
			// round without success lasts waitingTime in total.
			WorkDistributor.sleep(1000);
			if (centralPipeIsReady())
			{
				log.info("Discover success! count(" + retryCount + ")");
				break;
			}
			log.info(retryCount + ") Waiting[" + waitingTime
					+ "] for discover server.");
			WorkDistributor.sleep(waitingTime - 1000);
			watchDiscoveryWait.end(getEndStr());
		}
		CommunicationUtility.debugTrace("**** Discover central server finished.", getClass());
	}

	/**
	 * A handler that fails to start with IOException is only logged, and central-server discovery
	 * is still scheduled. The 3-second sleep gives that work time to begin before start() returns.
	 */
	protected void init()
	{
		if (initialized.compareAndSet(false, true))
		{
			try
			{
				initDiscoveryHandler();
			}
			catch (IOException e)
			{
				log.error("", e);
			}
			final Runnable work = new Runnable()
			{

				public void run()
				{
					discoverCentralServer();
				}
			};
			final int highPriority = 2;
			WorkDistributor.getWorkDistributorSingleton().doWork(highPriority, work);
			WorkDistributor.sleep(3000);
		}
	}

	/**
	 * Each handler is created only when it does not exist yet and its protocol appears in
	 * PROTOCOLS. The NIO TCP handler is the default unless NonBlockingSocket is false.
	 */
	protected void initDiscoveryHandler() throws IOException
	{
		if (tcpPipeDiscoveryHandler == null && PROTOCOLS.indexOf("tcp") >= 0)
		{
			final boolean USE_NIO_SOCKET
					= ResourceUtilities.getResourceBoolean("priritia4", "NonBlockingSocket", true);
			if (USE_NIO_SOCKET)
			{
				tcpPipeDiscoveryHandler
						= new NioTcpPipeDiscoveryHandler(localRoutingAgentId, listeningPort);
			} else
			{
				tcpPipeDiscoveryHandler
						= new TcpDirectPipeDiscoveryHandler(localRoutingAgentId, listeningPort);
			}
			tcpPipeDiscoveryHandler.addDiscoveryListener(this);
			tcpPipeDiscoveryHandler.startDiscoveryHandling();
		}
		if (udpPipeDiscoveryHandler == null && PROTOCOLS.indexOf("udp") >= 0)
		{
			udpPipeDiscoveryHandler
					= new UdpTraversalPipeDiscoveryHandler(localRoutingAgentId, listeningPort + 2);
			udpPipeDiscoveryHandler.addDiscoveryListener(this);
			udpPipeDiscoveryHandler.startDiscoveryHandling();
		}
	}

	/**
	 * The central pipe counts as ready exactly when the routing agent reports its communication
	 * status as true.
	 */
	private boolean centralPipeIsReady()
	{
		return InternalCommunicationFactory.getSingleton().getRoutingAgentSingleton()
				.getCommunicationStatus();
	}

	/**
	 * @return List of RoutingAgentConnectionInfo for which a discovery was started
	 * @throws DiscoveryException
	 * @throws ConnectionException
	 */
	protected List discoverCentralServerConnections()
			throws DiscoveryException, ConnectionException
	{
		final StopWatch watchCSString = new StopWatch("CentralServerDiscovery" +
				"-getCSString");
		watchCSString.begin();
		final List centralServers = getListOfAvailableCentralServers();
		// end Stopwatch
		watchCSString.end(getEndStr());
		// An empty list is turned into a ConnectionException, which discoverCentralServer()
		// retries quickly.
		if (centralServers.isEmpty())
		{
			throw new ConnectionException(
					"getCSString failed!! This is IOException or ConnectionException!");
		}
		// Each non-relay entry gets a relay copy with the relay port, path and type. Entries
		// already of relay type are kept once. For example, [A tcp] becomes [A tcp, A relay].
		if (PROTOCOLS != null && PROTOCOLS.toLowerCase().indexOf("http") >= 0)
		{
			final List tmpServers = new ArrayList(centralServers.size());
			for (final Iterator iter = centralServers.iterator(); iter.hasNext();)
			{
				RoutingAgentConnectionInfo cp = (RoutingAgentConnectionInfo) iter.next();
				if (cp.getPipeType() == Pipe.TYPE_HTTP_RELAY)
				{
					continue;
				}
				RoutingAgentConnectionInfo cl = (RoutingAgentConnectionInfo) cp.clone();
				cl.port = HTTP_RELAY_PORT;
				cl.urlPath = HTTP_RELAY_URL;
				cl.pipeType = Pipe.TYPE_HTTP_RELAY;
				tmpServers.add(cl);
			}
			centralServers.addAll(tmpServers);
		}
		return processInitParameter(centralServers);
	}

	/**
	 * @return List of RoutingAgentConnectionInfo
	 * @throws DiscoveryException
	 * @throws ConnectionException
	 */
	protected synchronized List getListOfAvailableCentralServers()
			throws DiscoveryException, ConnectionException
	{
		String urlStr = null;
		try
		{
			urlStr = getWebServerUrl();
			final int port = ResourceUtilities.getResourceInt("priritia4",
					"SecuredServletPort");
			synchronized (centralserverInfos)
			{
				centralserverInfos.clear();
			}
			final List httpsGets = HttpClientUtility.executeHttpsGets(urlStr, port);
			for (final Iterator iter = httpsGets.iterator(); iter.hasNext();)
			{
				String str = (String) iter.next();
				if (StringUtils.isEmpty(str))
				{
					continue;
				}
				final Map map = parseQueryString(str);
				if (map.isEmpty())
				{
					log.warn("No central server!");
					throw new DiscoveryException(MAX_CONTINUE_RETRY);
				}
				if (map.containsKey("no-server"))
				{
					if ("version-error".equals(map.get("no-server")))
					{
						log.warn("Priritia version mismatch!");
					} else
					{
						log.warn("No central server!");
					}
					throw new DiscoveryException(MAX_CONTINUE_RETRY);
				}
				if (map.containsKey("waiting-server-time"))
				{
					int waitingTime = Integer.parseInt((String) map.get(
							"waiting-server-time"));
					String message = "All central servers are busy - will reconnect after " +
							waitingTime + " seconds";
					log.warn(message);
					System.out.println(message);
					throw new DiscoveryException(waitingTime);
				}
				RoutingAgentConnectionInfo info = new RoutingAgentConnectionInfo(map);
				RoutingAgentId id = info.getRoutingAgentId();
				synchronized (centralserverInfos)
				{
					// A repeated routing agent ID keeps its first entry. notifyAll releases
					// callers blocked in getRoutingAgentConnectionInfo().
					if (!centralserverInfos.containsKey(id))
					{
						centralserverInfos.put(id, info);
						centralserverInfos.notifyAll();
					}
				}
				if (DEBUG)
				{
					log.debug(StringUtil.toString(info));
				}
			}
		}
		catch (ConnectionException e)
		{
			log.error(urlStr == null ? "" : "url=" + urlStr, e);
			throw e;
		}
		catch (DiscoveryException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			// Any other failure, for example a non-numeric waiting time, becomes a 10-second
			// DiscoveryException.
			log.error(urlStr == null ? "" : "url=" + urlStr, e);
			throw new DiscoveryException(MAX_CONTINUE_RETRY);
		}
		final List tmpList = new ArrayList();
		// Copies the values into a new list, so callers can append relay entries without changing
		// the map.
		tmpList.addAll(centralserverInfos.values());
		return tmpList;
	}

	/**
	 * Parse init parameters from query string
	 * @param queryString
	 * @return Map with keys of RoutingAgentId, ParticipantId, InitString
	 */
	private Map parseQueryString(String queryString)
	{
		final Map map = new HashMap();
		for (final StringTokenizer items = new StringTokenizer(queryString, "&"); items.hasMoreTokens();)
		{
			final String item = (String) items.nextElement();
			for (final StringTokenizer nvp = new StringTokenizer(item, "="); nvp.hasMoreTokens();)
			{
				try
				{
					final String name = (String) nvp.nextElement();
					// access the nvp.nextElement() only one time, because it will delete the
					// first token.
					final String tmpValue = (String) nvp.nextElement();
					map.put(name, tmpValue);
				}
				catch (NoSuchElementException e)
				{
					log.warn("line=" + queryString, e);
					map.clear();
				}
			}
		}
		return map;
	}

	/**
	 * Builds the init-parameter URL. uniqueMark is always appended, so the buffer is never empty
	 * and the '?' form is always returned. For example, userItemId 7 adds "&userItemId=7" after
	 * the version.
	 */
	protected String getWebServerUrl()
	{
		if (webUrl == null)
		{
			webUrl = ResourceUtilities.getResourceString("priritia4", "InitParameterUrlPath");
		}
		final StringBuffer sb = new StringBuffer();
		String uniqueMark = CommunicationUtility.getLocalHostName() + "-"
				+ CommunicationUtility.getLocalIPAddress();
		try
		{
			uniqueMark = URLEncoder.encode(uniqueMark, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			log.warn("", e);
		}
		sb.append("uniqueMark=").append(uniqueMark);
		sb.append("&version=").append(PRIRITIA_VERSION);
		if (userItemId != null)
		{
			if (sb.length() > 0)
			{
				sb.append("&");
			}
			sb.append("userItemId=").append(userItemId);
		}
		if (nodeId != null)
		{
			if (sb.length() > 0)
			{
				sb.append("&");
			}
			sb.append("nodeId=").append(nodeId);
		}
		if (isScalability)
		{
			if (sb.length() > 0)
			{
				sb.append("&");
			}
			sb.append("scalability=1");
		}
		if (centralserverNo > 0)
		{
			if (sb.length() > 0)
			{
				sb.append("&");
			}
			sb.append("serverNo=" + centralserverNo);
		}
		return sb.length() == 0 ? webUrl : webUrl + "?" + sb.toString();
	}

	/**
	 * Asks the destination agent synchronously for its connection lines, sending the configured
	 * protocols. The last send argument grows with the retry step and attempt, for example 3000 ×
	 * 2 × 2 = 12000 for step 2 on the second try.
	 */
	protected List requestRoutingAgentInitParameter(RoutingAgentId destRoutingAgentId,
			int step)
			throws Exception
	{
		final List parameterList = new ArrayList();
		final int timeout = 1;
		final String protocols = ResourceUtilities.getResourceString("priritia4", "Protocols").
				toLowerCase();
		final Message request = CommunicationFactory.getSingleton().createMessage();
		request.addAttribute("protocols", protocols);
		Message response = null;
		for (int i = 1; i <= initParameterTryCount; i++)
		{
			// stop sending when the user has signed out meanwhile
			if (CommunicationUtility.isClientSide() && ResourceUtilities.getResourceBoolean(
					"priritia4", "FORCE_AUTHENTICATION", true))
			{
				if (AuthenticationInfo.getAuthenticatedLocalParticipant() == null && !AuthenticationInfo.getIsAuthenticated())
				{
					log.info("[requestRoutingAgentInitParameter] is stopped because" +
							" user has signed out.");
					return parameterList;
				}
			}
			try
			{
				response = SystemSynchronizingAgent.getSingleton().sendSynchronous(timeout,
						destRoutingAgentId, request, false, 3000 * step * i);
				break;
			}
			catch (Exception e)
			{
				if (i < initParameterTryCount)
				{
					if (DEBUG)
					{
						log.debug("\ntry to requestRoutingAgentInitParameter again. " + e);
					}
					continue;
				}
				log.warn(
						"====> RequestRoutingAgentInitParameter: " + request.debug());
				// After the last attempt a bare Exception is thrown, and
				// startDiscoverRoutingAgent() treats it as a retryable failure.
				throw new Exception();
			}
		}
		// Each newline-separated line is one query string for one endpoint. A state is created for
		// every agent listed, which may include agents other than the destination.
		final String initParameters = response.getStringAttribute("routingAgentInitParams");
		final StringTokenizer items = new StringTokenizer(initParameters, "\n");
		while (items.hasMoreTokens())
		{
			final Map map = parseQueryString((String) items.nextElement());
			final RoutingAgentConnectionInfo parameter
					= new RoutingAgentConnectionInfo(map);
			String routingId = (String) map.get("RoutingAgentId");
			initDiscoveryRoutingAgentState(new RoutingAgentId(routingId));
			parameterList.add(parameter);
		}
		return parameterList;
	}

	/**
	 * Pipe type value 2 gets 3 minutes (180000 ms), and every other type gets 1 minute.
	 */
	protected long getCheckTimeout(int protocol)
	{
		return 2 == protocol ? 3 * 60 * 1000
				: 1000 * 60;
	}

	/**
	 * For each endpoint it skips agents that already have a pipe, creates their state, resets
	 * stale attempts and starts the fitting initiator. It returns the endpoints for which an
	 * initiator was started, and is synchronized so that two callers do not start the same
	 * protocol at once.
	 */
	protected synchronized List processInitParameter(final List initParameters)
	{
		final List params = new ArrayList();
		boolean loopForTCP = false;
		RoutingAgentImpl routingAgentSingleton
				= (RoutingAgentImpl) InternalCommunicationFactory.getSingleton()
						.getRoutingAgentSingleton();
		for (final Iterator iter = initParameters.iterator(); iter.hasNext();)
		{
			final RoutingAgentConnectionInfo parameter = (RoutingAgentConnectionInfo) iter.
					next();
			final RoutingAgentId routingAgentId = parameter.getRoutingAgentId();
			final int pipeType = parameter.getPipeType();

			if (routingAgentSingleton.hasPipe(routingAgentId))
			{
				if (DEBUG)
				{
					log.debug("-- " + routingAgentId
							+ "'s pipe is already created, then cancel the type " + pipeType
							+ " discovery --");
				}
				continue;
			}
			/*
			 * With DebugRelay set to "http" or "tcp", only central servers are connected.
			 */
			boolean isDebugRelay1 = "http".equalsIgnoreCase(DEBUG_RELAY);
			boolean isDebugRelay2 = "tcp".equalsIgnoreCase(DEBUG_RELAY);
			boolean isDebugRelay3 = !parameter.isCentralServer();
			if ((isDebugRelay1 || isDebugRelay2) && isDebugRelay3)
			{
				continue;
			}
			initDiscoveryRoutingAgentState(routingAgentId);
			final DiscoveryProtocolState protocolState
					= getDiscoveryProtocolState(routingAgentId, pipeType);
			final long timeout = getCheckTimeout(pipeType);
			// A state with status 1 whose first attempt is older than the timeout is treated as
			// stale. For example, a non-type-2 attempt begun 70000 ms ago is reset and may start
			// again.
			if (protocolState.getStatus() == 1
					&& System.currentTimeMillis() - protocolState.
					getFirstAttemptedDiscoveryTime() > timeout)
			{
				if (DEBUG)
				{
					log.debug("reset old protocolState: " + protocolState);
				}
				protocolState.reset();
			}
			boolean conditionalFinished = protocolState.getStatusAndStartDiscovery()
					== 1;
			// If a discovery of this protocol is already running, the whole loop ends, and later
			// entries are left for a future call.
			if (conditionalFinished)
			{
				break;
			}
			final String IPaddress = parameter.getIPaddress();
			final int port = parameter.getPort();
			final String urlPath = parameter.getUrlPath();
			final boolean isCS = parameter.isCentralServer();
			if (isCS)
			{
				CommunicationUtility.debugTrace("Connect to " + routingAgentId + "==>" +
						IPaddress + ":" + port + "==>" + protocolState, getClass());
			}

			log.info("Connect to " + routingAgentId + "==>" + IPaddress + ":" + port
					+ "==>" + protocolState);
			boolean isSameIPAddress = CommunicationUtility.isSameIp(IPaddress, localIP);
			final boolean USE_NIO_SOCKET
					= ResourceUtilities.getResourceBoolean("priritia4", "NonBlockingSocket", true);
			// Once a TCP initiator has started in this call, each later entry first waits up to 5
			// s for handleDiscovery() to notify its agent state. The entry is dropped if a pipe
			// appeared meanwhile.
			if (loopForTCP)
			{
				DiscoveryRoutingAgentState rs = (DiscoveryRoutingAgentState) discoveryRoutingAgentStates.
						get(routingAgentId);

				// wait for a tcp discovery started before to finish
				synchronized (rs)
				{
					try
					{
						rs.wait(5000);
					}
					catch (InterruptedException e1)
					{
						if (DEBUG)
						{
							log.debug(e1);
						}
					}
				}
				if (routingAgentSingleton.hasPipe(routingAgentId))
				{
					if (DEBUG)
					{
						log.debug("-- " + routingAgentId
								+ "'s pipe is already created, then cancel the type "
								+ pipeType + " discovery --");
					}
					protocolState.reset();
					continue;
				}
			}
			PipeDiscoveryInitiator pdi = null;
			switch (pipeType)
			{
			case Pipe.TYPE_TCP_DIRECT:
			{
				// tcp is skipped when only the http relay is debugged
				if ("http".equalsIgnoreCase(DEBUG_RELAY))
				{
					continue;
				}
				// Non-central-server targets are probed with TcpAccess first, while central-server
				// targets get a TCP initiator without probing.
				boolean isTcpAccessOK = true;
				if (!isCS)
				{
					isTcpAccessOK = TcpAccess.access(IPaddress, port);
				}
				if (isTcpAccessOK)
				{
					loopForTCP = true;
					if (USE_NIO_SOCKET)
					{
						pdi = new NioTcpPipeDiscoveryInitiator(localRoutingAgentId, routingAgentId, IPaddress, port);
					} else
					{
						pdi = new TcpDirectPipeDiscoveryInitiator(localRoutingAgentId, routingAgentId, IPaddress, port);
					}
				}
				break;
			}
			case Pipe.TYPE_UDP_TRAVERSAL:
			{
				// udp traversal only to other routing agents on a different address
				boolean sameRa = this.localRoutingAgentId.
						equals(routingAgentId) || routingAgentId.getName().
						endsWith(localRoutingAgentIdIP);
				if (!isSameIPAddress && !sameRa)
				{
					pdi = new UdpPipeDiscoveryInitiatorImpl(localRoutingAgentId,
							routingAgentId, IPaddress, port, USE_NIO_SOCKET);
				}
				break;
			}
			case Pipe.TYPE_HTTP_RELAY:
			{
				// Relay is used to a different host, or always when DebugRelay is "http".
				if (!isSameIPAddress || "http".equalsIgnoreCase(DEBUG_RELAY))
				{
					try
					{
						pdi = new HttpRelayPipeDiscoveryInitiator(localRoutingAgentId,
								routingAgentId, IPaddress, port, urlPath);
					}
					catch (MalformedURLException e)
					{
						log.error("", e);
					}
				}
				break;
			}
			default:
				log.error("No such pipe type: " + pipeType);
				break;
			}
			if (pdi == null)
			{
				// no initiator was created, so the protocol state is reset here.
				protocolState.reset();
				continue;
			}
			// Only endpoints with a started initiator are returned. discoverCentralServer() waits
			// on the semaphore only when this list is non-empty.
			params.add(parameter);
			pdi.addDiscoveryListener(this);
			pdi.startDiscovery(CommunicationFactory.getSingleton().createMessage());
		}
		return params;
	}

	/**
	 * The map is locked so that the check and the put happen as one step. It returns true only for
	 * the caller that created the entry, and addDiscoveryToRoutingAgent() relies on that to start
	 * one discovery per agent.
	 */
	protected boolean initDiscoveryRoutingAgentState(RoutingAgentId routingAgentId)
	{
		boolean result = false;
		synchronized (discoveryRoutingAgentStates)
		{
			if (!discoveryRoutingAgentStates.containsKey(routingAgentId))
			{
				final DiscoveryRoutingAgentState discoveryRoutingAgentState
						= new DiscoveryRoutingAgentState(routingAgentId);
				discoveryRoutingAgentStates.put(routingAgentId, discoveryRoutingAgentState);
				result = true;
			}
		}
		return result;
	}

	public int getListeningPort()
	{
		return listeningPort;
	}

	public void setUserItemId(Long itemId)
	{
		this.userItemId = itemId;
	}

	public void setNodeId(Long id)
	{
		this.nodeId = id;
	}

	/**
	 * Only a change to true wakes the waiter. notify() wakes a single thread, and in this class
	 * only discoverCentralServer() waits on this monitor, under its own method lock.
	 */
	public void authenticationInfoChanged(boolean b)
	{
		if (b)
		{
			if (DEBUG)
			{
				log.debug("authenticationInfoChanged invoked!");
			}
			synchronized (authentication)
			{
				authentication.notify();
			}
		}
	}

	/* (non-Javadoc)
	 * @see
	 * com.priritia.communication.routing.discovery.DiscoveryAgent#isDiscovering
	 * (com.priritia.communication.routing.RoutingAgentId) */
	public boolean isDiscovering(RoutingAgentId routingAgentId)
	{
		boolean result = false;
		if (discoveryRoutingAgentStates.containsKey(routingAgentId))
		{
			final DiscoveryRoutingAgentState routingAgentState
					= (DiscoveryRoutingAgentState) discoveryRoutingAgentStates.get(
							routingAgentId);
			for (Iterator iterator = routingAgentState.getDisoveryProtocolStates().
					values().iterator(); iterator.hasNext();)
			{
				final DiscoveryProtocolState state
						= (DiscoveryProtocolState) iterator.next();
				if (state.getStatus() == 0)
				{
					result = true;
				} else if (state.getStatus() == 1)
				{
					final long timeout = getCheckTimeout(state.getProtocol());
					if (state.getTimeout() < timeout)
					{
						result = true;
					}
				}
				if (result)
				{
					break;
				}
			}
		}
		return result;
	}

	/**
	 * One candidate endpoint of a routing agent, built from a parsed query-string map or copied
	 * with clone().
	 */
	protected class RoutingAgentConnectionInfo implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private RoutingAgentId id;
		private ParticipantId pid;
		private int pipeType;
		private String IPaddresses;
		private int port;
		private String urlPath;
		private boolean isCentralServer = false;

		private RoutingAgentConnectionInfo()
		{
		}

		/**
		 * Requires the keys RoutingAgentId, ParticipantId, PipeType and InitString. A missing
		 * PipeType or port makes Integer.parseInt throw NumberFormatException. The central-server
		 * flag is derived from the agent name rather than sent.
		 */
		protected RoutingAgentConnectionInfo(Map map)
		{
			id = new RoutingAgentId((String) map.get("RoutingAgentId"));
			pid = new ParticipantId((String) map.get("ParticipantId"));
			String str = (String) map.get("PipeType");
			pipeType = Integer.parseInt(str);
			map = parseInitString((String) map.get("InitString"));
			IPaddresses = (String) map.get("IP");
			str = (String) map.get("Port");
			port = Integer.parseInt(str);
			urlPath = (String) map.get("UrlPath");
			isCentralServer = !CommunicationUtility.isClientSide(id.getName());
		}

		/**
		 * Copies every field into a new instance, with references shared, so the relay copy can
		 * change port, path and type without touching the original.
		 */
		public Object clone()
		{
			RoutingAgentConnectionInfo clone = new RoutingAgentConnectionInfo();
			clone.id = this.id;
			clone.pid = this.pid;
			clone.pipeType = this.pipeType;
			clone.IPaddresses = this.IPaddresses;
			clone.port = this.port;
			clone.urlPath = this.urlPath;
			clone.isCentralServer = this.isCentralServer;
			return clone;
		}

		public boolean isCentralServer()
		{
			return isCentralServer;
		}

		public RoutingAgentId getRoutingAgentId()
		{
			return id;
		}

		public int getPipeType()
		{
			return pipeType;
		}

		public String getIPaddress()
		{
			return IPaddresses;
		}

		public ParticipantId getParticipantId()
		{
			return pid;
		}

		public int getPort()
		{
			return port;
		}

		public String getUrlPath()
		{
			return urlPath;
		}

		/**
		 * Parse IP and port string from the parameter value
		 * @param str
		 * @return Map with keys of IP, Port, UrlPath
		 */
		private Map parseInitString(String str)
		{
			final Map map = new HashMap();
			final StringTokenizer items = new StringTokenizer(str, ":");
			map.put("IP", items.nextToken());
			final String portAndPath = items.nextToken();
			final int loc = portAndPath.indexOf('/');
			if (loc != -1)
			{
				final String tmpPort = portAndPath.substring(0, loc);
				map.put("Port", tmpPort);
				final String tmpUrlPath = portAndPath.substring(loc + 1);
				map.put("UrlPath", tmpUrlPath);
			} else
			{
				map.put("Port", portAndPath);
				map.put("UrlPath", "");
			}
			return map;
		}
	}

	/**
	 * Carries one destination and optional caller-supplied init parameters into a WorkDistributor
	 * task.
	 */
	protected class DiscoverRoutingAgentThread implements Runnable
	{
		RoutingAgentId destRoutingAgentId;
		Map parameters;

		public DiscoverRoutingAgentThread(RoutingAgentId destRoutingAgentId, Map parameters)
		{
			this.destRoutingAgentId = destRoutingAgentId;
			this.parameters = parameters;
		}

		public void run()
		{
			startDiscoverRoutingAgent(destRoutingAgentId);
		}

		public void startDiscovery()
		{
			final Runnable work = this;
			final int priority = 2;
			WorkDistributor.getWorkDistributorSingleton().doWork(priority, work);
		}

		/**
		 * Makes up to three attempts, passing the attempt number as the step so the send timeout
		 * grows. Supplied parameters are parsed from their "RAinitParameters" query string, and
		 * otherwise they are requested from the destination. An exception in either step retries.
		 * If no attempt yields init information, the agent's state is removed so that a later
		 * discovery can start.
		 */
		private void startDiscoverRoutingAgent(RoutingAgentId destRoutingAgentId)
		{
			boolean discoveryInfoFalg = false;
			for (int i = 1; i <= 3; i++)
			{
				try
				{
					List initParameters;
					if (parameters != null)
					{
						initParameters = new ArrayList();
						String queryString = (String) parameters.get("RAinitParameters");
						final Map map = parseQueryString(queryString);
						final RoutingAgentConnectionInfo parameter
								= new RoutingAgentConnectionInfo(map);
						initParameters.add(parameter);
					} else
					{
						initParameters = requestRoutingAgentInitParameter(destRoutingAgentId,
								i);
					}
					discoveryInfoFalg = true;
					processInitParameter(initParameters);
				}
				catch (Exception e)
				{
					if (i < 3)
					{
						if (DEBUG)
						{
							log.debug("\ntry to build direct pipe again. " + e);
						}
						continue;
					}
					log.warn(e);
				}
				break;
			}
			if (!discoveryInfoFalg)
			{
				discoveryRoutingAgentStates.remove(destRoutingAgentId);
			}
		}
	}
}
