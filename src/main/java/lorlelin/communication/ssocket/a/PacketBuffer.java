package lorlelin.communication.ssocket.a;

import java.util.Vector;

/**
 * This class will store all packets that are not having exactly expected
 * incoming packet sequence number.
 * The buffer stores maximum 17 packets
 */

public class PacketBuffer {

    /**
     * These two vectors are parallel: entry i of one belongs to entry i of the other. Every add
     * and remove must touch both at the same index.
     */
    private Vector packetSequenceNumPool = null; // vector of Integer
    private Vector packetPool = null;    // vector of byte[]
    private SequenceCounter seq = null;
    
    /** 
     * We will not store more than MAX_NUMBER_BUFFERED_PACKETS packets
     */
    private static final int MAX_NUMBER_BUFFERED_PACKETS = 17;
    
    /**
     * Constructor.
     *
     */
    public PacketBuffer() {

      // The initial capacity of 20 is above the 17-entry cap, so these vectors do not grow in
      // normal use.
      packetSequenceNumPool = new Vector(20, 1);
      packetPool = new Vector(20, 1);
      // This counter tracks the next expected incoming sequence. It advances only through
      // updateExpectedPacketSequence.
      seq = new SequenceCounter();
    }
    
    /**
     * Get buffered data from a specified packet sequence number.
     * If the packet is not available, return null.
     *
     * @param packetSeqNum int The sequence number of the packet
     * @return byte[] The packet data
     */
    public byte[] getBufferedData(int packetSeqNum) {
        
        if (packetPool.size() == 0) {
            return null;
        }
        
        Integer tempSequenceNumber = null;
        byte[] packet = null;
        for (int i = 0; i < packetPool.size(); i++) {
          
          // We are looking for specified packet sequence number
          tempSequenceNumber = (Integer)packetSequenceNumPool.elementAt(i);
          // The search is linear and takes the first match. Duplicate sequence numbers can both be
          // stored and come back in insertion order.
          if (tempSequenceNumber.intValue() == packetSeqNum) {
            
            // Found the packet => return with packet data
            packet = (byte[])packetPool.elementAt(i);
            
            // Remove buffered packet
            packetPool.removeElementAt(i);
            packetSequenceNumPool.removeElementAt(i);  
            
            return packet;
          }  
        }

        return null;
    }
    
    /**
     * Get expected next incoming packet sequence number without changing 
     * its value.
     *
     * @return int The sequence number of the next packet
     */
    public int getExpectedPacketSequence() {
      return seq.getCurrentSequenceNumber();
    }
    
    /**
     * A valid data packet with a correct packet sequence number has received. 
     * Update the next expected packet sequence number.
     * This function must be stay in the end of all packet handling procedures.
     */
    public void updateExpectedPacketSequence() {
      seq.updateNextSequenceNumber();
    }
    
    /**
     * Store a packet into the buffer.
     * false, if the buffer is overflow, and no buffer space to store new packet
     *
     * @param data byte[]
     * @param sequenceNum int
     * @return boolean
     */
    public boolean storeData(byte[] data, int sequenceNum) {
        
      // Check buffer size  
      if (packetPool.size() < MAX_NUMBER_BUFFERED_PACKETS) {  
      
        // Once 17 packets are held, nothing is stored and false is returned. The caller decides
        // what to do.
        packetPool.addElement(data);
        packetSequenceNumPool.addElement(new Integer(sequenceNum));
        return true;
      }
      
      return false;
    }
    
    /**
     * Close the packet buffer
     *
     */
    public void close() {
      
        // Remove all remaining buffered packets
        try {
            // After close both vectors are null, so later get or store calls throw
            // NullPointerException.
            if (packetPool != null) {
                packetPool.removeAllElements();
                packetPool = null;
            }
        } 
        catch (Exception e) {}

        try {
            if (packetSequenceNumPool != null) {
                packetSequenceNumPool.removeAllElements();
                packetSequenceNumPool = null;
            }
        }
        catch (Exception e) {}
    }
    
    
}
