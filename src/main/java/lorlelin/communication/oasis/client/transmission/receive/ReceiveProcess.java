/*
 * Receives data chunks on a background thread and reassembles them into whole messages for callers
 * of receive. The thread started by the constructor runs run, which polls the connection using
 * wait times from an IntervalSequence. It stores payload chunks in a ReceiveBuffer, advances the
 * expected segment number and answers with type 1000 confirmations, while other packet types
 * handle init requests or are forwarded to the send side. Callers of receive take chunks from the
 * buffer, accumulate them in a ReceiveResult and get its bytes once the final segment arrives.
 * Both threads share the buffer, the expected number and a Signaler, guarding shared fields with
 * this object's monitor.
 */
package lorlelin.communication.oasis.client.transmission.receive;

import lorlelin.communication.oasis.client.connection.Connection;
import lorlelin.communication.oasis.client.transmission.IntervalSequence;
import lorlelin.communication.oasis.client.transmission.TransmissionCloser;
import lorlelin.communication.oasis.client.transmission.send.ReceiveConfirmationListener;
import lorlelin.communication.oasis.util.DataChunk;
import lorlelin.util.SequenceLoop;
import lorlelin.util.Signaler;

public class ReceiveProcess implements Runnable {

	/**
	 * Next segment number the receiver still needs; written by the run thread in addData, read by
	 * both threads under this object's lock, and sent back as the confirmation value.
	 */
	private int expectedSegmentNumber = 1;
	private ReceiveBuffer receiveBuffer = null;
	private Signaler signaler = null;
	private boolean keepRunning = false;

	private ReceiveConfirmationListener confirmationReceiver = null;
	private Connection connection = null;
	private TransmissionCloser transmissionCloser = null;

	/**
	 * Peer token for this transmission; -1 means none yet, in which case the first type 1011
	 * request sets it.
	 */
	private int destinationConnectToken = -1;

	/**
	 * Poll durations in milliseconds; run steps through them with next on each empty poll and
	 * jumps back with setIndex when traffic arrives.
	 */
	private IntervalSequence waitTime = null;
	
	private ReceiveRateAnalyzer rateAnalizer = null;
	private ReceiveResult receivedResult = null;
	
	private long lastVerifyTimeStamp = 0;
	private static final int TIME_INTERVAL_FOR_VERIFY_CONNECTION = 10000; //10 sec
	private static final int TIME_OUT_THRESHOLD_FOR_CLOSING_CONNECTION_DUE_TO_INACTIVITY = 30000; //30 sec

	public static boolean debugFlagToReceiver = false;
	public static boolean debugFlagReceiverRun = false;
	public static boolean debugFlagReceiverApp = false;
	
	public static boolean debugFlagInit = false;

	
	/**
	 * The receiving thread is started last, after every field it reads is set, so construction
	 * begins listening at once.
	 */
	public ReceiveProcess(Connection connection, ReceiveConfirmationListener confirmationReceiver, TransmissionCloser transmissionCloser, int destinationConnectToken) {

		this.connection = connection;
		this.confirmationReceiver = confirmationReceiver;
		this.transmissionCloser = transmissionCloser;
		
		this.destinationConnectToken = destinationConnectToken;
		
		waitTime = new IntervalSequence(new int[]{2500, 50, 100, 100, 200, 400, 800, 1600});
		
		rateAnalizer = new ReceiveRateAnalyzer();
				
		receiveBuffer = new ReceiveBuffer();
		signaler = new Signaler();

		keepRunning = true;

		new Thread(this).start();

	}
	
	/**
	 * Clearing keepRunning ends both loops at their next check, and the signals wake a caller
	 * blocked in waitForSignal so it sees the cleared flag and throws.
	 */
	public void terminate() {
		
		receiveBuffer.terminate();
		
		setKeepRunning(false);
		
		signaler.signal();
		signaler.signal();
		signaler.signal();
	}
	
	
	public synchronized int getDestinationConnectToken() {
		return destinationConnectToken;
	}

	private synchronized void setDestinationConnectToken(int destinationConnectToken) {
		this.destinationConnectToken = destinationConnectToken;
	}

	private synchronized boolean isKeepRunning() {
		return keepRunning;
	}

	private synchronized void setKeepRunning(boolean keepRunning) {
		this.keepRunning = keepRunning;
	}

	
	private synchronized int getExpectedSegmentNumber() {
		return expectedSegmentNumber;
	}
		
	public byte[] receive() throws Exception { return receive(-1); }


	/**
	 * The result is created lazily from the first chunk's start and end numbers and reused for
	 * later chunks until finalized.
	 */
	private synchronized boolean addReceivedResult(DataChunk data) {
		if (receivedResult == null)
			receivedResult = new ReceiveResult(data.getSeqNumberStart(), data.getSeqNumberEnd());
		
		return receivedResult.addSegment(data);
	}
	
	
	/**
	 * The result is cleared only when toByteArray succeeds, so the next message starts fresh; on
	 * null it is kept and the caller closes the transmission.
	 */
	private synchronized byte[] getFinalizedReceivedResult() {
		byte[] rsl = receivedResult.toByteArray();
		
		if (rsl != null)
			receivedResult = null;
		
		return rsl;
	}
	
	
	/**
	 * A timeout of -1 waits without limit; any other value is the longest gap allowed since the
	 * last chunk or the call's start, after which null is returned. For example, with timeout 1000
	 * and 400 ms elapsed, the caller waits 601 ms for a signal. Throws after terminate, or after
	 * closing the transmission when a chunk cannot be added or the result cannot be built.
	 */
	public byte[] receive(int timeout) throws Exception {

		long starttime = System.currentTimeMillis();
		long waittime = 0;
		
		DataChunk data = null;

		while (isKeepRunning() ) {
				
			while (isKeepRunning() )  {

				data = getOrderedData();
									
				if (data != null) {
					
					// Resetting the start makes the timeout measure inactivity rather than total
					// time.
					starttime = System.currentTimeMillis();
					
					if (ReceiveProcess.debugFlagReceiverApp)
						System.out.println("ReceiverApp Data: " + data.getSeqNumber() + " : " + data.getSeqNumberStart() + " : " + data.getSeqNumberEnd());
					
					//ACCUMULATE RESULT,
					//if UNABLE TO ACCUMULATED, CLOSE TRANSMISSION                              
					if ( addReceivedResult(data) == false ) {
						transmissionCloser.closeTransmission();
						throw new Exception("Closed Transmission in ReceiveProcess 2*");
					}
					
					// The chunk whose sequence number equals its end number completes the message.
					if (data.getSeqNumber() == data.getSeqNumberEnd()) {
						byte[] arrayResult = getFinalizedReceivedResult();
						
						if ( arrayResult != null)
							return arrayResult;
						else {
							transmissionCloser.closeTransmission();
							throw new Exception("Closed Transmission in ReceiveProcess 3*");
						}
					}												
					
				} else {
					break;
				}
				
			}

			//WAIT FOR NEXT DATA
			if (timeout != -1) {
				// A remaining time of 1 ms or less counts as expired.
				waittime = timeout - (System.currentTimeMillis() - starttime);
				
				if (waittime > 1)
					signaler.waitForSignal(waittime+1);
				else
					return null;

			} else {
				signaler.waitForSignal();
			}

		}
		
		throw new Exception("Closed Transmission in ReceiveProcess 1*");
	}
	
	
	/**
	 * A null result ends the draining loop in receive and makes it wait for a signal.
	 */
	private synchronized DataChunk getOrderedData() {
		return receiveBuffer.getOrderedData(getExpectedSegmentNumber());
	}
	
	
	/**
	 * Storing the chunk and advancing the expected number happen under one lock, so getOrderedData
	 * always sees them together. The return value tells run whether the buffer accepted the chunk.
	 */
	private synchronized boolean addData(DataChunk data) {


		if (debugFlagToReceiver)
			System.out.println("      ReceiveProcess rec 10: l: " + data.getStorage().length + ": h: " + data.getHighestSeqNumber() + ": g: " + data.getSeqNumber() + ": e: " + expectedSegmentNumber);


		//ADD DATA
		boolean isAddData = receiveBuffer.addData(data);
				
		//UPDATE EXPECTED SEGMENT NUMBER
		expectedSegmentNumber = receiveBuffer.updateExpectedSegmentNumber(expectedSegmentNumber);

		return isAddData;
		
	}
	
	
	private void verifyConnection() {
				
		// Throttles the check to once per 10 seconds; since the timestamp starts at 0, the first
		// call checks at once.
		if (System.currentTimeMillis() - lastVerifyTimeStamp > TIME_INTERVAL_FOR_VERIFY_CONNECTION) {
			
			lastVerifyTimeStamp = System.currentTimeMillis();
			
			long lastCheckTimeStamp = connection.getLastCheckTimeStamp();
			
			// A timestamp of -1 closes the transmission; close errors are ignored so the receive
			// loop keeps going.
			if (lastCheckTimeStamp == -1) {
				System.out.println("ERROR, CONNECTION IS CLOSED DUE TO MISSING TUNNEL INFORMATION !!!)");
				try {
					transmissionCloser.closeTransmission();
				} catch (Throwable e1) {
				
				}				
				return;
			}
			
			// Closes the transmission when the connection's last check is more than 30 seconds
			// old.
			if (System.currentTimeMillis() - lastCheckTimeStamp > TIME_OUT_THRESHOLD_FOR_CLOSING_CONNECTION_DUE_TO_INACTIVITY) {
				System.out.println("ERROR, CONNECTION IS CLOSED DUE TO INACTIVITY !!!)");
				try {
					transmissionCloser.closeTransmission();
				} catch (Throwable e1) {
				
				}
				return;
			}
			
		}
		
	}
	
	
	/**
	 * -1 means nothing announced yet, so the first value is taken; afterwards the data's value
	 * replaces the current one only when SequenceLoop.compare returns 1.
	 */
	private int updateHighestSeqNumberInSendProcess(int highestSeqNumberInSendProcess, int highestSegNumberInData) {
		
		//if highestSeqNumberInSendProcess is smaller than highestSegNumberInData, update
		if (
				highestSeqNumberInSendProcess == -1 
				|| SequenceLoop.compare(highestSeqNumberInSendProcess, highestSegNumberInData) == 1
		) {
			return highestSegNumberInData;
		} else {
			return highestSeqNumberInSendProcess;
		}
					
	}
	
	
	/**
	 * Types 1 to 4 are handled in run; any other type goes to processMessageNonSenderToReceiver.
	 */
	private boolean isSenderToReceiverPacket(short dataType) {
		switch (dataType) {
			case 1: // payload
			case 2: // payload retransmission
			case 3: // check end
			case 4: // no interaction
				return true;
		}
		
		return false;
	}
	
	
	private void processMessageNonSenderToReceiver(DataChunk data) {
		
		switch (data.getDataType()) {
		
			// The sequence number carries the peer token: it is adopted when none is set, answered
			// with a type 1012 response when it matches, and a mismatch closes the transmission.
			case 1011: // post transmission init request
				
				if (getDestinationConnectToken() == -1)
					setDestinationConnectToken(data.getSeqNumber());
				
				if (getDestinationConnectToken() == data.getSeqNumber()) {
					
					if (debugFlagInit)
						System.out.println("     ===> POST_TRANSMISSION_INIT_REQ 1 <=== : " + getDestinationConnectToken());
					
					try {
						// post transmission init response
						connection.send(new DataChunk(new byte[0], getDestinationConnectToken(), -1, (short) 1012) );
					} catch (Throwable e) { }
				} else {
					if (debugFlagInit)
						System.out.println("     ===> POST_TRANSMISSION_INIT_REQ 2 <=== : " + getDestinationConnectToken() + " : " + data.getSeqNumber());
					
					try {
						transmissionCloser.closeTransmission();
					} catch (Throwable e) {}
				}
				
				break;
				
			// Types other than 1011 and 1000 are ignored.
			case 1000: // receive confirmation
					
				confirmationReceiver.receiveConfirmation(data.getSeqNumber());
				
				break;
				
		}
		
	}
	
	
	/**
	 * Exceptions are printed and the loop continues, so only terminate stops this thread.
	 */
	public void run() {
		
		DataChunk data = null;

		// Highest number the sender has announced, -1 until a payload or no-interaction packet
		// arrives.
		int highestSeqNumberInSendProcess = -1;
		// Set by payload and no-interaction packets, cleared by a check-end packet whose highest
		// number matches.
		boolean isCheckEndStatus = false;


		int waitPeriod = 0;

		long startWaitTime = 0;

		// false: keep waiting for the rest of the previous wait period
		boolean isGetWaitPeriod = true;

		
		boolean isAddData = false;
		
		while(isKeepRunning()) {
			
			verifyConnection();
						
			try {
				
				// A fresh period is taken unless the previous poll was cut short by a control
				// message.
				if (isGetWaitPeriod) {
					waitPeriod = waitTime.get();
					
					startWaitTime = System.currentTimeMillis();			
					data = connection.receive(waitPeriod);
				} else {
					// Resumes what is left of the interrupted period; if nothing is left, the poll
					// counts as a timeout.
					isGetWaitPeriod = true;
					if (waitPeriod > 0) {					
						startWaitTime = System.currentTimeMillis();		
						data = connection.receive(waitPeriod);
					} else {
						data = null;	
					}						
				}			
												
				if (data != null) {

					if (!isSenderToReceiverPacket(data.getDataType())) {
						processMessageNonSenderToReceiver(data);
						// Subtracts time already spent: a 2500 ms period interrupted after 300 ms
						// leaves 2200 ms, so control messages do not extend the wait.
						waitPeriod = waitPeriod - (int) (System.currentTimeMillis() - startWaitTime);
						isGetWaitPeriod = false;
						continue;
					}					

					waitTime.setInitialWaitTime(rateAnalizer.receiveSegment());
																		
				} else {
										
					// After an empty poll, the initial wait is refreshed from the analyzer's
					// average period.
					waitTime.setInitialWaitTime(rateAnalizer.calculateAvePeriod());
										
					// On timeout the confirmation with the expected number is repeated, but only
					// once the sender has announced a highest number; when compare returns 1 it is
					// sent only while check-end status is set.
					if (highestSeqNumberInSendProcess != -1) {
						if (SequenceLoop.compare(highestSeqNumberInSendProcess, getExpectedSegmentNumber()) == 1) {							
							if (isCheckEndStatus) {
								if (ReceiveProcess.debugFlagReceiverRun)
									System.out.println("wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww send 1: " + waitTime.get() + " : " + getExpectedSegmentNumber() + " : " + highestSeqNumberInSendProcess);
								connection.send(new DataChunk(new byte[0], getExpectedSegmentNumber(), -1, (short) 1000)); 
							} else {
								if (ReceiveProcess.debugFlagReceiverRun)
									System.out.println("wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww wait: " + waitTime.get() + " : " + getExpectedSegmentNumber() + " : " + highestSeqNumberInSendProcess);
							}
						} else {																
							if (ReceiveProcess.debugFlagReceiverRun)
								System.out.println("wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww send 2: " + waitTime.get() + " : " + getExpectedSegmentNumber() + " : " + highestSeqNumberInSendProcess);
							connection.send(new DataChunk(new byte[0], getExpectedSegmentNumber(), -1, (short) 1000));
						}
					}

					// Advances the sequence so repeated silence uses later intervals.
					waitTime.next();
					
					continue;
				}
				
				
				switch (data.getDataType()) {

					case 1: // payload
					case 2: // payload retransmission
						
						// Payloads are dropped unacknowledged while the buffer holds 4000 or more
						// chunks.
						if (receiveBuffer.getCount() < 4000) {
							
							if (!isCheckEndStatus) {
								isCheckEndStatus = true;
							}
							
							isAddData = addData(data);
													
							highestSeqNumberInSendProcess = updateHighestSeqNumberInSendProcess(highestSeqNumberInSendProcess, data.getHighestSeqNumber());
							
							// Wakes a caller waiting in receive so it drains the new chunk.
							signaler.signal();
							
							connection.send(new DataChunk(new byte[0], getExpectedSegmentNumber(), -1, (short) 1000)); //need to send expected num, not received data num
							
							// Data resets the sequence to its first interval; an accepted
							// retransmission moves it to index 2 instead.
							waitTime.setIndex(0);
							
							if (data.getDataType() == 2 && isAddData) {
								
								if (debugFlagToReceiver)
									System.out.println("DATA_TYPE_PAYLOAD_RETRANSMISSION !!!!!: " + data.getSeqNumber() + ":" + waitTime.get());
								
								waitTime.setIndex(2);
							}
							
						}
						
						break;

					case 3: // check end
						
						// A check-end for a different highest number leaves the status set.
						if (highestSeqNumberInSendProcess == data.getHighestSeqNumber() ) {
							isCheckEndStatus = false;
							
							if (debugFlagToReceiver)
								System.out.println("DATA_TYPE_CHECK_END_DONE !!!!!: " + highestSeqNumberInSendProcess);
							
						}
						
						break;
					
					case 4: // no interaction
						
						// Selects the sequence's second interval.
						waitTime.setIndex(1);

						if (!isCheckEndStatus) {
							isCheckEndStatus = true;
						}
						
						highestSeqNumberInSendProcess = updateHighestSeqNumberInSendProcess(highestSeqNumberInSendProcess, data.getHighestSeqNumber());

						if (debugFlagToReceiver)
							System.out.println("DATA_TYPE_NO_INTERACTION !!!!!: " + highestSeqNumberInSendProcess);
						
						
						break;
										
				}
								
				
			} catch (Throwable e) {
				System.out.println("Transmission ReceiveProcess is closed (intrl error): " + e);
			}

		}
		
	}

}
