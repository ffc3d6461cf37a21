/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.filesys;

import java.io.IOException;

/** A disk driver that reports the size of its disk. */
public interface DiskSizeInterface {

  public void getDiskInformation(DiskDeviceContext ctx, SrvDiskInfo diskDev) throws IOException;
}
