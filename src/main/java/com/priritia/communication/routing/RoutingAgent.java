package com.priritia.communication.routing;

import com.priritia.communication.Message;
import com.priritia.communication.MessageListener;
import com.priritia.communication.routing.pipe.PipeListener;
import com.priritia.communication.routing.pipe.PipeState;

import java.util.Map;

/**
 * Routing Agent is responsible for establishing/maintaining connection with
 * neighbor routing agents, routing messages and re-connecting.
 */
public interface RoutingAgent {

  /**
   * Sends message
   *
   * @param message - Message to route.
   */
  public void routeMessage(Message message);

  /**
   * Initializes routing agent with param names and values as key/value.
   */
  public void init(Map params);
  
  /**
   * Call after init, as RemoteRoutingAgent.main does: init with the parameter map, then start.
   */
  public void start();
  
  /**
   * Counterpart of start.
   */
  public void stop();
  
  /**
   * Declared for every routing agent implementation.
   */
  public void clearAllPipes();
  
  /**
   * Adds message listener.
   * @param messageListener Message lister to add.
   */
  public void addMessageListener(MessageListener messageListener);

  /**
   * Removes message listener.
   * @param messageListener Message lister to remove.
   */
  public void removeMessageListener(MessageListener messageListener);

  /**
   * Gets local Routing Agent Id.
   * @return Local Routing Agent Id.
   */
  public RoutingAgentId getRoutingAgentId();

	/**
	 * Gets current pipe state specified by remote RoutingAgentId.
	 *
	 * @param routingAgentId Remote RoutingAgentId to be specified.
	 * @return Pipe state.
	 */
  public PipeState getCurrentConnectedPipeState(RoutingAgentId routingAgentId);
	
  /**
   * Get current central server pipe state.
   *
   * @return Pipe state.
   */
  public PipeState getCurrentCentralServerPipeState();
  
  /** 
   * Adds communication status listener.
   *
   */
  public void addCommunicationStatusListener(CommunicationStatusListener listener);

  /** 
   * Removes communication status listener.
   *
   */
  public void removeCommunicationStatusListener(CommunicationStatusListener listener); 
  
  /** 
   * Gets connection status.
   *
   * @return True if connected to central server.
   */
  public boolean getCommunicationStatus();
  
	/**
	 * Adds pipe communication status listener.
	 *
	 * @param listener Coming notified listener instance.
	 */
  public void addPipeCommunicationStatusListener(PipeListener listener);

	/**
	 * Removes pipe communication status listener.
   *
	 * @param listener Coming notified listener instance.
	 */
  public void removePipeCommunicationStatusListener(PipeListener listener);
  
  /**
   * Closes UDP pipe.
   *
   * @param rid RoutingAgentId which link to the UDP
   */
  public void closeUDPpipe(RoutingAgentId rid);

}
