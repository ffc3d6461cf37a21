package com.priritia.communication.presence;

import com.priritia.communication.ParticipantId;

import java.util.List;

/**
 * Presence service interface.
 * 
 */

public interface PresenceManager {
	/**
	 * Attribute key under which every presence request carries one of the REQUEST_SYSTEM_MESSAGE_*
	 * codes. The sender also reads it back to name the operation when a send is logged as failed.
	 */
	static final String PRESENCE_SYSTEM_MESSAGE_REQUEST_TYPE = "PresenceSystemMessageRequestType";

	/**
	 * Request codes 1 to 3 must stay distinct so the receiving side can tell the three operations
	 * apart.
	 */
	static final int REQUEST_SYSTEM_MESSAGE_IS_PRESENCE = 1;

	static final int REQUEST_SYSTEM_MESSAGE_REGISTER_PRESENCE_LISTENER = 2;

	static final int REQUEST_SYSTEM_MESSAGE_UNREGISTER_PRESENCE_LISTENER = 3;

	/**
	 * Status codes returned by isPresent. They index statusName in the implementation, so 0, 1 and
	 * 2 must stay contiguous and in this order.
	 */
	static final int ISUNKNOWN = 0;

	static final int ISONLINE = 1;

	static final int ISOFFLINE = 2;

	/**
	 * Add a PresenceLisener to this particiantId.
	 * 
	 * @param listener
	 *            PresenceListener
	 * @param particiantId
	 *            ParticipantId to add listener
	 */
	void addPresenceListener(PresenceListener listener, ParticipantId particiantId);

	/**
	 * Add a PresenceListener to the participantIds in the list.
	 * 
	 * @param listener
	 *            PresenceListener to add
	 * @param particiantIds
	 *            List of ParticipantIds
	 */
	void addPresenceListener(PresenceListener listener, List particiantIds);

	/**
	 * Remove listener for this particiantId
	 * 
	 * @param listener
	 *            PresenceListener to remove
	 * @param particiantId
	 *            ParticipantId with listener
	 */

	void removePresenceListener(PresenceListener listener, ParticipantId particiantId);

	/**
	 * Remove listener for the participantIds in the list
	 * 
	 * @param listener
	 *            PresenceListener to remove
	 * @param particiantIds
	 *            ParticipantId list with listener
	 */
	void removePresenceListener(PresenceListener listener, List particiantIds);

	/**
	 * Get the List of PresenceListerns for particiantId. The return List will contain no duplicate listener.
	 * 
	 * @param particiantId
	 *            ParticipantId
	 * @return List of PresenceListerns
	 */
	List getPresenceListeners(ParticipantId particiantId);

	/**
	 * check if particiantId is now online. If particiantId is online, return ISONLINE(1), else return ISOFFLINE (2).
	 * If the status cannot be determined, return ISUNKNOWN (0).
	 * 
	 * @param particiantId
	 *            ParticipantId to check
	 * @return ISONLINE, ISOFFLINE or ISUNKNOWN
	 */
	int isPresent(ParticipantId particiantId);


	/**
	 * check the particiantIds in the list is online or not. The size of inetegers[] is same as size of list, one status per entry.
	 */
	int[] isPresent(List particiantIds);
}
