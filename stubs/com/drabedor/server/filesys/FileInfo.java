/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.filesys;

/** What the server knows of a file: name, size, attributes and times, and which of them a set-info request sets. */
public class FileInfo {

  public static final int SetFileSize = 0x0001;
  public static final int SetAllocationSize = 0x0002;
  public static final int SetAttributes = 0x0004;
  public static final int SetModifyDate = 0x0008;
  public static final int SetCreationDate = 0x0010;
  public static final int SetAccessDate = 0x0020;
  public static final int SetChangeDate = 0x0040;

  private String fileName;
  private long size;
  private long allocationSize;
  private int attributes;
  private int fileId = -1;
  private long createDate;
  private long modifyDate;
  private long accessDate;
  private long changeDate;
  private int setFlags;

  public FileInfo() {
  }

  public FileInfo(String fileName, long size, int attributes) {
    this.fileName = fileName;
    this.size = size;
    this.attributes = attributes;
  }

  public String getFileName() { return fileName; }

  public void setFileName(String fileName) { this.fileName = fileName; }

  public long getSize() { return size; }

  public int getSizeInt() { return (int) Math.min(size, Integer.MAX_VALUE); }

  public void setSize(long size) { this.size = size; }

  public void setSize(int size) { this.size = size; }

  public long getAllocationSize() { return allocationSize; }

  public void setAllocationSize(long allocationSize) { this.allocationSize = allocationSize; }

  public int getFileAttributes() { return attributes; }

  public void setFileAttributes(int attributes) { this.attributes = attributes; }

  public int getFileId() { return fileId; }

  public void setFileId(int fileId) { this.fileId = fileId; }

  public boolean isDirectory() { return FileAttribute.hasAttribute(attributes, FileAttribute.Directory); }

  public boolean isReadOnly() { return FileAttribute.hasAttribute(attributes, FileAttribute.ReadOnly); }

  public boolean isHidden() { return FileAttribute.hasAttribute(attributes, FileAttribute.Hidden); }

  public boolean isSystem() { return FileAttribute.hasAttribute(attributes, FileAttribute.System); }

  public boolean isArchived() { return FileAttribute.hasAttribute(attributes, FileAttribute.Archive); }

  public long getCreationDateTime() { return createDate; }

  public void setCreationDateTime(long date) { createDate = date; }

  public long getModifyDateTime() { return modifyDate; }

  public void setModifyDateTime(long date) { modifyDate = date; }

  public long getAccessDateTime() { return accessDate; }

  public void setAccessDateTime(long date) { accessDate = date; }

  public long getChangeDateTime() { return changeDate; }

  public void setChangeDateTime(long date) { changeDate = date; }

  public void setFileInformationFlags(int flags) { setFlags = flags; }

  public boolean hasSetFlag(int flag) { return (setFlags & flag) != 0; }

  public String toString() {
    return fileName + " size=" + size + " attributes=0x" + Integer.toHexString(attributes);
  }
}
