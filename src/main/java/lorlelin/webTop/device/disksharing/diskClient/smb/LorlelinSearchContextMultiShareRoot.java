package lorlelin.webTop.device.disksharing.diskClient.smb;

import com.drabedor.server.filesys.FileAttribute;
import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.FileName;
import com.drabedor.server.filesys.SearchContext;
import com.drabedor.util.WildCard;

import java.io.File;
import java.io.FileNotFoundException;

import lorlelin.webTop.device.disksharing.cache.FileOverheadInfo;
import lorlelin.webTop.device.disksharing.diskClient.DiskClientSMBMessageProcessor;

/**
 * Disk Search Context Class
 */
public class LorlelinSearchContextMultiShareRoot extends SearchContext
{
	// Disk search context variables
    private FileOverheadInfo m_root;
    /**
     * Filled from the processor's share-root listing, and only for wildcard searches. It stays
     * null in single mode.
     */
    private FileOverheadInfo[] m_list;

    /**
     * This is the index of the next list entry to examine, and it is also the resume id.
     */
    private int m_idx;

    private int m_attr;
    private boolean m_single;
    private WildCard m_wildcard;

    /**
     * Return a list of file names for the given directory. null is returned if the
     * path is not a directory.
     *
     * @param file File
     * @return String[]
     */
    protected final String[] getListForDirectory(File file)
    {
        // Check if the path is a directory
        if (isDirectory(file) == false)
            return null;

        // Get the list of file names
        String[] fileList = file.list();

        //  Check if the file list is null, if so then there was a problem in this UNIX port of Java
        if (fileList == null)
        {
            //  Trim the directory path
            File trimmedFile = new File(file.getPath().substring(0, file.getPath().length() - 1));

            //  Re-try the file list
            fileList = trimmedFile.list();
        }
        return fileList;
    }

    /**
     * Return the resume id
     *
     * @return int
     */
    public int getResumeId()
    {
        System.out.println("getResumeId: " + m_idx);
    	return m_idx;
    }

    /**
     * Determine if there are more files to return using the current search
     *
     * @return boolean
     */
    public boolean hasMoreFiles()
    {
        // Check if this is a single file search and we have alread returned the file
        if (m_single == true && m_idx > 0) {
        	
        	System.out.println("hasMoreFiles: false");
        	return false;
        }

        // Check if the end of the file list has been reached
        if (m_list != null && (m_idx >= m_list.length)) {
        	System.out.println("hasMoreFiles: false");
        	return false;
        }

    	System.out.println("hasMoreFiles: true");

    	// Need to check for more files
        return true;
    }

    /**
     * Initialize the search
     *
     * @param path String
     * @param attr int
     * @param diskClientSMBMessageProcessor DiskClientSMBMessageProcessor
     * @exception FileNotFoundException
     */
    public final void initSearch(String path, int attr, DiskClientSMBMessageProcessor diskClientSMBMessageProcessor) throws FileNotFoundException
    {
        // Determine the search type
        m_attr = attr;

        // Split the path into constituent parts
        String[] pathStr = FileName.splitPath(path, File.separatorChar);

        // Set the search name
        if (pathStr[1] != null)
            setSearchString(pathStr[1]);

        // Check if the path is a wildcard or single file search
        if (pathStr[1] != null && WildCard.containsWildcards(pathStr[1]) == false)
        {
        	// A single name with no wildcard is not looked up anywhere. A record is built for it
        	// instead, so any such name is reported as existing.
        	System.out.println("initSearch MultiShareRoot * 10: " + path + "::" + attr + ":" + pathStr[1]);

        	// Set the search type
            setSingleFileSearch(true);

            // Create a file record to represent the file
            FileOverheadInfo fileOverheadInfo = new FileOverheadInfo();
            // filename is not set, so nextFileInfo takes the folder branch, gives attribute 16 and
            // derives the name from path.
            fileOverheadInfo.path = pathStr[1];
            fileOverheadInfo.fileSize = 0;
            // directory attribute
            fileOverheadInfo.fileAttribute = 16;
            // The modify time is the moment of this call, so it differs on every search for the
            // same name.
            fileOverheadInfo.lastModifiedDate = System.currentTimeMillis();
            // An empty array rather than null, so code reading contentFileIDs can take its length.
            fileOverheadInfo.contentFileIDs = new long[0];

            // m_root is set only on this branch, and isValidSearch depends on it.
            m_root = fileOverheadInfo;
        }
        else
        {
            // Switch to a multiple file search
            // search string can include wildcard !!!
        	System.out.println("initSearch MultiShareRoot ** 10: " + path + "::" + attr);

        	String root = pathStr[0];

            // ask for root content
            if( pathStr[1] == null ){
            	// With no name part the search ends in single mode with m_root unset.
            	System.out.println("initSearch MultiShareRoot ** 20: ");
            	setSingleFileSearch(true);
            	// SMB call does not look like this
            }else{
            	// The share-root listing is requested without using the root part of the path.
            	m_list = diskClientSMBMessageProcessor.getShareRootDirectoryContent();

                // Create a wildcard filter
                setSingleFileSearch(false);
                // The pattern is applied lazily while iterating, not to the fetched list.
                m_wildcard = new WildCard(pathStr[1], false);
            }
        }
        // Reset the file list index
        m_idx = 0;
    }

	/**
     * Determine if the path is a directory
     *
     * @param file File
     * @return boolean
     */
    protected final boolean isDirectory(File file)
    {
        // Check if the path is a directory
        if (file.isDirectory() == true)
            return true;

        // Check if the path is a directory on another drive, Windows specific
        if (file.list() != null)
            return true;
        return false;
    }

    /**
     * Determine if this is a single file search
     *
     * @return boolean
     */
    protected final boolean isSingleFileSearch()
    {
        return m_single;
    }

    /**
     * Determine if the search is valid
     *
     * @return boolean
     */
    public final boolean isValidSearch()
    {
        if (m_root != null)
            return true;
        return false;
    }

    /**
     * Return information for the next file
     *
     * @param info FileInfo
     * @return boolean
     */
    public boolean nextFileInfo(FileInfo info)
    {
    	System.out.println("nextFileInfo 10");
    	
        // Check if the current search file list is valid
        boolean infoValid = false;

        // In single mode the synthetic folder record is reported once. m_idx goes from 0 to 1.
        if (isSingleFileSearch())
        {
        	System.out.println("nextFileInfo 20");

        	// Get file information for a single file search

            // Check if the file has been returned
            if (m_idx == 0)
            {
                // Increment the file index
                m_idx++;

                // Get the current file details
                int fattr = 0;
                long flen = 0L;

                if (m_root.filename == null)
                {
                    // directory attribute
                    fattr = 16;

                    // Fill in the file information
                    info.setFileName(getFolderName(m_root.path, '/'));
                    // The folder id is the String hashCode of the bare name stored in path.
                    info.setFileId(m_root.path.hashCode());
                }
                else
                {
                    flen = m_root.fileSize;
                    info.setFileName(m_root.filename);
                    info.setFileId(m_root.filename.hashCode());
                }

                info.setSize(flen);
                info.setFileAttributes(fattr);

                // This is the creation time recorded in initSearch, not a time taken from any
                // share.
                info.setModifyDateTime(m_root.lastModifiedDate);

                // Indicate that the file information is valid
                infoValid = true;
            }
        }
        else
        {
        	// Get file information for a multiple file search

        	if (m_list != null && m_idx < m_list.length)
            {
            	System.out.println("nextFileInfo 30");

                // Search the file list for a matching file based on the search pattern
                // The list may be pre-filtered using the wildcard
            	FileOverheadInfo matchOverheadInfo = null;

                // Each examined entry advances m_idx, including the match. The loop stops at a
                // match or at the end of the list, and if nothing remaining matches the call
                // returns false.
                while (matchOverheadInfo == null)
                {
                	matchOverheadInfo = m_list[m_idx++];
                	// check type
                    if (matchOverheadInfo.filename == null)
                    {
                    	String folderName = getFolderName(matchOverheadInfo.path, '/');
                    	// folders only match when the directory attribute is requested
                    	if( m_wildcard.matchesPattern(folderName) && FileAttribute.hasAttribute(m_attr, 16) ){
                            break;
                    	}
                    }
                    else{
                    	// Files match on name alone, whatever m_attr holds.
                    	if (m_wildcard.matchesPattern(matchOverheadInfo.filename) == true)
                    		break;
                    }
                    // no match, clear it
                    matchOverheadInfo = null;
                    // check if we reach the end of the list
                    if (m_idx >= m_list.length)
                    	break;
                }

                // Check if there is a valid matching file record
                if (matchOverheadInfo != null)
                {
                    // Get the matched file record details
                    int fattr = 0;
                    long flen = 0;

                    // Get the matching file information, check if it is a file or folder
                    if (matchOverheadInfo.filename == null)
                    {
                        // Fill in the file information
                        info.setFileName(getFolderName(matchOverheadInfo.path, '/'));

                        // directory attribute
                        fattr = 16;

                        info.setFileId(matchOverheadInfo.path.hashCode());
                    }
                    else
                    {
                        // Fill in the file information
                        info.setFileName(matchOverheadInfo.filename);

                        flen = matchOverheadInfo.fileSize;

                        // set all hidden files as hidden!!
                        String fname = matchOverheadInfo.filename;
                        // The comparison ignores case. fattr is 0 for files here, so the reported
                        // attributes become 2.
                        if( fname.equalsIgnoreCase("Desktop.ini")
                        	|| fname.equalsIgnoreCase("Thumbs.db")
                        ){
                        	// hidden attribute
                        	fattr += 2;
                        }

                        // Files with the same name get the same id, because only the name is
                        // hashed.
                        info.setFileId((matchOverheadInfo.filename).hashCode());
                    }

                    info.setSize(flen);
                    info.setFileAttributes(fattr);

                    info.setModifyDateTime(matchOverheadInfo.lastModifiedDate);

                    // Indicate that the file information is valid
                    infoValid = true;
                }
            }
        }

        System.out.println("nextFileInfo 90: " + infoValid + ": " + info.getFileName() + ": "+  info.getSize() + info.getModifyDateTime() );
        return infoValid;
    }

	private String getFolderName(String folderpath, char fileSeparator)
	{
        // This returns the last component of the path, or the whole path when there is no
        // separator.
        String[] path = FileName.splitPath(folderpath, fileSeparator);
        String pathname = null;
        
        // "name/" with no sub folder splits to [name/]; a sub folder path splits to [parent], [name]
        if( path[1] != null ){
        	// sub folder
        	pathname = path[1];
        }else{
        	// root folder
        	pathname = path[0];
        }
        
        return pathname;
	}

	/**
     * Return the next file name
     *
     * @return String
     */
    public String nextFileName()
    {
    	System.out.println("nextFileName 10");
    	
        // Check if this is a single file search
        if ( m_root != null && m_root.filename != null ) {
        	
            if (m_idx == 0) {

                // Increment the file index
                m_idx++;

                System.out.println("nextFileName 20: " + m_root.filename );
                
                // Return the file name
                return m_root.filename;
            }
            return null;
        }

        // The search is for a list of files
        if (m_list == null || m_idx >= m_list.length) {
        	// no more file, return null
        	
        	System.out.println("nextFileName 30: NULL");
        	return null;
        } else {
        	System.out.println("nextFileName 30: " + m_idx + ":" + m_list.length );
        }

        // Search the file list for a matching file based on the search pattern
        while( m_idx<m_list.length ) {
            // Folders match on the pattern alone here, without the attribute check used in
            // nextFileInfo.
            FileOverheadInfo matchOverheadInfo = m_list[m_idx++];

            String fname = null;
            if( matchOverheadInfo.filename == null ) {
            	// this is a folder
            	fname = getFolderName(matchOverheadInfo.path, '/');
            } else {
                fname = matchOverheadInfo.filename;
            }
            
            if ( m_wildcard.matchesPattern(fname) == true) {
                // Return the filename for the matching file record
                System.out.println("nextFileName 31: " + fname );

                return fname;
            }
        }

        System.out.println("nextFileName 30: NULL");
        return null;
    }

    /**
     * Restart a search at the specified restart point
     *
     * @param resumeId int
     * @return boolean
     */
    public boolean restartAt(int resumeId) {
        // Check if the file list is valid
        if (m_list != null && resumeId < m_list.length) {
            // Set the file index
            m_idx = resumeId;
            // The only check is that resumeId is below the list length.
            return true;
        }

        // Invalid file index
        return false;
    }

    /**
     * Restart a search at the specified file
     *
     * @param info FileInfo
     * @return boolean
     */
    public boolean restartAt(FileInfo info) {
        // Set the initial file index
        boolean restartOK = false;

        // The scan steps back from the last entry handed out. On a match m_idx points at it, so
        // the next call returns it again.
        m_idx--;

        // Check if the file list is valid
        if (m_list != null) {
            // Search for the required file in the list
            while (m_idx > 0 && restartOK == false) {
                FileOverheadInfo fileOverheadInfo = m_list[m_idx];
            	String fname = null;
                if (fileOverheadInfo.filename == null) {
                	// the file is a folder
                	fname = getFolderName(fileOverheadInfo.path, '/');
                }
                else {
                	fname = fileOverheadInfo.filename;
                }

                // Check if the current file matches the file to restart the search at
                if (fname.compareTo(info.getFileName()) == 0)
                    restartOK = true;
                else
                    m_idx--;
            }
        }

        // Return the restart status
        return restartOK;
    }

    /**
     * Set the search type, single file or multiple file search
     *
     * @param single boolean
     */
    protected final void setSingleFileSearch(boolean single)
    {
        m_single = single;
    }
}
