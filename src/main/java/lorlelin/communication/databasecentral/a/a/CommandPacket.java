/*
 * Pairs a command ID with its deserialized payload object; the payload is null when the frame
 * carried a zero-length payload.
 */
package lorlelin.communication.databasecentral.a.a;

public class CommandPacket
{
	
	private int commandID = -1;
	private Object payload;
	
	public CommandPacket(int commandID, Object payload)
	{
		this.commandID = commandID;
		this.payload = payload;
	}
	
	
	public int getCommandID()
	{
		return commandID;
	}
	
	public Object getPayload()
	{
		return payload;
	}
	
	
	
}
