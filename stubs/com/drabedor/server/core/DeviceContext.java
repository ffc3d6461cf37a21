/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.core;

/** The state a device driver keeps for one shared device. */
public class DeviceContext {

  private String deviceName;

  public DeviceContext(String deviceName) {
    this.deviceName = deviceName;
  }

  public String getDeviceName() { return deviceName; }

  public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
}
