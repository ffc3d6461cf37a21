/*
 * Creates protocol handlers for the NIO server: each open() call builds a fresh
 * ServerNioConnection, passing the local-connection flag fixed when this factory was constructed.
 */
package lorlelin.communication.server.nio.a;

import lorlelin.communication.server.nio.Protocol;
import lorlelin.communication.server.nio.ProtocolFactory;

public class ServerNioConnectionFactory implements ProtocolFactory {
  
  private boolean isLocalConnectionServer = false;
  
  public ServerNioConnectionFactory(boolean isLocalConnectionServer) {
    this.isLocalConnectionServer = isLocalConnectionServer;
  }

  /*
   * (non-Javadoc)
   * @see lorlelin.communication.server.nio.j#open()
   */
  public Protocol open() throws Exception {
    // If the connection's packet dispenser cannot be set up, the constructor throws and the
    // exception passes straight to the caller.
    return new ServerNioConnection(this.isLocalConnectionServer); 
  }
  
} // end class
