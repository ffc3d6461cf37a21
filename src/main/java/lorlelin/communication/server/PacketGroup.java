/*
 * Collects DataTransmissionUnits and joins them into one byte array, keeping the running byte
 * total that ConnectionHandler checks against its 850-byte limit. Every method is synchronized on
 * the group.
 */
package lorlelin.communication.server;

import java.util.Vector;

public class PacketGroup {
  private Vector group = null;
  private int totalSize = 0;
  
  public PacketGroup() {    
    // Starts with room for 64 units and grows by 64 at a time.
    group = new Vector(64,64);
  }
  
  public synchronized void add(DataTransmissionUnit dtu) {
    
    if(dtu == null) {
      return;
    }
    
    // Null and empty units are dropped, so totalSize counts only stored bytes.
    if(dtu.byteArraySize <= 0) {
      return;
    }
    
    totalSize += dtu.byteArraySize;
    group.addElement(dtu);
  }
  
  public synchronized int getTotalSize() {
    return totalSize;
  }
  //////////////////////////////////////////////////
  public synchronized byte[] groupToByteArray() {
    if(group.size() == 0) {
      return null;
    }
    ////////////////////////////////////////////////
    if(group.size() == 1) {
      DataTransmissionUnit dtu = (DataTransmissionUnit)group.elementAt(0);
      
      // A single unit whose array is exactly its payload is returned without copying, so the
      // caller gets the unit's own array.
      if(dtu.overheadOffset == 0 &&
          dtu.byteArrayMessage.length == dtu.byteArraySize) {
        totalSize = 0;
        group.removeAllElements();
        
        return dtu.byteArrayMessage;
      }
    }
    //////////////////////////////////////////////////
    byte[] result = new byte[totalSize];
    DataTransmissionUnit dtu = null;
    int offset = 0;
    for(int i=0; i<group.size(); i++) {      
      dtu = (DataTransmissionUnit)group.elementAt(i);
      
      System.arraycopy(dtu.byteArrayMessage, dtu.byteArrayOffset,
                       result, offset, dtu.byteArraySize);
      offset += dtu.byteArraySize;
    }
    //////////////////////////////////////////////////
    totalSize = 0;
    group.removeAllElements();
    
    return result;
  }
  //////////////////////////////////////////////////
  public synchronized int getCount() {
    return group.size();
  }
}
