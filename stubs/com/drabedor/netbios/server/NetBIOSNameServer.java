/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.netbios.server;

import com.drabedor.server.NetworkServer;
import com.drabedor.server.config.ServerConfiguration;

/** The NetBIOS name server; the stand-in registers no names on the network. */
public class NetBIOSNameServer extends NetworkServer {

  public NetBIOSNameServer(ServerConfiguration config) {
    super("NetBIOS", config);
  }

  public void startServer() {
    setActive(true);
  }

  public void shutdownServer(boolean immediate) {
    setActive(false);
  }
}
