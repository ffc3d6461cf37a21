package lorlelin.communication.client;

import java.util.Vector;

import lorlelin.util.ThreadUtil;
import lorlelin.util.Signaler;

/**
 * ConfirmDataManagement is the class responsible for managing confdData streams. This class
 * managed all stream operations: sending data, cancelling, confirming, and requesting re-sending.
 *
 * This class receives data request sages from the application and creates confdData stream objects to
 * do the job. At this point the user cannot cancel the streams but only ask this manager to do so.
 *
 * This class then classifies and controls the streams. Then, it asks the streams to pass data packet back.
 * Streams will prepare the required packets and sends to this class for sending. This class will
 * prepare the list of packet and forward the packets into the labClient object.
 *
 * All communications with server (confirming data, cancelling, etc.) are forwarded to this class.
 * This class then distributes the control orders to the corresponding streams.
 *
 * Only one thread (this thread) operates on all streams for sending, which prevents concurrency problems
 * and locking.
 */
public class ConfirmDataManagement implements Runnable {

	//Data Stream Data
	final private static int NUM_POSSIBLE_ID = 2000000000;
	private int SEND_SIZE_MAX = 120000;
	/**
	 * Math.random() is below 1, so the starting counter is below NUM_POSSIBLE_ID.
	 */
	private int currentConfirmDataStreamID = (int) (NUM_POSSIBLE_ID * Math.random());
	/**
	 * Starts at -1 so that the first increment selects index 0.
	 */
	private int currentConfirmDataStreamIndex = -1;
	private Vector dataStreams;
	private Vector dataStreamReport;

	//Communication Data
    private Signaler signaler = null;
	private p labClient = null;

	//Traffic Control Data
	public static int NON_ACTIVE_TIMEOUT = 10*60*1000;
	public static final int REPORT_LOG_MAXIMUM_ENTRY = 64;
	public static final long REPORT_LOG_MAX_LIVE_TIME = 10*60*1000;
	private static final int MIN_MAINTANANCE_PERIOD = 15*1000;
	private long lastMaintananceTime = 0;
	private int sentSize = 0;

	private int MAXIMUM_DATA_RATE = 6400000; //data size per sec
	private static final int MINIMUM_SLEEP_TIME = 20; //in msec
	//Used only in threadpool mode
	private lorlelin.util.threadpool.ThreadTarget target = null;
	//ConfirmDataManagement waiting time
    private lorlelin.communication.oasis.client.transmission.IntervalSequence waitTime = null;

    /**
     * A value of zero or below leaves the number of streams unlimited.
     */
    public static int maxDataStreamNumber = -1; //# of max data streams

	public void init(p client) throws Exception {
		client.communicationStatus();//Trigger a connection
		labClient = client;
		// Peer-to-peer mode allows larger rounds and a higher rate.
		if (labClient.isPeerToPeerMode()) {
			SEND_SIZE_MAX = 500000;
			MAXIMUM_DATA_RATE = 9600000;
		}		
		//Init basics
		dataStreams = new Vector(32, 8);
		// run() walks the sleep table set next while idle: twenty rounds at MINIMUM_SLEEP_TIME,
		// then 50 ms rising to 9600 ms. Sent data or runNow() goes back to the start.
		dataStreamReport = new Vector(32, 8);
	
		//ConfirmDataManagement waiting time
		waitTime = new lorlelin.communication.oasis.client.transmission.IntervalSequence(new int[]{MINIMUM_SLEEP_TIME, MINIMUM_SLEEP_TIME, MINIMUM_SLEEP_TIME, 
		        MINIMUM_SLEEP_TIME,	MINIMUM_SLEEP_TIME,	MINIMUM_SLEEP_TIME,	MINIMUM_SLEEP_TIME,	MINIMUM_SLEEP_TIME, 
		        MINIMUM_SLEEP_TIME,	MINIMUM_SLEEP_TIME,	MINIMUM_SLEEP_TIME,	MINIMUM_SLEEP_TIME, MINIMUM_SLEEP_TIME, 
		        MINIMUM_SLEEP_TIME,	MINIMUM_SLEEP_TIME,	MINIMUM_SLEEP_TIME,	MINIMUM_SLEEP_TIME,	MINIMUM_SLEEP_TIME,	
		        MINIMUM_SLEEP_TIME,	MINIMUM_SLEEP_TIME,
		        50, 100, 200, 300, 400, 800, 1600, 3200, 6400, 9600});

	//Start the thread (normal non-thred pool mode)
	if (!ThreadPoolSettings.isEnabled()) {
            //Init signaler
            signaler = new Signaler();
	    
		// Outside pool mode this thread runs the loop in run(). In pool mode no thread or signaler
		// is created here, and runNow() schedules run() instead.
		Thread thisThread = new Thread(this, "ConfirmDataManagement");
		thisThread.start();
	    }
	}
	
	private static int idToMonitor = 42;
	private static long lastUpdateTime = 0;
	private static java.lang.Object IDToMonitorLocker = new java.lang.Object();
	public static int getIDToMonitor() {
	    // Fast path without the lock: the file is read again at most once every 60 s.
	    if (System.currentTimeMillis() - lastUpdateTime < 60000) return idToMonitor;
	    
	    synchronized (IDToMonitorLocker) {
		// Checked again inside the lock so that threads which waited here don't all reread the
		// file.
		if (System.currentTimeMillis() - lastUpdateTime < 60000) return idToMonitor;
		
		//Otherwise
		try {
		    java.io.LineNumberReader lnr = new java.io.LineNumberReader(new java.io.InputStreamReader ( new java.io.FileInputStream ( "c:/IDToMonitor.txt" )));
		    String lineStr = lnr.readLine();
		    lnr.close();
		    
		    
		    idToMonitor = Integer.parseInt ( lineStr );
		    // The timestamp moves only after a successful parse, so a missing or unreadable file
		    // is retried on each later call and the previous value, 42 at first, stays in use.
		    lastUpdateTime = System.currentTimeMillis();
		
		} catch (Throwable e) {
		    //Ignore
		}
	    }
	    
	    return idToMonitor;
	}

	long getLongFromDataPacket(DataPacket dataPacket, int index)
	{
	    try {
	        if(index >= dataPacket.data.size()) return -1;
		
		byte[] data = null;
		data = (byte[]) dataPacket.data.elementAt(index);
		// Only 14-byte elements are read. The long is the 8 big-endian bytes at offsets 6 to 13.
		// -1 means the index is past the end, -2 a wrong length and -3 any other failure; callers
		// only log these values.
		if (data.length != 14) return -2;
		
		java.io.DataInputStream stream = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data, 6, 8));
		return stream.readLong();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    return -3;
	}
	/**
	 * Adding a data stream (confdData stream) to this manager. The function returns
	 * an ID (confDataStreamID) associated with the stream. When calling cancelling
	 * or receiving a request for re-sending, the applications should use this ID.
	 */
	public synchronized int addConfirmDataStream(DataPacket dataPacket)
	  throws Exception
	{
	    ConfirmDataStream confirmDataStream = null;	

	    int destID = -1;
	    if (dataPacket.destinationIDList != null && dataPacket.destinationIDList.size() > 0 ) destID = ((Integer) dataPacket.destinationIDList.elementAt(0)).intValue();
	
	    int streamNum = dataStreams.size();
	
	    //If useing "maxDataStreamNumber"
	    if (maxDataStreamNumber > 0 && streamNum >= maxDataStreamNumber) {
		
		long serviceID = getLongFromDataPacket(dataPacket, 2);
		long messageID = getLongFromDataPacket(dataPacket, 4);
		System.out.println("ConfirmDataManagement.addConfirmDataStream cleaning destID: " + destID + " dataStreams.size: " + streamNum + " messageID: " + messageID + " serviceID: " + serviceID);
		
		// The oldest half is terminated, since new streams are appended at the end. Example: a
		// limit of 100 terminates streams 0-49; with a limit of 1 the count is 0 and nothing is
		// terminated. The terminated streams stay in the vector here.
		int cleaningCount = maxDataStreamNumber/2;
		for (int i=0; i < cleaningCount; i++) {
		    confirmDataStream = (ConfirmDataStream) dataStreams.elementAt(i);	
		    confirmDataStream.terminate();
		}
		
	    }
	
	    //Distribute the ID
	    int newConfirmDataStreamID = createConfirmDataStreamID();
	    
	    int tempIDToMonitor = getIDToMonitor();
	    if (dataPacket.sourceID == tempIDToMonitor || destID == tempIDToMonitor) {
	    
		long serviceID = getLongFromDataPacket(dataPacket, 2);
		long messageID = getLongFromDataPacket(dataPacket, 4);
		System.out.println("ConfirmDataManagement.addConfirmDataStream adding stream confDataStreamID: " + newConfirmDataStreamID + " destID: " + destID + " dataStreams.size: " + streamNum + " messageID: " + messageID + " serviceID: " + serviceID);
	    }
	
	    //Create a confirm data stream
	    confirmDataStream = new ConfirmDataStream();

	    //Init
	    confirmDataStream.init(dataPacket, labClient, newConfirmDataStreamID);

	    //Add
	    dataStreams.addElement(confirmDataStream);

	    //Do another round of sending
	    runNow();

	    return confirmDataStream.getConfirmDataStreamID();
	}

    /**Run now*/
    private synchronized void runNow() {
        //Reset thread pool waitTime
        waitTime.resetIndex();
        //Run now
    	if (!ThreadPoolSettings.isEnabled()) {
    	    //Signal
    	    signaler.signal();
    	    
    	} else {
    		// A missing or terminated target is replaced by a new pool task; a live one is just
    		// told to run now.
    		if (target == null) {
    			target = lorlelin.util.threadpool.ThreadBuffer.get().execute(ThreadPoolSettings.getName(), this, MINIMUM_SLEEP_TIME);
    		} else {
    		    if (target.isTerminated()) {
    			target = lorlelin.util.threadpool.ThreadBuffer.get().execute(ThreadPoolSettings.getName(), this, MINIMUM_SLEEP_TIME);
    		    } else target.runNow();
    		}
    	}

    }
    
    /**
     * Synchronized so that run() reads the target under the same lock runNow() uses to replace it.
     */
    private synchronized lorlelin.util.threadpool.ThreadTarget getTarget() {
    	return target;
    }
    
    /**Return a Vector containing copies of the stream reports*/
    public synchronized Vector getConfirmSendReportArchive()
    {
	if (dataStreamReport != null) {
	    Vector report = new Vector(dataStreamReport.size());
	    Object object = null;

	    // Entries whose clone throws are left out, so the copy can be shorter than the archive.
	    for(int i = 0; i < dataStreamReport.size(); i++){
		try {
		    object = ((ConfirmDataStreamStatus) (dataStreamReport.elementAt(i))).clone();
		    report.addElement(object);
		} catch (Exception e) {
		    //No Comment
		}
	    }

	    return report;
	}
	return null;
    }

	public synchronized void cancelConfirmedSending(int dataStreamID)
	{
	    ConfirmDataStream dataStream = null;
	
	    for(int i = 0; i < dataStreams.size(); i++) {
		
		 //Get stream
		dataStream = (ConfirmDataStream) dataStreams.elementAt(i);
		
		//Check Match
		if(dataStream.getConfirmDataStreamID() == dataStreamID) {
		    // Only the first stream with this ID is cancelled; an unknown ID is ignored.
		    dataStream.cancelStream();
		    return;
		}
		
	    } // end of for (int i = 0; i < dataStreams.size(); i++)

	    return;
	}

	public synchronized void cancelConfirmedSending(int dataStreamID,
	  int destinationID)
	{
	    ConfirmDataStream dataStream = null;
	
	    for(int i = 0; i < dataStreams.size(); i++) {
		
		 //Get stream
		dataStream = (ConfirmDataStream) dataStreams.elementAt(i);
		
		if(dataStream.getConfirmDataStreamID() == dataStreamID) {
		    dataStream.cancelStream(destinationID);
		    return;
		}
		
	    } // end of for (int i = 0; i < dataStreams.size(); i++)
	    
	    return;
	}
	
	public synchronized void cancelConfirmedSendingDestination(int destinationID) {
	    ConfirmDataStream dataStream = null;
	
	    for(int i = 0; i < dataStreams.size(); i++) {
		
		 //Get stream
		dataStream = (ConfirmDataStream) dataStreams.elementAt(i);
		
		//Cancel
		dataStream.cancelStream(destinationID);
	    } //end of for (int i = 0; i < dataStreams.size(); i++)
	    
	    return;
	}
	
	/**
	 * Based on the confDataStreamID and destinationID pass this information to the 
	 * corresponding stream.
	 */	
	public synchronized void receiveTransmissionCheckStatus(int dataStreamID,
	  int dataDestinationID, int expectedSegmentNumber, int[]
	  transmissionCheckStatus)
	{
	    ConfirmDataStream dataStream = null;

	    //First check if stream is already operational
	    for (int i = 0; i < dataStreams.size(); i++) {

	        //Get stream
	        dataStream = (ConfirmDataStream) dataStreams.elementAt(i);

	        //Check Match
	        if(dataStream.getConfirmDataStreamID() == dataStreamID) {

	            dataStream.receiveTransmissionCheckStatus(dataDestinationID, expectedSegmentNumber, transmissionCheckStatus);
	            return;
	        }

	    }

	    //Otherwise (not operational anymore)
	    ConfirmDataStreamStatus report;
	    // The stream is gone, so the archived report is updated instead: the first
	    // not-yet-cancelled entry for this destination is marked cancelled, which stops
	    // maintanance() from resending the mark-for-cancel packet.
	    for (int i = 0; i < dataStreamReport.size(); i++) {
	        report = (ConfirmDataStreamStatus) dataStreamReport.elementAt(i);
	        if (report.dataStreamID != dataStreamID) continue;

	        //Set canceled for the given IDs
	        for (int destIndex = 0; destIndex < report.destinationsIDs.length; destIndex++) {
	            if (report.destinationsIDs[destIndex] == dataDestinationID && !report.isCancelled[destIndex]) {

	                //Register
	                report.isCancelled[destIndex] = true;
	                return;
	            }
	        }
	    }

	}

	public synchronized void receiveConfirmationStatus(int dataStreamID,
	  int dataDestinationID, int expectedSegmentNumber)
	{
	    ConfirmDataStream dataStream = null;

	    //Active stream
	    for (int i = 0; i < dataStreams.size(); i++) {

	        //Get stream
	        dataStream = (ConfirmDataStream) dataStreams.elementAt(i);

	        //Check ID
	        if (dataStream.getConfirmDataStreamID() != dataStreamID) continue;

	        // The sender is woken only when it is already sleeping longer than the minimum;
	        // otherwise the next round comes soon anyway.
	        dataStream.registerConfirmation(dataDestinationID, expectedSegmentNumber);

	        //Reset the thread waiting time
	        if (waitTime.get() > MINIMUM_SLEEP_TIME) {
	            runNow();
	        }
	        return;
	    }

	}

    private synchronized void removeConfirmDataStream(ConfirmDataStream dataStream) {

        boolean found = false;
        try {
            for (int i = 0; i < dataStreams.size(); i++) {

                ConfirmDataStream theStream = (ConfirmDataStream) dataStreams.elementAt(i);

                //Check Match
                if (dataStream.getConfirmDataStreamID() == theStream.getConfirmDataStreamID()) {
                    dataStreams.removeElementAt(i);
                    found = true;
                    break;
                }

            }
        } catch (Exception e) {
        }

        if (!found && lorlelin.communication.server.manage.ActivationState.isActivated()) {
            lorlelin.communication.server.manage.ManageDiagAgent.getInstance().distributeDebugMessage(labClient.canID,
                    "ConfirmDataManagement can't remove stream Id [" + dataStream.getConfirmDataStreamID() + "], contains [" + dataStreams.contains(dataStream) + "]");
        }

        // The stream is archived and terminated even if it wasn't found in the vector.
        try {
            reportDataStream(dataStream);
            dataStream.terminate();
        } catch (Exception e) {
        }

    }

	private synchronized Vector processSendingForAllStreams() {
	    int canID = labClient.canID;
	    int connID = labClient.userID;
	
	    if (lorlelin.communication.server.manage.ActivationState.isActivated()) {
		lorlelin.communication.server.manage.ManageDiagAgent.getInstance().distributeDebugMessage(canID, "ConfirmDataManagement::processSendingForAllStreams() starting, canID [" + canID + "], connID [" + connID + "], currentConfirmDataStreamIndex [" + currentConfirmDataStreamIndex + "]");
	    }
    
	    // Reset before the connection check, so an unconnected round reports zero bytes and run()
	    // backs off.
	    sentSize = 0;
	    
	    //Make sure we are connected
	    if(!labClient.communicationStatus()) return null;
	    	
    	Vector sendResult = null;
    	Vector dataPackets = null;
    	
    	ConfirmDataStream dataStream = null;
    	int totalResultSize = 0;
    	for (int i = 0; i < dataStreams.size(); i++) {
    		
    		// Round-robin: the index persists between calls, so a round that stops at the size cap
    		// resumes at the next stream instead of favouring the first ones.
    		try {
		    
		    //Increase current stream index
		    currentConfirmDataStreamIndex++;
		    
		    //Reset if needed
		    if (currentConfirmDataStreamIndex >= dataStreams.size()) {
			
			currentConfirmDataStreamIndex = 0;
			if (dataStreams.size() <= 0) break; //Exit Loop
		    }
		    
	    	    dataPackets = null;
	    	    dataStream = (ConfirmDataStream) dataStreams.elementAt(currentConfirmDataStreamIndex);
	    	    
	    	    //Check if this one is terminated and ready to be removed
	    	    if (dataStream.isDone(false)) {
			
			    if (lorlelin.communication.server.manage.ActivationState.isActivated()) {
				lorlelin.communication.server.manage.ManageDiagAgent.getInstance().distributeDebugMessage(canID, "ConfirmDataManagement::processSendingForAllStreams() attempting to remove data stream, canID [" + canID + "], connID [" + connID + "], currentConfirmDataStreamIndex [" + currentConfirmDataStreamIndex + "]");
			    }
    		        //Remove the stream
    			removeConfirmDataStream(dataStream);
    			// The removal shifts later streams down one slot, so stepping back makes the next
    			// increment land on the stream that moved into this slot.
    			currentConfirmDataStreamIndex--;
    			
    		    //Need to prepare another packet
    	    	    } else {
    	    		
    	    		//Get data packets based on source IDs
    	    		dataPackets = dataStream.getDataForSending(SEND_SIZE_MAX);
    	    	    }
    	    	    
    	    	    //There is some data to be sent, process it later
    	    	    if (dataPackets != null) {
    	    	        
                    if (sendResult == null) {
                        sendResult = new Vector(32, 32);
                    }
                    sendResult.addElement(dataPackets);
                    // The cap is checked after adding, so a round can exceed SEND_SIZE_MAX by one
                    // stream's batch. Example: 100000 then 60000 bytes gives 160000 before the
                    // loop stops.
                    totalResultSize += getDataPacketSize(dataPackets);
    	    	    }
        	    	    
        	    	    //Check size
        	    	    if (totalResultSize > SEND_SIZE_MAX) break;
        	    	    
    		} catch (Exception e) {
			
			if (lorlelin.communication.server.manage.ActivationState.isActivated()) {
			    lorlelin.communication.server.manage.ManageDiagAgent.getInstance().distributeDebugMessage(canID, "Error in ConfirmDataManagement::processSendingForAllStreams(), canID [" + canID + "], connID [" + connID + "], stackTrace [" + ThreadUtil.getStackTrace(e) + "]");
			}
    			System.out.println("ConfirmDataManagement.processSendingForAllStreams Error in processSendingForAllStreams: " + e);
    			e.printStackTrace();
    		}
    	    	    
    	} //end of for (int i = 0; i < dataStreams.size(); i++)
    
    	
    	sentSize = totalResultSize;

    	if (sendResult != null) { 
    		return sendResult;
    	} else {
    		return null;
    	}
    }
	
	private void sendStreamResults(Vector sendResult) {

		if (sendResult == null) return;
		if (sendResult.size() <= 0) return;

		// Waits in MINIMUM_SLEEP_TIME steps until connected and the send buffer holds at most 10 *
		// SEND_SIZE_MAX (1,200,000 by default, 5,000,000 in peer-to-peer mode). If keepRunning
		// turns false first, the batch is dropped unsent.
		do {

			//Check communication (in case it is not connected)
			if (labClient.communicationStatus() && labClient.getSendBufferSize() <= 10 * SEND_SIZE_MAX) {

				DataPacket dataPacket = null;
				Vector dataPackets = null;

				for (int i = 0; i < sendResult.size(); i++) {

					dataPackets = (Vector) sendResult.elementAt(i);
					// A packet that fails is logged and the rest are still sent.
					for (int j = 0; j < dataPackets.size(); j++) {
						try {
							dataPacket = (DataPacket) dataPackets.elementAt(j);
							labClient.sendDataPacket(dataPacket);
						} catch (Exception e) {
							System.out.println("ConfirmDataManagement.sendStreamResults Error in sending confirm: " + e);
							e.printStackTrace();
						}
					}
				}

				// Clearing the batch leaves an emptied Vector, so nothing is sent twice.
				sendResult.removeAllElements();
				return;

				//Wait until connected and the send buffer has room
			} else {
				try {
					Thread.sleep(MINIMUM_SLEEP_TIME);
				} catch (Exception e) {
					//Nothing
				}
			}

		} while (labClient.keepRunning);

	}

	/**
	 * This is the main run for all streams managed by this class. Any communication (confirm, cancel)
	 * should be done via this thread only. Other process might be allowed but should be done with a
	 * lot of care.
	 */
	public void run()
	{
	    Vector sendResult = null;
	    long processingTime = 0;
	    long sleepTime = 0;

	    boolean maintananceFinish = false;

	    lorlelin.util.threadpool.ThreadTarget target = null;

	    while(labClient.keepRunning) {
		    
		    try {

		    //Time Start
		    long now = System.currentTimeMillis();
		    
		    //Reset sleep time
		    sleepTime = 0;
		    
		    //Maintanance
		    maintananceFinish = maintanance(false);
		    // In pool mode, a finished maintenance pass ends this task; maintanance() has already
		    // terminated the target, and runNow() starts a new one when work arrives.
		    if (ThreadPoolSettings.isEnabled() && maintananceFinish) {
			System.out.println(" -)(- ConfirmMaintananceFinish");
		        return;
		    }
		    
		    //Send Confirm Data Packet
		    int numOfDataPacketsToSend = -1;
		    sendResult = processSendingForAllStreams();
		    if (sendResult != null) numOfDataPacketsToSend = sendResult.size();
		    
		    //New Send Data Packet
	    	    sendStreamResults(sendResult);
	    	    
	    	    //Check the data rate
	    	    processingTime = System.currentTimeMillis() - now;
	    	    // A zero duration would make the rate below a division by zero.
	    	    if (processingTime <= 0) processingTime = 1;
	    	    
	    	    // Bytes per second this round. Example in peer-to-peer mode: 500000 bytes in 10 ms
	    	    // is 50,000,000 B/s, above 9600000, so the sleep is 1000*500000/9600000 = 52 ms
	    	    // minus the 10 ms spent, or 42 ms.
	    	    if (1000*((double) sentSize)/(double) processingTime > (double) MAXIMUM_DATA_RATE) {
	    		sleepTime = (long) (1000*((double) sentSize)/(double) MAXIMUM_DATA_RATE);
	    		sleepTime -= processingTime;
	    	    }

	    	    //Set minimum sleep time
	    	    if (sleepTime < MINIMUM_SLEEP_TIME) sleepTime = MINIMUM_SLEEP_TIME;
	    	    
	    	    //Check if there is something to send
	    	    if (sentSize > 0) {
	    		waitTime.resetIndex();
	    	    } else {
	    		waitTime.next();
	    		if (waitTime.get() > sleepTime) sleepTime = waitTime.get();
	    	    } 
	    	    
		int canID  = labClient.canID;
		int connID = labClient.userID;
		if (lorlelin.communication.server.manage.ActivationState.isActivated()) {
		    lorlelin.communication.server.manage.ManageDiagAgent.getInstance().distributeDebugMessage(canID, "ConfirmDataManagement::run(), canID [" + canID + "], connID [" + connID + "], numOfDataPacketsToSend [" + numOfDataPacketsToSend + "], processingTime [" + processingTime + "], sleepTime [" + sleepTime + "]");
		}

	            //Pause
		    if (!ThreadPoolSettings.isEnabled()) {
		        //Sleep
		        signaler.waitForSignal(sleepTime);
		    } else {
			target = getTarget();
			if (target != null) {
				target.setInterval((int) sleepTime);
			}
			// In pool mode each call does one round, hands the computed sleep to the target as its
			// next interval and returns, so the loop never repeats here.
			return;
		    }	    	
		    
		    } catch (Exception e) {
			System.out.println("ConfirmDataManagement.run() Error in the ConfirmDataManagemnt main run: " + e);
			e.printStackTrace();
		    }
	    } // end of while(labClient.keepRunning)
	    
	    //Cleaning
	    terminate();
	}
	
	/**
	 * Runs at most once per MIN_MAINTANANCE_PERIOD (15 s) unless forced. Returns true only when no
	 * report awaits a cancel and no stream remains.
	 */
	private synchronized boolean maintanance(boolean forceRun){
	    //Check if enough time has been passed
	    if (!forceRun && lorlelin.util.CurrentTime.get() - lastMaintananceTime < MIN_MAINTANANCE_PERIOD) return false;
	    lastMaintananceTime = lorlelin.util.CurrentTime.get();
	
	    //Do maintanance on reports
	    reportMaintanance();
	
	    //Stays true only if there is nothing left to handle
	    boolean isFinish = true;

        //Mark for cancelled at destinations
        Vector markForCancelledDestinationIDList = new Vector();

        ConfirmDataStreamStatus report;
        for (int i = 0; i < dataStreamReport.size(); i++) {
            report = (ConfirmDataStreamStatus) dataStreamReport.elementAt(i);
            for (int destIndex = 0; destIndex < report.destinationsIDs.length; destIndex++) {
                // The packet is sent again on every pass until a reply marks the entry cancelled,
                // so a failed send here is retried later.
                if (report.isMarkForCancel[destIndex] && !report.isCancelled[destIndex]) {

                    //Mark the destination for cancel
                    isFinish = false;

                    //Register ID
                    markForCancelledDestinationIDList.addElement(new Integer(report.destinationsIDs[destIndex]));
                }
            }

            //Send mark for cancelled
            if (markForCancelledDestinationIDList.size() > 0) {
                try {
                    DataPacket packet = ConfirmDataStream.makeMarkForCancelDataPacket(markForCancelledDestinationIDList,
                            report.dataStreamID, labClient);
                    if (packet != null && labClient.communicationStatus()) {
                        labClient.sendDataPacket(packet);
                    }
                }
                catch (Exception e1) {
                    e1.printStackTrace();
                }
                // Destinations are collected per report, because each packet carries one stream
                // ID.
                markForCancelledDestinationIDList.removeAllElements();
            }

        }
	    
    	    //Check if there any remaining streams
    	    ConfirmDataStream dataStream = null;
    	    for (int i = 0; i < dataStreams.size(); i++) {
    	    	
    	    	isFinish = false;
    	    	// Streams idle longer than NON_ACTIVE_TIMEOUT (10 minutes) are force-cancelled.
    	    	dataStream = (ConfirmDataStream) dataStreams.elementAt(i);
    	    	
    	    	//Check if REALLY non-active
    	    	if (dataStream.getTimeElapsedSinceLastActivity() > NON_ACTIVE_TIMEOUT) {
    	    	    
    	    	    System.out.println("ConfirmDataManagement.maintanance Non Active -> Force Cancel: "+dataStream.getConfirmDataStreamID());
    	    	    
    			//Cancel
    			dataStream.forceCancelStream();
    	    	}
    	    	    
    	    } //end of for (int i = 0; i < dataStreams.size(); i++)
    	    
    	    //Print all streams
    	    printDataStream(dataStreams);

    	    //If we finish, stop the thread
	    if (ThreadPoolSettings.isEnabled() && isFinish && (target != null)) target.terminate();
	    
	    return isFinish;
	}
	
	private void printDataStream(Vector dataStreams) {
	    if (lorlelin.communication.CommunicationChannel.debug) {
		lorlelin.util.logmessage.CentralLog.get(lorlelin.communication.CommunicationChannel.debugLog).addMessageWithTimeStamp(lorlelin.communication.CommunicationChannel.getTimeStamp() + " **() DS Size: " + dataStreams.size());
		int []destIDs = null;
		String destIDStr = "";
		int scrID = -1;
		for (int i=0; i<dataStreams.size(); i++) {
		    ConfirmDataStream stream = (ConfirmDataStream) dataStreams.elementAt(i);
		    destIDs = stream.getConfirmDestinationIDList();
		    if (destIDs == null) {
			destIDStr = "NULL ID, ";
		    } else {
			destIDStr = "";
			for (int idIndex = 0; idIndex < destIDs.length; idIndex++) {
			    destIDStr += destIDs[idIndex] + ", ";
			}
		    }
		    scrID = stream.getDataPacketSourceID();
		    lorlelin.util.logmessage.CentralLog.get(lorlelin.communication.CommunicationChannel.debugLog).addMessageWithTimeStamp(lorlelin.communication.CommunicationChannel.getTimeStamp() + " **() DS " + i + ", scr: " +  scrID + ", dest: " + destIDStr + "sID: " + stream.getConfirmDataStreamID() + ", pSiz: " + stream.getPayloadLength());
		}
	    }
	}
	
	private void reportMaintanance() {
	    // Nothing is pruned at 64 entries or fewer. Above that, the oldest entries are dropped
	    // from the front while they are older than REPORT_LOG_MAX_LIVE_TIME, and pruning stops at
	    // the first younger one. Example: 70 entries with 3 expired leaves 67.
	    if (dataStreamReport.size() > REPORT_LOG_MAXIMUM_ENTRY) {
	        do {
	            ConfirmDataStreamStatus report = (ConfirmDataStreamStatus) dataStreamReport.elementAt(0);

	            //Time related
	            if (lorlelin.util.CurrentTime.get() - report.timeStamp > REPORT_LOG_MAX_LIVE_TIME) {
	                dataStreamReport.removeElementAt(0);
	                continue;
	            } else {
	                return;
	            }

	        } while (dataStreamReport.size() != 0);
	    }
	}
	
	private ConfirmDataStreamStatus reportDataStream(ConfirmDataStream dataStream){
	    
	    //Create Report
	    ConfirmDataStreamStatus report = dataStream.createReport();
	    // Null reports are not archived.
	    if (report != null) {
	        dataStreamReport.addElement(report);
	        return report;
	    }
	    return null;
	}
	
	private void printDataSteamReport(){
	    
	//Report    	    
	System.out.println("++++++ REPORT REPORT REPORT REPORT REPORT REPORT: sending " + dataStreamReport.size());

	ConfirmDataStreamStatus report;
	for (int i = 0; i < dataStreamReport.size(); i++) {
		report = (ConfirmDataStreamStatus) dataStreamReport.elementAt(i);
		
		System.out.println("StreamID:" + report.dataStreamID + "  dataSize:" + report.totalDataSize + "  time:" + (System.currentTimeMillis() - report.timeStamp) + "  cancel:" + report.isTrasmissionCancelled);
		for(int t = 0; t < report.destinationsIDs.length; t++){
		    System.out.println("    destID:" + report.destinationsIDs[t] + "  complete:" + report.isCompleted[t] + "  cancelled:" + report.isCancelled[t] + "  isMarkCan:" + report.isMarkForCancel[t]);
		}
	    }
	System.out.println("++++++ REPORT REPORT REPORT REPORT REPORT REPORT: sending - end");
	}

	private int getDataPacketSize(Vector dataPackets)
	{
	    int total = 0;
	    DataPacket dataPacket = null;
	    Vector sizes = null;
	
	    for (int j = 0; j < dataPackets.size(); j++) {
		
		dataPacket = (DataPacket) dataPackets.elementAt(j);
		sizes = dataPacket.dataSizes;
		
		for (int i = 0; i < sizes.size(); i++) {
		    // Sums the declared sizes in dataSizes, not the serialized packet length.
		    total += ((Integer) sizes.elementAt(i)).intValue();
		}
		
	    }
	
	    return total;
	}

	public synchronized void terminate()
	{
	    System.out.println("ConfirmDataManagement.terminate terminate all dataStreams");

	   // Each step has its own try, so a failure in one still lets the rest run.
	   try {	
	    //Prepare
	    for (int i = 0; i < dataStreams.size(); i++) {
		ConfirmDataStream dataStream = (ConfirmDataStream) dataStreams.elementAt(i);
		dataStream.terminate();
	    }
	   } catch(Exception e){}

	   try {
	    //Remove the streams
	    dataStreams.removeAllElements();
	   } catch(Exception e){}

	   try {
	    dataStreamReport.removeAllElements();
	   } catch(Exception e){}
	    
	   // The signal wakes a waiting run() so it checks keepRunning again.
	   if (!ThreadPoolSettings.isEnabled()) {
	       waitTime.resetIndex();
	    
	       //Signal
	       if (signaler != null) signaler.signal();

	   } else {
	       if (target != null) target.terminate();//Destroy target
	   }
	    
	}

	/**
	 * Creating a ConfirmDataStreamID. Each ID corresponds to a particular stream.
	 * The ID starts from a random value and goes up, wrapping at NUM_POSSIBLE_ID.
	 * The algorithm will not check for the same value. It is assumed that by
         * the time the ID is reached for a full cycle, all previous confirmation streams would have terminated.
	 */
	private int createConfirmDataStreamID()
	{
	    // Only the returned value is reduced, not the counter. Example: a counter at 1999999999
	    // becomes 2000000000 and returns 0.
	    currentConfirmDataStreamID++;
	    
	    //Keep the ID below NUM_POSSIBLE_ID
	    return currentConfirmDataStreamID % NUM_POSSIBLE_ID;

	}
        
        /**
         * Returns the live Vector, not a copy.
         */
        public Vector getDataStreams()
        {
            return dataStreams;
        }
}
;
