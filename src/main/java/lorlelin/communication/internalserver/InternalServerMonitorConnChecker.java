/*
 * Periodically resends each known connection status to the CAN clients. A daemon thread started by
 * the constructor wakes every two seconds and runs a full check once more than a minute has passed
 * since the last one. The check takes the latest array stored by setCurrentConnInfo and drops
 * duplicates with the same CAN and connection id. For each remaining entry it sends a command to a
 * communicating client on the same CAN, pausing 100 ms between entries.
 */
package lorlelin.communication.internalserver;

import java.util.Date;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import lorlelin.communication.server.ConnectionHandler;

public class InternalServerMonitorConnChecker implements Runnable
{
	private boolean keepRunning = false;

	/**
	 * The monitor's listener call writes this and the checker thread reads it; both accessors are
	 * synchronized, so the thread sees the newest array reference.
	 */
	private lorlelin.service.device.RemoteDeviceConnectionInfo[] currentConnInfo = null;

	/**
	 * Both values are in ms: a whole check runs at most once a minute, and the pause between
	 * destinations is the second value.
	 */
	private static final int INTERVAL_BETWEEN_WHOLE_CHECK = 60000;
	private static final int INTERVAL_BETWEEN_DESTINATION_CHECK = 100;

	private static Log log = LogFactory.getLog(InternalServerMonitorConnChecker.class);

	public InternalServerMonitorConnChecker()
	{
		keepRunning = true;
		Thread thread = new Thread(this, "InternalServerMonitorConnChecker");
		thread.setDaemon(true);
		thread.start();
	}

	public void terminate()
	{
		keepRunning = false;
	}

	public synchronized void setCurrentConnInfo(lorlelin.service.device.RemoteDeviceConnectionInfo[] currentConninfo)
	{
		this.currentConnInfo = currentConninfo;
	}

	private synchronized lorlelin.service.device.RemoteDeviceConnectionInfo[] getCurrentConnInfo()
	{
		return currentConnInfo;
	}

	/**
	 * Because the loop sleeps 2000 ms before each test, full checks start about 60 to 62 seconds
	 * apart, and the first comes only a minute after the thread starts.
	 */
	public void run()
	{
		long lastCheck = System.currentTimeMillis();
		Date date = null;

		while(keepRunning)
		{
			try
			{
				Thread.sleep(2000);

				if (System.currentTimeMillis() - lastCheck > INTERVAL_BETWEEN_WHOLE_CHECK)
				{
					lastCheck = System.currentTimeMillis();

					date = new Date();
					log.debug("   * InternalServerMonitorConnChecker 10 (Strt): " + date);

					checkConnections();

					log.debug("   * InternalServerMonitorConnChecker 20 (Done): " + date);
				}
			}
			catch(Throwable e)
			{
				log.error("Error in InternalServerMonitorConnChecker: " + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Nothing is sent when no snapshot has arrived yet, when the snapshot is empty, or when the
	 * DeviceManager has no secondary clients.
	 */
	private void checkConnections()
	{
		lorlelin.service.device.RemoteDeviceConnectionInfo[] infos = getCurrentConnInfo();
		if (infos == null) return;
		if (infos.length == 0) return;

		lorlelin.communication.client.p[] labClients = lorlelin.service.internal.engine.DeviceManager.getDeviceManager().getSecondaryConnections();
		if (labClients.length == 0) return;

		Vector filteredInfos = filterRemoteDeviceConnectionInfoForUniqueConnAtttibutes(infos);

		log.debug("   ***)))) Checker: " + infos.length + ": " + filteredInfos.size() + ": " + labClients.length);
		lorlelin.service.device.RemoteDeviceConnectionInfo info = null;

		for (int i = 0; i  <filteredInfos.size(); i++)
		{
			// Each entry runs in its own try, so a failure on one is logged and the loop moves on
			// to the next.
			try
			{
				info = (lorlelin.service.device.RemoteDeviceConnectionInfo)filteredInfos.elementAt(i);
				doCheck(info, labClients);
				ConnectionHandler.trace("   ***)))) Checker - do: " + info.canID + ": " + info.connectionID + ": " + info.connectionStatus);
				Thread.sleep(INTERVAL_BETWEEN_DESTINATION_CHECK);
			}
			catch(Throwable e)
			{
				log.error("Error in checkConnections: " + e);
				e.printStackTrace();
			}
		}
	}

	// Sends the connection status to the first active client on the same CAN
	private void doCheck(lorlelin.service.device.RemoteDeviceConnectionInfo info, lorlelin.communication.client.p[] labClients)
	{
		lorlelin.communication.client.p client = null;

		for (int i = 0; i < labClients.length; i++)
		{
			try
			{
				client = labClients[i];
				if (client.canID == info.canID)
				{
					if (client.communicationStatus())
					{
						// The status goes out as 1 for connected and 0 otherwise. A client that
						// throws is logged and the next one is tried, and if no client is
						// communicating, nothing is sent.
						client.sendCommand(-90100, 888, info.connectionID, info.connectionStatus?1:0);
						return;
					}
				}
			}
			catch(Throwable e)
			{
				log.error("Error in checkConnections - doCheck: " + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Keeps the first entry seen for each pair of CAN and connection id. For example, (7, 1,
	 * true), (7, 1, false), (7, 2, true) yield two entries, the first with status true; each kept
	 * entry is a new object built from the original.
	 */
	private Vector filterRemoteDeviceConnectionInfoForUniqueConnAtttibutes(lorlelin.service.device.RemoteDeviceConnectionInfo infos[])
	{
		Vector result = new Vector(32, 32);
		lorlelin.service.device.RemoteDeviceConnectionInfo info = null;
		lorlelin.service.device.RemoteDeviceConnectionInfo resultinfo = null;
		boolean isExist = false;

		for (int i = 0; i < infos.length; i ++)
		{
			info = infos[i];
			isExist = false;

			for (int j = 0; j < result.size(); j++)
			{
				resultinfo = (lorlelin.service.device.RemoteDeviceConnectionInfo)result.elementAt(j);
				if ((resultinfo.canID == info.canID) && (resultinfo.connectionID == info.connectionID))
				{
					isExist = true;
					break;
				}
			}

			if (!isExist)
			{
				result.addElement(new lorlelin.service.device.RemoteDeviceConnectionInfo(info));
			}
		}

		return result;
	}
}
