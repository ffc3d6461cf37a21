package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;

/**
 * This class represents a request for crawling the list of the images within a container.
 */

public class CrawlImageListRequest extends AbstractPririTiaFileAction implements Packable {

    /** Serial Id */
    private static final long serialVersionUID = 7187239292706382181L;

    /** Boolean variable to indicate whether the crawl is to be recursive or not. */
    private boolean recurse;

    /** to show if the file has zip file or not*/
    private boolean zipFile;
    
    /** specific path that this requests targets */
    private String virtualPath;
    
    /**
     * Starts at 0 and is sent as an int after virtualPath.
     */
    private int pageNum = 0;
    
    /** Enum for FileAction types. */
    public static final int fileActionType = FileActionType.CRAWLIMAGELISTREQUEST_TYPE;

    /**
     * The constructor for the <code>CrawlImageListRequest</code> object class.
     * 
     * @param file
     *            the file on which the operation is to be performed.
     * @param recurse
     *            whether the crawl is to be recursive or not.
     * @param zipFile
     *            whether there is a zip file to be obtained    
     * @param virtualPath
     *            some path to the virtual container
     * @param pageNum
     *            the page number        
     */
    public CrawlImageListRequest(final FileIdentifier file, final boolean recurse, final boolean zipFile, final String virtualPath, int pageNum) {
        super(file);
        this.recurse = recurse;
        this.zipFile = zipFile;
        this.virtualPath = virtualPath;
        // pageNum is stored as given; no range check is made here.
        this.pageNum = pageNum;
    }

    /**
     * Default constructor to be called from implementing functions.
     */
    public CrawlImageListRequest() {
        super(null);
        // Repeats the field's initial value. A request built this way asks for page 0 until
        // getFrom overwrites it.
        this.pageNum = 0;
    }

    /**
     * Returns true if crawl is to be performed recursively.
     * 
     * @return recursive
     */
    public boolean getRecurse() {
        return recurse;
    }
    
    /**
     * Return true if there is a zip part to the container.
     * 
     * @return zipFile whether or not this is from a zip part of the container
     */
    public boolean getZipFile() {
        return zipFile;
    }
    
    /**
     * Return single page request.
     * 
     * @return pageNum which page to get
     */
    public int getPageNum() {
        return pageNum;
    }
    
    /**
     * Return the specific path that the request is for
     * 
     * @return virtualPath the target path of the request
     */
    public String getVirtualPath() {
        return virtualPath;
    }

    /**
     * This is a read only request. Return false.
     */
    public boolean allowUnsecuredTransmission() {
        return false;
    }

    /**
     * This is a read only request. Return false.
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
        // Only the superclass text is included; pageNum and virtualPath do not appear.
        final StringBuffer result = new StringBuffer(100);
        result.append(super.toString());        
        return result.toString();
    }

    /**
     * This action returns file Action Type
     * 
     * @return FileActionType for File action of type CrawlImageListRequest.
     */
    public int getFileActionType() {
        // 61 marks this request; the matching CrawlImageListResponse uses 64.
        return CrawlImageListRequest.fileActionType;
    }

    /**
     * See class Packable
     */
    public void addTo(final PackedClass packed) {
        // Wire order is the superclass fields, recurse, zipFile, virtualPath, then pageNum.
        // getFrom relies on this order.
        super.addTo(packed);
        packed.addBoolean(recurse);
        packed.addBoolean(zipFile);
        packed.addString(virtualPath);
        packed.addInt(pageNum);
    }

    /**
     * See class Packable
     */
    public void getFrom(final PackedClass packed) throws IOException {
        // Mirrors addTo exactly; a missing or extra read would shift every later field.
        super.getFrom(packed);
        recurse = packed.getBoolean();
        zipFile = packed.getBoolean();
        virtualPath = packed.getString();
        pageNum = packed.getInt();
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
