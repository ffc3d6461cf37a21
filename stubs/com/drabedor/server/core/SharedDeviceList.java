/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.core;

import java.util.Enumeration;
import java.util.Vector;

/** The shares a server offers, by name (names compare without case). */
public class SharedDeviceList {

  private final Vector shares = new Vector();

  public synchronized boolean addShare(SharedDevice share) {
    if (findShare(share.getName()) != null)
      return false;
    shares.add(share);
    return true;
  }

  public synchronized SharedDevice findShare(String name) {
    for (int i = 0; i < shares.size(); i++) {
      SharedDevice share = (SharedDevice) shares.get(i);
      if (share.getName().equalsIgnoreCase(name))
        return share;
    }
    return null;
  }

  public synchronized SharedDevice deleteShare(String name) {
    SharedDevice share = findShare(name);
    if (share != null)
      shares.remove(share);
    return share;
  }

  /** @return the shares as they are now; the list may change while it is walked */
  public synchronized Enumeration enumerateShares() {
    return new Vector(shares).elements();
  }

  public synchronized int numberOfShares() { return shares.size(); }
}
