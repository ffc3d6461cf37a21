package lorlelin.communication.oasis.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The NetworkInfo class retains the network information for a particular
 * OASIS node.  It does this by having the address, port, and associated node
 * identifier for a node on the OASIS network.
 */
public class NetworkInfo {

  /**
   * The unique identifier for the node on the OASIS network.
   */
  private long nodeID = -1;

  /**
   * The address of the associated discovery server.
   */
  private String serverAddress = null;

  /**
   * The port of the associated discovery server.
   */
  private int serverPort = -1;

  /**
	 * The WAN mappings (WanInfo) of the node; the first entry supplies
	 * the address and port.
	 */
  private List wanInfos = new ArrayList();

  /**
   * This is the time stamp of the last check of this mapping.
   */
  private long lastCheckTimeStamp = 0;

  /**
   * This is the datagramSocketID that is used for this mapping.
   */
  private int datagramSocketID = -1;

  /**
   * This is the empty constructor used to create a NetworkInfo instance.
   **/
  public NetworkInfo(){
  }

  /**
   * This constructor is used to build a NetworkInfo instance.
   *
   * @param nodeID the node identifier for the node on the OASIS network.
   * @param wanInfos the connection information associated with the node being represented.
   * @param serverAddress the address of the associated discovery server.
   * @param serverPort the port of the associated discovery server.
   */
  public NetworkInfo(long nodeID,List wanInfos,String serverAddress,int serverPort){
    this.nodeID = nodeID;
    this.serverAddress = serverAddress;
    this.serverPort = serverPort;
    // The list is kept by reference, so the caller's later changes to it are visible here.
    // getAddress and getPort need at least one entry.
    this.wanInfos = wanInfos;
  }

  /**
   * Wraps the single address and port in a one-entry WanInfo list so the list-based accessors work
   * unchanged.
   */
  public NetworkInfo(long nodeID,String address,int port,String serverAddress,int serverPort){
    this.nodeID = nodeID;
    this.serverAddress = serverAddress;
    this.serverPort = serverPort;
    ConnectionInfo tmpWANInfo = new ConnectionInfo();
    tmpWANInfo.setAddress(address);
    tmpWANInfo.setPort(port);
    List wanInfos = new ArrayList();
    wanInfos.add(tmpWANInfo);
    this.wanInfos = wanInfos;
  }

  /**
   * Only the socket id and last-check timestamp are guarded by the instance lock; the other fields
   * are accessed without it.
   */
  public synchronized int getDatagramSocketID(){
  	return this.datagramSocketID;
  }
  public synchronized void setDatagramSocketID(int datagramSocketID){
  	this.datagramSocketID = datagramSocketID;
  }

  public long getNodeID() {
    return this.nodeID;
  }
  /**
   * Uses the first WAN entry only. An empty list, as left by the no-argument constructor, makes
   * this and getPort throw IndexOutOfBoundsException.
   */
  public String getAddress(){
	  return ((ConnectionInfo)this.wanInfos.get(0)).getAddress();
  }
  public int getPort(){
	  return ((ConnectionInfo)this.wanInfos.get(0)).getPort();
  }
  public String getServerAddress() {
    return this.serverAddress;
  }
  public int getServerPort(){
    return this.serverPort;
  }
  public List getWanInfos(){
  	return this.wanInfos;
  }
  public synchronized long getLastCheckTimeStamp(){
  	return this.lastCheckTimeStamp;
  }
  /**
   * True if any entry is symmetric; an empty list gives false.
   */
  public boolean hasSymmetricWAN(){
		boolean symmetricWAN = false;
		for (int i=0;i<this.wanInfos.size();i++){
			ConnectionInfo tmpWANInfo = (ConnectionInfo)this.wanInfos.get(i);
			if (tmpWANInfo.isSymmetric()){
				symmetricWAN = true;
				break;
			}
		}
		return symmetricWAN;
	}

  public void setWanInfos(List wanInfos){
    this.wanInfos = wanInfos;
  }
  public synchronized void setLastCheckTimeStamp(long lastCheckTimeStamp){
  	this.lastCheckTimeStamp = lastCheckTimeStamp;
  }

  /**
   * The address is compared ignoring case and the port exactly, both against the first entry only.
   * A null address argument gives false.
   */
  public boolean compareNetworkData(String address,int port){
	  if ( this.getAddress().equalsIgnoreCase(address) && this.getPort() == port ){
		  return true;
	  } else {
		  return false;
	  }
  }

  public String toString(){
    StringBuffer display = new StringBuffer();
    display.append("Network Info [").append(nodeID).append("]");
    for (int i=0;i<this.wanInfos.size();i++){
    	ConnectionInfo tmpWANInfo = (ConnectionInfo)this.wanInfos.get(i);
    	display.append(" [").append(tmpWANInfo.getAddress()).append(":");
      display.append(tmpWANInfo.getPort()).append("]");
      boolean symmetric = tmpWANInfo.isSymmetric();
      if ( symmetric ){
      	display.append(" [symm=").append(symmetric);
      	display.append(", inc=").append(tmpWANInfo.isIncremental());
      	display.append(", incSize=").append(tmpWANInfo.getIncSize()).append("]");
      }
    }

    return display.toString();
  }
}
