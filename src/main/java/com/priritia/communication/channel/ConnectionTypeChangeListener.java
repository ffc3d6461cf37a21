package com.priritia.communication.channel;

import com.priritia.communication.ParticipantId;

/**
 * Listener notified when the connection type changes.
 *
 */
public interface ConnectionTypeChangeListener {
	/**
	 * Receives the new connection type for the given destination.
	 */
	public void notifyConnTypeChange(int type, ParticipantId destination);
}
