/*
 * Callbacks that TransferStatusManager fires, in registration order, when a tracked transfer is
 * added, removed or updated.
 */
package lorlelin.webTop.device.disksharing.util.transferStatus;

public interface DeviceTransferListener
{
	public void transferAdded(DeviceTransfer deviceTransfer);
	public void transferRemoved(DeviceTransfer deviceTransfer);
	public void transferUpdated(DeviceTransfer deviceTransfer);
}
