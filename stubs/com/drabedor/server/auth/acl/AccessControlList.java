/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.server.auth.acl;

import java.util.ArrayList;
import java.util.List;

/** The access rules of a share; an empty list gives the default access. */
public class AccessControlList {

  private final List controls = new ArrayList();

  public void addControl(Object control) { controls.add(control); }

  public int numberOfControls() { return controls.size(); }
}
