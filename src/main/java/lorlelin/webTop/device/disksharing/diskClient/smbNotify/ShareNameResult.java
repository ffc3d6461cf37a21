package lorlelin.webTop.device.disksharing.diskClient.smbNotify;

/**
 * This class is a simple container for the share name results used by
 * the SMBNotifier.
 *
 */
public class ShareNameResult
{
	private String shareName = null;
	/**
	 * A null or empty value marks a single-mount share; processNotify then adds no prefix to the
	 * relative path.
	 */
	private String multiShareName = null; // To handle multiple mounts of the same file
	private String rootDirectory = null;
	
	/**
	 * Constructs a ShareNameResult.
	 * 
	 * @param sName Share name
	 * @param mSName Multiple mount name, or null for a single mount share
	 * @param rootDir Root directory of the share
	 */
	public ShareNameResult(String sName, String mSName, String rootDir)
	{
		// Values are stored as given and are not checked; getRelativePath later requires rootDir
		// to be non-null.
		shareName = sName;
		multiShareName = mSName;
		rootDirectory = rootDir;
	}

	// Returns the share name
	public String getShareName()
	{
		return shareName;
	}
		
	/**
	 * getMultiShareName
	 * 
	 * Will return a share name value if it is a multiple mount
	 * share, or else a null represents a simple singular mount share
	 * 
	 * @return String MultiShareName
	 */
	public String getMultiShareName()
	{
		return multiShareName;
	}
	
	// Returns the root directory of the share
	public String getRootDirectory()
	{
		return rootDirectory;
	}
}
