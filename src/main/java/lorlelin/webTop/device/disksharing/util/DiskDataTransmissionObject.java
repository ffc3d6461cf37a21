/*
 * Holds one data entry's seven fields in the exact order encodeDiskData writes them. The defaults
 * stay in place until decodeDiskData overwrites them.
 */
package lorlelin.webTop.device.disksharing.util;

public class DiskDataTransmissionObject
{
	public int versionNumber = Integer.MIN_VALUE;
	public int codeType = Integer.MIN_VALUE;
	public int segmentNumber = Integer.MIN_VALUE;
	public long totalSize = Long.MIN_VALUE;
	public boolean isDataCompressed = false;
	public boolean isDynamicLoading = false;
	public byte[] transmittingData = null;
	
	public DiskDataTransmissionObject()
	{
		
	}
}
