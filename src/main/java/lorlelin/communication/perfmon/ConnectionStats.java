package lorlelin.communication.perfmon;

import java.util.Date;

/**
 * Holds one connection's byte counts and timeInterval, tagged with its connection type, connection
 * id and canId. connectionServerId comes from the base record.
 */
public class ConnectionStats extends PerfmonRecord {
    
	private int connectionTypeId;
	private int connectionId;
	private int canId;
	private int timeInterval;
	/**
	 * The byte counts are long, so values past the int limit fit.
	 */
	private long bytesReceived;
	private long bytesSent;
	
	/**
	 * Leaves the timestamp null and every number 0 until set.
	 */
	public ConnectionStats() { }
	
	/**
	 * In the argument order, interval comes before the two byte counts.
	 */
	public ConnectionStats(Date ts, int csId, int connTypeId, int connId, int canId, int interval, long bRec, long bSent) {
		this.timestamp = ts;
		this.connectionServerId = csId;
		this.connectionTypeId = connTypeId;
		this.connectionId = connId;
		this.canId = canId;
		this.timeInterval = interval;
		this.bytesReceived = bRec;
		this.bytesSent = bSent;
	}
    
	/**
	 * @return the connectionTypeId
	 */
	public int getConnectionTypeId() {
		return connectionTypeId;
	}
	/**
	 * @param id the connectionTypeId to set
	 */
	public void setConnectionTypeId(int id) {
		this.connectionTypeId = id;
	}
    
	/**
	 * @return the connectionId
	 */
	public int getConnectionId() {
		return connectionId;
	}
	/**
	 * @param id the connectionId to set
	 */
	public void setConnectionId(int id) {
		this.connectionId = id;
	}
    
	/**
	 * @return the canId
	 */
	public int getCanId() {
		return canId;
	}
	/**
	 * @param id the canId to set
	 */
	public void setCanId(int id){
		this.canId = id;
	}    
    /**
	 * @return the timeInterval
	 */
	public int getTimeInterval() {
		return timeInterval;
	}
	/**
	 * @param interval the timeInterval to set
	 */
	public void setTimeInterval(int interval) {
		this.timeInterval = interval;
	}
	/**
	 * @return the bytesReceived
	 */
	public long getBytesReceived() {
		return bytesReceived;
	}
	/**
	 * @param bytes the bytesReceived to set
	 */
	public void setBytesReceived(long bytes) {
		this.bytesReceived = bytes;
	}
	/**
	 * @return the bytesSent
	 */
	public long getBytesSent() {
		return bytesSent;
	}
	/**
	 * @param bytes the bytesSent to set
	 */
	public void setBytesSent(long bytes) {
		this.bytesSent = bytes;
	}
    
}
