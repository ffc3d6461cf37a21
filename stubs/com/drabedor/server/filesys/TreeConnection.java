/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.filesys;

import com.drabedor.server.core.DeviceContext;
import com.drabedor.server.core.SharedDevice;

/** A client's connection to one share. */
public class TreeConnection {

  private final SharedDevice sharedDevice;

  public TreeConnection(SharedDevice sharedDevice) {
    this.sharedDevice = sharedDevice;
  }

  public SharedDevice getSharedDevice() { return sharedDevice; }

  public DeviceContext getContext() { return sharedDevice == null ? null : sharedDevice.getContext(); }

  /** @return the disk driver of the share, or null if the share is not a disk */
  public DiskInterface getInterface() {
    return sharedDevice instanceof DiskSharedDevice ? ((DiskSharedDevice) sharedDevice).getDiskInterface() : null;
  }
}
