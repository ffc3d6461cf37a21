/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.filesys;

/** The label, serial number and creation time of a shared volume. */
public class VolumeInfo {

  private String volumeLabel;
  private int serialNumber;
  private long creationDateTime;

  public VolumeInfo() {
  }

  public VolumeInfo(String label) {
    volumeLabel = label;
  }

  public String getVolumeLabel() { return volumeLabel; }

  public void setVolumeLabel(String label) { volumeLabel = label; }

  public int getSerialNumber() { return serialNumber; }

  public void setSerialNumber(int serial) { serialNumber = serial; }

  public long getCreationDateTime() { return creationDateTime; }

  public void setCreationDateTime(long time) { creationDateTime = time; }

  public void setCreationDateTime(java.util.Date time) { creationDateTime = time.getTime(); }
}
