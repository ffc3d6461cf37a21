package com.priritia.communication.routing.discovery;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.pipe.Pipe;

import java.util.List;
import java.util.Map;

/**

 * This interface defines some of the
 * core functionalities of discovery agent.
 *
 * It allows clients to accomplish the following functionalities:
 * <p>
 * 1. Discovery using pipe
 * </p>
 * <p>
 * 2. Getting a list of pipe
 * </p>
 * <p>
 * 3. Start/stop the discovery agent
 * </p>
 *
 *
 */
public interface DiscoveryAgent{

  /**
     * Start the discovery routing agent for serving incoming discovery protocol requests.
   * @param localRoutingAgentId
   * 
     */
    public void start(RoutingAgentId localRoutingAgentId);

    /**
     * Stop the discovery routing agent from processing incoming discovery protocol requests.
     */
    public void stop();

  /**
   * Return whether this discovery agent has been started or not
   * @return
   */
  public boolean isStarted();
    
    /**
     * Returns the port this discovery agent listens on for incoming discovery requests.
     */
    public int getListeningPort();
    

  /**
   * Notify this Discovery Agent that the provided Pipe has been closed.
   * This discovery agent is responsible for ensuring this Pipe object is no longer referenced.
   *
   * @param pipe
   */
  public void notifyPipeClosed(Pipe pipe);


	/**
	 * Start the discovery for the given routing agent.
	 *
	 * @param raId
	 *            The routing agent id to discover.
	 */
	public void addDiscoveryToRoutingAgent(RoutingAgentId raId);


	/**
	 * Start the discovery for the given routing agent.
	 *
	 * @param raId
	 *            The routing agent id to discover.
	 * @param initParams
	 *            Initialization parameters
	 */
	public void addDiscoveryToRoutingAgent(RoutingAgentId raId, Map initParams);
	

	
	/**
	 * Start the discovery for a set of routing agents (listed in the <code>List</code>).
	 *
	 * @param raIds the routing agent ids to discover.
	 * @param initParams
	 *            Initialization parameters
	 */
	public void addDiscoveryToRoutingAgents(List raIds,Map initParams);
	
	

	/**
	 * Stop the discovery for the given routing agent.
	 *
	 * @param raId The routing agent id whose discovery is stopped.
	 */ 
	public void removeDiscoveryToRoutingAgent(RoutingAgentId raId);
	
	
	/**
	 * Stop the discovery for a set of routing agents.
	 *
	 * @param raIds the List of routing agent ids whose discovery is stopped.
	 */
	public void removeDiscoveryToRoutingAgents(List raIds);
	
	/**
	 * Sets the UserItem associated with this element to the one provided, or nulls it out if one has not been allocated yet.
	 *
	 * @param userItemId
	 */
	public void setUserItemId(Long userItemId);


	/**
	 * This method returns the true if this DiscoveryAgent is still making sure
	 * that it has a discovery to the given destination routing agent.
	 *
	 * @param rid
	 * @return Whether this DiscoveryAgent is still making sure
	 * that it has a discovery to the given destination routing agent.
	 */
	boolean isDiscovering(RoutingAgentId rid);
}
