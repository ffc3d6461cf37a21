/*
 * Serves one peer connection, over either a plain socket or an outlet channel, on a thread of its
 * own. Each constructor sets up the transport and a PacketDispenser, then starts run(). run() does
 * a handshake, identifies and authenticates the peer, and registers the handler in the connection
 * table for its canID. It then reads packets until keepRunning becomes false. Incoming data is
 * forwarded through the table, while outgoing bytes are queued in the dispenser and written by
 * processDataTransmissionUnit, which batches small units for outlet connections. Shutdown removes
 * the handler from the table, may pause, and then closes every stream and stops the dispenser.
 */
package lorlelin.communication.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;

import lorlelin.appLogic.server.Authentication;
import lorlelin.communication.client.DataPacket;
import lorlelin.communication.client.CommunicationClient;
import lorlelin.communication.internalserver.InternalServerManager;
import lorlelin.util.CurrentTime;

public class ConnectionHandler extends SecureConnectionServer implements Runnable, PacketDispenserListener {

  //////////////// Socket handling /////////////////
  protected int handlerIndex;
  /**
   * The thread that executes run(); each constructor starts it last, so every field is already set
   * when the handshake begins.
   */
  private Thread handlerThread;
  ///////////////////////////////////////////////////////////
  protected static final int SEND_DATA        = 0        ;                   
  protected static final int ADD              = 1        ;
  protected static final int REMOVE           = 2        ;
  protected static final int REMOVE_ALL       = 3        ;
  protected static final int SEND_DATA_DIRECT = 5        ;      
  protected static final int CONN_VERIFICATIOM_REQ = 6   ;    
  private ConnectionTable connectionCan_M = null;
  ///////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////
  private static final int SOCKET_TIMEOUT = 100000; 
  private static final int SOCKET_BUFFER_SIZE = 64000;
  ///////////////////////////////////////////////////////////
  protected boolean isAddToTable = false;
  ////////////Setup Communication type ///////////////////////////////////
  private boolean askID = true;
  /**
   * When true, processCloseConnection forces a permanent close whatever the error paths set.
   */
  protected boolean isQuietShutDown = false;
  /**
   * Chooses the closeConnection argument and whether run() waits 5 s before closing streams; every
   * failure path clears it.
   */
  protected boolean isClosePermanent = true;  
  /**
   * Millisecond time after which the session ends; 0 makes the first verifyConnectionEndTime call
   * look it up, and Long.MAX_VALUE means it is never looked up.
   */
  private long connectionEndTime = 0;
  ///////////////////////////////////////////////////////////
  private static final int TERMINATE_CONNECTION_TIMEOUT = 10000;
  /////////////////////
  protected PacketDispenser packetDispenser_M = null;
  ////////////////////////////////////////////////////////////////////////////
  private int communicationMode = 0;
  /**
   * Picks local-server behaviour: the LocalCanAuthManager paths and no internal server
   * registration.
   */
  protected boolean isLocalConnectionServer = false;
  //////////////////////////////////Aggregate data packets
  private PacketGroup dtuGrouping = null;  
  //////////////////////////////////
  public ConnectionHandler() {
    
  }
  
  /**
   * Construct connection handler for OASIS networking
   * @param outletChannel
   * @param isLocalConnectionServer
   */
  public ConnectionHandler(lorlelin.communication.oasis.client.a.OasisChannel outletChannel, boolean isLocalConnectionServer) {
    this.isLocalConnectionServer = isLocalConnectionServer;
    
    outlet = outletChannel;
    // Gives the outlet the same inactivity timeout that the socket constructor applies to the
    // socket.
    outlet.setSetOutletTimeOut(SOCKET_TIMEOUT);
    
    askID = true;
    initNetworkOperationParameters();
    // Outlet handlers always use a dispenser built with a null pool name, like the local socket
    // case.
    packetDispenser_M = new PacketDispenser(this, this.isLocalConnectionServer, null);
    handlerThread = new Thread(this, "ConnectionHandler");
    handlerThread.start();      
  }
  
  
  protected ConnectionHandler(Socket newSocket, boolean isLocalConnectionServer) {
    this.isLocalConnectionServer = isLocalConnectionServer;
      
    try {
      labSocket = newSocket;
      // The timeout does not end the connection by itself; run() ends it only once
      // isInactiveTimeOut also reports 10 s of inactivity.
      labSocket.setSoTimeout(SOCKET_TIMEOUT); //If no communication, will automatically exit
      labSocket.setReceiveBufferSize(SOCKET_BUFFER_SIZE);
      labSocket.setSendBufferSize(SOCKET_BUFFER_SIZE);
      // Both streams are buffered, so bytes written to dataSend reach the peer only after a flush.
      dataReceive = new DataInputStream(new BufferedInputStream(labSocket.getInputStream()));
      dataSend = new DataOutputStream(new BufferedOutputStream(labSocket.getOutputStream()));
      
      askID = true;
      initNetworkOperationParameters();
      if(this.isLocalConnectionServer) {
        packetDispenser_M = new PacketDispenser(this, this.isLocalConnectionServer, null);
      } else {
        // Only non-local servers pass a pool name to the dispenser.
        packetDispenser_M = new PacketDispenser(this, this.isLocalConnectionServer, "THREAD_POOL_CONNECTION_SERVER_M");
      }
      handlerThread = new Thread(this, "ConnectionHandler");
      handlerThread.start();
      
    } catch (Exception e) {
        // A failure here means no thread is started, and a dispenser that was already created is
        // terminated so it does not linger.
        System.out.println("Failed I/O: " + e);
        e.printStackTrace();
        if(packetDispenser_M != null) {
          packetDispenser_M.terminate();
        }
    }
  }
  
  /**
   * Determine and return the communication mode with the client (ConnectionHandler).
   * @param socket
   * @param outlet
   * @param authCode
   * @param isLocalMachineCommunication
   * @return 4 for an outlet connection, 2 for local machine communication, otherwise 1
   */
  private int determineCommunicationMode(Socket socket, lorlelin.communication.oasis.client.a.OasisChannel outlet, 
                                         int connectionID, int groupID, int authCode,
                                         boolean isLocalMachineCommunication) {
    
    // Worked cases: an outlet always yields 4; a non-local server whose internal check passes
    // yields 1 even when isLocalMachineCommunication is true; otherwise local-machine traffic
    // yields 2 and anything else yields 1.
    if(outlet != null) {
      return 4;
    } else {
      if(!isLocalConnectionServer) { //Connection Server does not have INTERNAL server
        boolean communication_C = 
          InternalServerManager.getInternalServerManager().
            checkAuth(connectionID, groupID, authCode);
        if(communication_C) {
          return 1;          
        }         
      }
      if(isLocalMachineCommunication) {
        return 2;
      }
    }
    return 1;    
  }
  
  public int getCommunicationMode() {
    return this.communicationMode;
  }
  
  protected void handshake(DataInputStream din, DataOutputStream dout,
                           Socket socket, lorlelin.communication.oasis.client.a.OasisChannel outlet, 
                           boolean isLocalMachineCommunication) {
    try {
      // askID is true after both constructors, so the ID exchange always runs.
      if(askID) {
        // -1 is a sentinel: only a -90001 reply overwrites it, and any other reply ends the
        // connection further down.
        userID = -1;
        if(outlet == null) {
          // Over a socket the handshake is five separate ints; over an outlet the same five values
          // travel as one message packet.
          dout.writeInt(-90000);
          dout.writeInt(-90000);
          dout.writeInt(-90000);
          dout.writeInt(-90000);
          dout.writeInt(-90000);
          // The flush is needed because dataSend is buffered and the peer waits for these ints
          // before answering.
          dout.flush();
          
        } else {
          outlet.send(makeMessagePacket(-90000, -90000,
                                        -90000, -90000,
                                        -90000));
        }
        int messageNumber;
        int[] outletcommMessage = null;

        if(outlet == null) {
          //Read ID information
          messageNumber = din.readInt();
        } else {
          // The converted array holds the message number at index 0 and the four ID fields at
          // indexes 1 to 4.
          outletcommMessage = convertMessagePacket(outlet.receive());
          messageNumber = outletcommMessage[0];
        }       
        
        /////
        if(messageNumber == -90001) {
          if(outlet == null) {
            userID = din.readInt();
            groupID = din.readInt();
            canID = din.readInt();
            authCode = din.readInt();
            
          } else {
            userID = outletcommMessage[1];
            groupID = outletcommMessage[2];
            canID = outletcommMessage[3];
            authCode = outletcommMessage[4];
            
          }
          
          // Determine Communication Mode
          this.communicationMode = determineCommunicationMode(socket, outlet, userID, groupID, authCode, isLocalMachineCommunication);          
          
        } else if(messageNumber == -90002) {          
          // On this branch userID stays -1, so after the verifier replies the handler stops, with
          // a non-permanent close.
          isClosePermanent = false;          
          System.currentTimeMillis();
          
          lorlelin.communication.systemalert.server.verifier.a.AlertAgent verifier =
            lorlelin.communication.systemalert.server.verifier.a.AlertAgent.get();
          verifier.doVerify(dout, socket);
          
          // The 5 s pause happens before the handler goes on to close the connection.
          try{Thread.sleep(5000);} catch(Throwable t){}
          
        } else if(messageNumber == -90003) {          
          // The probe branch also leaves userID at -1, so it ends the same way after replying.
          isClosePermanent = false;                    
          
          LocalCanAuthManager proxyServerManager = LocalCanAuthManager.get();
          proxyServerManager.replyProbe(din, dout);
          
          try{Thread.sleep(5000);} catch(Throwable t){}
          
        }
        
        if(userID == -1) {            
            keepRunning = false;
        }
      }
      
      if(keepRunning) {
        // Identification runs only after a valid ID reply, and any failed stage in it ends the
        // connection.
        if(!userIdentification()) {
          keepRunning = false;            
        }
      }
      
      if(keepRunning) {
        updateAccessTime();
        try{Thread.sleep(50);} catch(Throwable t){}
        
        // commStatus becomes true only after identification and the short pause; the table ADD
        // comes next.
        commStatus = true;
        
        //////
        connectionCan_M = 
          ConnectionCanManager.getConnectionCanManager().getOrAddConnectionCan(canID);
        /////
        connectionCan_M.accessConnectionTable(ADD, this);
        
        // If isAddToTable is still false after the ADD call, the handler is not in the table and
        // stops without entering the read loop.
        if(!isAddToTable) {          
          commStatus = false;
          keepRunning = false;
        } 
      }
      
    } catch(Throwable e) {
    	// Any failure during the handshake ends the connection with a non-permanent close.
    	isClosePermanent = false;
    	keepRunning = false;
    	System.out.println("Failed in preliminary I/O communication. " + e);
    	e.printStackTrace();
    }   
  }   
  
  
  protected void verifyConnectionEndTime() {    
    try {
      // The end time is fetched again only after the cached value has passed. Example: with 0
      // cached, the first call fetches T; the loop then runs until T passes, and a new fetch that
      // is still in the past ends the session.
      if(connectionEndTime - CurrentTime.get() < 0) {        
        connectionEndTime = lorlelin.appLogic.server.Connections.getEndTime(userID);
        
        if(connectionEndTime == -1) {
          // A -1 from the lookup is turned into an exception, so it gives a non-permanent close
          // rather than a timed-out one.
          throw new Exception("Error in CanConnection.getEndTime(): " + userID);          
        }
        
        if(connectionEndTime - System.currentTimeMillis() < 0 ) {          
          // An expired session closes permanently and never quietly.
          keepRunning = false;
          isQuietShutDown = false;
          isClosePermanent = true;          
        }        
      }      
    } catch(Throwable e) {
      isClosePermanent = false;
      keepRunning = false;
      System.out.println("Error in verifying connectionEndTime: " + e);
    }
  }
  
  protected void process() {
    ///////////////// Process the packet depending on the packet type ///////////////  
    updateAccessTime();
    /////////////////
    if(isData == true) {
      // isData and packetSize are the fields filled by readPacket for the packet just read.
      connectionCan_M.accessConnectionTable(SEND_DATA, this);
      if(isApplicationServiceModule) {
        lorlelin.communication.CommunicationChannel.trace("isApplicationServiceModule !!!!!!!!!!!!!!!!!!!!!!!");
      }
      
    } else {
      // Control packets carry their code in packetSize; codes not listed here are ignored.
      switch(packetSize) {
        // Failures of the verification request are swallowed so they cannot stop the read loop.
        case -90100: try { connectionCan_M.accessConnectionTable(CONN_VERIFICATIOM_REQ, this); } catch(Throwable e) { }
                                      break;         

        case -3: commStatus = false; break;      
        case -2: commStatus = true; break;   

        case -1: keepRunning = false; break;
      }
    }
  }
  
  public void run() {
    // The socket path always passes false, so determineCommunicationMode never returns 2 for
    // handlers built here.
    handshake(dataReceive, dataSend, labSocket, outlet, false);
    
    while(keepRunning) {
      // The end time is checked before every read, so an expired session stops without waiting for
      // another packet.
      verifyConnectionEndTime();      
      if(!keepRunning) {
        break;
      }      
      try {
        readPacket(true);        
        process();        
      } catch(InterruptedIOException e) {
        if(isInactiveTimeOut(TERMINATE_CONNECTION_TIMEOUT)) {
          isClosePermanent = false;
          commStatus = false;
          keepRunning = false;
        }
      } catch(IOException e) {
        e.printStackTrace();
        isClosePermanent = false;
        commStatus = false;
        keepRunning = false;
      } catch(Throwable e) {
        System.out.println("General failure in READ LOOP *()()*. " + e);
        e.printStackTrace();
        isClosePermanent = false;    
        commStatus = false;
        keepRunning = false;
      }
    }    
    
    // The table removal and closeConnection happen before the streams close, so the handler leaves
    // the table while its streams are still open.
    processCloseConnection();
    
    if(isClosePermanent) {
      // Only permanent closes wait 5 s before the streams are closed.
      try{Thread.sleep(5000);} catch(Throwable t){}
    }
    
    finalizeCloseConnection();    
  }
  
  protected void processCloseConnection() {
    commStatus = false;
    // Removal is attempted only for a handler that was added, and a failure there must not block
    // the rest of shutdown.
    if(isAddToTable) {
      try{
        connectionCan_M.accessConnectionTable(REMOVE, this);
      }catch(Throwable e) {
        
      }
    }
    ///////////////////////////////////
    if(isQuietShutDown) {
      isClosePermanent = true;
    }
    ///////////////////////////////////
    ///////////////////////////////////
    closeConnection(isClosePermanent);
    ///////////////////////////////////
  }
  
  protected void finalizeCloseConnection() {
    // Each close is wrapped on its own so that one failure does not skip the rest; the dispenser
    // is stopped last.
    if(outlet != null) {
      try {
        outlet.close();
      }catch(Throwable e) {}
    }    
    
    if(labSocket != null) {
      try {
        labSocket.close();
      }catch(Throwable e) {}
    }
    
    if(dataSend != null) {
      try {
        dataSend.close();
      }catch(Throwable e) {}
    }
    
    if(dataReceive != null) {
      try {
        dataReceive.close();
      }catch(Throwable e) {}
    }
    
    if(packetDispenser_M != null) {
      packetDispenser_M.terminate();
    }
  }
  
  private void sendResponse(lorlelin.communication.asm.ResponseCollector response) {
	  try {
		  if (response != null) {
			  DataPacket responseDataPacket = null;
			  byte[] responseData = null;
			  // For each response packet, the packet is wrapped with secureServer and the result
			  // is placed in destinationIDList and dataDNPPacket before SEND_DATA_DIRECT. The
			  // table reads these shared fields, so they must be set before each call. Null
			  // packets and null wrap results are skipped.
			  for(int i = 0; i < response.getResponseNumber(); i++) {
				  responseDataPacket = response.getReponse(i);
				  if(responseDataPacket != null) {
					  responseData = CommunicationClient.wrapDataPacket(responseDataPacket, secureServer);
					  if(responseData != null) {
						  this.destinationIDList = responseDataPacket.destinationIDList;
						  this.dataDNPPacket = responseData;
						  connectionCan_M.accessConnectionTable(SEND_DATA_DIRECT, this);  	          			  
					  }
				  }
			  }      		  
		  }
	  } catch (Exception e) {
		  System.out.println("Error in sending response: " + e);
		  e.printStackTrace();
	  }
  }
  
  ///////////////////////////////////////////////////////////////////
  private boolean userIdentification() {
	// status gates four stages in turn: ID class, authentication, key setup, and service name plus
	// internal server. A false result stops all later stages.
	boolean status = false;
    
	// Integer.MIN_VALUE as groupID means the group is taken from the userID range. Example: userID
	// 2050000000 is a lab server and gets groupID -1000001. A negative userID matches no range and
	// fails.
	if(groupID == Integer.MIN_VALUE) {
      if(this.isConnectionServer(userID)) {
        status = true;
        groupID = -1000000;
      } else if(isLabServer(userID)) {
        status = true;
        groupID = -1000001;
      }
      else if(this.isClient(userID) ) {
        status = true;
        groupID = -1000002;
      }
    } else {
      status = true;
    }
	  
    if(status) {
    	//Connection Authentication  	
    	if(lorlelin.communication.CommunicationChannel.JAGA) {
    		// A non-local server accepts either the internal server check or Authentication; a
    		// local server asks LocalCanAuthManager and sets no time limit.
    		if(!isLocalConnectionServer) {
	    		//Internal Server
	    		boolean communication_C = 
	    			InternalServerManager.getInternalServerManager().checkAuth(userID, groupID, authCode);
	    		if(communication_C) {
	    			status = true;
	    		} else {
	    			status = Authentication.isConnectionValid(userID, authCode);
	    		}    		
    		} else {
    			status = LocalCanAuthManager.get().
    									isConnectionValid(userID, canID, authCode);
    			if(status) {
    				connectionEndTime = Long.MAX_VALUE; //No time limit
    			}
    		}        
      } else {
    	  // Without JAGA there is no authentication and no end time, so verifyConnectionEndTime
    	  // never does a lookup.
    	  connectionEndTime = Long.MAX_VALUE; //No time limit
      }
    }

    if(status) {
    	if(lorlelin.communication.CommunicationChannel.AMAN) {
    		// The key ID is 1006 without JAGA; otherwise it comes from Connections by canID, or
    		// from LocalCanAuthManager, where -1 fails identification.
    		int keyID = -1;

    		if(!lorlelin.communication.CommunicationChannel.JAGA) {
    			keyID = 1006; //Default key ID
    		} else {
    			
    			if(!isLocalConnectionServer) {
	    			keyID = lorlelin.appLogic.server.Connections.getKeyID(canID);
    			} else {
        			keyID = LocalCanAuthManager.get().
        					getKeyID(canID);
        			if(keyID == -1) {
        				status = false;
        			}
    			}
    		}
    		///////////////////////
    		if(status) {
    			// A local server sets up its secure server over HTTP, using the URL that
    			// LocalCanAuthManager supplies.
    			if(!isLocalConnectionServer) {
        			status = initializeSecureServer(keyID);    				
    			} else {
    				status = initializeSecureServerViaHTTP(userID, authCode, keyID,
    						LocalCanAuthManager.get().
    						getSecurityServerURL());
    			}
    		}
    	}
    }
    
    ///////////////////////////////////////////////////////////////////
    if(status) {
    	if(!isLocalConnectionServer) {
	    	if(lorlelin.communication.CommunicationChannel.RAIH) {     	
	      	  applicationServiceName = lorlelin.appLogic.server.Connections.getASMName(canID);
	            
	            // A null service name fails identification, but the end time below is still
	            // assigned.
	            if(applicationServiceName == null) {
	            	status = false;
	            }
	      	  
	      	  	// Peers that pass the internal server check get no time limit; all others get the
	      	  	// end time from Connections.
	      	  	if(InternalServerManager.getInternalServerManager().checkAuth(userID, groupID, authCode)) {
	      	  		connectionEndTime = Long.MAX_VALUE;
	      	  	} else { 
	      	  		connectionEndTime = lorlelin.appLogic.server.Connections.getEndTime(userID);
	      	  	}
	        } else {
	      	  applicationServiceName = SecureConnectionServer.defaultApplicationServiceName;
	        }
    	}
    }
    
    ///////////////////////////////////////////////////////////////////
    if(status) {
    	if(!isLocalConnectionServer) {
	        String internalServerClassName = null;
	        // The internal server class depends on AMBIL; it is added before the canID connection,
	        // and either call can fail identification.
	        if(lorlelin.communication.CommunicationChannel.AMBIL) {
	        	internalServerClassName = "lorlelin.service.examples.WebtopInternalServer";
	        } else {
	        	internalServerClassName = "lorlelin.service.examples.ExampleInternalServer1";
	        }
	        		        
	        if(internalServerClassName != null &&
	        		!internalServerClassName.equals("")) {
	        	status = InternalServerManager.getInternalServerManager().
	        						addInternalServer(internalServerClassName);
	        	if(status) {
	        		status = InternalServerManager.getInternalServerManager().addCanConnection(canID);
	        	}
	        }
    	}
    }
    
    return status;
  }
    
  /////CAN ID LIMITS - BOUNDARY///////////////////////////////////
  private boolean isConnectionServer(int userID) {
    // The three ranges do not overlap: at least 2100000000 is a connection server, 2000000000 up
    // to 2100000000 is a lab server, and 0 up to 2000000000 is a client.
    if(userID >= 2100000000) {
      return true;
    }
    
    return false;
  }  
  
  private boolean isLabServer(int userID) {
    if((userID >= 2000000000) &&
       (userID < 2100000000)) {
      return true;
    }
    
    return false;
  }
  
  private boolean isClient(int userID) {
    if((userID >= 0) &&
       (userID < 2000000000)) {
      return true;
    }
    
    return false;
  } 
  ///////////////////////////////////////////////////////////////////
  
  int quitCount = 0;
  
  protected void closeConnection(boolean isClosePermanent) {
    try {      
      if(isClosePermanent) {
        // Only permanent closes are counted, and quitCount is not reset anywhere in this class.
        quitCount++;
      }     
    } catch(Throwable e) {
      System.out.println("Failed closing connection. " + e + "[userID:" + userID + "]");
      e.printStackTrace();
    }
  }
  
  
  ///////////////////////////////////////////////////////////////////
  //////////////////////////// 
  public void processDataTransmissionUnit(DataTransmissionUnit transUnit,
                                          boolean isFlushNow) { 
    try{
      if(transUnit.byteArrayMessage != null) {
        // Socket output goes into the buffered stream and is sent only by the flush further down.
        if(!isOasisConnectionType()) { //Non-OASIS: write directly to the socket stream
        	dataSend.write(transUnit.byteArrayMessage, 
	                 transUnit.byteArrayOffset, transUnit.byteArraySize);
        } else { //Group small units up to 850 bytes before sending through the outlet
          // The group is created on first use and kept for the life of the handler.
          if(dtuGrouping == null) {
            dtuGrouping = new PacketGroup();
          }
          
          // Worked sequence with an 850-byte limit. A 600-byte group plus a 200-byte unit makes
          // 800, so the unit is held. A later 100-byte unit would make 900, so the 800 bytes go
          // out and the 100 is held. A flushed 50-byte unit then makes 150, so both go out
          // together.
          if(isFlushNow == false &&
             (dtuGrouping.getTotalSize() + transUnit.byteArraySize <=
              850)) {
            dtuGrouping.add(transUnit);          
            
          } else if((dtuGrouping.getTotalSize() + transUnit.byteArraySize) >
              850) {
            if(dtuGrouping.getTotalSize() > 0) {
              outlet.send(dtuGrouping.groupToByteArray());
            }
            
            // A flushed unit that cannot fit with the group is sent on its own, right after the
            // group, so order is kept.
            if(isFlushNow == true) {
              outlet.send(transUnit.byteArrayMessage, transUnit.byteArrayOffset, 
                        transUnit.byteArraySize);  
            } else {
              dtuGrouping.add(transUnit);
            }
            
          } else if(dtuGrouping.getTotalSize() > 0) {
            dtuGrouping.add(transUnit);
            if(dtuGrouping.getTotalSize() > 0) {
              outlet.send(dtuGrouping.groupToByteArray());
            }
          } else {
            // A flushed unit with nothing held is sent directly, without copying.
            outlet.send(transUnit.byteArrayMessage, transUnit.byteArrayOffset, 
                        transUnit.byteArraySize);
          }
        }
        
        // Bytes are counted when accepted, even if they are still held in the group.
        numberOfBytesSent.updateValue(transUnit.byteArraySize);        	         
      }     
      // Outlet sends go out at once, so only the socket stream needs flushing.
      if(isFlushNow == true && !isOasisConnectionType()) {
    	  dataSend.flush();         
      }
      
      updateAccessTime();
    } catch(Throwable e) {
      System.out.println("Failed in dispersing data packet.  " + e);
      e.printStackTrace();
    }
  }  
  
  ////////////////////////////////////////////////////////////////////////////////////////
  public synchronized void sendData(byte[] packetTxData, 
                                    int packetLength) {
    try {    
      // The method is synchronized, so callers enqueue units one at a time. A false from addData
      // is treated as overflow and ends the loop with a non-permanent close.
      if(!packetDispenser_M.addData(new DataTransmissionUnit(packetTxData,
                                             0,
                                             packetLength)) ) {
        System.out.println("Send Buffer overflow 1***: " + userID);
        isClosePermanent = false;
        keepRunning = false;
        commStatus = false;        
      }
    } catch(Exception e) {
      System.out.println("Failed in sending data packet.  " + e);
      e.printStackTrace();
    }
  }
  
  protected synchronized void sendByteArrayAbsolute(byte[] message, 
                                                    int offset, 
                                                    int size) {
    try {
      // This addData overload takes an extra true argument, and its result is not checked.
      packetDispenser_M.addData(new DataTransmissionUnit(message,
                                      offset,
                                      size), true);  
    } catch(Exception e) {
      System.out.println("Failed in sending data packet.  " + e);
      e.printStackTrace();
    }
  } 
  
  public synchronized void sendByteArray(byte[] message, 
                                         int offset, 
                                         int size) {
    try {
      // Overflow here also stops the read loop with a non-permanent close.
      if(!packetDispenser_M.addData(new DataTransmissionUnit(message,
                                          offset,
                                          size)) ) {
        System.out.println("Send Buffer overflow 2: " + userID);
        isClosePermanent = false;
        keepRunning = false;
      }      
    } catch(Exception e) {
      System.out.println("Failed in sending data packet.  " + e);
      e.printStackTrace();
    }
  }  
}
