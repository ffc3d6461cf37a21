/*
 * Carries one group's reply status through encodeReplyDiskDataGroup and decodeReplyDiskDataGroup,
 * with MIN_VALUE or -1 defaults until filled.
 */
package lorlelin.webTop.device.disksharing.util;

public class DiskDataGroupReceivingObject
{
	public long deviceID = Long.MIN_VALUE;
	public long fileID = Long.MIN_VALUE;
	public int statusCode = -1;
	public int[] dynamicRequestedSegments = null;
	public int[] dynamicNullifiedSegments = null;
	public int transmissionPriority = -1;
	
	public DiskDataGroupReceivingObject()
	{
		
	}
}
