package com.priritia.fileSystem.implementations.crawlFileAdapter;

import java.io.Serializable;

/**
 * One row of the crawl database's files table: the file's name and its creation and
 * modification dates (ms).
 */
public class FileItem implements Serializable {
    private static final long serialVersionUID = -1;

    private String fileName;
    private long creationDate;
    private long modifyDate;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        this.creationDate = creationDate;
    }

    public long getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(long modifyDate) {
        this.modifyDate = modifyDate;
    }
}
