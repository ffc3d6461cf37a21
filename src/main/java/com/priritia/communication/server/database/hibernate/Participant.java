package com.priritia.communication.server.database.hibernate;

import com.priritia.communication.ParticipantId;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * This class represents an accessor to the participants table in db.
 */
public class Participant implements Serializable {

  /**
   * Fixed so that serialized instances stay readable. Changing it breaks deserialization of
   * existing data.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The participant's ID which is also primary key to the table
   */
  private String participantId;

  /**
   * The Routingagent that localizes the participant.
   */
  private Routingagent routingagent;

  /**
   * Last update of the participant.
   */
  private Date lastUpdate;

  /**
   * If the participant is deleted.
   */
  private Boolean  deleted = false;

  /**
   * The listeners of this participant.
   */
  private Set listeners = new HashSet(0);

  /**
   * Constructor
   */
  public Participant() {
  }
  
  /**
   * Constructor
   * @param participantId participant's id.
   */
  public Participant(String participantId){
	  // Routingagent and lastUpdate stay null, while deleted stays false and listeners stays
	  // empty.
	  this.participantId = participantId;
  }

  /**
   * Constructor
   * @param participantId participant's id.
   * @param routingagent the routingagent.
   * @param lastUpdate last update.
   */
  public Participant(String participantId, Routingagent routingagent,
      Date lastUpdate) {
    // deleted and listeners keep their initial values of false and an empty set.
    this.routingagent = routingagent;
    this.participantId = participantId;
    this.lastUpdate = lastUpdate;
  }

  /**
   * Get the participant's id.
   *
   * @return participant's id.
   */
  public String getParticipantId() {
    return this.participantId;
  }

  /**
   * Set the participant's id.
   *
   * @param participantId participant's id.
   */
  public void setParticipantId(String participantId) {
    this.participantId = participantId;
  }

  /**
   * Get the routingagent.
   *
   * @return the routingagent.
   */
  public Routingagent getRoutingagent() {
    return this.routingagent;
  }

  /**
   * Set the routingagent.
   *
   * @param routingagent the routingagent.
   */
  public void setRoutingagent(Routingagent routingagent) {
    this.routingagent = routingagent;
  }

  /**
   * Get last update.
   *
   * @return last update.
   */
  public Date getLastUpdate() {
    return lastUpdate;
  }

  /**
   * Set the last update.
   *
   * @param lastUpdate last update.
   */
  public void setLastUpdate(Date lastUpdate) {
    this.lastUpdate = lastUpdate;
  }

  /**
   * Gives out a boolean which is true if it's deleted.
   * @return whether the participant is deleted.
   */
  public Boolean getDeleted() {
    return deleted;
  }

  /**
   * Set deleted property
   * @param deleted whether the participant is deleted.
   */
  public void setDeleted(Boolean deleted) {
    // Accepts null, which replaces the initial false.
    this.deleted = deleted;
  }

  /**
   * Returns the set of listeners of this participant.
   * @return set of listeners.
   */
  public Set getListeners() {
    // Returns the field itself, so changes made through it affect this participant.
    return listeners;
  }

  /**
   * Set the listeners of this participant.
   * @param listeners set of listeners.
   */
  public void setListeners(Set listeners) {
    this.listeners = listeners;
  }

  public ParticipantId toParticipantId() {
    return new ParticipantId(this.participantId);
  }

  /**
   * Generate a string for the participant.
   */
  public String toString(){
	  // Output looks like "[p1;<routingagent>;<lastUpdate>]", with null fields printed as "null".
	  // The routingagent part uses Routingagent.toString. deleted and listeners are not included.
	  return new StringBuffer()
	  	  		.append("[")
	  	  		.append(participantId)
	  	  		.append(";")
	  	  		.append(this.routingagent)
	  	  		.append(";")
	  	  		.append(this.lastUpdate)
	  	  		.append("]")
	  	  		.toString();
  }
}
