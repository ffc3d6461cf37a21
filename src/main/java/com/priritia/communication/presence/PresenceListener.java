package com.priritia.communication.presence;

import com.priritia.communication.ParticipantId;

/**
 * Presence Listener interface.<br>
 * Client must implement this interface to monitor status even of each participantId this app interested.
 * 
 */
public interface PresenceListener {
	/**
	 * The participantId with a ParticipantId is online now.
	 * 
	 * @param participantId
	 *            ParticipantId
	 */
	void online(ParticipantId participantId);

	/**
	 * The participantId with a ParticipantId is offline now.
	 * 
	 * @param participantId
	 *            ParticipantId
	 */
	void offline(ParticipantId participantId);
}
