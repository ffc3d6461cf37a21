/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.locking;

import com.drabedor.locking.FileLock;
import com.drabedor.locking.LockConflictException;
import com.drabedor.locking.NotLockedException;
import com.drabedor.server.SrvSession;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.server.filesys.TreeConnection;

import java.io.IOException;

/** Byte-range locking for the files of a share. */
public interface LockManager {

  public FileLock createLockObject(SrvSession sess, TreeConnection tree, NetworkFile file, int lockType,
      long offset, long len, int pid);

  public void lockFile(SrvSession sess, TreeConnection tree, NetworkFile file, FileLock lock)
      throws LockConflictException, IOException;

  public void unlockFile(SrvSession sess, TreeConnection tree, NetworkFile file, FileLock lock)
      throws NotLockedException, IOException;

  public void releaseLocksForFile(SrvSession sess, TreeConnection tree, NetworkFile file);
}
