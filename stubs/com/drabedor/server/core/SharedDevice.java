/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.core;

/** A device the server shares under a name. */
public class SharedDevice {

  private final String name;
  private final int type;
  private final DeviceContext context;
  private String comment;

  public SharedDevice(String name, int type, DeviceContext context) {
    this.name = name;
    this.type = type;
    this.context = context;
  }

  public String getName() { return name; }

  public int getType() { return type; }

  public DeviceContext getContext() { return context; }

  public String getComment() { return comment; }

  public void setComment(String comment) { this.comment = comment; }

  public String toString() { return name; }
}
