/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.smb.server;

import com.drabedor.debug.Debug;
import com.drabedor.server.NetworkServer;
import com.drabedor.server.SrvSession;
import com.drabedor.server.config.ServerConfiguration;
import com.drabedor.server.core.SharedDevice;
import com.drabedor.server.filesys.DiskInterface;
import com.drabedor.server.filesys.DiskSharedDevice;
import com.drabedor.server.filesys.TreeConnection;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The file server: it opens client sessions and connections to the configured shares and hands
 * each file request made on a connection to the share's DiskInterface. It does not listen on the
 * network or speak the SMB protocol: callers in this process make the requests.
 */
public class SMBServer extends NetworkServer {

  private final List trees = new ArrayList();
  private int nextSessionId = 1;

  public SMBServer(ServerConfiguration config) {
    super("SMB", config);
  }

  public void startServer() {
    setActive(true);
    if (getConfiguration().hasDebug())
      Debug.println("SMB server " + getConfiguration().getServerName() + " started, "
          + getConfiguration().getShares().numberOfShares() + " share(s)");
  }

  public void shutdownServer(boolean immediate) {
    setActive(false);
    List open;
    synchronized (trees) {
      open = new ArrayList(trees);
      trees.clear();
    }
    for (int i = 0; i < open.size(); i++) {
      Object[] entry = (Object[]) open.get(i);
      TreeConnection tree = (TreeConnection) entry[1];
      tree.getInterface().treeClosed((SrvSession) entry[0], tree);
    }
  }

  /** Opens a session for a client of this process. */
  public synchronized SrvSession openSession(String clientName) {
    return new SrvSession(nextSessionId++, this, getProtocolName(), clientName) {
      public InetAddress getRemoteAddress() {
        return InetAddress.getLoopbackAddress();
      }
    };
  }

  /** Connects the session to a disk share; the share's driver is told the connection opened. */
  public TreeConnection connectTree(SrvSession sess, String shareName) throws IOException {
    if (!isActive())
      throw new IOException("Server not started");
    SharedDevice share = getConfiguration().getShares().findShare(shareName);
    if (!(share instanceof DiskSharedDevice))
      throw new FileNotFoundException("No disk share " + shareName);
    TreeConnection tree = new TreeConnection(share);
    synchronized (trees) {
      trees.add(new Object[] { sess, tree });
    }
    tree.getInterface().treeOpened(sess, tree);
    return tree;
  }

  /** Closes a connection made by connectTree. */
  public void disconnectTree(SrvSession sess, TreeConnection tree) {
    boolean found = false;
    synchronized (trees) {
      for (int i = 0; i < trees.size() && !found; i++) {
        if (((Object[]) trees.get(i))[1] == tree) {
          trees.remove(i);
          found = true;
        }
      }
    }
    if (found)
      tree.getInterface().treeClosed(sess, tree);
  }

  /** @return the driver that serves the connection's requests */
  public DiskInterface getDiskInterface(TreeConnection tree) {
    return tree.getInterface();
  }
}
