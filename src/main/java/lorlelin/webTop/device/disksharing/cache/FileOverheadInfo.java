package lorlelin.webTop.device.disksharing.cache;

import java.io.Serializable;

/**
 * Serializable form of the overhead info of a file.
 */
public class FileOverheadInfo implements Serializable {

	static final long serialVersionUID = -2203225229121307641L;

	/**
	 * Strings and the ID array stay null, and numbers stay -1, until assigned.
	 */
	public String path = null;

	public String filename = null;

	public long fileID = -1;

	public long fileSize = -1;

	public int fileAttribute = -1;
	
    // -1 means unknown
    public long lastModifiedDate = -1; 
	
	public long[] contentFileIDs = null;
}
