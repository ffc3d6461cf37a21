/*
 * Joins one sender and one receiver over the same connection, and hands them send, receive and
 * terminate calls. The receiver is given the sender, the closer and the peer's connect token, and
 * it answers for that token.
 */
package lorlelin.communication.oasis.client.transmission;

import lorlelin.communication.oasis.client.connection.Connection;

public class TransmissionControl {

  private Connection connection = null;
  private lorlelin.communication.oasis.client.transmission.send.DataSender sendProcess = null;
  private lorlelin.communication.oasis.client.transmission.receive.ReceiveProcess receiveProcess = null;

  public TransmissionControl(Connection connectionL,
                             TransmissionCloser transmissionCloser,
                             int destinationConnectToken) {
    connection = connectionL;
    // Built first because the receive process constructor takes the sender.
    sendProcess = new lorlelin.communication.oasis.client.transmission.send.DataSender (
        connection);
    receiveProcess = new lorlelin.communication.oasis.client.transmission.receive.ReceiveProcess (
        connection, sendProcess, transmissionCloser, destinationConnectToken);
  }

  /**
   * Stops the sender before the receiver; neither call is guarded, so an exception from the first
   * skips the second.
   */
  public void terminate() {
    sendProcess.terminate();
    receiveProcess.terminate();
  }

  public int getDestinationConnectToken() {
    return receiveProcess.getDestinationConnectToken();
  }

  public void addDataToBeSent(byte data[], int off, int len) {
    sendProcess.addDataToBeSent(data, off, len);
  }

  public void addDataToBeSent(byte data[]) {
    sendProcess.addDataToBeSent(data);
  }

  public byte[] receive() throws Exception {
    return receiveProcess.receive();
  }

  public byte[] receive(int timeout) throws Exception {
    return receiveProcess.receive(timeout);
  }
}
