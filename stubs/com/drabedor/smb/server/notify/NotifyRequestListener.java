/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.smb.server.notify;

/** Told when clients start and stop watching a directory. */
public interface NotifyRequestListener {

  public void addNotifyRequest(NotifyRequest req);

  public void removeNotifyRequest(NotifyRequest req);
}
