/*
 * Callback through which acknowledgements of received segments reach the sender; DataSender
 * implements it.
 */
package lorlelin.communication.oasis.client.transmission.send;

public interface ReceiveConfirmationListener {

	
	public void receiveConfirmation(int expectedSegmentNumber);
}
