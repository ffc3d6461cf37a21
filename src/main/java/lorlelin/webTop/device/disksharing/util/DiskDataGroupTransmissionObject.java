/*
 * Holds the group header fields that encodeStartDiskDataGroup writes after the group marker and
 * decodeStartDiskDataGroup fills.
 */
package lorlelin.webTop.device.disksharing.util;

public class DiskDataGroupTransmissionObject
{
	public long deviceID = Long.MIN_VALUE;
	public long fileID = Long.MIN_VALUE;
	public int spatialCompressionLinkNumber = Integer.MIN_VALUE;
	public boolean isNewBlockSet = false;
	
	public DiskDataGroupTransmissionObject()
	{
		
	}
}
