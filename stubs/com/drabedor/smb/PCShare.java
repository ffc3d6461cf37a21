/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.smb;

/** A path on a remote share in UNC form: \\node\share\path\file. */
public class PCShare {

  private final String nodeName;
  private final String shareName;
  private String path;
  private String fileName;

  public PCShare(String unc) {
    String text = unc.replace('/', '\\');
    while (text.startsWith("\\"))
      text = text.substring(1);
    String[] parts = text.split("\\\\", 3);
    if (parts.length < 2 || parts[0].length() == 0 || parts[1].length() == 0)
      throw new IllegalArgumentException("Not a UNC path: " + unc);
    nodeName = parts[0];
    shareName = parts[1];
    String rest = parts.length > 2 ? "\\" + parts[2] : "\\";
    int last = rest.lastIndexOf('\\');
    path = rest.substring(0, last + 1);
    fileName = last + 1 < rest.length() ? rest.substring(last + 1) : null;
  }

  public String getNodeName() { return nodeName; }

  public String getShareName() { return shareName; }

  public String getPath() { return path; }

  public String getFileName() { return fileName; }

  public void setFileName(String fileName) { this.fileName = fileName; }

  public String toString() {
    return "\\\\" + nodeName + "\\" + shareName + path + (fileName == null ? "" : fileName);
  }
}
