/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.smb.server.notify;

import com.drabedor.server.filesys.DiskDeviceContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The change notifications of one shared disk: it keeps the clients' watch requests, tells its
 * listeners of them, and hands each change to the requests that watch its path. Actions: 1 added,
 * 2 removed, 3 modified, 4 renamed from, 5 renamed to.
 */
public class NotifyChangeHandler {

  public static final int ACTION_ADDED = 1;
  public static final int ACTION_REMOVED = 2;
  public static final int ACTION_MODIFIED = 3;
  public static final int ACTION_RENAMED_OLD = 4;
  public static final int ACTION_RENAMED_NEW = 5;

  private final DiskDeviceContext context;
  private final List requests = new ArrayList();
  private final List listeners = new ArrayList();

  public NotifyChangeHandler(DiskDeviceContext context) {
    this.context = context;
  }

  public DiskDeviceContext getContext() { return context; }

  public synchronized void addNotifyRequestListener(NotifyRequestListener listener) {
    listeners.add(listener);
  }

  public synchronized void removeNotifyRequestListener(NotifyRequestListener listener) {
    listeners.remove(listener);
  }

  public void addNotifyRequest(NotifyRequest req) {
    List copy;
    synchronized (this) {
      requests.add(req);
      copy = new ArrayList(listeners);
    }
    for (int i = 0; i < copy.size(); i++)
      ((NotifyRequestListener) copy.get(i)).addNotifyRequest(req);
  }

  public void removeNotifyRequest(NotifyRequest req) {
    List copy;
    synchronized (this) {
      requests.remove(req);
      copy = new ArrayList(listeners);
    }
    for (int i = 0; i < copy.size(); i++)
      ((NotifyRequestListener) copy.get(i)).removeNotifyRequest(req);
  }

  private synchronized void post(int action, String path) {
    if (path == null)
      return;
    String jlanPath = path.replace('/', '\\');
    if (!jlanPath.startsWith("\\"))
      jlanPath = "\\" + jlanPath;
    for (int i = 0; i < requests.size(); i++) {
      NotifyRequest req = (NotifyRequest) requests.get(i);
      if (req.isWatched(jlanPath))
        req.addChange(action, jlanPath);
    }
  }

  public void notifyFileChanged(int action, String path) { post(action, path); }

  public void notifyDirectoryChanged(int action, String path) { post(action, path); }

  public void notifyRename(String oldPath, String newPath) {
    post(ACTION_RENAMED_OLD, oldPath);
    post(ACTION_RENAMED_NEW, newPath);
  }

  public void notifyAttributesChanged(String path, boolean isDirectory) { post(ACTION_MODIFIED, path); }

  public void notifyFileSizeChanged(String path) { post(ACTION_MODIFIED, path); }

  public void notifyLastAccessTimeChanged(String path, boolean isDirectory) { post(ACTION_MODIFIED, path); }

  public void notifyLastWriteTimeChanged(String path, boolean isDirectory) { post(ACTION_MODIFIED, path); }
}
