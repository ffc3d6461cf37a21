package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;

/**
 * This class represents a request for the status of a crawl on a given path.
 */

public class CrawlStatusRequest extends AbstractPririTiaFileAction implements Packable {

    /** serial id*/
    private static final long serialVersionUID = 7187239292706382183L;

    /**
     * The only field of this class that goes on the wire.
     */
    private String virtualPath;
    
    /*To inform the FileManager existing hash, if null then it does not exist. <br>*/
    private final FileHash currentHash;   
    
    /** Enum for FileAction types. */
    public static final int fileActionType = FileActionType.CRAWLSTATUSREQUEST_TYPE;

    /**
     * The constructor for the <code>CrawlStatusRequest</code> object class.
     *
     * @param file
     *            the file on which the operation is to be perfromed.
     * @param virtualPath
     *            the path this request targets
     * @param currentHash
     *            any hash value for the current file.
     */
    public CrawlStatusRequest(final FileIdentifier file, final String virtualPath, final FileHash currentHash) {
        super(file);
        this.currentHash = currentHash;
        // currentHash is never packed, so after getFrom it is null.
        this.virtualPath = virtualPath;
    }

    /**
     * Default constructor to be called from implementing functions.
     */
    public CrawlStatusRequest() {
        super(null);
        // currentHash is final and must be assigned; virtualPath stays null until getFrom.
        this.currentHash = null;
    }

    /**
     * Returns the virtual path for the request
     *
     * @return virtualPath the target path of the request
     */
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
        final StringBuffer result = new StringBuffer(100);
        result.append(super.toString());        
        return result.toString();
    }

    /**
     * This action returns file Action Type
     * 
     * @return FileActionType for File action of type CrawlStatusRequest.
     */
    public int getFileActionType() {
        // 62 marks this request; the matching CrawlStatusResponse uses 65.
        return CrawlStatusRequest.fileActionType;
    }

    /**
     * See class Packable
     */
    public void addTo(final PackedClass packed) {
        // Wire order is the superclass fields, then virtualPath. currentHash is not sent.
        super.addTo(packed);
        packed.addString(virtualPath);
    }

    /**
     * See class Packable
     */
    public void getFrom(final PackedClass packed) throws IOException {
        // Reads back only virtualPath after the superclass fields.
        super.getFrom(packed);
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
