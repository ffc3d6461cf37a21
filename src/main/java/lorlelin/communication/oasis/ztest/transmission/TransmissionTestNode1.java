/*
 * Runs test node 100, which keeps a transmission to node 200 open on a background thread and sends
 * large test payloads over it from the main thread. The receiver thread connects, publishes the
 * transmission through the synchronized setter, prints each received block, and on any receive
 * failure clears the shared field, closes the transmission and connects again. demo polls that
 * shared field every 100 ms until it is set, then sends 800,000-byte arrays and prints running
 * totals and a rate every ten seconds. main sets the static test hooks before building the node,
 * because the constructor already initialises the manager and starts the receiver.
 */
package lorlelin.communication.oasis.ztest.transmission;

import lorlelin.communication.oasis.client.connection.a.TunnelDiscoveryTest;
import lorlelin.communication.oasis.client.connection.tunnel.TunnelManager;
import lorlelin.communication.oasis.client.transmission.Transmission;
import lorlelin.communication.oasis.client.transmission.TransmissionManager;
import lorlelin.communication.oasis.client.transmission.TransmissionManagerImpl;
import lorlelin.communication.oasis.client.transmission.send.DataSender;

public class TransmissionTestNode1 implements Runnable {

  public static final int APPLICATION_ID = 888;
  public static final long SOURCE_NODE_ID = 100;
  public static final int STARTING_TRIAL_LISTENING_PORT = 3000;

  private TransmissionManager transmissionManager = null;
  private Transmission transmission = null;

  public TransmissionTestNode1() {
    transmissionManager = new TransmissionManagerImpl();
    // The shared static starting port is assigned before init runs; TransmissionTestNode2 sets
    // 4000 here, so each node supplies its own starting value.
    lorlelin.communication.oasis.client.connection.ConnectionManagerImpl.STARTING_TRIAL_LISTENING_PORT = STARTING_TRIAL_LISTENING_PORT;
    transmissionManager.init(SOURCE_NODE_ID);

    // start the receiver thread
    new Thread(this).start();
  }

  /**
   * Synchronized because run writes the field on the receiver thread while demo reads it on the
   * main thread.
   */
  private synchronized void setTransmission(Transmission transmission) {
    this.transmission = transmission;
  }

  private synchronized Transmission getTransmission() {
    return this.transmission;
  }

  public void run() {

    // connect to node 200 and wait for data
    while (true) {

      Transmission tranmission;

      // A null result is retried at once, with no pause between attempts.
      tranmission = transmissionManager.connect(200, APPLICATION_ID, "serveraddress", 12345, 60000);

      if (tranmission == null) {
        System.out.println("Node1: FAIL creating tranmission to: " + 200);
        continue;
      }
      else {
        System.out.println("Node1: transsmission connected to: " + tranmission.getDestinationNodeID());
        setTransmission(tranmission);
      }

      byte[] data = null;

      try {

        while (true) {

          // Blocks until a block arrives; the inner loop ends only when receive or the print below
          // throws.
          data = tranmission.receive();

          // display transmitted data
          System.out.println("Node1 got transmitted data: " + data[0] + " : " + data.length + " : "+System.currentTimeMillis());
        }
      }
      catch (Exception e) {
        // reconnect
        e.printStackTrace();
        // Clearing the field first makes demo stop sending and fall back to its 100 ms polling
        // until the next connection is published.
        setTransmission(null);
        transmissionManager.close(tranmission);
      }
    }
  }


  private void demo() {

    int num = 0;
    Transmission transmission = null;
    long total = 0;
    int bytesent = 0;

    long time = System.currentTimeMillis();

    for (int i = 0; i < 2000000000; i++) {

      try {

        transmission = getTransmission();

        if (transmission != null) {

          // Every byte holds (byte) num, so the byte the receiving node prints identifies the
          // block; num wraps past 127, e.g. num 300 gives 44.
          byte[] testData = new byte[800000];

          for (int j = 0; j < testData.length; j++) {
            testData[j] = (byte) num;
          }

          System.out.println("Node1 send tranmission: " + ((byte) num));

          for (int j = 0; j < 1; j++) {
            getTransmission().send(testData);
            // total feeds the running megabyte figure (2,400,000 bytes after three blocks prints
            // 2.4), while bytesent covers only the current rate window.
            total += testData.length;
            bytesent += testData.length;
          }

          System.out.println("Node1 send tranmission: " + ((byte) num) + ":(Done)   tot " + (float) (total / 1E06) + " mb");
          num++;

          // Every ten seconds the rate is bytes/1000 divided by elapsed ms, which is megabytes per
          // second: 8,000,000 bytes over 10,000 ms prints 0.8. time briefly holds the elapsed span
          // before being reset to the current clock.
          if (System.currentTimeMillis() - time > 10000) {
            time = System.currentTimeMillis() - time;
            System.out.println("                        -------------------------------------------------");
            System.out.println("                           (***) Transmission Rate: " + (float) (((double) bytesent / 1000) / ((double) time)) + " mb/s");
            System.out.println("                        -------------------------------------------------");
            time = System.currentTimeMillis();
            bytesent = 0;
          }

        }
        else {
          // Reached while no connection exists yet, or after the receiver has cleared it following
          // a failure.
          try {
            Thread.sleep(100);
          }
          catch (Exception e) {}
        }
      }
      catch (Throwable e) {
        // Any failure in a send, including one raised when the receiver thread cleared the shared
        // field after the check above, is printed and the loop moves on.
        e.printStackTrace();
      }
    }
    System.out.println("close transmission");
    transmissionManager.close(getTransmission());
    System.out.println("close transmission: done");
  }

  public static void main(String[] args) {

    // Both static hooks are set before the node exists, since the constructor already calls init
    // and starts the receiver thread.
    DataSender.debugFlagSend = true;
    TunnelManager.testTunnelDiscovery = new TunnelDiscoveryTest();

    // start the test node
    TransmissionTestNode1 transmissionTestNode1 = new TransmissionTestNode1();

    transmissionTestNode1.demo();
  }

}
