/*
 * Holds one row for the PM_SYSTEMCOUNTERS table, written by PerformanceMonitor.insertIntoDatabase.
 * The full constructor sets the timestamp and server id inherited from PerfmonRecord plus five int
 * counters, in the same order as the table's columns; the no-arg constructor leaves the counters
 * at 0 for the setters to fill.
 */
package lorlelin.communication.perfmon;

import java.util.Date;

public class SystemCounters extends PerfmonRecord {

  private int pctProcessorTime;
  private int memUsage;
  private int bytesReceivedPerSec;
  private int bytesSentPerSec;
  private int uptime;

  public SystemCounters() {}

  public SystemCounters(Date ts, int csId,
                        int pct, int mem, int bRec, int bSent, int up) {
    this.timestamp = ts;
    this.connectionServerId = csId;
    this.pctProcessorTime = pct;
    this.memUsage = mem;
    this.bytesReceivedPerSec = bRec;
    this.bytesSentPerSec = bSent;
    this.uptime = up;
  }

  public int getPctProcessorTime() {
    return pctProcessorTime;
  }

  public void setPctProcessorTime(int time) {
    this.pctProcessorTime = time;
  }

  public int getMemUsage() {
    return memUsage;
  }

  public void setMemUsage(int mem) {
    this.memUsage = mem;
  }

  public int getBytesReceivedPerSec() {
    return bytesReceivedPerSec;
  }

  public void setBytesReceivedPerSec(int bytes) {
    this.bytesReceivedPerSec = bytes;
  }

  public int getBytesSentPerSec() {
    return bytesSentPerSec;
  }

  public void setBytesSentPerSec(int bytes) {
    this.bytesSentPerSec = bytes;
  }

  public int getUptime() {
    return uptime;
  }

  public void setUptime(int uptime) {
    this.uptime = uptime;
  }
}
