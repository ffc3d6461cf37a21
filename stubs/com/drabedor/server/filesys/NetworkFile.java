/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.filesys;

import java.io.IOException;

/** A file a client has open through the server; the disk driver's subclass does the I/O. */
public abstract class NetworkFile {

  /** Granted access values. */
  public static final int READONLY = 0;
  public static final int WRITEONLY = 1;
  public static final int READWRITE = 2;

  private int fileId;
  private String name;
  private String fullName;
  private long fileSize;
  private int attributes;
  private long createDate;
  private long modifyDate;
  private long accessDate;
  private int grantedAccess = READWRITE;
  private boolean closed = true;
  private int writeCount;
  private boolean deleteOnClose;

  public NetworkFile(String name) {
    this.name = name;
  }

  public NetworkFile(int fileId) {
    this.fileId = fileId;
  }

  public abstract void openFile(boolean createFlag) throws IOException;

  public abstract int readFile(byte[] buf, int len, int pos, long fileOff) throws IOException;

  public abstract void writeFile(byte[] buf, int len, int pos, long fileOff) throws IOException;

  public abstract long seekFile(long pos, int typ) throws IOException;

  public abstract void flushFile() throws IOException;

  public abstract void truncateFile(long size) throws IOException;

  public abstract void closeFile() throws IOException;

  public int getFileId() { return fileId; }

  public void setFileId(int fileId) { this.fileId = fileId; }

  public String getName() { return name; }

  public void setName(String name) { this.name = name; }

  public String getFullName() { return fullName; }

  public void setFullName(String fullName) { this.fullName = fullName; }

  public long getFileSize() { return fileSize; }

  public int getFileSizeInt() { return (int) Math.min(fileSize, Integer.MAX_VALUE); }

  public void setFileSize(long fileSize) { this.fileSize = fileSize; }

  public void setFileSize(int fileSize) { this.fileSize = fileSize; }

  public int getFileAttributes() { return attributes; }

  public void setAttributes(int attributes) { this.attributes = attributes; }

  public boolean isDirectory() { return FileAttribute.hasAttribute(attributes, FileAttribute.Directory); }

  public long getCreationDate() { return createDate; }

  public void setCreationDate(long date) { createDate = date; }

  public long getModifyDate() { return modifyDate; }

  public void setModifyDate(long date) { modifyDate = date; }

  public long getAccessDate() { return accessDate; }

  public void setAccessDate(long date) { accessDate = date; }

  public int getGrantedAccess() { return grantedAccess; }

  public void setGrantedAccess(int access) { grantedAccess = access; }

  public boolean isClosed() { return closed; }

  public void setClosed(boolean closed) { this.closed = closed; }

  public int getWriteCount() { return writeCount; }

  public void incrementWriteCount() { writeCount++; }

  public boolean hasDeleteOnClose() { return deleteOnClose; }

  public void setDeleteOnClose(boolean deleteOnClose) { this.deleteOnClose = deleteOnClose; }

  public String toString() {
    return "[" + (fullName != null ? fullName : name) + " id=" + fileId + " size=" + fileSize + "]";
  }
}
