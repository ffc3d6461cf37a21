/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.netbios.win32;

/** The Windows NetBIOS LANAs; there are none where Win32 NetBIOS is not available. */
public class Win32NetBIOS {

  public static int[] LanaEnumerate() {
    return new int[0];
  }
}
