/*
 * Keeps one process-wide list of in-progress transfers and a list of listeners, and tells every
 * listener, in registration order, when a transfer is added, removed or updated. Both lists are
 * synchronized wrappers, so each add, remove or get locks the list on its own, but a notification
 * loop does not hold the lock across its iterations.
 */
package lorlelin.webTop.device.disksharing.util.transferStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TransferStatusManager
{
	private List listeners = Collections.synchronizedList(new ArrayList(10));
	private List currentDeviceTransfers = Collections.synchronizedList(new ArrayList(10));

	private final static TransferStatusManager singleton = new TransferStatusManager();

	public static TransferStatusManager getSingleton()
	{
			return singleton;
	}

	private TransferStatusManager()
	{
	}

	public void addDeviceTransferListener(DeviceTransferListener listener)
	{
		listeners.add(listener);
	}

	public void removeDeviceTransferListener(DeviceTransferListener listener)
	{
		listeners.remove(listener);
	}

	public void addDeviceTransfer(DeviceTransfer deviceTransfer)
	{
		// Duplicates are not rejected; the same transfer added twice is listed twice.
		currentDeviceTransfers.add(deviceTransfer);
		for(int i=0;i<listeners.size();i++)
		{
			DeviceTransferListener deviceTransferListener = (DeviceTransferListener) listeners.get(i);
			deviceTransferListener.transferAdded(deviceTransfer);
		}
	}

	public void removeDeviceTransfer(DeviceTransfer deviceTransfer)
	{
		// Only the first matching entry is removed, and listeners are notified even when the
		// transfer was not in the list.
		currentDeviceTransfers.remove(deviceTransfer);
		for(int i=0;i<listeners.size();i++)
		{
			DeviceTransferListener deviceTransferListener = (DeviceTransferListener) listeners.get(i);
			deviceTransferListener.transferRemoved(deviceTransfer);
		}
	}

	public void updateDeviceTransfer(DeviceTransfer deviceTransfer)
	{
		// Updates leave the list untouched and reach listeners whether or not the transfer was
		// ever added.
		for(int i=0;i<listeners.size();i++)
		{
			DeviceTransferListener deviceTransferListener = (DeviceTransferListener) listeners.get(i);
			deviceTransferListener.transferUpdated(deviceTransfer);
		}
	}
}
