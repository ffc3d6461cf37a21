/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.smb.client.info;

/** File details returned by a remote server. */
public class FileInfo extends com.drabedor.server.filesys.FileInfo {

  public FileInfo(String fileName, long size, int attributes) {
    super(fileName, size, attributes);
  }
}
