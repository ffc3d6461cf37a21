/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.filesys;

/** The size of a shared disk in allocation units. */
public class SrvDiskInfo {

  private long totalUnits;
  private long blocksPerAllocationUnit;
  private long blockSize;
  private long freeUnits;

  public SrvDiskInfo() {
  }

  public SrvDiskInfo(long totalUnits, long blocksPerAllocationUnit, long blockSize, long freeUnits) {
    this.totalUnits = totalUnits;
    this.blocksPerAllocationUnit = blocksPerAllocationUnit;
    this.blockSize = blockSize;
    this.freeUnits = freeUnits;
  }

  public long getTotalUnits() { return totalUnits; }

  public void setTotalUnits(long units) { totalUnits = units; }

  public long getBlocksPerAllocationUnit() { return blocksPerAllocationUnit; }

  public void setBlocksPerAllocationUnit(long blocks) { blocksPerAllocationUnit = blocks; }

  public long getBlockSize() { return blockSize; }

  public void setBlockSize(long size) { blockSize = size; }

  public long getFreeUnits() { return freeUnits; }

  public void setFreeUnits(long units) { freeUnits = units; }

  public long getDiskSizeBytes() { return totalUnits * blocksPerAllocationUnit * blockSize; }
}
