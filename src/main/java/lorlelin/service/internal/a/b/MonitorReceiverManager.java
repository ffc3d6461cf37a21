package lorlelin.service.internal.a.b;

import java.util.Vector;

import lorlelin.communication.client.p;
import lorlelin.service.b.Service;
import lorlelin.service.b.Message;
import lorlelin.service.internal.engine.ReturnMessages;
import lorlelin.service.internal.engine.ReceiveRegistree;
import lorlelin.service.internal.ServiceConstants;

/**
 * Description: This class manages and maintains the sensor monitoring session informaiton on this engine.
 * 
 */
public class MonitorReceiverManager
	implements lorlelin.util.objectdispenser.ObjectDispenserListener
{

    private Vector monitorReceivers = null;      // Monitor Senid-Rec session vector
    private p labClient =null;                // Lab engine connected
    private lorlelin.util.objectdispenser.ObjectDispenser objectDispenser = null;      // Monitor response message dispenser inside local engine

    /**
     * Constructor for MonitorReceiverManager.
     */
    public MonitorReceiverManager()
    {
    }




	/**
	 * add monitor background info update supporting to all monitors when new remote device is acquired (or on)
	 * Note each monitoring to each sensor will have a separate SendInfo update sub-sessions
	 */
	public synchronized void addRemoteDeviceID(long deviceID)
	{
		for(int i=0;i<monitorReceivers.size();i++)
			((InternalMonitorReceiver)monitorReceivers.elementAt(i)).infoUpdater.addRemoteDeviceID(deviceID);
	}
		
	/**
	 * remove the remote device from the background info update of all monitors
	 * @param deviceID The remote device.
	 */
	public synchronized void removeRemoteDeviceID(long deviceID)
	{
		for(int i=0;i<monitorReceivers.size();i++)
			((InternalMonitorReceiver)monitorReceivers.elementAt(i)).infoUpdater.removeRemoteDeviceID(deviceID);
	}

	/**
	 * Gets the remote machine connected.
	 * @return lab m/c return.
	 */
	public p getLabClient()
	{
		return labClient;
	}

	/**
	 * Sets the remote machine connected.
	 * @param labClientL The lab.
	 */
	public void setLabClient(p labClientL)
	{
		labClient = labClientL;
	}


	/**
	 * Method init.
	 */
	public void init()
	{
		monitorReceivers = new Vector(5, 5);
		objectDispenser = new lorlelin.util.objectdispenser.ObjectDispenser("GENERAL_SERVICE_THREAD_POOL_M100");		
		objectDispenser.addListener(this);
	}

	/**
	 * This function add the input monior receiver instance.
	 * 
	 * @param internalMonitorReceiver  A monitoring receiver object sub-sessoin for saving into the local session list
	 */
	public synchronized void addMonitorReceiver(InternalMonitorReceiver internalMonitorReceiver)
	{
		monitorReceivers.addElement(internalMonitorReceiver);
	}


	/**
	 * Method removeMonitorReceiver.
	 * @param monitorID Monitoring session ID
	 */
	public synchronized void removeMonitorReceiver(long monitorID)
	{
		int index = getMonitorReceiverIndex(monitorID); // search cache pos with id
		if(index != -1)
			monitorReceivers.removeElementAt(index);
	}

	/**
	 * Method getMonitorReceiverIndex.
	 * @param monitorID
	 * @return int
	 */
	private synchronized int getMonitorReceiverIndex(long monitorID)
	{
		for(int i=0;i<monitorReceivers.size();i++)
			if(((InternalMonitorReceiver)monitorReceivers.elementAt(i)).getMonitorID()==monitorID)
				return i;
		return -1;
	}

	/**
	 * Method getMonitorReceiver.
	 * @param monitorID
	 * @return c
	 */
	private synchronized InternalMonitorReceiver getMonitorReceiver(long monitorID)
	{
		for(int i=0;i<monitorReceivers.size();i++)
			if(((InternalMonitorReceiver)monitorReceivers.elementAt(i)).getMonitorID()==monitorID)
				return (InternalMonitorReceiver)monitorReceivers.elementAt(i);
		return null;
	}

	/* (non-Javadoc)
	 * @see lorlelin.util.objectdispenser.c#getObject(java.lang.Object)
	 */
	public void getObject(Object object)
	{
		ReceiveRegistree serviceReceiveRegistree = (ReceiveRegistree)object;
		try
		{
			Message message = serviceReceiveRegistree.getMessage();
			long monitorIDL = message.getParameterLong(0);
			long receiverIDL = message.getParameterLong(1);
			if (lorlelin.service.internal.engine.DeviceManager.getDeviceManager().isDeviceExist(receiverIDL))
			{
				InternalMonitorReceiver recL = getMonitorReceiver(monitorIDL);
				if (recL != null)
				{
					recL.receiveMonitorMessage(serviceReceiveRegistree);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(
				"Error in receiveMonitorMessage in MonitorReceiverManager: "
					+ e);
		}
	}

	/**
	 * Method receiveMonitorMessage.
	 * @param serviceReceiveRegistree
	 */
	public void receiveMonitorMessage(ReceiveRegistree serviceReceiveRegistree)
	{
		// hand over to the thread pool dispenser, which delivers it through getObject
		objectDispenser.addObject(serviceReceiveRegistree);
	}

	/**
	 * Method receiveMonitorRequest.
	 * @param service
	 * @param returnMessages
	 */
	public void receiveMonitorRequest(Service service, ReturnMessages returnMessages )
	{
		try
		{
			long[] receiverIDs = returnMessages.getReceiverIDs();
			for (int receiverIndex = 0; receiverIndex < receiverIDs.length; receiverIndex++)
			{
				if (lorlelin.service.internal.engine.DeviceManager.getDeviceManager().isDeviceExist(receiverIDs[receiverIndex]))
				{
					try
					{
						Message inputMessage = service.getInputMessage();

						Message message = null;
						if (service.getServiceID() == ServiceConstants.SERVICE_ID_MONITOR_ADD_PROCESS)
						{
							if (inputMessage.getMessageID() == ServiceConstants.MESSAGE_ID_INPUT_MONITOR_ADD_REQUEST) // new monitoring
								message = processAddMonitor(service, receiverIDs[receiverIndex]);
						}
						else if (service.getServiceID() == ServiceConstants.SERVICE_ID_MONITOR_SUBMIT_ATTRIBUTES_SERVICE) // Modify attrib
							message = proceesModifyAttributes(service, receiverIDs[receiverIndex]);
						else if (service.getServiceID() == ServiceConstants.SERVICE_ID_MONITOR_ADD_SUBSCRIBER) // AddSubscriber
							message = proceesAddSubscriber(service, receiverIDs[receiverIndex]);
						else if (service.getServiceID() == ServiceConstants.SERVICE_ID_MONITOR_REMOVE_SUBSCRIBER) //RemoveSubscriber
							message = proceesRemoveSubscriber(service, receiverIDs[receiverIndex]);
						else if (service.getServiceID() == ServiceConstants.SERVICE_ID_MONITOR_SET_EXCLUSIVE_CONTROLLER) //Exclusive CTRL
							message = processExclusiveController(service, receiverIDs[receiverIndex]);
						else if (service.getServiceID() == ServiceConstants.SERVICE_ID_MONITOR_ALLOW_JOIN) //Allow 3rd party join
							message = processAllowOtherToJoin(service, receiverIDs[receiverIndex]);
						else if (service.getServiceID() == ServiceConstants.SERVICE_ID_MONITOR_REMOVE_PROCESS) //Stop Monitoring - remove session
							message = processRemoveMonitor(service, receiverIDs[receiverIndex]);
						
						if (message != null)
							returnMessages.setMessage(message, receiverIndex);
					}
					catch (Exception e)
					{
						Message message = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_NULL_MESSAGE);
						message.addParameterLong(123456789);
						message.addParameterString("NULL message was given by the receiver.");
						returnMessages.setMessage(message, receiverIndex);
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("Error in receiveMonitorRequest: " + e);
		}
	}

	/**
	 * Method isCallerActionAllowed.
	 * @param callerID
	 * @param receiverID
	 * @param serviceID
	 * @return boolean
	 */
	private boolean isCallerActionAllowed(long callerID, long receiverID, long serviceID)
	{
		return true;
	}

	/**
	 * Method processRemoveMonitor.
	 * @param service
	 * @param receiverIDL
	 * @return h
	 */
	private Message processRemoveMonitor(Service service, long receiverIDL)
	{
		try
		{
			Message inputMessage = service.getInputMessage();
			long monitorIDL = inputMessage.getParameterLong(0);
			inputMessage.getParameterLong(1); // same as paramter input (not used)
			long callerIDL = inputMessage.getParameterLong(2);

			// Security Federation grants/allows the caller to access the service here
			InternalMonitorReceiver monitorReceiverL = getMonitorReceiver(monitorIDL);
			if (monitorReceiverL == null)
			{
				Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_MONITOR_NOT_AVAILABLE);
				returnMessage.addParameterString("Monitor Receiver does not exist.");
				return returnMessage;
			}
			// TODO: isCallerActionAllowed
			if (!isCallerActionAllowed(
				service.getCallerID(),
				monitorReceiverL.getReceiverID(),
				monitorReceiverL.getServiceID()))
			{
				Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_CENTRAL_SECURITY_RESTRICTION);
				returnMessage.addParameterString(
					"Action is not allowed due to CENTRAL SECURITY RESTRICTION");
				return returnMessage;
			}

			if (monitorReceiverL.getExclusiveController() != Long.MIN_VALUE
				&& monitorReceiverL.getExclusiveController() != service.getCallerID())
			{
				Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_EXCLUSIVE_CONTROL_EXCEPTION);
				returnMessage.addParameterString(
					"Monitor Receiver is exclusively controlled by another caller.");
				return returnMessage;
			}

			if (inputMessage.getMessageID() == ServiceConstants.MESSAGE_ID_INPUT_MONITOR_REMOVE_PROCESS) // remove existing monitoring session
			{
				monitorReceiverL.terminate();  // stop running thread
				monitorReceiverL.infoUpdater.stop(callerIDL); // stop the info update for the CallerID instance (from paraeter)
			}

		}
		catch (Exception e)
		{
			System.out.println("Error in processRemoveMonitor: " + e);
			Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_MONITOR_REMOVE_PROCESS);
			returnMessage.addParameterString("Invalid monitor attribute parameter(s)");
			return returnMessage;
		}

		return lorlelin.service.b.MessageFactory.createOutputMessage(ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_REMOVE_PROCESS);
	}

	
	/**
	 * Method to proceed allow other callers in receiver engine to join
	 * @param service
	 * @param receiverIDL
	 * @return h
	 */
	private Message processAllowOtherToJoin(Service service, long receiverIDL)
	{
		try
		{
			Message inputMessageL = service.getInputMessage();
			long monitorIDL = inputMessageL.getParameterLong(0);
			inputMessageL.getParameterLong(1); // same as paramter input (not used)
			boolean allowL = inputMessageL.getParameterBoolean(2); 

			// Security Federation grants/allows the caller to access the service here
			InternalMonitorReceiver monitorReceiverL = getMonitorReceiver(monitorIDL);
			if (monitorReceiverL == null)
			{
				Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_MONITOR_NOT_AVAILABLE);
				returnMessage.addParameterString("Monitor Receiver does not exist.");
				return returnMessage;
			}

			if (!isCallerActionAllowed(
				service.getCallerID(),
				monitorReceiverL.getReceiverID(),
				monitorReceiverL.getServiceID()))
			{
				Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_CENTRAL_SECURITY_RESTRICTION);
				returnMessage.addParameterString(
					"Action is not allowed due to CENTRAL SECURITY RESTRICTION");
				return returnMessage;
			}

			if (monitorReceiverL.getExclusiveController() != Long.MIN_VALUE
				&& monitorReceiverL.getExclusiveController() != service.getCallerID())
			{
				Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_EXCLUSIVE_CONTROL_EXCEPTION);
				returnMessage.addParameterString(
					"Monitor Receiver is exclusively controlled by another caller.");
				return returnMessage;
			}

			if (monitorReceiverL.getAllowOthersToJoinStatus()!= allowL)
			{
				monitorReceiverL.setAllowOthersToJoinStatus(allowL);
				monitorReceiverL.infoUpdater.setNewInfoVersion(service.getCallerID()); // setup new info or attribute update to all 
			}
			

		}
		catch (Exception e)
		{
			System.out.println("Error in proceesRemoveSubscriber: " + e);
			Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_MONITOR_ALLOW_JOIN); // generic error
			return returnMessage;
		}

		return lorlelin.service.b.MessageFactory.createOutputMessage(ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_ALLOW_JOIN);

	}
	
	
	/**
	 * Method to proceed Exclusive control of setting to the remote engine
	 *  @param service
	 *  @param receiverIDL
	 *  @return message
	 */
	private Message processExclusiveController(Service service, long receiverIDL)
	{
		try
		{
			Message inputMessageL = service.getInputMessage();
			long monitorIDL = inputMessageL.getParameterLong(0);
			inputMessageL.getParameterLong(1); // same as paramter input (not used)
			long xCtrlL = inputMessageL.getParameterLong(2); 

			// Security Federation grants/allows the caller to access the service here
			InternalMonitorReceiver monitorReceiverL = getMonitorReceiver(monitorIDL);
			if (monitorReceiverL == null)
			{
				Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_MONITOR_NOT_AVAILABLE);
				returnMessage.addParameterString("Monitor Receiver does not exist.");
				return returnMessage;
			}

			if (!isCallerActionAllowed(
				service.getCallerID(),
				monitorReceiverL.getReceiverID(),
				monitorReceiverL.getServiceID()))
			{
				Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_CENTRAL_SECURITY_RESTRICTION);
				returnMessage.addParameterString(
					"Action is not allowed due to CENTRAL SECURITY RESTRICTION");
				return returnMessage;
			}

			if (monitorReceiverL.getExclusiveController() != Long.MIN_VALUE
				&& monitorReceiverL.getExclusiveController() != service.getCallerID())
			{
				Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_EXCLUSIVE_CONTROL_EXCEPTION);
				returnMessage.addParameterString(
					"Monitor Receiver is exclusively controlled by another caller.");
				return returnMessage;
			}

			if (monitorReceiverL.getExclusiveController() != xCtrlL)
			{
				monitorReceiverL.setExclusiveController(xCtrlL);
				monitorReceiverL.infoUpdater.setNewInfoVersion(service.getCallerID()); // setup new info or attribute update to all 
			}
			

		}
		catch (Exception e)
		{
			System.out.println("Error in proceesRemoveSubscriber: " + e);
			Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_EXCLUSIVE_CONTROL_EXCEPTION); // generic error
			return returnMessage;
		}

		return lorlelin.service.b.MessageFactory.createOutputMessage(ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_SET_EXCLUSIVE_CONTROLLER);

	}
	
	
	/**
	 * Method to proceed remove self or other caller from the control of receiver engine 
	 *  @param service
	 *  @param receiverIDL
	 *  @return message
	 */
	private Message proceesRemoveSubscriber(Service service, long receiverIDL)
	{
		try
		{
			Message inputMessageL = service.getInputMessage();
			long monitorIDL = inputMessageL.getParameterLong(0);
			inputMessageL.getParameterLong(1); // same as paramter input (not used)
			long[] callerIDsL = inputMessageL.getParameterLongArray(2); 

			InternalMonitorReceiver monitorReceiverL = getMonitorReceiver(monitorIDL);
			if (monitorReceiverL != null)
			{
				for(int i=0;i<callerIDsL.length;i++)
				{
					monitorReceiverL.removeCallerID(callerIDsL[i]);
					System.out.println("Remove Monitor Subcriber: "+callerIDsL[i]); 
				}	
				monitorReceiverL.infoUpdater.setNewInfoVersion(service.getCallerID()); // setup new info or attribute update to all 
			}
			

		}
		catch (Exception e)
		{
			System.out.println("Error in proceesRemoveSubscriber: " + e);
			Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_REMOVE_SUBSCRIBER); // generic error
			return returnMessage;
		}

		return lorlelin.service.b.MessageFactory.createOutputMessage(ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_REMOVE_SUBSCRIBER_SUCCESS);

	}
	
	/**
	 * Method to proceed subscriber joining to other monitor
	 *  @param service
	 *  @param receiverIDL
	 *  @return message
	 */
	private Message proceesAddSubscriber(Service service, long receiverIDL)
	{
		try
		{
			Message inputMessageL = service.getInputMessage();
			long monitorIDL = inputMessageL.getParameterLong(0);
			inputMessageL.getParameterLong(1); // same as paramter input (not used)
			long callerIDL2add = inputMessageL.getParameterLong(2); 

			// join only if others may join, the caller is the exclusive controller, or nobody subscribed yet
			InternalMonitorReceiver monitorReceiverL = getMonitorReceiver(monitorIDL);
			if (monitorReceiverL == null
			    || (
			    		(monitorReceiverL.getAllowOthersToJoinStatus() ==false) 
			    		&& (monitorReceiverL.getExclusiveController()!= callerIDL2add))
			    		&& (monitorReceiverL.getCallerIDs().length!=0)
			)
			{
				return lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_ADD_SUBSCRIBER);
			}
			
		    monitorReceiverL.addCallerID(callerIDL2add);
		    monitorReceiverL.infoUpdater.setNewInfoVersion(service.getCallerID()); // setup new info or attribute update to all 
			

		}
		catch (Exception e)
		{
			System.out.println("Error in proceesAddSubscriber: " + e);
			return lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_ADD_SUBSCRIBER);
		}

		return lorlelin.service.b.MessageFactory.createOutputMessage(ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_ADD_SUBSCRIBER_SUCCESS);

	}

	
	/**
	 * Method proceesModifyAttributes.
	 *   - only the exclusive controller (if any) can modify
	 * @param service
	 * @param receiverIDL
	 * @return h
	 */ 
	private Message proceesModifyAttributes(Service service, long receiverIDL)
	{
		try
		{
			Message inputMessage = service.getInputMessage();

			long monitorIDL = inputMessage.getParameterLong(0);

			InternalMonitorReceiver monitorReceiverL = getMonitorReceiver(monitorIDL);
			if (monitorReceiverL == null)
			{
				Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_MONITOR_NOT_AVAILABLE);
				returnMessage.addParameterString("Monitor Receiver does not exist.");
				return returnMessage;
			}
			// TODO: isCallerActionAllowed
			if (!isCallerActionAllowed(
				service.getCallerID(),
				monitorReceiverL.getReceiverID(),
				monitorReceiverL.getServiceID()))
			{
				Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_CENTRAL_SECURITY_RESTRICTION);
				returnMessage.addParameterString(
					"Action is not allowed due to CENTRAL SECURITY RESTRICTION");
				return returnMessage;
			}

			if (monitorReceiverL.getExclusiveController() != Long.MIN_VALUE
				&& monitorReceiverL.getExclusiveController() != service.getCallerID())
			{
				Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_EXCLUSIVE_CONTROL_EXCEPTION);
				returnMessage.addParameterString(
					"Monitor Receiver is exclusively controlled by another caller.");
				return returnMessage;
			}

			if (inputMessage.getMessageID() == ServiceConstants.MESSAGE_ID_INPUT_MONITOR_SUBMIT_ATTRIBUTES_REQUEST) // setNewAttribute existing monitoring session
			{
				inputMessage.getParameterLong(1); // same as paramter input (not used)

				String monitorNameL = inputMessage.getParameterString(2);
				long serviceIDL = inputMessage.getParameterLong(3);
				int periodL = inputMessage.getParameterInt(4);

				boolean allowL = inputMessage.getParameterBoolean(5);
				long xCtrlL = inputMessage.getParameterLong(6);

				boolean autoRefeshL = inputMessage.getParameterBoolean(7);

				boolean performMonL = inputMessage.getParameterBoolean(8);

				Message inputMessageL = null;
				if (performMonL)
				{
					// monitoring message that contains a monitor message
				    inputMessageL = lorlelin.service.internal.a.MessageEmbedding.getEmbededMessage(inputMessage, 9);
				}

				if(monitorReceiverL.setMonitorInfo(
								monitorNameL,
								serviceIDL,
								periodL,
								allowL,
								xCtrlL,
								autoRefeshL,
								inputMessageL) == false)
				{
					Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_MONITOR_SUBMIT_ATTRIBUTES);
					returnMessage.addParameterString("Invalid monitor attribute parameter(s)");
					return returnMessage;
				}
				monitorReceiverL.infoUpdater.setNewInfoVersion(service.getCallerID()); // setup new info or attribute update to all 
			
				if(performMonL)
				   monitorReceiverL.setPerformMonitoring(true);  // performMonitoring
			}

		}
		catch (Exception e)
		{
			System.out.println("Error in processAddMonitor: " + e);
			Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_MONITOR_SUBMIT_ATTRIBUTES);
			returnMessage.addParameterString("Invalid monitor attribute parameter(s)");
			return returnMessage;
		}

		return lorlelin.service.b.MessageFactory.createOutputMessage(ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_SUBMIT_ATTRIBUTES_SUCESS);
	}

	/**
	 * Method processAddMonitor.
	 * @param service
	 * @param receiverID
	 * @return h
	 */
	private Message processAddMonitor(Service service, long receiverID)
	{
		try
		{
			Message inputMessage = service.getInputMessage();

			String monitorNameL = inputMessage.getParameterString(0);
			long monitorServiceIDL = inputMessage.getParameterLong(1);
			int periodL = inputMessage.getParameterInt(2);

			boolean allowOthersToJoinStatusL = inputMessage.getParameterBoolean(3);
			long exclusiveControllerIDL = inputMessage.getParameterLong(4);

			long monitorRequestIDL = inputMessage.getParameterLong(5);

			boolean autoRefreshL = inputMessage.getParameterBoolean(6);

			// monitoring message that contains a monitor message
			Message monitoringInputMessageL =
				lorlelin.service.internal.a.MessageEmbedding.getEmbededMessage(inputMessage, 7);

			// Security Federation grants/allows the caller to access the service here
			// TODO: isCallerActionAllowed
			if (!isCallerActionAllowed(
				service.getCallerID(),
				receiverID,
				monitorServiceIDL))
			{
				Message returnMessage = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_CENTRAL_SECURITY_RESTRICTION);
				returnMessage.addParameterString(
					"Action is not allowed due to CENTRAL SECURITY RESTRICTION");
				return returnMessage;
			}

			InternalMonitorReceiver internalMonitorReceiver = new InternalMonitorReceiver();
			long monitorID = lorlelin.service.internal.engine.DeviceManager.getDeviceManager().getRemoteServiceEngine().getNextSequenceNumber();

			internalMonitorReceiver.setMonitorID(monitorID);
			internalMonitorReceiver.setReceicerID(receiverID);

		    // add sender as subsceriber for remote monitor notitification of sensor statues for local viewing
		    internalMonitorReceiver.addCallerID(service.getCallerID()); // add calling (UI) device as listener 
		    // operatin invoker accepts to be the first calller who create the monitor
			internalMonitorReceiver.setMonitorCreationInfo(service.getCallerID(),monitorRequestIDL);

			if (internalMonitorReceiver.setMonitorInfo(
				monitorNameL,
				monitorServiceIDL,
				periodL,
				allowOthersToJoinStatusL,
				exclusiveControllerIDL,
				autoRefreshL,
				monitoringInputMessageL) == false)
			{
				Message message = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_MONITOR_SUBMIT_ATTRIBUTES);
				message.addParameterString("Invalid monitor attribute parameter(s).");
				return message;
			}

			addMonitorReceiver(internalMonitorReceiver); // add it as a monitoring session to the session list

			// register all known remote devices for the info update of this monitor
			long[] remoteDeviceIDs = lorlelin.service.internal.engine.DeviceManager.getDeviceManager().getRemoteDeviceIDs();
			if(remoteDeviceIDs !=null)
			   for(int i=0;i<remoteDeviceIDs.length;i++)
				   internalMonitorReceiver.infoUpdater.addRemoteDeviceID(remoteDeviceIDs[i]);
		    internalMonitorReceiver.infoUpdater.setNewInfoVersion(service.getCallerID()); // setup new info or attribute update to all 
			internalMonitorReceiver.start(this);

			Message message = lorlelin.service.b.MessageFactory.createOutputMessage(ServiceConstants.MESSAGE_ID_OUTPUT_MONITOR_ADD_RESPONSE);  // 1300000004: Monitoring started successfully
			message.addParameterLong(monitorID);

			return message;
		}
		catch (Exception e)
		{
			System.out.println("Error in processAddMonitor: " + e);
			Message message = lorlelin.service.b.MessageFactory.createExceptionMessage(ServiceConstants.MESSAGE_ID_EXCEPTION_MONITOR_ADD_EXCEPTION);
			message.addParameterLong(1234458);
			message.addParameterString("Monitor can not be momentarily started.");
			return message;
		}
	}
}
