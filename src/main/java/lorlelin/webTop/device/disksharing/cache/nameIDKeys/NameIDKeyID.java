package lorlelin.webTop.device.disksharing.cache.nameIDKeys;

import java.io.Serializable;

/**
 * Wraps the device ID and NameID.
 * This is used as the key in finding the filename.
 */
public class NameIDKeyID implements Serializable
{
	long   deviceID;
	long   ID;

	public NameIDKeyID(long deviceID, long ID)
	{
		this.deviceID = deviceID;
		this.ID       = ID;
	}
	
	public boolean equals(Object o)
	{
		if( ! (o instanceof NameIDKeyID))
			return false;
		NameIDKeyID other = (NameIDKeyID)o;
		return (deviceID == other.deviceID) && (ID == other.ID);
	}
	
	public int hashCode()
	{
		// Sums the low 31 bits of each long; int overflow only wraps the hash, and equal keys
		// still hash alike.
		int h = (int)(deviceID & 0x7FFFFFFF);
		h += (int)(ID & 0x7FFFFFFF);
		return h;
	}
}
