/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.smb;

/** Lock type bits of a locking request. */
public class LockingAndX {

  public static final int SharedLock = 0x01;

  public static boolean hasSharedLock(int lockType) {
    return (lockType & SharedLock) != 0;
  }
}
