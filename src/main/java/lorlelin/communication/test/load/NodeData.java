/*
 * Holds the outcome of one send round: bytes sent over all destinations, elapsed milliseconds and
 * whether it timed out.
 */
package lorlelin.communication.test.load;

public class NodeData {

	private long dataSent = 0;
	private long transmissionTime = 0;
	private boolean isError = true;
	
	public NodeData(long dataSent, long transmissionTime, boolean isError) {
		this.dataSent = dataSent;
		this.transmissionTime = transmissionTime;
		this.isError = isError;
	}

	public long getDataSent() {
		return dataSent;
	}

	public long getTransmissionTime() {
		return transmissionTime;
	}

	public boolean isError() {
		return isError;
	}
	
	public double getSendRate() {
		// Errors report -1; otherwise the rate is bytes per millisecond with a zero time treated
		// as 1 ms, so 3000 bytes in 500 ms give 6.0.
		if (isError) return -1;
		if (transmissionTime <= 0) transmissionTime = 1;
		return ((double)dataSent)/(transmissionTime * 1.0);
	}
	
}
