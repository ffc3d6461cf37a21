/*
 * Creates transmissions over connections from a ConnectionManagerImpl and hands closed ones to the
 * shared TransmissionCloserManager. connect opens a connection, then runs a two-way handshake in
 * which each side sends its random token as type 1011 and confirms the other's as type 1012. It
 * returns a DataTransmission only once its own token is confirmed. init must run before connect or
 * close, because those calls use the closer manager that init starts.
 */
package lorlelin.communication.oasis.client.transmission;

import java.security.SecureRandom;

import lorlelin.communication.oasis.client.connection.Connection;
import lorlelin.communication.oasis.util.DataChunk;

public class TransmissionManagerImpl implements TransmissionManager {

  private static final SecureRandom tokenRandom = new SecureRandom();

  private lorlelin.communication.oasis.client.connection.ConnectionManager connectionManager = null;

  public TransmissionManagerImpl() {
    connectionManager = new lorlelin.communication.oasis.client.connection.ConnectionManagerImpl();
  }

  public void init(long sourceNodeID) {
    connectionManager.init(sourceNodeID);
    // connect and close call TransmissionCloserManager.get() without a null check, so they depend
    // on this start.
    TransmissionCloserManager.start();
  }

  public void terminate() {
    TransmissionCloserManager.stop();
    connectionManager.terminate();
  }

  public long getSourceNodeID() {
    return connectionManager.getSourceNodeID();
  }

  public Transmission connect(long destinationNodeID, int applicationID, String serverAddress,
                       int serverPort, int timeout) {
    TransmissionCloserManager.get().closeInternalAllPendingCloseProcess(
        destinationNodeID, applicationID);

    long now = System.currentTimeMillis();
    // A value from 0 to Integer.MAX_VALUE - 1, so it can never equal the -1 that marks an unknown
    // token.
    int scrConnectToken = tokenRandom.nextInt(Integer.MAX_VALUE);

    int destConnectToken = -1;
    Connection connection = connectionManager.connect(
        destinationNodeID, applicationID, serverAddress, serverPort,
        timeout);
    if (connection == null) {
      return null;
    }
    DataChunk data = null;
    long lastSentTime = 0;
    int sentInterval = 0;
    // handshake: the own connect request is resent with a growing interval
    // (up to 2 s) until the server answers or the timeout expires
    while (true) {
      // On timeout the connection is closed and null is returned, so the caller gets null whether
      // the connection or the handshake failed.
      if ((System.currentTimeMillis()-now) >= timeout) {
        connectionManager.close(connection);
        return null;
      }
      // lastSentTime starts at 0, so the first request goes out at once; the interval then grows
      // 200, 400, … until it is capped at 2000 ms after the tenth send.
      if ((System.currentTimeMillis()-lastSentTime) > sentInterval) {
        lastSentTime = System.currentTimeMillis();
        sentInterval += 200;
        if (sentInterval > 2000) sentInterval = 2000;
        try {
          connection.send(new DataChunk(new byte[0],
              scrConnectToken, -1, (short) 1011));
        } catch (Throwable t) {}
        System.out.println("    <*> Transmission connect 15: "+
            (System.currentTimeMillis()-now)+" : "+timeout+" : "+scrConnectToken);
      }
      try {
        // The 200 ms receive bound keeps the loop checking both the resend interval and the
        // overall timeout.
        data = connection.receive(200);
      } catch (Throwable t) {
      }
      if (data != null) {

        if (data.getDataType() == 1011) {
          // The first peer token seen is kept; a later 1011 with a different token is not
          // confirmed.
          if (destConnectToken == -1) {
            destConnectToken = data.getSeqNumber();
          }
          if (destConnectToken == data.getSeqNumber()) {
            System.out.println("    <*> Transmission connect 30: "+
                (System.currentTimeMillis()-now)+" : "+timeout+" : "+destConnectToken);
            try {
              connection.send(new DataChunk(new byte[0],
                  destConnectToken, -1,
                  (short) 1012));
            } catch (Throwable t) {
            }

          }
        }

        if (data.getDataType() == 1012) {
          // Only a 1012 that echoes this side's token completes the handshake; the new
          // transmission is registered so its later close can be finished in the background.
          if (scrConnectToken == data.getSeqNumber()) {
            // now, this connection is successfully estiblished
            System.out.println("    <*> Transmission connect 40: "+
                (System.currentTimeMillis()-now)+" : "+timeout+" : "+scrConnectToken);
            DataTransmission tx = new DataTransmission(connection, this, destConnectToken, scrConnectToken);
            TransmissionCloserManager.get().addTransmission(tx);
            return tx;
          }
        }

      }
    }
  }

  /**
   * Leaves the connection open; the closer manager, signalled here, keeps sending close requests
   * until the close is finished through closeInternal.
   */
  public void close(Transmission transmissionL) {
    if (transmissionL == null) return;
    DataTransmission transmission = (DataTransmission)transmissionL;
    transmission.terminate();
    TransmissionCloserManager.get().signal();
  }


  public void closeInternal(Transmission transmissionL) {
    if (transmissionL == null) return;
    DataTransmission transmission = (DataTransmission)transmissionL;

    // The connection is closed before the transmission is terminated, and terminate marks it
    // closed even if it was not already.
    connectionManager.close(transmission.getConnection());
    transmission.terminate();
  }
}
