package lorlelin.communication.ssocket.client;

/**
 * Receives what the polling workers bring back from the fetch servlet.
 */
public interface PollListener {

	/**
	 * The request a polling worker sends to ask for data waiting at the server.
	 */
	public byte[] getPollRequest();

	/**
	 * A reply of the fetch servlet: a data bundle (its first int is its positive length) or a
	 * negative response code.
	 */
	public void replyReceived(byte[] reply);
}
