/*
 * Holds one frame of the socket protocol: a request flag, a sequence number and a text body, in
 * the order they go over the wire.
 */
package lorlelin.communication.messaging;

public class SocketMessage
{
	private boolean request;
	
	private long sequenceNumber;
	
	private String message;
	
	public SocketMessage(boolean request, long sequenceNumber, String message)
	{
		this.message = message;
		this.request = request;
		this.sequenceNumber = sequenceNumber;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public boolean isRequest()
	{
		return request;
	}
	
	public long getSequenceNumber()
	{
		return sequenceNumber;
	}
	
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	public void setRequest(boolean request)
	{
		this.request = request;
	}
	
	public void setSequenceNumber(long sequenceNumber)
	{
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * Puts each field on its own line as a name plus bracketed value, for example [sequenceNumber]
	 * [7]; a null message prints as null.
	 */
	public String toString()
	{
		StringBuffer strToReturn = new StringBuffer("Socket Message:\n");
		strToReturn.append("[request]").append(" [").append(request).append("]\n");
		strToReturn.append("[sequenceNumber]").append(" [").append(sequenceNumber).append("]\n");
		strToReturn.append("[message]").append(" [").append(message).append("]\n");
		return strToReturn.toString();		
	}	
}
