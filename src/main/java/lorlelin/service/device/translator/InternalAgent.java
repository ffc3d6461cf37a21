package lorlelin.service.device.translator;

import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.Message;
import lorlelin.service.device.DeviceProperty;

/**
 * Agent for the translator itself. Its thread polls every VALIDATE_DEVICE_CONNECTION_INTERVAL ms
 * (6000, i.e. 6 s) and adds, opens and refreshes the other agents' devices.
 */
public class InternalAgent extends TranslatorAgent implements Runnable
{
	private boolean keepRunning = false;
	private Thread thisThread = null;
	
	/**Constant holding the interval in which the device connections 
	 * are validated.
	 */
	private static final int VALIDATE_DEVICE_CONNECTION_INTERVAL = 6000; 
	
	/**
	 * Initializes the InternalAgent and starts the thread that validates
	 * the connection to the devices defined to this translator.
	 */
	public InternalAgent(long deviceIDL, long deviceTypeIDL) throws Exception
	{
		//First set the deviceID and deviceTypeID
		super(deviceIDL, deviceTypeIDL);

		//Start the thread
		keepRunning = true;
		// The thread starts before the constructor returns, and before start() adds this agent to
		// the register.
		thisThread = new Thread(this, "InternalAgent");
		thisThread.start();		
	}
	
	/**
	 * Runs this thread which periodically monitors the state of the 
	 * device connections maintained by the Translator.
	 */
	public void run()
	{
		while(keepRunning)
		{
			try
			{
				AgentRegister agentRegister = Translator.getTranslator().getAgentRegister();
				
				TranslatorAgent agent = null;
				Message returnMessage = null;
				long[] deviceIDs = null;

				System.out.println("Monitor.......................................-.-.-.-.-.-.-.-.-...0");
				//Only check the devices while the translator is connected to the network
				if (Translator.getTranslator().getNetworkConnectionStatus())
				{
					//Ask the router for my connected devices
					returnMessage = this.sendMessageGetDeviceIDs();
					// Without a type-1 reply the whole pass is skipped and no agent's flags
					// change.
					if (returnMessage != null && returnMessage.getMessageType() == 1)
					{
						deviceIDs = returnMessage.getParameterLongArray(0);
						// The count is re-read on each iteration, and getAgentAt returns null past
						// the end. An agent removed meanwhile is therefore skipped rather than
						// causing an exception, though a shifted agent may wait until the next
						// pass.
						for (int i=0; i < agentRegister.getAgentCount(); i++)
						{
							agent = agentRegister.getAgentAt(i);
							if (agent != null)
							{
								maintainAgentConnection(agent, deviceIDs);
							}
						}
					}
				}
				
				//Sleep for a while
				thisThread.sleep(VALIDATE_DEVICE_CONNECTION_INTERVAL);
			}
			catch (Exception e)
			{
				// The exception is printed and the loop continues. Because the sleep sits inside
				// the try, a failure before it starts the next pass without waiting.
				System.out.println("Error in device monitoring run: " + e);
			}
		}		
	}

	/**
	 * Maintains the agent connection with the topology server. 
	 * If the device is not already registered with the topology server
	 * register the device. If the driver connection is not open open the 
	 * driver connection. If the connection already exists then check for 
	 * any alarm messages.
	 * 
	 * @param agent
	 * @param deviceIDs
	 */
	private void maintainAgentConnection(TranslatorAgent agent, long[] deviceIDs)
	{
		//No need to process for itself.
		if (agent.getDeviceID() == this.deviceID)
			return;
		
		//Check if the device is present in the device list from the router
		boolean deviceExists = false;
		Message returnMessage = null;
		
		for (int i=0; i < deviceIDs.length; i++)
		{
			if (deviceIDs[i] == agent.getDeviceID())
			{
				deviceExists = true;
				break;
			}
		}
		
		//If the device is not present then we add the device to the topology server
		//By sending a add device to the router.
		if (!deviceExists)
		{
			// A device missing from the router's list is marked disconnected before being added
			// again. Once the add succeeds, the open step below runs for it in the same pass.
			agent.setDeviceConnectionStatus(false);
			
			//Now add the device again
			returnMessage = sendMessageAddDevice(agent.getDeviceID(), agent.getDeviceTypeID());
			if (returnMessage == null || returnMessage.getMessageType() != 1)
			{
				//Request failed
				System.out.println("Failure: in the process of adding device");
				// After a failed add the agent stays disconnected and is retried on the next pass.
				return;
			}
		}
		
		// Opening pushes properties first (see openDeviceConnection). After a successful open the
		// refresh flag is cleared and the alarm check waits until the next pass.
		if (!agent.getDeviceConnectionStatus())
		{
			//We should open a connection to the device
			if (openDeviceConnection(agent))
			{
				agent.setDeviceConnectionStatus(true);
				agent.setPropertyRefreshStatus(false);
				
				//Update success
				//Nothing more need to be done...
				//So we simply return
				return;
			}
			else
			{
				//Failure return....
				System.out.println("Failure: opening device connection to translator");
				return;
			}
		}
		// A connected agent is refreshed only when its refresh flag is set. The flag is cleared
		// before the update, so a failed update is not retried until the flag is set again.
		if (agent.getDeviceConnectionStatus() && agent.isPropertyRefreshStatus())
		{
			//We should refresh agent properties
			agent.setPropertyRefreshStatus(false);
			updateProperties(agent);
		}
		
		//Check the agent for alarm messages
		checkForAlarmMessage(agent);
	}
	
	/**
	 * Checks the specified TranslatorAgent for alarm messages.
	 * Currently nothing is done here.
	 *  
	 * @param agent
	 */
	private void checkForAlarmMessage(TranslatorAgent agent)
	{
	}

	/**
	 * Gets the properties and updates the properties on the specified agents 
	 * corresponding object in the relay server.
	 * 
	 * @param agent
	 */
	private boolean updateProperties(TranslatorAgent agent)
	{
	  DeviceProperty[] propertyUpdate = getPropertyUpdate(agent.getDeviceID());
	  try {
      // null means no update is available and is reported as false. An empty array counts as
      // success, with nothing sent.
      if (propertyUpdate == null)
        return false;
      if (propertyUpdate.length > 0)
      {
        // If prepare or commit throws, the catch below sends cancel.
        agent.preparePropertyUpdate(propertyUpdate);
        agent.commitPropertyUpdate();
      }
      return true;
    }
    catch (Exception e)
    {
	    System.out.println("Error in property update: " + e);
	    e.printStackTrace();
	    // Errors from cancel are swallowed, and the method still returns false.
	    try
	    {
	      if (propertyUpdate != null)
	        agent.cancelPropertyUpdate();
	    }
	    catch(Exception ie)
	    {
	    }
	    return false;
	  }
	}	
	
	/**
	 * Opens the device connection to validate the device,
	 * after updating its properties.
	 * 
	 * @param agent
	 * @return
	 */
	private boolean openDeviceConnection(TranslatorAgent agent)
	{
		try
		{
			// Properties are pushed before the open request; if that fails, the open message is
			// not sent.
			boolean retVal = updateProperties(agent);
			if (!retVal)
				return false;
			
			Message returnMessage = sendMessageOpenDeviceConnection(agent.getDeviceID());
			// A null reply from the send helper throws here and is caught below, so it also yields
			// false.
			if (returnMessage.getMessageType() != 1)
			{
				//Failure return....
				return false;
			}
			return true;
		}
		catch (Exception e)
		{
			System.out.println("Error in openDeviceConnection: " + e);
			return false;
		}
	}
	
	/**
	 * Sends a message to the router to add the device to the topology server.
	 * 
	 * @param deviceID
	 * @param deviceTypeID
	 * @return
	 */
	private Message sendMessageAddDevice(long deviceID, long deviceTypeID)
	{
		try
		{
			//Add deviceID and deviceTypeID to the message
			Message returnMessage = null;
			Message message = MessageFactory.createInputMessage(1171L);
			message.addParameterLong(deviceID);
			message.addParameterLong(deviceTypeID);
			
			// Router requests use caller ID -1, target -2 and a 5000 timeout. Each helper returns
			// null instead of throwing.
			returnMessage = Translator.getTranslator().relayMessage(-1L, -2L, 1056L, message, null, 5000);
			
			return returnMessage;
		}
		catch (Exception e)
		{
			System.out.println("Error in sending add device message from internal agent: " + e);
			return null;
		}		
	}

	/**
	 * Sends a message to the router get a list of deviceIDs that are connected to this 
	 * translator.
	 * 
	 * @return
	 */
	private Message sendMessageGetDeviceIDs()
	{
		try
		{
			Message returnMessage = null;
			Message message = MessageFactory.createInputMessage(1142L);
			returnMessage = Translator.getTranslator().relayMessage(-1L, -2L, 1057L, message, null, 5000);
			return returnMessage;
		}
		catch (Exception e)
		{
			System.out.println("Error in sending get deviveIDs message from internal agent: " + e);
			return null;
		}
	}

	/**
	 * Sends a message to the router to return if the specified deviceID is accessible
	 * to this translator or not.
	 * 
	 * @param deviceID
	 * @return
	 */
	private Message sendMessageIsDeviceConnectionValid(long deviceID)
	{
		try
		{
			Message returnMessage = null;
			Message message = MessageFactory.createInputMessage(1177L);
			message.addParameterLong(deviceID);
			returnMessage = Translator.getTranslator().relayMessage(-1L, -2L, 1061L, message, null, 5000);
			return returnMessage;
		}
		catch (Exception e)
		{
			System.out.println("Error in sending IsDeviceConnectionValid message from internal agent: " + e);
			return null;
		}
	}

	/**
	 * Sends a message to the router to open the specified deviceID for the translator.
	 * 
	 * @param deviceID
	 * @return
	 */
	private Message sendMessageOpenDeviceConnection(long deviceID)
	{
		try
		{
			Message returnMessage = null;
			Message message = MessageFactory.createInputMessage(1174L);
			message.addParameterLong(deviceID);
			returnMessage = Translator.getTranslator().relayMessage(-1L, -2L, 1058L, message, null, 5000);
			return returnMessage;
		}
		catch (Exception e)
		{
			System.out.println("Error in sending OpenDeviceConnection message from internal agent: " + e);
			return null;
		}
	}

	/**
	 * Get the property updates for the specified deviceID.
	 * Currently no updates are provided and null is returned.
	 * 
	 * @param deviceID
	 * @return
	 */
	private DeviceProperty[] getPropertyUpdate(long deviceID)
	{
		return null;
	}
	
}
