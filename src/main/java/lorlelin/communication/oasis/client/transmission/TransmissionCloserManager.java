/*
 * Runs a single background thread that finishes the close of transmissions that callers have
 * already marked closed. Transmissions are registered at most once per (destination node,
 * application) pair. Every wake-up, whether from a signal or after two seconds, takes a snapshot
 * of the closed ones. For each, it either sends the peer another close request, or closes the
 * connection and drops the entry once the connection has been idle too long. Every method that
 * reads or changes the list is synchronized, so registration, lookups and removals from other
 * threads do not interleave with one another.
 */
package lorlelin.communication.oasis.client.transmission;

import java.util.Vector;

import lorlelin.communication.oasis.util.DataChunk;
import lorlelin.util.Signaler;

public class TransmissionCloserManager implements Runnable {

  private Vector transmissions = null;
  private static TransmissionCloserManager transmissionCloserManager = null;
  /**
   * Milliseconds, since it is compared with a difference of currentTimeMillis values: five
   * minutes.
   */
  public static final int MAX_INACTIVITY = 300000;

  private boolean keepRunning = false;
  private Signaler signaler = null;
  public static boolean debugFlagPrintTransmission = false;

  /**
   * Creating an instance starts its worker thread at once; start and stop keep one shared instance
   * in the static field.
   */
  public TransmissionCloserManager() {
    transmissions = new Vector(32, 32);
    signaler = new Signaler();
    keepRunning = true;
    (new Thread(this)).start();
  }

  public static void start() {
    if (transmissionCloserManager == null) {
      transmissionCloserManager = new TransmissionCloserManager();
    }
  }

  public static void stop() {
    if (transmissionCloserManager == null) return;
    transmissionCloserManager.terminate();
    transmissionCloserManager = null;
  }

  public static TransmissionCloserManager get() {
    return transmissionCloserManager;
  }

  /**
   * run rechecks keepRunning after each pass, so clearing it ends the loop at the latest after its
   * next wait.
   */
  public void terminate() {
    setKeepRunning(false);
    signaler.signal();
    signaler.signal();
    signaler.signal();
  }

  private synchronized boolean isKeepRunning() {
    return keepRunning;
  }

  private synchronized void setKeepRunning(boolean running) {
    keepRunning = running;
  }

  /**
   * A transmission whose pair is already present is not tracked at all, even if the entry it
   * collides with is still open.
   */
  public synchronized void addTransmission(DataTransmission transmission) {
    DataTransmission tx = null;
    for (int i=0; i<transmissions.size(); i++) {
      tx = (DataTransmission)(transmissions.elementAt(i));
      if (tx.getDestinationNodeID() == transmission.getDestinationNodeID() &&
          tx.getApplicationID() == transmission.getApplicationID()) {
        // an instance of transmission for the (destination, applicationID) is
        // already in the managed pool, so we don't need to add it.
        return;
      }
    }
    transmissions.addElement(transmission);
  }

  /**
   * Only the first match is removed, with no check of tokens or closed state.
   */
  public synchronized void removeTransmission(long destinationNodeID, int applicationID) {
  DataTransmission tx = null;
  for (int i=0; i<transmissions.size(); i++) {
    tx = (DataTransmission)(transmissions.elementAt(i));
    if (tx.getDestinationNodeID() == destinationNodeID &&
        tx.getApplicationID() == applicationID) {
      transmissions.removeElementAt(i);
      return;
    }
  }
}

  /**
   * Called by connect before a new handshake, so stale closed entries for the pair are finished
   * off and the new transmission can be registered.
   */
  public synchronized void closeInternalAllPendingCloseProcess(
      long destinationNodeID, int applicationID) {
    DataTransmission tx = null;
    for (int i=0; i<transmissions.size(); i++) {
      tx = (DataTransmission)(transmissions.elementAt(i));
      if (tx.getDestinationNodeID() == destinationNodeID &&
          tx.getApplicationID() == applicationID &&
          tx.isClosed()) {
        System.out.println("closeInternalAllPendingCloseProcess !!!: "+
            destinationNodeID+":"+
            applicationID);
        tx.closeInternal();
        transmissions.removeElementAt(i);
        // Stepping back keeps the element that shifted into slot i from being skipped; with closed
        // entries at 0 and 1, removing 0 moves the second one to 0, and i-- makes the next pass
        // check 0 again.
        i--;
      }
    }
  }

  /**
   * isDestConnectToken picks which token the match uses, the peer's or this side's; only the first
   * matching entry is closed and removed.
   */
  public synchronized void closeInternal(
      long destinationNodeID, int applicationID, int connectToken, boolean isDestConnectToken) {

    System.out.println("closeInternal: "+destinationNodeID+":"+
                       applicationID+":"+connectToken+":"+ isDestConnectToken);

    DataTransmission tx = null;
    for (int i=0; i<transmissions.size(); i++) {
      tx = (DataTransmission)(transmissions.elementAt(i));
      if (tx.getDestinationNodeID() == destinationNodeID &&
          tx.getApplicationID() == applicationID) {
        if (isDestConnectToken) {
          if (tx.getDestinationConnectToken() == connectToken) {
            tx.closeInternal();
            transmissions.removeElementAt(i);
            return;
          }
        } else {
          // then connectToken must be a scr connect token
          if (tx.getScrConnectToken() == connectToken) {
            tx.closeInternal();
            transmissions.removeElementAt(i);
            return;
          }
        }
      }
    }
  }

  private synchronized void printTransmission() {
    if (!debugFlagPrintTransmission) {
      return;
    }
    DataTransmission tx = null;
    for (int i=0; i<transmissions.size(); i++) {
      tx = (DataTransmission)(transmissions.elementAt(i));
      System.out.println("TransmissionCloserManager, tx: "+
                         tx.getDestinationNodeID()+":"+
                         tx.getApplicationID()+":"+
                         tx.getDestinationConnectToken()+":"+
                         (tx.getConnection().getLastCheckTimeStamp()+":"+
                          tx.isClosed()));
    }
  }

  /**
   * A copy is returned so the caller can send over the network without holding this object's lock;
   * null, never an empty array, means nothing is closed.
   */
  private synchronized DataTransmission[] getClosedTransmissions() {
    DataTransmission tx = null;
    Vector result = null;
    for (int i=0; i<transmissions.size(); i++) {
      tx = (DataTransmission)(transmissions.elementAt(i));
      if (tx.isClosed()) {
        if (result == null) {
          result = new Vector();
        }
        result.addElement(tx);
      }
    }
    if (result == null) return null;
    DataTransmission resultArray[] = new DataTransmission[result.size()];
    for (int i=0; i<resultArray.length; i++) {
      resultArray[i] = (DataTransmission)(result.elementAt(i));
    }
    return resultArray;
  }

  // closed transmissions are dropped after MAX_INACTIVITY, otherwise a close
  // request is sent to the peer again
  private void sendCloseTransmissionRequest() {
    DataTransmission closedTx[] = getClosedTransmissions();
    if (closedTx == null) return;

    DataChunk req = null;
    for (int i=0; i<closedTx.length; i++) {
      // For example, a last check 310000 ms ago exceeds 300000, so the entry is closed locally
      // using this side's own token; at 200000 ms a type 1020 chunk carrying that token is sent
      // instead.
      if (System.currentTimeMillis()-
          closedTx[i].getConnection().getLastCheckTimeStamp() >
          MAX_INACTIVITY) {
        closeInternal(closedTx[i].getDestinationNodeID(),
                      closedTx[i].getApplicationID(),
                      closedTx[i].getScrConnectToken(),
                      false);
      } else {
        req = new DataChunk(new byte[0],
            closedTx[i].getScrConnectToken(),
            -1, -1, -1, (short) 1020);
        try {
          // A failed send is ignored; the request is simply tried again on the next pass.
          closedTx[i].getConnection().send(req);
        } catch (Throwable t) {
        }
        System.out.println("tx close process, send close request: "+
                           closedTx[i].getDestinationNodeID()+":"+
                           closedTx[i].getDestinationConnectToken());
      }
    }
  }

  public void signal() {
    signaler.signal();
  }

  /**
   * Any Throwable is printed and the loop continues, so one bad entry does not stop the thread.
   */
  public void run() {
    while (isKeepRunning()) {
      try {
        signaler.waitForSignal(2000L);
        sendCloseTransmissionRequest();
        printTransmission();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }
}
