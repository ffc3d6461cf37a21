/*
 * Lookup key of device ID, path and optional filename whose equals and hashCode compare text
 * case-insensitively, because both strings are stored upper-cased at construction.
 */
package lorlelin.webTop.device.disksharing.cache.nameIDKeys;

import java.io.Serializable;

/**
 * Wraps the device ID, the path and the filename.
 * This is used as the key in finding the NameID.
 */
public class NameIDKeyFilename implements Serializable
{
	long   deviceID;
	String path;
	String filename;

	public NameIDKeyFilename(long deviceID, String path, String filename)
	{
		this.deviceID = deviceID;
		// The path must not be null, since it is upper-cased unconditionally; a null filename is
		// kept and matches only another null filename.
		this.path     = path.toUpperCase();
		if(filename != null)
			filename = filename.toUpperCase();
		this.filename = filename;
	}
	
	public boolean equals(Object o)
	{
		if( ! (o instanceof NameIDKeyFilename))
			return false;
		
		NameIDKeyFilename other = (NameIDKeyFilename)o;
		if(filename == null)
		{
		    if(other.filename != null)
		    	return false;
			return (deviceID == other.deviceID) && (path.equals(other.path));
		}

		return (deviceID == other.deviceID) && (path.equals(other.path)) && (filename.equals(other.filename));
	}
	
	public int hashCode()
	{
		// Masking keeps the device part non-negative; the following additions may wrap around,
		// which still gives equal keys equal hashes.
		int h = (int)(deviceID & 0x7FFFFFFF);
		h += path.hashCode();
		if(filename != null)
			h += filename.hashCode();
		return h;
	}
}
