package lorlelin.webTop.device.disksharing.diskClient;

/**
 * This class is used by disk clients to keep track of local and remote
 * directories in direcotry lists.
 */
public class DirectoryInfo
{
	String directory   = null;
	/**
	 * Long.MIN_VALUE is only the field default; the constructor always sets the ID.
	 */
	long   directoryID = Long.MIN_VALUE;
	
	/**
	 * Not set by the constructor; stays false unless assigned elsewhere.
	 */
	boolean isRootShare = false;
	
	public DirectoryInfo(String directoryL, long directoryIDL)
	{
		this.directory   = directoryL;
		this.directoryID = directoryIDL;
	}
}
