package com.priritia.communication.server.database.hibernate;

import com.priritia.communication.routing.RoutingAgentId;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class represent the routingagent in the communication server
 */
public class Routingagent implements Serializable {

  /**
   * Fixed so that serialized instances stay readable. Changing it breaks deserialization of
   * existing data.
   */
  private static final long serialVersionUID = 1L;

  private static transient Logger log = LoggerFactory.getLogger(Routingagent.class);

  /**
   * The routingagent's ID which is also primary key to the table
   */
  private String routingagentId;

  /**
   * The central servers that localize the routingagent.
   */
  private Set centralserverIds = new HashSet(0);

  /**
   * Last update of the routingagent.
   */
  private Date lastUpdate;

  /**
   * The listeners to this routingagent.
   */
  private Set listeners = new HashSet(0);

  /**
   * The participants on the routingagent.
   */
  private Set participants = new HashSet(0);

  /**
   * The routing agents that is listening to this routingagent.
   */
  private Set listeningToRoutingagents = new HashSet(0);

  /**
   * The participants this routing agent is listening on.
   */
  private Set listeningToParticipants = new HashSet(0);

  /**
   * Constructor
   */
  public  Routingagent (){
  }
  
  /**
   * Constructor
   * @param routingagentId routingagent's id.
   * @param lastUpdate last update.
   */
  public Routingagent (String routingagentId, Date lastUpdate){
	  // All sets start empty rather than null.
	  this.routingagentId = routingagentId;
	  this.lastUpdate = lastUpdate;
  }
  
  /**
   * Get the listeners to this Routingagent.
   * @return set of listeners.
   */
  public Set getListeners() {
	// Returns the field itself, so changes made through it affect this routingagent.
	return listeners;
}

  /**
   * Set the listeners to this Routingagent.
   * @param listeners set of listeners.
   */
public void setListeners(Set listeners) {
	this.listeners = listeners;
}

  /**
   * Get the routingagent's id.
   * @return routingagent's id.
   */
  public String getRoutingagentId() {
    return this.routingagentId;
  }

  /**
   * Set the routingagent's id.
   * @param routingagentId routingagent's id.
   */
  public void setRoutingagentId(String routingagentId) {
    this.routingagentId = routingagentId;
  }

  /**
   * Get last update.
   * @return last update.
   */
  public Date getLastUpdate() {
    return lastUpdate;
  }

  /**
   * Set the last update.
   * @param lastUpdate last update.
   */
  public void setLastUpdate(Date lastUpdate) {
    this.lastUpdate = lastUpdate;
  }

  /**
   * Get participants.
   * @return participants.
   */ 
  public Set getParticipants() {
    return this.participants;
  }

  /**
   * Set participants.
   * @param participants participants.
   */
  public void setParticipants(Set participants) {
    this.participants = participants;
  }

  /**
   * Get listeningToRoutingagents.
   * The routing agents that is listening to this routing agent.
   * @return listeningToRoutingagents routingagents.
   */
  public Set getListeningToRoutingagents() {
    return listeningToRoutingagents;
  }

  /**
   * Set listeningToRoutingagents
   * @param listeningToRoutingagents  routingagents.
   */
  public void setListeningToRoutingagents(Set listeningToRoutingagents) {
    this.listeningToRoutingagents = listeningToRoutingagents;
  }

  /**
   * Get listeningToParticipants.
   * The participants this routing agent is listening on.
   * @return listeningToParticipants participants.
   */
  public Set getListeningToParticipants() {
    return listeningToParticipants;
  }

  /**
   * Set listeningToParticipants
   * @param listeningToParticipants  participants.
   */
  public void setListeningToParticipants(Set listeningToParticipants) {
    this.listeningToParticipants = listeningToParticipants;
  }

  /**
   * Get the centralserver ids that localize the routingagent.
   * @return centralserverIds centralserver ids.
   */
  public Set getCentralserverIds() {
    // Elements must be Strings, because toString casts each one. The set must also be non-null, or
    // toString throws.
    return centralserverIds;
  }

  /**
   * Set the centralservers that localize the routingagent.
   * @param centralserverIds centralservers.
   */
  public void setCentralserverIds(Set centralserverIds) {
    this.centralserverIds = centralserverIds;
  }

  /**
   * Carries only the id. Sets and lastUpdate are dropped.
   */
  public RoutingAgentId toRoutingAgentId() {
    return new RoutingAgentId(this.routingagentId);
  }

  /**
   * Generate a string for the Routingagent.
   */
  public String toString(){
	  // With id "ra1" and servers "cs1" and "cs2", this gives "[ra1,<lastUpdate>,cs1,cs2,]" with a
	  // trailing comma. The server order follows the set's iteration order. An empty set gives
	  // "[ra1,<lastUpdate>,]".
	  StringBuffer sb = new StringBuffer();
	  
	  sb.append('[');
	  sb.append(this.routingagentId).append(',').append(this.lastUpdate).append(',');
	  for(Iterator iter = centralserverIds.iterator(); iter.hasNext();){
	        String serverId = (String) iter.next();
	        
	        sb.append(serverId);
	        sb.append(',');
	  }
	  sb.append(']');
	  
	  return sb.toString();
  }
}
