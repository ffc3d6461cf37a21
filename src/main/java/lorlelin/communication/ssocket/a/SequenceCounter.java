package lorlelin.communication.ssocket.a;

/**
 * This class will perform manipulation of sequence number of sending packet.
 * It is only useful for one connection.
 */

public class SequenceCounter {

    // Maximum sequence number
    private static final int MAX_PACKET_SEQUENCE_NUMBER = 8192;
    
    /* ** Sequence numbers from 0 to MAX_PACKET_SEQUENCE_NUMBER - 1 ** */
    
    // Current sequence number of the packet
    private int currentSequenceNumber = 0;

    /**
     * Constructor.
     *
     */
    public SequenceCounter() {    
    }

    /**
     * Update the value of next sequence number. When this function is called, you 
     * get the correct next packet sequence number.
     * This function should be the latest function performed after all manipulations, 
     * but before calling getCurrentSequenceNumber().
     */
    public void updateNextSequenceNumber() {

      // Update sequence number
      currentSequenceNumber++;
      
      // Adjust new value
      currentSequenceNumber %= MAX_PACKET_SEQUENCE_NUMBER; 
    }

    /**
     * Get current sequence number without changing its value
     *
     * @return the current sequence number
     */
    public int getCurrentSequenceNumber() {
      // The range is 0..8191, and updateNextSequenceNumber wraps 8191 to 0. So the value always
      // fits a 16-bit short, which writeShort stores unchanged.
      return currentSequenceNumber;
    }

}
