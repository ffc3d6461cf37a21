/*
 * Holds the three header fields that readOverhead has already validated. The fields are set only
 * through the constructor, and the -1 defaults are always overwritten. The mode tests compare
 * against the SEND and ACK constants of CommandProtocol.
 */
package lorlelin.communication.databasecentral.a.a;

public class Overhead
{

	private short version = -1;
	private short transmissionMode = -1;
	private int sequence = -1;
	
	public Overhead(short version, short transmissionMode, int sequence)
	{
		this.version = version;
		this.transmissionMode = transmissionMode;
		this.sequence = sequence;
		
	}//end constructor

	
	public short getVersion()
	{
		return version;
	}//end getVersion(.)
	
	public boolean isTransmisisonModeSend()
	{
		return transmissionMode == CommandProtocol.SEND;
	}//end isTransmisisonModeSend(.)
	
	public boolean isTransmisisonModeAck()
	{
		return transmissionMode == CommandProtocol.ACK;
	}//end isTransmisisonModeAck(.)
	
	public int getSequence()
	{
		return sequence;
	}//end getSequence(.)
	
	
}//end Overhead
