package lorlelin.webTop.device.disksharing.diskClient.smb;

import com.drabedor.server.filesys.FileAttribute;
import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.FileName;
import com.drabedor.server.filesys.SearchContext;
import com.drabedor.util.WildCard;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

import lorlelin.webTop.device.disksharing.cache.FileOverheadInfo;
import lorlelin.webTop.device.disksharing.cache.NameIDMapper;
import lorlelin.webTop.device.disksharing.diskClient.DiskClient;

/**
 * Disk Search Context Class
 */
public class LorlelinSearchContext extends SearchContext
{
	// Disk search context variables
    private FileOverheadInfo m_root;
    /**
     * Holds the candidate entries for a wildcard search. It stays null for single-name searches,
     * so restartAt(int) always fails for them. Entries come from getDirectoryContent and are never
     * null.
     */
    private FileOverheadInfo[] m_list;

    private int m_idx; // current index into files list

    /**
     * Search attributes from the caller. Only the directory bit 16 is consulted, and it decides
     * whether folders can match in nextFileInfo.
     */
    private int m_attr;
    /**
     * When true, at most one entry is returned, and it comes from m_root rather than m_list.
     */
    private boolean m_single;
    /**
     * Set only for wildcard searches. The list scans in nextFileInfo and nextFileName call it
     * without a null check.
     */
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
        // This can still be null if the retry without the last character also fails to list.
        return fileList;
    }

    /**
     * Return the resume id
     *
     * @return int
     */
    public int getResumeId()
    {
        // This is the index of the next list entry to examine. restartAt(int) takes the same value
        // back.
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
        if (m_single == true && m_idx > 0)
            return false;

        // Check if the end of the file list has been reached
        if (m_list != null && (m_idx >= m_list.length))
            return false;

        // Need to check for more files
        return true;
    }

    /**
     * Initialize the search
     *
     * @param path String
     * @param attr int
     * @param diskClient DiskClient
     * @exception FileNotFoundException
     */
    public final void initSearch(String path, int attr, DiskClient diskClient) throws FileNotFoundException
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
        	// Set the search type
            setSingleFileSearch(true);

            // Search for a single file
            // get the overhead info of this single file
            long fileID = NameIDMapper.getNameIDMapper().getFileID(diskClient.getProviderDeviceID(), pathStr[0], pathStr[1]);
            // Long.MIN_VALUE is the value this code treats as "not in the mapper". A folder is
            // looked up again under its joined full path with a null name part.
            if( fileID == Long.MIN_VALUE ){
            	// the file is not yet in name ID mapper
            	// this should be a folder
            	// check it
            	String dirpath = FileName.buildPath(pathStr[0], pathStr[1], null, File.separatorChar);
                fileID = NameIDMapper.getNameIDMapper().getFileID(diskClient.getProviderDeviceID(), dirpath, null);
            	if( fileID == Long.MIN_VALUE ){
            		// got to check the window directory type
            		if( attr != 0x16 ){
            			// When neither mapper lookup succeeds, only a search whose attr is exactly
            			// 0x16 goes on to a direct path lookup. Any other attr ends the search
            			// here.
            			System.out.println("Error in initSearch a2: "+dirpath+":"+attr);
            			throw new FileNotFoundException("Can not find the file... a2");
            		}
            		
                    // This lookup goes by folder path and does not use a mapper id.
                    FileOverheadInfo fileOverheadInfo = diskClient.getFileOverheadInfo(dirpath, null);
                    if( fileOverheadInfo == null ){
                		System.out.println("Error in initSearch a1: "+dirpath+":"+attr);
                		throw new FileNotFoundException("Can not find the file... a1");
                    }
                    
                    m_root = fileOverheadInfo;
            	} else{
                    // Found in the mapper under the joined folder path.
                    m_root = diskClient.getFileOverheadInfo(fileID);
            	}
            } else{
                // Found by parent path and name. If this returns null, m_root stays null and
                // isValidSearch reports false.
                m_root = diskClient.getFileOverheadInfo(fileID);
            }
        }
        else
        {
            // Switch to a multiple file search
            // search string can include wildcard !!!
            String root = pathStr[0];

        	// get the parent diectory overhead info
        	FileOverheadInfo fileOverheadInfo = diskClient.getFileOverheadInfo(root, null);
            
            // root should be a folder
            if( fileOverheadInfo == null ){
            	// The parent folder record is required before its content can be listed. A missing
            	// parent fails the search even when the pattern has wildcards.
            	System.out.println("Error in initSearch b: "+root);
            	throw new FileNotFoundException("Can not find the file... b");
            }
        	
            // ask for root content
            if( pathStr[1] == null ){
            	// A path with no name part ends as a single search, but m_root is not set on this
            	// branch.
            	setSingleFileSearch(true);
            	// SMB call does not look like this
            }else{
                // The filter is not applied here. m_list holds every child that has a record, and
                // the pattern is checked lazily while iterating.
                m_list = getDirectoryContent( fileOverheadInfo, diskClient );

                // Create a wildcard filter
                setSingleFileSearch(false);
                m_wildcard = new WildCard(pathStr[1], false);
            }
        }
        // Reset the file list index
        m_idx = 0;
    }

	/**
	 * directory content is implemented as contentFileIDs of the directory root, which contains
	 * the file IDs of the content of the directory
	 *
	 * @param folderOverheadInfo FileOverheadInfo
	 * @param diskClient DiskClient
	 * @return FileOverheadInfo[]
	 */
	private FileOverheadInfo[] getDirectoryContent(FileOverheadInfo folderOverheadInfo, DiskClient diskClient)
	{
        // A folder with no content ids gives an empty array, not null. hasMoreFiles then returns
        // false at once because 0 >= 0.
        if( folderOverheadInfo.contentFileIDs == null )
        	return new FileOverheadInfo[0];
        
        int size = folderOverheadInfo.contentFileIDs.length;
    	FileOverheadInfo fileOverheadInfoL = null;
    	// temporally store the valid FileOverheadInfo here
    	Vector result = new Vector( size );

    	// get all file ID
		for( int i=0; i<size; i++ ){
            // Ids without a record are skipped, so the result can be shorter than contentFileIDs.
            // For example, 5 ids with 2 missing give 3 entries, and resume ids index this shorter
            // array.
            fileOverheadInfoL = diskClient.getFileOverheadInfo(folderOverheadInfo.contentFileIDs[i]);

            // skip children without overhead info
            if( fileOverheadInfoL == null ){
            	continue;
            }
        	result.addElement(fileOverheadInfoL);
        }

		// Both exits return an array, never null, so callers only need the length check.
		if( result.size() > 0 ){
			FileOverheadInfo[] fileOverheadInfos = new FileOverheadInfo[result.size()];
			for( int i=0; i<fileOverheadInfos.length; i++ ){
				fileOverheadInfos[i] = (FileOverheadInfo) result.elementAt(i);
			}
			return fileOverheadInfos;
		}
		
		// no valid result
		return new FileOverheadInfo[0]; 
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
        // Only the single-name branch of initSearch sets m_root, so validity reflects that branch
        // alone.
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
        // Check if the current search file list is valid
        boolean infoValid = false;

        // In single mode m_root is reported once. m_idx goes from 0 to 1, and later calls return
        // false.
        if (isSingleFileSearch())
        {
        	// Get file information for a single file search

            // Check if the file has been returned
            if (m_idx == 0)
            {
                // Increment the file index
                m_idx++;

                // Get the current file details
                int fattr = 0;
                long flen = 0L;

                // A null filename marks a folder record. Its reported name is the last component
                // of its path.
                if (m_root.filename == null)
                {
                    // directory attribute
                    fattr = 16;

                    // Fill in the file information
                    info.setFileName(getFolderName(m_root.path, '/'));
                    // Folder ids are the String hashCode of the full path, so the same path gets
                    // the same id on every search.
                    info.setFileId(m_root.path.hashCode());
                }
                else
                {
                    flen = m_root.fileSize;
                    info.setFileName(m_root.filename);
                    // File ids hash the bare name, so files with the same name in different
                    // folders get the same id.
                    info.setFileId(m_root.filename.hashCode());
                }

                info.setSize(flen);
                info.setFileAttributes(fattr);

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
                // Search the file list for a matching file based on the search pattern
                // The list may be pre-filtered using the wildcard
            	FileOverheadInfo matchOverheadInfo = null;

                // Every examined entry advances m_idx, including the match, so the next call
                // resumes after it. The loop ends on a match or at the end of the list. If nothing
                // remaining matches, the call returns false.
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
                    	// Files match on name alone; m_attr is not consulted for them.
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
                        // The comparison ignores case. fattr is still 0 for a file here, so these
                        // two names are reported with attributes 2.
                        if( fname.equalsIgnoreCase("Desktop.ini")
                        	|| fname.equalsIgnoreCase("Thumbs.db")
                        ){
                        	// hidden attribute
                        	fattr += 2;
                        }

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

        // False covers both an exhausted list and a scan that found no further match.
        return infoValid;
    }

	/**
	 * This returns the last path component. A path without a separator comes back whole from
	 * path[0].
	 */
	private String getFolderName(String folderpath, char fileSeparator)
	{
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
    	// Check if this is a single file search
        if ( m_root != null && m_root.filename != null ) {
        	
        	// Return the single file name
            if (m_idx == 0) {
                // Increment the file index
                m_idx++;

                // Return the file name
                return m_root.filename;
            }
            // The branch depends on m_root.filename, not on m_single, so a folder m_root falls
            // through to the list scan.
            return null;
        }

        // The search is for a list of files
        if (m_list == null || m_idx >= m_list.length) {
        	// no more file, return null
            return null;
        } 

        // Search the file list for a matching file based on the search pattern
        while( m_idx<m_list.length ) {
            // Unlike nextFileInfo, folders match here on the pattern alone, without the directory
            // attribute check.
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
                return fname;
            }
        }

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
            // The only check is that resumeId is below the list length; the search continues from
            // that entry.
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

        // The scan steps back from the last entry handed out and walks toward the start of the
        // list. On a match m_idx points at that entry, so the next call returns it again.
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
