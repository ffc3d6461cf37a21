package lorlelin.service.device.translator;

import java.util.Vector;

import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.Message;

/**
 * Holds pending calls as ReturnMessage entries keyed by caller ID plus sequence number. Every
 * method except init and terminate locks the register.
 */
public class CallRegister
{
	
	private Vector register = null;

	/**
	 * Initializes the CallRegister.
	 */
	public void init()
	{
		// init must run before any other method, because the register is null until then.
		register = new Vector(5,5);		
	}

	/**
	 * Does the cleanup of CallRegister. 
	 */
	public void terminate()
	{
		//Send Exception message to all pending requests.
		Message exception = MessageFactory.createExceptionMessage(1234567890L);
		exception.addParameterString("Translator Call Register Terminate");
		clearAllCalls(exception);
	}
	
	/**
	 * Get the number of pending Calls that are in the call register
	 * 
	 * @return
	 */
	public synchronized int getCount()
	{
		return register.size();
	}
	
	/**
	 * Add a call to the call register.
	 * 
	 * @param returnMessage
	 * @return
	 */
	public synchronized boolean add(ReturnMessage returnMessage)
	{
		//Check if it is a duplicate request.
		ReturnMessage existingReturnMessage = getReturnMessage(returnMessage.getCallerID(), returnMessage.getSequenceNumber());
		// A second call with the same caller ID and sequence number is refused with false, and the
		// existing entry stays unchanged. The lookup and the insert hold one lock, so two threads
		// cannot both add the same key.
		if (existingReturnMessage != null)
			return false;
		register.addElement(returnMessage);
		return true;
	}

	/**
	 * Clear all calls setting the return message variable
	 * to the value of the parameter.
	 * 
	 * @param exception
	 */
	public synchronized void clearAllCalls(Message exception)
	{
		// Every pending entry gets the same message before the list is emptied, so each entry's
		// isMessageSet becomes true instead of being dropped unset.
		for (int i=0; i < register.size(); i++)
		{
			ReturnMessage returnMessage = (ReturnMessage)register.elementAt(i);
			returnMessage.setMessage(exception);
		}
		register.removeAllElements();		
	}

	/**
	 * Returns the return message for the specified callerID and 
	 * sequence number. If the value does not exist then null
	 * is returned.
	 * 
	 * @param callerID
	 * @param sequenceNum
	 * @return
	 */
	public synchronized ReturnMessage getReturnMessage(long callerID, int sequenceNum)
	{
		ReturnMessage returnMessage = null;
		for (int i=0; i < register.size(); i++)
		{
			returnMessage = (ReturnMessage)register.elementAt(i);
			if (returnMessage.getCallerID() == callerID && returnMessage.getSequenceNumber() == sequenceNum)
				return returnMessage;
		}
		return null;
	}

	/**
	 * Removes the specified callerID, sequenceNumber from 
	 * the CallRegister.
	 * 
	 * @param callerID
	 * @param sequenceNum
	 */
	public synchronized void remove(long callerID, int sequenceNum)
	{
		ReturnMessage returnMessage = null;
		// At most one entry can match because add keeps keys unique. A key that is not present is
		// ignored.
		for (int i=0; i < register.size(); i++)
		{
			returnMessage = (ReturnMessage)register.elementAt(i);
			if (returnMessage.getCallerID() == callerID && returnMessage.getSequenceNumber() == sequenceNum)
			{
				register.removeElementAt(i);
				return;
			}
		}		
	}
}
