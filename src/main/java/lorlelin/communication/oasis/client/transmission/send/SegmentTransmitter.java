package lorlelin.communication.oasis.client.transmission.send;

import java.util.Vector;

import lorlelin.util.SequenceLoop;

/**
 * <code>SegmentTransmitter</code> manages payload segments in its own buffer,
 * hands out the segments to be sent or re-sent and processes the
 * confirmations received from the remote side.
 */

public class SegmentTransmitter {



	private Vector buf = null;

	private Vector retransmissionList = null;

	private int highestSeqNumber = -1;

	private TransmissionAnalyzer transmissionAnalyzer = null;

	/**
	 * Sum of size() over every unit in buf; raised on add and lowered when a fully acknowledged
	 * unit is removed.
	 */
	private int segmentNumbersInBuffer = 0;

	public static boolean debugFlagConfirmation = false;
	public static boolean debugFlagGetTransmissionData = false;
	public static boolean debugFlagRetransmission = false;
	public static boolean debugFlagDataEntry = false;

	/**
	 * Creates <code>SegmentTransmitter</code> object.
	 */
	public SegmentTransmitter() {
		buf = new Vector(256, 256);
		retransmissionList = new Vector(16, 16);
		transmissionAnalyzer = new TransmissionAnalyzer();
	}


	/**
	 * Terminates this <code>SegmentTransmitter</code>.
	 */
	public void terminate() {
		// Only buf is emptied here; the retransmission list, the segment counter and the highest
		// sequence number keep their values.
		buf.removeAllElements();
	}

	public synchronized int getSegmentNumbersInBuffer() {
		return segmentNumbersInBuffer;
	}


	public synchronized int getCount() {
		return (buf.size());
	}

	/**
	 * Returns highest sequence number among the payload in the buffer.
	 */
	public synchronized int getHighestSeqNumber() {
		return highestSeqNumber;
	}


	/**
	 * Adds a divided payload segments to this <code>SegmentTransmitter</code>.
	 * It also updates the internal highest sequence number, which will be used
	 * as piggyback when the payload segment is transmitted.
	 * 
	 * @param dataTransmission a divided payload segments as an object of 
	 *                          <code>DataTransmissionUnit</code>.
	 */
	public synchronized void addSegmentedData(
			DataTransmissionUnit dataTransmission) {

		buf.addElement(dataTransmission);
		segmentNumbersInBuffer =
			segmentNumbersInBuffer + dataTransmission.size();


		if(debugFlagDataEntry) {
			System.out.println("segmentNumbersInBuffer (+++): " + 
					segmentNumbersInBuffer);
		}

		// A unit's highest number is taken from its last segment, so within a unit the segments
		// are expected in ascending order.
		int highestSeq = findHighestSeqNumber(dataTransmission);

		// -1 means no sequence number is recorded yet. The first unit with segments sets it; later
		// units replace it only when SequenceLoop.compare of the stored and new value returns 1.
		if(highestSeqNumber == -1) {
			highestSeqNumber = highestSeq;
		} 
		else if(highestSeq != -1) {
			if(SequenceLoop.compare(highestSeqNumber, highestSeq) == 1) {
				highestSeqNumber = highestSeq;
			}
		}	
		//an empty segment array leaves the highest sequence number unchanged
	}


	private int findHighestSeqNumber(
			DataTransmissionUnit dataTransmissionUnit) {

		lorlelin.communication.oasis.util.DataChunk[] data = 
			dataTransmissionUnit.getSegments();

		if(data == null) {
			return -1;
		} else {
			if(data.length == 0) {
				return -1;
			} else {
				return data[data.length-1].getSeqNumber();
			}
		}
	}

	/**
	 * Returns the transmission status for the buffer as a form of integer. It 
	 * contains the total numbers of "unsent", "sent-unacknowledged", and "sent"
	 * segments.[0]: unsent [1]: sent-unacknowledged [2]: sent and acknowled.
	 */
	private int[] getTransmissionStatusCounterTotal(Vector buf) {
		// Index 0 counts unsent, 1 sent-unacknowledged and 2 acknowledged segments; e.g. units
		// reporting {2,1,0} and {3,0,4} total {5,1,4}.
		int[] transmissionStatusCounterTotal = {0, 0, 0};

		DataTransmissionUnit dataTransmissionUnit = null;

		int[] transmissionStatusCounter = null;

		for(int i = 0; i < buf.size(); i++) {
			dataTransmissionUnit = (DataTransmissionUnit) buf.elementAt(i);

			transmissionStatusCounter =  
				dataTransmissionUnit.getTransmissionStatusCounter();

			if(debugFlagGetTransmissionData) {
				System.out.println( "  ==> tranmissionStatus: " + 
						transmissionStatusCounter[0] + " : " + 
						transmissionStatusCounter[1] + " : " + 
						transmissionStatusCounter[2]);
			}

			transmissionStatusCounterTotal[0] = 
				transmissionStatusCounterTotal[0] + transmissionStatusCounter[0];

			transmissionStatusCounterTotal[1] = 
				transmissionStatusCounterTotal[1] + transmissionStatusCounter[1];

			transmissionStatusCounterTotal[2] = 
				transmissionStatusCounterTotal[2] + transmissionStatusCounter[2];	
		}

		return transmissionStatusCounterTotal;
	}

	/**
	 * Returns the number of segments that should be transmitted at one time
	 * regarding the number of "unsent" ones and the remaining capacity which is
	 * calculated by the amount of "max-unacknowledged-sending-segment-numbers"
	 * and  the number of "sent-and-unacknowledged" ones.
	 * Returns 0 if there is no space to send segments or if there is no
	 * unsent segments available.
	 * @param unsentNumber     As known as 'transmissionStatus[0]', the number
	 *                         of unsent segments.
	 * @param sentUnacknowledged As known as 'transmissionStatus[1]', the number
	 *                         of sent but unacknowledged segments.
	 * @param maxSentUnacknowledged
	 *                         The current maximum number of segments 
	 *                         allowed to be sent and unacknowledged.
	 */
	private int getNumberOfSegmentsToBeSent(
			int unsentNumber, 
			int sentUnacknowledged, 
			int maxSentUnacknowledged) {

		// Example: with a maximum of 8 and 5 unacknowledged, 3 may go out. Then 10 unsent gives 3,
		// 2 unsent gives 2, and 8 or more unacknowledged gives 0.
		int allowToBeSent = maxSentUnacknowledged - sentUnacknowledged;

		if(allowToBeSent <= 0) {
			return 0;
		}
		int result = 0;

		if(unsentNumber < allowToBeSent) {
			result = unsentNumber;
		} else {
			result = allowToBeSent;
		}

		return result;
	}

	/**
	 * Returns the segments which should be sent. Changes the transmission
	 * status to "1", i.e. "sent-unacknowledged".
	 */
	private lorlelin.communication.oasis.util.DataChunk[] fetchDataToBeSent(
			Vector buf, 
			int numberOfSegmentsToBeSent) {

		int dataIndex = 0;
		// The array has exactly the requested length; any slot not filled because fewer unsent
		// segments were found stays null.
		SendSegment[] dataTobeSent = 
			new SendSegment[numberOfSegmentsToBeSent];

		DataTransmissionUnit dataTransmissionUnit = null;

		SendSegment data = null;

		String resultStringForTestDisplay = ""; 

		for(int i = 0; i < buf.size(); i++) {
			dataTransmissionUnit = 
				(DataTransmissionUnit) buf.elementAt(i);

			// Each unit's unsent cursor is restarted before it is read. Segments handed out are
			// set to status 1, so a later call does not return them again.
			dataTransmissionUnit.resetGetUnsentIndex();

			while(dataIndex < numberOfSegmentsToBeSent) {
				data = dataTransmissionUnit.getNextUnsentData();

				if(data != null) {
					data.setTransmissionStatus((byte)1);
					// Each outgoing segment carries the highest sequence number as it stands when
					// the segment is handed out, not when its unit was added.
					data.setHighestSeqNumber(highestSeqNumber);

					dataTobeSent[dataIndex] = data;
					dataIndex++;

					if(debugFlagGetTransmissionData) {
						resultStringForTestDisplay = 
							resultStringForTestDisplay +
							data.getSeqNumber() +
							", ";
					}
				} else {
					break;
				}
			}

			if(dataIndex >= numberOfSegmentsToBeSent) {
				break;
			}
		}

		if(debugFlagGetTransmissionData) {
			System.out.println("getDataTobeSent 60 L(" + 
					dataTobeSent.length +
					"): " + resultStringForTestDisplay); 
		}

		return dataTobeSent;
	}

	/**
	 * Returns the segments which should be sent. Changes the transmission
	 * status to "1", i.e. "sent-unacknowledged".
	 */
	public synchronized lorlelin.communication.oasis.util.DataChunk[] getDataTobeSent() {

		// Null rather than an empty array means nothing to send: the buffer is empty, the window
		// is full, or no segment is unsent.
		if(buf.size() == 0) {
			return null;
		}

		int[] transmissionStatusCounterTotal = 
			getTransmissionStatusCounterTotal(buf);

		int maxUnacknowledgeSendingSegmentNumbers = 
			transmissionAnalyzer.getMaxUnacknowledgedSendingSegmentNumbers(
					transmissionStatusCounterTotal[0],
					transmissionStatusCounterTotal[1]);


		int numberOfSegmentsToBeSent = 
			getNumberOfSegmentsToBeSent(
					transmissionStatusCounterTotal[0],
					transmissionStatusCounterTotal[1],
					maxUnacknowledgeSendingSegmentNumbers);

		if(debugFlagGetTransmissionData) {
			System.out.println(
					"getDataTobeSent 10 stat: " + 
					transmissionStatusCounterTotal[0] + 
					" : " + 
					transmissionStatusCounterTotal[1] + 
					" : " + 
					transmissionStatusCounterTotal[2] + 
					" max:" +  
					maxUnacknowledgeSendingSegmentNumbers + 
					" allow:" + 
					(maxUnacknowledgeSendingSegmentNumbers - transmissionStatusCounterTotal[1]) +  
					" rlt:" + 
					numberOfSegmentsToBeSent);
		}

		if(numberOfSegmentsToBeSent <= 0) {
			return null;
		}

		return (fetchDataToBeSent(buf, numberOfSegmentsToBeSent));
	}


	/**
	 * Returns the segments which should be re-sent, marks them as 
	 * retransmission payload and empties the retransmission list.
	 */
	public synchronized lorlelin.communication.oasis.util.DataChunk[] getDataTobeRetransmitted() {

		if(retransmissionList.size() == 0) {
			return null;
		}

		// The listed segments still sit in their units in buf, so a later confirmation can
		// acknowledge them and remove their unit as usual.
		SendSegment[] result = new SendSegment[retransmissionList.size()];

		for(int i = 0; i < result.length; i++) {
			result[i]= 
				(SendSegment) retransmissionList.elementAt(i); 

			result[i].setRetransmssionPayloadDataType();
			result[i].setHighestSeqNumber(highestSeqNumber);

			if(debugFlagRetransmission) {
				System.out.println(
						"getDataTobeRetransmitted length:" + 
						result.length + " seg:" + 
						result[i].getSeqNumber());
			}
		}

		// Clearing here hands each queued segment out once per queuing; another three repeated
		// requests are needed to queue it again.
		retransmissionList.removeAllElements();

		return result;
	}

	/**
	 * Adds a segment to the retransmission list unless a segment with the 
	 * same sequence number is already in it.
	 */
	private void addToRetransmisionList(
			Vector retransmissionList,
			SendSegment dataToAdd ) {

		//to check the dataToAdd is already in
		SendSegment data = null;

		for(int i = 0; i < retransmissionList.size(); i++) {
			data = (SendSegment) retransmissionList.elementAt(i);

			// Duplicates are matched by sequence number, so a segment already waiting is not
			// re-sent twice in one batch.
			if(data.getSeqNumber()==dataToAdd.getSeqNumber()) {
				return;
			}
		}

		retransmissionList.addElement(dataToAdd);	
	}


	/**
	 * Sets transmission status to acknowledged and remove the acknowledged 
	 * segments from internal buffer. Before removeing the segments, it takes
	 * the data for transmission speed calculation.
	 * 
	 * @param expectedSegmentNumber a segment number that is expected to receive
	 *                              from the remote side.
	 */
	public synchronized void receiveConfirmation(int expectedSegmentNumber) {

		if(debugFlagConfirmation) {
			System.out.println("receiveConfirmation @@@ receiveConfirmation 10: " + 
					expectedSegmentNumber + "  -----  ");
		}

		DataTransmissionUnit dataTransmissionUnit = null;

		SendSegment[] data = null;

		boolean isExit = true;

		for(int i = 0; i < buf.size(); i++) {

			// isExit starts true for each unit and turns false only if that unit holds at least
			// one acknowledged segment. A unit with none ends the scan, so units after it are not
			// examined for this confirmation.
			isExit = true;
			dataTransmissionUnit = 
				(DataTransmissionUnit) buf.elementAt(i);

			data = (SendSegment[]) dataTransmissionUnit.getSegments();

			for(int j = 0; j < data.length; j++) {

				// A segment counts as acknowledged when SequenceLoop.compare of its number and the
				// expected number returns 1. The status check means a repeated confirmation does
				// not feed the same transmission time to the analyzer twice.
				if(SequenceLoop.compare(data[j].getSeqNumber(), expectedSegmentNumber) == 1) { 
					if(data[j].getTransmissionStatus() != 2) { //if the data is NOT acknowledged yet 
						data[j].resetNumberOfRepeatedRetransmissionRequests();
						data[j].setTransmissionStatus((byte)2);
						data[j].resetTimeAcknowledged();
						transmissionAnalyzer.addData(data[j].getTransmissionTime());

						if(debugFlagConfirmation) {
							System.out.println("receiveConfirmation @@@ receiveConfirmation 12: " + 
									data[j].getSeqNumber() + 
									",  time: * "+ data[j].getTransmissionTime() +" *");
						}
					}
					isExit = false;	
				} else if(data[j].getSeqNumber() == expectedSegmentNumber) {
					// Only a segment already sent (status 1) whose number equals the expected one
					// counts a repeated request. On the third request it is queued for re-sending
					// and the count restarts, so every further three requests queue it again.
					if(data[j].getTransmissionStatus() == 1) {

						data[j].increaseNumberOfRepeatedRetransmissionRequests();


						if(debugFlagConfirmation) {
							System.out.println("receiveConfirmation @@@ receiveConfirmation 15 (retransREQ): " + 
									expectedSegmentNumber + " #: " + data[j].getNumberOfRepeatedRetransmissionRequests());
						}						

						if(data[j].getNumberOfRepeatedRetransmissionRequests() >= 3) {
							data[j].increaseNumberOfRetransmission();

							if(debugFlagConfirmation) {
								System.out.println(" #$#$#$#$#$#$# Retransmission: " + 
										data[j].getSeqNumber() + " : " + 
										data[j].getNumberOfRepeatedRetransmissionRequests() + 
										" n: " + data[j].getNumberOfRetransmission());
							}

							data[j].resetNumberOfRepeatedRetransmissionRequests();
							addToRetransmisionList(retransmissionList, data[j]);
							transmissionAnalyzer.retransmissionMode();
						}
					}
				}


			}//nested for loop of [j]: all S.Nums in a single Payload.

			if(debugFlagConfirmation) {
				System.out.println("receiveConfirmation @@@ receiveConfirmation 20: " + isExit);
			}

			if(isExit == true) {
				//no more "acknowledged" data is found
				//just return this function. 
				//if "unacknowledged" data is bufferred, that is OK.
				return;	
			}

			//--> get out of the loop of checking "acknowledged" segments; 
			//    now check if all segments in the message have been acknowledged.

			//if all the segments got acknowledged...
			if(dataTransmissionUnit.isAllSegmentAcknowleged() == true) {

				// Only units whose every segment is acknowledged are removed. The counter drops by
				// the unit's size, so it stays equal to the sum over the units still buffered.
				buf.removeElementAt(i);
				//if remove an element, you have to back the index just
				//1 element in the increment program.   
				i--;	
				segmentNumbersInBuffer = 
					segmentNumbersInBuffer - dataTransmissionUnit.size();

				if(debugFlagDataEntry) {
					System.out.println("segmentNumbersInBuffer (---): " + 
							segmentNumbersInBuffer);
				}
			}
		}//outter [i] load for Payloads  

	}


}
