package com.priritia.fileSystem.priritiaFileAction;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.performance.Packable;
import com.priritia.util.performance.PackedClass;

import java.io.IOException;

/**
 * This class represents the response to a request for crawling a database.
 */

public class CrawlDatabaseResponse extends AbstractResponse implements Packable {

    /** serial version */
    private static final long serialVersionUID = -199865167836695864L;

    
    private FileIdentifier databaseFileId;
    
    /** to show if the file has zip file or not*/
    private boolean zipFile;

    /** Whether the database file is still in process of creation. */
    private boolean isInProcess = false;

    
    /** File action type for CrawlDatabaseResponse objects. */
    public static final int fileActionType = FileActionType.CRAWLDATABASERESPONSE_TYPE;

    /**
     * Stays 0 unless the first constructor or setDbFileSize supplies a size; the error constructor
     * never sets it.
     */
    private long dbFileSize = 0;
    /**
     * The constructor for the <code>CrawlDatabaseResponse</code> object class.
     *
     * @param fileId
     *            The original database file this response is for.
     * @param actionID
     *            The unique action ID of the original request.
     * @param isInProcess
     *            The database file is in process of creation or not
     * @param zipFile
     *            Whether the database file is zipped
     * @param dbFileSize
     *            The size of the database file
     * @param result
     */
    public CrawlDatabaseResponse(final FileIdentifier fileId, final int actionID, final boolean isInProcess, final boolean zipFile,
        long dbFileSize, final int result) {
        
        // Parameter order here is isInProcess, then zipFile.
        super(fileId, actionID, result);
       
        this.isInProcess = isInProcess;
        this.zipFile = zipFile;
        this.dbFileSize = dbFileSize;
    }

    /**
     * The constructor for the <code>CrawlDatabaseResponse</code> object class. This constructor call also specifies an error. This error should be
     * printable.
     *
     * @param fileId
     *            The original database file this response is for.
     * @param actionID
     *            The unique action ID of the original request.
     * @param isInProcess
     *           The database file is in process of creation or not
     * @param zipFile
     *            Whether the database file is zipped
     * @param result
     * @param response
     */
    public CrawlDatabaseResponse(final FileIdentifier fileId, final int actionID,  final boolean isInProcess,
        boolean zipFile, final int result, final Exception response) {
        // Same boolean order as the other constructor. dbFileSize keeps its default of 0 on this path.
        super(fileId, actionID, result, response);
        this.isInProcess = isInProcess;
        this.zipFile = zipFile;
     }

    /**
     * Default constructor to be called from implementing functions.
     */
    public CrawlDatabaseResponse() {
        // Empty shell for getFrom: null file, action ID 0, result 0, no exception.
        super(null, 0, 0, null);
    }

    /**
     * Unsecured transmission is not allowed for this response.
     *
     * @return false;
     */
    public boolean allowUnsecuredTransmission() {
        return false;
    }

    /**
     * This action returns file Action Type
     *
     * @return FileActionType for File action of type Response.
     */
    public int getFileActionType() {
        return CrawlDatabaseResponse.fileActionType;

    }

    /**
     * This is a read only action. Nothing updates the file system. Hence return false.
     *
     * @return false
     */
    public boolean updatesFileSystem() {
        return false;
    }

    /**
     * Check whether the file is zipped or not
     */
    public boolean isZipped() {

        return zipFile;
    }

    /**
     * Check if this file is in process or not 
     */
    public boolean inProcess() {
        return isInProcess;
    }

    /**
     * See class Packable
     */
    public void addTo(final PackedClass packed) {
        // Wire order is the superclass fields, then zipFile, then dbFileSize as a long, then
        // isInProcess.
        super.addTo(packed);
        packed.addBoolean(zipFile);
        packed.addLong(dbFileSize);
        packed.addBoolean(isInProcess);
    }

    /**
     * See class Packable
     */
    public void getFrom(final PackedClass packed) throws IOException {
        // Must mirror addTo: boolean first, then long, then boolean.
        super.getFrom(packed);
        zipFile = packed.getBoolean();
        dbFileSize = packed.getLong();
        isInProcess = packed.getBoolean();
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

    public long getDbFileSize() {
        return dbFileSize;
    }

    public void setDbFileSize(long dbFileSize) {
        // The size may change after construction. Whatever value is set when addTo runs is the one
        // sent.
        this.dbFileSize = dbFileSize;
    }
}
