/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.locking;

/** A byte-range lock on an open file. */
public interface FileLock {

  public long getOffset();

  public long getLength();

  public int getProcessId();

  public int getLockType();
}
