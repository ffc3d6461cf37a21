/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.smb.client;

/** How a client session reaches a server. */
public class SessionSettings {

  private int primaryProtocol;
  private int nativeSMBPort = 445;

  public int getPrimaryProtocol() { return primaryProtocol; }

  public void setPrimaryProtocol(int protocol) { primaryProtocol = protocol; }

  public int getNativeSMBPort() { return nativeSMBPort; }

  public void setNativeSMBPort(int port) { nativeSMBPort = port; }
}
