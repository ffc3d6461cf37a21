/*
 * Callbacks a ReceivingProcess uses to look up cache objects for a device and file pair, and to
 * report each stored segment and each completed file.
 */
package lorlelin.webTop.device.disksharing.util;

import lorlelin.webTop.device.disksharing.cache.DiskData;
import lorlelin.webTop.device.disksharing.cache.DiskDataGroupUser;

public interface ReceivingProcessListener
{

	public DiskDataGroupUser getDiskDataGroupUser(long recipientID,long fileID);
	public DiskData          getDiskData(DiskDataGroupTransmissionObject diskDataGroupTransObject,DiskDataTransmissionObject diskDataTrans);
	
	public DiskData          getRefereceDiskData(long recipientID,long fileID);
	
	public void diskDataComplete(DiskData diskdata);
	public void diskDataUpdate(DiskData diskdata);
}
