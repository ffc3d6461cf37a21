/*
 * Wraps an already connected Socket as a blocking TCP pipe. The socket's output and input streams
 * go to TcpPipeImpl, and close shuts down the superclass part before the socket itself.
 */
package com.priritia.communication.routing.pipe.tcpDirect;

import com.priritia.communication.routing.pipe.TcpPipeImpl;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;

import java.io.IOException;
import java.net.Socket;

/**
 * This class assumes that everything gets block based.
 */
public class TcpDirectPipe extends TcpPipeImpl {
  private final static transient Logger log = LoggerFactory.getLogger(TcpDirectPipe.class);

  private Socket socket;

  public TcpDirectPipe(Socket socket) throws IOException {
    super(socket.getOutputStream(), socket.getInputStream());
    this.socket = socket;
  }

  public int getPipeType() {
    return TYPE_TCP_DIRECT;
  }

  public String getDescription() {
    return super.getDescription();
  }

  public void close() {
    try {
      super.close();
    } catch(Exception ex) {
      log.error("", ex);
    }

    // Holding the lock while clearing the field means a second close call sees null and does not
    // close the socket again.
    synchronized(this) {
      if(socket != null) {
        try {
          socket.close();
        } catch(java.io.IOException io) {
          log.error("", io);
        }
      }

      socket = null;
    }
  }
}
