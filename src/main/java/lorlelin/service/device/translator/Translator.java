package lorlelin.service.device.translator;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

import lorlelin.service.b.Message;
import lorlelin.service.b.MessageFactory;
import lorlelin.service.b.UpdateMessageListener;
import lorlelin.service.internal.InternalMessage;
import lorlelin.service.internal.engine.DeviceManager;

/**
 * Keeps one TCP connection to the physical translator on a worker thread and dispatches incoming
 * packets. relayMessage blocks the calling thread until callRegister receives the reply. Replies
 * are matched by caller device ID and sequence number.
 */
public class Translator implements Runnable
{
	private boolean keepRunning = false;
	private boolean networkConnectionStatus = false;

	// network address of the physical translator
	private String translatorAddress = "127.0.0.1";
	// port number of the physical translator
	private int translatorPort = 20550;
	private Socket socket = null;
	private DataOutputStream dataOutputStream = null;
	
	private static Translator translator = null;
	
	private AgentRegister agentRegister = null;
	private CallRegister callRegister = null; 
	private InternalAgent internalAgent = null;
	
	public static final int GENERAL_TIME_LIMIT = 5000; // in msec
	
	/**
	 * Singleton method.
	 * 
	 */
	public static Translator getTranslator()
	{
		if (translator == null)
		{
			try
			{
				// If init throws, the instance is dropped and null is returned, so a later call
				// tries again. The worker thread is started last in init, so a failed init leaves
				// no thread running.
				translator = new Translator();
				translator.init();
			}
			catch (Exception e)
			{
				translator = null;
				System.out.println("Error in initiating the Translator: " + e);
			}
		}

		return translator;
	}

	/**
	 * Initiate translator.
	 * 
	 */
	private void init() throws Exception
	{
		// Both registers must exist before the thread starts, because run() uses agentRegister and
		// closeConnection() uses callRegister.
		agentRegister = new AgentRegister();
		agentRegister.init(this);
		
		callRegister = new CallRegister();
		callRegister.init();
		
		internalAgent = new InternalAgent(-1, -1);

		// equip with a thread
		this.keepRunning = true;
		Thread worker = new Thread(this, "Translator");
		worker.start();
	}


	/**
	 * While running, (re)opens the TCP/IP connection to the physical translator
	 * whenever it is down and polls it for incoming messages.
	 */
	public void run()
	{
		while (keepRunning)
		{
			try
			{
				// reconnect if the network connection is down
				if (networkConnectionStatus == false)
				{
					// Every agent is marked disconnected before a reconnect attempt.
					for (int i = 0; i < agentRegister.getAgentCount(); i++)
					{
						TranslatorAgent agent = agentRegister.getAgentAt(i);
						if (agent != null)
						{
							// agent: device connection status
							agent.setDeviceConnectionStatus(false);
						}
					}
					
					// Closing first drops any stale socket and releases all waiting callers before
					// a new socket is opened.
					closeConnection();
					openConnection();
				}
				
				// receiveServiceCalls only returns when keepRunning is false or by throwing. In
				// practice the 6000 ms sleep (GENERAL_TIME_LIMIT + 1000) spaces out reconnect
				// attempts.
				if (networkConnectionStatus == true)
				{
					// poll for user calls (get service)
					receiveServiceCalls();
				}
				
				// sleep for 6 seconds
				Thread.sleep(GENERAL_TIME_LIMIT+1000);
			}
			catch (Exception e)
			{
				// Any failure counts as a lost connection, so the next pass reconnects.
				networkConnectionStatus = false;
				System.out.println("Error in the translator RUN: " + e);
				e.printStackTrace();
			}
		}

		closeConnection();
	}

	/**
	 * Receive service calls from physical translator.
	 */
	private void receiveServiceCalls() throws Exception
	{
		DataInputStream dataInputStream = null; 
		
		short headerSTA = -32768;
		short protocolVersion = -32768;
		int packetSize = Integer.MIN_VALUE;
		if (socket != null & keepRunning)
			dataInputStream = new DataInputStream(socket.getInputStream());

		// Reads packets until keepRunning is cleared. Any exception ends the loop and is passed to
		// run().
		while (keepRunning)
		{
			try
			{
				// give another chance for other threads running
				Thread.sleep(1);
			}
			catch (Exception eTh)
			{
				
			}
			
			try
			{
				// check for header section
				headerSTA = dataInputStream.readShort();
				protocolVersion = dataInputStream.readShort();
				packetSize = dataInputStream.readInt();
				
				// the header section is 8 bytes long
				if (packetSize - 8 > 0)
				{
					// The payload is read before the version check. A packet with an unsupported
					// version is still consumed in full, so the next read starts at a header.
					byte[] payLoad = readPayload(dataInputStream, packetSize - 8);

					// check protocol version.
					if (ProtocolCoder.isVersionSupported(protocolVersion))
					{
						AlarmMessage readMessage = ProtocolCoder.interpretPacket(protocolVersion, payLoad);
						if (readMessage == null)
							throw new Exception("Error in interpreting the packet !!!");
						
						// 256: service call, 512: return
						if ((readMessage.stsCode == 256) || 
						    (readMessage.stsCode == 512))
						{
							// check the message to identify the message type:
							// - INPUT: get the message and relay responses from the agent to the translator.
							// - OUTPUT or EXCEPTION: find the message that has the same seq number and service ID. 
							//   and accept the readMessage that is received by the TCP/IP for that call.
							if (readMessage.message == null) throw new Exception("Error in interpreting the packet, can not read message payload !!!");
							// Message types: 0 input, 1 output, 2 exception, 3 update. Any other
							// type falls into the return branch but never completes a call.
							if (readMessage.message.getMessageType() == 0) // input
							{
								// process inner message
								processInputMessage(readMessage);
							}
							else if (readMessage.message.getMessageType() == 3) // update
							{
								System.out.println("GOT UPDATE MESSAGE: " + readMessage.desDeviceID);
							}
							else // its a return message 
							{
								// find the caller object and relay the return message to it.
								ReturnMessage returnMessage = callRegister.getReturnMessage(readMessage.desDeviceID, readMessage.seqNum);
								if (returnMessage != null)
								{
									// get the received message and add to the return message (1: output, 2: exception).
									if ((readMessage.message.getMessageType() == 1) ||
										(readMessage.message.getMessageType() == 2))
									{
										// remove from the call register
										callRegister.remove(readMessage.desDeviceID, readMessage.seqNum);
	
										// set the return message
										if (returnMessage.getServiceID() == readMessage.serviceID)
											returnMessage.setMessage(readMessage.message);
										else
											throw new Exception("Wrong service ID for this seqNum !?!?!?: " + returnMessage.getServiceID() + ":" + readMessage.serviceID);
									}
								}
								else
									System.out.println("Return Message can not be found in call register...");
							}
						}
						else
						{
							// process internal message received from the protocol 
							processInternalMassage(readMessage);
						}
					}
					else
					{
						// The packet is dropped and the loop continues; its payload has already
						// been read.
						System.out.println("Protocol is not supported...............: " + protocolVersion);
					}
				}
			}
			catch (Exception e)
			{
				// Close exception
				if (dataInputStream != null)
					dataInputStream.close();
				System.out.println("Error in receiving calls from physical translator: " + e);
				throw e;
			}
		}
	}
	
	/**
	 * Reads exactly length bytes, growing the buffer as the bytes arrive.
	 */
	private static byte[] readPayload(DataInputStream in, int length) throws IOException
	{
		// The chunk is capped at 8192 bytes, so a large declared size is not allocated up front.
		// read() may return fewer bytes than asked for, so the loop runs until exactly length
		// bytes are read. End of stream raises EOFException.
		byte[] chunk = new byte[Math.min(length, 8192)];
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
		int remaining = length;
		while (remaining > 0)
		{
			int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (read < 0)
				throw new EOFException();
			buffer.write(chunk, 0, read);
			remaining -= read;
		}
		return buffer.toByteArray();
	}

	/**
	 * Handles an input message from the physical translator and replies with a success output message.
	 *
	 */
	private void processInputMessage(AlarmMessage readMessage) throws Exception
	{
		// Input ID 1142 is shared by several services, so the service ID is checked as well.
		if ((readMessage.serviceID == IDTest.getPropertiesService) && 
		    (readMessage.message.getMessageID() == IDTest.getPropertiesInput))
		{
			// tell the agent to update to the translator
			TranslatorAgent agent = agentRegister.getAgent(readMessage.srcDeviceID);
			if (agent != null)
			{
				agent.setPropertyRefreshStatus(true);
			}
			System.out.println("Translator request GET PROPERTIES: " + readMessage.srcDeviceID);
		}
		else if ((readMessage.serviceID == IDTest.notifyAlarmService) && 
				 (readMessage.message.getMessageID() == IDTest.notifyAlarmInput))
		{
			// A source device ID of -2 sends the alarm to every registered agent.
			if (readMessage.srcDeviceID == -2)
			{
				// notify for all devices...
				for (int i = 0; i < agentRegister.getAgentCount(); i++)
				{
					TranslatorAgent agent = agentRegister.getAgentAt(i);
					if (agent != null)
					{
						agent.setAlarmMessage(readMessage);
					}
				}
			}
			else
			{
				TranslatorAgent agent = agentRegister.getAgent(readMessage.srcDeviceID);
				if (agent != null)
				{
					agent.setAlarmMessage(readMessage);
				}
			}
			System.out.println("Notify Alarm !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
		}

		// prepare return response
		Message returnMessage = MessageFactory.createOutputMessage(1141);
		byte[] packet = ProtocolCoder.createPacketMessage( 
											   readMessage.desDeviceID,
											   readMessage.srcDeviceID,
											   readMessage.seqNum,
											   readMessage.timeLimit,
											   readMessage.serviceID,
											   returnMessage
											   );
		if (!writeToPhysicalTranslator(packet))
		{
			// After a failed reply the connection is closed, and the next read in the receive loop
			// fails, which forces a reconnect.
			closeConnection();
			System.out.println("Error in sending response to input message.!!!");
		}
	}


	/**
	 * This method process Translator protocol internal messages.
	 * 
	 * 
	 * @param readMessage
	 */
	private void processInternalMassage(AlarmMessage readMessage) throws Exception
	{
		System.out.println("Protocol internal messages, STS_CODE: " + readMessage.stsCode); 
		
		// 528: pending request
		if (readMessage.stsCode == 528)
		{
			System.out.println("Protocol internal messages: Pending Request");
			
			// check if the node is waiting for a reply.
			ReturnMessage returnMessage = callRegister.getReturnMessage(readMessage.desDeviceID, readMessage.seqNum);
			
			byte[] packet = null;
			if (returnMessage == null)
			{
				// agent is not waiting
				packet = ProtocolCoder.createHeaderSection(34, 272, readMessage.desDeviceID, 
						readMessage.srcDeviceID, readMessage.seqNum, Translator.GENERAL_TIME_LIMIT);
				System.out.println("Protocol internal messages: Cancel the pending request");
			}
			else
			{
				// agent is waiting 
				packet = ProtocolCoder.createHeaderSection(34, 288, readMessage.desDeviceID, 
						readMessage.srcDeviceID, readMessage.seqNum, Translator.GENERAL_TIME_LIMIT);
				System.out.println("Protocol internal messages: Continue the pending request");
			}
			
			if (!writeToPhysicalTranslator(packet))
				throw new Exception("Error in responding to internal protocol message.");
		}
		else
			throw new Exception("STS Error Code is received: " + readMessage.stsCode);
	}


	/**
	 * This medthod writes data to the TCP/IP
	 * 
	 * @param packet
	 * @return
	 */
	private synchronized boolean writeToPhysicalTranslator(byte[] packet)
	{
		try
		{
			if (!networkConnectionStatus)
				return false;

			dataOutputStream.write(packet);
			dataOutputStream.flush();

			return true;
		}
		catch (Exception e)
		{
			System.out.println("Error in writing to the physical translator: " + e);
			return false;
		}
	}


	/**
	 * Stops the translator thread and closes the connection.
	 * 
	 */
	public void terminate()
	{
		// The loops exit at their next check. Closing the socket makes a blocked read throw, so
		// the receive loop can exit.
		this.keepRunning = false;
		closeConnection();
	}


	/**
	 * Open TCP/IP connection to the translator.
	 * 
	 */
	private synchronized void openConnection()
	{
		try
		{
			socket = new Socket(translatorAddress, translatorPort);
			
			dataOutputStream = new DataOutputStream(socket.getOutputStream());
			// The status becomes true only after both the socket and the output stream exist.
			networkConnectionStatus = true;
		}
		catch (Exception e)
		{
			networkConnectionStatus = false;
			System.out.println("Error in opening TCP/IP connection to the physical translator: " + translatorAddress + ":" + translatorPort + " -> " + e);
		}
	}
	
	/**
	 * Close TCP/IP connection to the translator.
	 * 
	 */
	private synchronized void closeConnection()
	{
		// clear all calls
		Message message = MessageFactory.createExceptionMessage(1234567890L);
		message.addParameterString("Network Connection with the translator is closed.");
		callRegister.clearAllCalls(message);
		
		try
		{
			// The status is cleared before closing, so concurrent writers return false.
			networkConnectionStatus = false;
			if (socket != null)
			{
				socket.close();
				socket = null;
			}
		}
		catch (Exception e)
		{
			System.out.println("Error in closing physical translator socket: " + e);
		}
		
		try
		{
			if (dataOutputStream != null)
			{
				dataOutputStream.close();
				dataOutputStream = null;
			}
		}
		catch (Exception e)
		{
			System.out.println("Error in closing physical translator dataOutputStream: " + e);
		}
	}


	/**
	 * Get network connection status. 
	 * 
	 * @return
	 */
	public boolean getNetworkConnectionStatus()
	{
		return networkConnectionStatus;
	}


	/**
	 * Get Agent Register.
	 * 
	 * @return
	 */
	public AgentRegister getAgentRegister()
	{
		return agentRegister;
	}

	public CallRegister getCallRegister()
	{
		return callRegister;
	}

	/**
	 * Relay message from caller to reveiver.
	 * 
	 * @param callerID
	 * @param receiverID
	 * @param serviceID
	 * @param message
	 * @return
	 */
	public Message relayMessage(long callerID, long receiverID, long serviceID,
			Message message,
			UpdateMessageListener messageListener,
			int timeLimit)
	{
		try
		{
			// create packet and relay to the network
			int seqNum = DeviceManager.getDeviceManager().getRemoteServiceEngine().getNextSequenceNumber();

			byte[] packet = ProtocolCoder.createPacketMessage(callerID, receiverID, seqNum, 
					timeLimit, serviceID, message);
			
			ReturnMessage returnMessage = new ReturnMessage();
			returnMessage.setCallerID(callerID);
			returnMessage.setServiceID(serviceID);
			returnMessage.setSequenceNumber(seqNum);
			callRegister.add(returnMessage);
			
			if (writeToPhysicalTranslator(packet))
			{
				// wait for response
				long waitStart = System.currentTimeMillis();
				while (returnMessage.isMessageSet() == false)
				{
					// stop waiting once the time limit of the call has passed
					if (timeLimit > 0 && System.currentTimeMillis() - waitStart > timeLimit)
					{
						// remove the return messaeg from the call registor.
						callRegister.remove(returnMessage.getCallerID(), returnMessage.getSequenceNumber());
						return null;
					}
					// stop waiting if the caller has cancelled the call
					if (message.isCancelled() == true)
					{
						// remove the return messaeg from the call registor.
						callRegister.remove(returnMessage.getCallerID(), returnMessage.getSequenceNumber());
						return null;
					}

					// sleep for a while 76 ms
					Thread.sleep(76);
				}
				
				// This may be an output message or an exception message, including the one set by
				// closeConnection.
				return returnMessage.getMessage();
			}
			else
			{
				// remove the return messaeg from the call registor.
				callRegister.remove(returnMessage.getCallerID(), returnMessage.getSequenceNumber());
				
				return null;
			}
		}
		catch (Exception e)
		{
			System.out.println("Error in seding add message: " + e);
		}
		
		return null;
	}

	/**
	 * Test entry point.
	 * @param args
	 */
	public static void main(String[] args)
	{
		try
		{
			System.out.println("MIAN MAIN MAIN 10");
			
			Translator translator = getTranslator();

			// add three devices.
			TranslatorAgent agent1 = new TranslatorAgent(65537, 10000);
			agent1.start();

			TranslatorAgent agent2 = new TranslatorAgent(65538, 10000);
			agent2.start();

			TranslatorAgent agent3 = new TranslatorAgent(65539, 10000);
			agent3.start();
			
			// Only agent2 is waited for before the tests start.
			while (agent2.getDeviceConnectionStatus() == false)
			{
				// wait to agent 2 to connect to the translator.
				Thread.currentThread().sleep(100);
			}
		
			
			System.out.println("MAIN MAIN MAIN 20");
			
			// test
			translator.testDataCollection(agent2);
		}
		catch (Exception e)
		{
			System.out.println("Error in main: " + e);
		}
		
		System.out.println("MIAN MAIN MAIN 100");
	}

	
	/**
	 * Testing data collection services for a FuelCell manager node.
	 */
	
	private void testDataCollection(TranslatorAgent agent) throws Exception
	{
		System.out.println("Data Colection test .....>>>>>>>>>>>>>>>>>>>>>>>>>> 10");
		
		// GetRecordCount
		Message message = MessageFactory.createInputMessage(IDTest.GetRecordCountService);
		Message returnMessage = agent.processService(11002, IDTest.GetRecordCountService, message, null);
		int count = returnMessage.getParameterInt(0);
		System.out.println("Record Count: " + count);

		message = MessageFactory.createInputMessage(IDTest.getRecordIDsService);
		returnMessage = agent.processService(11002, IDTest.getRecordIDsService, message, null);
		// These record IDs drive both the fetch loop and the delete loop. The count is read again
		// after the deletes.
		int[] recordIDs = returnMessage.getParameterIntArray(0); 
		for (int i = 0; i < recordIDs.length; i++)
			System.out.println("RecordIDs length (" + i + "): " + recordIDs[i]); 

		message = MessageFactory.createInputMessage(IDTest.getCurrentRecordIDService);
		returnMessage = agent.processService(11002, IDTest.getCurrentRecordIDService, message, null);
		int currentRecordID = returnMessage.getParameterInt(0); 
		System.out.println("Current RecordID: " + currentRecordID); 

		for (int i = 0; i < recordIDs.length; i++)
		{
			System.out.println("Get Fuel Cell Record (" + recordIDs[i] + ")");
			
			message = MessageFactory.createInputMessage(IDTest.getFCSpecificRecordService);
			message.addParameterInt(recordIDs[i]);
			
			returnMessage = agent.processService(11002, IDTest.getFCSpecificRecordService, message, null);
			long recordTime =  returnMessage.getParameterLong(0); 
			System.out.println("Get Fuel Cell Record (" + recordIDs[i] + "): " + recordTime);
		}
			
		for (int i = 0; i < recordIDs.length; i++)
		{
			message = MessageFactory.createInputMessage(IDTest.deleteRecordService);
			message.addParameterInt(recordIDs[i]);
			returnMessage = agent.processService(11002, IDTest.deleteRecordService, message, null);
			// Only an output (type 1) reply counts as a successful delete.
			if (returnMessage.getMessageType() == 1) // output
				System.out.println("Delete Record (" + recordIDs[i] + ")");
		}

		message = MessageFactory.createInputMessage(IDTest.GetRecordCountService);
		returnMessage = agent.processService(11002, IDTest.GetRecordCountService, message, null);
		count = returnMessage.getParameterInt(0);
		System.out.println("Record Count: " + count);
		
		message = MessageFactory.createInputMessage(IDTest.getFCSpecificDataService);
		returnMessage = agent.processService(11002, IDTest.getFCSpecificDataService, message, null);
		System.out.println("Get Fuel Cell Specific Data: ");
		ProtocolCoder.printMessage(returnMessage);

		System.out.println("Data Colection test .....>>>>>>>>>>>>>>>>>>>>>>>>>> 10");
	}
	

	
	/**
	 * Testing device command services for a FuelCell manager node.
	 */
	private void testDeviceCommand(TranslatorAgent agent) throws Exception
	{
		for (int i = 0; i < 0; i++)
		{
			System.out.println("Service Call test .....>>>>>>>>>>>>>>>>>>>>>>>>>> 10");
			
			Message message = MessageFactory.createInputMessage(IDTest.readMemoryService);
			message.addParameterInt(1);
			message.addParameterInt(16);
			message.addParameterInt(4);
			((InternalMessage) message).setIsCancelled(true);
			Message returnMessage = agent.processService(11001, IDTest.readMemoryService, message, null);
			if (returnMessage != null)
				ProtocolCoder.printMessage(returnMessage);
			else
				System.out.println("Got NULL return message...");

			System.out.println("Service Call test .....>>>>>>>>>>>>>>>>>>>>>>>>>> 20");

			Thread.currentThread().sleep(6000);
		}

		for (int i = 0; i < 0; i++)
		{
			System.out.println("Service Call test .....>>>>>>>>>>>>>>>>>>>>>>>>>> 10: " + i);
			
			Message message = MessageFactory.createInputMessage(IDTest.readMemoryService);
			message.addParameterInt(1);
			message.addParameterInt(16);
			message.addParameterInt(4);
			Message returnMessage = agent.processService(11001, IDTest.readMemoryService, message, null);
			if (returnMessage != null)
				ProtocolCoder.printMessage(returnMessage);
			else
				System.out.println("Got NULL return message...");

			System.out.println("Service Call test .....>>>>>>>>>>>>>>>>>>>>>>>>>> 20: " + i);

			Thread.currentThread().sleep(1000);
		}

		for (int i = 0; i < 0; i++)
		{
			System.out.println("Service Call test .....>>>>>>>>>>>>>>>>>>>>>>>>>> 10: " + i);
			
			Message message = MessageFactory.createInputMessage(IDTest.writeMemoryService);
			message.addParameterInt(3);			// start
			message.addParameterInt(0x10);		// length
			message.addParameterInt(0x06);		// data size
			byte[] data = new byte[0x06];
			data[0] = 0x0a;
			data[1] = 0x0b;
			data[2] = 0x0c;
			data[3] = 0x0d;
			data[4] = 0x0e;
			data[5] = 0x0f;
			message.addParameterByteArray(data); // data
			
			Message returnMessage = agent.processService(11001, IDTest.writeMemoryService, message, null);
			if (returnMessage != null)
				ProtocolCoder.printMessage(returnMessage);
			else
				System.out.println("Got NULL return message...");

			System.out.println("Service Call test .....>>>>>>>>>>>>>>>>>>>>>>>>>> 20: " + i);

			Thread.currentThread().sleep(1000);
		}
		
		for (int i = 0; i < 1000; i++)
		{
			System.out.println("Service Call test .....>>>>>>>>>>>>>>>>>>>>>>>>>> 10: " + i);
			
			Message message = MessageFactory.createInputMessage(IDTest.getFCSpecificDataService);
			
			Message returnMessage = agent.processService(11001, IDTest.getFCSpecificDataService, message, null);
			if (returnMessage != null)
				ProtocolCoder.printMessage(returnMessage);
			else
				System.out.println("Got NULL return message...");

			System.out.println("Service Call test .....>>>>>>>>>>>>>>>>>>>>>>>>>> 20: " + i);

			Thread.currentThread().sleep(1000);
		}
	}
}
