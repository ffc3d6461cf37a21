package lorlelin.communication.server.manage;

/**
 * Any one who wants to receive Diagnostic Messages has to implement this
 * interface. This an event driven.
 * 
 */
public interface ManageDiagReceiver {
	/**
	 * Called for each diagnostic message delivered to this receiver.
	 */
	void receiveManageDiagUpdate(ManageUpdateEvent manageDiagMsg);
}
