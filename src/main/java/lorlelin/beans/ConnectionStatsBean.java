/*
 * Serializable holder for one traffic sample of a connection. It records which server and
 * connection the sample belongs to, the interval it covers, and the bytes received and sent. It
 * has no logic beyond its getters and setters.
 */
package lorlelin.beans;

import java.io.Serializable;
import java.sql.Date;

public class ConnectionStatsBean implements Serializable {

  /**
   * A java.sql.Date, unlike the Timestamp fields used by the other beans here.
   */
  private Date timestamp;
  private long connectionServerId;
  private String connectionTypeId;
  private String connectionId;
  private String canId;
  private String timeInterval;
  /**
   * Primitive counters start at 0, so a sample whose counts were never set reads as zero traffic.
   */
  private long bytesRx;
  private long bytesTx;

  public Date getTimestamp() { return timestamp; }
  public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
  public long getConnectionServerId() { return connectionServerId; }
  public void setConnectionServerId(long connectionServerId) { this.connectionServerId = connectionServerId; }
  public String getConnectionTypeId() { return connectionTypeId; }
  public void setConnectionTypeId(String connectionTypeId) { this.connectionTypeId = connectionTypeId; }
  public String getConnectionId() { return connectionId; }
  public void setConnectionId(String connectionId) { this.connectionId = connectionId; }
  public String getCanId() { return canId; }
  public void setCanId(String canId) { this.canId = canId; }
  public String getTimeInterval() { return timeInterval; }
  public void setTimeInterval(String timeInterval) { this.timeInterval = timeInterval;}
  public long getBytesRx() { return bytesRx; }
  public void setBytesRx(long bytesRx) { this.bytesRx = bytesRx; }
  public long getBytesTx() { return bytesTx; }
  public void setBytesTx(long bytesTx) { this.bytesTx = bytesTx; }

}
