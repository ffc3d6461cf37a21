/*
 * Connects local service calls to the remote link held in labClient. Outgoing calls get a sequence
 * number as registree ID, are recorded in callRegister, then encoded by RemoteServiceEncoder and
 * sent with confirmation. finalCallAnalysis later drops the record and, for a cancelled call,
 * cancels the stream and notifies the remote devices. Incoming instructions with the service
 * component ID go to a RegistreeDecoder, and each completed registree is either handed to the
 * object dispenser or queued in receiveRegister. A pooled run loop drains that queue and routes
 * each entry to the monitor managers, the web-top dispatcher, a request runner or a response
 * processor. init must precede remoteCall, executeInstruction and run, and setLabClient must
 * precede remoteCall.
 */
package lorlelin.service.internal.engine;

import lorlelin.communication.client.DataPacket;
import lorlelin.service.internal.InternalMessage;
import lorlelin.util.logmessage.CentralLog;
import lorlelin.util.threadpool.ThreadBuffer;
import lorlelin.webTop.comm.a.CommMessageDispatcher;
import lorlelin.service.internal.ServiceConstants;

public class RemoteServiceEngine implements Runnable, lorlelin.communication.client.InstructionListener
{
	
	/**
	 * Outgoing calls awaiting completion; entries are added in remoteCall and removed on send
	 * failure or in finalCallAnalysis.
	 */
	private CallRegister callRegister = null;
	/**
	 * Incoming registrees queued for dispatch; the same instance is passed to the runners started
	 * from run.
	 */
	private ReceiveRegister receiveRegister = null;
	/**
	 * Set by init and cleared by terminate; run checks it before each dequeue.
	 */
	private boolean keepRunning = false;

	private lorlelin.communication.client.p labClient = null;

	/**
	 * Random start between 0 and Integer.MAX_VALUE - 1001. Generated values stay non-negative, so
	 * they never equal the Integer.MIN_VALUE or Integer.MIN_VALUE + 1 IDs that run routes
	 * specially.
	 */
	private int sequenceNumber = (int)(Math.random() * (double)(Integer.MAX_VALUE - 1000));

	/**
	 * Created only when the server device exists. When set, incoming registrees whose receiver IDs
	 * are all non-negative go here instead of the queue.
	 */
	private lorlelin.util.objectdispenser.ObjectDispenser serviceLeak = null;

	/**
	 * Accumulates instruction fields across executeInstruction calls until a packet is complete.
	 */
	private RegistreeDecoder DNPDecoder_M = null;

	/**
	 * Guarded by this object's lock; true from the moment a drain loop is scheduled until that
	 * loop finds the queue empty.
	 */
	private boolean isRunning = false;

	public void init() throws Exception
	{
		callRegister = new CallRegister();
		receiveRegister = new ReceiveRegister();
		DNPDecoder_M = new RegistreeDecoder();
		keepRunning = true;
	}

	public void setServiceReceiveRegistreeLeakListener(lorlelin.util.objectdispenser.ObjectDispenserListener listener)
	{
		// Does nothing unless the server device is known, which leaves serviceLeak null and
		// disables diversion.
		if (!DeviceManager.getDeviceManager().isDeviceExist(lorlelin.service.internal.ServiceConstants.getServerDeviceID()))
			return;

		if (serviceLeak == null)
		{
			serviceLeak = new lorlelin.util.objectdispenser.ObjectDispenser("GENERAL_SERVICE_THREAD_POOL_M100");
		}
		else
		{
			// Reusing the dispenser drops old listeners, so only the latest listener receives
			// objects.
			serviceLeak.removeAllListeners();
		}

		serviceLeak.addListener(listener);

	} // end public void setServiceReceiveRegistreeLeakListener

	/**
	 * Synchronized, so concurrent callers get distinct values. Example: at Integer.MAX_VALUE -
	 * 1000 that value is returned and the counter becomes Integer.MAX_VALUE - 999; the next call
	 * resets it to 1, so it never overflows.
	 */
	public synchronized int getNextSequenceNumber()
	{
		// wrap around before reaching the end of the int range
		if (sequenceNumber > Integer.MAX_VALUE - 1000)
		{
			sequenceNumber = 1;
		}

		return sequenceNumber++;
	}

	/**
	 * Returns the new registree ID on a successful send, or -1 when encoding or sending fails.
	 */
	public int remoteCall(
								lorlelin.service.b.Service service,
								lorlelin.util.b.LongVector validRemoteDeviceIDs,
								lorlelin.util.b.LongVector validRemoteConnectionIDs,
								ReturnMessages returnMessages, long deprecatedLockID)
	{
		int regitreeIDL = getNextSequenceNumber();
		
		CallRegistree serviceCallRegistree = new CallRegistree();
		serviceCallRegistree.init(
										service,
										validRemoteDeviceIDs,
										validRemoteConnectionIDs,
										returnMessages,
										regitreeIDL, -1, -1, deprecatedLockID);

		// Registered before sending, so the entry is already in callRegister, which
		// ReceiveProcessor is given, by the time any reply is processed.
		callRegister.add(serviceCallRegistree);

		if (startRemoteCall(serviceCallRegistree))
		{
			return regitreeIDL;
		}
		else
		{
			// Undoes the registration so a failed call leaves no entry behind.
			callRegister.remove(serviceCallRegistree);
			return -1;
		}

	} // end public int remoteCall

	/**
	 * Terminates any previous client before subscribing this engine as instruction listener on the
	 * new one.
	 */
	public void setLabClient(lorlelin.communication.client.p labClientL)
	{
		if (labClient != null)
			labClient.terminate();

		labClientL.addInstructionListener(this);

		labClient = labClientL;

	} // end public void setLabClient

	public lorlelin.communication.client.p getLabClient()
	{
		return labClient;

	} // end public getLabClient

	private boolean startRemoteCall(CallRegistree serviceCallRegistree)
	{
		// labClient must already be set, because its userID becomes the packet's source
		// connection.
		DataPacket dataPacket = RemoteServiceEncoder.encode(labClient.userID, serviceCallRegistree);

		if (dataPacket != null)
		{
			try
			{
				int dataStreamID = Integer.MIN_VALUE;
				dataStreamID = labClient.sendDataPacketConfirm(dataPacket);
				// Stored so finalCallAnalysis can cancel this confirmed stream; there,
				// Integer.MIN_VALUE means no stream was started.
				serviceCallRegistree.setDataStreamID(dataStreamID);
				return true;
			}
			catch (Exception er)
			{

				System.out.println("RemoteServiceEngine.startRemoteCall "
											+ "sending confirmation of data packet interrupted. "
											+ "Could be terminated due to timeout. "
											+ "sName:"+labClient.getServerName()
											+ " canID:"+labClient.canID
											+ " connID:"+labClient.userID
											+ " er:"
											+ er);

				return false;
			}

		} // end if (dataPacket != null)
		else
		{
			return false;
		}

	} // end private boolean startRemoteCall

	/**
	 * Queues the registree and schedules run on the pool only if no drain loop is active. For
	 * example, three packets arriving together schedule one run that handles all three.
	 */
	private synchronized void addUncalledRegistree(ReceiveRegistree receiveRegistree)
	{
		receiveRegister.add(receiveRegistree);
		
		if (!isRunning)
		{
			isRunning = true;
			ThreadBuffer.get().execute("GENERAL_SERVICE_THREAD_POOL_M100", this);
		} // end if (!isRunning)

	} // end private synchronized void addUncalledRegistree

	/**
	 * Clears isRunning under the same lock when the queue is empty. A registree added right after
	 * that therefore schedules a new run instead of waiting in the queue with no loop to take it.
	 */
	private synchronized ReceiveRegistree getUncalledRegistree() 
	{
		ReceiveRegistree receiveRegistree = (ReceiveRegistree)receiveRegister.getUncalledRegistree();

		if (receiveRegistree == null)
		{
			isRunning = false;
		}

		return receiveRegistree;

	} // end private synchronized ReceiveRegistree getUncalledRegistree

	/**
	 * Takes queued registrees one at a time and hands each to its handler. It exits when the queue
	 * is empty or when terminate has cleared keepRunning.
	 */
	public void run()
	{
		ReceiveRegistree receiveRegistree = null;

		ServiceRequestRunner requestRunner = null;

		ReceiveProcessor responseRunner = null;

		while (keepRunning)
		{
		try
		{
			receiveRegistree = getUncalledRegistree();
			
			if(receiveRegistree != null)
			{
				// Requests and responses stay in receiveRegister for their runners; only the two
				// special registree-ID cases below remove the entry here.
				receiveRegistree.setIsCalled(true);

				// This registree ID is removed and routed by its single receiver ID: -1001 goes to
				// the caller manager and -1002 to the receiver manager. Any other receiver set is
				// dropped.
				if (receiveRegistree.getRegistreeID() == Integer.MIN_VALUE)
				{
					receiveRegister.removeObject(receiveRegistree);

					long[] recID = receiveRegistree.getReceiverIDs();

					if (recID.length == 1)
					{
						if (recID[0] == -1001L)
						{
							DeviceManager.getDeviceManager().getMonitorCallerManager().receiveMonitorMessage(receiveRegistree);
						}
						else if (recID[0] == -1002L)
						{
							DeviceManager.getDeviceManager().getMonitorReceiverManager().receiveMonitorMessage(receiveRegistree);
						}
					}
				} // end if (receiveRegistree.getRegistreeID() == Integer.MIN_VALUE)
				else if (receiveRegistree.getRegistreeID() == Integer.MIN_VALUE + 1)
				{
					// handed over to the web top communication layer
					receiveRegister.removeObject(receiveRegistree);
					CommMessageDispatcher.dispatchMessage(receiveRegistree);
				} // end if (receiveRegistree.getRegistreeID() == Integer.MIN_VALUE + 1)
				else if (receiveRegistree.getMessage().getMessageType() == 0)
				{
					// Message type 0 starts a ServiceRequestRunner; any other type goes to a
					// ReceiveProcessor together with callRegister.
					requestRunner = new ServiceRequestRunner();
					requestRunner.init(receiveRegistree, receiveRegister, hashCode());
					requestRunner.setLabClient(labClient);
					ThreadBuffer.get().execute("GENERAL_SERVICE_THREAD_POOL_M100", requestRunner, -1);
				} // end if (receiveRegistree.getMessage().getMessageType() == 0)
				else
				{
					responseRunner = new ReceiveProcessor();
					responseRunner.init(receiveRegistree, callRegister, receiveRegister);
					ThreadBuffer.get().execute("GENERAL_SERVICE_THREAD_POOL_M100", responseRunner, -1);
				} // end if...else
			}
			else
			{
				// The queue is empty and isRunning was already cleared inside
				// getUncalledRegistree, so the next addUncalledRegistree starts a new loop.
				break;
			}

		} // end try
		catch (Throwable e)
		{
			// Catching Throwable per iteration keeps one failing registree from ending the loop.
			System.out.println("RemoteServiceEngine.run "
										+ "Error in the run of RemoteServiceEngine: "+e);

			e.printStackTrace();
		} // end catch

		} // end while (keepRunning)

	} // end public void run

	/**
	 * Accepts only instructions carrying the service component ID.
	 */
	public boolean verifyInstruction(lorlelin.communication.client.Instruction instruction)
	{
		// component ID of the service DNP packets
		if (instruction.getComponentID() == lorlelin.service.internal.ServiceConstants.COMPONENT_ID)
		{
			return true;
		}
		else
		{
			return false;
		}

	} // end public verifyInstruction

	/**
	 * Returns true, after handing the registree to serviceLeak, only when the dispenser exists and
	 * every receiver ID is non-negative. For example, receivers {-1001} return false, and the
	 * registree is queued normally.
	 */
	private boolean isServiceReceiveRegistreeLogged(ReceiveRegistree receiveRegistree)
	{
		if(serviceLeak == null)
			return false;
		
		long[] receiverIDs = receiveRegistree.getReceiverIDs();
		for(int i=0; i<receiverIDs.length; i++)
		{
			if(receiverIDs[i] < 0)
				return false;
		}
		
		serviceLeak.addObject(receiveRegistree);
		
		return true;
	}
	
	/**
	 * Feeds one instruction to the decoder, and only a completed packet yields a registree to
	 * divert or queue. Returns false after printing the error if decoding throws.
	 */
	public boolean executeInstruction(lorlelin.communication.client.Instruction instruction)
	{
		try
		{
			DNPDecoder_M.decode(instruction);

			if (DNPDecoder_M.isPacketComplete())
			{
				ReceiveRegistree receiveRegistree = DNPDecoder_M.getReceiveRegistree();
				
				if(lorlelin.communication.CommunicationChannel.debug)
				{
					String dest = "";
					
					if(receiveRegistree.getReceiverIDs() == null)
					{
						dest = "NULL Dest, ";
					}
					else
					{
						for(int i=0; i<receiveRegistree.getReceiverIDs().length; i++)
							dest += receiveRegistree.getReceiverIDs()[i] + ", ";
					}
					
					CentralLog.get(lorlelin.communication.CommunicationChannel.debugLog).addMessageWithTimeStamp(lorlelin.communication.CommunicationChannel.getTimeStamp() 
							+ " EXEC_RSE: " 
							+ receiveRegistree.getCallerID() 
							+ ", recs: " 
							+ dest 
							+ "msgID: " 
							+ receiveRegistree.getMessage().getMessageID() 
							+ ", servID: " 
							+ receiveRegistree.getServiceID());
					
				}

				if (!isServiceReceiveRegistreeLogged(receiveRegistree))
					addUncalledRegistree(receiveRegistree);
			} // end if (DNPDecoder_M.isPacketComplete())

			return true;
		} // end try
		catch (Exception e)
		{
			System.out.println("RemoteServiceEngine.executeInstruction "
										+ "Error in DNP decoding for service: "+e);

			e.printStackTrace();
			return false;
		} // end catch

	} // end public boolean executeInstruction

	/**
	 * Events 1, 2 and 3 each refresh the connection status; every other event is ignored.
	 */
	public void communicationEvent(int event, int sourceID, int param1, int param2)
	{
		if (event == 1)
		{
			lorlelin.webTop.comm.CommManager.getCommManager().refreshConnectionStatus();
			
			return;

		} // end if (event == 1)
		else if (event == 2)
		{
			lorlelin.webTop.comm.CommManager.getCommManager().refreshConnectionStatus();
		}
		else if (event == 3)
		{
			lorlelin.webTop.comm.CommManager.getCommManager().refreshConnectionStatus();
		}
		else
		{
			return;
		}

	} // end public void communicationEvent

	/**
	 * The run loop stops before its next dequeue. labClient is nulled, which finalCallAnalysis
	 * checks before cancelling.
	 */
	public void terminate()
	{
		keepRunning = false;

		if (serviceLeak != null)
		{
			serviceLeak.terminate();
		}

		if (labClient != null)
		{
			labClient.terminate();
			labClient = null;
		}

	} // end public terminate

	

	/**
	 * Runs when a call finishes and removes its registree, found by caller ID and registree ID;
	 * unknown registrees are ignored. A cancellation is sent only when a stream was recorded, the
	 * client is still set and the input message is cancelled.
	 */
	public void finalCallAnalysis(
											lorlelin.service.b.Service service,
											ReturnMessages returnMessages, int registreeID)
	{
		CallRegistree callRegistree = callRegister.getCallRegistree(service.getCallerID(), registreeID);
		
		if (callRegistree != null)
		{
			callRegister.remove(callRegistree);
			
			try
			{
				int dataStreamID = callRegistree.getDataStreamID();

				if (dataStreamID != Integer.MIN_VALUE && labClient != null)
				{
					if(service.getInputMessage().isCancelled())
					{
						sendCancelMessageToRemoteDevices(service, returnMessages, registreeID, dataStreamID);
					}
				} // end if (dataStreamID != Integer.MIN_VALUE && labClient != null)
			} // end try
			catch (Exception e1)
			{
				System.out.println("RemoteServiceEngine.finalCallAnalysis "
											+ "Error in cancelling stream or sending cancel message: "+e1);
			} // end catch

		} // end if (callRegistree != null)

	} // end public void finalCallAnalysis

	/**
	 * Cancels the confirmed stream and sends a cancel request only to connections of cancelled
	 * receivers that the device manager knows. Example: for cancelled receivers {42, 77} where
	 * only 42 is known, with connection 9, the stream is cancelled on 9 and one cancel packet goes
	 * to 9. If no receiver is known, nothing is sent.
	 */
	private void sendCancelMessageToRemoteDevices(
											lorlelin.service.b.Service service,
											ReturnMessages returnMessages,
											int registreeID,
											int dataStreamID)
	{
		
		
		try
		{
			lorlelin.util.b.LongVector cancelledReceiverIDs = returnMessages.getAllCancelledReceiverIDs();

			lorlelin.util.b.LongVector cancelConnectionIDs = new lorlelin.util.b.LongVector(5, 5);

			if (cancelledReceiverIDs.size() > 0)
			{
				int index = -1;

				DeviceManager deviceManager = DeviceManager.getDeviceManager();
				
				for (int i = 0; i < cancelledReceiverIDs.size(); i++)
				{
					// An index of -1 means the device is unknown, so it is skipped.
					index = deviceManager.getIndexOfRemoteDeviceIDs(cancelledReceiverIDs.getLong(i), hashCode());

					if(index > -1)
					{
						cancelConnectionIDs.addElement(new Long(deviceManager.getRemoteConnectionID(index)));
					}
				} // end for (int i=0; i<cancelledReceiverIDs.size(); i++)
					
				if(cancelConnectionIDs.size() > 0)
				{
					// Cancel all streams
					for(int i=0; i<cancelConnectionIDs.size(); i++)
					{
						labClient.cancelConfirmedSending(dataStreamID, (int)cancelConnectionIDs.getLong(i));
						System.out.println("Cancel send confirm: " + dataStreamID + ":" + (int)cancelConnectionIDs.getLong(i));
					}
					
					lorlelin.service.b.Message cancelMessage = lorlelin.service.b.MessageFactory.createInputMessage(ServiceConstants.MESSAGE_ID_INPUT_SERVICE_CANCEL_REQUEST);
					// The original registree ID is the cancel request's only parameter.
					cancelMessage.addParameterInt(registreeID);

					long[] serviceEngineDeviceID = new long[1];
					serviceEngineDeviceID[0] = -1000L;

					// Log ID -1 makes addDestinationIDForLogging return early, so no server
					// destination is added. The packet uses a fresh sequence number as its
					// registree ID.
					DataPacket packet = RemoteServiceEncoder.encode(
																	labClient.userID,
																	cancelConnectionIDs.getArray(),
																	serviceEngineDeviceID,
																	service.getCallerID(),
																	ServiceConstants.SERVICE_ID_SERVICE_CANCELATION,
																	(InternalMessage)cancelMessage,
																	getNextSequenceNumber(),
																	false, -1, -1, Long.MIN_VALUE, Long.MIN_VALUE);
					// One packet is sent to all collected connections at once.
					labClient.sendDataPacketConfirm(packet);
					
					for(int i=0; i<cancelConnectionIDs.size(); i++)
					{
						System.out.println("SEND CANCEL MESSAGE ##!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!: " + cancelConnectionIDs.getLong(i));
					}
				}
			} // end if (cancelledReceiverIDs.size() > 0)
		} // end try
		catch (Exception e)
		{
			System.out.println("RemoteServiceEngine.sendCancelMessageToRemoteDevices "
										+ "send cancellation message interrupted. "
										+ "Maybe terminated due to timeout: "+e);
		} // end catch
		
	} // end private void sendCancelMessageToRemoteDevices
}
