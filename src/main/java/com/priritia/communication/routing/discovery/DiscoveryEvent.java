package com.priritia.communication.routing.discovery;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.communication.routing.pipe.Pipe;

/**
 * This object is a simple wrapper for information about a discovered pipe.
 *
 * Note: this class is mutable.
 *
 *
 */
public class DiscoveryEvent{
    
	/**
	 * Type of the event source. The constructors set only INITIATOR or HANDLER; AGENT and
	 * CENTRAL_SERVER come only through setType.
	 */
	final public static int TYPE_PIPE_DISCOVERY_INITIATOR = 1;
	final public static int TYPE_PIPE_DISCOVERY_HANDLER = 2;
	final public static int TYPE_PIPE_DISCOVERY_AGENT = 3;	
	final public static int TYPE_PIPE_CENTRAL_SERVER = 4;
	
  ////
  //Instance Data
  ////

  private final Pipe pipe;

  private final RoutingAgentId routingAgentId;
  
  /**
   * Exactly one of pipeDiscoveryHandler and pipeDiscoveryInitiator is set, depending on the
   * constructor used; the other stays null.
   */
  private PipeDiscoveryHandler pipeDiscoveryHandler;
  
  private PipeDiscoveryInitiator pipeDiscoveryInitiator;
  
  //one of the TYPE_PIPE_* constants
  private int type;
  
  /**
   * Copied from the pipe at construction, so later changes to the pipe are not reflected. It stays
   * 0 for a null pipe unless setPipeType is called.
   */
  private int pipeType;

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public Pipe getPipe()
	{
		return pipe;
	}
	
	public PipeDiscoveryInitiator getPipeDiscoveryInitiator()
	{
		return pipeDiscoveryInitiator;
	}


	/**
	 * Returns PipeDiscoveryHandler.
	 * @return
	 */
	public PipeDiscoveryHandler getPipeDiscoveryHandler()
	{
		return pipeDiscoveryHandler;
	}

  /**
   * Creates a new DiscoveryEvent for the given Pipe and the given PipeDiscoveryHandler.
   *
   * @param rid
   * @param pipe
   * @param pipeDiscoveryHandler
   */
  public DiscoveryEvent(RoutingAgentId rid, Pipe pipe,PipeDiscoveryHandler pipeDiscoveryHandler) {
    this.routingAgentId = rid;
    this.pipe = pipe;
    // A null pipe is accepted here; getPipe() then returns null.
    if (pipe != null)
      this.pipeType  = pipe.getPipeType();
    
    this.pipeDiscoveryHandler = pipeDiscoveryHandler;
    this.type = TYPE_PIPE_DISCOVERY_HANDLER;
  }
  
  
  /**
   * Creates a new DiscoveryEvent for the given Pipe and the given PipeDiscoveryInitiator.
   *
   * @param rid
   * @param pipe
   * @param initiator
   */
  public DiscoveryEvent(RoutingAgentId rid, Pipe pipe, PipeDiscoveryInitiator initiator) {
    this.routingAgentId = rid;
    this.pipe = pipe;
    if (pipe != null)
      this.pipeType  = pipe.getPipeType();
    
    this.pipeDiscoveryInitiator = initiator;
    this.type = TYPE_PIPE_DISCOVERY_INITIATOR;
  }




  public RoutingAgentId getRoutingAgentId() { return routingAgentId; }

  
  public int getPipeType()
  {
  	return pipeType;
  }

	public void setPipeType(int pipeType)
	{
		this.pipeType = pipeType;
	}
}
