/*
 * Callback that receives each incoming application packet.
 */
package lorlelin.communication.oasis.client.connection;

import lorlelin.communication.oasis.util.ApplicationPacket;

public interface MessageReceiver {
	public void receive(ApplicationPacket dataPacket);
}
