/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server;

import java.net.InetAddress;

/** A client's session with a server. */
public abstract class SrvSession {

  private final int sessionId;
  private final NetworkServer server;
  private final String protocolName;
  private final String remoteName;

  public SrvSession(int sessionId, NetworkServer server, String protocolName, String remoteName) {
    this.sessionId = sessionId;
    this.server = server;
    this.protocolName = protocolName;
    this.remoteName = remoteName;
  }

  public abstract InetAddress getRemoteAddress();

  public int getSessionId() { return sessionId; }

  public NetworkServer getServer() { return server; }

  public String getProtocolName() { return protocolName; }

  public String getRemoteName() { return remoteName; }
}
