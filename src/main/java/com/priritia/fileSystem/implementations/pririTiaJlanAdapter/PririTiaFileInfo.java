/*
 * Holds one file's metadata, namely type, size, times, attribute flags, child count and extra
 * name/value pairs, either copied from a GetFileInfoResponse or set field by field. The
 * constructor makes sure the path starts with the platform separator and takes the name from
 * element 1 of FileName.splitPath. setFlag records which groups of fields a caller changed. The
 * handler's addSetFileInfoRequest reads it so that it sends only those groups.
 */
package com.priritia.fileSystem.implementations.pririTiaJlanAdapter;

import com.priritia.fileSystem.FileIdentifier;
import com.priritia.fileSystem.priritiaFileAction.GetFileInfoResponse;
import com.drabedor.server.filesys.FileName;

import java.io.File;
import java.util.Map;

/**
 * Representative class of file info. Jlan file system Adater receives the file info from priritia
 * clients
 * 
 */
class PririTiaFileInfo {

  /**
   * Each SET_ constant is a separate bit that is combined into setFlag. The values must stay
   * distinct powers of two for hasSetFlag to tell them apart.
   */
  public final static int SET_FILE_SIZE = 0x0001;
  public final static int SET_ATTRIBUTES = 0x0002;
  public final static int SET_MODIFY_DATE = 0x0004;
  public final static int SET_ACCESS_DATE = 0x0008;
  public final static int SET_CREATION_DATE = 0x0010;
  private final FileIdentifier fileIdentifier;
  private final String fileName;
  private String filePath = null;
  private Map nameValuePairs;
  private boolean directory = false;
  private long size = 0;
  private long createdTime = 0;
  private long accessTime = 0;
  private long modifiedTime = 0;
  private boolean readOnly = false;
  private boolean hidden = false;
  private boolean archive = false;
  private boolean system = false;
  private int childCount = 0;
  private int setFlag = 0;

  /** Create a priritia dummy file information for root directory
   * @param fileID
   * @return PririTiaFileInfo
   */
  static PririTiaFileInfo getRootFileInfo(FileIdentifier fileID) {
    // No reply is used, so every value keeps its default of zero or false except directory and
    // readOnly.
    PririTiaFileInfo info = new PririTiaFileInfo(fileID, null);
    info.directory = true;
    info.readOnly = true;
    return info;
  }

  /**
   *@param fileID
   */
  PririTiaFileInfo(FileIdentifier fileID) {
    this(fileID, null);
  }

  /**
   * A null response leaves every attribute at its default. fileID and its path must be non-null.
   * On Windows, for example, "docs\a.txt" is stored as "\docs\a.txt".
   */
  PririTiaFileInfo(FileIdentifier fileID, GetFileInfoResponse response) {
    super();
    this.fileIdentifier = fileID;
    this.filePath = fileID.getPathName();
    if (!filePath.startsWith(File.separator)) {
      filePath = File.separator + filePath;
    }
    String[] pathArray = FileName.splitPath(filePath, File.separatorChar);
    this.fileName = pathArray[1];
    if (response != null) {
      this.directory = response.isDirectory();
      this.size = response.getSize();
      this.createdTime = response.getCreatedTime();
      this.accessTime = response.getAccessTime();
      this.modifiedTime = response.getModifiedTime();
      this.readOnly = response.isReadOnly();
      this.hidden = response.isHidden();
      this.archive = response.isArchive();
      this.system = response.isSystem();
      this.childCount = response.getChildCount();
      this.nameValuePairs = response.getNameValuePairs();
    }
  }

  long getModifiedTime() {
    return modifiedTime;
  }

  String getPathName() {
    return filePath;
  }

  String getFileName() {
    return this.fileName;
  }

  boolean isDirectory() {
    return directory;
  }

  boolean isReadOnly() {
    return readOnly;
  }

  boolean isHidden() {
    return hidden;
  }

  long getSize() {
    return this.size;
  }

  int getChildCount() {
    return this.childCount;
  }

  FileIdentifier getFileIdentifier() {
    return this.fileIdentifier;
  }

  public long getCreatedTime() {
    return this.createdTime;
  }

  public long getAccessTime() {
    return this.accessTime;
  }

  public boolean isArchive() {
    return this.archive;
  }

  public boolean isSystem() {
    return this.system;
  }

  /**
   * Returns null when there is no name/value map or the name is absent.
   */
  public Object getValue(String name) {
    if (nameValuePairs != null) {
      return nameValuePairs.get(name);
    }
    return null;
  }

  public void setAccessTime(long accessTime) {
    this.accessTime = accessTime;
  }

  public void setArchive(boolean archive) {
    this.archive = archive;
  }

  public void setCreatedTime(long createdTime) {
    this.createdTime = createdTime;
  }

  public void setDirectory(boolean directory) {
    this.directory = directory;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public void setModifiedTime(long modifiedTime) {
    this.modifiedTime = modifiedTime;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public void setSystem(boolean system) {
    this.system = system;
  }

  /**
   * Flags are added arithmetically, so the check prevents double counting. For example, adding 0x2
   * twice would give 0x4, which reads as SET_MODIFY_DATE. A combined mask that overlaps any bit
   * already set is skipped as a whole.
   */
  void addSetFlag(int flag) {
    if (hasSetFlag(flag)) {
      return;
    }
    setFlag = setFlag + flag;
  }

  /**
   * True when any bit of flag is present in setFlag; a zero or negative value on either side gives
   * false.
   */
  boolean hasSetFlag(int flag) {
    if (setFlag <= 0 || flag <= 0) {
      return false;
    }
    return (setFlag & flag) > 0;
  }

}
