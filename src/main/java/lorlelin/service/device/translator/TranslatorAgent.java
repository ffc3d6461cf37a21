package lorlelin.service.device.translator;

import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.UpdateMessageListener;
import lorlelin.service.b.Message;
import lorlelin.service.device.DeviceProperty;
import lorlelin.service.device.Device;
import lorlelin.service.internal.ServiceConstants;

/**
 * Agent for one device, identified by device ID. start and stop register it with the Translator's
 * AgentRegister, which keeps one agent per device ID.
 */
public class TranslatorAgent implements Device
{
	/**DeviceID and deviceTypeID for this instance */
	protected long deviceID = Long.MIN_VALUE;
	protected long deviceTypeID = Long.MIN_VALUE;

	private boolean deviceConnectionStatus = false;
	private boolean propertyRefreshStatus = false;
	
	/**Alarm information for this device instance */ 
	private AlarmMessage alarmMessage = null;
	
	/**
	 * Instance variables are set.
	 */
	public TranslatorAgent(long newDeviceID, long newDeviceTypeID)
	{
		this.deviceID = newDeviceID;
		this.deviceTypeID = newDeviceTypeID;
	}
	
	/**
	 * Start the agent by adding it to the agent register of the translator.
	 * 
	 * @exception Exception
	 */
	public void start() throws Exception
	{
		// If an agent with this device ID is already registered, the register is left unchanged.
		Translator.getTranslator().getAgentRegister().addAgent(this);
	}
	
	/**
	 * Stop the agent by removing it from the agent register of the translator.
	 * 
	 * @exception Exception
	 */
	public void stop() throws Exception
	{
		Translator.getTranslator().getAgentRegister().removeAgent(getDeviceID());
	}

	/**
	 * Returns the current status for the property refresh attribute.
	 * 
	 * @return
	 */
	public synchronized boolean isPropertyRefreshStatus()
	{
		return this.propertyRefreshStatus;
	}
	
	/**
	 * Sets the propertyRefreshStatus attribute
	 * 
	 * @param propertyRefreshStatus
	 */
	public synchronized void setPropertyRefreshStatus(boolean propertyRefreshStatus)
	{
		this.propertyRefreshStatus = propertyRefreshStatus;
	}
	
	/**gets the current state of the device.
	 * @return
	 */
	public synchronized boolean getDeviceConnectionStatus()
	{
		return this.deviceConnectionStatus;
	}
	
	/**
	 * Returns the AlarmMessage object for this device instance.
	 * 
	 * @return
	 */
	public synchronized AlarmMessage getAlarmMessage()
	{
		return alarmMessage;
	}
	
	/**
	 * Sets the AlarmMessage object for this device instance
	 * 
	 * @param alarmMessage
	 */
	public synchronized void setAlarmMessage(AlarmMessage alarmMessage)
	{
		this.alarmMessage = alarmMessage;
	}
	
	/**
	 * sets the current state of the device.
	 * @param status
	 */
	public synchronized void setDeviceConnectionStatus(boolean status)
	{
		deviceConnectionStatus = status;
	}

	/**
	 * Processes the specified service. This is the public method that is 
	 * used to send commands to this translator agent.
	 * 
	 * @param callerID
	 * @param serviceID
	 * @param inputMessage
	 * @param updateMessageListener
	 * @return
	 */
	public Message processService(long callerID, long serviceID, 
			Message inputMessage, UpdateMessageListener updateMessageListener)
	{
		try
		{
			Message returnMessage = null;

			// While the connection flag is false the device is not contacted, and an exception
			// message is built locally instead.
			if (!getDeviceConnectionStatus())
			{
				returnMessage = MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_N0_SUCH_DEVICE_CONNECTED);
				returnMessage.addParameterString("Unable to communicate with physical device");
			}
			else
			{
				//Send message to the device 5000 is the timeout
				returnMessage = Translator.getTranslator().relayMessage(callerID, getDeviceID(), serviceID, inputMessage, updateMessageListener, 5000);
			}
			return returnMessage;
		}
		catch (Exception e)
		{
			// Any exception is printed and null is returned, so callers must handle a null result
			// as well as exception messages.
			System.out.println("Error in process service of agent: " + e);
			return null;
		}
	}

	/**
	 * Returns the deviceID for this agent.
	 * @return
	 */
	public long getDeviceID()
	{
		return deviceID;
	}
	
	/**
	 * Returns the deviceTypeID for this agent.
	 * @return
	 */
	public long getDeviceTypeID()
	{
		return deviceTypeID;
	}
	
	/**
	 * First step of an update: prepare, then commit, or cancel on failure. A null or empty array
	 * throws before anything is sent. The message layout is a short count, then each property's
	 * service ID, name and value.
	 */
	public void preparePropertyUpdate(DeviceProperty[] updatedProperties) throws Exception
	{
		if (updatedProperties == null)
      throw new Exception("Invalid propertyUpdate (NULL).");
    if (updatedProperties.length == 0)
      throw new Exception("Invalid propertyUpdate (EMPTY).");

    Message packedMessage
      = MessageFactory.createInputMessage(1158L);
    // The count is cast to short, so lengths above 32767 do not fit; 32768 would be written as
    // -32768.
    packedMessage.addParameterShort((short) updatedProperties.length);
    for (int i = 0; i < updatedProperties.length; i++)
    {
      packedMessage.addParameterLong(updatedProperties[i].getAssociatedServiceID());
      packedMessage.addParameterString(updatedProperties[i].getName());
      readPropertyValue(updatedProperties[i], packedMessage);
    }

		//Relay the message
		Message returnMessage = Translator.getTranslator().relayMessage(-1L, this.getDeviceID(), 1041L, packedMessage, null, 5000);
    // Only a reply with message type 1 counts as accepted; any other type ends in the exception
    // below.
    if (returnMessage.getMessageType() == 1)
    	return;
      
    throw new Exception("Property updates can not be accepted (PREPARE: FAIL.");
	}

	/**
	 * Carries no parameters and follows a successful preparePropertyUpdate. Throws unless the
	 * reply has message type 1.
	 */
	public void commitPropertyUpdate() throws Exception
	{
		// Packed message to commit update
    Message packedMessage
      = MessageFactory.createInputMessage(1142L);

		//Relay the message
		Message returnMessage = Translator.getTranslator().relayMessage(-1L, this.getDeviceID(), 1043L, packedMessage, null, 5000);
    if (returnMessage.getMessageType() == 1)
    	return;
      
    throw new Exception("Property updates COMMIT fail...");
	}

	/**
	 * Sent after a failed prepare or commit. Like commit, it carries no parameters and throws
	 * unless the reply has message type 1.
	 */
	public void cancelPropertyUpdate() throws Exception
	{
		// Packed message to cancel update
    Message packedMessage
      = MessageFactory.createInputMessage(1142L);

		//Relay the message
		Message returnMessage = Translator.getTranslator().relayMessage(-1L, this.getDeviceID(), 1042L, packedMessage, null, 5000);
    if (returnMessage.getMessageType() == 1)
    	return;
      
    throw new Exception("Property updates CANCEL fail...");
	}
	
   /**
    * Appends the value of the property to the message according to its value type.
    */
   private void readPropertyValue(DeviceProperty propertyUpdate, Message packedMessage)
      throws Exception
    {
      // Scalar type codes are 0 to 10, and each array code is the scalar code plus 16 (boolean
      // 0/16, int 3/19, string 10/26). A type not listed writes no value, leaving that property's
      // name without a value in the message.
      if (propertyUpdate.getType() == 0)
        packedMessage.addParameterBoolean(propertyUpdate.getBooleanValue());
      else if (propertyUpdate.getType() == 16)
        packedMessage.addParameterBooleanArray(propertyUpdate.getBooleanArrayValue());
      else if (propertyUpdate.getType() == 1)
        packedMessage.addParameterByte(propertyUpdate.getByteValue());
      else if (propertyUpdate.getType() == 17)
        packedMessage.addParameterByteArray(propertyUpdate.getByteArrayValue());
      else if (propertyUpdate.getType() == 9)
        packedMessage.addParameterDouble(propertyUpdate.getDoubleValue());
      else if (propertyUpdate.getType() == 25)
        packedMessage.addParameterDoubleArray(propertyUpdate.getDoubleArrayValue());
      else if (propertyUpdate.getType() == 8)
        packedMessage.addParameterFloat(propertyUpdate.getFloatValue());
      else if (propertyUpdate.getType() == 24)
        packedMessage.addParameterFloatArray(propertyUpdate.getFloatArrayValue());
      else if (propertyUpdate.getType() == 3)
        packedMessage.addParameterInt(propertyUpdate.getIntValue());
      else if (propertyUpdate.getType() == 19)
        packedMessage.addParameterIntArray(propertyUpdate.getIntArrayValue());
      else if (propertyUpdate.getType() == 4)
        packedMessage.addParameterLong(propertyUpdate.getLongValue());
      else if (propertyUpdate.getType() == 20)
        packedMessage.addParameterLongArray(propertyUpdate.getLongArrayValue());
      else if (propertyUpdate.getType() == 2)
        packedMessage.addParameterShort(propertyUpdate.getShortValue());
      else if (propertyUpdate.getType() == 18)
        packedMessage.addParameterShortArray(propertyUpdate.getShortArrayValue());
      else if (propertyUpdate.getType() == 10)
        packedMessage.addParameterString(propertyUpdate.getStringValue());
      else if (propertyUpdate.getType() == 26)
        packedMessage.addParameterStringArray(propertyUpdate.getStringArrayValue());
    }
}
