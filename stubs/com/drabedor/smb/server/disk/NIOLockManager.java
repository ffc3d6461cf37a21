/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.smb.server.disk;

import com.drabedor.locking.FileLock;
import com.drabedor.locking.LockConflictException;
import com.drabedor.locking.NotLockedException;
import com.drabedor.server.SrvSession;
import com.drabedor.server.filesys.NetworkFile;
import com.drabedor.server.filesys.TreeConnection;
import com.drabedor.server.locking.LockManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Byte-range locks kept in memory per file: a lock that overlaps one held by another process
 * conflicts, and only a lock that is held can be released.
 */
public class NIOLockManager implements LockManager {

  private final Map locksByFile = new HashMap();

  public FileLock createLockObject(SrvSession sess, TreeConnection tree, NetworkFile file, int lockType,
      long offset, long len, int pid) {
    return new NIOFileLock(offset, len, pid, lockType);
  }

  private static Object key(NetworkFile file) {
    return file.getFullName() != null ? (Object) file.getFullName() : (Object) new Integer(file.getFileId());
  }

  public synchronized void lockFile(SrvSession sess, TreeConnection tree, NetworkFile file, FileLock lock)
      throws LockConflictException {
    List locks = (List) locksByFile.get(key(file));
    if (locks == null) {
      locks = new ArrayList();
      locksByFile.put(key(file), locks);
    }
    for (Iterator it = locks.iterator(); it.hasNext();) {
      FileLock held = (FileLock) it.next();
      boolean overlap = lock.getOffset() < held.getOffset() + held.getLength()
          && held.getOffset() < lock.getOffset() + lock.getLength();
      if (overlap && held.getProcessId() != lock.getProcessId())
        throw new LockConflictException("Lock conflicts with " + held);
    }
    locks.add(lock);
  }

  public synchronized void unlockFile(SrvSession sess, TreeConnection tree, NetworkFile file, FileLock lock)
      throws NotLockedException {
    List locks = (List) locksByFile.get(key(file));
    if (locks == null || !locks.remove(lock))
      throw new NotLockedException("Not locked: " + lock);
    if (locks.isEmpty())
      locksByFile.remove(key(file));
  }

  public synchronized void releaseLocksForFile(SrvSession sess, TreeConnection tree, NetworkFile file) {
    locksByFile.remove(key(file));
  }
}
