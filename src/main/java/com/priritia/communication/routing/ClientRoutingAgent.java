/*
 * Client-side routing agent that sends outgoing messages through a pipe to the central server and
 * tracks whether any central pipe is open. Construction registers one handler per system message
 * type on the shared SystemMessageManager, and callers obtain the agent through a lazily created
 * singleton. Pipe-connected, pipe-closed and discovery callbacks update the central-server
 * communication status from the contents of the inherited centralRoutingAgentToPipeMap. Closing a
 * central pipe, or relaying with no central pipe available, starts rediscovery of the central
 * pipe.
 */
package com.priritia.communication.routing;

import com.priritia.communication.Message;
import com.priritia.communication.routing.discovery.DiscoveryAgent;
import com.priritia.communication.routing.discovery.DiscoveryEvent;
import com.priritia.communication.routing.messageManager.AuthorizationSystemMessageManager;
import com.priritia.communication.routing.messageManager.DiscoverySystemMessageManager;
import com.priritia.communication.routing.messageManager.ParticipantSystemMessageManager;
import com.priritia.communication.routing.messageManager.PresenceSystemMessageManager;
import com.priritia.communication.routing.messageManager.RemoteIpSystemMessageManager;
import com.priritia.communication.routing.messageManager.SecuritySystemMessageManager;
import com.priritia.communication.routing.messageManager.SubscriptionSystemMessageManager;
import com.priritia.communication.routing.pipe.Pipe;
import com.priritia.communication.util.CommunicationUtility;
import com.priritia.communication.util.InternalCommunicationFactory;
import com.priritia.communication.util.SystemMessageManager;
import com.priritia.util.ResourceUtilities;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import lorlelin.webTop.client.AuthenticationInfo;

/**
 * Client routing agent.
 *
 */
public class ClientRoutingAgent extends RoutingAgentImpl {

	private static Logger log =  LoggerFactory.getLogger(ClientRoutingAgent.class);
	
	/**
	 * Read once at class load, so changing the log level at runtime does not turn this class's
	 * debug output on or off.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();

	/**
	 * Reports connected whenever at least one central pipe is registered, whichever pipe just
	 * connected; this method only ever reports true, and the false case is left to
	 * handlePipeClosed.
	 */
	public void handlePipeConnected(Pipe pipe) {
		if (centralRoutingAgentToPipeMap.size() > 0) {
			updateCentralServerCommunicationStatus(true);
		}
	}

	/** Registers the system message managers by system message type code. */
	protected ClientRoutingAgent() {
		// The manager is a factory-wide singleton, so these seven registrations run again each
		// time a ClientRoutingAgent, or a subclass such as MockRoutingAgent, is constructed.
		SystemMessageManager manager = InternalCommunicationFactory.getSingleton().getSystemMessageManagerSingleton();
		manager.registerSystemMessageListener(
				SystemMessageManager.TYPE_SYSTEM_MESSAGE_DISCOVERY,
				new DiscoverySystemMessageManager());
		manager.registerSystemMessageListener(
				SystemMessageManager.TYPE_SYSTEM_MESSAGE_PARTICIPANT,
				new ParticipantSystemMessageManager());
		manager.registerSystemMessageListener(
				SystemMessageManager.TYPE_SYSTEM_MESSAGE_PRESENCE,
				new PresenceSystemMessageManager());
		manager.registerSystemMessageListener(
				SystemMessageManager.TYPE_SYSTEM_MESSAGE_SECURITY,
				new SecuritySystemMessageManager());
		manager.registerSystemMessageListener(
				SystemMessageManager.TYPE_SYSTEM_MESSAGE_AUTHORIZATION,
				new AuthorizationSystemMessageManager());
		manager.registerSystemMessageListener(
				SystemMessageManager.TYPE_SYSTEM_MESSAGE_SUBSCRIPTION,
				new SubscriptionSystemMessageManager());
		manager.registerSystemMessageListener(
				SystemMessageManager.TYPE_SYSTEM_MESSAGE_REMOTE_IP,
				new RemoteIpSystemMessageManager());
	}

	/**
	 * Synchronized on the class so that concurrent first calls create only one instance of the
	 * inherited routingAgentSingleton.
	 */
	public static synchronized RoutingAgent getRoutingAgentSingleton() {
		if (routingAgentSingleton == null) {
			routingAgentSingleton = new ClientRoutingAgent();
		}		
		return routingAgentSingleton;
	}

	
	/**
	 * When FORCE_AUTHENTICATION is false this returns true; when it is true or absent (default
	 * true), it returns true only if there is an authenticated local participant or the
	 * authenticated flag is set.
	 */
	protected boolean isAuthenticationed() {
		boolean result = true;
		if (ResourceUtilities.getResourceBoolean("priritia4", "FORCE_AUTHENTICATION", true)) {
			result = (AuthenticationInfo.getAuthenticatedLocalParticipant() != null) || AuthenticationInfo.getIsAuthenticated();
		}
		return result;
	}
	
  
  public void handleDiscovery(DiscoveryEvent event) { 
    int type = event.getType();
    
    // The base class processes the event before the status update, so listeners are notified after
    // the base handling has finished.
    super.handleDiscovery(event);
    
    // event type 4 marks the central server communication as available
    if (type == 4)
   		updateCentralServerCommunicationStatus(true);
  }
  
	/**
	 * handlePipeClosed.  Updates the central server communication status and
	 * restarts central pipe discovery when the central pipe was closed.
	 */
	public void handlePipeClosed(Pipe pipe) {
		if (DEBUG) {
			log.debug("Pipe closed: " + pipe);
		}

		RoutingAgentId rid = pipe.getRemoteRoutingAgentId();
		boolean isCentralConnection = isCentralConnection(rid); 
		
		// Tracing is limited to central connections and to remote agents whose name is not client
		// side, which keeps client-to-client pipe closures out of the trace.
		if(isCentralConnection || (CommunicationUtility.isClientSide(rid.getName()) == false)) {
			
			CommunicationUtility.debugTrace(
					"*** handlePipeClosed: Rid:" + rid + 
					 "; isCentralConnection:[" + isCentralConnection +"]"
					 , this.getClass());
		}
		
		// The base class processes the closure first, so the emptiness check below sees the map
		// after that processing.
		super.handlePipeClosed(pipe);
		if (centralRoutingAgentToPipeMap.isEmpty())
		{
			updateCentralServerCommunicationStatus(false);
			CommunicationUtility.debugTrace(
					"*** updateCentralServerCommunicationStatus to false: Rid:" + rid + 
					 "; isCentralConnection:[" + isCentralConnection +"]"
					 , this.getClass());
		}
 		
	   	// Rediscovery depends only on the closed pipe being central, even if other central pipes
	   	// are still registered.
	   	if (isCentralConnection)
	   		startRediscoverCentralPipe();
	}
	
	/**
	 * True while at least one central pipe is registered; this is the same condition the pipe
	 * callbacks use when they push status updates.
	 */
	public boolean getCommunicationStatus() {
		return !centralRoutingAgentToPipeMap.isEmpty();
	}

	/**
	 * sent message to central server.  If there is no central pipe, the message is
	 * dropped and rediscovery of the central pipe is started.
	 */
	protected void relayMessage(Message message, RoutingAgentId destRoutingAgentId) {
		
		// A null message is logged and dropped, so no pipe or discovery state changes.
		if( message == null ) {
			log.error("relayMessage is null! destRoutingAgentId = " + destRoutingAgentId  );
			return;
		}
		
		Pipe centralPipe = getCentralPipe(message);
		// With no central pipe the message is not sent or queued here; it is only logged, and
		// rediscovery is started.
		if (centralPipe == null) {
			StringBuffer buf = new StringBuffer();
			buf.append("**** prepare sent message to Rid:");
			buf.append( destRoutingAgentId );
			buf.append(", but there no central pipe, will call startRediscoverCentralPipe.");
			String info = buf.toString();		
			log.info(info);
			CommunicationUtility.debugTrace(info, this.getClass());
			startRediscoverCentralPipe();
		} else {
		    boolean iskeepAlive = CommunicationUtility.isKeepAliveMessage(message);

		    // Keep-alive messages are left out of the debug log so that periodic traffic does not
		    // flood it.
		    if (iskeepAlive == false && DEBUG){
		    	log.debug("RA send message to central pipe: " + message);
		    }

			// The pipe leads to the central server and not to the destination, so the real
			// destination is written into the message before it is sent.
			CommunicationUtility.setRelayDestRoutingAgentId(message, destRoutingAgentId);
			// Add current RoutingAgentId to indicate which pipe this message come from
			CommunicationUtility.addRoutingTableList(message, getRoutingAgentId());
	
			centralPipe.sendMessage(message);
	
			// Only application messages register their destination with the discovery agent, and
			// this happens after the send.
			if (!SystemMessageManager.isSystemMessage(message)) {
				DiscoveryAgent discoveryAgent = getDiscoveryAgent();
				discoveryAgent.addDiscoveryToRoutingAgent(destRoutingAgentId);
			}
		}
	}
}
