/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.locking;

import com.drabedor.server.SrvSession;
import com.drabedor.server.filesys.TreeConnection;

/** A disk driver that does its own byte-range locking. */
public interface FileLockingInterface {

  public LockManager getLockManager(SrvSession sess, TreeConnection tree);
}
