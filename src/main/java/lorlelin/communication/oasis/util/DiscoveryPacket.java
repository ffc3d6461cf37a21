package lorlelin.communication.oasis.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * This class is used to build discovery packets in the OASIS
 * network implementation.  It has methods to encode and decode
 * the different discovery packets on the network.
 *
 */
public class DiscoveryPacket {
	/**
	 * Each response code is its request code plus 1, and RECEIVEDINFO_PART_A is 20. Codes in use
	 * are 0, 20, 30-31, 40-41, 46-47 and 50-51, and new types must avoid them.
	 */
	public static final int SEND_RECEIVE_OFFSET = 20;

	public static final int SENDINFO_PART_A = 0;
	public static final int RECEIVEDINFO_PART_A = SENDINFO_PART_A+SEND_RECEIVE_OFFSET;

	public static final int GETBINDINGINFO = 30;
	public static final int BINDINGINFORESPONSE = GETBINDINGINFO+1;

	public static final int KEEPALIVEREQUEST = 40;
	public static final int KEEPALIVERESPONSE = KEEPALIVEREQUEST+1;

	public static final int NICPROBEREQUEST = 46;
	public static final int NICPROBERESPONSE = NICPROBEREQUEST+1;

	public static final int ECHOREQUEST = 50;
	public static final int ECHORESPONSE = ECHOREQUEST+1;

	/**
	 * The random number generator that is used to generate unique transaction id's.
	 */
	private static Random random = new Random();

	/**
	 * The unique id for a message transaction.  This is used to associate requests
	 * and responses.
	 */
	private long transactionId = -1;

	/**
	 * The message type that should be in the packet.
	 */
	private int messageType = -1;

	/**
	 * The source node id that is contained in the packet.
	 */
  private long srcNodeId = -1;

	/**
	 * The node id that has been stored in the packet.
	 */
  private long nodeId = -1;
  private List wanInfos = new ArrayList();
  /**
   * The receive time is never encoded, so it only holds meaning on the local side.
   */
  private long receiveTime = -1;

	/**
	 * This constructor creates an empty packet, e.g. to be filled from received data.
	 */
	public DiscoveryPacket(){
	}

	/**
	 * This constructor should be used to create new packets to be sent through the
	 * network.
	 */
	public DiscoveryPacket(NetworkInfo networkInfo){
		// Shares the NetworkInfo's list instead of copying it, so changes to either object's list
		// affect both.
		this.setNodeId(networkInfo.getNodeID());
		this.setWanInfos(networkInfo.getWanInfos());
	}

	public String getAddress(){
		// An empty list gives "" here and -1 from getPort, rather than throwing as NetworkInfo
		// does.
		return (this.wanInfos.size()>0) ? ((ConnectionInfo)this.wanInfos.get(0)).getAddress() : "";
	}

	public int getPort(){
		return (this.wanInfos.size()>0) ? ((ConnectionInfo)this.wanInfos.get(0)).getPort() : -1;
	}

	public int getMessageType(){
		return this.messageType;
	}
	
  public long getSrcNodeId(){
  	return this.srcNodeId;
  }

	/**
	 * The node id that has been stored in the packet.
	 */
  public long getNodeId(){
  	return this.nodeId;
  }
  public long getTransactionId(){
  	return this.transactionId;
  }
  public long getReceiveTime(){
  	return this.receiveTime;
  }

  public List getWanInfos(){
    return this.wanInfos;
  }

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

	/**
	 * Replaces the whole list with a single entry, dropping any previous ones.
	 */
	public void setWanInfo(String address,int port){
		List tmpWanInfos = new ArrayList();
		tmpWanInfos.add(new ConnectionInfo(address,port));
		this.setWanInfos(tmpWanInfos);
	}

  public void setMessageType(int messageType){
    this.messageType = messageType;
  }
  public void setSrcNodeId(long srcNodeId){
    this.srcNodeId = srcNodeId;
  }
  public void setNodeId(long nodeId){
    this.nodeId = nodeId;
  }
  public void setTransactionId(long transactionId){
    this.transactionId = transactionId;
  }
  public void setReceiveTime(long receiveTime){
    this.receiveTime = receiveTime;
  }
  public void setWanInfos(List wanInfos){
    this.wanInfos = wanInfos;
  }

	/**
	 * This method is responsible for building a random transaction id that can
	 * be tagged on a discovery packet.
	 */
	public static long buildTransactionId(){
		// Returns a random 64-bit value that is not checked against ids already in use.
		return DiscoveryPacket.random.nextLong();
	}

  /**
   * The layout is big-endian: transaction id 8 bytes, type 4, source node 8, node 8, WAN count 4,
   * then each WanInfo. With no WanInfos the result is 32 bytes.
   */
  public static byte[] encode(DiscoveryPacket discoveryPacket)
    throws Exception{

    ByteArrayOutputStream bout = new ByteArrayOutputStream(850);
    DataOutputStream dout = new DataOutputStream(bout);

		// Store all the DiscoveryPacket details
		dout.writeLong(discoveryPacket.getTransactionId());
    dout.writeInt(discoveryPacket.getMessageType());
    dout.writeLong(discoveryPacket.getSrcNodeId());
    dout.writeLong(discoveryPacket.getNodeId());

		List wanInfos = discoveryPacket.getWanInfos();
		dout.writeInt(wanInfos.size());
		for (int i=0;i<wanInfos.size();i++){
			ConnectionInfo tmpWANInfo = (ConnectionInfo)wanInfos.get(i);
			tmpWANInfo.encode(dout);
		}

    // The bytes are taken before closing; closing the byte-array streams does not discard them.
    byte[] result = bout.toByteArray();

    dout.close();
    bout.close();
    return result;
  }

  /**
   * Fields must be read in exactly the order encode writes them, so any change there must be
   * mirrored here. Bytes after the last WanInfo are ignored, short input throws EOFException, and
   * a negative count gives an empty list.
   */
  public static DiscoveryPacket decode(byte[] message)
    throws Exception{

    ByteArrayInputStream bin = new ByteArrayInputStream(message);
    DataInputStream din = new DataInputStream(bin);

    DiscoveryPacket packet = new DiscoveryPacket();
    packet.setTransactionId(din.readLong());
    packet.setMessageType(din.readInt());
    packet.setSrcNodeId(din.readLong());
    packet.setNodeId(din.readLong());

		int numOfWanInfos = din.readInt();
		List wanInfos = new ArrayList();
		for (int i=0;i<numOfWanInfos;i++){
			ConnectionInfo tmpWANInfo = new ConnectionInfo();
			tmpWANInfo.decode(din);
			wanInfos.add(tmpWANInfo);
		}
		packet.setWanInfos(wanInfos);

    din.close();
    bin.close();

    return packet;
  }

}
