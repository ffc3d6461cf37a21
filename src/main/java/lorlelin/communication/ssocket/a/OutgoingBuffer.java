package lorlelin.communication.ssocket.a;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This class will store all outgoing data that the client or server will
 * send out.
 */

public class OutgoingBuffer {

    private Vector data = null; // vector of byte[]
    private SequenceCounter seq = null;
    private int totalByteInBuffer = 0;
    
    // The time-stamp of the last time the packet is gotten
    private long timeStampOfLastGetData = 0;
	
    /**
     * We will not store this number of bytes or more.
     * putData throws an IOException if the buffer would reach this size.
     */
    private static final int MAX_TOTAL_BYTES_TO_BUFFER = 500000;
    
    /**
     * Constructor.
     */
    public OutgoingBuffer() {
        data = new Vector(20, 5);
        seq = new SequenceCounter();
    }
    
    /**
     * Store a packet data
     *
     * @param packetData byte[]
     * @throws IOException when exceeding buffer limit
     */
    public void putData(byte[] packetData) throws IOException {
      // The comparison is strict, so the total stays at most 499999. For example, 499990 buffered
      // plus 10 more bytes throws.
      if (totalByteInBuffer + packetData.length < MAX_TOTAL_BYTES_TO_BUFFER) {
        data.addElement(packetData);
        totalByteInBuffer += packetData.length;
      } else {
        throw new IOException("Outgoing Buffer overflow.");
      }
    }
    
    /**
     * Get total bytes in the buffer.
     *
     * @return int The data buffered in the outgoing buffer
     */
    public int getTotalByteInBuffer() {
      return totalByteInBuffer;
    }
    
    /**
     * Get all buffered data
     *
     * @param tunnelSessionID int
     * @return byte[] Null if there is no data to send
     * @throws IOException
     */
    public byte[] getData(int tunnelSessionID) throws IOException {

        // The layout is a 4-byte total length including the 10-byte header, a 4-byte session id, a
        // 2-byte sequence, then all buffered packets in insertion order. For example, packets of
        // 100 and 50 bytes give length 160.
        if (data.size() > 0)
        {
            // Header: packet length (4) + session id (4) + sequence num (2)
            int packetSize = 10;

            // Determine the buffer size
            byte[] packet;
            for (int i = 0; i < data.size(); i++) {
              
                packet = (byte[])data.elementAt(i);
                packetSize += packet.length;
            }
                        
            ByteArrayOutputStream bOut = new ByteArrayOutputStream(packetSize);
            DataOutputStream dOut = new DataOutputStream(bOut);

            dOut.writeInt(packetSize);                            // write packet length
            dOut.writeInt(tunnelSessionID);                       // write packet session id
            // The sequence is written before it is advanced, so the first bundle carries 0.
            dOut.writeShort(seq.getCurrentSequenceNumber());      // write packet sequence num 
            
            for (int i = 0; i < data.size(); i++) {
              
                packet = (byte[])data.elementAt(i);
                dOut.write(packet); // write
                dOut.flush();
            }            
                        
            packet = bOut.toByteArray();

            dOut.close();
            bOut.close();
           
            // The buffer is cleared and the sequence advanced only after the bundle was built. If
            // a write throws, the data stays queued.
            data.removeAllElements();            
            totalByteInBuffer = 0;
            seq.updateNextSequenceNumber();
    
            // Set time-stamp of the last get
            timeStampOfLastGetData = System.currentTimeMillis();
            
            return packet;

        } // end if

        // Set time-stamp of the last get
        timeStampOfLastGetData = System.currentTimeMillis();
                
        return null;
     }

    /**
     * Get time-stamp of the last time the packet is gotten
     *
     * @return long
     */
    public long getTimeStampOfLastGetData() {
      return timeStampOfLastGetData;
    }
    
    /**
     * Close all opened streams and data buffers
     */
    public void close() {

      try {
        if (data != null) {
          data.removeAllElements();  
          data = null;
        }

        // reset all values
        totalByteInBuffer = 0;
        // After close, data and seq are null, and putData or getData throw NullPointerException.
        seq = null;

      } catch (Exception e) {}
    }
    
}
