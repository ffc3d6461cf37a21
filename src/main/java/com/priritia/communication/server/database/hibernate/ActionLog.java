package com.priritia.communication.server.database.hibernate;

import java.io.Serializable;

/**
 * 
 * Log the actions taken by the user.
 */
public class ActionLog implements Serializable {
	
	/**
	 * For the Primary key of the table
	 */
	long actionLogId;
	
	/**
	 * The user who did the action
	 */
	int userItemID;
	
	/**
	 * The Node(Computer) where this user did the action
	 */
	int nodeID;
	
	/**
	 * What is the duration for which this action was done
	 */
	int duration;
	/**
	 * What was the action
	 */
	int actionType;
	/**
	 * What was sub the action
	 */
	int actionSubType;
	/**
	 * How many events were there while the action was taken
	 */
	int eventCount;
	/**
	 * What is the total size of the data moved
	 */
	long eventSize;
	
	
	/**
	 * @return Returns the actionLogId.
	 */
	public long getActionLogId() {
		return actionLogId;
	}
	/**
	 * @param actionLogId The actionLogId to set.
	 */
	public void setActionLogId(long actionLogId) {
		this.actionLogId = actionLogId;
	}
	/**
	 * @return Returns the actionSubType.
	 */
	public int getActionSubType() {
		return actionSubType;
	}
	/**
	 * @param actionSubType The actionSubType to set.
	 */
	public void setActionSubType(int actionSubType) {
		this.actionSubType = actionSubType;
	}
	public int getActionType() {
		return actionType;
	}
	
	/**
	 * @param actionType The actionType to set.
	 */
	public void setActionType(int actionType) {
		this.actionType = actionType;
	}
	/**
	 * @return Returns the duration.
	 */
	public int getDuration() {
		return duration;
	}
	/**
	 * @param duration The duration to set.
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}
	/**
	 * @return Returns the eventCount.
	 */
	public int getEventCount() {
		return eventCount;
	}
	/**
	 * @param eventCount The eventCount to set.
	 */
	public void setEventCount(int eventCount) {
		this.eventCount = eventCount;
	}
	/**
	 * @return Returns the eventSize.
	 */
	public long getEventSize() {
		return eventSize;
	}
	/**
	 * @param eventSize The eventSize to set.
	 */
	public void setEventSize(long eventSize) {
		this.eventSize = eventSize;
	}
	/**
	 * @return Returns the nodeID.
	 */
	public int getNodeID() {
		return nodeID;
	}
	/**
	 * @param nodeID The nodeID to set.
	 */
	public void setNodeID(int nodeID) {
		this.nodeID = nodeID;
	}
	/**
	 * @return Returns the userItemID.
	 */
	public int getUserItemID() {
		return userItemID;
	}
	/**
	 * @param userItemID The userItemID to set.
	 */
	public void setUserItemID(int userItemID) {
		this.userItemID = userItemID;
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Every field takes part, matching equals. Each long is folded to 32 bits as (int)(v ^ (v
		// >>> 32)), so an eventSize of 0x100000001 contributes 0.
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + (int) (actionLogId ^ (actionLogId >>> 32));
		result = PRIME * result + actionSubType;
		result = PRIME * result + actionType;
		result = PRIME * result + duration;
		result = PRIME * result + eventCount;
		result = PRIME * result + (int) (eventSize ^ (eventSize >>> 32));
		result = PRIME * result + nodeID;
		result = PRIME * result + userItemID;
		return result;
	}
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact runtime classes are compared, so an instance of a subclass is never equal to a
		// plain ActionLog.
		if (getClass() != obj.getClass())
			return false;
		final ActionLog other = (ActionLog) obj;
		// Two logs are equal only when all eight values match. If any field changes after the
		// object is put in a hash-based collection, its hash changes and the collection can no
		// longer find it.
		if (actionLogId != other.actionLogId)
			return false;
		if (actionSubType != other.actionSubType)
			return false;
		if (actionType != other.actionType)
			return false;
		if (duration != other.duration)
			return false;
		if (eventCount != other.eventCount)
			return false;
		if (eventSize != other.eventSize)
			return false;
		if (nodeID != other.nodeID)
			return false;
		if (userItemID != other.userItemID)
			return false;
		return true;
	}
	
}
