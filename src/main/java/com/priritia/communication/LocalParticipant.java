/*
 * Wraps a participant id for the local side. Its hash, equality and text all come from that id, so
 * two local participants with equal ids act as equal map keys.
 */
package com.priritia.communication;

import java.io.Serializable;

public class LocalParticipant implements Serializable {

private static final long serialVersionUID = 1L;
	
	final ParticipantId participantId;
	
	/**
	 * The id is built through the factory singleton, so it matches ids made by
	 * createParticipantId.
	 */
	public LocalParticipant (String participantName) {
		
		participantId = CommunicationFactory.getSingleton().createParticipantId (participantName);
	}
    
	public LocalParticipant (ParticipantId id) {
		
		participantId = id;
	}
	
	public ParticipantId getParticipantId () {
		
		return participantId;
	}
	
	public String toString () {
		
		return participantId.toString ();				
	}
	
	public int hashCode () {
		
		return participantId.hashCode ();				
	}
	
	/**
	 * Two instances whose ids are both null count as equal; a null id never equals a non-null one.
	 */
	public boolean equals (Object x) {
		boolean returnValue = false;
		if (x != null && x instanceof LocalParticipant) {
			LocalParticipant localParticipantId2 = (LocalParticipant)x;
			if (participantId != null) {
				returnValue = 
					participantId.equals (
						localParticipantId2.getParticipantId());
			}
			else {
				if (localParticipantId2.getParticipantId() == null) {
					returnValue = true;
				}
				else {
					returnValue = false;
				}
			}
		}
		
		return returnValue;
	}

}
