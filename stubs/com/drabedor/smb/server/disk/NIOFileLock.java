/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.smb.server.disk;

import com.drabedor.locking.FileLock;

/** A byte-range lock held by one client process. */
public class NIOFileLock implements FileLock {

  private final long offset;
  private final long length;
  private final int processId;
  private final int lockType;

  public NIOFileLock(long offset, long length, int processId, int lockType) {
    this.offset = offset;
    this.length = length;
    this.processId = processId;
    this.lockType = lockType;
  }

  public long getOffset() { return offset; }

  public long getLength() { return length; }

  public int getProcessId() { return processId; }

  public int getLockType() { return lockType; }

  /** @return true when the two ranges share a byte */
  public boolean hasOverlap(FileLock lock) {
    return offset < lock.getOffset() + lock.getLength() && lock.getOffset() < offset + length;
  }

  public boolean equals(Object other) {
    if (!(other instanceof NIOFileLock))
      return false;
    NIOFileLock lock = (NIOFileLock) other;
    return offset == lock.offset && length == lock.length && processId == lock.processId;
  }

  public int hashCode() {
    return (int) (offset * 31 + length) + processId;
  }

  public String toString() {
    return "[Lock offset=" + offset + ", length=" + length + ", pid=" + processId + ", type="
        + lockType + "]";
  }
}
