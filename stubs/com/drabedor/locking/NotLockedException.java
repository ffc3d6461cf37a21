/*
 * Stand-in for the embeddable SMB/CIFS file server library this project was built against (no
 * registry serves it). It holds only what the project calls and does not speak the SMB protocol.
 */
package com.drabedor.locking;

import java.io.IOException;

public class NotLockedException extends IOException {

  private static final long serialVersionUID = 1L;

  public NotLockedException() {
  }

  public NotLockedException(String message) {
    super(message);
  }
}
