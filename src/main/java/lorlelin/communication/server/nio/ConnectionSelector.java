/*
 * A single background thread reads for many connection handlers through one NIO selector. Other
 * threads queue a handler with addConnection, which wakes the blocked select. The selector thread
 * then drains the queue, switches each channel to non-blocking mode and registers it for reads
 * with the handler attached. It passes each readable key to that handler's readData. The pending
 * queue and the running flag are guarded by this object's monitor, and terminate clears the flag,
 * then wakes and closes the selector.
 */
package lorlelin.communication.server.nio;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class ConnectionSelector implements Runnable {
  private Selector selector = null;
  /**
   * Handlers wait here until the selector thread registers them itself, because
   * SelectableChannel.register can block while another thread is inside select on the same
   * selector.
   */
  private Vector connectionsToAdd = null;
  private boolean keepRunning = false;

  // set class parameters
  public ConnectionSelector () throws Throwable {
    selector = Selector.open ();
    connectionsToAdd = new Vector (32, 32);
    keepRunning = true;
    new Thread (this, "ConnectionSelector").start ();
  }
  /*-------------------------------------------------------------------------------------------*/
  // class methods
  // terminate
  public void terminate () {
    setKeepRunning (false); // stop running thread
    // wake up the selecting thread
    try {
      if (selector != null)
        selector.wakeup ();
    } catch (Throwable t) {}

    // close selector
    try {
      if (selector != null)
        selector.close ();
    } catch (Throwable t) {}
  } // end of method

  private synchronized boolean isKeepRunning () {
    return keepRunning;
  } // end of method

  private synchronized void setKeepRunning (boolean keepRunning) {
    this.keepRunning = keepRunning;
  } // end of method

  public synchronized void addConnection (ConnectionHandlerNIO connectionHandlerNIO) {
    connectionsToAdd.addElement (connectionHandlerNIO);
    // Makes a blocked select return at once so the new channel is registered promptly instead of
    // waiting for some other key to become ready.
    selector.wakeup ();
  } // end of method

  /**
   * Copies and clears the queue in one locked step, so a handler added at the same moment lands
   * either in this batch or in the next one. Returns null rather than an empty array when nothing
   * is pending.
   */
  private synchronized ConnectionHandlerNIO [] getConnectionsToAdd () {
    if (connectionsToAdd.size () <= 0)
      return null;

    ConnectionHandlerNIO [] result = new ConnectionHandlerNIO [connectionsToAdd.size ()];
    for (int i = 0; i < connectionsToAdd.size (); i++) {
      result [i] = (ConnectionHandlerNIO)connectionsToAdd.elementAt (i);
    }
    connectionsToAdd.removeAllElements ();
    return result;
  } // end of method

  private void registerNewConnections () {
    ConnectionHandlerNIO [] connectionsToAdd = null;
    ConnectionHandlerNIO connectionHandlerNIO = null;
    // Repeats until the queue is empty, so handlers added while a batch is being registered are
    // still picked up before the next select.
    while (true) {
      // register any new connections
      connectionsToAdd = getConnectionsToAdd ();
      if (connectionsToAdd == null)
        break;
      for (int i = 0; i < connectionsToAdd.length; i++) {
        try {
          connectionHandlerNIO = connectionsToAdd [i];
          // Register throws for a channel in blocking mode, so the mode is switched first. A
          // failure for one handler is printed and skipped, and the rest of the batch still
          // registers.
          connectionHandlerNIO.getSocketChannel ().configureBlocking (false);
          connectionHandlerNIO.getSocketChannel ().register (selector, SelectionKey.OP_READ, connectionHandlerNIO);
          System.out.println ("ConnectionSelector -> register connection 20: " + connectionHandlerNIO.getSocketChannel ().socket ().getPort ());
        } catch (Throwable t) {
          System.out.println ("Error in ConnectionSelector adding connection: " + t);
        }
      }
    }
  } // end of method

  public void run () {
    Iterator iter = null;
    Set readyKeys = null;
    SelectionKey key = null;
    while (isKeepRunning ()) {
      try {
        System.out.println ("ConnectionSelector -> start select");
        // Select returns zero when woken by addConnection or terminate, so this loop in practice
        // ends on the running flag. Once the selector is closed, select throws and the outer catch
        // takes over.
        while ((selector.select () >= 0) && isKeepRunning ()) {
          // register any new connections
          registerNewConnections ();

          // get ready keys
          readyKeys = selector.selectedKeys ();
          iter = readyKeys.iterator ();
          while (iter.hasNext ()) {
            key = (SelectionKey)iter.next ();
            // The selector never clears its selected-key set by itself, and a key left in it would
            // be handled again on the next pass.
            iter.remove ();

            // Call the appropriate handler method
            try {
              if (key.isAcceptable ()) {
                System.out.println ("  <-> Key is Acceptable: no calls should be made here!");
              }
              if (key.isReadable ()) {
                ((ConnectionHandlerNIO)key.attachment ()).readData (key);
              }
              if (key.isWritable ()) {
                System.out.println ("  <-> Key is writable");
              }
            } catch (CancelledKeyException e) {
              System.out.println ("Cancelled Key, scrPort2: " + ((SocketChannel)key.channel ()).socket ().getPort ());
            } catch (Throwable t) {
              System.out.println ("Error in ConnectionSelector a: " + t);
            }
          }
        }
      } catch (Throwable t) {
        // Catching here keeps the thread alive, and the outer loop selects again while the flag is
        // still set.
        System.out.println ("Error in ConnectionSelector b: " + t);
        t.printStackTrace ();
      }
    }
    System.out.println ("ConnectionSelector -> Run Done");
  } // end of method

} // end of class
