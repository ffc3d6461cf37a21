package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileHash;
import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;

/**
 * This class represents a request for crawling the database of a file,
 * optionally asking for a zipped result.
 */

public class CrawlDatabaseRequest extends AbstractPririTiaFileAction implements Packable {

    /** serial version */
    static final long serialVersionUID = -5639128337533773463L;

    /** to show if the file has zip file or not*/
    private boolean zipFile;

    /*To inform the FileManager existing hash for that specific user, if null then it is a invalid one. <br>*/
    private final FileHash currentHash;

    /**File action type for <code>CrawlDatabaseRequest</code> objects.*/
    public static final int fileActionType = FileActionType.CRAWLDATABASEREQUEST_TYPE;

    /**
     * The constructor for the <code>CrawlDatabaseRequest</code> object class.
     *
     * @param file
     *            the file on which the operation is to be perfromed.
     * @param zipFile
     *            any zip file to be specified
     * @param currentHash
     *            any hash value for the current file.
     */
    public CrawlDatabaseRequest(final FileIdentifier file, final boolean zipFile, final FileHash currentHash) {
        // The file goes to the superclass; only zipFile and currentHash are held here.
        super(file);
        this.zipFile = zipFile;
        // currentHash is held only in memory. addTo never writes it, so a copy rebuilt by getFrom
        // always returns null from getCurrentHash().
        this.currentHash = currentHash;
    }

    /**
     * Default constructor to be called from implementing functions.
     */
    public CrawlDatabaseRequest() {
        super(null);
        // currentHash is final and must be assigned here. This empty instance exists for getFrom
        // to fill, and getFrom never sets the hash.
        this.currentHash = null;
    }

    /**
     * Returns true if zip is requested on the file.
     *
     * @return true, if a zip file is requested
     */
    public boolean zipRequested() {

        return zipFile;
    }

    /**
     * Get the current hash
     * @return currentHash see {@link #currentHash}
     */
    public FileHash getCurrentHash() {

        return currentHash;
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
	 * Text Description
	 *
	 * @return description
	 */
    public String toString() {
        // Only the superclass text is included; zipFile and the hash do not appear.
        final StringBuffer result = new StringBuffer(100);
        result.append(super.toString());
        return result.toString();
    }

    /**
     * This action returns file Action Type
     *
     * @return FileActionType for File action of type CrawlDatabaseRequest.
     */
    public int getFileActionType() {
        // 66 marks this request; the matching CrawlDatabaseResponse uses 67.
        return CrawlDatabaseRequest.fileActionType;
    }

    /**
     * See class Packable
     */
    public void addTo(final PackedClass packed) {
        // Wire order is the superclass fields, then one boolean. getFrom must read them back in
        // exactly this order.
        super.addTo(packed);
        packed.addBoolean(zipFile);
    }

    /**
     * See class Packable
     */
    public void getFrom(final PackedClass packed) throws IOException {
        // Reads in the same order addTo writes; currentHash is left untouched.
        super.getFrom(packed);
        zipFile = packed.getBoolean();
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
