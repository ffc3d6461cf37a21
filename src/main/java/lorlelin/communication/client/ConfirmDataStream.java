/*
 * Tracks delivery of one data packet's payload to each recipient that must confirm it, sending the
 * payload in fixed-size segments until every recipient is complete, cancelled or marked for
 * cancel. init parses the packet into a list of unique recipient IDs, made of direct IDs plus the
 * members of negative group IDs, and creates one ConfirmTracking per recipient. getDataForSending
 * polls the trackings round-robin, groups recipients that want the same segment into one packet,
 * and adds mark-for-cancel and check-transmission packets. Incoming confirmations and check
 * statuses update the trackings and trigger isDone, and terminate releases all state, after which
 * the stream reports done.
 */
package lorlelin.communication.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lorlelin.util.b.IntVector;

/**
 * All methods that change state are synchronized on the instance; the plain getters, isCancelled
 * and getRawIsDone read fields without locking.
 */
public class ConfirmDataStream {

	
	/**
	 * Assigned by the caller in init and written as the stream ID field into every packet this
	 * class builds.
	 */
	private int confirmDataStreamID = -1; //garantisane jedinstvenosti
	private int dataPacketSourceID;//SourceID od Data paketa koji je ovo razlog
	private int[] intendedGroupIDs=null;//grupe kojim je DataPacket poslat
	
	/**
	 * Payload bytes taken from the original packet; every segment is a slice of this array, and
	 * terminate sets it to null.
	 */
	private byte[] packetPayload = null;
	
	private IntVector confirmDestinationIDList=null; //vrste ID-eva kojim ce se potvrdjivati
	private List confirmTrackings = null; //za svaki destinationID po jedan ConfirmTracking objekat
	/**
	 * Round-robin cursor for getNextConfirmTracking; starting at -1 makes the first call pick
	 * index 0, and it persists across getDataForSending calls.
	 */
	private int currentConfirmTrackingsIndex=-1;
	
	private p client = null;
	
	private boolean isDone=false; //postavlja na true u isDone() ili terminate(), dakle iskljucivo iz klase
	private boolean isCancelled=false; //postavlja na true kada se pozove spolja cancelStream ili forceCancelStream
	/**
	 * Ceiling of the payload length over SEGMENT_SIZE, computed once in parseDataPacket and handed
	 * to every ConfirmTracking.
	 */
	private int totalSegmentNumber=0;
	/**
	 * Segment length in bytes; every segment except possibly the last is exactly this long.
	 */
	protected static final int SEGMENT_SIZE=8192;
	protected static final int MAX_NUMBER_OF_REPEAT_CONFIRMATION_FOR_RESENDING=1;
	
	//Relates to ConfirmTracking.getNextSendingSegmentNumber()
	protected static final int STATUS_COMPLETE=-1;
	/**
	 * These negative codes share the return value of getNextSendingSegmentNumber with real segment
	 * numbers, which start at 0, so getDataForSending treats any other value as a segment to send.
	 */
	protected static final int STATUS_TEMPORARY_SENDING_RESTRICTION=-2;
	protected static final int STATUS_CHECK_TRANSMISSION=-3;
	protected static final int STATUS_IS_MARK_FOR_CANCEL=-4;
	protected static final int STATUS_CANCELLED=-5;

	/**
	 * Recipients whose tracking asked for a transmission check during a send pass; makePacket
	 * sends them one shared packet and clears the list.
	 */
	private List checkDestinationIDList=null;
	/**
	 * Recipients whose tracking reported STATUS_IS_MARK_FOR_CANCEL during a send pass; makePacket
	 * turns them into one mark-for-cancel packet and empties the list.
	 */
	private Vector markForCancelDestinationIDList = null;

	/**
	 * Set in init and afterwards only by registerConfirmation and receiveTransmissionCheckStatus,
	 * so sending segments alone does not count as activity.
	 */
	private long lastActivityTimeStamp; //bitno zbog odredjivanja da li je stream mrtav.
	private long lastIsDoneTimeStamp; //do not check too often as a part of the live chech activity
	private long creationTimeStamp;
	/**
	 * 15 seconds: an unforced isDone call returns false without rescanning until this long after
	 * the previous scan.
	 */
	private static final int MIN_PERIOD_FOR_IS_DONE_ANALISYS=15*1000;
	/**
	 * Once this age is passed, the next isDone call terminates the stream regardless of delivery
	 * state.
	 */
	public static final long MAXIMUM_AGE=60*60*1000; //60 min
	
	/**
	 * Cached copy of the payload length, so getPayloadLength still answers after terminate drops
	 * packetPayload.
	 */
	private long payloadLength = -1;
	
	/**
	 * Must run before any other method, since they all rely on the lists, trackings and timestamps
	 * set here. Throws if the packet is null or has no data, sizes or destinations, or if it
	 * resolves to no recipients or an empty payload.
	 */
	public void init(DataPacket dataPacket, p client, int confirmDataStreamID) throws Exception{
		creationTimeStamp = System.currentTimeMillis();
		this.confirmDataStreamID = confirmDataStreamID;
		this.client=client;
		if(dataPacket==null || dataPacket.data.size() <= 0 || dataPacket.dataSizes.size() <= 0 || dataPacket.destinationIDList.size() <= 0)
		{
			throw new Exception("Error in init of ConfirmDataStream: dataPacket is invalid");
		}
		// Created before parsing because parseDataPacket fills both lists.
		confirmDestinationIDList = new IntVector(8);
		confirmTrackings = new ArrayList(8);
		
		parseDataPacket(dataPacket,client.isPeerToPeerMode());
		payloadLength = packetPayload.length;
		if(confirmTrackings.size() <= 0)
		{
			throw new Exception("Error in init of ConfirmDataStream: dataPacket is invalid");
		}
		// Both lists start empty and are filled only while getDataForSending runs.
		checkDestinationIDList = new Vector(confirmTrackings.size());
		markForCancelDestinationIDList=new Vector(confirmTrackings.size());

		lastActivityTimeStamp = System.currentTimeMillis();
		lastIsDoneTimeStamp = System.currentTimeMillis();
	}
	
	//ovo je zbog opste namene, jer ja sam - interno koristim Vector listu ID-eva
	public synchronized int[] getConfirmDestinationIDList(){
		if(confirmDestinationIDList == null)
		{
			return null;
		}
		return getIntArray(confirmDestinationIDList);
	}
	
	//Interno korisno da se brzo dobava
	public synchronized List getConfirmDestinationIDs()
	{
		return confirmDestinationIDList;
	}
	
	public long getPayloadLength()
	{
		return payloadLength;
	}

	/**
	 * Builds a snapshot of each tracking's destination ID and its complete, cancelled and
	 * mark-for-cancel flags, in tracking order, with the releasable status always passed as null.
	 * Returns null when there are no trackings or when anything throws, for example after
	 * terminate has set confirmTrackings to null.
	 */
	public synchronized ConfirmDataStreamStatus createReport() {
		try{
			int numberOftrackedDestinationIDs=confirmTrackings.size();
			if(numberOftrackedDestinationIDs <= 0)
			{
				return null; //informs controling logic to stop the stream
			}

			// The stream-level cancel flag and the full payload length go to the constructor; the
			// per-recipient arrays follow in setStatus.
			ConfirmDataStreamStatus confirmDataReport = new ConfirmDataStreamStatus(confirmDataStreamID,this.packetPayload.length,isCancelled);

			int[] destinationIDs=new int[numberOftrackedDestinationIDs];
			byte[] releasableStatus=null;
			boolean[] isComplete=new boolean[numberOftrackedDestinationIDs];
			boolean[] isCancelled=new boolean[numberOftrackedDestinationIDs];
			boolean[] isMarkForCancelled = new boolean[numberOftrackedDestinationIDs];
			ConfirmTracking confirmTracking=null;

			for(int i=0;i<numberOftrackedDestinationIDs;i++)
			{
				confirmTracking = (ConfirmTracking)confirmTrackings.get(i);
				destinationIDs[i] = confirmTracking.getDestinationID();
				isComplete[i] = confirmTracking.isComplete();
				isCancelled[i] = confirmTracking.isCancelled();
				isMarkForCancelled[i] = confirmTracking.isMarkForCancel(); 
			}
			confirmDataReport.setStatus(destinationIDs,releasableStatus,isComplete,isCancelled,isMarkForCancelled);

			return confirmDataReport;
		} 
		catch(Exception ex){
			System.out.println("ConfirmDataStream.ConfirmDataReportSend create ConfirmDataReport interrupted. Maybe be due to timeout: " + ex);
			return null;
		}
	}

	public long getTimeElapsedSinceLastActivity() {
		return System.currentTimeMillis()-lastActivityTimeStamp;
	}

	/**
	 * Passes a recipient's list of missing segments to its tracking, then forces an isDone scan so
	 * the stream can finish at once. An unknown userID changes no tracking but still refreshes the
	 * activity time and runs the scan.
	 */
	public synchronized void receiveTransmissionCheckStatus(int userID, int currentSessionID,int[] missingSegmentNumbers){
		lastActivityTimeStamp = System.currentTimeMillis();
		
		ConfirmTracking confirmTracking=null;
		
		int size=confirmTrackings.size();
		for(int i=0;i<size;i++){
			confirmTracking = (ConfirmTracking)confirmTrackings.get(i);
			if(confirmTracking.getDestinationID() == userID)
			{
				confirmTracking.registerTransmissionCheckStatus(currentSessionID,missingSegmentNumbers);
				// Destination IDs are deduplicated in init, so the first match is the only one.
				break;
			}

		}
		isDone(true); //Ako sve finito tada cu da dobijem relevanntan status
	}
	
	/**
	 * Same lookup as receiveTransmissionCheckStatus, but records a full confirmation for the
	 * session, followed by a forced isDone scan.
	 */
	public synchronized void registerConfirmation(int userID, int currentSessionID){
		lastActivityTimeStamp = System.currentTimeMillis();
		ConfirmTracking confirmTracking=null;
		int size=confirmTrackings.size();
		for(int i=0;i<size;i++){
			confirmTracking = (ConfirmTracking)confirmTrackings.get(i);
			if(confirmTracking.getDestinationID() == userID)
			{
				confirmTracking.registerConfirmation(currentSessionID);
				break;
			}
		}
		isDone(true); //Ako sve finito tada cu da dobijem relevanntan status	
	}

	//Ne postavlja isDone na true
	public synchronized void cancelStream(){
		ConfirmTracking confirmTracking = null;
		
		int size=confirmTrackings.size(); //ava vec vise ne moze se menjati
		for(int i=0;i<size;i++){
			confirmTracking=(ConfirmTracking)confirmTrackings.get(i);
			confirmTracking.cancelOperation();
		}
		
		isCancelled=true;
	}

	/**
	 * Cancels only the matching recipient's tracking; the stream-level isCancelled flag stays
	 * false, so getDataForSending keeps serving the other trackings.
	 */
	public synchronized void cancelStream(int userID){
		ConfirmTracking confirmTracking = null;
		
		int size=confirmTrackings.size(); //ava vec vise ne moze se menjati
		for(int i=0;i<size;i++){
			confirmTracking=(ConfirmTracking)confirmTrackings.get(i);
			if(confirmTracking.getDestinationID() == userID)
			{
				confirmTracking.cancelOperation();
				break;
			}
		}
	}

	
	/**
	 * Sets isCancelled first, then force-cancels only the trackings that are not complete, leaving
	 * completed ones as they are; it tolerates confirmTrackings being null, as it is after
	 * terminate.
	 */
	public synchronized void forceCancelStream(){
		isCancelled = true; //bez obzira na kompletnost.
		
		ConfirmTracking confirmTracking=null;
		int size=confirmTrackings == null ? 0 : confirmTrackings.size(); //ava vec vise ne moze se menjati
		for(int i=0;confirmTrackings!=null && i<size;i++){
			confirmTracking=(ConfirmTracking)confirmTrackings.get(i);
			if(!confirmTracking.isComplete()){
				confirmTracking.forceCancel();
			}
		}
	}
	
	public boolean isCancelled(){
		return isCancelled;
	}
	
	/**
	 * Age is measured from init, not from the last activity.
	 */
	private boolean isTooOld(){
		return System.currentTimeMillis()-creationTimeStamp > MAXIMUM_AGE;
	}
	
	/**
	 * Returns the flag with no age check, no throttle, no rescan and no lock.
	 */
	public boolean getRawIsDone()
	{
		return isDone;
	}
	
	/**
	 * With forceAnalysisNow false, a rescan happens at most once per
	 * MIN_PERIOD_FOR_IS_DONE_ANALISYS. The stream counts as done once every tracking is complete,
	 * cancelled or marked for cancel, and the done state, once reached, is kept.
	 */
	public synchronized boolean isDone(boolean forceAnalysisNow){
		// terminate sets isDone, so an expired stream returns true from the check below.
		if(isTooOld()){
			terminate();
		}
		
		if(isDone){
			return true; //jer bez razmatranja - vise nema potrebe
		}
		if(!forceAnalysisNow && System.currentTimeMillis() - lastIsDoneTimeStamp < MIN_PERIOD_FOR_IS_DONE_ANALISYS){
			return false;
		}
		lastIsDoneTimeStamp = System.currentTimeMillis();
		ConfirmTracking confirmTracking = null;
		int n=confirmTrackings == null ? 0 :confirmTrackings.size();
		for(int i=0;i<n;i++){
			confirmTracking = (ConfirmTracking)confirmTrackings.get(i);
			// A single tracking still in progress keeps the whole stream open.
			if(!confirmTracking.isComplete() && !confirmTracking.isCancelled() && !confirmTracking.isMarkForCancel()){
				//da bi se sacekao i markForCancel status
				return false;
			}
		}
//staize do ovde samo ako su svih u trackingu ili Completed, ili isCancelled ili su oznaceni da zele otkazivanje od datog stream-a
		Vector markForCancelList = null;
		for(int i=0;i<n;i++)
		{
			confirmTracking = (ConfirmTracking)confirmTrackings.get(i);
			//get ones which doesn't want to receive more confirm packets
			if(!confirmTracking.isCancelled() && confirmTracking.isMarkForCancel())
			{
				if(markForCancelList == null)
				{
					markForCancelList = new Vector(1,3);
				}
				markForCancelList.addElement(new Integer(confirmTracking.getDestinationID()));
			}
		}
		if(markForCancelList != null)
		{
			// A send failure is only printed; the stream is still marked done below.
			try{
				DataPacket dataPacket = makeMarkForCancelDataPacket(markForCancelList,confirmDataStreamID,client);
				if(dataPacket != null)
				{
					client.sendDataPacket(dataPacket);
					markForCancelList.removeAllElements();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}

		isDone = true;
		
		return true;
	}
	
	/**
	 * Unboxes each element as an Integer; returns null rather than an empty array for an empty
	 * vector.
	 */
	private int[] getIntArray(Vector v){
	
		if(v.size() <= 0){
			return null;
		}
		int[] result=new int[v.size()];
		int size=v.size();
		for(int i=0;i<size;i++){
			result[i]=((Integer)v.elementAt(i)).intValue();
		}
		return result;
	}
	
	//Get DataPackets to send to users.
	public synchronized Vector getDataForSending(int maxDataPacketSize){
	
		if(isDone){
			return null;
		}
		if(isCancelled){
			return null;
		}
		
		// Each poll asks the next tracking for its next segment or a status code. Recipients that
		// want the same segment share one SegmentInfo, and segments are added only while the
		// estimated size fits maxDataPacketSize.
		ConfirmTracking confirmTracking=null;
		int segmentNumber=0;
		// Filled by getDataSegmentIndex: [0] is the byte offset into the payload and [1] the
		// segment length.
		int[] dataSegmentIndex=new int[2]; //0 index, 1 segment size
		Vector segmentCounters = new Vector(4,4);
		int segmentCounterTotalSize=0; //for all segmentCounters (for all destinationis)
		
		// Starting at -1 means the first iteration never counts as idle, since the total is at
		// least 0.
		int initialSegmentCounterTotalSize=-1;
		int numberOfNeededIterationsProducingNoGain=0;
		do{
			confirmTracking=getNextConfirmTracking();
			segmentNumber=confirmTracking.getNextSendingSegmentNumber();
			switch(segmentNumber){
				case STATUS_CANCELLED: 
				{
					break;
				}
				case STATUS_TEMPORARY_SENDING_RESTRICTION:{
					break;
				}						
				case STATUS_COMPLETE: {
					//nema razloga na ovo - vec znaju
					break;
				}
				case STATUS_IS_MARK_FOR_CANCEL:
				{
					markForCancelDestinationIDList.addElement(new Integer(confirmTracking.getDestinationID()));
					break;
				}
				case STATUS_CHECK_TRANSMISSION:{
					//Send check transmission status confirm message (relatively small packet)
					checkDestinationIDList.add(new Integer(confirmTracking.getDestinationID()));
					break;
				}
				default:{		
					//sada radu vrednost od segmentNumber zapravo referencira 
					//na odredjeni segment odredjena velicine od vrednosti od 'offset'
			
					if(isSegmentPresentInExistingCounters(segmentCounters,segmentNumber))
					{
						// Joining an existing segment costs only 4 more bytes, for the extra
						// destination ID; when it does not fit, the tracking does not register the
						// segment, so the segment is offered again on a later call.
						if(segmentCounterTotalSize+4<=maxDataPacketSize) //eventualna optimizacija
						{
							addSegmentToExistingCounters(segmentCounters,segmentNumber,confirmTracking.getDestinationID());
							confirmTracking.registerSendingSegmentNumber(segmentNumber);
						}
					}
					else
					{
						getDataSegmentIndex(dataSegmentIndex,segmentNumber); 
						// A new segment costs its length plus 4 bytes for its first destination
						// ID. For example, with nothing collected yet, an 8192-byte segment fits
						// only if maxDataPacketSize is at least 8196.
						if(segmentCounterTotalSize+dataSegmentIndex[1]+4<=maxDataPacketSize) //eventualna optimizacija
						{
							SegmentInfo segmentCounter=new SegmentInfo(confirmTracking.getTotalSegmentCount(),
																			segmentNumber,
																			dataSegmentIndex[0], //0 index
																			dataSegmentIndex[1]); //segment size, cause last segment is outliner
							segmentCounter.addDestinationID(confirmTracking.getDestinationID());
							segmentCounters.addElement(segmentCounter);
							confirmTracking.registerSendingSegmentNumber(segmentNumber);
						}
					}
					// Recomputed over all counters so the stop check below sees the current total.
					segmentCounterTotalSize=getTotalDataSize(segmentCounters);
					break;
				}
			}
			
			//ne sme doci u zacaranom krugu
			if(initialSegmentCounterTotalSize == segmentCounterTotalSize)
			{
				numberOfNeededIterationsProducingNoGain++;
			}
			else
			{
				numberOfNeededIterationsProducingNoGain = 0;
			}
			// The loop ends after 2*n+1 consecutive polls that leave the total unchanged, where n
			// is the tracking count; with 3 trackings, 7 idle polls in a row stop it. Status codes
			// and segments over budget count as idle polls.
			initialSegmentCounterTotalSize = segmentCounterTotalSize;
		}
		while(numberOfNeededIterationsProducingNoGain <= 2*confirmTrackings.size());
		
		
		// makePacket removes every counter it processes, so clearSegmentCounters finds the vector
		// already empty.
		Vector dataPackets = makePacket(segmentCounters);
		clearSegmentCounters(segmentCounters);
		
		return dataPackets;
	} 
	
	/**
	 * Terminates each SegmentInfo and empties the vector, and still empties it if a terminate call
	 * throws.
	 */
	private void clearSegmentCounters(Vector segmentCounters){
		try{
			SegmentInfo segmentCounter=null;
			int size=segmentCounters.size();
			for(int i=0;i<size;i++){
				segmentCounter=(SegmentInfo)segmentCounters.elementAt(i);
				segmentCounter.terminate();
				segmentCounter=null;
			}
			segmentCounters.removeAllElements();
			segmentCounters=null;
		}
		catch(Exception ex){
			segmentCounters.removeAllElements();
			segmentCounters=null;
		}
	} 
	
	/**
	 * Linear scan for the lowest segment number, which is removed and returned, so repeated calls
	 * yield segments in ascending order. The vector must not be empty, because element 0 is read
	 * first.
	 */
	private SegmentInfo getAndRemoveMinSegmentCounter(Vector segmentCounters){
		SegmentInfo segmentCounter=null;
		SegmentInfo segmentCounterMin=null;
		int minIdx=0;
		
		//najtrivijalnije poredjenje - rastuce poredjanje segmentCounters
		segmentCounterMin=(SegmentInfo)segmentCounters.elementAt(minIdx);
		int size=segmentCounters.size();
		for(int i=1;i<size;i++){
			segmentCounter=(SegmentInfo)segmentCounters.elementAt(i);
			if(segmentCounterMin.getSegmentNumber() > segmentCounter.getSegmentNumber()){
				minIdx=i;
				segmentCounterMin = segmentCounter;
			}
		}
		
		segmentCounters.removeElementAt(minIdx);
		return segmentCounterMin;
	}

	/**
	 * Builds one packet per segment in ascending segment order, addressed to every destination
	 * collected for that segment and carrying the stream ID, total segment count, segment number
	 * and payload slice. It then adds at most one mark-for-cancel packet and one
	 * check-transmission packet, clearing their lists, and returns null instead of an empty
	 * vector.
	 */
	private Vector makePacket(Vector segmentCounters)
	{
		SegmentInfo segmentCounter=null;
		Vector dataPackets=null;
		int[] destinationIDs=null;
		DataPacket dataPacket = null;
		if(segmentCounters.size() > 0)
		{
			dataPackets = new Vector(segmentCounters.size());
			SegmentInfo minSegmentCounter = null;
			while(segmentCounters.size() > 0){
				minSegmentCounter=getAndRemoveMinSegmentCounter(segmentCounters);
				destinationIDs=minSegmentCounter.getDestinationIDS();
				if(destinationIDs!=null){
					try{
						// The first destination goes to the constructor and the rest are added one
						// by one.
						dataPacket= new DataPacket(destinationIDs[0],client.userID,4,0);
						for(int j=1;j<destinationIDs.length;j++){
							dataPacket.addDestinationID(destinationIDs[j]);
						}
						CommunicationClient.addInt(dataPacket,CommunicationClient.CONFIRM_TRANSMISSION_COMPONENT_ID,CommunicationClient.CONFIRM_TRANSMISSION_COMMAND_ID_DATA_STREAM_ID,confirmDataStreamID);
						CommunicationClient.addInt(dataPacket,CommunicationClient.CONFIRM_TRANSMISSION_COMPONENT_ID,CommunicationClient.CONFIRM_TRANSMISSION_COMMAND_ID_TOTAL_SEGMENT_NUMBER,minSegmentCounter.getTotalSegmentNumber());
						CommunicationClient.addInt(dataPacket,CommunicationClient.CONFIRM_TRANSMISSION_COMPONENT_ID,CommunicationClient.CONFIRM_TRANSMISSION_COMMAND_ID_SEGMENT_NUMBER,minSegmentCounter.getSegmentNumber());
						//Mora se sa offsetom i velicinom segmenta
						CommunicationClient.addByteArray(dataPacket,CommunicationClient.CONFIRM_TRANSMISSION_COMPONENT_ID,CommunicationClient.CONFIRM_TRANSMISSION_COMMAND_ID_DATA_SEGMENT,packetPayload,minSegmentCounter.getSegmentIndex(),minSegmentCounter.getSegmentSize());

						dataPackets.addElement(dataPacket);
					}
					catch(Exception ex){
						System.out.println("Error in making confirm packet: " + ex);
						ex.printStackTrace();
					}
				}
				// Each SegmentInfo is terminated whether or not its packet could be built.
				minSegmentCounter.terminate();
				minSegmentCounter=null;
			}
		}
		if(markForCancelDestinationIDList.size()>0)
		{
			try
			{
				if(dataPackets == null)
				{
					dataPackets = new Vector(markForCancelDestinationIDList.size());
				}
				dataPacket = makeMarkForCancelDataPacket(markForCancelDestinationIDList,confirmDataStreamID,client);
				// The list is cleared even when no packet could be built.
				markForCancelDestinationIDList.removeAllElements();
				if(dataPacket != null)
				{
					dataPackets.addElement(dataPacket);
				}
			}
			catch(Exception ex)
			{
			}
		}
		if(checkDestinationIDList.size()>0)
		{
			try
			{
				if(dataPackets == null)
				{
					dataPackets = new Vector(checkDestinationIDList.size());
				}
				// Built like makeMarkForCancelDataPacket but with the check-transmission command;
				// if building throws, the list is not cleared and its IDs stay for the next pass.
				dataPacket = new DataPacket(((Integer)checkDestinationIDList.get(0)).intValue(),client.userID,1,0);
				int size = checkDestinationIDList.size();
				for(int j=1;j<size;j++)
				{
					dataPacket.addDestinationID((Integer)checkDestinationIDList.get(j));
				}
				CommunicationClient.addInt(dataPacket,CommunicationClient.CONFIRM_TRANSMISSION_COMPONENT_ID,CommunicationClient.CONFIRM_TRANSMISSION_COMMAND_ID_CHECK_TRANSMISSION,confirmDataStreamID);
				checkDestinationIDList.clear();
				if(dataPacket != null)
				{
					dataPackets.addElement(dataPacket);
				}
			}
			catch(Exception ex)
			{
			}
		}
		
		if(dataPackets == null)
		{
			return null;
		}
		if(dataPackets.size() <= 0)
		{
			dataPackets = null;
		}
		return dataPackets;
	}
	
	/**
	 * Used by both isDone and makePacket: one packet addressed to every listed ID, carrying the
	 * mark-for-cancel command and the stream ID. Returns null for an empty list or when building
	 * throws.
	 */
	public static DataPacket makeMarkForCancelDataPacket(Vector destinationIDList,int confirmDataStreamID, p client)
	{
		if(destinationIDList.size() > 0)
		{
			try
			{
				DataPacket dataPacket = new DataPacket(((Integer)destinationIDList.elementAt(0)).intValue(),client.userID,1,0);
				int size = destinationIDList.size();
				for(int j=1;j<size;j++)
				{
					dataPacket.addDestinationID((Integer)destinationIDList.elementAt(j));
				}
				CommunicationClient.addInt(dataPacket,CommunicationClient.CONFIRM_TRANSMISSION_COMPONENT_ID,CommunicationClient.CONFIRM_TRANSMISSION_COMMAND_ID_MARK_FOR_CANCEL,confirmDataStreamID);
				return dataPacket;
			}
			catch(Exception ex)
			{
			}
		}
		return null;
	}

	/**
	 * Adds the destination to the first SegmentInfo with this segment number, returning false and
	 * adding nothing when none exists; getDataForSending checks for presence first and ignores the
	 * result.
	 */
	private boolean addSegmentToExistingCounters(Vector segmentCounters, int segmentNumber,int destinationID){
		SegmentInfo segmentCounter=null;
		
		int size=segmentCounters.size();
		for(int i=0;i<size;i++){
			segmentCounter=(SegmentInfo)segmentCounters.elementAt(i);
			if(segmentCounter.getSegmentNumber()==segmentNumber){
				segmentCounter.addDestinationID(destinationID);
				return true;
			}
		}
		
		return false;
	}
	
	private boolean isSegmentPresentInExistingCounters(Vector segmentCounters, int segmentNumber){
		SegmentInfo segmentCounter=null;
		
		int size=segmentCounters.size();
		for(int i=0;i<size;i++){
			segmentCounter=(SegmentInfo)segmentCounters.elementAt(i);
			if(segmentCounter.getSegmentNumber()==segmentNumber){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Each counter adds its segment length plus 4 bytes per destination ID; for example, an
	 * 8192-byte segment for 2 recipients counts as 8200 bytes.
	 */
	private int getTotalDataSize(Vector segmentCounters){
		int totalSize=0;
		SegmentInfo segmentCounter=null;
		int size=segmentCounters.size();
		for(int i=0;i<size;i++){
			segmentCounter=(SegmentInfo)segmentCounters.elementAt(i);
			totalSize=totalSize + segmentCounter.getSegmentSize() + 4*(segmentCounter.getDestinationIDS().length);
		}
		
		return totalSize;
	}
	
	/**
	 * Cycles through all trackings and wraps to 0 past the end, so successive send passes continue
	 * where the previous one stopped.
	 */
	private ConfirmTracking getNextConfirmTracking(){
		currentConfirmTrackingsIndex++;
		if(currentConfirmTrackingsIndex>=confirmTrackings.size()){
			currentConfirmTrackingsIndex=0;
		}
		
		return (ConfirmTracking)confirmTrackings.get(currentConfirmTrackingsIndex);
	}
	
	public int getConfirmDataStreamID(){
		return confirmDataStreamID;
	}
	
	public int getDataPacketSourceID()
	{
		return dataPacketSourceID;
	}
	
	/**
	 * Group IDs must be extracted first because extractConfirmDestinationIDs expands them into
	 * member IDs, and the payload must be known before the segment count and the trackings are
	 * made.
	 */
	private void parseDataPacket(DataPacket dataPacket,boolean isPeerToPeerMode) throws Exception
	{
		this.dataPacketSourceID = dataPacket.sourceID;
		intendedGroupIDs = extractGroupIDs(dataPacket);

		//dest ids, if there is a group destination ID, make them ready with all groupID specific userID-s
		extractConfirmDestinationIDs(dataPacket);
		if(confirmDestinationIDList.size() <= 0)
		{
			throw new Exception("Error in parseDataPacket of ConfirmDataStream: empty destination ID list confDataStreamID: " + confirmDataStreamID);
		}
		
		//data
		packetPayload = CommunicationClient.getDNPPacketPayload(dataPacket);
		if(packetPayload == null || packetPayload.length < 1)
		{
			throw new Exception("Error in parseDataPacket of ConfirmDataStream: empty dataPacket confDataStreamID: " + confirmDataStreamID);
		}
		
		totalSegmentNumber = calculateTotalSegmentNumber(packetPayload,SEGMENT_SIZE);
		//Create confirmTracking for each user
		ConfirmTracking confirmTracking=null;
		int destinationConnectionID;
		int size=confirmDestinationIDList.size();
		for(int i=0;i<size;i++)
		{
			// Each recipient gets its own tracking with the same total segment count.
			destinationConnectionID =  (Integer)confirmDestinationIDList.elementAt(i);
			confirmTracking=new ConfirmTracking(destinationConnectionID,totalSegmentNumber,isPeerToPeerMode);
			confirmTrackings.add(confirmTracking);
		}
	}
	
	/**
	 * Positive IDs are taken directly and members of each group are added after them, dropping
	 * duplicates; ID 0 is skipped by both paths. Example: destinations [5, -2, 5, 0] where group
	 * -2 holds users [5, 7] give the recipient list [5, 7].
	 */
	private void extractConfirmDestinationIDs(DataPacket originalDataPacket)
	{
		int n = originalDataPacket.destinationIDList.size();
		int destID;
		for(int i=0;i<n;i++)
		{
			destID = originalDataPacket.destinationIDList.getInt(i);
			if(destID>0 && checkUniqueNumber(confirmDestinationIDList,destID)){
				confirmDestinationIDList.add(destID);
			}
		}
		
//group destination IDs
		if(intendedGroupIDs!=null)
		{
			int[] destIDs=null;
			for(int i=0;i<intendedGroupIDs.length;i++)
			{
				// Group membership is read from the client's registry only here, at init, so later
				// membership changes do not reach this stream.
				destIDs = client.groupUsersRegistry.getGroupUsers(intendedGroupIDs[i]);
				n = destIDs == null ? 0 : destIDs.length;
				for(int j=0;j<n;j++){
					if(checkUniqueNumber(confirmDestinationIDList,destIDs[j])){
						confirmDestinationIDList.add(destIDs[j]);
					}
				}
			}
		}
	}
	
	/**
	 * Collects the distinct negative destination IDs in first-seen order, returning null rather
	 * than an empty array when there are none.
	 */
	private int[] extractGroupIDs(DataPacket originalDataPacket)
	{
		Vector originalDestIDs=originalDataPacket.destinationIDList;
		Vector extractedGroupDestIDs = new Vector();
		int size=originalDestIDs.size();
		for(int i=0;i<size;i++)
		{
			if(((Integer)originalDestIDs.elementAt(i)).intValue()<0 && checkUniqueNumber(extractedGroupDestIDs,(Integer)originalDestIDs.elementAt(i)))
			{
				extractedGroupDestIDs.addElement(originalDestIDs.elementAt(i));
			}
		}
		if(extractedGroupDestIDs.size()>0)
		{
			int[] groupDestIDResult=new int[extractedGroupDestIDs.size()];
			int sizeM = extractedGroupDestIDs.size();
			for(int i=0;i<sizeM;i++)
			{
				groupDestIDResult[i]=((Integer)extractedGroupDestIDs.elementAt(i)).intValue();
			}
			return groupDestIDResult;
		}
		return null;
	}
	/**
	 * Returns true when the number is absent; the linear scan makes deduplicating n IDs cost on
	 * the order of n squared comparisons.
	 */
	private boolean checkUniqueNumber(Vector numberVector, int numberForCheck){
		int size = numberVector.size();
		for(int i=0;i<size;i++){
			if(((Integer)numberVector.elementAt(i)).intValue()==numberForCheck){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Example: a 20000-byte payload has 3 segments; segment 0 gives offset 0 and length 8192,
	 * while the last one, segment 2, gives offset 16384 and length 20000-16384=3616.
	 */
	private void getDataSegmentIndex(int[] resultIndex,int segmentNumber){
	
		if(segmentNumber < totalSegmentNumber-1){
			resultIndex[0]=segmentNumber*SEGMENT_SIZE;
			resultIndex[1]=SEGMENT_SIZE;
		}
		else{
			resultIndex[0]=segmentNumber*SEGMENT_SIZE; 
			resultIndex[1]=packetPayload.length-(segmentNumber*SEGMENT_SIZE);
		}
	}
	
	/**
	 * Ceiling division: 16384 bytes give 2 segments and 16385 bytes give 3.
	 */
	private int calculateTotalSegmentNumber(byte[] data, int segmentSize){
		int dataLength=data.length;
		if(dataLength%segmentSize==0){
			return dataLength/segmentSize;
		}
		else{
			return dataLength/segmentSize+1;
		}
	}
	
	/**
	 * Marks the stream done and drops the payload, client, lists and trackings; later calls see
	 * isDone true, and getDataForSending then returns null.
	 */
	public synchronized void terminate()
	{
		try
		{
			isDone=true;
			packetPayload = null;
			client=null;
			intendedGroupIDs = null;
			if(confirmDestinationIDList != null)
			{
				confirmDestinationIDList.removeAllElements();
			}
			confirmDestinationIDList=null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// A separate try block, so a failure above still lets the trackings be terminated and the
		// lists cleared.
		try
		{
			if(confirmTrackings!=null){
				int size=confirmTrackings.size();
				for(int i=0;i<size;i++){
					((ConfirmTracking)confirmTrackings.get(i)).terminate();
				}
				confirmTrackings.clear();
			}
			confirmTrackings=null;
			if(checkDestinationIDList!=null)
			{
				checkDestinationIDList.clear();
			}
			checkDestinationIDList=null;
			if(markForCancelDestinationIDList != null)
			{
				markForCancelDestinationIDList.removeAllElements();
			}
			markForCancelDestinationIDList=null;
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public int getTotalSegmentNumber()
	{
		return this.totalSegmentNumber;
	}
	
	public long getLastActivityTimeStamp(){
		return this.lastActivityTimeStamp;
	}
	
	public long getLastIsDoneTimeStamp(){
		return this.lastIsDoneTimeStamp;
	}
	
	public long getCreationTimeStamp(){
		return this.creationTimeStamp;
	}
}
