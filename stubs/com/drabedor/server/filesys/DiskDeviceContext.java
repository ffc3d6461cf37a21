/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.filesys;

import com.drabedor.server.core.DeviceContext;
import com.drabedor.smb.server.notify.NotifyChangeHandler;
import com.drabedor.util.NameValueList;

/** The state of one shared disk: its settings, volume and size, and its change notifications. */
public class DiskDeviceContext extends DeviceContext {

  private NameValueList configuration;
  private VolumeInfo volumeInfo;
  private SrvDiskInfo diskInfo;
  private int filesystemAttributes;
  private NotifyChangeHandler changeHandler;
  private DiskSharedDevice share;

  public DiskDeviceContext(String deviceName) {
    super(deviceName);
  }

  public void setConfigurationParameters(NameValueList configuration) { this.configuration = configuration; }

  public NameValueList getConfigurationParameters() { return configuration; }

  public void setVolumeInformation(VolumeInfo info) { volumeInfo = info; }

  public VolumeInfo getVolumeInformation() { return volumeInfo; }

  public void setDiskInformation(SrvDiskInfo info) { diskInfo = info; }

  public SrvDiskInfo getDiskInformation() { return diskInfo; }

  public void setFilesystemAttributes(int attributes) { filesystemAttributes = attributes; }

  public int getFilesystemAttributes() { return filesystemAttributes; }

  /** Creates the change handler, or drops it and its pending requests. */
  public synchronized void enableChangeHandler(boolean enable) {
    if (enable && changeHandler == null)
      changeHandler = new NotifyChangeHandler(this);
    else if (!enable)
      changeHandler = null;
  }

  public synchronized boolean hasChangeHandler() { return changeHandler != null; }

  public synchronized NotifyChangeHandler getChangeHandler() { return changeHandler; }

  public void startFilesystem(DiskSharedDevice share) throws com.drabedor.server.core.DeviceContextException {
    this.share = share;
  }

  public DiskSharedDevice getSharedDevice() { return share; }
}
