/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.filesys;

import com.drabedor.server.auth.acl.AccessControlList;
import com.drabedor.server.core.SharedDevice;

/** A shared disk: its name, its driver and the driver's context. */
public class DiskSharedDevice extends SharedDevice {

  public static final int DISK = 0;

  private final DiskInterface diskInterface;
  private AccessControlList accessControlList;

  public DiskSharedDevice(String name, DiskInterface diskInterface, DiskDeviceContext context) {
    super(name, DISK, context);
    this.diskInterface = diskInterface;
  }

  public DiskInterface getDiskInterface() { return diskInterface; }

  public DiskDeviceContext getDiskContext() { return (DiskDeviceContext) getContext(); }

  public AccessControlList getAccessControlList() { return accessControlList; }

  public void setAccessControlList(AccessControlList acl) { accessControlList = acl; }
}
