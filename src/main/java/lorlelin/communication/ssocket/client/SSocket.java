package lorlelin.communication.ssocket.client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * This class emulates a java.net.Socket
 * The underlying communication will be done using requests to the fetch 
 * servlet running on host. During initialization SSocket will start
 * a number of threads. 
 * In this version, the number is from 2 to 10
 */

public class SSocket extends Socket {
	
	private String fetchURL = null;
    private String hostName;
    private int hostPort;
    /**
     * The session id stays Integer.MAX_VALUE unless the open request succeeds. An unrecognized
     * response leaves it at that value.
     */
    private int tunnelSessionID = Integer.MAX_VALUE;
    private int numOfLingeringConnection;
    
	private static final int MIN_NUM_WORKERS = 2;
	private static final int MAX_NUM_WORKERS = 10; 
    /**
     * The worker count is always clamped to 2..10 by limitNumOfWorkers.
     */
    private int numberOfWorkers = MIN_NUM_WORKERS;
	
    private SSocketReceiver receiveProcess;
	private SSocketSender sendProcess;
    
	private Vector workshop = null;	                 // vector of SSocketWorker instances
	private SSocketWorker communicationWorker = null;  // only one instance is needed
	
    /**
     * This flag makes close run its steps only once.
     */
    private boolean closeSSocket = false;

    /**
     * Constants
     */

	// operations, used in coordinating between
	// ssocket and ssocketservlet 
	
	// For convenience, operation codes will be denoted negative
	
	// From ssocket (this class) to ssocket servlet
    public static final int REQUEST_OPEN_SOCKET_CONNECTION = (-1);
	public static final int REQUEST_CLOSE_SOCKET_CONNECTION = (-2);
	public static final int REQUEST_CONNECTION_MONITOR_AND_DATA_INQUIRY = (-3);

	// From ssocketservlet to ssocket (this class)
    public static final int RESPONSE_OPEN_SOCKET_CONNECTION_SUCESS = (-100001);
    public static final int RESPONSE_OPEN_SOCKET_CONNECTION_FAIL = (-100002);
    public static final int RESPONSE_CLOSE_SOCKET_CONNECTION_SUCESS = (-100003);
    public static final int RESPONSE_CLOSE_SOCKET_CONNECTION_FAIL = (-100004);
  	public static final int RESPONSE_DATA_RECEIVED_SUCCESS_NO_DATA_IN_REPLY = (-100501);
    public static final int RESPONSE_DATA_RECEIVED_FAIL = (-100502);

    /*** Main control section ***/

	// Monitoring request built from REQUEST_CONNECTION_MONITOR_AND_DATA_INQUIRY
	// and the tunnel session ID
	private byte[] messageMonitoringRequest = null;
    
    // Server stub URL
    private String ssURL = null;

	/**
	 * Constructor
	 *
     * @param hostName String
	 * @param hostPort int
	 * @param fetchURL String
	 * @throws IOException
	 */	
	public SSocket(String hostName, int hostPort, String fetchURL)
        throws IOException, Exception{

		// Order matters here. The communication worker must exist before
		// establishTunnellingSocket, or that call throws. The session id and lingering count,
		// which the server may replace, must be known before the monitoring request and init use
		// them.
		this.fetchURL = fetchURL;

		this.hostName = hostName;
		this.hostPort = hostPort;

		System.out.println("fetchURL: " + fetchURL);
        System.out.println("Remote Host: " + this.hostName + ":" + this.hostPort);
        
		communicationWorker = new SSocketWorker(fetchURL);

		numberOfWorkers = MIN_NUM_WORKERS; // default number
		numOfLingeringConnection = evaluateNumOfLingeringConnection(numberOfWorkers);

		establishTunnellingSocket();
		
		// The monitoring request carries the session id as both parameters.
		messageMonitoringRequest = createCommonMessage(REQUEST_CONNECTION_MONITOR_AND_DATA_INQUIRY, tunnelSessionID, tunnelSessionID);
		
		init(numberOfWorkers, numOfLingeringConnection);
	}

    /**
     * Constructor
     *
     * @param hostName String
     * @param hostPort int
     * @param fetchURL String
     * @param requestedWorners int
     * @throws IOException
     */
    public SSocket(String hostName, int hostPort, String fetchURL, int requestedWorners)
        throws IOException, Exception{

        this.fetchURL = fetchURL;

        this.hostName = hostName;
        this.hostPort = hostPort;

        System.out.println("fetchURL: " + fetchURL);
        System.out.println("Remote Host: " + this.hostName + ":" + this.hostPort);

        communicationWorker = new SSocketWorker(fetchURL);

        numberOfWorkers = limitNumOfWorkers(requestedWorners);
        numOfLingeringConnection = evaluateNumOfLingeringConnection(numberOfWorkers);

        establishTunnellingSocket();

        messageMonitoringRequest = createCommonMessage(REQUEST_CONNECTION_MONITOR_AND_DATA_INQUIRY, tunnelSessionID, tunnelSessionID);

        init(numberOfWorkers, numOfLingeringConnection);
    }

   /**
    * Get message monitoring request
	 *
	 * @return byte[] message monitoring request
	 */	
   public byte[] getMessageMonitoringRequest() {
		return messageMonitoringRequest;
	}


	/**
	 * Set server stub URL
	 *
	 */
	public void setSSURL(String ssURL) {
		this.ssURL = ssURL;
	}

  /**
   * Limit number of workers
   *
   * @param numOfWorkers int
   * @return int
   */
	private int limitNumOfWorkers(int numOfWorkers) {
    if (numOfWorkers < MIN_NUM_WORKERS) {
      return MIN_NUM_WORKERS;
    }
    else {
      if (numOfWorkers > MAX_NUM_WORKERS) {
        return MAX_NUM_WORKERS;
      }
      else {
        return numOfWorkers;
      }
    }
  }

    /**
     * Currently 1/2 of the number of workers
     *
     * @param numOfWorkers int
     * @return int
     */
    private int evaluateNumOfLingeringConnection(int numOfWorkers) {
      // numOfWorkers/2 is integer division before Math.round, so nothing is rounded: 5 gives 2, 2
      // gives 1, 10 gives 5.
      return Math.round(numOfWorkers/2);
	}

    /**
     * Establish a tunnelling socket
     *
     * @throws Exception
     */
    private void establishTunnellingSocket() throws Exception {
        // Check the worker
        if(communicationWorker == null) {
            throw new Exception("Communication Worker has not been initialized.");
        }
        	
        // Create the command data stream
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream(100);
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        
        // The request is an int op code, the host as writeUTF (2-byte length plus modified UTF-8),
        // the port and the lingering count.
        dataOut.writeInt(REQUEST_OPEN_SOCKET_CONNECTION); // operation code
        dataOut.writeUTF(hostName);						  // remote host
        dataOut.writeInt(hostPort);						  // remote port
        dataOut.writeInt(numOfLingeringConnection);		  // num of lingering connection
        dataOut.flush();
        
        byte[] requestCommunicationMessage = byteOut.toByteArray();
        dataOut.close();
        byteOut.close();

        // send request to manage servlet
		int[] responseCommunicationCode = communicationWorker.sendCommunicatonRequest(requestCommunicationMessage);

		// interpret responseCommunicationCode
		switch (responseCommunicationCode[0]) {
    		// Index 0 holds the response code. On success, index 1 is the session id and index 2
    		// the lingering count chosen by the server.
    		case RESPONSE_OPEN_SOCKET_CONNECTION_FAIL:
    			throw new Exception("SSocket error: Connection refused by destination: " + responseCommunicationCode[0] + responseCommunicationCode[1]);
    		case RESPONSE_OPEN_SOCKET_CONNECTION_SUCESS:
    			tunnelSessionID = responseCommunicationCode[1];
			    numOfLingeringConnection = responseCommunicationCode[2];
    			System.out.println("Connection is sucesss: " + tunnelSessionID);
    		    System.out.println("Numlingconn ====> " + numOfLingeringConnection);
    			break;
    		// A code of 0 is taken to mean the server did not answer.
    		case 0:
    			throw new Exception("SSocket error: Server may be down");
    		default:
    			// An unrecognized code is only printed, and construction carries on.
    			System.out.println("SSocket error: command not recognized: " + responseCommunicationCode[0]);
    			break;
		}
	}

	/**
	 * Return true if all workers are dead.
	 *
	 */
	public boolean getIsTerminated() {

        // A null workshop or worker counts as dead. Any exception while checking reports not
        // terminated.
        try {

			// Check all constituting worker
			if (workshop != null) {
			  
				for (int i = 0; i < workshop.size(); i++) {
				  
					// Get worker instance
					SSocketWorker ssocketWorker = (SSocketWorker)workshop.elementAt(i);
	
					// If one worker is alive, return false
					if (ssocketWorker.getIsTerminated() == false) {
                        			return false;
					}
				}
			}

			// Check communication worker
			if (communicationWorker != null) {

				// If the worker is alive, return false
				if (communicationWorker.getIsTerminated() == false) {
					return false;
				}
			}

		} catch (Exception e) {
		    // Something has happened => done
		    return false;
		}

        // All workers are dead => return true
        return true;
	}

	/**
	 * Open an input stream
     *
     * @return InputStream
     * @throws IOException
	 */
	public InputStream getInputStream() throws IOException {
		return receiveProcess.getInputStream();
	}

	/**
	 * Open an output stream
     *
     * @return OutputStream
     * @throws IOException
	 */
	public OutputStream getOutputStream() throws IOException {
		return sendProcess.getOutputStream();
	}

	/**
	 * Close connection
     *
     * @throws IOException
	 */
	public void close() throws IOException {

        // Each step below has its own try, so one failure does not skip the rest.
        if(!closeSSocket) {
            closeSSocket = true;

            // Close streams
            try {
                sendProcess.close();
            }
            catch (Exception e) {}

            try {
                receiveProcess.close();
            }
            catch (Exception e) {}

            try {
            	
                // Without ssURL the close goes through the fetchURL worker as a 12-byte common
                // message. With ssURL the worker is pointed at ManageServlet, and the message
                // carries op, host and session id instead.
                if (ssURL == null) {
                	// use the common communication worker established at connection ::fetchURL::
					communicationWorker.sendCommunicationRequest(REQUEST_CLOSE_SOCKET_CONNECTION, tunnelSessionID, tunnelSessionID);
                } else {
                	// point the communication worker to the manage servlet at ::ssURL::
	                communicationWorker.setStubURL(ssURL + "servlet/lorlelin.communication.ssocket.server.ManageServlet");
                        
                                // Create the command data stream
                                ByteArrayOutputStream byteOut = new ByteArrayOutputStream(100);
                                DataOutputStream dataOut = new DataOutputStream(byteOut);

                                dataOut.writeInt(REQUEST_CLOSE_SOCKET_CONNECTION); // operation code
                                dataOut.writeUTF(hostName);			// destination host
                                dataOut.writeInt(tunnelSessionID);		// close with session ID
                                dataOut.flush();

                                byte[] requestCommunicationMessage = byteOut.toByteArray();
                                dataOut.close();
                                byteOut.close();

                        // send request to manage servlet
    		        communicationWorker.sendCommunicatonRequest(requestCommunicationMessage);
                }                   
            }
            catch (Exception e) { System.out.println("Error in sending sscls comm: " + e); }

            // terminate worker threads
            try {
                // The workers are stopped last because the close request above goes through
                // communicationWorker.
                terminateWorkerThreads();
            }
            catch (Exception e) {}
        }
	}

	/**
	 * Initialization
     *
     * @param numWorkers int
     * @param numOfLingering int
     * @throws IOException
	 */
	private void init(int numWorkers, int numOfLingering)
        throws IOException {
		
		// receiveProcess must exist before the workers that poll into it. The workers must exist
		// before sendProcess, which is given the workshop.
		receiveProcess = new SSocketReceiver(tunnelSessionID, this);
		startWorkerThreads(numWorkers, receiveProcess);
		sendProcess = new SSocketSender(hostName, hostPort, fetchURL,
                      receiveProcess, workshop, tunnelSessionID, numOfLingering, this);
	}

	/**
	 * start worker threads
     *
     * @param number_of_worker int
     * @param pollListener PollListener
	 */
	private void startWorkerThreads(int number_of_worker, PollListener pollListener) {

		// Create a vector to store all worker threads
		workshop = new Vector(number_of_worker, 3);

		// Create worker thread
		for (int i = 0; i < number_of_worker; i++) {

			workshop.addElement(new SSocketWorker(fetchURL, pollListener, i));
		}
	}

    /**
     * Terminate all worker threads
     *
     */
    private void terminateWorkerThreads() {
        // Terminate all worker thread.
        if (workshop != null) {
            // Each terminate has its own try, so one failing worker does not stop the others.
            for (int i = 0; i < workshop.size(); i++) {
                try {
                    SSocketWorker ssocketWorker = (SSocketWorker)workshop.elementAt(i);
                    ssocketWorker.terminate();
                }
                catch (Exception e) {}
            }
        }

        // Terminate communication worker thread
        try {
            communicationWorker.terminate();
        }
        catch (Exception e) {}
    }

    /**
     * Create a common message request
     *
     * @param communicationRequestCode int
     * @param param1 int
     * @param param2 int
     * @return byte[]
     */
    private byte[] createCommonMessage(int communicationRequestCode, int param1, int param2) {
		byte[] message = null;
		
		// The message is three ints, 12 bytes, so the 8-byte initial stream grows once. Null is
		// returned if it cannot be built.
		try {
			// Create the command data stream
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream(8);
			DataOutputStream dataOut = new DataOutputStream(byteOut);
			
			dataOut.writeInt(communicationRequestCode);    // message request
		    dataOut.writeInt(param1);    // param 1    
		    dataOut.writeInt(param2);    // param 2
			dataOut.flush();
			
			message = byteOut.toByteArray();
			dataOut.close();
			byteOut.close();		    	
		} catch (Exception e) {
			System.out.println("Error in creating a common message: " + e);
			message = null;
		}
		
		return message;
	}

	/**
	 * Main
     *
     * @param args String[]
	 */
	public static void main(String[] args) {

		 Socket sock = null;
		 try {
			 // Requesting -1 workers is clamped to MIN_NUM_WORKERS, which is 2.
			 sock = new SSocket("somehost.example", 1973, "http://203.0.113.10:81" + "/servlet/lorlelin.communication.ssocket.server.fetchServlet", -1);
			 DataInputStream din = new DataInputStream(sock.getInputStream());
			 DataOutputStream dout = new DataOutputStream(sock.getOutputStream());
			
			 System.out.println("data: " + din.readDouble() + " data available: " + din.available());
		 } catch (Exception e) {
			 System.out.println("Error MAIN");
			 System.out.println(e);
		 }
	}
}
