/*
 * Serializable holder for one folder entry: an ID string, the folder path name and its file count,
 * each with a plain getter and setter that does no checking. The fixed serialVersionUID stops Java
 * serialization from deriving one from the class layout.
 */
package com.priritia.fileSystem.implementations.crawlFileAdapter;

import java.io.Serializable;

/**
 * 处理Mionet Indexing GetDir接口的数据传输对象.
 */
public class FolderItem implements Serializable {
    private static final long serialVersionUID = -1;

    private String folderID;
    private String pathFolderName;
    /**
     * Stays 0 until set, as for any int field.
     */
    private int filesNumber;
    
    public String getFolderID() {
        return folderID;
    }

    public void setFolderID(String folderID) {
        this.folderID = folderID;
    }

    public String getPathFolderName() {
        return pathFolderName;
    }

    public void setPathFolderName(String pathFolderName) {
        this.pathFolderName = pathFolderName;
    }

    /**
     * @return filesNumber Returns the filesNumber.
     */
    public int getFilesNumber() {
        return filesNumber;
    }

    /**
     * @param filesNumber The filesNumber to set.
     */
    public void setFilesNumber(int filesNumber) {
        this.filesNumber = filesNumber;
    }


    
}
