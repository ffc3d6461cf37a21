package lorlelin.communication.oasis.client.connection;

import lorlelin.communication.oasis.util.a_2;

/**
 * ConnectionManagerImpl ignores null packets and ones for unregistered pairs.
 */
public interface MessageReceiver {
	public void receive(a_2 dataPacket);
}
