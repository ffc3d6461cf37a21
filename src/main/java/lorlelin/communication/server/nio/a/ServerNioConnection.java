package lorlelin.communication.server.nio.a;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;

import lorlelin.communication.server.ConnectionHandler;
import lorlelin.communication.server.manage.ManageDiagAgent;
import lorlelin.communication.server.nio.ReceivedPacket;
import lorlelin.communication.server.nio.Protocol;


/**
 * State such as keepRunning, commStatus, isClosePermanent, canID and userID comes from the
 * superclass. This class drives it from NIO callbacks instead of a blocking read loop.
 */
public class ServerNioConnection extends ConnectionHandler implements Protocol {

	private lorlelin.communication.server.nio.ConnectionHandler handlerNIOSender = null;

	/**
	 *
	 */
	public ServerNioConnection(boolean isLocalConnectionServer) throws Exception {

		super();
		this.isLocalConnectionServer = isLocalConnectionServer;

		try {
			initNetworkOperationParameters();

			// Create the packet dispenser
			if (isLocalConnectionServer) {
				// A local connection server passes no thread-pool name. Any other server passes
				// the named pool.
				packetDispenser_M =	new lorlelin.communication.server.PacketDispenser
								(this, isLocalConnectionServer, null);
			} else {
				packetDispenser_M =	new lorlelin.communication.server.PacketDispenser
								(this,
								isLocalConnectionServer,
								"THREAD_POOL_CONNECTION_SERVER_M");
			}
			
		} catch (Throwable t) {
		System.out.println("Error in creating NIOHandler 1: " + t);
	    t.printStackTrace();
			
			// Terminate the PacketDispenser if any
			try {
				// This is still null if the failure happened before the dispenser was built.
				// Errors while terminating it are swallowed so that the exception below is always
				// thrown.
				if (packetDispenser_M != null) {
					packetDispenser_M.terminate();
				}
			} catch (Throwable ex) {
			}
			
			// The original Throwable is only printed, not chained, so callers see just this
			// message.
			throw new Exception("Error in creating NIOHandler 2");
		}
	}

	/**
	 * This function is invoked if a connection is accepted
	 */
	public boolean initializeConnection(DataInputStream din,
	                                    DataOutputStream dout,
	                                    lorlelin.communication.server.nio.ConnectionHandler handlerNIOSender) {
	  
	  // Get the NIO Handler Connection to send data 
	  this.handlerNIOSender = handlerNIOSender;
	  	  
	  // Do the handshake
    handshake(din, dout, null, null, handlerNIOSender.isLocalMachineCommunication());

	  // Debug
	  if (handlerNIOSender instanceof lorlelin.communication.server.nio.ConnectionHandlerNIO) {
  	  // The remote address is looked up only for handlers of type ConnectionHandlerNIO that have a socket channel. It
  	  // is logged only while ActivationState is activated.
  	  lorlelin.communication.server.nio.ConnectionHandlerNIO connectionHandlerNIO = (lorlelin.communication.server.nio.ConnectionHandlerNIO)handlerNIOSender;
  	  if ((connectionHandlerNIO != null) &&
      	  (connectionHandlerNIO.getSocketChannel() != null)) {
        Socket socket = connectionHandlerNIO.getSocketChannel().socket();
        if (socket != null) {
          String ipAddress = socket.getInetAddress().getHostAddress();
          int port = socket.getPort();
  	      if (lorlelin.communication.server.manage.ActivationState.isActivated()) {
  	        ManageDiagAgent.getInstance().distributeDebugMessage(
  	                         this.canID, 
  	                         "Connection Initialized: canId [" + canID + "], connId ["+ userID +
  	                         "], source = [" + ipAddress + ":" + port + "]"); 
  	      }
        }
      }
	  }
		
		// Close the connection
		if (keepRunning == false) {
		  // keepRunning as left after the handshake decides the result. On false the connection is
		  // closed here, and false is returned.
		  closeConnectionByApp();
		}
		return keepRunning;
	}
	
	/**
	 * This function will close the connection from the server
	 *
	 */
	private void closeConnectionByApp() {
	  
    // Generate system event if the connection close permanently
    processCloseConnection();

    // Only a permanent close waits 5 s before finalizing, and that sleep blocks the calling
    // thread. A finalize failure is ignored so the handler is still terminated.
    if (isClosePermanent) {

      // Wait before finalizing the connection
      try { Thread.sleep(5000); } catch (Throwable t) { }
    }
    
    // Finalize everything related to this connection
    try { finalizeCloseConnection(); } catch (Throwable t) { }
    
    // Terminate the NIOHandler
    handlerNIOSender.terminate();
	}
	
	/**
	 * This function will receive data from user
	 *
	 */
	public void receiveData(ReceivedPacket readData) {

	  // Update connection time
	  verifyConnectionEndTime();
	  
	  // Terminate connection if asked by application
    if (keepRunning == false) {
      // Checked before reading, so no packet is processed once the application has asked to close.
      closeConnectionByApp();
      return;
    }

    try {

      // Read the arrived packet
      readPacket(readData);
        
      // Process the packet
      process();
      
    } catch (Throwable t) {

    	// Just for debugging only
  	  if (lorlelin.communication.server.manage.ActivationState.isActivated()) {
        ManageDiagAgent.getInstance().
            addServerProblemIfInconsistent(this.canID, this.userID, t);
  	  }

      // Any read or processing failure closes non-permanently, which skips the 5 s wait in
      // closeConnectionByApp.
      isClosePermanent = false;
      commStatus = false;
      keepRunning = false;

      // Close the connection
      closeConnectionByApp();
    }
	}

	/**
	 * Read all packet (data or command) that has arrived at the server
	 */
	private void readPacket(ReceivedPacket readData) throws Throwable {

		byte[] packetOverheadDecrypt = null;

		// Read a number of bytes
		packetSize = readData.getPacketSize();

		// It is a data packet
		if (packetSize > 0) {

			// A size above zero marks a data packet. Zero or negative marks a command packet.
			isData = true;

			packetOverheadSize = readData.getPacketOverheadSize();
			// For example, a 100-byte packet with 24 bytes of overhead leaves 76 payload bytes.
			packetPayloadSize = packetSize - packetOverheadSize;
			packetTxData = readData.packetData;
			
			// Prepare packet overhead
			if (AMAN) {
				// The first 8 overhead bytes are never decrypted. With AMAN the rest is decrypted
				// into a new array read from offset 0. Otherwise it is read in place from offset
				// 8. For example, with 24 bytes of overhead, 16 bytes are handled.
				int[] resultLength = new int[1];
				// Decrypt the rest of the packet overhead
				packetOverheadDecrypt = lorlelinSecurity.decrypt
					(packetTxData, 8, packetOverheadSize - 8, resultLength);
					extractPacketOverhead(packetOverheadDecrypt, 0, resultLength[0]);
			} 
			else {
				// Extract the time stamp and sequence #
				packetOverheadDecrypt = packetTxData;
				extractPacketOverhead(packetOverheadDecrypt, 8, packetOverheadSize - 8);
			}

			// Update the byte size
			numberOfBytesReceived.updateValue(packetSize);

		} 
		// It is a command packet
		else {

			isData = false;

			// Read the command fields
			ByteBuffer buf = ByteBuffer.wrap(readData.command);
			// ByteBuffer reads big-endian ints at offsets 4, 8, 12 and 16. Bytes 0..3 are not read
			// here, and the command must hold at least 20 bytes.
			messageDestinationID = buf.getInt(4);
			sourceID = buf.getInt(8);
			
	    messageParam1 = buf.getInt(12);
	    messageParam2 = buf.getInt(16);		  
	    
		}
	}

	/**
	 * A communication failure has occurred -> terminate the connection
	 *
	 */
	public void terminateConnectionEvent() {
		// Don't close permanently
		
		isClosePermanent = false;
		// Unlike closeConnectionByApp, this neither waits nor terminates handlerNIOSender.
		commStatus = false;
		keepRunning = false;
		
		// Generate system event if the connection close permanently
		try { processCloseConnection(); } catch (Throwable t) {}
		
		// Destroy the connection object
		try { finalizeCloseConnection(); } catch (Throwable t) { }
	
		// This is a severe error -> print message to console
		System.out.println("    (***) terminateConnectionEvent (***): " + userID);
	}

	/**
	 * Update last accessed time
	 *
	 */
	protected void updateAccessTime() {
	  super.updateAccessTime();
	  // handlerNIOSender must already be set by initializeConnection or the setter.
	  handlerNIOSender.updateAccessTime();
	}
	
	/**
	 * Check communication status between the user and the server
	 * True means the connection is good, and false otherwise.
	 *
	 *
	 * @returns boolean status
	 */
	public boolean communicationStatus() {

	  // The connection counts as good only when both the handler and this object's own flag agree.
	  boolean status = handlerNIOSender.connectionStatus();
	  System.out.println("              !!!!! NIO Comm status (()()(): " + userID + " : " + status + " : " + commStatus);
    return status && commStatus;
	}
	
	/**
	 * This function will disperse every packets send by the encapsulation layer
	 * to the user if data are waiting in queue
	 *
	 * @param transUnit lorlelin.communication.server.f
	 */
  public void processDataTransmissionUnit(lorlelin.communication.server.DataTransmissionUnit transUnit, 
                                        boolean isFlushNow) {
    
      // Send data byte
      if (transUnit.byteArrayMessage != null) {
        // Sent bytes are counted only when sendData reports success. The access time is updated
        // even when nothing was sent.
        if (true == handlerNIOSender.sendData(transUnit.byteArrayMessage, 
          transUnit.byteArrayOffset, transUnit.byteArraySize)) {
          numberOfBytesSent.updateValue(transUnit.byteArraySize);
        } else {
          System.out.println("Failed in dispersing data packet via NIO Handler");
        }
      }
    
    // Update last accessed time
    updateAccessTime();
    
  }

	/**
   * Get handler NIO of the connection
   *
   * @return i
   */
  public lorlelin.communication.server.nio.ConnectionHandler getHandlerNIOSender() {
    return handlerNIOSender;
  }

  /**
   * Set handler NIO of the connection
   *
   * @param handlerNIOSender i
   */
  public void setHandlerNIOSender(lorlelin.communication.server.nio.ConnectionHandler handlerNIOSender) {
    this.handlerNIOSender = handlerNIOSender;
  }

}
