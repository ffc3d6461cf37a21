package lorlelin.communication.perfmon;

import java.util.Date;

/**
 * Carries one connection server's byte totals, connectionCount, canCount and timeInterval. The
 * data1 to data5 slots of the base are never set here.
 */
public class ConnectionServerStats extends PerfmonRecord
{
    /**
     * The byte totals are long, so values past the int limit of about 2.1 billion still fit.
     */
    private long totalBytesReceived;
    private long totalBytesSent;
    private int connectionCount;
    private int canCount;
    private int timeInterval;

    /**
     * Leaves the timestamp null and every number 0 until the setters are called.
     */
    public ConnectionServerStats() { }

    public ConnectionServerStats(Date ts, int csId, long bRec, long bSent, int conns, int cans, int interval) {
        timestamp = ts;
        connectionServerId = csId;
        totalBytesReceived = bRec;
        totalBytesSent = bSent;
        connectionCount = conns;
        canCount = cans;
        timeInterval = interval;
    }

    /**
     * @return the totalBytesReceived
     */
    public long getTotalBytesReceived() 
    {
        return totalBytesReceived;
    }

    /**
     * @param bytes the totalBytesReceived to set
     */
    public void setTotalBytesReceived(long bytes)
    {
        this.totalBytesReceived = bytes;
    }

    /**
     * @return the totalBytesSent
     */
    public long getTotalBytesSent()
    {
        return totalBytesSent;
    }

    /**
     * @param bytes the totalBytesSent to set
     */
    public void setTotalBytesSent(long bytes) 
    {
        this.totalBytesSent = bytes;
    }

    /**
     * @return the connectionCount
     */
    public int getConnectionCount() 
    {
        return connectionCount;
    }

    /**
     * @param num the connectionCount to set
     */
    public void setConnectionCount(int num) 
    {
        this.connectionCount = num;
    }

    /**
     * @return the canCount
     */
    public int getCanCount() 
    {
        return canCount;
    }

    /**
     * @param num the canCount to set
     */
    public void setCanCount(int num) 
    {
        this.canCount = num;
    }
    /**
     * @return the timeInterval
     */
    public int getTimeInterval() 
    {
        return timeInterval;
    }
    /**
     * @param interval the timeInterval to set
     */
    public void setTimeInterval(int interval) 
    {
        this.timeInterval = interval;
    }
}
