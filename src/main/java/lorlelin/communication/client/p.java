/*
 * Connects a client to a server over one of several transports: a plain Socket, an SSocket, an NIO
 * SocketChannel, or an OasisChannel outlet. It then exchanges a fixed handshake, reads packets,
 * decrypts data payloads and passes the decoded instructions to the registered
 * InstructionListeners. In thread mode run() loops on its own Thread and reconnects whenever
 * isServerConnectionNeeded is set. With doServerThreadOptimization, run() is scheduled on a thread
 * pool only to connect, and incoming packets arrive later through receiveData. Queued outgoing
 * data is flushed by writeProcess, and writeNow is invoked on LabClientWriteProcess after each
 * send. The flags keepRunning, isServerConnectionNeeded, commStatus and communicationModeLocal are
 * shared by all these paths, and terminate() ends the client for good.
 */
package lorlelin.communication.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lorlelin.communication.client.a.ConnectionEventReceiver;
import lorlelin.communication.ssocket.client.SSocket;
import lorlelin.util.CurrentTime;
import lorlelin.util.ThreadUtil;
import lorlelin.util.logmessage.CentralLog;
import lorlelin.util.threadpool.ThreadBuffer;

/**
 * Runnable supplies the read/reconnect loop, ConnectionEventReceiver supplies
 * terminateConnectionEvent for NIO connections, and RawSocketListener supplies the
 * rawSocketIsAllowed hook.
 */
public class p extends CommunicationClient 
								implements Runnable, ConnectionEventReceiver, RawSocketListener {

  private int serverPort;
  private String serverName;
  /**
   * Upper bound for the retry loop in establishCommunication. In NIO mode that loop returns at its
   * second pass, so this bound only matters in thread mode.
   */
  private static final int MAX_NUM_SERVER_CONTACT = 1888888888;
  /**
   * Built from the server name in init and handed to every SSocket that makeConnection creates.
   */
  private String ssosketFetchServlet = null;
	
	/**
	 * Event codes passed as the first argument of each listener's communicationEvent.
	 */
	public static final int TRY_CONNECTING_TO_SERVER 	= 1;
	public static final int GOT_CONNECTED_TO_SERVER 	= 2;
	public static final int TERMINATE_NETWORK_CONNECTION = 3;
	public static final int USER_IS_CONNECTED 			= 4;
	public static final int DEVICE_IS_CONNECTED 		= 5;
  public boolean isDestroy = false;
	/**
	 * Instruction count read from the first short of the most recently executed payload.
	 */
	private int instructionNum = 0;
	private Thread clientThread;
	private int timeRemain;
	/**
	 * Created in init. It is stopped at the start of every connect attempt in run() and restarted
	 * only after a successful connect.
	 */
	private LabClientWriteProcess labClientWriteProcess = null;
	/**
	 * Set once by terminate() and never cleared here. The connect loops and runTargetNow check it
	 * so that no new connection starts after shutdown.
	 */
	private boolean isTerminate = false;
	/**
	 * Guards startCommunication against a second start. It is set before the confirm managers are
	 * created, so a failed start is not retried.
	 */
	private boolean isStarted = false;
	/**
	 * Used by getKey to initialize the secure client and by each SSocket through setSSURL.
	 */
	private String securityServerUrl;
  
    public static final int COMM_MODE_UNDEFINED 		= 0;
    public static final int COMM_MODE_RAW_SOCKET 		= 1;
    public static final int COMM_MODE_SSOCKET 			= 2;
    public static final int COMM_MODE_SSOCKET_STICKY 	= 3;
    public static final int COMM_MODE_OASIS_OUTLET 		= 4;	
	/**
	 * Process-wide preference. When it is RAW_SOCKET or SSOCKET_STICKY, makeConnection copies it
	 * into communicationModeLocal before every connect, overriding the per-instance choice.
	 */
	public static int communicationMode	= COMM_MODE_UNDEFINED;
	/**
	 * Per-instance transport. UNDEFINED makes makeConnection try a raw socket first and fall back
	 * to SSocket. RAW_SOCKET never falls back.
	 */
	private int communicationModeLocal	= COMM_MODE_UNDEFINED;
	private RawSocketTester rawSocketTester = null;

  /**
   * add, remove and clear run under the instance lock. The two dispatch methods walk the list by
   * index without taking it.
   */
  private List instructionListeners = new ArrayList(8);
	
// P2P
  private boolean isPeerToPeerMode = false;
  

	/**
	 * Selects readPacketStaticly or readPacket(true) in extractPacket. Only the latter drops
	 * packetTxData after each packet.
	 */
	public static boolean isReadStatic = true;	
	/**
	 * Static switch for NIO mode. run() is then scheduled on the ThreadBuffer pool, and reads
	 * arrive via receiveData instead of a blocking loop.
	 */
	public static boolean doServerThreadOptimization	= false;
    /**
     * Set by makeConnection in NIO mode. When labSocket is null and this is non-null,
     * contactServer performs the NIO handshake on it.
     */
    private SocketChannel socketChannel = null;
    /**
     * Assigned only after a successful NIO handshake. When it is non-null and commStatus is true,
     * communicationStatus reports connected without asking the superclass.
     */
    private lorlelin.communication.client.a.Connection clientConnectionHandlerNIO = null;
    /**
     * Pool handle returned by ThreadBuffer.execute. runTargetNow replaces it, and run() and
     * terminate() stop it.
     */
    private lorlelin.util.threadpool.ThreadTarget target  = null;
		
	/**
	 * Same as the full constructor but also registers a listener. A null listener is ignored by
	 * addInstructionListener.
	 */
	public p(String securityServerUrl, String serverNameL, int portL, int userIDL, int groupIDL, int canIDL, int authCodeL, int keyIDL,
		InstructionListener instructionListenerL) {
			System.out.println("securityServerURL0a: " + securityServerUrl);		
			init(securityServerUrl, serverNameL, portL, null, userIDL, groupIDL, canIDL, authCodeL, keyIDL, instructionListenerL);
	}

	public p(String securityServerUrl, String serverNameL, int portL, int userIDL, int groupIDL, int canIDL, int authCodeL, int keyIDL) {
			System.out.println("securityServerURL0b: " + securityServerUrl);
			init(securityServerUrl, serverNameL, portL, null, userIDL, groupIDL, canIDL, authCodeL, keyIDL, null); 
	}

	/**
	 * Outlet variant: the server name is null and the port is -1, so the fetch-servlet URL and the
	 * RawSocketTester are built from those values. Connecting then goes through the outlet
	 * whenever isOasisConnectionType reports it.
	 */
	public p(String securityServerUrl, lorlelin.communication.oasis.client.a.OasisChannel outlet, int userIDL, int groupIDL, int canIDL, int authCodeL, int keyIDL) {
			System.out.println("securityServerURL0c: " + securityServerUrl);		
			init(securityServerUrl, null, -1, outlet, userIDL, groupIDL, canIDL, authCodeL, keyIDL, null); 
	}	
	
	/**
	 * Only stores credentials and builds helpers. Nothing connects until startCommunication is
	 * called.
	 */
	private void init(String securityServerUrl, String serverNameL, int portL, lorlelin.communication.oasis.client.a.OasisChannel outletL, int userIDL, int groupIDL,
		int canIDL, int authCodeL, int keyIDL, InstructionListener instructionListenerL) {

			System.out.println("securityServerURL1: " + securityServerUrl);		
			this.securityServerUrl = securityServerUrl;
			setFetchServletServer(serverNameL);
			outlet = outletL;
			this.userID = userIDL;
			this.groupID = groupIDL;
			this.canID = canIDL;
			this.authCode = authCodeL;
			this.keyID = keyIDL;
			serverName = serverNameL;
			serverPort = portL;
			addInstructionListener(instructionListenerL);
			rawSocketTester = new RawSocketTester(serverNameL, portL, this);
			labClientWriteProcess = new LabClientWriteProcess(this);
	}

    /**
     * Enabling picks the outlet mode for Oasis connections and the raw socket mode otherwise.
     * Disabling leaves communicationModeLocal unchanged.
     */
    public void setPeerToPeerMode(boolean peerToPeerMode) {
      isPeerToPeerMode = peerToPeerMode;
      
			if(isPeerToPeerMode) {
				if(isOasisConnectionType()) {
					setCommunicationModeLocal(COMM_MODE_OASIS_OUTLET);
				} else {
					setCommunicationModeLocal(COMM_MODE_RAW_SOCKET);
				}
			} 
      	
    }

	/**
	 * True only in peer mode when traffic does not go through the outlet.
	 */
	public boolean isPeerToPeerModeOverLAN() {
		return isPeerToPeerMode && (getCommunicationModeLocal() != COMM_MODE_OASIS_OUTLET);
	}
    
    public boolean isPeerToPeerMode() {
      return isPeerToPeerMode;
    }

  public synchronized boolean isP2PSwitchVerified() {
      return isP2PSwitchVerified;
  }

	private boolean isP2PSwitchVerified = false;
  public synchronized void setP2PSwitchVerified(boolean p2PSwitchVerified) {
      isP2PSwitchVerified = p2PSwitchVerified;
  }

  /**
   * Holds -1 until setLastCommMessageSent is first called, then milliseconds since the epoch.
   */
  private long lastCommMessageSent = -1;
  public synchronized long getLastCommMessageSent() {
      return lastCommMessageSent;
  }
    
  public synchronized void setLastCommMessageSent() {
      lastCommMessageSent = System.currentTimeMillis();
  }

	/**
	 * Resetting the mode to UNDEFINED makes the next makeConnection try a raw socket before
	 * SSocket. Closing the current link also sends the quit command first if the link is up.
	 */
	public void rawSocketIsAllowed() {
		System.out.println("rawSocketIsAllowed rawSocketIsAllowed rawSocketIsAllowed");
		this.setCommunicationModeLocal(COMM_MODE_UNDEFINED);
		
		this.closeConnection();
	}
	public synchronized int getCommunicationModeLocal() {
		return communicationModeLocal;
	}	
	/**
	 * Returns null for a value outside the five defined modes.
	 */
	public synchronized String getCommunicationModeLocalStr() {
		switch(communicationModeLocal) {
    	case COMM_MODE_UNDEFINED: return "COMM_MODE_UNDEFINED";
    	case COMM_MODE_RAW_SOCKET: return "COMM_MODE_RAW_SOCKET";
    	case COMM_MODE_SSOCKET: return "COMM_MODE_SSOCKET";
    	case COMM_MODE_SSOCKET_STICKY: return "COMM_MODE_SSOCKET_STICKY";
    	case COMM_MODE_OASIS_OUTLET: return "COMM_MODE_OASIS_OUTLET";
    	}
		return null;
	}	
	/**
	 * Synchronized like the getter so that the connect thread and callers on other threads see the
	 * same mode.
	 */
	private synchronized void setCommunicationModeLocal(int communicationModeLocal) {
	    this.communicationModeLocal = communicationModeLocal;
	}

	public String getServerName() {
		return serverName;
	}
	public int getServerPort() {
		return serverPort;
	}	
    /**
     * Duplicates are not checked, so a listener added twice receives every event and instruction
     * twice.
     */
    public synchronized void addInstructionListener(InstructionListener instructionListenerL) {
        try {
			if(instructionListenerL == null) {
				return;
			}
            instructionListeners.add(instructionListenerL);
			System.out.println("Add instruction listener: " + instructionListeners.size());
        } catch(Exception e) {
          System.out.println("Error in adding instruction listener: " + e);
          e.printStackTrace();
        }

    }
    /**
     * Matches by reference, not equals, and removes only the first match. Breaking right after
     * remove keeps the cached size from going past the shortened list.
     */
    public synchronized void removeInstructionListener(InstructionListener instructionListenerL) {
    	int size = instructionListeners.size();
    	for(int i = 0; i < size; i++) {
	        try {
	        	if(instructionListenerL == (InstructionListener)(instructionListeners.get(i)))
	        	{
	            	instructionListeners.remove(i);
					System.out.println("Remove instruction listener: " + instructionListeners.size());
	            	break;
	          	}
	        } catch(Exception e) {
	          System.out.println("Error in removing instruction listener: " + e);
	          e.printStackTrace();
	        }
		}
    }
	/**
	 * Called from terminate() so that no listener receives anything after the
	 * TERMINATE_NETWORK_CONNECTION event.
	 */
	private synchronized void removeAllInstructionListeners() {
	    try {
            instructionListeners.clear();
		} catch(Exception e) {
		}
	}
	
    /**
     * Notifies every listener in list order. An exception from one listener is logged and the
     * remaining listeners are still notified.
     */
    private void dispathCommucationEvent(int event, int sourceID, int param1, int param2) {
        InstructionListener listener = null;
		int size = instructionListeners.size();
		for(int i = 0; i < size; i++) {
    		try {
        		listener = (InstructionListener) instructionListeners.get(i);
        		listener.communicationEvent(event, sourceID, param1, param2);
    		} catch(Exception e){
          		System.out.println("Error in dispatching communcation event: " + i + "/" + size);
          		e.printStackTrace();
        	}
		}
    }

    /**
     * Only listeners whose verifyInstruction returns true execute the instruction. The first false
     * from executeInstruction stops the walk and returns false. For example, with A rejecting in
     * verify, B returning false and C after them, C never sees the instruction and the result is
     * false. An exception is logged and treated as success.
     */
    private boolean dispathExecuteInstruction(Instruction  instruction) {
        InstructionListener listener = null;
        boolean statusExe = true;
		int size = instructionListeners.size();
		for(int i = 0; i < size; i++) {
	        try {
	            listener = (InstructionListener) instructionListeners.get(i);
				if(listener.verifyInstruction(instruction)) {
		            statusExe = listener.executeInstruction(instruction);
				    if(statusExe == false) {
						return false;
					}
				}
	        } catch(Exception e) {
	          System.out.println("Error in Dispathing Execute Instruction: " + i + "/" + size);
	          e.printStackTrace();
	        }
		}
        return true;
    }

    /**
     * In NIO mode it returns before setting isStarted when the pool is not enabled, so a later
     * call can still start. After setup, it either schedules run() on the pool or starts a named
     * dedicated thread.
     */
    public void startCommunication() {
        if(isStarted) {
            return;
        }
        if(doServerThreadOptimization) {
            if(!ThreadPoolSettings.isEnabled()) {
                System.out.println("Error in starting NIO labClient: labclient threadpool has not been initialized.");
                return;                
            }
        }
        isStarted = true;
        
        initNetworkOperationParameters();
		
        try {
              confirmDataManagement = new ConfirmDataManagement();
              confirmDataManagement.init(this);
              confirmReceiveManagement = new ConfirmDataReceiveManagement();
              confirmReceiveManagement.init(this);
      	} catch(Exception e1) {
      		// A failure building either confirm manager leaves keepRunning false, so no thread is
      		// started.
      		keepRunning = false;
          e1.printStackTrace();
        }
        if(keepRunning) {
            if(doServerThreadOptimization) {
 		  		runTargetNow();
            } else {
				clientThread = new Thread(this, "LabClient:" + canID + ":" + userID);
				clientThread.start();
            }
        }
    }
    
	private void setFetchServletServer(String serverNameL){
		ssosketFetchServlet = "http://"+serverNameL+"/servlet/lorlelin.communication.ssocket.server.FetchServlet";
	}
	
	/**
	 * Reuses the existing secureClient when its key id equals keyID. Otherwise it discards both
	 * secureClient and lorlelinSecurity before fetching new ones, so a stale cipher is never mixed
	 * with a new key.
	 */
	private boolean getKey() {
		if(secureClient != null && secureClient.getKeyID() == keyID) {
			return true;
		} 
		secureClient = null;
		lorlelinSecurity = null;		
		return initializeSecureClient(userID, authCode, keyID, securityServerUrl); 
	}

	/**
	 * Each pass reconnects if needed, then reads one packet. In thread mode a failed connect
	 * clears keepRunning and the loop ends in terminate(). In NIO mode the method returns after
	 * the first pass whether or not it connected, skipping terminate(), and later packets come
	 * through receiveData.
	 */
	public void run() {

		System.out.println("LabClient.run entering");
		
      	while(keepRunning) {
			if(doServerThreadOptimization) {
				// Forces every scheduled NIO run to start with a connect attempt;
				// terminateConnectionEvent relies on this when it reschedules run().
				this.isServerConnectionNeeded = true;
			}
			
      		// check connection needed
      		if(isServerConnectionNeeded) {
       			// Group membership is rebuilt from server messages on the new connection, so
       			// entries from the previous link are dropped first.
       			groupUsersRegistry.removeAllGroupUsers();
                isServerConnectionNeeded = false;
              
                // The writer stays stopped during the whole attempt and is restarted only after a
                // successful connect.
                labClientWriteProcess.stop();

              	boolean isConnected = false;
				if(this.isOasisConnectionType()) {
					isConnected = establishCommunicationForOutlet();
				} else {
					isConnected = establishCommunication();
				}
				
              	System.out.println("labClient.run isConnected: " + isConnected);
				
              	if(isConnected) {

                	// Refreshes the access time that writeProcessMaintanance checks through
                	// isInactiveTimeOut, so no keep-alive is sent right after connecting.
                	this.updateAccessTime();
                 	
                    labClientWriteProcess.start();						

					// The pool target that ran this connect pass is told to terminate. From here
					// the ConnectionHandler registered in contactServer carries the traffic.
					if(doServerThreadOptimization) {
						lorlelin.util.threadpool.ThreadTarget  targetL = getTarget();
						if(targetL != null) {
                    		targetL.terminate();
						}
                	}
                } else {
                	if(doServerThreadOptimization) {
                		//stay on
                	} else {
                		//server is not available, quit labclient
                		this.keepRunning = false;
                	}
                }
         	}
            // In thread mode this reads and processes one packet per pass. A read failure sets
            // isServerConnectionNeeded, and the next pass reconnects.
            if(keepRunning && !isServerConnectionNeeded) {
				if(doServerThreadOptimization) {
					System.out.println("LabClient.run isTerminated: " + this.getTarget().isTerminated());            	
                    return;
                }
				this.extractPacket();
            }			
      		// Outlet connections are never re-established: a reconnect request ends the loop and
      		// leads to terminate().
      		if(isServerConnectionNeeded && this.isOasisConnectionType()) {
      			keepRunning = false;
      		}
		}
		terminate();
	}

	/**
	 * Makes up to three attempts to obtain a key, sleeping 3 s after each failure, so it gives up
	 * after about 9 s. Once a key is obtained, a single contactServer call decides the result with
	 * no further retry.
	 */
	private boolean establishCommunicationForOutlet() {
		
		if(this.isTerminate) {
			return false;
		}
		
		this.commStatus = false;
		
		System.out.println("Establishing communication for Outlet");
		
		this.dispathCommucationEvent(TRY_CONNECTING_TO_SERVER, this.userID, Integer.MIN_VALUE, Integer.MIN_VALUE);
		
		for(int i=0; i<3; i++) {
                if(getKey()) {
                    if(contactServer()) {
                        this.commStatus = true;
                        this.dispathCommucationEvent(GOT_CONNECTED_TO_SERVER, this.userID, Integer.MIN_VALUE, Integer.MIN_VALUE);
                        return true;
                    } 
                    return false;
                } else {
					try {
						Thread.sleep(3000);
					} catch(Throwable e) {
					}
				}
		}
		return false;
	}
	
    /**
     * Each attempt closes the old link, drains the send queue, announces TRY_CONNECTING_TO_SERVER,
     * waits, fetches the key and contacts the server. In NIO mode the count == 1 check returns
     * false at the start of the second pass. For example, a failure at count 0 leads to count 1,
     * which closes, drains and returns false, so only one real attempt is made.
     */
    private boolean establishCommunication() {

		this.commStatus = false;
        for(int count = 0; count < MAX_NUM_SERVER_CONTACT; count++) {

            if(isTerminate) {
                return false;
            }
			
            closeConnection();
			//clean up
			getDataToSend();
			if(doServerThreadOptimization && count == 1) {
				return false;
			}
            System.out.println("Establishing communications retryCount: " + count);
            this.dispathCommucationEvent(TRY_CONNECTING_TO_SERVER, this.userID, Integer.MIN_VALUE, Integer.MIN_VALUE);

            if(!doServerThreadOptimization) {
                // wait if thread is reestablishing
                ThreadUtil.snore(800 + lorlelin.communication.util.BackoffGenerator.getRandomWaitTime(300, 16));
            }
            if(isTerminate) {
                return false;
            }
            // A failed key fetch or server contact falls through to the next attempt instead of
            // returning.
            if(getKey()) {
              		if(contactServer()) {
                    	this.commStatus = true;
                    	this.dispathCommucationEvent(GOT_CONNECTED_TO_SERVER, this.userID, Integer.MIN_VALUE, Integer.MIN_VALUE);
                    	return true;
                	}
            }
			
            if(!doServerThreadOptimization) {
			    ThreadUtil.snore(8);
            }
        }
        return false;
    }

	/**
	 * Reads five ints, 20 bytes in all: the first must be -90000 and the other four are discarded.
	 * It then answers with a -90001 message packet carrying userID, groupID, canID and authCode.
	 * Any exception, including end of stream, yields false.
	 */
	private boolean handshake(DataInputStream din, DataOutputStream dout) {
		try {
            System.out.println("Connected!!!");
			
			int authStatus = din.readInt();
			if(authStatus != -90000) {
			  return false;
			}
			
			// skips the remaining fields of the server greeting
			din.readInt();
			din.readInt();
			din.readInt();
			din.readInt();
			
			dout.write(makeMessagePacket(-90001, userID, groupID, canID, authCode));
			dout.flush();
			return true;			
		} catch(Throwable t) {
        	System.out.println("Error in client hanshakeL: " + userID);
		}
		return false;
	}
    
	/**
	 * Takes one of three paths. The outlet path checks the first int of the received packet for
	 * -90000. A Socket from makeConnection gets buffered streams stored in dataReceive and
	 * dataSend, followed by the handshake. A null Socket with a connected socketChannel means NIO
	 * mode: the handshake runs on unbuffered streams, and the channel is then wrapped in a
	 * ConnectionHandler registered with ClientConnectionSelector.
	 */
	private boolean contactServer() {
		ThreadUtil.snore(50);
		
		if(this.isOasisConnectionType()) {
			try {
				int[] commmessage = convertMessagePacket(outlet.receive());
				if(commmessage[0] !=  -90000) {
				  return false;
				}
				System.out.println("Connected!!! --- OASIS");
				outlet.send(makeMessagePacket(-90001, userID, groupID, canID, authCode));
				return true;
			} catch(Exception e1) {
				System.out.println(e1);
				return false;
			}
		} else {
			// opens the rawsocket / ssocket
			labSocket = makeConnection(serverName, serverPort);
			if(labSocket != null) {
				try {
					// sets the data streams
					dataReceive = new DataInputStream(new BufferedInputStream(labSocket.getInputStream()));
					dataSend = new DataOutputStream(new BufferedOutputStream(labSocket.getOutputStream()));
					return handshake(dataReceive, dataSend);
				} catch(Exception e1) {
					System.out.println(e1);
					return false;
				}
			} else if(socketChannel != null) { 
			// opens the NIO server
				try {
					if(!socketChannel.isConnected()) {
						return false;
					}
					// Streams from a channel's socket throw IllegalBlockingModeException in
					// non-blocking mode, so the channel is made blocking for the handshake.
					socketChannel.configureBlocking(true);
					Socket rawSocket = socketChannel.socket();
					DataOutputStream dout = new DataOutputStream(rawSocket.getOutputStream());
					DataInputStream din = new DataInputStream(rawSocket.getInputStream());

					if(!handshake(din, dout)) {
						return false;
					}					
					clientConnectionHandlerNIO = new lorlelin.communication.client.a.ConnectionHandler(socketChannel, ThreadPoolSettings.getName(), this);
                    lorlelin.communication.client.a.ClientConnectionSelector.get().addConnection( (lorlelin.communication.client.a.ConnectionHandler) clientConnectionHandlerNIO);
					return true;
				} catch(Throwable t){
				    System.out.println(t);
				    return false;
				}
			}
		}
	    return false;
	}

	/**
	 * Picks the transport from the mode. UNDEFINED tries raw first and then SSocket. RAW_SOCKET
	 * tries only raw and returns null on failure. SSOCKET and SSOCKET_STICKY go straight to
	 * SSocket. In NIO mode success returns null and leaves the connection in socketChannel, which
	 * contactServer checks next.
	 */
	private Socket makeConnection(String serverHost, int serverPort) {
		
		Socket socket = null;
		
		if(communicationMode == COMM_MODE_RAW_SOCKET || communicationMode == COMM_MODE_SSOCKET_STICKY ) {
			setCommunicationModeLocal(communicationMode);
		}
		
        if(getCommunicationModeLocal() == COMM_MODE_UNDEFINED || getCommunicationModeLocal() == COMM_MODE_RAW_SOCKET) {

			rawSocketTester.stopTester();
			try {
				
			  if(doServerThreadOptimization) {
                System.out.println("Connecting (NIO): m1 sName:" + serverName + " canID:"+canID + " connID:" + userID);
					
                socketChannel = SocketChannel.open();
                // A channel from SocketChannel.open() is in blocking mode, so connect returns only
                // once connected or throws. The wait loop below then normally exits at once, with
                // a 10 s cap polled every 300 ms.
                socketChannel.connect(new InetSocketAddress(serverHost, serverPort));
                long startWait = CurrentTime.get();						
							
						// wait for connection
				while(!socketChannel.isConnected()) {
				  if(CurrentTime.get() - startWait > 10000) {
					System.out.println("Error in Creatiing Connection: " + userID);
					try {
					  socketChannel.close();
					} catch(Throwable t) {
					}
					socketChannel = null;
					return null;
				  } else {
					try {
					  Thread.sleep(300);
					} catch(Throwable t) {
					}
				  }
				}
			  
				System.out.println("Success ClientNIO!");
                setCommunicationModeLocal(COMM_MODE_RAW_SOCKET);
                // Returning null here is the NIO success signal; contactServer tells it apart from
                // failure by the non-null socketChannel.
                return null;
				
			  } else {
				System.out.println("LabClient.makeConnection opening mode: 1 server:" + serverName + " canID:"+canID + " connID:" + userID);
        socket = new Socket(serverHost, serverPort);
        System.out.println("LabClient.makeConnection opened  mode: 1 server:" + serverName + " canID:"+canID + " connID:" + userID);
        setCommunicationModeLocal(COMM_MODE_RAW_SOCKET);
        return socket;
			  }
			} catch(Exception e) {
			  System.out.println("LabClient.makeConnection failed  mode: 1 server:" + serverName + " canID:"+canID + " connID:" + userID + " "+e);
			}
        }
        
        // Reached either directly for SSocket modes, or after a raw failure while the mode is
        // still UNDEFINED, because the mode is updated only after a raw success.
        if(getCommunicationModeLocal() == COMM_MODE_UNDEFINED || getCommunicationModeLocal() == COMM_MODE_SSOCKET || getCommunicationModeLocal() == COMM_MODE_SSOCKET_STICKY) {
			
            if(getCommunicationModeLocal() == COMM_MODE_SSOCKET_STICKY ) {
            	rawSocketTester.stopTester();
            }
			
            try {
                System.out.println("LabClient.makeConnection opening mode: 1 server:" + serverName + " canID:"+canID + " connID:" + userID);
                socket = new SSocket(serverHost, serverPort, ssosketFetchServlet);
				((SSocket)socket).setSSURL(securityServerUrl);
                System.out.println("LabClient.makeConnection opened  mode: 1 server:" + serverName + " canID:"+canID + " connID:" + userID);
                // A sticky mode stays sticky. Otherwise the mode becomes SSOCKET and the tester is
                // reset; rawSocketIsAllowed is the hook that switches the mode back to UNDEFINED.
                if(getCommunicationModeLocal() != COMM_MODE_SSOCKET_STICKY) {
                    setCommunicationModeLocal(COMM_MODE_SSOCKET);
            		rawSocketTester.resetTester();
                }
				return socket;
			} catch(Exception e) {
                System.out.println("LabClient.makeConnection failed  mode: 1 server:" + serverName + " canID:"+canID + " connID:" + userID + " " + e);
			}
        }
		
		return null;
	}
	/**
	 * Any Throwable from reading or processing sets isServerConnectionNeeded, so run() reconnects
	 * on its next pass instead of ending.
	 */
	private void extractPacket() {
		try {
			if(isReadStatic) {
				this.readPacketStaticly();
			} else {
				this.readPacket(true);
			}
			processPacket();
        } catch(Throwable e) {
			System.out.println("Error in READ LOOP * * *: " + e);
			e.printStackTrace();
			isServerConnectionNeeded = true;
		}
		if(!isReadStatic) {
			packetTxData = null;
		}
	}
		
	/**
	 * Uses isData, packetSize and the message fields set by the preceding read. Data packets are
	 * decrypted or copied and then executed. A non-positive or other command size is treated as a
	 * control code.
	 */
	private void processPacket() throws Throwable {
		byte[] packetPayloadDecrypted = null;
		updateAccessTime();
		if(isData) {
			if(AMAN) {
                int[] resultLength = new int[1];
				packetPayloadDecrypted = secureClient.decrypt(packetTxData, packetOverheadSize, packetPayloadSize, resultLength);
                // Decryption can change the length, so packetPayloadSize is replaced by the
                // decrypted length before the payload is executed.
                packetPayloadSize = resultLength[0];
			} else {
				// Without encryption the payload is copied out after the overhead. With an
				// overhead of 24 and a payload of 100, bytes 24 to 123 are copied.
				byte[] payload = new byte[packetPayloadSize];
				System.arraycopy(packetTxData, packetOverheadSize, payload, 0, packetPayloadSize);
				packetPayloadDecrypted = payload;
			}
			// extracts DNP
			if(!executePacketPayload(packetPayloadDecrypted, packetPayloadSize)) {
				System.out.println("Error in executing DNP payload!!!!!");
				// A payload that fails to parse or execute forces a reconnect.
				isServerConnectionNeeded = true;
			}
		} else {
	        // irregular message from server
            if(lorlelin.communication.CommunicationChannel.debug) {
                CentralLog.get(debugLog).addMessageWithTimeStamp(getTimeStamp() + " READ_CMD: " + sourceID + ", size: " + packetSize);
            }
			// The control code travels in packetSize. -1 stops the client, -4 is answered with -5
			// to destination 9, 4 reports a connected user, -12 and -13 register sourceID with
			// messageParam1, and -14 removes it. Each of 4, -12, -13 and -14 is also forwarded to
			// the listeners.
			if(packetSize == -1) {
			    System.out.println("Got QUIT command...");
			    keepRunning = false;
			} else if(packetSize ==  -4) {
			    System.out.println("Check Connection");
			    this.sendCommand(-5, 9, Integer.MIN_VALUE, Integer.MIN_VALUE);
			} else if(packetSize ==  4) {
			    System.out.println("USER_IS_CONNECTED: " + sourceID);
					dispathCommucationEvent(USER_IS_CONNECTED, sourceID, messageParam1, messageParam2);

			} else if(packetSize ==  -12) {
                System.out.println("GROUP_INFORMATION_RESPONSE " + sourceID);
	            groupUsersRegistry.registerGroupUser(sourceID, messageParam1);
					dispathCommucationEvent(-12, sourceID, messageParam1, messageParam2);

			} else if(packetSize ==  -13) {
                System.out.println("CONNECTION_REGISTER " + sourceID);
	            groupUsersRegistry.registerGroupUser(sourceID, messageParam1);
					dispathCommucationEvent(-13, sourceID, messageParam1, messageParam2);

			} else if(packetSize ==  -14) {
                System.out.println("CONNECTION_REMOVAL " + sourceID);
	            groupUsersRegistry.removeGroupUser(sourceID);
					dispathCommucationEvent(-14, sourceID, messageParam1, messageParam2);
            } else {
                System.out.println("Unrecoqnize communication command: " + packetSize);
			}
		}
	}

	/**
	 * The first short gives the instruction count and must be between 0 and 16384; zero executes
	 * nothing and returns true. Confirm-protocol instructions carry their parameters in earlier
	 * instructions of the same payload. For example, STREAM_ID=7, TOTAL=3 and SEGMENT=2 followed
	 * by DATA_SEGMENT lead to receiveDataSegment(user, 7, 3, 2, bytes). Any parse exception yields
	 * false.
	 */
	private boolean executePacketPayload(byte[] payload, int payloadLength) {

		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(payload, 0, payloadLength));
			instructionNum = stream.readShort();
            
            Instruction  instruction = null;
			int confirmParam1 = 0;
			int confirmParam2 = 0;
			int confirmParam3 = 0;
			int[] intArrayData = null;
            if(lorlelin.communication.CommunicationChannel.debug) {
                CentralLog.get(debugLog).addMessageWithTimeStamp(getTimeStamp() + " READ_DAT: " + sourceID + ", pyl: " + payload.length + ", n: " + instructionNum);
            }
			
			if(instructionNum < 0 || instructionNum > 16384) {
                return false;
            }
			for(int j=0; j<instructionNum; j++) {

                instruction = createInstruction(sourceID, stream);
                if(instruction == null) {
					return false;
				}

				byte[] segment;
				// instructions of the transfer confirmation protocol
				if(instruction.getComponentID() == CONFIRM_TRANSMISSION_COMPONENT_ID) {
					switch(instruction.getCommandID()) {
						case CONFIRM_TRANSMISSION_COMMAND_ID_DATA_STREAM_ID:
							confirmParam1 = instruction.intData; break;
						case CONFIRM_TRANSMISSION_COMMAND_ID_TOTAL_SEGMENT_NUMBER:
							confirmParam2 = instruction.intData; break;
						case CONFIRM_TRANSMISSION_COMMAND_ID_SEGMENT_NUMBER:
							confirmParam3 = instruction.intData; break;
						case CONFIRM_TRANSMISSION_COMMAND_ID_DATA_SEGMENT:
							segment = confirmReceiveManagement.receiveDataSegment(instruction.getUserID(), confirmParam1, confirmParam2, confirmParam3, instruction.byteArrayData);
							if(segment != null) {
								// A non-null result is a completed reassembled payload. It is
								// executed recursively and its result returned, so instructions
								// after this one in the current payload are not processed.
								return executePacketPayload(segment, segment.length);
							} 
							break;
						case CONFIRM_TRANSMISSION_COMMAND_ID_EXPECTED_SEGMENT_NUMBER:
							confirmDataManagement.receiveConfirmationStatus(confirmParam1, instruction.getUserID(), instruction.intData);
							break;
						case CONFIRM_TRANSMISSION_COMMAND_ID_CHECK_TRANSMISSION:
							confirmReceiveManagement.transmissionCheckRequest(instruction.getUserID(), instruction.intData);
							break;
						case CONFIRM_TRANSMISSION_COMMAND_ID_CHECK_TRANSMISSION_RESPONSE:
							// An int-array response is held until the following int-typed
							// response, which delivers it together with the segment number and
							// then clears it.
							if(instruction.getDataType() == INT_ARRAY_DATA_TYPE) {
								intArrayData = instruction.intArrayData;
							} else {
								confirmDataManagement.receiveTransmissionCheckStatus(instruction.intData, instruction.getUserID(), confirmParam3, intArrayData);
								intArrayData = null;
							}
							break;
						case CONFIRM_TRANSMISSION_COMMAND_ID_MARK_FOR_CANCEL:
							confirmReceiveManagement.markForCancelRequest(instruction.getUserID(), instruction.intData);
							break;
					}
				} else {
					if(!dispathExecuteInstruction(instruction)) {
						return false;
					}
				}
				instruction = null;
			}
            return true;
		} catch(Exception e) {
			System.out.println("Error in executing payload: " + e);
			return false;
		}
	}

	/**
	 * Does nothing while communicationStatus is false. Otherwise it queues a message from userID
	 * to the destination and wakes the writer, and any failure requests a reconnect.
	 */
	public void sendCommand(int command, int destination, int param1, int param2) {
		if(communicationStatus()) {
            try {
                addToOutputpacketContainer(this.makeMessagePacket(command, destination, userID, param1, param2));
                labClientWriteProcess.writeNow();
                if(lorlelin.communication.CommunicationChannel.debug) {
                    CentralLog.get(debugLog).addMessageWithTimeStamp(getTimeStamp() + " SEN2_CM#: " + userID + ", dest: " + destination + ", cmd:" + command);
                }

           	} catch(Throwable e1) {
            	isServerConnectionNeeded = true;
				System.out.println("Failed sending command2: " + e1);
        	}
		}
	}

	/**
	 * Runs at most once. Listeners get TERMINATE_NETWORK_CONNECTION before being removed, and each
	 * later shutdown step has its own catch so that one failure does not skip the rest.
	 */
	public void terminate() {
		
		if(isTerminate) {
			return;
		}
		isTerminate = true;
		
        try {
		  this.dispathCommucationEvent(TERMINATE_NETWORK_CONNECTION, this.userID, Integer.MIN_VALUE, Integer.MIN_VALUE);
		} catch(Throwable e) {
		}
        
		try {
		  this.removeAllInstructionListeners();
		} catch(Throwable e1) {
		}
        
		this.commStatus = false;
		this.keepRunning = false;

		ThreadUtil.snore(300);
        
        try {
          closeConnection();
        } catch(Throwable e1) {
        }
        
		if(confirmDataManagement != null) {
            try {
		      confirmDataManagement.terminate();
        	} catch(Throwable e1) {
            }
        }
        
		if(confirmReceiveManagement != null) {
            try {
		      confirmReceiveManagement.terminate();
        	} catch(Throwable e1) {
            }
        }
		
		if(rawSocketTester != null) {
            try {
		  	  rawSocketTester.terminate();	
			} catch(Throwable e1) {
            }
		}
		
		lorlelin.util.threadpool.ThreadTarget target = this.getTarget();
		if(target != null) {
            try {
		  		target.terminate();			
			} catch(Throwable e1) {
            }
		} 		
		if(labClientWriteProcess != null) {
            try {
		  	  labClientWriteProcess.terminate();
        	} catch(Throwable e1) {
            }
		  System.out.println("WRITE Process Terminated >>>");
		}
        
        System.out.println("Good Bye >>>");
        
		if(groupUsersRegistry != null) {
            try {
            	groupUsersRegistry.removeAllGroupUsers();    
        	} catch(Throwable e1) {
            }
        }
	}
    /**
     * While the link is still up, it first queues the -1 quit command to 999 through sendCommand.
     * It then closes the channel, the outlet, the socket and the streams, each ignoring errors.
     */
    private synchronized void closeConnection() {
		try {
				if(communicationStatus()) {
                    sendCommand(-1, 999, Integer.MIN_VALUE, Integer.MIN_VALUE);
					this.commStatus = false;
				}
			this.commStatus = false;
		    System.out.println("LabClient: Close Connection...");
            if(socketChannel != null) {
        	    try {
        	    	socketChannel.close();    
        		} catch(Throwable t1) {
        		}
            }
            socketChannel = null;
            
			if(outlet != null) {
				try {
                  outlet.close();
				} catch(Throwable t) {
				}
            }
			
			if(labSocket != null) {
                try {
                  labSocket.close();
                } catch(Throwable e1) {
                }
            }
			if(dataReceive != null) {
                try {
                  dataReceive.close();
                } catch(Throwable e1) {
                }
            }
			if(dataSend != null) {
                try {
                  dataSend.close();
                } catch(Throwable e1) {
                }
            }
			dataReceive = null;
			dataSend = null;
			// For SSocket, labSocket is read here after being closed, and only then cleared. The
			// wait polls every 50 ms for at most 8 s.
			if(getCommunicationModeLocal() == COMM_MODE_SSOCKET) {
			   SSocket  labSocket2 = (SSocket)labSocket;
			   if(labSocket2 != null) {
			   		long  time = System.currentTimeMillis();
			   		// waits up to 8 seconds for the SSocket to terminate
			   		while(labSocket2.getIsTerminated() != true) {
			   			if(System.currentTimeMillis() - time > 8000) {
			   				break;
			   			}
			   			ThreadUtil.snore(50);
			   		}
                    System.out.println("LabClient: free: " + (System.currentTimeMillis() - time));
			   }
			}
            labSocket = null;            
		} catch(Exception e1) {
			System.err.println("Error in closing the network connection.");
		}
	}
	/**
	 * writeNow is also called on failure, so anything already queued is still flushed before the
	 * exception propagates.
	 */
	public void sendDataPacket(DataPacket dataPacket) throws Exception {
        try {       
        	super.sendDataPacket(dataPacket);
        	labClientWriteProcess.writeNow();
        } catch(Exception e) {
			labClientWriteProcess.writeNow();
			throw e;
		}
    }
	private synchronized DataOutputStream getLabDataSend() {
		return dataSend;
	}
    private synchronized lorlelin.communication.client.a.Connection getClientConnectionHandlerNIO() {
        return clientConnectionHandlerNIO;
    }
	
	//Flushes send cache to server.
	public void writeProcess() {

		Vector dataToSend = getDataToSend();
		if(dataToSend == null) {
			return;
		}
        
        if(!doServerThreadOptimization) {
            DataOutputStream labDataSend = getLabDataSend();
            if(labDataSend == null && !this.isOasisConnectionType()) {
                System.out.println("Error: No DataOutputStream or Outlet");
                return;
            }
            super.flushSendBuffer(dataToSend, labDataSend, outlet);
        } else {
            lorlelin.communication.client.a.Connection clientConnectionHandlerNIO = this.getClientConnectionHandlerNIO();
            if(clientConnectionHandlerNIO == null) {
                System.out.println("Error: No clientConnectionHandlerNIO");                
                return;
            }

            flushSendBuffer(dataToSend, clientConnectionHandlerNIO);
		}
	}
	
  /**
   * An established NIO link with commStatus set counts as connected. Otherwise the superclass
   * decides.
   */
  public synchronized boolean communicationStatus() {
    if(clientConnectionHandlerNIO != null && commStatus) {
      return true;
    }
    return super.communicationStatus();
  }
  
    /**
     * Sends each byte[] in queue order and clears the Vector only after all of them went out. Two
     * entries of 10 and 20 bytes log a total of 30. An exception skips the clearing and is only
     * logged.
     */
    public void flushSendBuffer(Vector vector, lorlelin.communication.client.a.Connection connectionHandler) {
        
        if(!doServerThreadOptimization) {
            return;
        }
        
        if(connectionHandler == null) {
            return;
        }

	    try {
	        if(communicationStatus() && vector.size() > 0) {

                this.updateAccessTime();
	            int totalSize = 0;

	    	    byte[] data = null;
				for(int i = 0; i < vector.size(); i++) {
				    data = (byte[]) vector.elementAt(i);
			        totalSize += data.length;
                    connectionHandler.sendData(data, 0, data.length);
				}

                if(lorlelin.communication.CommunicationChannel.debug) {
                    CentralLog.get(debugLog).addMessageWithTimeStamp(getTimeStamp() + " SEND_F**: " + userID + ", siz: " + totalSize + ", nio");
                }
                vector.removeAllElements();
			}
		} catch(Exception e1) {
	        System.out.println("Error in flushSendBuffer (NIO): " + e1);
		}
	}	
  	/**
  	 * After an inactivity timeout it sends a -5 to 999 and refreshes the access time, so the next
  	 * keep-alive waits another full period.
  	 */
  	public void writeProcessMaintanance() {
		if(this.isInactiveTimeOut()) {
            this.sendCommand(-5, 999, Integer.MIN_VALUE, Integer.MIN_VALUE);
            this.updateAccessTime();			
        }
  	}

    /**
     * NIO read callback. It parses and processes one packet and returns if no reconnect was
     * requested. After a reconnect request or any Throwable, it closes socketChannel.
     */
    public void receiveData(lorlelin.communication.server.nio.ReceivedPacket readData) {

        try {
            this.readPacket(readData);
            processPacket();
            
            packetTxData = null;
            if(!isServerConnectionNeeded) {
                return;
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
        
        // closes the channel after an error or a reconnect request
        if(socketChannel != null) {
    	    try {
    	    	socketChannel.close();    
    		} catch(Throwable t1) {
    		}
        }
    }
    
	/**
	 * A positive size marks a data packet whose first 8 overhead bytes are plain. The rest of the
	 * overhead is decrypted when AMAN is set: with an overhead of 32, 24 bytes from offset 8 are
	 * decrypted. Otherwise the packet is a command whose ints at byte offsets 4, 8, 12 and 16 fill
	 * destination, source and the two params.
	 */
	private void readPacket(lorlelin.communication.server.nio.ReceivedPacket readData) throws Throwable {
		
        byte[] packetOverheadDecrypt = null;
		
		packetSize = readData.getPacketSize();
		
		if(packetSize > 0) {
			
			isData = true;
			packetOverheadSize = readData.getPacketOverheadSize();
            packetPayloadSize = packetSize - packetOverheadSize;

			// stores the packetData
			packetTxData = readData.packetData;

			if(this.AMAN) {
				int[] resultLength = new int[1];			
				packetOverheadDecrypt = lorlelinSecurity.decrypt(packetTxData, 8, packetOverheadSize-8, resultLength);

                extractPacketOverhead(packetOverheadDecrypt, 0, resultLength[0]);
			} else {
                packetOverheadDecrypt = packetTxData;
                extractPacketOverhead(packetOverheadDecrypt, 8, packetOverheadSize - 8);
            }
            numberOfBytesReceived.updateValue(packetSize);
		} else {
			isData = false;
			ByteBuffer buf = ByteBuffer.wrap(readData.command);
			this.messageDestinationID = buf.getInt(4);
			this.sourceID = buf.getInt(8);
			this.messageParam1 = buf.getInt(12);
			this.messageParam2 = buf.getInt(16);
		}
    }

    private synchronized lorlelin.util.threadpool.ThreadTarget getTarget() {
        return target;
    }
     
    /**
     * Terminates any previous target and waits up to ten 1 s checks for it to stop. It then
     * schedules run() on the pool unless the client is terminated or keepRunning is false. Returns
     * whether a new target was scheduled.
     */
    private  synchronized boolean runTargetNow() {
        try {
            if(target != null) {
	            if(!target.isTerminated()) {
	                target.terminate();
	            }
				// waits up to 10 seconds for the previous thread to stop
				for(int i=0; i<10; i++) {
					if(target.isRunning()) {
				        try {
		            		Thread.sleep(1000);
	        	    	} catch(Throwable e1) {
	        	    	}
					} else {
						break;
					}
				}
            }
            if(isTerminate || keepRunning == false) {
                return false;
            }

	        target = ThreadBuffer.get().execute(ThreadPoolSettings.getName(), this, 3000);
            return true;
	    } catch(Throwable e1) {
            System.out.println("Error in LabCLinet runTargetNow(): " + e1);
	        return false;
	    }
    }
    
    /**
     * On NIO connection loss, it closes everything and reschedules run(), which reconnects because
     * NIO passes always start with a connect.
     */
    public void terminateConnectionEvent() {
    	terminateAndReestablishNIOCommunication();
    }
 
    private void terminateAndReestablishNIOCommunication() {
        try {
            closeConnection();
        } catch(Throwable t) {
        }
        runTargetNow();
    }
    
}
