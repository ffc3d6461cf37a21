/*
 * Callbacks a SocketHandler makes when it starts, when it ends, and for each decoded message.
 */
package lorlelin.communication.messaging;

public interface SocketHandlerManager
{
	public void handleNewSocketHandler(SocketHandler socketHandler);
	
	public void handleFinishedSocketHandler(SocketHandler socketHandler);
	
	public void handleReceivedMessage(SocketHandler socketHandler, SocketMessage message);
}
