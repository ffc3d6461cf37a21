/*
 * Wraps one established connection as a two-way byte transmission: sends and receives pass through
 * a TransmissionControl built around the connection, and calls are rejected once the transmission
 * is marked closed. Closing runs in two stages. closeTransmission hands the object to its manager,
 * which only terminates it and marks it closed. closeInternal later asks the manager
 * implementation to close the underlying connection as well. The closed flag is the state that
 * TransmissionCloserManager polls to decide which transmissions still need that second stage.
 */
package lorlelin.communication.oasis.client.transmission;

public class DataTransmission implements Transmission, TransmissionCloser {

  private TransmissionControl tranmissionControl = null;
  private lorlelin.communication.oasis.client.connection.Connection connection = null;

  private TransmissionManager transmissionManager = null;

  private int scrConnectToken = -1;
  private boolean isClosed = false;

  public DataTransmission(lorlelin.communication.oasis.client.connection.Connection connectionL,
                          TransmissionManager transmissionManagerL,
                          int destinationConnectToken, int scrConnectTokenL) {
    connection = connectionL;
    transmissionManager = transmissionManagerL;
    tranmissionControl = new TransmissionControl(connection, this,
                                                 destinationConnectToken);
    scrConnectToken = scrConnectTokenL;
  }

  public int getDestinationConnectToken() {
    return tranmissionControl.getDestinationConnectToken();
  }

  public int getScrConnectToken() {
    return scrConnectToken;
  }

  public synchronized boolean isClosed() {
    return isClosed;
  }

  private synchronized void setClosed(boolean closed) {
    isClosed = closed;
  }

  /**
   * The flag is set before the control is stopped, so send and receive fail from this point even
   * if stopping throws. Any Throwable from the control is ignored, so terminate itself never
   * fails.
   */
  public void terminate() {
    setClosed(true);
    try {
      tranmissionControl.terminate();
    } catch (Throwable t) {
    }
  }

  public void closeTransmission() {
    transmissionManager.close(this);
  }

  /**
   * Requires the manager to be a TransmissionManagerImpl, otherwise the cast throws
   * ClassCastException; that implementation closes the connection and then calls terminate again.
   */
  public void closeInternal() {
    ((TransmissionManagerImpl)transmissionManager).closeInternal(this);
  }

  public lorlelin.communication.oasis.client.connection.Connection getConnection() {
    return connection;
  }

  public long getDestinationNodeID() {
    return connection.getDestinationNodeID();
  }

  public int getApplicationID() {
    return connection.getApplicationID();
  }

  public void send(byte data[]) throws Exception {
    // The closed check and the enqueue are not done under one lock, so a concurrent terminate can
    // still slip in between them.
    if (isClosed()) {
      throw new Exception("Error in send (a), Closed Tranmsmission");
    }
    tranmissionControl.addDataToBeSent(data);
  }

  public void send(byte data[], int off, int len) throws Exception {
    if (isClosed()) {
      throw new Exception("Error in send (b), Closed Tranmsmission");
    }
    tranmissionControl.addDataToBeSent(data, off, len);
  }

  public byte[] receive() throws Exception {
    if (isClosed()) {
      throw new Exception("Error in receive (a), Closed Tranmsmission");
    }
    return tranmissionControl.receive();
  }

  public byte[] receive(int timeout) throws Exception {
    if (isClosed()) {
      throw new Exception("Error in receive (b), Closed Tranmsmission");
    }
    return tranmissionControl.receive(timeout);
  }

}
