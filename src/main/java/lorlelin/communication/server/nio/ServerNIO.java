/*
 * Runs a non-blocking TCP accept loop. startServer binds a ServerSocketChannel, registers it for
 * accepts on its own Selector and then starts a thread that runs run. Each accepted socket is
 * wrapped in a ConnectionHandlerNIO, together with the shared ConnectionSelector, the thread pool
 * name and a receiver from the factory's open(), and is then registered with a ConnectionMonitor.
 * Reads and writes belong to those handlers and not to this selector. terminate clears the
 * synchronized keepRunning flag, wakes and closes the selector, closes the channel and stops the
 * monitor and the connection selector.
 */
package lorlelin.communication.server.nio;

import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

import lorlelin.util.logmessage.CentralLog;

public class ServerNIO implements Runnable {

  /**
   * Only main uses this port.
   */
  public static final int TEST_PORT = 4900;

  private Selector selector = null;
  private ServerSocketChannel server = null;
  private int port = -1;
  private ConnectionSelector connectionSelector = null;

  //Instance variables
  private boolean keepRunning = false;

  //In
  private String threadPoolName = null;
  /**
   * open() is called once per accepted connection, giving each handler its own receiver; if this
   * is null, accepted sockets are closed at once.
   */
  private ProtocolFactory handlerNIOReceiverCreator = null;

  //Resources
  private ConnectionMonitor serverConnectionMonitor = null;

  public ServerNIO() { }

  public void startServer(int _port, String _threadPoolName, ProtocolFactory _handlerNIOReceiverCreator) throws Throwable {
    System.out.println("Start ServerNIO");
    this.port = _port;
    this.threadPoolName = _threadPoolName;
    this.handlerNIOReceiverCreator = _handlerNIOReceiverCreator;

    this.serverConnectionMonitor = new ConnectionMonitor();

    //Open and bind the server
    this.selector = Selector.open();

    this.server = ServerSocketChannel.open();
    // Must come before register, since a blocking channel cannot be registered with a Selector
    // (IllegalBlockingModeException).
    this.server.configureBlocking(false);
    InetSocketAddress isa = new InetSocketAddress(this.port);
    // Binds on all local addresses with a backlog of 1024 pending connections.
    this.server.socket().bind(isa,1024);
    SelectionKey acceptKey = this.server.register(this.selector, SelectionKey.OP_ACCEPT);
    System.out.println("ServerNIO -> ServerSocket registered: "+this.server.socket().getInetAddress().getHostAddress()+", port: "+this.server.socket().getLocalPort() + " : "+acceptKey.hashCode());

    this.connectionSelector = new ConnectionSelector();

    // Set before the thread starts so the first check in run already sees true.
    this.setKeepRunning(true);

    // Started last, so run only begins after every field above is assigned; any earlier failure
    // throws out of startServer and no thread is started.
    new Thread(this, "ServerNIO").start();
  }

  /**
   * Each step has its own try so one failure does not skip the rest; null checks let this run even
   * before startServer.
   */
  public void terminate() {
    this.setKeepRunning(false);

    try {
      if (this.serverConnectionMonitor != null) {
        this.serverConnectionMonitor.terminate();
      }
    }
    catch (Throwable t) {}

    try {
      if (this.selector != null) {
        // Unblocks a select in progress so the loop thread reaches its keepRunning check before
        // the selector is closed.
        this.selector.wakeup();
      }
    }
    catch (Throwable t) {}

    try {
      if (this.selector != null) {
        this.selector.close();
      }
    }
    catch (Throwable t) {}

    try {
      if (this.server != null) {
        this.server.close();
      }
    }
    catch (Throwable t) {}

    try {
      if (this.connectionSelector != null) {
        this.connectionSelector.terminate();
      }
    }
    catch (Throwable t) {}
  }

  /**
   * The flag is read by the loop thread and written by startServer and terminate, so both
   * accessors lock on this instance.
   */
  private synchronized boolean isKeepRunning() {
    return this.keepRunning;
  }

  private synchronized void setKeepRunning(boolean _keepRunning) {
    this.keepRunning = _keepRunning;
  }

  public void run() {
    Iterator iter = null;
    Set readyKeys = null;
    SelectionKey key = null;
    ServerSocketChannel ssc = null;
    SocketChannel socket = null;
    ConnectionHandlerNIO handlerNIO = null;

    // If the inner loop throws, this outer loop logs, pauses and re-enters select for as long as
    // the flag stays true.
    while (this.isKeepRunning()) {
      try {
        System.out.println("  <-> ServerNIO select");
        // select returns a count that is never negative, so this loop ends only through the flag
        // check below or an exception, such as the one thrown once terminate closes the selector.
        while (this.selector.select() >= 0) { //This blocks
          CentralLog.get("niolog").addMessageWithTimeStamp("ServerNIO 10: select");
          if (!this.isKeepRunning()) {
            break;
          }

          readyKeys = this.selector.selectedKeys();
          CentralLog.get("niolog").addMessageWithTimeStamp("ServerNIO 20");

          iter = readyKeys.iterator();
          CentralLog.get("niolog").addMessageWithTimeStamp("ServerNIO 30");
          while (iter.hasNext()) {
            CentralLog.get("niolog").addMessageWithTimeStamp("ServerNIO 40");
            key = (SelectionKey) iter.next();
            CentralLog.get("niolog").addMessageWithTimeStamp("ServerNIO 50");
            // The key is removed from the selected set; otherwise it would stay there and be
            // handled again after the next select.
            iter.remove();
            CentralLog.get("niolog").addMessageWithTimeStamp("ServerNIO 60");

            try {
              if (key.isAcceptable()) {
                System.out.println("  <-> Key is Acceptable (ServerNIO)");

                CentralLog.get("niolog").addMessageWithTimeStamp("ServerNIO 80: got connection");
                ssc = (ServerSocketChannel) key.channel();
                CentralLog.get("niolog").addMessageWithTimeStamp("ServerNIO 81");
                socket = ssc.accept(); // accept connection
                CentralLog.get("niolog").addMessageWithTimeStamp("ServerNIO 82");
                if (this.handlerNIOReceiverCreator != null) {
                  CentralLog.get("niolog").addMessageWithTimeStamp("ServerNIO 83");
                  handlerNIO = new ConnectionHandlerNIO(socket, this.connectionSelector,
                                                                this.threadPoolName,
                                                                this.handlerNIOReceiverCreator.open());
                  CentralLog.get("niolog").addMessageWithTimeStamp("ServerNIO 84");
                  // The monitor keeps each handler after the accept so terminate can stop them
                  // through it.
                  this.serverConnectionMonitor.addConnection(handlerNIO);
                  CentralLog.get("niolog").addMessageWithTimeStamp("ServerNIO 85: done");
                }
                else {
                  try { socket.close(); } catch (Throwable t) {}
                  System.out.println("Error in ServerNIO: undefined HandlerNIOReceiverCreator");
                }
              }

              // Only the accept key is registered on this selector, so these two branches just
              // log.
              if (key.isReadable()) {
                System.out.println("  <-> Key is readable (ServerNIO): no calls should be made here!");
              }

              if (key.isWritable()) {
                System.out.println("  <-> Key is writable (ServerNIO): no calls should be made here!");
              }
            }
            catch (CancelledKeyException cancelledKeyException) {
              System.out.println("Cancelled Key, scrPort1: " + ( (SocketChannel)key.channel()).socket().getPort());
            }
            catch (Throwable t) {
              System.out.println("Error in ServerNIO a: " + t);
            }
          } //end while (iter.hasNext())
        }
      }
      catch (Throwable t) {
        System.out.println("Error in ServerNIO b: "+t);
        t.printStackTrace();
      }

      try {
        if (this.isKeepRunning()) {
          // The 3000 ms pause keeps a repeatedly failing select from looping without rest, and is
          // skipped once terminate has run.
          Thread.sleep(3000);
        }
      }
      catch (Throwable t) {}
    }

    System.out.println("ServerNIO -> Run Done");
  }

  /**
   * Creates the test thread pool and starts the server on TEST_PORT. main then returns while the
   * non-daemon server thread keeps the process alive; any failure during startup prints the trace
   * and exits with status -1.
   */
  public static void main(String[] _args) {
        String TEST_THREAD_POOL_NAME = "TEST_THREAD_POOL_8088";

        try {
          lorlelin.util.threadpool.ThreadPoolManager.createPool(TEST_THREAD_POOL_NAME, 2, 8);

          DefaultProtocolFactory testServerReceiverCreator =  new DefaultProtocolFactory();
          ServerNIO serverNIO =  new ServerNIO();
          serverNIO.startServer(TEST_PORT, TEST_THREAD_POOL_NAME,  testServerReceiverCreator);
        }
        catch(Throwable e) {
          e.printStackTrace();
          System.exit(-1);
        }

  }
}
