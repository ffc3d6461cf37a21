/*
 * Callback that receives an update message together with its caller's ID.
 */
package lorlelin.service.b;

public interface UpdateMessageListener {
	public void processUpdateMessage(Message updateMessage, long callerID);
}
