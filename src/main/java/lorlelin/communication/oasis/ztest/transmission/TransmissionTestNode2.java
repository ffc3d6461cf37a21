/*
 * Runs test node 200, the receiving counterpart of TransmissionTestNode1: the constructor
 * initialises the manager with node id 200 and starting port 4000, then a background thread
 * connects to node 100 and prints the last byte and length of each received block. When receive
 * throws, the transmission is closed and the outer loop connects again.
 */
package lorlelin.communication.oasis.ztest.transmission;

import lorlelin.communication.oasis.client.connection.a.TunnelDiscoveryTest;
import lorlelin.communication.oasis.client.connection.tunnel.TunnelManager;
import lorlelin.communication.oasis.client.transmission.Transmission;
import lorlelin.communication.oasis.client.transmission.TransmissionManager;
import lorlelin.communication.oasis.client.transmission.TransmissionManagerImpl;

public class TransmissionTestNode2 implements Runnable {

  public static final int APPLICATION_ID = 888;
  public static final long SOURCE_NODE_ID = 200;
  public static final int STARTING_TRIAL_LISTENING_PORT = 4000;

  private TransmissionManager transmissionManager = null;
  private Transmission transmission = null;

  public TransmissionTestNode2() {
    transmissionManager = new TransmissionManagerImpl();
    lorlelin.communication.oasis.client.connection.ConnectionManagerImpl.STARTING_TRIAL_LISTENING_PORT = STARTING_TRIAL_LISTENING_PORT;
    transmissionManager.init(SOURCE_NODE_ID);

    // start the receiver thread
    new Thread(this).start();
  }

  private synchronized void setTransmission(Transmission transmission) {
    this.transmission = transmission;
  }

  private synchronized Transmission getTransmission() {
    return this.transmission;
  }

  public void run() {

    // connect to node 100 and wait for data
    while (true) {

      Transmission tranmission;

      // A null result loops straight back to another connect attempt.
      tranmission = transmissionManager.connect(100, APPLICATION_ID, "serveraddress", 12345, 60000);

      if (tranmission == null) {
        System.out.println("Node2: FAIL creating tranmission to: " + 100);
        continue;
      }
      else {
        System.out.println("Node2: transsmission connected to: " + tranmission.getDestinationNodeID());
        setTransmission(tranmission);
      }

      byte[] data = null;

      try {

        while (true) {

          // The printed last byte is the block counter the sending node filled the whole array
          // with.
          data = tranmission.receive();

          // display transmitted data
          System.out.println("Node2 got transmitted data*: " + data[data.length-1] + " : " + data.length + " : "+System.currentTimeMillis());
        }
      }
      catch (Exception e) {
        // reconnect
        e.printStackTrace();
        // After closing, the outer loop reconnects; the stored field keeps the closed transmission
        // until the next successful connect replaces it.
        transmissionManager.close(tranmission);
      }
    }
  }

  public static void main(String[] args) {

    // Set before construction because the constructor calls init and starts the receiver; main
    // then returns while that non-daemon thread keeps the process running.
    TunnelManager.testTunnelDiscovery = new TunnelDiscoveryTest();

    // start the test node
    new TransmissionTestNode2();

  }

}
