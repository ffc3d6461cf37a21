package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.util.logger.Logger;
import com.priritia.util.logger.LoggerFactory;
import com.drabedor.server.filesys.FileInfo;
import com.drabedor.server.filesys.NetworkFile;

import java.io.IOException;

/**
 * One open of a file, carrying metadata only; read, write and seek move no data.
 */
public class PririTiaNetworkFile extends NetworkFile {
    private static final Logger LOGGER = LoggerFactory.getLogger(PririTiaNetworkFile.class);
    
    private final FileIdentifier fileIdentifier;

    /**
     * Count of opens sharing this entry; reduceOpenTimes never takes it below 0.
     */
    private int openTimes = 0;

    /**
     * Copies the metadata and file identifier of another open, applies the new granted access and
     * marks this one open. Here openTimes starts at 0, while the file info constructor starts it
     * at 1.
     */
    PririTiaNetworkFile( final PririTiaNetworkFile file, final int grantedAccess) {
        super(file.getName());

        fileIdentifier = file.getFileIdentifier();
        setFileSize(file.getFileSize());
        setModifyDate(file.getModifyDate());
        setCreationDate(file.getCreationDate());
        setAccessDate(file.getAccessDate());

        setFileId(file.getFileId());
        setGrantedAccess(grantedAccess);
        openFile(true);
        setFullName(file.getFullName());
        setAttributes(file.getFileAttributes());
    }

    PririTiaNetworkFile(final PririTiaFileInfo file) {
        super(file.getFileName());
        openTimes = 1;
        fileIdentifier = file.getFileIdentifier();

        // Directories report size 0.
        if (file.isDirectory()) {
            setFileSize(0);
        } else {
            setFileSize(file.getSize());
        }
        // The file id is the hash of the path name, so equal paths give equal ids. With a null
        // path no id is set here.
        if (file.getPathName() != null) {
            setFileId(file.getPathName().hashCode());
        }

        final FileInfo jlanFileInfo = new FileInfo();
        JLanAdapterUtil.fillJlanFileInfo(jlanFileInfo, file, file.getPathName());
        setAttributes(jlanFileInfo.getFileAttributes());
        setModifyDate(jlanFileInfo.getModifyDateTime());
        setAccessDate(jlanFileInfo.getAccessDateTime());
        setCreationDate(jlanFileInfo.getCreationDateTime());
    }

    synchronized void increaseOpenTimes() {
        openTimes++;
    }

    synchronized void reduceOpenTimes() {
        if (openTimes > 0) openTimes--;
    }

    int getOpenTimes() {
        return openTimes;
    }

    void setOpenTimes(int openTimes) {
        this.openTimes = openTimes;
    }

    /**
     * Closes file.
     */
    public void closeFile() {
        setClosed(true);
    }

    /**
     * Dispatcher called by JLAN software. Does nothing.
     */
    public void flushFile() {}

    /**
     * Marks the file as open if it was closed.
     */
    public void openFile(final boolean createFlag) {
        if (isClosed()) setClosed(false);
    }

    /**
     * Dispatcher called by JLAN software. Reads no data.
     * Returns 1 if the given quantities are valid and the file is not empty, otherwise 0.
     */
    public int readFile(final byte byteArray[], final int len, final int byteArrayIndex, final long fileOff) throws IOException {
        return isValidQuantities(len, fileOff, byteArray, byteArrayIndex) && getFileSize() != 0
                ? 1
                : 0;
    }

    /**
     * Does nothing, and returns 0.
     *
     * @param pos long
     * @param typ int
     * @return long
     */
    public long seekFile(final long pos, final int typ) {
        return 0;
    }

    /**
     * Truncates file.
     */
    public void truncateFile(final long size) {
        // Only the recorded size and the write count change.
        setFileSize(size);
        incrementWriteCount();
    }

    /**
     * Dispatcher called by JLAN software. Writes no data.
     * Increments the write count if the given quantities are valid.
     */
    public void writeFile(final byte[] buf, final int len, final int pos, final long offset) throws IOException {
        // A zero-length write is logged and ignored before any other check.
        if (len == 0) {
            LOGGER.info("Illegal write len.");
            return;
        }
        if (!isValidQuantities(len, offset, buf, pos)) {
            return;
        }

        incrementWriteCount();
    }

    FileIdentifier getFileIdentifier() {
        return fileIdentifier;
    }

    /**
     * Checks if given quantities are valid. Returns false for an empty buffer or position outside it,
     * throws IOException for other invalid values.
     */
    private boolean isValidQuantities(final int len, final long offset, final byte[] buf, final int pos)
            throws IOException {

        // With a 10-byte buffer, pos 10 returns false and len 11 throws.
        if (buf == null || buf.length == 0 || pos >= buf.length) {
            LOGGER.info("Illegal params.");
            return false;
        }
        if (len > buf.length) throw new IOException("Len > byte array size");
        if (offset < 0) throw new IOException("fileOff < 0.");
        if ((len + pos - 1) > buf.length) throw new IOException("(Len + pos) > byte array size.");
        return true;
    }
}
