/*
 * Tracks CAN ids that have no live connection and asks the manager to drop a CAN's connection once
 * it has stayed that way for thirty minutes. The DeviceRegistry pushes connection info to
 * receiveRemoteDeviceConnectionInfo. That method hands the array to a connection checker, then
 * marks or clears each CAN in two parallel vectors holding its id and the time it was first seen
 * inactive. A thread started in init wakes every two seconds and removes entries whose time has
 * passed the count-down.
 */
package lorlelin.communication.internalserver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.communication.client.InstructionListener;
import lorlelin.communication.client.Instruction;
import lorlelin.service.device.RemoteDeviceConnectionInfo;
import lorlelin.service.device.RemoteDeviceConnectionListener;

public class InternalServerMonitor implements Runnable, InstructionListener, RemoteDeviceConnectionListener
{
	private boolean keepRunning = false;

	private static final int MONITOR_INTERVAL = 2000;
	/**
	 * 1000 * 60 * 30 = 1,800,000 ms, which is thirty minutes.
	 */
	private static final int TERMINATION_COUNT_DOWN_PERIOD = 1000 * 60 * 30;


	private static Log log = LogFactory.getLog(InternalServerMonitor.class);

	/**
	 * These are parallel lists: index i of the time vector belongs to the CAN id at index i, so
	 * every add or removal touches both at the same index.
	 */
	private lorlelin.util.b.IntVector			removalEntryCanID_M 		= null;
	private lorlelin.util.b.LongVector			removalEntryLastInactiveTime_M  = null;
	private InternalServerMonitorConnChecker monitorConnChecker_M = null;

	/**
	 * Earlier vectors and the checker are cleared first. The checker's thread starts in its own
	 * constructor, and the monitor thread starts here.
	 */
	public void init()
		throws Exception
	{
		terminate();

		removalEntryCanID_M		 = new lorlelin.util.b.IntVector(8, 8);
		removalEntryLastInactiveTime_M  = new lorlelin.util.b.LongVector(8, 8);
		monitorConnChecker_M = new InternalServerMonitorConnChecker();

		keepRunning = true;
		Thread thread = new Thread(this, "InternalServerMonitor");
		thread.start();
	}

	public void terminate()
	{
		keepRunning = false;

		if (removalEntryCanID_M != null)
		{
			removalEntryCanID_M.removeAllElements();
			removalEntryCanID_M = null;
		}
		if (removalEntryLastInactiveTime_M != null)
		{
			removalEntryLastInactiveTime_M.removeAllElements();
			removalEntryLastInactiveTime_M = null;
		}
		if (monitorConnChecker_M != null) monitorConnChecker_M.terminate();
	}

	/**
	 * A CAN already listed is left untouched, so its count-down runs from the first inactive
	 * report, not the latest.
	 */
	private synchronized void addRemovalEntry(int canID)
	{
		for (int i = 0; i < removalEntryCanID_M.size(); i++)
		{
			if (((Integer)removalEntryCanID_M.elementAt(i)).intValue() == canID) return;
		}
		removalEntryCanID_M.addElement(new Integer(canID));
		removalEntryLastInactiveTime_M.addElement(new Long(System.currentTimeMillis()));
	}

	/**
	 * Called when a CAN shows a live connection again, which cancels its pending removal.
	 */
	private synchronized void removeRemovalEntry(int canID)
	{
		for (int i = 0; i < removalEntryCanID_M.size(); i++)
		{
			if (((Integer)removalEntryCanID_M.elementAt(i)).intValue() == canID)
			{
				removalEntryCanID_M.removeElementAt(i);
				removalEntryLastInactiveTime_M.removeElementAt(i);
				return;
			}
		}
	}

	public void run()
	{
		while(keepRunning)
		{
			try
			{
				Thread.sleep(MONITOR_INTERVAL);

				enforceMonitorResult();

			}
			catch(Throwable e)
			{
				log.error("Error in InternalServerMonitor RUN: " + e);
				e.printStackTrace();
			}
		}
	}

	// Drops CAN connections that have been inactive longer than the count-down period
	private synchronized void enforceMonitorResult()
	{
		if (removalEntryCanID_M.size() < 0) return;

		long timeStamp = 0;
		long now = System.currentTimeMillis();

		// Example: a CAN stamped at 10,000 ms is removed on the first pass where now exceeds
		// 1,810,000 ms; the removal goes through the manager singleton.
		for (int i = 0; i < removalEntryCanID_M.size(); i++)
		{
			timeStamp = ((Long)removalEntryLastInactiveTime_M.elementAt(i)).longValue();
			if (now - timeStamp > TERMINATION_COUNT_DOWN_PERIOD)
			{
				int canID = ((Integer)removalEntryCanID_M.elementAt(i)).intValue();
				InternalServerManager.getInternalServerManager().removeCanConnection(canID);

				removalEntryCanID_M.removeElementAt(i);
				removalEntryLastInactiveTime_M.removeElementAt(i);
			}
		}
	}

	public void receiveRemoteDeviceConnectionInfo(RemoteDeviceConnectionInfo[] info)
	{
		log.debug(" *** InternalServerMonitor -> RemoteDCInfo: " + info.length);
		RemoteDeviceConnectionInfo remoteInfo = null;
		for (int i = 0; i < info.length; i++)
		{
			remoteInfo = info[i];
			log.debug(" *** InternalServerMonitor -> RemoteDCInfo: "
				+ remoteInfo.deviceID
				+ ":" + remoteInfo.canID
				+ ":" + (remoteInfo.connectionStatus ? "TRUE" : "   *** FALSE"));
		}
		// The checker keeps this array as the snapshot for its own periodic pass.
		monitorConnChecker_M.setCurrentConnInfo(info);
		performMonitorAnalysis(info);
	}

	/**
	 * This holds the monitor lock, so the vectors do not change while enforceMonitorResult walks
	 * them.
	 */
	private synchronized void performMonitorAnalysis(RemoteDeviceConnectionInfo[] connInfo)
	{
		for (int i = 0; i < connInfo.length; i++)
		{
			if (!verifyDeviceConnections(connInfo, connInfo[i].canID))
			{
				addRemovalEntry(connInfo[i].canID);
			}
			else
			{
				removeRemovalEntry(connInfo[i].canID);
			}
		}
	}

	/**
	 * A CAN counts as connected if any entry for it has status true. For example, entries (CAN 5,
	 * false) and (CAN 5, true) keep CAN 5 off the removal list, while only false entries would put
	 * it on.
	 */
	private boolean verifyDeviceConnections(RemoteDeviceConnectionInfo[] connInfo, int canID)
	{
		RemoteDeviceConnectionInfo info = null;

		for (int i = 0; i < connInfo.length; i++)
		{
			info = connInfo[i];
			if (info.canID == canID)
			{
				if (info.connectionStatus) return true;
			}
		}

		return false;
	}

	/**
	 * This is the listener given to each CAN client: it returns false for every verification, true
	 * for every execution, and ignores communication events.
	 */
	public boolean verifyInstruction(Instruction instruction)
	{
		return false;
	}

	public boolean executeInstruction(Instruction instruction)
	{
		return true;
	}

	public void communicationEvent(int event, int sourceID, int param1, int param2)
	{
	}
}
