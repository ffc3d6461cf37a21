/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.smb.client;

import com.drabedor.smb.PCShare;
import com.drabedor.smb.client.info.FileInfo;

import java.io.IOException;

/** A client session on a remote disk share. */
public abstract class DiskSession {

  private final PCShare share;

  protected DiskSession(PCShare share) {
    this.share = share;
  }

  public PCShare getShare() { return share; }

  public abstract FileInfo getFileInformation(String fileName) throws IOException;

  public abstract void CloseSession() throws IOException;
}
