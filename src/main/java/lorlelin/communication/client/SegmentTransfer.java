/*
 * Collects the numbered byte segments of one data stream into one slot per segment. It tracks the
 * lowest missing segment as the expected number and joins all slots into one payload once none is
 * missing. init must run first, because it creates the reply array and the slot list that every
 * other method uses. Each processDataSegment call stores one slice and returns the same shared
 * three-int reply. makeFinalPayload then builds the payload that getFinalPayload hands out.
 * transmissionCheckRequest and the activity timestamp let the caller detect gaps and stalls.
 */
package lorlelin.communication.client;

import java.util.ArrayList;
import java.util.List;

//**********************************************************************************************
/**
 * Collects the segments of one data stream and assembles them into a single
 * payload.
 * 
 * Usage: 1. create instance 2. init() 3. call processDataSegment() for every
 * received slice; once complete, makeFinalPayload() and getFinalPayload();
 * transmissionCheckRequest() lists the segments already received beyond the
 * expected one 4. if the transfer is cancelled or times out, call terminate()
 */
// **********************************************************************************************
// **********************************************************************************************
public class SegmentTransfer
// **********************************************************************************************
{

	/**
	 * The source and stream IDs are copied into every confirmation reply and every report, so the
	 * sender can match answers to streams.
	 */
	private int dataSourceID = 0;
	private int confirmDataStreamID = -1;

	/**
	 * One array is reused for every reply, holding source ID, stream ID and then the expected
	 * segment or the total, so a caller keeping an earlier reply sees it overwritten.
	 */
	private int[] confirmationStatus = null;

	/**
	 * isDone is set by makeFinalPayload and gates getFinalPayload; isComplete is set once no slot
	 * below the total is empty.
	 */
	private boolean isDone = false;
	private boolean isComplete = false;
	private boolean isCancelled = false;
	/**
	 * Lowest index whose slot is still null; the search always starts from the current value, so
	 * it only moves forward.
	 */
	private int expectedSegmentNumber = 0;
	/**
	 * Raw list of byte arrays with exactly totalSegmentNumber entries, each null until its segment
	 * arrives.
	 */
	private List confirmData = null;
	private int totalSegmentNumber = 0;
	private byte[] finalPayload = null;

	/**
	 * Refreshed by init, processDataSegment and transmissionCheckRequest; the caller compares
	 * getTimeElapsedSinceLastActivity against its own timeout.
	 */
	private long lastActivityTimeStamp;

	// ---------------------------------------------------------------------------------------
	public void init(int sourceID, int streamID, int totalSegmentNumber)
			throws Exception
	// ---------------------------------------------------------------------------------------
	{
		this.dataSourceID = sourceID;
		this.confirmDataStreamID = streamID;
		this.confirmationStatus = new int[3];
		this.totalSegmentNumber = totalSegmentNumber;
		// The capacity argument alone leaves the list with size 0, so the null fill is what makes
		// get and set by index valid; with a total of 0 the list stays empty and the first segment
		// completes the transfer, since 0 >= 0.
		this.confirmData = new ArrayList(this.totalSegmentNumber);
		for (int i = 0; i < this.totalSegmentNumber; i++)
			this.confirmData.add(null);

		this.lastActivityTimeStamp = System.currentTimeMillis();
	}

	// ---------------------------------------------------------------------------------------
	public int getTotalSegmentNumber()
	// ---------------------------------------------------------------------------------------
	{
		return this.totalSegmentNumber;
	}

	// ---------------------------------------------------------------------------------------
	public void cancelOperation()
	// ---------------------------------------------------------------------------------------
	{
		this.isCancelled = true;
	}

	// ---------------------------------------------------------------------------------------
	public long getTimeElapsedSinceLastActivity()
	// ---------------------------------------------------------------------------------------
	{
		return System.currentTimeMillis() - this.lastActivityTimeStamp;
	}

	// ---------------------------------------------------------------------------------------
	public int[] processDataSegment(int segmentNumber, byte[] dataSegment)
			throws Exception
	// ---------------------------------------------------------------------------------------
	{
		// Stamped before any check, so duplicates and out-of-range segments also count as
		// activity.
		this.lastActivityTimeStamp = System.currentTimeMillis();

		// After completion, later segments are ignored and the reply carries the total, for
		// example source, stream, 5 for five segments.
		if (this.isComplete) {
			this.confirmationStatus[0] = this.dataSourceID;
			this.confirmationStatus[1] = this.confirmDataStreamID;
			this.confirmationStatus[2] = this.totalSegmentNumber;
			return this.confirmationStatus;
		}

		// store it
		storeSegment(segmentNumber, dataSegment);

		// A cancelled transfer reports -1, and since -1 is never >= the total it can never become
		// complete.
		if (isCancelled)
			this.expectedSegmentNumber = -1;
		else
			this.expectedSegmentNumber = getExpectedSegmentnumber(expectedSegmentNumber);

		if (expectedSegmentNumber >= this.totalSegmentNumber) {
			isComplete = true;
		}

		confirmationStatus[0] = this.dataSourceID;
		confirmationStatus[1] = this.confirmDataStreamID;
		confirmationStatus[2] = this.expectedSegmentNumber;

		return confirmationStatus;
	}

	// ---------------------------------------------------------------------------------------
	public DataStreamStatus createReport()
	// ---------------------------------------------------------------------------------------
	{
		DataStreamStatus report = null;
		// A built payload gives its real length with marker 'd'; otherwise the size is
		// totalSegmentNumber times 8192 with marker 'X'.
		if (this.finalPayload != null) {
			report = new DataStreamStatus(
					this.confirmDataStreamID, this.finalPayload.length);
			report.setStatus(this.dataSourceID, (byte) 'd',
					this.isComplete, this.isCancelled);
		} else {
			report = new DataStreamStatus(
					this.confirmDataStreamID, this.totalSegmentNumber
					* 8192);
			report.setStatus(this.dataSourceID, (byte) 'X',
					this.isComplete, this.isCancelled);
		}

		return report;
	}

	// ---------------------------------------------------------------------------------------
	public void terminate()
	// ---------------------------------------------------------------------------------------
	{
		// Setting the flag first makes expectedSegmentNumber() return -1 and
		// transmissionCheckRequest return null; if init never ran, the NullPointerException from
		// the null list is caught here.
		this.isCancelled = true;
		try {
			this.confirmationStatus = null;
			this.confirmData.clear();
			this.finalPayload = null;
		} catch (Exception ex) {
		}
	}

	// ---------------------------------------------------------------------------------------
	public boolean makeFinalPayload()
	// ---------------------------------------------------------------------------------------
	{
		// isDone is set before assembly, so if assembly fails, getFinalPayload returns the null
		// payload rather than nothing at all.
		if (!this.isComplete)
			return false;
		this.isDone = true;

		int totalSize = 0;
		byte[] dataSegment = null;

		int startIdx;
		startIdx = 0;
		int i;
		try {
			// When complete, every slot holds an array; after the list has been cleared by an
			// earlier call its size is 0, so a second call returns false at the size check but
			// keeps the first payload.
			for (i = 0; i < this.confirmData.size(); i++)
				totalSize += ((byte[]) this.confirmData.get(i)).length;

			if (totalSize <= 0)
				return false;

			this.finalPayload = new byte[totalSize];

			// Slots are copied in index order; for lengths 3 and 2, segment 0 fills bytes 0–2 and
			// segment 1 fills bytes 3–4.
			for (int j = 0; j < this.confirmData.size(); j++) {
				dataSegment = (byte[]) this.confirmData.get(j);
				System.arraycopy(dataSegment, 0, this.finalPayload, startIdx,
						dataSegment.length);
				startIdx += dataSegment.length;
			}

			try {
				// Clearing releases the segment arrays now that the payload holds copies of their
				// bytes.
				this.confirmData.clear();
			} catch (Exception ex) {
			}
			;
			return true;

		} catch (Exception e) {
			System.out
					.println("Error in making final payload: "
							+ e);
			e.printStackTrace();
		}

		// On any exception during assembly, the partly filled buffer is dropped and failure is
		// reported.
		this.finalPayload = null;
		return false;
	}

	// ---------------------------------------------------------------------------------------
	public byte[] getFinalPayload()
	// ---------------------------------------------------------------------------------------
	{
		if (this.isDone)
			return this.finalPayload;
		return null;
	}

	// ---------------------------------------------------------------------------------------
	public int expectedSegmentNumber()
	// ---------------------------------------------------------------------------------------
	{
		// Once cancelled, the stored expected number itself is overwritten with -1, not just the
		// value returned.
		if (this.isCancelled)
			this.expectedSegmentNumber = -1;
		return this.expectedSegmentNumber;
	}

	// ---------------------------------------------------------------------------------------
	private int getExpectedSegmentnumber(int startIdx)
	// ---------------------------------------------------------------------------------------
	{
		// Returns the first empty slot at or after startIdx, or the total when none is empty.
		for (int i = startIdx; i < this.totalSegmentNumber; i++) {
			if (this.confirmData.get(i) == null) {
				return i;
			}
		}
		return this.totalSegmentNumber;
	}

	// ---------------------------------------------------------------------------------------
	public int[] transmissionCheckRequest()
	// ---------------------------------------------------------------------------------------
	{
		// Lists the segments already stored past the gap, so the sender can skip them; the first
		// pass counts them and the second fills an exactly sized array.
		this.lastActivityTimeStamp = System.currentTimeMillis();

		// Returns null when cancelled, when complete, and also when no segment past the expected
		// one has arrived.
		if (this.isCancelled || this.isComplete) {
			System.out
					.println("sendTransmissionCheckStatus sendTransmissionCheckStatus ... cancelled or complete");
			return null;
		}

		try {
			int count = 0;
			for (int i = this.expectedSegmentNumber; i < this.totalSegmentNumber; i++) {
				if (this.confirmData.get(i) != null)
					count++;
			}
			System.out
					.println("sendTransmissionCheckStatus sendTransmissionCheckStatus ... "
							+ count);
			if (count == 0)
				return null;

			int[] details = new int[count];
			count = 0;
			// Example: total 6, expected 2, with slots 3 and 5 filled, the result is 3, 5; the
			// expected slot itself is empty, so it is never listed.
			for (int i = this.expectedSegmentNumber; i < this.totalSegmentNumber; i++) {

				if (this.confirmData.get(i) != null) {
					details[count] = i;
					count++;
				}
			}
			return details;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	// ---------------------------------------------------------------------------------------
	private void storeSegment(int segmentNumber, byte[] dataSegment)
	// ---------------------------------------------------------------------------------------
	{
		// discard invalid values
		if ((segmentNumber < 0) || (segmentNumber >= this.totalSegmentNumber))
			return;

		// check if this block was previously received
		byte[] segment = (byte[]) this.confirmData.get(segmentNumber);
		// The first arrival wins and duplicates are dropped; the caller's array reference is kept
		// as it is.
		if (segment == null)
			this.confirmData.set(segmentNumber, dataSegment);
	}

	// ---------------------------------------------------------------------------------------
	public int getDataSourceID()
	// ---------------------------------------------------------------------------------------
	{
		return this.dataSourceID;
	}

	// ---------------------------------------------------------------------------------------
	public int getConfirmDataStreamID()
	// ---------------------------------------------------------------------------------------
	{
		return this.confirmDataStreamID;
	}

	// ---------------------------------------------------------------------------------------
	public boolean isComplete()
	// ---------------------------------------------------------------------------------------
	{
		return this.isComplete;
	}

	// ---------------------------------------------------------------------------------------
	public boolean isCancelled()
	// ---------------------------------------------------------------------------------------
	{
		return this.isCancelled;
	}

	// ---------------------------------------------------------------------------------------
	public boolean isDone()
	// ---------------------------------------------------------------------------------------
	{
		return this.isDone;
	}

}
