/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server;

import com.drabedor.server.config.ServerConfiguration;

/** A server started from a configuration. */
public abstract class NetworkServer {

  private final String protocolName;
  private final ServerConfiguration configuration;
  private volatile boolean active;

  public NetworkServer(String protocolName, ServerConfiguration configuration) {
    this.protocolName = protocolName;
    this.configuration = configuration;
  }

  public abstract void startServer();

  public abstract void shutdownServer(boolean immediate);

  public String getProtocolName() { return protocolName; }

  public ServerConfiguration getConfiguration() { return configuration; }

  public boolean isActive() { return active; }

  protected void setActive(boolean active) { this.active = active; }
}
