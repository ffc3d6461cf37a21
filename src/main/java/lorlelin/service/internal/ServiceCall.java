package lorlelin.service.internal;

import lorlelin.service.b.Service;
import lorlelin.service.b.Message;
import lorlelin.service.internal.engine.ReturnMessages;

/**
 * Holds one service call: the caller, the service, the input message and the return messages of
 * the latest call. A caller or service ID of -1 means it is not set yet.
 */
public class ServiceCall implements Service
{
	private long callerID;
	private long serviceID;

	private InternalMessage internalInputMessage;
	private lorlelin.service.b.UpdateMessageListener updateMessageListener;

	private ReturnMessages returnMessages;

	// Constructor
	public ServiceCall()
	{
		callerID = -1;
		serviceID = -1;

		internalInputMessage = null;
		updateMessageListener = null;

		returnMessages = null;
	}

	/**
	 * Set basic service information.
	 */
	public void setServiceInfo(long callerID, long serviceID, Message inputMessage)
	{
		setCallerID(callerID);
		setServiceID(serviceID);
		setInputMessage(inputMessage);
	}

	/**
	 * Set callerID.
	 */
	public void setCallerID(long callerID)
	{
		this.callerID = callerID;
	}

	/**
	 * Get callerID.
	 */
	public long getCallerID()
	{
		return callerID;
	}

	/**
	 * Set serviceID.
	 */
	public void setServiceID(long serviceID)
	{
		this.serviceID = serviceID;
	}

	/**
	 * Get serviceID.
	 */
	public long getServiceID()
	{
		return serviceID;
	}

	/**
	 * Set user inputMessage. Only an InternalMessage of the input type (0) is accepted.
	 */
	public void setInputMessage(Message inputMessage)
	{
		// Anything other than an InternalMessage of type 0 is ignored without notice, and the
		// previous input stays.
		if(inputMessage instanceof InternalMessage == false)
			return;
		if(inputMessage.getMessageType() != 0)
			return;

		this.internalInputMessage = (InternalMessage)inputMessage;
	}

	/**
	 * Get user inputMessage.
	 */
	public Message getInputMessage()
	{
		return this.internalInputMessage;
	}

	/**
	 * Set the listener.
	 */
	public void setUpdateMessageListener(lorlelin.service.b.UpdateMessageListener updateMessageListener)
	{
		this.updateMessageListener = updateMessageListener;
	}

	/**
	 * Get the listener.
	 */
	public lorlelin.service.b.UpdateMessageListener getUpdateMessageListener()
	{
		return this.updateMessageListener;
	}

	/**
	 * Cancel the service call.
	 * The input message is marked as cancelled, and every receiver
	 * that has no return message yet gets an exception message.
	 */
	public void cancel()
	{
		// Mark the input message as cancelled.
		if (this.internalInputMessage != null)
		{
			this.internalInputMessage.setIsCancelled(true);
		}

		// Set exception messages for the receivers that have not replied yet.
		if (returnMessages != null)
		{
			// Only slots with no reply yet get the exception message; replies already received are
			// kept. Each slot has its own try, so one failure does not stop the rest.
			int count = returnMessages.getMessagesCount();
			for (int i = 0; i < count; i++)
			{
				try
				{
					if(returnMessages.isMessageSet(i) == false)
					{
						Message msg = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_SERVICE_CANCELLED);
							msg.addParameterInt(1234567890);
							msg.addParameterString("Service is cancelled by caller.");

						// Set message.
						returnMessages.setMessage(msg, i);
					}
				}
				catch (Exception e)
				{
					System.out.println("Error in cancelling service: " + e);
				}
			}
		}
	}

	//-------------------------------------------------
	// Synchronized call.
	//-------------------------------------------------

	/**
	 * Call a service on a device.
	 * @param receiverID
	 * @return the return message of the receiver.
	 */
	public Message call(long receiverID) throws Exception
	{
		return callInternal(receiverID, Long.MIN_VALUE, -1);
	}

	/**
	 * Call a service on a device with the given lockID.
	 * The last argument is not passed on; -1 is always used.
	 */
	public Message callInternal(long receiverID, long lockID, int hasPrivilege) throws Exception
	{
		// An input message must have been set through setInputMessage, or this throws
		// NullPointerException. Clearing the flag lets a cancelled ServiceCall be called again.
		internalInputMessage.setIsCancelled(false);

		// construct returnMessages.
		long[] receiverIDs = new long[1];
		receiverIDs[0] = receiverID;
		// Replaced on every call, so cancel() and getReturnMessages() refer only to the latest
		// call.
		returnMessages = new ReturnMessages(receiverIDs);

		lorlelin.service.internal.engine.DeviceManager.getDeviceManager().call(this, receiverIDs, lockID, -1);

		// There is a single receiver, so its reply is in slot 0.
		return returnMessages.getMassages()[0];
	}

	/**
	 * Call a Service on multiple devices.
	 * @param receiverIDs long[]
	 * @return the return messages, one per receiver.
	 */
	public Message[] call(long[] receiverIDs) throws Exception
	{
		return callInternal(receiverIDs, Long.MIN_VALUE, -1);
	}

	/**
	 * Call a Service on multiple devices with the given lockID.
	 * The last argument is not passed on; -1 is always used.
	 */
	public Message[] callInternal(long[] receiverIDs, long lockID, int hasPrivilege) throws Exception
	{
		internalInputMessage.setIsCancelled(false);
		returnMessages = new ReturnMessages(receiverIDs);

		lorlelin.service.internal.engine.DeviceManager.getDeviceManager().call(this, receiverIDs, lockID, -1);

		return returnMessages.getMassages();
	}

	//-------------------------------------------------
	// ReturnMessage related.
	//-------------------------------------------------

	/**
	 * Get the return messages of the last call.
	 */
	public ReturnMessages getReturnMessages()
	{
		return returnMessages;
	}
}
