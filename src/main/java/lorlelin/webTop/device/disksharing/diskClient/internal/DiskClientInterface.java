/*
 * Declares what a disk client exposes for AppDiskData items keyed by long ids: the provider device
 * id, the connection state, and lookup, verification and removal of active items. It also takes
 * callbacks reporting whether a TransmissionProcess succeeded or failed, per-file checks for
 * pending deletion or rename, and arrays of content file ids to add or remove.
 */
package lorlelin.webTop.device.disksharing.diskClient.internal;

import java.util.Vector;

import lorlelin.webTop.device.disksharing.cache.DiskDataGroupAppsInterface;
import lorlelin.webTop.device.disksharing.diskClient.DiskClientComm;
import lorlelin.webTop.device.disksharing.util.TransmissionProcess;

public abstract interface DiskClientInterface
{
	public abstract long getProviderDeviceID();

	public abstract boolean isActiveAppDiskDataExist(long appDiskDataId);

	public abstract void updateAppDiskData(DiskDataGroupAppsInterface diskDataGroup);

	public abstract void appDiskDataUpdate();

	public abstract DiskClientComm getDiskClientComm();

	public abstract boolean isConnected();

	/**
	 * Returns a raw Vector, so the element type is not fixed by the signature and callers must
	 * cast.
	 */
	public abstract Vector extractAppDiskDatasForVerification();

	public abstract Vector extractAppDiskDatasForOverSubscriptions();

	public abstract boolean isAllActiveAppDiskDatasReleasable();

	public abstract void removeAllActiveAppDiskDatas();

	/**
	 * Takes the ids to verify as a plain long array.
	 */
	public abstract void verifyAppDiskDatas(long[] appDiskDataIds);

	public abstract void tranmissionProcessReceivedSuccessfully(TransmissionProcess transmissionProcess);

	public abstract void tranmissionProcessReceivedError(TransmissionProcess transmissionProcess);

	public abstract void removeActiveAppDiskData(long appDiskDataId);

	public abstract AppDiskData getCurrentAppDiskData(long appDiskDataId);

	public abstract boolean isRegisteredForDeletion(long fileId);

	public abstract boolean isRegisteredForRename(long fileId);

	/**
	 * The id sets are returned as long arrays per AppDiskData id, separately for additions and
	 * removals.
	 */
	public abstract long[] contentFileIDsToAdd(long appDiskDataId);

	public abstract long[] contentFileIDsToRemove(long appDiskDataId);
}
