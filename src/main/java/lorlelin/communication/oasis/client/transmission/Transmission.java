/*
 * Declares the operations a caller uses on an open transmission: byte sends, blocking or timed
 * receives, the peer it reaches, and whether it is closed.
 */
package lorlelin.communication.oasis.client.transmission;

public interface Transmission {
  public void send(byte data[]) throws Exception;
  public void send(byte data[], int off, int len) throws Exception;
  public byte[] receive() throws Exception;
  public byte[] receive(int timeout) throws Exception;
  public long getDestinationNodeID();
  public int getApplicationID();
  public boolean isClosed();
}
