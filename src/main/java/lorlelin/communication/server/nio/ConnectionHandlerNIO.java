package lorlelin.communication.server.nio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

import lorlelin.communication.server.manage.ActivationState;
import lorlelin.communication.server.manage.ManageDiagAgent;
import lorlelin.communication.server.nio.a.ServerNioConnection;
import lorlelin.util.CurrentTime;
import lorlelin.util.logmessage.CentralLog;
import lorlelin.util.objectdispenser.ObjectDispenserListener;
import lorlelin.util.threadpool.ThreadBuffer;

/**
 * A handler performs a blocking handshake through its receiver on a pool or private thread. Only
 * on success is it passed to the selector, which makes it non-blocking and delivers reads.
 * Termination runs once.
 */
public class ConnectionHandlerNIO implements Runnable, ConnectionHandler, ObjectDispenserListener {
  private SocketChannel socketChannel = null;
  private ConnectionSelector connectionSelector = null;
  private boolean connectionInitialized = false;
  private boolean isRunning = false;
  private PacketReader reader = null;
  private String threadPoolName = null;
  private Protocol handlerNIOReceiver = null;
  private long accessTimeStamp = -1;
  private boolean isLocalMachineCommunication = false;
  // terminating variables
  private boolean keepRunning = false;
  private boolean isTerminated = false;
  public static final String LOG = "niolog";

  public ConnectionHandlerNIO (SocketChannel socketChannel, ConnectionSelector connectionSelector,
      String threadPoolName, Protocol handlerNIOReceiver) {
    CentralLog.get (LOG).addMessageWithTimeStamp ("ConnectionHandlerNIO init 10, h:" + hashCode ());
    this.socketChannel = socketChannel;
    this.connectionSelector = connectionSelector;
    this.threadPoolName = threadPoolName;
    this.handlerNIOReceiver = handlerNIOReceiver;

    CentralLog.get (LOG).addMessageWithTimeStamp ("ConnectionHandlerNIO init 50, h:" + hashCode ());
    // start
    keepRunning = true;
    accessTimeStamp = CurrentTime.get ();
    // create reader
    CentralLog.get (LOG).addMessageWithTimeStamp ("ConnectionHandlerNIO init 60, h:" + hashCode ());
    reader = new PacketReader (socketChannel, this, threadPoolName);
    // start initializeing connection
    CentralLog.get (LOG).addMessageWithTimeStamp ("ConnectionHandlerNIO init 70, h:" + hashCode ());
    // Initialization runs off the constructing thread, so the constructor does not wait for the
    // handshake.
    runNow ();
    CentralLog.get (LOG).addMessageWithTimeStamp ("ConnectionHandlerNIO init 80, h:" + hashCode ());
  }
  /*-------------------------------------------------------------------------------------------*/
  // class methods
  private synchronized void runNow () {
    // isRunning keeps a second start from running initialization twice. run clears it when done.
    if (isRunning)
      return;
    isRunning = true;
    if (threadPoolName == null) {
      new Thread (this).start ();
    } else {
      ThreadBuffer.get ().execute (threadPoolName, this);
    }
  } // end of method

  // terminate
  public void terminate () {
    // External termination does not call the receiver's terminateConnectionEvent; internal
    // detection does.
    terminateProcess (false);
  } // end of method

  // terminate
  public void terminateDueInternalDetection () {
    terminateProcess (true);
  } // end of method

  // terminate
  private void terminateProcess (boolean isInformHandlerReceiver) {
    // Atomic test-and-set, so only the first caller closes the channel and the reader.
    if (!getTerminationStatus ())
      return; // if already terminate then return

    // stop run & reset variables
    try {
      // tell that we need to terminate runing threads
      keepRunning = false;
    } catch (Throwable t) {}

    // if need then report termination of the connection
    try {
      // The receiver is informed before the channel is closed.
      if (isInformHandlerReceiver && handlerNIOReceiver != null) {
        handlerNIOReceiver.terminateConnectionEvent ();
      }
    } catch (Throwable t) {}
    // destroy handler receiver
    handlerNIOReceiver = null;

    // close channel
    try {
      // Closing the channel also cancels its selection key, so the selector stops reporting it.
      if (socketChannel != null)
        socketChannel.close ();
    } catch (Throwable t) {
      t.printStackTrace ();
    }
    socketChannel = null;

    // turn off reader
    try {
      if (reader != null)
        reader.terminate ();
    } catch (Throwable t) {}
    reader = null;

    System.out.println ("ConnectionHandlerNIO (= = =) Done,  h:" + hashCode ());
  } // end of method

  private synchronized boolean getTerminationStatus () {
    if (!isTerminated) {
      isTerminated = true;
      return true;
    }
    return false;
  } // end of method

  public SocketChannel getSocketChannel () {
    return socketChannel;
  } // end of method

  // packet reading

  public void readData (SelectionKey key) {
    updateAccessTime ();
    // A false read ends the connection. A cause goes to the problem tracker only for a
    // ServerHandler receiver and an activated ServerManager.
    if (!reader.read ()) {
      // could not read data log terminate the connection
      Throwable cause = reader.readProblemCause;
      if (cause != null && handlerNIOReceiver != null && handlerNIOReceiver instanceof ServerNioConnection) {
        // add to server problem stastics
        ServerNioConnection handler  = (ServerNioConnection)handlerNIOReceiver;
        int canId = handler.canID;
        int connectionId = handler.userID;
        if (ActivationState.isActivated ()) {
          ManageDiagAgent.getInstance ().addServerProblemIfInconsistent (canId, connectionId, cause);
        }

      }

      terminateDueInternalDetection ();
    }
  } // end of method

  private synchronized void setRunning (boolean isRunning) {
    this.isRunning = isRunning;
  } // end of method

  public synchronized boolean isConnectionInitialized () {
    return connectionInitialized;
  } // end of method

  private synchronized void setConnectionInitialized (boolean connectionInitialized) {
    this.connectionInitialized = connectionInitialized;
  } // end of method

  public void run () {
    // initialize connection when we received data
    if (!isConnectionInitialized ()) {
      System.out.println ("Initialize Connection 10: " + isConnectionInitialized ());
      // get data & initialize channel
      initializeConnection ();
      if (isConnectionInitialized ()) {
        // Handed to the selector only after a successful handshake. Registration then switches the
        // channel to non-blocking.
        connectionSelector.addConnection (this); // add channel to be read by selector
        System.out.println ("Initialize Connection 20: " + isConnectionInitialized ());
      } else {
        terminateDueInternalDetection ();
        System.out.println ("Initialize Connection 30 : " + isConnectionInitialized ());
      }
    }
    setRunning (false);
    System.out.println ("Initialize Connection 40: " + isConnectionInitialized ());
  } // end of method

  private void initializeConnection () {
    if (socketChannel == null)
      return;
    if (handlerNIOReceiver == null)
      return;
    if (isConnectionInitialized ())
      return;

    Socket rawSocket = null;
    DataOutputStream dout = null;
    DataInputStream din = null;
    // wait socket to be connected
    try {
      long startWait = CurrentTime.get ();
      // Polls every 300 ms for about 7 seconds. Timing out leaves the connection uninitialized, so
      // run terminates it.
      while (!socketChannel.isConnected ()) {
        if (CurrentTime.get () - startWait > 7000) {
          System.out.println ("Error in Creating Connection, wait to be conncted, h: " + hashCode ());
          CentralLog.get (ConnectionHandlerNIO.LOG).addMessageWithTimeStamp ("Error in Creating Connection, wait to be conncted, h: " + hashCode ());
          break;
        }
        try {
          Thread.sleep (300);
        } catch (Throwable t) {}
      }
      // if not connected then return not initialized
      if (socketChannel.isConnected ()) {
        // change to blocking will be proably not necessary since we wait anyway
        // but autmatic wait one side side coordinate the same time during handshake
        socketChannel.configureBlocking (true);
        // create streams
        rawSocket = socketChannel.socket ();
        dout = new DataOutputStream (rawSocket.getOutputStream ());
        din = new DataInputStream (rawSocket.getInputStream ());
        // route socket knowledge to who needed with input / output data pipe for communications
        if (handlerNIOReceiver.initializeConnection (din, dout, this)) {
          setConnectionInitialized (true);
          return;
        }
      }
    } catch (Throwable t) {
      System.out.println ("Error in ConnectionHandlerNIO to initialize connection: " + t);
      t.printStackTrace ();
    }
    // reset connection 
    setConnectionInitialized (false);
  } // end of method

  public void getObject (Object object) {
    if (handlerNIOReceiver != null) {
      // Objects delivered here must be ReceivedPacket instances.
      handlerNIOReceiver.receiveData ((ReceivedPacket)object);
    }
  } // end of method

  // @returns : true if data is sent fully successfuly
  //            false if could not send the data
  public boolean sendData (byte [] data, int offset, int size) {
    // A failed send ends the connection and notifies the receiver.
    if (!sendDataInternal (data, offset, size)) {
      // could not send data log terminate the connection
      terminateDueInternalDetection ();
      return false;
    }
    return true;
  } // end of method

  public synchronized void updateAccessTime () {
    accessTimeStamp = CurrentTime.get ();
  } // end of method

  public synchronized long getAccessTime () {
    return accessTimeStamp;
  } // end of method

  // @returns boolean status from socket
  public synchronized boolean connectionStatus () {
    try {
      if (socketChannel == null)
        return false;
      return (socketChannel.isOpen ()) ? true : false;
    } catch (Throwable t) {
      return false;
    }
  } // end of method

  public boolean isLocalMachineCommunication () {
    return isLocalMachineCommunication;
  } // end of method

  // sending data

  private boolean sendDataInternal (byte [] data, int offset, int size) {
    try {
      int byteWritten = 0;
      // A non-blocking write may accept only part of the buffer. The loop retries every 25 ms
      // until size bytes are written.
      ByteBuffer buf = ByteBuffer.wrap (data, offset, size);

      long timeout = -1;
      long start = -1;
      while (keepRunning) {
        // for blocking write without producing busy looping
        byteWritten += socketChannel.write (buf);
        if (byteWritten >= size) {
          break; // fully written
        } else {
          if (start == -1) {
            start = CurrentTime.get ();
            // The timeout uses the whole array length, not size, at 2 ms per byte with a 30 s
            // minimum. A 100000-byte array gives 200000 ms; a 1000-byte array gives 30000 ms. The
            // clock starts at the first partial write.
            timeout = data.length * 2; // 2ms / byte
            if (timeout < 30000) {
              timeout = 30000;
            }
          } else if (CurrentTime.get () - start > timeout) {
            // blocked over timeout period
            CentralLog.get (ConnectionHandlerNIO.LOG).addMessageWithTimeStamp ("ConnectionHandlerNIO, " + "Error sending pass timeout of: " + timeout + " ms." + ", h:" + hashCode ());
            throw new Exception ("Error sending pass timeout of: " + timeout + " ms.");
          }
        }

        // wait
        try {
          Thread.sleep (25); // 25 ms.
        } catch (Throwable t) {}
      }
    } catch (Throwable t) {
      System.out.println ("Error in NIO send data: " + t);
      return false;
    }
    // return false if the reuqest has issued termination
    return keepRunning;
  } // end of method

} // end of class
