/*
 * Defines the lifecycle of a transmission factory: init with this node's ID, connect to a
 * destination node and application, close a transmission, and terminate.
 */
package lorlelin.communication.oasis.client.transmission;

public interface TransmissionManager {

  public void init(long sourceNodeID);
  public void terminate();
  public long getSourceNodeID();
  public Transmission connect(long destinationNodeID, int applicationID, String serverAddress,
                       int serverPort, int timeout);
  public void close(Transmission connection);
}
