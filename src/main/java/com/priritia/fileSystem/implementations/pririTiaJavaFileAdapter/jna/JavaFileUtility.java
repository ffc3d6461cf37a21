package com.priritia.fileSystem.implementations.pririTiaJavaFileAdapter.jna;

import java.io.File;
import java.util.Date;

/**
 * <p/>
 * Title: Description: call the java API to get/set file attribute
 */
public class JavaFileUtility implements NativeFileUtility {
    public JavaFileUtility() {
    }

    /**
     * get the file attribute
     * @param fileName
     * @return int
     */
    public int getFileAttributes(String fileName) {
        // Only the directory, hidden and read-only bits are ever set. A missing file reports as
        // read-only, because canWrite is false for it.
        int fileAttributes = 0;
        final File file = new File(fileName);
        if (file.isDirectory()) {
            fileAttributes = NativeFileHelper.setDirectory(fileAttributes);
        }
        if (file.isHidden()) {
            fileAttributes = NativeFileHelper.setHidden(fileAttributes);
        }
        if (!file.canWrite()) {
            fileAttributes = NativeFileHelper.setReadOnly(fileAttributes);
        }
        return fileAttributes;
    }

    /**
     * set the file Attributes; only the read-only flag is applied
     * @param lpFileName
     * @param dwFileAttributes
     * @return boolean
     */
    public boolean setFileAttributes(String lpFileName,
            int dwFileAttributes) {
        boolean success = true;
        final File file = new File(lpFileName);
        // This can only turn read-only on. A value without that flag leaves the file as it is and
        // still returns true, as does a file that is already unwritable.
        if (NativeFileHelper.isReadOnly(dwFileAttributes)) {
            if (file.canWrite()) {
                success &= file.setReadOnly();
            }
        }
        return success;
    }

    /**
     * get the file access time; falls back to the last modified time
     * @param fileName
     * @return java.util.Date
     */
    public Date getFileAccessTime(String fileName) {
        final File file = new File(fileName);
        return new Date(file.lastModified());
    }

    /**
     * set the file access time; not supported, does nothing
     * @param fileName
     * @param accessTime
     */
    public void setFileAccessTime(String fileName, Date accessTime) {
    }

    /**
     * get the file create time; falls back to the last modified time
     * @param fileName
     * @return java.util.Date
     */
    public Date getFileCreateTime(String fileName) {
        final File file = new File(fileName);
        return new Date(file.lastModified());
    }
}
