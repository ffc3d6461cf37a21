/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.filesys;

/** The DOS file attribute bits. */
public class FileAttribute {

  public static final int NormalFile = 0x00;
  public static final int ReadOnly = 0x01;
  public static final int Hidden = 0x02;
  public static final int System = 0x04;
  public static final int Volume = 0x08;
  public static final int Directory = 0x10;
  public static final int Archive = 0x20;

  public static boolean hasAttribute(int attributes, int attribute) {
    return (attributes & attribute) != 0;
  }
}
