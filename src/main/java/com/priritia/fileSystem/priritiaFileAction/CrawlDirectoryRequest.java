package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;

/**
 * This class represents a request for crawling the file system based on pre-defined parameters like whether the
 * crawl should be recursive or not etc.
 */

public class CrawlDirectoryRequest extends AbstractPririTiaFileAction implements Packable {

    /** serial id*/
    private static final long serialVersionUID = 7187239292706382183L;

    /** to defines of the file crawl will be recursive*/
    private boolean recurse;
    /** to show if the file has zip file or not*/
    private boolean zipFile;

    /**
     * Sent on the wire after the two booleans.
     */
    private String virtualPath;
    
    /*To inform the FileManager existing hash, if null then it does not exist. <br>*/
    private final FileHash currentHash;   
    
    /** Enum for FileAction types. */
    public static final int fileActionType = FileActionType.CRAWLDIRECTORYREQUEST_TYPE;

    /**
     * The constructor for the <code>CrawlDirectoryRequest</code> object class.
     *
     * @param file
     *            the file on which the operation is to be perfromed.
     * @param recurse
     *            whether the crawl is to be recursive or not.
     * @param zipFile
     *            any zip file to be specified
     * @param virtualPath
     *            the path this request targets
     * @param currentHash
     *            any hash value for the current file.
     */
    public CrawlDirectoryRequest(final FileIdentifier file, final boolean recurse, boolean zipFile, final String virtualPath, final FileHash currentHash) {
        super(file);
        this.recurse = recurse;
        this.zipFile = zipFile;
        // currentHash is kept only locally. It is never packed, so after getFrom it is null.
        this.currentHash = currentHash;
        this.virtualPath = virtualPath;
    }

    /**
     * Default constructor to be called from implementing functions.
     */
    public CrawlDirectoryRequest() {
        super(null);
        // currentHash is final and must be assigned. The other fields keep their defaults until
        // getFrom fills them.
        this.currentHash = null;
    }

    /**
     * Returns true if crawl is to be performed recursively.
     *
     * @return true, if getRecurse() returns a recurse 
     */
    public boolean getRecurse() {
        return recurse;
    }

    /**
     * Returns true if the file has have a zip file or not
     *
     * @return true, if getZipFile (the second paramter) returns a true value 
     */
    public boolean getZipFile() {
        return zipFile;
    }
    
    
    public String getVirtualPath() {
        return virtualPath;
    }
    
    /**
     * Get the currentHash
     * @return currentHash see {@link #currentHash}
     */
    public FileHash getCurrentHash() {
        return currentHash;
    }

    
    /**
     * This is a read only request. Return false.
     * 
     * @return false 
     */
    public boolean allowUnsecuredTransmission() {
        return false;
    }

    /**
     * This is a read only request. Return false.
     * 
     * @return false
     */
    public boolean updatesFileSystem() {
        return false;
    }

	/**
	 * 
	 * Text Description
	 * 
	 * @return description
	 */
    public String toString() {
        // Only the superclass text is included; recurse, zipFile and virtualPath do not appear.
        final StringBuffer result = new StringBuffer(100);
        result.append(super.toString());        
        return result.toString();
    }

    /**
     * This action returns file Action Type
     * 
     * @return FileActionType for File action of type CrawlDirectoryRequest.
     */
    public int getFileActionType() {
        // 60 marks this request; the matching CrawlDirectoryResponse uses 63.
        return CrawlDirectoryRequest.fileActionType;
    }

    /**
     * See class Packable
     */
    public void addTo(final PackedClass packed) {
        // Wire order is the superclass fields, recurse, zipFile, then virtualPath. getFrom reads
        // in this order, so any new field must be added to both methods at the same position.
        super.addTo(packed);
        packed.addBoolean(recurse);
        packed.addBoolean(zipFile);
        packed.addString(virtualPath);
    }

    /**
     * See class Packable
     */
    public void getFrom(final PackedClass packed) throws IOException {
        // Mirrors addTo field for field. currentHash is not read.
        super.getFrom(packed);
        recurse = packed.getBoolean();
        zipFile = packed.getBoolean();
        virtualPath = packed.getString();
    }

    /**
     * See class Packable
     */
    protected void childAddTo(final PackedClass packed) {
    }

    /**
     * See class Packable
     */
    protected void childGetFrom(final PackedClass packed) {
    }
}
