/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.smb.server.notify;

import com.drabedor.server.filesys.NetworkFile;

import java.util.ArrayList;
import java.util.List;

/** A client's request to hear of changes under an open directory; the changes collect here. */
public class NotifyRequest {

  private final NetworkFile directory;
  private final String path;
  private final boolean watchTree;
  private final List changes = new ArrayList();

  /**
   * @param directory the open directory
   * @param path its path within the share, '\\' separated ("\\" for the root)
   * @param watchTree true to hear of changes in subdirectories too
   */
  public NotifyRequest(NetworkFile directory, String path, boolean watchTree) {
    this.directory = directory;
    this.path = path;
    this.watchTree = watchTree;
  }

  public NetworkFile getDirectory() { return directory; }

  public String getWatchPath() { return path; }

  public boolean hasWatchTree() { return watchTree; }

  /** @return true if the changed path lies in the watched directory (or below, for a tree watch) */
  public boolean isWatched(String changedPath) {
    String base = path.endsWith("\\") ? path : path + "\\";
    if (!changedPath.regionMatches(true, 0, base, 0, base.length()))
      return false;
    return watchTree || changedPath.indexOf('\\', base.length()) < 0;
  }

  synchronized void addChange(int action, String changedPath) {
    changes.add(action + ":" + changedPath);
  }

  /** @return the changes seen so far as "action:path", and forgets them */
  public synchronized List takeChanges() {
    List taken = new ArrayList(changes);
    changes.clear();
    return taken;
  }
}
