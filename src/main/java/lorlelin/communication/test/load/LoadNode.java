/*
 * Each instance drives one client connection on its own thread, repeatedly sending a fixed-size
 * byte payload to every member of the client's group and timing how long it takes until all of
 * them acknowledge. Incoming instructions arrive through executeInstruction on another thread:
 * data instructions are answered with an acknowledgement, and acknowledgements strike the sender
 * from the pending destination array and wake the sending thread. Each finished or timed-out round
 * is stored as a NodeData record, which collectNodeData hands out and clears. The pending array,
 * the record list and the sending flag are shared between these threads and guarded by the
 * instance lock.
 */
package lorlelin.communication.test.load;

import java.util.Vector;

import lorlelin.communication.client.DataPacket;
import lorlelin.communication.client.InstructionListener;
import lorlelin.communication.client.p;
import lorlelin.communication.client.Instruction;
import lorlelin.communication.client.CommunicationClient;
import lorlelin.util.CurrentTime;
import lorlelin.util.Signaler;

public class LoadNode implements Runnable, InstructionListener {

	private p labClient = null;
	private int datasize = 1;
	private int period = 1000;
	
	private Signaler signaler = null;
	private boolean keepRunning = false;
	private int[] destConnIds = null;
	
	// Contract with the other side:
	private static final int COMPONENT_ID = 982776421;
	private static final int COMMAND_ID_DATA = 100;
	private static final int COMMAND_ID_ACKNOWLEDMENT = 101;
	// ========================================================
	
	// Marks a destination that has acknowledged (or an unused group slot):
	private static final int NULL_ID = 2147481674;
	
	private static final int TIME_OUT = 120000;
	
	private static final int LIMIT_FOR_SEND_CONFIRM = 100000;
	
	private Vector nodeDataRegistry = null;
	
	public static boolean isDebug = false;
	
	private boolean inSendingProcess = false;
	
	public LoadNode(p labClient, int dataSize, int period) {
		this.labClient = labClient;
		this.period = period;
		// A non-positive size, such as the -1 a config without datasize yields, leaves the payload
		// at one byte.
		if (dataSize > 0) datasize = dataSize;
		nodeDataRegistry = new Vector(64, 64);
		keepRunning = true;
		signaler = new Signaler();
		new Thread(this, "TestNode_123").start();
	}
	
	/**
	 * The signal wakes the sending thread if it is waiting for acknowledgements, so it sees the
	 * cleared flag without sitting out the wait.
	 */
	public void terminate() {
		keepRunning = false;
		signaler.signal();
	}
	
	/**
	 * Read by the analyser thread to tell a node still waiting for acknowledgements from one that
	 * has produced nothing.
	 */
	public synchronized boolean isInSendingProcess() {
		return inSendingProcess;
	}
	
	private synchronized void setInSendingProcess(boolean inSendingProcess) {
		this.inSendingProcess = inSendingProcess;
	}
	
	public boolean verifyInstruction(Instruction instruction) {
		if (instruction.getComponentID() == COMPONENT_ID) return true;
		else return false;
	}

	/**
	 * Returns true for every instruction carrying this component's ID, even one with an unknown
	 * command, and false for all others.
	 */
	public boolean executeInstruction(Instruction instruction) {
		if (instruction.getComponentID() == COMPONENT_ID)
		{
			switch(instruction.getCommandID())
			{
				case COMMAND_ID_DATA:
					try	{
						// The acknowledgement is addressed back to the sender of the data
						// instruction.
						DataPacket datapacket = new DataPacket(instruction.getUserID(), labClient.userID);
						CommunicationClient.addInt(datapacket, COMPONENT_ID, COMMAND_ID_ACKNOWLEDMENT, 888);
						// A received payload of LIMIT_FOR_SEND_CONFIRM bytes or more is answered
						// through sendDataPacketConfirm, the same size rule the sending loop uses.
						if (instruction.byteArrayData.length < LIMIT_FOR_SEND_CONFIRM)
							labClient.sendDataPacket(datapacket);
						else
							labClient.sendDataPacketConfirm(datapacket);
					} catch(Throwable t) {
						t.printStackTrace();
					}
					break;
				
				case COMMAND_ID_ACKNOWLEDMENT:
					// Marks the acknowledging sender as done, then wakes the sending thread so it
					// re-checks isDone.
					setDestConnIdNULL(instruction.getUserID());
					signaler.signal();
					break;

				default: break;
			}
			return true;
		}
		else return false;
	}

	public void communicationEvent(int event, int sourceID, int param1, int param2) { }

	public void run() {
		
		// Register for received instructions:
		labClient.addInstructionListener(this);
		
		// Start
		labClient.startCommunication();
		
		// Fill a byte[]
		byte[] data = new byte[datasize];
		// Payload bytes cycle through 0 to 126 by index.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 127);
		
		// Sent time
		long sentTime = 0;
		int[] users = null;
		DataPacket dataPacket = null;
		long dataSent = 0;
		long transmissionTime = 0;
		boolean isError = false;
		NodeData nodeData = null;
		
		// Send Process
		while (keepRunning)	{
			try	{
				// Cleared at the top of each round so a node without destinations does not report
				// a send in progress.
				setInSendingProcess(false);
				if (labClient.communicationStatus())
				{
					// Destinations are re-read every round, so group changes take effect on the
					// next send.
					users = extractDestIDs(labClient.groupUsersRegistry.getGroupUsers());
					if (users != null)
					{
						setInSendingProcess(true);
						dataPacket = new DataPacket(labClient.userID);
						dataSent = 0;
						for (int i = 0; i < users.length; i++) {
							dataPacket.addDestinationID(users[i]);
							// dataSent counts the payload once per destination: three destinations
							// and a 1000-byte payload give 3000.
							dataSent += data.length;
						}
						
						CommunicationClient.addByteArray(dataPacket, COMPONENT_ID, COMMAND_ID_DATA, data);
						
						int[] usersInSendProcess = new int[users.length];
						// The copy keeps the original IDs for debug output, because users itself
						// becomes the pending array below and acknowledgements overwrite its
						// entries with NULL_ID.
						System.arraycopy(users, 0, usersInSendProcess, 0, users.length);
						// The pending array is set before the packet goes out, so an early
						// acknowledgement already finds its entry to mark.
						setDestConnIds(users);
						
						if (data.length < LIMIT_FOR_SEND_CONFIRM)
							labClient.sendDataPacket(dataPacket);
						else
							labClient.sendDataPacketConfirm(dataPacket);
						
						sentTime = System.currentTimeMillis();
						isError = false;
						while (keepRunning && !isDone())
						{
							// Once TIME_OUT ms pass without all acknowledgements, the round is
							// flagged as an error and the pending array dropped, which makes
							// isDone true and ends the wait.
							if (CurrentTime.get() - sentTime > TIME_OUT)
							{
								isError = true;
								setDestConnIds(null);
							}
							else
								signaler.waitForSignal(5000);
						}
						
						// The measured time runs from sending to the last acknowledgement or to
						// the timeout.
						transmissionTime = System.currentTimeMillis() - sentTime;
						nodeData = new NodeData(dataSent, transmissionTime, isError);
						addNodeData(nodeData);
						if (isDebug)
						{
							for (int i = 0; i < usersInSendProcess.length; i++)
								System.out.println(labClient.userID + " -> " + usersInSendProcess[i] + " done: " + transmissionTime + " : " + nodeData.getSendRate() + " kb/s : " + nodeData.isError());
						}
						setInSendingProcess(false);
					}
					else
					{
						Thread.sleep(2000);
						continue;
					}					
				}
				else
				{
					Thread.sleep(2000);
					continue;
				}
				
				// A period of zero or less, such as the -1 from a config without period, starts
				// the next round at once.
				if (period > 0)
					Thread.sleep(period);				
			}	catch(Throwable e)	{
				// After any failure the flag is reset and the loop pauses 5 s before trying again.
				setInSendingProcess(false);
				e.printStackTrace();
				try { Thread.sleep(5000); } catch(Throwable t) {}
			}
		}	 // while
	}
	
	private synchronized void addNodeData(NodeData nodeData) {
		nodeDataRegistry.addElement(nodeData);
	}
	
	public synchronized NodeData[] collectNodeData() {
		// Returns null rather than an empty array when nothing was recorded since the last call.
		if (nodeDataRegistry.size() <= 0) return null;
		
		NodeData[] result = new NodeData[nodeDataRegistry.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = (NodeData) nodeDataRegistry.elementAt(i);
		
		// Clearing under the same lock as addNodeData means a record is neither lost nor returned
		// twice.
		nodeDataRegistry.removeAllElements();
		
		return result;
	}
	
	private synchronized boolean isDone() {
		// No pending array, as after a timeout, counts as done; otherwise done only once every
		// entry equals NULL_ID.
		if (destConnIds == null) return true;
		for (int i = 0; i < destConnIds.length; i++)
			if (destConnIds[i] != NULL_ID)
				return false;
		return true;
	}
	
	private synchronized void setDestConnIds(int[] destConnIds) {
		this.destConnIds = destConnIds;
	}
	
	private synchronized void setDestConnIdNULL(int destConnID) {
		if (destConnIds == null) return;
		for (int i = 0; i < destConnIds.length; i++) {
			// Every matching entry is marked, so a destination listed twice is cleared by one
			// acknowledgement.
			if (destConnIds[i] == destConnID) {						
				destConnIds[i] = NULL_ID;
			}
		}
	}
	
	/**
	 * Takes the first element of each row as a destination ID and drops NULL_ID entries; rows
	 * starting 5, NULL_ID, 7 give {5, 7}. A null or empty table, or one with no ID left, gives
	 * null, which makes run sleep 2 s and retry.
	 */
	private int[] extractDestIDs(int[][] ids) {
		if (ids == null) return null;
		if (ids.length <= 0) return null;
		int num = 0;
		for (int i = 0; i < ids.length; i++)
			if (ids[i][0] != NULL_ID) num += 1;
		if (num == 0) return null;
		int[] result = new int[num];
		int index = 0;
		for (int i = 0; i < ids.length; i++) {
			if (ids[i][0] != NULL_ID) {
				result[index] = ids[i][0];
				index++;
			}
		}
		return result;
	}

}
