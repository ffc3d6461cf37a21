/*
 * Holds one row of process-level counters for the PM_PROCESSCOUNTERS table, read by
 * PerformanceMonitor.insertIntoDatabase through its getters. The timestamp and connection server
 * id are fields inherited from PerfmonRecord and set directly by the full constructor; the other
 * nine values are plain ints with no range checks. The getters from getProcessTypeId to
 * getElapsedTime bind columns 3 through 11 of that insert in declaration order, so a new counter
 * needs a field, accessors, a column and a bound parameter added together.
 */
package lorlelin.communication.perfmon;

import java.util.Date;

public class ProcessCounters extends PerfmonRecord {

  private int processTypeId;
  private int pctProcessorTime;
  private int memUsage;
  private int vMemUsage;
  private int threadCount;
  private int handleCount;
  private int ioReadBytesPerSec;
  private int ioWriteBytesPerSec;
  private int elapsedTime;

  /**
   * Leaves every counter at 0; the inherited fields keep what PerfmonRecord gives them until set.
   */
  public ProcessCounters() {}

  /**
   * Argument order matches the INSERT column order: timestamp, server id, process type, then the
   * eight counters.
   */
  public ProcessCounters(
      Date ts, int csId, int psId,
      int pct, int mem, int vmem, int tCnt, int hCnt,
      int ioR, int ioW, int et) {

    this.timestamp = ts;
    this.connectionServerId = csId;
    this.processTypeId = psId;
    this.pctProcessorTime = pct;
    this.memUsage = mem;
    this.vMemUsage = vmem;
    this.threadCount = tCnt;
    this.handleCount = hCnt;
    this.ioReadBytesPerSec = ioR;
    this.ioWriteBytesPerSec = ioW;
    this.elapsedTime = et;
  }

  public int getProcessTypeId() {
    return processTypeId;
  }

  public void setProcessTypeId(int id) {
    this.processTypeId = id;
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

  public void setMemUsage(int usage) {
    this.memUsage = usage;
  }

  public int getVMemUsage() {
    return vMemUsage;
  }

  public void setVMemUsage(int usage) {
    this.vMemUsage = usage;
  }

  public int getThreadCount() {
    return threadCount;
  }

  public void setThreadCount(int count) {
    this.threadCount = count;
  }

  public int getHandleCount() {
    return handleCount;
  }

  public void setHandleCount(int count) {
    this.handleCount = count;
  }

  public int getIOReadBytesPerSec() {
    return ioReadBytesPerSec;
  }

  public void setIOReadBytesPerSec(int bytes) {
    this.ioReadBytesPerSec = bytes;
  }

  public int getIOWriteBytesPerSec() {
    return ioWriteBytesPerSec;
  }

  public void setIOWriteBytesPerSec(int bytes) {
    this.ioWriteBytesPerSec = bytes;
  }

  public int getElapsedTime() {
    return elapsedTime;
  }

  public void setElapsedTime(int time) {
    this.elapsedTime = time;
  }
}
