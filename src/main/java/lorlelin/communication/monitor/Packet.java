/*
 * Carries a command string between agents with its source id, destination id and broadcast flag.
 * The two-argument constructor sets the destination to 0 and leaves the broadcast flag at its
 * default of 0.
 */
package lorlelin.communication.monitor;

public class Packet {
	private int	src_id;
	private int	des_id;
	private byte isBroadcast;
	private String command;
	
	public Packet (int src_id, int des_id, byte isBroadcast, String command)
	{
		this.src_id=src_id;
		this.des_id=des_id;
		this.isBroadcast=isBroadcast;
		this.command=command;
	}
	public Packet (int src_id, String command)
	  {
	    this.src_id = src_id;
	    this.des_id = 0;
	    this.command = command;
	  }
	public int getSrc_id() {
		return src_id;
	}
	public int getDes_id() {
		return des_id;
	}
	public String getCommand() {
		return command;
	}

	public byte getBroadcast() {
		return isBroadcast;
	}

}
