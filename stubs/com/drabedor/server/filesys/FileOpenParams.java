/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.filesys;

/** An open or create request: path, what to do if the file exists, access wanted and attributes. */
public class FileOpenParams {

  /** Open actions. */
  public static final int OpenIfExists = 0;
  public static final int CreateNotExist = 0x01;
  public static final int TruncateExisting = 0x02;

  /** Access modes, in the low two bits. */
  public static final int ReadOnly = 0;
  public static final int WriteOnly = 1;
  public static final int ReadWrite = 2;

  private final String path;
  private final int openAction;
  private final int accessMode;
  private final int attributes;
  private boolean deleteOnClose;
  private boolean writeThrough;

  public FileOpenParams(String path, int openAction, int accessMode, int attributes) {
    this.path = path;
    this.openAction = openAction;
    this.accessMode = accessMode;
    this.attributes = attributes;
  }

  public String getPath() { return path; }

  public int getOpenAction() { return openAction; }

  public int getAccessMode() { return accessMode; }

  public int getAttributes() { return attributes; }

  public boolean isReadOnlyAccess() { return (accessMode & 3) == ReadOnly; }

  public boolean isWriteOnlyAccess() { return (accessMode & 3) == WriteOnly; }

  public boolean isReadWriteAccess() { return (accessMode & 3) == ReadWrite; }

  public boolean isOverwrite() { return (openAction & TruncateExisting) != 0; }

  public boolean isDeleteOnClose() { return deleteOnClose; }

  public void setDeleteOnClose(boolean deleteOnClose) { this.deleteOnClose = deleteOnClose; }

  public boolean isWriteThrough() { return writeThrough; }

  public void setWriteThrough(boolean writeThrough) { this.writeThrough = writeThrough; }

  public String toString() {
    return "[" + path + " action=" + openAction + " access=" + accessMode + " attributes=" + attributes + "]";
  }
}
