package lorlelin.communication.server.nio;

import java.nio.ByteBuffer;

/**
 * Holds either a short command or a data packet. Sizes are parsed only on first request.
 */
public class ReceivedPacket {
  public byte [] command = null;
  public byte [] packetData = null;
  /**
   * Sentinel meaning not yet parsed. A command never sets the overhead size, so each request
   * parses again.
   */
  private static final int NULL_VALUE = -830299334;
  private int packetSize = NULL_VALUE;
  private int packetOverheadSize = NULL_VALUE;

  public ReceivedPacket (byte [] command, byte [] packetData) {
    this.command = command; 
    this.packetData = packetData;
  } // end of constructor

  public synchronized int getPacketSize () {
    if (packetSize == NULL_VALUE)
      extractPacketSize ();
    return packetSize;
  } // end of method

  public synchronized int getPacketOverheadSize () {
    if (packetOverheadSize == NULL_VALUE)
      extractPacketSize ();
    return packetOverheadSize;
  } // end of method

  private synchronized void extractPacketSize () {
    if (packetData != null) {
      // packet size is the 1st integer, overhead size is 4 + 2nd integer
      try {
        ByteBuffer buf = ByteBuffer.wrap (packetData);
        packetSize = buf.getInt (0);
        // Header ints 15008 and 5004 give packetSize 15008 and overhead 5008, the 8 header bytes
        // included.
        packetOverheadSize = buf.getInt (4) + 4;
      } catch (Throwable t) {}
    } else {
      // short command just return the value
      try {
        if (command != null)
          packetSize = ByteBuffer.wrap (command).getInt (0);
      } catch (Throwable t) {}
    }
  } // end of method


} // end of class
