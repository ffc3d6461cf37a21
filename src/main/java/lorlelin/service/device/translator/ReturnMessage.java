package lorlelin.service.device.translator;

import lorlelin.service.b.Message;

/**
 * Slot for one pending call, identified by caller ID and sequence number. The ID fields start at
 * MIN_VALUE until they are set.
 */
public class ReturnMessage
{
	private int sequenceNumber = Integer.MIN_VALUE;
	private long callerID = Long.MIN_VALUE;
	private long serviceID = Long.MIN_VALUE;
	
	private Message message = null;
	
	/**
	 * This flag is kept separately from message because null can be set as the message. Use
	 * isMessageSet, not a null check, to tell whether a reply was stored.
	 */
	private boolean isMessageSet = false;

	/**
	 * Sets the callerID for this return message item.
	 * 
	 * @param newCallerID
	 */
	public void setCallerID(long newCallerID)
	{
		callerID = newCallerID;
	}
	
	/**Gets the callerID for this return message item. */
	public long getCallerID()
	{
		return callerID;
	}

	/**
	 * Sets the serviceID for this return message item.
	 * 
	 * @param newServiceID
	 */
	public void setServiceID(long newServiceID)
	{
		serviceID = newServiceID;
	}
	
	/**Gets the serviceID for this return message item. */
	public long getServiceID()
	{
		return serviceID;
	}
	
	/**
	 * Sets the sequenceNumber for this return message item.
	 * 
	 * @param sequenceNum
	 */
	public void setSequenceNumber(int sequenceNum)
	{
		sequenceNumber = sequenceNum;
	}
	
	/**Gets the sequenceNumber for this return message item. */
	public int getSequenceNumber()
	{
		return sequenceNumber;
	}


	/**
	 * Gets the return message
	 * @return message
	 */
	public Message getMessage()
	{
		return message;
	}
	
	/**
	 * Sets the return message. 
	 * 
	 * @param newMessage
	 */
	public synchronized void setMessage(Message newMessage)
	{
		this.message = newMessage;
		this.isMessageSet = true;
	}
	
	/**
	 * Returns true if the message is set otherwise false,
	 * note that null could be set to the message.
	 * 
	 * @return
	 */
	public synchronized boolean isMessageSet()
	{
		return this.isMessageSet;
	}
}
